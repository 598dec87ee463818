/*
 * Simulates double-difference tests to see how the number of sub-measurements on each side affects
 * significance. First it precomputes simulated difference measurements over grids of standard
 * deviations and log fold changes, both held as integers in tenths. Then, for each combination of
 * a more precise SD, a less precise SD and a fold-change difference, it draws varying numbers of
 * sub-measurements from the stored pools and runs the double-difference test. It collects -log10
 * p-values and saves one box-plot image per combination. main only dispatches to this evaluation
 * when the submes switch is set.
 */
package empiRe.test;

import empiRe.DoubleDiffResult;
import empiRe.Measurement;
import empiRe.MeasurementBackGroundDistribution;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import lmu.utils.ImageUtils;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SimpleOptionParser;
import lmu.utils.UPair;
import lmu.utils.plotting.PlotCreator;

public class NDimensionalEmpiReTest {


	/**
	 * For each sd, takes the background distribution from test.empiRe_2 chosen for sd/10 and
	 * prints how far its SD is from the target. It then creates num_precalc measurements for every
	 * fc from minfc to maxfc, at log fold change fc/10. Later lookups read getFirst as the sd and
	 * getSecond as the fc.
	 */
	static HashMap<UPair<Integer>, Vector<Measurement>> precalcDiffMeasurements(
			DoubleDiffEmpireTest test, int num_precalc,
			Collection<Integer> sds, int minfc, int maxfc, String prefix) {
		HashMap<UPair<Integer>, Vector<Measurement>> rv = new HashMap<>();
		int id = 0;
		for (int sd : sds) {
			double targetSD = sd/10.0;
			MeasurementBackGroundDistribution bg = test.empiRe_2.getBackGroundDistributionBySD(targetSD);
			System.out.printf("targetSD: %.2f got bg sd: %.2f diff: %.2f\n", targetSD,bg.getSD(), Math.abs(bg.getSD()-targetSD));
			for (int fc = minfc; fc <= maxfc; fc++) {
				double logfc = fc/10.0;
				// The running id makes each (sd, fc) prefix unique, e.g. prefix "mprec" with id 7
				// gives "mprec00007".
				String combined_prefix = prefix+String.format("%05d", id++);
				// num_precalc measurements per (sd, fc) pair, keyed by the values times 10
				Vector<Measurement> mv = ObjectGetter.mapIndex(num_precalc, i->test.getDiffMeasurement(combined_prefix, bg, targetSD, logfc));
				rv.put(UPair.createU(sd, fc), mv);
			}
		}
		return rv;
	}
	
