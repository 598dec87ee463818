/*
 * Finds covered peaks in a chromosome window from cached read sources and groups peaks that reads
 * connect into clusters. detectPeaks takes, per position, the largest coverage over all sources
 * and zeroes weak positions. It then cuts the window into peaks separated by zero gaps and keeps
 * those reaching the threshold. Peaks are joined when a mate pair or split read has its two ends
 * in different peaks. getContainingRegionIdx maps a position to its peak, and main runs the
 * detection for a region or gene named on the command line and prints the clusters.
 */
package genome.reads;

import config.ConfigManager;

import genome.Gene;
import genome.Organism;
import genome.Transcript;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.CollectionIterator;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.SimpleOptionParser;
import lmu.utils.VectorUtils;
import lmu.utils.tuple.Tuple3;

public class CoveragePeakDetector {


    public interface CoGetter<A> {
        public int getX(A e);
    }

    public static <A> A getContainingRegion(Vector<A> sorted_regions, int pos, CoGetter<A> start_getter, CoGetter<A> end_getter) {
        Integer rv = getContainingRegionIdx(sorted_regions,pos,start_getter,end_getter);
        return  (rv == null) ? null : sorted_regions.get(rv);
    }

    /**
     * Expects regions sorted by start and non-overlapping with half-open [start, end) bounds: the
     * binary search locates pos among the starts, then the scan walks back until a region ends at
     * or before pos. A search index at or past the end is clamped to the last region, which is -1
     * for an empty vector, so null is returned.
     */
    public static <A> Integer getContainingRegionIdx(Vector<A> sorted_regions, final int pos, CoGetter<A> start_getter, CoGetter<A> end_getter) {
        int L = sorted_regions.size();
        // The comparator ignores its second argument and compares each region's start with pos
        // directly.
        Pair< Boolean, Integer> hit = VectorUtils.binarySearch(sorted_regions, pos, (a,b)-> start_getter.getX(a) - pos);
        int firstafter = (hit.getSecond() >= L) ? L - 1 : hit.getSecond();

        for (int i = firstafter; i >= 0; i--) {
            A a = sorted_regions.get(i);
            int start = start_getter.getX(a);
            int end = end_getter.getX(a);
            if (end <= pos) break;
            if (pos >= start && pos < end) return i;
        }
        return null;
    }

    public static Integer getContainingRegionIdx(Vector<Tuple3<Integer,Integer,Integer>> sorted_regions, int pos) {
        return getContainingRegionIdx(sorted_regions, pos, t -> t.get0(), t -> t.get1());
    }

    public static Vector<RegionVector> detectPeaks(
            int peak_treshold,
            int mincoverage,
            String chr,
            int start, int end,
            boolean skip_flanking, int linker_size,
            Collection<CachedReadInfoSource> srcs) {
        return detectPeaks(peak_treshold, mincoverage, chr,start,end,skip_flanking,linker_size,srcs.iterator());
    }

    public static Vector<RegionVector> detectPeaks(
            int peak_treshold,
            int mincoverage,
            String chr,
            int start, int end,
            boolean skip_flanking, int linker_size,
            CachedReadInfoSource... srcs) {
        return detectPeaks(peak_treshold, mincoverage,chr,start,end,skip_flanking,linker_size,new CollectionIterator<CachedReadInfoSource>(srcs));
    }


