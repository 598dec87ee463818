/*
 * Finds transcript pairs of a gene whose fragment counts change differently between two
 * conditions. Each counts file becomes a SpliceCounts, which sums damped fragment counts for each
 * transcript pair into fragments shared by both transcripts and fragments unique to each one, then
 * tests pairs of these sums with FCRegionProbCalculator.calcDiffChanges. main parses every file,
 * puts the candidate TrPairInfo objects on one LinkedList, and Processer threads take pairs from
 * it and write results with p-value at most 0.05 to one shared PrintWriter. showDiffAltSplic draws
 * boxplots and a zoomed coverage view for a single pair, and check/check_level plot p-values from
 * simulated counts.
 */
package genome.reads.readcount.foldchange;

import genome.Gene;
import genome.reads.readcount.CountViewer;
import genome.reads.readcount.RegVecCoverage;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

import lmu.utils.CombinationIterator;
import lmu.utils.EnumGetter;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.IteratorUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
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
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.plotting.AbstractZoomedMultiPicPlane;
import lmu.utils.plotting.DataPicturePane;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.plotting.RegionPicturePane;
import lmu.utils.plotting.ZoomedCoordinateConverter;
import lmu.utils.plotting.ZoomedMultiPicPlaneFrame;

import org.apache.commons.math3.distribution.NormalDistribution;

/**
 * class to check for differential alternative splicing
 * 
 * goal is to identifx such in which a novel splice site pair is quantitatively more strongly
 * spliced upwards between two conditions than the standard counts in the transcript above.
 *
 */

public class CalcDiffAltSplicing {

    //run some tests to see how the differential change test behaves with low counts
    static void check() {
        // Makes one plot for each lower count level and stacks them vertically in one window, from
        // level 1 at the top to 500 at the bottom.
        ImageUtils.showImage("test",ImageUtils.vconcat(check_level(1), check_level(10),check_level(15),check_level(20),
                check_level(25), check_level(42), check_level(100),check_level(500)));
    }
    
    
    /**
     * Simulates a low-count object (obj1, N(base_level,1) in both conditions) and a high-count
     * object (obj2, base in condition 1 and fc*base in condition 2). For each base it plots the
     * -log10 p-value of three comparisons: raw obj1 vs obj2, obj1+obj2 ("merged") vs obj2, and
     * both objects rescaled to the same maximum mean.
     */
    static BufferedImage check_level(double base_level) {
        //simulate one comparison (region)
        //              b1    b2   fc=2
        // fragment1    x1    y1   x1 y1
        // fragment 2   x1    y1   x1 y1
        int NREPS = 3 ;
        //the low count distribution follows a gaussian of mean=base_level and sd=1
        NormalDistribution nd1 = new NormalDistribution(base_level,1);
        // Multiplies only the condition-2 mean of obj2, so obj2 always carries a twofold change
        // and obj1 carries none.
        double fc = 2 ; //fold change 
        Vector<Pair<Integer,Double>> raw = new Vector<>();
        Vector<Pair<Integer,Double>> merged = new Vector<>();
        Vector<Pair<Integer,Double>> scaled = new Vector<>();
        // Gives 99 points per plot, for base = 100, 200, ..., 9900.
        for(int base=100; base < 10000; base += 100) {  //base level used for the two samples in a group
            //generate counts for the two condition in the pair  
            //add the x1 and y1 via a gaussian distribution.
            //For y1 fold change by applying multiplication
            NormalDistribution obj2_c1 = new NormalDistribution(base,0.1 * base);
            // The standard deviation grows with the level, so the noise stays at about 10%; for
            // base 500 condition 1 draws from N(500,50) and condition 2 from N(1000,50).
            NormalDistribution obj2_c2 = new NormalDistribution(fc * base,0.1 * base);
            
            // Each UPair holds the condition-1 replicates first and the condition-2 replicates
            // second; get(i==0) with i=0 selects the same side that get(true) reads below.
            UPair<Vector<Double>> obj1_counts = UPair.createU(new Vector<>(),new Vector<>());
            UPair<Vector<Double>> obj2_counts = UPair.createU(new Vector<>(),new Vector<>());
            UPair<Vector<Double>> merged_counts = UPair.createU(new Vector<>(), new Vector<>()); 

            UPair<Vector<Double>> scaled_counts_obj1 = UPair.createU(new Vector<>(), new Vector<>());
            UPair<Vector<Double>> scaled_counts_obj2 = UPair.createU(new Vector<>(), new Vector<>());

            for(int i = 0 ; i < NREPS ; i++) {
                // Negative draws are clamped to 0 because counts cannot be negative; at base_level
                // 1 with sd 1 about 16% of the draws fall below zero.
                obj1_counts.getFirst().add(Math.max(0,nd1.sample()));
                obj1_counts.getSecond().add(Math.max(0,nd1.sample()));
                obj2_counts.getFirst().add(Math.max(0,obj2_c1.sample()));
                obj2_counts.getSecond().add(Math.max(0,obj2_c2.sample()));
    
            }
            //create the 'merged' counts. This is the standard, larger region count + a low count level (e.g. 0-10) base
            for(int i = 0; i < 2 ; i++) {
                for(int j = 0; j < NREPS; j++) {
                    // Adds the two objects replicate by replicate, so the merged count for
                    // replicate j is obj1[j] + obj2[j] within the same condition.
                    merged_counts.get(i==0).add(obj1_counts.get(i==0).get(j) + obj2_counts.get(i==0).get(j));
                }
            }
            
            //maximum scaling approach. scale the larger object down so it meets the smaller
            double obj1_c1mean = NumUtils.mean(obj1_counts.get(true));
            double obj1_c2mean = NumUtils.mean(obj1_counts.get(false));
            // Takes the larger of the two condition means of each object as that object's level.
            double obj1_maxmean = Math.max(obj1_c1mean, obj1_c2mean);
            double obj2_c1mean = NumUtils.mean(obj2_counts.get(true));
            double obj2_c2mean = NumUtils.mean(obj2_counts.get(false));
            double obj2_maxmean = Math.max(obj2_c1mean, obj2_c2mean);
            // Scales down whichever object has the larger level to the other one's level. For
            // example, obj1 max mean 10 and obj2 max mean 1000 give obj1_scale 1 and obj2_scale
            // 0.01, so both reach 10. With equal levels both factors are 1.
            double obj1_scale = obj1_maxmean < obj2_maxmean?1:obj2_maxmean/obj1_maxmean;
            double obj2_scale = obj1_maxmean < obj2_maxmean?obj1_maxmean/obj2_maxmean:1;
            for(int i = 0; i < 2 ; i++) {
                // The scaled vectors start empty, so addAll fills them with exactly the mapped
                // replicate values.
                scaled_counts_obj1.get(i==0).addAll(ObjectGetter.map(obj1_counts.get(i == 0), _r->obj1_scale * _r));
                scaled_counts_obj2.get(i==0).addAll(ObjectGetter.map(obj2_counts.get(i == 0), _r->obj2_scale * _r));
            }

            // The three calls differ only in their inputs; the remaining arguments 1.5, 0.1 and
            // false match every other calcDiffChanges call in this class.
            FCRegionProbCalculator.DiffChangeInfo dci1 = FCRegionProbCalculator.calcDiffChanges(obj1_counts, obj2_counts,1.5,0.1,false);
            FCRegionProbCalculator.DiffChangeInfo dcim = FCRegionProbCalculator.calcDiffChanges(merged_counts, obj2_counts,1.5,0.1,false);
            FCRegionProbCalculator.DiffChangeInfo dcs = FCRegionProbCalculator.calcDiffChanges(scaled_counts_obj1, scaled_counts_obj2,1.5,0.1,false);

            // A smaller p-value gives a higher point, so curves above the "sig" line are
            // significant at 0.05.
            raw.add(Pair.create(base, -NumUtils.logN(dci1.pval, 10)));
            merged.add(Pair.create(base, -NumUtils.logN(dcim.pval, 10)));
            scaled.add(Pair.create(base, -NumUtils.logN(dcs.pval, 10)));
            
        }
        PlotCreator pc = new PlotCreator();
        pc.line("raw", raw, _p->_p.getFirst(),_p->_p.getSecond());
        // Draws a horizontal line at -log10(0.05), about 1.30, as the significance threshold.
        pc.abline("sig", null, -NumUtils.logN(0.05,10),null,null);
        pc.line("merged", merged, _p->_p.getFirst(),_p->_p.getSecond());
        pc.line("scaled", scaled, _p->_p.getFirst(),_p->_p.getSecond());

        pc.setLabels("base","-log10(pval)","bottomright");        
        pc.setTitle("lower count level: " + base_level);
        return pc.getImage(true);
    
    }
    
