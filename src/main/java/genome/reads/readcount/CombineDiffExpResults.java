/*
 * Combines differential-expression results computed under many read-count setups (mapper, counter,
 * count type, downsampling) for each condition pair, and reports which genes change consistently
 * across them. getCondPairData loads each setup's per-method p-values and log2 fold changes,
 * prunes methods using optional per-pair settings, and flips fold changes when a setup stores the
 * pair in reverse order. getConsistentChangeMap and writeConsistency then pool each gene's records
 * across setups and methods. writeOverview is the main report driver: it sets the output
 * directory, builds or reloads the combined table into g2cp2consvals, and then writes per-pair
 * pages, double-difference pages and signature heatmaps, which read that shared state.
 * checkMapperConsistency separately correlates fold changes between every two setup/method results
 * of a pair.
 */
package genome.reads.readcount;

import genome.GeneInfo;
import genome.reads.readcount.DiffDiffCheck.MultiDiffExpGene;
import genome.reads.readcount.DownSampleType.COUNTER;
import genome.reads.readcount.DownSampleType.CountType;
import genome.reads.readcount.DownSampleType.DSTYPE;

import java.awt.Color;
import java.io.File;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.function.BiFunction;
import java.util.function.Function;

import lmu.utils.BufferPrintWriter;
import lmu.utils.DataTable;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.HtmlDataTable;
import lmu.utils.ImageUtils;
import lmu.utils.IteratorUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.ObjectGetter.Filterer;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.ThreadUtils;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.tuple.Tuple3;

import empiRe.Measurement;

public class CombineDiffExpResults {

    /**
     * Mapper names. The second constructor derives them from diffexps. writeOverview uses them for
     * the difforg columns, and createConsistencyFullDataTable uses them for raw counts when no
     * per-pair settings are loaded.
     */
    Vector<String> mappers = null;

    /**
     * Gene ids that do not start with this prefix are summed as the foreign share of counts in
     * difforg.tsv.
     */
    String SAME_ORG_PREFIX = "ENS";
    /**
     * When true, getCondPairData writes each setup's integrated multi-method table into that
     * setup's result directory.
     */
    boolean writeMultiDifftables = false;
    String USE_SUB_DIR = null;
    Logger log = LogConfig.getLogger();
    File ind;
    /**
     * Condition pairs to report on. The second constructor builds this from a set, so its order
     * follows that set's iteration order.
     */
    public Vector<UPair<String>> condpairs = new Vector<UPair<String>>();
    /**
     * Pairs of condition pairs read from the dcondpairs file. writeOverview writes one _dcons.html
     * page for each of them.
     */
    Vector<UPair<UPair<String>>> doublediffs = new Vector<UPair<UPair<String>>>();
    /**
     * Gene id -> column field (toCPField name, optionally with ".nointron") -> consensus value.
     * createConsistencyFullDataTable fills it from several threads under a lock on this map.
     * writeOverview can instead refill it from combined_full.tsv, and writeDoubleDiffOverview
     * reads it by toCPField name.
     */
    HashMap<String, HashMap<String, ConsGVal>> g2cp2consvals = new HashMap<String, HashMap<String, ConsGVal>>();
    /**
     * Optional gene annotation keyed by gene id. It may be null, and every read in this class
     * checks for that first.
     */
    HashMap<String, GeneInfo> ginfos;
    /**
     * Gene id -> genomic region info. When set, genes absent from it are dropped from the full
     * table, and the remaining genes get biotype and transcript/intron count columns.
     */
    HashMap<String, MultiIsoformRegion> gginfos;
    /**
     * Per-pair selection of mappers, setups and methods. When null, every method of every setup is
     * used.
     */
    public HashMap<UPair<String>, CondPairConsistenceSettings> condpair2settings = null;
    /**
     * Condition name -> raw count info. main_old stores one ExperimentalInfo under each of its
     * conditions, so several keys can share a value; writeOverview therefore passes the values
     * through a set.
     */
    HashMap<String, ExperimentalInfo> rawdata = new HashMap<String, ExperimentalInfo>();
    Vector<SummaryReader.SummaryInfo> summarinfos = null;
    /**
     * A result counts as significant in checkMapperConsistency when its FDR <= FDR_CUTOFF and
     * |log2FC| >= DIFF_FC_CUTOFF. FDR_UPPER_CUT decides which fold changes enter the correlations
     * as 0.0.
     */
    double FDR_CUTOFF = 0.05;
    double DIFF_FC_CUTOFF = 0.5;
    double FDR_UPPER_CUT = 0.2;
    /**
     * Output directory, assigned in writeOverview. writeDoubleDiffOverview and writeConsistency
     * build file paths from it, so it must be set before they run.
     */
    File od;
    /**
     * Signature name paired with the condition pairs it is derived from. writeOverview expands
     * each entry for 5, 10 and 20 genes.
     */
    Vector<Pair<String, Vector<UPair<String>>>> signature_configs = new Vector<Pair<String, Vector<UPair<String>>>>();
    static final String SIGNATURE_HTML = "signature.html";
    /**
     * All parsed setups. getCondPairDirs filters this vector, so it must be set before any
     * getCondPairData call; the file-based constructor leaves it null.
     */
    Vector<CondPairDiffExp> diffexps = null;

    /**
     * Reads condition pairs from a file. diffexps stays null here, so the caller has to assign it
     * before reading data, as main_old does.
     */
    public CombineDiffExpResults(File d, File cpairs, Vector<String> mappers, HashMap<String, GeneInfo> ginfos) {
        ind = d;
        this.ginfos = ginfos;
        this.mappers = mappers;
        condpairs = readCondPairs(cpairs);
    }

    public Vector<UPair<String>> getCondpairs() {
        return condpairs;
    }

    /**
     * Each tab-separated line supplies one pair from its first two fields, and extra fields are
     * ignored. A line with fewer than two fields makes the lambda throw
     * ArrayIndexOutOfBoundsException.
     */
    static Vector<UPair<String>> readCondPairs(File cpairs) {
        return ObjectGetter.map(FileUtils.getFieldSets(cpairs, "\t"),
                new Function<String[], UPair<String>>() {
                    public UPair<String> apply(String[] _sp) {
                        return UPair.createU(_sp[0], _sp[1]);
                    }
                }::apply);
    }

    public Vector<String> getMappers() {
        return mappers;
    }

    /**
     * Wraps one setup with its output directory and flip flag. The DiffDiffCheck built here is
     * later replaced in getCondPairData by a separately constructed and pruned instance.
     */
    public DiffReadCountInfo getDiffInfo(CondPairDiffExp cpde, boolean toflip) {
        File subds = cpde.getOutDir();
        DiffReadCountInfo rv = new DiffReadCountInfo();
        rv.setting = cpde.setting;
        rv.diffdir = subds;
        rv.doflip = toflip;
        rv.data = new DiffDiffCheck(subds, ginfos, DiffDiffCheck.getLabel(subds));

        return rv;
    }

    /**
     * Collects setups for the pair in either orientation. For a request (A,B), a setup stored as
     * (B,A) gets doflip=true, so that its fold changes can later be negated into the A-vs-B
     * direction.
     */
    public Vector<DiffReadCountInfo> getCondPairDirs(final UPair<String> condpair) {
        final UPair<String> flipped = UPair.swapU(condpair);
        Vector<DiffReadCountInfo> rv = new Vector<DiffReadCountInfo>();
        for (CondPairDiffExp cpde : ObjectGetter.filter(diffexps,
                new Filterer<CondPairDiffExp>() {
                    public boolean filter(CondPairDiffExp _d) {
                        return _d.condpair.equals(condpair) || _d.condpair.equals(flipped);
                    }
                })) {
            rv.add(getDiffInfo(cpde, flipped.equals(cpde.condpair) ? true : false));
        }
        return rv;
    }

    /**
     * Returns one entry per setup that still has results after method selection. Methods not
     * selected are removed from each setup's DiffDiffCheck, and reversed setups have their fold
     * changes flipped, so every later consumer sees pruned data oriented as requested.
     */
    public Vector<DiffReadCountInfo> getCondPairData(UPair<String> condpair) {
        Vector<DiffReadCountInfo> rv = new Vector<DiffReadCountInfo>();
        CondPairConsistenceSettings cpc = condpair2settings == null ? null : condpair2settings.get(condpair);
        for (DiffReadCountInfo t : getCondPairDirs(condpair)) {
            File subds = t.diffdir;
            log.info("read next: %s", subds.getAbsolutePath());

            try {
                DiffDiffCheck ddc = new DiffDiffCheck(subds, ginfos, DiffDiffCheck.getLabel(subds));
                ddc.getMultiDiffGenes();
                // With settings for this pair, the methods come from the settings for this
                // particular setup. Without settings, all methods the setup produced are kept.
                Set<String> diffmethods = cpc == null ? ddc.method2results.keySet() :
                        ObjectGetter.toSet(cpc.getDiffMethods2Use(t.setting, ddc));
                // A setup for which the settings select no method is skipped entirely.
                if (diffmethods.size() == 0) {
                    continue;
                }
                else if (diffmethods.size() != ddc.method2results.keySet().size()) {

                    // Removes the unselected methods from method2results itself, so every later
                    // reader of this DiffDiffCheck sees only the chosen methods.
                    Set<String> toremove = SetInfo.minus(ddc.method2results.keySet(), diffmethods);
                    ObjectGetter.apply(toremove, _s -> {
                        ddc.method2results.remove(_s);
                    });
                }
                t.data = ddc;
                ddc.getMultiDiffGenes(false);
                if (writeMultiDifftables) {
                    ddc.getMultiDiffTable(
                            ddc.getMultiDiffGenes(false).keySet()).
                            writeCSV(new File(subds, DiffDiffCheck.INTEGRATED_TABLE));
                }
                if (ddc.method2results.size() == 0) {
                    continue;
                }
                // Flipping happens after pruning and before the entry is returned, so that all
                // stored fold changes share the requested pair's orientation.
                if (t.doflip) {
                    ddc.flipFC();
                }
                rv.add(t);

            } catch (Exception e) {
                // Any failure while reading a setup aborts the whole call, with the directory path
                // included in the message.
                throw new FRuntimeException("error: %s while reading from %s", e, e.getMessage(), subds.getAbsolutePath());
            }
        }
        return rv;
    }

    /**
     * For pairs (A,B) and (C,D) this yields "A_VS_B_DVS_C_VS_D". The result is used as a file name
     * prefix for double-difference outputs.
     */
    static String dbld2pref(UPair<UPair<String>> cp2cp) {
        return String.format("%s_VS_%s_DVS_%s_VS_%s",
                cp2cp.getFirst().getFirst(),
                cp2cp.getFirst().getSecond(),
                cp2cp.getSecond().getFirst(),
                cp2cp.getSecond().getSecond());
    }

    /**
     * Returns the measurement's mean without zeros for the first or the second condition. When
     * that mean is null, the pseudo value is returned instead; the double-difference plots pass
     * 0.1.
     */
    public static double getMWoZeroPseudo(Measurement m, boolean first, double pseudo) {
        Double rv = m.getMeanWoZero(first);
        return rv == null ? pseudo : rv;
    }

