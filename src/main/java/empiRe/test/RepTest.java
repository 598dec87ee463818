/*
 * Simulates two groups of peptides with replicate measurements and checks that a double-difference
 * test built on them gives calibrated p-values. ContextInfo defines one noise level per peptide
 * type, generates replicate values and, after setReplicates, holds per-type backgrounds that turn
 * fold changes and fold-change differences into z-scores. getDiffVals sums those z-scores over
 * replicate pairs and then over peptide pairs, and getPepSummarizationVariance supplies the
 * variance of the final sum from pairwise correlations. PeptideProvider feeds reusable precomputed
 * peptides to varianceProportionCheck, and testCorr checks the correlation formulas by sampling.
 * main picks one of these runs or plots protein p-value distributions, and setReplicates must run
 * before any peptide is drawn or normalized.
 */
package empiRe.test;

import empiRe.IntFcInfos;
import empiRe.Measurement;
import empiRe.MeasurementBackGroundDistribution;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;
import java.util.function.Function;
import java.util.function.Supplier;

import lmu.utils.FRuntimeException;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;
import lmu.utils.UPair;
import lmu.utils.plotting.PlotCreator;

import org.apache.commons.math3.distribution.NormalDistribution;

public class RepTest {
	
	/**
	 * One simulated peptide: its type index into the ContextInfo lists, replicate values of
	 * condition one in v1 and of condition two in v2; getDiffVals indexes both by replicate, so
	 * all peptides in a comparison need equal v1 and v2 sizes.
	 */
	static class PeptideInfo {
		int peptideTypeIndex;
		Vector<Double> v1, v2;
		PeptideInfo(int peptideTypeIndex, Vector<Double> v1, Vector<Double> v2) {
			this.peptideTypeIndex = peptideTypeIndex;
			this.v1 = v1;
			this.v2 = v2;
		}
		/**
		 * Draws nrep1 values for v1 and then nrep2 values for v2 from the same generator, so both
		 * conditions come from one source.
		 */
		PeptideInfo(int peptideTypeIndex, Function<Integer, Vector<Double>> repgen, int nrep1, int nrep2) {
			this(peptideTypeIndex, repgen.apply(nrep1), repgen.apply(nrep2));
		}
	}
	
	static double getPepSummarizationVariance(Vector<PeptideInfo> peps1,  Vector<PeptideInfo> peps2, ContextInfo ci) {
		return getPepSummarizationVariance(peps1, peps2, ci, false);
	}
	
