/*
 * Loads per-gene replicate counts for several conditions, sums them into per-condition background
 * totals, and tests each gene's fold change between pairs of conditions. A constructor fills
 * gene2ds and TOTAL, which every later method reads. For each condition pair, calcFC runs gene
 * batches in parallel through FCRegionProbCalculator and gets two tests per gene: one for change
 * against the background and one for no change beyond a threshold. It then adjusts both sets of
 * p-values together and writes or plots the results. main reads the options and either scores
 * results against a set of true genes, exports expression matrices, or only computes.
 */
package genome.reads.readcount.foldchange;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.ThreadUtils;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.fdr.BenjaminiHochberg;
import lmu.utils.fdr.RocInfo;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.tuple.Tuple3;

import org.apache.commons.math3.distribution.NormalDistribution;

public class ProbFCCalculator {


	/**
	 * Condition to per-replicate background totals, indexed in the same replicate order as
	 * cond2reps.
	 */
	HashMap<String,Vector<Double>> TOTAL=new HashMap<>();
	/**
	 * Gene id to condition to per-replicate counts; the row whose id is TOTAL is never stored
	 * here.
	 */
	HashMap<String,HashMap<String,Vector<Double>>> gene2ds=new HashMap<>();
	HashMap<String,Vector<String>> cond2reps;
	HashMap<String, UPair<Double>> g2fcpval;
	/**
	 * Keyed by replicate-name pairs; values are log2 fold changes, since calcFC turns them into
	 * linear factors with 2^v.
	 */
	HashMap<UPair<String>,Double> expected_fcs=new HashMap<>();

	/**
	 * Stores both maps as given; every gene's condition keys must match those of TOTAL for calcFC
	 * to find their counts.
	 */
	public ProbFCCalculator(HashMap<String,HashMap<String,Vector<Double>>> gene2ds,HashMap<String,Vector<Double>> TOTAL) {
		this.gene2ds=gene2ds;
		this.TOTAL=TOTAL;
		// replicates named by condition and index, as no sample names are given
		this.cond2reps=ObjectGetter.buildMap(TOTAL.keySet(), _c->ObjectGetter.mapIndex(TOTAL.get(_c).size(), _i->_c+"."+_i));
	}
	/**
	 * Reads a tab-separated table with geneid and symbol columns plus one "<replicate>.ds" column
	 * per replicate. When cond2reps is null, each header ending in ".ds" becomes its own condition
	 * with a single replicate named from that header.
	 */
	public ProbFCCalculator(File f, HashMap<String,Vector<String>> cond2reps, File library_size_countfile) {
		this.cond2reps=cond2reps;
		FileUtils.HeaderedReader hr=FileUtils.getHeaderedReader("\t").add("geneid").add("symbol");
		if (cond2reps==null) {
			this.cond2reps=cond2reps=ObjectGetter.buildMap(ObjectGetter.filter_and_map(FileUtils.getHeaders(f), _s->_s.endsWith(".ds"), _s->StringUtils.substring(_s, -3)), _s->ObjectGetter.toVector(new String[]{_s}));
		}
		// The expected columns must be registered before init so that the reader can locate them
		// in the header.
		ObjectGetter.apply(cond2reps.values(),_v->ObjectGetter.apply(_v,_s->hr.add(_s+".ds")));
		Iterator<String> it=FileUtils.getLineIterator(f);
		// The first line is the header; every later line is one gene or the TOTAL row.
		hr.init(it.next());
		while(it.hasNext()) {
			hr.setRecord(it.next());
			String id=hr.getString("geneid");
			boolean total=id.equals("TOTAL");
			
			HashMap<String,Vector<Double>> c2v=new HashMap<>();
			for( Map.Entry<String,Vector<String>> e:cond2reps.entrySet()) {
				c2v.put(e.getKey(),ObjectGetter.map(e.getValue(),_s->hr.getDbl(_s+".ds")));
			}
			// the TOTAL row is recomputed from the gene rows below
			if (total) continue;
			gene2ds.put(id,c2v);
		}
		// Each replicate's total is the sum of that replicate's counts over all genes. For
		// example, two genes with counts 10 and 30 give 40. Every gene must carry every condition
		// for this lookup.
		for(String cond:cond2reps.keySet()) TOTAL.put(cond,ObjectGetter.mapIndex(cond2reps.get(cond).size(), _i->NumUtils.sum(gene2ds.values(),_m->_m.get(cond).get(_i))));

		// A library-size file replaces the summed totals with per-sample counts looked up by
		// replicate name.
		if (library_size_countfile!=null) {
			HashMap<String, Double> d=FoldChangeCalculator.getTotalCounts(library_size_countfile,cond2reps);
			// An effectively final copy is needed for the lambda, because the cond2reps parameter
			// is reassigned above.
			HashMap<String, Vector<String>> C2R=cond2reps;
			TOTAL=ObjectGetter.buildMap(cond2reps.keySet(), _s->ObjectGetter.map(C2R.get(_s), _n->d.get(_n)));
		}
	}