    public static Vector<RegionVector> detectPeaks(
            int peak_treshold,
            int mincoverage,
            String chr,
            int start, int end,
            boolean skip_flanking, int linker_size,
            Iterator<CachedReadInfoSource> srcs) {

        Logger log = LogConfig.getLogger();

        // The window is inclusive at both ends; all positions collected below are offsets from
        // start.
        int coverage[] = new int[end - start + 1];

        Vector<Tuple3<Integer,Integer,Integer>> rv = new Vector<>();

        HashSet<Pair<Integer,Integer>> mates = new HashSet<>();
        HashMap<Pair<Integer,Integer>,Integer> splits = new HashMap<>();

        while (srcs.hasNext()) {
            CachedReadInfoSource src = srcs.next();
            src.update(chr, start, end);
            Iterator<ReadInfo> rit = src.getCachedReads();
            while (rit.hasNext()) {
                ReadInfo ri = rit.next();
                // Split junctions and mate links are stored as start-relative pairs; a mate link
                // is kept only when the mate starts inside the window.
                if (ri.isSplitted()) {
                    ObjectGetter.apply(ri.getSplitIterator(),pair -> MapBuilder.update(splits,
                                    Pair.create(pair.getFirst() - start, pair.getSecond() - start)));
                }
                if (ri.mate_region!=null && ri.mate_region.getX1() >= start && ri.mate_region.getX1() <= end)
                    mates.add(Pair.create(ri.getX1() - start, ri.mate_region.getX1() - start));
            }
            src.update(chr, start, end);
            int cov[] = src.coverage();
            // Per-position maximum over sources, not a sum; each source's array must be no longer
            // than the window.
            for (int i = 0; i < cov.length; i++)
                coverage[i] = Math.max(cov[i], coverage[i]);
        }
        // Only depth strictly above mincoverage survives; with mincoverage 1 a position needs at
        // least 2.
        for (int i = 0 ; i < coverage.length ; i++)
            if (coverage[i] <= mincoverage) coverage[i] = 0;


        log.info("got %d mates, %d splits\n", mates.size(), splits.size());
        int firstz  = 0;
        int lastz = coverage.length - 1;
        // With skip_flanking, everything before the first zero and after the last zero is dropped,
        // and a window with no zero yields no peaks; e.g. coverage 5,5,0,3,3,0,7 leaves only
        // offsets 3 to 4.
        if (skip_flanking) {
            firstz = -1;
            for (int i = 0; i < coverage.length; i++)
                if (coverage[i] == 0) {
                    firstz = i;
                    break;
                }
            lastz = -1;
            for (int i = coverage.length - 1; i >= 0; i--)
                if (coverage[i] == 0) {
                    lastz = i;
                    break;
                }
            if (firstz < 0 || lastz < 0) return new Vector<>();
        }
        for (int i = firstz ; i < coverage.length ;i++) {
            if (coverage[i] != 0) {
                firstz = i;
                break;
            }
        }
        for (int i = lastz; i >= 0; i--) {
            if (coverage[i] != 0) {
                lastz =i;
                break;
            }
        }
        // One remaining covered position, or none, gives no peaks.
        if (lastz <= firstz) return new Vector<>();

        int laststart = -1;
        int lastpos_with_cov = -1;
        int peaksize = 0;

        // Position lastz takes the closing branch, so it ends the open peak without being added to
        // it. Zero runs shorter than linker_size since the last covered position keep the peak
        // open: with linker_size 3, covered 10, zero 11 and 12, covered 13 form one peak. Peaks
        // are stored as (start, exclusive end, highest depth seen).
        for (int i =firstz; i <= lastz;i++) {

            if (coverage[i] != 0 && i!=lastz) {
                if (laststart < 0) laststart = i;
                lastpos_with_cov = i;
                peaksize = Math.max(peaksize,coverage[i]);
            } else if (laststart >= 0){
                if (i != lastz && lastpos_with_cov >= 0 && (i - lastpos_with_cov) < linker_size) continue;
                if (peaksize >= peak_treshold)
                    rv.add(Tuple3.create(laststart,lastpos_with_cov+1,peaksize));
                laststart = -1;
                peaksize = 0;
            }
        }

        // merge regions to linked regions:

        HashMap<Integer, HashSet<Integer>> linked_regions = new HashMap<>();

        // Split junctions count as links too; only their position pairs matter here, not how often
        // they occurred.
        mates.addAll(splits.keySet());

        for (Pair<Integer, Integer> p : mates) {
            Integer f = getContainingRegionIdx(rv, p.getFirst());
            Integer l = getContainingRegionIdx(rv, p.getSecond());

            if (f != null && l != null && f != l) {
                // Links are recorded from the lower peak index to the higher one, so clustering
                // below only ever extends forward.
                MapBuilder.update(linked_regions, Math.min(f,l), Math.max(f,l));
            }
        }

        laststart= 0;
        int lastend = 0;
        RegionVector current = new RegionVector();

        Vector<RegionVector> rrv = new Vector<>();

        // lastend is the furthest peak index reached by any link so far, and a peak past it opens
        // a new cluster; with four peaks and one link 0 to 2 the clusters are {0,1,2} and {3},
        // peak 1 joining without a link of its own. If no peak passed the threshold, the result
        // holds one empty vector.
        for (int i = 0; i < rv.size(); i++) {
            if (lastend < i) {
                // we are in a new cluster...
                rrv.add(current);
                current = new RegionVector();
                laststart = i;
            }

            Tuple3<Integer, Integer, Integer> t = rv.get(i);
            current.addRegion(new Region1D(t.get0(), t.get1()));

            Integer maxlink = NumUtils.max(linked_regions.get(i));
            if (maxlink != null) lastend = Math.max(maxlink,lastend);
        }

        rrv.add(current);

        // Offsets are shifted back by start to give chromosome positions.
        return ObjectGetter.map(rrv,rvv-> RegionVector.translate(rvv,start));
    }


