/*
 * Builds and queries an index from every DNA oligo of a fixed width, encoded as a base-4 integer,
 * to the gapped motifs it contains. A gapped motif has a set number of defined bases and '.'
 * wildcards, and a motif and its reverse complement share one id. RegexSearcher either generates
 * the index by enumerating defined-position sets, base assignments and wildcard fillings, or reads
 * it from the tab-separated layout its write method produces; both paths end in
 * removeDuplicateOligoRefs, and updateHits needs the per-motif counters from initHitLists.
 * CleavageFiles maps cell-line names to bigwig files listed in a text file and opens their readers
 * lazily. ChrPos, MergedFP and update gather per-position support from the footprint boundaries of
 * several cell lines, so a merged footprint counts the cell lines backing both of its ends.
 */
package genome.dgf;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import lmu.utils.IncrementableVector;
import lmu.utils.LogConfig;
import lmu.utils.Logger;

import org.broad.igv.bbfile.BBFileReader;

public class FootprintDetector {


    /**
     * equals and hashCode are not overridden, so the support sets in ChrPos tell cell lines apart
     * by object identity.
     */
    static class CellLine {
        String name;
        public String toString() { return name; }
    }
    static Pattern tabP = Pattern.compile("\t");
    static Pattern commaP = Pattern.compile(",");
    /**
     * Matches the first line that write emits, capturing width, defined-base count and motif
     * count.
     */
    static Pattern headerP = Pattern.compile("#width: (\\d+) def: (\\d+) motifs: (\\d+)");
    static class RegexSearcher {

        Logger log = LogConfig.getLogger();

