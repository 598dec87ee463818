/*
 * Turns a SAM file of probe alignments into an indexed BAM and runs AffyProbeBackMapper with the
 * small GTF. It then compares the whole output table, header included, row by row.
 */
package genome.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class AffyProbeBackMapperTest
{
	static final String R = "src/test/resources/genomecore/";

	@Test
	void placesProbesOnTheirGenesInGeneCoordinates(@TempDir File tmp) throws Exception
	{
		// TestBams writes tmp/probes.bam with its index, and the tool's table is written to o.
		File bam = TestBams.bam(R + "probes.sam", tmp, "probes"), o = new File(tmp, "probes.tsv");
		// Comparing against a List requires exactly these rows in this order, so probe4 must be
		// absent and no extra row may appear.
		Job j = Job.run(AffyProbeBackMapper.class, "-gtf", "src/test/resources/genome/small.gtf", "-bam", bam.getPath(), "-o", o.getPath());
		assertEquals(0, j.exit, j.out);
		// probe3 (reverse strand) counts from the end of ENSG02 (-); probe4 lies on the wrong strand
		assertEquals(List.of("gene\tprobe\tstart_in_gene\tend_in_gene\tmismatch", "ENSG01\tprobe1\t49\t73\tfalse", "ENSG01\tprobe2\t1009\t1032\ttrue",
				"ENSG02\tprobe3\t176\t200\tfalse", "ENSG03\tprobe5\t99\t123\tfalse"), Files.readAllLines(o.toPath()));
	}
}
