/*
 * Holds read-count values for a set of samples as one double array per gene id, where each array
 * slot belongs to one (sample, suffix) pair recorded in sample2suff2idx. init lays the slots out
 * suffix-major. merge, sliceCondition, summarize and normalize each build a new SampleInfos with
 * its own layout and copy or compute values into it. Values come in through readFromDSTSV or
 * setValue and go out through the getters or writeTable. normalize uses the inner SubCondInfo to
 * normalize each condition's replicates per suffix, then rescales each condition toward one
 * reference condition.
 */
package genome.reads.readcount.norm;

import genome.GeneInfo;

import java.io.File;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.function.Function;

import lmu.utils.BufferPrintWriter;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.IteratorUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.SetInfo;
import lmu.utils.StringUtils;
import lmu.utils.ThreadUtils;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;

import ms.diffexp.ConditionNormalization;
import ms.diffexp.DiffNormalization;
import empiRe.Measurement;

public class SampleInfos {

	/**
	 * Passed on to every instance derived through the constructors; merge takes it from its first
	 * input.
	 */
	CTYPES ctype;

	public CTYPES getCtype() {
		return ctype;
	}

	/**
	 * Holds, for one condition and one suffix, that condition's sample values per gene. Samples
	 * appear in the order of the filtered list, and cn stays null when the condition has a single
	 * sample. normalize builds one per condition, may rescale it with shift, and writes it into
	 * the result with save.
	 */
	class SubCondInfo {
		String condname;
		ConditionNormalization cn = null;
		Vector<Pair<String, Vector<Double>>> data;
		
		Vector<Info> infos; Vector<Integer> indeces; String suffix;
		SubCondInfo(Vector<String> genes, String cond, SampleInfos sinfos, String suff) {
			// The suffix field is assigned inside this log call, before the index lookup below
			// reads it; moving the assignment later would look up pairs with a null suffix.
			log.info("normalize condition: %s on %s", cond, suffix=suff);
			condname = cond;
			// Samples keep their order from sampleinfos, and indeces, the data vectors and save
			// all use that order, so position i of each data vector belongs to slot
			// indeces.get(i).
			infos = ObjectGetter.filter(sinfos.sampleinfos, _si -> cond.equals(_si.condition));
			indeces = ObjectGetter.map(infos, _i -> sinfos.sample2suff2idx.get(Pair.create(_i,suffix)));
			data = ObjectGetter.map(genes, _g -> {
				double[] gv = sinfos.genevals.get(_g);
				return Pair.create(_g,ObjectGetter.map(indeces,_i -> gv[_i]));
			});
			if (infos.size()==0)
				throw new FRuntimeException("error no sample found to condition: %s", cond);
			if (infos.size()==1) return; // no need to normalize
			Vector<Vector<Double>> gvals = ObjectGetter.map(data,_d->_d.getSecond());
			cn = new ConditionNormalization(gvals,1d);
			cn.save(gvals);
			
			log.info("%s: %s normalized %d/%d ", cond,suff, gvals.size(), genes.size());
		}
		void shift(double logshift) {
			// Divides by 2 to the power logshift. A shift of 1 gives FACTOR 0.5, so a value of 10
			// becomes 5, while a negative shift enlarges values. Each vector is replaced by a
			// scaled copy.
			double FACTOR = 1/Math.pow(2, logshift);
			ObjectGetter.apply(data, _p -> _p.setSecond(ObjectGetter.map(_p.getSecond(), _d -> FACTOR*_d)));
		}
		/**
		 * Writes the values into rv at the same slot indices, so rv must share the slot layout of
		 * the instance the indices came from and hold an array for every gene in data; normalize
		 * meets both by building rv over the same sample list and genes.
		 */
		public void save(SampleInfos rv) {
			for (Pair<String, Vector<Double>> g : data) {
				double[] gv = rv.genevals.get(g.getFirst());
				ObjectGetter.applyIndex(indeces.size(), _i -> gv[indeces.get(_i)] = g.getSecond().get(_i));
			}
		}
	}
	
