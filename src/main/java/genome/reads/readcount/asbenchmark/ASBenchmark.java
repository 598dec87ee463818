/*
 * Benchmarks a score for differential transcript usage between two conditions against known sets
 * of differential genes. DiffAsSetup reads per-replicate transcript count files for each condition
 * and, for every pair of conditions, builds one DiffGene per gene, holding one DiffTr of replicate
 * counts per transcript. DiffGene.compile then picks the first and last transcripts after sorting
 * by corrected fold change. RCalculator takes two transcripts' counts plus per-replicate size
 * factors, rescales the sizes five ways, rates each with a Dirichlet log-density whose parameters
 * are the pseudocounts, and turns these levels into a score. main either writes per-pair tables
 * or, with the gui switch, scores every gene, prints AUROC values against the known set and opens
 * interactive plots.
 */
package genome.reads.readcount.asbenchmark;

import genome.reads.readcount.foldchange.DiffObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lmu.utils.DataTable;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.RegexUtils;
import lmu.utils.SimpleOptionParser;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.fdr.RocInfo;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.swing.PagedDataTable;
import lmu.utils.tuple.UTuple4;

import org.apache.commons.math3.special.Gamma;

public class ASBenchmark {
	/**
	 * Matches a count line such as "  42 GENE.3": group 1 is the count, group 2 the gene and group
	 * 3 the transcript number; group 2 is greedy, so "A.1.2" yields gene "A.1" and transcript 2.
	 */
	static Pattern pat = Pattern.compile("\\s*(\\d+)\\s*([^\\s]+)\\.(\\d+)");	
	/**
	 * Tab splitter shared by the DiffAsSetup readers.
	 */
	static FileUtils.StringSplitter SP = FileUtils.getRecordSplitter("\t");

	/**
	 * One transcript's replicate counts in two conditions, with a plain and a corrected log2 fold
	 * change.
	 */
	public static class DiffTr{
		public String trname;
		public Vector<Integer> cond1;
		public Vector<Integer> cond2;
		int trid;
		double fc;
		double corr_fc;
		public DiffTr(String gene,int tr,Vector<Integer> cond1,Vector<Integer> cond2) {
			this.trid=tr;
			this.cond1=cond1;
			this.cond2=cond2;
			this.trname=gene+"."+tr;
			// Means are truncated to int before the +1 pseudocount, so means 4.6 and 1.2 give
			// log2(5/2) ≈ 1.32.
			double m1=1+NumUtils.mean(cond1).intValue();
			double m2=1+NumUtils.mean(cond2).intValue();
			fc=NumUtils.logN(m1/m2,2);
			// Each c1 x c2 replicate pairing adds two bounds, so 3 and 2 replicates give 12
			// values; each condition needs at least one replicate, or fcs.get(0) throws.
			Vector<Double> fcs=new Vector<>();
			for(int c1 : cond1) {
				for(int c2 : cond2) {
					DiffObject diffo=new DiffObject<>(null, null, c1, c2);
					fcs.add(diffo.corr_lower);
					fcs.add(diffo.corr_upper);
				}
			}
			Collections.sort(fcs);
			//corrected bounds with different signs: no reliable fold change
			if(fcs.get(0)*VectorUtils.get(fcs, -1)<0) {
				corr_fc=0;
				return;
			}
			// All bounds lie on one side of zero, so the one nearest zero is taken: the smallest
			// if non-negative, else the largest; for example [-3, -1.5, -0.4] gives -0.4.
			corr_fc=fcs.get(0)>=0 ? fcs.get(0) : VectorUtils.get(fcs, -1);
		}
	}
	/**
	 * Collects one DiffTr per transcript id of a gene for one condition pair; compile must run
	 * after every addTranscriptInfo call and before write, getTable or an RCalculator reads
	 * src1/src2.
	 */
	public static class DiffGene{
		public String gene;
		public Vector<DiffTr> diff_transcripts=new Vector<>();
		
		double biggest_fcdiff=0;
		public DiffTr src1;
		public DiffTr src2;
		/**
		 * After compile, the first entry holds the per-replicate sums of src1 and src2 counts in
		 * condition 1, the second the same for condition 2.
		 */
		UPair<Vector<Double>> conds=UPair.createU(null, null);
		public double diff_pval;
		public double diff_logfc;
		
		public DiffGene(String gene) {
			this.gene=gene;
		}
		
		public void addTranscriptInfo(int tr,Vector<Integer> cond1,Vector<Integer> cond2) {
			diff_transcripts.add(new DiffTr(gene, tr, cond1, cond2));
		}
		
