/*
 * Benchmarks differential alternative splicing calls by scoring transcript pairs of simulated
 * genes and comparing the scores against the known truly differential genes with ROC curves. Pairs
 * are scored from two sources: the simulated per-replicate counts, and counts recovered from
 * pairwise splicing results. Count data for one pair travels as four vectors, with condition one
 * at positions 0 and 1 and condition two at 2 and 3, each holding one value per replicate.
 * getValues turns such a quadruple into four Dirichlet log-densities and a ratio statistic, and
 * GeneInfo gathers the quadruples of one gene. main either ranks genes by their first pair after
 * sorting, or scores each simulated best pair with RCalculator; ReCalcInfo and TrPairResult
 * recount one pair from reads when chosen from a table menu.
 */
package genome.reads.readcount.asbenchmark;

import static lmu.utils.DataTable.buildHeader;

import config.ConfigManager;

import genome.GTFAnnotation;
import genome.reads.readcount.DiffAltSplicProbCalculator;
import genome.reads.readcount.DownSampleInfo;
import genome.reads.readcount.GTFIsoformRegionGetter;
import genome.reads.readcount.IsoformRegionGetter;
import genome.reads.readcount.MultiIsoformRegion;
import genome.reads.readcount.MultiIsoformRegionCount;
import genome.reads.readcount.RegionRVCacher;
import genome.reads.readcount.Sample;
import genome.reads.readcount.asbenchmark.ASBenchmark.DiffAsSetup;
import genome.reads.readcount.asbenchmark.ASBenchmark.DiffGene;
import genome.reads.readcount.asbenchmark.ASBenchmark.DiffTr;
import genome.reads.readcount.asbenchmark.ASBenchmark.RCalculator;
import genome.reads.readcount.asbenchmark.PairwiseResultReader.MultiDiffGene;
import genome.reads.readcount.asbenchmark.PairwiseResultReader.MultiDiffTr;
import genome.reads.readcount.asbenchmark.PairwiseResultReader.TPairInfo;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import lmu.utils.DataTable;
import lmu.utils.FRuntimeException;
import lmu.utils.ImageUtils;
import lmu.utils.IncrementableVector;
import lmu.utils.IteratorUtils;
import lmu.utils.LogConfig;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.ObjectGetter.MapGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.PermutationIterator;
import lmu.utils.RegionVector;
import lmu.utils.Rsession;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.ThreadUtils;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.fdr.RocInfo;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.swing.PagedDataTable;
import lmu.utils.tuple.UTuple4;

import org.apache.commons.math3.special.Gamma;

public class ReplConsSplicing {
	int df1,df2;
	Vector<Integer> conditions = new Vector<Integer>();
  Vector<Double> unnormed_sizes = new Vector<Double>();


  Vector<Double> sizeFactors = new Vector<Double>();

  Vector<Double> condsum;
  Vector<Double> transsum;
  Vector<Double> sizesum;
  Vector<Double> f_cond;
  Vector<Double> f_trans;

  Vector<Double> l1v = new Vector<Double>();
  Vector<Double> l2v= new Vector<Double>();
  Vector<Double> l3v= new Vector<Double>();

  Vector<Double> stats = new Vector<Double>();
  Vector<Double> logpvals = new Vector<Double>();
  double corr_logp;
  int num_corr_sig;

  /**
   * Added to counts before normalization in getValues so that no normalized value, and so no
   * logarithm in ddirichlet, is exactly zero.
   */
  static double EPS = Math.pow(10, -14);

  /**
   * Flattens the nested vectors in outer order and then inner order, so group 0's values come
   * first; every flattened vector in getValues uses this same order.
   */
  public static Vector<Double> make_plain(Vector<Vector<Double>> v) {
    Vector<Double> rv = new Vector<Double>();
    ObjectGetter.apply(v, d -> rv.addAll(d));
    return rv;
  }

  /**
   * Dirichlet log-density: the first argument is the point evaluated and the second the
   * concentration parameters. logD is the log of the multivariate beta function, the summed
   * logGamma of each parameter minus logGamma of their total. The result is the sum of (parameter
   * - 1) * log(point value) minus logD. Both vectors must have the same length, and a zero point
   * value gives an infinite log.
   */
  private static double ddirichlet(Vector<Double> counts, Vector<Double> sizeFactors) {
    double sum = Gamma.logGamma(NumUtils.sum(sizeFactors));
    double sumv = NumUtils.sum(ObjectGetter.map(sizeFactors, x -> Gamma.logGamma(x)));
    double logD = sumv - sum;
    Vector<Double> s =  ObjectGetter.mapIndex(counts.size(), idx -> (sizeFactors.get(idx) - 1) * Math.log(counts.get(idx)));
    return NumUtils.sum(s) - logD;
  }



  /**
   * Joins the values with commas, three decimals each, for the verbose printouts.
   */
  public static String f(Vector<Double> v) {
    return StringUtils.joinObjects(",", v, "%2.3f");
  }

  /**
   * Scales the vector to sum to one, e.g. (1, 3) becomes (0.25, 0.75); an all-zero vector yields
   * NaN in every position, since 0/0 is NaN for doubles.
   */
  public static Vector<Double> n(Vector<Double> v) {
    double s = NumUtils.sum(v);
    return ObjectGetter.map(v, d -> d/s);
  }
  /**
   * Added to every count by createPseudoUV so that a zero count stays positive after the purely
   * multiplicative rescaling of l2 and l3 in getValues, where no EPS is added before the
   * logarithm.
   */
  static double PSEUDO = Math.pow(10, -20);

  /**
   * Returns a quadruple in which PSEUDO is added to every value of each of the four vectors,
   * keeping the group order.
   */
  public static UTuple4<Vector<Double>> createPseudoUV(UTuple4<Vector<Double>> data) {
    Vector<Vector<Double>> rv = new Vector<Vector<Double>>();
    for (int i = 0; i < 4; i++)
      rv.add(ObjectGetter.map(data.get(i), d -> d + PSEUDO));
    return UTuple4.createU(rv.get(0), rv.get(1), rv.get(2), rv.get(3));
  }

