/*
 * Keeps a many-to-many mapping between an indexed list of external entries and the nodes of a DAG,
 * and answers lookups in both directions, either for direct annotations or with each annotation
 * carried up to all ascendant nodes. Entries are collected with addEntry/addEntries or handed over
 * whole with setEntryArray. compileEntries then freezes them into entry_array and creates one
 * empty mapping list per entry, and addMapping and removeMapping edit those lists by entry index.
 * Each edit clears the compiled flag, and the lookup methods call compileLookup, which rebuilds
 * all lookup arrays only while that flag is clear. saveToDb and loadFromDb persist the direct
 * mappings as (DAG entry id, entry index) rows, so loading needs the same entry order.
 */
package lmu.utils.dag;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.CollectionIterator;
import lmu.utils.DbDefinition;
import lmu.utils.EPreparedStatement;
import lmu.utils.FRuntimeException;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.SQLUtils;

/**
 * A DAGEntryMapper maps a collection of external entries (e.g. gene symbols, proteins,
 * medline abstracts) to the nodes of a DAG (e.g. gene ontology entries, protein classes).
 * Internally only indices of the entries and of the DAG nodes are stored.
 * compileLookup has to be called before the mappings are queried; it builds the direct
 * mappings as well as the mappings propagated to all ascendants.
 * */


public class DAGEntryMapper<A> implements Serializable{
	/**
	 * Table layout for persisted mappings: one row per direct mapping, holding the DAG entry id
	 * and the entry's position in the entry array.
	 */
	DbDefinition table= new DbDefinition("dagmapping", new String[] { //
			"dagid int",//
			"entry_id int",//
			});

	Logger log = LogConfig.getLogger();

	public DAG dag;// this holds the DAG definition
	public String entry_source_name;// the identifying name of the external category


	/**
	 * Entries collected by addEntry/addEntries; compileEntries copies them into entry_array unless
	 * an array was set directly.
	 */
	Vector<A> entries = new Vector<A>();
	/**
	 * The frozen entry list; an entry's position here is the entry index used by every mapping and
	 * lookup array.
	 */
	Object[] entry_array = null;
	/**
	 * Object-to-index map built lazily by _getEntryIdx; compileEntries sets it back to null so it
	 * is rebuilt for a new array.
	 */
	HashMap<A, Integer> entry2index = null;

	/**
	 * Set once entry_array and the per-entry mapping lists exist; while set, addEntry and
	 * addEntries throw.
	 */
	boolean entries_compiled = false;
	/**
	 * True while the lookup arrays match the current mappings; cleared by each mapping change.
	 */
	boolean compiled = false;
	/**
	 * True when entry_array came from setEntryArray, in which case compileEntries does not
	 * overwrite it with the entries vector.
	 */
	boolean entry_array_set = false;

	/**
	 * Indexed by entry index; each row is put in Pair order by node id through sort_DAG_array.
	 */
	DAGEntry[][] entry2dagentries_direct = null;// given an entry, get to all entries dags
	DAGEntry[][] entry2dagentries_all = null;// given an entry, get to all entries dags + indirect dags (all ascendents)
	/**
	 * Indexed by DAG entry id, each row lists entry indices in ascending order; the _all variants
	 * also include entries mapped to any descendant node.
	 */
	int[][] dag2entries_direct = null;
	int[][] dag2entries_all = null;

	/**
	 * Same shape as the int arrays above but holding the entry objects themselves, so getEntries
	 * can iterate without a caller-supplied entry list.
	 */
	Object[][] dag2entries_direct_o = null;
	Object[][] dag2entries_all_o = null;

	/**
	 * Tries the name first and falls back to the term when the name is null or unknown, returning
	 * the node's id. An unknown node yields null when tolerated, which the addMapping overloads
	 * treat as a no-op, and otherwise throws.
	 */
	Integer getDAGEntryIdx(String name, String term, boolean tolerate_if_unknown) {
		DAGEntry de = null;
		if (name != null) {
			de = dag.getByName(name);
		}
		if (de == null && term != null) {
			de = dag.getByTerm(term);
		}
		if (de == null && tolerate_if_unknown) {
			return null;
		}
		if (de == null) {
			throw new RuntimeException("dag entry name: " + name + " term: " + term + " is not known in " + dag.name + ":" + dag.provider);
		}
		return de.id;
	}