		public void compile() {
			// Sorting puts the extreme transcripts at both ends, and the sign of biggest_fcdiff
			// follows the sort order; the list must not be empty, and with one transcript src1 and
			// src2 are the same object and the difference is 0.
			NumUtils.sort(diff_transcripts,t->t.corr_fc,false);
			this.src1=diff_transcripts.get(0);
			this.src2=VectorUtils.get(diff_transcripts, -1);
			this.biggest_fcdiff=src2.corr_fc-src1.corr_fc;
			
			for(int i=0; i <2; i++) {
				Vector<Integer> v1=i==0 ? src1.cond1 : src1.cond2;
				Vector<Integer> v2=i==0 ? src2.cond1 : src2.cond2;
				Vector<Double> tsum=new Vector<>();
				// Needs src1 and src2 to have equal replicate counts per condition, which holds
				// because both are mapped from the same replicate list; for example [3,5] and
				// [1,0] sum to [4,5].
				for(int j=0; j < v1.size(); j++) {
					tsum.add(v1.get(j)+v2.get(j)+0.0);
				}
				conds.set(i, tsum);
			}
			// The test compares summed two-transcript counts, not single transcripts; diff_logfc
			// adds 1 to the means, so means 4.5 and 0.5 give log2(5.5/1.5) ≈ 1.87.
			diff_pval=NumUtils.getTTestPvalue(conds.getFirst(), conds.getSecond());
			this.diff_logfc=NumUtils.logN((NumUtils.mean(conds.getFirst()).doubleValue()+1)/(NumUtils.mean(conds.getSecond()).doubleValue()+1), 2);
		}
		
		/**
		 * Column order must match write; the last four columns are printed with Vector.toString.
		 */
		public static void writeHeader(PrintWriter pw) {
			pw.printf("gene\ttr1\ttr2\tbiggestfc\tt1_c1\tt1_c2\tt2_c1\tt2_c2\n");
		}
		public void write(PrintWriter pw) {
			pw.printf("%s\t%s\t%s\t%2.2f\t%s\t%s\t%s\t%s\n",gene,src1.trname,src2.trname,biggest_fcdiff,src1.cond1,src1.cond2,src2.cond1,src2.cond2);
		}
	}
	/**
	 * Transcript-id to count map of one gene in one count file; a repeated transcript id keeps the
	 * last count read.
	 */
	static class GeneCount{
		String gene;
		HashMap<Integer,Integer> t2c=new HashMap<>();
		
		public GeneCount(String gn) {
			this.gene=gn;
		}		
		public void addTranscript(Matcher m) {
			t2c.put(RegexUtils.getInt(m, 3), RegexUtils.getInt(m, 1));
		}
		
		/**
		 * Non-matching lines are reported on stderr without a line break and skipped; for one
		 * hard-coded gene identifier the match groups and map are also echoed to stdout.
		 */
		public static HashMap<String,GeneCount> read(File f){
			HashMap<String,GeneCount> rv=new HashMap<>();
			for(String l : FileUtils.getLines(f)) {
				Matcher m=pat.matcher(l);
				if(!m.matches()) {
					System.err.printf("line: >%s< does not match pattern: >%s<", l,pat.pattern());
					continue;
				}
				String gn=m.group(2);
				GeneCount gc=rv.get(gn);
				if(gc==null) {
					rv.put(gn, gc=new GeneCount(gn));
				}
				gc.addTranscript(m);
				if(gn.equals("AT5G49070")) {
					System.out.printf("add info: %s\n", ObjectGetter.mapIndex(m.groupCount(),_i->m.group(_i+1))); System.out.println(gc.t2c);
				}
			}
			return rv;
		}
	}
	
	/**
	 * All loading happens in the constructor; afterwards diffgenes holds the compiled DiffGene
	 * list for each unordered pair of condition names, and real_diffgenes holds the known gene
	 * sets keyed by the pairs named in the real file.
	 */
	public static class DiffAsSetup{
		HashMap<String, Vector<HashMap<String,GeneCount>>> cond2counts=new HashMap<>();
		HashMap<UPair<String>,Vector<DiffGene>> diffgenes=new HashMap<>();
		HashMap<UPair<String>,HashSet<String>> real_diffgenes=new HashMap<>();
		
