/*
 * Checks RepTest end to end and its variance of summed peptide pair z-scores. The first test runs
 * the tool as a separate job on 100 proteins and expects one 480 pixel wide plot per peptide
 * setting. The second builds contexts with equal or unequal peptide SDs and compares the summed
 * variance with counts of correlated pairs.
 */
package empiRe.test;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lmu.utils.ObjectGetter;
import testutil.Job;

class RepTestTest {

	@Test
	void writesPvalueCurvePerSetting(@TempDir Path od) throws Exception {
		// npep1 goes from 1 to maxpep1 2 while all other ranges are a single value, so exactly two
		// settings run.
		Job j = Job.run(RepTest.class, "-numprots", "100", "-nrep1", "2", "-maxrep1", "2", "-nrep2", "2", "-maxrep2", "2",
				"-npep1", "1", "-maxpep1", "2", "-npep2", "2", "-maxpep2", "2", "-od", od.toString());
		assertEquals(0, j.exit, j.toString());
		assertTrue(j.out.contains("double diff test on 100 proteins with reps: 2x2 and peps: 2x2"), j.out);
		// The file names carry replicates and peptides of both conditions, so one file per peptide
		// count of condition 1 is expected.
		for (String f : new String[] { "reps_2_2_peps_1_2.png", "reps_2_2_peps_2_2.png" })
			assertEquals(480, ImageIO.read(new File(od.toFile(), f)).getWidth());
	}

	/** pairs sharing a peptide correlate by v1/sqrt((v1+v2)(v1+v3)); with equal SDs by 0.5 */
	@Test
	void summedVarianceCountsSharedPeptides() {
		RepTest.ContextInfo equal = new RepTest.ContextInfo(1.0, 1.0);
		equal.setReplicates(3, 3);
		Vector<RepTest.PeptideInfo> p1 = ObjectGetter.mapIndex(2, i -> equal.getPeptide(0)), p2 = ObjectGetter.mapIndex(5, i -> equal.getPeptide(1));
		// 2x5 peptides give 10 pairs, each sharing a peptide with 5 others at 0.5: 10 + 0.5*10*5 =
		// 35.
		assertEquals(35, RepTest.getPepSummarizationVariance(p1, p2, equal), 0.5);

		// a precise peptide (SD 1) against noisy ones (SD 4): pairs sharing it barely correlate
		RepTest.ContextInfo mixed = new RepTest.ContextInfo(1.0, 4.0);
		mixed.setReplicates(3, 3);
		// With variances 1, 16 and 16 the formula gives 1/sqrt(17*17) = 1/17.
		assertEquals(1 / 17.0, mixed.getCorrOn1(0, 1, 1), 0.01);
		// Sharing the noisy peptide instead gives 16/sqrt(17*17) = 16/17.
		assertEquals(16 / 17.0, mixed.getCorrOn2(0, 1, 0), 0.01);
		Vector<RepTest.PeptideInfo> one = ObjectGetter.mapIndex(1, i -> mixed.getPeptide(0)), five = ObjectGetter.mapIndex(5, i -> mixed.getPeptide(1));
		// 5 pairs + 20 ordered pairs sharing the precise peptide at 1/17
		assertEquals(5 + 20 / 17.0, RepTest.getPepSummarizationVariance(one, five, mixed), 0.3);
	}
}
