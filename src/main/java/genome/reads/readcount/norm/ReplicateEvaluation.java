/*
 * Evaluates how well replicate samples of each condition agree, and greedily removes the samples
 * whose exclusion most improves that agreement. The constructor builds a PairCompareInfo for every
 * sample pair in parallel and scores each pair by one SD value. For each condition it measures, as
 * AUPRC, how well that score separates same-condition pairs from other pairs. For each minimum
 * replicate count, from the largest condition size down to the requested minimum, it masks one
 * sample at a time and stores each step and the final masked set. The print, plot and HTML methods
 * only read these stored results, so they must run after construction.
 */
package genome.reads.readcount.norm;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.function.BiFunction;
import java.util.function.Function;

import lmu.utils.BufferPrintWriter;
import lmu.utils.ImageUtils;
import lmu.utils.IteratorUtils;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.StringUtils;
import lmu.utils.ThreadUtils;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.fdr.PerformanceResult;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.tuple.Tuple3;

public class ReplicateEvaluation {
	/**
	 * Score of a pair: the SD field of the second fcquants entry. Every sort and performance
	 * measure in this class uses this one value.
	 */
	static Function<PairCompareInfo,Double> vget=p->p.fcquants.get(1).getSecond().SD;
	/**
	 * Builds a "samecond" PerformanceResult that ranks pairs by that score and takes
	 * same-condition pairs as positives. It also passes a predicate that is true below an SD of
	 * 0.6.
	 */
	static 	BiFunction<Vector<PairCompareInfo>,Boolean,PerformanceResult> p2r_verb=(vpci,verbose)->new PerformanceResult("samecond",vpci, p->vget.apply(p) ,p->p.isSameCond(),false,p->vget.apply(p)<0.6,null,verbose);
	/**
	 * Same as p2r_verb, with verbose output off.
	 */
	static 	Function<Vector<PairCompareInfo>,PerformanceResult> p2r=vpci->p2r_verb.apply(vpci,false);
	
	/**
	 * Maps each condition name to the set of its samples; it is filled once from all samples and
	 * is never reduced by masking.
	 */
	HashMap<String,HashSet<Info>> c2info=new HashMap<>();
	Vector<String> condv;
	Vector<PairCompareInfo> allpairs=new Vector<>();
	/**
	 * Maps each sample to every pair it is part of; after construction each list is sorted by
	 * score.
	 */
	HashMap<Info, Vector<PairCompareInfo>> test=new HashMap<>();
	SampleInfos data;
	String suff;
	Vector<Pair<String,PerformanceResult>> cond2initperf=null;
	/**
	 * Per minimum replicate count, the removal steps in order: the removed sample, the mean AUPRC
	 * of its candidate test, and per-condition performance after removal.
	 */
	HashMap<Integer,Vector<Tuple3<Info, Double, Vector<Pair<String,PerformanceResult>>>>> sampleremovesteps=new HashMap<>();
	/**
	 * Per minimum replicate count, the full set of samples masked once no condition may lose
	 * another sample.
	 */
	HashMap<Integer,HashSet<Info>> minrep2removed=new HashMap<>();
	
