/*
 * Holds classifier evaluation metrics (precision, recall, F1, AUROC, AUPRC and precision at fixed
 * recall levels), computes them from scored and labelled items, reads them back from text and
 * plots their curves. The main constructor sorts the items by score, hands (label, score) pairs to
 * RocInfo.calcAUPR, whose curve is read back through rec2prec, and hands (score, label) pairs to
 * RocInfo.calc_roc_own; it then derives precision and recall of the called set from the was_called
 * predicate. toString writes a line in the layout pat matches, and writeRecord writes a
 * tab-separated row in percent that readTable divides back by 100. The static helpers walk
 * score-sorted items to find points on the precision/recall curve.
 */
package lmu.utils.fdr;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Vector;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lmu.utils.FileUtils;
import lmu.utils.IteratorUtils;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.RegexUtils;
import lmu.utils.UPair;
import lmu.utils.plotting.Line;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.tuple.Tuple3;

public class PerformanceResult{
    /**
     * find() has no end anchor, so the trailing "PREC at" part of a toString line does not stop a
     * match. Every number must be an unsigned decimal with a dot, so a line where PREC or RECALL
     * was -1 (printed as -100.000) does not match.
     */
    static Pattern pat = Pattern.compile("^(?<title>.+) (?<numdata>\\d+) pred trues: (?<predtrues>\\d+)/(?<numpred>\\d+) \\(ntrues: (?<numtrues>\\d+)\\) pred. E PREC: (?<prec>\\d+\\.\\d+) RECALL: (?<rec>\\d+\\.\\d+) F1: (?<f1>\\d+\\.\\d+) AUROC: (?<auroc>\\d+\\.\\d+) AUPR: (?<aupr>\\d+\\.\\d+)");
    /**
     * Values are read by header name and divided by 100 to turn percent into fractions; counts
     * such as ndata stay 0. Results are keyed by label, so when a label repeats only its last row
     * is kept.
     */
    public static HashMap<String, PerformanceResult> readTable(File f){
        HashMap<String, PerformanceResult> rv = new HashMap<>();
        Vector<String> v = FileUtils.getLines(f, true);
        FileUtils.HeaderedReader hr = FileUtils.getHeaderedReader("\t")
            .add("label", "rec", "prec", "F1", "auroc", "auprc");
        ObjectGetter.apply(FileUtils.convertHeadered(v.iterator(), hr, _hr -> {
            PerformanceResult pr = new PerformanceResult();
            pr.title = _hr.getString("label");
            pr.RECALL = _hr.getDbl("rec") / 100;
            pr.PREC = _hr.getDbl("prec") / 100;
            pr.F1score = _hr.getDbl("F1") / 100;
            pr.AUROC = _hr.getDbl("auroc") / 100;
            pr.AUPRC = _hr.getDbl("auprc") / 100;
            return pr;
        }), pr -> {rv.put(pr.title, pr);});
        return rv;
    }

    /**
     * Returns null when no part of the line matches; otherwise the percent figures are scaled back
     * to fractions and the counts are filled in.
     */
    public static PerformanceResult parse(String line){
        Matcher m = pat.matcher(line);
        if(!m.find())return null;
        PerformanceResult pr = new PerformanceResult();
        pr.title = m.group("title");
        pr.ndata = RegexUtils.getInt(m, "numdata");
        pr.pred_true = RegexUtils.getInt(m, "predtrues");
        pr.npred = RegexUtils.getInt(m, "numpred");
        pr.ntrues = RegexUtils.getInt(m, "numtrues");
        pr.PREC = RegexUtils.getDouble(m, "prec") / 100;
        pr.RECALL = RegexUtils.getDouble(m, "rec") / 100;
        pr.F1score = RegexUtils.getDouble(m, "f1") / 100;
        pr.AUPRC = RegexUtils.getDouble(m, "aupr") / 100;
        pr.AUROC = RegexUtils.getDouble(m, "auroc") / 100;
        return pr;
    }

