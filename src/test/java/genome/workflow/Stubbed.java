package genome.workflow;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs a tool's main in its own JVM, as testutil.Job does, with the SGE/Slurm stand-ins of stubs/bin first on
 * PATH, their job spool in the given directory, and the given further environment.
 */
public class Stubbed
{
	/**
	 * exit code of the child JVM
	 */
	public final int exit;
	/**
	 * stdout and stderr of the child, merged
	 */
	public final String out;

	Stubbed(int exit, String out)
	{
		this.exit = exit;
		this.out = out;
	}

	public static Stubbed run(File spool, Map<String, String> env, Class<?> main, String... args) throws Exception
	{
		// same java binary and classpath as the test; headless so no display is needed
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp",
				System.getProperty("java.class.path"), main.getName()));
		cmd.addAll(List.of(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		pb.environment().put("PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		pb.environment().put("SGE_STUB_SPOOL", spool.getAbsolutePath());
		pb.environment().put("SLURM_STUB_SPOOL", spool.getAbsolutePath());
		// applied last, so env can override PATH and the spools
		pb.environment().putAll(env);
		Process p = pb.start();
		// closed so a child reading stdin sees end of input
		p.getOutputStream().close();
		// read to the end before waitFor, so a child with much output does not block on a full
		// pipe
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new Stubbed(p.waitFor(), out);
	}

	public String toString()
	{
		return "exit " + exit + ":\n" + out;
	}
}
