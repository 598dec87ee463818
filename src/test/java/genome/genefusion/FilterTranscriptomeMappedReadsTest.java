package genome.genefusion;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilterTranscriptomeMappedReadsTest {
	@Test
	void job(@TempDir File t) throws Exception {
		GFData.run(FilterTranscriptomeMappedReads.class, "-bam", GFData.sample() + "/trans.bam", "-fw", GFData.RES + "reads/r1.fq",
				"-rw", GFData.RES + "reads/r2.fq", "-fwout", t + "/f1.fq", "-rwout", t + "/f2.fq");
		// pairs 1 and 2 map with at most one mismatch per mate and are dropped; 10 and 11 have more
		for (String f : new String[] {"f1.fq", "f2.fq"}) {
			Vector<String> ids = new Vector<>();
			String[] l = GFData.read(new File(t, f)).split("\n");
			// A FASTQ record is four lines, and only the first line, the id, is collected.
			for (int i = 0; i < l.length; i += 4) ids.add(l[i]);
			assertEquals("[@3, @4, @5, @6, @7, @8, @9, @10, @11]", "" + ids);
		}
	}

	@Test
	void keepsPairsWithIdsAboveTheMappedOnes(@TempDir File t) throws Exception {
		// pair 20000000 lies beyond the capacity of the mapped id set, and is not mapped
		String fq = "@20000000\nACGT\n+\nIIII\n";
		// The same record goes at the end of both files, so each mate file holds its half of the
		// pair.
		File r1 = GFData.write(new File(t, "r1.fq"), GFData.read(GFData.res("reads/r1.fq")) + fq);
		File r2 = GFData.write(new File(t, "r2.fq"), GFData.read(GFData.res("reads/r2.fq")) + fq);
		GFData.run(FilterTranscriptomeMappedReads.class, "-bam", GFData.sample() + "/trans.bam", "-fw", r1.getPath(),
				"-rw", r2.getPath(), "-fwout", t + "/f1.fq", "-rwout", t + "/f2.fq");
		assertTrue(GFData.read(new File(t, "f1.fq")).contains("@20000000\n"));
		assertTrue(GFData.read(new File(t, "f2.fq")).contains("@20000000\n"));
	}
}