	public Vector<Double> getTotalData(String cond) {
		Vector<Double> reps=TOTAL.get(cond);
		if (reps==null) throw new FRuntimeException("unknown condition: %s got: %s",cond,TOTAL.keySet());
		return reps;
	}
	/**
	 * A gene that is unknown, or that lacks the condition, yields zeros, one per replicate.
	 * getTotalData runs first, so an unknown condition still throws.
	 */
	public Vector<Double> getGeneData(String gene,String cond) {
		Vector<Double> reps=getTotalData(cond);
		Vector<Double> rv=null;
		HashMap<String, Vector<Double>> gd=gene2ds.get(gene);
		if (gd!=null && null!=(rv=gd.get(cond))) return rv;
		return ObjectGetter.map(reps, _i->0.0);
	}
	/**
	 * Couples a test result with the FDR that correct_multiple_testing writes into it later.
	 */
	public static class FDRInfo {
		public FCRegionProbCalculator.DiffChangeInfo dic;
		public double fdr;
		public FDRInfo(FCRegionProbCalculator.DiffChangeInfo dic) {
			this.dic=dic;
		}
	}
	/**
	 * Runs the difference test on this gene's counts against the counts for the same id in another
	 * calculator, with fixed parameters 1.5 and 0.10. The id must exist in both maps.
	 */
	public FCRegionProbCalculator.DiffChangeInfo checkParent(ProbFCCalculator parent_map,UPair<String> condpair,String id,String parent_id) {
		HashMap<String,Vector<Double>> m=gene2ds.get(id);
		Vector<Double> c1=m.get(condpair.getFirst());
		Vector<Double> c2=m.get(condpair.getSecond());
		HashMap<String,Vector<Double>> pm=parent_map.gene2ds.get(id);
		Vector<Double> pc1=pm.get(condpair.getFirst());
		Vector<Double> pc2=pm.get(condpair.getSecond());
		return FCRegionProbCalculator.calcDiffChanges(UPair.createU(c1, c2), UPair.createU(pc1, pc2), 1.5, 0.10, false);
	}
	/**
	 * Flattens a (gene, change test, no-change test) triple after FDR adjustment into the values
	 * that are written out.
	 */
	public static class DiffResult {
		public String id;
		public double fdr,nodiff_fdr;
		public double fc;
		public double pval;
		public Vector<Double>quantiles;
		HashMap<UPair<Integer>,Tuple3<Double,Double,Double>> samplepair2fc=new HashMap<>();
		DiffResult(Tuple3<String,FDRInfo,FDRInfo> t) {
			this.pval=t.get1().dic.pval;
			// For each replicate index pair, keeps the first quantile, the fold change and the
			// last quantile.
			for( Map.Entry<UPair<Integer>,FCRegionProbCalculator.DiffChangeInfo> e:t.get1().dic.pair2dci.entrySet()) samplepair2fc.put(e.getKey(),Tuple3.create(e.getValue().quantiles.get(0),e.getValue().getDiffFC(),VectorUtils.get(e.getValue().quantiles, -1)));
			this.id=t.get0();
			this.fdr=t.get1().fdr;
			this.nodiff_fdr=t.get2().fdr;
			fc=t.get1().dic.getDiffFC();
			quantiles=t.get1().dic.quantiles;
		}
	}

