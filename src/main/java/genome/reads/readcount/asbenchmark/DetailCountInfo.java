/*
 * Parses per-gene detail records (a '>' header naming the gene, then one line per fragment with
 * region, comma-separated transcripts and per-condition comma-separated replicate counts) into
 * fragment-indexed maps. DetailStatInfo takes one transcript pair, downscales the counts, sums
 * them over fragment groups of each transcript, their union and their overlap, and scores the pair
 * with Dirichlet, beta-binomial, RCalculator and permutation t-test statistics. main runs one of
 * three modes: extract writes summed counts, eval turns a score table into p-values, adjusted
 * p-values, AUROCs and plots, and the default mode scores all genes in parallel. Static flags set
 * by main decide which statistics every DetailStatInfo computes.
 */
package genome.reads.readcount.asbenchmark;

import genome.reads.readcount.DiffAltSplicProbCalculator;

import java.io.File;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import lmu.utils.DataTable;
import lmu.utils.EnumGetter;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.IteratorUtils;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.PeakableIterator;
import lmu.utils.RegionVector;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.ThreadUtils;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.fdr.BenjaminiHochberg;
import lmu.utils.fdr.RocInfo;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.tuple.Tuple3;
import lmu.utils.tuple.UTuple3;
import lmu.utils.tuple.UTuple4;

import org.apache.commons.math3.distribution.ChiSquaredDistribution;
import org.apache.commons.math3.special.Gamma;
import org.apache.commons.math3.stat.inference.TTest;

public class DetailCountInfo {

  /**
   * Gene name: the first tab field of the header line once the leading '>' is dropped.
   */
  String gene;
  /**
   * Distinct transcripts seen on kept fragment lines, in HashSet iteration order, so the tr1/tr2
   * order of pairs built from it is not sorted.
   */
  Vector<String> trs;
  /**
   * Region of each kept fragment, filled only when read_regvecs is set; position k belongs to
   * fragment index k because both grow together in the constructor.
   */
  Vector<RegionVector> regvecs= new Vector<>();
  /**
   * Transcript to the indices of kept fragments that list it; Sets reads this to split fragments
   * between two transcripts.
   */
  HashMap<String, HashSet<Integer>> tr2frag=new HashMap<>();
  /**
   * Fragment index to the transcripts named on that line, the inverse of tr2frag.
   */
  HashMap<Integer, HashSet<String>> transcripts= new HashMap<>();
  /**
   * Fragment index to (first-condition replicate counts, second-condition replicate counts);
   * indices run densely from 0 because skipped lines do not use one up.
   */
  HashMap<Integer,UPair<Vector<Double>>> counts= new HashMap<>();

  /**
   * Empty instance that downscale fills field by field.
   */
  DetailCountInfo(){}

  public Vector<String> getTranscripts(){ return trs; }

  /**
   * Returns a copy that shares gene, transcripts, regions, both fragment maps and replicate_sizes
   * by reference, so changes to those through either object show in both; only counts is new. Each
   * fragment's counts, over both conditions together, are multiplied by factor/max. NONE keeps
   * counts (m=1); MAX makes each fragment's largest count 1, e.g. counts (2,4 | 8) become
   * (0.25,0.5 | 1). Because scaling is per fragment, the group sums in DetailStatInfo weigh
   * fragments differently from the raw file.
   */
  public DetailCountInfo downscale(DOWNSAMPLE_METHOD dsm){
    DetailCountInfo dci= new DetailCountInfo();
    dci.gene=this.gene;
    dci.trs=this.trs;
    dci.regvecs= this.regvecs;
    dci.tr2frag = this.tr2frag;
    dci.transcripts= this.transcripts;
    dci.replicate_sizes= this.replicate_sizes;
    dci.counts=new HashMap<>();
    for(Map.Entry<Integer,UPair<Vector<Double>>> e: this.counts.entrySet()){
      Vector<Double> v1=e.getValue().getFirst();
      Vector<Double> v2= e.getValue().getSecond();
      Vector<Double> joined= VectorUtils.<Double>join(v1,v2);
      double max=NumUtils.max(joined);
      double factor=dsm.getFactor(joined);      
      double m=factor/max;
      dci.counts.put(e.getKey(), UPair.createU(ObjectGetter.map(v1, _d->_d*m),ObjectGetter.map(v2, _d->_d*m)));
    }
    return dci;
  }
  
  /**
   * Parses one comma-separated count column into doubles; a non-numeric token makes
   * Double.parseDouble throw NumberFormatException.
   */
  static Vector<Double> getCounts(String sp){
    FileUtils.StringSplitter CSP2= FileUtils.getRecordSplitter(",");
    return ObjectGetter.map(CSP2.split(sp),s->Double.parseDouble(s));
  }
  
  /**
   * Sums counts replicate by replicate over the given fragment indices: the result starts as zero
   * vectors shaped like one counts entry and each side adds element-wise, e.g. fragments {0,1}
   * with first-condition counts (1,2) and (3,4) give (4,6). An empty set yields all zeros, which
   * is what DetailStatInfo gets for an empty intersection set.
   */
  public UPair<Vector<Double>> getCounts(Set<Integer> frags){
    UPair<Vector<Double>> u=ObjectGetter.first(this.counts.values());
    UPair<Vector<Double>> rv=UPair.createU(ObjectGetter.map(u.getFirst(),_d->0.0),
        ObjectGetter.map(u.getSecond(),_d->0.0));
    for(Integer idx: frags){
      UPair<Vector<Double>> src=this.counts.get(idx);
      for(int i=0;i<2;++i){
        // get(i==0) picks one side of the pair, so the two passes cover both conditions.
        Vector<Double> s= src.get(i==0);
        Vector<Double> t= rv.get(i==0);
        for(int j=0;j<s.size();++j){
          t.set(j, t.get(j)+s.get(j));
        }
      }
    }
    return rv;
  }

  /**
   * Replicate numbers of the first and second condition, taken from one kept fragment; stays empty
   * when no fragment survives, which makes calcBetaBionmals return early.
   */
  Vector<Integer> replicate_sizes= new Vector<>();


  /**
   * Looks up two condition names in the header's second tab field, a comma list such as
   * 'diff.high,control' as written by split; their positions select the count columns in the main
   * constructor. Throws FRuntimeException when either name is absent.
   */
  public static UPair<Integer> getCondInfo(File f,String line, String cond1,String cond2){
    FileUtils.StringSplitter TSP=FileUtils.getRecordSplitter("\t");
    FileUtils.StringSplitter CSP2= FileUtils.getRecordSplitter(",");
    Vector<String> sp=ObjectGetter.toVector(CSP2.split(TSP.split(line)[1]));
    int idx1=sp.indexOf(cond1);
    int idx2=sp.indexOf(cond2);
    if(idx1<0 || idx2<0) throw new FRuntimeException("cannot find conditions (%s,%s) in header: %s (%s) f: %s!",cond1,cond2,line,sp,f);
    return UPair.createU(idx1,idx2);
  } 
  
  /**
   * Uses count positions 0 and 1 as conditions one and two.
   */
  public DetailCountInfo(File f, PeakableIterator<String> lineIt,boolean read_regvecs){
    this(f,lineIt,read_regvecs,UPair.createU(0,1));
  }
  /**
   * Opens f and reads only its first record.
   */
  public DetailCountInfo(File f, boolean read_regvecs){
    this(f,new PeakableIterator<String>(FileUtils.getLineIterator(f)),read_regvecs);
  }
  /**
   * Peeks the header so getCondInfo can read the condition list while the header stays in the
   * iterator for the delegated constructor to consume.
   */
  public DetailCountInfo(File f, PeakableIterator<String> lineIt,boolean read_regvecs, String cond1, String cond2){
    this(f,lineIt, read_regvecs,getCondInfo(f,lineIt.peak(),cond1,cond2));
  }
  
  
  /**
   * Consumes one record: the header, then fragment lines up to the next '>' line or the end,
   * leaving lineIt at the following record so several records can be read in turn. The count
   * column for condition position p is tab field 2+p; e.g. condition_info (1,0) takes field 3 as
   * the first condition and field 2 as the second.
   */
  public DetailCountInfo(File f, PeakableIterator<String> lineIt,boolean read_regvecs, UPair<Integer> condition_info){
    FileUtils.StringSplitter TSP=FileUtils.getRecordSplitter("\t");
    gene= TSP.split(lineIt.next().substring(1))[0];
    FileUtils.StringSplitter CSP= FileUtils.getRecordSplitter(",");
    HashSet<String> tset= new HashSet<>();
    final int COUNT_IDX_START=2;
    int counter=0;
    while(lineIt.hasNext() && lineIt.peak().charAt(0)!='>'){
      String[] sp=TSP.split(lineIt.next());
      Vector<Double> v1= getCounts(sp[COUNT_IDX_START+condition_info.getFirst()]);
      Vector<Double> v2=getCounts(sp[COUNT_IDX_START+condition_info.getSecond()]);
      // Fragments whose counts over both conditions sum to under 0.0001 are dropped before a
      // region, map entry or index is created for them.
      if(NumUtils.sum(v1)+NumUtils.sum(v2)<0.0001) continue;
      RegionVector rv=!read_regvecs? null : RegionVector.parseSimpleRepresentation(sp[0]);
      for(String tr: CSP.split(sp[1])){
        tset.add(tr);
        // Records the fragment-transcript link in both directions under the current index.
        MapBuilder.update(transcripts, counter, tr);
        MapBuilder.update(tr2frag, tr, counter);
      }
      if(read_regvecs) regvecs.add(rv);
      
      counts.put(counter, UPair.createU(v1,v2));
      ++counter;
    }
    this.trs= ObjectGetter.toVector(tset);
    UPair<Vector<Double>> up= ObjectGetter.first(counts.values());
    // With no kept fragment counts is empty, replicate_sizes stays empty and trs is empty, so no
    // pairs are scored for the gene.
    if(up==null) return;
    replicate_sizes.add(up.getFirst().size());
    replicate_sizes.add(up.getSecond().size());
  }
  
