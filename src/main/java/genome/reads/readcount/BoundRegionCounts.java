/*
 * Counts reads per sample against isoform regions: main builds one annotation getter, reads the
 * sample list, and runs extract for every sample across a thread pool. Each extract call wraps the
 * sample in a BRSampleExtractor whose CountExtractor scans the sample's BAM file and passes every
 * region count to handleGeneCount. All extractors share the one annotation getter, and worker
 * threads append to the samples vector.
 */
package genome.reads.readcount;

import java.io.File;
import java.util.Vector;

import lmu.utils.DataTable;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;
import lmu.utils.ThreadUtils;

public class BoundRegionCounts {
    IsoformRegionGetter annot;

    public BoundRegionCounts(IsoformRegionGetter annot) {
        this.annot = annot;
    }

    class BRSampleExtractor {
        Sample s;
        CountExtractor ex;

        public BRSampleExtractor(Sample s) {
            this.s = s;
            ex = new CountExtractor(annot, 500, mrc -> handleGeneCount(mrc), null);
        }

        public void process() {
            // auto_detect runs over the same BAM file before the counting pass in process.
            CountExtractor.auto_detect(ex, s.getBAMFile());
            ex.process(s.getBAMFile());
        }

        void handleGeneCount(MultiIsoformRegionCount mrc) {
        }
    }

    /**
     * Vector's add is synchronized, so extract calls running on different worker threads can
     * append here together.
     */
    Vector<BRSampleExtractor> samples = new Vector<>();

    public void extract(Sample s) {
        BRSampleExtractor b = new BRSampleExtractor(s);
        samples.add(b);
        b.process();
    }

    /**
     * A single annotation file wins when given, even if a table is also given. Otherwise each row
     * of the tab-separated table (columns isgtf, src, version, path) becomes a GFF-based getter
     * when isgtf is true and a file-based one when it is false, and all of them are merged into
     * one multi-source getter.
     */
    static IsoformRegionGetter getAnnot(File annot, File annots) {
        if (annot != null) {
            return new FileBasedIsoformRegionGetter(annot, null, null);
        }
        DataTable dt = DataTable.readFile(annots, "\t");
        Vector<IsoformRegionGetter> v = new Vector<>();
        for (int i = 0; i < dt.getSize(); i++) {
            ObjectGetter og = dt.getDataAt(i);
            boolean gtf = og.getBoolean("isgtf");
            String src = og.getString("src");
            String version = og.getString("version");
            File path = og.getPath("path");
            v.add(gtf ? new GFFBasedIsoformRegionGetter(path, src, version) : new
                    FileBasedIsoformRegionGetter(path, src, version));
        }

        return new MultiSrcIsoformRegionGetter(v);
    }

    public static void main(String[] args) {
        SimpleOptionParser cmd = new SimpleOptionParser("annot", "annots", "boundregions", "gids", "samples",
                "nthreads", "BD");
        cmd.setFile("annot", "annots", "samples");
        cmd.setDir("BD");
        cmd.setRequiredSubParamSets(new String[] { "annot" }, new String[] { "annots" });
        cmd.setInt("nthreads", "10");
        cmd.setOptional(new String[] { "BD" });
        if (!OptionParser.parseParams(args, true, false, true, true, cmd))
            return;

        IsoformRegionGetter annot = getAnnot(cmd.getOptionalFile("annot"), cmd.getOptionalFile("annots"));
        Vector<Sample> samples = Sample.readSamples(cmd.getFile("samples"), cmd.getOptionalFile("BD"), annot);
        BoundRegionCounts brc = new BoundRegionCounts(annot);
        int nthreads = cmd.getInt("nthreads");
        ThreadUtils.runLambdas(samples, s -> brc.extract(s), nthreads, 500, true, 1, null);
    }
}
