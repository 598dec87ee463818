package lmu.utils.dag;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * stores a dag entry mapper in a mysql database
 * the mapping table (dag_idx int, e_idx int, direct boolean) is created from e2dag using the mapping prefix
 *
 *  mappings are between dag entries and the indeces of a set of entities
 */
public class DBBasedDAGEntryMapper<A extends java.lang.Object> extends DAGEntryMapper<A>{

    String mapping_tbl;
    String dagprefix;
    String mappingprefix;
    lmu.utils.DbConnection con;
    
    // remove current mapping
    public void delete() {
        delete(con, mappingprefix);
    }
    
    // remove a mapping between dag entryies and entity indeces
    public static void delete(lmu.utils.DbConnection con, String prefix) {
        System.out.println("will drop: "+prefix+e2dag.getTableName());
        con.exec("drop table if exists "+prefix+e2dag.getTableName()+";");
    }
    
    /**
     * Builds a DAG over the tables under dag_prefix and hands off to the main constructor. The
     * mapping table is created (or reused) under prefix.
     */
    public DBBasedDAGEntryMapper(lmu.utils.DbConnection con, String prefix, String dag_prefix, String entry_source_name, Vector<A> entities) {
        this(con, prefix,  new DAG(con, dag_prefix, false), entry_source_name, entities );
    }
    
    /**
     * The mapping table's key spans all three columns, so the same (dag_idx, e_idx) pair can be
     * stored once as direct and once as indirect. The "insert ignore" and "load data ... ignore"
     * paths depend on this key to drop exact repeats.
     */
    static lmu.utils.DbDefinition e2dag = new lmu.utils.DbDefinition(
                    "dag2entry",
                    new String[]{"dag_idx int",
                                 "e_idx int",
                                 "direct boolean",
                                 "PRIMARY_KEYDEFS",
                                 "dag_idx",
                                 "e_idx",
                                 "direct",
                                 "KEYDEFS",
                                 "dag_idx",
                                 "e_idx",
                                 "direct"
                    } );
 
    /**
     * creates a new mapping with the entities passed in entities. Note the mapping is not automatically cleared if the prefix
     * already exists. If the dag has no prefix yet, it is saved to the database under a newly generated prefix.
     */
    public DBBasedDAGEntryMapper(lmu.utils.DbConnection con, String prefix, DAG dag,  String entry_source_name, Vector<A> entities) {
        super(dag, entry_source_name);        
        this.con =con;
        this.mappingprefix = prefix;
        this.dagprefix = dag.getPrefix();
        // A DAG with no prefix has no tables yet. It gets a fresh 10-character "dag" prefix and is
        // saved first, so later lookups by dag_idx resolve against stored entries.
        if (dagprefix==null) {
            this.dagprefix = lmu.utils.SQLUtils.generatePrefix(con,10,"dag");
            dag.saveToDb(con.getConnection(), dagprefix);
        }
        // With null entities, the fields inherited from the superclass stay as they were.
        // entry2index is cleared so that index lookups rebuild it from the new entities.
        if (entities != null) {
            this.entries = entities;
            this.entry_array=entities.toArray();
            this.entry2index = null;
        }
        
        // The entries are marked as compiled because lookups go to the database, not to in-memory
        // arrays.
        entry_array_set=true;
        entries_compiled=true;
        mapping_tbl = con.create(e2dag, mappingprefix);
        // Both statements are bound to the table name at this moment. Because reset() recreates
        // the table under the same prefix, the name should stay stable for them to keep working.
        insertPS =  con.prepareStatement("insert ignore into "+mapping_tbl+" (dag_idx, e_idx, direct) values (?, ?, ?);");
        deletePS =  con.prepareStatement("delete from "+mapping_tbl+" where dag_idx=? and e_idx=?;");
    }