	/**
	 * Variance of the sum of peptide-pair z-scores: each of the n*m pairs contributes 1, plus its
	 * correlation with every other pair sharing its peps1 or its peps2 peptide; pairs sharing
	 * nothing add nothing. Correlations depend only on types, so sums are built once per type pair
	 * and weighted by type counts. Example with one type: every correlation is 0.5, so n=2, m=5
	 * gives 10 + 10*(2+5-2)*0.5 = 35, the ref printed in verbose mode.
	 */
	static double getPepSummarizationVariance(Vector<PeptideInfo> peps1,  Vector<PeptideInfo> peps2, ContextInfo ci, boolean verbose) {

		// (peptype1, peptyp2) -> sum of corrs on p1 vs peptypes from peps2
		HashMap<Integer, HashMap<Integer, Double>> pep1Topep2ToSumCorrelation = new HashMap<>();
		
		// (peptype1, peptyp2) -> sum of corrs on p2 vs peptypes from peps1
		HashMap<Integer, HashMap<Integer, Double>> pep2Topep2ToSumCorrelation = new HashMap<>();
		
		// peptide type -> freq
		HashMap<Integer, Integer> p1type2freq = new HashMap<>();
		// Type counts per side; they weight the correlation sums below.
		for (PeptideInfo p1 : peps1) {
			MapBuilder.update(p1type2freq, p1.peptideTypeIndex);
		}
		HashMap<Integer, Integer> p2type2freq = new HashMap<Integer,Integer>();
		for (PeptideInfo p2 : peps2) {
			MapBuilder.update(p2type2freq, p2.peptideTypeIndex);
		}
		
		
		// For types (t1, t2), adds the correlation with each pair that keeps the peps1 peptide and
		// takes a peps2 peptide of type k, times the count of type k in peps2. The count still
		// includes the pair's own peps2 peptide, which is subtracted later.
		for (int pepType1 : p1type2freq.keySet()) {
			for (int pepType2 : p2type2freq.keySet()) {
				// you equal for that many times pepType2 in peps2, and
				// with each of those times pepType1 is in peps1
				double sumcorr = NumUtils.sum(ObjectGetter.map(p2type2freq.entrySet(), _e -> (_e.getValue() * ci.getCorrOn1(pepType1, pepType2, _e.getKey()))));;
				MapBuilder.updateM(pep1Topep2ToSumCorrelation, pepType1, pepType2, sumcorr);
			}
		}
		
		// Same for pairs that keep the peps2 peptide and vary the peps1 peptide; this map is also
		// keyed by t1 first, then t2.
		for (int pepType2 : p2type2freq.keySet()) {
			for (int pepType1 : p1type2freq.keySet()) {
				// you equal for that many times pepType1 in peps1, and
				// with each of those times pepType2 is in peps2
				double sumcorr = NumUtils.sum(ObjectGetter.map(p1type2freq.entrySet(), _e -> (_e.getValue() * ci.getCorrOn2(pepType1, pepType2, _e.getKey()))));;
				MapBuilder.updateM(pep2Topep2ToSumCorrelation, pepType1, pepType2, sumcorr);
			}
		}
		
		// Per type-pair diagnostics; the averages avoid dividing by zero when a side holds a
		// single peptide.
		if (verbose) {
			System.out.printf("p1typefreq: %s\n", p1type2freq);
			System.out.printf("p2typefreq: %s\n", p2type2freq);
			
			for (int pepType2 : p2type2freq.keySet()) {
				for (int pepType1 : p1type2freq.keySet()) {
					double selfCorr1 = ci.getCorrOn1(pepType1, pepType2, pepType2);
					System.out.printf("p1 sd: %.2f p2 sd: %.2f\n", ci.getSD(pepType1), ci.getSD(pepType2));
					System.out.printf("corr1 on %d-%d vs %d-%d: %.3f\n", pepType1, pepType2, pepType1, pepType2,  selfCorr1);
					
					double selfCorr2 = ci.getCorrOn2(pepType1, pepType2, pepType1);
					
					double p1sumcorr = pep1Topep2ToSumCorrelation.get(pepType1).get(pepType2) - selfCorr1;					
					double p2sumcorr = pep2Topep2ToSumCorrelation.get(pepType1).get(pepType2) - selfCorr2;
					
					System.out.printf("corr2 on %d-%d vs %d-%d: %.3f\n", pepType1, pepType2, pepType1, pepType2, selfCorr2);
					System.out.printf("sumcorr1 (%d x %d peps): %.2f avg: %.2f\n", peps1.size(), peps2.size(), p1sumcorr, peps2.size() == 1 ? 0.0d : p1sumcorr / (peps2.size() - 1));
					System.out.printf("sumcorr2 (%d x %d peps): %.2f avg : %.2f\n", peps1.size(), peps2.size(), p2sumcorr, peps1.size() == 1 ? 0.0d : p2sumcorr / (peps1.size() - 1));
					System.out.printf("peps1 size: %d sumcorr: %.2f peps2 size: %d sumcorr: %.2f\n", peps1.size(), p1sumcorr, peps2.size(), p2sumcorr);
					System.out.printf("pairsum: %.2f\n", p1sumcorr + p2sumcorr);
					
				}
			}
		}
		
		
		// Start at n*m: each pair z-score counts with unit variance.
		double pepPairVariance = peps1.size() * peps2.size();
		for (PeptideInfo p1 : peps1) {
			for (PeptideInfo p2 : peps2) {
				
				// Remove the pair itself: getCorrOn1(t1, t2, t2) is the term added above for p2 as
				// one of the type-t2 peptides, and getCorrOn2(t1, t2, t1) is the term for p1.
				double selfCorr1 = ci.getCorrOn1(p1.peptideTypeIndex,  p2.peptideTypeIndex, p2.peptideTypeIndex);
				double selfCorr2 = ci.getCorrOn2(p1.peptideTypeIndex,  p2.peptideTypeIndex, p1.peptideTypeIndex);
				
				double p1sumcorr = pep1Topep2ToSumCorrelation.get(p1.peptideTypeIndex).get(p2.peptideTypeIndex) - selfCorr1;
				
				double p2sumcorr = pep2Topep2ToSumCorrelation.get(p1.peptideTypeIndex).get(p2.peptideTypeIndex) - selfCorr2;
								
				// Every correlated pair of pairs is reached from both ends, matching the variance
				// of a sum, where each covariance appears once per ordered pair.
				pepPairVariance += p1sumcorr + p2sumcorr;
			}
		}	
		
		if (verbose) {
			int n = peps1.size();
			int m = peps2.size();
			// ref is the closed form when all correlations are 0.5, which happens when all types
			// have equal background SD.
			System.out.printf("%d x %d sum variance: %.2f  ref: %.2f\n", n, m, pepPairVariance, n * m + n * m * (n +  m - 2)*0.5);
		}
		
		return pepPairVariance;
		
	}
	