  /**
   * Scores one count quadruple and returns (l1, l2, l3, l4, stat). Groups 0 and 1 take replicate
   * sizes from sizes.get(true), groups 2 and 3 from sizes.get(false), so no group may hold more
   * values than its size vector. All four log-densities share one Dirichlet parameter vector and
   * differ only in the point evaluated: normalized replicate sizes (l1), counts rescaled by
   * condition size totals (l2), counts rescaled by their group's count share (l3), and plain
   * normalized counts (l4).
   */
  public static Vector<Double> getValues(UPair<Vector<Double>> sizes, UTuple4<Vector<Double>> data, boolean verbose) {
    Vector<Double> unnormed_sizes = new Vector<>();
    // Collects both size vectors into one list, so its total is the sum over all replicates of
    // both conditions.
    for (int i = 0; i < 2; i++) {
      Vector<Double> s = sizes.get(i == 0);
      for (int j = 0; j < s.size(); j++) unnormed_sizes.add(s.get(j));
    }

    if (verbose) {
      System.out.printf("sizes: %s\n", sizes);
      System.out.printf("data: %s\n", data);
    }

    // Example: with sizes.get(true) = (10, 30) and sizes.get(false) = (20, 40), sizeS = 100, so a
    // group-0 vector of two counts receives size factors 0.1 and 0.3.
    double sizeS = NumUtils.sum(unnormed_sizes);
    // Every data value takes the size of its own replicate in its own condition, divided by the
    // total of all replicate sizes, so there is one entry per value.
    Vector<Double> sizeFactors = make_plain(ObjectGetter.mapIndex(4, idx -> ObjectGetter.mapIndex(data.get(idx).size(), j -> sizes.get(idx < 2).get(j) / sizeS)));
    // dataS is the total count over all four groups and is the denominator of both rescaling
    // factors below.
    double dataS = NumUtils.sum(make_plain(ObjectGetter.mapIndex(4, idx -> data.get(idx))));
    // Size total per group, taken from the size vector of the group's condition. With the sizes
    // above this is (40, 40, 60, 60), and cond_sizesum becomes (80, 120), each condition's size
    // total counted twice.
    Vector<Double> trans_sizesum = ObjectGetter.mapIndex(4, idx -> NumUtils.sum(sizes.get(idx < 2)));
    Vector<Double> cond_sizesum = ObjectGetter.toVector(trans_sizesum.get(0) + trans_sizesum.get(1), trans_sizesum.get(2) + trans_sizesum.get(3));
    Vector<Double> c = new Vector<>();


    if (verbose) {
      System.out.printf("trans_sizesum: %s\n", trans_sizesum);
      System.out.printf("cond_sizesum: %s\n", cond_sizesum);
    }


    int nsamples = NumUtils.sum(ObjectGetter.mapIndex(4, idx -> data.get(idx).size()));

    // transsum holds each group's count total; consum adds groups 0 and 1, and groups 2 and 3,
    // giving one count total per condition.
    Vector<Double> transsum  = ObjectGetter.mapIndex(4, idx -> NumUtils.sum(data.get(idx)));
    Vector<Double> consum = ObjectGetter.toVector(transsum.get(0) + transsum.get(1), transsum.get(2) + transsum.get(3));

    double sum = consum.get(0) + consum.get(1);

    double epssum = sum + nsamples * EPS;
    ObjectGetter.apply(IteratorUtils.rangev(4), idx -> c.addAll(data.get(idx)));
    Vector<Double> cdata = make_plain(ObjectGetter.mapIndex(4, idx -> ObjectGetter.map(data.get(idx), d -> d + 0.)));
    // Dirichlet parameters shared by every ddirichlet call below: each count plus one plus EPS,
    // divided by the total count. Example: counts summing to 20 turn a count of 4 into a parameter
    // of about 0.25.
    Vector<Vector<Double>> normed = ObjectGetter.mapIndex(4, idx -> ObjectGetter.map(data.get(idx), x -> (x  + 1 + EPS)/ sum));


    Vector<Double> ceps = make_plain(normed);

    if (verbose)
      System.out.printf("sizes: %s\n trans sizesum: %s\n cond sizesum: %s\n", sizes, f(trans_sizesum), f(cond_sizesum));

    if (verbose)
      System.out.printf("\nl1: %s vs %s\n", f(sizeFactors), f(ceps));


    // Groups 0 and 1 share the first size vector and groups 2 and 3 the second, so a full
    // quadruple's size factors sum to two; n rescales them to one before they serve as the point.
    double l1= ddirichlet(n(sizeFactors), ceps);
    Vector<Double> conditions = new Vector<>();
    Vector<Double> trans_normalized = new Vector<Double>();

    // Each count is multiplied by its group's share of the total count. For example, a group
    // summing to 6 out of dataS = 20 has its counts scaled by 0.3; n removes the common scale
    // before evaluation.
    for (int i = 0; i < 4; i++) {
      double FACTOR = transsum.get(i) / dataS;
      if (verbose)
        System.out.printf("\t TRANS FACTOR: %d: %2.5f :transsum: %2.4f ,  trans sizesum: %2.4f\n",
          i, FACTOR, transsum.get(i), trans_sizesum.get(i));
      trans_normalized.addAll(ObjectGetter.map(data.get(i), x -> x * FACTOR));
    }

    Vector<Double> cond_normalized = new Vector<>();
    for (int i = 0; i < 4; i++) {
      // Each count is multiplied by its condition's size total divided by dataS. With cond_sizesum
      // (80, 120), condition-two counts weigh 1.5 times as much as condition-one counts before n
      // normalizes them.
      double size_info = i < 2 ? cond_sizesum.get(0) : cond_sizesum.get(1);
      double count_info = i < 2 ? consum.get(0) : consum.get(1);
      double FACTOR = (size_info) / dataS;
      cond_normalized.addAll(ObjectGetter.map(data.get(i), x -> x* FACTOR));
    }
    if (verbose)
      System.out.printf("\nl2: %s vs %s\n", f(n(cond_normalized)), f(ceps));
    double l2= ddirichlet(n(cond_normalized), ceps);
    if (verbose) System.out.printf("\nl3: %s vs %s\n", f(n(trans_normalized)), f(ceps));
    double l3= ddirichlet(n(trans_normalized), ceps);
    // sumc is the total count plus EPS for each value, so normed_factors sums to one and a zero
    // count becomes a tiny positive share.
    double sumc = NumUtils.sum(cdata) + c.size() * EPS;
    Vector<Double> normed_factors = ObjectGetter.map(cdata, x -> (x + EPS)/sumc);
    if (verbose)
      System.out.printf("\nl4: %s vs %s\n", f(normed_factors), f(ceps));
    double l4 = ddirichlet(normed_factors, ceps);
    if (verbose) System.out.printf("\tl1: %2.5f\n\tl2: %2.5f\n\tl3: %2.5f\n\t%2.5f\n\n", l1, l2, l3, l4);

    // Relates the gap between the condition-scaled and group-scaled densities to the gap between
    // the raw and condition-scaled ones. Example: l2 = -5, l3 = -7 and l4 = -1 give 2 / 4 = 0.5.
    // If l4 equals l2, the double division yields an infinite or NaN value rather than an
    // exception.
    double stat = (l2-l3) / (l4-l2);
    return ObjectGetter.toVector(l1, l2, l3, l4, stat);
  }


