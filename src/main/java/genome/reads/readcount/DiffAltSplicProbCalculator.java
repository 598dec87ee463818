/*
 * Tests whether two samples use two isoforms of one gene in different proportions. Fragment counts
 * are compressed to floor(log2(count+1)), fit to beta-binomial models, and compared by a
 * likelihood-ratio test against a chi-squared distribution. For one gene, the constructor picks
 * two isoforms, then calcP splits their fragments into overlapping and distinct sets and tests one
 * shared model against per-set models. After that, writeRecord and toString report the result.
 * calcPairwiseDiffAltSplic runs the same kind of test for every pair of transcript or novel-split
 * fragment sets across the requested sample pairs.
 */
package genome.reads.readcount;

import config.ConfigManager;

import genome.GTFAnnotation;
import genome.GenomicUtils;
import genome.Organism;
import genome.reads.BAMHandler;

import java.io.File;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import lmu.utils.BufferPrintWriter;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.RegionVector;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.SingleIterator;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.tuple.Tuple3;

import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;

import org.apache.commons.math3.distribution.BetaDistribution;
import org.apache.commons.math3.distribution.ChiSquaredDistribution;
import org.apache.commons.math3.special.Beta;
import org.apache.commons.math3.special.Gamma;
import org.apache.commons.math3.util.CombinatoricsUtils;

public class DiffAltSplicProbCalculator {