		public DiffAsSetup(File conditions,File real) {
			// Each real line is condition, condition, path to a gene set file; the file is read
			// twice, once only for the printed size.
			for(String l : FileUtils.getLines(real)) {
				String[] sp=SP.split(l);
				System.out.printf("read %s,%s set from : %s size: %s\n", sp[0],sp[1],sp[2], FileUtils.readSet(new File(sp[2])).size());
				real_diffgenes.put(UPair.createU(sp[0], sp[1]), FileUtils.readSet(new File(sp[2])));
			}
			// Each condition line is a name followed by count files, each becoming one replicate
			// map in file order; that order is what aligns counts across transcripts later.
			for(String l : FileUtils.getLines(conditions)) {
				String[] sp=SP.split(l);
				for(int i=1; i<sp.length;i++) {
					MapBuilder.updateV(cond2counts, sp[0], GeneCount.read(new File(sp[i])));
				}
			}
			// Pair order comes from HashMap key order, so a stored pair may be swapped relative to
			// the real file; the getters below try both orders.
			Vector<String> conds=ObjectGetter.toVector(cond2counts.keySet());
			HashSet<String> genes=new HashSet<>();
			ObjectGetter.apply(cond2counts.values(), v->ObjectGetter.apply(v, m->genes.addAll(m.keySet())));
			System.out.printf("got %d genes\n",genes.size());
			for(int i=0; i < conds.size();i++) {
				for(int j=i+1; j < conds.size();j++) {
					Vector<DiffGene> vg=new Vector<>();
					diffgenes.put(UPair.createU(conds.get(i),conds.get(j)), vg);
					// Every gene seen in either condition of the pair gets a DiffGene for that
					// pair; genes absent from both conditions of the pair are skipped.
					for(String gn : genes) {
						DiffGene dg=new DiffGene(gn);
						// gc1 and gc2 have one entry per replicate, null where that replicate's
						// file lacks the gene.
						Vector<GeneCount> gc1=ObjectGetter.map(cond2counts.get(conds.get(i)), m->{return m.get(gn);});
						Vector<GeneCount> gc2=ObjectGetter.map(cond2counts.get(conds.get(j)), m->{return m.get(gn);});
						HashSet<Integer> trids=new HashSet<>();
						ObjectGetter.filter_and_apply(gc1, _gc->_gc!=null, _gc->{trids.addAll(_gc.t2c.keySet());});
						ObjectGetter.filter_and_apply(gc2, _gc->_gc!=null, _gc->{trids.addAll(_gc.t2c.keySet());});
						if(trids.isEmpty()) {
							continue;
						}
						vg.add(dg);
						for(Integer trid : trids) {
							// A transcript missing from a replicate counts as 0, so every DiffTr
							// vector has one entry per replicate of its condition.
							dg.addTranscriptInfo(trid, ObjectGetter.map(gc1,_gc->{
								return _gc==null ? 0 : NumUtils.getDefault(_gc.t2c.get(trid), 0);
							}), ObjectGetter.map(gc2,_gc->{
								return _gc==null ? 0 : NumUtils.getDefault(_gc.t2c.get(trid), 0);
							}));
						}
						dg.compile();
					}
				}
			} 
			
		}
		public Set<UPair<String>> getCondPairs(){
			return real_diffgenes.keySet();
		}
		/**
		 * Returns null if neither order of the pair was in the real file.
		 */
		public HashSet<String> getReals(UPair<String> condpair){
			return real_diffgenes.get(real_diffgenes.containsKey(condpair) ? condpair : UPair.swapU(condpair));
		}
		
		/**
		 * Indexes the pair's DiffGenes by gene name.
		 */
		public HashMap<String,DiffGene> get(UPair<String> condpair){
			UPair<String> cp=diffgenes.containsKey(condpair) ? condpair : UPair.swapU(condpair);
			return ObjectGetter.buildReverseMap(diffgenes.get(cp), v->v.gene);
		}
		/**
		 * One row per DiffGene, whose "diff" column marks membership in the known set for the
		 * pair; the genes must already be compiled.
		 */
		public DataTable getTable(UPair<String> condpair,Vector<DiffGene> genes) {
			HashSet<String> rs=getReals(condpair);
			return DataTable.buildTable(genes, DataTable.buildHeader("gene", (DiffGene dg)->dg.gene)
					.add("diff", dg->rs.contains(dg.gene))
					.add("tr1", dg->dg.src1.trname)
					.add("tr2", dg->dg.src2.trname)
					.add("altsplic_fc", dg->dg.biggest_fcdiff)					
					.add("diffp", dg->dg.diff_pval)
					.add("diff_logfc", dg->dg.diff_logfc)
					.add("c1", dg->dg.conds.getFirst())
					.add("c2", dg->dg.conds.getSecond())
					.add("t1_c1", dg->dg.src1.cond1)
					.add("t1_c2", dg->dg.src1.cond2)
					.add("t2_c1", dg->dg.src2.cond1)
					.add("t2_c2", dg->dg.src2.cond2)
					);
		}
		public DataTable getTable(UPair<String> condpair) {
			return getTable(condpair,diffgenes.get(diffgenes.containsKey(condpair) ? condpair : UPair.swapU(condpair)));
		}
		