	public boolean containsEntry(A o) {
		return _getEntryIdx(o) != null;
	}

	/**
	 * Unlike _getEntryIdx this throws for an unknown object; as a side effect it freezes the
	 * entries.
	 */
	Integer getEntryIdx(A o) {
		Integer idx = _getEntryIdx(o);
		if (idx == null) { throw new FRuntimeException("unknown object : " + o + " in dag mapping: " + this + " got " + entry_array.length + " entries"); }
		return idx;
	}

	/**
	 * The index map is built lazily on the first lookup and is never rebuilt afterwards. With
	 * equal objects in the array, the last position wins. The entries are compiled first, and the
	 * map is rebuilt after the entries are recompiled.
	 */
	Integer _getEntryIdx(A o) {
		compileEntries();
		if (entry2index != null) { return entry2index.get(o); }
		entry2index = new HashMap<A, Integer>();
		for (int i = 0; i < entry_array.length; i++) {
			entry2index.put((A) entry_array[i], i);
		}
		return entry2index.get(o);
	}

	/**
	 * When true, compileLookup skips building the ascendant-propagated _all arrays.
	 */
	boolean compile_only_direct = false;

	public void setOnlyDirectCompileFlag(boolean flag){
		compile_only_direct = flag;
	}
	
	/**
	 * Writes the direct mappings to a table named prefix plus the table name and returns the
	 * prefix for loadFromDb. A given prefix first drops any table under that name; a null prefix
	 * gets one from SQLUtils.generatePrefix. Propagated mappings are not stored, since
	 * compileLookup derives them again after loading.
	 */
	public String saveToDb(Connection con, String prefix) {
		try {
			Statement st = con.createStatement();
			if (prefix != null) {
				st.execute("drop table if exists " + prefix + table.getTableName() + ";");
			} else {
				prefix = SQLUtils.generatePrefix(st, 10, table.getTableName());
			}
			table.create(prefix, st);
			EPreparedStatement eps = table.prepareInsert(prefix, con, new String[] { "dagid", "entry_id", });
			// Compiling here makes dag2entries_direct exist and include all pending edits before
			// it is written.
			compileLookup();
			
			for(int i=0;i<dag2entries_direct.length;i++){
				int[] d2e = dag2entries_direct[i];
				// Node ids with no mapped entry produce no rows.
				if(d2e==null || d2e.length==0)continue;
				eps.setInt(1, i);
				for(int j:d2e){
					eps.setInt(2, j);
					eps.execute();
				}
			}
			return prefix;
		} catch (SQLException e) {
			throw new RuntimeException("sql error: " + e.getMessage() + " while saving dag mapping to db ", e);
		}
	}

	/**
	 * Adds the stored rows to the current mappings rather than replacing them; the entries must
	 * already be set in the order they had when saved, since rows refer to entries by index.
	 */
	public void loadFromDb(Connection con, String prefix) {
		try {
			ResultSet rs = con.createStatement().executeQuery("select dagid, entry_id from " + prefix + table.getTableName() + " order by dagid;");
			int loaded = 0;
			Integer lastdagid = null;
			DAGEntry de = null;
			while (rs.next()) {
				// Rows arrive sorted by dagid, so the DAGEntry is looked up once per run of equal
				// ids; the Integer is unboxed for the comparison.
				if (lastdagid == null || lastdagid != rs.getInt(1)) {
					de = dag.getByIdx(rs.getInt(1));
					lastdagid = de.id;
					loaded = 0;
				}
				// Goes through addMapping, which freezes the entries on the first row and clears
				// the compiled flag.
				addMapping(rs.getInt(2), de);
				loaded++;
			}
		} catch (SQLException e) {
			throw new RuntimeException("sql error: " + e.getMessage() + " while loading mappings from db", e);
		}
	}