  public void evalTrPair(String tr1,String tr2){
    Vector<UPair<Integer>> both= new Vector<>();
    for(Integer rv:this.counts.keySet()){
      HashSet<String> ts= this.transcripts.get(rv);
      if(!ts.contains(tr1) && !ts.contains(tr2)) continue;
    }
  }
  

  /**
   * Builds one DetailCountInfo per gene from directory detail, preferring '<gene>.details' over
   * '<gene>.details.gz', and maps the gene to mg's result; regions are not read and conditions are
   * the first two count columns. When neither file exists the error names the .gz path.
   */
  public static <A> HashMap<String,A> eval(File detail, HashSet<String> genes, ObjectGetter.MapGetter<DetailCountInfo,A> mg){
    HashMap<String,A> rv= new HashMap<>();
    for(String g:genes){
      File gfr=new  File(detail,g+".details");
      File gfgz=new  File(detail,g+".details.gz");
      File gf=gfr.exists()?gfr:gfgz;
      if(!gf.exists()) throw new FRuntimeException("file: %s does not exist\n",gf.getAbsolutePath());
      PeakableIterator<String> pit=new PeakableIterator<>(FileUtils.getLineIterator(gf));
      DetailCountInfo dci=new DetailCountInfo(gf,pit,false);
      rv.put(g,mg.get(dci));
    }
    return rv;
  }
  
  /**
   * Worker count for evalV; main overwrites it from -nthreads.
   */
  static int NUM_THREADS=20;
  /**
   * Parallel counterpart of eval used by the scoring modes: reads only the uncompressed
   * '<gene>.details', selects count columns by condition name when condpair is given and otherwise
   * uses the first two, and keeps only genes whose mapper returns a non-empty vector.
   */
  public static <A> HashMap<String,Vector<A>> evalV(File detail, HashSet<String> genes, ObjectGetter.MapGetter<DetailCountInfo,Vector<A>> mg, UPair<String> condpair){
    HashMap<String,Vector<A>> rv= new HashMap<>();
    ThreadUtils.runLambdas(genes, g->{
      File gf=new  File(detail,g+".details");
      if(!gf.exists()) throw new FRuntimeException("file: %s does not exist\n",gf.getAbsolutePath());
      PeakableIterator<String> pit=new PeakableIterator<>(FileUtils.getLineIterator(gf));
      DetailCountInfo dci=condpair==null?new DetailCountInfo(gf,pit,false):new DetailCountInfo(gf,pit,false,condpair.getFirst(),condpair.getSecond());
      Vector<A> a= mg.get(dci);
      if(a.size()==0) return;
      // Workers share rv, a plain HashMap, so insertions are serialized on it.
      synchronized(rv){rv.put(g,a);}
    },NUM_THREADS,200,true,1,null);
    return rv;    
  }
  
  /**
   * Number of label shuffles in getTTestStat; every DetailStatInfo reads it, so main sets it
   * before scoring (extract mode sets 0).
   */
  static int NUM_TTEST_PERM=10000;
  /**
   * NOBETA, NODIR and NOTTEST skip the beta-binomial, Dirichlet and t-test steps of the
   * DetailStatInfo constructor; the fields those steps fill then keep their defaults.
   */
  static boolean NOBETA= false;
  static boolean NOTTEST=false;
  static boolean NODIR=false;


  
  /**
   * Chooses the per-fragment target used by downscale; names are registered with EnumGetter so the
   * -ds string maps to a constant.
   */
  public static enum DOWNSAMPLE_METHOD{
    MAX("max"),
    LOG("log"),
    NONE("none");
    String n;
    private DOWNSAMPLE_METHOD(String n){ this.n=n; EnumGetter.add(n, this);}
    public static DOWNSAMPLE_METHOD get(String n){ return EnumGetter.get(n);}
    
    /**
     * Returns the value a fragment's largest count is scaled to: NONE keeps max, LOG gives
     * NumUtils.logN(1+max, 2), MAX gives 1.
     */
    public double getFactor(Vector<Double> d) {
      double max=NumUtils.max(d);
      switch (this) {
      case NONE:
        return max;
      case LOG:
        return NumUtils.logN(1.0+max, 2);
      case MAX:
        return 1.0;
      default:
        break;
      }
      return 1.0;
    }
    
    
  }
  
  /**
   * Scores one transcript pair of one gene on a downscaled copy of the gene's counts. t1, t2, m
   * and intersection hold replicate-wise sums over exl_set1, exl_set2, their union and the
   * intersection set; when no fragment separates the two transcripts nodistinctiv stays true and
   * every statistic keeps its default.
   */
  public static class DetailStatInfo{
    String gene;
    String tr1,tr2;
    /**
     * Stays true unless Sets finds a separating fragment; getInfos and extract mode drop pairs
     * where it is true.
     */
    boolean nodistinctiv=true;
    /**
     * Dirichlet contrast set by calcDirichlet.
     */
    double score=0.0;
    /**
     * One beta-binomial contrast per first-condition by second-condition replicate pair; see
     * calcBetaBionmals.
     */
    Vector<Double> replpairs= new Vector<>();
    Vector<Double> replpairs_merged= new Vector<>();
    /**
     * Summaries of replpairs and replpairs_merged whose min, max, mean and median main prints;
     * null when the step did not run.
     */
    NumUtils.BasicNumberInfo<Double> repl_bb_values;
    NumUtils.BasicNumberInfo<Double> repl_bb_values_merged;
    UPair<Vector<Double>> t1,t2,m,intersection;
    ASBenchmark.RCalculator t1_to_t2,t1_to_t2_to_m;
    ASBenchmark.RCalculator t1_to_m, t2_to_m;
    /**
     * Best t statistic, with t_perm_pval its permutation p-value; they stay 0 and 1 when the
     * t-test step is skipped.
     */
    double t_score=0.0;
    double t_pvalue=1.0;
    double t_perm_pval=1.0;
    double t_adj_pval=1.0;
    
    /**
     * Fragment grouping for a pair: SetInfo splits the fragment sets of tr1 and tr2 into exl_set1,
     * exl_set2, intersection_set and union_set, and merged is the union of the two exl sets only.
     * valid stays false when either transcript has no fragments or both exl sets are empty.
     */
    static class Sets{
      SetInfo<Integer> SI;
      Set<Integer> merged;
      boolean valid=false;
      
      Sets(DetailCountInfo dci, String tr1, String tr2){
        Set<Integer> fr1=dci.tr2frag.get(tr1);
        Set<Integer> fr2=dci.tr2frag.get(tr2);
        if(fr1==null || fr2==null) return;
        SI=new SetInfo<>(fr1,fr2,15);
        // no fragment distinguishes the two transcripts
        if(SI.exl_set1.size()+SI.exl_set2.size()==0){ SI=null; return; }
        valid=true;
        merged=SetInfo.union(SI.exl_set1, SI.exl_set2);
      }
    }
    