        /**
         * updateHits looks motifs up by id as a position in this vector; generation assigns each
         * id as the motif's position at the time it is added.
         */
        Vector<TFRegexp> tfregexps = new Vector<TFRegexp>();
        /**
         * One hit counter per motif id; Vector.set needs existing elements, so initHitLists must
         * fill it before updateHits runs.
         */
        Vector<Integer> motif_occurences = new Vector<Integer>();
        int total_max_oligo = 0;
        int MAP_INC_SIZE = 10;
        /**
         * One row per oligo index, 0 to 4^nwidth - 1, holding the ids of the motifs that oligo
         * matches; init allocates ncomb slots set to -1, and removeDuplicateOligoRefs shrinks each
         * row to its distinct ids.
         */
        int[][] oligo2regexp = null;
        /**
         * Base-to-digit table indexed by character minus 'A' (A=0, C=1, G=2, T=3, all else -1); 25
         * entries cover 'A' through 'Y'.
         */
        int[] mapping = new int[25];
        int shiftbase = (int)'A';
        char[] backmap = {'A', 'C', 'G', 'T'};
        /**
         * A single buffer reused by every vectorToSeq call.
         */
        StringBuffer builder = new StringBuffer();
        public String vectorToSeq(Vector<Integer> v) {
            builder.setLength(0);
            for (int i = 0; i < v.size(); i++)
                builder.append(backmap[v.get(i)]);
            return builder.toString();
        }
        /**
         * Inverts oligo2regexp: each motif's list is first sized by nref, which counts references
         * before duplicates were removed and so bounds the real count. The lists are filled with
         * oligo indices in increasing order and then copied down to the entries actually written.
         */
        public int[][] getRegexp2oligoref() {
            int[][] t2oligoref = new int[tfregexps.size()][];
            int[] t2count = new int[tfregexps.size()];
            for (TFRegexp t: tfregexps)
                t2oligoref[t.regexp_id] = new int[t.nref];
            for (int oi = 0; oi < oligo2regexp.length; oi++) {
                int[] oref = oligo2regexp[oi];
                for (int i = 0; i < oref.length; i++) {
                    int rid = oref[i];
                    t2oligoref[rid][t2count[rid]++] = oi;
                }
            }
            for (int i = 0; i < t2oligoref.length; i++) {
                 int[] nt = new int[t2count[i]];
                for (int j = 0; j < nt.length; j++)
                    nt[j] = t2oligoref[i][j];
                t2oligoref[i] = nt;
            }
            return t2oligoref;
        }
        /**
         * Writes the header, then one line per motif: id, regexp, a count, and the comma-separated
         * oligo indices; readPatterns takes the oligo list from the fourth tab field.
         */
        void write(File out) {
            try {
                PrintWriter pw = new PrintWriter(out);
                pw.printf("#width: %d def: %d motifs: %d\n", nwidth, ndef, tfregexps.size());

                log.info("calculate t2 oligo refs");
                // Same inversion as getRegexp2oligoref but without trimming, so t2count bounds the
                // indices written out.
                int[][] t2oligoref = new int[tfregexps.size()][];
                int[] t2count = new int[tfregexps.size()];
                for (TFRegexp t: tfregexps)
                    t2oligoref[t.regexp_id] = new int[t.nref];
                for (int oi = 0; oi < oligo2regexp.length; oi++) {
                    int[] oref = oligo2regexp[oi];
                    for (int i = 0; i < oref.length; i++) {
                        int rid = oref[i];
                        t2oligoref[rid][t2count[rid]++] = oi;
                    }
                }
                log.info("t2 oligo refs, ready, start to write out");
                for (TFRegexp t: tfregexps) {
                    StringBuffer oligos = new StringBuffer();
                    int[] olookup = t2oligoref[t.regexp_id];
                    int olen = t2count[t.regexp_id];
                    pw.printf("%d\t%s\t%d\t", t.regexp_id, t.regexp, olookup.length);
                    for (int i =0; i < olen; i++) {
                        int o = olookup[i];
                        if (oligos.length() > 0)
                            oligos.append(',');
                        oligos.append(""+o);
                    }
                    pw.printf("%s\n", oligos.toString());
                }
                pw.close();
            } catch (IOException e) {
                throw new RuntimeException("error:"+e.getMessage()+" while serializing motifs to " +out.getAbsolutePath(), e);
            }
        }
        public void updateHits(int fp_index, String seq) {
            updateHits(fp_index, seq, false);
        }
        /**
         * Uses the same encoder, mapping, shift and base 4 as updateHits, so it returns the row
         * index updateHits would use for a window at start.
         */
        public int getValue(String seq, int start) {
            return FootprintDetector.getValue(seq, mapping, start, nwidth, shiftbase, 4);
        }
        /**
         * Slides a window over seq; at each start the encoded oligo selects candidate motifs from
         * oligo2regexp, and each candidate for which verify returns a positive value at that start
         * gains one hit.
         */
        public void updateHits(int fp_index, String seq, boolean nocheck) {
            int sl = seq.length();
            for (int i = 0; i < sl-ndef; i++) {
                int v = FootprintDetector.getValue(seq, mapping, i, nwidth, shiftbase, 4);
                for (int rid: oligo2regexp[v]) {
                    TFRegexp tfr = tfregexps.get(rid);
                    boolean valid = tfr.verify(seq, i, nwidth) > 0;
                    if (valid) {
                        motif_occurences.set(rid, 1 + motif_occurences.get(rid));
                    }
                }
            }
        }