	/**
	 * iterates over the elements of the data at the positions given by the index iterator
	 * */

	public static class IndexedIterator<A> implements Iterator {
		/**
		 * Each constructor fills either v_data or a_data; next reads the array whenever it is
		 * non-null.
		 */
		Vector v_data;
		Object[] a_data;
		Iterator<Integer> it;

		public IndexedIterator(Vector data, Collection<Integer> c) {
			this(data, c.iterator());
		}

		public IndexedIterator(Vector data, Iterator<Integer> it) {
			this.it = it;
			this.v_data = data;
		}
		
		public IndexedIterator(Vector data, int[] a) {
			this(data, CollectionIterator.getIterator(a));
		}
		
		public IndexedIterator(Object[] data, int[] a) {
			this(data, CollectionIterator.getIterator(a));
		}

		public IndexedIterator(Object[] data, Collection<Integer> c) {
			this(data, c.iterator());
		}

		public IndexedIterator(Object[] data, Iterator<Integer> it) {
			this.it = it;
			this.a_data = data;

		}

		@Override
		public boolean hasNext() {return it.hasNext();}

		@Override
		public A next() {
			// Returns null rather than throwing NoSuchElementException once the indices run out.
			if (!it.hasNext()) { return null; }
			int idx = it.next();
			if (this.a_data != null) { return (A) this.a_data[idx]; }
			return (A) v_data.get(idx);
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

	}

	/**
	 * Direct mapping lists, one per entry index, created empty by compileEntries; the same node
	 * may appear twice, and compileLookup collapses such duplicates through a HashSet.
	 */
	Vector<Vector<DAGEntry>> entityidx2dags = new Vector<Vector<DAGEntry>>();

	@Override
	public String toString() {
		// Reports the entries vector size until an entry array exists.
		return String.format("DAG MAPPING: %s:%s (%d) entries: %s (%d)", dag.name, dag.provider, dag.getNumEntries(), entry_source_name, entry_array != null ? entry_array.length : entries.size());
	}

	/**
	 * The name and term variants return false without change when the node is unknown and
	 * tolerate_unknown is true; an unknown object still throws in getEntryIdx.
	 */
	public boolean addMappingByName(A o, String name, boolean tolerate_unknown) {
		return addMapping(getEntryIdx(o), getDAGEntryIdx(name, null, tolerate_unknown));
	}

	public boolean addMappingByName(int e_idx, String name, boolean tolerate_unknown) {
		return addMapping(e_idx, getDAGEntryIdx(name, null, tolerate_unknown));
	}

	public boolean addMappingByTerm(A o, String term, boolean tolerate_unknown) {
		return addMapping(getEntryIdx(o), getDAGEntryIdx(null, term, tolerate_unknown));
	}

	public boolean addMappingByTerm(int e_idx, String term, boolean tolerate_unknown) {
		return addMapping(e_idx, getDAGEntryIdx(null, term, tolerate_unknown));
	}

	/**
	 * Core of all addMapping variants; freezing the entries first makes the list for e_idx exist,
	 * and an out-of-range index fails in Vector.get. Appending does not check for duplicates.
	 */
	public boolean addMapping(Integer e_idx, Integer dag_idx) {
		if (e_idx == null || dag_idx == null) { return false; }
		compileEntries();
		entityidx2dags.get(e_idx).add(dag.getByIdx(dag_idx));
		// Forces the next lookup to rebuild every lookup array.
		compiled = false;
		return true;
	}

	public boolean addMapping(int e_idx, DAGEntry e) {
		return addMapping(e_idx, e.id);
	}

	public boolean addMapping(A e, DAGEntry de) {
		return addMapping(getEntryIdx(e), de.id);
	}

