package genome.reads.readcount.asbenchmark;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import org.apache.commons.math3.special.Beta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import config.ConfigManager;
import genome.Gene;
import genome.utils.SwingJob;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.RegionVector;
import lmu.utils.UPair;

public class FluxCheckerTest
{
	static final String D = "src/test/resources/foldchange_a/";

	/** runs main in its own JVM until a line contains until, then ends it (windows or R sessions keep such jobs alive) */
	public static String until(Class<?> main, String until, String... args) throws Exception
	{
		// The child uses the same java binary and class path as the test, so it sees the same
		// classes.
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), main.getName()));
		cmd.addAll(List.of(args));
		// stderr is merged into stdout, so the marker is found on either stream.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		StringBuilder sb = new StringBuilder();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			// Reading stops at the marker line, which is not kept, or at end of output.
			for (String l; (l = r.readLine()) != null && !l.contains(until);)
				sb.append(l).append('\n');
		}
		// Ends the child even if its windows or sessions would keep it alive. Output after the
		// marker is never read.
		p.destroy();
		return sb.toString();
	}

	/**
	 * SEPARATE_THREAD lets the 60-second limit end a run that blocks in its window.
	 */
	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void job() throws Exception
	{
		// runs here under the display, up to its window of ROC and FDR curves (p-values of R's PearsonDS)
		PrintStream sysout = System.out;
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		// The job's printed lines are captured for the checks. The finally block restores
		// System.out even if the run throws.
		System.setOut(new PrintStream(bo, true));
		LinkedHashMap<String, BufferedImage> w;
		try {
			w = SwingJob.run(FluxChecker.class, null, "-simul", D + "counts.tsv", "-reals", D + "simul.tsv", "-org", "small", "-counts", D + "flux/counts.txt");
		} finally {
			System.setOut(sysout);
		}
		String out = bo.toString();
		assertTrue(out.contains("got 2 infos"), out);
		// the simulated counts and the exclusive fragment counts tell ENSG01 (real) from ENSG02
		assertTrue(out.contains("ENSG01 check 0.415  vs 0.000 , 0.314") && out.contains("simul: 1.000") && out.contains("dt1 vs dt2: 1.000"), out);
		// Exactly one window, titled test, is opened.
		assertEquals(ObjectGetter.toSet("test"), w.keySet());
		// the two plots side by side
		assertTrue(w.get("test").getWidth() >= 960, "" + w.get("test").getWidth());
	}

	@Test
	void fragmentsOfSimulatedReads()
	{
		Gene g = ConfigManager.getGenomicOrganism("small").getAnnot().getGene("ENSG01");
		HashMap<String, HashMap<RegionVector, Integer>> m = FluxChecker.getInfos(g, new File(D + "flux/ENSG01.bed"), 50);
		// first mate across the exon 1-2 junction: only ENST011 has that intron; an unspliced fragment counts for each transcript holding it
		RegionVector j1 = RegionVector.parseSimpleRepresentation("180-200|500-561");
		assertEquals(6, m.get("ENST011").get(j1));
		assertEquals(2, m.get("ENST012").size());
		assertEquals(3, m.get(FluxChecker.ALL_KEY).size());
		// The second map is empty, so its count is 0.
		assertEquals(ObjectGetter.toVector(6.0, 0.0), FluxChecker.getCounts(ObjectGetter.toVector(m, new HashMap<>()), ObjectGetter.toSet(j1)));
		// descending scores: after real, false, real the share of false ones is 0, 1/2, 1/3
		Vector<UPair<Double>> fdr = FluxChecker.getFDRInfo(ObjectGetter.toVector(Pair.create(0.2, true), Pair.create(0.9, true), Pair.create(0.5, false)));
		// Sorted by score, the input is 0.9 real, 0.5 false, 0.2 real. Index 2 therefore holds
		// 1/3.
		assertEquals(1 / 3., fdr.get(2).getFirst(), 1e-9);
		assertEquals(0.5, fdr.get(1).getFirst());
		// scores to p-values: upper tail of stat / (1 + stat) under Beta(df2 / 2, df1 / 2 - df2 / 2), labels kept in order
		Vector<Pair<Double, Boolean>> st = ObjectGetter.mapIndex(12, i -> Pair.create(0.1 * i * i, i % 3 == 0));
		// df1 = 11 and df2 = 3 give Beta(1.5, 5.5 - 1.5 = 4). Stats are 0.1 i², so i = 0 has p =
		// 1.
		Vector<Pair<Double, Boolean>> p = FluxChecker.getPvals(st, 11, 3);
		for (int i = 0; i < 12; i++) {
			double s = st.get(i).getFirst();
			assertEquals(1 - Beta.regularizedBeta(s / (1 + s), 1.5, 4), p.get(i).getFirst(), 1e-4, "" + p);
			// Every third entry is labelled true, and the labels must keep that order.
			assertEquals(i % 3 == 0, p.get(i).getSecond());
		}
	}
}