    /**
     * Writes one double-difference section: a quantile line plot of each gene's per-setup
     * fold-change differences, a scatter of consensus log2FCs, and TSV and HTML tables. It reads
     * the consensus values from g2cp2consvals and writes files under od. With an empty alldiff,
     * only the heading is written.
     */
    void writeDoubleDiffOverview(HashMap<String, Vector<Double>> id2fcdiff, Vector<String> alldiff, Vector<String> alldiff_cons, String info, String info_pref, UPair<UPair<String>> cp2cp, PrintWriter pw) {
        String cprefix = dbld2pref(cp2cp);
        pw.printf("<h2>%d genes significants in %s condition pairs in all setups, %d show consistently the same change direction</h2>\n", alldiff.size(), info, alldiff_cons.size());

        if (alldiff.size() == 0) {
            return;
        }
        //write the quantiles of the diff -s
        //write the scatterplot of the intersection
        PlotCreator pc = new PlotCreator();
        // For each gene, takes the quantiles of its difference vector, then orders the genes by
        // quantile entry 2, so that the x axis is the gene rank.
        Vector<Vector<Double>> quants = NumUtils.sort(ObjectGetter.map(alldiff, new Function<String, Vector<Double>>() {
            public Vector<Double> apply(String _s) {
                return NumUtils.getNumInfo(id2fcdiff.get(_s)).quantiles;
            }

        }::apply), new Function<Vector<Double>, Double>() {

            public Double apply(Vector<Double> _v) {
                return _v.get(2);
            }

        }, false);
        Vector<Integer> r = IteratorUtils.rangev(quants);
        // Draws one line per quantile level, with gene rank on x and that quantile of the gene's
        // differences on y.
        for (int i = 0; i < NumUtils.quantiles.length; i++) {
            String n = NumUtils.quantiles_names[i];
            final int IDX = i;
            pc.line(n, r, new Function<Integer, Integer>() {
                public Integer apply(Integer _i) {
                    return _i;
                }
            }::apply, new Function<Integer, Double>() {
                public Double apply(Integer _i) {
                    return quants.get(_i).get(IDX);
                }
            }::apply);
        }

        pc.setLabels("genes", "log2(cp1) - log2(cp2)", "bottomright");
        File of = new File(od, cprefix + "_logdiff.png");
        pc.writeImage(of);
        pw.printf("<table><tr><td><img src='%s'/></td>\n", of.getName());
        String cp1 = toCPField(cp2cp.getFirst());
        String cp2 = toCPField(cp2cp.getSecond());

        Vector<DDGenes> ddgenes = new Vector<DDGenes>();
        for (String g : alldiff_cons) {
            DDGenes dg = new DDGenes();
            dg.id = g;
            dg.info = ginfos == null ? null : ginfos.get(dg.id);
            // Requires both pairs' fields in g2cp2consvals for every gene listed in alldiff_cons;
            // a missing entry throws NullPointerException here. getConsPvalLogFC returns (worst
            // FDR, consensus log2FC).
            dg.cp1 = g2cp2consvals.get(dg.id).get(cp1).getConsPvalLogFC();
            dg.cp2 = g2cp2consvals.get(dg.id).get(cp2).getConsPvalLogFC();
            Vector<Double> vals = id2fcdiff.get(dg.id);
            // Takes the first difference if it is positive, and otherwise the last one. For [0.8,
            // 1.2] fc is 0.8; for [-1.5, -0.6] fc is -0.6.
            dg.fc = vals.get(0) > 0.0 ? vals.get(0) : vals.get(vals.size() - 1);
            ddgenes.add(dg);
        }
        // Genes whose chosen difference is at least 1.0 in absolute value, for example fc = -1.3,
        // get a second scatter layer and their own HTML table.
        Vector<DDGenes> sigdiff = ObjectGetter.filter(ddgenes, new Filterer<DDGenes>() {
            public boolean filter(DDGenes _d) {
                return Math.abs(_d.fc) >= 1.0;
            }
        });
        // Plots each consistent gene's consensus log2FC in the first pair (x) against the second
        // pair (y).
        pc.scatter(String.format("bothsig (%d)", ddgenes.size()), ddgenes,
                new Function<DDGenes, Double>() {
                    public Double apply(DDGenes _dg) {
                        return _dg.cp1.getSecond();
                    }
                }::apply,
                new Function<DDGenes, Double>() {
                    public Double apply(DDGenes _dg) {
                        return _dg.cp2.getSecond();
                    }
                }::apply
        );
        if (sigdiff.size() > 0) {
            pc.scatter(String.format("log fcdiff >= 1.0 (%d)", sigdiff.size()), sigdiff,
                    new Function<DDGenes, Double>() {
                        public Double apply(DDGenes _dg) {
                            return _dg.cp1.getSecond();
                        }
                    }::apply,
                    new Function<DDGenes, Double>() {
                        public Double apply(DDGenes _dg) {
                            return _dg.cp2.getSecond();
                        }
                    }::apply
            );
        }
        pc.setLabels(cp1, cp2, "bottomright");
        pc.abline("", null, null, 0.0, 1.0);
        pc.abline("", null, null, 1.0, 1.0);
        pc.abline("", null, null, -1.0, 1.0);
        File ofs = new File(od, cprefix + "_logdiffscatter_" + info_pref + ".png");
        pc.writeImage(ofs);
        pc.destroy();
        pw.printf("<td><img src='%s'/></td></tr></table>\n", ofs.getName());
        // The TSV and the HTML table below hold the same consistent genes; the HTML version goes
        // into its own subdirectory as index.html.
        DataTable dt = DDGenes.toTable(ddgenes, cp1, cp2);
        File gtof = new File(od, cprefix + "_" + info_pref + "_dgenes.tsv");
        dt.writeCSV(gtof);
        pw.printf("<br><a href='%s'>consistent double differential genes as tsv</a><br>\n", gtof.getName());

        File subd = new File(od, cprefix + "_gt_" + info_pref);
        subd.mkdirs();
        HtmlDataTable hdt = HtmlDataTable.create(dt, ".", true);
        hdt.write(subd, "index.html");
        pw.printf("<br><a href='%s/index.html'>consistent double differential genes as html table</a><br>\n", subd.getName());
        if (sigdiff.size() > 0) {
            File subdsig = new File(od, cprefix + "_gtsig_" + info_pref);
            subdsig.mkdirs();
            DataTable sdt = DDGenes.toTable(sigdiff, cp1, cp2);
            HtmlDataTable shdt = HtmlDataTable.create(sdt, ".", true);
            shdt.write(subdsig, "index.html");
            pw.printf("<br><a href='%s/index.html'>consistent double differential genes with log2(FC) diff >= 1.0 as html table</a><br>\n", subdsig.getName());
        }


    }