	/**
	 * Vector.remove drops only the first matching node, so a mapping added twice stays mapped
	 * once; the result is true even when nothing was removed.
	 */
	public boolean removeMapping(Integer e_idx, Integer dag_idx) {
		if (e_idx == null || dag_idx == null) { return false; }
		compileEntries();
		entityidx2dags.get(e_idx).remove(dag.getByIdx(dag_idx));
		compiled = false;
		return true;
	}

	public boolean removeMapping(A e, DAGEntry de) {
		return removeMapping(getEntryIdx(e), de.id);
	}

	public Vector<DAGEntry> getAnnotatedDAGEntries(boolean only_direct_annotated) {
		return getAnnotatedDAGEntries(only_direct_annotated, 1, Integer.MAX_VALUE);
	}

	/**
	 * Root nodes are skipped and both bounds are inclusive: with minnum_entries 2 and
	 * maxnum_entries 5, nodes with 1 or 6 entries are left out. The short form uses 1 as minimum,
	 * which drops nodes without entries.
	 */
	public Vector<DAGEntry> getAnnotatedDAGEntries(boolean only_direct_annotated, int minnum_entries, int maxnum_entries) {
		final Vector<DAGEntry> annotated = new Vector<DAGEntry>();
		 ObjectGetter.apply(dag.getEntryIterator(),  de -> {
			if (de.is_root) { return; }
			int ne = getEntryIndeces(de, only_direct_annotated).length;
			if (ne < minnum_entries || ne > maxnum_entries) { return; }
			annotated.add(de);
		});
		return annotated;
	}

	public Iterator<DAGEntry> getDAGEntries(A entity, boolean only_direct_annotated) {
		compileLookup();
		return getDAGEntries(getEntryIdx(entity), only_direct_annotated);
	}
	
	/**
	 * Adds the boxed entry indices of the node, in ascending order, to coll.
	 */
	public  void addEntryIdxByDag(DAGEntry dag_entry, boolean only_direct_annotated,Collection coll){
		int[] idx = getEntryIndeces(dag_entry, only_direct_annotated);
		for(int i=0;i<idx.length;i++){
			coll.add(idx[i]);
		}
	}

	
	/**
	 * Indices are resolved against the caller's entities, which must follow the order of the entry
	 * array for the result to match.
	 */
	public Vector getEntities2DAG(DAGEntry dag_entry, boolean only_direct_annotated,Vector entities) {
		return ObjectGetter.toVector(getEntries(dag_entry, only_direct_annotated,entities));
	}
	

	public Vector getEntities2DAG(DAGEntry dag_entry, boolean only_direct_annotated,Object[] entities) {
		return ObjectGetter.toVector(getEntries(dag_entry, only_direct_annotated,entities));
	}
	
	/**
	 * Resolves against this mapper's own entry array.
	 */
	public Vector<A> getEntryVector(DAGEntry dag_entry, boolean only_direct_annotated){
		return getEntities2DAG(dag_entry, only_direct_annotated, entry_array);
	}
	
	public int getNumEntities(DAGEntry dag_entry, boolean only_direct_annotated) {
		compileLookup();
		if (only_direct_annotated) {
			return dag2entries_direct[dag_entry.id].length;
		} else {
			return dag2entries_all[dag_entry.id].length;
		}
	}

	/**
	 * An entity index outside the entry array throws ArrayIndexOutOfBoundsException.
	 */
	public Iterator<DAGEntry> getDAGEntries(int entity_idx, boolean only_direct_annotated) {
		compileLookup();
		if (only_direct_annotated) {
			return new CollectionIterator(entry2dagentries_direct[entity_idx]);
		} else {
			return new CollectionIterator(entry2dagentries_all[entity_idx]);
		}
	}
	
	public Vector<Integer> getEntryIndecesVector(DAGEntry dag_entry, boolean only_direct_annotated){
		return ObjectGetter.toVector(getEntryIndeces(dag_entry, only_direct_annotated));
	}

	/**
	 * Returns the internal lookup row itself, not a copy, so callers must not modify it.
	 */
	public int[] getEntryIndeces(DAGEntry dag_entry, boolean only_direct_annotated) {
		compileLookup();
		if (only_direct_annotated) {
			return dag2entries_direct[dag_entry.id];
		} else {
			return dag2entries_all[dag_entry.id];
		}
	}
	
