package lmu.utils.exec;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * connects output and input stream and does take care of closing at errors or
 * end
 */
public class BinaryStreamPipe extends Thread implements InputHandler,
		OutputHandler {
	// stream the bytes are read from
	protected DataInputStream toread = null;

	// stream the bytes are written to
	protected DataOutputStream towrite = null;

	/**
	 * should the stream be closed after everything was read from it?
	 */
	boolean closeinput;
	/**
	 * should the output stream be closed after everything was written
	 */
	boolean closeoutput;

	@Override
	public void setInputStream(InputStream input) {
		toread = new DataInputStream(input);
	}

	public void setInputFile(File toread) throws FileNotFoundException {
		this.toread = new DataInputStream(new FileInputStream(toread));
	}

	public void setOutputFile(File towrite) throws FileNotFoundException,
			IOException {
		this.towrite = new DataOutputStream(new FileOutputStream(towrite));
	}

	@Override
	public void setOutputStream(OutputStream output) {
		towrite = new DataOutputStream(output);
	}

	/**
	 * 
	 * @param closeinput
	 *            close the input stream once everything was read in
	 * @param closeoutput
	 *            close the output stream if finished with writing
	 */
	public BinaryStreamPipe(boolean closeinput, boolean closeoutput) {
		// Both streams must be set through the setters before start, or run fails with a
		// NullPointerException.
		this.closeinput = closeinput;
		this.closeoutput = closeoutput;
	}

	boolean ready = false;

	@Override
	public boolean isReady() {
		return ready;
	}

	/**
	 * copies from input to output
	 */
	@Override
	public void run() {
		// Copies byte by byte until EOFException, which is the normal end and is not reported.
		try {
			while (true)
				towrite.writeByte(toread.readByte());
		} catch (EOFException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			// Flush and close errors are swallowed so that ready is still set.
			towrite.flush();
		} catch (IOException e) {
		}
		if (closeoutput)
			try {
				towrite.close();
			} catch (IOException e) {
			}
		if (closeinput)
			try {
				toread.close();
			} catch (IOException e) {
			}
		// ready becomes true only after flushing and the requested closes, so a poller sees the
		// output complete.
		ready = true;
	}

	@Override
	public void closeOutput() {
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
