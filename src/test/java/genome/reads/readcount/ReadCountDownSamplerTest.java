package genome.reads.readcount;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lmu.utils.ObjectGetter;
import testutil.Job;

class ReadCountDownSamplerTest
{
	static final String R = RcbData.R;

	@Test
	void job(@TempDir File dir) throws Exception
	{
		Job j = Job.run(ReadCountDownSampler.class, "-gtf", R + "genes.gtf", "-samples", R + "samples.tsv", "-basedir", RcbData.dir().getPath(), "-conditions", R + "conditions.tsv",
				"-condpairs", R + "condpairs.tsv", "-nthreads", "2", "-o", dir.getPath());
		assertEquals(0, j.exit, j.out);
		// TOTAL holds the sums of the gene rows, per sample reads, frags and ds
		List<String> l = Files.readAllLines(new File(dir, "GENE.tsv").toPath());
		double[] sum = new double[12];
		// Skips the header and the last line, which is the TOTAL row.
		for (String s : l.subList(1, l.size() - 1))
			for (int i = 0; i < 12; i++) sum[i] += Double.parseDouble(s.split("\t")[11 + i].trim());
		// For sample i, column 11 + 3i holds reads, 12 + 3i frags and 13 + 3i ds.
		String[] t = l.get(l.size() - 1).split("\t");
		for (int i = 0; i < 12; i++) assertEquals(sum[i], Double.parseDouble(t[11 + i].trim()), 1e-3, l.toString());
		// down-sampled unless -nods: each fragment adds at most 1 to ds, so ds stays within frags
		for (int i = 0; i < 4; i++) assertTrue(Double.parseDouble(t[13 + 3 * i].trim()) <= Double.parseDouble(t[12 + 3 * i].trim()), l.toString());
		// the main transcript rows carry the gene columns under their headers
		l = Files.readAllLines(new File(dir, "MAIN_TRANSCRIPT.tsv").toPath());
		assertTrue(l.stream().anyMatch(s -> s.startsWith("ENST011\t") && s.split("\t")[3].equals("ENSG01")), l.toString());
		// the isoforms of ENSG01 differ between A1 and B1
		assertTrue(Files.readString(new File(dir, "DIFFSPLIC/A1_B1_t2t_diffsplic.tsv").toPath()).contains("ENSG01\tENST011\tENST012\t"));
	}

	@Test
	void downsampledWeights()
	{
		DownSampleVector v = new DownSampleVector(3);
		// NODOWNSAMPLE is static, so it is saved here and restored below for the tests that run
		// later.
		boolean nods = DownSampleInfo.NODOWNSAMPLE;
		DownSampleInfo.NODOWNSAMPLE = false;
		// log2(c+1) of each sample's count, divided by the largest: reads and frags are kept as they are
		DownSampleInfo.update(v, ObjectGetter.toVector(3, 0, 7), ReadCountDownSampler.DS_METHOD.LOG.m);
		DownSampleInfo.update(v, ObjectGetter.toVector(1, 1, 0), ReadCountDownSampler.DS_METHOD.LOG.m);
		DownSampleInfo.NODOWNSAMPLE = nods;
		assertArrayEquals(new double[] { 4, 1, 7 }, v.reads);
		assertArrayEquals(new double[] { 2, 1, 1 }, v.frags);
		assertArrayEquals(new double[] { 2 / 3.0 + 1, 1, 1 }, v.downsampled, 1e-9);
	}
}