    /** removes every mapping from the dag entries to the entities, dangerous! */
    public void reset() {
        // The drop is not undone if the create that follows it fails.
        con.exec("drop table if exists "+mapping_tbl);
        mapping_tbl = con.create(e2dag, mappingprefix);
    }
    
    
    /** saves all mappings of the given mapper (direct ones first) */
    public void saveMapping(DAGEntryMapper mapper, File nfs_tmpdir ) {
        // Batch mode is entered only when nfs_tmpdir is non-null. Otherwise each addMapping call
        // runs its own JDBC batch.
        startMappingBatch(nfs_tmpdir);
        mapper.compileLookup();        
        for (int i=0; i<mapper.dag2entries_all.length;i++) {
            int[] m = mapper.dag2entries_all[i];
            if (m==null) continue;
            // Only the direct indices are added; addMapping writes the indirect rows for all
            // ascendants itself.
            HashSet<Integer> hs = lmu.utils.ObjectGetter.toSet( mapper.dag2entries_direct[i] );
            for (int idx : hs) 
                addMapping(idx, i);
        }                
        executeBatch();
    }
        
    /**
     * This copies the DAG, entity list and every mapping of an in-memory mapper into the table
     * under prefix.
     */
    public DBBasedDAGEntryMapper(lmu.utils.DbConnection con, String prefix, DAGEntryMapper mapper, File nfs_tmpdir) {
        this(con, prefix, mapper.dag, mapper.entry_source_name, new Vector(java.util.Arrays.asList(mapper.getEntryArray())));
        saveMapping(mapper, nfs_tmpdir);
    }
    
    lmu.utils.Logger log = lmu.utils.LogConfig.getLogger(); 
    // for loading a batch of entries use file format
    int nmappings_added = 0;
    int ndirect_mappings = 0;
    File batch_tmp = null;
    PrintWriter tmp_pw=null;

    /** 
     * start a new mapping batch by creating a temporary file (tab separated: dag_idx, e_idx, direct)
     */
    public void startMappingBatch(File nfs_tmp) {
        // A null directory means no file batch. tmp_pw stays null, and addMapping then writes
        // straight to the database.
        if (nfs_tmp==null) return;
        try {
            batch_tmp = File.createTempFile("dagmapping_", ".tsv", nfs_tmp);
            tmp_pw = lmu.utils.FileUtils.getWriter(batch_tmp);
        } catch (IOException ie) {
            throw new lmu.utils.FRuntimeException("i/o error: %s while creating tmpfile from batch mapping in dir: %s",ie, ie.getMessage(), nfs_tmp);
        }        
    }
    
