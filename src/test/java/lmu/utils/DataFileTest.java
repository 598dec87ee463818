package lmu.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import org.junit.jupiter.api.Test;

import testutil.Job;

class DataFileTest {
	static final String TABLE = "src/test/resources/foundation/table.tsv";

	@Test
	void jobPrintsColumnTypes() throws Exception {
		Job j = Job.run(DataFile.class, "-i", TABLE);
		assertEquals(0, j.exit, j.toString());
		assertTrue(j.out.contains("header: gene type: STRING"), j.out);
		assertTrue(j.out.contains("header: count type: INT"), j.out);
		assertTrue(j.out.contains("header: fc type: DOUBLE"), j.out);
		// without a header line the columns are named field1.. and the header row makes them strings
		j = Job.run(DataFile.class, "-i", TABLE, "-noheader", "-nocsv");
		assertTrue(j.out.contains("header: field2 type: STRING"), j.out);
		// the same in csv mode: the header row is data, not the column names
		j = Job.run(DataFile.class, "-i", TABLE, "-noheader");
		assertTrue(j.out.contains("header: field2 type: STRING"), j.out);
	}

	/**
	 * runs type detection on one column named c and returns the chosen type with the parsed values
	 */
	static Pair<DataFile.TYPES, Vector> detect(String... v) {
		return DataFile.TYPES.autodetect("c", ObjectGetter.toVector(v), null);
	}

	@Test
	void typeDetection() {
		// NA and empty cells count as missing: they do not stop INT and come back as null
		Pair<DataFile.TYPES, Vector> p = detect("1", "NA", "", "3");
		assertEquals(DataFile.TYPES.INT, p.getFirst());
		assertEquals(ObjectGetter.toVector(1, null, null, 3), p.getSecond());
		// 3000000000 is above Integer.MAX_VALUE (2147483647), so the column widens to LONG
		assertEquals(DataFile.TYPES.LONG, detect("1", "3000000000").getFirst());
		assertEquals(DataFile.TYPES.BOOLEAN, detect("true", "FALSE").getFirst());
		// one value that is not a number makes the whole column STRING
		assertEquals(DataFile.TYPES.STRING, detect("1", "x", "2").getFirst());
		// an exponent without a fraction is a double as well
		p = detect("1e-10", "2");
		assertEquals(DataFile.TYPES.DOUBLE, p.getFirst());
		assertEquals(1e-10, (Double) p.getSecond().get(0), 1e-20);
		assertEquals(2.0, (Double) p.getSecond().get(1), 0);
		// NaN and -inf parse as doubles, so they keep the column DOUBLE
		p = detect("0.5", "NaN", "-inf");
		assertEquals(DataFile.TYPES.DOUBLE, p.getFirst());
		assertTrue(Double.isNaN((Double) p.getSecond().get(1)));
		assertEquals(Double.NEGATIVE_INFINITY, (Double) p.getSecond().get(2), 0);
	}
}
