package lmu.utils.exec;

import java.io.InputStream;

/** consumes a stream, e.g. the output of a process */
public interface InputHandler {
	/**
	 * This is set before the stream is consumed.
	 */
	void setInputStream(InputStream input);

	/**
	 * Closes the stream that was set.
	 */
	void closeInput();

	/** true once everything was handled */
	boolean isReady();
}