	/**
	 * Runs the double-difference test for one simulated protein and returns its two-sided p-value.
	 * For each pair of one peps1 and one peps2 peptide it compares their log2 fold changes over
	 * all nrep1*nrep2 replicate pairs, turns each difference into a z-score with the type pair's
	 * background and sums them. That sum goes to a p-value and back to a standard-normal z, and
	 * the pair z-scores are summed and tested. Appends one zsum per pair to repz, the total to
	 * pepcomb and each replicate z to zlist when not null.
	 */
	static double getDiffVals(
			Vector<PeptideInfo> peps1, 
			Vector<PeptideInfo> peps2, 
			ContextInfo ci, 
			/* out */Vector<Double> repz, 
			/* out */Vector<Double> pepcomb, /* out */Vector<Double> zlist, 
			boolean logValues) {
		// Replicate counts come from the first peps1 peptide, so peps1 must not be empty.
		int nrep1 = peps1.get(0).v1.size();
		int nrep2 = peps1.get(0).v2.size();		
		
		// these are needed for p-value conversions
		NormalDistribution n0 = new NormalDistribution(0, 1);	
		
		// Sum of nrep1*nrep2 unit variances plus, for each replicate pair, the nrep1+nrep2-2 pairs
		// sharing one of its replicates, each weighted 0.5; for 3 x 3 that is 9 + 0.5*9*4 = 27, SD
		// about 5.2. Equals getRepVarianz(nrep1, nrep2, 0.5).
		double should_be = nrep1 * nrep2 + ((nrep1 * nrep2 == 1) ? 0 : ( 0.5 * nrep1 * nrep2 * (nrep1 + nrep2 - 2)));
		NormalDistribution repN = new NormalDistribution(0.0, Math.sqrt(should_be));				

		double pzsum = 0;
		double ztotal = 0;
		double sqrt2 = Math.sqrt(2);
		// Floor for the tail p-value, so the inverse normal below never receives 0 and returns an
		// infinite z.
		double MINPVAL = Math.pow(10, -9);
		
		for (PeptideInfo p1 : peps1) {
			for (PeptideInfo p2 : peps2) {				
				@SuppressWarnings("unused")
				UPair<Integer> protId = UPair.createU(p1.peptideTypeIndex, p2.peptideTypeIndex);

				double zsum = 0;				
				for (int i = 0; i < nrep1; i++) {										
					for (int j = 0; j < nrep2; j++) {
						// With logValues the values are already on a log scale and the fold change
						// is a difference; otherwise it is log2 of the ratio of replicate i of
						// condition one to replicate j of condition two.
						double fc1 = logValues ? (p1.v1.get(i) - p1.v2.get(j)) : NumUtils.logN(p1.v1.get(i) / p1.v2.get(j), 2.0d);
						double fc2 = logValues ? (p2.v1.get(i) - p2.v2.get(j)) : NumUtils.logN(p2.v1.get(i) / p2.v2.get(j), 2.0d);
					
						double difffc = fc1- fc2;
						double diffcorr = difffc;
						
						ci.normalize(p1.peptideTypeIndex, fc1);
						ci.normalize(p2.peptideTypeIndex, fc2);
						
						// The background for the type pair is built on first use and cached in
						// ContextInfo.
						double z0 = ci.normalizeDiff(p1.peptideTypeIndex, p2.peptideTypeIndex, difffc);
						if (Double.isNaN(z0) || Double.isInfinite(z0)) {
							System.out.printf("err z0 for %.2f is %s\n", difffc, z0);
						}
						
						if (zlist != null) {
							zlist.add(z0);
						}
						
						zsum += z0;
						
					}
				}
				
				// One-tailed p-value on the side of zsum's sign, so never above 0.5; with SD 5.2,
				// zsum = 5.2 gives about 0.16.
				double pval = (zsum < 0) ? repN.cumulativeProbability(zsum) : 1 - repN.cumulativeProbability(zsum);
				pval = Math.max(MINPVAL, pval);				
				repz.add(zsum);
								
				// Rescales the tail p-value to a standard-normal quantile, removing the dependence
				// on should_be; p = 0.16 gives a magnitude of about 1.
				double rz = (zsum < 0 ? -1 : 1) * n0.inverseCumulativeProbability(pval);
				if (Double.isNaN(rz) || Double.isInfinite(rz)) {
					System.out.printf("err rz for %.2f is %s\n", zsum, rz);
				}
				pzsum += rz;
				
				ztotal += zsum;

			}
		}
		pepcomb.add(pzsum);
		
		
		// pzsum adds n*m correlated pair z-scores, so its variance is not simply n*m.
		double pepPairVariance = getPepSummarizationVariance(peps1, peps2, ci);
		// The sum of pair z-scores is tested against a normal distribution with the summed
		// pair variance. The result is a two-sided p-value.
		NormalDistribution pepN = new NormalDistribution(0.0, Math.sqrt(pepPairVariance));
		
		// Example: pzsum = 7 with variance 35 (SD about 5.92) gives 2*(1 - Phi(1.18)), about 0.24.
		return 2 * (1 - pepN.cumulativeProbability(Math.abs(pzsum)));		
		
	}

	/**
	 * Simulation context with one entry per peptide type in each list, all indexed by type.
	 * Replicate counts start at -1 and checkReps rejects use before setReplicates.
	 */
	static class ContextInfo {
		int nrep1 = -1, nrep2 = -1;
		Vector<NormalDistribution> distributions = new Vector<>();
		Vector<Double> standardDeviations = new Vector<>();
		Vector<MeasurementBackGroundDistribution> measurementBackGroundDistributions = new Vector<>();
		/**
		 * Per type, one log-scale value drawn as the difference of two samples, so its variance is
		 * twice the type's SD squared; PeptideProvider builds its peptides from these.
		 */
		Vector<Supplier<Double>> generators = new Vector<>();
		/**
		 * Per type, n intensities of 2 to the power of a normal sample, times SIGNAL.
		 */
		Vector<Function<Integer, Vector<Double>>> repGenerators = new Vector<>();
		/**
		 * Difference backgrounds per type pair; setReplicates empties it because each entry
		 * derives from the per-type backgrounds of one replicate setting.
		 */
		HashMap<UPair<Integer>, IntFcInfos> diffBackgrounds = new HashMap<>();
		IntFcInfos diffinfos = null;
		
		
		/**
		 * Two types, both with SD 2.
		 */
		ContextInfo() {
			this(2, 2);
		}
		/**
		 * Builds nmes measurements named by index, each with nrep1 and nrep2 values from sup.
		 */
		static Vector<Measurement> getEMeasurements(int nmes, int nrep1, int nrep2, Supplier<Double> sup) {
			return ObjectGetter.mapIndex(nmes, i -> new Measurement("" + i, ObjectGetter.mapIndex(nrep1, _i -> sup.get()), ObjectGetter.mapIndex(nrep2, _i -> sup.get())));
		}
		/**
		 * Each SD yields one type, and both generators of a type share its NormalDistribution.
		 * Since intensities are SIGNAL * 2^x, log2 of a ratio of two replicates is the difference
		 * of two samples, the same distribution as the generators value.
		 */
		ContextInfo(double...standardDeviations) {
			double SIGNAL = 1000d;
			for (double stdev : standardDeviations) {
				this.standardDeviations.add(stdev);
				NormalDistribution nd = new NormalDistribution(0, stdev);
				distributions.add(nd);

				Function<Integer, Vector<Double>> repGenerator = 
						_numRep ->
				    ObjectGetter.mapIndex(_numRep, _i ->  Math.pow(2, nd.sample()) * SIGNAL);
				
				repGenerators.add(repGenerator);
				generators.add(() -> nd.sample() - nd.sample());
				
			}
		}
		