	/**
	 * Isoform ids chosen by the constructor; both stay null unless two isoforms each explained new
	 * fragments.
	 */
	String t1, t2;
	/**
	 * Fragment sets returned by SetInfo.SetType.getSets, indexed by each SetType's idx; filled by
	 * calcP.
	 */
	Vector<Set<RegionVector>> fragsets;
	Vector<DownSampleInfo> sampleinfos;
	/**
	 * Natural log of the binomial coefficient n over k.
	 */
	static double lchoose(int n,int k) { return CombinatoricsUtils.binomialCoefficientLog(n,k); }
	static double lbeta(double p,double q) { return Beta.logBeta(p, q); }
	/**
	 * Log beta-binomial probability of x successes in size trials: log C(size,x) + log B(shape1+x,
	 * shape2+size-x) - log B(shape1,shape2). Example: size=1, shapes 1,1, x=0 gives 0 + log B(1,2)
	 * - log B(1,1) = log 0.5.
	 */
	public static double logBetaBinomVal(int size,double shape1,double shape2,int x)
	{
		return lchoose(size, x) +  lbeta(shape1+x,shape2+size-x) - lbeta(shape1,shape2);
	}
	/**
	 * Same formula with the binomial coefficient written as logGamma(size+1) - logGamma(x+1) -
	 * logGamma(size-x+1), so size and x may be non-integer.
	 */
	public static double logBetaBinomValD(double size,double shape1,double shape2,double x)
	{
		double lg1=Gamma.logGamma(size+1.0);
		double term2=lbeta(shape1+x,shape2+size-x) - lbeta(shape1,shape2);
		double div=Gamma.logGamma(x+1.0)+Gamma.logGamma(size-x+1.0);
		return lg1-div+term2;
	}
	/**
	 * Stores a trial size and two beta shapes for the real-valued log beta-binomial.
	 */
	static class DBetaBinomProbCalculator
	{
		double size;
		double shape1,shape2;
		DBetaBinomProbCalculator(double size,double shape1,double shape2)
		{
			this.size=size;
			this.shape1=shape1;this.shape2=shape2;
		}
		double p(double downscaled,double sum_downscaled)
		{
			return logBetaBinomValD(sum_downscaled, shape1, shape2, size);
		}
	}
	/**
	 * Lookup table of log beta-binomial values for fixed shapes, covering every trial count up to
	 * size.
	 */
	static class BetaBinomProbCalculator
	{
		int size;
		double shape1,shape2;
		/**
		 * precalc[n][k] holds the log probability of k successes in n trials; cells with k>n stay
		 * 0.0.
		 */
		double[][] precalc;
		BetaBinomProbCalculator(int size,double shape1,double shape2)
		{
			this.size=size;
			this.shape1=shape1;this.shape2=shape2;
			// Costs O(size squared) memory and logBeta calls, paid once so later p calls are array
			// reads.
			this.precalc=new double[size+1][size+1];
			for(int i=0;i<=size;i++) for(int j=0;j<=i;j++)
			{
				precalc[i][j]=logBetaBinomVal(i, shape1, shape2, j);
			}
		}
		/**
		 * Caller must keep ntrials<=size and x<=ntrials; a larger ntrials throws
		 * ArrayIndexOutOfBoundsException.
		 */
		double p(int x,int ntrials)
		{
			return precalc[ntrials][x];
		}
	}
	/**
	 * Turns a Beta(alpha,beta) posterior on the first sample's share into a log2 fold change
	 * (lower, point, upper). The bounds are the cred/2 and 1-cred/2 quantiles p, mapped to log2
	 * odds as -log2(1/p-1) = log2(p/(1-p)).
	 */
	public static Tuple3<Double,Double,Double> getCredibilityFC(double alpha,double beta,double cred)
	{
		BetaDistribution bd=new BetaDistribution(alpha,beta);
		// The point estimate is log2 of the mode ratio (alpha-1)/(beta-1). Example: alpha=3,
		// beta=2 gives log2(2)=1. When beta is 1, it is 0 if alpha is also 1 and +infinity
		// otherwise; alpha=1 with beta above 1 gives log2(0) = -infinity.
		double logfc=beta==1.0?alpha==1.0?0.0:Double.POSITIVE_INFINITY:NumUtils.logN((alpha-1.0)/(beta-1.0), 2.0);
		double lower=bd.inverseCumulativeProbability(cred/2.0);
		double upper=bd.inverseCumulativeProbability(1.0-cred/2.0);
		double low_fc=-NumUtils.logN(1.0/lower-1.0,2.0);
		double up_fc=-NumUtils.logN(1.0/upper-1.0,2.0);
		// An infinite point estimate of either sign is replaced by the midpoint of the two
		// credible bounds, so the middle value stays finite.
		logfc=Double.isInfinite(logfc)?0.5*(low_fc+up_fc):logfc;
		return Tuple3.create(low_fc,logfc,up_fc);
		// FC=(alpha-1)/(beta-1)
	}
	/**
	 * Simulation: draws L1 Bernoulli(level1) and L2 Bernoulli(level2) outcomes and compares one
	 * pooled single-trial beta-binomial fit with separate fits per group. It prints diagnostics
	 * and returns the chi-squared (1 df) cumulative probability of the deviance.
	 */
	static double ttest(double level1,double level2,int L1,int L2)
	{
		// Math.random makes every call give a different result.
		Vector<Integer> v11=ObjectGetter.mapIndex(L1, _i->Math.random()<level1?1:0);
		Vector<Integer> v12=ObjectGetter.mapIndex(L2, _i->Math.random()<level2?1:0);
		// v21 and v22 are the 0/1 complements, so their sums count failures and serve as beta
		// counts.
		Vector<Integer> v21=ObjectGetter.mapIndex(L1, _i->1-v11.get(_i));
		Vector<Integer> v22=ObjectGetter.mapIndex(L2, _i->1-v12.get(_i));
		
		Vector<Integer> v1=VectorUtils.join(v11, v12);
		Vector<Integer> v2=VectorUtils.join(v21, v22);
		
		int s1=NumUtils.sum(v1);
		int s2=NumUtils.sum(v2);
		Tuple3<Double,Double,Double> cred_v1=getCredibilityFC(s1+1, s2+1, 0.05);
		// Pooled model: each outcome is scored as one trial under Beta(s1+1, s2+1), where s1
		// counts successes and s2 failures.
		double lp_main=NumUtils.sum(ObjectGetter.map(v1, _x->logBetaBinomVal(1, s1+1, s2+1, _x)));
		System.out.printf("main info: %s\n", NumUtils.getNumInfo(ObjectGetter.map(v1, _x->logBetaBinomVal(1, s1+1, s2+1, _x))));
		int s_p11=NumUtils.sum(v11);
		int s_p12=NumUtils.sum(v21);
		Tuple3<Double,Double,Double> cred_v12=getCredibilityFC(s_p11+1, s_p12+1, 0.05);
		double lp_1=NumUtils.sum(ObjectGetter.map(v11, _x->logBetaBinomVal(1, s_p11+1, s_p12+1, _x)));
		int s_p21=NumUtils.sum(v12);
		int s_p22=NumUtils.sum(v22);
		Tuple3<Double,Double,Double> cred_v2=getCredibilityFC(s_p21+1, s_p22+1, 0.05);
		System.out.printf("part2 alpha/beta: %d,%d, cred: %2.3f , %2.3f (%2.3f), %2.3f\n\n", s_p21,s_p22,cred_v2.get0(),Math.pow(2.0, cred_v2.get1()),level2/(1.0-level2),cred_v2.get2());
		double lp_2=NumUtils.sum(ObjectGetter.map(v12, _x->logBetaBinomVal(1, s_p21+1, s_p22+1, _x)));
		// D=-2*[sum(log(m0))-sum(log(m1))-sum(log(m2))]
		double D=-2*(lp_main-(lp_1+lp_2));
		// D is twice the pooled log-likelihood's shortfall against the two group models combined.
		ChiSquaredDistribution csd=new ChiSquaredDistribution(1);
		return csd.cumulativeProbability(D);
	}
	/**
	 * Beta posterior and log2 fold-change interval for a pair of counts, with an optional
	 * reference (norm) used to print percentages.
	 */
	public static class FCInfo
	{
		public DownSampleInfo dsi;
		public double alpha,beta;
		public Tuple3<Double,Double,Double> fc_infos;
		FCInfo norm=null;
		public FCInfo(){}
		public FCInfo(double alpha,double beta) 
		{
			// Adds one pseudo-count to each side before computing the 95% credible fold change.
			this.alpha=alpha+1.0;this.beta=beta+1.0;
			this.fc_infos=getCredibilityFC(this.alpha, this.beta, 0.05);
		}
		public FCInfo(DownSampleInfo dsi,FCInfo norm)
		{
			// Passes downsampled+1 into the constructor above, which adds one more, so the stored
			// alpha and beta are downsampled[0]+2 and downsampled[1]+2.
			this(dsi.dsv.downsampled[0]+1.0,dsi.dsv.downsampled[1]+1.0);
			this.dsi=dsi;this.norm=norm;
		}
		@Override
		public String toString() {
			
			// With a reference, also prints alpha and beta as percentages of the reference's alpha
			// and beta.
			if(norm!=null)
			return String.format("alpha: %2.3f (%2.2f%%) beta: %2.3f (%2.2f%%) fc: %2.3f, %2.3f %2.3f", alpha,alpha*100./norm.alpha,beta,beta*100./norm.beta,fc_infos.get0(),fc_infos.get1(),fc_infos.get2());
			else
			return String.format("alpha: %2.3f beta: %2.3f fc: %2.3f, %2.3f %2.3f", alpha,beta,fc_infos.get0(),fc_infos.get1(),fc_infos.get2());
		}
		/**
		 * Each row starts with a tab so it can be appended directly after earlier columns. It has
		 * 7 values with a reference and 5 without, matching the header groups.
		 */
		public String getTSV()
		{
			if(norm!=null)
				return String.format("\t%2.3f\t%2.2f\t%2.3f\t%2.2f\t%2.3f\t%2.3f\t%2.3f", alpha,alpha*100./norm.alpha,beta,beta*100./norm.beta,fc_infos.get0(),fc_infos.get1(),fc_infos.get2());
			else
			return String.format("\t%2.3f\t%2.3f\t%2.3f\t%2.3f\t%2.3f", alpha,beta,fc_infos.get0(),fc_infos.get1(),fc_infos.get2());
			
		}
	}
	/**
	 * Maps a raw count to floor(log2(count+1)), and null to 0. Example: 7 maps to 3, 6 to 2 (log2
	 * 7 is about 2.807), and 0 to 0.
	 */
	ObjectGetter.MapGetter<Integer,Double> downsampler=_d->_d==null?0.0:Math.floor(NumUtils.logN(_d+1, 2.0));
	MultiIsoformRegion g;
	Vector<RegionInfo> reginfos;
	/**
	 * Stays 1.0 until calcP sets it.
	 */
	double pval=1.0;
	double maxfc_diff=0.0;
	MultiIsoformRegionCount gc1,gc2;
	FCInfo geneInfo;
	Vector<FCInfo> subinfos;
	FCInfo t1splitInfo,t2splitInfo;
	Tuple3<Double, Double, Double> gfc_infos;
	/**
	 * Shared across instances in place of the count map of an isoform absent from a sample.
	 * Lookups then see no fragments, so it must stay empty.
	 */
	static HashMap<RegionVector, Integer> EMPTY_SRC=new HashMap<>();
	/**
	 * Greedy selection: each round scores every unselected isoform by the downsampled counts of
	 * its fragments not yet explained in either sample. The best isoform is taken, and all its
	 * fragments from both samples are marked explained.
	 */
	public DiffAltSplicProbCalculator(MultiIsoformRegionCount gc1,MultiIsoformRegionCount gc2)
	{
		this.gc1=gc1;this.gc2=gc2;
		this.g=gc1.isoform_region;
		
		HashSet<RegionVector> explained=new HashSet<>();
		Vector<String> ordered=new Vector<>();
		int newlyexplained=1;
		HashSet<String> selected=new HashSet<>();
		// greedily pick the two isoforms explaining the most not yet explained fragments
		while(newlyexplained>0 && ordered.size()<2)
		{
			newlyexplained=0;
			Vector<Pair<String,DownSampleInfo>> current_order=new Vector<>();
			for(String t: g.isoforms.keySet())
			{
				// An isoform is never picked twice.
				if(selected.contains(t)) continue;
				IsoformCounts tc1=gc1.isoinfos.get(t);
				IsoformCounts tc2=gc2.isoinfos.get(t);
				// An isoform with no counts in either sample cannot contribute and is skipped.
				if(tc1==null && tc2==null) continue;
				HashMap<RegionVector, Integer> t1src=tc1==null?EMPTY_SRC:tc1.fr2counts.counts;
				HashMap<RegionVector, Integer> t2src=tc2==null?EMPTY_SRC:tc2.fr2counts.counts;
				// Only fragments no earlier pick explained count toward this round's score.
				HashMap<RegionVector, Integer> m1=ObjectGetter.buildMap(ObjectGetter.filter(t1src.entrySet(),_e->!explained.contains(_e.getKey())),_e->_e.getKey(),_e->_e.getValue());
				HashMap<RegionVector, Integer> m2=ObjectGetter.buildMap(ObjectGetter.filter(t2src.entrySet(),_e->!explained.contains(_e.getKey())),_e->_e.getKey(),_e->_e.getValue());
				current_order.add(Pair.create(t,new DownSampleInfo(ObjectGetter.toVector(new RVHolder(m1, true),new RVHolder(m2, true)),downsampler,2,new DownSampleVector(2))));
			}
			// Ranks candidates by the summed downsampled value, the best first.
			NumUtils.sort(current_order,_p->_p.getSecond().sum_ds, true);
			Pair<String, DownSampleInfo> best=ObjectGetter.first(current_order);
			// An empty candidate list or a best with zero new fragments ends the search early.
			newlyexplained=best==null?0:best.getSecond().nfrags;
			if(newlyexplained==0) break;
			selected.add(best.getFirst());
			IsoformCounts tc1=gc1.isoinfos.get(best.getFirst());
			IsoformCounts tc2=gc2.isoinfos.get(best.getFirst());
			HashMap<RegionVector, Integer> t1src=tc1==null?EMPTY_SRC:tc1.fr2counts.counts;
			HashMap<RegionVector, Integer> t2src=tc2==null?EMPTY_SRC:tc2.fr2counts.counts;
			// Marks every fragment of the pick as explained, not only the new ones, so later
			// rounds score only what remains.
			explained.addAll(t1src.keySet());
			explained.addAll(t2src.keySet());
			ordered.add(best.getFirst());
		}
		// With fewer than two picks, t1 and t2 both stay null; main2 skips such genes.
		if(ordered.size()==2)
		{
			t1=ordered.get(0);t2=ordered.get(1);
		}
	}
	/**
	 * Deviance from calcP, read by writeRecord and toString.
	 */
	double D=0.0;
	public static class FragInfos<A>
	{
		public A object;
		public Set<RegionVector> frags;
	}
	public static class SampleFragInfos
	{
		public Sample s;
		public MultiIsoformRegionCount gc;
		public Vector<FragInfos<String>> transcript_data=new Vector<>();
		public Vector<FragInfos<UPair<Integer>>> novelsplit_data=new Vector<>();
		public int NT;
		/**
		 * Indexes transcripts first and then novel splits: idx below NT reads transcript_data, and
		 * larger idx reads novelsplit_data at idx-NT.
		 */
		Set<RegionVector> getCounts(int idx)
		{
			return idx<NT?transcript_data.get(idx).frags:novelsplit_data.get(idx-NT).frags;
		}
	}

