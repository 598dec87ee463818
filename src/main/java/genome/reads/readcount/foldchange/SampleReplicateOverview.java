/*
 * Compares sequencing replicates by how well their normalized read counts correlate, then regroups
 * them into conditions. main reads a table in which each column ending in the count suffix is a
 * replicate and scales each replicate by its TOTAL row. For four fractions of each replicate's
 * ranked genes, it correlates that replicate with every other one and writes the three closest
 * partners per fraction to an HTML index. Replicates start grouped by a condition parsed from
 * their names. SampleCorrInfo scores a grouping by summing each condition's lowest within-group
 * correlation, and switchRepl proposes swaps that a greedy loop applies while the score rises. The
 * final grouping, all condition pairs and a single-linkage clustering of all replicates are
 * written out.
 */
package genome.reads.readcount.foldchange;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Vector;

import lmu.utils.BufferPrintWriter;
import lmu.utils.DataTable;
import lmu.utils.FileUtils;
import lmu.utils.IteratorUtils;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.clustering.EntryGroup;
import lmu.utils.clustering.SingleLinkage;
import lmu.utils.tuple.Tuple3;

public class SampleReplicateOverview {
    /**
     * Marks a replicate's count column; main strips it to get the replicate name and appends it
     * again to read that replicate's value.
     */
    static final String DSSUFF = ".ds";
    
    /**
     * Builds the grouping that results from exchanging two replicates between their conditions, or
     * returns null when both already share a condition. Condition sizes never change, e.g.
     * c1={a,b}, c2={c,d} with a and c swapped gives c1={b,c}, c2={d,a}.
     */
    static HashMap<String, HashSet<String>> switchRepl(SampleCorrInfo sci, String repl1, String repl2) {
        String c1 = sci.r2c.get(repl1);
        String c2 = sci.r2c.get(repl2);
        if (c1.equals(c2)) return null;
        HashMap<String, HashSet<String>> rv = new HashMap<>();
        // Conditions not involved in the swap reuse the very set objects held by sci rather than
        // copies.
        for (String c : sci.cond2reps.keySet()) {
            if (!c.equals(c1) && !c.equals(c2)) rv.put(c, sci.cond2reps.get(c));
        }
        HashSet<String> s1 = ObjectGetter.filterToSet(sci.cond2reps.get(c1), 
                _s -> !_s.equals(repl1));
        s1.add(repl2);
        HashSet<String> s2 = ObjectGetter.filterToSet(sci.cond2reps.get(c2), 
                _s -> !_s.equals(repl2));
        s2.add(repl1);
        rv.put(c1, s1);
        rv.put(c2, s2);
        return rv;
    }
    