	/**
	 * The header names fc, both FDRs, the quantiles and the per-pair fold changes; the p-value is
	 * not written.
	 */
	public static void write(Vector<ProbFCCalculator.DiffResult> v,File f) {
		PrintWriter pw=FileUtils.getWriter(f);
		pw.printf("id\tfc\tfdr\tnodiff_fdr\tquantiles\tpairfcs\n");
		write(v, pw);
		pw.close();
	}
	public static void write(Vector<ProbFCCalculator.DiffResult> v,PrintWriter pw) {
		for(DiffResult t:v) {
			// Per-pair triples are ordered by their middle value, which is the pair's fold change.
			Vector<Tuple3<Double,Double,Double>> tv=ObjectGetter.toSortedVector(t.samplepair2fc.values(),_t->_t.get1(),true);
			pw.printf("%s\t%2.3f\t%g\t%g\t%s\t%s\n",t.id,t.fc,t.fdr,t.nodiff_fdr,StringUtils.joinObjects(",", t.quantiles, "%2.4f"),StringUtils.joinObjects(",", tv, _t->String.format("%2.2f:%2.2f:%2.2f",_t.get0(),_t.get1(),_t.get2())));
		}		
	}
	/**
	 * Pools the change and no-change p-values of all genes into one Benjamini-Hochberg run, so 100
	 * genes adjust 200 p-values together. The adjusted values are written back into each FDRInfo
	 * before the DiffResults are built from them.
	 */
	public static Vector<ProbFCCalculator.DiffResult> correct_multiple_testing(Vector<Tuple3<String,FDRInfo,FDRInfo>> data) {
		Vector<FDRInfo> infos=new Vector<>();
		infos.addAll(ObjectGetter.map(data,_t->_t.get1()));
		infos.addAll(ObjectGetter.map(data,_t->_t.get2()));
		BenjaminiHochberg.adjust_pvalues(infos, _d->_d.dic.pval, _p->_p.getFirst().fdr=_p.getSecond());
		return ObjectGetter.map(data,_d->new DiffResult(_d));
	}
	/**
	 * For each condition pair, writes a directory holding gene annotations, sample labels and a
	 * gene-by-sample count matrix. Genes are in sorted order, and the first condition's replicates
	 * precede the second's.
	 */
	public void exportEB(File od,Vector<UPair<String>> condpairs) {
		Vector<String> genes=ObjectGetter.toSortedVector(gene2ds.keySet(),true);
		for(UPair<String> up:condpairs) {
			File cod=new File(od,String.format("%s.%s",up.getFirst(),up.getSecond()));
			cod.mkdirs();
			
			PrintWriter pw=FileUtils.getWriter(new File(cod,"f_data.txt"));
			ObjectGetter.apply(genes,_g->pw.printf("%s\t%s\n", _g,_g));
			pw.close();
			PrintWriter pw2=FileUtils.getWriter(new File(cod,"p_data.txt"));
			// Labels look like "A.rep1 0" and "A.rep2 0" for the first condition and "B.rep1 1"
			// for the second.
			ObjectGetter.applyIndex(getTotalData(up.getFirst()).size(),_i->pw2.printf("%s.rep%d\t0\n",up.getFirst(),_i+1));
			ObjectGetter.applyIndex(getTotalData(up.getSecond()).size(),_i->pw2.printf("%s.rep%d\t1\n",up.getSecond(),_i+1));
			pw2.close();
			
			PrintWriter pwe=FileUtils.getWriter(new File(cod,"exprs.txt"));
			for(String g:genes) {
				HashMap<String, Vector<Double>> m=gene2ds.get(g);
				Vector<Double> c1=m.get(up.getFirst());
				Vector<Double> c2=m.get(up.getSecond());
				if (c1==null || c2==null) throw new FRuntimeException("invalid condition pair requested: %s got conditions: %s",up,m.keySet());
				for(int j=0;j<2;j++) {
					Vector<Double> c=j==0?c1:c2;
					for(int i=0;i<c.size();i++) {
						// A tab goes before every value except the first on each row.
						if (j>0 || i>0) pwe.print("\t");
						pwe.printf("%2.5f",c.get(i));
					}
				}
				pwe.println();
			}
			pwe.close();
		}
	}
	/**
	 * Groups the samples of a condition pair by their shared id and turns each id into a
	 * (first-condition index, second-condition index) replicate pair. For example, an id shared by
	 * sample A_x at index 1 and B_y at index 0 gives (1,0). Returns null when no matching is given
	 * for this pair.
	 */
	Vector<UPair<Integer>> getMatchedCheckPairs(HashMap<UPair<String>, HashMap<String,String>> condpair2sample2matchedinfo, UPair<String> condpair) {
		if (condpair2sample2matchedinfo==null || condpair2sample2matchedinfo.get(condpair)==null) return null;
		Vector<UPair<Integer>> rv=new Vector<UPair<Integer>>();
		HashMap<String,HashSet<String>> id2samples=ObjectGetter.reverseMapMulti(condpair2sample2matchedinfo.get(condpair));
		for(String id:id2samples.keySet()) {
			HashSet<String> samples=id2samples.get(id);
			Vector<Integer> idxv1=ObjectGetter.map_and_filter(samples, _s->cond2reps.get(condpair.getFirst()).indexOf(_s), _i->_i>=0);
			Vector<Integer> idxv2=ObjectGetter.map_and_filter(samples, _s->cond2reps.get(condpair.getSecond()).indexOf(_s), _i->_i>=0);
			// More than one sample with the same id inside one condition is rejected.
			if (idxv1.size()>1 || idxv2.size()>1) throw new FRuntimeException("non-uniq sample 2 id matching for %s: %s",condpair.get(idxv1.size()>1),ObjectGetter.filter(samples, _s->cond2reps.get(condpair.get(idxv1.size()>1)).indexOf(_s)>=0));
			// An id found on only one side is reported and skipped.
			if (idxv1.size()==0 || idxv2.size()==0) {
				System.err.printf("%s cannot map samples by id: %s got hits: %s, %s\n",condpair,id,ObjectGetter.filter(samples, _s->cond2reps.get(condpair.get(true)).indexOf(_s)>=0),ObjectGetter.filter(samples, _s->cond2reps.get(condpair.get(false)).indexOf(_s)>=0));
			} else rv.add(UPair.createU(ObjectGetter.first(idxv1), ObjectGetter.first(idxv2)));
		}
		System.out.printf("matched samples to %s: %s\n",condpair,rv);
		return rv;
	}
	/**
	 * Tests every gene for each condition pair; when condpairs is null, all pairs of known
	 * conditions are used. Results are keyed by pair, and files and plots are written only when od
	 * is set.
	 */
	public HashMap<UPair<String>,Vector<DiffResult>> calcFC(Vector<UPair<String>> condpairs,double difffc,File od, int num_threads,boolean doplot,HashSet<String> debug_genes, HashMap<UPair<String>, HashMap<String,String>> condpair2sample2matchedinfo, Double DOWNSCALE_FACTOR) {
		
		double pval_threshold=Math.pow(10,-8);

		PlotCreator pc=!doplot?null:new PlotCreator();
		HashMap<UPair<String>,Vector<DiffResult>> rv=new HashMap<>();
		
		
		if (condpairs==null) condpairs=ObjectGetter.getPairs(ObjectGetter.toVector(cond2reps.keySet()), true);
		System.out.printf("condpairs: %s\n",condpairs);
		// Genes are split into batches of 50, which are the units of parallel work.
		Vector<Vector<String>> genesets=VectorUtils.pack(ObjectGetter.toVector(gene2ds.keySet()), 50);
		for(UPair<String> up:condpairs) {

			Vector<String> reps1=cond2reps.get(up.getFirst());
			Vector<String>reps2=cond2reps.get(up.getSecond());
			Vector<Double> t1=TOTAL.get(up.getFirst());
			Vector<Double>t2=TOTAL.get(up.getSecond());
			// Stays null when no expected fold changes were loaded. Otherwise it maps replicate
			// index pairs to linear factors; for example, a log2 value of 1 becomes 2.0. Pairs
			// without an entry are left out.
			HashMap<UPair<Integer>,Double> bgfcs=expected_fcs.size()==0?null:new HashMap<>();
			for(int i=0; i<reps1.size(); i++) for(int j=0;j<reps2.size(); j++) {
				Double v=expected_fcs.get(UPair.create(reps1.get(i), reps2.get(j)));
				if (v==null) continue;
				bgfcs.put(UPair.createU(i,j),Math.pow(2,v));
			}
			Vector<UPair<Integer>> tocheck=getMatchedCheckPairs(condpair2sample2matchedinfo, up);
			System.out.printf("%s tocheck: %s genesets: %s totals: %s, %s bgfcs: %s\n",up,tocheck,genesets.size(),t1,t2,bgfcs);
			Vector<Tuple3<String,FDRInfo,FDRInfo>> data=new Vector<>();
			int nproc=0;
			// Each batch collects its results locally and appends them under a lock on the shared
			// list.
			ThreadUtils.runLambdas(genesets,_gs->{
				Vector<Tuple3<String,FDRInfo,FDRInfo>> _data=new Vector<>();
				for(String id:_gs) {
					HashMap<String,Vector<Double>> m=gene2ds.get(id);
					Vector<Double> c1=m.get(up.getFirst());
					Vector<Double> c2=m.get(up.getSecond());
					if (c1==null || c2==null) throw new FRuntimeException("invalid condition pair requested: %s got conditions: %s",up,m.keySet());
					UPair<Vector<Double>> target_counts=UPair.createU(c1, c2);
					UPair<Vector<Double>> bg_counts=UPair.createU(t1,t2);
					// Any non-null debug set turns on output for every gene, not only for the
					// genes it lists.
					boolean verbose=(debug_genes!=null);
					if (verbose) {
						System.out.printf("%s (%s) check %s vs %s\n",id,debug_genes!=null && debug_genes.contains(id),target_counts,bg_counts);
						System.out.flush();
					}
					// The main test compares the gene's counts with the condition totals, using
					// the expected background fold changes and the matched replicate pairs.
					FDRInfo dci=new FDRInfo(FCRegionProbCalculator.calcDiffChangesToBg(target_counts,bg_counts,bgfcs,1.5,null,0.1,true,DOWNSCALE_FACTOR,tocheck,verbose));
					if (verbose) {
						// Prints the probability mass above and below zero of a normal
						// distribution with the estimated fold change as mean and sd as spread.
						NormalDistribution nd=new NormalDistribution(dci.dic.getDiffFC(),dci.dic.sd);
						System.out.printf("%s fc: %2.2f sd: %2.2f pval: %g (up: %g dn: %g)\n",up,dci.dic.getDiffFC(),dci.dic.sd,dci.dic.pval,nd.cumulativeProbability(0.00001, Double.POSITIVE_INFINITY),nd.cumulativeProbability(Double.NEGATIVE_INFINITY,-0.00001));
					}
					// The no-change test runs the comparison against +difffc and against -difffc
					// and keeps the result with the larger p-value. For example, with up 0.2 and
					// down 0.001, the up result is kept.
					FCRegionProbCalculator.DiffChangeInfo dci_up=FCRegionProbCalculator.calcDiffChangesToBg(target_counts,bg_counts,1.5,difffc,0.1,true, DOWNSCALE_FACTOR,false);
					FCRegionProbCalculator.DiffChangeInfo dci_dn=FCRegionProbCalculator.calcDiffChangesToBg(target_counts,bg_counts,1.5,-difffc,0.1,true, DOWNSCALE_FACTOR,false);
					FDRInfo dci_nodiff=new FDRInfo(dci_up.pval>dci_dn.pval?dci_up:dci_dn);
					_data.add(Tuple3.create(id, dci, dci_nodiff));
				}
				synchronized(data) {
					data.addAll(_data);
					// Progress is printed only when the running count is an exact multiple of
					// 1000.
					if (data.size()%1000==0)System.out.printf("%s evaluated %d/%d genes\n",up,data.size(),gene2ds.size());
				}
			}, num_threads, 500, true, -1, null);

			// FDR is adjusted separately for each condition pair.
			Vector<DiffResult> cdata=correct_multiple_testing(data);
			rv.put(up,cdata);
			if (od==null) continue;
			write(cdata,new File(od,String.format("%s.%s.fcinfos",up.getFirst(),up.getSecond())));
			// A gene counts as measurable when either its change FDR or its no-change FDR is at
			// most 0.05.
			Vector<Tuple3<String,FDRInfo,FDRInfo>> mes=ObjectGetter.filter(data,_t->Math.min(_t.get1().fdr,_t.get2().fdr)<=0.05);
			System.out.printf("%s got %d/%d measurable genes\n",up,mes.size(),data.size());
			if (doplot) {
				// Volcano plot of fold change against -log10 FDR, with a horizontal line at FDR
				// 0.05 and the x axis clipped to ±3.
				pc.scatter("", mes, _t->_t.get1().dic.getDiffFC(), _t->-NumUtils.logN(_t.get1().fdr, 10));
				pc.abline("", null,-NumUtils.logN(0.05, 10), null, null);
				pc.setLabels("log2(FC)", "-log10(fdr)", null);
				pc.setLimits(-3., 3., null, null);
				pc.setTitle("%s got %d/%d measurable genes\n",up, mes.size(), data.size());
				pc.writeImage(new File(od,String.format("%s_vs_%s.png",up.getFirst(),up.getSecond())));
			}
			
		}
		if (doplot) pc.destroy();
		return rv;
	}
	/**
	 * Each tab-separated line holds a condition name followed by its replicate names; line order
	 * is kept.
	 */
	public static Vector<Pair<String,Vector<String>>> readConditionMap(File f) {
		Vector<Pair<String,Vector<String>>> cond2replicates=new Vector<>();
		FileUtils.StringSplitter SP=FileUtils.getRecordSplitter("\t");
		for(String l:FileUtils.getLines(f)) {
			String sp[]=SP.split(l);
			cond2replicates.add(Pair.create(sp[0], StringUtils.slice(sp, 1)));
		}
		return cond2replicates;
	}
	public static HashMap<String,Vector<String>> readConditionMapAsMap(File f) {
		return ObjectGetter.buildMap(readConditionMap(f), _p->_p.getFirst(), _p->_p.getSecond());
	}

