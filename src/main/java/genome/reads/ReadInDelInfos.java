/*
 * Summarizes one SAM alignment record. update copies the reference location, strand and clip
 * lengths, takes the edit count from NM, nM or XM, and walks the alignment blocks to total and
 * maximize the gaps between them. When the count is positive and an MD tag exists, MatchInfo.parse
 * splits the tag into match, mismatch and deletion runs, and update fills in each mismatch run's
 * read bases. getMismatches expands those runs into per-base positions counted over aligned bases,
 * and getMismatchesOnReference maps them to reference coordinates through the record's blocks, so
 * update must run on the same record first.
 */
package genome.reads;

import genome.GenomicRegionVector;
import genome.GenomicUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lmu.utils.FRuntimeException;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.tuple.Tuple3;

import net.sf.samtools.AlignmentBlock;
import net.sf.samtools.SAMRecord;

public class ReadInDelInfos
{
    public int ndel;
    public int nins;
    public int num_mismatch = 0;
    public int max_ins;
    public int max_del;
    public int fw_clip;
    public int rw_clip;
    public int aligned_length;
    public int read_length;
    /**
     * Only one of readname and readId is set by the SAMRecord constructor, chosen by its read_int
     * flag.
     */
    public String readname;
    public Integer readId;

    boolean unaligned = false;
    String chr;
    boolean strand;
    Integer start;
    Integer end;
    public Vector<MatchInfo> matchinfos = new Vector<>();
    /**
     * Reference intervals filled by update, one per positive read-side gap between consecutive
     * blocks.
     */
    public Vector<Region1D> readdels = new Vector<>();

    /**
     * One run of an MD tag: a match count (matches set), a mismatch (mismatch true) or a deletion
     * (mismatch false, matches null). mismatch_start is the run's offset in aligned bases, and
     * _readchars is filled later by update.
     */
    public static class MatchInfo {
        boolean mismatch = false;
        String refchars = null;
        Integer matches = null;
        int mismatch_start = -1;
        String _readchars = null;
        int length = 0;
        MatchInfo (boolean del, int mismatch_start,String chars) { mismatch = !del; this.mismatch_start=mismatch_start; refchars = chars;  }

        /**
         * The pair holds either a number (a match run) or a text run; text starting with '^' is a
         * deletion whose bases follow the caret.
         */
        MatchInfo (Pair<Integer,String> p, int mismatch_start) {
            this.mismatch_start=mismatch_start;
            if  (p.getFirst()!=null) {
                length = matches = p.getFirst();
            } else if (p.getSecond().charAt(0)=='^') {
                mismatch = false;
                refchars = p.getSecond().substring(1); //skip ^
                length = refchars.length();
            } else {
                mismatch = true;
                refchars = p.getSecond();
                length = refchars.length();
            }
        }

        public String toString() {
            if (matches!=null)
                return "MATCH: "+matches;
            if (mismatch) {
                return String.format("MISMATCH (%d) : ref=%s read=%s",refchars.length(),refchars,_readchars);
            }
            else {
                return String.format("DEL (%d) : %s",refchars.length(),refchars);
            }
        }
        static Pattern num = Pattern.compile("\\d+");

        /**
         * Example: "10A5^AC6" gives runs MATCH 10 at 0, MISMATCH "A" at 10, MATCH 5 at 11, DEL
         * "AC" at 16 and MATCH 6 at 16.
         */
        static Vector<MatchInfo> parse(String MD) {
            return parse(MD, new Vector<>());
        }
        // splits the MD tag into match counts and mismatch/deletion strings
        static Vector<MatchInfo> parse(String MD,Vector<MatchInfo> rv) {
            int mode = 0; // 0=matches, 1 = del/mm
            int start = 0;
            boolean is_del = false;
            Vector<Pair<Integer,String>> parsed = new Vector<>();
            int m_start = 0;
            // find(m_start) restarts the search at the end of the previous number, so any text
            // between two numbers is kept as its own run.
            for (Matcher m = num.matcher(MD); m.find(m_start); ) {
                if (m.start()>m_start)
                    parsed.add(Pair.create(null,MD.substring(m_start,m.start())));
                parsed.add(Pair.create(Integer.parseInt(m.group()),null));
                m_start = m.end();
            }
            // Keeps a trailing non-digit run that follows the last number.
            if (MD.length()>m_start)
                parsed.add(Pair.create(null,MD.substring(m_start)));
            for (Pair<Integer, String> p: parsed) {
                MatchInfo mi = new MatchInfo(p,start);
                rv.add(mi);
                // Deleted bases are absent from the read, so a deletion run does not advance the
                // aligned-base offset; in the example above, both DEL "AC" and the next match
                // start at 16.
                if (mi.matches!=null || mi.mismatch)
                    start += mi.length;
            }
            return rv;
        }
    }