    /**
     * Evaluates one grouping of replicates into conditions using the directed correlations of one
     * quantile, and keeps per-condition statistics and a single-linkage clustering for printing.
     */
    static class SampleCorrInfo {
        HashMap<String, HashSet<String>> cond2reps;
        HashMap<String, Vector<Double>> cond2corr=new HashMap<>();
        HashMap<String, NumUtils.BasicNumberInfo<Double>> cond2dist = new HashMap<>();
        /**
         * Replicate to condition lookup, filled by the constructor and read by switchRepl to find
         * each replicate's current condition.
         */
        HashMap<String, String> r2c = new HashMap<>();
        /**
         * For each condition and replicate, every directed correlation that replicate takes part
         * in, added once per direction of the pair.
         */
        HashMap<String, HashMap<String, Vector<Double>>> cond2rep2corr = new HashMap<>();
        HashMap<String, SingleLinkage<String, Double>> cond2cluster = new HashMap<>();
        /**
         * Sum over conditions of the minimum within-condition correlation; higher means the
         * weakest pair in each group agrees better.
         */
        double score = 0;
        /**
         * idx selects which quantile's correlation map in r2corr is used; main passes 1, the 0.7
         * fraction.
         */
        public SampleCorrInfo(HashMap<String, HashSet<String>> cond2reps, Vector<HashMap<UPair<String>,Double>> r2corr, int idx) {
            this.cond2reps = cond2reps;
            for (String c : cond2reps.keySet()) {
                Vector<String> r = ObjectGetter.toVector(cond2reps.get(c));
                ObjectGetter.apply(r, _s->{ 
                    r2c.put(_s, c); });
                HashMap<UPair<String>,Double> r2score = new HashMap<>();
                Vector<Double> corrs = new Vector<>();
                // Visits every ordered pair of distinct replicates, so a condition of n replicates
                // contributes n*(n-1) correlations and a single-replicate condition contributes
                // none.
                for (int i = 0; i < r.size(); i++) {
                    for (int j = 0 ; j < r.size(); j++) {
                        if (i !=j) {
                            // The unboxing needs the directed pair to be present; main fills these
                            // maps for every ordered pair of distinct replicates.
                            double corr = r2corr.get(idx).get(UPair.createU(r.get(i), r.get(j)));
                            // Both directions of a pair land on the same sorted key, so that key
                            // is updated twice.
                            MapBuilder.update(r2score, UPair.createUSorted(r.get(i), r.get(j)), corr);
                            MapBuilder.updateMMV(cond2rep2corr, c, r.get(i), corr);
                            MapBuilder.updateMMV(cond2rep2corr, c, r.get(j), corr);
                            corrs.add(corr);
                        }
                    }
                }
                // Turns each sorted pair into a linkage edge weighted by its value, sorted by that
                // weight before being fed to the clustering.
                Vector<SingleLinkage.SimpleLinkable<String, Double>> simscores = NumUtils.sort(ObjectGetter.map(r2score.entrySet(), 
                        _e-> new SingleLinkage.SimpleLinkable<>(_e.getKey().getFirst(), 
                                _e.getKey().getSecond(), _e.getValue())), _s->_s.getInfo(), 
                        true);
                SingleLinkage<String, Double> sl = new SingleLinkage<>(r, simscores.iterator());
                cond2cluster.put(c, sl);
                cond2corr.put(c, corrs);
                NumUtils.BasicNumberInfo<Double> bni = NumUtils.getNumInfo(corrs);
                // Adds this condition's weakest correlation, e.g. minima 0.8 and 0.6 in two
                // conditions give a score of 1.4.
                score += bni.min;
                cond2dist.put(c, bni);
            }
        }
        /**
         * Merge values are halved because each sorted pair received the correlations of both
         * directions.
         */
        public String toString() {
            BufferPrintWriter bpw = new BufferPrintWriter();
            bpw.printf("score: %2.3f\n", score);
            for (String c : cond2reps.keySet()) {
                bpw.printf("\t%s: %s\n\t %s\n\n", c, cond2reps.get(c), cond2dist.get(c).getInfoWithQ());
                for (EntryGroup<String,Double> eg : cond2cluster.get(c).getAllMerges()) {
                    bpw.printf("\t\t\t%s, %s: %2.2f\n", 
                        eg.getMerger1(), eg.getMerger2(), eg.getMergeInfo()*0.5);
                }
            }
            return bpw.getBuffer();
        }
       
    }
    
    /**
     * One directed comparison: replicate s1's chosen genes, their normalized counts in s1 and s2,
     * and the resulting correlation at fraction q.
     */
    static class SampleRepInfo {
        String s1, s2;
        double q;
        Vector<String> ids;
        Vector<Double> r1,r2;
        double corr;
        public SampleRepInfo(String s1, String s2, double q, Vector<String> ids) {
            this.s1=s1;
            this.s2 =s2;
            this.q=q;
            this.ids = ids;    
        }
        public String toString() {
            return String.format("%s: %2.2f", s2, corr);
        }
    }
    
