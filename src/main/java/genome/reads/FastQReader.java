package genome.reads;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import lmu.utils.FRuntimeException;
import lmu.utils.index.Indexer;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

/**
 * Reads the records of a FASTQ file (plain, .gz or .bz2) one after the other. A record is four
 * lines: header, sequence, the '+' line and quality.
 */
public class FastQReader {
	public File f;
	/** records read so far */
	public int read_num = 0;
	/** lines skipped while looking for a header */
	public int num_skipped_lines = 0;

	InputStream in;
	/**
	 * The stream is read in 64 KiB chunks; pos counts the bytes consumed.
	 */
	byte[] buf = new byte[1 << 16];
	int bpos = 0, blen = 0;
	/** offset in the (uncompressed) data of the next byte, and of the last header line */
	long pos = 0, header_fp = -1;
	FastQRecord current = null;
	/**
	 * Takes the '+' line, whose content is discarded.
	 */
	StringBuffer line = new StringBuffer();

	public FastQReader(File f) {
		this.f = f;
		try {
			InputStream is = new FileInputStream(f);
			// Chosen by file name only. The bzip2 stream also reads concatenated streams.
			if (f.getName().endsWith(".gz")) is = new GZIPInputStream(is, 1 << 16);
			else if (f.getName().endsWith(".bz2")) is = new BZip2CompressorInputStream(is, true);
			in = is;
		} catch (IOException e) {
			throw new FRuntimeException("i/o error: %s while opening fastq %s", e, e.getMessage(), f);
		}
	}

	/** reads from a stream positioned at offset pos of f */
	FastQReader(InputStream in, long pos, File f) {
		this.in = in;
		// Starting pos at the seek offset keeps header_fp a file offset.
		this.pos = pos;
		this.f = f;
	}

	/** the next record as a new object, null at the end */
	public FastQRecord next() {
		return next(new FastQRecord(), null);
	}

	/** as next(), but lines before one starting with headerprefix (if not null) are skipped */
	public FastQRecord next(String headerprefix) {
		return next(new FastQRecord(), headerprefix);
	}

	/** fills rec (a new record if null) with the next record and returns it, null at the end */
	public FastQRecord next(FastQRecord rec) {
		return next(rec == null ? new FastQRecord() : rec, null);
	}

	/** the record last returned by next */
	public FastQRecord current() {
		return current;
	}

	FastQRecord next(FastQRecord rec, String headerprefix) {
		// Once closed at the end, every further call returns null.
		if (in == null) return current = null;
		try {
			rec.clear();
			while (true) {
				// Taken before the header line is read, so it is the offset FastQIndex seeks to.
				header_fp = pos;
				if (!readLine(rec.header)) {
					close();
					return current = null;
				}
				// Empty lines and, with a prefix, lines not starting with it are skipped and
				// counted.
				if (rec.header.length() > 0 && (headerprefix == null || rec.header.indexOf(headerprefix) == 0)) break;
				rec.header.setLength(0);
				num_skipped_lines++;
			}
			rec.fp = pos;
			// The other three lines are read without checking for the end, so a record cut short
			// comes back with the missing fields empty.
			readLine(rec.readseq);
			line.setLength(0);
			readLine(line);
			readLine(rec.qualstring);
			rec.readlength = rec.readseq.length();
			read_num++;
			return current = rec;
		} catch (IOException e) {
			throw new FRuntimeException("i/o error: %s while reading record %d of %s", e, e.getMessage(), read_num + 1, f);
		}
	}

	/** appends the next line (without its line end) to sb; false at the end of the data */
	boolean readLine(StringBuffer sb) throws IOException {
		boolean got = false;
		while (true) {
			if (bpos == blen) {
				blen = in.read(buf, 0, buf.length);
				bpos = 0;
				// read returns -1 at the end; blen is reset so later calls also report the end.
				if (blen <= 0) {
					blen = 0;
					// A last line without '\n' still counts as a line.
					return got;
				}
			}
			got = true;
			byte c = buf[bpos++];
			pos++;
			if (c == '\n') return true;
			// '\r' is dropped so CRLF files give the same fields. Each byte becomes one char.
			if (c != '\r') sb.append((char) c);
		}
	}

	void close() throws IOException {
		if (in != null) in.close();
		in = null;
	}

