/*
 * Holds differential-expression results grouped by unordered condition pair, writes them as
 * tab-separated tables, and builds diagnostic plots. cond2info lists the replicate comparisons
 * (DiffSrc) for each pair, and condpairinfos gives the matching CondPairInfo for pair-level
 * p-values. measured_objects defines the rows of every table and the points of every plot. The
 * thresholds pval and corr_pval decide significance and which objects are plotted. Both maps must
 * be filled for the same pairs before the writers run.
 */
package genome.reads.readcount.foldchange;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.BufferPrintWriter;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.IteratorUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.SingleIterator;
import lmu.utils.StringUtils;
import lmu.utils.UPair;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.tuple.Tuple3;

public class DiffExpInfos<A> {
	Logger log = LogConfig.getLogger();
	public double fdr;
	public double pval;
	public double corr_pval;
	/**
	 * writeTable looks up condpairinfos for every key taken from this map, so each key here needs
	 * an entry there.
	 */
	public HashMap<UPair<String>,Vector<DiffSrc<A>> > cond2info = new HashMap<UPair<String>,Vector<DiffSrc<A>>>();
	public HashMap<UPair<String>,CondPairInfo<A>> condpairinfos = new HashMap<UPair<String>,CondPairInfo<A>>();
	public HashSet<A> measured_objects = new HashSet<A>();
	public Vector<DiffSrc<A>> sources;
	/**
	 * When false, the pair p-value becomes 10^0 = 1 and getLogP is not consulted.
	 */
	boolean calc_dirichlet_pval = true;
	/**
	 * Wraps the replicates as one group so getReplicateDiffFcs plots only this group.
	 */
	public BufferedImage getReplicateDiffFcsSingleCondition(Collection<DiffSrc<A>> replicates) {
		Vector<Vector<DiffSrc<A>>> c = new Vector<Vector<DiffSrc<A>>>();
		c.add(ObjectGetter.toVector(replicates));
		return getReplicateDiffFcs(c);
	}
	/**
	 * One file per pair, named first.second.tsv; passing a non-null pair makes writeTable prefix
	 * every column with the pair.
	 */
	public void writeCondPairTables(final File outdir,final Vector<String> headers,final Vector<ObjectGetter.MapGetter<A,String>> header2info) {
		for (UPair<String> cp : cond2info.keySet()) {
			File outfile= new File(outdir,String.format("%s.%s.tsv",cp.getFirst(),cp.getSecond()));
			writeTable(outfile,headers,header2info,cp);
		}
	}
	public void writeCondPairFuzzyFCTables(final File outdir,final Vector<String> headers,final Vector<ObjectGetter.MapGetter<A,String>> header2info, final Vector<UPair<Double>> regions) {
		for (UPair<String> cp : cond2info.keySet()) {
			File outfile= new File(outdir,String.format("%s.%s.fuzzytsv",cp.getFirst(),cp.getSecond()));
			writeFuzzyFCTable(outfile,headers,header2info,cp,regions);
		}
	}
	/**
	 * condpair must be non-null, because its comparison list is iterated directly. For each
	 * object, region probabilities are summed over all comparisons that measured it, then divided
	 * by their total. Example: two comparisons giving [0.2, 0.6] and [0.4, 0.2] sum to [0.6, 0.8],
	 * total 1.4, printed as 0.4286 and 0.5714. A total of 0 yields NaN.
	 */
	public void writeFuzzyFCTable(final File out,final Vector<String> headers, final Vector<ObjectGetter.MapGetter<A,String>> header2info,final UPair<String> condpair, final Vector<UPair<Double>> regions) {
		PrintWriter pw = FileUtils.getWriter(out);
		pw.print(StringUtils.join("\t",headers));
		Vector<UPair<String>> selected_condpairs = condpair==null?ObjectGetter.toVector(cond2info.keySet()):ObjectGetter.toVector(condpair);
		boolean use_prefix = condpair!=null;
		// Adds one fuzzyregion_ column per entry of regions after the caller's headers.
		pw.printf("\t%s",StringUtils.joinObjects("\t",IteratorUtils.rangev(regions), _i->"fuzzyregion_" + _i));
		pw.println();
		Vector<DiffSrc<A>> srcs = cond2info.get(condpair);
		for (DiffSrc<A> s : srcs) {
			System.out.printf("diffsrc: %s\n",s);
		}
	    for (A me : measured_objects) {
	    	pw.print(StringUtils.joinObjects("\t",ObjectGetter.map(header2info,h2i-> h2i.get(me))));
	    	CondPairInfo cpi = condpairinfos.get(condpair);
	    	double cppval = Math.pow(10, calc_dirichlet_pval?cpi.getLogP(me):0);
	    	double[] probvalues = new double[regions.size()];
	    	for (DiffSrc<A> s : srcs) {
	    		DiffObject<A> dg = s.measured.get(me);
	    		if (dg==null) continue;
	    		FCRegionProbCalculator frpc = new FCRegionProbCalculator(s.exp_logfc,dg.c1,dg.c2);
	    		for (int i=0;i<regions.size();++i) {
	    			probvalues[i]+=frpc.getRegionProbability(regions.get(i));
	    		}
	    	}
	    	double sum = NumUtils.sum(probvalues);
	    	Vector<Double> normed = ObjectGetter.map(probvalues,_v->_v/sum);
	    	// Any NaN triggers a second pass that passes true to getRegionProbability for
	    	// diagnostics. normed is already fixed, so the printed row is the one computed above.
	    	if (ObjectGetter.filteredSize(normed,_v->Double.isNaN(_v))>0) {
	    		System.out.printf("GOT NANS for input:\n");
				for (DiffSrc<A> s : srcs) {
	    			DiffObject<A> dg = s.measured.get(me);
	    			if (dg==null) continue;
		    		FCRegionProbCalculator frpc = new FCRegionProbCalculator(s.exp_logfc,dg.c1,dg.c2);
		    		for (int i=0;i<regions.size();++i) {
		    			probvalues[i]+=frpc.getRegionProbability(regions.get(i),true);
		    		}
				}
	    	}
	    	for (int i=0;i<normed.size();++i) {
	    		pw.printf("\t%2.4f",normed.get(i));
	    	}
	    	pw.println();
	    }
		pw.close();
	}