    /**
     * Writes one extract-style record for a distinct pair: a '>' header with gene, both condition
     * names, both transcripts and 'unknown', then lines t1, t2, m and intersection, each with
     * tab-separated comma lists of the two conditions' counts. Pairs with nodistinctiv write
     * nothing; gene, tr1 and tr2 come from the arguments, not the fields.
     */
    public void write(PrintWriter pw,String gene, UPair<String> cp, String tr1,String tr2){
      if(this.nodistinctiv) return; 
      
      pw.printf(">%s\t%s\t%s\t%s\t%s\t%s\n", gene, cp.getFirst(),cp.getSecond(),tr1,tr2,
          "unknown");
      Vector<Pair<String,UPair<Vector<Double>>>> srces= ObjectGetter.toVector(new Pair[]{
          Pair.create("t1",this.t1),
          Pair.create("t2",this.t2),
          Pair.create("m",this.m),
          Pair.create("intersection",this.intersection)      
      });
      for(Pair<String,UPair<Vector<Double>>> p:srces){
        pw.printf("%s\t%s\t%s\n",p.getFirst(),StringUtils.joinObjects(",",p.getSecond().getFirst()),
            StringUtils.joinObjects(",", p.getSecond().getSecond()));        
      }      
      pw.flush();      
    }
    
    /**
     * Fragment count of each group; getRandomCounts draws random groups of the same size.
     */
    HashMap<TRMODE,Integer> mode2nfrag= new HashMap<>();
    /**
     * Downscaled copy used by every statistic and by getRandomCounts.
     */
    DetailCountInfo dci;
    /**
     * Downscales first and rebinds the parameter dci to the copy, so every later step sees scaled
     * counts; each pair makes its own copy. The four sums must be filled before calcDirichlet and
     * getTTestStat, which read t1, t2, m and intersection; sizes is used only by calcDirichlet.
     */
    public DetailStatInfo(DetailCountInfo dci,String tr1, String tr2, UPair<Vector<Double>> sizes, DOWNSAMPLE_METHOD ds){
      this.dci=dci.downscale(ds);
      dci=this.dci;
      this.gene=dci.gene;
      this.tr1= tr1;
      this.tr2=tr2;
      Sets s= new Sets(dci,tr1,tr2);
      if(!s.valid) return;
      this.nodistinctiv=false;
      t1=dci.getCounts(s.SI.exl_set1); 
      t2=dci.getCounts(s.SI.exl_set2);
      m=dci.getCounts(s.merged);
      intersection=dci.getCounts(s.SI.intersection_set);
      this.mode2nfrag.put(TRMODE.T1, s.SI.exl_set1.size());
      this.mode2nfrag.put(TRMODE.T2, s.SI.exl_set2.size());
      this.mode2nfrag.put(TRMODE.MERGED, s.merged.size());
      this.mode2nfrag.put(TRMODE.INTERSECTION, s.SI.intersection_set.size());
      if(!NOBETA) calcBetaBionmals(dci,s);
      if(!NODIR) calcDirichlet(s,sizes,dci);
      if(!NOTTEST) t_score=getTTestStat();
    }
    
    /**
     * Group labels; the strings match the line labels written by write and by extract mode, so
     * main maps a label back to its group with get.
     */
    static enum TRMODE{
      T1("t1"),
      T2("t2"),
      MERGED("m"),
      INTERSECTION("intersection");
      
      String n;
      private TRMODE(String s){n=s;EnumGetter.add(n, this);}
      public static TRMODE get(String s){return EnumGetter.get(s);}
    }
    
    
    /**
     * Null-model counts: shuffles all fragment indices of the gene, takes as many as the group has
     * and sums them, e.g. T1 with 3 fragments sums 3 fragments drawn from all fragments of the
     * gene.
     */
    public UPair<Vector<Double>> getRandomCounts(TRMODE mode){
      int c=this.mode2nfrag.get(mode);
      Vector<Integer> shuffle= ObjectGetter.shuffle(ObjectGetter.toVector(dci.counts.keySet()),false);
      Vector<Integer> random=VectorUtils.slice(shuffle, 0, c);
      return dci.getCounts(ObjectGetter.toSet(random));
    }
    
    
    /**
     * Builds four ASBenchmark.RCalculator objects from the replicate sizes and count sums (t1 vs
     * t2, t1 vs m, t2 vs m, and t1, t2, intersection jointly), whose scores main prints. Then each
     * group's summed counts serve as Dirichlet parameters for its own fragments, and score =
     * -2*(md-(t1d+t2d)) compares one merged fit with two separate fits; e.g. t1d=-10, t2d=-12,
     * md=-25 gives -2*(-25+22)=6.
     */
    double calcDirichlet(Sets s,UPair<Vector<Double>> sizes, DetailCountInfo dci){
      this.t1_to_t2= new ASBenchmark.RCalculator(sizes,UTuple4.createU(t1.getFirst(), t2.getFirst()
          , t1.getSecond(), t2.getSecond()));
      this.t1_to_m= new ASBenchmark.RCalculator(sizes,UTuple4.createU(t1.getFirst(), m.getFirst()
          , t1.getSecond(), m.getSecond()));    
      this.t2_to_m= new ASBenchmark.RCalculator(sizes,UTuple4.createU(t2.getFirst(), m.getFirst()
          , t2.getSecond(), m.getSecond()));

      t1_to_t2_to_m=new ASBenchmark.RCalculator(sizes
          ,UPair.createU(ObjectGetter.<Vector<Double>>toVector(t1.getFirst(), t2.getFirst(),intersection.getFirst()),
              ObjectGetter.<Vector<Double>>toVector(t1.getSecond(), t2.getSecond(),intersection.getSecond())));
      double t1d=ddirichlet(t1, s.SI.exl_set1,dci);
      double t2d=ddirichlet(t2, s.SI.exl_set2,dci);
      double md=ddirichlet(m, s.merged, dci);
      score= -2.0*(md-(t1d+t2d));
      return score;
    }

    /**
     * For every replicate i of the first condition and j of the second, e.g. 3 and 2 replicates
     * giving 6 entries, stores two contrasts: merged against t1 plus t2, and union_set against t1,
     * t2 and the shared group. With fewer than two replicate_sizes entries nothing is computed and
     * the summaries stay null, which main prints as 0.
     */
    void calcBetaBionmals(DetailCountInfo dci, Sets s){
      if(dci.replicate_sizes.size()<2) return;
      for(int sidx1=0;sidx1<dci.replicate_sizes.get(0);++sidx1){
        for(int sidx2=0;sidx2<dci.replicate_sizes.get(1);++sidx2){
          double bb_t1=getBetaBinomialProb(s.SI.exl_set1,sidx1,sidx2,dci);
          double bb_t2=getBetaBinomialProb(s.SI.exl_set2, sidx1,sidx2,dci);
          double bb_common=getBetaBinomialProb(s.SI.intersection_set, sidx1,sidx2,dci);
          double bb_merged=getBetaBinomialProb(s.merged, sidx1,sidx2,dci);
          double bb_merged_all=getBetaBinomialProb(s.SI.union_set, sidx1,sidx2,dci);
          replpairs.add(  -2.0*(bb_merged-(bb_t1+bb_t2)));
          replpairs_merged.add(-2.0*(bb_merged_all-(bb_t1+bb_t2+bb_common)));
        }
      }
      repl_bb_values= NumUtils.getNumInfo(replpairs);
      repl_bb_values_merged=NumUtils.getNumInfo(replpairs_merged);
    }
    
    
    /**
     * Credibility levels handed to getCredibilityFC for each FCInfo.
     */
    static Vector<Double> creds=ObjectGetter.toVector(0.05,0.1,0.15,0.2);
    /**
     * Appends 1+2·creds.size() values per FCInfo: fc_infos.get1(), then get0 and get2 of the
     * credibility result at each level, i.e. 9 values with the four default levels.
     */
    static void addFCs(Vector<Double> v, DiffAltSplicProbCalculator.FCInfo f, Vector<Double> creds){

      v.add(f.fc_infos.get1());
      for(Double d:creds){
        Tuple3<Double,Double,Double> t=DiffAltSplicProbCalculator.getCredibilityFC(f.alpha, f.beta, d);
        v.add(t.get0());
        v.add(t.get2());
      }
    }
    