    /**
     * Builds a double-difference page for two condition pairs. It matches setups by
     * ReadCountSetting across both pairs, collects for every shared setting and method the
     * fold-change differences of significant genes, and writes summary sections plus per-setting
     * scatter plots. Genes must be significant in every setting-method combination to enter the
     * summaries.
     */
    public void writeDoubleDiffOverview(PrintWriter pw, UPair<UPair<String>> cp2cp, boolean force) {
        HashMap<ReadCountSetting, DiffReadCountInfo> m1 = ObjectGetter.buildReverseMap(getCondPairData(cp2cp.getFirst()),
                new Function<DiffReadCountInfo, ReadCountSetting>() {

                    public ReadCountSetting apply(DiffReadCountInfo _t) {
                        return _t.setting;
                    }

                }::apply);
        HashMap<ReadCountSetting, DiffReadCountInfo> m2 = ObjectGetter.buildReverseMap(getCondPairData(cp2cp.getSecond()),
                new Function<DiffReadCountInfo, ReadCountSetting>() {

                    public ReadCountSetting apply(DiffReadCountInfo _t) {
                        return _t.setting;
                    }

                }::apply);
        pw.printf("<h2> compare [%s vs %s]  vs [%s vs %s]</h2>\n",
                cp2cp.getFirst().getFirst(),
                cp2cp.getFirst().getSecond(),
                cp2cp.getSecond().getFirst(),
                cp2cp.getSecond().getSecond());
        // PSEUDO replaces missing condition means in the signal plots. LOGFC_T appears only in
        // plot titles; the filters below use a literal 0.5.
        double PSEUDO = 0.1;
        double LOGFC_T = 0.5;
        String cprefix = dbld2pref(cp2cp);
        CondPairConsistenceSettings cs1 = condpair2settings == null ? null : condpair2settings.get(cp2cp.getFirst());
        CondPairConsistenceSettings cs2 = condpair2settings == null ? null : condpair2settings.get(cp2cp.getSecond());
        // Because this is true, both per-setting plots are redrawn on every call, whatever force
        // is and whether the files already exist.
        boolean doublediff_force = true;
        HashMap<String, Vector<Double>> id2fcdiff = new HashMap<String, Vector<Double>>();
        HashMap<String, Vector<Double>> id2fcdiff_onesig = new HashMap<String, Vector<Double>>();
        int nsetup = 0;
        // Used when a gene has no result for a method: p = 1.0 fails the significance filter, and
        // fold change 0.0 adds nothing to a difference.
        final UPair<Double> DEFDIFF = UPair.createU(1.0, 0.0);
        // Used in place of a gene that is absent from one pair's map, so that the lookup continues
        // through getOrDefault instead of failing.
        final MultiDiffExpGene DEFMD = new MultiDiffExpGene();
        for (ReadCountSetting k : m1.keySet()) {
            if (m2.get(k) == null) {
                continue;
            }
            DiffDiffCheck d1 = m1.get(k).data;
            // Settings present only in the first condition pair are skipped.
            DiffDiffCheck d2 = m2.get(k).data;
            HashMap<String, MultiDiffExpGene> g1m = d1.getMultiDiffGenes();
            HashMap<String, MultiDiffExpGene> g2m = d2.getMultiDiffGenes();
            // Without settings, all methods present in the setup's results are used; with
            // settings, the pair's configured method list is used.
            Collection<String> d1methods = cs1 == null ? d1.method2results.keySet() : cs1.diffmethods;
            Collection<String> d2methods = cs2 == null ? d2.method2results.keySet() : cs2.diffmethods;
            Set<String> consdiff = SetInfo.intersect(ObjectGetter.toSet(d1methods), ObjectGetter.toSet(d2methods));
            for (final String m : consdiff) {
                // Significance rule: p < 0.05 and |log2FC| >= 0.5. For example, (0.01, -0.7)
                // passes and (0.01, 0.4) fails.
                Filterer<MultiDiffExpGene> F = new Filterer<MultiDiffExpGene>() {

                    public boolean filter(MultiDiffExpGene md) {
                        return md.m2pval2fc.getOrDefault(m, DEFDIFF).getFirst() < 0.05 &&
                                Math.abs(md.m2pval2fc.getOrDefault(m, DEFDIFF).getSecond()) >= 0.5;
                    }

                };
                Set<String> sig1 = ObjectGetter.toSet(ObjectGetter.filter_and_map(g1m.values(), F, new Function<MultiDiffExpGene, String>() {

                    public String apply(MultiDiffExpGene _md) {
                        return _md.id;
                    }

                }::apply
                ));
                Set<String> sig2 = ObjectGetter.toSet(ObjectGetter.filter_and_map(g2m.values(), F,
                        new Function<MultiDiffExpGene, String>() {

                            public String apply(MultiDiffExpGene _md) {
                                return _md.id;
                            }

                        }::apply));
                // For each gene significant in both pairs, appends cp1 log2FC minus cp2 log2FC for
                // this setting and method. For example, 1.8 and 0.6 give 1.2.
                Vector<String> sigis = ObjectGetter.toVector(SetInfo.intersect(sig1, sig2));
                ObjectGetter.apply(sigis,
                        _s -> MapBuilder.updateV(id2fcdiff, _s,
                                g1m.get(_s).m2pval2fc.get(m).getSecond() -
                                g2m.get(_s).m2pval2fc.get(m).getSecond())
                );
                // Same as above for genes significant in at least one pair. A gene missing from a
                // pair's map, or lacking the method, contributes 0.0 for that side.
                Vector<String> osigis = ObjectGetter.toVector(SetInfo.union(sig1, sig2));
                ObjectGetter.apply(osigis,
                        _s -> MapBuilder.updateV(id2fcdiff_onesig, _s,
                                g1m.getOrDefault(_s, DEFMD).m2pval2fc.getOrDefault(m, DEFDIFF).getSecond() -
                                g2m.getOrDefault(_s, DEFMD).m2pval2fc.getOrDefault(m, DEFDIFF).getSecond())
                );
                // Counts setting-method combinations. Each combination appends at most one value
                // per gene, so a vector of length NT means the gene qualified in every
                // combination.
                nsetup++;
            }
        }
        final int NT = nsetup;
        ObjectGetter.apply(id2fcdiff.values(), _v -> NumUtils.sort(_v, new Function<Double, Double>() {
                    public Double apply(Double _d) {
                        return _d;
                    }

                }, false)
        );
        ObjectGetter.apply(id2fcdiff_onesig.values(), _v -> NumUtils.sort(_v, _d -> _d, false));
        // Keeps only genes whose difference vector has one entry per combination, that is, genes
        // significant in both pairs everywhere.
        Vector<String> alldiff = ObjectGetter.filter(id2fcdiff.keySet(), new Filterer<String>() {
            public boolean filter(String _s) {
                return id2fcdiff.get(_s).size() == NT;
            }
        }
        );
        Vector<String> alldiff_cons = ObjectGetter.filter(alldiff, new Filterer<String>() {
            public boolean filter(String _s) {
                // Keeps a gene when its first sorted difference is above zero or its last is below
                // zero.
                return id2fcdiff.get(_s).get(0) > 0.0 || id2fcdiff.get(_s).get(NT - 1) < 0.0;
            }
        }
        );

        Vector<String> alldiff_os = ObjectGetter.filter(id2fcdiff_onesig.keySet(), new Filterer<String>() {
            public boolean filter(String _s) {
                return id2fcdiff_onesig.get(_s).size() == NT;
            }
        }
        );
        // Filters alldiff_os (the genes significant in at least one pair) on their sorted
        // id2fcdiff_onesig vectors.
        Vector<String> alldiff_cons_os = ObjectGetter.filter(alldiff_os, new Filterer<String>() {
            public boolean filter(String _s) {
                return id2fcdiff_onesig.get(_s).get(0) > 0.0 || id2fcdiff_onesig.get(_s).get(NT - 1) < 0.0;
            }
        }
        );
        // The first section uses genes significant in both pairs in every combination; the second
        // uses genes significant in at least one pair.
        writeDoubleDiffOverview(id2fcdiff, alldiff, alldiff_cons, " both ", "both", cp2cp, pw);
        writeDoubleDiffOverview(id2fcdiff_onesig, alldiff_os, alldiff_cons_os, " at least one ", "alone", cp2cp, pw);
        pw.printf("<br><hr><br><h2> Detail pairwise comparisons </h2><br>\n");
        PlotCreator pc = new PlotCreator();
        // Second pass over the same shared settings. This one draws per-setting, per-method plots
        // and does not aggregate anything.
        for (ReadCountSetting k : m1.keySet()) {
            if (m2.get(k) == null) {
                continue;
            }
            pw.printf("<h3>mapper: %s count: %s:%s ds: %s</h3>", k.mapper, k.counter, k.ctype, k.dstype);
            System.out.printf("NEXT CHECK: %s\n", k);
            System.out.flush();
            DiffDiffCheck d1 = m1.get(k).data;
            DiffDiffCheck d2 = m2.get(k).data;
            HashMap<String, MultiDiffExpGene> g1m = d1.getMultiDiffGenes();
            HashMap<String, MultiDiffExpGene> g2m = d2.getMultiDiffGenes();
            // Prefix for file names: pair prefix followed by mapper, counter, count type and
            // downsampling type.
            String pprefix = String.format("%s_%s_%s_%s_%s", cprefix, k.mapper, k.counter, k.ctype, k.dstype);
            final UPair<Double> DEF = UPair.createU(1.0, 0.0);
            Collection<String> d1methods = cs1 == null ? d1.method2results.keySet() : cs1.diffmethods;
            Collection<String> d2methods = cs2 == null ? d2.method2results.keySet() : cs2.diffmethods;
            Set<String> consdiff = SetInfo.intersect(ObjectGetter.toSet(d1methods), ObjectGetter.toSet(d2methods));
            for (final String m : consdiff) {
                Filterer<MultiDiffExpGene> F = new Filterer<MultiDiffExpGene>() {

                    public boolean filter(MultiDiffExpGene md) {
                        return md.m2pval2fc.getOrDefault(m, DEF).getFirst() < 0.05 &&
                                Math.abs(md.m2pval2fc.getOrDefault(m, DEF).getSecond()) >= 0.5;
                    }

                };
                pw.printf("<h3>DE-method: %s</h3>\n", m);
                Set<String> sig1 = ObjectGetter.toSet(ObjectGetter.filter_and_map(g1m.values(),
                        F,
                        new Function<MultiDiffExpGene, String>() {
                            public String apply(MultiDiffExpGene _md) {
                                return _md.id;
                            }
                        }::apply
                ));
                Set<String> sig2 = ObjectGetter.toSet(ObjectGetter.filter_and_map(g2m.values(),
                        F,
                        new Function<MultiDiffExpGene, String>() {
                            public String apply(MultiDiffExpGene _md) {
                                return _md.id;
                            }
                        }::apply
                ));
                Vector<String> sigunion = ObjectGetter.toVector(SetInfo.union(sig1, sig2));
                Vector<String> sigis = ObjectGetter.toVector(SetInfo.intersect(sig1, sig2));
                // Returns the gene's zero-free mean signal in condition 1 and condition 2, with
                // PSEUDO for a missing mean. A gene absent from the map yields (0.0, 0.0).
                BiFunction<String, HashMap<String, MultiDiffExpGene>, UPair<Double>> pgetter = new BiFunction<String, HashMap<String, MultiDiffExpGene>, UPair<Double>>() {
                    public UPair<Double> apply(String _g, HashMap<String, MultiDiffExpGene> gm) {
                        MultiDiffExpGene mde = gm.get(_g);
                        if (null == mde) {
                            return UPair.createU(0.0, 0.0);
                        }
                        return UPair.createU(
                                getMWoZeroPseudo(mde.mes, true, PSEUDO),
                                getMWoZeroPseudo(mde.mes, false, PSEUDO));
                    }
                };
                // Returns the gene's log2FC for method m. It returns 0.0 when the gene is absent,
                // and the default fold change 0.0 when the method is missing.
                BiFunction<String, HashMap<String, MultiDiffExpGene>, Double> FCGETTER = new BiFunction<String, HashMap<String, MultiDiffExpGene>, Double>() {
                    public Double apply(String _g, HashMap<String, MultiDiffExpGene> gm) {
                        MultiDiffExpGene mde = gm.get(_g);
                        if (null == mde) {
                            return 0.0;
                        }
                        return mde.m2pval2fc.getOrDefault(m, DEF).getSecond();
                    }
                };
                Vector<UPair<Double>> c1 = ObjectGetter.map(sigunion, new Function<String, UPair<Double>>() {
                    public UPair<Double> apply(String _g) {
                        return pgetter.apply(_g, g1m);
                    }
                }::apply);
                Vector<UPair<Double>> c2 = ObjectGetter.map(sigunion, new Function<String, UPair<Double>>() {
                    public UPair<Double> apply(String _g) {
                        return pgetter.apply(_g, g2m);
                    }
                }::apply);
                Vector<UPair<Double>> c1is = ObjectGetter.map(sigis, new Function<String, UPair<Double>>() {
                    public UPair<Double> apply(String _g) {
                        return pgetter.apply(_g, g1m);
                    }
                }::apply);
                Vector<UPair<Double>> c2is = ObjectGetter.map(sigis, new Function<String, UPair<Double>>() {
                    public UPair<Double> apply(String _g) {
                        return pgetter.apply(_g, g2m);
                    }
                }::apply);
                File of = new File(od, pprefix + "_" + m + "_signal_DDiff.png");
                System.out.printf("got c1: %d nulls: %d c2: %d nulls: %d\n", c1.size(),
                        ObjectGetter.filteredSize(c1, new Filterer<UPair<Double>>() {
                            public boolean filter(UPair<Double> _p) {
                                return null == _p;
                            }
                        }),
                        c2.size(),
                        ObjectGetter.filteredSize(c2, new Filterer<UPair<Double>>() {
                            public boolean filter(UPair<Double> _p) {
                                return null == _p;
                            }
                        }));
                // The signal plot layers are drawn in order: union points of each pair in light
                // and dark gray, then points significant in both in red and green.
                if (doublediff_force || force || !of.exists()) {
                pc.scatter(String.format("cp1 (%d signif)", sig1.size()), c1, new Function<UPair<Double>, Double>() {
                    public Double apply(UPair<Double> _p) {
                        return _p.getFirst();
                    }
                }::apply,
                        new Function<UPair<Double>, Double>() {
                            public Double apply(UPair<Double> _p) {
                                return _p.getSecond();
                            }
                        }::apply
                ).setColor(Color.LIGHT_GRAY);
                pc.scatter(String.format("cp2 (%d signif)", sig2.size()), c2, new Function<UPair<Double>, Double>() {
                    public Double apply(UPair<Double> _p) {
                        return _p.getFirst();
                    }
                }::apply,
                        new Function<UPair<Double>, Double>() {
                            public Double apply(UPair<Double> _p) {
                                return _p.getSecond();
                            }
                        }::apply
                ).setColor(Color.GRAY);
                pc.scatter(String.format("cp1 signif in both(%d)", sigis.size()), c1is, new Function<UPair<Double>, Double>() {
                    public Double apply(UPair<Double> _p) {
                        return _p.getFirst();
                    }
                }::apply,
                        new Function<UPair<Double>, Double>() {
                            public Double apply(UPair<Double> _p) {
                                return _p.getSecond();
                            }
                        }::apply
                ).setColor(Color.RED);
                pc.scatter(String.format("cp2 signif in both(%d)", sigis.size()), c2is, new Function<UPair<Double>, Double>() {
                    public Double apply(UPair<Double> _p) {
                        return _p.getFirst();
                    }
                }::apply,
                        new Function<UPair<Double>, Double>() {
                            public Double apply(UPair<Double> _p) {
                                return _p.getSecond();
                            }
                        }::apply
                ).setColor(Color.GREEN);
                pc.abline("", null, null, 0.0, 1.0);
                pc.abline("", null, null, 1.0, 1.0);
                pc.abline("", null, null, -1.0, 1.0);
                // Both axes are logarithmic, which is why missing means were replaced with PSEUDO
                // above.
                pc.setLog(true, true);
                pc.setTitle("%s vs %s VS\n%s vs %s\ngenes differential (FDR <= 0.05, abs(log2fc) >= %2.2f)\nin either of the comparisons ",
                        cp2cp.getFirst().getFirst(),
                        cp2cp.getFirst().getSecond(),
                        cp2cp.getSecond().getFirst(),
                        cp2cp.getSecond().getSecond(), LOGFC_T);
                pc.setLabels("cond1 counts", "cond2 counts", "top");
                pc.writeImage(of);
                }
                File offc = new File(od, pprefix + "_" + m + "_signal_DDiff_fccomp.png");
                if (doublediff_force || force || !offc.exists()) {
                // Maps each gene in the union to (cp1 log2FC, cp2 log2FC). Genes significant in
                // both pairs are drawn on top in black.
                final HashMap<String, UPair<Double>> g2fcp = ObjectGetter.buildMap(sigunion,
                        new Function<String, UPair<Double>>() {

                            public UPair<Double> apply(String _s) {
                                return UPair.createU(FCGETTER.apply(_s, g1m), FCGETTER.apply(_s, g2m));
                            }

                        }::apply);

                pc.scatter(String.format("signif in either (%d)", sigunion.size()), sigunion,
                        new Function<String, Double>() {
                            public Double apply(String _s) {
                                return g2fcp.get(_s).getFirst();
                            }
                        }::apply,
                        new Function<String, Double>() {
                            public Double apply(String _s) {
                                return g2fcp.get(_s).getSecond();
                            }
                        }::apply
                ).setColor(Color.LIGHT_GRAY);
                pc.scatter(String.format("signif in both (%d)", sigis.size()), sigis,
                        new Function<String, Double>() {
                            public Double apply(String _s) {
                                return g2fcp.get(_s).getFirst();
                            }
                        }::apply,
                        new Function<String, Double>() {
                            public Double apply(String _s) {
                                return g2fcp.get(_s).getSecond();
                            }
                        }::apply
                ).setColor(Color.BLACK);

                pc.abline("", null, null, 0.0, 1.0);
                pc.abline("", null, null, 1.0, 1.0);
                pc.abline("", null, null, -1.0, 1.0);

                pc.setTitle("%s vs %s VS\n%s vs %s\ngenes differential (FDR <= 0.05, abs(log2fc) >= %2.2f)\nin either of the comparisons ",
                        cp2cp.getFirst().getFirst(),
                        cp2cp.getFirst().getSecond(),
                        cp2cp.getSecond().getFirst(),
                        cp2cp.getSecond().getSecond(), LOGFC_T);
                pc.setLabels("cp1 log2FC", "cp2 log2FC", "top");
                pc.writeImage(offc);
}
                // Places the signal plot and the fold-change comparison plot side by side for this
                // setting and method.
                pw.printf("<table><tr><td>");
                pw.printf("<img src='%s'>\n", of.getName());
                pw.printf("</td><td>");
                pw.printf("<img src='%s'>\n", offc.getName());
                pw.printf("</td></tr></table>\n");
                pw.printf("<br>");
                pw.flush();
            }
        }

        pc.destroy();
        pw.flush();
    }

    /**
     * Stores each gene's value under field fn. The method takes no lock itself, so the concurrent
     * callers in createConsistencyFullDataTable wrap it in synchronized blocks.
     */
    void update(HashMap<String, HashMap<String, ConsGVal>> g2cp2consvals, String fn, HashMap<String, ConsGVal> m) {
        for (Map.Entry<String, ConsGVal> e : m.entrySet()) {
            MapBuilder.updateM(g2cp2consvals, e.getKey(), fn, e.getValue());
        }
    }

