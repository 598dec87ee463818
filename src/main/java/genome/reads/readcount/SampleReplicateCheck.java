/*
 * Builds an HTML report, index.html in the output directory, on how closely replicate samples
 * agree after normalization. Both constructors end up with a gene-by-sample count matrix, drop
 * every gene with a zero count in any sample, and pass the rest to init. init repeats the whole
 * analysis for several gene-set sizes, each a prefix of the data, so the data must come in order
 * of descending average count. For each size it runs ConditionNormalization, writes per-condition
 * tables ranking each sample's closest partners, and saves histogram, box plot, merge-error and
 * heatmap images that the page links to.
 */
package genome.reads.readcount;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;
import java.util.function.Function;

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
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.plotting.PlotCreator;

import ms.diffexp.ConditionNormalization;
import empiRe.Measurement;

// check the similarity / replicate consistency of the samples
// read the summary reader output and process the differential expression analysis
// mainly assessing the normalization stuff
public class SampleReplicateCheck {
    Vector<SummaryReader.SummaryInfo> summaries;
    File od;

    /**
     * Column index i of each measurement is sample i: labels.get(i) names it and idx2cond gives
     * its condition. unfiltered_size is only printed in the page heading, to show how many genes
     * survived the zero filter.
     */
    void init(Vector<Measurement> data, File od, Vector<String> labels, HashMap<Integer, String> idx2cond, int unfiltered_size) {
        this.od = od;
        Vector<String> ordered = labels;
        Logger log = LogConfig.getLogger();


        log.info("will normalize %d genes in %d samples", data.size(), ordered.size());
        PrintWriter pw = FileUtils.getWriter(od, "index.html");
        pw.printf("<h2>GOT %d/%d genes measured in all samples</h2>\n", data.size(), unfiltered_size);
        PlotCreator pc = new PlotCreator();
        int STEP = 1000;
        // Multiples of STEP from 1000 up to the smaller of 20000 and the gene count, so the
        // largest gene sets analysed are capped at 20000 apart from the full set inserted next.
        Vector<Integer> sizes = ObjectGetter.toVector(IteratorUtils.getIntIterator(STEP, Math.min(20000, data.size()), STEP));
        // The full gene set is put first, so the first section of the report covers every gene.
        sizes.insertElementAt(data.size(), 0);
        HashMap<String, Vector<Integer>> cond2idx = new HashMap<String, Vector<Integer>>();
        // Inverts idx2cond so each condition maps to the list of its sample column indices.
        ObjectGetter.apply(idx2cond.entrySet(), _e -> MapBuilder.updateV(cond2idx, _e.getValue(), _e.getKey()));
        Vector<String> condlist = ObjectGetter.toVector(ObjectGetter.toSet(idx2cond.values()));

        for (int MAX : sizes) {
            // Takes the first MAX measurements, which are the highest-count genes only because of
            // the required input order.
            Vector<Measurement> dv = VectorUtils.slice(data, 0, MAX);


            pw.printf("<h2>using the %d genes with the highest average counts</h2>\n", MAX);
            ConditionNormalization cn = new ConditionNormalization(dv, true);
            HashMap<Integer, Vector<Pair<Integer, Double>>> rep2rep2sd = new HashMap<Integer, Vector<Pair<Integer, Double>>>();

            // Prints the raw pairwise replicate errors to standard output for each gene-set size.
            System.out.printf("size : %d rp2err: %s\n", MAX, cn.rp2err);

            // convert replicate2replicate error to a map indexed by replicate tagging the others..
            ObjectGetter.apply(cn.rp2err.entrySet(), _e -> MapBuilder.updateV(rep2rep2sd, _e.getKey().getFirst(), Pair.create(_e.getKey().getSecond(), _e.getValue())));
            // The second pass adds the reverse direction, so each sample lists its partner
            // whichever position it held in the pair key.
            ObjectGetter.apply(cn.rp2err.entrySet(), _e -> MapBuilder.updateV(rep2rep2sd, _e.getKey().getSecond(), Pair.create(_e.getKey().getFirst(), _e.getValue())));

            // Sorts each sample's partners by ascending SD, so position 0 is its closest sample.
            ObjectGetter.apply(rep2rep2sd.values(), _v -> NumUtils.sort(_v, _p -> _p.getSecond(), false));
            for (String cond : condlist) {
                Vector<Integer> cv = cond2idx.get(cond);
                // A condition with a single sample has no replicate pairs to rank, so it gets no
                // table.
                if (cv.size() < 2) {
                    continue;
                }
                HashSet<Integer> cset = ObjectGetter.toSet(cv);
                int maxs = 0;
                for (int cidx : cv) {
                    // filterIndex gives the list positions of same-condition partners; the last
                    // one is the rank of the farthest replicate, and maxs keeps the worst such
                    // rank over the condition.
                    maxs = Math.max(maxs, VectorUtils.get(ObjectGetter.filterIndex(rep2rep2sd.get(cidx), _p -> cset.contains(_p.getFirst())), -1));
                }
                // Shows two rows beyond the worst replicate rank, capped at the sample count minus
                // one. Example: worst position 2 among 6 samples gives 4 rows, ranks 1 to 4.
                maxs = Math.min(maxs + 2, ordered.size() - 1);
                pw.printf("<h3>condition: %s (%d replicates)</h3>", cond, cv.size());
                pw.printf("<table border=1><tr><td>rank</td>%s</tr>\n", StringUtils.joinObjects(" ", cv, _i -> String.format("<th>%s</th><th>SD</th>", ordered.get(_i))));
                for (int ti = 0; ti < maxs; ti++) {
                    pw.printf("<tr><th>%d</th>\n", ti + 1);
                    for (int ci : cv) {
                        Pair<Integer, Double> h = rep2rep2sd.get(ci).get(ti);
                        // Same-condition partners are shaded green, so replicates ranked below
                        // other conditions' samples stand out.
                        pw.printf("<td %s>%s</td><td>%2.3f</td>\n", cset.contains(h.getFirst()) ? " bgcolor=lightgreen" : "", ordered.get(h.getFirst()), h.getSecond());
                    }
                    pw.printf("</tr>\n");
                }
                pw.printf("</table>\n\n");
                pw.flush();

            }


            // plot cumulative distribution of replicate sds
            File of = new File(od, "g_" + MAX + "_cumshifts.png");


            // Cumulative histogram over every sample pair, drawn into the same plot as the
            // within-condition curve added below.
            pc.cumhist("all", cn.rp2err.values(), cn.rp2err.size(), false, true);
            // Keeps only pairs whose two samples share a condition.
            Vector<Double> within_cond = ObjectGetter.filter_and_map(cn.rp2err.entrySet(),
                    _e -> idx2cond.get(_e.getKey().getFirst()).equals(idx2cond.get(_e.getKey().getSecond())),
                    _e -> _e.getValue()
            );
            pc.cumhist("within rep", within_cond, within_cond.size(), false, true);

            // plot the pairwise replicate SDs
            pc.setTitle("distribution of pairwise replicate errors");
            pc.setLabels("SD", "freq.", null);
            pc.writeImage(of);

            File ofbox = new File(od, "g_" + MAX + "_shifts_box.png");
            PlotCreator.BoxPlotBuilder bpb = pc.buildBoxPlot();
            // Reference box over all pairs, followed by one box per condition with at least two
            // samples.
            bpb.addBox("all", NumUtils.getNumInfo(cn.rp2err.values()).quantiles);
            for (String cond : condlist) {
                Vector<Integer> cv = cond2idx.get(cond);
                if (cv.size() < 2) continue;
                HashSet<Integer> condset = ObjectGetter.toSet(cv);
                Vector<Double> w = ObjectGetter.filter_and_map(cn.rp2err.entrySet(),
                        _e -> condset.contains(_e.getKey().getFirst()) && condset.contains(_e.getKey().getSecond()),
                        _e -> _e.getValue()
                );
                bpb.addBox(cond, NumUtils.getNumInfo(w).quantiles);
            }
            ImageUtils.saveImage(bpb.plot(), ofbox);

            // now plot the condition normalization errors
            int idx = 0;
            Vector<Pair<Double, String>> xtics = new Vector<Pair<Double, String>>();
            Vector<UPair<Double>> points = new Vector<UPair<Double>>();
            for (String cond : condlist) {
                Vector<Integer> cv = cond2idx.get(cond);
                if (cv.size() < 2) continue;
                // x advances only for conditions that are plotted, so tic positions have no gaps
                // for skipped single-sample conditions.
                double x = idx + 0.0;
                ++idx;
                xtics.add(Pair.create(x, cond));
                // Builds a sub-matrix holding only this condition's columns, in cond2idx order, so
                // the normalization sees just its replicates.
                Vector<Measurement> cdv = ObjectGetter.map(dv, _m -> new Measurement(_m.getId(), ObjectGetter.map(cv, _i -> _m.getData().getFirst().get(_i)), null));
                ConditionNormalization cond_cn = new ConditionNormalization(cdv, true);
                // Every merge step's error is drawn as a point at the condition's x position.
                points.addAll(ObjectGetter.map(cond_cn.mergesteps, _m -> UPair.createU(x, _m.err)));

            }
            pc.setXTics(xtics);
            pc.points(null, points);
            pc.setLabels("", "SD", null);
            File ofm = new File(od, "g_" + MAX + "_condmerges.png");
            pc.writeImage(ofm);
            pw.printf("<table border=1><tr><td><img src='%s'></td><td><img src='%s'></td><td><img src='%s'></td></tr></table>\n", of.getName(), ofbox.getName(), ofm.getName());
            // The name of is reused for the heatmap image once the first table row has referenced
            // the cumulative plot.
            of = new File(od, "g_" + MAX + "_shifts.png");


            // The heatmap images returned by getCondHeatMap are joined into one picture.
            ImageUtils.saveImage(ImageUtils.concat(cn.getCondHeatMap(idx2cond, ordered, "")), of);

            pw.printf("<img src='%s'/>\n<br>\n", of.getName());
            pw.flush();



        }
        // The plot creator and writer are shared by all gene-set sizes, so they are released only
        // after the loop.
        pc.destroy();
        pw.close();

    }
    /**
     * Keeps the caller's order, so data should already be sorted by descending average count
     * before init slices prefixes from it.
     */
    public SampleReplicateCheck(Vector<Measurement> data, File od, Vector<String> labels, HashMap<Integer, String> idx2cond) {

        //filter out genes that have at least one zero...

        Vector<Measurement> allexpr = ObjectGetter.filter(data, _m -> NumUtils.min(_m.getData().getFirst()) > 0);

        init(allexpr, od, labels, idx2cond, data.size());
    }

