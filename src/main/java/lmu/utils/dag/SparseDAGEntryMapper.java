/*
 * Keeps a hash-based mapping between objects and DAG entries without an entity index array. The
 * public addMapping records the object under the given entry in the direct maps and under every
 * ascendant in the _all maps. It keeps the forward and reverse maps in step, so lookups by entry
 * or by object read the maps directly. Methods that need integer entity indices throw instead.
 */
package lmu.utils.dag;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

public class SparseDAGEntryMapper<A> extends  DAGEntryMapper<A> {
	/**
	 * Forward maps from entry to objects; the _all variant, like obj2entries_all below, holds the
	 * links added through ascendants.
	 */
	HashMap<DAGEntry,HashSet<A>> entry2objects=new HashMap();
	HashMap<DAGEntry,HashSet<A>> entry2objects_all=new HashMap();

	HashMap<A,HashSet<DAGEntry>> obj2entries=new HashMap();
	HashMap<A,HashSet<DAGEntry>> obj2entries_all=new HashMap();

	public SparseDAGEntryMapper(DAG dag,String entry_source_name) {
		super(dag,entry_source_name);
		// Sets the inherited build flags at once, because the maps are current after each
		// addMapping and compileLookup has nothing to do.
		entry_array_set=true;
		entries_compiled=true;
	}

	/**
	 * Adds obj to the entry's object set and entry to obj's entry set in the chosen pair of maps,
	 * creating each set on first use; the sets absorb repeated calls.
	 */
	void addMapping(A obj,DAGEntry entry,boolean direct) {
		HashMap<DAGEntry,HashSet<A>> src=direct?entry2objects:entry2objects_all;
		HashMap<A,HashSet<DAGEntry>> rev_src=direct?obj2entries:obj2entries_all;
		HashSet<A> hs=src.get(entry);
		if(hs==null) {src.put(entry,hs=new HashSet());}
		hs.add(obj);

		HashSet<DAGEntry> h=rev_src.get(obj);
		if(h==null) {rev_src.put(obj,h=new HashSet());}
		h.add(entry);
	}
	/** maps obj directly to entry and indirectly to all ascendants of entry */
	public
	boolean addMapping(A obj,DAGEntry entry) {
		log.debug("add mapping to %s:%s:%s: obj: %s  dag entry: %s",dag.provider,dag.name,entry_source_name,obj,entry);
		addMapping(obj,entry,true);
		// Each ascendant returned by getAscendetsIterator(-1) gets an indirect link in the _all
		// maps.
		Iterator<DAGEntry> it=entry.getAscendetsIterator(-1);
		while(it.hasNext()) {
			DAGEntry de=it.next();
			addMapping(obj,de,false);
		}
		return true;

	}

	public Vector<DAGEntry> getAnnotatedDAGEntries(boolean only_direct_annotated) {
		Vector<DAGEntry> annotated=new Vector();
		// Returns the keys of the ascendant map in HashMap order.
		annotated.addAll(entry2objects_all.keySet());
		return annotated;
	}

	public Iterator<DAGEntry> getDAGEntries(A entity, boolean only_direct_annotated) {
		HashMap<A,HashSet<DAGEntry>> src=only_direct_annotated?obj2entries:obj2entries_all;
		HashSet<DAGEntry> hs=src.get(entity);
		// Returns null rather than an empty iterator for an object with no links, so callers must
		// check for null.
		return hs==null?null:hs.iterator();
	}
	public void compileLookup() {
	}
	public int getNumEntities(DAGEntry dag_entry,boolean only_direct_annotated) {
		HashSet<A> h=getEntrySet(dag_entry,only_direct_annotated);
		// An entry with no objects counts as 0.
		return h==null?0:h.size();
	}
	public Iterator<DAGEntry> getDAGEntries(int entity_idx, boolean only_direct_annotated) {
		throw new RuntimeException("cannot use with sparse dag mapper");
	}
	public Vector<Integer> getEntryIndecesVector(DAGEntry dag_entry,boolean only_direct_annotated) {
		throw new RuntimeException("cannot use with sparse dag mapper");
	}
	public int[] getEntryIndeces(DAGEntry dag_entry,boolean only_direct_annotated) {
		throw new RuntimeException("cannot use with sparse dag mapper");
	}
	public Iterator getEntries(DAGEntry dag_entry,boolean only_direct_annotated,Object[] entities) {
		throw new RuntimeException("cannot use with sparse dag mapper");
	}
	public Iterator<A> getEntries(DAGEntry dag_entry,boolean only_direct_annotated,Vector entities) {
		// Goes through getEntryIndecesVector, so this method throws as well.
		return new IndexedIterator(entities,getEntryIndecesVector(dag_entry,only_direct_annotated));
	}
	HashSet<A> getEntrySet(DAGEntry dag_entry,boolean only_direct_annotated) {
		HashMap<DAGEntry,HashSet<A>> src=only_direct_annotated?entry2objects:entry2objects_all;
		return src.get(dag_entry);
	}
	public Iterator<A> getEntries(DAGEntry dag_entry,boolean only_direct_annotated) {
		log.info("%s:%s will getentries to %s direct: %s",dag,entry_source_name,dag_entry,only_direct_annotated);
		HashSet<A> h=getEntrySet(dag_entry,only_direct_annotated);
		// Returns null for an entry without objects.
		return h==null?null:h.iterator();
	}

}
