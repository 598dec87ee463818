package genome.reads;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lmu.utils.tuple.Tuple3;
import testutil.Job;

class RPAdapterTrimmerTest
{
	/**
	 * 27 bases; the estimate below is expected to be its first 25.
	 */
	static final String AD = "TGGAATTCTCGGGTGCCAAGGAACTCC";

	/** adapter.fq: 50 base reads, inserts of 25 to 32 bases before the adapter; the last read has none */
	@Test
	void job(@TempDir File dir) throws Exception
	{
		File out = new File(dir, "out.fq"), ad = new File(dir, "adapter.txt"), info = new File(dir, "info.tsv");
		Job j = Job.run(RPAdapterTrimmer.class, "-i", "src/test/resources/reads_b/adapter.fq", "-o", out.getPath(), "-adapterout", ad.getPath(), "-infoout", info.getPath());
		assertEquals(0, j.exit, j.out);
		// estimated from the reads: the most frequent 10-mer at 25..32, then the 25-mer it starts
		assertEquals(AD.substring(0, 25), Files.readString(ad.toPath()).trim());
		List<String> l = Files.readAllLines(out.toPath());
		// Expected lengths of the kept reads, in output order.
		int[] ins = { 25, 27, 28, 30, 31, 32, 29 };
		assertEquals(4 * ins.length, l.size());
		for (int i = 0; i < ins.length; i++)
			assertEquals(ins[i], l.get(4 * i + 1).length(), l.get(4 * i));
		assertTrue(Files.readAllLines(info.toPath()).contains("invalid\t1"));
	}

	/** (mismatches, adapter start, matches): matches count 1, mismatches -2; the read keeps at least minL bases */
	@Test
	void suffixMatch()
	{
		String ins = "CCGTAATGCCTTTCCCTAACAGAGTCCGTA";
		// A 30-base insert followed by 12 adapter bases: 0 mismatches, start 30, 12 matches.
		Tuple3<Integer, Integer, Integer> t = RPAdapterTrimmer.getSuffixMatch(ins + AD.substring(0, 12), AD, 20, 9, 4, false);
		assertEquals("0,30,12", t.get0() + "," + t.get1() + "," + t.get2());
		// AD[0] and AD[5] (both T) replaced by A in 20 adapter bases: 2 mismatches, 18 matches.
		t = RPAdapterTrimmer.getSuffixMatch(ins + "A" + AD.substring(1, 5) + "A" + AD.substring(6, 20), AD, 20, 9, 4, false);
		assertEquals("2,30,18", t.get0() + "," + t.get1() + "," + t.get2());
		// an adapter starting before minL is not cut there
		assertNotEquals(10, RPAdapterTrimmer.getSuffixMatch(ins.substring(0, 10) + AD, AD, 20, 9, 4, false).get1());
		// Without any match the start is -1.
		assertEquals(-1, RPAdapterTrimmer.getSuffixMatch("A".repeat(40), "CCCCCCCCCC", 20, 9, 4, false).get1());
	}
}
