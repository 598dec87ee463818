package genome;

import lmu.utils.Pair;

public class CodingExon {
	public Exon exon;
	public Transcript parentTranscript;
	public Protein parentProtein;
	public int start_position_in_transcript;
	/** position in coding, 0-based */
	public int start_position_in_coding;
	/** 0-based position in protein, derived by start_position_in_coding */
	public int start_position_in_protein;
	// frame 0 means a new peptide starts at start position; frame 2 means a new peptide starts 2 positions after this exons start
	public int frame;
	public int abs_start;
	public int abs_end;
	public int start_in_gene;
	public int end_in_gene;

	// shift to exon border
	public int start_in_exon;
	public int end_in_exon;

	// length is the length of the portion of the exon that goes to the cds
	public int length;
	public int peptide_length;

	/**
	 * Offsets count from the gene start when strand is true and from the gene end otherwise, so
	 * start_in_gene <= end_in_gene either way. Gene 1000-2000 with exon 1100-1200 gives 100-200 or
	 * 800-900.
	 */
	public void updateRelativePositions() {
		Gene g = parentTranscript.parentGene;
		if (g.strand) {
			start_in_gene = abs_start-g.start;
			end_in_gene = abs_end-g.start;
		} else {
			start_in_gene = g.end-abs_end;
			end_in_gene = g.end-abs_start;
		}
	}
	
	/**
	 * Requires transcript.parentGene to be set.
	 */
	public CodingExon(Pair<Integer,Integer> abs_region, Protein protein, Transcript transcript, Exon exon, int tr_pos_start, int coding_pos_start) {
		this.exon = exon;
		parentTranscript = transcript;
		parentProtein = protein;
		abs_start = abs_region.getFirst();
		abs_end = abs_region.getSecond();
		// trim whole codons that reach beyond the gene end
		while (abs_end>transcript.parentGene.end) {
			// Stepping by 3 keeps the reading frame of the exon end.
			abs_end-=3;
		}
		// Coordinates are inclusive: 100..102 has length 3.
		length = abs_end-abs_start+1;
		start_position_in_transcript = tr_pos_start;
		start_position_in_coding = coding_pos_start;
		frame = coding_pos_start%3;
		// how many positions till next frame-start
		frame = (3-frame)%3;
		// Points to the first full codon. Coding start 7 gives frame 2 and 7/3 = 2, raised to 3;
		// coding start 6 gives 2.
		start_position_in_protein = (int) (start_position_in_coding/3.0);
		if (frame!=0) start_position_in_protein++;
		// Counts full codons after the frame offset: length 20 with frame 2 gives 18/3 = 6. A
		// length below frame truncates to 0.
		peptide_length = (int) ((length-frame)/3.0);
		
		start_in_exon = abs_start-exon.abs_start;
		// Zero or negative when the coding part ends inside the exon.
		end_in_exon = abs_end-exon.abs_end;
		updateRelativePositions();
	}
	
	
	@Override
	public String toString() {
		return String.format("%s frame: %d %d-%d (l: %d peptide length: %d) in coding: %d-%d in prot %d-%d", exon.id,frame,abs_start,abs_end,length,peptide_length,start_position_in_coding,start_position_in_coding+length,
				start_position_in_protein,start_position_in_protein+peptide_length);
	}
	
}