        /**
         * Enumerates every set of ndef defined positions among nwidth, every base assignment to
         * them, and every filling of the remaining wildcard positions. Each fully filled pattern
         * is an oligo, whose row gets the id of the trimmed motif that produced it.
         */
        void generatePatterns() {
            // Next free slot in each oligo's row of oligo2regexp.
            int[] oligo2patternidx = new int[total_max_oligo];
            // Holds each motif under both its own string and its reverse complement, so either
            // orientation finds the same TFRegexp.
            HashMap<String, TFRegexp> s2regexp = new HashMap<String, TFRegexp>();
            Vector<Vector<Integer>> patterns = new Vector<Vector<Integer>>();
            Vector<int[]> motif_patterns = new Vector<int[]>();
            // dim1 and dim2 give one base-4 digit for each defined position and each wildcard
            // position respectively.
            Vector<Integer> dim1 = new Vector<Integer>(); for (int i = 0; i < ndef; i++) dim1.add(4);
            IncrementableVector iv1 = new IncrementableVector(dim1);
            Vector<Integer> dim2 = new Vector<Integer>(); for (int i = 0; i < nwidth-ndef; i++) dim2.add(4);
            IncrementableVector iv2 = new IncrementableVector(dim2);
            Vector<Vector<Integer>> fix_patterns = new Vector<Vector<Integer>>();
            Vector<Vector<Integer>> variants = new Vector<Vector<Integer>>();
            // Collects every state iv1 passes through until increment returns false, each copied
            // into its own vector.
            do {
                Vector<Integer> vv = new Vector<Integer>();
                vv.addAll(iv1.v);
                fix_patterns.add(vv);
            } while (iv1.increment());
            do {
                Vector<Integer> vv = new Vector<Integer>();
                vv.addAll(iv2.v);
                variants.add(vv);
            } while (iv2.increment());
            // Number of defined-position sets, C(nwidth, ndef) from factorials; for width 10 with
            // 6 defined this is 3628800 / (720 * 24) = 210.
            int ncomb = (int) (fact(nwidth) / (fact(ndef) * fact(nwidth-ndef)));
            long total = ncomb * fix_patterns.size() * variants.size();
            System.out.printf("ndef: %d nwidth: %d defined patterns: %d variants for each: %d combination: %d total: %d\n",
                    ndef, nwidth, fix_patterns.size(), variants.size(), ncomb, total);
            Vector<Integer> sofar = new Vector<Integer>();
            // Each next() value lists the positions marked as defined below.
            KUnderNIterator kn = new KUnderNIterator(ndef, nwidth);
            int ki =  0, nmaxp = 0;
            int[] pattern = new int[nwidth];
            while (kn.hasNext()) {
                ki++;
                // Starts from all wildcards (-1), marks the chosen positions, and records the rest
                // in varpos.
                for (int i = 0; i < pattern.length; i++)
                    pattern[i] = -1;
                Vector<Integer> varpos = new Vector<Integer>();
                Vector<Integer> pat = kn.next();
                for (int i = 0; i < pat.size(); i++)
                    pattern[pat.get(i)] = 0;
                for (int i = 0; i < pattern.length; i++)
                    if (pattern[i] < 0) {
                        varpos.add(i);
                    }
                for (int fi =  0; fi < fix_patterns.size(); fi++) {
                    Vector<Integer> fp = fix_patterns.get(fi);
                    for (int i = 0; i < pat.size(); i++)
                        pattern[pat.get(i)] = fp.get(i);
                    // The variant loop of the previous fixed pattern left digits in these
                    // positions, so they are reset to wildcards before the copy and the string are
                    // made.
                    for (int i = 0; i < varpos.size(); i++)
                        pattern[varpos.get(i)] = -1;
                    int pi = motif_patterns.size();
                    int[] mpp = cpyarray(pattern);
                    motif_patterns.add(mpp);
                    String regexp = PtoString(pattern, backmap);
                    // trim undefined positions at both ends
                    int start = 0, end = pattern.length-1;
                    for (int i = 0; i < pattern.length && pattern[i] < 0; i++)
                        start = i+1;
                    for (int i = end; i >= 0 && pattern[i] < 0; i--)
                        end = i-1;
                    regexp = regexp.substring(start, end+1);
                    int numdef = 0;
                    for (int ni =0 ; ni < regexp.length(); ni++) {
                        if(regexp.charAt(ni) != '.')
                            numdef++;
                    }
                    String rc_r = revcomp(regexp);
                    // Logs when fewer defined characters than ndef remain after trimming.
                    if (numdef < ndef)
                        log.warn(String.format("pattern: %s regexp: %s ndef: %d/%d start: %d end: %d rc: %s", PtoString(pattern, backmap), regexp, numdef, ndef, start, end, rc_r));
                    // A motif whose reverse complement was seen earlier reuses that entry, so both
                    // orientations share one id.
                    TFRegexp tfr = s2regexp.get(regexp);
                    if (tfr == null)
                        tfr = s2regexp.get(rc_r);
                    if (tfr == null) {
                        tfr = new TFRegexp();
                        tfr.regexp = regexp;
                        tfr.rcregexp = rc_r;
                        s2regexp.put(regexp, tfr);
                        s2regexp.put(rc_r, tfr);
                        tfr.regexp_id = tfregexps.size();
                        tfregexps.add(tfr);

                    }
                    // Fills the wildcard positions with each variant in turn, producing every
                    // oligo that carries this motif at these positions.
                    for (int vi = 0; vi < variants.size(); vi++) {
                        Vector<Integer> vp = variants.get(vi);
                        for (int i = 0; i < varpos.size(); i++)
                            pattern[varpos.get(i)] = vp.get(i);
                        // The fully defined digits encoded in base 4 give the oligo's row in
                        // oligo2regexp.
                        int oligoidx = (int) FootprintDetector.getValue(pattern, 4);
                        int current_pat_idx = oligo2patternidx[oligoidx];
                        oligo2regexp[oligoidx][current_pat_idx] = tfr.regexp_id;
                        oligo2patternidx[oligoidx]++;
                        // Counts every reference, including ones later dropped as duplicates, so
                        // it is an upper bound used to size lists in getRegexp2oligoref and write.
                        tfr.nref++;
                    }
                }
                System.out.println("after adding "+ki+": " + pat + " got " + motif_patterns.size() + " motifs " + tfregexps.size());
            }
            // Different position sets and reverse complements can put the same id into one oligo's
            // row more than once; this collapses them.
            removeDuplicateOligoRefs();
        }

