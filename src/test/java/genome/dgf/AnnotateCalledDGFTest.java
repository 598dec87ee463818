/*
 * Runs AnnotateCalledDGF on called footprints, a cell-type list and the test genome, and checks
 * that it writes one file per listed cell line. The B file has two lines, the second holding a
 * chr2 region with its sequence, the footprint and a score.
 */
package genome.dgf;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import genome.GenomeSequenceExtractor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class AnnotateCalledDGFTest {

	@Test
	void jobWritesOneFileForEachListedCellLine(@TempDir Path tmp) throws Exception {
		Job j = Job.run(AnnotateCalledDGF.class, "-genome", "src/test/resources/genome", "-i", "src/test/resources/dgf/called.txt",
				"-celltypes", "src/test/resources/dgf/celltypes.txt", "-o", tmp.toString());
		assertEquals(0, j.exit, j.toString());
		// cell line C is not listed: no file
		assertEquals(List.of("A.footprints", "B.footprints"), Files.list(tmp).map(p -> p.getFileName().toString()).sorted().toList());
		List<String> b = Files.readAllLines(tmp.resolve("B.footprints"));
		assertEquals(2, b.size());
		String[] sp = b.get(1).split("\t");
		// the sequence reaches 4 bases beyond the footprint on both sides
		String seq = new GenomeSequenceExtractor(new File("src/test/resources/genome")).getGenomeSeq("chr2", 492, 526);
		assertEquals(List.of("chr2", "496", "522", seq, "500", "518", "0.2800"), List.of(sp));
	}
}