	/** random access to the records of f by their number; null for a null file */
	public static Indexer<FastQRecord> getIndexer(File f, boolean cache) {
		return f == null ? null : new FastQIndex(f, cache);
	}

	/**
	 * The records of an uncompressed FASTQ by their number in the file (0 based, the read id the
	 * tools here give reads). The header offsets are kept in the file + ".idx", one long per record
	 * (-1 for none), built with one pass over the file when missing or older than it; with cache
	 * they are also held in memory.
	 */
	public static class FastQIndex extends Indexer<FastQRecord> {
		File fastq, offset_file;
		long[] offsets = null;
		RandomAccessFile data = null, idx = null;

		public FastQIndex(File fastq, boolean cache) {
			// Offsets count uncompressed bytes, which RandomAccessFile cannot seek to in a
			// compressed file.
			if (fastq.getName().endsWith(".gz") || fastq.getName().endsWith(".bz2"))
				throw new FRuntimeException("cannot index compressed fastq: %s", fastq);
			this.fastq = fastq;
			offset_file = new File(fastq.getPath() + ".idx");
			try {
				// Rebuilt when missing or older than the fastq.
				if (!offset_file.exists() || offset_file.lastModified() < fastq.lastModified()) build();
				data = new RandomAccessFile(fastq, "r");
				idx = new RandomAccessFile(offset_file, "r");
				if (cache) {
					// One 8-byte long per record.
					offsets = new long[(int) (idx.length() / 8)];
					idx.seek(0);
					for (int i = 0; i < offsets.length; i++) offsets[i] = idx.readLong();
				}
			} catch (IOException e) {
				throw new FRuntimeException("i/o error: %s while indexing %s", e, e.getMessage(), fastq);
			}
		}

		void build() throws IOException {
			FastQReader r = new FastQReader(fastq);
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(offset_file)));
			FastQRecord rec = new FastQRecord();
			while (r.next(rec) != null) out.writeLong(r.header_fp);
			out.close();
		}

		public synchronized FastQRecord read(int i) {
			if (i < 0 || i >= size()) return null;
			try {
				long off;
				if (offsets != null) off = offsets[i];
				else {
					idx.seek(8L * i);
					off = idx.readLong();
				}
				// -1 marks a number that write skipped over.
				if (off < 0) return null;
				data.seek(off);
				// The stream reads from the channel position that seek set; synchronized keeps
				// concurrent reads from moving it.
				return new FastQReader(Channels.newInputStream(data.getChannel()), off, fastq).next();
			} catch (IOException e) {
				throw new FRuntimeException("i/o error: %s while reading record %d of %s", e, e.getMessage(), i, fastq);
			}
		}

		/** appends the record to the fastq and points number i at it */
		public synchronized void write(FastQRecord rec, int i) {
			try (RandomAccessFile out = new RandomAccessFile(fastq, "rw"); RandomAccessFile oidx = new RandomAccessFile(offset_file, "rw")) {
				long off = out.length();
				out.seek(off);
				// Always appended at the end of the file; an earlier record for i stays in the
				// file, but is no longer indexed.
				out.write((rec.header + "\n" + rec.readseq + "\n+\n" + rec.qualstring + "\n").getBytes());
				// Fills numbers between the old end and i with -1, so they read back as null.
				for (long n = oidx.length() / 8; n < i; n++) {
					oidx.seek(8 * n);
					oidx.writeLong(-1);
				}
				// 8L keeps the offset a long for large i.
				oidx.seek(8L * i);
				oidx.writeLong(off);
				if (offsets != null && i >= offsets.length) {
					int n0 = offsets.length;
					// The in-memory copy grows the same way, with its new holes set to -1.
					offsets = Arrays.copyOf(offsets, i + 1);
					Arrays.fill(offsets, n0, i, -1);
				}
				if (offsets != null) offsets[i] = off;
			} catch (IOException e) {
				throw new FRuntimeException("i/o error: %s while writing record %d to %s", e, e.getMessage(), i, fastq);
			}
		}

		public synchronized int size() {
			try {
				// Counts -1 holes as well, so size() is one past the highest number set.
				return offsets != null ? offsets.length : (int) (idx.length() / 8);
			} catch (IOException e) {
				throw new FRuntimeException("i/o error: %s while reading %s", e, e.getMessage(), offset_file);
			}
		}

		@Override
		public String toString() {
			return String.format("fastq index of %s (%d records)", fastq, size());
		}
	}
}