    /**
     * other_headers is appended directly after auprc with no separator, so it must bring its own
     * leading tab; the same holds for other_fields in writeRecord.
     */
    public static void writeHeader(PrintWriter pw, String other_headers){
        pw.printf("label\tprec\trec\tF1\tauroc\tauprc%s\n", other_headers);
    }
    public void writeRecord(PrintWriter pw, String other_fields){
        // A PREC of -1, meaning nothing was called, is written as 100; every other metric is
        // written as its stored fraction times 100 with three decimals.
        pw.printf("%s\t%2.3f\t%2.3f\t%2.3f\t%2.3f\t%2.3f%s\n", title, PREC < 0 ? 100 : 100 * PREC, 100 * RECALL, 100 * F1score, 100 * AUROC, 100 * AUPRC, other_fields);
    }

    /**
     * a point on the precision/recall curve of a classifier result
     */
    public static class PerformancePointInfo{
        /**
         * recall and precision are in percent, not fractions.
         */
        public double score, recall, precision;
        /**
         * ntrues is the number of true items seen up to this point; rank is the 1-based position
         * in the sorted data, which also counts items the filter skipped.
         */
        int ntrues, rank = 0;
        public String toString(){
            return String.format("at rank: %d score: %g prec: %2.2f recall: %2.2f = %d trues", rank, score, precision, recall, ntrues);
        }
    }
    /**
     * considers only points with score <= maxscore.
     * from_start is the point with the highest recall whose precision is at least prec;
     * from_end is reached by following the points with higher recall than from_start as long as their precision does not drop
     */
    public static <A, B extends Number> UPair<PerformancePointInfo> getBestPerformancePoints(Vector<A> data,
        Function<A, B> sortinfo, Function<A, Boolean> label, double maxscore, double prec, Function<A, Boolean> filter){
        // Only points with score at most maxscore remain; recall never falls along the list
        // because true positives only accumulate.
        Vector<PerformancePointInfo> predlist = ObjectGetter.filter(getPerformancePoints(data, sortinfo, label,filter),  _ppi -> _ppi.score <= maxscore);
        // Reversing and taking the first match gives the last point in list order whose precision
        // is at least prec, i.e. the one with the highest recall; prec is in percent like the
        // points. from_start is null when no point qualifies.
        PerformancePointInfo from_start = ObjectGetter.filterOne(ObjectGetter.reverse(predlist, true), _ppi -> _ppi.precision >= prec), from_end = null;
        
        //recall ascends along the list
        for(PerformancePointInfo ppi: ObjectGetter.filter(predlist, _ppi -> from_start == null || _ppi.recall > from_start.recall)){
            // With from_start null every point is walked, and points whose recall equals
            // from_start's are skipped. Example: after from_start at recall 50, precisions 70, 72,
            // 68 leave from_end at the 72 point, because 68 stops the walk.
            if(from_end != null && from_end.precision > ppi.precision)
                break;
            from_end = ppi;
        }
        return UPair.createU(from_start, from_end);
    }

    /** return one PerformancePointInfo per data item that passes the filter, in order of the sorted scores */
    public static <A, B extends Number> Vector<PerformancePointInfo> getPerformancePoints(Vector<A> data, 
            Function<A, B> sortinfo, Function<A, Boolean> label, Function<A, Boolean> filter){
        Vector<PerformancePointInfo> rv = new Vector<>();
        //sort by score
        int ntp = 0;
        // The loop below walks data in the order this sort leaves it; the sort's return value is
        // ignored.
        NumUtils.sort(data, _d -> sortinfo.apply(_d), false);
        // ntrues counts true labels over all items, including those the filter later skips, so
        // recall is measured against every true item; with no true items recall becomes 0/0, i.e.
        // NaN.
        int ntrues = ObjectGetter.filteredSize(data, _d -> label.apply(_d));
        double n = 0;//num predicted

        for(int i = 0; i < data.size(); i++){
            if(filter != null && !filter.apply(data.get(i)))continue;
            n++;
            boolean is_true = label.apply(data.get(i));
            ntp += is_true ? 1 : 0;
            double score = sortinfo.apply(data.get(i)).doubleValue();
            // Precision divides by n, the number of items that passed the filter so far, not by
            // i+1. Example: labels true, false, true with two trues give precisions 100, 50, 66.67
            // and recalls 50, 50, 100.
            double prec = ntp / n;
            PerformancePointInfo ppi = new PerformancePointInfo();
            ppi.rank = i+1;
            ppi.score = score;
            ppi.recall = 100.000 * ntp / ntrues;
            ppi.precision = 100.000 * prec;
            ppi.ntrues = ntp;
            rv.add(ppi);
        }
        return rv;
    }