    /**
     * writes out a template config file for calculating consistent changes
     */
    public void checkMapperConsistency(File od) {
        // The template gets one row per condition pair, listing the mappers, counters, count
        // types, downsampling types and methods observed for it, ready to be edited into a
        // settings file.
        File template = new File(od, "condpair.template");
        PrintWriter tpw = FileUtils.getWriter(template);
        tpw.printf("cond1\tcond2\tmapper\tcounter\tcounttype\tdstype\tdiffmethods\n");

        // One PlotCreator is reused for every pair's bar plot; it is reset before each one.
        PlotCreator pc = new PlotCreator();
        PrintWriter hpw = FileUtils.getWriter(od, "usability.html");
        // Maps a method's results to the ids of genes with FDR <= FDR_CUTOFF and |log2FC| >=
        // DIFF_FC_CUTOFF.
        Function<Collection<Tuple3<String, Double, Double>>, Set<String>> diffres2signif =
                new Function<Collection<Tuple3<String, Double, Double>>, Set<String>>() {

                    public Set<String> apply(Collection<Tuple3<String, Double, Double>> _c) {
                        return ObjectGetter.mapToSet(ObjectGetter.filter(_c, new Filterer<Tuple3<String, Double, Double>>() {

                            public boolean filter(Tuple3<String, Double, Double> _t) {
                                return _t.get1() <= FDR_CUTOFF && Math.abs(_t.get2()) >= DIFF_FC_CUTOFF;
                            }

                        }), new Function<Tuple3<String, Double, Double>, String>() {
                            public String apply(Tuple3<String, Double, Double> _t) {
                                return _t.get0();
                            }
                        }::apply);
                    }
                };
        // Fold change used in correlations. A missing gene, or one with FDR above FDR_UPPER_CUT,
        // yields 0.0. For example, FDR 0.3 with fc 2.0 gives 0.0, while FDR 0.1 with fc 2.0 gives
        // 2.0 even though it fails the 0.05 cutoff.
        BiFunction<HashMap<String, Tuple3<String, Double, Double>>, String, Double> diff2fc =
                new BiFunction<HashMap<String, Tuple3<String, Double, Double>>, String, Double>() {

                    public Double apply(HashMap<String, Tuple3<String, Double, Double>> _d, String _g) {
                        Tuple3<String, Double, Double> t1 = _d.get(_g);
                        return t1 == null || t1.get1() > FDR_UPPER_CUT ? 0.0 :
                                t1.get2();
                    }
                };
        Vector<Tuple3<UPair<DiffReadCountInfo>, UPair<String>, Double>> correlations = new Vector<Tuple3<UPair<DiffReadCountInfo>, UPair<String>, Double>>();
        Vector<Tuple3<UPair<DiffReadCountInfo>, UPair<String>, Double>> correlations_is = new Vector<Tuple3<UPair<DiffReadCountInfo>, UPair<String>, Double>>();
        for (UPair<String> cp : condpairs) {
            correlations.clear();
            correlations_is.clear();
            hpw.printf("<h2>%s</h2>\n", cp);
            Vector<DiffReadCountInfo> cpdata = getCondPairData(cp);
            log.info("got %d data for %s:\n%s\n", cpdata.size(), cp, cpdata);
            Vector<Pair<DiffReadCountInfo, String>> methods = new Vector<Pair<DiffReadCountInfo, String>>();
            // Flattens the pair's data into (setup, method) entries, so that two methods of the
            // same setup are compared too.
            ObjectGetter.apply(cpdata,
                    _c -> ObjectGetter.apply(_c.data.method2results.keySet(), _m -> methods.add(Pair.create(_c, _m))));
            for (UPair<Pair<DiffReadCountInfo, String>> mup : ObjectGetter.getPairs(methods, true)) {
                String m1 = mup.getFirst().getSecond();
                String m2 = mup.getSecond().getSecond();
                UPair<DiffReadCountInfo> up = UPair.createU(mup.getFirst().getFirst(),
                        mup.getSecond().getFirst());
                HashMap<String, Tuple3<String, Double, Double>> d1 = up.getFirst().data.method2results.get(m1);
                HashMap<String, Tuple3<String, Double, Double>> d2 = up.getSecond().data.method2results.get(m2);
                // Correlates fold changes over genes significant in either result. A gene
                // significant only in d1 still enters, with d2's value taken through diff2fc.
                Set<String> cons = SetInfo.union(diffres2signif.apply(d1.values()), diffres2signif.apply(d2.values()));
                Vector<UPair<Double>> fcpairs = ObjectGetter.map(cons, new Function<String, UPair<Double>>() {

                    public UPair<Double> apply(String _g) {
                        return UPair.createU(diff2fc.apply(d1, _g), diff2fc.apply(d2, _g));
                    }
                }::apply);
                double corr = NumUtils.corr(fcpairs, 4, false);
                double fixed_corr = corr;
                boolean valid = true;
                // A NaN or infinite correlation is reported in the HTML page and the log, stored
                // as 0.0, and marked invalid.
                if (Double.isNaN(corr) || Double.isInfinite(corr)) {
                    String err = String.format("comparison: %s:%s %s:%s resulated in NA/Inf(%s) correlation of %d numbers",
                            up.getFirst(), m1, up.getSecond(), m2, corr, fcpairs.size());
                    hpw.printf("<br><pre>%s</pre><br>\n", err);
                    log.warn(err);
                    fixed_corr = 0.0;
                    valid = false;
                }
                // Repeats the correlation on genes significant in both results. Here a NaN or
                // infinite result silently becomes 0.0.
                Set<String> cons_is = SetInfo.intersect(diffres2signif.apply(d1.values()),
                        diffres2signif.apply(d2.values()));
                Vector<UPair<Double>> fcpairs_is = ObjectGetter.map(cons_is, new Function<String, UPair<Double>>() {
                    public UPair<Double> apply(String _g) {
                        return UPair.createU(diff2fc.apply(d1, _g), diff2fc.apply(d2, _g));
                    }
                }::apply);
                double corr_is = NumUtils.corr(fcpairs_is, 4, false);
                double fix_corr_is = Double.isNaN(corr_is) || Double.isInfinite(corr_is) ? 0.0 : corr_is;
                // Result pairs whose intersection correlation is below 0.5 are logged, with both
                // correlations and the number of genes behind each.
                if (fix_corr_is < 0.5) {
                    log.warn("%s:%s vs %s:%s corr: %.2f(%d) is corr: %.2f (%d)\n",
                            up.getFirst(), m1, up.getSecond(), m2,
                            fixed_corr, fcpairs.size(), fix_corr_is, fcpairs_is.size());
                }

                correlations_is.add(Tuple3.create(up, UPair.createU(m1, m2), fix_corr_is));
                correlations.add(Tuple3.create(up, UPair.createU(m1, m2), fixed_corr));

            }
            // correlations is cleared for each condition pair, so the sorted statistics and the
            // top-10 list cover only this pair.
            if (correlations.size() > 0) {
                // After sorting by correlation, the first ten entries are printed below as a
                // ranked list.
                NumUtils.sort(correlations, new Function<Tuple3<UPair<DiffReadCountInfo>, UPair<String>, Double>, Double>() {
                    public Double apply(Tuple3<UPair<DiffReadCountInfo>, UPair<String>, Double> _c) {
                        return _c.get2();
                    }
                }, false);
                log.info("correlations: %s",
                        NumUtils.getNumInfo(correlations, new Function<Tuple3<UPair<DiffReadCountInfo>, UPair<String>, Double>, Double>() {
                            public Double apply(Tuple3<UPair<DiffReadCountInfo>, UPair<String>, Double> _c) {
                                return _c.get2();
                            }
                        }).getInfoWithQ());
                // Excludes comparisons in which either method name equals "a2a".
                log.info("correlations noa2a: %s", NumUtils.getNumInfo(ObjectGetter.filter(correlations,
                        new Filterer<Tuple3<UPair<DiffReadCountInfo>, UPair<String>, Double>>() {
                            public boolean filter(Tuple3<UPair<DiffReadCountInfo>, UPair<String>, Double> _c) {
                                return !_c.get1().getFirst().equals("a2a") && !_c.get1().getSecond().equals("a2a");
                            }
                        }),
                        new Function<Tuple3<UPair<DiffReadCountInfo>, UPair<String>, Double>, Double>() {
                            public Double apply(Tuple3<UPair<DiffReadCountInfo>, UPair<String>, Double> _c) {
                                return _c.get2();
                            }
                        }).getInfoWithQ());
                hpw.printf("\n<pre>correlations: %s </pre>\n",
                        NumUtils.getNumInfo(correlations, new Function<Tuple3<UPair<DiffReadCountInfo>, UPair<String>, Double>, Double>() {
                            public Double apply(Tuple3<UPair<DiffReadCountInfo>, UPair<String>, Double> _c) {
                                return _c.get2();
                            }
                        }).getInfoWithQ());
                BufferPrintWriter bpw = new BufferPrintWriter();
                for (int i = 0; i < correlations.size() && i < 10; i++) {
                    bpw.printf("\t%d: %s:%s vs %s:%s %.3f\n", i + 1,
                            correlations.get(i).get0().getFirst().setting,
                            correlations.get(i).get1().getFirst(),
                            correlations.get(i).get0().getSecond().setting,
                            correlations.get(i).get1().getSecond(),
                            correlations.get(i).get2());
                }
                String info = bpw.getBuffer();
                log.info(info);
                hpw.printf("\n<pre>%s</pre>\n", info);
            }
            // Builds a four-character label from the first characters of mapper, count type,
            // downsampling type and method. For example, mapper "x1", INTRON, READ and method "m"
            // give "xIRm". Setups sharing these initials fall into the same heatmap cell.
            BiFunction<DiffReadCountInfo, String, String> setting2short = new BiFunction<DiffReadCountInfo, String, String>() {
                public String apply(DiffReadCountInfo _d, String _m) {
                    return String.format("%c%c%c%c",
                            _d.setting.mapper.charAt(0),
                            (_d.setting.ctype + "").charAt(0),
                            (_d.setting.dstype + "").charAt(0),
                            _m.charAt(0));
                }
            };
            // Draws two heatmaps: pass 0 uses the union correlations, pass 1 the intersection
            // correlations.
            for (int hi = 0; hi < 2; hi++) {
                final PlotCreator.HeatMapBuilder<Double> hm = PlotCreator.getHeatMapBuilder(0.0);
                hpw.printf("<h3>colleration on fc-s on %s set fdr: < %g |log2fc| >= %.2f reject fdr: > %g</h2>\n",
                        hi == 0 ? "union" : "intersection", FDR_CUTOFF, DIFF_FC_CUTOFF, FDR_UPPER_CUT);
                Vector<Tuple3<UPair<DiffReadCountInfo>, UPair<String>, Double>> src = hi == 0 ? correlations : correlations_is;
                HashSet<String> names = new HashSet<String>();
                for (Tuple3<UPair<DiffReadCountInfo>, UPair<String>, Double> t : src) {
                    String n1 = setting2short.apply(t.get0().getFirst(), t.get1().getFirst());
                    String n2 = setting2short.apply(t.get0().getSecond(), t.get1().getSecond());
                    names.add(n1);
                    names.add(n2);
                    hm.addValue(n1, n2,
                            t.get2(),
                            true);
                }
                // Sets every label's diagonal cell to 1.0, since each result correlates perfectly
                // with itself.
                ObjectGetter.apply(names, _n -> hm.addValue(_n, _n, 1.0, true));
                File of = new File(od, String.format("%s_%s_hm_%d.png", cp.getFirst(), cp.getSecond(), hi));
                ImageUtils.saveImage(hm.getImage(), of);
                hpw.printf("<br><img src='%s'>\n", of.getName());
            }
            // Distinct (counter, count type, downsampling type) combinations seen for this pair.
            // They are crossed with mappers and methods for the bar plot.
            HashSet<Tuple3<DownSampleType.COUNTER, DownSampleType.CountType, DownSampleType.DSTYPE>> ctypes =
                    ObjectGetter.mapToSet(cpdata, new Function<DiffReadCountInfo, Tuple3<DownSampleType.COUNTER, DownSampleType.CountType, DownSampleType.DSTYPE>>() {
                        public Tuple3<DownSampleType.COUNTER, DownSampleType.CountType, DownSampleType.DSTYPE> apply(DiffReadCountInfo _t) {
                            return Tuple3.create(_t.setting.counter, _t.setting.ctype, _t.setting.dstype);
                        }
                    }::apply
            );
            HashSet<String> diffmethods = new HashSet<String>();
            ObjectGetter.apply(cpdata, _t -> diffmethods.addAll(_t.data.method2results.keySet()));

            Vector<String> mappers = ObjectGetter.toSortedVector(ObjectGetter.mapToSet(cpdata, new Function<DiffReadCountInfo, String>() {
                public String apply(DiffReadCountInfo _t) {
                    return _t.setting.mapper;
                }
            }::apply), true);
            Vector<String> diffmethodsv = ObjectGetter.toSortedVector(diffmethods, true);

            tpw.printf("%s\t%s\t%s\t%s\t%s\t%s\t%s\n",
                    cp.getFirst(),
                    cp.getSecond(),
                    StringUtils.joinObjects(",", mappers),
                    StringUtils.joinObjects(",", ObjectGetter.toSortedVector(ObjectGetter.mapToSet(cpdata, new Function<DiffReadCountInfo, COUNTER>() {
                        public COUNTER apply(DiffReadCountInfo _t) {
                            return _t.setting.counter;
                        }
                    }::apply), true)),
                    StringUtils.joinObjects(",", ObjectGetter.toSortedVector(ObjectGetter.mapToSet(cpdata, new Function<DiffReadCountInfo, CountType>() {
                        public CountType apply(DiffReadCountInfo _t) {
                            return _t.setting.ctype;
                        }
                    }::apply), true), new Function<CountType, String>() {
                        public String apply(CountType _p) {
                            return "" + _p;
                        }
                    }::apply),
                    StringUtils.joinObjects(",", ObjectGetter.toSortedVector(ObjectGetter.mapToSet(cpdata, new Function<DiffReadCountInfo, DSTYPE>() {
                        public DSTYPE apply(DiffReadCountInfo _t) {
                            return _t.setting.dstype;
                        }
                    }::apply), true), new Function<DSTYPE, String>() {
                        public String apply(DSTYPE _p) {
                            return "" + _p;
                        }
                    }::apply),
                    StringUtils.join(",", diffmethodsv)
            );
            pc.setWidth(800);
            pc.reset();
            PlotCreator.BarPlotBuilder<Integer> bpb = pc.barplot("", 1);
            Vector<Integer> data = new Vector<Integer>();
            File table = new File(od, String.format("%s_%s_numsigs.tsv", cp.getFirst(), cp.getSecond()));
            PrintWriter _pw = FileUtils.getWriter(table);
            _pw.printf("mapper\tdiffmethod\tcounter\tcounttype\tdstype\tnum_sig\n");
            // Covers every mapper × method × count combination. A combination with no matching
            // setup or no results for the method counts as 0 significant genes.
            for (String m : mappers) {
                for (String dm : diffmethodsv) {
                    for (Tuple3<COUNTER, CountType, DSTYPE> p : ctypes) {
                        ReadCountSetting rcs = new ReadCountSetting(m, p.get0(), p.get1(), p.get2());
                        DiffReadCountInfo t = ObjectGetter.filterOne(cpdata,
                                new Filterer<DiffReadCountInfo>() {
                                    public boolean filter(DiffReadCountInfo _d) {
                                        return _d.setting.equals(rcs);
                                    }
                                }
                        );
                        // The count uses |log2FC| strictly greater than DIFF_FC_CUTOFF, whereas
                        // diffres2signif uses >=. A gene with fold change exactly 0.5 is counted
                        // there but not here.
                        int nsig = t == null || t.data.method2results.get(dm) == null ? 0 :
                                ObjectGetter.filteredSize(
                                t.data.method2results.get(dm).values(),
                                new Filterer<Tuple3<String, Double, Double>>() {

                                    public boolean filter(Tuple3<String, Double, Double> _t) {
                                        return _t.get1() <= FDR_CUTOFF && Math.abs(_t.get2()) > DIFF_FC_CUTOFF;
                                    }
                                }
                        );
                        _pw.printf("%s\t%s\t%s\t%s\t%s\t%d\n", m, dm, p.getFirst(), p.getSecond(), p.get2(), nsig);
                        bpb.add(m + "," + dm, "" + p, nsig);
                        data.add(nsig);
                    }
                }
            }
            _pw.close();
            int max = NumUtils.max(data);
            bpb.compile("topright");
            // The y axis runs from 0 to four times the largest count; when all counts are 0 the
            // upper limit is 0 as well.
            pc.setLimits(null, null, 0.0, 4.0 * max);
            File _of = new File(od, String.format("%s_%s_diffcheck.png", cp.getFirst(), cp.getSecond()));
            pc.writeImage(_of);
            hpw.printf("<img src='%s'/><br>\n", _of.getName());
            hpw.printf("<br><a href='%s'>tsv</a><br>", table.getName());
        }
        pc.destroy();
        tpw.close();
        hpw.close();
    }

