package testutil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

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
		List<String> cmd = new ArrayList<>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-Djava.awt.headless=" + (System.getenv("DISPLAY") == null));
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(main.getName());
		for(String a : args)
			cmd.add(a);
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		p.getOutputStream().close();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new Job(p.waitFor(), out);
	}

	public String toString()
	{
		return "exit " + exit + ":\n" + out;
	}
}