    /**
     * @return precision and recall (in percent) of the items before the first item with score >= minscore
     * at which the precision drops below prec, or null if there is none
     */
    public static <A, B extends Number> UPair<Double> getScoreCutoffForPrec(Vector<A> data, Function<A, B> sortinfo,
            Function<A, Boolean> label, double minscore, double prec){
        
        int ntp = 0;
        NumUtils.sort(data, _d -> sortinfo.apply(_d), false);
        int ntrues = ObjectGetter.filteredSize(data, _d -> label.apply(_d));
        // ntp also grows for items below minscore, so they count towards precision but can never
        // be the stopping item. prec is compared as a fraction here, while the result is returned
        // in percent.
        for(int i = 0; i < data.size(); i++){
            boolean is_true = label.apply(data.get(i));
            ntp += is_true ? 1 : 0;
            double score = sortinfo.apply(data.get(i)).doubleValue();
            if(score < minscore)continue;
            double _prec = ntp / (1.0 + i);
            if(_prec >= prec)continue;
            // The failing item is taken out again, so the returned precision covers the first i
            // items. Example: true, true, false with prec 0.9 fails at i = 2 (2/3) and returns
            // precision 100 * 2 / 2 = 100. If the very first item fails, i is 0 and precision is
            // 0/0, i.e. NaN.
            ntp -= is_true ? 1 : 0;
            return UPair.createU(100.0 * ntp / i, 100.0 * ntp / ntrues);
        }
        // Reached when precision never drops below prec at an item with score of at least
        // minscore.
        return null;    
    }
    /**
     * These hold fractions in 0..1; PREC and RECALL are -1 when nothing was called or there are no
     * true items.
     */
    public double AUROC, AUPRC, F1score, RECALL, PREC;
    /**
     * roc stays null until the main constructor assigns it; rec2prec starts empty and is filled
     * with (recall, precision) pairs.
     */
    public Vector<UPair<Double>> roc, rec2prec = new Vector<>();
    /**
     * npred counts the called items, pred_true those of them that are true.
     */
    public int npred = 0, pred_true = 0;
    /**
     * The checkpoints are recall fractions; the precision fields below stay 0 when no curve point
     * reaches them.
     */
    public static final double RECALCHECKPOINT = 0.8d;
    public double PRECAT80RECALL = 0;
    public static final double RECALCHECKPOINT2 = 0.95;
    public double PRECAT95RECALL = 0;
    public String title;
    /**
     * Used by parse and readTable, so objects made here carry no curves.
     */
    private PerformanceResult(){

    }
    public int ndata = 0, ntrues = 0;
    public String getTitle(){
        return title;
    }
    public PerformanceResult setTitle(String title){
        this.title = title;
        return this;
    }
    public <A, B extends Number> PerformanceResult(String title, Vector<A> data,
        Function<A, B> sortinfo, Function<A, Boolean> label, boolean reverse, Function<A, Boolean> was_called, 
        BiConsumer<A, Integer> rank_setter){
            // Delegates with verbose off and the AVERAGE evaluation strategy.
            this(title, data, sortinfo, label, reverse, was_called, rank_setter, false, RocInfo.PerformanceEvaluationStrategy.AVERAGE);

    }
    public <A, B extends Number> PerformanceResult(String title, Vector<A> data,
        Function<A, B> sortinfo, Function<A, Boolean> label, boolean reverse, Function<A, Boolean> was_called, BiConsumer<A, Integer> rank_setter, boolean verbose){
        this(title, data, sortinfo, label, reverse, was_called, rank_setter, verbose, RocInfo.PerformanceEvaluationStrategy.AVERAGE);

    }
    /**
     * @param title title
     * @param data input data
     * @param sortinfo the score of the classification
     * @param label the true classification
     * @param reverse sort direction of the scores
     * @param was_called whether some element was finally called as one or zero
     * @param rank_setter receives the rank of each element after sorting, may be null
     */
    public <A, B extends Number> PerformanceResult(String title, Vector<A> data,
            Function<A, B> sortinfo, 
            Function<A, Boolean> label, boolean reverse, Function<A, Boolean> was_called, 
            BiConsumer<A, Integer> rank_setter, boolean verbose, RocInfo.PerformanceEvaluationStrategy evalStrategy){
        ndata = data.size();
        this.title = title;
        this.ntrues = ObjectGetter.filteredSize(data, _d -> label.apply(_d));
        // Each item becomes (label, score, item) and is sorted by score in the direction set by
        // reverse; the ranks below follow this order.
        Vector<Tuple3<Boolean, Double, A>> converted = NumUtils.sort(
                ObjectGetter.map(data, _d -> Tuple3.create(label.apply(_d), sortinfo.apply(_d).doubleValue(), _d)),
            _t -> _t.get1(), reverse);
        if(rank_setter != null)
            ObjectGetter.applyIndex(data.size(), _i -> rank_setter.accept(converted.get(_i).get2(), _i + 1));
        double factor = reverse ? 1 : -1;
        // rec2prec is passed in and is read as the recall/precision curve afterwards; reverse
        // tells calcAUPR the score direction.
        AUPRC = RocInfo.calcAUPR(ObjectGetter.map(converted, _t -> Pair.create(_t.get0(), _t.get1())), verbose, rec2prec, true, reverse, evalStrategy);
        // The matching points are cloned before sorting so rec2prec keeps its curve order for
        // drawing; the first entry after sorting by distance to 0.8 supplies the precision, e.g.
        // recalls 0.79, 0.81, 0.85 pick the 0.81 point.
        Vector<UPair<Double>> r2p_around_checkpoint = NumUtils.sort(ObjectGetter.cloneVector(ObjectGetter.filter(rec2prec, _p -> _p.getFirst() >= RECALCHECKPOINT)), _p -> Math.abs(_p.getFirst() - RECALCHECKPOINT), false);
        if(r2p_around_checkpoint.size() > 0)PRECAT80RECALL = r2p_around_checkpoint.get(0).getSecond();
        Vector<UPair<Double>> r2p_around_checkpoint2 = NumUtils.sort(ObjectGetter.cloneVector(ObjectGetter.filter(rec2prec, _p -> _p.getFirst() >= RECALCHECKPOINT2)), _p -> Math.abs(_p.getFirst() - RECALCHECKPOINT2), false);
        if(r2p_around_checkpoint2.size() > 0)PRECAT95RECALL = r2p_around_checkpoint2.get(0).getSecond();

        RocInfo ri = new RocInfo();


        // calc_roc_own receives pairs the other way round from calcAUPR: (score, label).
        AUROC = ri.calc_roc_own(ObjectGetter.map(converted, _t -> Pair.create(_t.get1(), _t.get0())), true, reverse, evalStrategy);
        roc = ri.getData();
        // Shadows the field with the same count, taken from converted.
        int ntrues = ObjectGetter.filteredSize(converted, _c->_c.getFirst());
        // Only items for which was_called is true contribute, each by its true label.
        Vector<Boolean> predicted = ObjectGetter.filter_and_map(data, _d -> was_called.apply(_d), _d -> label.apply(_d));//predictions made at all
        npred = predicted.size();
        pred_true = ObjectGetter.filteredSize(predicted, _b-> _b);
        PREC = predicted.size() == 0 ? -1 : (pred_true + 0d) / predicted.size();
        RECALL = ntrues == 0 ? -1 : (pred_true + 0d) / ntrues;
        // A PREC of -1 is clamped to 0, which gives F1 0, or NaN if RECALL is 0 as well. Example:
        // 8 true out of 10 calls with 16 true items give PREC 0.8, RECALL 0.5 and F1 = 0.8 / 1.3 ≈
        // 0.615.
        F1score =2.0 * (Math.max(0,PREC) * RECALL) / (Math.max(0, PREC) + RECALL);
    }

