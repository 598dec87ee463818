package genome.reads.readcount.fcestimator.simulation;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import genome.reads.readcount.EBSetup;
import lmu.utils.FRuntimeException;
import testutil.Job;

public class SimulatorTest
{
	static final String D = "src/test/resources/foldchange_a/sim/";

	/** read ids per gene of a simulated sample file */
	static HashMap<String, Integer> count(File f) throws Exception
	{
		HashMap<String, Integer> m = new HashMap<>();
		HashSet<String> ids = new HashSet<>();
		for (String l : Files.readAllLines(f.toPath())) {
			String[] sp = l.split("\t");
			// Every id of a sample file must be new; a repeat means draws overlapped.
			for (String id : sp[2].split(","))
				assertTrue(ids.add(id), "drawn twice: " + id);
			// A gene may span several lines, and their id counts add up.
			m.merge(sp[0], sp[2].split(",").length, Integer::sum);
		}
		return m;
	}

	@Test
	void job(@TempDir File dir) throws Exception
	{
		// A mutable list, so -convert can be appended for the second run.
		List<String> a = new Vector<>(List.of("-overview", D + "overview.tsv", "-basedir", D, "-simulinfo", D + "simulinfo.tsv", "-outdir", dir.getPath(), "-num_draws", "4", "-samplesize", "150", "-fc", "2"));
		Job j = Job.run(Simulator.class, a.toArray(new String[0]));
		// it ends with status 0 after a normal run
		assertEquals(0, j.exit, j.toString());
		assertTrue(j.out.contains("generated differential genes: 1 up, 1 down"), j.out);
		// g1 (up) and g6 (down) get 2 + 2 disjoint draws of 150 reads in the other condition, the rest 2
		HashMap<String, Integer> ctrl = count(new File(dir, "wt_0h_a_wt_0h_2")), diff = count(new File(dir, "ko_0h_b_ko_0h_2"));
		// The limits of 90 and 80 leave room for whichever reads each draw happens to pick.
		assertTrue(diff.get("g1") > 90 && ctrl.get("g1") < 80 && ctrl.get("g6") > 90 && diff.get("g6") < 80, ctrl + " " + diff);
		// The second run writes into the same output directory, where the 2/ folder checked below
		// appears.
		a.addAll(List.of("-convert", "yes"));
		j = Job.run(Simulator.class, a.toArray(new String[0]));
		assertEquals(0, j.exit, j.toString());
		// wt_0h is condition 0 and ko_0h is condition 1.
		assertEquals(List.of("wt_0h\t0", "ko_0h\t1"), Files.readAllLines(new File(dir, "2/p_data.txt").toPath()));
		// The first exprs row matches g1's counts from the sample files of the first run.
		assertEquals(ctrl.get("g1") + "\t" + diff.get("g1"), Files.readAllLines(new File(dir, "2/exprs.txt").toPath()).get(0));
		assertTrue(new File(dir, "2/count.distrib.png").length() > 0);
	}

	@Test
	void drawsAndReadSets(@TempDir File dir) throws Exception
	{
		Vector<BitSet> d = Simulator.drawReads(10, 3, 3);
		BitSet all = new BitSet();
		d.forEach(b -> all.or(b));
		// 3 disjoint draws of 3 out of 10 reads
		assertEquals(9, all.cardinality());
		assertEquals(3, d.get(2).cardinality());
		// 4 disjoint draws of 3 need 12 reads, more than 10, so it throws.
		assertThrows(FRuntimeException.class, () -> Simulator.drawReads(10, 4, 3));
		Simulator.GeneInfo g = new Simulator.GeneInfo("g");
		g.setReads(Simulator.READ_TYPE.TRANSCRIPTOMIC, new Vector<>(List.of(1, 2, 5)));
		g.setReads(Simulator.READ_TYPE.INTRONIC, new Vector<>(List.of(7)));
		// Reads 2 and 5 are picked; 7, the only intronic read, is not.
		BitSet s = new BitSet();
		s.set(2);
		s.set(5);
		// the sample keeps the matching reads; a type without any is left out
		Simulator.GeneInfo sg = g.sampleGeneCounts(s);
		assertEquals(List.of(2, 5), sg.reads.get(Simulator.READ_TYPE.TRANSCRIPTOMIC));
		assertFalse(sg.reads.containsKey(Simulator.READ_TYPE.INTRONIC));
		// merging concatenates, so a read in both counts twice
		assertEquals(List.of(2, 5, 1, 2, 5), Simulator.GeneInfo.merge(List.of(sg, g), "g").reads.get(Simulator.READ_TYPE.TRANSCRIPTOMIC));
		// counts of one type per sample (the file name up to its first dot): ids in each "|" part, after ":" if there is one
		File f = new File(dir, "s1.readids");
		Files.writeString(f.toPath(), "g\tTRANSCRIPTOMIC\t1,2|x:3,4,5\ng\tINTRONIC\t9\n");
		EBSetup ebs = Simulator.toEBSetup(List.of(f), Simulator.READ_TYPE.TRANSCRIPTOMIC);
		// "1,2" counts 2 and "x:3,4,5" counts 3, giving 5; the INTRONIC line is not of the
		// requested type.
		assertEquals(5.0, ebs.getGene2Sample2Count().get("g").get("s1"));
	}
}