	/**
	 * Filled only by normalize when save_norminfos is set: per suffix, the SubCondInfo list in its
	 * sorted order, reference first.
	 */
	HashMap<String,Vector<SubCondInfo>> norminfos = null;
	

	/**
	 * Grows by wrapping; for example, normalizing a summarized instance gives "normalized(
	 * summarize on ( ) )".
	 */
	String description="";
	Logger log = LogConfig.getLogger();
	/**
	 * Pairs of a source file and a label, with "direct" used by the single-file constructor;
	 * derived instances share the parent's list, and merge joins the inputs' lists.
	 */
	Vector<Pair<File, String>> src;
	Vector<Info> sampleinfos; Vector<String> conditions;
	/**
	 * Read here only by gotTechnicalReplciates.
	 */
	HashMap<String,Vector<String>> sample2techrep = null;

	HashMap<String,double[]> genevals = new HashMap<String, double[]>();
	/**
	 * Filled only by init, which also counts num_values, so every genevals array has one entry per
	 * key here.
	 */
	HashMap<Pair<Info,String>,Integer> sample2suff2idx = new HashMap<Pair<Info,String>, Integer>();
	int num_values=0;

	/**
	 * Joins instances into one and throws if the same sample appears in two inputs. Genes are the
	 * union of all inputs, so a gene missing from one input keeps 0 in that input's slots. Example
	 * with one suffix: inputs with samples [A,B] and [C] give merged slots A=0, B=1, C=2, and the
	 * second input's slot 0 maps to slot 2. The list must not be empty, since ctype is read from
	 * its first entry.
	 */
	public static SampleInfos merge(Vector<SampleInfos> infos) {
		// get samples for each info
		HashMap<Info, HashSet<SampleInfos>> i2infos = new HashMap<Info, HashSet<SampleInfos>>();
		ObjectGetter.apply(infos, _i -> ObjectGetter.apply(_i.sampleinfos,_s -> MapBuilder.update(i2infos, _s, _i)));
		if (ObjectGetter.filteredSize(i2infos.values(), _s -> _s.size() > 1)>0)
			throw new FRuntimeException("ambigous mappings of some samples: %s", ObjectGetter.filter(i2infos.entrySet(), _e -> _e.getValue().size()>1));
		// The merged instance lays out indices in the same suffix-major way over the joined sample
		// list, and the copy loop below maps each input's slots onto the merged slots.
		SampleInfos rv = new SampleInfos(infos.get(0).ctype, VectorUtils.join(ObjectGetter.map(infos, _i->_i.src)), VectorUtils.join(ObjectGetter.map(infos,_s->_s.sampleinfos)));
		Set<String> allgenes = SetInfo.union(ObjectGetter.map(infos,_i -> _i.genevals.keySet()));
		rv.genevals = ObjectGetter.buildMap(allgenes, _g -> new double[rv.num_values]);
		for (int i = 0; i < infos.size(); i++) {
			int[] idxmap = new int[infos.get(i).num_values];
			for (Map.Entry<Pair<Info,String>,Integer> e : infos.get(i).sample2suff2idx.entrySet())
				idxmap[e.getValue()] = rv.sample2suff2idx.get(e.getKey());
			ObjectGetter.apply(infos.get(i).genevals.entrySet(),_e -> {
				double[] target = rv.genevals.get(_e.getKey()), src = _e.getValue();
				for (int k=0; k<src.length; k++) target[idxmap[k]] = src[k];
			});
		}
		return rv;
	}
	/**
	 * Drops every gene not in the given set; samples and slots stay unchanged.
	 */
	public void restrictToGenes(HashSet<String> genes) {
		Vector<String> todel = ObjectGetter.filter(genevals.keySet(), _g -> !genes.contains(_g));
		ObjectGetter.apply(todel, _g -> {double[] ds = genevals.remove(_g); });
	}
	public Vector<Info> getSampleInfos() {return sampleinfos;}
	
