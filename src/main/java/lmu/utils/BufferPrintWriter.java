/*
 * Collects everything printed into an in-memory StringWriter; while skip is set the three write
 * methods drop their input, which silences print and println as well.
 */
package lmu.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A PrintWriter that collects its text in a buffer.
 */
public class BufferPrintWriter extends PrintWriter {
	boolean skip = false;

	public BufferPrintWriter() {
		super(new StringWriter());
	}

	/** while set, nothing is written to the buffer */
	public void setSkip(boolean skip) {
		this.skip = skip;
	}

	@Override
	public void write(int c) {
		if(!skip) super.write(c);
	}

	@Override
	public void write(char[] buf, int off, int len) {
		if(!skip) super.write(buf, off, len);
	}

	@Override
	public void write(String s, int off, int len) {
		if(!skip) super.write(s, off, len);
	}

	public PrintWriter getWriter() {
		return this;
	}

	public StringBuffer getStringBuffer() {
		// Flushing first moves any pending text into the StringWriter; the cast holds because the
		// constructor always passes one.
		flush();
		return ((StringWriter)out).getBuffer();
	}

	public String getBuffer() {
		return getStringBuffer().toString();
	}

	public int length() {
		return getStringBuffer().length();
	}
}