	/**
	 * One significant pairwise comparison between two fragment sources, with their fits, deviance
	 * and p-value.
	 */
	public static class DiffAltSplicSrc<A,B> extends Object
	{
		public A src1;
		public B src2;
		public FCInfo fc_src1,fc_src2,merged;
		public double D,pval;
		
		public DiffAltSplicSrc(A src1,B src2)
		{
			this.src1=src1;this.src2=src2;
		}
		/**
		 * res carries the deviance first and the p-value second, as returned by getDiffSplicProb.
		 */
		public void setData(FCInfo f1,FCInfo f2,FCInfo merged,UPair<Double> res)
		{
			this.fc_src1=f1;this.fc_src2=f2;this.merged=merged;
			this.D=res.getFirst();this.pval=res.getSecond();
		}
		@Override
		public String toString() {
			return String.format("%s vs %s D: %2.4f pval: %g fc1: %s fc2: %s MERGED: %s", src1,src2,D,pval,fc_src1,fc_src2,merged);
		}
	}
	/**
	 * Significant comparisons for one sample pair, grouped by whether each side is an annotated
	 * transcript or a novel split.
	 */
	public static class SamplePairInfo
	{
		public Sample from,to;
		public SamplePairInfo(Sample f,Sample t) { from=f; to=t; }
		public Vector<DiffAltSplicSrc<String,String>> t2t=new Vector<>();
		public Vector<DiffAltSplicSrc<String,UPair<Integer>>> t2novel=new Vector<>();
		public Vector<DiffAltSplicSrc<UPair<Integer>,UPair<Integer>>> novel2novel=new Vector<>();
	}
	/**
	 * Builds the downsampling for fragment set s from each sample's counts on those fragments,
	 * with the first sample first.
	 */
	static DownSampleInfo getPairedDS(Set<RegionVector> s,SampleFragInfos sf1,SampleFragInfos sf2,ObjectGetter.MapGetter<Integer,Double> downsampler)
	{
		return new DownSampleInfo(ObjectGetter.toVector(
				new RVHolder(ObjectGetter.buildMap(s, _k->sf1.gc.fragments.get(_k)),true)
				,new RVHolder(ObjectGetter.buildMap(s, _k->sf2.gc.fragments.get(_k)),true)
				)
				,downsampler,2,new DownSampleVector(2));
	}
	/**
	 * For each sample pair, fits every fragment set on the two samples' merged fragments. It then
	 * tests each pair of valid sets i<j on the fragments unique to each versus their union, and
	 * keeps results with p-value at or below pval_treshold.
	 */
	public static Vector<SamplePairInfo> calcPairwiseDiffAltSplic(Vector<SampleFragInfos> infos,double pval_treshold,Vector<UPair<Integer>> sample_pairs,ObjectGetter.MapGetter<Integer,Double> downsampler,int min_max_detection_level)
	{
		Vector<SamplePairInfo> rv=new Vector<>();
		for(UPair<Integer> sp: sample_pairs)
		{
			SampleFragInfos sf1=infos.get(sp.getFirst());
			SampleFragInfos sf2=infos.get(sp.getSecond());
			// fc_t is the FCInfo of each fragment set; only valid ones (fc_t.alpha>min || fc_t.beta>min) are tested pairwise
			int NT=sf1.transcript_data.size();
			// Assumes both samples list the same transcripts and novel splits in the same order,
			// since index i is read from both with NT taken from sf1.
			int totest=NT+sf1.novelsplit_data.size();
			Vector<DownSampleInfo> ds_infos=new Vector<>();
			Vector<FCInfo> fc_infos=new Vector<>();
			Vector<Set<RegionVector>> rvs=new Vector<>();
			Vector<RegionInfo> reg_infos=new Vector<>();
			SamplePairInfo spi=new SamplePairInfo(sf1.s,sf2.s);
			rv.add(spi);
			// A set is tested only if either of its pseudo-counted values exceeds
			// min_max_detection_level.
			Vector<Boolean> valid=new Vector<>();
			for(int i=0;i<totest;i++)
			{
				Set<RegionVector> s1_t=sf1.getCounts(i);
				Set<RegionVector> s2_t=sf2.getCounts(i);
				Set<RegionVector> t_merged=SetInfo.union(s1_t, s2_t);
				DownSampleInfo t_ds=getPairedDS(t_merged,sf1,sf2,downsampler);
				FCInfo fc_t=new FCInfo(t_ds,null);
				// alpha and beta here already include the +2 pseudo-counts from FCInfo(dsi,norm).
				valid.add(fc_t.alpha>min_max_detection_level || fc_t.beta>min_max_detection_level);
				RegionInfo ri=new RegionInfo(sf1.gc,sf2.gc,t_merged,t_ds,downsampler);
				rvs.add(t_merged);
				ds_infos.add(t_ds);
				fc_infos.add(fc_t);
				reg_infos.add(ri);
			}
			for(int i=0;i<totest;i++)
			{
				if(!valid.get(i)) continue;
				for(int j=i+1;j<totest;j++)
				{
					if(!valid.get(j)) continue;
					// Fragments shared by i and j appear in neither unique set.
					Set<RegionVector> uniq_i=SetInfo.minus(rvs.get(i), rvs.get(j));
					Set<RegionVector> uniq_j=SetInfo.minus(rvs.get(j), rvs.get(i)); 
					Set<RegionVector> merged_rvs=SetInfo.union(rvs.get(i),rvs.get(j));
					DownSampleInfo t_ds_i=getPairedDS(uniq_i, sf1, sf2, downsampler);
					DownSampleInfo t_ds_j=getPairedDS(uniq_j, sf1, sf2, downsampler);
					DownSampleInfo t_ds_merged=getPairedDS(merged_rvs, sf1, sf2, downsampler);
					FCInfo fc_t_i=new FCInfo(t_ds_i, null);
					FCInfo fc_t_j=new FCInfo(t_ds_j, null);
					FCInfo fc_merged=new FCInfo(t_ds_merged, null);
					RegionInfo ri_i=new RegionInfo(sf1.gc, sf2.gc, uniq_i, t_ds_i, downsampler);
					RegionInfo ri_j=new RegionInfo(sf1.gc, sf2.gc, uniq_j, t_ds_j, downsampler);
					Set<RegionVector> merged_uniq=SetInfo.union(uniq_i, uniq_j);
					// The merged model takes its beta prior from all fragments of both sets, but
					// its likelihood sums only the fragments unique to i or j, the same ones the
					// two split models score.
					RegionInfo ri_merged=new RegionInfo(sf1.gc,sf2.gc,merged_rvs,t_ds_merged,downsampler,merged_uniq);
					// Two split models give a chi-squared test with one degree of freedom.
					UPair<Double> splic_prob=getDiffSplicProb(ri_merged, ri_i,ri_j);
					if(splic_prob.getSecond()>pval_treshold) continue;
					// Since j>i, a transcript i with a novel j, both transcripts, or both novel
					// cover every case, so dass is always assigned.
					DiffAltSplicSrc dass=null;
					if(i<NT && j<NT) spi.t2t.add(dass=new DiffAltSplicSrc(sf1.transcript_data.get(i).object, sf2.transcript_data.get(j).object));
					if(i<NT && j>=NT) spi.t2novel.add(dass=new DiffAltSplicSrc(sf1.transcript_data.get(i).object, sf2.novelsplit_data.get(j-NT).object));
					if(i>=NT && j>=NT) spi.novel2novel.add(dass=new DiffAltSplicSrc(sf1.novelsplit_data.get(i-NT).object, sf2.novelsplit_data.get(j-NT).object));
					dass.setData(fc_t_i, fc_t_j, fc_merged, splic_prob);
				}
			}
		}
		return rv;
	}
	/**
	 * Likelihood-ratio test: D = -2*(merged log-likelihood - sum of the split log-likelihoods),
	 * with complex.length-1 degrees of freedom. At least two split models are needed, since the
	 * chi-squared distribution requires positive degrees of freedom.
	 */
	public static UPair<Double> getDiffSplicProb(RegionInfo merged,RegionInfo ...complex)
	{
		double model0=merged.sum_logp;
		double combined_model=NumUtils.sum(complex, m->m.sum_logp);

		double D=-2.0*(model0-combined_model);
		// testing by chi^2
		ChiSquaredDistribution csd=new ChiSquaredDistribution(complex.length-1.0);
		// The upper tail gives the p-value; a larger D gives a smaller p-value.
		double pval=1.0-csd.cumulativeProbability(D);
		return UPair.createU(D, pval);
	}
	/**
	 * Requires t1 and t2 from the constructor, and must run before writeRecord or toString, which
	 * read the fields filled here. Uses the merged set as the null model and the other sets
	 * together as the alternative.
	 */
	double calcP()
	{
		
		// Whole-gene fit over every fragment of both samples; it is also the reference for the
		// percentages in subinfos.
		geneInfo=new FCInfo(new DownSampleInfo(ObjectGetter.toVector(gc1.fragments,gc2.fragments),downsampler,2,null), null);
		IsoformCounts tc11=gc1.isoinfos.get(t1);
		IsoformCounts tc12=gc1.isoinfos.get(t2);
		IsoformCounts tc21=gc2.isoinfos.get(t1);
		IsoformCounts tc22=gc2.isoinfos.get(t2);
		HashMap<RegionVector, Integer> t11src=tc11==null?EMPTY_SRC:tc11.fr2counts.counts;
		HashMap<RegionVector, Integer> t12src=tc12==null?EMPTY_SRC:tc12.fr2counts.counts;
		HashMap<RegionVector, Integer> t21src=tc21==null?EMPTY_SRC:tc21.fr2counts.counts;
		HashMap<RegionVector, Integer> t22src=tc22==null?EMPTY_SRC:tc22.fr2counts.counts;
		Set<RegionVector> t1_merged=SetInfo.union(t11src.keySet(), t21src.keySet());
		Set<RegionVector> t2_merged=SetInfo.union(t12src.keySet(), t22src.keySet());
		// Each isoform's fragments are pooled over both samples first, so set membership does not
		// depend on the sample.
		fragsets=SetInfo.SetType.getSets(t1_merged,t2_merged);
		
		System.out.printf("fragset sizes: %s\n", ObjectGetter.map(fragsets,fs->fs.size()));
		sampleinfos=ObjectGetter.map(fragsets,_s->
		new DownSampleInfo(
				ObjectGetter.toVector(
			new RVHolder(ObjectGetter.buildMap(_s, _k->gc1.fragments.get(_k)),true)
			,new RVHolder(ObjectGetter.buildMap(_s, _k->gc2.fragments.get(_k)),true)
			)
				,downsampler,2,new DownSampleVector(2)));
		// Junction fragments of each isoform from either sample.
		Set<RegionVector> t1junctions=SetInfo.union(gc1.getJunctionFragments(t1).getRegionVectorSet(), gc2.getJunctionFragments(t1).getRegionVectorSet());
		Set<RegionVector> t2junctions=SetInfo.union(gc1.getJunctionFragments(t2).getRegionVectorSet(), gc2.getJunctionFragments(t2).getRegionVectorSet());
		// Split fits use only the junction fragments that fall in the isoform's distinct set.
		Set<RegionVector> t1_distinct_splits=SetInfo.intersect(t1junctions, fragsets.get(SetInfo.SetType.DISTINCT1.idx));
		Set<RegionVector> t2_distinct_splits=SetInfo.intersect(t2junctions, fragsets.get(SetInfo.SetType.DISTINCT2.idx));
		t1splitInfo=new FCInfo(new DownSampleInfo(ObjectGetter.toVector(
		new RVHolder(ObjectGetter.buildMap(t1_distinct_splits, _k->gc1.fragments.get(_k)),true)
		,new RVHolder(ObjectGetter.buildMap(t1_distinct_splits, _k->gc2.fragments.get(_k)),true)
		),downsampler,2,null), null);
		t2splitInfo=new FCInfo(new DownSampleInfo(ObjectGetter.toVector(
				new RVHolder(ObjectGetter.buildMap(t2_distinct_splits, _k->gc1.fragments.get(_k)),true)
				,new RVHolder(ObjectGetter.buildMap(t2_distinct_splits, _k->gc2.fragments.get(_k)),true)
				),downsampler,2,null), null);
		reginfos=ObjectGetter.mapIndex(SetInfo.SetType.length(),_idx->
		new RegionInfo(gc1,gc2,fragsets.get(_idx),sampleinfos.get(_idx),downsampler));
		// Fits per set, each normalised against the whole-gene fit for the percentage columns.
		subinfos=ObjectGetter.mapIndex(SetInfo.SetType.length(), _idx->new FCInfo(sampleinfos.get(_idx),geneInfo));
		double model0=reginfos.get(SetInfo.SetType.MERGED.idx).sum_logp;
		// Sums the log-likelihoods of every set type except MERGED.
		double combined_model=NumUtils.sum(ObjectGetter.mapIndex(SetInfo.SetType.length(), _idx->_idx==SetInfo.SetType.MERGED.idx?0.0:reginfos.get(_idx).sum_logp));

		D=-2.0*(model0-combined_model);
		// testing by chi^2
		ChiSquaredDistribution csd=new ChiSquaredDistribution(2.0);
		// Collects the point log2 fold changes of the non-merged sets; the spread between the
		// smallest and largest becomes maxfc_diff.
		Vector<Double> fcs=ObjectGetter.map(ObjectGetter.filter(ObjectGetter.mapIndex(SetInfo.SetType.length(), _idx->_idx),_idx->_idx!=SetInfo.SetType.MERGED.idx),_idx->subinfos.get(_idx).fc_infos.get1());
		Collections.sort(fcs);
		maxfc_diff=fcs.get(fcs.size()-1)-fcs.get(0);
		// Also stored in pval for reporting.
		return pval=1.0-csd.cumulativeProbability(D);
	}
	/**
	 * Column order must match writeRecord. The merged columns hold the OVERLAP set, and the t1 and
	 * t2 columns hold DISTINCT1 and DISTINCT2.
	 */
	public static void writeHeader(PrintWriter pw)
	{
		pw.printf("gene\tsymbol\tchr\tstrand\tstart\tend\t");
		pw.printf("t1\tt2\t");
		pw.printf("gene.alpha\tgene.beta\tgene.fc_lower\tgene.fc\tgene.fc_upper\t");
		pw.printf("merged.alpha\tmerged.alpha.percent\tmerged.beta\tmerged.beta.percent\tmerged.fc_lower\tmerged.fc\tmerged.fc_upper\t");
		pw.printf("t1.alpha\t1.alpha.percent\tt1.beta\tt1.beta.percent\tt1.fc_lower\tt1.fc\tt1.fc_upper\t");
		pw.printf("t1_split.alpha\tt1_split.beta\tt1_split.fc_lower\tt1_split.fc\tt1_split.fc_upper\t");
		pw.printf("t2.alpha\t2.alpha.percent\tt2.beta\tt2.beta.percent\tt2.fc_lower\tt2.fc\tt2.fc_upper\t");
		pw.printf("t2_split.alpha\tt2_split.beta\tt2_split.fc_lower\tt2_split.fc\tt2_split.fc_upper\t");
		pw.printf("D\tpval\tmaxfcdiff\n");
	}
	