	/**
	 * Reads a tab-separated table with a geneid column and one column per slot named
	 * sample.suffix. A row with id TOTAL is skipped, and a repeated id overwrites the earlier row.
	 */
	public void readFromDSTSV(File f) {
		FileUtils.HeaderedReader hr = FileUtils.getHeaderedReader("\t", f).
				add("geneid", "id");
		// Header names are sorted by slot index and the i-th name fills array position i, so this
		// sort's order decides which column lands in which slot.
		Vector<String> headerlist = ObjectGetter.map(NumUtils.sort(ObjectGetter.toVector(sample2suff2idx.entrySet()), _e -> _e.getValue(), false), 
				_e -> String.format("%s.%s", _e.getKey().getFirst().sample, _e.getKey().getSecond()));
		ObjectGetter.apply(headerlist, _h -> hr.add(_h));
		ObjectGetter.apply(FileUtils.getHrIterator(f, hr), _hr -> {
			String gid = _hr.getString("id");
			if (gid.equals("TOTAL")) return;
			double[] gv = new double[num_values];
			ObjectGetter.applyIndex(headerlist.size(), _i -> gv[_i] = _hr.getDbl(headerlist.get(_i)));
			genevals.put(gid, gv);
		});
	}
	/**
	 * Varargs form of merge; at least one argument is needed.
	 */
	public static SampleInfos merge(SampleInfos... infos) {return merge(ObjectGetter.toVector(infos));}
	
	/**
	 * For each slot, reports how many genes have a value not above 0, plus summary statistics of
	 * the positive values, one tab-indented line per slot labelled with its (sample, suffix) key.
	 */
	public String getDistribInfos() {
		BufferPrintWriter bpw = new BufferPrintWriter();
		Vector<double[]> gv = ObjectGetter.toVector(genevals.values());
		HashMap<Integer, Pair<Info, String>> rM = ObjectGetter.reverseMap(sample2suff2idx);
		
		for (int i: IteratorUtils.rangev(num_values)) {
			Vector<Double> test = ObjectGetter.map(gv, _v -> _v[i]);
			Vector<Double> nonnull = ObjectGetter.filter(test, _d -> _d>0.0);
			bpw.printf("\t%s zeros: %d/%d: %s\n",rM.get(i), test.size()-nonnull.size(), test.size(), NumUtils.getNumInfo(nonnull).getInfoWithQ());
		}
		return bpw.getBuffer();
	}
	
	@Override
	public String toString() {
		return String.format("sinfo of %d samples from %s (%s)", sampleinfos.size(), src==null ? "none" : ObjectGetter.map(src,_p -> _p.getFirst().getAbsolutePath()), this.sampleinfos);
	}
	/**
	 * Slot layout comes from init, so instances built over the same sample list in the same order
	 * share slot indices; genevals starts empty.
	 */
	public SampleInfos(CTYPES ctype,Vector<Pair<File, String>> src, Vector<Info> infos) {
		this.src = src;
		this.ctype = ctype;
		init(infos);
	}
	/**
	 * Reuses the parent's ctype and the very same source list object with a new sample list.
	 */
	public SampleInfos(SampleInfos parent, Vector<Info> infos) {
		this(parent.ctype, parent.src, infos);
	}
	public SampleInfos(CTYPES ctype, File src, Vector<Info> infos) {
		// single file input
		this.ctype = ctype;
		this.src = ObjectGetter.toVector(Pair.create(src, "direct"));
		init(infos);
	}
	/**
	 * Assigns slots suffix-major. With suffixes [s1,s2] and samples [A,B], the slots are (A,s1)=0,
	 * (B,s1)=1, (A,s2)=2, (B,s2)=3, and num_values ends at 4. Each call appends to the existing
	 * counter and map; the constructors call it once.
	 */
	void init(Vector<Info> infos) {
		sampleinfos = infos;
		conditions = ObjectGetter.map(infos, _i -> _i.condition);
		for (String s : Downsample2Normalized.suffixes) {
			for (Info i : sampleinfos) {
				sample2suff2idx.put(Pair.create(i, s), num_values++);
			}
		}
	}

