/*
 * Builds a file database that stores a coverage array and a score for each gene. It has two modes.
 * With "merge", it opens several such databases and keeps, for each gene, the entry with the
 * highest score. Otherwise it streams paired reads from aligned_reads.bam in the input directory,
 * where references are named "gene_" plus a transcript id, and groups the reads by runs of the
 * same reference. When the reference changes, the previous gene's coverage is scored and stored
 * through add. Pairs are updated only within insert-size bounds taken from the countinfos.map
 * database.
 */
package genome.genefusion;

import config.ConfigManager;

import genome.GTFAnnotation;
import genome.Gene;
import genome.reads.BAMHandler;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import lmu.utils.AutoResizeBitSet;
import lmu.utils.FileUtils;
import lmu.utils.LogConfig;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;

import net.sf.samtools.SAMRecord;

import org.mapdb.DB;
import org.mapdb.DBMaker;

public class CreateReferenceTranscriptome
{
	/**
	 * Reads cov as running differences: the value at each position is the sum of all entries up to
	 * it, and each nonzero value adds 1 + log10(value). For example, cov {10, -10, 100} gives
	 * values 10, 0 and 100, so the score is 2 + 3 = 5. The array must have at least one entry. The
	 * stored score and array replace any earlier entry for the gene.
	 */
	static void add (String gn, int[] cov, Map<String, Double> scores, Map<String, int[]> coverages)
	{
		// The first reference change in main calls this before any gene is known, so a null name
		// is skipped.
		if (gn == null)
			return;
		double score = cov[0] == 0 ? 0 : 1 + NumUtils.logN(cov[0], 10);
		int last = cov[0];
		for (int i=1; i<cov.length; i++)
		{
			last += cov[i];
			if (last != 0)
				score += 1 + NumUtils.logN(last, 10);
		}
		scores.put(gn, score);
		coverages.put(gn, cov);
	}
	