		/**
		 * Writes one file per stored pair, named first.second.tsv, into od; the name order follows
		 * the stored key, not necessarily the input files.
		 */
		public void write(File od) {
			for(UPair<String> cp : diffgenes.keySet()) {
				PrintWriter pw=FileUtils.getWriter(od,"%s.%s.tsv",cp.getFirst(),cp.getSecond());
				Vector<DiffGene> vg=diffgenes.get(cp);
				DiffGene.writeHeader(pw);
				ObjectGetter.apply(vg, g->{g.write(pw);});
				pw.close();
			}
		}
		
	}
	/**
	 * Expects exactly two entries, condition 1 first.
	 */
	static UPair<Vector<Vector<Double>>> toPair(Vector<Vector<Vector<Double>>> v){
		return UPair.createU(v.get(0),v.get(1));
	}
	/**
	 * Divides every value of both conditions by the grand total so that all values sum to 1; for
	 * example {[1,1]},{[2]} becomes {[0.25,0.25]},{[0.5]}, while an all-zero input gives NaN.
	 */
	static UPair<Vector<Vector<Double>>> normalize(UPair<Vector<Vector<Double>>> v) {
		Vector<Vector<Vector<Double>>> v1=ObjectGetter.mapIndex(2,_i->v.get(_i==0));
		double sum=NumUtils.sum(ObjectGetter.map(v1, _v->NumUtils.sum(_v, _v2->NumUtils.sum(_v2))));
		return toPair(ObjectGetter.map(v1, _v->ObjectGetter.map(_v, _v2->ObjectGetter.map(_v2, _d->_d/sum))));
	}
	
	static double EPS=Math.pow(10, -14);
	/**
	 * Flattens condition-1 transcripts, then condition-2 ones, in order, so flattened counts and
	 * sizes line up index by index.
	 */
	public static Vector<Double> make_plain(UPair<Vector<Vector<Double>>> v){
		Vector<Double> rv=new Vector<>();
		ObjectGetter.apply(v.getFirst(), _v->rv.addAll(_v));
		ObjectGetter.apply(v.getSecond(), _v->rv.addAll(_v));
		return rv;
	}
	
	private static double ddirichlet(UPair<Vector<Vector<Double>>> counts,UPair<Vector<Vector<Double>>> sizeFactors){
		return ddirichlet(make_plain(counts), make_plain(sizeFactors));
	}
	/**
	 * Dirichlet log-density with parameters sizeFactors at point counts: logGamma(sum a) - sum
	 * logGamma(a) + sum (a-1)·log x. Callers pass normalized sizes as the point and pseudocounts
	 * as the parameters. A zero point entry gives log 0 = -Infinity, and NaN when its parameter is
	 * 1.
	 */
	public static double ddirichlet(Vector<Double> counts,Vector<Double> sizeFactors) {	
		double sum = Gamma.logGamma(NumUtils.sum(sizeFactors));
		double sumv=NumUtils.sum(ObjectGetter.map(sizeFactors, _x->Gamma.logGamma(_x)));
        double logD=sumv - sum;
        Vector<Double> s=ObjectGetter.mapIndex(counts.size(), _idx->
            (sizeFactors.get(_idx)-1)*Math.log(counts.get(_idx))
        );
        return NumUtils.sum(s)-logD;
		
	}
	static boolean VERBOSE=false;
	/**
	 * Added to every count before scoring, so zero counts still give positive Dirichlet
	 * parameters.
	 */
	static double   PSEUDO=1;
	
	/**
	 * Holds two transcripts' replicate counts in two conditions (data.first is condition 1, with
	 * one vector per transcript) and computes five Dirichlet levels of differently rescaled size
	 * factors, all in the constructor, so score is ready once it returns.
	 */
	public static class RCalculator{
		public UPair<Vector<Vector<Double>>> data;
		UPair<Vector<Vector<Double>>> pseudo_data; 
		UPair<Vector<Vector<Double>>> sizes;
		UPair<Vector<Vector<Double>>> normed_sizes;
		UPair<Vector<Vector<Double>>> cond_normed_sizes;
		UPair<Vector<Vector<Double>>> ct_normed_sizes;
		UPair<Vector<Vector<Double>>> ctrans_normed_sizes;
		UPair<Vector<Vector<Double>>> trans_normed_sizes;
		UPair<Vector<Vector<Double>>> all_normed_sizes;
		
		BufferedImage img=null;
		DiffGene dg;
		Vector<Double> levels; 
		double ct_dirichlet;
		public double score;
		public double score2; //ct score
		public double pval;
		public double adj_pval;
		 