	/**
	 * Returns null when the file is absent, and callers then fall back to all pairs of conditions.
	 */
	public static Vector<UPair<String>> readCondPairs(File f) {
		if (f==null || !f.exists()) return null;
		FileUtils.StringSplitter SP=FileUtils.getRecordSplitter("\t");
		Vector<UPair<String>> condpairs=new Vector<>();
		for(String l:FileUtils.getLines(f)) {
			String sp[]=SP.split(l);
			condpairs.add(UPair.createU(sp[0], sp[1]));
		}
		return condpairs;
	}
	/**
	 * For each listed condition pair, maps the samples of both conditions that have an entry in
	 * the sample-to-id file onto their ids. Returns null unless both files are given.
	 */
	static HashMap<UPair<String>,HashMap<String,String>> readMatchedSamples(HashMap<String,Vector<String>> cond2sample, File matched_condpairs, File samplename2id) {
		if (matched_condpairs==null || samplename2id==null) return null;
		Vector<UPair<String>> condpairs=readCondPairs(matched_condpairs);
		HashMap<String,String> sample2cond=new HashMap<>();
		ObjectGetter.apply(cond2sample.entrySet(),_e->ObjectGetter.apply(_e.getValue(),_s->sample2cond.put(_s, _e.getKey())));
		HashMap<String,String> sample2id=FileUtils.readMap(samplename2id, "\t",0,1);
		HashMap<UPair<String>,HashMap<String,String>> rv=new HashMap<>();
		for(UPair<String> cp:condpairs) {
			HashMap<String,String> s2i=new HashMap<>();
			for (int i=0;i<2;i++) {
				for(String s:cond2sample.get(cp.get(i==0))) {
					String id=sample2id.get(s);
					if (id==null) continue;
					s2i.put(s, id);
				}
			}
			rv.put(cp, s2i);
		}
		return rv;
		
	}
	public static void main(String args[]) {
		SimpleOptionParser cmd=new SimpleOptionParser("tsv","condpairs","condmap","od","difffc","nthreads","plot","trues","libsizefile","exportEB","samplematchcondpairs","sample2id","expfcs");
		cmd.setDouble("difffc");
		cmd.setDefault("difffc", "1.0");
		cmd.setDir("od","exportEB");
		cmd.setFile("tsv","condpairs","condmap","trues","libsizefile","samplematchcondpairs","sample2id","expfcs");
		cmd.setOptional("od","trues","libsizefile","condpairs","exportEB","samplematchcondpairs","sample2id","expfcs");
		cmd.setDir("od");
		cmd.setInt("nthreads");
		cmd.setDefault("nthreads", "20");
		cmd.setSwitches("plot");
		if (!OptionParser.parseParams(args, true, false, true, true, cmd)) return;
		File od=cmd.getOptionalFile("od");
		HashMap<String,Vector<String>> condmap=ObjectGetter.buildMap(ProbFCCalculator.readConditionMap(cmd.getFile("condmap")),_p->_p.getFirst(), _p->_p.getSecond());
		Vector<UPair<String>> condpairs=readCondPairs(cmd.getFile("condpairs"));
		// Without a pair file, every pair of conditions from the condition map is tested.
		condpairs=condpairs!=null?condpairs:ObjectGetter.getPairs(ObjectGetter.toVector(condmap.keySet()),true);
		System.out.printf("read in condpairs: %s\n",condpairs);
		boolean doplot=cmd.isSet("plot");
		int nthreads=cmd.getInt("nthreads");
		double difffc=cmd.getDouble("difffc");
		ProbFCCalculator pfc=new ProbFCCalculator(cmd.getFile("tsv"),condmap,cmd.getOptionalFile("libsizefile"));
		if (cmd.isOptionSet("expfcs")) {
			FileUtils.Converter c=new FileUtils.Converter();
			// Each line gives two replicate names and a log2 fold change. The value is stored for
			// both orders, with the sign flipped for the reverse order.
			ObjectGetter.apply(FileUtils.getFieldSetIterator(cmd.getFile("expfcs"), "\t"),sp->{c.set(sp);pfc.expected_fcs.put(UPair.createU(c.toString(0),c.toString(1)), c.toDbl(2));pfc.expected_fcs.put(UPair.createU(c.toString(1), c.toString(0)),-c.toDbl(2)); });
			System.out.printf("read exp fcs: %s\n",pfc.expected_fcs);
		}
		HashMap<UPair<String>,HashMap<String,String>> matched_pairs=readMatchedSamples(condmap,cmd.getOptionalFile("samplematchcondpairs"),cmd.getOptionalFile("sample2id"));
		File simul=cmd.getOptionalFile("trues");
		// With a file of true genes, results are scored instead of only computed, and a downscale
		// factor of 0.01 is passed in place of null.
		if (simul!=null) {
			HashSet<String> trues=FileUtils.readSet(simul);
			HashMap<UPair<String>,Vector<DiffResult>> res=pfc.calcFC(condpairs, difffc,od,nthreads,doplot,null,matched_pairs,0.01);
			for(UPair<String> up:res.keySet()) {
				// Sorts results by p-value. The ROC scores each gene as 1 - pval against
				// membership in the true set, and the AUROC is printed as a percentage.
				Vector<ProbFCCalculator.DiffResult> v=NumUtils.sort(res.get(up),_dr->_dr.pval,false);
				RocInfo ri=new RocInfo();
				ri.calc_roc(ObjectGetter.map(v, _d->Pair.create(1-_d.pval, trues.contains(_d.id))), false);
				System.out.printf("%s AUROC: %2.2f\n",up,100.0*ri.getAUROC());
				Vector<DiffResult> fcd=ObjectGetter.filter(v,_d->_d.fdr<=0.05);
			}
		}
		else {
			// Export mode writes the matrices and skips the fold change computation.
			File eb=cmd.getOptionalFile("exportEB");
			if (eb!=null) pfc.exportEB(eb,condpairs);
			else
				pfc.calcFC(condpairs, difffc, od, nthreads, doplot,null,matched_pairs,null);
		}

	}
	
}
