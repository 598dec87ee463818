/*
 * Tests how StagedWorkflow.run moves jobs through their states. Each test builds jobs in a
 * workflow rooted at a fresh temporary directory; their mock executors create the job's output
 * file when the job ends. The tests then call run round by round and check job states, submit and
 * run times, the input checks done before submission, and a workflow rebuilt from its saved XML.
 */
package genome.workflow;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import genome.workflow.executor.FailingExecutor;
import genome.workflow.executor.MockJobExecutor;
import genome.workflow.executor.ResourceInfo;
import lmu.utils.RelativeFileProvider;
import lmu.utils.UPair;

/** the rules a workflow round (StagedWorkflow.run) keeps, on jobs of the mock executors (no waiting) */
class StagedWorkflowTest
{
	@TempDir
	File od;
	RelativeFileProvider pm;
	StagedWorkflow stw;
	Workflow w;

	@BeforeEach
	void init()
	{
		pm = JobControl.getDirBasedPathManager(od);
		stw = new StagedWorkflow(pm);
		w = stw.getWorkflow();
	}

	/** a job (with input in, if given) whose executor writes OUTPUT/out when the job ends, or fails always */
	WorkflowJobDefinition job(String out, Parameter in, boolean fails)
	{
		WorkflowJobDefinition j = w.createEmptyJob();
		if (in != null)
			j.addInput("in", in);
		// The output lies under the "output" base; pm.resolve turns it into the file the executor
		// writes, e.g. OUTPUT/b.txt under od.
		UPair<String> o = UPair.createU("output", out);
		j.addOutput("out", ParameterType.FILE).setValue(o);
		j.setCommand("write ", j.getOutput("out"));
		MockJobExecutor e = fails ? new FailingExecutor(j, new ResourceInfo(), 1.0) : new MockJobExecutor(j, new ResourceInfo());
		// The file is registered for the failing executor too, so a dependant that stays pending
		// is held back by the status of its input job, not by a missing file.
		e.addFileToCreate(pm.resolve(o), "x");
		return j;
	}

	/**
	 * Starts from PENDING so the loop runs at least once, and stops at a finish state or after 20
	 * rounds. It returns the last round's status, which may still be unfinished if 20 rounds were
	 * not enough.
	 */
	JobStatus runUntilDone()
	{
		JobStatus js = JobStatus.PENDING;
		for (int i = 0; i < 20 && !js.isFinishState(); i++)
			js = stw.run();
		return js;
	}

	@Test
	void jobRunsAfterTheJobItDependsOn()
	{
		WorkflowJobDefinition a = job("a.txt", null, false), b = job("b.txt", a.getOutput("out"), false);
		stw.run();
		assertEquals(JobStatus.SUBMITTED, a.getStatus());
		// its input, the output of a, is not there yet
		assertEquals(JobStatus.PENDING, b.getStatus());
		assertEquals(JobStatus.READY, runUntilDone());
		// b is submitted no earlier than the end of a's run.
		assertTrue(b.getExecutionInfo().submit_start >= a.getExecutionInfo().run_end);
		assertTrue(new File(od, "OUTPUT/b.txt").exists());
	}

	@Test
	void failingJobStopsItsDependants()
	{
		WorkflowJobDefinition a = job("a.txt", null, true), b = job("b.txt", a.getOutput("out"), false), c = job("c.txt", null, false);
		assertEquals(JobStatus.ERROR, runUntilDone());
		assertEquals(JobStatus.ERROR, a.getStatus());
		assertEquals(JobStatus.READY, c.getStatus());
		// b was never submitted, although the failed job left its output file
		assertEquals(JobStatus.PENDING, b.getStatus());
		// A submit_start of -1 marks a job that was never submitted.
		assertEquals(-1, b.getExecutionInfo().submit_start);
	}

	@Test
	void parameterChecksRefuseMissingFile() throws Exception
	{
		WorkflowJobDefinition a = job("a.txt", null, false);
		a.addInput("reads", ParameterType.FILE).setValue(UPair.createU("input", "reads.fastq"));
		a.addInput("list", ParameterType.FILELIST_FILE).setValue(UPair.createU("input", "files.list"));
		// The list names reads.fastq by its absolute path, and that file does not exist yet, so
		// both the FILE check and the filelist check fail.
		Files.writeString(new File(od, "INPUT/files.list").toPath(), new File(od, "INPUT/reads.fastq") + "\n");
		StringBuffer err = new StringBuffer();
		assertFalse(a.canRun(err));
		assertTrue(err.toString().contains("file does not exist: " + new File(od, "INPUT/reads.fastq")), err.toString());
		assertTrue(err.toString().contains("some files (1/1) are missing in filelist"), err.toString());
		// The round reports ERROR but does not submit a, which stays PENDING; once the missing
		// file is written, the same job runs to READY.
		assertEquals(JobStatus.ERROR, stw.run());
		assertEquals(JobStatus.PENDING, a.getStatus());
		Files.writeString(new File(od, "INPUT/reads.fastq").toPath(), "@r\nACGT\n+\nIIII\n");
		assertEquals(JobStatus.READY, runUntilDone());
	}

	@Test
	void savedWorkflowKeepsValuesAndStates()
	{
		WorkflowJobDefinition a = job("a.txt", null, false);
		a.addInput("genomeversion", ParameterType.STRING, "GRCh38/ens 104+x");
		WorkflowJobDefinition b = job("b.txt", a.getOutput("out"), false);
		stw.run();
		StagedWorkflow re = new StagedWorkflow(stw.getXML());
		WorkflowJobDefinition ra = re.getJobs().get(0), rb = re.getJobs().get(1);
		assertEquals("GRCh38/ens 104+x", ra.getParameter("genomeversion").getValue());
		// a submitted job is polled once as it is read back
		assertEquals(JobStatus.RUNNING, ra.getStatus());
		assertEquals(JobStatus.PENDING, rb.getStatus());
		// The dependency is rebuilt to point at the read-back job object ra itself.
		assertEquals(ra, rb.getInputJobs().iterator().next());
		// runUntilDone drives stw, so the field is switched to the rebuilt workflow.
		stw = re;
		assertEquals(JobStatus.READY, runUntilDone());
		assertTrue(new File(od, "OUTPUT/b.txt").exists());
	}
}