    /**
     * Builds an FCInfo for every (first-condition replicate, second-condition replicate) pair of
     * t1, t2 and m, e.g. 3 and 2 replicates give 6 FCInfos and 54 summary values per group. The t
     * statistic of m's values against t1's and against t2's, computed by Commons Math without
     * assuming equal variances, is taken with NaN as 0, and the larger one kept, ties going to t1.
     * Its permutation p-value goes to t_perm_pval and the statistic is returned.
     */
    public double getTTestStat(){
      TTest TTester= new TTest();
      Vector<UPair<Vector<Double>>> infos=ObjectGetter.toVector(t1,t2,m);
      Vector<Vector<DiffAltSplicProbCalculator.FCInfo>> fcinfos= new Vector<>();
      for(int i=0;i<3;++i){
        Vector<DiffAltSplicProbCalculator.FCInfo> v= new Vector<>();
        UPair<Vector<Double>> src=infos.get(i);
        fcinfos.add(v);
        for(int j=0;j<src.getFirst().size();++j)
          for(int k=0;k<src.getSecond().size();++k)
            v.add(new DiffAltSplicProbCalculator.FCInfo(src.getFirst().get(j), src.getSecond().get(k)));
      }
      
      //now compute the best t score from t1,t2 to m
      Double bestT= Double.NEGATIVE_INFINITY;
      int bestT_index=-1;
      for(int i=0;i<2;++i){
        Vector<Double> m_values= new Vector<>();
        Vector<Double> t_values= new Vector<>();
        ObjectGetter.apply(fcinfos.get(i),f->addFCs(t_values,f,creds));
        ObjectGetter.apply(fcinfos.get(2),f->addFCs(m_values,f,creds));
        double[] v1=ObjectGetter.toDoubleArray(m_values);
        double[] v2=ObjectGetter.toDoubleArray(t_values);
        double value=TTester.t(v1,v2);
        value=Double.isNaN(value)?0.0:value;
        if(value<=bestT){continue;}
        bestT_index=i;
        bestT=value;
      }
      
      
      // Recomputes the value lists for the chosen group; pval from tTest is only printed.
      Vector<Double> m_values= new Vector<>();
      Vector<Double> t_values= new Vector<>();
      ObjectGetter.apply(fcinfos.get(bestT_index),f->addFCs(t_values,f,creds));
      ObjectGetter.apply(fcinfos.get(2),f->addFCs(m_values,f,creds));
      double[] v1=ObjectGetter.toDoubleArray(m_values);
      double[] v2=ObjectGetter.toDoubleArray(t_values);
      double value=TTester.t(v1,v2);
      value=Double.isNaN(value)?0.0:value;
      double pval=TTester.tTest(v1,v2);
      System.err.printf("will shuffle %d times (values size: %d)\n",NUM_TTEST_PERM,m_values.size());
      
      //then do a random permutation of the values (half of each type)
      int half=(int) (0.5*m_values.size());
      int rem=m_values.size()-half;

      Vector<Double> permvalues=new Vector<>(); 
      for(int perm=0;perm<NUM_TTEST_PERM;++perm){
        Collections.shuffle(m_values);
        Collections.shuffle(t_values);
        Vector<Double> vv1= new Vector<>();
        vv1.addAll(VectorUtils.slice(m_values, 0, half));
        vv1.addAll(VectorUtils.slice(t_values, half, t_values.size()));
        Vector<Double> vv2= new Vector<>();
        vv2.addAll(VectorUtils.slice(m_values, half, m_values.size()));
        vv2.addAll(VectorUtils.slice(t_values, 0, half));
        double[] pv1=ObjectGetter.toDoubleArray(vv1);
        double[] pv2=ObjectGetter.toDoubleArray(vv2);
        double permvalue= TTester.t(pv1, pv2);
        permvalues.add(permvalue);
      } 
      // Counts permutation statistics at least as large as bestT and applies (1+nbetter)/(N+1), so
      // the p-value never reaches 0: N=10000 with 49 such rounds gives 50/10001 ≈ 0.005, and N=0
      // in extract mode gives 1.
      double T=bestT;
      int nbetter=ObjectGetter.filteredSize(permvalues, _v->_v>=T);
      double adj_pval=(1.0+nbetter)/(NUM_TTEST_PERM+1.0);
      System.err.printf("pval %g better: %d adj(%d perm): %g\n",pval,nbetter,NUM_TTEST_PERM,adj_pval);
      this.t_perm_pval=adj_pval;
      return bestT;
      
    }
    
    /**
     * Pseudocount of 0.01 added to every fragment count before norming, keeping zero counts from
     * giving log(0).
     */
    static double EPS= Math.pow(10.0, -2.0);
    /**
     * Sums over frags a log Dirichlet density: parameters are the group's summed counts of both
     * conditions plus 1, and each observation is one fragment's counts plus EPS passed through
     * NumUtils.toNormedVector; parameter and count vectors must have the same length. logD =
     * sum(logGamma(a_i)) - logGamma(sum a_i) is subtracted once per fragment. With all parameters
     * 1 and 4 replicates each term is -logD = log(3!) ≈ 1.79.
     */
    public double ddirichlet(UPair<Vector<Double>> condsizeFactors, Set<Integer> frags, DetailCountInfo dci){
      Vector<Double> sizeFactors= ObjectGetter.map(VectorUtils.<Double>join(condsizeFactors.getFirst(), condsizeFactors.getSecond()),_s->_s+1.0);

      double sum= Gamma.logGamma(NumUtils.sum(sizeFactors));
      double sumv=NumUtils.sum(ObjectGetter.map(sizeFactors, _x->Gamma.logGamma(_x)));
      final double logD= sumv-sum;
      double rv=0.0;
      for(Integer frag:frags){
        UPair<Vector<Double>> cond_counts= dci.counts.get(frag);
        Vector<Double> counts= VectorUtils.<Double>join(
            ObjectGetter.map(cond_counts.getFirst(),_c->EPS+_c)
            ,ObjectGetter.map(cond_counts.getSecond(),_c->EPS+_c));
        Vector<Double> n=NumUtils.toNormedVector(counts);
        Vector<Double> s=ObjectGetter.mapIndex(n.size(), idx->((sizeFactors.get(idx)-1)*Math.log(n.get(idx))));
        double term=NumUtils.<Double>sum(s)-logD;
        // A NaN term is printed with its inputs on stdout and still added to rv.
        if(Double.isNaN(term)){
          System.out.printf("GOT NAN from : %s -> %s logs: %s\nsizefactors: %s\n"
              ,counts,n,ObjectGetter.map(n,_v->Math.log(_v)),sizeFactors);
        }
        
        rv+=term;
      }
      
      return rv;   
    }
    
    /**
     * Two passes over frags with one replicate per condition: the first builds alpha = 1 + sum of
     * first-condition counts and beta = 1 + sum of second-condition counts, the second adds
     * logBetaBinomValD(d1+d2, alpha, beta, d1) per fragment. Fragments zero on both sides are
     * skipped in both passes and an empty set scores 0. E.g. fragments (2,1) and (3,4) give
     * alpha=beta=6 and the score logBetaBinomValD(3,6,6,2)+logBetaBinomValD(7,6,6,3).
     */
    public double getBetaBinomialProb(Set<Integer> frags, int sidx1,int sidx2,DetailCountInfo dci){
      double alpha=1,beta=1,score=0.0;
      for(int i=0;i<2;++i){
        for(Integer fr:frags){
          UPair<Vector<Double>> c= dci.counts.get(fr);
          Double d1=c.getFirst().get(sidx1);
          Double d2=c.getSecond().get(sidx2);
          if(d1.doubleValue()==0.0 && d2.doubleValue()==0.) continue;
          if(i==0){ alpha+=d1; beta+=d2; continue;  }
          score+= DiffAltSplicProbCalculator.logBetaBinomValD(d1+d2, alpha, beta, d1);
        }
      }
      return score;      
    }
  }
  
  
  /**
   * Splits a multi-gene file into '<name>.details' files under outdir: the header text after '>'
   * becomes the file name and is rewritten as '>name\tdiff.high,control', so getCondInfo later
   * finds those two condition names; following lines are copied unchanged up to the next '>'.
   */
  public static void split(File outdir, File infos){
    PeakableIterator<String> pit=new PeakableIterator<>(FileUtils.getLineIterator(infos));
    Vector<PrintWriter> pws= new Vector<>();
    while(pit.hasNext()){
      String gn=pit.peak().substring(1);
      PrintWriter pw=FileUtils.getWriter(outdir,"%s.details",gn);
      pw.printf(">%s\t%s,%s\n",gn,"diff.high","control");
      pit.next();
      while(pit.hasNext() && pit.peak().charAt(0)!='>'){
        pw.println(pit.next());
      }
      pw.close();
    }
  }
  