  /**
   * Turns each statistic into log10 of its upper-tail probability under a Pearson type VI
   * distribution from the R package PearsonDS. The shape parameters are df2/2 and df1/2 - df2/2,
   * with location 0 and scale 1. Statistics are capped at 1e10, and the returned list holds one
   * value per statistic in input order.
   */
  public static Vector<Double> calcP(Vector<Double> stats, int df1, int df2, boolean correct) {

    Rsession rs = new Rsession();

    rs.setUseCommandFile(true);
    // Defines bp once in the session, and each slice's call below reuses it.
    rs.invokeCommand("require(PearsonDS);  bp<-function(stat, df1, df2) { log(1-ppearsonVI(stat,df2/2, df1/2-df2/2, 0, 1), 10) }");
    double MAX = Math.pow(10, 10);
    int STEP = 50000;
    Vector<Double> logpvals = new Vector<Double>();
    // Processes the statistics in slices of STEP, appending each slice's results so that logpvals
    // stays aligned with stats.
    for (int i = 0; i < stats.size(); i+=STEP) {
      Vector<Double> slice = VectorUtils.slice(stats, i, i + STEP);
      rs.assignVector("statv", ObjectGetter.map(slice, x -> Math.min(x, MAX)));
      String cmd = String.format("bp(statv, %d, %d);", df1, df2);
      Vector<Double> sliceP = rs.getDoubleResult(cmd, 5000);
      // A result count that differs from the slice size ends the run: the R session is destroyed
      // first and then the error is thrown, so the caller gets no partial list.
      if (sliceP.size() != slice.size()) {
        rs.destroy();
        throw new FRuntimeException("R.session ERROR got %d result, wanted %d\n", sliceP.size(), slice.size());
      }
      logpvals.addAll(sliceP);
    }


    rs.assignVector("statv", ObjectGetter.map(stats, x -> Math.min(x, MAX)));
    String cmd = String.format("require(PearsonDS);  bp<-function(stat, df1, df2) { log(1-ppearsonVI(stat,df2/2, df1/2-df2/2, 0, 1), 10) };bp(statv, %d, %d);", df1, df2);
    rs.invokeCommand(cmd);
    rs.destroy();

    return logpvals;
  }




  /**
   * One choice of four positions in a getValues result vector, together with the AUROC that the
   * ratio built from them reached in eval.
   */
  public static class Comb {
    public Vector<Integer> selection = new Vector<>();
    public double auroc;
    public Comb(Vector<Integer> v, double r) {
      selection.addAll(v);
      auroc = r;
    }

    /**
     * Prints the positions 1-based, so a selection of (1, 0, 2, 3) appears as (l2 - l1) / (l3 -
     * l4).
     */
    public String toString() {
      return String.format("(l%d - l%d) / (l%d - l%d) = %2.3f", selection.get(0) + 1, selection.get(1) + 1,
        selection.get(2) + 1, selection.get(3) + 1, auroc);
    }
  }

  /**
   * Searches ratio statistics of the form (v[a] - v[b]) / (v[c] - v[d]) over getValues result
   * vectors and ranks them by AUROC. data holds, per gene, one result vector for each transcript
   * pair plus whether the gene is truly differential. A gene's score under a candidate is the
   * largest ratio among its pairs.
   */
  public static void eval(Vector<Pair<Vector<Vector<Double>>, Boolean>> data, RocInfo ri) {
    PermutationIterator pi = new PermutationIterator(4);
    // Enumerates index vectors of length four, one digit per ratio position, with 4 as the bound
    // for every digit.
    IncrementableVector iv =new IncrementableVector(ObjectGetter.mapIndex(4, idx -> 4));
    Vector<Comb> results = new Vector<Comb>();
    while (iv.hasNext()) {
      Vector<Integer> V = iv.next();
      // Keeps only candidates whose first two digits multiply to 2, which for non-negative digits
      // means (1, 2) or (2, 1), so the numerator always compares l2 with l3.
      if (V.get(0) * V.get(1) != 2) continue;
      boolean alleq = true;
      for (int i = 1; alleq && i < 4; i++) {
        alleq = 0 == V.get(i) - V.get(0);
      }
      if (alleq) continue;
      System.out.printf("next: %s\n", V);
      Vector<Pair<Double, Boolean>> r = new Vector<Pair<Double,Boolean>>();
      for (int di = 0; di < data.size(); di++) {
        Vector<Vector<Double>> d = data.get(di).getFirst();
        Vector<Double> stats = new Vector<Double>();
        for (int i = 0; i < d.size(); i++) {
          Vector<Double> sd = d.get(i);
          stats.add((sd.get(V.get(0)) - sd.get(V.get(1))) / (sd.get(V.get(2)) - sd.get(V.get(3))));
        }
        r.add(Pair.create(NumUtils.max(stats), data.get(di).getSecond()));
      }
      // If the ROC computation throws, the RocInfo is destroyed and replaced so the next candidate
      // starts fresh, and the failing candidate gets no Comb entry.
      try {
        ri.calc_roc(r, false);
      } catch (Exception e) {
        System.err.printf("error at %s\n", V);
        ri.destroy();
        ri = new RocInfo();
        continue;
      }

      System.out.printf("V: %s auroc: %2.3f\n", V, ri.getAUROC());
      System.err.printf("V: %s auroc: %2.3f\n", V, ri.getAUROC());
      results.add(new Comb(V, ri.getAUROC()));
    }
    NumUtils.sort(results, c -> c.auroc, true);
    for (Comb c : results) {
      System.out.println(c);
    }
  }