    /**
     * executes a batch to the database
     */
    public void executeBatch() {
        if (tmp_pw == null) return;
        tmp_pw.close();
        tmp_pw = null;
        // "load data infile" is read by the database server, so the temp file path has to be
        // visible from the server host as well. This is the reason for the shared nfs directory.
        String cmd = "load data infile '"+batch_tmp.getAbsolutePath()+"' ignore into table "+mapping_tbl+" fields terminated by '\\t';";
        log.info("start loading %d mappings (%d direct) to %s", nmappings_added, ndirect_mappings, this);
        long t1 = System.currentTimeMillis();
        con.execWithError("while loading mapping from "+batch_tmp, cmd);            
        // The temp file is deleted only after the load statement returns.
        batch_tmp.delete();
        long t2 = System.currentTimeMillis();
        log.info("loading %d mappings (%d direct) to %s ready took: %2.2f sec tabl: %s"
                                 ,nmappings_added, ndirect_mappings, this, (t2-t1)/1000.0, mapping_tbl);
    }
    
    
    /** adds a direct mapping between these two things, should do everything in a batch if you like to do more
       and pass the tmp argument an existing nfs disk directory */
    public boolean addMapping(Integer e_idx, Integer dag_idx) {
        // Returns false for null arguments and writes nothing.
        if (e_idx==null || dag_idx==null)  return false;
        DAGEntry de = dag.getByIdx(dag_idx);
        // The iterator covers every ancestor of the entry. Each ancestor becomes an indirect
        // (direct=0) mapping for the entity.
        java.util.Iterator<Integer> it = de.getAscendetsIndexIterator(-1);
        if (tmp_pw != null) {
            // In file mode the columns are written in table order: dag_idx, e_idx, direct.
            tmp_pw.printf("%d\t%d\t%d\n", dag_idx, e_idx, 1);
            
            // also map the entity indirectly to the root (-1)
            if (dag_idx != -1)
                tmp_pw.printf("-1\t%d\t0\n", e_idx);
            
            ndirect_mappings++;
            nmappings_added++;
            while (it.hasNext()) {
                // The argument order here puts e_idx in the dag_idx column and the ancestor in the
                // e_idx column. This is the reverse of the direct row above.
                tmp_pw.printf("%d\t%d\t0\n", it.next(), e_idx);
                nmappings_added++;
                if (nmappings_added % 10000 ==0)
                    log.info("added %d mappings (%d direct)", nmappings_added, ndirect_mappings);
            }
            return true;
        } else
        try {
            ndirect_mappings++;
            nmappings_added++;
            // Parameter 3 is changed to false after the first addBatch, and parameter 2 (e_idx) is
            // left unchanged. Every row added later therefore becomes an indirect row for the same
            // entity.
            insertPS.setBoolean(3, true);
            insertPS.setInt(1, dag_idx);
            insertPS.setInt(2, e_idx);
            insertPS.addBatch();
            insertPS.setBoolean(3, false);
            // also map the entity indirectly to the root (-1)
            if (dag_idx!=-1) {            
                insertPS.setInt(1, -1);
                insertPS.addBatch();
            }
            while (it.hasNext()) {
                insertPS.setInt(1,it.next());
                insertPS.addBatch();
                nmappings_added++;
                if (nmappings_added % 1000 ==0)
                    log.info("added %d mappings (%d direct) current: %s", nmappings_added, ndirect_mappings, insertPS);
            }
            // Executing the batch on every call costs one round trip per direct mapping. Use the
            // file mode for bulk loads.
            insertPS.executeBatch();
            insertPS.clearBatch();
            return true;
        } catch (java.sql.SQLException se) {
            throw new lmu.utils.FRuntimeException("sql error: %s while adding mapping %d-%d", se, se.getMessage(), dag_idx, e_idx);
        }     
    }
    
    // statements for adding or deleting a mapping
    java.sql.PreparedStatement insertPS = null, deletePS=null;
    
    // delete a mapping from the database (not efficient use)
    public void deleteDBMapping(int dag_idx, int e_idx) {
        log.info("removing mapping between dag %d and entity %d", dag_idx, e_idx);
        log.info("delete from "+mapping_tbl+" where dag_idx="+dag_idx+" and e_idx="+e_idx+";");
        try {
            deletePS.setInt(1, dag_idx);
            deletePS.setInt(2, e_idx);
            deletePS.executeUpdate();
        } catch (java.sql.SQLException se) {
            throw new lmu.utils.FRuntimeException("sql error: %s while deleting mapping %d-%d", se, se.getMessage(), dag_idx, e_idx);
        }        
    }    
    
