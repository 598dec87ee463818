/*
 * Stores objects in two random access files, a data file of appended records and an offset file of
 * one long slot per index. write appends a record to the data file and puts its offset plus one
 * into slot idx. read follows the slot back to the record and hands the positioned file to the
 * reader. Both files are opened on first use, and all access goes through synchronized methods.
 */
package lmu.utils.index;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import lmu.utils.FRuntimeException;

/**
 * objects kept in two random access files: the data file holds the records, the offset file (data
 * file name + ".idx") one long per index (record offset + 1, 0 for none). An instance that writes
 * starts both files afresh with its first write.
 */
public class DoubleRAFIndex<A> extends Indexer<A> {
	public static interface ObjectReader<A> {
		public A read(int idx, RandomAccessFile raf) throws IOException;
	}

	public static interface ObjectWriter<A> {
		public void write(int idx, RandomAccessFile raf, A a) throws IOException;
	}

	File data_file, offset_file;
	RandomAccessFile data, offsets;
	ObjectReader<A> reader;
	ObjectWriter<A> writer;
	/**
	 * set by the first write, which truncates both files; reads before that see whatever the files
	 * held already
	 */
	boolean written = false;

	public DoubleRAFIndex(File f, ObjectReader<A> reader, ObjectWriter<A> writer) {
		this.data_file = f;
		this.offset_file = new File(f.getPath() + ".idx");
		this.reader = reader;
		this.writer = writer;
	}

	/**
	 * opening in "rw" mode creates missing files; checking data keeps the files from being opened
	 * a second time
	 */
	void open() throws IOException {
		if (data != null) return;
		data = new RandomAccessFile(data_file, "rw");
		offsets = new RandomAccessFile(offset_file, "rw");
	}

	public synchronized A read(int idx) {
		try {
			open();
			// slot idx is the 8 bytes from 8*idx, e.g. idx 3 needs an offset file of at least 32
			// bytes
			if (idx < 0 || 8L * idx + 8 > offsets.length()) return null;
			offsets.seek(8L * idx);
			long off = offsets.readLong();
			// stored offsets are always at least 1 because of the +1, so 0 marks a slot that holds
			// no record
			if (off == 0) return null;
			data.seek(off - 1);
			return reader.read(idx, data);
		} catch (IOException e) {
			throw new FRuntimeException("could not read entry %d from %s: %s", e, idx, data_file, e.getMessage());
		}
	}

	public synchronized void write(A a, int idx) {
		try {
			open();
			if (!written) {
				data.setLength(0);
				offsets.setLength(0);
				written = true;
			}
			// records are only appended: writing an index again adds a new record and points the
			// slot at it
			long off = data.length();
			data.seek(off);
			writer.write(idx, data, a);
			offsets.seek(8L * idx);
			offsets.writeLong(off + 1);
		} catch (IOException e) {
			throw new FRuntimeException("could not write entry %d to %s: %s", e, idx, data_file, e.getMessage());
		}
	}

	public synchronized int size() {
		try {
			open();
			// the number of slots, counting empty ones below the largest written index
			return (int) (offsets.length() / 8);
		} catch (IOException e) {
			throw new FRuntimeException("could not read %s: %s", e, offset_file, e.getMessage());
		}
	}
}
