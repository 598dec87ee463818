/*
 * Models one differential-expression comparison between two conditions under a read-count setting,
 * and maps it to and from a directory path of segments mapper, cond1_VS_cond2, count type,
 * downsampling type and an optional sub_N. PARTS gives each segment a fixed index: getOutDir
 * renders the segments from the object, and parseFromPath parses a path back into a new object.
 * writeEBDiffExpFiles collects per-gene counts for both conditions' samples and drops genes with
 * no counts in either. When bestReps is set, it keeps only the chosen replicates of each
 * condition. It then writes the EB-format files into the directory from getOutDir and remembers
 * that directory in outdir.
 */
package genome.reads.readcount;

import genome.diffexp.DiffExpEval;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.IteratorUtils;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.StringUtils;
import lmu.utils.UPair;
import lmu.utils.tuple.Tuple3;

import ms.diffexp.ConditionNormalization;

public class CondPairDiffExp
{
    public UPair<String> condpair;
    public ReadCountSetting setting;
    /**
     * When non-null, the number of replicates to keep per condition; it also adds a sub_N segment
     * to the output path.
     */
    Integer bestReps = null;
    static final String SUB_PREFIX = "sub_";
    static final String VS = "_VS_";
    public UPair<Integer> num_reps = UPair.createU(0, 0);
    /**
     * Stays null unless writeEBDiffExpFiles runs with bestReps set; it then holds, per condition,
     * sorted indices into that condition's sample list.
     */
    UPair<Vector<Integer>> selected_replicates = null;
    /**
     * Set by parseFromPath to the parsed path and by writeEBDiffExpFiles to the directory written
     * into.
     */
    File outdir;

    /**
     * Each constant's idx is its segment position in the relative path, and the constants are
     * declared in idx order.
     */
    enum PARTS
    {
        P_MAPPER(0),
        P_CONDPAIR(1),
        P_COUNTTYPE(2),
        P_DSTYPE(3),
        P_BESTREPS(4);

        int idx;

        PARTS(int order)
        {
            idx = order;
        }
        
        String get(CondPairDiffExp cde)
        {
            switch(this)
            {
                case P_MAPPER:
                    return cde.setting.mapper;
                case P_CONDPAIR:
                    return getCondPairDirName(cde.condpair);
                case P_COUNTTYPE:
                    return ""+cde.setting.ctype;
                case P_DSTYPE:
                    return ""+cde.setting.dstype;
                case P_BESTREPS:
                    // Yields null when no replicate subset is used; getOutDir leaves this segment
                    // out in that case because its array is one slot short.
                    return cde.bestReps == null ? null:SUB_PREFIX+cde.bestReps;
                default:
                    throw new FRuntimeException("part type %s is not handled", this);
            }
        }

        String get(String[] split)
        {
            // A path shorter than this part's index cannot supply it, so this throws instead of
            // returning null.
            if(split.length <= idx)
                throw new FRuntimeException("cannot parse %s (idx: %d) from an array of length %d (%s)", this, idx, split.length, ObjectGetter.toVector(split));
            return split[idx];
        }

        //note: this is the reciprocal of get
        void set(CondPairDiffExp cde, String[] split)
        {
            switch(this)
            {
                case P_MAPPER:
                    cde.setting.setMapper(get(split));
                    return;
                case P_CONDPAIR:
                    cde.condpair = parseCondPairDirName(get(split));
                    return;
                case P_COUNTTYPE:
                    cde.setting.setCountType(DownSampleType.CountType.get(get(split)));
                    return;
                case P_DSTYPE:
                    cde.setting.setDSType(DownSampleType.DSTYPE.get(get(split)));
                    return;
                case P_BESTREPS:
                    // The sub_N segment is optional, so a path of only four segments leaves
                    // bestReps null.
                    if(idx >= split.length)
                    {
                        return;
                    }
                    // Strips the prefix and parses the rest, e.g. "sub_3" gives bestReps 3; a
                    // segment without a number after the prefix throws NumberFormatException.
                    cde.bestReps = Integer.parseInt(get(split).substring(SUB_PREFIX.length()));
                    return;
                default:
                    return;
            }
        }
    }

    public CondPairDiffExp(ReadCountSetting setting, UPair<String> condpair)
    {
        this(setting, condpair, null);
    }

    public CondPairDiffExp(ReadCountSetting setting, UPair<String> condpair, Integer useBestReps)
    {
        this.condpair = condpair;
        this.setting = setting;
        this.bestReps = useBestReps;
    }

    public static CondPairDiffExp parseFromPath(File path, File basedir)
    {
        return parseFromPath(path, basedir, false);
    }

    public static CondPairDiffExp parseFromPath(File path, File basedir, boolean verbose)
    {
        // Mapper, count type and downsampling type start as null in the setting and the counter as
        // OWN; condpair stays null unless the path has at least two segments.
        CondPairDiffExp rv = new CondPairDiffExp(new ReadCountSetting(null, DownSampleType.COUNTER.OWN, null, null), null);
        String relpath = FileUtils.getRelativePath(basedir, path);
        if(verbose)
        {
            System.out.printf("relpath: %s %s -> %s\n", basedir.getAbsolutePath(), path.getAbsolutePath(), relpath);
        }
        // Splits the path relative to basedir, e.g. mapper/A_VS_B/counttype/dstype/sub_3 gives
        // five segments and bestReps 3.
        String[] sp = FileUtils.getRecordSplitter(File.separator).split(relpath);
        if(verbose)
        {
            System.out.printf("%s splitted to %s\n", relpath, StringUtils.toVector(sp));
        }
        // Only parts whose index exists in the split are set, so later fields keep their defaults;
        // segments beyond the fifth are ignored.
        ObjectGetter.filter_and_apply(PARTS.values(), part -> part.idx < sp.length,  part -> part.set(rv, sp));
        if(verbose)
        {
            System.out.printf("got: %s\n", rv);
        }
        // The full given path is kept as outdir, not one rebuilt by getOutDir.
        rv.outdir = path;
        return rv;
    }

