/*
 * Measures, for one sample of n read ids, which read pairs map tightly to the genome and which to
 * the transcriptome, each from its own BAM file. For each of the two alignments a MappingInfo runs
 * ReadMappingStatistics and keeps two kinds of set. One is the pairs whose two mates both fall in
 * the level-0 clip, deletion and insertion sets and which also pass a same-chromosome or same-gene
 * test. The others are four nested subsets of those pairs by mismatch level. The constructor
 * prints the counts, and write stores every set in one BitSetXML file.
 */
package genome.genefusion;

import genome.reads.ReadMappingStatistics;

import java.io.File;
import java.util.BitSet;
import java.util.Vector;

import lmu.utils.BitSetXML;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;

/**
 * creates the mapping-context for a sample
 */
public class GFContextBuilder {
	
	MappingInfo genome;
	MappingInfo tr;
	int n;
	
	
	/**
	 * Read-id sets for one alignment file: paired, plus mmvec where entry i holds the pairs whose
	 * two mates both fall in mismatch levels 0 to i.
	 */
	static class MappingInfo {

		BitSet paired;
		Vector<BitSet> mmvec = new Vector<BitSet>();
		int n;
		double norm;
		
		MappingInfo(int n,File bam,boolean transcriptome) {
			this.n = n;
			// Turns a count into a percentage of n; for example, with n=200 a set of 50 reads
			// prints as 25.00%.
			norm = 100.0/n;
			ReadMappingStatistics rms = new ReadMappingStatistics(n,null);
			rms.setMaxClipping(1).setMaxDeletion(1).setMaxInsert(20).setMaxMismatch(4);
			rms.process(bam);
			
			BitSet same_chr = new BitSet(n);
			
			ReadMappingStatistics.MateInfos fw = rms.getFW();
			ReadMappingStatistics.MateInfos rw = rms.getRW();
			
			BitSet bs1 = SetInfo.intersect(fw.fw_clips.get(0),fw.rw_clips.get(0),fw.deletions.get(0),fw.insertions.get(0));
			BitSet bs2 = SetInfo.intersect(rw.fw_clips.get(0),rw.rw_clips.get(0),rw.deletions.get(0),rw.insertions.get(0));
			
			// The transcriptome alignment is checked with getSameChrMapped and the genome
			// alignment with getSameGeneMapped.
			if (transcriptome) {
				paired = SetInfo.intersect(bs1,bs2,rms.getSameChrMapped());
				
			}
			else {
				paired = SetInfo.intersect(bs1,bs2,rms.getSameGeneMapped());
				
			}
			
			
			BitSet fw_mm = fw.mismatches.get(0);
			BitSet rw_mm = rw.mismatches.get(0);
			
			//union of the mismatch sets up to i for both mates, restricted to the paired reads
			for (int i=0;i<4;i++) {
				fw_mm = SetInfo.union(fw_mm, fw.mismatches.get(i));
				rw_mm = SetInfo.union(rw_mm, rw.mismatches.get(i));
				
				BitSet maxmm = SetInfo.intersect(fw_mm,rw_mm);
				mmvec.add(SetInfo.intersect(maxmm, paired));
				
			}
			
			
			
		}
		
		String bs2s (BitSet s) {
			return String.format("%d (%2.2f%%)",s.cardinality(),norm*s.cardinality());

			
		}
		
		
		public String toString() {
			double norm = 100.0/n;
			return String.format("all: %s mismatches: %s",bs2s(paired),ObjectGetter.map(mmvec, bs->bs2s(bs)));
		}

		/**
		 * Stores paired under (name,"all") and each mmvec entry under (name,"mm","i"); the readers
		 * in this package take ("genome","mm","3"), the widest mismatch set.
		 */
		public void write(BitSetXML bxml, String name) {
			bxml.add(paired, name,"all");
			for (int i=0;i<mmvec.size();i++) {
				bxml.add(mmvec.get(i), name,"mm",""+i);
				
			}
		}
		
	}
	
	/**
	 * @param gbam alignments to the genome
	 * @param trbam alignments to the transcriptome
	 */
	public GFContextBuilder(int n,File gbam,File trbam) {
		// n has to be stored here because write sizes the BitSetXML with it.
		this.n =n ;
		genome = new MappingInfo(n,gbam,false);
		tr = new MappingInfo(n,trbam,true);
		
		System.out.printf("genome: %s\ntranscriptome: %s\n",
				genome,tr);
		
	}
	
	public void write(File bsfile) {
		
		
		BitSetXML bxml = new BitSetXML(n);
		genome.write(bxml, "genome");
		tr.write(bxml, "transcriptome");
		
		bxml.write(bsfile);
		
	}
	
	public static void main (String [] args) {
		
		// Options: n is the number of read ids, g and tr are the genome and transcriptome BAMs,
		// and o is the output XML.
		SimpleOptionParser cmd = new SimpleOptionParser("n","g","tr","o");
		cmd.setFile("g","tr");
		cmd.setInt("n");
		
		if (!OptionParser.parseParams(args,true,false,true, cmd)) return;
		
		GFContextBuilder gb = new GFContextBuilder(cmd.getInt("n"),cmd.getFile("g"),cmd.getFile("tr"));
		
		gb.write(cmd.getFile("o"));
		
		
		
		
		
	}
	
	

}