    /**
     * For example, ("A","B") becomes "A_vs_B". writeOverview rebuilds the same names when it
     * reloads combined_full.tsv.
     */
    public static String toCPField(UPair<String> cp) {
        return String.format("%s_vs_%s", cp.getFirst(), cp.getSecond());
    }

    /**
     * Computes consensus values for every condition pair in parallel and writes one table with a
     * row per gene. It holds annotation columns, optional region columns, optional raw min/max
     * count columns, and worst FDR plus consensus log2FC per field. The shared fields vector is a
     * synchronized Vector, and its order follows the order in which tasks append.
     */
    public void createConsistencyFullDataTable(File of) {
        Vector<String> fields = new Vector<String>();
        ThreadUtils.runLambdas(condpairs, cp -> {
                long t1 = System.currentTimeMillis();
                log.info("start processing %s", cp);
                Vector<DiffReadCountInfo> cpdata = getCondPairData(cp);
            long t2 = System.currentTimeMillis();
            log.info("fetching infos for %s took: %2.2f sec", cp, (t2 - t1) / 1000.0);
                // With settings, a pair gets exactly one field, built from the selected setups.
                // Any failure prints the stack trace and ends the process.
                if (condpair2settings != null) {
                    String fieldname = toCPField(cp);
                    fields.add(fieldname);
                    log.info("GOT settings for %s: %s", cp, condpair2settings.get(cp));
                    HashMap<String, ConsGVal> mm = null;
                    try {
                            mm = getConsistentChangeMap(cp, cpdata);
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.exit(-1);
                    }
                        synchronized (g2cp2consvals) {
               update(g2cp2consvals, fieldname, mm);
                        }
                        return;
                }
                // Without settings, each pair gets a field over all setups and, when intron setups
                // exist, a second ".nointron" field computed without them.
                String fieldname = toCPField(cp);
                fields.add(fieldname);
                HashMap<String, ConsGVal> m1 = getConsistentChangeMap(cp, cpdata);
            long t3 = System.currentTimeMillis();
            log.info("calc consistent change for %s took: %2.2f sec", cp, (t3 - t2) / 1000.0);
                synchronized (g2cp2consvals) {
                    update(g2cp2consvals, fieldname, m1);
                }
                Vector<DiffReadCountInfo> nointron = ObjectGetter.filter(cpdata,
                        new Filterer<DiffReadCountInfo>() {
                            public boolean filter(DiffReadCountInfo _t) {
                                return _t.setting.ctype != CountType.INTRON;
                            }
                        }
                );
                // Equal sizes mean no setup used intron counts, so the extra field would repeat
                // the first one and is skipped.
                if (nointron.size() == cpdata.size()) {
                        log.info("no introns for %s, skipping...", cp);
                        return;
                }
                String fieldname_nointron = String.format("%s_vs_%s.nointron", cp.getFirst(), cp.getSecond());
                fields.add(fieldname_nointron);
                HashMap<String, ConsGVal> m2 = getConsistentChangeMap(cp, nointron);
                synchronized (g2cp2consvals) {
                    update(g2cp2consvals, fieldname_nointron, m2);
                }
        }, 10, 100, true, -1, null);
        log.info("got infos for %d genes\n", g2cp2consvals.size());
        DataTable.HeaderGetterManager<String> hgm = DataTable.buildHeader("id", new Function<String, String>() {
            public String apply(String _s) {
                return _s;
            }
        });
        hgm.add("symbol", new Function<String, String>() {
            public String apply(String _g) {
                if (ginfos == null) {
                    return _g;
                }
                GeneInfo gi = ginfos.get(_g);
                return gi == null ? _g : gi.getSymbol();
            }
        });
        hgm.add("desc",  new Function<String, String>() {
            public String apply(String _g) {
                if (ginfos == null) {
                    return "";
                }
                GeneInfo gi = ginfos.get(_g);
                return gi == null ? "" : gi.description;
            }
        });
        // The key "TOTAL" gets no row in the table.
        g2cp2consvals.remove("TOTAL");
        if (gginfos != null) {
            Vector<String> missing = ObjectGetter.filter(g2cp2consvals.keySet(), new Filterer<String>() {
                public boolean filter(String _g) {
                    return null == gginfos.get(_g);
                }
            }
            );
            if (missing.size() > 0) {
                // The missing share is computed against the gene count plus one. With 3 of 100
                // missing, 3/101 ≈ 0.030 is below 0.05, so those genes are dropped with a warning;
                // with 10 of 100, 10/101 ≈ 0.099 throws.
                double misp = missing.size() / (1.0 + g2cp2consvals.size());
                if (!(misp < 0.05)) {
                    throw new FRuntimeException("got %d/%d missing gene ids first 10 : %s",
                            missing.size(), g2cp2consvals.size(),
                            VectorUtils.slice(missing, 0, 10));
                }
                System.err.printf("got %d/%d missing gene ids first 10 : %s",
                        missing.size(), g2cp2consvals.size(),
                        VectorUtils.slice(missing, 0, 10));
                ObjectGetter.apply(missing, _s -> {
                    g2cp2consvals.remove(_s);
                });
            }
            // The missing genes were removed above, so each remaining gene has a gginfos entry for
            // these columns.
            hgm.add("biotype", new Function<String, String>() {
                public String apply(String _g) {
                    return gginfos.get(_g).biotype;
                }
            });
            hgm.add("num_transcripts", new Function<String, Integer>() {
                public Integer apply(String _g) {
                    return gginfos.get(_g).isoforms.size();
                }
            });
            hgm.add("num_coding_transcripts", new Function<String, Integer>() {
                public Integer apply(String _g) {
                    return gginfos.get(_g).coding2iso.size();
                }
            });
            hgm.add("num_introns", new Function<String, Integer>() {
                public Integer apply(String _g) {
                    return gginfos.get(_g).getIntrons().size();
                }
            });
        }
        // Adds raw count columns per condition, count type, downsampling type (READ, FRAGMENT) and
        // aggregate (min, max), taken over the chosen mappers and all replicates of the condition.
        if (rawdata.size() > 0) {
            HashSet<String> conds = ObjectGetter.mapToSet(condpairs, new Function<UPair<String>, String>() {
            public String apply(UPair<String> _c) {
                return _c.getFirst();
            }
            }::apply);
            conds.addAll(ObjectGetter.mapToSet(condpairs, new Function<UPair<String>, String>() {
            public String apply(UPair<String> _c) {
                return _c.getSecond();
            }
            }::apply));
            for (final String c : ObjectGetter.toSortedVector(conds, true)) {
                // With settings, uses the union of the mappers configured for any pair that
                // contains this condition; otherwise uses all known mappers.
                final Vector<String> mapper2use = condpair2settings == null ? mappers :
                    ObjectGetter.toSortedVector(SetInfo.union(ObjectGetter.filter_and_map(condpair2settings.keySet(),
                            new Filterer<UPair<String>>() {
                                public boolean filter(UPair<String> _up) {
                                    return _up.getFirst().equals(c) || _up.getSecond().equals(c);
                                }
                            },
                            new Function<UPair<String>, Set<String>>() {
                                public Set<String> apply(UPair<String> _up) {
                                    return condpair2settings.get(_up).mapper;
                                }
                            }::apply
                    )), true);
                ExperimentalInfo ei = rawdata.get(c);
                if (ei == null) {
                    throw new FRuntimeException("missing condition: %s from rawdata", c);
                }
                final Vector<String> samples = ei.cond2repl.get(c);
                log.info("COUNT GETTING cond: %s samples: %s mappers: %s ", c, samples, mapper2use);
                for (final CountType ct : CountType.values()) {
                    for (final DSTYPE ds : ObjectGetter.toVector(new DSTYPE[]{DSTYPE.READ, DSTYPE.FRAGMENT})) {
                        for (final Boolean b : ObjectGetter.toVector(new Boolean[]{false,true})) {
                            final boolean get_max = b;
                            final Function<Vector<Double>, Double> aggr =
                                    get_max ? new Function<Vector<Double>, Double>() {

                                        public Double apply(Vector<Double> _v) {
                                            return NumUtils.max(_v);
                                        }

                                    }
                                     : new Function<Vector<Double>, Double>() {

                                        public Double apply(Vector<Double> _v) {
                                            return NumUtils.min(_v);
                                        }

                                    }
                            ;
                            // For example, count type INTRON, READ and max give the column suffix
                            // ".INTRON.READ.maxcount".
                            final String suffix = "."+ct + "." + ds + (get_max ? ".maxcount" : ".mincount");
                        hgm.add(c + suffix,
                        new Function<String, Double>() {
                            public Double apply(String _g) {
                                // A gene without count info gets 0.0. Otherwise one count per
                                // mapper-replicate combination is collected and reduced with min
                                // or max.
                                GeneCountInfo gci = ei.id2count.get(_g);
                                if (gci == null) {
                                    return 0.0;
                                }
                                Vector<Double> values = new Vector<Double>();
                                ObjectGetter.apply(mapper2use,
                                        _m -> ObjectGetter.map(samples,
                                                    new Function<String, Void>() {

                                                        public Void apply(String _s) {
                                                            values.add(gci.getSampleCount(_s).getCount(_m, ct, ds));
                                                            return null;
                                                        }

                                                    }::apply));
                                return aggr.apply(values);
                            }

                        });
                        }
                    }
                }
            }
        }
        // A gene without a value for a field is shown with worst FDR 1.0 and log2FC 0.0, the
        // ConsGVal defaults.
        final ConsGVal DEF = new ConsGVal();
        for (final String f : fields) {
            hgm.add(f + ".worst_fdr",
                    new Function<String, Double>() {
                        public Double apply(String _g) {
                            return g2cp2consvals.get(_g).getOrDefault(f, DEF).maxp;
                        }

                    });
            hgm.add(f + ".log2fc",
                    new Function<String, Double>() {
                        public Double apply(String _g) {
                            return g2cp2consvals.get(_g).getOrDefault(f, DEF).consfc;
                        }

                    });
        }
        DataTable dt = DataTable.buildTable(g2cp2consvals.keySet(), hgm);
        dt.writeCSV(of);
    }

    /**
     * Without settings, writes two sections, one over all setups and one without intron setups.
     * With settings, writes a single section over the selected setups.
     */
    public void writeCondPairOverview(PrintWriter pw, UPair<String> condpair, boolean force) {
        Vector<DiffReadCountInfo> cp = getCondPairData(condpair);
        System.out.printf("%s got %d data\n", condpair, cp.size());
        Vector<DiffReadCountInfo> nointron = ObjectGetter.filter(cp,
                new Filterer<DiffReadCountInfo>() {
                    public boolean filter(DiffReadCountInfo _t) {
                        return _t.setting.ctype != CountType.INTRON;
                    }
                }
        );
        if (condpair2settings == null) {
            writeConsistency(pw, condpair, cp, "gene,transcriptome,intron", force);
            writeConsistency(pw, condpair, nointron, "gene,transcriptome", force);
        }
        else {
            writeConsistency(pw, condpair, cp, "manually selected settings", force);
        }
    }

