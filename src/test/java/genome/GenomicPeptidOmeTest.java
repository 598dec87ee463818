/*
 * Runs GenomicPeptidOme on the small GTF and genome with a minimum peptide length of four. It
 * checks two rows of the output. Each row holds gene, protein, peptide, three boolean flags, two
 * coordinate columns and a final sequence column.
 */
package genome;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class GenomicPeptidOmeTest
{
	@Test
	void mapsTrypticPeptidesToTheGenome(@TempDir File tmp) throws Exception
	{
		File o = new File(tmp, "gpo.tsv"), idx = new File(tmp, "small.idx");
		// An empty file is created first and passed as -dnaindex.
		idx.createNewFile();
		Job j = Job.run(GenomicPeptidOme.class, "-gtf", "src/test/resources/genome/small.gtf", "-dna", "src/test/resources/genome/small.fa", "-dnaindex",
				idx.getPath(), "-minlength", "4", "-o", o.getPath());
		assertEquals(0, j.exit, j.out);
		List<String> l = Files.readAllLines(o.toPath());
		// MKSPSL (one missed cleavage) spans the junction 1600|2001; MAIAPYSH lies on the minus strand at 3664-3687
		assertTrue(l.contains("ENSG01\tENSP011\tMKSPSL\ttrue\tfalse\tfalse\t599-600|1000-1017\t1600-1601|2001-2018\tCTAT"), l.toString());
		assertTrue(l.contains("ENSG02\tENSP021\tMAIAPYSH\tfalse\ttrue\tfalse\t13-37\t3664-3688\t"), l.toString());
		// The output has exactly four lines, and the two rows above are among them.
		assertEquals(4, l.size());
	}
}
