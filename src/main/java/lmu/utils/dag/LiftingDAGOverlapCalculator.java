/*
 * Extends the direct overlaps between two DAG entry mappings by lifting them up both DAGs until
 * nothing new appears. The superclass setup and calcOverlappingSets fill setid2setid2mappings, one
 * map per first-DAG entry from second-DAG entry id to overlap id. Each pass then copies every pair
 * of an entry to all of its ancestors and adds the ancestors of each mapped second-DAG entry,
 * giving each new pair the next id. The final count sizes overlapping_entries and num_overlaps.
 */
package lmu.utils.dag;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

public class LiftingDAGOverlapCalculator extends DAGEntityOverlap {
    
    lmu.utils.Logger log = lmu.utils.LogConfig.getLogger();
    /**
     * While false, the ancestor-extension branch runs and the parent-by-parent lifting below is
     * skipped.
     */
    boolean SIMULTANEOUS_LIFITING = false;
    public LiftingDAGOverlapCalculator(DAGEntryMapper dem1, DAGEntryMapper dem2, boolean no_linear_related ) {
        this(dem1,dem2,no_linear_related, null );
    }
    
    public LiftingDAGOverlapCalculator(DAGEntryMapper dem1, DAGEntryMapper dem2, boolean no_linear_related, Collection relevant_entities ) {
        super(dem1, dem2, true, no_linear_related);

        // then do lifting overlap
        int noverlaps = 0;
        if (relevant_entities != null)
            noverlaps= calcOverlappingSets(relevant_entities, -1);
        else
            noverlaps= calcOverlappingSets((Iterator) null, -1);                                
                
        log.debug("lifting overlap comparator has %d direct overlaps for %s vs %s", noverlaps, dem1,dem2);

        int D1N = dem1.dag.getSize();
        
        
        // New overlap ids continue after the direct ones; since ov_idx and added rise together,
        // ov_idx always equals total after a pass.
        int ov_idx = noverlaps;
        int total = noverlaps, added = total, iter=0;
        // repeat until an iteration adds no new overlaps
        while (added > 0) {
            iter++;
            log.debug("start extending iterations %d last iter added: %d total: %d", iter, added, total);
            added = 0;
            for (int i=0;i<D1N;i++) {
                HashMap<Integer,Integer> h = setid2setid2mappings[i];            
                HashSet<DAGEntry> parents1 = dem1.dag.getByIdx(i).getParents();
                Vector<Integer> totest = new Vector<Integer>();
                // The keys are copied because h gains keys in the loop below; iterating h.keySet()
                // directly would throw ConcurrentModificationException.
                totest.addAll(h.keySet());
                
                // do extended lifting of non-fixed parts to its parents first
                if (!SIMULTANEOUS_LIFITING) {
                    Iterator<DAGEntry> dit = dem1.dag.getByIdx(i).getAscendetsIterator(-1);
                    while (dit.hasNext()) {
                        DAGEntry anc1 = dit.next();
                        HashMap<Integer,Integer> d1h = setid2setid2mappings[anc1.id];
                        for (int j : totest) {
                            // Existing pairs keep their id, so each pair is numbered and counted
                            // once.
                            if (d1h.containsKey(j))continue;
                            added++;
                            d1h.put(j, ov_idx++);
                        }
                    }

                    for (int j : totest) {
                        dit = dem2.dag.getByIdx(j).getAscendetsIterator(-1);
                        while (dit.hasNext()) {
                            DAGEntry anc2 = dit.next();
                            if (h.containsKey(anc2.id)) continue;
                            added++;
                            h.put(anc2.id, ov_idx++);                    
                        }
                    }
                }
                    
                // now do true lifting process one step up in all possible directions
                for (int j : totest ) {
                    HashSet<DAGEntry> parents2 = dem2.dag.getByIdx(j).getParents();
                    // now do lifting for every combination of lifitng 
                    if (SIMULTANEOUS_LIFITING)
                    for (DAGEntry d1 : parents1) {
                        HashMap<Integer,Integer> d1h = setid2setid2mappings[d1.id];
                        for (DAGEntry d2 : parents2) {
                            if ( (no_linear_related && areLinearRelated(d1.id, d2.id) ) || d1h.containsKey(d2.id))
                                continue;
                            added++;
                            d1h.put(d2.id, ov_idx++);                    
                        }
                    }
                }
            }
            total += added;
        }
        log.debug("after finishing iterations got total: %d", total);
        // One row per overlap id, for ids from 0 to total-1.
        overlapping_entries = new Object[total][];
        num_overlaps = total;
    }
}
