/*
 * Learns how widely log2 fold changes between replicates spread at each count level, then draws
 * synthetic samples with a spread taken from that record. addSample turns each condition's
 * replicates into pairwise credible-interval fold changes. It records their SD and mean in stats,
 * which is kept sorted by average count. sample looks up the SDs recorded near a count, picks one,
 * and draws normally distributed log fold changes around that count. plot groups stats into boxes,
 * and checkBG and checkObjects pass count tables to FCRegionProbCalculator.
 */
package genome.reads.readcount.foldchange;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ThreadLocalRandom;

import lmu.utils.ImageUtils;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.ThreadUtils;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.tuple.UTuple4;

import org.apache.commons.math3.distribution.BetaDistribution;
import org.apache.commons.math3.distribution.NormalDistribution;

public class FCScatterDistribution {

	//some merging functions:
	public static <A,B,C extends AbstractMap<A,Vector<B>>>  C updateV(C map, A key, B value){
		// Unsynchronised variant, for maps touched by one thread only.
		return updateV(map, key,value,false);
	}
	/**
	 * With synced set, only the creation of a missing vector and the append are locked. The
	 * missing vector is looked up again under the map lock, so one key never gets two vectors.
	 */
	public static <A,B,C extends AbstractMap<A,Vector<B>>>  C updateV(C map, A key, B value, boolean synced){
		Vector<B> v = map.get(key);
		if(v==null){
			if(synced){
				synchronized(map){
					v = map.get(key);
					if(v==null){
						map.put(key, v = new Vector<B>());
					}
				}
			}else{
				map.put(key, v = new Vector<B>());
			}
		}
		if(synced){
			synchronized(v){
				v.add(value);
			}
		}else{
			v.add(value);
		}
		// Returns the same map so calls can be chained.
		return map;
	}

	/**
	 * Builds one pair for each combination of an index below size1 and an index below size2, so
	 * the result holds size1*size2 pairs.
	 */
	Vector<UPair<Integer>> getAllPairs(final int size1, final int size2){
		final Vector<UPair<Integer>> res = new Vector<UPair<Integer>>();
		ObjectGetter.applyIndex(size1, i->{
			ObjectGetter.applyIndex(size2, j->{
				res.add(UPair.createU(i,j));
			});
		});
		return res;
	}

	/**
	 * Pseudo-counts added to both shape parameters, so zero counts still give a proper beta
	 * distribution.
	 */
	UPair<Double> priors = UPair.createU(1.0, 1.0);
	public TreeMap<Double, Vector<Double>> counts2lfcSD = new TreeMap();
	/**
	 * Sorted ascending by center, with at most one entry per distinct center; equal centers are
	 * merged by join.
	 */
	public Vector<CountObj> stats = new Vector();
	/**
	 * Stays null unless built from library sizes; entry [i][j] compares library i of condition 0
	 * with library j of condition 1.
	 */
	Vector<Vector<Double>> libFoldChanges;

	public FCScatterDistribution(){
	}

	public FCScatterDistribution(Vector<Vector<Double>> libSizes) {
		libFoldChanges = new Vector<Vector<Double>>();
		final Vector<Double> c1 = libSizes.get(0);
		final Vector<Double> c2 = libSizes.get(1);
		for(int i=0;i<c1.size();i++) {
			Vector<Double> tmp = new Vector<Double>();
			for(int j=0;j<c2.size();j++) {
				// Equal library sizes give a correction of 0, because a symmetric beta yields
				// opposite interval ends.
				tmp.add(getCredibilityFC(c1.get(i), c2.get(j)));
			}
			libFoldChanges.add(tmp);
		}
		
	}

	public static class CountObj{
		/**
		 * Average count of one condition in one sample; used as the sort key of stats.
		 */
		Double center;
		Vector<Double> sds = new Vector();
		/**
		 * Holds the mean fold change of each merged sample; addSD grows only sds, so the two lists
		 * can differ in length.
		 */
		Vector<Double> fcs = new Vector();
		public CountObj(double center, double sd, Double fc){
			this.center = center;
			sds.add(sd);
			this.fcs.add(fc);
		}
		public CountObj(double center, Vector<Double> sds,Vector<Double> fcs){
			this.center = center;
			this.sds = sds;
			this.fcs = fcs;
		}
		public void addSD(double d) {
			sds.add(d);
		}
		CountObj join(CountObj obj){
			// Compares by value, since two boxed Doubles with the same value need not be the same
			// object.
			if(!this.center.equals(obj.center)){
				System.out.println(this.center);
				System.out.println(obj.center);
				System.out.println(this.center==obj.center);
				System.out.println(this.center.equals(obj.center));
				throw new RuntimeException("cannot join count objects, centers do not match!");
			}
			sds.addAll(obj.sds);
			fcs.addAll(obj.fcs);
			return this;
		}
	}

