/*
 * Checks reading of tab-separated tables. DataTable takes column names from the header line and
 * types values per column, and a short data row is padded with null. FileUtils.HeaderedReader
 * finds columns by header name, can give a column another name, and fails on columns it was not
 * given or that the header lacks.
 */
package lmu.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** reading a table by its header line */
class DataTableTest {

	@Test
	void readsColumnsByHeader() {
		DataTable dt = DataTable.readFile(new File("src/test/resources/foundation/table.tsv"));
		assertEquals(ObjectGetter.toVector("gene", "count", "fc", "note"), dt.header.getHeaderNames());
		assertEquals(3, dt.data.size());
		// The count column is typed as integer, so the value equals the int 12.
		assertEquals(12, dt.data.get(0).get(1));
		assertEquals(-0.25, (Double) dt.data.get(1).get(2), 0);
	}

	@Test
	void headeredReaderPlacesColumnsByName() {
		// add("gene", "id") reads the header column gene under the name id; add("fc") keeps the
		// header name.
		FileUtils.HeaderedReader hr = FileUtils.getHeaderedReader("\t").add("fc").add("gene", "id");
		hr.init("gene\tcount\tfc");
		hr.setRecord("ENSG02\t0\t-0.25");
		assertEquals("ENSG02", hr.getString("id"));
		assertEquals(-0.25, hr.getDbl("fc"), 0);
		// a short line gives null for the missing field
		hr.setRecord("ENSG03");
		assertNull(hr.getString("fc"));
		// count is in the header but was not added to the reader, so asking for it throws.
		assertThrows(RuntimeException.class, () -> hr.getString("count"));
		// init throws when an added column is missing from the header line.
		assertThrows(RuntimeException.class, () -> FileUtils.getHeaderedReader("\t").add("pvalue").init("gene\tfc"));
	}

	@Test
	void shortDataLineIsFilledWithNull(@TempDir Path tmp) throws Exception {
		File f = tmp.resolve("t.tsv").toFile();
		// The # line is skipped as a comment, a and b become the header, and the last row has one
		// field for two columns.
		Files.writeString(f.toPath(), "#comment\na\tb\n1\t2\n3\n");
		DataTable dt = new DataTable();
		dt.setCommentSigns("#");
		dt.readDataFile(f, false, true, "\t");
		assertEquals(2, dt.data.size());
		assertNull(dt.data.get(1).get(1));
		assertEquals(3, dt.data.get(1).get(0));
	}
}