    public static interface StartEndGetter<A> {
        public int getStart(A a);
        public int getEnd(A a);
    }

    /**
     * Covers consecutive peak tuples: each add moves the end to the added tuple's end and keeps
     * the tuple, so tuples must be added in increasing order; getMaxCoverage is the largest third
     * component.
     */
    static class PeakRegion extends Region1D {
        Vector<Tuple3<Integer,Integer,Integer>> regions = new Vector<>();

        public PeakRegion(Tuple3<Integer, Integer, Integer> t) {
            super(t.get0(), t.get1());
            add(t);
        }

        public void add(Tuple3<Integer, Integer, Integer> t) {
            setX2(t.get1());
            regions.add(t);
        }

        int getMaxCoverage() {
            return NumUtils.max(regions,t->t.get2());
        }
    }


    /**
     * Detection runs only when the test option is given, as a region or a gene id; a gene window
     * is padded by 500 on each side and its transcripts are printed. minlevel, default 100, is the
     * peak threshold; mincoverage is 1, flanks are kept and linker size is 1, so zero gaps never
     * bridge peaks.
     */
    public static void main(String args[]) {
        SimpleOptionParser cmd = new SimpleOptionParser("i","bam","org","minlevel","o","test");
        cmd.setFile("i","bam");
        cmd.setInt("minlevel");
        cmd.setOptional("minlevel","test");
        if (!OptionParser.parseParams(args,true,false,true,cmd)) return;

        Organism org = ConfigManager.getGenomicOrganism(cmd.getValue("org"));
        org.getGenome();
        CachedReadInfoSource src =  new CachedReadInfoSource(new BAMSource(cmd.getFile("bam")));
	
        int treshold = cmd.getOptionalInt("minlevel",100);


        if (cmd.isOptionSet("test")) {

            String reg = cmd.getValue("test");
            // Splits at colons, dashes or whitespace; fewer than three parts are looked up as a
            // gene id.
            String sp[] = reg.split(":|-|\\s+"); // chr start end

            String chr = null;
            Integer start = null,end = null;
	    
            if (sp.length < 3) {
                // check for gene:
                Gene g = org.getAnnot().getGene(sp[0]);
                if (g == null) {
                    System.err.printf("could not parse %s (neighter gene nor chromosome region\n", reg);
                    return;
                }
                chr = g.chr;
                start = g.start - 500;
                end = g.end + 500;
		System.out.printf("take region from : %s (%s %d transcripts)\n", g.id, g.chr, g.transcripts.size());
		for (Transcript t : g.transcripts.values()) {
		    System.out.printf("%s: %s\n", t.id, t.getRegionVector(true));
		}
	    } else {
                chr = sp[0];
                start = Integer.parseInt(sp[1]);
                end = Integer.parseInt(sp[2]);
            }
	    System.out.printf("will detect %s: %d-%d\n",chr,start,end);

            Vector<RegionVector> regions = detectPeaks(treshold,1,chr,start,end,false,1,src);
            System.out.printf("regions: %s\n", regions);
            return;
        }
    }

}
