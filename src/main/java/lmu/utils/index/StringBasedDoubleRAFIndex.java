package lmu.utils.index;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class StringBasedDoubleRAFIndex {
	/**
	 * reads a string stored as its byte count (int) followed by the bytes; idx is not used. At the
	 * end of the file null is returned if null_at_end is set, else EOFException is thrown.
	 */
	public static String readString(int idx, RandomAccessFile raf, boolean null_at_end) throws IOException {
		try {
			byte[] b = new byte[raf.readInt()];
			raf.readFully(b);
			// Decoded with the platform's default charset, which must match the one used when the
			// bytes were written.
			return new String(b);
		} catch (EOFException e) {
			if (null_at_end) return null;
			throw e;
		}
	}
}