    /**
     * This one threshold of 15 is applied with different comparisons. Transcripts with fewer than
     * 15 fragments are removed when a file is read, so 15 is kept there. calc drops counts that
     * used 15 or fewer fragments, and getTrPairs requires more than 15.
     */
    static int NUM_MIN_FRAGS_TO_TEST = 15;
    /**
     * class to visualize the diff-alt-splicing by showing strong-coverage region
     *
     */
    public static class DASVisu {
        /**
         * The interactive zoomed frame with the annotation and coverage panes.
         */
        public ZoomedMultiPicPlaneFrame zmps;
        /**
         * The boxplot image of fold-change quantiles.
         */
        public BufferedImage bim;
    }
    
    /**
     * counttype names must be TCountType constant names ("COMMON", "T1EX" or "T2EX"), because
     * TCountType.get looks them up by name. The method builds the three-way counts for the
     * transcript pair and picks the two requested types. It draws one overall difference box plus,
     * for every condition-1/condition-2 replicate pair, the fold-change quantiles of each type and
     * of their difference.
     */
    public static DASVisu showDiffAltSplic(Gene g, SpliceCounts sc, HashMap<String,Vector<String>> condmap, UPair<String> condpair, UPair<String> trpair, UPair<String> counttype) {
        
        SpliceCounts.TrPairInfo tpi = sc.getTrPair(condmap, condpair, trpair);
        //the two count types to compare
        TCountType tc1 = TCountType.get(counttype.getFirst());
        // Selects the count of the requested type from the three counts that TrPairInfo built.
        SpliceCounts.TCount tcount1 = ObjectGetter.filterOne(tpi.counts, _t->_t.type==tc1);
        TCountType tc2 = TCountType.get(counttype.getSecond());
        
        // Replicate counts come from the lengths of tcount1's per-condition vectors, which have
        // one entry per replicate listed for that condition in condmap.
        int nrep1 = tcount1.data.get(true).size();
        int nrep2 = tcount1.data.get(false).size();
        PlotCreator pc = new PlotCreator();
        PlotCreator.BoxPlotBuilder bpb = pc.buildBoxPlot();
        // cond1: counts of tcount1 (of tpair) vs tcount2 (of difftr pair)
        SpliceCounts.TCount tcount2 = ObjectGetter.filterOne(tpi.counts, _t->_t.type==tc2);
        //get the post-split-site-region vs common part diff               
        
        SpliceCounts.TrPairInfo tpi_c = sc.getTP(trpair,condpair,tcount2,tcount1);
        // Wraps the two chosen counts in a two-count TrPairInfo. With filtering off, no pair is
        // skipped for having too few fragments or too low a level, so the overall box is drawn
        // even for weak pairs.
        SpliceCounts.DASResult dsc = tpi_c.calc(false);
        bpb.addBox("DIFFFC","difffc",dsc.dci.quantiles,Color.BLACK,true) ;
        for(int i = 0; i < nrep1; i++) {
            for(int j = 0; j < nrep2; j++) {
                // cond1: counts of tcount1 (of tpair) vs tcount2 (of difftr pair)
                // cond2: counts of tcount1 (of tpair) vs tcount2 (of difftr pair)
                // print these for each condition
                double t1c1 = tcount1.data.get(true).get(i); 
                double t1c2 = tcount1.data.get(false).get(j);
                double t2c1 = tcount2.data.get(true).get(i); 
                double t2c2 = tcount2.data.get(false).get(j);
                //get the post-split-site-region vs common part diff               
                Vector<Double> q1 = new FCRegionProbCalculator(0,t1c1,t1c2).getFCQuantiles(0);
                //now the pre-split-site-region vs common part diff
                Vector<Double> q2 = new FCRegionProbCalculator(0,t2c1,t2c2).getFCQuantiles(0);
                // Tests a single replicate pair, with each side holding one value per condition,
                // so it shows how the difference looks between replicates.
                FCRegionProbCalculator.DiffChangeInfo dci = FCRegionProbCalculator.calcDiffChanges(UPair.createU(ObjectGetter.toVector(t1c1),ObjectGetter.toVector(t1c2)),
                        UPair.createU(ObjectGetter.toVector(t2c1),ObjectGetter.toVector(t2c2)),1.5,0.1,false);
                bpb.addBox(String.format("T1.r%d.r%d",i+1,j+1), "t1", q2,Color.BLUE,true);
                bpb.addBox(String.format("T2.r%d.r%d",i+1,j+1), "t2", q1,Color.RED,true);
                // Labels this box with the p-value of the single-replicate test.
                bpb.addBox(String.format("%g",dci.pval), "diffc", dci.quantiles,Color.GREEN,true);
            }
        }
        BufferedImage bim = bpb.plot();
        pc.destroy();
        
        DASVisu rv = new DASVisu(); rv.bim = bim;
        
        // Both transcripts' region vectors are shifted by offset, the smaller start of the two, so
        // the display starts at 0. grv_end, the larger end, closes the coverage window.
        RegionVector trv1 = g.transcripts.get(trpair.getFirst()).getRegionVector(true);
        RegionVector trv2 = g.transcripts.get(trpair.getSecond()).getRegionVector(true);
        int offset = Math.min(trv1.getX1(),trv2.getX1());
        int grv_end = Math.max(trv1.getX2(),trv2.getX2());
        
        // Forms the union of the two transcripts' regions in shifted coordinates; these are the
        // parts that get the exonic zoom.
        RegionVector merged = RegionVector.merge(ObjectGetter.toVector(trv1,trv2)).translate(-offset);
        
        int start = 0;
        int length = merged.getCoveredLength();
         
        /**
         * auto-zooming procedure: get length -> target_width = length + 100 for length < 1000bp, else 1000.
         * 
         * start with zoomings DEF for non-exonic and EX for exonic regions,
         * then scale both by a correction factor target_width / zoomed length
         */
        int target_width = length < 1000?length+100:1000;
        int end = merged.getX2();
        double DEF_ZOOMING=0.01;
        double EX_ZOOMING=0.1;
        // Only its identity matters: it is the category key that marks regions as exonic in the
        // converters.
        Object EXON = new Object();
        
        // First pass: non-exonic positions use the default factor and merged regions use the
        // exonic factor, and the zoomed length is read after update().
        ZoomedCoordinateConverter zooming = new ZoomedCoordinateConverter(end-start+1, DEF_ZOOMING,null);
        zooming.addCategory(EXON, EX_ZOOMING, null);
        ObjectGetter.apply(merged.getRegions(), _r->zooming.addRegion(_r, EXON));
        zooming.update();
        int zl = zooming.getZoomedLength();
        // For example, zl = 250 and target_width = 500 give correct = 2, so the factors become
        // 0.02 and 0.2.
        double correct = target_width / (double)zl;
        System.out.printf("zl: %d target: %d correct: %2.8f\n",zl,target_width,correct);
        double c_def = correct * DEF_ZOOMING;
        double c_ex = correct * EX_ZOOMING;
        System.out.printf("zooming: default: %2.5f, exon:  %2.5f\n",c_def,c_ex);
        // A second converter is built from scratch with the corrected factors and the same
        // regions, and czl shows how close it comes to target_width.
        ZoomedCoordinateConverter czooming = new ZoomedCoordinateConverter(end-start+1, c_def,null);
        czooming.addCategory(EXON, c_ex, null);
        ObjectGetter.apply(merged.getRegions(), _r->czooming.addRegion(_r, EXON));
        czooming.update();
        int czl = czooming.getZoomedLength();
        System.out.printf("after correct zl: %d target: %d cex: %2.2f covered: %d\n",
                czl,target_width,c_ex,merged.getCoveredLength());
        
        //prepare zoomed converter                
        AbstractZoomedMultiPicPlane _plot = new AbstractZoomedMultiPicPlane(null,null,czooming.getOriginalLength());
        _plot.setZoomedConverter(czooming);
        RegionPicturePane rpp = _plot.createRegionPane("annotation");
        //now add two regions
        
        RegionVector displayed1 = trv1.translate(-offset);
        // Both transcripts use the gene's strand decorator.
        rpp.addRegion(trpair.getFirst(), null, displayed1).setDefaultDecorator(g.strand?CountViewer.pos_strand:CountViewer.neg_strand);
        RegionVector displayed2 = trv2.translate(-offset);
        System.out.printf("length: %d show: %s\n",czooming.getOriginalLength(),displayed2);
        System.out.printf("converted : %s\n",czooming.getConvertedRegVec(displayed2));
        rpp.addRegion(trpair.getSecond(), null, displayed2).setDefaultDecorator(g.strand?CountViewer.pos_strand:CountViewer.neg_strand);
        rpp.update();
        //now create data panes      
        UPair<Vector<Integer>> indpairs = sc.getIndeces(condmap, condpair);
        HashMap<DataPicturePane,Double> panel2maxvalues = new HashMap<>();
        for(int i = 0; i < indpairs.get(true).size(); i++) {
            int k = indpairs.get(true).get(i);
            String cn1 = condpair.getFirst() + ".rep" + (i+1);
            for(int j = 0; j < indpairs.get(false).size(); j++) {
                int l = indpairs.get(false).get(j);
                String cn2 = condpair.getSecond() + ".rep" + (j+1);
                
                double t1c1 = tcount1.data.get(true).get(i); 
                double t1c2 = tcount1.data.get(false).get(j);
                double t2c1 = tcount2.data.get(true).get(i); 
                double t2c2 = tcount2.data.get(false).get(j);
                // Here the constructor receives the condition-2 value before the condition-1
                // value, and the element at index 3 of the quantile vector is the fc printed in
                // the pane title.
                double fc1 = new FCRegionProbCalculator(0,t1c2,t1c1).getFCQuantiles(0).get(3);
                double fc2 = new FCRegionProbCalculator(0,t2c2,t2c1).getFCQuantiles(0).get(3);
                DataPicturePane dpp = _plot.createDataPane(String.format("%s vs %s (%s (%2.2f vs %2.2f) fc: %2.3f, %s (%2.2f vs %2.2f) fc: %2.3f)",cn1,cn2,
                      trpair.getFirst(),t1c1,t1c2,fc1, trpair.getSecond(),t2c1,t2c2,fc2));
                dpp.getHeader().setHeight(300);
                // Each pane gets four tracks: both count types in condition-1 replicate i and in
                // condition-2 replicate j. maxval collects the largest value of the four.
                double[] cov = cov(offset,grv_end,sc,tcount1,true,i);
                double maxval = max(0,cov);
                
                dpp.addData(cn1+"."+trpair.getFirst()+"."+tcount1.type).setDenseData(cov);
                cov = cov(offset,grv_end,sc,tcount2,true,i);
                maxval = max(maxval,cov);
                dpp.addData(cn1+"."+trpair.getSecond()+"."+tcount2.type).setDenseData(cov);
                cov = cov(offset,grv_end,sc,tcount1,false,j);
                maxval = max(maxval,cov);
                dpp.addData(cn2+"."+trpair.getFirst()+"."+tcount1.type).setDenseData(cov);
                cov = cov(offset,grv_end,sc,tcount2,false,j);
                maxval = max(maxval,cov);
                
                dpp.addData(cn2+"."+trpair.getSecond()+"."+tcount2.type).setDenseData(cov);
                // Maxima are kept per pane, so each pane is scaled to its own tracks and not to a
                // shared maximum.
                panel2maxvalues.put(dpp, maxval);
            }
        }
        //set max values and log base
        double logbase = 2;
        for(Map.Entry<DataPicturePane,Double> e : panel2maxvalues.entrySet()) {
            DataPicturePane dpp = e.getKey();
            dpp.getHeader().setLogScale(false);
            dpp.getHeader().setLogScale(true);               
            dpp.getHeader().setLogbase(logbase);
            // Sets the pane's maximum to its own largest coverage value, on a log2 scale.
            dpp.getHeader().setMaxValue(e.getValue());
        }
        ZoomedMultiPicPlaneFrame zmppf = new ZoomedMultiPicPlaneFrame(_plot);
        _plot.update(true);
        rv.zmps = zmppf;
        return rv;
        
    }
    
    
    /**
     * Because the callers start with 0, the running maximum is never negative.
     */
    static double max(double max, double[] v) {
        return Math.max(max,NumUtils.maxDouble(v));
    }
    