	public Iterator getEntries(DAGEntry dag_entry, boolean only_direct_annotated, Object[] entities) {
		compileLookup();
		if (only_direct_annotated) {
			return new IndexedIterator(entities,dag2entries_direct[dag_entry.id]);
		} else {
			return new IndexedIterator(entities,dag2entries_all[dag_entry.id]);
		}
	}
	public Iterator<A> getEntries(DAGEntry dag_entry, boolean only_direct_annotated, Vector entities) {
		compileLookup();
		if (only_direct_annotated) {
			return new IndexedIterator(entities,dag2entries_direct[dag_entry.id]);
		} else {
			return new IndexedIterator(entities,dag2entries_all[dag_entry.id]);
		}
	}
	
	/**
	 * Reads the entry objects stored by compileLookup, in ascending entry index order.
	 */
	public Iterator<A> getEntries(DAGEntry dag_entry, boolean only_direct_annotated) {
		compileLookup();
		if (only_direct_annotated) {
			return new CollectionIterator(dag2entries_direct_o[dag_entry.id]);
		} else {
			return new CollectionIterator(dag2entries_all_o[dag_entry.id]);
		}
	}

	/**
	 * Runs once until entries_compiled is cleared; it replaces the mapping lists with empty ones
	 * sized to the entry array, so mappings recorded before a recompile do not carry over.
	 */
	void compileEntries() {
		if (entries_compiled) { return; }
		entry2index = null;
		if (!entry_array_set) {
			// Snapshot of the entries vector; later additions reach the array only through another
			// compile.
			entry_array = entries.toArray();
		}

		final int NUM_EN = entry_array.length;
		entityidx2dags = new Vector<Vector<DAGEntry>>();
		for (int i = 0; i < NUM_EN; i++) {
			entityidx2dags.add(new Vector<DAGEntry>());
		}
		entries_compiled = true;
	}

	/**
	 * Returns the internal array, not a copy.
	 */
	public Object[] getEntryArray() {
		compileEntries();
		return entry_array;
	}

	/**
	 * Pairs each node with its id as first component, sorts by Pair's natural ordering and writes
	 * the nodes back into a in place.
	 */
	void sort_DAG_array(DAGEntry[] a) {
		Vector<Pair<Integer, DAGEntry>> v = new Vector<Pair<Integer, DAGEntry>>();
		for (DAGEntry d : a) {
			v.add(new Pair<Integer, DAGEntry>(d.id, d));
		}
		Collections.sort(v);
		for (int i = 0; i < v.size(); i++) {
			a[i] = v.get(i).getSecond();
		}
	}

	/**
	 * Sorts a in place in ascending order by boxing through a Vector.
	 */
	void sort_int_array(int[] a) {
		Vector<Integer> v = new Vector<Integer>();
		for (int i : a) {
			v.add(i);
		}
		Collections.sort(v);
		for (int i = 0; i < v.size(); i++) {
			a[i] = v.get(i);
		}
	}

	/**
	 * Forcing rebuilds only the lookup arrays; the entry array and mapping lists are kept.
	 */
	public void compileLookup(boolean force) {
		if (force) {
			compiled = false;
		}
		compileLookup();
	}

