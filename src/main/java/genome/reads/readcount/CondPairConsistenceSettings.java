/*
 * Holds, for one condition pair, the selected mappers, counters, count types, downsampling types
 * and differential methods, each read from a tab-separated row. read keys the rows by their
 * (cond1, cond2) pair. The getDiffMethods2Use overloads filter a DiffDiffCheck's method names by
 * these selections.
 */
package genome.reads.readcount;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;
import java.util.function.Function;

import lmu.utils.DataTable;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.UPair;
import lmu.utils.tuple.Tuple3;

public class CondPairConsistenceSettings {
    UPair<String> condpair;
    public HashSet<DownSampleType.COUNTER> counters = new HashSet<>();
    public HashSet<String> mapper;
    public HashSet<DownSampleType.CountType> countTypes;
    public HashSet<DownSampleType.DSTYPE> dstypes;
    public HashSet<String> diffmethods;

    CondPairConsistenceSettings(ObjectGetter og) {
        condpair = UPair.createU(og.getString("cond1"), og.getString("cond2"));
        mapper = og2Set(og, "mapper", s -> s);
        // The counter column is optional; without it only the OWN counter is selected.
        if (!og.gotHeader("counter"))
            counters.add(DownSampleType.COUNTER.OWN);
        else
            counters = og2Set(og, "counter", s -> DownSampleType.COUNTER.get(s));
        countTypes = og2Set(og, "counttype", s -> DownSampleType.CountType.get(s));
        dstypes = og2Set(og, "dstype", s -> DownSampleType.DSTYPE.get(s));
        diffmethods = og2Set(og, "diffmethods", s -> s);
    }

    @Override
    public String toString() {
        return String.format("counters: %s counttypes: %s dstypes: %s diffmethods: %s", counters, countTypes, dstypes,
                diffmethods);
    }

    /**
     * Splits the cell on commas without trimming and converts each part; "a,b" gives {a, b}, while
     * "a, b" keeps a leading space in " b".
     */
    static <A> HashSet<A> og2Set(ObjectGetter og, String n, Function<String, A> converter) {
        return ObjectGetter.mapToSet(og.getString(n).split(","), s -> converter.apply(s));
    }

    /**
     * A null file yields null rather than an empty map, so callers must check the result.
     */
    public static HashMap<UPair<String>, CondPairConsistenceSettings> read(File f) {

        // cond1 cond2 mapper counter counttype dstype diffmethods
        if (f == null)
            return null;
        DataTable dt = DataTable.readFile(f, "\t");
        return ObjectGetter.buildReverseMap(ObjectGetter.map(dt.data, og -> new CondPairConsistenceSettings(og)),
                cs -> cs.condpair);
    }

    /**
     * Returns an empty vector when the setting's mapper, count type or downsampling type is not
     * selected. Otherwise it returns the method names in ddc's results that also appear in
     * diffmethods.
     */
    public Vector<String> getDiffMethods2Use(ReadCountSetting rcs, DiffDiffCheck ddc) {
        if (!mapper.contains(rcs.mapper) || !countTypes.contains(rcs.ctype) || !dstypes.contains(rcs.dstype))
            return new Vector<>();

        return ObjectGetter.filter(ddc.method2results.keySet(), s -> diffmethods.contains(s));

    }

    /**
     * Same test, with the mapper and the (count type, downsampling type) pair packed in the tuple
     * and the DiffDiffCheck as its third element.
     */
    public Vector<String> getDiffMethods2Use(
            Tuple3<String, Pair<DownSampleType.CountType, DownSampleType.DSTYPE>, DiffDiffCheck> key) {
        if (!mapper.contains(key.get0()) || !countTypes.contains(key.get1().getFirst())
                || !dstypes.contains(key.get1().getSecond()))
            return new Vector<>();

        return ObjectGetter.filter(key.get2().method2results.keySet(), s -> diffmethods.contains(s));

    }

    /**
     * Same test, with each part passed separately.
     */
    public Vector<String> getDiffMethods2Use(String mapper, DownSampleType.CountType countType,
            DownSampleType.DSTYPE dsType, DiffDiffCheck data) {
        if (!this.mapper.contains(mapper) || !countTypes.contains(countType) || !dstypes.contains(dsType))
            return new Vector<>();

        return ObjectGetter.filter(data.method2results.keySet(), s -> diffmethods.contains(s));

    }

}