	public double getLogFC(double alpha, double beta){
		// With the (1,1) priors, alpha=beta gives 0; a larger alpha gives a negative result.
		return -NumUtils.logN((alpha+priors.getFirst())/(beta+priors.getSecond()),2);
	}

	public Double getCredibilityFC(double alpha, double beta){
		return getCredibilityFC(alpha, beta, 0.05);
	}

	//log2 fold change taken as the middle of the credible interval of a beta distribution
	public Double getCredibilityFC(double alpha, double beta, double cred){
		// p drawn from this beta maps to log2(p/(1-p)) below, so alpha above beta gives a positive
		// fold change.
		BetaDistribution bd = new BetaDistribution(alpha+priors.getFirst(), beta+priors.getSecond());
		final double lower = bd.inverseCumulativeProbability(cred/2);
		final double upper = bd.inverseCumulativeProbability(1-cred/2);
		final double low_fc = -NumUtils.logN(1/lower-1, 2);
		final double up_fc = -NumUtils.logN(1/upper-1, 2);
		// Takes the midpoint of the interval ends on the log scale; for alpha=beta they are
		// opposite, so the result is 0.
		double logfc = (low_fc+up_fc)*0.5;
		// A bound of exactly 0 or 1 makes an end infinite, so the result is clamped to ±100.
		logfc = Double.isInfinite(logfc) ? (logfc==Double.POSITIVE_INFINITY ? 100 : -100)  : logfc;
		return logfc;
	}

	public void addSamples(Vector<UPair<Integer>> matched, HashMap<String,Vector<Vector<Double>>> counts) {
		addSamples(matched, counts, 1);
	}

	public void addSamples(Vector<UPair<Integer>> matched, HashMap<String,Vector<Vector<Double>>> counts, int num_threads) {
		addSamples(matched, counts.values(), num_threads);
	}

	public void addSamples(Vector<UPair<Integer>> matched, Collection<Vector<Vector<Double>>> counts, int num_threads) {
		// Without explicit pairs, every cross pair is used, sized from the first sample's two
		// conditions; all samples are assumed to share those sizes.
		final Vector<UPair<Integer>> pairs = matched==null ? getAllPairs(
				ObjectGetter.first(counts).get(0).size(), ObjectGetter.first(counts).get(1).size()): matched;
		// Each count table is handled by addSample, possibly on several threads; only the stats
		// insertion there is locked.
		ThreadUtils.runLambdas(
				counts,
				vs->{
					addSample(pairs, vs);
					return;
				},
				num_threads
				);
	}

	public void addSample(Vector<Vector<Double>> counts){
		addSample(getAllPairs(counts.get(0).size(), counts.get(1).size()), counts);
	}

	public void addSample(Vector<UPair<Integer>> matchedPairs, Vector<Vector<Double>> counts){
		// One mean per condition; only the first two are used below.
		final Vector<Double> avgcounts = ObjectGetter.map(counts, v->NumUtils.mean(v));
		//fold changes of the matched pairs, corrected by the library fold changes if present
		final Vector<Double> fcs = ObjectGetter.map(matchedPairs, p->{
			final Double c11 = counts.get(0).get(p.getFirst());
			final Double c2 = counts.get(1).get(p.getSecond());
			// The library fold change of the same pair is subtracted, so differences due only to
			// depth cancel out.
			return getCredibilityFC(c11,c2)-(libFoldChanges==null ? 0 : libFoldChanges.get(p.getFirst()).get(p.getSecond()));
		});
		final Double SD = NumUtils.getNumInfo(fcs).SD;
		final Double mean = NumUtils.getNumInfo(fcs).mean;
		//insert into stats, kept sorted by center
		synchronized(stats) {
			for(int i=0;i<2;i++) {
				final CountObj c1 = new CountObj(avgcounts.get(i),SD,mean);
				// A missing center yields -(insertion point)-1; for example, pos=-3 inserts at
				// index 2 and keeps stats sorted.
				final int pos = Collections.binarySearch(stats, c1, (co1,co2)->co1.center.compareTo(co2.center));
				if(pos<0) {
					stats.insertElementAt(c1, -pos-1);
				}else {
					// If both conditions have the same average, the second entry joins the first.
					stats.set(pos, stats.get(pos).join(c1));
				}
			}
		}
	}

	public Pair<Vector<Vector<Double>>,UTuple4<Double>> sample(Vector<Vector<Double>> counts, double perc_border){
		return sample(counts, perc_border,null);
	}

