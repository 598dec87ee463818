/*
 * Runs SpliceVariantDownSampler over A1's splice sites with the shared sample table and checks the
 * count table: its column layout, the down-sampling bound on each row, one known site's counts and
 * the closing total row.
 */
package genome.reads.readcount;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class SpliceVariantDownSamplerTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		File d = RcbData.dir(), o = new File(dir, "counts.tsv");
		Job j = Job.run(SpliceVariantDownSampler.class, "-org", "small", "-samples", RcbData.R + "samples.tsv", "-basedir", d.getPath(), "-targets", d + "/A1.splice.tsv", "-nthreads", "2", "-o", o.getPath());
		assertEquals(0, j.exit, j.out);
		List<String> l = Files.readAllLines(o.toPath());
		// Columns 0 to 10 describe the site; the 36 count columns after them form 12 triples of
		// reads, frags and down-sampled value.
		assertEquals("A1.SUPPORT.reads", l.get(0).split("\t")[11]);
		double[] sum = new double[36];
		// The subList skips the header and the last line, which is the total row.
		for (String s : l.subList(1, l.size() - 1)) {
			String[] f = s.split("\t");
			for (int i = 0; i < 36; i++) sum[i] += Double.parseDouble(f[11 + i]);
			// each fragment weighs at most 1 after down-sampling
			for (int i = 0; i < 36; i += 3) assertTrue(Double.parseDouble(f[13 + i]) <= Double.parseDouble(f[12 + i]), s);
			// At this site A1 has 4 reads from 3 fragments.
			if (s.startsWith("chr1\t+\t1201\t1501\t")) assertEquals("4.00000\t3.00000", f[11] + "\t" + f[12]);
		}
		String[] t = l.get(l.size() - 1).split("\t");
		// The last row must match the column sums to within 1e-4, since values are printed with
		// five decimals.
		for (int i = 0; i < 36; i++) assertEquals(sum[i], Double.parseDouble(t[11 + i]), 1e-4);
	}
}
