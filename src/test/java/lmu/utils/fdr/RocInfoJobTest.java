package lmu.utils.fdr;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.UPair;
import testutil.Job;

// (RocInfoTest is a class of the main code)
class RocInfoJobTest {
	@Test
	void dreamJobPrintsAreasPerFile() throws Exception {
		// the job ends by showing its plot in a window, which keeps the JVM: read its lines, then end it
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				RocInfo.class.getName(), "-dream", "src/test/resources/plots/dream.list").redirectErrorStream(true).start();
		StringBuilder sb = new StringBuilder();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			// The loop runs in its own thread and is cut off after 60 s, since readLine blocks
			// while the window keeps the process alive.
			assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
				// Stops as soon as the last expected area is seen; the process never ends on its
				// own.
				for (String l; !sb.toString().contains("roc: 0.971") && (l = r.readLine()) != null;)
					sb.append(l).append('\n');
			});
		} finally {
			// In finally, so a failed or timed-out read leaves no process behind.
			p.destroyForcibly();
		}
		assertTrue(sb.toString().contains("net1.tsv (tn) : 0.566 roc: 0.639"), sb.toString());
		assertTrue(sb.toString().contains("net1.tsv (tn) : 0.803 roc: 0.971"), sb.toString());
	}

	@Test
	void comparisonsWithR() throws Exception {
		// -auprc: its own area (the lowest precision at each recall, no interpolation), then R's PerfMeas on the file:
		// the trapezoids over the points precision.at.all.recall.levels returns (from recall 1/6 on, nothing before)
		Job j = Job.run(RocInfo.class, "-auprc", "src/test/resources/plots/dream/r1/tn/net1.tsv");
		assertEquals(0, j.exit, j.toString());
		assertTrue(j.out.contains("auprc: 0.566\ncheck: 0.50056\n"), j.out);
		// without options: 100 random sets of 100 true among 50000 false scores, own area against R's;
		// it takes a minute and then stays (its plot's R session): read the first
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				RocInfo.class.getName()).redirectErrorStream(true).start();
		StringBuilder sb = new StringBuilder();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
				// Reading stops at the first "0 shift: " line; only the "check: R: " lines are
				// kept.
				for (String l; (l = r.readLine()) != null && !l.startsWith("0 shift: ");)
					if (l.startsWith("check: R: "))
						sb.append(l);
			});
		} finally {
			p.destroyForcibly();
		}
		// The difference may be negative.
		Matcher m = Pattern.compile("check: R: ([0-9.]+) own: ([0-9.]+) diff: (-?[0-9.]+)").matcher(sb);
		assertTrue(m.find(), sb.toString());
		// R's trapezoids start at the first true (recall 1/100); the own area adds the step after it at that true's
		// precision (mostly 1 here, the top score being true), so R lies below it by up to about that one step
		double r = Double.parseDouble(m.group(1)), own = Double.parseDouble(m.group(2));
		// R may be at most 0.001 above the own area and at most 0.0125 below it.
		assertTrue(r <= own + 0.001 && own - r <= 0.0125, sb.toString());
	}

	@Test
	void performanceResultJobParsesItsLine() throws Exception {
		Job j = Job.run(PerformanceResult.class);
		assertEquals(0, j.exit, j.toString());
		// The job parses one fixed result line and prints it back.
		assertTrue(j.out.startsWith("msqRob 7272 pred trues: 719/766 (ntrues: 728) pred. E PREC: 93.864 RECALL: 98.764 F1: 96.252 AUROC: 99.781 AUPR: 99.203"), j.out);
	}

	/**
	 * Two trues (0.9, 0.8) and two falses (0.8, 0.1).
	 */
	static Vector<Pair<Double, Boolean>> data() {
		// a tie at 0.8 between a true and a false point
		return ObjectGetter.toVector(Pair.create(0.8, false), Pair.create(0.1, false), Pair.create(0.9, true), Pair.create(0.8, true));
	}

	@Test
	void rocPointsAndTieStrategies() {
		RocInfo ri = new RocInfo();
		// Points are (false rate, true rate); the tied pair moves both rates in one step, and
		// (1,1) ends the list twice.
		ri.calc_roc(data(), false, RocInfo.PerformanceEvaluationStrategy.AVERAGE);
		assertEquals(ObjectGetter.toVector(UPair.createU(0.0, 0.0), UPair.createU(0.0, 0.5), UPair.createU(0.5, 1.0), UPair.createU(1.0, 1.0),
				UPair.createU(1.0, 1.0)), ri.getData());
		// pairs true over false: 3 of 4, the tie counts half
		assertEquals(0.875, ri.getAUROC(), 1e-12);
		// Pessimistic counts the tied pair as lost: 3/4 = 0.75; optimistic as won: 4/4 = 1.
		assertEquals(0.75, ri.calc_roc_own(data(), false, true, RocInfo.PerformanceEvaluationStrategy.PESSIMISTIC), 1e-12);
		assertEquals(1.0, ri.calc_roc_own(data(), false, true, RocInfo.PerformanceEvaluationStrategy.OPTIMISTIC), 1e-12);
		// ascending order ranks the low scores first
		assertEquals(0.125, ri.calc_roc_own(data(), false, false, RocInfo.PerformanceEvaluationStrategy.AVERAGE), 1e-12);
		// A single false point and no true one give an area of 0.
		assertEquals(0, ri.calc_roc_own(ObjectGetter.toVector(Pair.create(0.5, false)), true, true, RocInfo.PerformanceEvaluationStrategy.AVERAGE));
	}

	@Test
	void performanceOfCalls() {
		// called: score >= 0.8; true calls 2 of 3, trues 2 of 2
		PerformanceResult pr = new PerformanceResult("t", data(), p -> p.getFirst(), p -> p.getSecond(), true, p -> p.getFirst() >= 0.8, null);
		assertEquals(2.0 / 3, pr.PREC, 1e-12);
		assertEquals(1.0, pr.RECALL, 1e-12);
		// F1 = 2 * (2/3 * 1) / (2/3 + 1) = 0.8.
		assertEquals(0.8, pr.F1score, 1e-12);
		// The same pairs as in the AVERAGE ROC above.
		assertEquals(0.875, pr.AUROC, 1e-12);
	}
}
