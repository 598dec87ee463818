package genome.reads.readcount.norm;

/**
 * Turns one gene's count into a value scaled by the sample's total count.
 */
public interface TotalNormalizer {
	/**
	 * calculated normalized value
	 * @param object_count - the absolute counts
	 * @param geneid - the gene id
	 * @param total_count - total number of counts of the sample
	 */
	public double normalize(double object_count, String geneid, double total_count);
}