    /**
     * Gene counts are read per sample, with ct choosing which count field of each gene record is
     * used.
     */
    public SampleReplicateCheck(Vector<SummaryReader.SummaryInfo> summaries, File od, DownSampleType.CountType ct) {
        HashSet<String> allgenes = new HashSet<String>();
        HashMap<String, HashMap<String, Double>> sample2gene2count = new HashMap<String, HashMap<String, Double>>();
        Function<SummaryReader.GeneCountInfo, Double> countgetter = ct.getCountGetter();
        HashMap<String, String> sample2cond = new HashMap<String, String>();

        for (SummaryReader.SummaryInfo si : summaries) {
            Vector<SummaryReader.GeneCountInfo> vg = si.reader.getCountInfos();
            allgenes.addAll(ObjectGetter.map(vg, _v -> _v.id));
            HashMap<String, Double> gcounts = ObjectGetter.buildMap(vg, _si -> _si.id, _si -> countgetter.apply(_si));
            // Samples are named condition.replicate; two summaries with the same name overwrite
            // each other.
            String n = si.condition + "." + si.replicate;
            sample2cond.put(n, si.condition);
            sample2gene2count.put(n, gcounts);
        }

        // The sorted sample names fix the column order, and idx2cond maps each column position to
        // that sample's condition.
        Vector<String> ordered = ObjectGetter.toSortedVector(sample2gene2count.keySet(), true);
        HashMap<Integer, String> idx2cond = ObjectGetter.buildMap(IteratorUtils.rangev(ordered), _i -> sample2cond.get(ordered.get(_i)));
        Vector<String> condlist = ObjectGetter.toSortedVector(ObjectGetter.toSet(idx2cond.values()), true);

        HashMap<String, Vector<Integer>> cond2idx = new HashMap<String, Vector<Integer>>();
        ObjectGetter.apply(idx2cond.entrySet(), _e -> MapBuilder.updateV(cond2idx, _e.getValue(), _e.getKey()));

        // fill up
        Vector<Measurement> rv = new Vector<Measurement>();
        for (String g : allgenes) {
            // A gene absent from a sample gets 0.0, which makes the zero filter below drop it.
            rv.add(new Measurement(g, ObjectGetter.map(ordered, _s -> sample2gene2count.get(_s).getOrDefault(g, 0.0)), null));
        }

        Vector<Measurement> allexpr = ObjectGetter.filter(rv, _m -> NumUtils.min(_m.getData().getFirst()) > 0);
        // Highest average count first, as init expects. Every gene has the same number of
        // samples, so ordering by the sum gives the same order as by the average.
        NumUtils.sort(allexpr, _m -> NumUtils.sum(_m.getData().getFirst()), true);


        // rv.size() is the number of distinct genes over all samples, reported as the unfiltered
        // total.
        init(allexpr, od, ordered, idx2cond, rv.size());

    }

    public static void main(String[] args) {
        SimpleOptionParser cmd = new SimpleOptionParser("overview", "od", "basedir", "signatures", "counttype");
        cmd.setFile("overview", "signatures");
        // The count type defaults to the transcriptome counts when not given.
        cmd.setDefault("counttype", "" + DownSampleType.CountType.TRANSCRIPTOME);
        cmd.setDir("od", "basedir");
        cmd.setDefault("basedir", ".");
        cmd.setOptional(new String[]{"signatures"});

        // Stops without output when argument parsing fails.
        if (!OptionParser.parseParams(args, true, false, true, true, cmd)) return;

        File od = cmd.getFile("od");


        // Summaries are read using the base directory and overview file, then the report is
        // written to od.
        new SampleReplicateCheck(SummaryReader.readSummaryInfos(cmd.getFile("basedir"), cmd.getFile("overview")), od, DownSampleType.CountType.get(cmd.getValue("counttype")));

    }
}
