/*
 * Turns a tab-separated differential-expression table into an HTML report. main derives comparison
 * names from columns ending in .log2fc and reads each gene's FDR and log2FC per comparison into
 * DiffInfo. It regroups these by comparison into DiffSetup objects keyed "c1_vs_c2". It then fills
 * a condition-by-condition matrix: each cell finds its comparison in either direction through
 * getDiff, counts the genes that pass both thresholds, and calls writeDiffExp to write a page with
 * volcano plots and a top-gene list. The counts also feed a heatmap image shown in overview.html.
 */
package genome.reads.readcount;

import genome.GeneInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.UPair;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.tuple.Tuple3;

public class CombineDiff2Overview {

    /**
     * A comparison "A_vs_B" is read from the columns "A_vs_B.log2fc" and "A_vs_B.worst_fdr".
     */
    final static String LOG2FC = ".log2fc";
    final static String FDR = ".worst_fdr";
    final static String VS = "_vs_";

    /**
     * One table row: the gene id plus, for each comparison name, a pair holding FDR first and
     * log2FC second.
     */
    static class DiffInfo {
        String gene;
        HashMap<String, UPair<Double>> diff2fdrlogfc = new HashMap<>();

        public DiffInfo(FileUtils.HeaderedReader hr, Vector<String> diffs) {
            gene = hr.getString("id");
            for (String d : diffs) {
                diff2fdrlogfc.put(d, UPair.createU(hr.getDbl(d + FDR), hr.getDbl(d + LOG2FC)));
            }
        }
    }

    /**
     * One comparison across all genes; each gene id maps to the (FDR, log2FC) pair that DiffInfo
     * stored under the key c1_vs_c2.
     */
    static class DiffSetup {
        UPair<String> condpair;
        HashMap<String, UPair<Double>> gene2fdrlogfc = null;

        public DiffSetup(String c1, String c2, Collection<DiffInfo> genes) {
            condpair = UPair.createU(c1, c2);
            String k = getDiffKey(c1, c2);
            gene2fdrlogfc = ObjectGetter.buildMap(genes, g -> g.gene, g -> g.diff2fdrlogfc.get(k));
        }

    }

    static String getDiffKey(String c1, String c2) {
        return String.format("%s%s%s", c1, VS, c2);
    }

    /**
     * Tries c1_vs_c2 first and returns the flag false, then c2_vs_c1 with the flag true, and null
     * when neither is in the table; with only B_vs_A present, getDiff(A, B) returns that setup
     * with true.
     */
    static Pair<DiffSetup, Boolean> getDiff(HashMap<String, DiffSetup> diffinfos, String c1, String c2) {
        DiffSetup di = diffinfos.get(getDiffKey(c1, c2));
        if (di != null)
            return Pair.create(di, false);
        if (null != (di = diffinfos.get(getDiffKey(c2, c1)))) {
            return Pair.create(di, true);
        }
        return null;
    }

