package lmu.utils.exec;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

/**
 * Runs an external command (split at whitespace) in a working directory, optionally feeding it
 * an input text, and collects its standard output and error.
 */
public class ProcessRunner {
	Process process;
	/**
	 * Both pipes close the process streams after reading. Their StringWriter outputs stay open so
	 * the text can be read later.
	 */
	StreamPipe out = new StreamPipe(true, false), err = new StreamPipe(true, false);
	Integer exitcode = null;

	ProcessRunner(String cmd, File workdir, String input) throws IOException {
		// Runtime.exec splits cmd at whitespace, so quotes do not group arguments. A null
		// environment inherits this process's environment.
		process = Runtime.getRuntime().exec(cmd, null, workdir);
		for (StreamPipe p : new StreamPipe[] { out, err })
			p.towrite = new StringWriter();
		out.setInputStream(process.getInputStream());
		err.setInputStream(process.getErrorStream());
		// The readers start before input is fed. This way a process that fills its output pipes
		// cannot stall while its input is being written.
		out.start();
		err.start();
		if (input == null) {
			// Closing standard input at once gives the process an immediate end of input.
			process.getOutputStream().close();
		} else {
			InputFeeder in = new InputFeeder(input);
			in.setOutputStream(process.getOutputStream());
			in.start();
		}
	}

	/** starts cmd in workdir (null: the current one) with input as its standard input (null: none) */
	public static ProcessRunner runCommand(String cmd, File workdir, String input) {
		try {
			return new ProcessRunner(cmd, workdir, input);
		} catch (IOException e) {
			throw new RuntimeException("i/o error: " + e.getMessage() + " while starting: " + cmd, e);
		}
	}

	/** waits for the command and its output, then returns its exit code */
	public int getExitCode() {
		if (exitcode == null) {
			try {
				// The joins after waitFor make the collected text complete. The cached exit code
				// lets later calls return without waiting.
				exitcode = process.waitFor();
				out.join();
				err.join();
			} catch (InterruptedException e) {
				// If interrupted, exitcode stays null, so the next call waits again.
				throw new RuntimeException("interrupted while waiting for " + process, e);
			}
		}
		return exitcode;
	}

	/** standard output so far (all of it once getExitCode returned) */
	public String getOutput() {
		// The pipe thread may still be appending, so before getExitCode returns this can be
		// partial.
		return out.towrite.toString();
	}

	public String getError() {
		return err.towrite.toString();
	}
}