        /**
         * Rebuilds each row from a HashSet of its non-negative entries, dropping unused -1 slots
         * and repeated ids; the order inside a row follows HashSet iteration. The removed count
         * includes the dropped -1 slots.
         */
        void removeDuplicateOligoRefs() {
            log.info("merge multiple pattern references per oligo");
            int removed = 0;
            for (int i = 0; i < oligo2regexp.length; i++) {
                int[] old = oligo2regexp[i];
                HashSet<Integer> nrefs = new HashSet<Integer>();
                for (int kk = 0; kk < old.length; kk++) {
                    if (old[kk]  < 0)
                        continue;
                    nrefs.add(old[kk]);
                }
                oligo2regexp[i] = new int[nrefs.size()];
                removed += old.length - nrefs.size();
                int nixi = 0;
                for (int r: nrefs)
                    oligo2regexp[i][nixi++] = r;
            }
            int total_refs = 0;
            for (int i = 0; i < oligo2regexp.length; i++)
                total_refs+=oligo2regexp[i].length;
            log.info("removed " + removed + " multiple pattern references total refs: " + total_refs);
        }

        /**
         * The header sets width and defined count, and init must run before any motif line because
         * rows are filled as lines arrive. Each line gives id, regexp and, in its fourth tab
         * field, comma-separated oligo indices; o2ref holds the next free slot per oligo.
         */
        void readPatterns(File f) {
            try {
                BufferedReader bfr = new BufferedReader(new FileReader(f));
                String line = bfr.readLine();

                Matcher m = headerP.matcher(line);
                // A first line that does not match the header format stops reading with a
                // RuntimeException.
                if (!m.matches())
                    throw new RuntimeException("invalid header for motif file: "+line);
                nwidth = Integer.parseInt(m.group(1));
                ndef = Integer.parseInt(m.group(2));
                init();
                int[] o2ref = new int[total_max_oligo];
                log.info(String.format("will read %s patterns from %s width: %d ndef: %d  total oligos: %d\n",
                        m.group(3), f.getName(), nwidth, ndef, total_max_oligo));
                while (null != (line = bfr.readLine())) {
                    String[] sp = tabP.split(line);
                    TFRegexp tfr = new TFRegexp();
                    tfr.regexp_id = Integer.parseInt(sp[0]);
                    tfr.regexp = sp[1];
                    tfregexps.add(tfr);
                    String[] osp = commaP.split(sp[3]);
                    tfr.nref = osp.length;
                    for (int j = 0; j < osp.length; j++) {
                        int oligo_idx = Integer.parseInt(osp[j]);
                        oligo2regexp[oligo_idx][o2ref[oligo_idx]++] = tfr.regexp_id;
                    }
                    // Progress is logged every 10000 motifs.
                    if (tfregexps.size()%10000 == 0)
                        log.info("read " + tfregexps.size() + " regexps...");
                }
                removeDuplicateOligoRefs();
                bfr.close();
            } catch (IOException e) {
                throw new RuntimeException("error: " + e.getMessage() + " while reading pattern file from "+f.getAbsolutePath(), e);
            }
        }
        /**
         * Appends one zero counter per motif.
         */
        void initHitLists() {
            for (int i = 0; i < tfregexps.size(); i++)
                motif_occurences.add(0);
        }
        /**
         * Allocates 4^nwidth rows of ncomb slots, e.g. 1048576 rows of 210 for width 10 with 6
         * defined, and resets the base table.
         */
        void init() {
            total_max_oligo = (int)Math.pow(4.0, nwidth);
            int ncomb = (int) (fact(nwidth) / (fact(ndef) * fact(nwidth-ndef)));
            oligo2regexp = new int[total_max_oligo][ncomb];
            for (int i = 0; i < total_max_oligo; i++) {
                int[] r = oligo2regexp[i];
                for (int j = 0; j < ncomb; j++)
                    r[j] = -1;
            }
            for (int i = 0; i < mapping.length; i++)
                mapping[i] = -1;
            // Characters are shifted by 'A', so 'A' lands at 0 and 'T' at 19.
            mapping[(int) 'A' - shiftbase] = 0;
            mapping[(int) 'C' - shiftbase] = 1;
            mapping[(int) 'G' - shiftbase] = 2;
            mapping[(int) 'T' - shiftbase] = 3;
        }
        /**
         * Defaults to width 10 with 6 defined positions.
         */
        public RegexSearcher() {
            this(10, 6);
        }
        public RegexSearcher(int nwidth, int ndefined) {
            this(nwidth, ndefined, false);
        }
        /**
         * With noinit true only the empty tables are allocated: no motifs are generated and no
         * counters exist.
         */
        public RegexSearcher(int nwidth, int ndefined, boolean noinit) {
            this.nwidth = nwidth;
            this.ndef = ndefined;
            init();
            if( noinit)
                return;
            generatePatterns();
            initHitLists();
        }