    public static String writeDiffExp(Pair<DiffSetup, Boolean> pd, File od, HashMap<String, GeneInfo> ginfos,
            PlotCreator pc) {
        double PTRESH = 0.05;
        // When the flag is true, the stored pair and values are used unchanged. When it is false,
        // the pair is swapped and every log2FC is negated, because the lambda's own flag test is
        // also false on that path; a stored A_vs_B value of log2FC 2 becomes B_vs_A with -2.
        UPair<String> cp = pd.getSecond() ? pd.getFirst().condpair : UPair.swapU(pd.getFirst().condpair);
        HashMap<String, UPair<Double>> res = pd.getSecond() ? pd.getFirst().gene2fdrlogfc
                : ObjectGetter.buildMap(pd.getFirst().gene2fdrlogfc.entrySet(), entry -> entry.getKey(), e -> (
                        pd.getSecond() ? e.getValue() : UPair.createU(e.getValue().getFirst(), -e.getValue().getSecond())));

        File subd = new File(od, String.format("%s%s%s", cp.getFirst(), VS, cp.getSecond()));
        File of = new File(subd, "index.html");
        subd.mkdirs();
        PrintWriter pw = FileUtils.getWriter(of);
        pw.printf("<h2>%s vs %s</h2>\n", cp.getFirst(), cp.getSecond());

        // Volcano plot with log2FC on x and -log10(FDR) on y, so an FDR of 0.001 plots at 3.
        pc.scatter("all (" + res.size() + ")", res.values(), u -> u.getSecond(), u -> -NumUtils.logN(u.getFirst(), 10));
        // Significant means FDR at most 0.05 and absolute log2FC at least 1; both bounds are
        // inclusive, so FDR 0.05 with log2FC -1 counts.
        Vector<UPair<Double>> signif = ObjectGetter.filter(res.values(),
                v -> v.getFirst() <= PTRESH && Math.abs(v.getSecond()) >= 1.0);

        if (signif.size() > 0)
            pc.scatter(
                    String.format("signif (%d: %d up, %d dn)", signif.size(),
                            ObjectGetter.filteredSize(signif, v -> v.getSecond() > 0.),
                            ObjectGetter.filteredSize(signif, v -> v.getSecond() < 0.)),
                    signif, u -> u.getSecond(), u -> -NumUtils.logN(u.getFirst(), 10));
        pc.setLabels("log2FC", "-log10(FDR)", "bottomright");
        File vulc = new File(subd, "vulcano.png");
        pc.writeImage(vulc);
        pw.printf("<img src='%s'><br>\n", vulc.getName());
        // The list keeps only genes that have a GeneInfo entry and an FDR of at most 0.05, with no
        // fold-change cut, and then sorts them by absolute log2FC.
        Vector<Pair<GeneInfo, UPair<Double>>> reslist = ObjectGetter.map_and_filter(res.entrySet(),
                e -> Pair.create(ginfos.get(e.getKey()), e.getValue()),
                p -> p.getFirst() != null && p.getSecond().getFirst() <= PTRESH);
        reslist = NumUtils.sort(reslist, p -> Math.abs(p.getSecond().getSecond()), true);
        int toshow = Math.min(reslist.size(), 20);
        // The denominator counts every gene at FDR 0.05 or below, including genes without
        // GeneInfo, so it can exceed the number of listed genes.
        pw.printf("Top %d/%d (highest fold change) significantly differential genes\n<ol>", toshow,
                ObjectGetter.filteredSize(res.values(), v -> v.getFirst() <= PTRESH));
        for (int i = 0; i < toshow; i++) {
            Pair<GeneInfo, UPair<Double>> p = reslist.get(i);
            // Link labels are sorted by their first element, and only the second elements are
            // printed, joined by non-breaking spaces.
            HashMap<String, String> lmap = ObjectGetter.buildMap(p.getFirst().links, pp -> pp.getFirst(),
                    pp -> pp.getSecond());
            Vector<String> lsorted = ObjectGetter.toSortedVector(lmap.keySet(), true);
            pw.printf("<li><b>%s</b> FC: <b>%.2f</b> FDR: <b>%g</b> %s , %s</li>\n", p.getFirst().getSymbol(),
                    p.getSecond().getSecond(), p.getSecond().getFirst(), p.getFirst().description,
                    StringUtils.joinObjects("&nbsp;", ObjectGetter.map(lsorted, s -> lmap.get(s))));

        }
        pw.close();
        // Relative path such as "B_vs_A/index.html", which overview.html in the same od directory
        // uses as its link target.
        return subd.getName() + File.separator + of.getName();
    }