    //zero out coverage values of at most 1
     static double[] correct(double[] cov) {
        double[] rv = new double[cov.length];
        for(int i = 0; i < cov.length; i++) {
            rv[i] = cov[i] <= 1? 0 : cov[i];
        }
        return rv;
    }
     /**
      * Maps each fragment kept by tc to its scaled count in the chosen condition and replicate,
      * then turns this into dense coverage between offset and grv_end. Position i in tc.frindeces
      * and tc.scaled_frags refers to the same fragment, because the TCount constructor appends to
      * both together. sc.vectors is indexed by file row.
      */
     static double[] cov(int offset, int grv_end, SpliceCounts sc, SpliceCounts.TCount tc, boolean cond1, int repidx) {
         HashMap<RegionVector,Double> m = ObjectGetter.buildMap(IteratorUtils.rangev(tc.frindeces), _i -> sc.vectors.get(tc.frindeces.get(_i)), 
                 _i -> tc.scaled_frags.get(_i).get(cond1).get(repidx));
         return correct(RegVecCoverage.getCoverage(offset, grv_end, m , (double[])null));
     }

    //for each tpair, read-in all fragments, than 
    //for both paired comparisons, filter min 15 fragments, report those
    //and output file
    
    enum TCountType { COMMON, T1EX, T2EX;
        /**
         * Each constant registers itself under its own name when it is created, which is what
         * get(String) looks up.
         */
        TCountType() { EnumGetter.add(""+this,this); }
        public static TCountType get(String n) { return EnumGetter.get(n); } 
    }
    
    
    /**
     * Holds one gene's counts file. Each fragment row has a region vector (vectors), one count per
     * replicate (fragment_counts) and its transcripts (tr2fragidx); all three are indexed by the
     * fragment's row position.
     */
    public static class SpliceCounts {
        Logger log = LogConfig.getLogger();
        String gene;
        HashMap<String, Integer> rep2idx = null;
        Vector<Integer> cond1_indeces = new Vector<>();
        Vector<Integer> cond2_indeces = new Vector<>();
        Vector<Vector<Double>> fragment_counts = new Vector<>();       
        HashMap<String,Vector<Integer>> tr2fragidx = new  HashMap<>();
        Vector<RegionVector> vectors = new Vector<>();
        /**
         * Expects a first line "#gene<TAB>rep1,rep2,..." followed by one line per fragment: region
         * vector, comma-separated transcript names, then one count column per replicate. Reading
         * stops at a line starting with '>' or at the end of the file.
         */
        public SpliceCounts(File f) {
            PeakableIterator<String> lineIt = new PeakableIterator<>(FileUtils.getLineIterator(f));
            FileUtils.StringSplitter TSP = FileUtils.getRecordSplitter("\t");
            // substring(1) removes the leading '#' before splitting.
            String[] header = TSP.split(lineIt.next().substring(1)); //eat # sign
            gene = header[0];
            FileUtils.StringSplitter CSP2 = FileUtils.getRecordSplitter(",");
        
            // Maps each replicate name to its position in the header's comma-separated list; count
            // column position + 2 holds its value.
            rep2idx = ObjectGetter.buildIndexMap(ObjectGetter.toVector(CSP2.split(header[1]))); 
            int COUNT_IDX_START = 2; //counts start at the third column
            FileUtils.Converter conv = new FileUtils.Converter();
            while(lineIt.hasNext() && lineIt.peak().charAt(0) != '>') {
                String[] sp = TSP.split(lineIt.next());
                //should we filter out small probes?
                conv.set(sp);                
                vectors.add(RegionVector.parseSimpleRepresentation(sp[0]));
                //a list of transcripts this fragment covers
                HashSet<String> tset = ObjectGetter.toSet(CSP2.split(sp[1]));            
                //update to index
                ObjectGetter.apply(tset,_tr->MapBuilder.updateV(tr2fragidx, _tr, fragment_counts.size())); 
                // Reads one count per replicate from columns 2 onward; with 3 replicates, columns
                // 2, 3 and 4.
                fragment_counts.add(ObjectGetter.mapIndex(rep2idx.size(),_i->conv.toDbl(COUNT_IDX_START+_i)));
            }
            // Removes transcripts with fewer than 15 fragments; a transcript with exactly 15
            // stays.
            Vector<String> too_low = ObjectGetter.filter(tr2fragidx.keySet(), _t->tr2fragidx.get(_t).size() < NUM_MIN_FRAGS_TO_TEST);
            ObjectGetter.apply(too_low,_t->tr2fragidx.remove(_t));
            // Groups transcripts by name: names containing "known" or "novel" are counted in those
            // groups, and all other names as annotated.
            System.out.printf("%s  got %d transcripts, %d annotated %d known split, %d novel split\n",gene,tr2fragidx.size(),
                    ObjectGetter.filteredSize(tr2fragidx.keySet(),_n->_n.indexOf("known")<0 && _n.indexOf("novel") < 0), 
                    ObjectGetter.filteredSize(tr2fragidx.keySet(),_n->_n.indexOf("known")>=0), 
                    ObjectGetter.filteredSize(tr2fragidx.keySet(),_n->_n.indexOf("novel")>=0));
        }