	public void writeRecord(PrintWriter pw)
	{
		pw.printf("%s\t%s\t%s\t%c\t%d\t%d\t",g.id,g.name,g.chr,GenomicUtils.getStrand(g.strand),g.start,g.end);
		// No trailing tab here, because each getTSV block starts with its own tab.
		pw.printf("%s\t%s",t1,t2);
		// Gene and split fits have no reference and write 5 columns; subinfos have one and write
		// 7.
		pw.printf(geneInfo.getTSV());
		pw.printf(subinfos.get(SetInfo.SetType.OVERLAP.idx).getTSV());
		pw.printf(subinfos.get(SetInfo.SetType.DISTINCT1.idx).getTSV());
		pw.printf(t1splitInfo.getTSV());
		pw.printf(subinfos.get(SetInfo.SetType.DISTINCT2.idx).getTSV());
		pw.printf(t2splitInfo.getTSV());
		pw.printf("\t%2.4f\t%g\t%2.4f\n",D,pval,maxfc_diff);
	}
	/**
	 * Needs calcP to have run and both isoforms to be set, since it reads their covered lengths
	 * and the per-set fits.
	 */
	@Override
	public String toString() {
			BufferPrintWriter bpw=new BufferPrintWriter(); 
			bpw.printf("%s %d proteins, %d transcripts pval: %g D: %2.4f maxfcdiff: %2.4f\n",g,g.coding.size(),g.isoforms.size(),pval,D,maxfc_diff);
			bpw.printf("transcript %s (%d covered) vs %s (%d covered)\n",t1,g.isoforms.get(t1).getCoveredLength(),t2,g.isoforms.get(t2).getCoveredLength());
			bpw.printf("\tgene: %s\n",geneInfo);
			for(int i=0;i<reginfos.size();i++)
			{
				RegionInfo ri=reginfos.get(i);
				bpw.printf("\t%s: %s logp: %2.4f trials: %d\n", SetInfo.SetType.get(i), subinfos.get(i),ri.sum_logp,ri.ntrials);
			}
			bpw.printf("\t%s split: %s\n",t1,t1splitInfo);
			bpw.printf("\t%s split: %s\n",t2,t2splitInfo);
			return bpw.getBuffer();
	}

	
	/**
	 * Beta-binomial fit of one fragment set. alpha and beta collect each fragment's downsampled
	 * counts scaled by the larger of the two, and sum_logp scores the fragments in the likelihood
	 * set.
	 */
	public static class RegionInfo
	{
		