  /**
   * For each gene, turns every count quadruple from data_getter into a getValues result after
   * adding PSEUDO, and pairs that list with the gene's flag. All genes share the same sizes, and
   * the output follows the iteration order of genes.
   */
  public static  <A> Vector<Pair<Vector<Vector<Double>>, Boolean>> getData(Collection<String> genes, UPair<Vector<Double>> sizes, MapGetter<String, Vector<UTuple4<Vector<Double>>>> data_getter, MapGetter<String, Boolean> real_getter) {
    Vector<Pair<Vector<Vector<Double>>, Boolean>> rv = new  Vector<>();
    for (String g : genes) {
      // real_getter must return a non-null Boolean for every gene, because the value is unboxed
      // here.
      boolean is_real = real_getter.get(g);
      Vector<Vector<Double>> res = ObjectGetter.map(data_getter.get(g), dv -> getValues(sizes, createPseudoUV(dv), false));
      rv.add(Pair.create(res,is_real));
    }


    return rv;
  }

  /**
   * Derives per-replicate sizes from the simulated truth. For each replicate index,
   * MapBuilder.update combines that replicate's value from every differential transcript of every
   * gene, separately for condition one (first vector) and condition two. The keys have no gaps,
   * running from 0 to the longest replicate list less one, since every transcript contributes
   * indices starting at 0.
   */
  public static UPair<Vector<Double>> getSizes(HashMap<String, DiffGene> m) {
    HashMap<Integer, Integer> rep1_sum = new HashMap<>();
    HashMap<Integer, Integer> rep2_sum = new HashMap<>();
    for (DiffGene dg : m.values()) {
      for (DiffTr dtr : dg.diff_transcripts) {
        for (int i =0; i < dtr.cond1.size(); i++) MapBuilder.update(rep1_sum, i, dtr.cond1.get(i));
        for (int i =0; i < dtr.cond2.size(); i++) MapBuilder.update(rep2_sum, i, dtr.cond2.get(i));
      }
    }




    Vector<Integer> repkeys1 = ObjectGetter.toSortedVector(rep1_sum.keySet(), true);
    Vector<Integer> repkeys2 = ObjectGetter.toSortedVector(rep2_sum.keySet(), true);




    Vector<Double> sizes1 = ObjectGetter.map(repkeys1, r -> 0. + rep1_sum.get(r));
    Vector<Double> sizes2 = ObjectGetter.map(repkeys2, r -> 0. + rep2_sum.get(r));


    return UPair.createU(sizes1, sizes2);
  }

  /**
   * One transcript pair of a gene, holding extracted counts (cdata) and simulated counts
   * (simul_data) in the four-group layout, their getValues results, and the scores GeneInfo.calc
   * derives from them.
   */
  public static class TrPairInfo {
    String gene,tr1,tr2;
    boolean real;
    UTuple4<Vector<Double>> cdata, simul_data;
    Vector<Double> simul_statinfo;
    Vector<Double> c_statinfo;

    double simul_score;
    double c_score;
    /**
     * Simulated score minus extracted score, set by GeneInfo.calc.
     */
    double score_diff;




    public TrPairInfo(String gene, String tr1, String tr2, boolean real, UTuple4<Vector<Double>> simul, UTuple4<Vector<Double>> cdata) {
      this.gene = gene;
      this.tr1  = tr1;
      this.tr2 = tr2;
      this.real = real;
      this.cdata = cdata;
      simul_data = simul;
    }


    /**
     * One row per pair; main's calc menu reads the gene, t1 and t2 columns back from the selected
     * row.
     */
    public static DataTable toTable(Vector<TrPairInfo> v) {
      return DataTable.buildTable(v, DataTable.buildHeader("gene", (TrPairInfo tpi) -> tpi.gene).
          add("t1", t -> t.tr1).
          add("t2", t -> t.tr2).
          add("real", t -> t.real).
          add("simul.score", t -> t.simul_score).
          add("c.score", t -> t.c_score).
          add("sdiff", t -> t.score_diff).
          add("cdata", t -> t.cdata).
          add("cstats", t -> t.c_statinfo)
          .add("sdata" , t -> t.simul_data)
          .add("sstats", t -> t.simul_statinfo)
          );

    }
  }

  /**
   * All-zero quadruple shaped like the simulated data of dg's two source transcripts, in the order
   * getSimulData uses: transcript one then transcript two for condition one, then the same for
   * condition two. It fills whichever side of a TrPairInfo has no counts; a null dg gives null.
   */
  public static UTuple4<Vector<Double>> getEmpty(DiffGene dg) {
    if (dg== null) return null;
    Vector<Double> t1_c1 = ObjectGetter.map(dg.src1.cond1, d -> 0.);
    Vector<Double> t1_c2 = ObjectGetter.map(dg.src1.cond2, d -> 0.);
    Vector<Double> t2_c1 = ObjectGetter.map(dg.src2.cond1, d -> 0.);
    Vector<Double> t2_c2 = ObjectGetter.map(dg.src2.cond2, d -> 0.);
    return UTuple4.createU(t1_c1, t2_c1, t1_c2, t2_c2);
  }

  /**
   * Collects every transcript pair of one gene from both sources. Pairs found in the computed
   * pairwise results carry their extracted counts, and pairs present only in the simulation carry
   * zero extracted counts.
   */
  public static class GeneInfo {
    String gene;
    boolean real;
    Vector<TrPairInfo> tpinfos = new Vector<>();
    /**
     * Keyed by the sorted transcript-name pair and filled only for pairs that have computed
     * results.
     */
    HashMap<UPair<String>, TrPairInfo> lookup = new HashMap<>();