		/**
		 * Within each condition, transcript order is src1 then src2.
		 */
		public RCalculator(UPair<Vector<Double>> sizes,DiffGene dg){
			this(sizes,UTuple4.createU(toDoubles(dg.src1.cond1), toDoubles(dg.src2.cond1), toDoubles(dg.src1.cond2),toDoubles(dg.src2.cond2)));
			this.dg=dg;
		}
		public RCalculator(UPair<Vector<Double>> sizes,DiffGene dg,DiffTr src1,DiffTr src2){
			this(sizes,UTuple4.createU(toDoubles(src1.cond1), toDoubles(src2.cond1), toDoubles(src1.cond2),toDoubles(src2.cond2)));
			this.dg=dg;
		}
		public RCalculator(UPair<Vector<Double>> sizes,UTuple4<Vector<Double>> data){
			this(sizes,UPair.createU(ObjectGetter.toVector(new Vector[] {data.get0(),data.get1()}),ObjectGetter.toVector(new Vector[] {data.get2(),data.get3()})));
		}
		public RCalculator(UPair<Vector<Double>> sizes,UPair<Vector<Vector<Double>>> data){
			int NUM_TRANSCRIPTS=data.getFirst().size();
			// Each condition's size-factor vector is repeated once per transcript so that sizes
			// has the same shape as data; size vectors need at least as many entries as each
			// replicate vector.
			this.sizes=UPair.createU(ObjectGetter.map(data.getFirst(), _v->sizes.getFirst()),ObjectGetter.map(data.getSecond(), _v->sizes.getSecond()));
			this.data=data;
			normed_sizes=normalize(this.sizes);
			pseudo_data=toPair(ObjectGetter.mapIndex(2, _i->ObjectGetter.map(data.get(_i==0), _v->ObjectGetter.map(_v, _d->(PSEUDO+_d)))));
			UPair<Vector<Double>> sums=UPair.createU(ObjectGetter.map(pseudo_data.getFirst(), _v->NumUtils.sum(_v)),
					ObjectGetter.map(pseudo_data.getSecond(), _v->NumUtils.sum(_v)));
			double c1_sum=NumUtils.sum(sums.getFirst());
			double c2_sum=NumUtils.sum(sums.getSecond());
			double total_sum=c1_sum+c2_sum;
			// Condition shares of all pseudocounts; for example 12 of 24 gives 0.5 each.
			double c1_factor=c1_sum/total_sum;
			double c2_factor=c2_sum/total_sum;
			
			UPair<Double> size_sums=UPair.createU(
					NumUtils.sum(ObjectGetter.map(this.sizes.getFirst(), _v->NumUtils.sum(_v))),
					NumUtils.sum(ObjectGetter.map(this.sizes.getSecond(), _v->NumUtils.sum(_v))));
			double total_size_sum=size_sums.getFirst()+size_sums.getSecond();
			UPair<Vector<Vector<Double>>> c_normed=UPair.createU(null, null);
			for(int i=0; i < 2; i++) {
				double f=i==0 ? c1_factor : c2_factor;
				c_normed.set(i, ObjectGetter.map(this.sizes.get(i==0),_v->ObjectGetter.map(_v, _d->_d*f)));
			}
			cond_normed_sizes=normalize(c_normed); 
			Vector<Double> ct_factors=new Vector<>(); //per-transcript factor in both conditions
			UPair<Vector<Vector<Double> >> ct_normed=UPair.createU(null, null); 
			Vector<Vector<Double> > rel_ct_factors=new Vector<>();
			rel_ct_factors.add(ObjectGetter.toVector(1.0));
			for(int i=0; i <NUM_TRANSCRIPTS; i++) {
				// Transcript share summed over both conditions.
				ct_factors.add((NumUtils.sum(pseudo_data.getFirst().get(i))+NumUtils.sum(pseudo_data.getSecond().get(i)))/total_sum);
			}
			if(VERBOSE) System.out.printf("ct factors: %s\n",NumUtils.toNormedVector(ct_factors));
			for(int condi=0; condi < 2; condi++ ) {
				Vector<Vector<Double>> csizes=this.sizes.get(condi==0);
				Vector<Vector<Double> > tnormed=new Vector<>();
				for(int i=0; i < NUM_TRANSCRIPTS; i++) {
					double f=ct_factors.get(i);
					tnormed.add(ObjectGetter.map(csizes.get(i), _d->(_d*f)));	
				}
				ct_normed.set(condi, tnormed);
			}
			ct_normed_sizes=normalize(ct_normed);

			Vector<Double> trans_factors=new Vector<>();
			for(int i=0; i < NUM_TRANSCRIPTS; i++) {
				// As for ct_factors above, the summed counts of both conditions are divided by
				// total_sum.
				trans_factors.add((NumUtils.sum(pseudo_data.getFirst().get(i))+NumUtils.sum(pseudo_data.getSecond().get(i)))/total_sum);
			}			
			for(int condi=0; condi < 2; condi++ ) {
				Vector<Vector<Double>> csizes=this.sizes.get(condi==0);
				Vector<Vector<Double> > tnormed=new Vector<>();
				for(int i=0; i < NUM_TRANSCRIPTS; i++) {
					double f=trans_factors.get(i);
					tnormed.add(ObjectGetter.map(csizes.get(i), _d->(_d*f)));	
				}
				c_normed.set(condi, tnormed);
			}
			ctrans_normed_sizes=normalize(c_normed);
			
			if(VERBOSE) System.out.printf("cond normed:\n%s\ntrans normed:\n%s\n\n",cond_normed_sizes,ctrans_normed_sizes);
			
			UPair<Vector<Vector<Double>>> ctrans_factors=UPair.createU(null, null);
			// Unlike the factors above, each transcript's share is taken per condition. With
			// pseudocounts c1:t1=10, t2=2 and c2:t1=2, t2=10 (total 24) and equal sizes, the
			// normalized values become 10/24, 2/24, 2/24, 10/24, whereas the earlier scalings all
			// give 0.25.
			for(int condi=0; condi< 2; condi++) {
				Vector<Vector<Double> > csizes=this.sizes.get(condi==0);
				Vector<Vector<Double> > pd=pseudo_data.get(condi==0);
				Vector<Vector<Double> > tnormed=new Vector<>();
				for(int i=0; i< NUM_TRANSCRIPTS; i++) {
					double ct_sum=NumUtils.sum(pd.get(i));
					double ct_factor=ct_sum/total_sum; //share of all counts for this transcript in this condition
					tnormed.add(ObjectGetter.map(csizes.get(i), _d->_d*ct_factor));	
				}
				ctrans_factors.set(condi, tnormed);
			}
			trans_normed_sizes=normalize(ctrans_factors);
			
			
			UPair<Vector<Vector<Double> >> a_normed=UPair.createU(null, null);
			for(int condi=0; condi < 2; condi++) {
				Vector<Vector<Double> > csizes=this.sizes.get(condi==0);
				Vector<Vector<Double> > pd=pseudo_data.get(condi==0);
				Vector<Vector<Double> > anormed=new Vector<>();
				for(int i=0; i< NUM_TRANSCRIPTS; i++) {
					Vector<Double> tdata=pd.get(i);
					Vector<Double> sdata=csizes.get(i);
					Vector<Double> ndata=new Vector<>();
					// Scales each replicate's size by that replicate's own pseudocount, the finest
					// of the five rescalings.
					for(int j=0; j< tdata.size(); j++) {
						ndata.add((tdata.get(j)/total_sum)*sdata.get(j));
					}
					anormed.add(ndata);
				}
				a_normed.set(condi, anormed);
			}
			all_normed_sizes=normalize(a_normed);
			// Every level is the log-density of a rescaled size vector under parameters
			// pseudo_data; levels 0 to 4 are the plain, condition, condition-transcript,
			// per-condition-transcript and per-replicate scalings.
			ct_dirichlet=ddirichlet(ct_normed_sizes, pseudo_data);
			levels=ObjectGetter.toVector(
					ddirichlet(normed_sizes, pseudo_data),
					ddirichlet(cond_normed_sizes, pseudo_data),
					ddirichlet(ctrans_normed_sizes, pseudo_data),
					ddirichlet(trans_normed_sizes, pseudo_data),
					ddirichlet(all_normed_sizes, pseudo_data));
			// Also sets score2 as a side effect.
			score=getScore("",false);
		}
		
