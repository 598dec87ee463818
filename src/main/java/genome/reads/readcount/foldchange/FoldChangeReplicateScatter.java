/*
 * Reads a table of per-gene results in which each comparison "X_vs_Y" has an adjusted p-value
 * column and a fold-change column, and writes an HTML report with plots into the output directory.
 * main first counts significant genes per comparison and draws bar plots of those counts. It then
 * scores every pair of comparisons with RepPairChecker under four filter and measure variants,
 * drawing a heat map and a per-sample bar plot for each. Scoring is repeated while samples are
 * removed one at a time; each round removes the first sample of the score ranking.
 */
package genome.reads.readcount.foldchange;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import lmu.utils.DataTable;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.IteratorUtils;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.UPair;
import lmu.utils.plotting.PlotCreator;

public class FoldChangeReplicateScatter {

    static final String ADJ_PVAL="adjpval";
    static final String FC="fc";
    /**
     * Both thresholds are shared by the counting in main and the filter in RepPairChecker: a gene
     * counts only when its adjusted p-value is strictly below PVAL_SIG, and the odd variants also
     * need the absolute fold change to be at least FC_SIG.
     */
    static double PVAL_SIG=0.01;
    static double FC_SIG=1;
    /**
     * t picks the variant: even t filters by p-value only and odd t also by fold change, while t 0
     * and 1 measure set overlap and t 2 and 3 correlate fold changes.
     */
    static class RepPairChecker {
        ObjectGetter.Filterer<UPair<Double>> F;
        Vector<Integer> range;
        String filtername,mestype;
        int t;
        RepPairChecker(int t, Vector<Integer> range) {
            this.t=t;
            this.range=range;
            filtername=t%2==0?" pval-filtered":" pval + fc filtered";
            mestype=t<2?"set overlap":" correlation";
            F=t%2==0?(_p)->_p.getFirst()<PVAL_SIG : (_p)->_p.getFirst()<PVAL_SIG && Math.abs(_p.getSecond())>=FC_SIG;
        }
        /**
         * r1 and r2 must hold one (pval, fc) pair per table row so that every index in range is
         * valid. For overlap, sig1 {1,2,3} and sig2 {2,3,4} give an intersection of 2 over a union
         * of 4, a score of 50; union only matters for correlation.
         */
        public double getScore(Vector<UPair<Double>> r1, Vector<UPair<Double>> r2, boolean union) {
            Vector<Integer> sig1=ObjectGetter.filter(range, (_i)-> F.filter(r1.get(_i)));
            Vector<Integer> sig2=ObjectGetter.filter(range, (_i)-> F.filter(r2.get(_i)));
            Vector<Integer> un=SetInfo.union(sig1, sig2);
            // If neither comparison has a significant gene, the score is 0 instead of a division
            // by zero.
            if (un.size()==0) return 0;
            if (t<2){
                int is=SetInfo.intersect2(sig1, sig2).size();
                int us=un.size();
                return 100.0*is/us;
            }
            // The intersection can be empty even when the union is not, hence the second check.
            un=union?un : SetInfo.intersect(sig1, sig2);
            if (un.size()==0) {
                return 0;
            }
            return NumUtils.corr(un, (_i)->r1.get(_i).getSecond(), (_i)->r2.get(_i).getSecond());
        }
    }
    public static void main(String []args) {
        SimpleOptionParser cmd=new SimpleOptionParser("tsv", "od");
        cmd.setFile("tsv");
        cmd.setDir("od");
        if (!OptionParser.parseParams(args, true, false, true, true, cmd)) return;
        File od=cmd.getFile("od");
        DataTable dt=DataTable.readFile(cmd.getFile("tsv"));
        // "A_vs_B.adjpval" becomes "A_vs_B"; the extra -1 drops the one-character separator,
        // matching the "." used when the columns are read below.
        Vector<String> replpairs=ObjectGetter.filter_and_map(dt.header.getHeaderNames(), (_s)->_s.endsWith(ADJ_PVAL) && _s.indexOf("_vs_")>0,(_s)->_s.substring(0, _s.length()-ADJ_PVAL.length()-1));
        System.out.printf("got >%s<\n", replpairs);
        HashMap<String, Vector<UPair<Double>>> repl2values=new HashMap<String, Vector<UPair<Double>>>();
        HashMap<String, Integer> pval_sig=new HashMap<String, Integer>();
        HashMap<String, Integer> fc_pval_sig=new HashMap<String, Integer>();
        for (int i=0;i<dt.getSize();++i) {
            ObjectGetter og=dt.getDataAt(i);
            for (String s: replpairs) {
                double pval=og.getDouble(s+"."+ADJ_PVAL);
                double fc=og.getDouble(s+"."+FC);
                if (pval<PVAL_SIG) MapBuilder.update(pval_sig, s);
                if (pval<PVAL_SIG && Math.abs(fc)>=FC_SIG) {
                    MapBuilder.update(fc_pval_sig, s);
                }
                // Each comparison's vector grows by one entry per row, so entry i belongs to row
                // i, which getScore relies on.
                MapBuilder.updateV(repl2values, s, UPair.createU(pval,fc));
            }
        }
        PrintWriter pw=FileUtils.getWriter(od, "index.html");
        PlotCreator pc=new PlotCreator();
        pw.printf("<html><h1>significant genes</h1>\n");
        pw.printf("signif genes with adj. p-value < %g", PVAL_SIG);
        Vector<Pair<Integer,String>> v1=Pair.convert_reverse_sorted(pval_sig, false);
        pc.simple_barplot("", v1, (_p)->_p.getSecond(), (_p)->_p.getFirst());
        pc.setLabels("","num. signif",null);
        File f=new File(od,"pval_sig.png");
        pc.writeImage(f);
        pw.printf("<img src='%s'><br>\n", f.getName());
        v1=Pair.convert_reverse_sorted(fc_pval_sig, false);
        pc.simple_barplot("", v1, (_p)->_p.getSecond(), (_p)->_p.getFirst());
        pw.printf("signif genes with adj. p-value < %g and abs(log2(fc))>=%2.2f ",PVAL_SIG, FC_SIG);
        pc.setLabels("","num. signif",null);
        f=new File(od,"fc_pval_sig.png");
        pc.writeImage(f);
        pw.printf("<img src='%s'><br>\n", f.getName());
        pw.printf("<h1>genes </h1>\n");
        Vector vv=new Vector();
        Vector<Integer> range=IteratorUtils.rangev(dt.getSize());
        int img_idx=0;
        // For t below 2, only the union pass runs, because the overlap score ignores the union
        // flag.
        MAIN: for (int t=0;t<4;++t) {
            RepPairChecker rpc=new RepPairChecker(t, range);
            for (int ui=0;ui<2;++ui) {
                if (ui>0 && t<2) continue MAIN;
                pw.printf("<h1>%s measure: %s %s</h1><n>",
                        rpc.filtername, rpc. mestype, t<2?"":(ui<1?"union":"intersect"));
                pw.printf("<ul>\n");
                // each round masks the top-scoring sample and recomputes the scores without it
                HashSet<String> masked=new HashSet<String>();
                while (true) {
                    if (masked.size()>=4) break;
                    int num_pairs=0;
                    PlotCreator.HeatMapBuilder<Double> hmb=PlotCreator.getHeatMapBuilder(1.0);
                    hmb.setSize(800,800);
                    HashMap<String, Double> sample2score=new HashMap<String, Double>();
                    HashMap<String, Integer> sample2used=new HashMap<String, Integer>();
                    for (int i=0;i<replpairs.size();++i) {
                        String n1=replpairs.get(i);
                        String sp1[]=n1.split("_vs_");
                        // Comparisons involving a masked sample are left out of this round.
                        if (ObjectGetter.filteredSize(ObjectGetter.toVector(sp1), (_s)-> masked.contains(_s))>0) continue;
                        // The diagonal gets the highest possible score: 100 for overlap
                        // percentages, 1 for correlation.
                        hmb.addValue(n1, n1, t<2?100.0:1.0);
                        for (int j=i+1;j<replpairs.size();++j) {
                            String n2=replpairs.get(j);
                            String sp2[]=n2.split("_vs_");
                            if (ObjectGetter.filteredSize(ObjectGetter.toVector(sp2), (_s)-> masked.contains(_s))>0) continue;
                            double V=rpc.getScore(repl2values.get( n1), repl2values.get(n2),ui==0);
                            ObjectGetter.apply(ObjectGetter.toSet(sp1[0], sp1[1], sp2[0],sp2[1]), (_s)->MapBuilder.update(sample2score, _s, V));
                            ObjectGetter.apply(ObjectGetter.toSet(sp1[0], sp1[1], sp2[0],sp2[1]), (_s)->MapBuilder.update(sample2used, _s));
                            hmb.addValue(n1,n2,V, true);
                            ++num_pairs;
                        }
                    }
                    // The loop ends once fewer than two unmasked comparisons remain.
                    if (num_pairs<1) break;
                    // img_idx advances twice per round, so round one writes the heat map to
                    // hm_0000.png and the bar plot to hm_0001.png.
                    f=new File(od,String.format("hm_%04d.png", img_idx++));
                    ImageUtils.saveImage(hmb.getImage(), f);
                    Vector<Pair<Double,String>> v=Pair.convert_reverse_sorted(sample2score, t>2);
                    double norm=1.0/num_pairs;
                    // The bar height is the summed score divided by the number of pairs: a sum of
                    // 150 over 3 pairs plots as 50.
                    pc.simple_barplot("", v, (_p)->_p.getSecond(), (_p)->_p.getFirst()/(0.0+sample2used.get(_p.getSecond())));
                    pc.setLabels("", "sum(simscore)", null);
                    File f2=new File(od,String.format("hm_%04d.png", img_idx++));
                    pc.writeImage(f2);
                    pw.printf("<li>filtered: %s <div><img src='%s'> <img src='%s'></div></li><br>\n", masked, f.getName(), f2.getName());
                    // The masked sample is taken from v, which is ranked by summed score rather
                    // than by the averages plotted.
                    masked.add(v.get(0).getSecond());
                }
            }
        }
        pw.printf("</html>\n");
        pw.close();
        pc.destroy();
    }
}