    public GeneInfo(DiffGene dg, boolean real, MultiDiffGene mdg) {

      this.real = real;
      // The name comes from mdg, so a gene without computed results gets a null name even when dg
      // is present.
      this.gene = mdg == null ? null : mdg.gene;
      // Simulated quadruple for every transcript pair of dg, including each transcript paired with
      // itself; empty when dg is null.
      HashMap<UPair<String>, UTuple4<Vector<Double>>> smap = dg == null  ? new HashMap<>() : getSimulData(dg);
      Vector<TrPairInfo> tvec = new Vector<>();
      HashSet<UPair<String>> cset = new HashSet<>();
      if (mdg != null) {
        for (MultiDiffTr mdt : mdg.multi_tr_infos) {
          //one entry per tested transcript of the pair
          for (int totest = 0; totest < 2; totest++) {
            //need to gather the values from the rep pairs in a tr pair
            UPair<HashMap<String, Double>> rep1counts = UPair.createU(new HashMap<>(), new HashMap<>());

            UPair<HashMap<String, Double>> rep2counts = UPair.createU(new HashMap<>(), new HashMap<>());
            //go through the replicate pairs and store the values of rep1/2 by replicate name
            for (TPairInfo tpi : mdt.v) {
              // alpha less one is stored under the rep1 name and beta less one under the rep2
              // name, first from the tested transcript's info and then from merged_fcinfo. A
              // replicate seen in several replicate pairs keeps the value of the last pair, so
              // each replicate contributes once. In the quadruple built below, positions 0 and 2
              // hold tested values and 1 and 3 merged values.
              DiffAltSplicProbCalculator.FCInfo fi = tpi.fc_infos.get(totest);
              rep1counts.getFirst().put(tpi.rep1, fi.alpha -1);
              rep2counts.getFirst().put(tpi.rep2, fi.beta - 1);
              fi = tpi.merged_fcinfo;
              rep1counts.getSecond().put(tpi.rep1, fi.alpha - 1);
              rep2counts.getSecond().put(tpi.rep2, fi.beta -1);
            }

            //now discard the replicate names and just build up the lists of values
            UTuple4<Vector<Double>> cdata = UTuple4.createU(ObjectGetter.toVector(rep1counts.getFirst().values()),
                ObjectGetter.toVector(rep1counts.getSecond().values()), ObjectGetter.toVector(rep2counts.getFirst().values()),
                ObjectGetter.toVector(rep2counts.getSecond().values()));


            // Both tested transcripts of a pair share this key, so lookup keeps the entry built
            // last while tpinfos holds both. When the simulation lacks the pair, the simulated
            // side becomes all zeros via getEmpty, or null if dg is null.
            UPair<String> skey = UPair.createUSorted(mdt.tr1, mdt.tr2);
            cset.add(skey);
            UTuple4<Vector<Double>> sdata = smap.get(skey);
            TrPairInfo trp = new TrPairInfo(gene, mdt.tr1, mdt.tr2, real,  sdata != null ? sdata : getEmpty(dg), cdata);
            lookup.put(skey, trp);
            tpinfos.add(trp);
          }
        }
      }
      // Simulated pairs with no computed result are still added, with zero extracted counts, so
      // they get a simulated score; they are not entered into lookup.
      for (UPair<String> up : SetInfo.minus(smap.keySet(), cset)) {
        tpinfos.add(new TrPairInfo(gene, up.getFirst(), up.getSecond(), real,  smap.get(up), getEmpty(dg)));
      }

    }

    /**
     * c_statinfo and simul_statinfo must already be set, as getCalcedGenes does, because both are
     * passed straight to score_getter. The pairs are then sorted by simulated score, and main
     * takes the first pair after this sort as the gene's representative.
     */
    public void calc(MapGetter<Vector<Double>, Double> score_getter) {
      ObjectGetter.apply(tpinfos, tpi -> {
       tpi.c_score = score_getter.get(tpi.c_statinfo);
        tpi.simul_score = score_getter.get(tpi.simul_statinfo);
        tpi.score_diff = tpi.simul_score - tpi.c_score;
      });
      NumUtils.sort(tpinfos, tpi -> tpi.simul_score, false);
    }

  }


  /**
   * Builds a GeneInfo for every simulated gene of the condition pair, whether or not cm holds a
   * computed result for it. It then fills in getValues results for both count sources of every
   * transcript pair, using the given sizes.
   */
  public static Vector<GeneInfo> getCalcedGenes(DiffAsSetup diffsetup, UPair<Vector<Double>> sizes, UPair<String> cp, HashMap<String, MultiDiffGene> cm) {
    HashMap<String, DiffGene> m = diffsetup.get(cp);
    Vector<GeneInfo> rv = new Vector<>();
    // Names of the genes flagged as truly differential for cp.
    HashSet<String> reals = diffsetup.getReals(cp);

    for (String g : m.keySet()) {
      MultiDiffGene mdg = cm.get(g);
      DiffGene dg = m.get(g);
      rv.add(new GeneInfo(dg, reals.contains(g), mdg));
    }
    //for each of the transcript pairs, compute the statistics of the extracted and the simulated counts
    ObjectGetter.apply(rv, gi ->
      ObjectGetter.apply(gi.tpinfos, ti -> {
        ti.c_statinfo = getValues(sizes, createPseudoUV(ti.cdata), false);
        ti.simul_statinfo = getValues(sizes, createPseudoUV(ti.simul_data), false);
      })
    );
    return rv;
  }

  /**
   * Produces eval input from extracted counts: one getValues result per transcript pair of each
   * simulated gene, with sizes from getSizes. Pairs known only from the simulation contribute
   * all-zero extracted counts.
   */
  public static Vector<Pair<Vector<Vector<Double>>, Boolean>> getCalcedData(DiffAsSetup diffsetup, UPair<String> cp, HashMap<String, MultiDiffGene> cm) {
    HashMap<String, DiffGene> m = diffsetup.get(cp);
    HashSet<String> reals = diffsetup.getReals(cp);
    return getData(m.keySet(), getSizes(m), s -> {
      MultiDiffGene mdg = cm.get(s);
      DiffGene dg = m.get(s);
      return ObjectGetter.map(new GeneInfo(dg, reals.contains(s), mdg).tpinfos, t -> t.cdata);
    }, s -> reals.contains(s)
      );
  }

  /**
   * Builds a simulated quadruple for every pair of dg's differential transcripts, taken in name
   * order with j starting at i. Each unordered pair therefore appears once, and each transcript is
   * also paired with itself. Values are copied as doubles into the four-group layout.
   */
  static HashMap< UPair<String>, UTuple4<Vector<Double>>> getSimulData(DiffGene dg) {
    HashMap< UPair<String>, UTuple4<Vector<Double>>> rv = new HashMap<>();
    Vector<DiffTr> strans = ObjectGetter.toSortedVector(dg.diff_transcripts, t -> t.trname, true);
    for (int i = 0; i < strans.size(); i++) {
      DiffTr src1 = strans.get(i);
      for (int j = i; j < strans.size(); j++){
        DiffTr src2 = strans.get(j);
        Vector<Double> t1_c1 = ObjectGetter.map(src1.cond1, d -> 0. + d);
        Vector<Double> t1_c2 = ObjectGetter.map(src1.cond2, d -> 0. + d);
        Vector<Double> t2_c1 = ObjectGetter.map(src2.cond1, d -> 0. + d);
        Vector<Double> t2_c2 = ObjectGetter.map(src2.cond2, d -> 0. + d);
        UTuple4<Vector<Double>> sdata = UTuple4.createU(t1_c1, t2_c1, t1_c2, t2_c2);
        rv.put( UPair.createU(src1.trname, src2.trname), sdata);
      }
    }
    return rv;
  }