    public Line drawAUROC(PlotCreator pc){
        return drawAUROC(pc, title);
    }    
    public Line drawAUROC(PlotCreator pc, String label){
        return drawLine(pc, label, true);
    }

    public Line drawAUPR(PlotCreator pc){
        return drawAUPR(pc, title);
    }
    public Line drawAUPR(PlotCreator pc, String label){
        return drawLine(pc, label, false);
    }
    /**
     * The legend shows the area in percent; each point is plotted as x = first and y = second,
     * i.e. FPR/TPR for roc and recall/precision for rec2prec.
     */
    Line drawLine(PlotCreator pc, String label, boolean auroc){
        double val = auroc ? AUROC : AUPRC;
        String plabel = String.format("%s %s: %2.3f", label, auroc ? "AUROC" : "AUPRC", 100 * val);
        Vector<UPair<Double>> d = auroc ? roc : rec2prec;
        return pc.line(plabel, IteratorUtils.rangev(d.size()), _i -> d.get(_i).getFirst(), _i -> d.get(_i).getSecond());
    }

    public static BufferedImage drawAUROC(PlotCreator pc, Vector<PerformanceResult> results){
        return draw(pc, true, results);
    }    
    public static BufferedImage drawAUROC(PlotCreator pc, PerformanceResult ... results){
        return draw(pc, true, results);
    }    
    public static BufferedImage drawAUPR(PlotCreator pc, PerformanceResult ... results){
        return draw(pc, false, results);
    }
    public static BufferedImage drawAUPR(PlotCreator pc, Vector<PerformanceResult> results){
        return draw(pc, false, results);
    }