	/**
	 * Writes the same first.second.tsv files through writeTable as writeCondPairTables.
	 */
	public void writeCondPairFuzzyTables(final File outdir,final Vector<String> headers,final Vector<ObjectGetter.MapGetter<A,String>> header2info) {
		for (UPair<String> cp : cond2info.keySet()) {
			File outfile= new File(outdir,String.format("%s.%s.tsv",cp.getFirst(),cp.getSecond()));
			writeTable(outfile,headers,header2info,cp);
		}
	}
	/**
	 * Returns null if any comparison lacks the object. The result is not significant if any
	 * adjusted p-value exceeds pval or the interval spans zero. Example: lower -0.2, upper 0.5
	 * give a product of -0.1 < 0. The mean is the plain average of corr_logfc. An empty comparison
	 * list gives 0/0 = NaN with valid still true.
	 */
	public Pair<Double, Boolean> getMeanFcAndSignif(UPair<String> cp, A me) {
		boolean valid=true;
		double mean_fc=0;
		int nreps=0;
    	for (DiffSrc<A> s : cond2info.get(cp)) {
    		DiffObject<A> dg = s.measured.get(me);
    		if (dg==null) return null;
    		if (dg.adjusted_pval>pval || dg.corr_lower*dg.corr_upper<0) valid=false;
    		mean_fc+=dg.corr_logfc;
    		nreps+=1;
    	}
    	return Pair.create(mean_fc/nreps,valid);
	}
	/**
	 * True only if every comparison measured the object with nodiff_adjpval ≤ pval. An empty list
	 * returns true.
	 */
	public boolean isConsistentNoDiff(UPair<String> cp, A me) {
    	for (DiffSrc<A> s : cond2info.get(cp)) {
    		DiffObject<A> dg = s.measured.get(me);
    		if (dg==null) return false;
    		if (dg.nodiff_adjpval>pval) return false;
    	}
    	return true;
	}
	/**
	 * A null condpair writes all pairs without column prefixes; otherwise only that pair, with
	 * prefixes. Each pair gets five summary columns followed by seven columns per comparison, in
	 * the same order in the header and the rows.
	 */
	public void writeTable(final File out,final Vector<String> headers, final Vector<ObjectGetter.MapGetter<A,String>> header2info,final UPair<String> condpair) {
		PrintWriter pw = FileUtils.getWriter(out);
		pw.print(StringUtils.join("\t",headers));
		Vector<UPair<String>> selected_condpairs = condpair==null?ObjectGetter.toVector(cond2info.keySet()):ObjectGetter.toVector(condpair);
		boolean use_prefix = condpair!=null;

		for (UPair<String> cp : selected_condpairs) {
			String conpref = use_prefix ? String.format("%s.%s.",cp.getFirst(),cp.getSecond()):""; 
			pw.printf("\t%sdiffreg_pval\t%sadj_pval\t%ssignif\t%snodiffsignif\t%smeanfc",conpref,conpref,conpref,conpref,conpref);
			Vector<DiffSrc<A>> sv = cond2info.get(cp);
			for (DiffSrc<A> s : sv) {
				String prefix = use_prefix ? String.format("%s.%s_vs_%s.%s.",s.cond1,s.repl1,s.cond2,s.repl2):""; 
				pw.printf("\t%spval\t%sadjpval\t%snonsig.pval\t%snonsig.adjpval\t%sfc\t%sfc_lower\t%sfc_upper",prefix,prefix,prefix,prefix,prefix,prefix,prefix);
			}
		}
		pw.println();
	    for (A me : measured_objects) {
	    	pw.print(StringUtils.joinObjects("\t",ObjectGetter.map(header2info,h2i-> h2i.get(me))));
	    	for (UPair<String> cp : selected_condpairs) {
				CondPairInfo cpi = condpairinfos.get(cp);
	    		double cppval = Math.pow(10, calc_dirichlet_pval?cpi.getLogP(me):0);
	    		// Scales the pair p-value by pval / corr_pval. Example: 0.001 * 0.05 / 0.01 =
	    		// 0.005. With the default corr_pval of 1 this is cppval*pval, and a corr_pval of 0
	    		// gives 1.
	    		double corrvalue = cpi.corr_pval==0?1:cppval*pval/cpi.corr_pval;
				final Double adjp2 = cpi.getAdjP(me);
				// An adjusted value set through setAdjPvals replaces the scaled one.
				if (adjp2!=null) corrvalue = adjp2;
		    	// Per-comparison columns are buffered so they are printed after the five summary
		    	// columns, which are only known later.
		    	BufferPrintWriter bpw = new BufferPrintWriter();
		    	for (DiffSrc<A> s : cond2info.get(cp)) {
		    		DiffObject<A> dg = s.measured.get(me);
		    		// Seven NA cells keep the column count aligned with the header.
		    		if (dg==null) { bpw.printf("\tNA\tNA\tNA\tNA\tNA\tNA\tNA"); continue; }
		    		bpw.printf("\t%g\t%g\t%g\t%g\t%2.3f\t%2.3f\t%2.3f",dg.pval,dg.adjusted_pval,dg.nodiff_pval,dg.nodiff_adjpval,dg.corr_logfc,dg.corr_lower,dg.corr_upper);
		    	}
		    	pw.printf("\t%g\t%g",cppval,corrvalue);
		    	Pair<Double, Boolean> info = getMeanFcAndSignif(cp,me);
		    	pw.printf("\t%s\t%s\t%2.4f%s",info!=null&&info.getSecond()?"yes":"no",isConsistentNoDiff(cp,me)?"yes":"no",info==null?Double.NaN:info.getFirst(),bpw.getBuffer());
	    	}
	    	pw.println();
	    }
		pw.close();
	}
	/**
	 * Uses pairs with at least two comparisons and objects whose largest raw p-value is ≤
	 * corr_pval. x is the spread |min − max| of corr_logfc across replicates, and y is the pair's
	 * log p-value.
	 */
	public BufferedImage getReplicateDiffFC2Pval() {
		Vector<Tuple3<Double,Double,Double>> data = new Vector<Tuple3<Double,Double,Double>>();
		for (CondPairInfo cpi : condpairinfos.values()) {
			Vector<DiffSrc<A>> diffsrc = cond2info.get(UPair.createU(cpi.cond1, cpi.cond2));
	    	if (diffsrc.size()<2) continue;
	    	for (A me : measured_objects) {
	    		Vector<DiffObject<A>> v = ObjectGetter.filter(ObjectGetter.map(diffsrc,_s->_s.measured.get(me)),_g->_g!=null);
	    		if (v.size()==0 || v.get(0)==null) continue;
	    		double minfc = NumUtils.min(v,dg->dg.corr_logfc);
	    		double maxfc = NumUtils.max(v,dg->dg.corr_logfc);
	    		double worstpval = NumUtils.max(v,dg->dg.pval);
	    		if (worstpval>corr_pval) continue;
	    		// This local shadows the pval threshold field.
	    		double pval = cpi.getLogP(me);
	    		data.add(Tuple3.create(pval,minfc,maxfc));
	    	}
		}
    	PlotCreator pc = new PlotCreator();
    	pc.setTitle("fc differences vs p-vals");
    	pc.scatter("dummy", data,t->Math.abs(t.get1()-t.get2()),t->t.get0());
    	pc.setLabels("max repl. fc-diff", "logp(betaprime)", null);
    	return pc.getImage();
	}
	/**
	 * A null argument means all condition pairs; groups with fewer than two comparisons are
	 * skipped. Six reverse cumulative histograms of max − min fold change are drawn, each keeping
	 * objects whose worst p-value is strictly below 10^-exp. Example: exp = 2 keeps worst p <
	 * 0.01.
	 */
	public BufferedImage getReplicateDiffFcs(Collection<Vector<DiffSrc<A>>> cond2replicates) {
		if (cond2replicates==null) cond2replicates=cond2info.values();
    	PlotCreator pc = new PlotCreator();
		pc.setTitle("fc differences within replicates");
		Vector<Tuple3<Double,Double,Double>> data = new Vector<Tuple3<Double,Double,Double>>();
		for (Collection<DiffSrc<A>> c : cond2replicates) {
	    	if (c.size()<2) continue;
	    	for (A me : measured_objects) {
	    		Vector<DiffObject<A>> v = ObjectGetter.filter(ObjectGetter.map(c,_s->_s.measured.get(me)),_g->_g!=null);
	    		if (v.size()==0 || v.get(0)==null) continue;
	    		double minfc = NumUtils.min(v,dg->dg.corr_logfc);
	    		double maxfc = NumUtils.max(v,dg->dg.corr_logfc);
	    		double worstpval = NumUtils.max(v,dg->dg.pval);
	    		data.add(Tuple3.create(worstpval,minfc,maxfc));
	    	}
		}
		for (int exp=0;exp<6;++exp) {
			double filter=Math.pow(10, -exp);
			Vector<Tuple3<Double,Double,Double>> sig = ObjectGetter.filter(data,_t->_t.get0()<filter);
			pc.rev_cumhist(String.format("fc differences pval <= %s",filter), sig,_t->_t.get2()-_t.get1());
		}
    	pc.setLabels("diff fc", "freq.", "bottomright");
    	return pc.getImage();
	}
	public BufferedImage getVulcano(Collection<DiffSrc<A>> srcs) {
		return getVulcano(srcs.iterator());
	}
	/**
	 * For every pair of comparisons i < j within a condition pair, it shows one window. The window
	 * scatters corr_logfc against corr_logfc for objects that both measured with raw p ≤
	 * corr_pval.
	 */
	public void showFCScatter() {
		PlotCreator pc = new PlotCreator();
		for (CondPairInfo cpi : condpairinfos.values()) {
			Vector<DiffSrc<A>> diffsrc = cond2info.get(UPair.createU(cpi.cond1, cpi.cond2));
	    	if (diffsrc.size()<2) continue;
	    	for (int i=0;i<diffsrc.size();++i) {
	    		for (int j=i+1;j<diffsrc.size();++j) {
	    			DiffSrc<A> s1 = diffsrc.get(i);
	    			DiffSrc<A> s2 = diffsrc.get(j);
	    			Vector<UPair<Double>> data = new Vector<UPair<Double>>();
	    			for (A me : measured_objects) {
	    				DiffObject<A> dg1 = s1.measured.get(me);
	    				DiffObject<A> dg2 = s2.measured.get(me);
	    				if (dg1==null || dg2==null) continue;
	    				if (dg1.pval>corr_pval || dg2.pval>corr_pval) continue;
	    				data.add(UPair.createU(dg1.corr_logfc, dg2.corr_logfc));
	    			}
	    			pc.setTitle("fc vs fc " + s1 + " vs " + s2);
	    			pc.scatter("dummy", data, _p->_p.getFirst(), _p->_p.getSecond());
	    			pc.setLabels("" + s1, "" + s2, null);
	    			ImageUtils.showImage("fc vs fc", pc.getImage());
	    		}
	    	}
		}
	}
	
	/**
	 * Pools every DiffObject from all sources. Points use corr_logfc on x and the pval field as
	 * stored on y.
	 */
	public BufferedImage getVulcano(Iterator<DiffSrc<A>> srcs) {
		PlotCreator pc = new PlotCreator();
		Vector<DiffObject<A>> diffgenes = new Vector<DiffObject<A>>();
		ObjectGetter.apply(srcs,diff->diffgenes.addAll(diff.measured.values()));
		log.info("got %d diff genes",diffgenes.size());
    	pc.setTitle("vulcano plot");
    	pc.scatter("vulcano",diffgenes, _p->_p.corr_logfc, _p->_p.pval);
    	pc.setLabels("fc", "-log10(pval)", null);
    	return pc.getImage();
	}
	public BufferedImage getVulcano(DiffSrc src) {
		return getVulcano(new SingleIterator<DiffSrc<A>>(src));
	}
	

}