  /**
   * Produces eval input from the simulated counts of every transcript pair of each gene, self
   * pairs included.
   */
  public static Vector<Pair<Vector<Vector<Double>>, Boolean>> getSimulData(DiffAsSetup diffsetup, UPair<String> cp) {
    HashMap<String, DiffGene> m = diffsetup.get(cp);
    HashSet<String> reals = diffsetup.getReals(cp);
   return getData(m.keySet(), getSizes(m), s -> ObjectGetter.toVector(getSimulData(m.get(s)).values()), s -> reals.contains(s));


  }

  /**
   * Counts the reads of all given samples over one gene's region and prints the fragment counts of
   * the two transcripts, those exclusive to each, and those shared. It sets the static
   * NODOWNSAMPLE flag, which stays set after the call.
   */
  static void test(String gene, String tr1, String tr2,  IsoformRegionGetter annot, Vector<Sample> cond1, Vector<Sample> cond2) {
    DownSampleInfo.NODOWNSAMPLE = true;
    LogConfig.getLogger();

    // The gene id must be known to annot, because the region's fields are read directly below.
    MultiIsoformRegion g = annot.getRegionById(gene);


    Vector<Sample> samples = VectorUtils.join(cond1, cond2);
    Vector<MultiIsoformRegion> overlapping = ObjectGetter.toVector(annot.getRegions(g.chr, g.start, g.end));

    RegionRVCacher grvc = new RegionRVCacher(g, overlapping);

    HashMap<Sample, MultiIsoformRegionCount> counts = new HashMap<>();

    // Samples are counted in parallel, and the callback can run on several threads, so writes to
    // the shared HashMap are synchronized.
    ThreadUtils.runLambdas(samples, s -> s.count(grvc, c -> {
      synchronized (counts) {
        counts.put(s, c);
      }
    }), samples.size(), 100, true, 1, null);


    MapGetter<Integer, Double> downsampler = d -> d == null ? 0. : d;


    HashMap<Sample, Double> gene_factors = new HashMap<>();



    // A transcript's fragment set is the union, over all samples, of the fragments counted for it;
    // SetInfo then splits the two sets into exclusive and shared parts.
    Set<RegionVector> tr1frags = SetInfo.union(ObjectGetter.map(counts.values(),  cnt -> cnt.getIsoformCounts(tr1).fr2counts.getRegionVectorSet()));
    Set<RegionVector> tr2frags = SetInfo.union(ObjectGetter.map(counts.values(),  cnt -> cnt.getIsoformCounts(tr2).fr2counts.getRegionVectorSet()));

    SetInfo<RegionVector> SI = new SetInfo<>(tr1frags, tr2frags, 15);

    System.out.printf("t1: %d t2: %d distinct: %d,%d common: %d\n", tr1frags.size(), tr2frags.size(), SI.exl_set1.size(), SI.exl_set2.size(), SI.intersection_set.size());

  }



  /**
   * Holds what recalc needs to recount a pair from reads: the organism's annotation, all samples,
   * and the samples of each condition of the pair, in the order the condition map lists their
   * replicates.
   */
  static class ReCalcInfo {
    GTFAnnotation gtf;
    IsoformRegionGetter annot;
    HashMap<String, Vector<String>> cond2reps;
    Vector<Sample> samples;
    Vector<Sample> cond1samples,cond2samples;

    /**
     * Every replicate name listed for either condition must match a sample name; otherwise the
     * index lookup yields null, and unboxing it throws a NullPointerException.
     */
    public ReCalcInfo(String org, File conditions, File samples, UPair<String> condpair) {
      gtf = ConfigManager.getGenomicOrganism(org).getAnnot();
      gtf.setCaching(false);
      annot = new GTFIsoformRegionGetter(gtf);
      //here we have the condition / replicate mapping
      cond2reps = PairwiseResultReader.readCondMap(conditions);

      //now we get a vector of samples from the samples argument
      this.samples = Sample.readSamples(samples, null, annot);
      //get a map of sample names to indexes
      HashMap<String, Integer> s2idx = ObjectGetter.buildReverseMap(IteratorUtils.rangev(this.samples), idx -> this.samples.get(idx).name);

      //look up the sample indexes of the replicates of both conditions
      Vector<Integer> reps1 = ObjectGetter.map(cond2reps.get(condpair.getFirst()), r -> s2idx.get(r));
      Vector<Integer> reps2 = ObjectGetter.map(cond2reps.get(condpair.getSecond()), r -> s2idx.get(r));

      //now we have the samples of the two conditions
      cond1samples = ObjectGetter.map(reps1, idx -> this.samples.get(idx));
      cond2samples = ObjectGetter.map(reps2, idx -> this.samples.get(idx));
    }


    /**
     * Sums the sample's counts over the given fragments, counting a fragment missing from the
     * sample's counts as 0; the sample itself must have an entry in counts.
     */
    public double c(Set<RegionVector> frags,HashMap<Sample, MultiIsoformRegionCount> counts, Sample s) {
      return NumUtils.sum(frags, fr -> 0.+NumUtils.getDefault(counts.get(s).fragments.get(fr),0), 0.);
    }



    /**
     * One summed count per sample of the chosen condition, in that condition's sample order.
     */
    public Vector<Double> mc(Set<RegionVector> frags,HashMap<Sample, MultiIsoformRegionCount> counts, boolean firstcond) {
      return ObjectGetter.map(firstcond ? cond1samples : cond2samples,  s -> c(frags, counts, s));
    }

    public UPair<Vector<Double>> getCounts(Set<RegionVector> frags, HashMap<Sample, MultiIsoformRegionCount> counts) {
      return UPair.createU(mc(frags, counts, true), mc(frags, counts, false));
    }



