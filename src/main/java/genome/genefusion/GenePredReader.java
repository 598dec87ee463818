/*
 * Parses a tab-separated gene prediction table with one transcript per line into exon region
 * vectors, keyed by transcript id, and groups transcript ids by gene symbol. When an annotation is
 * given, each transcript is compared with the annotated one of the same id, counting identical,
 * missing and changed transcripts. Progress is logged every 100 lines.
 */
package genome.genefusion;

import config.ConfigManager;

import genome.GTFAnnotation;
import genome.Gene;
import genome.GenomeSequenceExtractor;
import genome.GenomicRegionVector;
import genome.GenomicUtils;
import genome.Transcript;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.FileUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.SimpleOptionParser;

public class GenePredReader  {

	Logger log = LogConfig.getLogger();
	
	/**
	 * Enum constants are created in declaration order and each one increments the counter, so TRID
	 * is column 0 and GSYMBOL is column 10.
	 */
	static int field_no=0;
	public enum FIELDS {TRID(field_no++),CHR(field_no++),
		STRAND(field_no++),TXSTART(field_no++),TXEND(field_no++),
		CDSSTART(field_no++),CDSEND(field_no++),
		EXCOUNT(field_no++),EXONSTARTS(field_no++),
		EXONENDS(field_no++),GSYMBOL(field_no++);
		int fn;
		FIELDS(int n){fn=n;}};
	
	static FileUtils.StringSplitter TSP = FileUtils.getRecordSplitter("\t");
	static FileUtils.StringSplitter CSP = FileUtils.getRecordSplitter(",");
	
	HashMap<String, GenomicRegionVector> transcripts = new HashMap<>();
	HashMap<String,HashSet<String>> gene2tr = new HashMap<>();
	
	/**
	 * Returns null when the transcript id maps to no known gene.
	 */
	public Transcript getTr(GTFAnnotation checkgtf, String trid) {
		String gn=checkgtf.getGeneIdByTranscriptId(trid);
		Gene g = checkgtf.getGene(gn);
		if (g==null) return null;
		return g.transcripts.get(trid);
	}
	
	// true if transcripts vary
	public boolean isChanged(GenomicRegionVector grv, Transcript t) {
		// A different chromosome, strand or exon count means changed. Otherwise exons are compared
		// pairwise in order, and the first unequal pair means changed.
		RegionVector rv=t.getRegionVector(true);
		if (grv.chr.equals(t.parentGene.chr) &&
			grv.strand.booleanValue()==t.parentGene.strand && 
			grv.getNumRegions()==rv.getNumRegions())
		{
			// test all regions
			Vector<Region1D> gr=grv.getRegions();
			Vector<Region1D> tr = rv.getRegions();
			int N=gr.size();
			for (int i=0;i<N;i++)
				if (!gr.get(i).equals(tr.get(i)))
					return true;
		} else return true;
		return false;
	}
	
	public GenePredReader(File f, GenomeSequenceExtractor gex, GTFAnnotation checkgtf) {
		FileUtils.Converter 
		c=new FileUtils.Converter(),
		c2=new FileUtils.Converter();
		int passed = 0;
		int missing = 0;
		int changed = 0;
		int ntrans=0;
		
		
		for (Iterator<String> it = 
				FileUtils.getLineIterator(f);it.hasNext();)
		{
			c.set(TSP.split(it.next()));
			String trid=c.toString(FIELDS.TRID.fn);
			String chr=c.toString(FIELDS.CHR.fn);
			// Drops a leading "chr", so "chr7" becomes "7".
			chr = chr.startsWith("chr")?chr.substring(3):chr;
			
			c.toInt(FIELDS.TXSTART.fn);
			c.toInt(FIELDS.TXEND.fn);
			boolean strand=GenomicUtils.getStrand(
					c.toString(FIELDS.STRAND.fn));
			c.toInt(FIELDS.CDSSTART.fn);
			c.toInt(FIELDS.CDSEND.fn);
			
			int excount=c.toInt(FIELDS.EXCOUNT.fn);
			c2.set(CSP.split(c.toString(FIELDS.EXONSTARTS.fn)));
			Vector<Integer> exstarts = ObjectGetter.mapIndex(c2.length(), _i->c2.toInt(_i));
			c2.set(CSP.split(c.toString(FIELDS.EXONENDS.fn)));
			Vector<Integer> exends = ObjectGetter.mapIndex(c2.length(), _i->c2.toInt(_i));			
			String gsym=c.toString(FIELDS.GSYMBOL.fn);
		
			RegionVector rv = new RegionVector();
			// Builds excount exons and adds 1 to both ends, so start 100 and end 200 become
			// Region1D(101,201).
			for (int i=0;i<excount;i++) {
				rv.addRegion(new Region1D(exstarts.get(i)+1, exends.get(i)+1));
			}
			GenomicRegionVector grv = new GenomicRegionVector(trid, chr, strand, rv);
			
			// check transcript
			Transcript checkT  = checkgtf==null ? null : getTr(checkgtf, trid);
			if (checkgtf!=null && checkT == null) {
				missing++;
			}
			if (checkT!=null) {
				// check for identical transcript
				if (isChanged(grv, checkT)) {
					changed++;
					log.info("regvec: %s",grv);
					log.info("checkT: %s", checkT.getRegionVector(true));
				} else {
					passed++;
				}
			}


			// A repeated transcript id replaces the earlier region vector, and each id is recorded
			// under its gene symbol.
			transcripts.put(trid,grv);
			MapBuilder.update(gene2tr,gsym,trid);
			ntrans++;
			// Logs only at multiples of 100, so counts for a final partial batch are not logged.
			if (ntrans%100!=0) continue;
			log.info("after %d got %d same, %d missing, %d changed", 
					ntrans, passed, missing, changed);
		}
		
	}

	/**
	 * Builds a reader from a prediction file and a GTF with transcript lookup. The result is not
	 * kept, and only the log output remains.
	 */
	public static void main(String[] args) {
		SimpleOptionParser cmd = new SimpleOptionParser("i","gtf","org");
		cmd.setFile("i","gtf");
		if (!OptionParser.parseParams(args, true, false, true, new OptionParser[] {cmd})) return;
		
		GenomeSequenceExtractor gex = ConfigManager.getGenomicOrganism(cmd.getValue("org")).getGenome();
		GTFAnnotation gtf= GTFAnnotation.getGTFWithLookup(cmd.getFile("gtf"));
		new GenePredReader(cmd.getFile("i"), gex, gtf);
	}

}
