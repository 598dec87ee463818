/*
 * Builds a read BAM and a transcription factor BAM from SAM resources, writes a one-line samples
 * table for them and runs the interactive DifferentialAnalysis job with two gene ids as input
 * lines. The job's printed output is then checked for the unknown-id message, a binding site and
 * the fragment counts.
 */
package genome.reads.diffcheck;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import genome.reads.GediViewerTest;
import genome.utils.TestBams;

class DifferentialAnalysisTest
{
	/**
	 * In the separate-thread mode, JUnit fails a run that passes 60 seconds, for example one left
	 * waiting for input, instead of letting it block the build.
	 */
	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void job(@TempDir File dir) throws Exception
	{
		File bam = TestBams.bam("src/test/resources/reads_a/reads.sam", dir, "reads"), tf = TestBams.bam("src/test/resources/reads_a/tf.sam", dir, "tf");
		File samples = new File(dir, "samples.tsv");
		// Tab-separated fields: condition ctrl, replicate rep1, a dash, then the absolute BAM
		// path.
		Files.writeString(samples.toPath(), "ctrl\trep1\t-\t" + bam + "\n");
		String out = GediViewerTest.runUntil(DifferentialAnalysis.class, "ENSGXX\nENSG01\n", "width", "-org", "small", "-samples", samples.getPath(), "-tfbam", tf.getPath());
		// ENSGXX is not a gene of the small organism, so the job must report it.
		assertTrue(out.contains("unknown gene id: ENSGXX"), out);
		// binding sites up to 2000 before the gene
		assertTrue(out.contains("tf: MYC 601-612 cond: ctrl score: 12.5"), out);
		// fragments 1 and 4 are one of 3 distinct fragments in the exons; fragment 5 is intronic
		assertTrue(out.contains("got 4 reads discarded: 1 frags: 3/1"), out);
	}
}
