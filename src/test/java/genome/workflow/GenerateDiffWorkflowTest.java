/*
 * Checks GenerateDiffWorkflow. Before each test, runs() lays out four run directories under od,
 * each holding a fastq file copied under the name <run>.sra. generate() calls SraDb.create() and
 * then runs the generator with a fixed configuration, organism, name and two modules, followed by
 * any extra options. The tests check the written job table, the strandness flags in a sample table
 * once fake mapping results exist, and the refusal of a run that is unknown to the database unless
 * its pairedness is given.
 */
package genome.workflow;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class GenerateDiffWorkflowTest
{
	static final String WF = "src/test/resources/workflow/";
	@TempDir
	File od;

	/** the runs SRR01 .. SRR04 as SRA files (here the fastq of reads/a, a, b, b) in their directories under od */
	@BeforeEach
	void runs() throws Exception
	{
		// SRR01 and SRR02 get the reads of a, SRR03 and SRR04 those of b; each file takes the name
		// of its directory.
		for (int i = 1; i <= 4; i++) {
			File d = new File(od, "SRR0" + i);
			d.mkdirs();
			Files.copy(new File(WF + "reads/" + (i < 3 ? "a" : "b") + "/fw.fastq").toPath(), new File(d, d.getName() + ".sra").toPath());
		}
	}

	Job generate(String table, String... more) throws Exception
	{
		SraDb.create();
		List<String> a = new java.util.ArrayList<>(List.of("-config", WF + "diffworkflow.properties", "-table", table, "-outdir", od.getPath(), "-org",
				"small", "-name", "test", "-modules", "CHECKOWNCOUNTS,MAPPING_OVERVIEW"));
		// Extra options come after the fixed ones.
		a.addAll(List.of(more));
		return Job.run(GenerateDiffWorkflow.class, a.toArray(new String[0]));
	}

	@Test
	void jobWritesJobsTable() throws Exception
	{
		Job j = generate(WF + "sra.tsv");
		assertEquals(0, j.exit, j.toString());
		List<String> jobs = Files.readAllLines(new File(od, "jobs.table").toPath());
		// per run a dump, a mapping, a count and a strandness job, then the overview of the four counts
		assertEquals(18, jobs.size());
		String[] mapper = jobs.get(2).split("\t");
		// Fields 0, 1, 2 and 4: the mapping job of SRR01 has id 1, depends on job 0, is named
		// mapper.star and carries CHECKBAM.
		assertEquals(List.of("1", "0", "mapper.star", "CHECKBAM"), List.of(mapper[0], mapper[1], mapper[2], mapper[4]));
		assertTrue(mapper[6].endsWith("-1 " + od.getAbsolutePath() + "/SRR01/fw.fastq.bz2 "), mapper[6]);
		// The overview job has id 16 and lists 8,10,12,14 as the jobs it waits for.
		assertTrue(jobs.get(17).startsWith("16\t8,10,12,14\tmapoverwiew\t"), jobs.get(17));
		// the run's metadata comes from the database
		assertTrue(Files.readString(new File(od, "SRR03/rnaseq_info.xml").toPath()).contains("<description>treated 1</description>"));
	}

	@Test
	void strandnessOptionInSampleTable() throws Exception
	{
		assertEquals(0, generate(WF + "sra.tsv").exit);
		// the mapped runs, detected as forward stranded
		for (int i = 1; i <= 4; i++) {
			// A star.bam and a star.strandness file containing pos in each run directory stand for
			// finished mapping and forward strandness detection.
			Files.writeString(new File(od, "SRR0" + i + "/star.bam").toPath(), "bam");
			Files.writeString(new File(od, "SRR0" + i + "/star.strandness").toPath(), "pos");
		}
		// With -strandness false the sample table is written unstranded even though detection said
		// pos.
		Job j = generate(WF + "sra.tsv", "-addModules", "DOWNSAMPLE", "-strandness", "false");
		assertEquals(0, j.exit, j.toString());
		List<String> samples = Files.readAllLines(new File(od, "DOWNSAMPLE/star/samples.table").toPath());
		// One header line plus the four runs.
		assertEquals(5, samples.size());
		for (String s : samples.subList(1, 5)) // strand_specific and fr_sense false
			assertEquals(List.of("false", "false"), List.of(s.split("\t")).subList(6, 8), s);
		// The second call adds -writedstables and -strandness true; the table must then mark every
		// run strand specific and fr_sense.
		assertEquals(0, generate(WF + "sra.tsv", "-writedstables", "-strandness", "true").exit);
		for (String s : Files.readAllLines(new File(od, "DOWNSAMPLE/star/samples.table").toPath()).subList(1, 5)) // forward stranded
			assertEquals(List.of("true", "true"), List.of(s.split("\t")).subList(6, 8), s);
	}

	@Test
	void runUnknownToDatabaseNeedsPairedness() throws Exception
	{
		File table = new File(od, "sra.tsv");
		// SRR09 is in the table but not in the database, so the generator cannot resolve it.
		Files.writeString(table.toPath(), "sra\tcondition\nSRR01\tA\nSRR09\tB\n");
		new File(od, "SRR09").mkdirs();
		Files.copy(new File(od, "SRR01/SRR01.sra").toPath(), new File(od, "SRR09/SRR09.sra").toPath());
		Job j = generate(table.getPath());
		assertNotEquals(0, j.exit, j.toString());
		assertTrue(j.out.contains("couldn't resolve sra, and no information about pairedness"), j.out);
		// Giving -paired false is enough to go on, and a dump job is then written for SRR09.
		assertEquals(0, generate(table.getPath(), "-paired", "false").exit);
		assertTrue(Files.readString(new File(od, "jobs.table").toPath()).contains("dump.SRR09"));
	}
}