        /**
         * Formats values with one decimal, for example [1.0,2.5].
         */
        static String format(Vector<Double> v) {
            return String.format("[%s]",StringUtils.joinObjects(",", v, _s->String.format("%2.1f",_s)));
        }
        
        static String format(UPair<Vector<Double>> v) {
            return String.format("[%s],[%s]",format(v.get(true)),format(v.get(false)));
        }
        
        /**
         * The result of testing two counts against each other. obj1 and obj2 keep the unscaled
         * per-replicate sums for output, while the test runs on the counts after scale_counts.
         * minmaxcount is the smaller of the two maxavgcount values.
         */
        static class DASResult {
            String gene;
            UPair<String> tr;
            UPair<String> condpair;
            UPair<TCountType> counttype;
            FCRegionProbCalculator.DiffChangeInfo dci;
            double minmaxcount = 0;
            UPair<Vector<Double>> obj1, obj2;
            public DASResult(String gene, UPair<String> tr, UPair<String> condpair, Vector<TCount> v) {
                this.tr = tr;
                this.condpair = condpair;
                this.gene = gene;
                counttype = UPair.createU(v.get(0).type,v.get(1).type);
                minmaxcount = Math.min(v.get(0).maxavgcount,v.get(1).maxavgcount);
                // The assignments inside the call store the unscaled data before scaling.
                UPair<UPair<Vector<Double>>> scaled = FCRegionProbCalculator.scale_counts(obj1=v.get(0).data,obj2=v.get(1).data);
                dci = FCRegionProbCalculator.calcDiffChanges(scaled.get(true),scaled.get(false), 1.5, 0.1, false);
            } 
            