    /**
     * Pools each gene's (setting, method, (p, log2FC)) records over all given setups. A gene is
     * kept only when its record count equals the total number of method results, nall. For
     * example, 3 setups with 2 methods each give nall = 6, and a gene with 5 records is dropped.
     */
    HashMap<String, ConsGVal> getConsistentChangeMap(UPair<String> condpair, Vector<DiffReadCountInfo> data) {

        HashMap<String, ConsGeneInfo> g2info = new HashMap<String, ConsGeneInfo>();
        int nall = 0;
        log.info("start get consistent result for %s from %d data", condpair, data.size());
        CondPairConsistenceSettings settings = condpair2settings == null ? null : condpair2settings.get(condpair);
        for (DiffReadCountInfo t : data) {
            // With settings present, the method list is the settings' methods for which this
            // setup still has results.
            Set<String> diffmethods = settings == null ? t.data.method2results.keySet() :
                    SetInfo.intersect(ObjectGetter.toSet(settings.diffmethods), t.data.method2results.keySet());
            log.trace("%s :: %s got settings: %s diffmethods: %s", condpair, t, settings, t);
                // Adds this setup's method count to nall, whether or not every gene has a value
                // for each method.
                nall += diffmethods.size();
                for (MultiDiffExpGene mdeg : t.data.getMultiDiffGenes(false).values()) {
                    ConsGeneInfo cgi = g2info.get(mdeg.id);
                    if (cgi == null) {
                        g2info.put(mdeg.id, cgi = new ConsGeneInfo(mdeg.id));
                    }
                    for (Map.Entry<String, UPair<Double>> e :
                            ObjectGetter.filter(mdeg.m2pval2fc.entrySet(), new Filterer<Map.Entry<String, UPair<Double>>>() {
                                public boolean filter(Map.Entry<String, UPair<Double>> _e) {
                                    return diffmethods.contains(_e.getKey());
                                }
                            }
                            )) {
                        cgi.genedata.add(Tuple3.create(t.setting, e.getKey(), e.getValue()));
                    }

                }

        }

        final int ALL = nall;
        Vector<ConsGeneInfo> cgiv = ObjectGetter.filter(g2info.values(), new Filterer<ConsGeneInfo>() {
            public boolean filter(ConsGeneInfo cg1) {
                return cg1.genedata.size() == ALL;
            }
        });
        log.info("collected all (%d) genedata for %s: %d cons: %d", ALL, condpair, g2info.size(), cgiv.size());
        HashMap<String, ConsGVal> g2consv = new HashMap<String, ConsGVal>();
        // Debug switch: when true, each kept gene's records and its summary values are printed.
        boolean DOGENECHECK = false;
        for (ConsGeneInfo cgi : cgiv) {
            ConsGVal cg = cgi.toConsGVal();

            if (DOGENECHECK) {
                System.out.printf("GENECHECK %s %s\n", cgi.gene, condpair);
                for (Tuple3<ReadCountSetting, String, UPair<Double>> t : cgi.genedata) {
                    System.out.printf("\t%s\n", t);
                }
                System.out.printf("pval: %g, %g fc: %2.4f %2.4f\n", cg.minp, cg.maxp, cg.minfc, cg.maxfc);
                System.out.printf("\n\n");
            }
            // Values are built by ConsGeneInfo.toConsGVal, so consfc is 0.0 whenever the pooled
            // fold changes differ in sign.
            g2consv.put(cgi.gene, cg);
        }
        return g2consv;
    }

    /**
     * Maps each condition pair to its setups with the method set each one should use. Setups
     * without usable methods are left out, so a pair with no usable setup has no key.
     */
    HashMap<UPair<String>, Vector<Tuple3<ReadCountSetting, DiffDiffCheck, HashSet<String>>>> getCp2DiffDataToUse() {
        HashMap<UPair<String>, Vector<Tuple3<ReadCountSetting, DiffDiffCheck, HashSet<String>>>> rv = new HashMap<UPair<String>, Vector<Tuple3<ReadCountSetting, DiffDiffCheck, HashSet<String>>>>();
        for (UPair<String> condpair : condpairs) {
            Vector<DiffReadCountInfo> data = getCondPairData(condpair);
            CondPairConsistenceSettings settings = condpair2settings == null ? null : condpair2settings.get(condpair);

            for (DiffReadCountInfo t : data) {
                HashSet<String> diffmethods = ObjectGetter.toSet(settings == null ?
                        ObjectGetter.toVector(t.data.method2results.keySet()) :
                        settings.getDiffMethods2Use(
                        t.setting.mapper,
                        t.setting.ctype, t.setting.dstype, t.data
                ));
                if (diffmethods.size() == 0) {
                    continue;
                }
                MapBuilder.updateV(rv, condpair, Tuple3.create(t.setting, t.data, diffmethods));


            }
        }
        return rv;
    }

    /**
     * Writes one consistency section: the list of setups with per-method significant counts, then,
     * for several fold-change thresholds, a cumulative histogram of how many records each gene is
     * significant in, and quantile lines for genes significant in all of them.
     */
    void writeConsistency(PrintWriter pw, UPair<String> condpair, Vector<DiffReadCountInfo> data, String label, boolean force) {
        pw.printf("<h2> %s vs %s :: %s </h2>\n", condpair.getFirst(), condpair.getSecond(), label);
        pw.printf("Count setups:<ul>");
        HashMap<String, ConsGeneInfo> g2info = new HashMap<String, ConsGeneInfo>();
        final String path_prefix = od.getAbsolutePath();
        CondPairConsistenceSettings settings = condpair2settings == null ? null : condpair2settings.get(condpair);
        int nall = 0;
        // log2(1.3) ≈ 0.379, the fold-change threshold for the per-method counts in the setup
        // list.
        double MINFC = NumUtils.logN(1.3, 2.0);

        for (final DiffReadCountInfo t : data) {
            HashSet<String> diffmethods = ObjectGetter.toSet(settings == null ?
                    ObjectGetter.toVector(t.data.method2results.keySet()) :
                    settings.getDiffMethods2Use(
                    t.setting.mapper,
                    t.setting.ctype, t.setting.dstype, t.data
            ));
            if (diffmethods.size() == 0) {
                continue;
            }
            nall += diffmethods.size();
            // The relative path is cut from the absolute result directory path, which relies on
            // that path starting with od's path plus one separator.
            System.out.printf("%s - %s -> %s\n", path_prefix, t.data.getDir().getAbsolutePath(), t.data.getDir().getAbsolutePath().substring(path_prefix.length() + 1));

            pw.printf("<li>mapper: %s counter: %s counttype: %s downsample: %s <a href='%s/index.html'>link</a> used diff methods: %s</li>",
                    t.setting.mapper, t.setting.counter,
                    t.setting.ctype, t.setting.dstype,
                    t.data.getDir().getAbsolutePath().substring(path_prefix.length() + 1),
                    ObjectGetter.map(diffmethods, new Function<String, String>() {
                        public String apply(String _d) {
                            if (!t.data.method2results.containsKey(_d)) {
                                // A method that is selected but missing from the setup's results
                                // is listed with -1.
                                return String.format("%s:-1", _d);
                            } else {
                                return String.format("%s:%d", _d,
                                        ObjectGetter.filteredSize(t.data.method2results.get(_d).values(), new Filterer<Tuple3<String, Double, Double>>() {
                                    public boolean filter(Tuple3<String, Double, Double> _t) {
                                        return _t.get1() <= 0.05 && Math.abs(_t.get2()) > MINFC;
                                    }
                                }));
                            }
                        }
                    }::apply
                    )
            );
            for (MultiDiffExpGene mdeg : t.data.getMultiDiffGenes().values()) {
                ConsGeneInfo cgi = g2info.get(mdeg.id);
                if (cgi == null) {
                    g2info.put(mdeg.id, cgi = new ConsGeneInfo(mdeg.id));
                }
                for (Map.Entry<String, UPair<Double>> e :
                        ObjectGetter.filter(mdeg.m2pval2fc.entrySet(), new Filterer<Map.Entry<String, UPair<Double>>>() {
                            public boolean filter(Map.Entry<String, UPair<Double>> _e) {
                                return diffmethods.contains(_e.getKey());
                            }
                        }
                        )) {
                    cgi.genedata.add(Tuple3.create(t.setting, e.getKey(), e.getValue()));
                }
            }
        }
        pw.printf("</ul>");
        System.out.printf("%s : %s got %d gene data\n", condpair, label, g2info.size());
        String prefix = String.format("consistency_%s_VS_%s_%s_", condpair.getFirst(), condpair.getSecond(), label);
        final int NALL = nall;
        PlotCreator pc = new PlotCreator();

        // Thresholds are linear fold changes converted to log2. For example, 2.0 becomes 1.0, so a
        // record is significant when p <= 0.05 and |log2FC| > 1.0.
        for (Double d : ObjectGetter.toVector(1.3, 1.5, 1.7, 2.0)) {
            final double fc = d;
            final double logfc = NumUtils.logN(fc, 2);
            // Pairs each gene with its number of significant records at this threshold; genes with
            // none are dropped.
            Vector<Pair<ConsGeneInfo, Integer>> g2numsig = ObjectGetter.map_and_filter(g2info.values(),
                    new Function<ConsGeneInfo, Pair<ConsGeneInfo, Integer>>() {
                        public Pair<ConsGeneInfo, Integer> apply(ConsGeneInfo _g) {
                            return Pair.create(_g, ObjectGetter.filteredSize(_g.genedata, new Filterer<Tuple3<ReadCountSetting, String, UPair<Double>>>() {
                                public boolean filter(Tuple3<ReadCountSetting, String, UPair<Double>> _t) {
                                    return _t.get2().getFirst() <= 0.05 && Math.abs(_t.get2().getSecond()) > logfc;
                                }
                            }
                            )
                            );
                        }
                    }::apply,
                    new Filterer<Pair<ConsGeneInfo, Integer>>() {
                        public boolean filter(Pair<ConsGeneInfo, Integer> _p) {
                            return _p.getSecond() != 0;
                        }
                    }
            );
            System.out.printf("\tFC: %2.3f sig distrib: %s\n", fc, NumUtils.getNumInfo(g2numsig, new Function<Pair<ConsGeneInfo, Integer>, Integer>() {
                public Integer apply(Pair<ConsGeneInfo, Integer> _p) {
                    return _p.getSecond();
                }
            }
            ));
            pw.printf("<h3>Significance treshold FDR <= 0.05, FC >= %2.2f</h3>\n", fc);
            // Genes significant in every record, that is, in all NALL setup-method results.
            Vector<ConsGeneInfo> allsig = ObjectGetter.filter_and_map(g2numsig,
                    new Filterer<Pair<ConsGeneInfo, Integer>>() {
                        public boolean filter(Pair<ConsGeneInfo, Integer> _p) {
                            return _p.getSecond() == NALL;
                        }
                    },
                    new Function<Pair<ConsGeneInfo, Integer>, ConsGeneInfo>() {
                        public ConsGeneInfo apply(Pair<ConsGeneInfo, Integer> _p) {
                            return _p.getFirst();
                        }
                    }::apply
            );
            File plot_prefix = new File(od, prefix + "_fc_" + fc);
            File cons_distrib = new File(plot_prefix.getAbsolutePath() + ".png");
            // A plot is redrawn when force is set or when its png or ps file is missing.
            pc.writeInMultipleFormats(plot_prefix);
            File ps = new File(plot_prefix.getAbsolutePath() + ".ps");
            if (force || !cons_distrib.exists() || !ps.exists()) {
                pc.cumhist("", ObjectGetter.map(g2numsig, new Function<Pair<ConsGeneInfo, Integer>, Integer>() {
                    public Integer apply(Pair<ConsGeneInfo, Integer> _p) {
                        return _p.getSecond();
                    }
                }::apply
                ), g2numsig.size(), true, false);
                pc.setLabels("count setups", "num genes significant in >= x setups", null);
                pc.writeImage(cons_distrib);
            }
            pw.printf("<img src='%s'><br>%s\n", cons_distrib.getName(), pc.getMultiLink(od));
            // Per gene, takes the quantiles of its log2FCs over all records, then orders genes by
            // quantile entry 2.
            Vector<Vector<Double>> quants = NumUtils.sort(ObjectGetter.map(allsig, new Function<ConsGeneInfo, Vector<Double>>() {
                public Vector<Double> apply(ConsGeneInfo _g) {
                    return NumUtils.getNumInfo(_g.genedata, new Function<Tuple3<ReadCountSetting, String, UPair<Double>>, Double>() {
                        public Double apply(Tuple3<ReadCountSetting, String, UPair<Double>> _t) {
                            return _t.get2().getSecond();
                        }
                    }
                    ).quantiles;
                }
            }::apply
            ), new Function<Vector<Double>, Double>() {

                public Double apply(Vector<Double> _v) {
                    return _v.get(2);
                }
            }, false);
            File fcons_distrib = new File(od, prefix + "_fc_" + fc + "_fcons_allsig.png");

            plot_prefix = new File(od, prefix + "_fc_" + fc + "_fcons_allsig");
            pc.writeInMultipleFormats(plot_prefix);
            ps = new File(plot_prefix.getAbsolutePath() + ".ps");
            if (force || !fcons_distrib.exists() || !ps.exists()) {
                // Five quantile levels are drawn, one line each, over the gene rank.
                Vector<String> labels = ObjectGetter.toVector("min", "q25", "median", "q75", "max");
                Vector<Integer> index = IteratorUtils.rangev(quants.size());
                for (int i = 0; i < labels.size(); i++) {
                    final int IDX = i;
                    pc.line(labels.get(i), index, new Function<Integer, Integer>() {
                        public Integer apply(Integer _i) {
                            return _i;
                        }
                    }::apply, new Function<Integer, Double>() {
                        public Double apply(Integer _i) {
                            return quants.get(_i).get(IDX);
                        }

                    }::apply);
                }
                pc.setLabels("all signif. genes", "log2(FC)", "bottomright");
                pc.setTitle("%d genes significant in all setups", allsig.size());
                pc.writeImage(fcons_distrib);
            }

            pw.printf("<img src='%s'><br>%s\n", fcons_distrib.getName(), pc.getMultiLink(od));
        }
        pc.destroy();
    }