	public static void main(String[] args)
	{
		Locale.setDefault(Locale.UK);
		LogConfig lc=LogConfig.configureLog(null, true);
		SimpleOptionParser cmd=new SimpleOptionParser("genelist", "i","o","gtf", "org", "merge");
		cmd.setDir("i");
		cmd.setFile("genelist", "gtf");
		cmd.setOptional("genelist", "gtf", "org", "merge", "i");
		cmd.setDefault("org", "human");
		if (!OptionParser.parseParams(args, true, false, true, new OptionParser[]{cmd, lc})) return; 
		GTFAnnotation annot = cmd.isOptionSet("gtf") ? 
				GTFAnnotation.getGTFWithLookup(cmd.getFile("gtf")):
				ConfigManager.getGenomicOrganism(cmd.getValue("org")).getAnnot();
		if (cmd.isOptionSet("merge"))
		{
			HashSet<String> genes = null;
			if (cmd.isOptionSet("genelist"))
				genes = FileUtils.readSet(cmd.getFile("genelist"));
			else
				genes = ObjectGetter.toSet(annot.getGeneNames());
			// Opens one database per path listed in the merge file; sv and cv share the same index
			// order.
			Vector<DB> dbs=ObjectGetter.map(FileUtils.readPaths(cmd.getFile("merge")), f->DBMaker.newFileDB(f).make());
			Vector<Map<String, Double>> sv=ObjectGetter.map(dbs, _db->_db.getHashMap("scores"));
			Vector<Map<String, int[]>> cv=ObjectGetter.map(dbs, _db->_db.getHashMap("coverages"));
			File out=cmd.getFile("o");
			// The output is deleted first so the new database starts empty.
			if (out.exists())
				out.delete();
			DB db=DBMaker.newFileDB(out).make();
			Map<String, Double> scores=db.createHashMap("scores").make();
			Map<String, int[]> coverages=db.createHashMap("coverages").make();
			
			// A source wins only with a strictly higher score than the current best, which starts
			// at 0. On ties the earlier database is kept, and a gene whose scores are all 0 or
			// absent is left out.
			for (String gn:genes)
			{
				int bestidx=-1;
				double bestscore=0;
				for (int i=0; i<sv.size(); i++)
				{
					Double sc=sv.get(i).get(gn);
					if (sc == null)
						continue;
					if (sc <= bestscore)
						continue;
					bestidx=i;
					bestscore=sc;
				}
				if (bestidx <0)
					continue;
				int[] cov=cv.get(bestidx).get(gn);
				System.out.printf("%s: %d: %2.3f %s\n", gn, bestidx, bestscore, NumUtils.getNumInfo(cov));
				scores.put(gn, bestscore);
				coverages.put(gn, cov);
			}
			db.commit();
			return;
		}
		
		File csdir=cmd.getFile("i");
		File bamfile=new File(csdir, "aligned_reads.bam");
		
		File out=cmd.getFile("o");
		if (out.exists())
			out.delete();
		DB db=DBMaker.newFileDB(out).make();
		
		File countinfos=new File(csdir, "countinfos.map");
		DB db2=DBMaker.newFileDB(countinfos).make();
		Map<Integer, Integer> insertsize=db2.getHashMap("insertsize");
		System.out.printf("file: %s (%d) insertsize: %s\nnames: %s\n", countinfos.getAbsolutePath(), countinfos.length(), insertsize, db2.getAll().keySet());
		NumUtils.BasicNumberInfo<Integer> bni=NumUtils.getNumInfo(db2.getHashMap("insertsize"));
		System.out.println(bni);
		// The bounds are median ± 2 SD, cut to int; for example, median 300 and SD 50 give
		// 200..400.
		int mininsert=(int)(bni.median-2*bni.SD);
		int maxinsert=(int)(bni.median+2*bni.SD);
		
		Map<String, Double> scores=db.createHashMap("scores").make();
		Map<String, int[]> coverages=db.createHashMap("coverages").make();
		// Flags read ids whose pair has already updated some coverage, so those reads are skipped
		// afterwards.
		AutoResizeBitSet mapped=new AutoResizeBitSet(10000000, 10000000);
		Iterator<SAMRecord> it=BAMHandler.getReads(bamfile);
		HashSet<String> seenrefs=new HashSet<>();
		String lastid=null;
		int[] cov=null;
		String gid=null;
		GFCondensedTrMapping ctm=null;
		HashMap<Integer, SAMRecord> open=new HashMap<>();
		int nadded=0;
		Gene g=null;
		while(it.hasNext())
		{
			SAMRecord sr=it.next();
			// Only pairs with both mates mapped are used.
			if (sr.getReadUnmappedFlag() || sr.getMateUnmappedFlag()) continue;
			String ref=sr.getReferenceName();
			if (!ref.startsWith("gene_")) continue;
			String tid=ref.substring(5);
			// Reads of one reference are expected to be contiguous; seenrefs only warns when a
			// reference shows up again after others.
			if (lastid == null || !lastid.equals(tid))
			{
				if (seenrefs.contains(tid))
					System.err.printf("see %s again... \n",  tid);
				seenrefs.add(tid);
				System.out.printf("will add %s \n", gid);
				add(gid, cov, scores, coverages);
				gid=annot.getGeneIdByTranscriptId(tid);
				// Reuses stored coverage when the gene already has some, so a later transcript of
				// the same gene adds to it instead of starting over.
				cov=coverages.get(gid);
				System.out.printf("next ref: %s gene: %s got cov: %s\n",  tid, gid, cov != null);
				g=annot.getGene(gid);
				ctm=new GFCondensedTrMapping(g);
				cov=cov != null ? cov : ctm.initCoverageMap();
			}
			lastid=tid;
			// Read names must parse as integers; they index the bitset and pair up mates.
			int rid=Integer.parseInt(sr.getReadName());
			if (mapped.isSet(rid)) continue;
			// The first mate seen waits in open. When the second arrives, both go to update
			// together.
			SAMRecord mate=open.get(rid);
			if (mate == null)
				open.put(rid, sr);
			else
			{
				open.remove(rid);
				if (ctm.update(cov, g.transcripts.get(tid), sr, mate, mininsert, maxinsert))
					mapped.set(rid);
				// Counts every completed pair, whether or not update accepted it.
				nadded ++;
			}
		}
		// Stores the gene of the last reference, which no later reference change would flush.
		add(gid, cov, scores, coverages);
		db.commit();
		db.close();
	}
}
