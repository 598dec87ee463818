/*
 * Reads a BAM of alignments to transcripts and, per parent gene, stores a coverage array and a
 * count of each distinct set of gene regions covered by a read or fragment in a MapDB file. read
 * walks the records in file order and keeps one gene's state in memory at a time. On each gene
 * change it writes that state to the database and reloads any stored state for the next gene.
 * Unpaired reads are counted directly, while paired reads wait in a map until their mate arrives.
 * main can build a set of read ids to exclude, then either builds the file or prints one gene's
 * totals.
 */
package genome.reads;

import config.ConfigManager;

import genome.GTFAnnotation;
import genome.Transcript;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import lmu.utils.AutoResizeBitSet;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.OptionParser;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.SimpleOptionParser;
import lmu.utils.tuple.Tuple3;

import net.sf.samtools.SAMRecord;

import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Serializer;

public class FetchGeneReadInfos {

	/**
	 * Shared scratch object that def_filter refills for every record it checks.
	 */
	static ReadInDelInfos rdi = new ReadInDelInfos();

	
	/**
	 * Stores a region-set count map as an int entry count, then per entry its region count, each
	 * region's two coordinates and the count; deserialize reads the same ints back in that order.
	 */
	public static class RVMSerializer implements Serializer<HashMap<RegionVector,Integer>>, Serializable{

		@Override
		public int fixedSize() {
			// -1 tells MapDB the values have no fixed size.
			return -1;
		}

		@Override
		public void serialize(DataOutput out, HashMap<RegionVector, Integer> m)
				throws IOException {
			out.writeInt(m.size());
			for(Map.Entry<RegionVector, Integer> e:m.entrySet()){
				RegionVector rv = e.getKey();
				out.writeInt(rv.getNumRegions());
				for(Region1D r:rv.getRegions()) {
					out.writeInt(r.getX1());
					out.writeInt(r.getX2());
				}
				out.writeInt(e.getValue());
			}
		}

		@Override
		public HashMap<RegionVector, Integer> deserialize(DataInput in,
				int available) throws IOException {
			HashMap<RegionVector, Integer> rv = new HashMap<RegionVector, Integer>();
			int toread = in.readInt();
			for(int i=0;i<toread;i++) {
				int nreg = in.readInt();
				RegionVector _rv = new RegionVector();
				for(int ri=0;ri<nreg;ri++)
					_rv.addRegion(in.readInt(), in.readInt());
				rv.put(_rv, in.readInt());
			}
			return rv;
		}
		
	}
	
	public interface ReadFilter {
		boolean accept(SAMRecord sr);
	}
	
	/**
	 * Default filter: accepts reads that are not clipped, have no deletions and have at most two
	 * mismatches, as computed by rdi.update.
	 */
	static ReadFilter def_filter = sr -> { 
		rdi.update(sr);
		return !rdi.isClipped()&& rdi.ndel==0&& rdi.num_mismatch<=2; };
	static RVMSerializer SERIALIZER = new RVMSerializer();
	
	static void read(File trbam,GTFAnnotation annot,BitSet excluded,File mapf) {
		read(trbam,annot,excluded,mapf,def_filter);
	}
	