    /** returns a list of all dag entries that are annotated in the current mapping */
      public Vector<DAGEntry> getAnnotatedDAGEntries(boolean only_direct_annotated) {
          return getAnnotatedDAGEntries( only_direct_annotated, 1, Integer.MAX_VALUE );
      }
    /** as above but only entries withing certain sizes (sizes are only checked when the mapping is loaded into memory) */
    public Vector<DAGEntry> getAnnotatedDAGEntries(boolean only_direct_annotated, int minsize, int maxsize) {
        Vector<DAGEntry> annotated = new Vector<DAGEntry>();
        
        // When loadFully() has been called, the in-memory caches are used and the size limits
        // apply. The database path below ignores minsize and maxsize.
        HashMap<Integer, Vector<Integer>> src = only_direct_annotated ? cached_direct : cached_full;
        if (src != null) {
            lmu.utils.ObjectGetter.apply(dag.getEntryIterator(), (DAGEntry de1) -> {
                if (de1 == null) return;
                Vector<Integer> idx1 = src.get(de1.id);

                if (idx1 == null || idx1.size() < minsize || idx1.size() > maxsize) return;
                annotated.add(de1);                
            });
            
            return annotated;
        }
        
        String q = "select distinct(dag_idx) from "+mapping_tbl;
        if (only_direct_annotated) q+=" where direct=true"; 
        try {
            ResultSet rs = con.query(q+";");
            while (rs.next()) {
                    int idx = rs.getInt(1);
                    DAGEntry de = dag.getByIdx(idx);
                    // Database indices that have no DAG entry are skipped.
                    if (de == null)
                        continue;
                    annotated.add(de);
            }
        } catch (java.sql.SQLException se) {
            throw new lmu.utils.FRuntimeException("sql error: %s while getting annotated dag entries last query: %s", se, se.getMessage(), q);
        }                    
        return annotated;
    }
    
    public Iterator<DAGEntry> getDAGEntries(A entity, boolean only_direct_annotated) {
        return lmu.utils.ObjectGetter.map(getDAGEntriesIds(entity, only_direct_annotated), (Integer i)->dag.getByIdx(i)).iterator();
    }
    
    
    /** return list of dag entries that have been annotated for a given entity */
    public Iterator<Integer>  getDAGEntriesIds(A entity, boolean only_direct_annotated) {
        Integer eid = getEntryIdx(entity);
        // An entity that is not found gives a null eid. That produces the condition "e_idx=null",
        // which matches no rows.
        String q = "select distinct(dag_idx) from "+mapping_tbl+" where e_idx="+eid;
        if (only_direct_annotated) q+=" and direct=true";
        return lmu.utils.SQLUtils.map(con.query(q), (rs)->rs.getInt(1)).iterator();
    }
    
    
    // lookup is done in the database, nothing to compile
    public void compileLookup() {
    }
    
    
    /** return number of entity mappings to a dag entry */
    public int getNumEntities(DAGEntry dag_entry, boolean only_direct_annotated) {
        return con.queryInt("select count(1) from "+mapping_tbl+" where dag_idx="+dag_entry.id+
                            (only_direct_annotated? " and direct = true ":""));
    }
    
    /**
     * This class iterates a ResultSet one row ahead. It reads during construction and during each
     * next(), so hasNext() does not query. An SQL error while advancing is rethrown as a runtime
     * exception.
     */
    class DAGEntryTransformer implements Iterator<DAGEntry> {
        Integer id = null;
        ResultSet rs;
        public DAGEntryTransformer(ResultSet rs) {
            this.rs = rs;
            move();
        }
        public boolean hasNext() {
            return id != null;
        }
        public DAGEntry next() {
            // Returns null instead of throwing once the rows are exhausted.
            if (id==null) return null;
            DAGEntry de = dag.getByIdx(id);
            move();
            return de;
        }
        void move() {
            id = null;
            try {
                if (!rs.next()) return;                            
                id = rs.getInt(1);
            }catch (SQLException se) {
                throw new lmu.utils.FRuntimeException("sql error : %s while retrieving next dag entry", se, se.getMessage());
            }
        }
    }