	/**
	 * Returns, for each gene, the given samples' values under one suffix in the order of infos. It
	 * throws before reading anything if any sample has no slot for that suffix.
	 */
	public HashMap<String,Vector<Double>> getGeneValues(Vector<Info> infos,String suffix) {
		Vector<Integer> indeces = ObjectGetter.map(infos, _i -> sample2suff2idx.get(Pair.create(_i, suffix)));
		if (ObjectGetter.filteredSize(indeces, _i -> _i==null)>0) throw new FRuntimeException("error, some indeces missing for suffix: %s input was: %s output: %s", suffix, infos, indeces);
		HashMap<String, Vector<Double>> rv = new HashMap<String, Vector<Double>>();
		for (Map.Entry<String, double[]> vals: genevals.entrySet()) {
			double[] gv = vals.getValue(); rv.put(vals.getKey(), ObjectGetter.map(indeces, _i -> gv[_i]));
		}
		return rv;
	}
	public Vector<Double> getSingleGeneValues(String id, Vector<Info> infos,String suffix) {
		Vector<Integer> indeces = ObjectGetter.map(infos, _i -> sample2suff2idx.get(Pair.create(_i, suffix)));
		if (ObjectGetter.filteredSize(indeces, _i -> _i==null)>0) throw new FRuntimeException("error, some indeces missing for suffix: %s input was: %s output: %s", suffix, infos, indeces);
		double[] gv = genevals.get(id);
		return ObjectGetter.map(indeces, _i -> gv[_i]);
	}
	
	/**
	 * An unknown gene gets a zero array added as a side effect, so the result for it is 0.
	 */
	public double getValue(String gene, Info info, String suffix) {
		double[] gv = genevals.get(gene);
		if (gv==null) genevals.put(gene, gv = new double[this.num_values]);
		return gv[this.sample2suff2idx.get(Pair.create(info,suffix))];
	}
	/**
	 * A null value is ignored and leaves the slot unchanged; an unknown gene first gets a zero
	 * array.
	 */
	public void setValue(String gene, Info info, String suffix, Double d) {
		if (d==null) return;
		double[] gv = genevals.get(gene);
		if (gv==null) genevals.put(gene, gv = new double[this.num_values]);
		gv[this.sample2suff2idx.get(Pair.create(info,suffix))] = d;
	}
	
	/**
	 * True only when at least one sample maps to more than one technical replicate.
	 */
	public boolean gotTechnicalReplciates() {
		return sample2techrep!=null && sample2techrep.size() > 0 && NumUtils.max(ObjectGetter.map(sample2techrep.values(), _v -> _v.size())) > 1; 
	}