    /**
     * Recounts every sample over the gene's region, not only those of the two conditions. For each
     * condition it sums per-replicate counts over six fragment sets: each transcript's fragments,
     * the fragments exclusive to each, the shared ones, and their union. Like test, it sets the
     * static NODOWNSAMPLE flag.
     */
    public TrPairResult recalc(String gene, String tr1, String tr2) {
      DownSampleInfo.NODOWNSAMPLE = true;
      LogConfig.getLogger();

      MultiIsoformRegion g = annot.getRegionById(gene);


      Vector<MultiIsoformRegion> overlapping = ObjectGetter.toVector(annot.getRegions(g.chr, g.start, g.end));

      RegionRVCacher grvc = new RegionRVCacher(g, overlapping);

      HashMap<Sample, MultiIsoformRegionCount> counts = new HashMap<>();

      ThreadUtils.runLambdas(samples, s -> s.count(grvc, c -> {
        synchronized (counts) {
          counts.put(s, c);
        }
      }), samples.size(), 100, true, 1, null);


      MapGetter<Integer, Double> downsampler = d -> d == null ? 0. : d;


      HashMap<Sample, Double> gene_factors = new HashMap<>();

      TrPairResult tpr = new TrPairResult(gene, tr1, tr2);
      tpr.tr1frags = SetInfo.union(ObjectGetter.map(counts.values(),  cnt -> cnt.getIsoformCounts(tr1).fr2counts.getRegionVectorSet()));
      tpr.tr2frags = SetInfo.union(ObjectGetter.map(counts.values(),  cnt -> cnt.getIsoformCounts(tr2).fr2counts.getRegionVectorSet()));

      tpr.SI = new SetInfo<>(tpr.tr1frags, tpr.tr2frags, 15);

      System.out.printf("t1: %d t2: %d distinct: %d,%d common: %d\n", tpr.tr1frags.size(), tpr.tr2frags.size(), tpr.SI.exl_set1.size(), tpr.SI.exl_set2.size(), tpr.SI.intersection_set.size());
      // Prints each sample's total fragment count over the region.
      System.out.printf("gene counts: %s\n", ObjectGetter.map(samples, s->counts.get(s).fragments.getSumCounts()));

      tpr.t1_counts = getCounts(tpr.tr1frags, counts);
      tpr.t2_counts = getCounts(tpr.tr2frags, counts);

      tpr.t1_dcounts = getCounts(tpr.SI.exl_set1, counts);
      tpr.t2_dcounts = getCounts(tpr.SI.exl_set2, counts);

      tpr.merged_counts = getCounts(tpr.SI.intersection_set, counts);
      tpr.all_counts = getCounts(tpr.SI.union_set, counts);



      return tpr;

    }
  }



  /**
   * recalc's result for one transcript pair; each count pair holds condition one's replicate
   * values first and condition two's second. rc1 and rc2 are filled only by getStat.
   */
  static class TrPairResult {
    String gene,tr1,tr2;
    Set<RegionVector> tr1frags, tr2frags;
    SetInfo<RegionVector> SI;
    UPair<Vector<Double>> t1_counts, t2_counts;
    UPair<Vector<Double>> t1_dcounts, t2_dcounts, merged_counts;
    UPair<Vector<Double>> all_counts;
    RCalculator rc1,rc2;


    public TrPairResult(String gene, String tr1, String tr2) {
      this.gene =gene;
      this.tr1 = tr1; this.tr2 = tr2;
    }


    public String toString() {
      return String.format("%s %s,%s\n\tt1: %s\n\tt2: %s\n\ttd1: %s\n\ttd2%s\n\tmerged: %s\n\tunion: %s\n\n", gene, tr1, tr2, t1_counts, t2_counts, t1_dcounts, t2_dcounts, merged_counts, all_counts);
    }


    /**
     * Compares each transcript's exclusive fragments with the shared ones, placing exclusive
     * counts at positions 0 and 2 and shared counts at 1 and 3. This matches the
     * tested-versus-merged layout of the extracted data. recalc must have filled the count fields
     * first.
     */
    public void getStat(UPair<Vector<Double>> sizes) {

      rc1 = new RCalculator(sizes, UTuple4.createU(t1_dcounts.getFirst(), merged_counts.getFirst(),t1_dcounts.getSecond(),merged_counts.getSecond()));
      rc2 = new RCalculator(sizes, UTuple4.createU(t2_dcounts.getFirst(), merged_counts.getFirst(),t2_dcounts.getSecond(),merged_counts.getSecond()));

      System.out.printf("t1d vs merged: %2.3f %s -> (%s)\n", rc1.score, rc1.data, rc1.levels);
      System.out.printf("t2d vs merged: %2.3f %s -> (%s)\n", rc2.score, rc2.data, rc2.levels);
    }
  }

