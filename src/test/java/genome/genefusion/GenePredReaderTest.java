package genome.genefusion;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenePredReaderTest {
	@Test
	void job(@TempDir File t) throws Exception {
		// genePred names chromosomes without "chr" once read, so the annotation to compare with does too
		File g = GFData.write(new File(t, "g.gtf"), GFData.read(new File("src/test/resources/genome/small.gtf")).replaceAll("(?m)^chr", ""));
		// The output lists regvec only for transcripts whose exons differ from the GTF.
		String out = GFData.run(GenePredReader.class, "-i", GFData.RES + "genepred.txt", "-gtf", g.getPath(), "-org", "small").out;
		// 0-based exon starts and exclusive ends: ENST011 matches, ENST021 has a longer exon
		assertTrue(out.contains("regvec: ENST021 on 1(-) 3001-3161|3401-3701"), out);
		assertTrue(!out.contains("regvec: ENST011"), out);
	}
}
