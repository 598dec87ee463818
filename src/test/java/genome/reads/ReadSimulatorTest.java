package genome.reads;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import genome.utils.TestBams;
import testutil.Job;

class ReadSimulatorTest
{
	/** per gene and sample the read pairs within one gene that fit exactly one of its transcripts */
	@Test
	void job(@TempDir File dir) throws Exception
	{
		File table = new File(dir, "bams.tsv"), out = new File(dir, "g2s2r.tsv");
		// One line per sample: name, tab, BAM path. Both samples hold the same reads, so each gene
		// has the same row for s1 and s2.
		Files.writeString(table.toPath(), "s1\t" + TestBams.bam(MappingStatisticsTest.SAM, dir, "s1") + "\ns2\t" + TestBams.bam(MappingStatisticsTest.SAM, dir, "s2") + "\n");
		Job j = Job.run(ReadSimulator.class, "-gtf", "src/test/resources/genome/small.gtf", "-bamtable", table.getPath(), "-prepare", "-g2s2r", out.getPath());
		assertEquals(0, j.exit, j.out);
		List<String> l = Files.readAllLines(out.toPath());
		// The header comes first; the rows after it are compared as a set, so their order is not
		// checked.
		assertEquals("gene\tsample\treads", l.get(0));
		// 1: exons 1+2 (ENST011), 2: exons 1+3 (ENST012); 0, 3, 9 fit both, 10 is intronic
		assertEquals(new HashSet<>(List.of("ENSG01\ts1\t1,2", "ENSG01\ts2\t1,2", "ENSG02\ts1\t4", "ENSG02\ts2\t4", "ENSG03\ts1\t5,8", "ENSG03\ts2\t5,8")),
				new HashSet<>(l.subList(1, l.size())));
	}
}