            static UPair<Vector<Double>> sort(UPair<Vector<Double>> s) {
                return UPair.createU(ObjectGetter.toSortedVector(s.getFirst(), true),
                        ObjectGetter.toSortedVector(s.getSecond(), true));
            }
            
            /**
             * Writes 14 tab-separated columns, in the same order that write() fills them.
             */
            public static void writeHeader(PrintWriter pw) {
                pw.printf("cond1\tcond2\tgene\ttr1\ttr2\tannotpair");
                pw.printf("\tct1\tct2");
                pw.printf("\tminmaxcount");
                pw.printf("\tpval\tdifffc\tquantiles\tcounts1\tcounts2\n");
            }
            
            /**
             * Returns true only when the name contains neither "known" nor "novel"; annotpair is
             * true only when both transcripts pass.
             */
            boolean isannot(String tr) {
                return tr.indexOf("known") < 0 && tr.indexOf("novel") < 0;
            }
            
            public void write(PrintWriter pw) {      
                pw.printf("%s\t%s",condpair.getFirst(),condpair.getSecond());
                pw.printf("\t%s\t%s\t%s\t%s",gene,tr.getFirst(),tr.getSecond(),
                        isannot(tr.getFirst()) && isannot(tr.getSecond()));
                //count & diff pval
                pw.printf("\t%s\t%s\t%2.4f\t%g\t%2.4f\t%s",
                        counttype.getFirst(),counttype.getSecond(),
                        minmaxcount,dci.pval,dci.difffc,format(dci.quantiles));
                pw.printf("\t%s\t%s\n",format(obj1),format(obj2));
            }
            @Override
            public String toString() {
                return String.format("%s:%s:%s:%s pval: %g fc: %2.3f %s vs %s"
                        ,condpair,gene,tr,counttype,dci.pval,dci.difffc,
                        obj1,obj2);
            }
        }
        