		/**
		 * Rebuilds each type's background from 10000 freshly simulated measurements with the given
		 * replicate counts, so z-score conversion matches them; runs in full on every call.
		 */
		public void setReplicates(int nrep1, int nrep2) {
			this.nrep1 = nrep1;
			this.nrep2 = nrep2;
			
			measurementBackGroundDistributions.clear();
			diffBackgrounds.clear();
			
			for (Function<Integer, Vector<Double>> repGenerator : repGenerators) {
				Vector<Measurement> mes = ObjectGetter.mapIndex(10000, _i -> new Measurement("" + _i, repGenerator.apply(nrep1),repGenerator.apply(nrep2)));
				measurementBackGroundDistributions.add(new MeasurementBackGroundDistribution(UPair.createU(-1000d, 1000d), mes));
			}
		}
		
		public PeptideInfo getPeptide() {
			// Uniform random type; Math.random is below 1, so the truncated index stays in range.
			return getPeptide((int)(Math.random() * repGenerators.size()));
		}
		
		/**
		 * Generates fresh replicate values on each call, unlike PeptideProvider, which hands out
		 * precomputed ones.
		 */
		public PeptideInfo getPeptide(int peptideTypeIndex) {
			if (nrep1 < 0 || nrep2 < 0) {
				throw new FRuntimeException("set the num of replicates first!");
			}
			return new PeptideInfo(peptideTypeIndex, repGenerators.get(peptideTypeIndex), nrep1, nrep2);
		}
		
		void checkReps() {
			if (nrep1 < 0 || nrep2 < 0) {
				throw new FRuntimeException("set the num of replicates first!");
			}
		}
		
		/**
		 * Will be backed by a background of a specific peptide type.
		 */
		public double normalize(int peptideTypeIndex, double val) {
			checkReps();
			// Converts one fold change into a z-score with the background built by setReplicates.
			return measurementBackGroundDistributions.get(peptideTypeIndex).getConvertedZscore(val);
		}
		
		/**
		 * Background of fold-change differences for the type pair, built from both types' combined
		 * fold-change infos on first request and then reused.
		 */
		IntFcInfos getBGDist(int peptideTypeIndex1, int peptideTypeIndex2) {
			checkReps();
			UPair<Integer> bgIndex = UPair.createU(peptideTypeIndex1, peptideTypeIndex2);
			IntFcInfos bg = diffBackgrounds.get(bgIndex);
			
			if (bg == null) {
				diffBackgrounds.put(bgIndex, bg = IntFcInfos.getDiffInfo(measurementBackGroundDistributions.get(peptideTypeIndex1).combined_fcinfo, measurementBackGroundDistributions.get(peptideTypeIndex2).combined_fcinfo));
			}
			return bg;
		}
		
		public double getSD(int peptideTypeIndex) {
			return measurementBackGroundDistributions.get(peptideTypeIndex).getSD();
		}
		
		/**
		 * Equals getCorrOn1(type1, type2, type2), v1 / (v1 + v2); SDs 1 and 2 give 1/5 = 0.2.
		 */
		public double getCorr(int type1, int type2) {
			double sd1 = measurementBackGroundDistributions.get(type1).getSD();
			double sd2 = measurementBackGroundDistributions.get(type2).getSD();
			
			return Math.pow(sd1, 2) / (Math.pow(sd1, 2) + Math.pow(sd2, 2));			
		}
		
		/**
		 * Correlation of X1 - X2 and X3 - X2 for independent values with the three types'
		 * background variances: they share only X2, so the covariance is v2 and the SDs are
		 * sqrt(v1+v2) and sqrt(v2+v3). Applies to pairs sharing their peps2 peptide. SDs 1, 2, 2
		 * give 4 / (sqrt 5 * sqrt 8), about 0.63.
		 */
		public double getCorrOn2(int type1, int type2, int type3) {
			checkReps();
			
			double variance1 = Math.pow(measurementBackGroundDistributions.get(type1).getSD(),2);
			double variance2 = Math.pow(measurementBackGroundDistributions.get(type2).getSD(),2);
			double variance3 = Math.pow(measurementBackGroundDistributions.get(type3).getSD(),2);
			final double f = 1d;
			return variance2 / (Math.sqrt(f * (variance1 + variance2)) * Math.sqrt(f * (variance2 + variance3)));
		}
		
