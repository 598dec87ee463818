package lmu.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * A RandomAccessFile read through a buffer. Lines are read byte-wise (one char per byte), so
 * getFilePointer stays a byte offset usable with seek.
 */
public class BufferedRandomAccessFile {
	File f;
	RandomAccessFile raf;
	byte[] buf;
	/** file offset of buf[0], number of valid bytes and read position in buf */
	long bufstart = 0;
	int buflen = 0, bufpos = 0;

	public BufferedRandomAccessFile(File f, String mode, int bufsize) throws IOException {
		this.f = f;
		this.raf = new RandomAccessFile(f, mode);
		this.buf = new byte[Math.max(1, bufsize)];
	}

	public File getFile() {
		return f;
	}

	public long getFilePointer() {
		return bufstart + bufpos;
	}

	public void seek(long pos) throws IOException {
		// A position inside the buffered bytes, including their end, only moves bufpos. Any other
		// position drops the buffer and seeks the file.
		if(pos >= bufstart && pos <= bufstart + buflen) {
			bufpos = (int)(pos - bufstart);
			return;
		}
		raf.seek(pos);
		bufstart = pos;
		// The buffer is empty and starts at pos, so the next read fills it from there.
		buflen = bufpos = 0;
	}

	boolean fill() throws IOException {
		// The new buffer starts right after the old one. At the end of the file read gives -1,
		// which is kept as 0 valid bytes.
		bufstart += buflen;
		bufpos = 0;
		buflen = Math.max(0, raf.read(buf, 0, buf.length));
		return buflen > 0;
	}

	int read() throws IOException {
		if(bufpos >= buflen && !fill()) return -1;
		// The & 0xff gives 0..255, so a byte 0xff is never taken for the end of file (-1).
		return buf[bufpos++] & 0xff;
	}

	/** the next line without its line end, null at the end of the file */
	public String readLine() throws IOException {
		StringBuilder sb = new StringBuilder();
		int c = read();
		// Null comes only at the end of the file. An empty line gives an empty string.
		if(c < 0) return null;
		while(c >= 0 && c != '\n') {
			sb.append((char)c);
			c = read();
		}
		int n = sb.length();
		// This drops the \r of a \r\n line end.
		if(n > 0 && sb.charAt(n - 1) == '\r') sb.setLength(n - 1);
		return sb.toString();
	}

	public String getNextLine() throws IOException {
		return readLine();
	}

	/** the next n bytes (fewer at the end of the file) as chars */
	public String readString(int n) throws IOException {
		StringBuilder sb = new StringBuilder(n);
		int c;
		while(sb.length() < n && (c = read()) >= 0) sb.append((char)c);
		return sb.toString();
	}

	/** a UTF-8 reader from the current position on; it moves the file pointer as it reads */
	public Reader getReader() {
		return new InputStreamReader(new InputStream() {
			public int read() throws IOException {
				return BufferedRandomAccessFile.this.read();
			}

			// The bytes come straight from the shared buffer. The decoding reader may take more
			// than it has returned yet, so the file pointer can be past the text read so far.
			public int read(byte[] b, int off, int len) throws IOException {
				if(len == 0) return 0;
				if(bufpos >= buflen && !fill()) return -1;
				int n = Math.min(len, buflen - bufpos);
				System.arraycopy(buf, bufpos, b, off, n);
				bufpos += n;
				return n;
			}
		}, StandardCharsets.UTF_8);
	}

	public void close() throws IOException {
		raf.close();
	}
}
