/*
 * Builds two ChimeraScan replicate directories with the same overview table and split image. It
 * then runs CombineCSReplicateResults with two njuncfrags filters and checks the combined case.tsv
 * and the copied image.
 */
package genome.genefusion;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CombineCSReplicateResultsTest {
	@Test
	void job(@TempDir File t) throws Exception {
		File cs = GFData.chimeraScan();
		String tab = "condition\tname\tpath\n";
		// Each replicate gets tf_overview.tsv and html/split_0.jpg, and a row under condition case
		// in the sample table.
		for (String r : new String[] {"r1", "r2"}) {
			File d = new File(t, r + "/html");
			d.mkdirs();
			Files.copy(new File(cs, "tf_overview.tsv").toPath(), new File(t, r + "/tf_overview.tsv").toPath());
			Files.copy(new File(cs, "html/split_0.jpg").toPath(), new File(d, "split_0.jpg").toPath());
			tab += "case\t" + r + "\t" + t + "/" + r + "\n";
		}
		File s = GFData.write(new File(t, "s.tsv"), tab);
		for (int n : new int[] {0, 5}) {
			File o = new File(t, "o" + n);
			o.mkdirs();
			// The filter is an expression on ${njuncfrags} with threshold n of 0 or 5; each n
			// writes to its own directory, so the results stay apart.
			GFData.run(CombineCSReplicateResults.class, "-samples", s.getPath(), "-filter", "${njuncfrags}>" + n, "-o", o.getPath());
			// With n = 5 the fusion's two junction fragments fail the filter, and only the header
			// line remains.
			String[] l = GFData.read(new File(o, "case.tsv")).split("\n");
			// the fusion with two junction fragments passes the first filter in both replicates
			if (n == 0) {
				assertEquals("ENSG01\tENSG03\t(600,400)\tN01\tN03\tInterchromosomal\t\t2", l[1]);
				// The image copy is named after condition, image index and replicate.
				assertTrue(new File(o, "case_0_r2.jpg").exists());
			} else assertEquals(1, l.length);
		}
	}
}