    static Vector<Tuple3<Integer,Character,Character>> EMPTY = new Vector<>();
    public Vector<Pair<Integer,Character>> getMismatchesOnReference(SAMRecord sr) {
        // Keys are 0-based offsets over all aligned bases in block order; values are reference
        // positions from each block's reference start.
        HashMap<Integer,Integer> rp2ref = new HashMap<>();
        int alength = 0;
        for (AlignmentBlock ab:sr.getAlignmentBlocks()) {
            int ref = ab.getReferenceStart();
            int rs = alength;
            alength += ab.getLength();
            for (int i=0;i<ab.getLength();i++) {
                rp2ref.put(rs + i, ref + i);
            }
        }
        Vector<Pair<Integer, Character>> rv = new Vector<>();
        for(Tuple3<Integer, Character, Character> t: getMismatches()) {
            // A mismatch offset that no block covers prints the match and mismatch totals and then
            // throws with the blocks, offsets and MD tag.
            if (rp2ref.get(t.get0())==null) {
                int nummatch = NumUtils.sum(ObjectGetter.filter(matchinfos,_m->_m.matches!=null), _m->_m.matches);
                int nummm = ObjectGetter.filteredSize(matchinfos,_m->_m.mismatch);
                int num_mappable_mm = ObjectGetter.filteredSize(getMismatches(), _t->rp2ref.get(_t.get(0))!=null);
                System.out.printf("alength: %d match: %d mm: %d / %d total: %d /%d\n",alength,nummatch,nummm,num_mappable_mm,nummatch+nummm,nummatch+num_mappable_mm);
                String MDINFO = (String) sr.getAttribute("MD");
                throw new FRuntimeException("error missing pos: %d blocks:\n%s\nmismatches:\n%s\nMD: %s\n",t.get0(),
                        ObjectGetter.map(sr.getAlignmentBlocks(),_b-> String.format("([%d-%d],[%d-%d])",_b.getReadStart(),_b.getReadStart()+_b.getLength(),
                                _b.getReferenceStart(),_b.getReferenceStart()+_b.getLength() )),
                        ObjectGetter.map(getMismatches() ,_t->  _t.get0()),MDINFO );
            }
            // Each result pairs the reference position with the reference base from the MD tag;
            // the read base is dropped.
            rv.add(Pair.create(rp2ref.get(t.get0()),t.get1()));
        }
        return rv;
    }
    public Vector<Tuple3<Integer,Character,Character>> getMismatches() {
        // With fewer than two runs, the shared EMPTY vector is returned instead of a new one.
        if (matchinfos.size()<2)
            return EMPTY;
        Vector<Tuple3<Integer,Character,Character>> rv = new Vector<>();
        int rp = 0;
        for (ReadInDelInfos.MatchInfo mi:matchinfos) {
            if (mi.matches!=null) {
                rp+=mi.matches;
            } else if (!mi.mismatch) {
                // A deletion takes no read positions.
                continue; // skip DEL
            } else {
                for (int i=0;i<mi.refchars.length();i++) {
                    // The read base is null when update could not fill _readchars, for example
                    // when the record has no read string.
                    rv.add(Tuple3.create(rp,mi.refchars.charAt(i),mi._readchars!=null?mi._readchars.charAt(i):null));
                }
                rp+=mi.refchars.length();
            }
        }
        return rv;
    }

