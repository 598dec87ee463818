package lmu.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class SparseDynMatrixIndexTest {

	@Test
	void selfTestAgreesWithBruteForce() {
		// the job runs this check 1000 times on 2000 points (over an hour); here a few smaller rounds
		PrintStream old = System.out;
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		// test() reports through System.out, so it is captured here and given back in finally
		System.setOut(new PrintStream(bo, true));
		try {
			for(int i = 0; i < 3; i++)
				SparseDynMatrixIndex.test(30, 30, 200);
		} finally {
			System.setOut(old);
		}
		String out = bo.toString();
		// a prefix set that differs from the brute force one is printed with both grids
		assertFalse(out.contains("query:"), out);
		// one "bf: " line per round: three rounds give three
		assertEquals(3, out.split("bf: ").length - 1, out);
	}
}