	public ReplicateEvaluation(SampleInfos data, String suff,int minreplicates_per_cond,int nthreads) {
		this.data=data;
		this.suff=suff;
		ObjectGetter.apply(data.sampleinfos, s->MapBuilder.update(c2info, s.condition, s));
		condv=ObjectGetter.toSortedVector(c2info.keySet(), true);
		// Pairs go to worker threads in batches of five. The lock on test guards both allpairs and
		// test, because the workers share both.
		ThreadUtils.runLambdas(
				VectorUtils.pack(ObjectGetter.getPairs(data.sampleinfos, true),5)
				, pairs->{
					Vector<PairCompareInfo> v=ObjectGetter.map(pairs,up->new PairCompareInfo(data,suff,up.getFirst(),up.getSecond()));
					synchronized(test) {
						allpairs.addAll(v);
						ObjectGetter.apply(v, pci->{
							MapBuilder.updateV(test, pci.i1, pci);
							MapBuilder.updateV(test, pci.i2, pci);
						});
					}
					}
				,nthreads,100,true,-1,null);
		// The order of allpairs depends on thread timing, so it is sorted here before any use.
		NumUtils.sort(allpairs,p->vget.apply(p), false);
		// Sorts each sample's pair list by score, in the same way as allpairs.
		ObjectGetter.apply(data.sampleinfos, info->{
			Vector previous=test.put(info, NumUtils.sort(test.get(info),p->vget.apply(p), false));
		});
		
		// Performance for one condition uses only pairs with at least one sample of that
		// condition, sorted by score.
		BiFunction<Vector<PairCompareInfo>,String,PerformanceResult> calcandcond2avgroc=(vecs,c)->{
			Vector<PairCompareInfo> f=ObjectGetter.filter(vecs, p->p.i1.condition.equals(c)||p.i2.condition.equals(c));
			NumUtils.sort(f, p->vget.apply(p), false);
			return p2r.apply(f);
		};
		// Computes per-condition performance over a list of pairs, ordered by AUPRC.
		Function<Vector<PairCompareInfo>,Vector<Pair<String,PerformanceResult>>> getallperf=list->NumUtils.sort(
				ObjectGetter.map(condv,c->Pair.create(c,calcandcond2avgroc.apply(list, c))),
				p->p.getSecond().AUPRC,false);
		this.cond2initperf=getallperf.apply(allpairs);
		
		int maxrep=NumUtils.max(c2info.values(),set->set.size());
		// Each value of mr starts with an empty mask, so the results for different minimums do not
		// depend on each other.
		for(int mr=maxrep;mr>=minreplicates_per_cond;mr--) {
			final int minreplicates=mr;
		final HashSet<Info> masked=new HashSet<>();
			while(true) {
				Vector<Pair<Info,Double>> candidates=new Vector<>();
				HashMap<String,HashSet<Info>> tmp_c2info=new HashMap<>();
				ObjectGetter.apply(ObjectGetter.filter(data.sampleinfos, info->!masked.contains(info)), s->MapBuilder.update(tmp_c2info, s.condition, s));
				// A condition is eligible while it keeps more samples than min(minreplicates, its
				// original size). Example with minreplicates 3: a condition of 4 has 4 > 3 and may
				// lose one sample, after which 3 > 3 fails. A condition of 2 has 2 > min(3,2)=2
				// false and is never reduced.
				for(HashSet<Info> group:ObjectGetter.filter_and_map(condv,c->tmp_c2info.get(c).size()>Math.min(minreplicates,c2info.get(c).size())
					,c->tmp_c2info.get(c)
						)) {
					for(Info i:group) {
						// Tries removing one more sample on top of the current mask. The result is
						// scored as the mean AUPRC over all conditions, computed from the pairs
						// left.
						HashSet<Info> testmask=new HashSet<>();
						testmask.addAll(masked);
						testmask.add(i);
						Vector<PairCompareInfo> testlist=ObjectGetter.filter(allpairs, p->!testmask.contains(p.i1)&&!testmask.contains(p.i2));
						candidates.add(Pair.create(i,NumUtils.mean(
								ObjectGetter.map(condv,c->calcandcond2avgroc.apply(testlist, c).AUPRC))));
					}
				}
				if(0==candidates.size()) {//no more candidates for removal with this minimal #
					minrep2removed.put(minreplicates, masked);
					break;
				}
				// Picks the candidate that sorts first by mean AUPRC. Only this one is masked in
				// each round, so each round removes exactly one sample.
				NumUtils.sort(candidates,c->c.getSecond(),true);
				Info selected=candidates.get(0).getFirst();
				masked.add(selected);
				HashSet<Info> testmask=new HashSet<>();
				// selected is already in masked, so adding it again leaves the set unchanged.
				testmask.addAll(masked);testmask.add(selected);
				Vector<PairCompareInfo> filtered=ObjectGetter.filter(allpairs, p->!testmask.contains(p.i1)&&!testmask.contains(p.i2));
				// Records the step with the per-condition performance after the removal;
				// getSolutionPlot later reads this from the last step.
				MapBuilder.updateV(sampleremovesteps, minreplicates, Tuple3.create(selected, candidates.get(0).getSecond(), getallperf.apply(filtered)));
			}
		}
	}
	void printAllSolutions() {
		for(int minrep:ObjectGetter.toSortedVector(minrep2removed.keySet(), false)) {
			printSolution(minrep);
		}
	}
	/**
	 * Returns, rather than prints, one line with the mean AUPRC and each condition's AUPRC.
	 */
	String printPerformance(Vector<Pair<String, PerformanceResult>> res) {
		BufferPrintWriter bpw=new BufferPrintWriter();
		bpw.printf("avg AUPR: %.2f per cond: %s\n", NumUtils.mean(res, p->p.getSecond().AUPRC), 
				StringUtils.joinObjects(",", res,p->String.format("%s: %.2f", p.getFirst(),p.getSecond().AUPRC)));
		return bpw.getBuffer();
	}
	/**
	 * Builds one box plot per condition and concatenates them. Conditions are ordered by AUPRC
	 * after the last removal step, or by initial performance when nothing was removed.
	 * minreplicates must be a key of minrep2removed.
	 */
	public BufferedImage getSolutionPlot(int minreplicates,PlotCreator pc) {
		int maxcond2show=3;
		HashSet<Info> masked=minrep2removed.get(minreplicates);
		Vector<Pair<String,PerformanceResult>> condinfos=sampleremovesteps.get(minreplicates)==null?cond2initperf:sampleremovesteps.get(minreplicates).get(sampleremovesteps.get(minreplicates).size()-1).get2();
		Vector<String> condlist=ObjectGetter.map(NumUtils.sort(condinfos,p->p.getSecond().AUPRC,false),p->p.getFirst());
		HashMap<String, PerformanceResult> perfinfos=ObjectGetter.buildMap(condinfos, p->p.getFirst(), p->p.getSecond());
		Vector<BufferedImage> condimages=new Vector<>();
		for(String cond:condlist) {
			Vector<PairCompareInfo> f=NumUtils.sort(ObjectGetter.filter(allpairs, p->!masked.contains(p.i1)&&(!masked.contains(p.i2)) 
					&&(p.i1.condition.equals(cond)||p.i2.condition.equals(cond))),pci->vget.apply(pci), false);
			HashSet<String> conds=ObjectGetter.toSet(cond);
			Vector<String> selconds=ObjectGetter.toVector(cond);
			Vector<String> removedconds=new Vector<>();
			// Walks the condition's pairs in score order and collects the other conditions met
			// first. Every pair contains cond, so each pair adds at most one new condition and
			// selconds never exceeds maxcond2show.
			for(PairCompareInfo pci:f) {
				for(String c:ObjectGetter.toVector(pci.i1.condition,pci.i2.condition)) {
					if(conds.contains(c)) continue;
					conds.add(c);
					selconds.add(c);
				}
				if(selconds.size()>=maxcond2show) break;
			}
			
			PlotCreator.BoxPlotBuilder bpb=pc.buildBoxPlot();
			for(int i=0;i<selconds.size();i++) {
				// Index 0 is cond itself, so the first box holds the same-condition pairs and each
				// further box holds the pairs between cond and one other condition. Sorting the
				// UPair makes the key match whichever order the pair stores.
				UPair<String> condpair=UPair.createUSorted( selconds.get(0),selconds.get(i));
				Vector<Double> vals=ObjectGetter.filter_and_map(f,pci->pci.condpair.equals(condpair), pci->vget.apply(pci));
				bpb.addBox(selconds.get(i),NumUtils.getNumInfo(vals).quantiles);
			}
			pc.setXticsScale(0.65);
			pc.setTitle(String.format("%s AUPR: %.2f",cond,perfinfos.get(cond).AUPRC));
			pc.setLabels("", "SDx", null);
			condimages.add(bpb.plot());
			
			
		}
		return ImageUtils.concat(condimages);
	}
	