        /**
         * An inner class, so it reads the enclosing file's fragment_counts. It sums the damped
         * counts of the given fragments per replicate: each fragment's counts are divided by log2
         * of its largest count plus 1. For example, with a largest count of 8 the divisor is 4, so
         * counts 8 and 2 become 2.0 and 0.5.
         */
        class TCount {
            TCountType type;
            UPair<Vector<Double>> data;
            int num_used_frags = 0;
            double maxavgcount = 0;
            Vector<Integer> frindeces;
            Vector<UPair<Vector<Double>>> scaled_frags = new Vector<>();
            TCount(TCountType t, Vector<Integer> frindeces, UPair<Vector<Integer>> cond_indeces) {
                this.type = t;
                this.frindeces = new Vector<>();
                // Starts with one 0.0 per replicate of each condition, in the same order as
                // cond_indeces.
                data = UPair.createU(ObjectGetter.map(cond_indeces.get(true), _i->0.0), ObjectGetter.map(cond_indeces.get(false),_i->0.0));
                for(Integer idx : frindeces) {
                    Vector<Double> v1 = ObjectGetter.map(cond_indeces.get(true), _i->fragment_counts.get(idx).get(_i)); //foreach bamdata add a counts
                    Vector<Double> v2 = ObjectGetter.map(cond_indeces.get(false), _i->fragment_counts.get(idx).get(_i)); //foreach bamdata add a counts
                    //fragment must have sufficient count
                    double maxval = Math.max(NumUtils.max(v1), NumUtils.max(v2)); //if one is not sufficiently high, the fragmetn is filtered too
                    // A fragment is dropped when no replicate of either condition has more than 1
                    // read; a count of 2 in one replicate keeps it. This also ensures the divisor
                    // below is at least 2.
                    if(maxval <= 1) {
                        continue;
                    }
                    // Only kept fragments are recorded, and scaled_frags gets its entry in the
                    // same iteration, keeping both lists aligned.
                    this.frindeces.add(idx);
                    //scale down fragment size to 10 (log2(512)+1)
                    double scaled = NumUtils.logN(maxval,2) + 1;
                    scaled_frags.add(UPair.createU(
                            ObjectGetter.map(v1, _v->_v/scaled),
                            ObjectGetter.map(v2, _v->_v/scaled)));
                    
                    num_used_frags++;
                    VectorUtils.inc(data.get(true),ObjectGetter.map(v1, _v->_v/scaled));
                    VectorUtils.inc(data.get(false), ObjectGetter.map(v2, _v->_v/scaled));
                }
                // The larger of the two condition means; for example, sums [20,30] and [10,12]
                // give means 25 and 11, so 25.
                maxavgcount = Math.max(NumUtils.mean(data.getFirst()),NumUtils.mean(data.getSecond()));
            }
            @Override
            public String toString() {
                return type + " frags: "+num_used_frags;
            }
                     
            
        }
        
        /**
         * Pairs two existing counts without recomputing them, as showDiffAltSplic uses it.
         */
        public TrPairInfo getTP(UPair<String> tr, UPair<String> condpair, TCount tc1, TCount tc2) {
            return new TrPairInfo(tr, condpair, tc1, tc2);
        }
        