		/**
		 * Measures how far the per-condition transcript level (3) rises above the better of the
		 * condition and shared-transcript levels, relative to the span from plain sizes (0) to
		 * per-replicate scaling (4). For example, levels [-2,0,1,3,5] give base 1, div2 7 and a
		 * score of 2/7 ≈ 0.29. Each call overwrites score and score2.
		 */
		public double getScore(String name,boolean verbose) {
			double base=Math.max(levels.get(1),levels.get(2));
			double base2=ct_dirichlet;
			if(verbose)System.out.printf("%s base: %2.3f\n",name,base);
			double div1,div2;
			div1=levels.get(3)-levels.get(0);
			div2=levels.get(4)-levels.get(0);
			if(verbose)System.out.printf("%s div1: %2.4f, div2: %2.4f\n",name,div1,div2);
			if(div2<0.001) {
				score=0;
				score2=0;
				return 0; //uninformative dataset
			}
			if(verbose) System.out.printf("%s (%2.4f - %2.4f = %2.4f) / %2.4f = %2.4f\n",name,levels.get(3),base,levels.get(3)-base,div2,Math.max(0,levels.get(3)-base)/div2);
			// score2 uses the ct_normed level as its base instead.
			score2=Math.max(0,levels.get(3)-base2)/div2; 			
			return score=Math.max(0,levels.get(3)-base)/div2; 
		}
		