	/**
	 * For each minimum replicate count, writes the removal list and a PNG saved in od as
	 * prefix_minrep_res.png. The img tag uses only the file name, so the page must sit in od for
	 * the image to show.
	 */
	public void writeHtml(File od,String prefix,PrintWriter pw,PlotCreator pc) {
		pw.printf("<h2>%s on suffix: %s</h2>\n",this.data.description,this.suff);
		for(int minrep:ObjectGetter.toSortedVector(minrep2removed.keySet(), false)) {
			pw.printf("<h3>%s suffix: %s after removing all worst replicates so that at least %d (or as many as were created) remain:</h3>\n",this.data.description, this.suff, minrep);
			final HashSet<Info> masked=minrep2removed.get(minrep);
			if(null!=this.sampleremovesteps.get(minrep)) {
				pw.printf("removed samples:<ol> %s</ol><br>\n",
						StringUtils.joinObjects("\n", this.sampleremovesteps.get(minrep), t->String.format("<li>%s cond: %s avg AUPR after remove: %.2f</li>", t.get0().sample,t.get0().condition,t.get1()))
						);
			}
			File of=new File(od,prefix+"_"+minrep+"_res.png");
			ImageUtils.saveImage(getSolutionPlot(minrep, pc),of);
			pw.printf("<img src='%s'>\n",of.getName());
			pw.flush();
		}
	}
	
