package genome.workflow.rnaseq;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import genome.workflow.Stubbed;

class StandardWorkflowTest
{
	static final String WF = "src/test/resources/workflow/";
	@TempDir
	File tmp;

	/**
	 * runs the workflow of the four samples (fastq conversion, mapping, strandness, counts, overview, downsampling,
	 * differential expression) with the executor config until all its jobs are READY; returns its output dir
	 */
	File runAll(String executor) throws Exception
	{
		// each executor gets its own output, commands and spool, so sge and slurm can run at the
		// same time without sharing files
		File od = new File(tmp, executor), commands = new File(tmp, executor + ".xml");
		// the programs of the commands are the stand-ins of bin/
		Files.writeString(commands.toPath(), Files.readString(new File("src/main/resources/workflow/commands.xml").toPath())
				.replace("<basepath name=\"scripts\" path=\"scripts\"/>", "<basepath name=\"scripts\" path=\"" + WF + "bin\"/>"));
		new File(od, "CONFIG").mkdirs();
		// -gtf small.gtf names this copy in CONFIG
		Files.copy(new File("src/test/resources/genome/small.gtf").toPath(), new File(od, "CONFIG/small.gtf").toPath());
		List<String> status = List.of();
		// each run submits what can run and returns when a round changes nothing; grid jobs end between runs
		for (int i = 0; i < 12 && !(status.size() == 21 && status.stream().allMatch(s -> s.equals("READY"))); i++) {
			Stubbed r = Stubbed.run(new File(tmp, executor + ".spool"), Map.of(), StandardWorkflow.class, "-org", "small", "-sampletable",
					WF + "samples.tsv", "-inputdir", WF + "reads", "-od", od.getPath(), "-mappers", "star", "-modules", "all", "-commands",
					commands.getPath(), "-execconfig", "src/main/resources/workflow/executors/" + executor + ".xml", "-gtf", "small.gtf");
			assertEquals(0, r.exit, r.toString());
			List<String> t = Files.readAllLines(new File(od, "jobtable.tsv").toPath());
			status = t.subList(1, t.size()).stream().map(l -> l.split("\t")[2]).toList();
		}
		assertEquals(21, status.size());
		assertTrue(status.stream().allMatch(s -> s.equals("READY")), "" + status);
		// ENSG01 has 4 reads in each A and 8 in each B sample: log2((8+1)/(4+1))
		for (String f : new String[] { "limma.out", "a2a.tsv" })
			assertTrue(Files.readAllLines(new File(od, "OUTPUT/DIFFEXP/star/A_VS_B/GENE/READ/" + f).toPath()).contains("ENSG01\t0.848"), f);
		return od;
	}

	@Test
	void jobRunsLocally() throws Exception
	{
		File od = runAll("local");
		// the mapping jobs read the fastq files the conversion wrote, only the conversion reads the input
		String wf = Files.readString(new File(od, "workflow.xml").toPath());
		// split with -1 counts matches, also one at the end: 2 jobs read a/fw.fastq from the input
		assertEquals(2, wf.split("base=\"input\" path=\"a/fw.fastq\"", -1).length - 1);
		// the mapping job of a1 reads the converted file from the output instead
		assertTrue(wf.contains("name=\"fw\" type=\"FILE\" optional=\"false\" to_keep=\"false\" to_backup=\"false\" base=\"output\" path=\"FASTQ/a1/fw.fastq.bz2\""));
		assertTrue(Files.readString(new File(od, "OUTPUT/MAPPING_OVERVIEW/STAR/index.html").toPath()).contains("<td>a2</td>"));
	}

	@Test
	void jobRunsOnSgeAndSlurm() throws Exception
	{
		// sge runs on another thread while slurm runs on this one; a failure there comes out of
		// sge.get() wrapped
		CompletableFuture<File> sge = CompletableFuture.supplyAsync(() -> {
			try {
				return runAll("sge");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		File slurm = runAll("slurm");
		// the job script with index 0 of each executor
		assertTrue(Files.readString(new File(sge.get(), "WORKING/SGE/sge.0.sh").toPath()).startsWith("qsub "));
		assertTrue(Files.readString(new File(slurm, "WORKING/SLURM/slurm.0.sh").toPath()).contains("#SBATCH --cluster=local\n"));
	}
}
