package lmu.utils.index;

import java.io.File;
import java.util.BitSet;

/**
 * bit sets stored by slot in a DoubleRAFIndex, each as its number of longs followed by the longs
 */
public class BitSetIndex extends DoubleRAFIndex<BitSet> {
	public BitSetIndex(File f) {
		super(f, (i, raf) -> {
			// toLongArray drops trailing zero words, so an empty bit set is stored as count 0 and
			// read back empty.
			long[] l = new long[raf.readInt()];
			for (int j = 0; j < l.length; j++) l[j] = raf.readLong();
			return BitSet.valueOf(l);
		}, (i, raf, bs) -> {
			long[] l = bs.toLongArray();
			raf.writeInt(l.length);
			for (long x : l) raf.writeLong(x);
		});
	}

	/** the index in f, null if there is no such file */
	public static BitSetIndex get(File f) {
		return f == null || !f.exists() ? null : new BitSetIndex(f);
	}
}
