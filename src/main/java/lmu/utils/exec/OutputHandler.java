package lmu.utils.exec;

import java.io.OutputStream;

/** fills a stream, e.g. the input of a process */
public interface OutputHandler {
	/**
	 * This is set before anything is written.
	 */
	void setOutputStream(OutputStream output);

	/**
	 * Closes the stream that was set.
	 */
	void closeOutput();

	/** true once everything was written */
	boolean isReady();
}
