package lmu.utils.exec;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * connects a character input with a character output and takes care of closing them at the end,
 * the text counterpart of BinaryStreamPipe
 */
public class StreamPipe extends Thread implements InputHandler, OutputHandler {
	// text is read from here
	protected Reader toread = null;

	// and written to here
	protected Writer towrite = null;

	boolean closeinput;
	boolean closeoutput;
	/**
	 * This is written by the pipe thread and read by others.
	 */
	volatile boolean ready = false;

	/**
	 * @param closeinput
	 *            close the input once everything was read
	 * @param closeoutput
	 *            close the output once everything was written
	 */
	public StreamPipe(boolean closeinput, boolean closeoutput) {
		this.closeinput = closeinput;
		this.closeoutput = closeoutput;
	}

	@Override
	public void setInputStream(InputStream input) {
		// The reader decodes with the platform default charset.
		toread = new InputStreamReader(input);
	}

	@Override
	public void setOutputStream(OutputStream output) {
		towrite = new OutputStreamWriter(output);
	}

	@Override
	public boolean isReady() {
		return ready;
	}

	/** copies from input to output until the input ends */
	@Override
	public void run() {
		char[] buf = new char[8192];
		try {
			for (int n; (n = toread.read(buf)) >= 0;)
				towrite.write(buf, 0, n);
			// Flushes buffered text before the output is closed or read by others.
			towrite.flush();
		} catch (IOException e) {
			// After a read or write error, the streams are still closed and ready is still set. So
			// ready does not mean everything was copied.
			e.printStackTrace();
		}
		if (closeoutput)
			closeOutput();
		if (closeinput)
			closeInput();
		ready = true;
	}

	@Override
	public void closeOutput() {
		// Errors while closing are ignored.
		try {
			towrite.close();
		} catch (IOException e) {
		}
	}

	@Override
	public void closeInput() {
		try {
			toread.close();
		} catch (IOException e) {
		}
	}
}
