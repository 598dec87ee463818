/*
 * Samples 10000 measurements at each of two SDs around intensity 1000 with 3 versus 3 replicates,
 * and builds a background fold-change distribution from each set. The measurement at the same
 * index in both sets is turned into a double-difference sparse distribution whose joint overlap
 * infos are kept. It then shows one cumulative histogram of p-values per tested coverage
 * percentage.
 */
package empiRe.test;

import empiRe.DoubleDiffSparseDistribution;
import empiRe.IntFcInfos;
import empiRe.Measurement;
import empiRe.MeasurementBackGroundDistribution;

import java.util.Vector;

import lmu.utils.ImageUtils;
import lmu.utils.IteratorUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SimpleOptionParser;
import lmu.utils.UPair;
import lmu.utils.plotting.PlotCreator;

public class OverlapTest {
	
	/** Shows the cumulative distribution of the joint overlap p-values for each tested
	 *  percentage of covered distribution.
	 */
	public static void test(double SD1, double SD2) {
		/** for two normal distributions similar to data in EmpiRe */
		int nrep1 = 3;
		int nrep2 = 3;
		int NPOINTS = 10000;
		Vector<Measurement> mesv1 = ObjectGetter.mapIndex(NPOINTS, i->DoubleDiffEmpireTest.sampleMeasurement(i,1000.0,SD1,nrep1,nrep2));
		// The combined fold-change info of the background is built from all 10000 sampled
		// measurements.
		IntFcInfos fcInfos1 = new MeasurementBackGroundDistribution(UPair.createU(1000.0, 1000.0), mesv1).combined_fcinfo;
		Vector<Measurement> mesv2 = ObjectGetter.mapIndex(NPOINTS, i->DoubleDiffEmpireTest.sampleMeasurement(i,1000.0,SD2,nrep1,nrep2));
		IntFcInfos fcInfos2 = new MeasurementBackGroundDistribution(UPair.createU(1000.0, 1000.0), mesv2).combined_fcinfo;
		// Each side joins its background fold-change info with that measurement's own measurable
		// fold change. jointOverlapInfos is then read by coverage index, with the p-value in
		// getSecond.
		Vector<Vector<UPair<Double>>> ov2pvals = ObjectGetter.mapIndex(mesv1.size(),index->
		new DoubleDiffSparseDistribution(
				new IntFcInfos(ObjectGetter.toVector(Pair.create(fcInfos1, mesv1.get(index).getMeasurableFoldChange()))), 
				new IntFcInfos(ObjectGetter.toVector(Pair.create(fcInfos2, mesv2.get(index).getMeasurableFoldChange()))))
		.jointOverlapInfos);
		PlotCreator pc = new PlotCreator();
		int nsize = DoubleDiffSparseDistribution.PERCENT_DISTRIBUTION_COVERED_TESTS.length;
		for (int IDX: IteratorUtils.rangev(nsize)) {
			Vector<Double> pvals = ObjectGetter.map(ov2pvals,v->v.get(IDX).getSecond());
			pc.cumhist(String.format("%.2f",DoubleDiffSparseDistribution.PERCENT_DISTRIBUTION_COVERED_TESTS[IDX]), pvals, pvals.size(), false, true);			
		}
		pc.abline("", null, null, 0.0, 100.0);
		pc.setLabels("pval", "freq", "bottomright");
		ImageUtils.showImage("test", pc.getImage());
		pc.destroy();
	}

	/**
	 * Both SDs default to 1.0.
	 */
	public static void main(String[] args) {
		SimpleOptionParser cmd = new SimpleOptionParser("sd1","sd2");
		cmd.setDouble("sd1","sd2");
		cmd.setDefault("sd1","1.0");
		cmd.setDefault("sd2","1.0");
		if (!OptionParser.parseParams(args, true, false, true,true, cmd)) return;
		double sd1 = cmd.getDouble("sd1");
		double sd2 = cmd.getDouble("sd2");
		test(sd1, sd2);
	}

}