        /**
         * Loads a written index; hit counters are not set up here, so initHitLists must run before
         * updateHits.
         */
        public RegexSearcher(File infile) {
            readPatterns(infile);
        }
        /**
         * Field initializers run before constructor bodies, so these defaults are replaced by the
         * constructor arguments or, for the file constructor, by the header values read in
         * readPatterns.
         */
        int ndef = 6;
        int nwidth = 10;
    }
    static class OligoRegexpInfo {
        int regexp_id;
        int regexp_start_in_oligo;
        int regexp_end_in_oligo;
    }

    /**
     * Complement table for every char below Character.MAX_VALUE; zero means no complement, and
     * lower-case bases map to upper-case complements.
     */
    static char[] REVERSE_DNA = new char[Character.MAX_VALUE];
    static double log2;
    static {
        for (char c = 0; c < Character.MAX_VALUE; c++)
            REVERSE_DNA[c] = 0;
        REVERSE_DNA['T'] = 'A'; REVERSE_DNA['A'] = 'T';
        REVERSE_DNA['G'] = 'C'; REVERSE_DNA['C'] = 'G';
        REVERSE_DNA['t'] = 'A'; REVERSE_DNA['a'] = 'T';
        REVERSE_DNA['g'] = 'C'; REVERSE_DNA['c'] = 'G';
        log2 =Math.log(2);
    }

