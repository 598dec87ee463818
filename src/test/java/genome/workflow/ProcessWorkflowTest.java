/*
 * Before each test, generates a workflow for four samples with GenerateDiffWorkflow. The tests
 * then run ProcessWorkflow through Stubbed again and again, reading jobs.table and jobs.status to
 * get each job's state. One test loops until all 13 jobs have passed, then checks a count summary
 * and the overview page. The other empties one sample's reads and checks that its mapping job
 * fails while the jobs that depend on it are never listed.
 */
package genome.workflow;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class ProcessWorkflowTest
{
	static final String WF = "src/test/resources/workflow/";
	@TempDir
	File tmp;
	/**
	 * od and args are set by generate and reused by every process call, so each round processes
	 * the same workflow.
	 */
	File od;
	String[] args;

	/** the jobs table of the four samples (reads a, a, b, b in their directories under od): mapping, counts, overview */
	@BeforeEach
	void generate() throws Exception
	{
		od = new File(tmp, "od");
		for (String s : new String[] { "a1", "a2", "b1", "b2" }) {
			new File(od, s).mkdirs();
			// The first letter of the sample name picks the reads folder, so a1 and a2 get the
			// same reads, and so do b1 and b2.
			Files.copy(new File(WF + "reads/" + s.charAt(0) + "/fw.fastq").toPath(), new File(od, s + "/fw.fastq").toPath());
		}
		args = new String[] { "-config", WF + "diffworkflow.properties", "-table", WF + "samples.tsv", "-outdir", od.getPath(), "-org", "small",
				"-name", "test", "-modules", "CHECKOWNCOUNTS,MAPPING_OVERVIEW" };
		Job j = Job.run(GenerateDiffWorkflow.class, args);
		assertEquals(0, j.exit, j.toString());
	}

	/** job name (mapping jobs: mapper.star.<sample>) -> status in jobs.status after one more run (qsub/qstat stand-ins) */
	Map<String, String> process() throws Exception
	{
		Stubbed r = Stubbed.run(new File(tmp, "spool"), Map.of(), ProcessWorkflow.class, args);
		assertEquals(0, r.exit, r.toString());
		HashMap<String, String> id2name = new HashMap<>(), rv = new HashMap<>();
		for (String l : Files.readAllLines(new File(od, "jobs.table").toPath())) {
			String[] sp = l.split("\t");
			// Column 1 of jobs.table is the job id and column 3 the job name. Mapping jobs add the
			// last part of the column 4 path, for example mapper.star.b2, because otherwise all
			// four would share one name.
			id2name.put(sp[0], sp[2].equals("mapper.star") ? sp[2] + "." + new File(sp[3]).getName() : sp[2]);
		}
		List<String> st = Files.readAllLines(new File(od, "jobs.status").toPath());
		// The first row of jobs.status is skipped as its header; the third field is the status.
		for (String l : st.subList(1, st.size()))
			rv.put(id2name.get(l.split("\t")[0]), l.split("\t")[2]);
		return rv;
	}

	@Test
	void jobRunsAllJobsOnTheGrid() throws Exception
	{
		Map<String, String> st = Map.of();
		// At most 8 rounds, stopping once 13 jobs are known and none is RUNNING; each process call
		// is one more ProcessWorkflow run.
		for (int i = 0; i < 8 && !(st.size() == 13 && !st.containsValue("RUNNING")); i++)
			st = process();
		assertEquals(13, st.size(), "" + st);
		// The set of distinct statuses must be exactly PASSED.
		assertEquals(List.of("PASSED"), st.values().stream().distinct().toList(), "" + st);
		assertTrue(Files.readString(new File(od, "b1/STAR_COUNTS/summary.xml").toPath()).contains("<gene id=\"ENSG01\" reads=\"8\"/>"));
		String index = Files.readString(new File(od, "MAPPING_OVERVIEW/index.html").toPath());
		assertTrue(index.contains("<tr><td>B</td><td>1</td><td>b2</td><td>star</td>"), index);
	}

	@Test
	void failedJobStopsItsDependants() throws Exception
	{
		// no reads of b2 get mapped, so its mapping job fails its check
		Files.writeString(new File(od, "b2/fw.fastq").toPath(), "");
		Map<String, String> st = process();
		// first only the mapping jobs: all others wait for them
		assertEquals(List.of("mapper.star.a1", "mapper.star.a2", "mapper.star.b1", "mapper.star.b2"), st.keySet().stream().sorted().toList());
		// At most 5 more rounds, until 10 jobs are listed and none is RUNNING. That is 13 minus
		// the three jobs that wait on b2's mapping and are never started.
		for (int i = 0; i < 5 && (st.size() < 10 || st.containsValue("RUNNING")); i++)
			st = process();
		assertEquals(10, st.size(), "" + st);
		assertEquals("FAILED", st.get("mapper.star.b2"));
		assertTrue(Files.readString(new File(od, "jobs.status").toPath()).contains("too few reads mapped"));
		assertTrue(st.get("count.own.star.a1").equals("PASSED") && st.get("strandcheck.star.b1").equals("PASSED"), "" + st);
		// These three are the jobs that depend on b2's failed mapping, either directly or through
		// the overview.
		assertFalse(st.containsKey("count.own.star.b2") || st.containsKey("strandcheck.star.b2") || st.containsKey("mapoverwiew"), "" + st);
	}
}
