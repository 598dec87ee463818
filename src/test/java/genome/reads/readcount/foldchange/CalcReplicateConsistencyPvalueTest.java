package genome.reads.readcount.foldchange;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import lmu.utils.ObjectGetter;

class CalcReplicateConsistencyPvalueTest
{
	static Vector<Vector<Double>> v(double a1, double a2, double b1, double b2)
	{
		return ObjectGetter.toVector(ObjectGetter.toVector(a1, a2), ObjectGetter.toVector(b1, b2));
	}

	@Test
	@Timeout(value = 90, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void job(@TempDir File dir) throws Exception
	{
		// the whole run takes minutes: end it once the first picture is written (the 4th simulation starts after it)
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				CalcReplicateConsistencyPvalue.class.getName(), "3").directory(dir).redirectErrorStream(true).start();
		// The child JVM runs in dir with the test's classpath, so its pictures land in dir.
		int n = 0;
		try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			// Stops after the 4th "s1: " line, or earlier if the child ends.
			for (String l; n < 4 && (l = r.readLine()) != null;)
				if (l.startsWith("s1: "))
					n++;
		} finally {
			// destroy comes first; otherwise waitFor would wait out the whole run.
			p.destroy();
			p.waitFor();
		}
		assertEquals(4, n);
		// the p-value distributions at read depth 20 (against 2, 5 and 10) of the first fold change pair
		assertEquals(480, ImageIO.read(new File(dir, "fc1.1.0.fc2.1.0/major_20.jpg")).getWidth());
	}

	@Test
	void pvaluesOfSimulatedGenes()
	{
		// the same fold change in both simulations: p-values spread evenly
		Vector<Double> same = CalcReplicateConsistencyPvalue.testAltSplic(2000, 3, 1.0, 1.0, 500, 50);
		// Uniform p-values put about 200 of 2000 below 0.1; the window allows for sampling noise.
		double below = ObjectGetter.filteredSize(same, x -> x < 0.1) / 2000.;
		assertTrue(below > 0.06 && below < 0.14, "" + below);
		// 2-fold up against unchanged: most genes below 0.05
		Vector<Double> up = CalcReplicateConsistencyPvalue.testAltSplic(2000, 3, 2.0, 1.0, 500, 50);
		// 1600 of 2000 is 80%.
		assertTrue(ObjectGetter.filteredSize(up, x -> x < 0.05) > 1600, "" + ObjectGetter.filteredSize(up, x -> x < 0.05));
	}

	@Test
	void statisticRewardsAChangeTheReplicatesAgreeOn()
	{
		// Equal library sizes, so counts compare directly.
		Vector<Vector<Double>> sizes = v(1, 1, 1, 1);
		double none = CalcReplicateConsistencyPvalue.getStat(sizes, v(100, 104, 98, 102));
		double consistent = CalcReplicateConsistencyPvalue.getStat(sizes, v(100, 104, 300, 296));
		// the same 3-fold mean change, but the replicates of each condition disagree
		double scattered = CalcReplicateConsistencyPvalue.getStat(sizes, v(40, 164, 150, 446));
		assertTrue(none < 1, "" + none);
		assertTrue(consistent > 100 * scattered && scattered > none, none + " " + consistent + " " + scattered);
		// the same counts from libraries 3 times larger in B show no change
		double bylib = CalcReplicateConsistencyPvalue.getStat(v(1, 1, 3, 3), v(100, 104, 300, 296));
		// Scaled down by 3, B's 300 and 296 become 100 and about 98.7, close to A's 100 and 104.
		assertTrue(bylib < 2 && consistent > 500 * bylib, "" + bylib);
	}
}
