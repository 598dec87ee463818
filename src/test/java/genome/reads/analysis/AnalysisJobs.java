package genome.reads.analysis;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Assumptions;

/** runs the jobs of genome.reads.analysis in their own JVM on the inputs in src/test/resources/analysis */
class AnalysisJobs
{
	static final String RES = "src/test/resources/analysis/";

	/**
	 * Same java and class path as the tests; headless only without DISPLAY; stderr joins stdout;
	 * stdin is closed, so a job reading it sees end of input at once.
	 */
	static Process start(Class<?> main, String... args) throws Exception
	{
		// the organism "human": the small genome with bare chromosome names
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=" + (System.getenv("DISPLAY") == null),
				"-Dconfig.dir=" + RES + "human", "-cp", System.getProperty("java.class.path"), main.getName()));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		p.getOutputStream().close();
		return p;
	}

	/** the output of the job, which must end with exit code 0 */
	static String run(Class<?> main, String... args) throws Exception
	{
		Process p = start(main, args);
		// All output is read before waitFor, so a job filling the pipe cannot block while the test
		// waits for it.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor(), out);
		return out;
	}

	/** a job that opens windows (and stays): its output, ended once it has written last */
	static String runUntil(File last, Class<?> main, String... args) throws Exception
	{
		// Without a display the test is skipped, not failed.
		Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run -a)");
		File log = new File(last.getParentFile(), "job.log");
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Dconfig.dir=" + RES + "human",
				"-cp", System.getProperty("java.class.path"), main.getName()));
		cmd.addAll(Arrays.asList(args));
		// Output goes to a file, so nothing has to be drained while polling.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
		// Polls each second and stops when the job ends, or when last exists and kept its size
		// over one poll.
		for (long size = -1; p.isAlive() && (size < 0 || size != last.length()); Thread.sleep(1000))
			size = last.exists() ? last.length() : -1;
		// The job stays open with its windows, so it is ended here.
		p.destroy();
		assertTrue(last.exists(), read(log));
		return read(log);
	}

	static String read(File f) throws Exception
	{
		return new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