	/**
	 * Builds an instance whose samples are the map's keys, with every slot holding the sum of the
	 * listed source samples under the same suffix. Example: key T listing A and B gives, per gene
	 * and suffix s, (T,s) = (A,s) + (B,s), so 3 + 4 = 7. Samples follow HashMap key order, and the
	 * genes are this instance's genes.
	 */
	public SampleInfos summarize(HashMap<Info, Vector<Info>> sample2sumsample) {
		SampleInfos summed = new SampleInfos(this, ObjectGetter.toVector(sample2sumsample.keySet()));
		summed.ctype =this.ctype;
		summed.description = "summarize on ( "+this.description+")";
		
		summed.genevals = ObjectGetter.buildMap(genevals.keySet(), _g -> new double[summed.num_values]);
		
		// Maps each target slot to the source slots it sums; built once so the per-gene loop only
		// reads arrays.
		HashMap<Integer,Vector<Integer>> idx2tosumidx = new HashMap<Integer, Vector<Integer>>();
		HashMap<Integer,Pair<Info, String>> srcRM = ObjectGetter.reverseMap(this.sample2suff2idx);
		HashMap<Integer,Pair<Info, String>> targetRM = ObjectGetter.reverseMap(summed.sample2suff2idx);
		
		for (Map.Entry<Info, Vector<Info>> e: sample2sumsample.entrySet()) {
			for (String suffix: Downsample2Normalized.suffixes) {
				int target_idx = summed.sample2suff2idx.get(Pair.create(e.getKey(),suffix));
				Vector<Integer> sources = ObjectGetter.map(e.getValue(), _i -> this.sample2suff2idx.get(Pair.create(_i,suffix)));
				idx2tosumidx.put(target_idx, sources);
			}
		}
		boolean debug= false;
		for (Map.Entry<String, double[]> e: this.genevals.entrySet()) {
			double[] target = summed.genevals.get(e.getKey()), src = e.getValue();
			for (Map.Entry<Integer, Vector<Integer>> e2: idx2tosumidx.entrySet()) {
				if (debug) {
					Vector<Double> vals = ObjectGetter.map(e2.getValue(), _i -> src[_i]);
					if (NumUtils.min(vals) > 0) { // only print expressed genes 
					System.out.printf("sum %s for %s\n", e.getKey(), targetRM.get(e2.getKey()));
					for (int idx: e2.getValue()) {
						System.out.printf("\t+ %s\n", srcRM.get(idx));
					}
					
						System.out.printf("%s values: %s\n", e.getKey(), vals);}
					target[e2.getKey()] = NumUtils.sum(vals);
				} else target[e2.getKey()] = NumUtils.sum( ObjectGetter.map(e2.getValue(), _i -> src[_i]));
			}
		}
		boolean debug_corr = false;
		if (debug_corr) {
			// debug: how big is correlation between input values and summarized per of the values
			log.info("after summarizing distribs:\n%s\n", summed.getDistribInfos());

			Vector<String> gv = ObjectGetter.toVector(genevals.keySet());
			for (Map.Entry<Integer, Vector<Integer>> e: idx2tosumidx.entrySet()) {
				Pair<Info, String> target = targetRM.get(e.getKey());
				Vector<Pair<Info, String>> tosumup = ObjectGetter.map(e.getValue(), _idx -> srcRM.get(_idx)); 
				log.info("summation target: %s sources: %s", target, tosumup);
				
				Vector<Double> sumvals = ObjectGetter.map(gv, _g -> summed.genevals.get(_g)[e.getKey()]);
				Vector<Integer> sourceidx = e.getValue();
				for (int i=0; i<sourceidx.size(); i++) {
					int idx = sourceidx.get(i);
					Vector<Double> svals = ObjectGetter.map_and_filter(gv, _g -> genevals.get(_g)[idx], _d -> _d > 0d);
					
					Vector<Double> sorted = ObjectGetter.cloneVector(svals); Collections.sort(sorted);
					int step = (int) ((double) sorted.size() / 8.0);
					
					BufferPrintWriter bpw=new BufferPrintWriter();
					for (int cutoffIdx = 0; cutoffIdx<5; cutoffIdx++) {
						double cutoff = sorted.get(cutoffIdx*step);
						Vector<Integer> touse = ObjectGetter.filter(IteratorUtils.rangev(svals), _i -> svals.get(_i)>=cutoff);
						double corr = NumUtils.corr(touse, _i -> sumvals.get(_i) + 1d, _i -> svals.get(_i) + 1d);
						bpw.printf(" %d(%.2f) = %.2f", cutoffIdx, cutoff, corr);
					}
					log.info("\tvs %s: %s", tosumup.get(i), bpw.getBuffer());
				}
			}
		}
		return summed;
	}
	/**
	 * Keeps the samples whose condition is among the arguments, in their original order, and
	 * copies their values into a smaller layout. Example with one suffix and samples A(c1), B(c2),
	 * C(c1): slicing c1 gives new slots A=0 and C=1, taken from old slots 0 and 2. Unknown
	 * conditions give no samples and zero-length arrays.
	 */
	public SampleInfos sliceCondition(String... condition) {
		HashSet<String> cs = ObjectGetter.toSet(condition);
		Vector<Info> touse = ObjectGetter.filter(sampleinfos, _s -> cs.contains(_s.condition));
		SampleInfos rv = new SampleInfos(this,touse);
		rv.ctype = this.ctype;
		// Maps each new slot to the old slot with the same (sample, suffix) key.
		HashMap<Integer, Integer> target2src = ObjectGetter.buildMap(rv.sample2suff2idx.entrySet(), _e -> _e.getValue(), _e -> sample2suff2idx.get(_e.getKey()));
		for (Map.Entry<String, double[]> e: this.genevals.entrySet()) {
			double[] shrinked = new double[target2src.size()], src = e.getValue();
			ObjectGetter.apply(target2src.entrySet(), _e -> shrinked[_e.getKey()] = src[_e.getValue()]);
			rv.genevals.put(e.getKey(), shrinked);
		}
		return rv;
	}
	
