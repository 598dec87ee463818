package genome.genefusion;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EdgrenEvalTest {
	@Test
	void job(@TempDir File t) throws Exception {
		String e = GFData.RES + "edgren/";
		GFData.human(EdgrenEval.class, "-table", e + "table.tsv", "-map", e + "map.tsv", "-fuseqs", e + "seqs.fa", "-fuprimers", e + "primers.fa",
				"-vout", t + "/v.tsv");
		String v = GFData.read(new File(t, "v.tsv"));
		// N03-N02 is not validated; the 5' split is the gene position of the last base of the 5' sequence,
		// the 3' split that of the first base of the 3' sequence, counted on each gene's strand (ENSG02 is on -)
		assertEquals(3, v.split("\n").length, v);
		// The header plus the two validated fusions make three lines.
		assertTrue(v.contains("\nS1\tENSG01\tN01\tENSG02\tN02\tVALID\t0.000\t199\t550\t-1\t-1\t1\t3\n"), v);
		assertTrue(v.contains("\nS1\tENSG01\tN01\tENSG03\tN03\tVALID\t0.000\t599\t400\t569\t450\t2\t4\n"), v);
	}
}
