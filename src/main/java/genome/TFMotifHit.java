package genome;

/** represents a hit of a transcription factor motif as a genomic interval.
 */
public class TFMotifHit {
	public TranscriptionFactorMotif motif;
	/** direction of the motif */
	public boolean strand;
	/**
	 * Not set by the constructor; it keeps its default of 0 unless assigned elsewhere.
	 */
	public int motif_idx;
			
	public int start, end;
		
	public double pval;
	
	public TFMotifHit( TranscriptionFactorMotif m, boolean strand, int start, int end, double pval ) {
		this.motif = m;
		this.strand=strand;
		this.start = start;
		this.end = end;
		this.pval = pval;
	}
	
	
	public String toString() {
		// The strand prints as '+' when true and '-' when false, after the motif text.
		return motif+String.format( "%c %d-%d p: %g", (strand?'+':'-'), start, end, pval );  
	}
	
}
