package genome.reads.readcount;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class SplitConsistenceOverviewTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		Job j = Job.run(SplitConsistenceOverview.class, "-overview", RcbData.R + "overview.tsv", "-basedir", RcbData.dir().getPath(), "-od", dir.getPath());
		assertEquals(0, j.exit, j.out);
		// a junction counts with the fewest fragments of its replicates: 1601-2001 has 4 in A1, 3 in A2
		List<String> l = Files.readAllLines(new File(dir, "A_annotated_true_1_data.tsv").toPath());
		// min(4, 3) = 3 is the value right after the junction id chr1.+.1601.2001.
		assertTrue(l.stream().anyMatch(s -> s.startsWith("chr1\t+\t1601\t2001\ttrue\tENSG01\tchr1.+.1601.2001\t3\t")), l.toString());
		// the intergenic junction of both replicates
		assertTrue(Files.readString(new File(dir, "B_novel_intergenic_true_2_data.tsv").toPath()).contains("chr1\t+\t4201\t4801\tfalse\t\t"));
	}
}