    //returns UPair: [cond1, cond2]
    public static UPair<String> parseCondPairDirName(String dirname)
    {
        // String.split treats the separator as a regex and drops trailing empty fields, so "A_VS_"
        // yields one field and is rejected, and so is a condition name that itself contains _VS_.
        String[] sp = dirname.split(VS);
        if(sp.length != 2)
        {
            throw new FRuntimeException(" invalid diff exp dirname: %s expected 2 fields separated by %s got %d", dirname, VS, sp.length);
        }
        return UPair.createU(sp[0], sp[1]);
    }

    public static String getCondPairDirName(UPair<String> cp)
    {
        return cp.getFirst()+VS+cp.getSecond();
    }

    public File getOutDir(File od)
    {
        return getOutDir(od, null);
    }

    public File getOutDir(File od, Integer make_best_x)
    {
        // Four slots without a subset, five with one; the P_BESTREPS value comes from the bestReps
        // field, and make_best_x only decides whether that slot exists.
        String[] path = new String[make_best_x == null ? PARTS.P_BESTREPS.idx:PARTS.P_BESTREPS.idx+1];
        ObjectGetter.filter_and_apply(PARTS.values(), part -> part.idx < path.length, part -> path[part.idx]= part.get(this));
        
        File outdir = new File(od, StringUtils.join(File.separator, path));
        // Every call creates the directory chain on disk, even when only the path is wanted.
        outdir.mkdirs();   
        return outdir;
    }

    /**
     * Picks which replicate columns of one condition to keep (first is true for condition 1). It
     * uses the first gene's vector length as the replicate count, so it needs at least one gene.
     */
    Vector<Integer> getBestReplicates(DiffExpEval.InData id, boolean first, int min)
    {
        Vector<Vector<Double>> data = ObjectGetter.map(id.genes, t -> first? t.get1() : t.get2());
        // With no more replicates than requested, e.g. 3 replicates and min 3, all indices [0,1,2]
        // are kept without normalization.
        if(data.get(0).size() <= min)
        {
            return IteratorUtils.rangev(data.get(0).size());
        }
        ConditionNormalization cn = new ConditionNormalization(data, null);
        return ObjectGetter.toSortedVector(cn.getBestWithNReplicates(min).getReplicates(), true);
    }

    public File writeEBDiffExpFiles(File od, HashMap<String, Vector<String>> cond2repl,  Collection<GeneCountInfo> countinfos)
    {
        // Both conditions must be keys of cond2repl; the order of the sample lists fixes the
        // column order that the replicate indices refer to.
        Vector<String> c1samples = cond2repl.get(condpair.getFirst());
        Vector<String> c2samples = cond2repl.get(condpair.getSecond());
        if(c1samples.size() == 0 || c2samples.size() == 0)
        {
            throw new FRuntimeException("missing samples for some conditions %s got %d samples, %s %d", condpair.getFirst(), c1samples.size(), condpair.getSecond(), c2samples.size());
        }
        DiffExpEval.InData id = new DiffExpEval.InData(condpair.getFirst(), condpair.getSecond());
        id.setCondPair(condpair);
        for(GeneCountInfo gci : countinfos)
        {
            // One count per sample, taken with the setting's mapper, count type and downsampling
            // type.
            Vector<Double> gc1 = ObjectGetter.map(c1samples, s -> gci.getSampleCount(s).getCount(setting.mapper, setting.ctype, setting.dstype));
            Vector<Double> gc2 = ObjectGetter.map(c2samples, s -> gci.getSampleCount(s).getCount(setting.mapper, setting.ctype, setting.dstype));
            // genes without any counts in both conditions are skipped
            if(NumUtils.max(gc1).doubleValue() == 0.0 && NumUtils.max(gc2).doubleValue() == 0.0)
            {
                continue;
            }
            id.addData(gci.id, gc1, gc2);
        }
        if(id.genes.size() == 0)
        {
            // No gene had counts, so nothing is written and outdir stays unchanged.
            return null; //nothing found
        }
        if(bestReps != null)
        {
            // Replicates are chosen once per condition over all genes and then applied to every
            // gene, so each column refers to the same sample for every gene.
            selected_replicates = UPair.createU(getBestReplicates(id, true, bestReps), getBestReplicates(id, false,bestReps));
            DiffExpEval.InData idsub = new DiffExpEval.InData(condpair.getFirst(), condpair.getSecond());
            idsub.setCondPair(condpair);
            for(Tuple3<String, Vector<Double>, Vector<Double>> t : id.genes)
            {
                // E.g. selected indices [0,2] keep the first and third counts of that condition
                // for this gene.
                idsub.addData(t.get0(), ObjectGetter.map(selected_replicates.getFirst(), i -> t.get1().get(i)), ObjectGetter.map(selected_replicates.getSecond(), i -> t.get2().get(i)));
            }
            id = idsub;
        }
        // Passing bestReps makes the path include the sub_N segment whenever a subset was used.
        File outdir = getOutDir(od, bestReps);
        id.writeEBFormat(outdir);
        this.outdir = outdir;
        return outdir;
    }

    public File getOutDir()
    {
        return outdir;
    }
}