        /** creates a view of how probes are two transcripts are covered in one bamdata
         * split into fragments that are individually 
         * 1. common - shared between tr1 and tr2
         * 2. tr1ex fragments only found in tr1
         * 3. tr2ex fragments only found in tr2
         */
        class TrPairInfo {
            UPair<String> tr;
            UPair<String> condpair;
            Vector<TCount> counts = new Vector<>();
            /**
             * Splits the fragment rows of the two transcripts into shared rows, rows only in the
             * first and rows only in the second, and builds a count for each group.
             */
            TrPairInfo(UPair<String> tr, UPair<String> condpair, UPair<Vector<Integer>> cond_indeces) {
                this.condpair = condpair;
                this.tr = tr;
                Vector<Integer> tr1 = tr2fragidx.get(tr.getFirst()); //the fragments found in tr1
                Vector<Integer> tr2 = tr2fragidx.get(tr.getSecond()); //the fragments found in tr2
                Vector<Integer> common = SetInfo.intersect(tr1,tr2);
                Vector<Integer> tr1ex = SetInfo.minus(tr1, tr2);
                Vector<Integer> tr2ex = SetInfo.minus(tr2, tr1);
                counts.add(new TCount(TCountType.COMMON,common,cond_indeces));
                counts.add(new TCount(TCountType.T1EX,tr1ex,cond_indeces));
                counts.add(new TCount(TCountType.T2EX,tr2ex,cond_indeces));
            }
            
            /**
             * Takes two existing counts, so calc compares just that one pair.
             */
            TrPairInfo(UPair<String> tr, UPair<String> condpair, TCount tc1, TCount tc2) {
                this.tr=tr;
                this.condpair=condpair;
                counts.add(tc1);
                counts.add(tc2);
            }
            
            /**
             * calculates the significance for differential (spliced) transcripts
             * @return the result with the smallest pvalue, or null if no pair passed the filter
             */
            public DASResult calc() {
                // Runs with filtering on, which is what Processer uses.
                return calc(true);
            }
           
            public DASResult calc(boolean filter) {
                /*
                 * we test each pair of the count types against each other
                 */
                CombinationIterator<TCount> ci = new CombinationIterator<>(counts,2,2);
                Vector<DASResult> diffs = new Vector<>();
                while(ci.hasNext()) {
                    Vector<TCount> v = ci.nextData();
                    // With filtering on, a pair is skipped if either count used 15 or fewer
                    // fragments or has a maxavgcount below 15. Exactly 15 fragments fails the
                    // first test, while a level of exactly 15.0 passes the second.
                    if((filter && NumUtils.min(v, _t->_t.num_used_frags) <= NUM_MIN_FRAGS_TO_TEST) ||
                            filter && Math.min(v.get(0).maxavgcount, v.get(1).maxavgcount) < NUM_MIN_FRAGS_TO_TEST) { //with prefiltering, all should be >= NUM_MIN_FRAGS_TO_TEST
                        continue;
                    }
                    diffs.add(new DASResult(gene, tr, condpair,v));
                }
                if(diffs.size()==0) return null;
                // Among the pairs that passed, returns the result with the lowest p-value.
                return NumUtils.minObj(diffs, _d->_d.dci.pval).getSecond();
            }
           
            
            
        
        }
        /**
         * builds the common, tr1-only and tr2-only fragment counts of a transcript pair
         * for the replicates of the two conditions in condpair
         */

        public TrPairInfo getTrPair(HashMap<String, Vector<String>> condmap, UPair<String> condpair, UPair<String> trpair) {
               // Turns each replicate name of the two conditions into its count column, keeping
               // the order of condmap's lists.
               Vector<Integer> c1i = ObjectGetter.map(condmap.get(condpair.getFirst()), _s->rep2idx.get(_s));
            Vector<Integer> c2i = ObjectGetter.map(condmap.get(condpair.getSecond()), _s->rep2idx.get(_s));
           return new TrPairInfo(trpair, condpair, UPair.createU(c1i, c2i));
        }
        
        /**
         * Produces the same column lists as getTrPair without building counts; showDiffAltSplic
         * relies on this shared order for its labels.
         */
        UPair<Vector<Integer>> getIndeces(HashMap<String, Vector<String>> condmap, UPair<String> condpair) {
            Vector<Integer> c1i = ObjectGetter.map(condmap.get(condpair.getFirst()), _s->rep2idx.get(_s));
            Vector<Integer> c2i = ObjectGetter.map(condmap.get(condpair.getSecond()), _s->rep2idx.get(_s));
            return UPair.createU(c1i, c2i);
        }
        
        /**
         * First keeps transcripts whose full set of fragments reaches a maxavgcount above 15, then
         * pairs the remaining names. It keeps a pair only if at least two of its three counts have
         * more than 15 used fragments and a maxavgcount above 15. Those two counts also pass
         * calc(true)'s filter, so calc never returns null for a returned pair.
         */
        public Vector<TrPairInfo> getTrPairs(HashMap<String, Vector<String>> condmap, UPair<String> condpair) {
            //get fragments of transcripts
            Vector<String> trs = ObjectGetter.toVector(tr2fragidx.keySet());
           UPair<Vector<Integer>> cp_idx = getIndeces(condmap, condpair);
           Vector<Pair<String,TCount>> tinfos = ObjectGetter.map_and_filter(trs, _t->
               Pair.create(_t,new TCount(null,tr2fragidx.get(_t),cp_idx)), 
               _t->_t.getSecond().maxavgcount > NUM_MIN_FRAGS_TO_TEST);
           return ObjectGetter.map_and_filter(ObjectGetter.getPairs(ObjectGetter.map(tinfos,_p->_p.getFirst()),true),
                   _t->new TrPairInfo(_t, condpair, cp_idx), 
                   _t->1 < ObjectGetter.filteredSize(_t.counts, _tc->_tc.num_used_frags > NUM_MIN_FRAGS_TO_TEST && _tc.maxavgcount > NUM_MIN_FRAGS_TO_TEST));
        } 
    }
     //given file with pairs of conditions to check, a condition map of cond-names -> samples
    //spcounts files, output file
  
    
    public static class Processer extends Thread {
        /**
         * The queue is shared with main and the other workers; every access synchronizes on it.
         */
        LinkedList<SpliceCounts.TrPairInfo> pairs;
        /**
         * Set by main once all files are queued; after that, an empty queue ends the thread.
         */
        boolean stop = false;
        PrintWriter pw;
        Vector<SpliceCounts.DASResult> resv = new Vector<>();
        /**
         * Counts every pair taken from the queue, whether or not it passes; main sums these counts
         * across threads.
         */
        int num_tests = 0;
        int num_passed = 0;
        /**
         * Set only after the final write, so main closes the writer only after all buffered
         * results are out.
         */
        boolean finished = false;
        Processer(LinkedList<SpliceCounts.TrPairInfo>pairs, PrintWriter pw) {
            this.pairs = pairs;
            this.pw = pw;
        }
        