		/**
		 * Builds seven plots and stacks them in rows of two: input and sizes, levels 2 and 3, ct
		 * and level 4, then level 5 alone; the titles number the levels from 1.
		 */
		public BufferedImage getImg(PlotCreator pc) {
			BufferedImage sizeim=plotData(pc,String.format("sizes l1: %g",levels.get(0)),normed_sizes);
			BufferedImage dim=plotData(pc,"indata",data);
			BufferedImage n1=plotData(pc,String.format("cond normed l2: %g",levels.get(1)),cond_normed_sizes);
			BufferedImage n2=plotData(pc,String.format("cond-trans normed l3: %g",levels.get(2)),ctrans_normed_sizes);
			BufferedImage n22=plotData(pc,String.format("ct normed (lx): %g",ct_dirichlet),ct_normed_sizes);
			BufferedImage n3=plotData(pc,String.format("trans normed l4: %g",levels.get(3)),trans_normed_sizes);
			BufferedImage n4=plotData(pc,String.format("all normed l5: %g",levels.get(4)),all_normed_sizes);
			
			img=ImageUtils.vconcat(ImageUtils.concat(dim,sizeim), ImageUtils.concat(n1,n2), ImageUtils.concat(n22,n3),n4);
			return img;
		}
		
		/**
		 * Plots every value at consecutive x positions, with transcript groups in the order
		 * c1::t1…, c2::t1…; each label sits at the group start plus half its size, so with 3
		 * replicates the points fall at 1,2,3 and 4,5,6 with ticks at 1.5 and 4.5. Names assume
		 * equal transcript counts in both conditions, and the y range pads min and max by 0.1 plus
		 * the standard deviation.
		 */
		BufferedImage plotData(PlotCreator pc,String title,UPair<Vector<Vector<Double>>> data) {
			Vector<Double> all=new Vector<>();
			ObjectGetter.apply(data.getFirst(), _vv->all.addAll(_vv));
			ObjectGetter.apply(data.getSecond(), _vv->all.addAll(_vv));
			NumUtils.BasicNumberInfo<Double> bni=NumUtils.getNumInfo(all);
			System.out.printf("\nplot Data: %s: %s\ninfos: %s\nmin: %2.4f max: %2.4f\n\n",title,data,bni,bni.min-(0.1+bni.SD),bni.max+(0.1+bni.SD));
			Vector<Pair<Double,String>> xtics=new Vector<>();
			double xtic=0;
			int ntrans=data.getFirst().size();
			Vector<String> names=ObjectGetter.mapIndex(ntrans,_i->String.format("c1::t%d", _i+1));
			names.addAll(ObjectGetter.mapIndex(ntrans,_i->String.format("c2::t%d", _i+1)));
			Vector<Vector<UPair<Double>>> values=new Vector<>();
			int nameindex=0;
			for(int ci=0;ci < 2; ci++) {
				Vector<Vector<Double>> V=data.get(ci==0);
				for(int i=0; i < V.size();i++) {
					Vector<Double> v=V.get(i);
					Vector<UPair<Double>> dv=new Vector<>();
					values.add(dv);
					xtics.add(Pair.create(xtic+0.5*v.size(),names.get(nameindex)));
					for(Double d : v) {
						xtic+=1.0;
						dv.add(UPair.createU(xtic,d));
					}
					nameindex++;
				}
			}
			pc.setXTics(xtics);
			for(Vector<UPair<Double>> v : values) {
				pc.points("", ObjectGetter.map(v, _p->_p.getFirst()), ObjectGetter.map(v, _p->_p.getSecond()));
			}	
			pc.setTitle(title);
			pc.setLimits(null, null, bni.min-(0.1+bni.SD), bni.max+(0.1+bni.SD));
			return pc.getImage();
			
		}
	}
	