    static BufferedImage draw(PlotCreator inpc, boolean auroc, PerformanceResult ... results){
        return draw(inpc, auroc, ObjectGetter.toVector(results));
    }
    static BufferedImage draw(PlotCreator inpc, boolean auroc, Vector<PerformanceResult> results){
        // A PlotCreator is made here only when none is given and is destroyed once the image is
        // taken; a caller's creator stays open so more lines can be added to it.
        boolean destroy = inpc == null;
        PlotCreator pc = inpc != null ? inpc : new PlotCreator();
        for(PerformanceResult pr: results)pr.drawLine(pc, pr.title, auroc);
        if(auroc)pc.setLabels("FPR", "TPR", "bottomleft");
        else pc.setLabels("RECALL", "PREC", "bottomleft");
        BufferedImage bim = pc.getImage();
        if(destroy)pc.destroy();
        return bim;
    }
    public String toString(){
        // The text begins with the layout pat expects, so parse can read it back; precision at the
        // 95 percent checkpoint is not printed.
        return String.format("%s %d pred trues: %d/%d (ntrues: %d) pred. E PREC: %2.3f RECALL: %2.3f F1: %2.3f AUROC: %2.3f AUPR: %2.3f PREC at %2.2f%% recall: %2.2f",
            title, ndata, pred_true, npred, ntrues, 100 * PREC, 100 * RECALL, 100 * F1score, 100 * AUROC, 100 * AUPRC, 100 * RECALCHECKPOINT, 100 * PRECAT80RECALL);
    }
    public static void main(String[] args) {
        // Parses a sample line and prints the result through toString.
        String TEST = "msqRob 7272 pred trues: 719/766 (ntrues: 728) pred. E PREC: 93.864 RECALL: 98.764 F1: 96.252 AUROC: 99.781 AUPR: 99.203 PREC at 80.00% recall: 99.83";

        System.out.printf("%s\n", PerformanceResult.parse(TEST));
    }

    
    
}