	static void readSplicedAli(File mapping_bam,GTFAnnotation annot,BitSet excluded,File mapf,ReadFilter rf) {
	}
	
	
	static void read(File trbam,GTFAnnotation annot,BitSet excluded,File mapf,ReadFilter rf) {
		Logger log = LogConfig.getLogger();
		// Deleting an existing file makes every run start from empty maps.
		if(mapf.exists()) mapf.delete();
		 DB db = DBMaker.newFileDB(mapf).make();
		 Map<String, HashMap<RegionVector, Integer>> gene2frags = db.createHashMap("gene2frags")
		 	.valueSerializer(SERIALIZER)
		 	.make();
		 Map<String, int[]> gene2cov = db.createHashMap("gene2coverage").make();
		 // Marks read ids already counted as pairs, so a pair seen again is counted once.
		 AutoResizeBitSet abs = new AutoResizeBitSet(10000000, 10000000);
		Iterator<SAMRecord> it = BAMHandler.getReads(trbam);
		String lastg = null;
		CondensedTrMapping gtr=null;
		int[] coverage=null;
		HashMap<RegionVector, Integer> g2frags =null;
		// first mate seen of each pair, keyed by read id, mate flag and alignment start
		HashMap<Tuple3<Integer, Boolean, Integer>, SAMRecord> open = new HashMap<Tuple3<Integer,Boolean,Integer>, SAMRecord>();
		int ng = 0,nskipped=0,readid;
		while(it.hasNext()){
			SAMRecord sr = it.next();

			if(sr.getReadUnmappedFlag()) {
				continue;
			}
			// Read names must be integers; they index the excluded set and the counted set.
			readid= Integer.parseInt(sr.getReadName());
			
			if(excluded!=null&&excluded.get(readid)){
				continue;
			}
			Transcript t = annot.getTranscript(sr.getReferenceName());
			// On a gene change the finished gene's coverage and fragments are stored. The new gene
			// starts from anything already stored, so a gene whose transcripts appear in separate
			// runs of the file accumulates across them.
			if(lastg==null||!t.parentGene.id.equals(lastg)){
				if(lastg!=null) {
					log.info("update %s current frags: %d sum: %d skipped: %d\n",lastg,g2frags.size(),NumUtils.sum(g2frags.values()),nskipped);
					gene2cov.put(lastg, coverage);
					gene2frags.put(lastg, g2frags);
				}
				nskipped=0;
				lastg = t.parentGene.id;
				gtr = new CondensedTrMapping(t.parentGene);
				coverage = gtr.initCoverageMap();
				int[] old = gene2cov.get(lastg);
				if(old!=null)
					for(int i=0;i<old.length;)
						coverage[i]=old[i++];
				
				g2frags = new HashMap<RegionVector, Integer>();
				HashMap<RegionVector, Integer> oldm = gene2frags.get(lastg);
				if(oldm!=null) g2frags.putAll(oldm);
			}
			
			// Unpaired reads count on their own: their transcript blocks are mapped to gene
			// regions and added to the coverage and to the region-set counts.
			if(!sr.getReadPairedFlag()){
				if(!rf.accept(sr)) continue;
				CondensedTrMapping mapping = gtr;
				RegionVector grs =t.toGeneRegions(CondensedTrMapping.toRV(sr));
				gtr.updateWithGeneRegions(coverage, grs.getRegions());
				MapBuilder.update(g2frags,grs);
				continue;
			} 
			// Pairs whose mates lie on different transcripts are dropped and counted in nskipped
			// for the log line.
			if(sr.getMateReferenceIndex()-sr.getReferenceIndex()!=0) {
				nskipped++;
				continue;
			}
			// Each waiting mate is stored under its own flag and start, so the partner finds it by
			// the opposite flag and its mate start. A first mate at 100 with mate at 300 is stored
			// as (id,true,100), and the second mate at 300 looks up (id,true,100).
			Tuple3<Integer, Boolean, Integer> q_k = Tuple3.create(readid,!sr.getFirstOfPairFlag(),sr.getMateAlignmentStart());
			SAMRecord mate = open.get(q_k);
			if(mate==null) {
				open.put(Tuple3.create(readid,sr.getFirstOfPairFlag(),sr.getAlignmentStart()),sr);
				continue;
			} 
			open.remove(q_k);
			// Both mates must pass the filter; the pair has already been removed from open either
			// way.
			if(!rf.accept(sr)||!rf.accept(mate)) continue;
			if(abs.isSet(readid)) continue;
			abs.set(readid);
			// The fragment spans from the leftmost start to the rightmost end of the two mates,
			// e.g. mates at 100-175 and 300-375 give 100-375, which is then mapped to gene
			// regions.
			int start = Math.min(sr.getAlignmentStart(), mate.getAlignmentStart()),end = Math.max(sr.getAlignmentEnd(), mate.getAlignmentEnd());
			Vector<Region1D> grs =t.getGeneRegions(start, end);
			gtr.updateWithGeneRegions(coverage, grs);
			MapBuilder.update(g2frags,new RegionVector(grs,true));
		}
		// No gene change follows the last gene, so its state is stored here; commit then writes
		// the maps to the file.
		if(lastg!=null) {
			gene2cov.put(lastg, coverage);
			gene2frags.put(lastg, g2frags);
		}
		db.commit();
	}
	
	
	/**
	 * -bam builds the map file -o, -q with -map prints the stored region-set count and read total
	 * for one gene, and -exclbam supplies read ids to leave out.
	 */
	public static void main(String[] args) {
		SimpleOptionParser cmd = new SimpleOptionParser("bam","org","o","q","map","exclbam");
		cmd.setFile("bam","map","exclbam");
		cmd.setOptional("bam","map","o","q","exclbam");
		if(!OptionParser.parseParams(args,true,false,true,true,cmd)) return;
		GTFAnnotation annot = ConfigManager.getGenomicOrganism(cmd.getValue("org")).getAnnot();
		BitSet exbs = null;
		if(cmd.isOptionSet("exclbam")) {
			Iterator<SAMRecord> it = BAMHandler.getReads(cmd.getFile("exclbam"));
			AutoResizeBitSet abs = new AutoResizeBitSet(10000000, 10000000);
			while(it.hasNext()){
				SAMRecord sr = it.next();
				if(sr.getReadUnmappedFlag()) continue;
				// Only mapped reads that are unpaired or whose mate is unmapped are excluded.
				if(sr.getReadPairedFlag()&&!sr.getMateUnmappedFlag()) continue;
				abs.set(Integer.parseInt(sr.getReadName()));
			}
			exbs = abs.getBitSet();
			System.out.printf("exclude %d reads\n",exbs.cardinality());
		}
		
		// Building takes priority; -q is only looked at when -bam is absent.
		if(cmd.isOptionSet("bam")) {
			read(cmd.getFile("bam"),annot,exbs,cmd.getFile("o"));
			return;
		}
		if(cmd.isOptionSet("q")) {
			DB db = DBMaker.newFileDB(cmd.getFile("map")).make();
			Map<String, HashMap<RegionVector, Integer>> gene2frags = db.getHashMap("gene2frags");
			Map<String, int[]> gene2cov = db.getHashMap("gene2coverage");
			String g = cmd.getValue("q");
			HashMap<RegionVector, Integer> m = gene2frags.get(g);
			System.out.printf("%s got %d rv , %d reads\n",g,m.size(),NumUtils.sum(m.values()));
			
			
		}
		
		
	}
	
	
	
	

}
