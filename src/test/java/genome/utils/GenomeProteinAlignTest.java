/*
 * Runs GenomeProteinAlign for organism "small" with a BLAST output and a reference protein FASTA,
 * and checks the first two rows of the alignment table.
 */
package genome.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class GenomeProteinAlignTest
{
	static final String R = "src/test/resources/genomecore/";

	@Test
	void alignsBlastHitsWithTheReferenceProteins(@TempDir File tmp) throws Exception
	{
		File o = new File(tmp, "ali.tsv");
		Job j = Job.run(GenomeProteinAlign.class, "-orgxml", "src/main/resources/config/organisms.xml", "-o1", "small", "-blastout",
				R + "proteins.blast", "-reffasta", R + "refprot.fa", "-o", o.getPath());
		assertEquals(0, j.exit, j.out);
		// Only the first two rows are compared. In the second row, 7 identities over a length of 8
		// give 7 / 8 * 100 = 87.500, printed with three decimals.
		List<String> l = Files.readAllLines(o.toPath());
		// genome protein MAIAPYSH against the reference MAIAPYSA: 7 identities
		assertEquals(List.of("ENSP011\tENSP011\t6\t6\t6\t100.000", "ENSP021\tENSP021\t7\t8\t8\t87.500"), l.subList(0, 2));
	}
}
