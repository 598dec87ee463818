/*
 * Checks that CommandRegistry's main accepts the command definitions file and fails on a file that
 * is not one. It also checks that mapping jobs from PreparedJobs expand, through those
 * definitions, into full command lines, with inputs resolved under INPUT and the output under
 * OUTPUT/MAPPING/<sample>/<mapper>.bam in the temporary directory.
 */
package genome.workflow.executor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import genome.workflow.JobControl;
import genome.workflow.Workflow;
import genome.workflow.WorkflowJobDefinition;
import genome.workflow.rnaseq.PreparedJobs;
import lmu.utils.RelativeFileProvider;
import lmu.utils.UPair;
import testutil.Job;

class CommandRegistryTest
{
	static final String COMMANDS = "src/main/resources/workflow/commands.xml";
	@TempDir
	File od;

	@Test
	void jobReadsCommands() throws Exception
	{
		Job j = Job.run(CommandRegistry.class, COMMANDS);
		assertEquals(0, j.exit, j.toString());
		// samples.tsv is a sample table, not a command file, so the exit must be nonzero.
		assertNotEquals(0, Job.run(CommandRegistry.class, "src/test/resources/workflow/samples.tsv").exit);
	}

	/** the command line of a mapping job: the program, then each option with its value; -2 only for paired reads */
	@Test
	void commandLineOfJob()
	{
		// The definitions must be loaded before getExec can build a command line.
		CommandRegistry.readCommands(new File(COMMANDS));
		RelativeFileProvider pm = JobControl.getDirBasedPathManager(od);
		Workflow w = new Workflow(pm);
		String out = od.getAbsolutePath();
		WorkflowJobDefinition single = PreparedJobs.getMapperJob(w, "a1", "star", "small", null, pm, false);
		single.getParameter("fw").setValue(UPair.createU("input", "a1/fw.fastq"));
		// With no genome version, the slot between -nthreads 16 and -o stays empty, which leaves
		// two spaces, and there is no -2 for single reads.
		assertEquals(new File("scripts/mapping.sh").getAbsolutePath() + " -maxmem 40960 -org small -mapper star -nthreads 16  -o "
				+ out + "/OUTPUT/MAPPING/a1/star.bam -1 " + out + "/INPUT/a1/fw.fastq ", single.getExec());
		WorkflowJobDefinition paired = PreparedJobs.getMapperJob(w, "b1", "star", "small", "v2", pm, true);
		paired.getParameter("fw").setValue(UPair.createU("input", "b1/fw.fastq"));
		paired.getParameter("rw").setValue(UPair.createU("input", "b1/rw.fastq"));
		String exec = paired.getExec();
		// Giving version v2 fills that slot with -genomeversion v2.
		assertTrue(exec.contains(" -nthreads 16 -genomeversion v2 -o "), exec);
		assertTrue(exec.endsWith(" -1 " + out + "/INPUT/b1/fw.fastq -2 " + out + "/INPUT/b1/rw.fastq"), exec);
	}
}
