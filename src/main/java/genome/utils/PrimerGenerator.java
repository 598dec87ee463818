/*
 * Locates a pair of primers around a genomic event given by chr, start and end, and verifies where
 * they sit. The PrimerInfos constructor searches windows of max_width bases before start and after
 * end. It tries the forward primer first on the plus strand upstream and then on the minus strand
 * downstream, and records positions and strands or an error text. check re-reads the genome at the
 * recorded positions and throws if either primer does not match there. generatePrimer prints an
 * event's flanks and border motifs on both strands.
 */
package genome.utils;

import genome.GenomeSequenceExtractor;
import genome.GenomicUtils;

import lmu.utils.FRuntimeException;
import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;

public class PrimerGenerator {
	/**
	 * Rejects target lengths under 200, then prints both flanks and the two-base motifs at start
	 * and end, first as read and then reverse-complemented in swapped order, which is how the
	 * event reads on the minus strand.
	 */
	public static PrimerInfos generatePrimer(String chr, int start, int end,  int max_width, int target_length, boolean fw_anchor, GenomeSequenceExtractor gex) {
		if(target_length<200)
			throw new RuntimeException("target length too small, use at least 200!"); 
		// get the prefix
		String prefix = gex.getGenomeSeq(chr, start-max_width, start);
		String suffix = gex.getGenomeSeq(chr, end, end+max_width);
		String motif1 = gex.getGenomeSeq(chr, start, start+2);
		String motif2 = gex.getGenomeSeq(chr, end-2, end);
		System.out.printf("%s %d-%d (+) motif: %s .. %s\n%s\n%s\n", chr,start,end,motif1, motif2, prefix, suffix);
		System.out.printf("%s %d-%d (-) motif: %s .. %s\n%s\n%s\n", chr,start,end,GenomicUtils.reverse_complement(motif2),GenomicUtils.reverse_complement(motif1),  GenomicUtils.reverse_complement(suffix), GenomicUtils.reverse_complement(prefix));
		
		// generate target sequence
		int pre_length = target_length -100;
		int post_length = 100;
		
		String pre_buff = "";
		String post_buff = "";
		if(fw_anchor) {
			pre_buff = gex.getGenomeSeq(chr, start-pre_length, start);
			post_buff=gex.getGenomeSeq(chr, end, end+post_length);
		}else {
			pre_buff = gex.getGenomeSeq(chr, end, end+pre_length);
			pre_buff =GenomicUtils.reverse_complement(pre_buff);
			post_buff=gex.getGenomeSeq(chr, start, start+post_length);
			post_buff =GenomicUtils.reverse_complement(post_buff);
		}
		
		return null;
	}
	
	public static class PrimerInfos {
		public String fw_primer;
		public String rw_primer;
		/**
		 * -1000 marks a primer that was not located, and the value stays when the constructor
		 * stops with error_info set.
		 */
		public int fw_primer_pos=-1000;
		public int rw_primer_pos=-1000;
		/**
		 * true means the primer matches the plus strand as given; false means it matches the
		 * reverse complement.
		 */
		public boolean fw_primer_strand;
		public boolean rw_primer_strand;
		String chr;
		int start;
		int end;
		String error_info=null;
		
		GenomeSequenceExtractor gex;
		