	/**
	 * Builds both directions with a counting scheme: one pass over the entries gathers each
	 * entry's direct node set and its ascendant closure and counts entries per node id, rows of
	 * exactly those sizes are allocated, and a second pass fills them through per-node write
	 * cursors.
	 */
	public void compileLookup() {
		if (compiled) { return; }
		compileEntries();
		log.debug("start compiling " + this);
		final Vector<DAGEntry> dag_entries = ObjectGetter.toVector(dag.getEntryIterator());
		final int NUM_EN = entry_array.length;
		// Rows are indexed by node id, so their count is the largest id plus one; with ids 0, 3
		// and 7 it is 8, and ids without a node get empty rows.
		final int NUM_DAG = NumUtils.max(ObjectGetter.map(dag_entries, de -> de.id)).intValue() + 1;

		entry2dagentries_direct = new DAGEntry[NUM_EN][];
		dag2entries_direct = new int[NUM_DAG][];
		dag2entries_direct_o = new Object[NUM_DAG][];
		
		
		
		Vector<DAGEntry> de = new Vector<DAGEntry>();
		final int[] dag2entrynum_all = new int[NUM_DAG];
		final int[] dag2entrynum = new int[NUM_DAG];
		final int[] dag2entrynum_idx = new int[NUM_DAG];
		final int[] dag2entrynum_all_idx = new int[NUM_DAG];

		if (!compile_only_direct) {
			entry2dagentries_all = new DAGEntry[NUM_EN][];
			dag2entries_all = new int[NUM_DAG][];
			dag2entries_all_o = new Object[NUM_DAG][];
		}
		
		
		
		for (int i = 0; i < NUM_EN; i++) {
			// The HashSet removes duplicate direct mappings before anything is counted.
			HashSet<DAGEntry> dags = new HashSet<DAGEntry>();
			dags.addAll(entityidx2dags.get(i));
			HashSet<DAGEntry> alldags = new HashSet<DAGEntry>();
			
			alldags.addAll(dags);
			// An entry mapped to a node whose ascendants are 2 and 0 ends up with all three nodes
			// in alldags and is counted for each of them.
			for (DAGEntry de1 : dags) {
				Iterator<DAGEntry> it = de1.getAscendetsIterator(-1);
				while (it.hasNext()) {
					alldags.add(it.next());
				}
			}
			entry2dagentries_direct[i] = new DAGEntry[dags.size()];
			if(!compile_only_direct){
				entry2dagentries_all[i] = new DAGEntry[alldags.size()];
			}
			int didx = 0;
			
			
			// dag2entrynum[id] counts entries mapped directly to node id and sizes the rows
			// allocated below.
			for (DAGEntry de1 : dags) {
				entry2dagentries_direct[i][didx++] = de1;
				dag2entrynum[de1.id]++;
			}
			if(!compile_only_direct){
				didx = 0;
				for (DAGEntry de1 : alldags) {
					entry2dagentries_all[i][didx++] = de1;
					dag2entrynum_all[de1.id]++;
				}	
			}
		}
		for (int i = 0; i < NUM_DAG; i++) {
			dag2entries_direct[i] = new int[dag2entrynum[i]];
			if(!compile_only_direct)
			dag2entries_all[i] = new int[dag2entrynum_all[i]];
		}

		for (int i = 0; i < NUM_EN; i++) {
			DAGEntry[] de_vec = entry2dagentries_direct[i];
			for (int j = 0; j < de_vec.length; j++) {
				DAGEntry de1 = de_vec[j];
				// dag2entrynum_idx holds the next free slot in each node's row; entries are
				// visited in increasing i, so rows fill in that order.
				dag2entries_direct[de1.id][dag2entrynum_idx[de1.id]++] = i;
			}
			if(!compile_only_direct){
				de_vec = entry2dagentries_all[i];
	
				for (int j = 0; j < de_vec.length; j++) {
					DAGEntry de1 = de_vec[j];
					dag2entries_all[de1.id][dag2entrynum_all_idx[de1.id]++] = i;
				}
			}
		}

		log.debug("start sorting of entities for " + this);

		// Besides sorting, builds the object rows that getEntries returns without an entity list.
		for (int i = 0; i < NUM_DAG; i++) {
			sort_int_array(dag2entries_direct[i]);
			
			int[] a = dag2entries_direct[i];
			dag2entries_direct_o[i] = new Object[a.length];
			for(int j=0;j<a.length;j++){
				dag2entries_direct_o[i][j] = entry_array[a[j]];
			}
			
			if (!compile_only_direct) {
				sort_int_array(dag2entries_all[i]);
				log.debug("dag: %d has %d direct and %d all entities\n", i, dag2entries_direct[i].length, dag2entries_all[i].length);
				
				a = dag2entries_all[i];
				dag2entries_all_o[i] = new Object[a.length];
				for(int j=0;j<a.length;j++){
					dag2entries_all_o[i][j] = entry_array[a[j]];
				}
			}
		}

		// HashSet iteration order is arbitrary, so the per-entry node arrays are sorted
		// explicitly.
		for (int i = 0; i < NUM_EN; i++) {
			sort_DAG_array(entry2dagentries_direct[i]);
			if (!compile_only_direct) {
				sort_DAG_array(entry2dagentries_all[i]);
			}
		}

		compiled = true;

		log.debug("compile of " + this + " is ready!");
	}