    /**
     * Options: tsv input table, od output directory, maxswitch limit on greedy swaps, and an
     * optional substring filter on replicate names.
     */
    public static void main(String[] args) {
        SimpleOptionParser cmd = new SimpleOptionParser("tsv", "od", "maxswitch", "filter");
        cmd.setFile("tsv");
        cmd.setDir("od");
        cmd.setInt("maxswitch");
        cmd.setDefault("maxswitch", "100000");
        cmd.setOptional("filter");
        // Stops without output when the arguments cannot be parsed.
        if (!OptionParser.parseParams(args, true, false, true, true, cmd)) {
            return;
        }
        File od = cmd.getFile("od");
        int maxsw = cmd.getInt("maxswitch");
        
        DataTable dt = DataTable.readFile(cmd.getFile("tsv"));
        Vector<String> repls = ObjectGetter.toSortedVector(ObjectGetter.filter_and_map(dt.header.getHeaderNames(), 
                _s->_s.endsWith(DSSUFF), _s->_s.substring(0,_s.length()-DSSUFF.length())), true);
        if (cmd.isOptionSet("filter")) {
            String f = cmd.getValue("filter");
            // Keeps only replicates whose name contains the filter text anywhere.
            repls = ObjectGetter.filter(repls, _r->_r.indexOf(f)>=0);
        }
        System.out.println(ObjectGetter.toSortedVector(ObjectGetter.filter(dt.header.getHeaderNames(), _s->_s.endsWith(DSSUFF)),true));
        System.out.printf("got >%s<\n", repls);
        PrintWriter pw = FileUtils.getWriter(od, "index.html");
        pw.printf("<html><body>\n");
        final int STEP = 6;
        // Lays out the jump links in rows of six, e.g. 14 replicates give rows of 6, 6 and 2.
        for (int i = 0; i< repls.size(); i += STEP) {
            Vector<String> sub = VectorUtils.slice(repls, i, Math.min(repls.size(), i + STEP));
            pw.printf("<br>%s\n", StringUtils.joinObjects(" &nbsp; ", ObjectGetter.map(sub, 
                    _s->String.format("<a href='#%s'>%s</a>", _s, _s))));
        }
        
        
        // Collects, per replicate, the count of each geneid from its suffixed column; the table
        // must contain a row whose geneid is TOTAL, since normalization reads it.
        HashMap<String, HashMap<String, Double>> rep2gene2count = new HashMap<>();
        for (int i = 0; i < dt.getSize(); i++) {
            ObjectGetter og = dt.getDataAt(i);
            ObjectGetter.apply(repls, _s->
               MapBuilder.updateM(rep2gene2count, _s, og.getString("geneid"), og.getDouble(_s+DSSUFF)));
        }
        HashMap<String, HashMap<String, Double>> rep2gene2ncount = new HashMap<>();
        HashMap<String, Vector<Pair<String,Double>>> rep2sortednormcounts = new HashMap<>();
        for (String s : repls) {
            // Scales counts to per million of the TOTAL row, e.g. TOTAL 2,000,000 gives norm 0.5,
            // so a count of 300 becomes 150.
            double norm = 1000000.0 / rep2gene2count.get(s).get("TOTAL");
            Vector<Pair<Double, String>> data = Pair.convert_reverse_sorted(rep2gene2count.get(s),false);
            
            // The sorted list starts at index 1, leaving out the first pair of the ranking, while
            // the lookup map below keeps every entry.
            rep2sortednormcounts.put(s,ObjectGetter.map(IteratorUtils.getIntIterator(1,data.size()), 
                    _i->Pair.create(data.get(_i).getSecond(), data.get(_i).getFirst()*norm)));
            rep2gene2ncount.put(s,ObjectGetter.buildMap(data,_p->_p.getSecond(),
                    _p->_p.getFirst()*norm));
        }
        // Index 0 (0.9) feeds the final clustering and index 1 (0.7) feeds the regrouping; the
        // HTML shows all four.
        Vector<Double> qs = ObjectGetter.toVector(0.9, 0.7,0.75,0.5);
        Vector<HashMap<UPair<String>,Double>> r2corr = ObjectGetter.map(qs, _q->new HashMap<>());
        for (int ri = 0; ri < repls.size(); ri++) {
            String s=repls.get(ri);
            Vector<Pair<String,Double>> v = rep2sortednormcounts.get(s);
            HashMap<String,Double> m1 = rep2gene2ncount.get(s); 
            pw.printf("<a name='%s'><h2> %s </h2></a>\n", s,s);
            pw.printf("<table border=1><tr><th>q</th><th>1</th><th>2</th><th>3</th><th>rest</th></tr>\n");
            for (int qi = 0 ; qi < qs.size(); qi++) {
                // Takes the leading fraction of this replicate's ranking, truncated, e.g. 1000
                // genes at 0.75 give 750 ids.
                Vector<String> ids = ObjectGetter.map(VectorUtils.slice(v,0,(int)(qs.get(qi)*v.size())),
                        _p->_p.getFirst());
                Vector<Double> r1 = ObjectGetter.map(ids, _g->m1.get(_g));
                
                Vector<SampleRepInfo> reps = new Vector<>();
                for (int j=0; j < repls.size(); j++) {
                    if (j==ri) continue;
                    String s2 = repls.get(j);
                    HashMap<String,Double> m2 = rep2gene2ncount.get(s2); 
                    // The gene set comes from s's ranking, so (s, s2) and (s2, s) are computed on
                    // different genes and stored as separate directed entries.
                    Vector<Double> r2 = ObjectGetter.map(ids, _g->m2.get(_g));
                    SampleRepInfo sri = new SampleRepInfo(s, s2, qs.get(qi), ids);
                    sri.r1 = r1;
                    sri.r2 = r2;
                    sri.corr = NumUtils.corr(sri.r1,sri.r2);
                    reps.add(sri);
                    r2corr.get(qi).put(UPair.createU(sri.s1, sri.s2), sri.corr);
                }
                // Orders partners by correlation so the first three columns show the best matches
                // and the rest go into the last cell.
                NumUtils.sort(reps, _r->_r.corr ,true);
                pw.printf("<tr><th>%2.2f</th>", qs.get(qi));
                for (int k  = 0; k < 3 && k < reps.size(); k++) {
                    SampleRepInfo sri = reps.get(k);
                    pw.printf("<td>%s: (%2.3f)</td>", sri.s2, sri.corr);
                }
                pw.printf("<td>");
                for (int k  = 3; k < reps.size(); k++) {
                    SampleRepInfo sri = reps.get(k);
                    pw.printf("%s (%2.3f) ", sri.s2, sri.corr);
                }
                pw.printf("</td></tr>\n");
            }
            pw.printf("</table>\n");
            
        }
        pw.printf("</html>\n");
        pw.close();
        // Condition is the second and third fields after splitting on underscore or dot, e.g.
        // x_c1_t2.1 gives c1_t2; names need at least three fields.
        HashMap<String,String> rep2cond = ObjectGetter.buildMap(repls, _s->_s, _s->{
            String[] sp =_s.split("_|\\.");
            return sp[1]+"_"+sp[2];
        });
        
        HashMap<String,HashSet<String>> cond2reps=ObjectGetter.buildMultiMap(rep2cond.entrySet(),_k->_k.getValue(),
                _k->_k.getKey());
        SampleCorrInfo sci = new SampleCorrInfo(cond2reps, r2corr, 1);
        double oldscore=0;
        System.out.printf("init solution: \n%s\n",sci);
        
        Vector<String> repv = ObjectGetter.toVector(rep2cond.keySet());
        int nswitched=0;
        // greedily apply the best replicate swap between two conditions while the score improves
        while (sci.score-oldscore > 0.1) {
            oldscore = sci.score;
            Vector<Tuple3<String,String,SampleCorrInfo>> changes=new Vector<>();
            for  (int i = 0; i <repv.size();i++) {
                // Tries every unordered replicate pair once; pairs in the same condition yield
                // null and are skipped.
                for (int j = i+1; j < repv.size(); j++) {
                    
                    HashMap<String, HashSet<String>> nm = switchRepl(sci, repv.get(i), repv.get(j));
                    if (nm != null) changes.add(Tuple3.create(repv.get(i), repv.get(j), 
                        new SampleCorrInfo(nm, r2corr,1)));
                }
            }
            NumUtils.sort(changes, _t->_t.get2().score,true);
            // A best swap that does not raise the score ends the search with the current solution.
            // If every replicate shares one condition, no swap exists and get(0) throws.
            if (changes.get(0).get2().score <= sci.score) break;
            sci=changes.get(0).get2();
            System.out.printf("best change: %s <-> %s\n", changes.get(0).get0(), changes.get(0).get1());
            System.out.println(sci);
            // Caps the number of applied swaps at maxswitch plus one, e.g. maxswitch 0 still
            // applies the first improving swap.
            if (++nswitched > maxsw) break;
        }
        
        pw = FileUtils.getWriter(od, "conditions.mapping");
        for (Map.Entry<String,HashSet<String>>e : sci.cond2reps.entrySet()) {
            // Writes each condition with underscores turned into dots, followed by its replicates
            // separated by tabs.
            pw.printf("%s\t%s\n", e.getKey().replaceAll("_","."), StringUtils.join("\t", e.getValue()));
        }
        pw.close();
        
        Vector<String> cl = ObjectGetter.toVector(sci.cond2reps.keySet());
        pw = FileUtils.getWriter(od, "conditions.pairs");
        // Lists every unordered pair of distinct conditions once, in the order of the condition
        // set.
        for (int i = 0; i < cl.size(); i++) {
            for (int j = i+1; j < cl.size(); j++) {
                pw.printf("%s\t%s\n", cl.get(i).replaceAll("_","."), cl.get(j).replaceAll("_","."));
            }
        }
        pw.close();
        // Clusters all replicates together, ignoring conditions, using the 0.9 fraction
        // correlations.
        HashMap<UPair<String>,Double> r2score = new HashMap<>();
        Vector<Double> corrs = new Vector<>();
        for (int i = 0; i < repv.size(); i++) {
            for (int j = 0 ; j < repv.size(); j++) {
                if (i !=j) {
                    double corr = r2corr.get(0).get(UPair.createU(repv.get(i), repv.get(j)));
                    MapBuilder.update(r2score, UPair.createUSorted(repv.get(i), repv.get(j)), corr);
                    
                }
            }
        }
        Vector<SingleLinkage.SimpleLinkable<String, Double>> simscores = NumUtils.sort(ObjectGetter.map(r2score.entrySet(), 
                _e-> new SingleLinkage.SimpleLinkable<>(_e.getKey().getFirst(), 
                        _e.getKey().getSecond(), _e.getValue())), _s->_s.getInfo(), 
                true);
        SingleLinkage<String, Double> sl = new SingleLinkage<>(repv, simscores.iterator());
        System.out.printf("similariteis\n");
        // Printed merge values are halved since each sorted pair accumulated the correlations of
        // both directions.
        for (EntryGroup<String,Double> eg : sl.getAllMerges()) {
            System.out.printf("\t\t\t%s, %s: %2.2f\n", 
                eg.getMerger1(), eg.getMerger2(), eg.getMergeInfo()*0.5);
        }
    }
}