    /**
     * Writes index.html in od, linking the combined table, per-pair consistency pages,
     * double-difference pages and signature heatmaps. It either recomputes combined_full.tsv or
     * reloads its key columns into g2cp2consvals, so later pages can read consensus values.
     */
    public void writeOverview(File od, boolean force) {
        this.od = od;
        PrintWriter pw = FileUtils.getWriter(od, "index.html");
        File difforg_table = new File(od, "difforg.tsv");
        // Writes one row per replicate. Per mapper, count type and downsampling mode there are two
        // columns: total count in millions and the percent from ids outside SAME_ORG_PREFIX. For
        // example, 2,500,000 total with 50,000 foreign gives 2.50 and 2.00.
        if (rawdata.size() > 0 && force || !difforg_table.exists()) {
            Vector<Tuple3<String, CountType, DSTYPE>> modes = new Vector<Tuple3<String, CountType, DSTYPE>>();
            for (String mapper : mappers) {
                for (CountType ct : CountType.values()) {
                    for (DSTYPE ds : DSTYPE.values()) {
                        modes.add(Tuple3.create(mapper, ct, ds));
                    }
                }
            }
            PrintWriter dpw = FileUtils.getWriter(difforg_table);
            dpw.printf("condition\tsample\t%s\n",
                    StringUtils.joinObjects("\t", modes, new Function <Tuple3<String, CountType, DSTYPE>, String>() {
                        public String apply(Tuple3<String, CountType, DSTYPE> _m) {
                            return String.format("%s.%s.%s.mapped2genes.MIO\t%s.%s.%s.foreign_percent",
                                    _m.get0(), _m.get1(), _m.get2(), _m.get0(), _m.get1(), _m.get2());
                        }
                    }::apply)
            );
            for (ExperimentalInfo ei : ObjectGetter.toSet(rawdata.values())) {
                Vector<String> allids = ObjectGetter.toVector(ei.id2count.keySet());
                Vector<String> difforg = ObjectGetter.filter(allids, new Filterer<String>() {
                    public boolean filter(String _id) {
                        return !_id.startsWith(SAME_ORG_PREFIX);
                    }
                      }
                );
                for (Map.Entry<String, Vector<String>> e : ei.cond2repl.entrySet()) {
                    for (String rep : e.getValue()) {
                        dpw.printf("%s\t%s", e.getKey(), rep);
                        for (Tuple3<String, CountType, DSTYPE> t : modes) {
                            HashMap<String, Double> gdata = ObjectGetter.buildMap(allids, new Function<String, Double>() {
                            public Double apply(String _g) {
                                return ei.getGeneInfo(_g).getSampleCount(rep).getCount(t.get0(), t.get1(), t.get2());
                            }
                            }::apply
                            );
                            double total = NumUtils.sum(gdata.values());
                            // A mode with no counts writes 0.0 for both columns, avoiding a
                            // division by zero.
                            if (total == 0) {
                                dpw.printf("\t0.0\t0.0");
                                continue;
                            }
                            double diff = difforg.size() == 0 ? 0 : NumUtils.sum(difforg, new Function<String, Double>() {
                                public Double apply(String _g) {
                                    return gdata.get(_g);
                                }
                                });
                            dpw.printf("\t%.2f\t%2.2f", (total / 1E6), 100. * diff / total);
                        }
                        dpw.println();
                    }
                }
            }
            dpw.close();
        }
        File fulldata = new File(od, "combined_full.tsv");
        // The table is recomputed with force or when it is missing; otherwise worst FDR and log2FC
        // are reloaded from it.
        if (force || !fulldata.exists()) {
            createConsistencyFullDataTable(fulldata);
        } else {
            System.out.printf("will read consitent table\n");
            DataTable dt = DataTable.readFile(fulldata, "\t");
            Vector<String> cpfields_prefixes = ObjectGetter.map(condpairs, new Function<UPair<String>, String>() {
                public String apply(UPair<String> cp1) {
                    return String.format("%s_vs_%s",
                            cp1.getFirst(), cp1.getSecond());
                }
            }::apply);
            Vector<String> fdrs = ObjectGetter.map(cpfields_prefixes, new Function<String, String>() {
                public String apply(String _p) {
                    return _p + ".worst_fdr";
                }
            }::apply
            );
            Vector<String> fcs = ObjectGetter.map(cpfields_prefixes, new Function<String, String>() {
                public String apply(String _p) {
                    return _p + ".log2fc";
                }
            }::apply
            );
            // Reload fills only maxp and consfc for each plain pair field. The column names must
            // match toCPField plus ".worst_fdr" and ".log2fc", or getDouble fails.
            for (int i = 0; i < dt.getSize(); i++) {
                ObjectGetter og = dt.getDataAt(i);
                String g = og.getString("id");
                for (int ci = 0; ci < condpairs.size(); ci++) {
                    ConsGVal cg = new ConsGVal();
                    cg.gene = g;
                    cg.maxp = og.getDouble(fdrs.get(ci));
                    cg.consfc = og.getDouble(fcs.get(ci));
                    MapBuilder.updateM(g2cp2consvals, g, toCPField(condpairs.get(ci)), cg);

                }
            }

        }
        pw.printf("<h2>combined convervativly consistent table</h2>\n<br><a href='%s'>tsv</a><br>\n",
                fulldata.getName());
        pw.printf("<h2>condition pairs</h2><ul>\n");
        for (UPair<String> cp : condpairs) {
            File cphtml = new File(od, String.format("%s_%s_cons.html", cp.getFirst(), cp.getSecond()));
            // Existing pair pages are kept unless force is set, but each is still linked.
            if (force || !cphtml.exists()) {
                PrintWriter cpw = FileUtils.getWriter(cphtml);
                writeCondPairOverview(cpw, cp, force);
                cpw.close();
            }
            pw.printf("<li><a href='%s'>%s VS %s</a></li>\n",
                    cphtml.getName(), cp.getFirst(), cp.getSecond());
            pw.flush();
        }
        pw.printf("</ul>");
        if (doublediffs.size() > 0) {
            pw.printf("<h2> DOUBLE condition checks </h2>\n");
            pw.printf("<ul>\n");
            // Double-difference pages are written on every call, whatever force is set to.
            for (UPair<UPair<String>> cp2cp : doublediffs) {
                String pref = dbld2pref(cp2cp);
                File cphtml = new File(od, String.format("%s_dcons.html", pref));
                PrintWriter cpw = FileUtils.getWriter(cphtml);
                writeDoubleDiffOverview(cpw, cp2cp, force);
                cpw.close();
                pw.printf("<li><a href='%s'>[%s VS %s] vs [%s vs %s]</a></li>\n",
                        cphtml.getName(),
                        cp2cp.getFirst().getFirst(),
                        cp2cp.getFirst().getSecond(),
                        cp2cp.getSecond().getFirst(),
                        cp2cp.getSecond().getSecond());
                pw.flush();
            }
            pw.printf("</ul>\n");
        }
        if (signature_configs.size() > 0) {
            pw.printf("<h2> derived SIGNATURE-s</h2>\n");
            for (Pair<String, Vector<UPair<String>>> sig2cp : signature_configs) {
                // Each signature is derived three times, using the top 5, 10 and 20 genes per
                // setup, each in its own output directory.
                for (int ngenes : ObjectGetter.toVector(5, 10, 20)) {
                    pw.printf("<h3> %s using %d most signif genes per condition pair </h3>\n",
                            sig2cp.getFirst(), ngenes);
                    pw.printf("<ul>");
                    File sod = new File(od, "signature_" + sig2cp.getFirst() + "_" + ngenes);
                    sod.mkdirs();
                    HashSet<String> signature = deriveSignature(ngenes, sig2cp.getSecond());
                    SampleClusterHeatmap sco = new SampleClusterHeatmap(summarinfos, sod);
                    File fhm = sco.writeHeatMap(sod, signature);
                    pw.printf("<li><a href='%s/%s'> sample heatmap </a></li>\n", sod.getName(), fhm.getName());
                    fhm = sco.writeGeneHeatMap(sod, signature);
                    pw.printf("<li><a href='%s/%s'> sample 2 gene heatmap </a></li>\n", sod.getName(), fhm.getName());
                    pw.printf("</ul>\n");
                    pw.flush();
                }
            }
        }
        pw.close();
    }

    /**
     * For each selected pair and setup, ranks every method's hits with p < 0.05 by (-log10 p,
     * |log2FC|) and walks the ranks of all methods together. It stops once at least ngenes genes
     * have been seen by all methods, or when the shortest hit list ends, and adds those genes to
     * the signature.
     */
    public HashSet<String> deriveSignature(int ngenes, Collection<UPair<String>> on_condpairs) {
        HashMap<UPair<String>, Vector<Tuple3<ReadCountSetting, DiffDiffCheck, HashSet<String>>>> touse = getCp2DiffDataToUse();
        HashSet<String> sign = new HashSet<String>();
        // A null pair list means all pairs that have usable setups.
        on_condpairs = on_condpairs != null ? on_condpairs : touse.keySet();
        final HashMap<String, Vector<String>> g2labels = new HashMap<String, Vector<String>>();
        for (UPair<String> cp : on_condpairs) {
            // Each requested pair must have a key in touse; a pair without usable setups makes
            // this lookup return null.
            for (Tuple3<ReadCountSetting, DiffDiffCheck, HashSet<String>> s : touse.get(cp)) {
                DiffDiffCheck ddc = s.get1();
                Collection<String> methods = s.get2();
                Vector<Pair<String, Vector<Tuple3<String, Double, Double>>>> m2hits = new Vector<Pair<String, Vector<Tuple3<String, Double, Double>>>>();
                for (String m : methods) {
                    m2hits.add(Pair.create(m,
                            ObjectGetter.toSortedVector(ObjectGetter.filter(ddc.method2results.get(m).values(),
                            new Filterer<Tuple3<String, Double, Double>>() {
                                public boolean filter(Tuple3<String, Double, Double> _t) {
                                    return _t.get1() < .05;
                                }
                            }),
                            new Function<Tuple3<String, Double, Double>, UPair<Double>>() {
                                // p is capped below at 1e-20 before the log, so p = 1e-30 scores
                                // 20, the same as p = 1e-20.
                                public UPair<Double> apply(Tuple3<String, Double, Double> _t) {
                                    return UPair.createU(
                                            -NumUtils.logN(Math.max(Math.pow(10, -20), _t.get1()), 10),
                                            Math.abs(_t.get2())
                                    );
                                }
                            }::apply,
                            false
                    )
                    ));
                }
                HashMap<String, Vector<String>> g2mv;
                // Rank walking stops at the shortest method list, since rank i must exist in every
                // list.
                int maxsize = NumUtils.min(m2hits,
                        new Function<Pair<String, Vector<Tuple3<String, Double, Double>>>, Integer>() {
                            public Integer apply(Pair<String, Vector<Tuple3<String, Double, Double>>> _p) {
                                return _p.getSecond().size();
                            }
                        }
                );
                final int num_meth = methods.size();
                g2mv = new HashMap<String, Vector<String>>();
                for (int i = 0; i < maxsize; i++) {
                    for (int mi = 0; mi < m2hits.size(); mi++) {
                        MapBuilder.updateV(g2mv,
                                m2hits.get(mi).getSecond().get(i).get0(),
                                m2hits.get(mi).getFirst());
                    }
                    // After each rank, checks how many genes have been hit by every method; ngenes
                    // of them end the walk early.
                    if (ObjectGetter.filteredSize(g2mv.values(),
                            new Filterer<Vector<String>>() {
                                public boolean filter(Vector<String> _v) {
                                    return _v.size() == num_meth;
                                }
                            }) >= ngenes) {
                        break;
                    }
                }
                ObjectGetter.filter_and_apply(g2mv.keySet(), new Filterer<String>() {

                    public boolean filter(String _g) {
                        return g2mv.get(_g).size() == num_meth;
                    }

                },
                        _g -> {
                            sign.add(_g);
                            ObjectGetter.apply(g2mv.get(_g),
                                    _m -> MapBuilder.updateV(g2labels, _g, ddc.label + ":" + _m)
                            );
                        }
                );
            }
        }
        return sign;
    }

    /**
     * Builds the combiner from parsed setups. Condition pairs and mappers are the distinct values
     * over all setups, and gene annotation is read only when a file is given.
     */
    public CombineDiffExpResults(Vector<CondPairDiffExp> diffexps, File ginfos_f) {
        this.diffexps = diffexps;
        this.condpairs = ObjectGetter.toVector(ObjectGetter.mapToSet(diffexps, new Function<CondPairDiffExp, UPair<String>>() {
            public UPair<String> apply(CondPairDiffExp _d) {
                return _d.condpair;
            }
        }::apply));
        this.mappers = ObjectGetter.toVector(ObjectGetter.mapToSet(diffexps, new Function<CondPairDiffExp, String>() {
            public String apply(CondPairDiffExp _d) {
                return _d.setting.mapper;
            }
        }::apply));
        if (ginfos_f != null) {
            this.ginfos = GeneInfo.readGeneInfos(ginfos_f);
        }

    }

    /**
     * Parses every path in the file list into a setup relative to basedir. The settings file is
     * read only when it is given and exists.
     */
    public static CombineDiffExpResults readCombinedResults(
            File filelist,
            File basedir,
            File gene_info,
            File cp2settings,
            boolean verbose
    ) {
        Logger log = LogConfig.getLogger();
        Vector<CondPairDiffExp> diffdirs = ObjectGetter.map(FileUtils.readPaths(filelist),
                new Function<File, CondPairDiffExp>() {

                    public CondPairDiffExp apply(File _f) {
                        return CondPairDiffExp.parseFromPath(_f, basedir, verbose);
                    }

                }::apply
        );
        log.info("got %d diffdirs", diffdirs.size());
        CombineDiffExpResults cder = new CombineDiffExpResults(diffdirs, gene_info);
        if (cp2settings != null && cp2settings.exists()) {
            cder.condpair2settings = CondPairConsistenceSettings.read(cp2settings);
        }
        return cder;
    }