	/**
	 * Prints to standard output the initial and per-step performance, then, for each condition,
	 * the pair rankings of its kept samples.
	 */
	public void printSolution(int minreplicates) {
		HashSet<Info> masked=minrep2removed.get(minreplicates);
		System.out.printf("results on %s suffix: %s for having at least %d replicates (if there are enough) per condition:\n",this.data.description,this.suff,minreplicates);
		System.out.printf("avg: initial performance: %s\n",
				printPerformance(cond2initperf)
				);
		if(null!=sampleremovesteps.get(minreplicates)) {
			System.out.printf("REMOVE steps: \n");
			ObjectGetter.apply(this.sampleremovesteps.get(minreplicates),t->System.out.printf("\tremoved: %s : %s %s\n", t.get1(),t.get0(),printPerformance(t.get2())));
		}
		System.out.printf("%s suff: %s best replicates (%d removed) using min replicates per cond: %d\n",this.data.description,this.suff,masked.size(),minreplicates);
		for(String cond:this.condv) {
			System.out.printf("%s\n",cond);
			Vector<Info> sinfos=ObjectGetter.filter(this.data.sampleinfos, sample->!masked.contains(sample)&&sample.condition.equals(cond));
			for(Info si:sinfos) {
				Vector<PairCompareInfo> hits=ObjectGetter.filter(test.get(si), p->!masked.contains(p.i1)&&!masked.contains(p.i2));
				if(hits.size()==0) continue;
				
				// Finds the positions of same-condition pairs in the sample's ranked list; samples
				// with none are skipped.
				Vector<Integer> trueidx=ObjectGetter.filter(IteratorUtils.rangev(hits.size()),idx->hits.get(idx).isSameCond());
				if(trueidx.size()==0) continue;
				
				System.out.printf("\t %s\n",si);
				System.out.printf("\t true indeces: %s\n",trueidx);
				// Cuts the printed list at two more than the index of the last same-condition
				// pair, so every true hit and the pairs right after it are shown.
				int maxtoshow=trueidx.get(trueidx.size()-1);maxtoshow+=2;
				for(PairCompareInfo pci:VectorUtils.slice( hits, 0, maxtoshow)) {
					System.out.printf("\t\t%s\n",pci);
				}
			}
			// Applies the same filter and sort that the plot uses for this condition, and prints
			// the list with its performance.
			Vector<PairCompareInfo> f=NumUtils.sort(ObjectGetter.filter(allpairs, p->!masked.contains(p.i1)&&(!masked.contains(p.i2)) 
					&&(p.i1.condition.equals(cond)||p.i2.condition.equals(cond))),pci->vget.apply(pci), false);
			System.out.printf("\tFULL LIST where this condition participates perf: %s\n",p2r.apply(f));
			Vector<Integer> trueidx=ObjectGetter.filter(IteratorUtils.rangev(f.size()),idx->f.get(idx).isSameCond());
			if(trueidx.size()==0) continue;
			int maxtoshow=trueidx.get(trueidx.size()-1);maxtoshow+=2;
			for(PairCompareInfo pci:VectorUtils.slice( f, 0, maxtoshow)) {
				System.out.printf("\t\t%s\n",pci);
			}
		}
		
	}
}