		/**
		 * Counterpart for pairs sharing their peps1 peptide: X1 - X2 and X1 - X3 share X1, giving
		 * v1 / (sqrt(v1+v2) * sqrt(v1+v3)). Equal variances give v / 2v = 0.5, the weight also
		 * used in should_be.
		 */
		public double getCorrOn1(int type1, int type2, int type3) {
			checkReps();
			
			double variance1 = Math.pow(measurementBackGroundDistributions.get(type1).getSD(),2);
			double variance2 = Math.pow(measurementBackGroundDistributions.get(type2).getSD(),2);
			double variance3 = Math.pow(measurementBackGroundDistributions.get(type3).getSD(),2);
			final double f = 1d;
			return variance1 / (Math.sqrt(f * (variance1 + variance2)) * Math.sqrt(f * (variance1 + variance3)));
		}
		
		/**
		 * z-score of a double difference, through the cached background from getBGDist.
		 */
		public double normalizeDiff(
				int peptideTypeIndex1,
				int peptideTypeIndex2,
				double diffval) {			
			return getBGDist(peptideTypeIndex1, peptideTypeIndex2).getConvertedZscore(diffval);			
		}
	}
	
	static int NPROT = 10000;
	
	/**
	 * Supplies peptides from fixed pools: per type a long stream of generator values is drawn
	 * once, cut into peptides by setReplicates and handed out in order by fillPeptides; reset
	 * rewinds every type to the start of its pool.
	 */
	static class PeptideProvider {		
		Vector<Vector<Double>> values = new Vector<>();
		Vector<Vector<PeptideInfo>> precalcPeps = new Vector<>();
		Vector<Integer> indeces = null;
		ContextInfo contextInfo;
		int MAXPEPNUM = 0;
		int nrep1 = -1;
		int nrep2 = -1;
		PeptideProvider(int maxrep, int maxpep, int num_proteins, ContextInfo contextInfo) {
			// Pool size per type: two sides times maxpep times the protein count, e.g. 2*20*10000
			// = 400000 in varianceProportionCheck.
			this.MAXPEPNUM = 2 * maxpep * num_proteins;
			System.out.printf("maxrep: %d maxpep: %d num prots: %d MAXPEPNUM: %d\n", maxrep, maxpep, num_proteins, MAXPEPNUM);
			this.contextInfo = contextInfo;
			// Values for each pooled peptide at up to maxrep replicates per side; 2*3*400000 =
			// 2,400,000 per type in varianceProportionCheck.
			int maxNumValuesNeeded = 2 * maxrep * MAXPEPNUM;
			for (Supplier<Double> gen : contextInfo.generators) {
				values.add(ObjectGetter.mapIndex(maxNumValuesNeeded, _i -> gen.get()));
			}		
		}
		
		/**
		 * Cuts each type's stream into MAXPEPNUM consecutive peptides, the first nrep1 values to
		 * v1 and the next nrep2 to v2. Each call restarts at the stream's start, and nrep1 + nrep2
		 * may not exceed 2*maxrep or the stream runs out.
		 */
		void setReplicates(int nrep1, int nrep2) {
			this.nrep1 = nrep1;
			this.nrep2 = nrep2;
			
			int total = nrep1 + nrep2;
			
			precalcPeps.clear();
			for (int i = 0; i < contextInfo.repGenerators.size(); i++) {
				int pos = 0;
				Vector<Double> src = values.get(i);
				Vector<PeptideInfo> peptideInfos = new Vector<>();
				for (int j = 0; j < MAXPEPNUM; j++) {
					Vector<Double> v1 = new Vector<Double>(), v2 = new Vector<Double>();					
					for (int vindex = 0; vindex < total; vindex++) {
						Vector<Double> t = vindex < nrep1 ? v1 : v2;
						t.add(src.get(pos++));
					}					
					peptideInfos.add(new PeptideInfo(i, v1, v2));					
				}			
				precalcPeps.add(peptideInfos);
			}
			
			reset();
			
		}
		void reset() {
			// One cursor per type, all at 0.
			indeces = ObjectGetter.map(precalcPeps, _i -> 0);
		}		
		/**
		 * Fills p1vec with npep1 type-0 peptides and p2vec with npep2 peptides of random types
		 * from 1 upward, advancing each type's cursor so no pool entry is handed out twice before
		 * reset. Needs at least two types and throws when a pool is exhausted.
		 */
		public void fillPeptides(Vector<PeptideInfo> p1vec, int npep1, Vector<PeptideInfo> p2vec, int npep2) {
			if (indeces == null) {
				throw new RuntimeException("set replicates first!");
			}
			int maxPepType = contextInfo.generators.size();
			p1vec.clear();
			p2vec.clear();
			
			int totalPep = npep1 + npep2;			
			for (int i = 0; i < totalPep; i++) {
				Vector<PeptideInfo> t = i < npep1 ? p1vec : p2vec;
				// With SDs 1, 2, 4, 8, peps1 always uses SD 1 and peps2 picks SD 2, 4 or 8 with
				// equal chance.
				int peptype = (i < npep1) ? 0 : 1 + (int)(Math.random() * (maxPepType-1));
				int curr_idx = indeces.get(peptype);
				if (curr_idx >= precalcPeps.get(peptype).size()) {
					throw new FRuntimeException("too few precalc peps for type: %d  req was on reps: %d,%d peps: %d,%d MAXPEPNUM: %d\n", peptype, nrep1, nrep2, npep1, npep2, MAXPEPNUM);					
				}				
				t.add(precalcPeps.get(peptype).get(curr_idx));
				indeces.set(peptype, curr_idx + 1);
			}			
		}		
	}
	
