package genome.genefusion;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GFAnnotsTest {
	@Test
	void job(@TempDir File t) throws Exception {
		String out = GFData.run(GFAnnots.class, "-d", GFData.RES + "annots", "-f", GFData.RES + "annots/list.txt", "-writemap", t + "/a.map").out;
		assertTrue(out.contains("paralog\t4\t"), out);
		// The map written by -writemap is read back without the list files.
		GFAnnots a = new GFAnnots(new File(t, "a.map"));
		// flags are named after the list files; each pair is looked up in both orders and counted once
		assertEquals("[cancer, paralog]", "" + new java.util.TreeSet<>(a.getFlags("ENSG03", "ENSG01")));
		assertEquals(2, a.annot_types.get("paralog"));
		// A pair in no list gives null, not an empty set.
		assertEquals(null, a.getFlags("ENSG02", "ENSG03"));
	}
}