	/** 
	 * Evaluates how the significance of the double difference test changes with the number of
	 * sub-measurements drawn for a more precise and a less precise measurement.
	 * @param od output directory for the box plots
	 */
	public static void evalSubMeasurementsInfluence(File od) {
		
		int nrep1 = 3;
		int nrep2 = 3;
		int mesId = 0;
		DoubleDiffEmpireTest doubleDiffEmpireTest = new DoubleDiffEmpireTest(10_000, nrep1, nrep2);
		
		int MAXSUBMES1 = 20;
		int MAXSUBMES2 = 20;
		
		// sd times 10 -> indeed in 1/10-ths
		Vector<Integer> morePreciseSDTimes10 = 	ObjectGetter.toVector(3,4,9,10,14,17,20);
		
		HashSet<Integer> lessPreciseSDTimes10 = new HashSet<>();
		for (int morePrecise: morePreciseSDTimes10) {
			// A more precise SD of 3 adds 7, 9, …, 23 (0.7 to 2.3). The HashSet drops values
			// produced by more than one precise SD.
			for (int lessPreciseSD = morePrecise+4; lessPreciseSD<=morePrecise+20; lessPreciseSD+=2) {
				lessPreciseSDTimes10.add(lessPreciseSD);
			}
		}
		
		
		// numSubmes goes up to 19 on each side, so pools of 40 are large enough for shuffleN to
		// draw from.
		int MAX_PEPS = 2*Math.max(MAXSUBMES1, MAXSUBMES2);
		
		// The fc range -30..30 gives 61 log fold changes from -3.0 to 3.0 for every SD.
		HashMap<UPair<Integer>, Vector<Measurement>> morePreiseSD2PrecalcMeasurements = precalcDiffMeasurements(doubleDiffEmpireTest, MAX_PEPS, morePreciseSDTimes10,-30, 30,"mprec");
		HashMap<UPair<Integer>, Vector<Measurement>> lessPreiseSD2PrecalcMeasurements = precalcDiffMeasurements(doubleDiffEmpireTest, MAX_PEPS, lessPreciseSDTimes10,-30, 30,"lprec");
		
		Vector<Integer> lessPrecVec = ObjectGetter.toSortedVector(lessPreciseSDTimes10, true);
		
		// Capping p-values at 1e-15 keeps -log10 at or below 15 and avoids taking the log of zero.
		double BESTP = Math.pow(10, -15);
		PlotCreator pc = new PlotCreator();
		int width = 800;
		pc.setWidth(width);
		pc.reset();
		for (int morePreciseSD : morePreciseSDTimes10) {
			for (int lessPrecSD : lessPrecVec) {
				// The fold-change difference starts at three times the more precise SD, e.g. SD 3
				// tenths runs fcdiff from 9 to 39 (0.9 to 3.9).
				for (int fcdiff = 3*morePreciseSD; fcdiff < 40; fcdiff++) {
					
					
					PlotCreator.HeatMapBuilder<Double> hmp = PlotCreator.getHeatMapBuilder(0.0);
					hmp.setSize((int) (1.3*width),(int) (1.3*width));
					
					Vector<Pair<String,Vector<Double>>> boxplots = new Vector<>();
					// Sub-measurement counts step through 1, 4, 7, …, 19, giving 7×7 = 49
					// combinations per plot.
					for (int numSubmes1 = 1; numSubmes1 < MAXSUBMES1; numSubmes1+=3) {
						for (int numSubmes2 = 1; numSubmes2 < MAXSUBMES2; numSubmes2+=3) {
							Vector<Double> logpvals = new Vector<>();
							// get measurements at specified SD and FC 
							for (UPair<Integer> p1: ObjectGetter.filter(ObjectGetter.toVector(morePreiseSD2PrecalcMeasurements.keySet()), key -> key.getFirst()-morePreciseSD==0)) {
								for (UPair<Integer> p2: ObjectGetter.filter(ObjectGetter.toVector(lessPreiseSD2PrecalcMeasurements.keySet()), key -> key.getFirst()-lessPrecSD==0)) {
									if (Math.abs(p1.getSecond()-p2.getSecond())!=fcdiff) continue;
									// Each test draws a random subset of numSubmes1 and numSubmes2
									// measurements from the stored pools.
									Vector<Measurement> morePrec = ObjectGetter.shuffleN(morePreiseSD2PrecalcMeasurements.get(p1), numSubmes1);
									Vector<Measurement> lessPrec = ObjectGetter.shuffleN(lessPreiseSD2PrecalcMeasurements.get(p2), numSubmes2);
									DoubleDiffResult ddr = doubleDiffEmpireTest.diffManager.getDoubleDiffResult(morePrec, lessPrec);
									logpvals.add(-NumUtils.logN(Math.max(BESTP,ddr.pval),10));
								}
							}
							// Each heat-map cell holds the median -log10 p-value for one pair of
							// sub-measurement counts.
							hmp.addValue(""+numSubmes1,""+numSubmes2,NumUtils.getNumInfo(logpvals).median);
							System.out.printf("SD1: %.2f SD2: %.2f fcdiff: %.2f submes: %d,%d pvals: %s\n",
									morePreciseSD/10.0,lessPrecSD/10.0, fcdiff/10.0, numSubmes1,numSubmes2,
									NumUtils.getNumInfo(logpvals).quantiles);
							// Box labels take the form "numSubmes1.numSubmes2", e.g. "4.7".
							boxplots.add(Pair.create(String.format("%d.%d",  numSubmes1,numSubmes2),NumUtils.getNumInfo(logpvals).quantiles));
						}
					}
					String title = String.format("sds: %.2f %.2f fcdiff: %.2f", morePreciseSD/10.0, lessPrecSD/10.0, fcdiff/10.0);
					hmp.setTitle(title);
					// do a boxplot
					PlotCreator.BoxPlotBuilder bpb = pc.buildBoxPlot();
					NumUtils.sort(boxplots,bp->bp.getSecond().get(2)); // sort by median
					for (Pair<String,Vector<Double>> p: boxplots) {
						bpb.addBox(p.getFirst(), p.getSecond());
					}
					// Draws a reference line at -log10(0.05) ≈ 1.30.
					pc.abline("", null, -NumUtils.logN(0.05,10), null,null);
					pc.setTitle(title);
					// Gives file names such as sds_0.30_0.70_fcdiff_0.90.png inside od.
					ImageUtils.saveImage(bpb.plot(),new File(od,String.format("sds_%.2f_%.2f_fcdiff_%.2f.png", morePreciseSD/10.0, lessPrecSD/10.0, fcdiff/10.0)));
				}
			}
		}
		// The single PlotCreator is reused for every image and released once at the end.
		pc.destroy();

		
	}

	
	/**
	 * od must be a directory. With ndim set and submes unset, main returns without doing anything.
	 */
	public static void main(String[] args) {
		SimpleOptionParser cmd = new SimpleOptionParser("od", "submes","ndim");
		cmd.setDir("od");
		cmd.setSwitches("submes","ndim");
		if (!OptionParser.parseParams(args, true, false, true,true, cmd)) return;
		
		File od = cmd.getFile("od");
		if (cmd.isSet("submes")) {
			evalSubMeasurementsInfluence(od);
			return;
		}
		if (cmd.isSet("ndim")) {
			return;
		}
	}

}
