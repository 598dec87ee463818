/*
 * Captures one SAM record as a reference region with its alignment blocks, clip lengths, pairing
 * flags and mate start, and turns it into flat tuple keys. toCoords lists each block's start and
 * end, widening the first and last by the clip lengths. toTuple and toMatedTuple prefix the strand
 * and may append mate fields, and pairtoTuple joins two reads' tuples. SplitIterator walks the
 * gaps between consecutive blocks, and getOverlaps hands the blocks to a RegionVectorChecker.
 */
package genome.reads;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.RegionVector;
import lmu.utils.RegionVectorChecker;
import lmu.utils.Tuple;

import net.sf.samtools.SAMRecord;

public class ReadInfo extends ChrRegion {
    public String name;
    public int id = -1;
    public Tuple key = null;

    /**
     * Created on the first addSameFragment call, so getSameFragments returns null until then.
     */
    private HashSet<Integer> same_fragments = null;
    public boolean primary_alignment= true;
    public boolean clipped = false;
    public int fw_clipped = 0;
    public int rw_clipped = 0;
    public boolean paired = false;
    public boolean first_of_pair = true;
    public Vector<ChrRegion> blocks = null;
    public HashMap<Integer,Character> mismatches = new HashMap<>();
    /**
     * Stays null for unpaired reads and for reads whose mate is unmapped.
     */
    public ChrRegion mate_region; // ChrRegion(chr=mate_chr,strand=mate_strand,x1=mate_start,x2=mate_start+1)
    public ReadInfo mate;

    public Vector<ChrRegion> getBlocks() {
        return blocks;
    }

    public Collection<Integer> getSameFragments() {
        return same_fragments;
    }
    public int getNumSameFragments() {
        return same_fragments==null?0:same_fragments.size();
    }
    void addSameFragment(int id) {
        if (same_fragments==null)
            same_fragments = new HashSet<>();
        same_fragments.add(id);
    }
    public ReadInfo(SAMRecord sr) {
        super(sr);
        try {
            // name is assigned before parsing, so it is set even when the name is not an integer;
            // id then stays -1.
            id = Integer.parseInt(name = sr.getReadName());
        } catch (NumberFormatException e) {
        }
        primary_alignment = !sr.getNotPrimaryAlignmentFlag();
        chr = sr.getReferenceName();
        strand = !sr.getReadNegativeStrandFlag();
        // Each block's end is its reference start plus its length, one past its last base.
        blocks = ObjectGetter.map(sr.getAlignmentBlocks(), ab-> new ChrRegion(chr,ab.getReferenceStart(),ab.getReferenceStart()+ab.getLength(),strand));
        // Clip lengths are kept in reference orientation; toCoords applies them as they are on
        // either strand.
        fw_clipped = Math.abs(sr.getAlignmentStart()-sr.getUnclippedStart());
        rw_clipped = Math.abs(sr.getAlignmentEnd()-sr.getUnclippedEnd());
        clipped = fw_clipped>0 || rw_clipped>0;
        paired = sr.getReadPairedFlag();
        if (!paired)
            return;
        // For unpaired reads, first_of_pair keeps its default true.
        first_of_pair= sr.getFirstOfPairFlag();
        if (sr.getMateUnmappedFlag())
            return;
        mate_region = new ChrRegion(sr.getMateReferenceName(),sr.getMateAlignmentStart(),sr.getMateAlignmentStart()+1,!sr.getMateNegativeStrandFlag());
    }

    public boolean isSplitted() {
        return blocks.size()>1;
    }

    /**
     * Yields (previous block end, next block start) for each gap. Example: blocks [100,110),
     * [120,130) and [140,150) give (110,120) and then (130,140), after which n is null.
     */
    class SplitIterator implements Iterator<Pair<Integer,Integer>> {
        int idx = 1;
        Pair<Integer,Integer> n = null;
        SplitIterator() {
            if (blocks.size()<2)
                return;
            n = Pair.create(blocks.get(idx-1).getX2(),blocks.get(idx).getX1());
        }
        @Override
        public boolean hasNext() {
            return n!=null;
        }
        @Override
        public Pair<Integer,Integer> next() {
            Pair<Integer,Integer> rv = n;
            n = null;
            // Once idx passes the last block, the current gap is returned with n left null, which
            // ends iteration.
            if (rv==null || ++idx>=blocks.size())
                return rv;
            n = Pair.create(blocks.get(idx-1).getX2(),blocks.get(idx).getX1());
            return  rv;
        }
    }
    public Iterator<Pair<Integer,Integer>> getSplitIterator() {
        return new SplitIterator();
    }
    /**
     * Example: blocks [100,110) and [120,130) with fw_clipped 3 and rw_clipped 2 give 97, 110,
     * 120, 132.
     */
    public static Vector<Integer> toCoords(ReadInfo ri) {
        Vector<Integer> rv = new Vector<>();
        Vector<ChrRegion> b = ri.getBlocks();
        final int LAST = b.size()-1;
        // Clip values are in reference orientation, like the blocks, so they are used unswapped.
        int fw_extend = ri.fw_clipped;
        int rw_extend = ri.rw_clipped;


        for (int i=0;i<=LAST; i++) {
            ChrRegion r  = b.get(i);
            int start = r.getX1()-(i==0?fw_extend:0);
            int end = r.getX2()+(i==LAST?rw_extend:0);
            rv.add(start);
            rv.add(end);
        }
        return rv;
    }

    public static Tuple toTuple(boolean strand,Vector<Integer> v) {
        Tuple t = new Tuple(v.size()+1);
        t.set(0,strand);
        for (int i=0;i<v.size();i++) {
            t.set(i+1,v.get(i));
        }
        return t;
    }
    public static Tuple toMatedTuple(ReadInfo ri) {
        Vector<Integer> v = toCoords(ri);
        // Four extra slots: the strand, then mate chromosome, mate strand and mate start, all null
        // when there is no mate region.
        Tuple t = new Tuple(v.size()+4);
        int pos = 0;
        t.set(pos++,ri.strand);
        for (int i=0;i<v.size();i++) {
            t.set(pos++,v.get(i));
        }
        if (ri.paired && ri.mate_region!=null) {
            t.set(pos++, ri.mate_region.getChr());
            t.set(pos++, ri.mate_region.strand);
            t.set(pos++, ri.mate_region.getX1());
        } else {
            t.set(pos++,null);
            t.set(pos++,null);
            t.set(pos++,null);
        }
        return  t;
    }
    public static Tuple toTuple(ReadInfo ri){
        return toTuple(ri.strand,toCoords(ri));
    }
    /**
     * The result is the forward read's tuple followed by the other read's tuple, with each one's
     * strand first.
     */
    public static Tuple pairtoTuple(ReadInfo f, ReadInfo r) {
        Tuple t1 = toTuple(f);
        Tuple t2 = toTuple(r);
        Tuple merged = new Tuple(t1.cardinality()+t2.cardinality());
        int pos =0;
        for (int i=0;i<t1.cardinality();) {
            merged.set(pos++,t1.get(i++));
        }
        for (int i=0;i<t2.cardinality();) {
            merged.set(pos++,t2.get(i++));
        }
        return merged;
    }

    /**
     * Passes the blocks together with their start and end getters to the checker.
     */
    public <A> HashSet<Pair<RegionVector,A>> getOverlaps( RegionVectorChecker<A> rvc) {
       return rvc.getOverlapping(getBlocks(), c1-> c1.getX1(), c2->c2.getX2(),true);
    }

}