	Vector<Double> getSDS(double low_b,double up_b) {
		final Vector<Double> sds = new Vector();
		// Collects the SDs of every stats entry whose center lies within [low_b, up_b]. When
		// nothing falls in range, the entry with the nearest center gives its SDs.
		final Pair<Integer, Integer> idx = VectorUtils.getRange(stats, (low_b+up_b)/2, (co1,d)->co1.center.compareTo(d), low_b,up_b);
		for(int i=idx.getFirst();i<=idx.getSecond();i++){
			sds.addAll(stats.get(i).sds);
		}
		if(sds.isEmpty()){ //idx.getFirst() is the first entry above the window
			final int p = idx.getFirst();
			final double c = (low_b+up_b)/2;
			// Picks whichever neighbour of the window's midpoint is nearer, and the upper one on a
			// tie; past the end it takes the last entry, so stats must not be empty.
			sds.addAll(stats.get(p==stats.size() || (p>0 && c-stats.get(p-1).center < stats.get(p).center-c) ? p-1 : p).sds);
		}
		return sds;
	}

	/**
	 * With the defaults of both flags true, sample picks a uniformly random SD.
	 */
	boolean NOMAX = true;
	boolean NOUPPERQUANT = true;
	public Pair<Vector<Vector<Double>>,UTuple4<Double>> sample(Vector<Vector<Double>> counts, double perc_border, Integer from){  
		return sample(counts, perc_border, from, 0);
	}
	public Pair<Vector<Vector<Double>>,UTuple4<Double>> sample(Vector<Vector<Double>> counts, double perc_border, Integer from, double meanlfc){  
		final Vector<Vector<Double>> res = new Vector();
		// Without a given condition, condition 0 or 1 is chosen with equal chance as the reference
		// count.
		int tmpidx = from==null ? (Math.random()<0.5 ? 0 : 1) : from;
		final double avgcount = NumUtils.mean(counts.get(tmpidx));
		// For an average of 10 and perc_border 0.1, the window is [9, 11].
		final double low_b = avgcount-perc_border*avgcount;
		final double up_b = avgcount+perc_border*avgcount;
		final Vector<Double> sds = getSDS(low_b,up_b);
		double useSD = -1;
		if(NOMAX){
			if(NOUPPERQUANT){ //pick a random SD from the whole range
				final int idx = ThreadLocalRandom.current().nextInt(sds.size());
				useSD = sds.get(idx);
			}else{
				final int idx = ThreadLocalRandom.current().nextInt(sds.size()/2, sds.size()); //pick from the upper half of the sorted SDs
				useSD = ObjectGetter.sort(sds, false).get(idx);
			}
		}else{
			useSD = NumUtils.max(sds);
		}
		// A zero SD would make NormalDistribution reject its parameters, so a small floor is used.
		if(useSD==0){ //avoid a degenerate normal distribution
			useSD = 0.1;
		}
		final NormalDistribution basnd = new NormalDistribution(0,useSD);
		final NormalDistribution nd = new NormalDistribution(meanlfc,useSD);
		ObjectGetter.applyIndex(counts.size(), i->{
			res.add(new Vector());
			ObjectGetter.applyIndex(counts.get(i).size(),j->{
				// Condition 0 centres on no change and every other condition on meanlfc; each
				// value is avgcount*2^x, so x=1 gives twice the average. The result copies the
				// shape of counts, but none of its values.
				res.get(i).add(avgcount*Math.pow(2, i==0 ? basnd.sample() : nd.sample()));
			});
		});
		final double rmin = NumUtils.min(sds);
		final double rmax = NumUtils.max(sds);
		// Returns the average count, the min and max SD in the window, and the SD actually used.
		return Pair.create(res, UTuple4.createU(avgcount, rmin, rmax, useSD));
	}

	public Vector<FCRegionProbCalculator.DiffChangeInfo> checkBG(Vector<Vector<Double>> target, Vector<Vector<Double>> total){
		// Every replicate pairing of the two target conditions is checked.
		final Vector<UPair<Integer>> tocheck = getAllPairs(target.get(0).size(), target.get(1).size()); 
		// The second pair combines total condition 0 with total condition 1.
		final FCRegionProbCalculator.DiffChangeInfo dci = FCRegionProbCalculator.calcDiffChangesToBg(UPair.createU(target.get(0), target.get(1)), UPair.createU(total.get(0), total.get(1)), null, 1.5, null, 0.1, true,null, tocheck, false);
		
		// The single result is wrapped in a vector.
		return ObjectGetter.toVector(dci);
	}
	