		public double alpha,beta;
		public Tuple3<Double,Double,Double> fc_infos;
		public int ntrials=0;
		public double sum_logp=0.0;
		public <A> RegionInfo(ObjectGetter.MapGetter<A, Integer> sample1getter,ObjectGetter.MapGetter<A,Integer> sample2getter,Set<A> frags,ObjectGetter.MapGetter<Integer,Double> downsampler)
		{
			this(sample1getter,sample2getter,frags,downsampler,frags);
		}
		/**
		 * frags feed the beta parameters; only those also in prop_frags enter ntrials and
		 * sum_logp.
		 */
		public <A> RegionInfo(ObjectGetter.MapGetter<A, Integer> sample1getter,ObjectGetter.MapGetter<A,Integer> sample2getter,Set<A> frags,ObjectGetter.MapGetter<Integer,Double> downsampler,Set<A> prop_frags)
		{
			// Starts at one, a flat pseudo-count before any fragment is added.
			this.alpha=1;this.beta=1;
			Vector<UPair<Integer>> samples=new Vector<>();
			for(A rv:frags)
			{
				Integer c1=sample1getter.get(rv),c2=sample2getter.get(rv);
				// Fragments absent from both samples add nothing.
				if(c1==null && c2==null) continue;
				double dn1=downsampler.get(c1),dn2=downsampler.get(c2);
				
				// counts are normalized to the bigger one of both samples
				double maxval=Math.max(dn1, dn2);
				// Example: counts 7 and 1 downsample to 3 and 1, adding 1 to alpha and 1/3 to
				// beta. Each fragment thus adds at most 1 per side, whatever its depth.
				alpha+=dn1/maxval;beta+=dn2/maxval;
				// Non-likelihood fragments stop here, after shaping the prior.
				if(!prop_frags.contains(rv)) continue;
				samples.add(UPair.createU((int)dn1,(int)dn2));
			}
			this.fc_infos=DiffAltSplicProbCalculator.getCredibilityFC(alpha, beta, 0.05);
			
			// ntrials is the largest summed downsampled count over the scored fragments, or 0 if
			// none.
			ntrials=NumUtils.max(samples,up->up.getFirst()+up.getSecond(),0);
			// Each scored fragment contributes the log probability of dn1 successes in dn1+dn2
			// trials under this set's alpha and beta. An empty set gives 0.0.
			sum_logp=NumUtils.sum(samples,u->DiffAltSplicProbCalculator.logBetaBinomVal(u.getFirst().intValue()+u.getSecond().intValue(),alpha,beta,u.getFirst()),0.0);

		}
		/**
		 * dsi is accepted but not read; counts come from the two fragment maps.
		 */
		public RegionInfo(MultiIsoformRegionCount gc1,MultiIsoformRegionCount gc2,Set<RegionVector> frags,DownSampleInfo dsi,ObjectGetter.MapGetter<Integer,Double> downsampler)
		{
			this(rv->gc1.fragments.get(rv),rv->gc2.fragments.get(rv),frags,downsampler);
		}
		public RegionInfo(MultiIsoformRegionCount gc1,MultiIsoformRegionCount gc2,Set<RegionVector> frags,DownSampleInfo dsi,ObjectGetter.MapGetter<Integer,Double> downsampler,Set<RegionVector> prop_frags)
		{
			this(rv->gc1.fragments.get(rv),rv->gc2.fragments.get(rv),frags,downsampler,prop_frags);
		}
		

	}
	/**
	 * Patient id with its tumor and normal BAM files.
	 */
	static class TCGAPair 
	{
		String patient;
		File tumor_bam,normal_bam;
	}
	/**
	 * Drops the first three characters of a chromosome name, for example "chr1" becomes "1".
	 */
	static ObjectGetter.MapGetter<String,String> TCGA_chr_transformer=_s->_s.substring(3);
	/**
	 * Keeps the read name up to its first '/'; a name without '/' makes substring throw.
	 */
	static ObjectGetter.MapGetter<String,String> TCGA_readid_transformer=_s->_s.substring(0,_s.indexOf('/'));
	/**
	 * Counts one gene's reads from a BAM and returns the first region count produced, or what
	 * ObjectGetter.first gives when none was.
	 */
	static MultiIsoformRegionCount readTCGA(File bam,GTFAnnotation annot,RegionRVCacher grcv)
	{
		// Reads the gene's interval with a "chr" prefix on the chromosome and an end one past
		// g.end.
		Iterator<SAMRecord> it=BAMHandler.getReads(bam, "chr"+grcv.g.chr,grcv.g.start,grcv.g.end+1,true);
		Vector<MultiIsoformRegionCount> v=new Vector<>();
		GTFIsoformRegionGetter gannot=new GTFIsoformRegionGetter(annot);
		// Every finished region count is appended to v; intergenic callbacks are ignored.
		CountExtractor cex=new CountExtractor(gannot, 0, _gc->v.add(_gc), _ig->{});
		
		cex.setPairedEnd(true);
		cex.setPairedEndInfo(false,true);
		cex.setCountIntergenic(false);
		cex.setSilent(true);
		cex.setAutoUpdate(false);
		cex.setRegionVectorCacher(rv->grcv.getCached(rv));
		// Loads the overlapping regions before processing, since auto-update is off.
		cex.update(grcv.g.chr, grcv.overlapping.iterator());
		// the other overlapping genes are not reported
		ObjectGetter.apply(ObjectGetter.filter(grcv.overlapping, _g->!_g.id.equals(grcv.g.id)),_g->cex.addNoReport(_g.id));
		// process must follow the setup above; reset then clears the extractor state.
		cex.process(it, TCGA_chr_transformer,TCGA_readid_transformer);
		cex.reset();
		return ObjectGetter.first(v);
	}
	/**
	 * Sample read from one paired-end BAM, with "chr"-prefixed chromosome names and read ids cut
	 * at '/'.
	 */
	static class TCGASample extends Sample
	{
		public TCGASample(IsoformRegionGetter annot,File bamfile)
		{
			// The sample name is the file name before its last '.'; a name without a dot makes
			// substring throw.
			super(bamfile.getName().substring(0,bamfile.getName().lastIndexOf('.')),annot);
			this.bamfile=bamfile;
			chr_prefix="chr";
			chr_transformer=new Sample.ChrTransformer(chr_prefix,null,null);
			readid_transformer=DiffAltSplicProbCalculator.TCGA_readid_transformer;
			paired_end=true;
			pec.strand_specific=false;
			pec.first_read_on_sense=true;
			// open reader
			sfr = new SAMFileReader(bamfile,BAMHandler.getBAI(bamfile));
			// Silent validation lets malformed records be read without raising errors.
			sfr.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
		}
		File bamfile;
		int num_reads_read=0;
	}
	/**
	 * Compares two named samples from a sample table, gene by gene. It writes one TSV row per gene
	 * where two isoforms explain fragments, optionally for a single gene.
	 */
	public static void main2(String[] args) {
		Locale.setDefault(Locale.UK);
		
		SimpleOptionParser cmd=new SimpleOptionParser("sampletsv","basedir","sample1","sample2","org","gene","o","v");
		cmd.setFile("sampletsv");cmd.setDir("basedir");cmd.setDefault("org","human");cmd.setOptional("gene","basedir");cmd.setSwitches("v");
		if(!OptionParser.parseParams(args, true,false, true, cmd)) return;
		boolean verbose=cmd.isSet("v");
		Organism org=ConfigManager.getGenomicOrganism(cmd.getValue("org"));
		IsoformRegionGetter annot=new GTFIsoformRegionGetter(org.getAnnot());
		
		Vector<Sample> samples=Sample.readSamples(cmd.getFile("sampletsv"),cmd.getOptionalFile("basedir"),annot);
		HashMap<String, Sample> n2sample=ObjectGetter.buildReverseMap(samples,_s->_s.name);
		Sample s1=n2sample.get(cmd.getValue("sample1")),s2=n2sample.get(cmd.getValue("sample2"));
		if(s1==null)
		{
			System.err.printf("cannot find sample with name: %s got: %s\n", cmd.getValue("sample1"),n2sample.keySet());
			return;
		}
		if(s2==null)
		{
			System.err.printf("cannot find sample with name: %s got: %s\n", cmd.getValue("sample2"),n2sample.keySet());
			return;
		}
		PrintWriter pw=cmd.getWriter("o");
		writeHeader(pw);
		// A gene option restricts the run to that one region; otherwise every annotated region is
		// visited.
		Iterator<MultiIsoformRegion> git=cmd.isOptionSet("gene")?new SingleIterator<>(annot.getRegionById(cmd.getValue("gene"))):annot.getRegions(null, null,null);
		while(git.hasNext())
		{
			MultiIsoformRegion g=git.next();
			if(g.isoforms.size()<2) continue; // only one isoform
			RegionRVCacher grvc=RegionRVCacher.get(annot, g);
			DiffAltSplicProbCalculator dapc=new DiffAltSplicProbCalculator(s1.countOne(grvc),s2.countOne(grvc));

			// The constructor found fewer than two isoforms explaining fragments, so no test is
			// possible.
			if(dapc.t2==null) 
			{
				System.out.printf("%s no t2 found in %s,%s (%d prots)\n", g,s1,s2,g.coding.size());
				continue;
			}
			// Must precede writeRecord, which prints fields set here.
			double p=dapc.calcP();
			dapc.writeRecord(pw);
			pw.flush();
			if(verbose) System.out.printf("%s vs %s got\n%s\n", s1,s2,dapc);
		}
	}
	/**
	 * Prints the three logGamma terms of logBetaBinomValD. With size=x=1 they are logGamma(2),
	 * logGamma(2) and logGamma(1), each 0, so it prints 0.00000 three times.
	 */
	public static void main(String[] args) {
		double size=1;double x=1;
		System.out.printf("logGamma %2.5f %2.5f %2.5f\n",Gamma.logGamma(size+1.0),Gamma.logGamma(x+1.0),Gamma.logGamma(size-x+1.0));
	}
}