    /** 
     * goes to database of mappings and updates all fields (direct=1) according to dag provider
     * updates them in a loop if tmp = null, otherwise creates a temp file in the given nfs dir
     */
    public void updateMappings(File nfs_dir) {
        startMappingBatch(nfs_dir);
        // Without a file batch, the rows are rewritten in place. Indirect rows are cleared first,
        // and the direct rows are then re-expanded against the current DAG ancestry.
        if (nfs_dir==null)
            con.exec("delete from "+mapping_tbl+" where not direct;");
        lmu.utils.SQLUtils.apply(con.query("select dag_idx, e_idx from "+mapping_tbl+" where direct = true;"),  
                                          (rs)->  {
                                                        addMapping(rs.getInt(2), rs.getInt(1));                                                        
                                                     });
        // In file mode, the direct rows are read from the file first, then reset() empties the
        // table, and executeBatch() loads the rebuilt rows. The order matters: resetting before
        // the read would lose every mapping.
        if (nfs_dir!=null)  reset();                            
        executeBatch();
    }
    
    public Iterator<DAGEntry> getDAGEntries(int entity_idx, boolean only_direct_annotated ) {
            HashMap<Integer, Vector<Integer>> cache = (only_direct_annotated) ? reverse_cached_direct : reverse_cached_full;        
            if ( cache != null ) {
                Vector<Integer> v = cache.get(entity_idx );                
                // Entities with no cached mappings get an empty iterator.
                return (v==null) ? (Iterator) java.util.Collections.emptyIterator() :
                      lmu.utils.ObjectGetter.getTransformedIterator( 
                                cache.get(entity_idx).iterator(),
                                (_idx)-> dag.getByIdx(_idx));
            }            
            return new DAGEntryTransformer(con.query("select dag_idx from "+mapping_tbl+" where e_idx="+entity_idx+
                                 (only_direct_annotated? " and direct = true ":"")));
    }
    
    
    /** return list of dag entries ids that have been annotated for a given entity */
    public Iterator<Integer>  getDAGEntriesIds(int entity_idx, boolean only_direct_annotated) {
        return lmu.utils.SQLUtils.transform(con.query("select dag_idx from "+mapping_tbl+" where e_idx="+entity_idx+
                                           (only_direct_annotated? " and direct = true ":"")),
                                    (rs)->rs.getInt(1));
    }    
    
    /** deletes all mappings that this entry maps, only called if something happens with the dag */
    public void deleteMappings(DAGEntry de) {
        con.exec("delete from "+mapping_tbl+" where dag_idx="+de.id+";");        
    }


    // removes consecutive duplicates from a sorted vector
    static Vector<Integer> mkuniq(Vector<Integer> v) {
        Vector<Integer> rv = new Vector<Integer>();
        Integer old=null;
        // The input must be sorted ascending. Only neighbours that are equal are removed, for
        // example [3,3,5,3] becomes [3,5,3].
        for (int idx : v) {
            if (old!=null && idx-old==0) continue;
            rv.add(old=idx);
        }
        return rv;
    }
    
    /**  returns the indeces of all entities that map to the given dag entrys */
    public Vector<Integer> getEntryIndecesVector(int dag_idx, boolean only_direct_annotated) {
        String cmd = "select e_idx from "+mapping_tbl+" where dag_idx="+dag_idx+
                            (only_direct_annotated? " and direct = true ":"")+" order by e_idx asc";
        // Duplicates come from one entity being stored as both a direct and an indirect row for
        // this DAG entry.
        return mkuniq(  lmu.utils.SQLUtils.map(con.query( cmd ), (rs)->rs.getInt(1)));        
    }
    
