/*
 * Wraps a fixed string in a reader that a StreamPipe reads.
 */
package lmu.utils.exec;

import java.io.StringReader;

public class InputFeeder extends StreamPipe {
	public InputFeeder(String input) {
		super(false, true);
		toread = new StringReader(input);
	}
}
