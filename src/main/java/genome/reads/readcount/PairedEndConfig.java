/*
 * Holds paired-end library settings: whether reads are strand specific and whether the first read
 * lies on the sense strand.
 */
package genome.reads.readcount;

public class PairedEndConfig {
	public boolean strand_specific = false;
	public boolean first_read_on_sense = true;
	public String toString(){
		return String.format("strand spec: %s first on +: %s", strand_specific, first_read_on_sense);
	}
}