    HashMap<Integer, Vector<Integer>> cached_direct = null,  cached_full = null;
    HashMap<Integer, Vector<Integer>> reverse_cached_direct = null,  reverse_cached_full = null;
    /**
     * Reads the entire table into memory. After this, getAnnotatedDAGEntries and
     * getDAGEntries(int, boolean) read from the caches and no longer see later database changes.
     */
    public void loadFully() {
        log.info("load dag entry mapping %s:%s %s to memory",dag.provider,dag.name,entry_source_name);        
        long t1 = System.currentTimeMillis();
        cached_direct = new HashMap<Integer, Vector<Integer>>();
        cached_full = new HashMap<Integer, Vector<Integer>>();
        // The full map receives every row, and the direct map receives only rows where direct is
        // true.
        HashMap<Integer, Vector<Integer>> fcd = cached_direct, fcf = cached_full;
        String cmd = "select dag_idx, e_idx, direct from "+mapping_tbl+";";
        lmu.utils.SQLUtils.apply(con.query(cmd),
                                         (rs)-> { lmu.utils.MapBuilder.updateV( fcf, rs.getInt(1), rs.getInt(2));
                                                   if ( rs.getBoolean(3) )
                                                  lmu.utils.MapBuilder.updateV( fcd, rs.getInt(1), rs.getInt(2));});
        
        // sort all vectors
        lmu.utils.ObjectGetter.apply( fcd.values(), (v)-> java.util.Collections.sort((java.util.List) v));
        lmu.utils.ObjectGetter.apply( fcf.values(), (v)-> java.util.Collections.sort((java.util.List) v));
        
        // The reverse maps go from entity index to DAG indices. They are built from the sorted
        // forward maps, so each list comes out in ascending order of dag_idx.
        reverse_cached_direct = new HashMap<Integer, Vector<Integer>>();
        reverse_cached_full = new HashMap<Integer, Vector<Integer>>();
        lmu.utils.ObjectGetter.apply( fcd.entrySet(),  
                                     (e)-> lmu.utils.ObjectGetter.apply( e.getValue(), 
                                                                       (k)-> lmu.utils.MapBuilder.updateV( reverse_cached_direct, k, e.getKey()) ) );
        lmu.utils.ObjectGetter.apply( fcf.entrySet(), 
                                es->  lmu.utils.ObjectGetter.apply( es.getValue(), 
                                                                   (k)-> lmu.utils.MapBuilder.updateV( reverse_cached_full, k, es.getKey()) ) );
        long t2 = System.currentTimeMillis();
        log.info("loaded dag entry mapping %s:%s %s to memory took: %2.2f sec cache direct: %d cache full: %d",
                dag.provider,dag.name,entry_source_name, (t2-t1)/1000.0, cached_direct.size(), cached_full.size());
    }
    
    /** returns the indeces of all entities that map to the given dag entry */
    public Vector<Integer> getEntryIndecesVector(DAGEntry dag_entry, boolean only_direct_annotated) {
        return getEntryIndecesVector(dag_entry.id, only_direct_annotated);                               
    }
    
    /** returns the indeces of all entities that map to the given dag entrys */
    public int[] getEntryIndeces(DAGEntry dag_entry, boolean only_direct_annotated) {
        return lmu.utils.ObjectGetter.toArray( getEntryIndecesVector( dag_entry, only_direct_annotated) );
    }

    /** simulate a query to the array using dag2entry mapper */
    public java.util.Iterator getEntries(DAGEntry dag_entry, boolean only_direct_annotated, java.lang.Object[] entities) {
        return new IndexedIterator<java.lang.Object>(entities, getEntryIndecesVector(dag_entry, only_direct_annotated));
    }
    
    /**
     * returns all entities that are held by dag_entry either directly or by entities held by its direct descendent children
     * use the above getEntries(DAGEntry de, x, A[]) to get a properly formatted Array using the index
     */
    public java.util.Iterator<A> getEntries(DAGEntry dag_entry, boolean only_direct_annotated,  java.util.Vector entities) {
        log.debug("get Entries for %s\n",dag_entry);
        return new IndexedIterator<A>(entities, getEntryIndecesVector(dag_entry, only_direct_annotated));
    }
    
    public java.util.Iterator<A> getEntries(DAGEntry dag_entry, boolean only_direct_annotated) {
        log.debug("get Entries for %s\n",dag_entry);
        return new IndexedIterator<A>(entry_array, getEntryIndecesVector(dag_entry, only_direct_annotated));
    }
}