	/**
	 * Same closed form as should_be in getDiffVals with the 0.5 weight as a parameter; 3 x 3 at
	 * 0.5 gives 27, and 1 x 1 gives 1 by either branch.
	 */
	static double getRepVarianz(int rep1, int rep2, double rep_factor) {
		return rep1 * rep2 + ((rep1 * rep2 == 1) ? 0 : ( rep_factor * rep1 * rep2 * (rep1 + rep2 - 2)));
	}
	
	
	/**
	 * For 3 x 3 replicates and every peptide count pair with 2 <= pep1 <= pep2 <= 20, compares
	 * predicted and simulated variances and checks p-value uniformity over 10000 proteins each.
	 */
	static void varianceProportionCheck() {
		
		double SD1 = 2;
		final int NPROTS = 10000;
		ContextInfo contextInfo = new ContextInfo(1, 2, 4, 8);
		int minRep = 3, maxRep = 3, minPep = 2, maxPep = 20;
		
		PeptideProvider peptideProvider = new PeptideProvider(maxRep, maxPep, NPROTS, contextInfo);
		Vector<PeptideInfo> p1vec = new Vector<> (), p2vec = new Vector<> ();
		
		// stores the difference (in %) between the expected p-value and the real sum of p-values at a given threshold weighted by it's threshold-1
		Vector<Double> diffs = new Vector<>();			
		double[] TEST_PERCENTILES = new double[] {0.01, 0.02, 0.05, 0.10, 0.2, 0.3, 0.4, 0.5, 0.7};
		for (int rep1 = minRep; rep1 <= maxRep; rep1++) {
			for (int rep2 = rep1; rep2 <= maxRep; rep2++) {
				contextInfo.setReplicates(rep1, rep2);
				peptideProvider.setReplicates(rep1, rep2);
				int R1 = rep1;
				int R2 = rep2;				
				for (int pep1 = minPep; pep1 <= maxPep; pep1++) {
					for (int pep2 = pep1; pep2 <= maxPep; pep2++) {
						
						// Rewinds the pools, so every peptide count combination runs on the same
						// underlying values.
						peptideProvider.reset();
						Vector<Double> pepcomb = new Vector<Double>();
						Vector<Double> repz = new Vector<Double>(); // these are the summed differences
						Vector<Double> zlist = new Vector<Double>();
						Vector<Double> pvals = new Vector<Double>();
						for (int i = 0; i < NPROTS; i++) {		
							
							peptideProvider.fillPeptides(p1vec, pep1, p2vec, pep2);
							
							
							// logValues is true because the provider's values are already
							// log-scale differences.
							pvals.add(getDiffVals(p1vec, p2vec, contextInfo, repz, pepcomb, zlist, true));
						}
						Collections.sort(pvals);


						// Predicted variance of each pair's zsum, compared with the sample
						// variance of repz.
						double zshould_be = getRepVarianz(rep1, rep2, 0.5);
						System.out.printf("diff z-value distrib: %s\n", NumUtils.getNumInfo(zlist));
						
						NumUtils.BasicNumberInfo<Double> repz_bni = NumUtils.getNumInfo(repz);						
						System.out.printf("PER_PEPTIDE z-score variance: rep: %d x %d peps: %d x %d SD: %.2f %.2f calc VAR: %.2f estimated VAR: %.2f DIFF: %.2f%%\n", R1, R2, pep1, pep2,
								SD1, SD1, repz_bni.variance, zshould_be,
								100 * Math.abs(repz_bni.variance - zshould_be) / repz_bni.variance );
						
						NumUtils.BasicNumberInfo<Double> bni = NumUtils.getNumInfo(pepcomb);
						
						// Draws one more protein only for its type mix, so the predicted protein
						// variance reflects that single draw.
						peptideProvider.fillPeptides(p1vec, pep1, p2vec, pep2);
						
						double pepPairVariance = getPepSummarizationVariance(p1vec, p2vec, contextInfo,false);
						
						System.out.printf("COMBINED PROTEIN z-score variance rep: %d x %d peps: %d x %d SDs: %s calc VAR: %.2f estimated VAR: %.2f DIFF: %.2f%%\n", R1, R2, pep1, pep2,
								ObjectGetter.map(contextInfo.standardDeviations, _sd -> String.format("%.2f", _sd)),
								bni.variance, pepPairVariance,
								100 * Math.abs(bni.variance - pepPairVariance) / bni.variance );
						
						
						
						double diffSum = 0;
						double sumWeights = 0;
						// For uniform p-values the value at quantile q is about q. Gaps are
						// weighted by 1 - q, so low quantiles count more, and the weights sum to
						// 6.72; with 10000 p-values, q = 0.01 reads index 100.
						for (double percentile : TEST_PERCENTILES)  {
							double val = pvals.get((int)(pvals.size() * percentile)); 
							double weight = 1 - percentile;
							diffSum += weight * Math.abs(val - percentile);
							sumWeights += weight;
						}
										
						
						// Weighted mean gap as a percentage.
						diffSum = 100 * (diffSum / sumWeights);
						diffs.add(diffSum);
						System.out.printf("DIFFSUM: %.2f so far: %s\n", diffSum, NumUtils.getNumInfo(diffs).quantiles);		
					}
				}				
			}
		}		
	}
	