	/**
	 * Per suffix, normalizes the replicates within each condition, then scales each condition by a
	 * shift estimated against a reference condition, writing into a new instance over the same
	 * samples. This instance's arrays are only read.
	 */
	public SampleInfos normalize(int nthreads, boolean save_norminfos) {
		SampleInfos rv = new SampleInfos(this, sampleinfos);
		rv.description = "normalized( "+this.description+" )";
		
		Vector<String> genes = ObjectGetter.toVector(genevals.keySet());
		// Starts with zero arrays for every gene; each suffix pass below fills its own block of
		// slots.
		rv.genevals = ObjectGetter.buildMap(genes, _g -> new double[rv.num_values]);
	
		HashMap<Integer,String> idx2cond = ObjectGetter.buildMap(IteratorUtils.rangev(rv.conditions), _i -> rv.conditions.get(_i));
		
		HashMap<Pair<Integer, Integer>, Double> normalization_cache = new HashMap<Pair<Integer,Integer>, Double>();
		// Distinct conditions in sorted order; runLambdas builds one SubCondInfo per condition on
		// up to nthreads threads.
		Vector<String> condv = ObjectGetter.toSortedVector(ObjectGetter.toSet(rv.conditions),true);
		if (save_norminfos) rv.norminfos = new HashMap<String, Vector<SubCondInfo>>();
		
		for (String suff: Downsample2Normalized.suffixes) {
			Vector<SubCondInfo> subconds = new Vector<SubCondInfo>();
			ThreadUtils.runLambdas(condv, _c -> {
				SubCondInfo sci = new SubCondInfo(genes, _c,this, suff);
				// Threads add concurrently, so the list is locked and its order is only fixed by
				// the sort that follows.
				synchronized(subconds) {subconds.add(sci);}
			}, nthreads,100, true, -1, null);
			// order on basis of number of samples
			Vector<SubCondInfo> cvals = NumUtils.sort(subconds,_c -> _c.infos.size(), true);
			if (save_norminfos) rv.norminfos.put(suff, cvals);
			// The first condition after sorting is the reference, and its values are never
			// shifted.
			SubCondInfo cnref =cvals.get(0);
			// get values for the first condition
			Function<Vector<Pair<String, Vector<Double>>>, HashMap<String, Vector<Double>>> converter = _v -> {
				return ObjectGetter.buildMap(_v, _p -> _p.getFirst(), _p -> _p.getSecond());
			};
			HashMap<String, Vector<Double>> refvals = converter.apply(cnref.data);
			
			// get mode shift for each condition
			ThreadUtils.runLambdas(IteratorUtils.rangev(1, cvals.size()), i1 -> {
				HashMap<String, Vector<Double>> tvals = converter.apply(cvals.get(i1).data);
					Set<String> common =SetInfo.intersect(refvals.keySet(),tvals.keySet());
					// Every SubCondInfo's data comes from the same gene list, so the common set is
					// that whole list and this check throws only when there are fewer than 20
					// genes.
					if (common.size() < 20)
						throw new FRuntimeException("cannot shift condition: %s to %s got only %d common points (input: %d,%d)", cvals.get(i1).condname, cvals.get(0).condname, common.size(),refvals.size(), tvals.size());
				// The first value of the returned pair is applied as a base-2 log shift, so shift
				// divides this condition's values by 2 to that power.
				UPair<Double> shift = DiffNormalization.getFCMode(ObjectGetter.map(common,_id -> new Measurement(_id, refvals.get(_id), tvals.get(_id))),cnref.cn, cvals.get(i1).cn);
				log.info("shift condition: %s to %s: %s using %d common points (input: %d,%d)",cvals.get(i1).condname, cvals.get(0).condname, shift, common.size(),refvals.size(), tvals.size());
				cvals.get(i1).shift(shift.getFirst());
			}, nthreads,100, true, -1, null);
			// Writes every condition, reference included, into rv's slots for this suffix; slot
			// indices taken from this instance fit rv because both use the same sample list.
			ObjectGetter.apply(cvals, _c -> _c.save(rv));
			
			// Prints that gene's values per condition and replicate to standard output whenever
			// the gene is present.
			String TESTG="ENSG00000150990";
			if (rv.genevals.containsKey(TESTG))
				for (String cond: condv) {
					Vector<Info> reps = ObjectGetter.filter(rv.getSampleInfos(), _i -> _i.getCondition().equals(cond));
					Vector<Double> vals = rv.getSingleGeneValues(TESTG, reps, suff);
					System.out.printf("TEST ON %s for %s on %s\n", rv.description, cond, TESTG);
					for (int i=0; i<reps.size(); i++) 
						System.out.printf("\t%s: %s\n", reps.get(i).sample, vals.get(i));
				}
		}
		
		return rv;
	}

	
	/**
	 * Writes one file per suffix into dir, named after the suffix, with one column per sample and
	 * values rounded to one decimal. The same slot list v drives the header and the rows, so they
	 * agree. A gene without a GeneInfo gets an empty symbol and description. Files are returned in
	 * suffix order.
	 */
	public Vector<File> writeTable(File dir,HashMap<String, GeneInfo> infos) {
		Vector<File> written = new Vector<File>();
		Vector<String> genev = ObjectGetter.toVector(genevals.keySet());
		for (String suff: Downsample2Normalized.suffixes) {
			Vector<Pair<Info,Integer>> v = ObjectGetter.filter_and_map(sample2suff2idx.entrySet(), _e -> _e.getKey().getSecond().equals(suff), _e -> Pair.create(_e.getKey().getFirst(), _e.getValue()));
			File of = new File(dir, suff+".tsv");
			PrintWriter pw = FileUtils.getWriter(of);
			pw.printf("id\tsymbol\tdescription\t%s\n", StringUtils.joinObjects("\t",v, _p->_p.getFirst().sample));
			ObjectGetter.apply(genev, _g -> {
				GeneInfo gi = infos == null ? null : infos.get(_g);
				double[] gv = genevals.get(_g);
				if (gv==null) throw new FRuntimeException("missing gene val for: %s", _g);
				pw.printf("%s\t%s\t%s\t%s\n", _g, gi==null ? "" : gi.getSymbol(),  gi==null ? "" : gi.description, 
						StringUtils.joinObjects("\t", v, _s -> String.format("%.1f", gv[_s.getSecond()])));
			});
			pw.close();
			written.add(of);
		}
		return written;
	}
	
	/**
	 * Same samples and slot layout as this instance but no gene values; callers replace genevals.
	 */
	SampleInfos prepareCopy() {return new SampleInfos(this, this.sampleinfos);}
	
	public SampleInfos getCPM() {
		SampleInfos rv = prepareCopy();
		// Counts per million of the total handed in by AbsoluteNormalizer: a count of 50 with a
		// total of 2,000,000 becomes 50/(2,000,000/1,000,000) = 25.
		rv.genevals = 	new  AbsoluteNormalizer(
				(object_count,geneid, total_count) -> object_count/(total_count/1000000.0), genevals
				).normalized;
		return rv;
	}
	public SampleInfos getRPKMS(Function<String, Integer> gene2length) {
		SampleInfos rv = prepareCopy();
		// Lengths are turned into doubles before RPKMNormalizer.getRPKM, whose map replaces the
		// copy's empty gene map.
		rv.genevals = RPKMNormalizer.getRPKM(genevals, _g -> 0d+gene2length.apply(_g));
		return rv;
	}
}