		public PrimerInfos(String chr,int start,int end, int max_width, String fw_primer, String rw_primer, GenomeSequenceExtractor gex) {
			this.chr = chr;
			this.start = start;
			this.end = end;
			this.fw_primer = fw_primer;
			this.rw_primer = rw_primer;
			this.gex= gex;
			
			// search for the positions of the primers and the strand..
			String pre_region = gex.getGenomeSeq(chr, start-max_width, start);
			String post_region = gex.getGenomeSeq(chr, end, end+max_width);
			
			String rc_post = GenomicUtils.reverse_complement(post_region);
			String rc_pre = GenomicUtils.reverse_complement(pre_region);
			
			int pre_i = pre_region.indexOf(fw_primer);
			int post_i=-1;
			// A plus-strand hit for the forward primer fixes the orientation. The reverse primer
			// is then sought only in the reverse-complemented downstream window, and the other
			// strand is not tried.
			if(pre_i>=0) {
				fw_primer_pos = start-max_width+pre_i;
				fw_primer_strand=true;
				post_i = rc_post.indexOf(rw_primer);
				if(post_i<0) {
					error_info = String.format("could not find rw_primer in reverse complement post region, fw region: %d-%d (event: %s %d-%d)",
							fw_primer_pos, fw_primer_pos+fw_primer.length(),chr,start,end);
					return;
				}
				// Maps an index in the reverse-complemented window back to genome coordinates,
				// treating the window as max_width bases long. With max_width 300, post_i 10 and a
				// 20-base primer, the primer starts at end+270.
				rw_primer_pos = end + (max_width-post_i-rw_primer.length());
				rw_primer_strand=false;
				System.out.printf("rw primer recomp: %s\n", GenomicUtils.reverse_complement(rw_primer));
				return;
			}
			// test the other strand: 
			
			pre_i = rc_post.indexOf(fw_primer);
			if(pre_i<0) {
				error_info = String.format("could not find fw_primer neither in fw strand region nor reverse complement post region!");
				return;
			}
			fw_primer_pos = end + (max_width-pre_i-fw_primer.length());
			fw_primer_strand=false;
			post_i = pre_region.indexOf(rw_primer);
			if(post_i<0) {
				error_info = String.format("could not find rw_primer in pre region, fw region: %d-%d (-) (event: %s %d-%d)",
						fw_primer_pos, fw_primer_pos+fw_primer.length(),chr,start,end);
				return;
			}
			rw_primer_pos = start-max_width+post_i;
			rw_primer_strand=true;
		}
		
		/**
		 * Fetches a stretch of primer length at each stored position and reverse-complements it
		 * for a minus-strand primer. If it differs from the primer text, an FRuntimeException is
		 * thrown.
		 */
		public void check() {
			// get and check the two primers: 
			String fw_test = gex.getGenomeSeq(chr, fw_primer_pos, fw_primer_pos+fw_primer.length());
			if(!fw_primer_strand)
				fw_test =GenomicUtils.reverse_complement(fw_test);
			if(!fw_test.equals(fw_primer))
				throw new FRuntimeException("invalid primer pos fw primer: %s check: %s\n",fw_primer, fw_test);
			
			
			String rw_test = gex.getGenomeSeq(chr, rw_primer_pos, rw_primer_pos+rw_primer.length());
			if(!rw_primer_strand)
				rw_test =GenomicUtils.reverse_complement(rw_test);
			if(!rw_test.equals(rw_primer))
				throw new FRuntimeException("invalid primer pos rw primer: %s check: %s\n",rw_primer, rw_test);
		}
	}
	
	
	
	
	

	public static void main(String[] args) {
		int width=300;
		SimpleOptionParser cmd = new SimpleOptionParser("chr","start","end","width","genome","primer1","primer2");
		cmd.setInt("start","end","width");
		cmd.setDir("genome");
		
		if (!OptionParser.parseParams(args, true, false, true,
				new OptionParser[] { cmd }))
			return;
		
		GenomeSequenceExtractor gex = new GenomeSequenceExtractor(cmd.getFile("genome"));
		
		// Without a width option, each side window is 300 bases.
		PrimerInfos pi = new PrimerInfos(cmd.getValue("chr"), cmd.getInt("start"), cmd.getInt("end") ,
				cmd.getOptionalInt("width", width), cmd.getValue("primer1"),cmd.getValue("primer2"), gex );
		System.out.println("primer info error: " +pi.error_info);
		System.out.printf("splice event: %s %d-%d\n",cmd.getValue("chr"), cmd.getInt("start"), cmd.getInt("end"));
		System.out.printf("fw found: %d-%d (%c) rw found: %d-%d (%c)\n", pi.fw_primer_pos, pi.fw_primer_pos+pi.fw_primer.length(), pi.fw_primer_strand?'+':'-',
				pi.rw_primer_pos, pi.rw_primer_pos+pi.rw_primer.length(), pi.rw_primer_strand?'+':'-');
		pi.check();
	}
}