	/**
	 * Checks getCorrOn1 (flipped false) or getCorrOn2 (flipped true) by sampling: for SDs 1 to 9
	 * on three normals it builds two differences sharing one term and compares their sample
	 * correlation with the closed form. Dividing by a sampled SD leaves the correlation unchanged.
	 * Runs 729 combinations of 100000 samples and prints running quantiles of the gap.
	 */
	static void testCorr(boolean flipped) {
		Vector<Double> diffs = new Vector<>();
		for (double SD1 = 1; SD1 < 10; SD1 += 1) { // noise on protein
			NormalDistribution nd1 = new NormalDistribution(0, SD1);
			Vector<Double> s1 = ObjectGetter.mapIndex(100000, _i -> nd1.sample());
			for (double SD2 = 1; SD2 < 10; SD2 += 1) { // SD on P2
				NormalDistribution nd2 = new NormalDistribution(0, SD2);
				Vector<Double> s2 = ObjectGetter.mapIndex(100000, _i -> nd2.sample());

				// determine SD of (p1 - p2) / Math.sqrt(2)
				Vector<Double> sampled = ObjectGetter.mapIndex(100000, _i -> (nd1.sample() - nd2.sample()) / Math.sqrt(2));				
				// Dividing by sqrt 2 makes the variance (v1 + v2) / 2, which the printout compares
				// with this sample.
				double sampledSD1 = Math.sqrt(NumUtils.getNumInfo(sampled).variance);
				
				// Not flipped, the fixed sample s1 is the shared term and X2 is fresh; flipped, X1
				// is fresh and s2 is shared.
				Vector<Double> ndiff1 = !flipped ? ObjectGetter.mapIndex(s1.size(), _i -> (s1.get(_i) - nd2.sample()) / sampledSD1)
						: ObjectGetter.mapIndex(s2.size(), _i -> (nd1.sample() - s2.get(_i))  / sampledSD1);

				for (double SD3 = 1; SD3 < 10; SD3 += 1) { // SD on P3
					NormalDistribution nd3 = new NormalDistribution(0, SD3);
					
					Vector<Double> sampled2 = !flipped ?
							ObjectGetter.mapIndex(100000, _i -> (nd1.sample() - nd3.sample()) / Math.sqrt(2)) :  
								ObjectGetter.mapIndex(100000, _i -> (nd3.sample() - nd2.sample()) / Math.sqrt(2));
					
					double sampledSD2 = Math.sqrt(NumUtils.getNumInfo(sampled2).variance);				
					
					
					
					// Reuses s1 or s2 by index, so ndiff1 and ndiff2 share exactly one term per
					// index, the setup the formula assumes.
					Vector<Double> ndiff2 = !flipped ? ObjectGetter.mapIndex(s1.size(), _i -> (s1.get(_i) - nd3.sample()) / sampledSD2)
							: ObjectGetter.mapIndex(s2.size(), _i -> (nd3.sample() - s2.get(_i))  / sampledSD2);

					
					double f = Math.sqrt(2);
					final double variance1 = Math.pow(SD1, 2);
					final double variance2 = Math.pow(SD2, 2);
					final double variance3 = Math.pow(SD3, 2);					

					
					// Example, not flipped, SDs 1, 1, 1: 1 / (sqrt 2 * sqrt 2) = 0.5.
					double calcCorr = !flipped ?
							(variance1 / (Math.sqrt(variance1 + variance2) * Math.sqrt(variance1 + variance3)))
							: (variance2 / (Math.sqrt(variance1 + variance2) * Math.sqrt(variance2 + variance3)));					

					System.out.printf("SD1: %.2f SD2: %.2f SD3: %.2f\n", SD1, SD2, SD3);
					
					double sum2var = !flipped ? variance1 + variance3 : variance2 + variance3;
					System.out.printf("\tfirstpart var: %s sampled: %.2f secondpart var: %s sampled: %.2f\n", (variance1 + variance2)/2, Math.pow(sampledSD1, 2), sum2var/2, Math.pow(sampledSD2,2));
					

					System.out.printf("\tdiff1: %s\n\tdiff2: %s\n\n", NumUtils.getNumInfo(ndiff1), NumUtils.getNumInfo(ndiff2));
					double derivedCorr = NumUtils.corr(ndiff1, ndiff2);					
					System.out.printf("\tCORR: %.2f calc: %.2f DIFF = %.4f\n\n", derivedCorr, calcCorr, Math.abs(derivedCorr - calcCorr));
					diffs.add( Math.abs(derivedCorr - calcCorr));
					System.out.printf("DIFFS SO FAR. %s\n", NumUtils.getNumInfo(diffs).quantiles);
				}
			}
		}		
	}
	
	
	/**
	 * Without corrcheck or varcheck, tests random proteins for each replicate count from nrep to
	 * maxrep and each peptide count from npep to maxpep, writing one cumulative p-value histogram
	 * per combination into od.
	 */
	public static void main(String[] args) {
		
		SimpleOptionParser cmd = new SimpleOptionParser(
				"corrcheck",
				"varcheck",
				
				"flipped",
				
				"sdlist",				
				"nrep1", "nrep2", "maxrep1", "maxrep2",			
				"npep1", "npep2", "maxpep1", "maxpep2",
				
				"numprots", "od");
		
		// The parser treats od as optional, but the default run stops below without it.
		cmd.setDir("od");
		cmd.setOptional("od");
		cmd.setSwitches("corrcheck", "varcheck", "flipped");
		cmd.setInt("nrep1", "nrep2", "npep1", "npep2", "numprots", "maxrep1", "maxrep2", "maxpep1", "maxpep2");

		cmd.setDefault("numprots", "10000");
		cmd.setDefault("sdlist", "1.0,4.0");
		cmd.setDefault("nrep1", "3");
		cmd.setDefault("nrep2", "3");
		
		cmd.setDefault("maxrep1", "3");
		cmd.setDefault("maxrep2", "3");

		
		cmd.setDefault("npep1", "2");
		cmd.setDefault("npep2", "5");
		
		cmd.setDefault("maxpep1", "5");
		cmd.setDefault("maxpep2", "5");
		
		// Returns early when the arguments do not parse.
		if (!OptionParser.parseParams(args, true, false, true, true, cmd)) {
			return;
		}
		if (cmd.isSet("corrcheck")) {
			testCorr(cmd.isSet("flipped"));
			return;
		}
		
		if (cmd.isSet("varcheck")) {
			varianceProportionCheck();
			return;
		}
		
		// One peptide type per comma-separated SD; the default gives two types.
		double[] sds = ObjectGetter.toDoubleArray(ObjectGetter.map(cmd.getValue("sdlist").split(","), _sd -> Double.parseDouble(_sd)));
		
		ContextInfo contextInfo = new ContextInfo(sds);
		
		System.out.printf("SD-s used %s\n", contextInfo.standardDeviations);
		int minrep1 = cmd.getInt("nrep1");
		int minrep2 = cmd.getInt("nrep2");
		// Upper bounds are raised to the lower ones, so each loop runs at least once.
		int maxrep1 = Math.max(minrep1,  cmd.getInt("maxrep1")), maxrep2 = Math.max(minrep2, cmd.getInt("maxrep2"));
		int numprots = cmd.getInt("numprots");
		
		int npep1 = cmd.getInt("npep1");
		int npep2 = cmd.getInt("npep2");
		int maxpep1 = Math.max(npep1, cmd.getInt("maxpep1")), maxpep2 = Math.max(npep2, cmd.getInt("maxpep2"));
		
		
		Logger log = LogConfig.getLogger();
		
		File od = cmd.getOptionalFile("od");
		if (od == null) {
			System.out.printf("output dir (-od) is not set\n");
			return;
		}
		PlotCreator pc = new PlotCreator();
		for (int rep1 = minrep1; rep1 <= maxrep1; rep1++) {
			for (int rep2 = minrep2; rep2 <= maxrep2; rep2++) {				
				// Rebuilds the backgrounds for this replicate setting before peptides are drawn.
				contextInfo.setReplicates(rep1, rep2);
				for (int pep1 = npep1; pep1 <= maxpep1; pep1++) {
					for (int pep2 = npep2; pep2 <= maxpep2; pep2++) {
						
						Vector<Double> replicate_zvals = new Vector<>();						
				    Vector<Double> protein_zsums = new Vector<>();						
				    Vector<Double> peptide_zsums = new Vector<>();
						
						
						Vector<Double> protein_pvals = new Vector<>();
												
						
						log.info("start reps: %dx%d peps: %dx%d", rep1, rep2, pep1, pep2);
						
						long t1 = System.currentTimeMillis();
						for (int i = 0; i < numprots; i++) {
							
							// Both sides take fresh peptides of any type, so each protein has its
							// own type mix and getDiffVals computes its variance per protein.
							Vector<PeptideInfo> peps1 = ObjectGetter.mapIndex(pep1, _i -> contextInfo.getPeptide());
							Vector<PeptideInfo> peps2 = ObjectGetter.mapIndex(pep2, _i -> contextInfo.getPeptide());							
							
							// Prints the variance breakdown for the first protein only.
							if (i == 0) {								
								double pepVariance = getPepSummarizationVariance(peps1, peps2, contextInfo, true);		
							}							
							
							// peptide_zsums receives the pair sums and protein_zsums the protein
							// totals.
							protein_pvals.add(getDiffVals(peps1, peps2, contextInfo, peptide_zsums, protein_zsums, replicate_zvals, false));
							
						}
						long t2 = System.currentTimeMillis();
						log.info("double diff test on %d proteins with reps: %dx%d and peps: %dx%d took: %.2f sec", numprots, rep1, rep2, pep1, pep2, (t2 - t1) / 1000.0);
						
						// Cumulative histogram of the protein p-values, saved as
						// reps_r1_r2_peps_p1_p2.png.
						pc.cumhist("", protein_pvals, protein_pvals.size(), false, true);
						pc.abline("", null, null, 0.0, 100.0);
						pc.setLabels("pval", "freq", null);
						pc.setTitle("reps: %d x %d peps: %d x %d\nsds: %s\n", rep1, rep2, pep1, pep2, ObjectGetter.map(sds, _s -> String.format("%.2f", _s)));
						pc.writeImage(new File(od, String.format("reps_%d_%d_peps_%d_%d.png", rep1, rep2, pep1, pep2)));										
						
					}
				}
			}
		}
		pc.destroy();
	}	
}