  /**
   * Scores every unordered transcript pair once with i<j, e.g. 4 transcripts give 6 pairs, and
   * keeps only pairs with a separating fragment.
   */
  static Vector<DetailStatInfo> getInfos(String gn, DetailCountInfo dci, UPair<Vector<Double>> sizes, DOWNSAMPLE_METHOD dsm){
    Vector<DetailStatInfo> v= new Vector<>();
    Vector<String> trs=dci.trs;
    for(int i=0; i<trs.size();++i)
      for(int j=i+1;j<trs.size();++j){
        DetailStatInfo dsi= new DetailStatInfo(dci,trs.get(i),trs.get(j),sizes,dsm);
        if(!dsi.nodistinctiv){v.add(dsi);}
      }
    return v;
  }
  
  /**
   * Prints NumUtils t statistics and p-values for fixed example vectors.
   */
  public static void main3(String[] args){
    Vector<Double> y1=ObjectGetter.toVector(3.3,4.3,5.3);
    Vector<Double> y2=ObjectGetter.toVector(3.1,2.3,4.3);
    Vector<Double> y3=ObjectGetter.toVector(1.1,1.3,1.3);
    System.out.printf("1 vs 2 test: %2.3f pval: %g\n",NumUtils.getTTestStat(y1, y2),NumUtils.getTTestPvalue(y1, y2));
    System.out.printf("1 vs 2 test: %2.3f pval: %g\n",NumUtils.getTTestStat(y1, y3),NumUtils.getTTestPvalue(y1, y3));
  }
  
  /**
   * n names the eval-table column whose values become p-values and rawstat an optional column for
   * the reported statistic; the names match the 'mbb_mean', 'dir (t1 vs t2)' and 'ttest_adj'
   * columns written by the scoring mode of main.
   */
  public static enum PVAL_TYPES{
    DIRICHLET("dir (t1 vs t2)",null),
    BETABINOMIAL("mbb_mean", null),
    TTEST("ttest_adj", "ttest"),
    ;
    String n,rawstat;
    PVAL_TYPES(String n, String rn){this.n=n;this.rawstat=rn;}
  }
  
  /**
   * Reads a two-line file: tab-separated condition names, then per condition a comma list of
   * replicate size factors, e.g. 'A\tB' and '1.0,1.2\t0.9,1.1,1.0' map A to [1.0,1.2] and B to
   * [0.9,1.1,1.0]. A null or missing file gives an empty map; another line count or a field-count
   * mismatch throws. The LinkedHashMap keeps file order, which main uses to take the first two
   * conditions.
   */
  public static HashMap<String,Vector<Double>> readSizes(File sizefile){
    HashMap<String,Vector<Double>> cond2sizes= new LinkedHashMap<>();
    if(sizefile==null || !sizefile.exists()) return cond2sizes;
    Vector<String> sizelines=ObjectGetter.toVector(FileUtils.getLineIterator(sizefile));
    if(sizelines.size()!=2) throw new FRuntimeException("expected a two lines sizefile (%s) first: conditions second: sizes of replicates",
        sizefile.getAbsolutePath());
    FileUtils.StringSplitter TSP=FileUtils.getRecordSplitter("\t");
    FileUtils.StringSplitter CSP2= FileUtils.getRecordSplitter(",");
    Vector<String> condlist=ObjectGetter.toVector(TSP.split( sizelines.get(0)));
    String replinfos[]=TSP.split(sizelines.get(1));
    if(replinfos.length!=condlist.size()) throw new FRuntimeException("replinfos(%d) not of same sizes as conditions(%d) in sizefile(%s)",
        replinfos.length,condlist.size(),sizefile.getAbsolutePath());
    for(int i=0;i<replinfos.length;++i){
      Vector<Double> r=ObjectGetter.map(CSP2.split(replinfos[i]),_d->Double.parseDouble(_d));
      cond2sizes.put(condlist.get(i), r);
    }
    return cond2sizes;
  }