    /**
     * Command-line entry: loads the results, then runs the mapper consistency check when the
     * checkcons switch is set, and writes the full table when consout is given.
     */
    public static void main(String[] args) {
        CombineDiffOptionParser cdparser = new CombineDiffOptionParser();
        SimpleOptionParser cmd = cdparser.getCmdParser();
        cmd.addSimpleOptions(new String[]{"od", "checkcons", "consout"});
        cmd.setDir("od");
        cmd.setOptional("consout");
        cmd.setSwitches("checkcons");
        if (!OptionParser.parseParams(args, true, false, true, true, new OptionParser[]{cmd})) {
            return;
        }
        LogConfig.configureLog(null);
        Logger log = LogConfig.getLogger();
        File od = cmd.getFile("od");
        CombineDiffExpResults cder = cdparser.getCombinedResults();
        if (cmd.isSet("checkcons")) {
            cder.checkMapperConsistency(od);
        }
        File consout = cmd.getOptionalFile("consout");
        if (consout != null) {
            cder.createConsistencyFullDataTable(consout);
        }
    }

    /**
     * Older entry point. With an existing cp2settings file, it loads raw counts, regions, double
     * pairs, summaries and signature configs, then writes the full overview; otherwise it only
     * runs checkMapperConsistency.
     */
    public static void main_old(String[] args) {
        Locale.setDefault(Locale.UK);
        SimpleOptionParser cmd = new SimpleOptionParser("filelist", "basedir", "condpairs", "force", "ginfo", "od", "mappers", "dcondpairs", "gtf", "cp2settings", "ds_overview",
                "signatureconfig", "mapoverview", "usesubdir", "regions");
        cmd.setFile("condpairs", "ginfo", "mappers", "dcondpairs", "cp2settings", "ds_overview", "signatureconfig", "mapoverview", "regions");
        cmd.setOptional("dcondpairs", "cp2settings", "signatureconfig", "mapoverview", "usesubdir", "gtf", "ginfo", "regions");
        cmd.setDir("indir", "od");
        cmd.setSwitches("force");

        if (!OptionParser.parseParams(args, true, false, true, true, new OptionParser[]{cmd})) {
            return;
        }
        File basedir = cmd.getFile("basedir");
        Vector<CondPairDiffExp> diffdirs = ObjectGetter.map(FileUtils.readPaths(cmd.getFile("filelist")),
                new Function<File, CondPairDiffExp>() {
                    public CondPairDiffExp apply(File _f) {
                        return CondPairDiffExp.parseFromPath(_f, basedir);
                    }
                }::apply
        );
        File ginfo_f = cmd.getOptionalFile("ginfo");
        HashMap<String, GeneInfo> ginfos = ginfo_f == null ? null : GeneInfo.readGeneInfos(ginfo_f);
        boolean force = cmd.isSet("force");
        CombineDiffExpResults ddo = new CombineDiffExpResults(cmd.getFile("indir"),
                cmd.getFile("condpairs"), ObjectGetter.toVector(FileUtils.readSet(cmd.getFile("mappers"))), ginfos);
        ddo.diffexps = diffdirs;
        ddo.USE_SUB_DIR = cmd.getOptionalValue("usesubdir", null);
        File cp2s = cmd.getOptionalFile("cp2settings");
        File od = cmd.getFile("od");
        if (cp2s != null && cp2s.exists()) {
            ddo.condpair2settings = CondPairConsistenceSettings.read(cp2s);
            Logger log = LogConfig.getLogger();
            log.info("indir: %s\n", ddo.ind.getAbsolutePath());
            File ds_ov = cmd.getOptionalFile("ds_overview");
            if (ds_ov != null) {
                // Each row names a downsampling dir, a condition map and a condition-pair file;
                // the loaded info is registered under each of its conditions.
                ObjectGetter.apply(FileUtils.getHrIterator(ds_ov, FileUtils.getHeaderedReader("\t").add("dsdir", "condpairs", "condmap")),
                        _hr -> {
                            ExperimentalInfo ei = new ExperimentalInfo(
                                    _hr.getFile("dsdir"), _hr.getFile("condmap"), _hr.getFile("condpairs"));
                            ei.readDS();
                            ObjectGetter.apply(ei.cond2repl.keySet(),
                                    _c -> {
                                        ddo.rawdata.put(_c, ei);
                                    }
                            );
                        }
                );
            }
            // Regions from gtf and from the regions file are merged; for an id present in both,
            // the later putAll keeps the regions-file entry.
            IsoformRegionGetter gtf = null;
            HashMap<String, MultiIsoformRegion> genomic_ginfos = new HashMap<String, MultiIsoformRegion>();
            if (cmd.isOptionSet("gtf")) {
                gtf = new GFFBasedIsoformRegionGetter(cmd.getFile("gtf"), null, null);
                genomic_ginfos.putAll(ObjectGetter.buildReverseMap(gtf.getRegions(),
                        new Function<MultiIsoformRegion, String>() {
                            public String apply(MultiIsoformRegion _g) {
                                return _g.id;
                            }
                        }::apply
                ));
            }
            if (cmd.isOptionSet("regions")) {
                gtf = new FileBasedIsoformRegionGetter(cmd.getFile("regions"), null, null);
                genomic_ginfos.putAll(ObjectGetter.buildReverseMap(gtf.getRegions(),
                        new Function<MultiIsoformRegion, String>() {
                            public String apply(MultiIsoformRegion _g) {
                                return _g.id;
                            }
                        }::apply
                ));
            }
            ddo.gginfos = genomic_ginfos;
            File dcpairs = cmd.getOptionalFile("dcondpairs");
            if (dcpairs != null) {
                // Each line gives four fields: the two conditions of the first pair, then the two
                // of the second.
                ddo.doublediffs = ObjectGetter.map(FileUtils.getFieldSetIterator(dcpairs, "\t"),
                        new Function<String[], UPair<UPair<String>>>() {
                            public UPair<UPair<String>> apply(String[] sp) {
                                return UPair.createU(UPair.createU(sp[0], sp[1]), UPair.createU(sp[2], sp[3]));
                            }
                        }::apply);
            }
            File mapoverview = cmd.getOptionalFile("mapoverview");
            if (mapoverview != null) {
                ddo.summarinfos = SummaryReader.readSummaryInfos(null, mapoverview);
            }
            File signconfig = cmd.getOptionalFile("signatureconfig");
            if (signconfig != null) {
                // Each line gives a signature name and a path to a condition-pair file in
                // readCondPairs format.
                ObjectGetter.apply(FileUtils.getFieldSets(signconfig, "\t"),
                        _sp -> ddo.signature_configs.add(Pair.create(_sp[0], readCondPairs(new File(_sp[1]))))
                );
            }
            ddo.writeOverview(od, force);
            return;
        }
        ddo.checkMapperConsistency(od);
    }

    /**
     * Shared option set for loading combined results: filelist and basedir are required, ginfo and
     * cp2settings are optional, and verbose is a switch.
     */
    public static class CombineDiffOptionParser {

        SimpleOptionParser cmd = new SimpleOptionParser("filelist", "basedir", "ginfo", "cp2settings", "verbose");

        public CombineDiffOptionParser() {
            cmd.setDir("basedir");
            cmd.setFile("filelist", "ginfo", "cp2settings");
            cmd.setOptional("ginfo", "cp2settings");
            cmd.setSwitches("verbose");
        }

        public SimpleOptionParser getCmdParser() {
            return cmd;
        }

        public CombineDiffExpResults getCombinedResults() {
            return CombineDiffExpResults.readCombinedResults(cmd.getFile("filelist"),
                    cmd.getFile("basedir"),
                    cmd.getOptionalFile("ginfo"),
                    cmd.getOptionalFile("cp2settings"),
                    cmd.isSet("verbose")
            );
        }

    }

    /**
     * Consensus summary of one gene in one field. Fields not filled keep p = 1.0 and fold change
     * 0.0, which are also the defaults shown for genes missing a field.
     */
    static class ConsGVal {

        String gene;
        double minfc = 0.0;
        double maxfc = 0.0;
        double consfc = 0.0;
        double minp = 1.0;
        double maxp = 1.0;

        /**
         * Returns (worst p, consensus log2FC).
         */
        public UPair<Double> getConsPvalLogFC() {
            return UPair.createU(maxp, consfc);
        }

    }

    /**
     * Accumulates one gene's (setting, method, (p, log2FC)) records across setups.
     */
    public static class ConsGeneInfo {

        String gene;

        public ConsGeneInfo(String id) {
            gene = id;
        }

        public Vector<Tuple3<ReadCountSetting, String, UPair<Double>>> genedata =
                new Vector<Tuple3<ReadCountSetting, String, UPair<Double>>>();

        /**
         * Reduces the records to min/max p and fold change. With no records, the result depends on
         * what NumUtils.min/max return for an empty vector.
         */
        public ConsGVal toConsGVal() {
            ConsGeneInfo cgi = this;
            ConsGVal cg = new ConsGVal();
            cg.minfc = NumUtils.min(cgi.genedata, new Function<Tuple3<ReadCountSetting, String, UPair<Double>>, Double>() {
                public Double apply(Tuple3<ReadCountSetting, String, UPair<Double>> _t) {
                    return _t.get2().getSecond();
                }
            }
            );
            cg.maxfc = NumUtils.max(cgi.genedata, new Function<Tuple3<ReadCountSetting, String, UPair<Double>>, Double>() {
                public Double apply(Tuple3<ReadCountSetting, String, UPair<Double>> _t) {
                    return _t.get2().getSecond();
                }
            }
            );
            cg.maxp = NumUtils.max(cgi.genedata, new Function<Tuple3<ReadCountSetting, String, UPair<Double>>, Double>() {
                public Double apply(Tuple3<ReadCountSetting, String, UPair<Double>> _t) {
                    return _t.get2().getFirst();
                }
            }
            );
            cg.minp = NumUtils.min(cgi.genedata, new Function<Tuple3<ReadCountSetting, String, UPair<Double>>, Double>() {
                public Double apply(Tuple3<ReadCountSetting, String, UPair<Double>> _t) {
                    return _t.get2().getFirst();
                }
            }
            );
            // Consensus fold change: 0.0 if the extremes differ in sign, otherwise the extreme
            // closest to zero. For example, (-0.2, 1.5) gives 0.0, (0.6, 1.4) gives 0.6, (-2.0,
            // -0.7) gives -0.7, and (0.0, 1.2) gives 0.0.
            cg.consfc = (cg.minfc * cg.maxfc) < 0 ? 0.0 : (cg.minfc >= 0 ? cg.minfc : cg.maxfc);
            cg.gene = gene;
            return cg;
        }
    }

    /**
     * One gene of a double-difference table: consensus (FDR, log2FC) in both pairs and the chosen
     * fold-change difference.
     */
    static class DDGenes {

        String id;
        GeneInfo info;
        UPair<Double> cp1;
        UPair<Double> cp2;
        double fc;

        /**
         * Columns are id, symbol (the id when there is no annotation), description, the FDR and
         * log2FC of each pair named by the given field names, and diff.fc.
         */
        static DataTable toTable(Vector<DDGenes> genes, String cp1, String cp2) {
            return DataTable.buildTable(genes, DataTable.buildHeader("id", new Function<DDGenes, String>() {
                public String apply(DDGenes dg) {
                    return dg.id;
                }
            }
            ).add("symbol", new Function<DDGenes, String>() {
                public String apply(DDGenes dg) {
                    return dg.info == null ? dg.id : dg.info.getSymbol();
                }
            }
            ).add("description", new Function<DDGenes, String>() {
                public String apply(DDGenes dg) {
                    return dg.info == null ? "" : dg.info.description;
                }
            }
            ).add(cp1 + ".fdr", new Function<DDGenes, Double>() {
                public Double apply(DDGenes dg) {
                    return dg.cp1.getFirst();
                }
            }
            ).add(cp1 + ".log2FC", new Function<DDGenes, Double>() {
                public Double apply(DDGenes dg) {
                    return dg.cp1.getSecond();
                }
            }
            ).add(cp2 + ".fdr", new Function<DDGenes, Double>() {
                public Double apply(DDGenes dg) {
                    return dg.cp2.getFirst();
                }
            }
            ).add(cp2 + ".log2FC", new Function<DDGenes, Double>() {
                public Double apply(DDGenes dg) {
                    return dg.cp2.getSecond();
                }
            }
            ).add("diff.fc", new Function<DDGenes, Double>() {
                public Double apply(DDGenes dg) {
                    return dg.fc;
                }
            }
            )
            );
        }
    }

    /**
     * One setup's results for a condition pair. doflip marks setups stored in reverse order, and
     * data holds that setup's per-method results.
     */
    public static class DiffReadCountInfo {

        public ReadCountSetting setting;
        public File diffdir;
        public boolean doflip;
        public DiffDiffCheck data;

        /**
         * Requires data to be set; it lists the setting and the methods still present after
         * pruning.
         */
        public String toString() {
            return (setting + " " + data.method2results.keySet());
        }
    }
}
