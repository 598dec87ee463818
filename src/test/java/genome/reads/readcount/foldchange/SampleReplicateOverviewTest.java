package genome.reads.readcount.foldchange;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class SampleReplicateOverviewTest
{
	@Test
	void job(@TempDir File od) throws Exception
	{
		// s3 (labelled ctrl) has the profile of the treat replicates, s6 (labelled treat) that of ctrl
		Job j = Job.run(SampleReplicateOverview.class, "-tsv", "src/test/resources/foldchange_b/replicates.tsv", "-od", od.getPath());
		assertEquals(0, j.exit, j.out);
		// s3 and s6 are the pair swapped
		assertTrue(j.out.contains("best change: s3_ctrl_d0 <-> s6_treat_d0"), j.out);
		// the swap that raised the score is kept, no worse one after it
		List<String> l = Files.readAllLines(new File(od, "conditions.mapping").toPath());
		// each line is a condition followed by its replicates; a set ignores their order
		for (String s : l) {
			HashSet<String> reps = new HashSet<>(Arrays.asList(s.split("\t")));
			// only the ctrl.d0 line is checked in detail
			if (s.startsWith("ctrl.d0\t"))
				assertEquals(new HashSet<>(Arrays.asList("ctrl.d0", "s1_ctrl_d0", "s2_ctrl_d0", "s6_treat_d0")), reps);
		}
		// one line per condition: ctrl.d0 and treat.d0
		assertEquals(2, l.size());
		assertEquals("ctrl.d0\ttreat.d0", Files.readString(new File(od, "conditions.pairs").toPath()).trim());
		// the report has an anchor per sample
		assertTrue(Files.readString(new File(od, "index.html").toPath()).contains("<a name='s6_treat_d0'>"));
	}
}