  /**
   * Groups values by the first key element, the gene, and keeps the maximum or minimum per gene,
   * e.g. values 0.2 and 0.7 for one gene give 0.7 with max; result order follows HashMap
   * iteration.
   */
  public static Vector<Pair<String,Double>> getBest(Vector<UTuple3<String>> keys, Vector<Double> values, boolean max){
    Vector<Pair<String,Double>> rv= new Vector<>();
    HashMap<String,Vector<Double>> g2values=new HashMap<>();
    for(int i=0;i<keys.size();++i){
      MapBuilder.updateV(g2values, keys.get(i).get0(), values.get(i));
    }
    for(String g:g2values.keySet()){
      Vector<Double> v=g2values.get(g);
      rv.add(Pair.create(g,max?NumUtils.max(v):NumUtils.min(v)));
    }
    System.err.printf("got %d values\n",rv.size());
    return rv;
  }
  
  
  /**
   * Locale.UK keeps '.' as the decimal separator in every printf. -extract takes precedence over
   * -eval, and the scoring run happens only when neither is set.
   */
  public static void main(String[] args){
    Locale.setDefault(Locale.UK);
    SimpleOptionParser cmd=new SimpleOptionParser("condpairs","reals","genes","splitdir","nthreads","nperm","nobeta","nodir","o","nrandom","eval","sizes","extract","ds","onlyannotated");
    cmd.setFile("condpairs","reals","genes","eval","sizes");
    cmd.setDir("splitdir");
    cmd.setOptional("condpairs","reals","eval","splitdir","genes","sizes");
    cmd.setDefault("ds","none");
    cmd.setInt("nthreads","nperm");
    cmd.setDefault("nthreads","20");
    cmd.setDefault("nperm","10000");
    cmd.setSwitches("nobeta","nodir","extract","onlyannotated");
    cmd.setInt("nrandom");
    cmd.setDefault("nrandom", "0");
    
    
    if(!OptionParser.parseParams(args, true,false,true, cmd)) return;
    boolean onlyannotated=cmd.isSet("onlyannotated");
    DOWNSAMPLE_METHOD ds=DOWNSAMPLE_METHOD.get(cmd.getValue("ds"));
    HashSet<String> reals=!cmd.isOptionSet("reals")?null: FileUtils.readSet(cmd.getFile("reals"));
    PrintWriter pw=cmd.getWriter("o");
    
    // Replicate sizes come from -sizes, else from splitdir/sizes.sum; readSizes gives an empty map
    // if that file is missing.
    File sizefile=cmd.getOptionalFile("sizes");
    if(sizefile==null){
      //expected under splitdir
      File sd=cmd.getOptionalFile("splitdir");
      if(sd==null) throw new FRuntimeException("need sample size information, either via -splitdir or -sizes!");
      sizefile=new File(sd,"sizes.sum");
    }
    HashMap<String,Vector<Double>> cond2sizes=readSizes(sizefile);
    // Without condpairs the first two count columns go with the first two conditions of the sizes
    // file, which lists them in the same order.
    Vector<Vector<Double>> firstsizes=ObjectGetter.toVector(cond2sizes.values());
    // With fewer than two conditions both sides are null; this pair is the sizes used when no
    // condpairs are given.
    UPair<Vector<Double>> nocp_sizes=firstsizes.size()<2?UPair.<Vector<Double>>createU(null,null):UPair.createU(firstsizes.get(0),firstsizes.get(1));
    // Extract mode writes counts only: beta-binomial and Dirichlet steps are off and
    // NUM_TTEST_PERM=0, so the t statistic is still computed but its p-value is 1.
    if(cmd.isSet("extract")){
      NOBETA=true;
      NODIR=true;
      NUM_TTEST_PERM=0;
      File splitdir=cmd.getFile("splitdir");
      HashSet<String> genes= ObjectGetter.filterToSet(FileUtils.readSet(cmd.getFile("genes")), _s->_s.trim().length()>0);
      // Without -condpairs the list holds a single null, meaning the first two count columns.
      Vector<UPair<String>> condpairs=!cmd.isOptionSet("condpairs")?ObjectGetter.<UPair<String>>toVector((UPair<String>) null):ObjectGetter.map(FileUtils.getFieldSetIterator(cmd.getFile("condpairs"), "\t"),_sp->UPair.createU(_sp[0],_sp[1]));
      DetailStatInfo dsi;
      int nrandom=cmd.getInt("nrandom");
      for(String g:genes){
        File gfr=new  File(splitdir,g+".details");
        File gfgz=new  File(splitdir,g+".details.gz");
        File gf=gfr.exists()?gfr:gfgz;
        if(!gf.exists()) throw new FRuntimeException("file: %s does not exist\n",gf.getAbsolutePath());
        for(UPair<String> cp:condpairs){
          // Each condition pair rereads the file because the constructor consumes the iterator.
          PeakableIterator<String> pit=new PeakableIterator<>(FileUtils.getLineIterator(gf));
          DetailCountInfo dci=cp==null?new DetailCountInfo(gf,pit,false):new DetailCountInfo(gf,pit,false,cp.getFirst(),cp.getSecond());
          UPair<Vector<Double>> sizes=cp==null?nocp_sizes:UPair.createU(cond2sizes.get(cp.getFirst()), cond2sizes.get(cp.getSecond()));
          // -onlyannotated drops transcripts whose name contains 'known' or 'novel'; the substring
          // test also matches names containing 'unknown'.
          Vector<String> trs=onlyannotated?ObjectGetter.filter(dci.trs,_t->_t.indexOf("known")<0 && _t.indexOf("novel")<0):dci.trs;
          for(int i=0; i<trs.size();++i)
            for(int j=i+1;j<trs.size();++j){
              dsi= new DetailStatInfo(dci,trs.get(i),trs.get(j),sizes,ds);
              if(!dsi.nodistinctiv){
                // Same record layout as DetailStatInfo.write, except the last header field is
                // whether the gene is in -reals, or 'unkown' without it.
                pw.printf(">%s\t%s\t%s\t%s\t%s\t%s\n",
                    g,cp==null?null:cp.getFirst(),cp==null?null:cp.getSecond(),trs.get(i),trs.get(j),reals==null?"unkown":reals.contains(g));
                
                Vector<Pair<String,UPair<Vector<Double>>>> srces= ObjectGetter.toVector(new Pair[]{
                    Pair.create("t1",dsi.t1),
                    Pair.create("t2",dsi.t2),
                    Pair.create("m",dsi.m),
                    Pair.create("intersection",dsi.intersection)      
                });
                for(Pair<String,UPair<Vector<Double>>> p:srces){
                  pw.printf("%s\t%s\t%s\n",p.getFirst(),StringUtils.joinObjects(",",p.getSecond().getFirst()),StringUtils.joinObjects(",", p.getSecond().getSecond()));
                  DetailStatInfo.TRMODE trm= DetailStatInfo.TRMODE.get(p.getFirst());
                  // Each group line is followed by nrandom lines 'random.<k>.<label>' with counts
                  // of equally sized random fragment sets.
                  for(int ri=0;ri<nrandom;++ri){
                    UPair<Vector<Double>> c=dsi.getRandomCounts(trm);
                    pw.printf("random.%d.%s\t%s\t%s\n",ri+1,p.getFirst(),StringUtils.joinObjects(",",c.getFirst()),StringUtils.joinObjects(",", c.getSecond()));
                  }
                }
                pw.flush();
              }
            }
        }
      }
      pw.close();
      return;
    } 
    
    // Eval mode reads a table written by the scoring mode and works per (cond1,cond2): turns three
    // score columns into p-values, adjusts them with Benjamini-Hochberg, prints per-gene AUROCs
    // against -reals, and writes one row per transcript pair with stat, p-value and adjusted
    // p-value for each type.
    if(cmd.isOptionSet("eval")){
      Vector<PVAL_TYPES> ptypes=ObjectGetter.toVector(PVAL_TYPES.values());
      pw.printf("cond1\tcond2\tgene\ttrans1\ttrans2");
      for(PVAL_TYPES pt:ptypes)
        pw.printf("\t%s.stat\t%s.pval\t%s.adjpval",pt,pt,pt);
      pw.println();
      
      DataTable dt=DataTable.readFile(cmd.getFile("eval"));
      HashMap<UPair<String>,Vector<ObjectGetter>> cp2data=new HashMap<>();
      for(int i=0;i<dt.getSize();++i){
        ObjectGetter og=dt.getDataAt(i);
        MapBuilder.updateV(cp2data, UPair.createU(og.getString("cond1"), og.getString("cond2")), og);
      }
      HashSet<String> infosheader = ObjectGetter.toSet("gene","cond1","cond2","trans1","trans2");
      RocInfo ri=new RocInfo();
      // Every column other than the key columns counts as a score for the raw AUROC report below.
      Vector<String> scores=ObjectGetter.filter(dt.header.getHeaderNames(),hn->! infosheader.contains(hn));
      System.out.printf("cps: %s scores: %s\n",cp2data.keySet(),scores);
      PlotCreator pc= new PlotCreator();
      for(UPair<String> up: cp2data.keySet()){
        Vector<ObjectGetter> data= cp2data.get(up);
        ChiSquaredDistribution csd=new ChiSquaredDistribution(2.0);
        Vector<UTuple3<String>> gtrpair=ObjectGetter.map(data, _og->UTuple3.createU(_og.getString("gene"),
            _og.getString("trans1"),_og.getString("trans2")));
        HashMap<PVAL_TYPES,Vector<UTuple3<Double>>> m2info= new HashMap<>();
        // Replicate total of both conditions from the sizes file, e.g. 3 and 2 replicates give 5.
        int NUM_REPLICATES = cond2sizes.get(up.getFirst()).size()+cond2sizes.get(up.getSecond()).size();
        for(PVAL_TYPES pt:ptypes){
          Vector<UTuple3<Double>> out=new Vector<>();
          Vector<Double> values= ObjectGetter.map(data,_og->_og.getDouble(pt.n));
          Vector<Double> stat= pt.rawstat==null? values : ObjectGetter.map(data,_og->_og.getDouble(pt.rawstat));
          
          Vector<Double> pvals=null;
          switch(pt){
            // BETABINOMIAL treats the value as a chi-square statistic with 2 degrees of freedom,
            // whose upper tail is exp(-x/2), so 5.99 gives about 0.05; TTEST values already are
            // p-values and stat becomes 1-p; DIRICHLET results of ReplConsSplicing.calcP are used
            // as powers of 10.
            case BETABINOMIAL: pvals=ObjectGetter.map(values,_d->1.0-csd.cumulativeProbability(_d));break;
            case TTEST: pvals=values;stat=ObjectGetter.map(values, _p->1.0-_p);break;
            case DIRICHLET: pvals=ObjectGetter.map(ReplConsSplicing.calcP(values,4*NUM_REPLICATES, 1, false),_d->Math.pow(10,_d)); break;
          }
          Vector<Double> adj= BenjaminiHochberg.getAdjustedPvalues(pvals);
          if(reals!=null){
            // AUROCs use one value per gene: the highest stat, or the lowest p-value turned into
            // 1-p so that larger still ranks first.
            Vector<Pair<Double,Boolean>> r=  ObjectGetter.map(getBest(gtrpair,stat,true),_p->Pair.create(_p.getSecond(), reals.contains(_p.getFirst())));
            ri.calc_roc(r, false);
            System.out.printf("%s %s stat AUROC: %2.3f\n",up,pt,ri.getAUROC());
            r=  ObjectGetter.map(getBest(gtrpair,pvals,false),_p->Pair.create(1.0-_p.getSecond(), reals.contains(_p.getFirst())));
            ri.calc_roc(r, false);
            System.out.printf("%s %s pval AUROC: %2.3f\n",up,pt,ri.getAUROC());
            r=  ObjectGetter.map(getBest(gtrpair,adj,false),_p->Pair.create(1.0-_p.getSecond(), reals.contains(_p.getFirst())));
            ri.calc_roc(r, false);
            System.out.printf("%s %s adj.pval AUROC: %2.3f\n",up,pt,ri.getAUROC());
          }
          // Adds one curve per type to the plot written after all types for this condition pair.
          pc.cumhist(pt+"",pvals);
          for(int i=0;i<gtrpair.size();++i) out.add(UTuple3.createU(stat.get(i), pvals.get(i),adj.get(i)));
          m2info.put(pt,out);
          Vector<Pair<UTuple3<String>,Double>> g2p= ObjectGetter.mapIndex(gtrpair.size(), _i->Pair.create(gtrpair.get(_i),adj.get(_i)));
          // Counts distinct genes with an adjusted p-value at or below each cutoff and, with
          // -reals, prints recall over all real genes and precision over predicted genes.
          for(double T:ObjectGetter.toVector(0.05,0.01,0.1)){
            Vector<Pair<UTuple3<String>,Double>> pred= ObjectGetter.filter(g2p,_p->_p.getSecond()<=T);
            HashSet<String> predgenes=ObjectGetter.mapToSet(pred, _p->_p.getFirst().get0());
            int nreals=reals==null?0:ObjectGetter.filteredSize(predgenes, _g->reals.contains(_g));
            System.out.printf("%s got %d pred with adj.pval <%2.3f reals: %d\n",pt,predgenes.size(),T,nreals);
            if(reals==null) continue;
            System.out.printf("%s :: %s rec: %2.3f prec: %2.3f cut: %2.2f\n",up,pt,(double)nreals/reals.size(),(double)nreals/predgenes.size(),T);
          }
        }
        // One output row per pair in table order, with stat, p-value and adjusted p-value for each
        // type.
        for(int i=0;i<gtrpair.size();++i){
          UTuple3<String> gi=gtrpair.get(i);
          pw.printf("%s\t%s\t%s\t%s\t%s",up.getFirst(),up.getSecond(),gi.get0(),gi.get1(),gi.get2());
          for(PVAL_TYPES pt:ptypes){
            if(! m2info.containsKey(pt)) continue;
            UTuple3<Double> t= m2info.get(pt).get(i);
            pw.printf("\t%2.5f\t%g\t%g", t.get0(),t.get1(),t.get2());
          }
          pw.println();
        }
        pc.setLabels("adj.pval","#genes","bottomright");
        pc.setTitle(up+"");
        // The image goes to the working directory as cond1_cond2_pvals.png.
        pc.writeImage(new File(String.format("%s_%s_pvals.png", up.getFirst(), up.getSecond())));
        if(reals==null) continue;
        // Real genes absent from this pair's rows are appended with score 0 as positives for the
        // 'full' AUROC.
        Set<String> missing= SetInfo.minus(reals, ObjectGetter.mapToSet(data, _d->_d.getString("gene")));
        System.out.printf("%s data: %s\n",up,data.size());
        for(String s:scores){
          Vector<Pair<Double,Boolean>> r=  ObjectGetter.map(data,_og->Pair.create(_og.getDouble(s), reals.contains(_og.getString("gene"))));
          if(ObjectGetter.filteredSize(r, _p->_p.getFirst()!=null)==0) continue;
          // Rows are ordered by score with NumUtils.sort before calc_roc.
          NumUtils.sort(r, _p->_p.getFirst(),true);
          ri.calc_roc(r, false);
          System.out.printf("\t%s (%d) AUROC: %2.3f TP: %d last: %d\n",s,data.size(),ri.getAUROC(),ObjectGetter.filteredSize(r,_p->_p.getSecond()),NumUtils.max(ObjectGetter.filter(IteratorUtils.rangev(r),_i->r.get(_i).getSecond())));
          r.addAll(ObjectGetter.map(missing, _m->Pair.create(0.0, true)));
          ri.calc_roc(r, false);
          System.out.printf("\t%s AUROC full: %2.3f\n",s,ri.getAUROC());
        }
      }
      pw.close();
      ri.destroy();
      pc.destroy();
      return;
    }
    
    // Scoring mode: the static flags and counts below are read by every DetailStatInfo and by
    // evalV, so they are set before any gene is scored.
    NOBETA=cmd.isSet("nobeta");
    NODIR=cmd.isSet("nodir");
    
    
    NUM_THREADS=cmd.getInt("nthreads");
    NUM_TTEST_PERM=cmd.getInt("nperm");
    
    File splitdir=cmd.getFile("splitdir");
    HashSet<String> genes= ObjectGetter.filterToSet(FileUtils.readSet(cmd.getFile("genes")), _s->_s.trim().length()>0);
    
    Vector<UPair<String>> condpairs=!cmd.isOptionSet("condpairs")?ObjectGetter.<UPair<String>>toVector((UPair<String>) null):ObjectGetter.map(FileUtils.getFieldSetIterator(cmd.getFile("condpairs"), "\t"),_sp->UPair.createU(_sp[0],_sp[1]));
    
    
    // Output columns for each pair, in header order; the null checks print 0 for statistics whose
    // step was switched off.
    Vector<Pair<String,ObjectGetter.MapGetter<DetailStatInfo,Double>>> getters=ObjectGetter.toVector(
        Pair.create("dirichlet",(ObjectGetter.MapGetter<DetailStatInfo,Double>)(p->p.score)),
        Pair.create("bb_min",(ObjectGetter.MapGetter<DetailStatInfo,Double>)(p->p.repl_bb_values==null?0.0:p.repl_bb_values.min)),
        Pair.create("bb_max",(ObjectGetter.MapGetter<DetailStatInfo,Double>)(p->p.repl_bb_values==null?0.0:p.repl_bb_values.max)),
        Pair.create("bb_mean",(ObjectGetter.MapGetter<DetailStatInfo,Double>)(p->p.repl_bb_values==null?0.0:p.repl_bb_values.mean)),
        Pair.create("bb_median",(ObjectGetter.MapGetter<DetailStatInfo,Double>)(p->p.repl_bb_values==null?0.0:p.repl_bb_values.median)),
        //merged
        Pair.create("mbb_min",(ObjectGetter.MapGetter<DetailStatInfo,Double>)(p->p.repl_bb_values_merged==null?0.0:p.repl_bb_values_merged.min)),
        Pair.create("mbb_max",(ObjectGetter.MapGetter<DetailStatInfo,Double>)(p->p.repl_bb_values_merged==null?0.0:p.repl_bb_values_merged.max)),
        Pair.create("mbb_mean",(ObjectGetter.MapGetter<DetailStatInfo,Double>)(p->p.repl_bb_values_merged==null?0.0:p.repl_bb_values_merged.mean)),
        Pair.create("mbb_median",(ObjectGetter.MapGetter<DetailStatInfo,Double>)(p->p.repl_bb_values_merged==null?0.0:p.repl_bb_values_merged.median)),  
        //dir t1 vs t2
        Pair.create("dir (t1 vs t2)",(ObjectGetter.MapGetter<DetailStatInfo,Double>)(p->p.t1_to_t2==null?0.0:p.t1_to_t2.score)),
        //dir t1 vs t2 vs m
        Pair.create("dir (t1 vs t2 vs m)",(ObjectGetter.MapGetter<DetailStatInfo,Double>)(p->p.t1_to_t2_to_m==null?0.0:p.t1_to_t2_to_m.score)),
        //dir max t1/t2 vs m
        Pair.create("dir. max (t1/t2 vs m)",(ObjectGetter.MapGetter<DetailStatInfo,Double>)(p->p.t1_to_t2==null?0.0:Math.max(p.t1_to_m.score, p.t2_to_m.score))),
        //dir max all
        Pair.create("dir. max (all)",(ObjectGetter.MapGetter<DetailStatInfo,Double>)(p->p.t1_to_t2==null?0.0:NumUtils.max(p.t1_to_t2.score, p.t1_to_m.score, p.t2_to_m.score))),
        //t test to merged
        Pair.create("ttest",(ObjectGetter.MapGetter<DetailStatInfo,Double>)(p->p.t_score))
        );        
    Vector<Pair<String,ObjectGetter.Filterer<DetailStatInfo>>> filters=ObjectGetter.toVector(
        Pair.create("all",(ObjectGetter.Filterer<DetailStatInfo>)(p->true)),
        Pair.create("distinct",(ObjectGetter.Filterer<DetailStatInfo>)(p->!p.nodistinctiv))
        );
    
    pw.printf("gene\tcond1\tcond2\ttrans1\ttrans2");
    
    
    // Header names come from the getter labels in the same order as the value loop below; the last
    // column carries t_perm_pval under the name eval reads as 'ttest_adj'.
    ObjectGetter.apply(getters, _p->pw.printf("\t"+_p.getFirst()));
    pw.printf("\tttest_adj\n");
    for(UPair<String> cp:condpairs){
      UPair<Vector<Double>> sizes=cp==null?nocp_sizes:UPair.createU(cond2sizes.get(cp.getFirst()), cond2sizes.get(cp.getSecond()));
      // Scores every gene for this condition pair in parallel, with this pair's sizes captured by
      // the lambda.
      HashMap<String,Vector<DetailStatInfo>> m2= evalV(splitdir,genes, (final DetailCountInfo dci)->getInfos(dci.gene,dci,sizes,ds),cp);
      HashMap<String,Double> adjpval_map=new HashMap<>();
      System.out.printf("CONDPAIR: %s\n", cp);
      if(NUM_TTEST_PERM>10){
        Vector<DetailStatInfo> ttest_bests=  ObjectGetter.map(m2.values(), _v-> ObjectGetter.first(NumUtils.sort(_v, _d->_d.t_score,true)));
        ObjectGetter.apply(ttest_bests, _dsi->{ Double d=adjpval_map.put(_dsi.gene, _dsi.t_perm_pval);});
      }
      for(Map.Entry<String,Vector<DetailStatInfo>> e:m2.entrySet()){
        String gn=e.getKey();
        for(DetailStatInfo dsi2:e.getValue()){
          pw.printf("%s\t%s\t%s",e.getKey(),cp==null?null:cp.getFirst(),cp==null?null:cp.getSecond());
          pw.printf("\t%s\t%s",dsi2.tr1,dsi2.tr2);
          for(int i=0;i<getters.size();++i){
            double d=getters.get(i).getSecond().get(dsi2);
            pw.printf("\t%f",d);
          }
          pw.printf("\t%f\n",dsi2.t_perm_pval);
        }
      }
    }
    pw.close();
  }
    
  
  /**
   * Benchmark variant: optional split of -i into splitdir, per-gene DEXSeq values, and condition
   * pair, real genes and sizes from ASBenchmark.DiffAsSetup; it then prints an AUROC for each
   * score and filter, with each gene represented by one pair.
   */
  public static void main2(String[] args){
    Locale.setDefault(Locale.UK);
    SimpleOptionParser cmd=new SimpleOptionParser("conditions","reals","i","withregvecs","splitdir","split","dexseq","extract","nrandom");
    cmd.setFile("conditions","reals","i","dexseq");
    cmd.setDir("splitdir");
    cmd.setSwitches("withregvecs","split","extract", "onlyannotated");
    cmd.setOptional("i","dexseq");
    cmd.setInt("nrandom");
    cmd.setDefault("nrandom", "0");
    
    
    if(!OptionParser.parseParams(args, true,false,true, cmd)) return;
    cmd.isSet("withregvecs");
    File splitdir=cmd.getFile("splitdir");
    cmd.isSet("onlyannotated");
    if(cmd.isSet("split")) split(splitdir,cmd.getFile("i"));
    HashMap<String,Double> dexseq=!cmd.isOptionSet("dexseq")?null:ObjectGetter.buildMap(PairwiseResultReader.readDEXSEQ(cmd.getFile("dexseq")), _p->_p.getFirst(),_p->_p.getSecond());
    
    DOWNSAMPLE_METHOD ds=DOWNSAMPLE_METHOD.NONE;
    ASBenchmark.DiffAsSetup s=new ASBenchmark.DiffAsSetup(cmd.getFile("conditions"), cmd.getFile("reals"));
    UPair<String> condpair=ObjectGetter.first(s.getCondPairs());
    HashSet<String> reals=s.getReals(condpair);
    HashMap<String,ASBenchmark.DiffGene> m= s.get(condpair);
    UPair<Vector<Double>> sizes= ReplConsSplicing.getSizes(m);
    // Only genes whose DiffGene has src1 != src2 are scored.
    HashSet<String> multitr=ObjectGetter.toSet(ObjectGetter.filter_and_map(m.values(),dg->dg.src1!=dg.src2,dg->dg.gene));
    System.out.printf("will read %d infos\n",multitr.size());
    long t1= System.currentTimeMillis();
    HashMap<String,Vector<DetailStatInfo>> m2= evalV(splitdir,multitr, (final DetailCountInfo dci)->getInfos(dci.gene,dci,sizes,ds),null);
    long t2= System.currentTimeMillis();
    System.out.printf("got %d infos took %2.2f secs\n",multitr.size(),(t2-t1)/1000.0);
    RocInfo ri=new RocInfo();
    Vector<Pair<String,ObjectGetter.MapGetter<DetailStatInfo,Double>>> getters=ObjectGetter.toVector(
        Pair.create("dirichlet",(ObjectGetter.MapGetter<DetailStatInfo,Double>)(p->p.score)),
        Pair.create("bb_min",(ObjectGetter.MapGetter<DetailStatInfo,Double>)(p->p.repl_bb_values==null?0.0:p.repl_bb_values.min)),
        Pair.create("bb_max",(ObjectGetter.MapGetter<DetailStatInfo,Double>)(p->p.repl_bb_values==null?0.0:p.repl_bb_values.max)),
        Pair.create("bb_mean",(ObjectGetter.MapGetter<DetailStatInfo,Double>)(p->p.repl_bb_values==null?0.0:p.repl_bb_values.mean)),
        Pair.create("bb_median",(ObjectGetter.MapGetter<DetailStatInfo,Double>)(p->p.repl_bb_values==null?0.0:p.repl_bb_values.median)),
        //merged
        Pair.create("mbb_min",(ObjectGetter.MapGetter<DetailStatInfo,Double>)(p->p.repl_bb_values_merged==null?0.0:p.repl_bb_values_merged.min)),
        Pair.create("mbb_max",(ObjectGetter.MapGetter<DetailStatInfo,Double>)(p->p.repl_bb_values_merged==null?0.0:p.repl_bb_values_merged.max)),
        Pair.create("mbb_mean",(ObjectGetter.MapGetter<DetailStatInfo,Double>)(p->p.repl_bb_values_merged==null?0.0:p.repl_bb_values_merged.mean)),
        Pair.create("mbb_median",(ObjectGetter.MapGetter<DetailStatInfo,Double>)(p->p.repl_bb_values_merged==null?0.0:p.repl_bb_values_merged.median)),  
        //dir t1 vs t2
        Pair.create("dir (t1 vs t2)",(ObjectGetter.MapGetter<DetailStatInfo,Double>)(p->p.t1_to_t2==null?0.0:p.t1_to_t2.score)),
        //dir max t1/t2 vs m
        Pair.create("dir. max (t1/t2 vs m)",(ObjectGetter.MapGetter<DetailStatInfo,Double>)(p->p.t1_to_t2==null?0.0:Math.max(p.t1_to_m.score, p.t2_to_m.score))),
        //dir max all
        Pair.create("dir. max (all)",(ObjectGetter.MapGetter<DetailStatInfo,Double>)(p->p.t1_to_t2==null?0.0:NumUtils.max(p.t1_to_t2.score, p.t1_to_m.score, p.t2_to_m.score))),
        
        
        //t test to merged
        Pair.create("ttest",(ObjectGetter.MapGetter<DetailStatInfo,Double>)(p->p.t_score))
        );
    
    
    
    Vector<Pair<String,ObjectGetter.Filterer<DetailStatInfo>>> filters=ObjectGetter.toVector(
        Pair.create("all",(ObjectGetter.Filterer<DetailStatInfo>)(p->true)),
        Pair.create("distinct",(ObjectGetter.Filterer<DetailStatInfo>)(p->!p.nodistinctiv))
        );
    
    // The DEXSeq AUROC uses each gene's first pair passing the filter, since the DEXSeq value is
    // per gene.
    if(dexseq!=null)  for(int j=0;j<filters.size();++j){
      ObjectGetter.Filterer<DetailStatInfo> F=filters.get(j).getSecond();      
      Vector<Vector<DetailStatInfo>> fv=ObjectGetter.filter(ObjectGetter.map(m2.values(),_v->ObjectGetter.filter(_v, F)), _v->_v.size()>0);
      Vector<DetailStatInfo> ffv=ObjectGetter.map(fv,_v->ObjectGetter.first(_v));
      Vector<Pair<Double,Boolean>> r=ObjectGetter.map(ffv,_d->Pair.create(dexseq.get(_d.gene),reals.contains(_d.gene)) );
      ri.calc_roc(r, false);
      System.out.printf("%s:%s (%d) AUROC: %2.3f\n","dexseq",filters.get(j).getFirst(),fv.size(),ri.getAUROC());
    }
    
    
    for(int i=0;i<getters.size();++i){
      ObjectGetter.MapGetter<DetailStatInfo,Double> G=getters.get(i).getSecond();      
      for(int j=0;j<filters.size();++j){
        ObjectGetter.Filterer<DetailStatInfo> F=filters.get(j).getSecond();
        Vector<Vector<DetailStatInfo>> fv=ObjectGetter.filter(ObjectGetter.map(m2.values(),_v->ObjectGetter.filter(_v, F)), _v->_v.size()>0);
        // Each gene is represented by the first pair after NumUtils.sort by the current getter.
        Vector<DetailStatInfo> ffv=ObjectGetter.map(fv,_v->ObjectGetter.first(NumUtils.sort(_v,_d->G.get(_d),true)));
        Vector<Pair<Double,Boolean>> r=ObjectGetter.map(ffv,_d->Pair.create(G.get(_d),reals.contains(_d.gene)) );
        ri.calc_roc(r, false);
        System.out.printf("%s:%s (%d) AUROC: %2.3f\n",getters.get(i).getFirst(),filters.get(j).getFirst(),fv.size(),ri.getAUROC());
      }
    }
    ri.destroy();
  }


}
