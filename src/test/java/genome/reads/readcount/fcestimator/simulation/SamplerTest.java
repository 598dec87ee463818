package genome.reads.readcount.fcestimator.simulation;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import genome.utils.TestBams;
import testutil.Job;

public class SamplerTest
{
	static final String D = "src/test/resources/foldchange_a/";

	/** the BAM files of A and B as <dir>/<sample>/contextmap.bam, and the outputs of -preprocess and of the sampling into out */
	static Job run(File dir, File readids, File out) throws Exception
	{
		for (String s : new String[] { "A", "B" }) {
			new File(dir, "bam/" + s).mkdirs();
			TestBams.bam(D + "bam/" + s + ".sam", new File(dir, "bam/" + s), "contextmap");
		}
		out.mkdirs();
		String[] args = { "-sampleinfos", D + "sampler/samples.tsv", "-simulinfos", D + "sampler/simulinfo.tsv", "-readiddir", readids.getPath(), "-bamdir", dir + "/bam",
				"-gtf", "src/test/resources/genome/small.gtf", "-subsamplesize", "2", "-outdir", out.getPath(), "-preprocess" };
		Job j = Job.run(Sampler.class, args);
		assertEquals(0, j.exit, j.toString());
		return Job.run(Sampler.class, Arrays.copyOf(args, args.length - 1));
	}

	static List<String> lines(File dir, String name) throws Exception
	{
		return Files.readAllLines(new File(dir, name).toPath());
	}

	@Test
	void job(@TempDir File dir) throws Exception
	{
		File out = new File(dir, "out");
		Job j = run(dir, new File(D + "sampler"), out);
		assertEquals(0, j.exit, j.toString());
		// the read ids of each sample sorted by gene position, and a BAM of only these reads
		assertEquals(Files.readAllLines(new File(D + "sampler/ko_1_B_2").toPath()), lines(out, "B.readids.sorted"));
		assertTrue(new File(out, "A.filtered.bam").exists());
		// ENSG01: 3 distinct fragments, one set of the first two (A 2 + 1, B 1 + 2); ENSG03: 4 fragments, two sets
		assertEquals(List.of("3\t3", "4\t5", "1\t3"), lines(out, "exprs.txt"));
		assertEquals(List.of("ENSG01.0", "ENSG03.0", "ENSG03.1"), lines(out, "f_data.txt"));
		// the condition of each column, in the order of the columns (wt_1 the first, ko_1 the second)
		assertEquals(List.of("wt_1\t0", "ko_1\t1"), lines(out, "p_data.txt"));
		// B's genes out of position order, as Simulator may write them: the same counts
		File ids = new File(dir, "ids");
		ids.mkdir();
		Files.copy(new File(D + "sampler/wt_1_A_2").toPath(), new File(ids, "wt_1_A_2").toPath());
		List<String> l = lines(new File(D + "sampler"), "ko_1_B_2");
		Files.write(new File(ids, "ko_1_B_2").toPath(), List.of(l.get(1), l.get(0)));
		out = new File(dir, "out2");
		assertEquals(0, run(dir, ids, out).exit);
		assertEquals(List.of("3\t3", "4\t5", "1\t3"), lines(out, "exprs.txt"));
	}
}
