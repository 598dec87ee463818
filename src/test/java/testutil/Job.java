package testutil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs a tool's main in its own JVM, as its README line does, and returns the exit code and output. */
public class Job
{
	public final int exit;
	public final String out;

	Job(int exit, String out)
	{
		this.exit = exit;
		this.out = out;
	}

	public static Job run(Class<?> main, String... args) throws Exception
	{
		return run(null, main, args);
	}

	/** the same, with dir as the working directory (null: the current one) */
	public static Job run(File dir, Class<?> main, String... args) throws Exception
	{
		Process p = builder(dir, main, args).start();
		// stdin is closed at once, so a tool that reads input sees end of stream instead of
		// blocking.
		p.getOutputStream().close();
		// All output is read before waitFor; a full pipe would otherwise block both the child and
		// the wait.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new Job(p.waitFor(), out);
	}

	/** the same, reading stdin from a file (null: none); stopped after seconds with exit -1 */
	public static Job run(File stdin, long seconds, Class<?> main, String... args) throws Exception
	{
		// Output goes to a file here, so a timed wait cannot stall on a full pipe.
		File log = File.createTempFile("job", ".log");
		log.deleteOnExit();
		ProcessBuilder pb = builder(null, main, args).redirectOutput(log);
		Process p = (stdin == null ? pb : pb.redirectInput(stdin)).start();
		if(stdin == null)
			p.getOutputStream().close();
		boolean done = p.waitFor(seconds, TimeUnit.SECONDS);
		if(!done)
			p.destroyForcibly().waitFor();
		// -1 marks a run stopped at the timeout.
		return new Job(done ? p.exitValue() : -1, Files.readString(log.toPath()));
	}

	static ProcessBuilder builder(File dir, Class<?> main, String... args)
	{
		List<String> cmd = new ArrayList<>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		// GUI tools run headless when no DISPLAY is set.
		cmd.add("-Djava.awt.headless=" + (System.getenv("DISPLAY") == null));
		cmd.add("-cp");
		// Uses the test JVM's class path, so the tool and its libraries are found.
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(main.getName());
		for(String a : args)
			cmd.add(a);
		// stderr is merged into stdout, so messages and stack traces end up in out.
		return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
	}

	public String toString()
	{
		return "exit " + exit + ":\n" + out;
	}
}
