/*
 * Supplies named reads overlapping a chromosome window, optionally only contained reads.
 */
package genome.reads;

import java.util.Iterator;

public interface ReadSource {
	public Iterator<ReadInfo> getReads(String chr, Integer start, Integer end, boolean contained);
	public String getName();
}