	public Vector<FCRegionProbCalculator.DiffChangeInfo> checkObjects(Vector<Vector<Double>> c1, Vector<Vector<Double>> c2, int maxfctest, int step,boolean verbose){
		// Element-wise sums of the two tables give a pooled table.
		Vector<Vector<Double>> merged = addV(c1, c2);
		
		//test differences for equal samples:
		FCRegionProbCalculator.DiffChangeInfo dci1 = FCRegionProbCalculator.calcDiffChanges(UPair.createU(merged.get(0), merged.get(1)), UPair.createU(c1.get(0), c1.get(0)), maxfctest, step, false);
		FCRegionProbCalculator.DiffChangeInfo dci2 = FCRegionProbCalculator.calcDiffChanges(UPair.createU(merged.get(0), merged.get(1)), UPair.createU(c2.get(0), c2.get(0)), maxfctest, step, false);
		// Keeps the result with the larger p-value; a tie keeps dci2.
		FCRegionProbCalculator.DiffChangeInfo dci = dci1.pval>dci2.pval ? dci1 : dci2;
		
		//test for reverse difference:
		FCRegionProbCalculator.DiffChangeInfo dci_r = FCRegionProbCalculator.calcDiffChanges(UPair.createU(c1.get(0), c1.get(1)), UPair.createU(c2.get(0), c2.get(0)), maxfctest, step, false);
		// A tie keeps the reverse test.
		dci = dci.pval > dci_r.pval ? dci : dci_r;
		return ObjectGetter.toVector(dci);
	}

	public static Vector<Vector<Double>> addV(final Vector<Vector<Double>> c1, final Vector<Vector<Double>> c2) {
		final Vector<Vector<Double>> res = new Vector();
		ObjectGetter.applyIndex(c1.size(), i->{
			res.add(new Vector());
			// The row length comes from c1's first row; every row of c1 and c2 must be at least
			// that long.
			ObjectGetter.applyIndex(ObjectGetter.first(c1).size(), j->{
				res.get(i).add(c1.get(i).get(j)+c2.get(i).get(j));
			});
		});
		return res;
	}

	public BufferedImage plot(String title, boolean fc){
		return plot(title,fc,40);
	}

	public BufferedImage plot(String title, boolean fc,int nints){
		final PlotCreator pc = new PlotCreator();
		final PlotCreator.BoxPlotBuilder bpb = pc.buildBoxPlot();
		// One counter for each of nints boxes.
		final Vector<Integer> sizes = ObjectGetter.mapIndex(nints, k->0);
		for(int i=0;i<stats.size();i++){
			// Spreads the entries round-robin, so box sizes differ by at most one; 10 entries in 4
			// boxes gives 3,3,2,2.
			sizes.set(i%nints, sizes.get(i%nints)+1);
		}
		int totalOff = 0;
		// Only even i does work, so each box is visited once in order; empty boxes are skipped
		// when stats has fewer than nints entries.
		for(int i=0;i<sizes.size()*2;i++){
			if(i%2==0 && sizes.get(i/2)>0){
				// Each box is labelled with the integer part of its first, and smallest, center,
				// since stats is sorted.
				final String lab = String.format("%d",stats.get(totalOff).center.intValue());
				final Vector<Double> sds = new Vector();
				for(int j=0;j<sizes.get(i/2);j++){
					CountObj co = stats.get(totalOff);
					// Consecutive sorted entries fill the box, so each box covers a contiguous
					// count range of either fold changes or SDs.
					sds.addAll(fc ? co.fcs : co.sds);
					totalOff++;
				}
				bpb.addBox(lab, NumUtils.getNumInfo(sds).quantiles);
			}
		}
		pc.setTitle(title);
		final BufferedImage bi = bpb.plot();
		// The image is already rendered, so the creator can be released before returning.
		pc.destroy();
		return bi;
	}


	public static void main(String[] args){
		final FCScatterDistribution test = null;
		final Vector<Vector<Double>> tmp = new Vector();
		tmp.add(ObjectGetter.toVector(1.0,3.0,3.0,5.0,7.0));
		tmp.add(ObjectGetter.toVector(2.0,4.0,2.0,4.0,6.0));
		System.out.println(tmp);
		test.addSample(tmp);
		test.sample(ObjectGetter.toVector(ObjectGetter.toVector(2.0,3.0,6.0),ObjectGetter.toVector(7.0,4.0,0.5)),0.1);
		ImageUtils.saveImage(test.plot("title", false), new File("/Users/example/Desktop/FCDIST.png"));
		System.exit(1);
		UPair<Vector<Double>> t1 = null;
		UPair<Vector<Double>> t2 = null;
		FCRegionProbCalculator.calcDiffChanges(t1, t2, 1.5, 0.1, true);
	}

}
