/*
 * Compares two region annotations read from the files base and extend. For each region on one side
 * it collects the regions the other side returns for the same chromosome span and strand, and it
 * does this in both directions. For each direction it prints how many regions found no match,
 * exactly one, or several.
 */
package genome.reads.readcount;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import lmu.utils.MapBuilder;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;

public class CompareIntergenicAnnotations {

    static void check(IsoformRegionGetter irg1, IsoformRegionGetter irg2) {
        HashMap<MultiIsoformRegion, HashSet<MultiIsoformRegion>> b2e = new HashMap<>();
        HashMap<MultiIsoformRegion, HashSet<MultiIsoformRegion>> e2b = new HashMap<>();
        Vector<MultiIsoformRegion> bregs = ObjectGetter.toVector(irg1.getRegions());
        // A region with no same-strand hit never becomes a key, so the region count minus the map
        // size gives the number of regions without a partner.
        for (MultiIsoformRegion mir : bregs) {
            ObjectGetter.filter_and_apply(irg2.getRegions(mir.chr, mir.start, mir.end), m -> m.strand == mir.strand,
                    m -> MapBuilder.update(b2e, mir, m));
        }
        Vector<MultiIsoformRegion> eregs = ObjectGetter.toVector(irg2.getRegions());
        for (MultiIsoformRegion mir : eregs) {
            ObjectGetter.filter_and_apply(irg1.getRegions(mir.chr, mir.start, mir.end), m -> m.strand == mir.strand,
                    m -> MapBuilder.update(e2b, mir, m));
        }
        // A set of size 1 is a one-to-one match, and a larger set means one region corresponds to
        // several on the other side.
        System.out.printf("missing 1->2: %d 1==2: %d multi 1: %d\n", bregs.size() - b2e.size(),
                ObjectGetter.filteredSize(b2e.values(), a -> a.size() == 1),
                ObjectGetter.filteredSize(b2e.values(), a -> a.size() > 1));
        System.out.printf("missing 2->1: %d 1==2: %d multi 2: %d\n", eregs.size() - e2b.size(),
                ObjectGetter.filteredSize(e2b.values(), a -> a.size() == 1),
                ObjectGetter.filteredSize(e2b.values(), a -> a.size() > 1));
    }

    public static void main(String[] args) {
        SimpleOptionParser cmd = new SimpleOptionParser("base", "extend", "o");
        cmd.setFile("base", "extend");
        if (!OptionParser.parseParams(args, true, false, true, true, cmd))
            return;
        FileBasedIsoformRegionGetter b = new FileBasedIsoformRegionGetter(cmd.getFile("base"), null, null);
        FileBasedIsoformRegionGetter e = new FileBasedIsoformRegionGetter(cmd.getFile("extend"), null, null);
        check(b, e);

    }

}