    public static void main(String[] args) {
        SimpleOptionParser cmd = new SimpleOptionParser("table", "ginfos", "od");
        cmd.setFile("table", "ginfos");
        cmd.setDir("od");
        if (!OptionParser.parseParams(args, true, false, true, true, cmd))
            return;
        HashMap<String, GeneInfo> ginfos = GeneInfo.readGeneInfos(cmd.getFile("ginfos"));
        LogConfig.configureLog(null);
        Logger log = LogConfig.getLogger();
        File ctable = cmd.getFile("table");
        // Comparison names are the headers ending in .log2fc with that suffix removed; the reader
        // is then told to expect a matching .worst_fdr column for each name.
        Vector<String> diffs = ObjectGetter.filter_and_map(FileUtils.getHeaders(ctable),
                a -> a.endsWith(LOG2FC), a -> a.substring(0, a.length() - LOG2FC.length()));
        System.out.printf("got %d diffs: %s\n", diffs.size(), diffs);
        FileUtils.HeaderedReader hr = FileUtils.getHeaderedReader("\t").add("id");
        ObjectGetter.apply(diffs, d -> {
            hr.add(d + LOG2FC);
            hr.add(d + FDR);
        });
        HashMap<String, DiffInfo> diffinfos = ObjectGetter.buildReverseMap(
                FileUtils.getConvertedHrIterator(ctable, hr, false, h -> new DiffInfo(h, diffs)), g -> g.gene);
        // Each comparison name is split at "_vs_" into its two conditions, and its setup is stored
        // under the key rebuilt from them.
        HashMap<String, DiffSetup> diffsetups = ObjectGetter
                .buildReverseMap(ObjectGetter.map(ObjectGetter.map(diffs, a -> a.split("_vs_")),
                        a -> new DiffSetup(a[0], a[1], diffinfos.values())), a -> getDiffKey(a.condpair.getFirst(), a.condpair.getSecond()));
        log.info("got %d diff genes", diffinfos.size());
        // The sorted union of the left and right conditions gives the matrix rows and columns.
        HashSet<String> conditions = ObjectGetter.mapToSet(diffs, a -> a.split("_vs_")[0]);
        conditions.addAll(ObjectGetter.mapToSet(diffs, a -> a.split("_vs_")[1]));
        Vector<String> cv = ObjectGetter.toSortedVector(conditions, true);
        File od = cmd.getFile("od");
        PrintWriter pw = FileUtils.getWriter(od, "overview.html");
        double FCTRESHOLD = 1.0;
        double pvaltreshold = 0.05;
        pw.printf("<h2>overview of number significants log2(FC) >= %.2f FDR <= %.2f</h2>\n", FCTRESHOLD,
                pvaltreshold);

        pw.printf("<table border=1><tr><th>condition 1/2</th>%s</tr>\n",
                ObjectGetter.map(cv, a -> String.format("<th>%s</th>", a)));
        System.out.printf("condvec: %s\ndiffs: %s\n", cv, diffsetups.keySet());
        Vector<Tuple3<String, String, Double>> vals = new Vector<>();
        PlotCreator pc = new PlotCreator();
        for (int i = 0; i < cv.size(); i++) {
            pw.printf("<tr><th>%s</th>", cv.get(i));

            for (int j = 0; j < cv.size(); j++) {
                if (i == j) {
                    pw.printf("<td>-</td>");
                } else {

                    // The row condition is taken as the first condition. The cell shows the gene
                    // count and whether the match came from the reversed comparison, and X marks
                    // pairs absent from the table.
                    Pair<DiffSetup, Boolean> di = getDiff(diffsetups, cv.get(i), cv.get(j));
                    if (di == null) {
                        pw.printf("<td>X</td>");
                    } else {
                        int nsig = ObjectGetter.filteredSize(di.getFirst().gene2fdrlogfc.values(),
                                v -> v.getFirst() <= pvaltreshold && Math.abs(v.getSecond()) >= FCTRESHOLD);
                        // Both cells of a pair resolve to the same setup, so their nsig is the
                        // same, and writeDiffExp writes one page per direction into differently
                        // named subdirectories.
                        vals.add(Tuple3.create(cv.get(i), cv.get(j), 0.0 + nsig));
                        String link = writeDiffExp(di, od, ginfos, pc);
                        pw.printf("<td><a href='%s'>%d (rev: %s)</a></td>\n", link, nsig, di.getSecond());
                    }
                }
            }
            pw.printf("</tr>");
        }
        pw.printf("</table>\n");
        pc.destroy();

        PlotCreator.HeatMapBuilder<Double> hmp = PlotCreator.getHeatMapBuilder(0.0);
        // Diagonal cells get 0, like the "-" cells of the table, and off-diagonal cells get nsig.
        ObjectGetter.apply(cv, c -> hmp.addValue(c, c, 0., true));
        ObjectGetter.apply(vals, t -> hmp.addValue(t.get0(), t.get1(), t.get2(), true));
        BufferedImage bim = hmp.getImage();
        File of = new File(od, "diffhm.png");
        ImageUtils.saveImage(bim, of);
        pw.printf("<br><img src='%s'><br>", of.getName());

        pw.close();
    }

}