    public boolean isClipped() {
        return fw_clip>0 || rw_clip>0;
    }
    public String toString() {
        // Run details are printed only when the edit count is positive; a count of 0 or -1 prints
        // an empty string.
        String mi =num_mismatch<=0? "" :""+matchinfos;
        return String.format("strand: %c clip: (%d,%d) insdel: (%d,%d) mm: %d (%s:%d-%d) %s", GenomicUtils.getStrand(strand),
                fw_clip,rw_clip,nins,ndel,num_mismatch,chr,start,end,mi);
    }
    public ReadInDelInfos() {};
    public ReadInDelInfos(SAMRecord sr, boolean read_int) {
        this();
        update(sr);
        // With read_int set, a read name that is not an integer makes Integer.parseInt throw.
        ObjectGetter.decide(read_int, ()->readId=Integer.parseInt(sr.getReadName()), ()->readname=sr.getReadName());
    }
    public GenomicRegionVector getRegionVector(SAMRecord sr){
        RegionVector rv = new RegionVector();
        Vector<AlignmentBlock> blocks = ObjectGetter.toVector(sr.getAlignmentBlocks());
        boolean strand = !sr.getReadNegativeStrandFlag();
        // Regions are reversed for the minus strand and then sorted by start, so they are always
        // returned in ascending reference order.
        int start=strand?0:blocks.size()-1;
        int end=strand?blocks.size():-1;
        int step = strand?1:-1;
        Vector<Region1D> regions = new Vector<>();
        for (AlignmentBlock ab: blocks) {
            int b_start = ab.getReferenceStart();
            int b_end = b_start+ab.getLength();
            regions.add(new Region1D(b_start,b_end));
        }
        if (!strand)
            Collections.reverse(regions);
        NumUtils.sort(regions,_r->_r.getX1());
        return new GenomicRegionVector(sr.getReadName(),sr.getReferenceName(),strand,regions);
    }
    public void reset() {
        // Clip lengths, lengths, matchinfos and readdels keep their values from the last update.
        chr=null;end=start=-1;
        num_mismatch=0;
        max_ins = 0; max_del=0;
        nins = 0; ndel = 0;
    }
    public boolean gotRead() {
        return chr!=null;
    }
    public ReadInDelInfos update(SAMRecord sr) {
        // For an unmapped read, only the unaligned flag changes and null is returned, so the
        // fields still describe any earlier record.
        if ((unaligned = sr.getReadUnmappedFlag()))
            return  null;

        chr = sr.getReferenceName();
        start = sr.getAlignmentStart();
        end = sr.getAlignmentEnd();
        strand = !sr.getReadNegativeStrandFlag();
        int _fw_clip = sr.getAlignmentStart()-sr.getUnclippedStart();
        int _rw_clip = sr.getUnclippedEnd()-sr.getAlignmentEnd();
        // Clips are swapped into read orientation: on the minus strand, 5 clipped bases before the
        // alignment start end up in rw_clip.
        fw_clip = strand?_fw_clip:_rw_clip;
        rw_clip = strand?_rw_clip:_fw_clip;
        ndel=0; nins=0; max_del = 0; max_ins = 0;
        aligned_length = sr.getAlignmentEnd()-sr.getAlignmentStart()+1;
        read_length = sr.getUnclippedEnd()-sr.getUnclippedStart()+1;
        Integer nm = (Integer) sr.getAttribute("NM");
        nm = nm!=null? nm : (Integer)sr.getAttribute("nM");
        nm = nm!=null? nm : (Integer)sr.getAttribute("XM");
        matchinfos.clear();
        readdels.clear();
        // -1 marks a record with none of the three tags; only a positive count leads to MD
        // parsing.
        num_mismatch = nm==null? -1 : nm;

        if (num_mismatch>0) {
            String MDINFO = (String) sr.getAttribute("MD");
            if (MDINFO!=null) {
                MatchInfo.parse(MDINFO, matchinfos);
                if (sr.getReadString()!=null && sr.getReadString().length()>1) {
                    String rs = sr.getReadString();
                    for (MatchInfo mi:  matchinfos) {
                        if (!mi.mismatch)
                            continue;
                        // mismatch_start counts aligned bases from the MD walk, so each base is
                        // mapped through the alignment blocks to its place in the read string.
                        StringBuilder sb = new StringBuilder();
                        for (int i=0;i<mi.refchars.length();i++)
                            sb.append(rs.charAt(readIndex(sr, mi.mismatch_start+i)));
                        mi._readchars = sb.toString();
                    }
                }

            }
        }
        // With a single block, the lengths from alignment start and end and from the unclipped
        // start and end are kept as they are.
        if (sr.getAlignmentBlocks().size()==1)
            return this;
        // The loop starts at the second block, so the first block's length is added before it.
        aligned_length=0;
        // Rebuilt from clips, block lengths and read-side gaps instead of the unclipped span.
        read_length = _fw_clip+_rw_clip;
        Vector<AlignmentBlock> blocks = ObjectGetter.toVector(sr.getAlignmentBlocks());

        AlignmentBlock ab = blocks.get(0);
        aligned_length+= ab.getLength();
        read_length += ab.getLength();
        int lastrefend = ab.getReferenceStart()+ab.getLength();
        int lastreadend = ab.getReadStart()+ab.getLength();

        for (int i=1;i<blocks.size();i++) {
            ab = blocks.get(i);
            aligned_length+= ab.getLength();
            read_length += ab.getLength();
            // Reference gap between blocks. Example: a block at reference 100 of length 10 ending
            // at read 11, followed by a block at reference 120 with read start 11, gives ins 10
            // and del 0.
            int ins = ab.getReferenceStart()-lastrefend;
            nins += ins;
            max_ins = Math.max(max_ins,ins);
            int del = ab.getReadStart()-lastreadend;
            ndel += del;
            if (del>0) {
                // The interval starts at the previous block's reference end and is as long as the
                // read-side gap.
                readdels.add(new Region1D(lastrefend,lastrefend+del));
            }
            max_del = Math.max(max_del,del);
            lastrefend = ab.getReferenceStart()+ab.getLength();
            lastreadend = ab.getReadStart()+ab.getLength();
        }
        read_length +=ndel;
        return  this;
    }

    /**
     * Walks the blocks, subtracting each block's length until the offset falls inside one;
     * getReadStart is 1-based, hence the -1. Example: blocks of length 10 at read 1 and length 5
     * at read 14, with offset 12, give 14-1+2=15. An offset beyond all blocks gives -1.
     */
    private static int readIndex(SAMRecord sr, int offset) {
        for (AlignmentBlock ab: sr.getAlignmentBlocks()) {
            if (offset < ab.getLength())
                return ab.getReadStart() - 1 + offset;
            offset -= ab.getLength();
        }
        return -1;
    }
}