	/**
	 * Widens counts to doubles for RCalculator.
	 */
	static Vector<Double> toDoubles(Vector<Integer> v){
		return ObjectGetter.map(v, _d->_d+0.0);
	}
	public static void main(String[] args) {
		// The UK locale makes printf write '.' as the decimal separator.
		Locale.setDefault(Locale.UK);
		SimpleOptionParser cmd=new SimpleOptionParser("counts","od","writediffinfos","simul","gui");
		cmd.setFile("counts","simul");
		cmd.setDir("od");
		cmd.setOptional("od");
		cmd.setSwitches("writediffinfos","gui");
		if(!OptionParser.parseParams(args, false, true, true,cmd)) {
			return;
		}
		// gui mode scores only the first condition pair of the known sets and then returns, so
		// writediffinfos has no effect when both switches are set.
		if(cmd.isSet("gui")) {
			DiffAsSetup s=new DiffAsSetup(cmd.getFile("counts"),cmd.getFile("simul"));
			UPair<String> condpair=ObjectGetter.first(s.getCondPairs());
			HashMap<String,DiffGene> genelookup=s.get(condpair);
			HashSet<String> reals=s.getReals(condpair);
			Vector<DiffGene> dv=ObjectGetter.toVector(genelookup.values());
			UPair<Vector<Double>> sizes=ReplConsSplicing.getSizes(genelookup);
			long t1=System.currentTimeMillis();
			Vector<RCalculator> maxrcv=new Vector<>();
			for(DiffGene dg : dv) {
				Vector<RCalculator> rrv=new Vector<>();
				// Tries every transcript pair, including a transcript against itself (j starts at
				// i), so n transcripts give n(n+1)/2 calculators; the first one after sorting by
				// score is kept for the second AUROC.
				for(int i=0; i < dg.diff_transcripts.size(); i++) {
					for(int j=i; j < dg.diff_transcripts.size(); j++) {
						rrv.add(new RCalculator(sizes,dg,dg.diff_transcripts.get(i),dg.diff_transcripts.get(j)));
					}					
				}
				RCalculator rc=NumUtils.sort(rrv, _rc->_rc.score, true).get(0);
				maxrcv.add(rc);
			}			
			// Scores one calculator per gene on the src1/src2 pair chosen by compile; these feed
			// the first AUROC, the table and the histograms.
			Vector<RCalculator> rcv=ObjectGetter.map(dv,dg->{return new RCalculator(sizes,dg);});			
			PlotCreator pc=new PlotCreator();
			long t2=System.currentTimeMillis();
			// The timing covers both scoring passes.
			System.out.printf("calc took %2.2f sec\n", (t2-t1)/1000.0);
			int nerror=0;
			RocInfo ri=new RocInfo();
			// Known-set membership of each gene is the ROC label, and the score is the ranking
			// value.
			ri.calc_roc(ObjectGetter.map(rcv, r->{return Pair.create(r.score,reals.contains(r.dg.gene));}), false);
			System.out.printf("AUROC: %2.3f\n", ri.getAUROC());
			ri.calc_roc(ObjectGetter.map(maxrcv, r->{return Pair.create(r.score,reals.contains(r.dg.gene));}), false);
			System.out.printf("AUROC(2): %2.3f\n", ri.getAUROC());
			ri.destroy();
			
			DataTable dt=s.getTable(condpair);
			HashMap<String, RCalculator> id2calc=ObjectGetter.buildReverseMap(rcv, r->r.dg.gene);
			Vector<RCalculator> data=new Vector<>();
			// Calculators are reordered to follow the table's rows so that extendTable pairs each
			// row with its gene.
			for(int i=0; i < dt.getSize();i++) {
				ObjectGetter og=dt.getDataAt(i);
				data.add(id2calc.get(og.getString("gene")));
			}
			dt.extendTable(data,DataTable.buildHeader("score", (RCalculator rc)->{return rc.score;})
					.add("scorediff",rc->rc.score-rc.score2)
					.add("l3diff",rc->rc.levels.get(1)-rc.levels.get(2)));
			Vector<RCalculator> tps=ObjectGetter.filter(rcv, r->{return reals.contains(r.dg.gene);});
			Vector<RCalculator> fps=ObjectGetter.filter(rcv, r->{return !reals.contains(r.dg.gene);});
			
			pc.cumhist("trues",tps,t->t.score,1000,false,true);
			pc.cumhist("falses",fps,t->t.score,1000,false,true);
			pc.setLabels("score", "percent genes", "topleft");
			ImageUtils.showImage("check",pc.getImage(),false);
			// Turned on here so that calculators built from the menu print their factors and
			// intermediate sizes.
			VERBOSE=true;
			PagedDataTable.getDetailViewFrame(dt, null, null).addMenu("calc", og->{
				// The row's source object is a DiffGene because the table was built from DiffGene
				// vectors.
				DiffGene dg=(DiffGene) og.getInData();
				System.out.printf("src1: %s vs %s\n", dg.src1.cond1,dg.src1.cond2);
				System.out.printf("src2: %s vs %s\n", dg.src2.cond1,dg.src2.cond2);
				// Rebuilt from the src1/src2 counts without a DiffGene, only for plotting.
				RCalculator rcalc=new RCalculator(sizes,UTuple4.createU(toDoubles(dg.src1.cond1), toDoubles(dg.src2.cond1), toDoubles(dg.src1.cond2),toDoubles(dg.src2.cond2)));
				ImageUtils.showImage(dg.gene,rcalc.getImg(pc),false);
			});
			return;
		}
		// Writes the per-pair tables into od.
		if(cmd.isSet("writediffinfos")) {
			DiffAsSetup s=new DiffAsSetup(cmd.getFile("counts"),cmd.getFile("simul"));
			s.write(cmd.getFile("od"));
		}
	}

}