	/**
	 * Starts with no entries; add them or set an array before any mapping is added.
	 */
	public DAGEntryMapper(DAG dag, String entry_source_name) {
		this.dag = dag;
		this.entry_source_name = entry_source_name;
	}

	/**
	 * Uses the given array as the entry array and freezes it at once, so no further entries can be
	 * added.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public DAGEntryMapper(DAG dag, String entry_source_name, A[] entites) {
		this(dag, entry_source_name);
		setEntryArray(entites);
		compileEntries();
	}

	/**
	 * With handle_as_array the vector is copied into a new array, so later changes to the vector
	 * do not reach the mapper; otherwise entries are appended one by one. Either way they are
	 * frozen before returning.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public DAGEntryMapper(DAG dag, String entry_source_name, Vector<A> entities, boolean handle_as_array) {
		this(dag, entry_source_name);
		if (handle_as_array) {

			Object[] oa = new Object[entities.size()];
			for (int i = 0; i < entities.size(); i++) {
				oa[i] = entities.get(i);
			}
			setEntryArray(oa);
		} else {
			addEntries(entities);
		}
		compileEntries();
	}

	public void addEntries(@SuppressWarnings("rawtypes") Object[] oe) {
		addEntries(new CollectionIterator(oe));
	}
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void addEntries(Collection e) {
		addEntries(e.iterator());
	}

	/**
	 * Returns the index of the last entry added, or -1 if there are none; the guards allow this
	 * only before the entries are frozen.
	 */
	public int addEntries(Iterator<A> it) {
		if (entry_array_set) { throw new RuntimeException("an entry array is already set, you cannot add any further entities!"); }
		if (entries_compiled) { throw new RuntimeException("entry lookup is already compiled, you cannot add any further entities!"); }
		while (it.hasNext()) {
			entries.add(it.next());
		}
		return entries.size() - 1;
	}

	public int addEntry(A e) {
		if (entry_array_set) { throw new RuntimeException("an entry array is already set, you cannot add any further entities!"); }
		if (entries_compiled) { throw new RuntimeException("entry lookup is already compiled, you cannot add any further entities!"); }
		entries.add(e);
		return entries.size() - 1;
	}

	/**
	 * Clears all flags so addEntry's guards pass and the next compile builds the entry array from
	 * the entries vector, with fresh empty mapping lists.
	 */
	public int addEntryAndRecompile(A e) {
		entry_array_set = false;
		entries_compiled = false;
		compiled = false;
		return addEntry(e);
	}

	/**
	 * Keeps a reference to the given array, not a copy; compileEntries returns early once
	 * entries_compiled is set, so the array must be set before the entries are frozen.
	 */
	public void setEntryArray(Object[] a) {
		entry_array_set = true;
		entry_array = a;
		for (int i = 0; i < a.length; i++) {
			if (a[i] == null) {
			}

		}
	}

	/**
	 * Adds the entry objects themselves, taken from the precomputed object rows.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void addEntriesByDag(DAGEntry dag_entry, boolean only_direct_annotated, Collection coll) {
		Iterator it = getEntries(dag_entry, only_direct_annotated);
		while (it.hasNext()) {
			coll.add(it.next());
		}
	}

	public static void main(String[] args) {
	}
}