    /**
     * Reverses s and complements each base, keeping characters without a table entry such as '.';
     * e.g. "AC.g" becomes "C.GT".
     */
    static String revcomp(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = s.length()-1; i >= 0; i--) {
            char ch = REVERSE_DNA[s.charAt(i)];
            if (ch == 0)
                sb.append(s.charAt(i));
            else
                sb.append(ch);
        }
        return sb.toString();
    }


    /**
     * Names, bigwig files and readers are parallel vectors sharing one index per cell line.
     */
    public static class CleavageFiles {
        public Vector<String> names = new Vector<String>();
        Vector<File> bigwigs = new Vector<File>();
        Vector<BBFileReader> readers = new Vector<BBFileReader>();
        public CleavageFiles() {

        }
        /**
         * Opens the parent's readers first so the chosen readers can be shared; the subset then
         * has as many readers as files and never reopens them.
         */
        public CleavageFiles(CleavageFiles parent, int... indeces) {
            parent.initReaders();
            for (int index: indeces) {
                names.add(parent.names.get(index));
                bigwigs.add(parent.bigwigs.get(index));
                readers.add(parent.readers.get(index));
            }
        }

        public int getIndexbyName(String n) {
            for (int i = 0; i < names.size(); i++)
                if (names.get(i).equals(n))
                    return i;
            return -1;
        }

        /**
         * Returns null when no cell line has that name.
         */
        public BBFileReader getbyName(String n) {
            initReaders();
            int index = getIndexbyName(n);
            if (index < 0)
                return null;
            return readers.get(index);
        }

        /**
         * Opens one BBFileReader per bigwig unless the counts already match; a failure to open
         * becomes a RuntimeException naming the file.
         */
        void initReaders() {
            if (readers.size() == bigwigs.size())
                return;
            for (File bbfile: bigwigs) {
                try {
                    BBFileReader bb = new BBFileReader(bbfile.getAbsolutePath());
                    readers.add(bb);
                } catch (IOException e) {
                    throw new RuntimeException("error: " + e.getMessage() + " at openen bigwig: "+bbfile.getAbsolutePath(), e);
                }

            }
        }
        /**
         * Each line holds a name and a bigwig path separated by whitespace; lines whose file does
         * not exist are reported and skipped.
         */
        public void init(File f)  throws IOException {
            String line = null;
            BufferedReader bfr = new BufferedReader(new FileReader(f));
            // Starts at -1 so the reported line numbers are zero-based.
            int ln = -1;
            while (null != (line = bfr.readLine())) {
                ln++;
                String[] sp = line.split("\\s+");
                File bbf = new File(sp[1]);
                if (!bbf.exists()) {
                    System.err.println("bigwig file: " + bbf.getAbsolutePath() + " (line:"+ln+" in "+f.getAbsolutePath()+" does not exist, skipping...");
                    continue;
                }
                names.add(sp[0]);
                bigwigs.add(bbf);
            }
            bfr.close();
        }
    }

    /**
     * One footprint interval called in a single cell line.
     */
    public static class FPInfo {
        int start;
        int end;
        CellLine cl;
    }

    public static class ChrPos implements Comparable<ChrPos> {
        int pos;
        boolean start;
        boolean center = false;
        /**
         * Cell lines with a boundary at this position or one base away, as filled by update.
         */
        HashSet<CellLine> supports = new HashSet<CellLine>();

        public ChrPos(int p, boolean s) {
            pos = p;
            start = s;
        }

        // by position, starts before ends at the same position
        public int compareTo(ChrPos o) {
            int diff = pos - o.pos;
            if (diff != 0)
                return diff;
            return start ? -1 : 1;
        }

        public String toString() {
            return String.format("%d (start: %s center: %s) support (%d): %s", pos, "" + start, "" + center, supports.size(), "" + supports);
        }
    }

    public static class MergedFP {
        String chr;
        ChrPos start;
        ChrPos end;
        int support;

        /**
         * Support counts cell lines present at both boundaries; e.g. start supports {K, H} and end
         * supports {H, G} give support 1.
         */
        public MergedFP(String chr, ChrPos start, ChrPos end) {
            this.chr = chr;
            this.start = start;
            this.end = end;
            // count cell lines supporting both boundaries
            support = 0;
            for (CellLine cl: end.supports) {
                if (!start.supports.contains(cl))
                    continue;
                support++;
            }
        }

        /**
         * Comma-joined names of the cell lines counted in support, in the iteration order of the
         * end's support set.
         */
        public String getSupporting() {
            StringBuffer sb = new StringBuffer();
            for (CellLine cl: end.supports) {
                if (!start.supports.contains(cl))
                    continue;
                if (sb.length() > 0)
                    sb.append(',');
                sb.append(cl.name);
            }
            return sb.toString();
        }

        public String toString() {
            return String.format("%s %d-%d support: %d\n", chr, start.pos, end.pos, support);
        }
    }

    // adds support for the footprint boundary and its direct neighbours
    static void update(HashMap<Integer, ChrPos> m, FPInfo fp, boolean start) {
        // For a boundary at 100, positions 99, 100 and 101 each gain this cell line, and only 100
        // is flagged as a center. A position keeps the start flag of whichever boundary created it
        // first.
        int center = start ? fp.start : fp.end;
        for (int i = center - 1; i < center + 2; i++) {
            ChrPos cp = m.get(i);
            if (cp == null)
                m.put(i, cp = new ChrPos(i, start));
            if (i == center)
                cp.center = true;
            cp.supports.add(fp.cl);
        }
    }

}