  /**
   * Reads the simulation setup and, when conditions are given, the pairwise splicing results from
   * splicdir, then works on the setup's first condition pair only. With the gui switch it scores
   * every gene by its first pair under STAT_FUNCTION and opens a table. Otherwise it scores each
   * computed gene's best simulated pair with RCalculator on both count sources, prints both AUROC
   * values and opens a table with check and recalc menus.
   */
  public static void main(String[] args) {
    Locale.setDefault(Locale.UK);

    SimpleOptionParser cmd = new SimpleOptionParser("simulconds" ,"simulgenes","splicdir", "conditions", "gui", "samples", "org");
    cmd.setFile("conditions", "simulconds", "simulgenes", "samples");
    cmd.setDir("splicdir");
    cmd.setOptional("conditions","splicdir");
    cmd.setSwitches("gui");
    cmd.setDefault("org", "3702");
    if (!OptionParser.parseParams(args, true, false, true, cmd)) return;

    // Stays null without conditions; the gui path reads it without a check, so it needs
    // conditions.
    HashMap<UPair<String>, Vector<MultiDiffGene>> calced = null;
    if (cmd.isOptionSet("conditions"))
      calced = PairwiseResultReader.readSplicInfos(cmd.getFile("splicdir"), cmd.getFile("conditions"));

    DiffAsSetup s = new DiffAsSetup(cmd.getFile("simulconds"), cmd.getFile("simulgenes"));

    // we have the  information about the condition pair
    UPair<String> cp = ObjectGetter.first(s.getCondPairs());

    // Recalculation is only possible when samples and conditions are given. Otherwise rci stays null.
    ReCalcInfo rci = !cmd.isOptionSet("samples") || !cmd.isOptionSet("conditions") ? null : new ReCalcInfo(cmd.getValue("org"), cmd.getFile("conditions"), cmd.getFile("samples"), cp);

    if (cmd.isSet("gui")) {
      HashMap<String, MultiDiffGene> cm = ObjectGetter.buildReverseMap(calced.get(cp), m -> m.gene);
      Vector<GeneInfo> vgi = getCalcedGenes(s, getSizes(s.get(cp)), cp,  cm);
      // Reads positions 1 to 3 of a getValues result as (l3 - l2) / max(l4 - l3, l4 - l2).
      // Example: l2 = -5, l3 = -7 and l4 = -1 give -2 / max(6, 4), about -0.333.
      MapGetter<Vector<Double>, Double> STAT_FUNCTION = v ->
      ((v.get(2) - v.get(1) ) /   Math.max((v.get(3) - v.get(2)), v.get(3) - v.get(1)));

      ObjectGetter.apply(vgi, g -> g.calc(STAT_FUNCTION));

      Vector<TrPairInfo> tv = ObjectGetter.map(vgi, gi -> gi.tpinfos.get(0));

      RocInfo ri = new RocInfo();
      // The simulated score enters the ROC negated, the extracted score as is.
      ri.calc_roc(ObjectGetter.map(tv, tpi -> Pair.create(-tpi.simul_score, tpi.real)), false);
      System.out.printf("AUROC: %2.4f\n", ri.getAUROC());
      ri.calc_roc(ObjectGetter.map(tv, tpi-> Pair.create(tpi.c_score, tpi.real)), false);
      System.out.printf("C AUROC: %2.4f\n", ri.getAUROC());

      // Choosing calc calls recalc on rci directly, so this menu works only in runs where rci was
      // built.
      PagedDataTable.getDetailViewFrame(TrPairInfo.toTable(tv), null, null).addMenu("calc", og ->
        rci.recalc(og.getString("gene"),og.getString("t1"), og.getString("t2")));

      return;
    }


    RocInfo ri = new RocInfo();

    // Without computed results there is nothing to compare, so the run ends here.
    if (calced == null) return;
    HashMap<String, MultiDiffGene> cm = ObjectGetter.buildReverseMap(calced.get(cp), m -> m.gene);

    HashMap<String, DiffGene> m = s.get(cp);

    UPair<Vector<Double>> sizes = getSizes(m);
    HashSet<String> reals = s.getReals(cp);

    Vector<Double> llist = new Vector<>();
    Vector<TrPairInfo> vinfos = new Vector<>();
    Vector<RCalculator> vsimul = new Vector<>(), vcalc = new Vector<>();
    Vector<DiffGene> vdiffs = new Vector<>();
    HashSet<String> predicted = new HashSet<>();
    int nmissing_best = 0;

    // Only genes present in both the computed results and the simulation are scored. The best pair
    // is the simulation's two source transcripts, and a gene whose computed results lack that pair
    // is counted as missing and skipped.
    for (MultiDiffGene mdg : cm.values()) {
      DiffGene dg = m.get(mdg.gene);
      if (dg == null) continue;
      predicted.add(mdg.gene);

      UPair<String> bestpair = UPair.createUSorted(dg.src1.trname, dg.src2.trname);
      GeneInfo gi = new GeneInfo(dg, reals.contains(mdg.gene), mdg);
      TrPairInfo binfo = gi.lookup.get(bestpair);
      if (binfo == null) {
        System.err.printf("missing best info: %s (should be: %s got: %s)\n", mdg.gene, bestpair, gi.lookup.keySet());
        nmissing_best++;
        continue;
      }

      // vdiffs, vinfos, vsimul and vcalc grow together, so one index addresses the same gene in
      // all four; the idx column added to the table below relies on this.
      vdiffs.add(dg);
      vinfos.add(binfo);
      vsimul.add(new RCalculator(sizes, binfo.simul_data));
      vcalc.add(new RCalculator(sizes, binfo.cdata));


    }



    // Labels come from reals by gene name, which here is mdg's gene, because every kept mdg is
    // non-null.
    Vector<Pair<Double, Boolean>> sresult = ObjectGetter.mapIndex(vinfos.size(), idx -> Pair.create(vsimul.get(idx).score, reals.contains(vinfos.get(idx).gene)));
    Vector<Pair<Double, Boolean>> cresult = ObjectGetter.mapIndex(vinfos.size(), idx -> Pair.create(vcalc.get(idx).score, reals.contains(vinfos.get(idx).gene)));

    System.out.printf("missing best: %d\n", nmissing_best);
    ri.calc_roc(sresult, false);
    System.out.printf("SIMULATED COUNTS: AUROC: %2.4f\n", ri.getAUROC());

    ri.calc_roc(cresult, false);
    System.out.printf("EXTRACTED COUNTS: AUROC: %2.4f\n", ri.getAUROC());

    ri.destroy();

    // One row per scored gene in vdiffs order, extended with the simulated score, the extracted
    // score and the row index.
    DataTable dt = s.getTable(cp, vdiffs);
    dt.extendTable(vsimul, buildHeader("s_score", r -> r.score));
    dt.extendTable(vcalc, buildHeader("c_score", r -> r.score));
    dt.extendTable(IteratorUtils.rangev(vcalc), buildHeader("idx", idx -> idx));

    PlotCreator pc = new PlotCreator();
    // Recomputes both calculators' scores for the selected row with verbose output and shows their
    // images.
    PagedDataTable.getDetailViewFrame(dt, null, null).addMenu("check", og ->  {
      int idx = og.getInt("idx");
      RCalculator r1 = vsimul.get(idx);
      RCalculator r2 = vcalc.get(idx);
      r1.getScore("SIMUL", true);
      r2.getScore("CALC ", true);
      ImageUtils.showImage("simul",r1.getImg(pc), false);
      ImageUtils.showImage("calc", r2.getImg(pc), false);
    }
    ).addMenu("recalc", og -> {
      // Prints the row's simulated quadruple and whether the gene is real, then the recounted
      // counts. Finally it prints the RCalculator scores of each transcript's exclusive fragments
      // against the shared ones, using the sizes derived from the simulation.
      TrPairResult tpr = rci.recalc(og.getString("gene"),og.getString("tr1"), og.getString("tr2"));
      int idx = og.getInt("idx");
      RCalculator r1 = vsimul.get(idx);
      System.out.printf("SIMUL DATA: %s REAL: %s\n", r1.data, reals.contains(tpr.gene));
      System.out.println(tpr);
      tpr.getStat(sizes);


    });

  }









}