        /**
         * Synchronizing on the shared writer keeps each thread's batch of lines together; clearing
         * afterwards stops results from being written twice.
         */
        void write() {
            synchronized(pw) {
                for(SpliceCounts.DASResult das : resv) {
                    das.write(pw);
                }
                pw.flush();
                resv.clear();
            }
        }
        
        /**
         * Takes pairs until the queue is empty and stop is set. While stop is unset it waits 100
         * ms and retries. An interrupt during the wait also leads to the final write and the end
         * of the thread.
         */
        public void run() {
            while(true) {
                SpliceCounts.TrPairInfo n = null;
                synchronized(pairs) {
                    if(pairs.size() > 0) n = pairs.poll();
                }
                if(n == null) {
                    if(!stop) {
                        try {sleep(100); continue;} catch(InterruptedException ie) {}                        
                    }
                    write();
                    finished = true;
                    return;
                }
                num_tests++;
                SpliceCounts.DASResult d = n.calc();
                // Keeps only results with a p-value of at most 0.05; calc returns null when every
                // count pair was filtered out.
                if(d == null || d.dci.pval > 0.05) {
                    continue;
                }
                num_passed++;
                resv.add(d);
                // Writes after every 100th kept result (100, 200, ...); any remainder is written
                // when the thread finishes.
                if(resv.size() % 100 != 0) {
                    continue;
                }
                //flush
                write();
            }
        }
    }
    
    /**
     * Takes condpairs, condmap, filelist, o and nthreads (default 20). Without condpairs, every
     * pair of condition names in condmap is tested.
     */
    public static void main(String[] args) {
        SimpleOptionParser cmd = new SimpleOptionParser("condpairs","condmap","filelist","o","nthreads");
        cmd.setFile("condpairs","condmap","filelist");
        cmd.setOptional("condpairs");
        cmd.setInt("nthreads");
        cmd.setDefault("nthreads","20");
        if(! OptionParser.parseParams(args,true,false,true,true, cmd)) return;
        cmd.getOptionalFile("od");
        HashMap<String,Vector<String>> condmap = ObjectGetter.buildMap(FoldChangeCalculator.readConditionMap(cmd.getFile("condmap")),_p->_p.getFirst(),_p->_p.getSecond());
        Vector<UPair<String>> condpairs = FoldChangeCalculator.readCondPairs(cmd.getFile("condpairs"));
        // A null from readCondPairs, as when the option is not given, falls back to all pairs of
        // the condmap keys.
        condpairs = condpairs != null?condpairs: ObjectGetter.getPairs(ObjectGetter.toVector(condmap.keySet()), true);
       
       Vector<UPair<String>> cps = condpairs;
       System.out.printf("read in condpairs: %s\n",condpairs);
       
       File of = cmd.getFile("o");
       PrintWriter pw= FileUtils.getWriter(of);
       // The header is written before any worker starts, so it always comes first in the output.
       SpliceCounts.DASResult.writeHeader(pw);
       pw.flush();
       //create threads
       LinkedList<SpliceCounts.TrPairInfo> q = new LinkedList<>();
        int nthreads = cmd.getInt("nthreads");
       // The workers start before any file is read, so testing runs while later files are still
       // being parsed.
       Vector<Processer> proc = ObjectGetter.mapIndex(nthreads, _i->new Processer(q,pw));
       ObjectGetter.apply(proc, _i->_i.start());
       
       for(File f : FileUtils.readPaths(cmd.getFile("filelist"))) {
           // Paths that do not exist or are directories are skipped.
           if(!f.exists() || f.isDirectory()) continue;
           SpliceCounts sc = new SpliceCounts(f);
           for(UPair<String> cp : cps) {
               Vector<SpliceCounts.TrPairInfo> trpairs = sc.getTrPairs(condmap, cp);
               // Adds under the same lock the workers use when they poll.
               synchronized(q) {
                   q.addAll(trpairs);
               }
               System.out.printf("%s %s got %d pairs to check\n",sc.gene,cp,trpairs.size());
           }
       }
       //poll for finishing
       
       ObjectGetter.apply(proc, _i->_i.stop=true);
       // Waits in 100 ms steps until every worker reports finished, and only then closes the
       // shared writer.
       while(0 != ObjectGetter.filteredSize(proc, _p->!_p.finished)) {
           try { Thread.sleep(100); } catch(InterruptedException ie) { break; }
       }
       pw.close();
       // The total number of tested pairs across threads is written to a file named after the
       // output path plus ".numtests".
       int nums = NumUtils.sum(proc, _p->_p.num_tests);
       PrintWriter pw2= FileUtils.getWriter(of+".numtests");
       
       pw2.println(""+nums);
       pw2.close();
    
    }
}
