/*
 * Holds a directed acyclic graph of DAGEntry nodes under a synthetic root with id -1. It keeps the
 * nodes in memory with lookups by id, term, name, object and label, and stores them in a database
 * table named by a prefix plus "dagnodes". A graph is built from an OBO file, from XML, from name
 * paths or from a stored table; XML and table loading both go through loadDAGFromXML, which
 * registers every entry first and then resolves parent and child ids. The lookup_in_db flag
 * switches most accessors between the in-memory maps and per-call SQL on tblname, and in that mode
 * entries are rebuilt from the stored XML "def" column on each access. The row with id -1 holds
 * the graph's name in the term column and its provider in the name column, and the table
 * constructor reads it back from there before anything else.
 */
package lmu.utils.dag;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Vector;

import lmu.utils.AutoResizeVector;
import lmu.utils.CollectionIterator;
import lmu.utils.DataTable;
import lmu.utils.DbConnection;
import lmu.utils.DbDefinition;
import lmu.utils.EPreparedStatement;
import lmu.utils.ExceptionManager;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.SQLConnectionOptionParser;
import lmu.utils.SQLUtils;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.XMLUtils;
import lmu.utils.obo.OboElement;
import lmu.utils.obo.OboElementType;
import lmu.utils.obo.OboField;
import lmu.utils.obo.OboReader;
import lmu.utils.tuple.Tuple3;

import org.jdom.Element;

public class DAG implements Serializable {
	Logger log = LogConfig.getLogger();
	/**
	 * Table name prefix; the node table is this prefix plus "dagnodes". It is set by saveToDb and
	 * by the database constructors.
	 */
	String prefix;
	public String getPrefix(){return prefix;}
	/**
	 * Database connection used by lookup mode, deletes and updates; only the DbConnection
	 * constructors set it, so graphs built in memory keep it null.
	 */
	DbConnection con;
    /**
     * Shared table definition. The inserts below bind columns as id, def, term, name, description,
     * parents, children, synonyms, xrefs, and the table's own column order lists children before
     * parents.
     */
    static DbDefinition node_table = new DbDefinition("dagnodes", new String[]{
            "id int primary key", "def longtext",
            "term char(255)", // this length set to 255 ...
            "name text", "description text", 
            "children longtext", "parents longtext",
            "synonyms longtext", "xrefs longtext", "KEYDEFS", "term"
        });
    public DbConnection getCon() { return con; }
    /**
     * Each for-each loop calls getEntryIterator anew, so in lookup mode every iteration issues a
     * fresh query.
     */
    public Iterable<DAGEntry> getEntries() {
    	return () -> getEntryIterator();
    }
    /**
     * The caller binds the LIKE pattern. The query has no id filter, so the definition row with id
     * -1, whose name column holds the provider, can match too.
     */
    public String getNameSearchQuery() {
		return "select id from "+prefix+node_table.getTableName()+" where name like ?;";
	}
    /**
     * Does nothing unless this graph is bound to a database, that is, unless both con and prefix
     * are set.
     */
    public void delete() {
		if(con==null || prefix==null) { return ; }
		delete(con,prefix);		
	}

	public static void delete(DbConnection con, String prefix) {
		con.execWithError("db dag with prefix: "+prefix, 			"drop table if exists "+prefix+node_table.getTableName()+";");	
	}
    /**
     * The root element must carry name and provider attributes, and each "de" child becomes one
     * entry whose stored ids define the links.
     */
    public static DAG readFromXML(File f){
    	Element root = XMLUtils.getRootElement(f);
    	DAG dag = new DAG(XMLUtils.getAttrib(root, "name", null, true),XMLUtils.getAttrib(root, "provider", null, true));
    	dag.loadDAGFromXML( XMLUtils.getChildren(root, "de").iterator());
    	return dag;
    }
    /**
     * Only consulted by getByIdx in lookup mode, where it attaches an object to each freshly
     * rebuilt entry.
     */
    ObjectReader objReader = null;
    /**
     * namely to read objects lazy
     * @param o the object reader
     */
    public void setObjectReader(ObjectReader o){
    	objReader = o;
    }
	/**
	 * Entries come from getEntryIterator, so in lookup mode they are rebuilt from the table. The
	 * synthetic root is never emitted, and readFromXML restores top-level links from each entry's
	 * is_root flag.
	 */
	public Element getXML(){
		Element dage = new Element("dag");	
		dage.setAttribute( "name" , name);
		dage.setAttribute( "provider", provider);			
		Iterator<DAGEntry> it = getEntryIterator();
		while(it.hasNext()){
			DAGEntry de = it.next();
			Element e = de.toXML();
			dage.addContent(e);
		}
		return dage;
	}
	/**
	 * save the dag to the database
	 * @return the prefix of the created table
	 */ 
	public String saveToDb(Connection con, String prefix) { return saveToDb(con,prefix, null);}
	/**
	 * Drops and recreates the table, writes the definition row with id -1, then writes one row per
	 * non-null entry. With nfs_tmpdir the rows go to a temp file that LOAD DATA INFILE reads, so
	 * the path must be readable by the database server. Otherwise each row is inserted through
	 * saveDAGEntryToDB. The prefix used is stored in this.prefix and returned.
	 */
	public String saveToDb(Connection con, String prefix, File nfs_tmpdir){
		try{
			// A null argument falls back to the held prefix; if that is null too, a fresh one is
			// generated instead of dropping a table.
			if(prefix==null) {prefix=this.prefix;}
			Statement st = con.createStatement();
			if(prefix!=null){
				st.execute("drop table if exists "+prefix+node_table.getTableName()+";");
			}else{
				prefix = SQLUtils.generatePrefix(st, 10, node_table.getTableName());
			}
			this.prefix = prefix;
			// create returns the full table name, which the LOAD DATA statement needs.
			String tablename = node_table.create(prefix,st);
			
			if(nfs_tmpdir!=null){
				File tmpf=null;
				try {
					tmpf = File.createTempFile("dag_", ".tsv", nfs_tmpdir);
				} catch (IOException ie) {
					throw new FRuntimeException("i/o error: %s while creating nfs-tmpdir file for dag: %s",ie,ie.getMessage(), this);
				} 
				PrintWriter pw = FileUtils.getWriter(tmpf);
				// The def column holds multi-line pretty-printed XML, so records end with this
				// blank-line marker, matching the "lines terminated by" clause of the load
				// statement, while tabs separate the fields.
				String LE = "\n\n;;\n\n";
				// this is the 1st fake entry
				pw.printf("%d\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s%s",-1,"",
						name,provider,
						"","","","","",LE);
							
				log.info("%s will save %d entries (%d not null)",this,idx2entry.size(),ObjectGetter.filter(idx2entry.values(), de -> de != null).size());
				
				int nwritten=0;
				for(DAGEntry de: idx2entry.values()){
					if(de==null) {continue;}
					Element e = de.toXML();
					// Fields follow the table's column order (children before parents), because
					// LOAD DATA maps fields by position.
					pw.printf("%d\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s%s",de.id,
							XMLUtils.prettyXML(e),
							de.getTerm(), de.getName(), de.description==null?"":de.description,
							StringUtils.joinObjects(",",de.getChildrenIndeces()),
							StringUtils.joinObjects(",",de.getParentIndeces()),
							StringUtils.joinObjects("|", de.alt_names), 
							StringUtils.joinObjects("|", de.xrefs), LE);
					nwritten++;
				}
				// The writer is closed before the load so that the server reads a complete file.
				pw.close();
				log.info("%s wrote %d dag entries to %s\n",this,nwritten,tmpf.getAbsolutePath());
				String lastq ="";
				try{
					con.createStatement().execute(lastq="load data infile '"+tmpf.getAbsolutePath()+"' into table "+tablename+
									" fields terminated by '\\t' lines terminated by '\\n\\n;;\\n\\n';");
				}catch(SQLException se){
					throw new FRuntimeException("sql error: %s while loading dag %s via infile: %s", se,se.getMessage(),this,tmpf);
				}
				tmpf.delete();
			}else {
				// The named columns fix the binding order that the setString calls follow; the
				// definition row mirrors the one written in the file branch.
				EPreparedStatement insert= node_table.prepareInsert(prefix,con, "id","def",    "term", "name", "description","parents", "children","synonyms","xrefs");
				int colid=0;insert.setInt(++colid, -1);
				insert.setString(++colid, ""); insert.setString(++colid, name);insert.setString(++colid, provider);
				insert.setString(++colid, "");insert.setString(++colid, "");insert.setString(++colid, "");
				insert.setString(++colid, "");insert.setString(++colid, "");insert.execute();
	
				// saveDAGEntryToDB deletes any row with the same id before inserting, so a row is
				// replaced, not duplicated.
				for(DAGEntry de: idx2entry.values()){
					if(de==null) {continue;}
					saveDAGEntryToDB(de, prefix, con);
				}
			}
			return prefix;
		}catch(SQLException e){
			throw new RuntimeException("sql error:"+e.getMessage()+" while saving dag: "+this, e);
		}
	}
	protected void saveDAGEntryToDB(DAGEntry de, String prefix, Connection con){
		saveDAGEntryToDB(de, prefix, con, null,null,true);
	}
	/**
	 * Rewrites one entry's row after adding or removing a single link: add_novel picks add or
	 * remove. A negative novel_parent, such as the root's -1, is ignored, while novel_child is
	 * applied as given. The row is deleted and reinserted, so the method serves both insert and
	 * update.
	 */
	protected void saveDAGEntryToDB(DAGEntry de, String prefix, Connection con, Integer novel_parent, Integer novel_child,boolean add_novel){
		// add or remove the novel parent/child link before rewriting the row
		Collection<Integer> v1 = de.getParentIndeces();
		if(novel_parent!=null && novel_parent>=0){	if(add_novel) {v1.add(novel_parent);} else {v1.remove(novel_parent);}}
		Collection<Integer> v2 = de.getChildrenIndeces();
		if(novel_child!=null) {if(add_novel){v2.add(novel_child);}else {v2.remove(novel_child);}}
		
		// The one-argument delete uses this graph's own prefix and connection and does nothing
		// while either is unset, as during saveToDb from the creating constructor, where the table
		// is new anyway.
		deleteDAGEntryInDB(de);
		
        EPreparedStatement insert= node_table.prepareInsert(prefix,con, "id","def",    "term", "name", "description","parents", "children","synonyms","xrefs");
		int colid=0;insert.setInt(++colid, de.id);
		// A negative id means the synthetic root; it is written in definition-row layout, with
		// only its child list filled in.
		if(de.id<0){
			insert.setString(++colid, "");
			insert.setString(++colid, name);
			insert.setString(++colid, provider);
			insert.setString(++colid, "");
			insert.setString(++colid, "");
			insert.setString(++colid, StringUtils.joinObjects(",",v2));
			insert.setString(++colid, "");
			insert.setString(++colid, "");
		}else{
			// The adjusted link collections go into the stored XML, so rows rebuilt later by
			// getByIdx see the new link.
			Element e = de.toXML(v1,v2);
			insert.setString(++colid, XMLUtils.prettyXML(e));
			insert.setString(++colid, de.getTerm());
			insert.setString(++colid, de.getName());
			insert.setString(++colid, de.description);
			insert.setString(++colid, StringUtils.joinObjects(",",v1));
			insert.setString(++colid, StringUtils.joinObjects(",",v2));
			insert.setString(++colid, StringUtils.joinObjects("|",de.alt_names));
			insert.setString(++colid, StringUtils.joinObjects(",",de.xrefs));
		}
		try{insert.execute();}catch(SQLException se){
			throw new RuntimeException("sql error:"+se.getMessage()+" while saving dagEntry: "+de, se);
		}
	}
	/**
	 * Needs a database-bound graph, because it uses the held prefix and con.
	 */
	protected void updateDAGEntryInDB(DAGEntry de,Integer novel_parent,Integer novel_child,boolean add_novell){
		saveDAGEntryToDB(de, prefix, con.getConnection(),novel_parent, novel_child, add_novell);
	}
	
	/**
	 * Removes the entry from every lookup and from its parents. Each child then loses its
	 * back-reference: a child with no parents left is removed recursively, and any other child
	 * gets its row rewritten without this id. Every label of del must be present in label2entries.
	 */
	public void removeDAGEntry( DAGEntry del){
		log.info("removeing "+del);
		term2entry.remove(del.getTerm());name2entry.remove(del.getName());
		if(del.getObject()!=null) { object2entry.remove(del.getObject());}
		for(Object label :del.labels)
			label2entries.get(label).remove(del);
		idx2entry.remove(del.id);
		for(DAGEntry p: del.getParents()){
			p.removeChild(del);
		}
		for(DAGEntry c: del.getChildren()){
			log.info("check if it has another parent: "+c);
			c.parents.remove(del);
			// Example: for A→B→C where B and C have no other parents, removing A removes B, which
			// removes C.
			if(c.parents.size()==0){
				removeDAGEntry(c);
			}else{
				log.info("just remove reference");
				if(lookup_in_db){
					updateDAGEntryInDB(c, del.id, null, false);
				}
			}
		}
		if(lookup_in_db){
			deleteDAGEntryInDB(del);
		}
	}
	/**
	 * No-op unless the graph is bound to a database.
	 */
	protected void deleteDAGEntryInDB(DAGEntry de){
		if(de==null || prefix==null || con==null) {return;}
		deleteDAGEntryInDB(de, prefix, con.getConnection());
	}
	protected void deleteDAGEntryInDB(DAGEntry de,String prefix, Connection con){
				
		try{
			Statement delete = con.createStatement();
			String sql = "delete from "+prefix+node_table.getTableName()+" where id="+de.id+";";
			delete.execute(sql);
		}catch(SQLException se){
			throw new RuntimeException("sql error:"+se.getMessage()+" while deleting dagEntry: "+de, se);
		}
	}
	public static DAG readFromObo(String name, String provider, File obo_file, String root_elem_name){
		return readFromObo( name, provider, obo_file, root_elem_name, null); 
	}
	/**
	 * Creates the entry through addDAGEntry, so it gets the next free id, and copies the OBO
	 * fields. DEF values are joined with spaces and their tabs become spaces, since tabs separate
	 * fields in saveToDb's bulk-load file. For a synonym, only the text between its first and last
	 * double quote is kept; for example, "heart beat" EXACT [] yields heart beat. Every other
	 * field is stored in attribs under the field's string form.
	 */
	static DAGEntry initEntry(DAG dag,OboElement ch, boolean is_root) {
		Logger log=LogConfig.getLogger();
		HashMap<OboField, Vector<String>> entries = ch.getEntries();
		DAGEntry de = dag.addDAGEntry( is_root,ch.getName(),ch.getTerm());
		Iterator<OboField> it_entr = entries.keySet().iterator();

		while(it_entr.hasNext()){
			OboField f = it_entr.next();
			Vector<String> values = entries.get(f);
			if(values==null || values.size()==0) {continue;}
			if(f==OboField.DEF){
				de.description = StringUtils.join(" ", values).replaceAll("\t", " ");	
			} else if(f==OboField.SYNONYM) {
				de.alt_names = new Vector<String>();
				for(String syn: values) {
					int pre = syn.indexOf('\"');
					if(pre<0) {continue;}
					int pos = syn.lastIndexOf('\"');
					if(pos<0) {continue;}
					// A synonym holding just one quote gives pre == pos; it is logged and skipped.
					if(pre>=pos){
						log.warn("invalid synonym: >%s< to %s" ,syn,de.getTerm());
						continue;
					}
					String cleaned = syn.substring(pre+1, pos);						
					de.alt_names.add(cleaned);
				}
			}else {
				de.attribs.put(f.toString(), values);
			}
		}
		return de;
	}
	/**
	 * Handles each top-level TERM element, or only the one named root_elem_name when that is
	 * given: it creates a root entry, then an entry for every element of its tree, and then links
	 * them. The mapping is shared across roots, so an element reached from several roots gets one
	 * entry; callers may pass their own map to receive the OBO-to-entry correspondence.
	 */
	public static DAG readFromObo(String name, String provider, File obo_file, String root_elem_name, HashMap<OboElement,DAGEntry> mapping) {
		Logger log=LogConfig.getLogger();
		DAG dag = new DAG( name,  provider);
		OboReader or = new OboReader(obo_file);

		Vector<OboElement> roots = or.readTree();
		System.out.printf("%s:%s got %d roots\n",name, provider, roots.size() );
		if(mapping==null) { mapping = new HashMap<OboElement,DAGEntry>(); }
		int skipped=0;
		for(OboElement oe : roots){
			if(oe.getType()!=OboElementType.TERM){continue;}
			if(root_elem_name!= null && !oe.getName().equals(root_elem_name)){ skipped ++; continue;}
			
			// create root
			DAGEntry root_da = initEntry(dag,oe, true);
			mapping.put(oe, root_da);
			Vector<OboElement> elems = new Vector<OboElement>();
			
			for(OboElement ch : OboReader.getTreeElems(oe) ){
				elems.add(ch);
				// Skips the root, which already has its entry, and elements mapped under an
				// earlier root; each is still kept in elems, so its links are made below.
				if(oe==ch || mapping.get(ch)!=null) {continue;}
				mapping.put(ch, initEntry(dag, ch, false));
			}
			// link here...
			for(OboElement oee: elems ){
				if (oee.children == null){ continue; }
				DAGEntry dep = mapping.get(oee);
				for(OboElement ch : oee.children){
					DAGEntry dech = mapping.get(ch);
					// Adds to the raw collections on both sides directly, without going through
					// addChild.
					dep.children.add(dech);
					dech.parents.add(dep);
				}
			}
		}
		log.info("by reading "+root_elem_name+" skipped: "+skipped+" entries got "+dag.idx2entry.size()+" objects not null: "+ObjectGetter.filter(dag.idx2entry.values(), de -> de != null).size());
		return dag;
	}
	public void writeObo(PrintWriter pw){
		throw new RuntimeException("not yet implemented (check method with BufferedReader)");
	}
	public static DAG createSlimDAG(String title, String provider, File oboInfile, HashSet<String> terms){
		throw new RuntimeException("this method is incorrect... talk to morgan...");
	}
	static public interface Applyer{
		public void apply(DAGEntry de);
	}
	public static interface ObjectReader{
		public Object readEntry(DAGEntry de);
	}
	DAGEntry getSingle(HashMap<String , HashSet<DAGEntry>> l, String key ){
		return getSingle(l, key,false);
	}
	/**
	 * Returns null for a null or empty set. With check_uniq, more than one entry prints each one
	 * and throws; otherwise it returns whichever element the HashSet yields first.
	 */
	DAGEntry getSingle(String keyinfo, HashSet<DAGEntry> hs, boolean check_uniq){
		if(hs==null || hs.size() == 0){return null;}
		if(check_uniq && hs.size()>1){
			for(DAGEntry oDE: hs) { 
				System.out.println(oDE+"");
			}
			throw new FRuntimeException("%s is not uniq in %s:%s [%s]",keyinfo,provider,name,hs.toString());}
		return hs.iterator().next();
	}		

	DAGEntry getSingle(HashMap<String , HashSet<DAGEntry>> l, String key, boolean check_uniq){
		return getSingle(key, l.get(key),check_uniq);
	}

	/**
	 * Moves de from the set under oldkey to the set under newkey; a null key skips that half. A
	 * set left empty is removed, so the maps never hold empty sets. Example: a rename from "a" to
	 * "b" drops "a" if de was its only entry and creates "b" if it was missing.
	 */
	private void updateLookup(DAGEntry de, HashMap<String , HashSet<DAGEntry>> l, String oldkey, String newkey){
		HashSet<DAGEntry> hs=null;
		if(oldkey!=null){
			hs = l.get(oldkey);
			if(hs!=null){
				hs.remove(de);
				if(hs.size()==0){
					l.remove(oldkey);
				}
			}
		}
		if(newkey!=null){
			hs = l.get(newkey);
			if(hs==null) {
				l.put(newkey, hs= new HashSet<DAGEntry>());
			}
			hs.add(de);
		}
	}
	/**
	 * Works in two passes. The first builds each entry, whose constructor fills ps and chs with
	 * parent and child ids, registers it by id, term and name, and hangs root-flagged entries
	 * under the synthetic root. The second pass turns the ids into entry references. maxid ends
	 * one past the largest id: ids 0, 3 and 7 give 8.
	 */
	private void loadDAGFromXML( Iterator<Element> dagentry_it){
		AutoResizeVector<Vector<Integer>> parents = new AutoResizeVector<Vector<Integer>>();
		AutoResizeVector<Vector<Integer>> children = new AutoResizeVector<Vector<Integer>>();
		Vector<DAGEntry> v = new Vector<DAGEntry>();
		maxid=0;
		while(dagentry_it.hasNext() ){
			Vector<Integer> ps = new Vector<Integer>();
			Vector<Integer> chs = new Vector<Integer>();
			DAGEntry de = new DAGEntry( dagentry_it.next(), ps, chs);
			de.dag=this;
			idx2entry.put(de.id,de);
			maxid = Math.max(maxid, de.id);
			v.add(de);
			parents.set(de.id,ps);
			children.set(de.id,chs);
			if(de.is_root){
				root.children.add(de);
			}
			updateLookup(de, term2entry, null,de.getTerm());
			updateLookup(de,name2entry, null,de.getName());
		}
		maxid++;
		for(int i=0;i<v.size();i++){
			DAGEntry de = v.get(i);
			Vector<Integer> ps = parents.get(de.id);
			Vector<Integer> chs = children.get(de.id);
			for(int p : ps){
				// Negative parent ids stand for the synthetic root, which is not in idx2entry.
				if(p<0){
					de.parents.add(root);
					continue;
				}
				de.parents.add( idx2entry.get(p));
			}
			// Every child id must be a loaded entry: idx2entry.get would return null, and the
			// debug call's getName would throw.
			for(int c: chs){
				log.debug("set child to %s:  %s\n", de.getName(),idx2entry.get(c).getName());
				de.children.add( idx2entry.get(c));
			}
		}
	}	
	/**
	 * Full table name; only the database constructors set it, and lookup-mode queries use it.
	 */
	String tblname=null;
	public boolean isInDbLookupMode(){return lookup_in_db;}
	/**
	 * only applicable for dags read from db ... turning lookup_in_db to true:
	 * doing this after  {@link #clearStructure()} will set all nodes back to the initial (none loaded mode) without any children/parents
	 */
	public void setLookupInDbMode(boolean b)	{
		// Switching into lookup mode needs con, prefix and tblname; switching off without them
		// returns with the flag unchanged.
		if(con==null || prefix==null || tblname==null ) {
			if(!b){ return ; }
			throw new RuntimeException("not in db mode");
		}
		lookup_in_db=b;		
	}
	/**
	 * read a dag from the database... 
	 */
	public DAG(DbConnection con, String prefix, boolean loadfully){
		this(con.getConnection(),prefix,loadfully);
		this.con=con;
		this.tblname=prefix+node_table.getTableName();
		lookup_in_db=!loadfully;
	}
	/**
	 * Loads fully into memory; con and tblname stay unset here, so setLookupInDbMode(true) later
	 * throws.
	 */
	public DAG(Connection con, String prefix){
		this(con,prefix,true);
	}
	/**
	 * Creates an empty graph and immediately writes its table, definition row only. A null prefix
	 * makes saveToDb generate one.
	 */
	public DAG(DbConnection con, String prefix, boolean loadfully, String name,String provider){
		this(name,provider);
		prefix = saveToDb( con.getConnection(),prefix);
		lookup_in_db=!loadfully;
		// The prefix returned by saveToDb, generated when null was passed, is kept together
		// with the matching table name.
		this.prefix=prefix;
		this.tblname=prefix+node_table.getTableName();
		this.con=con;
	}
	/**
	 * True when SHOW TABLES returns at least one row; an SQL error is handled and yields false.
	 */
	public static boolean dagTableExists(Connection con,String prefix){
		String sql = "show tables like '"+prefix+node_table.getTableName()+"';";
		try{
			Statement st = con.createStatement();
			ResultSet rs = st.executeQuery(sql);
			return rs.first();
		}catch(SQLException se){
			ExceptionManager.handleSQLException(LogConfig.getLogger(), "unable to check for dag table", se);
			return false;
		}
	}
	/**
	 * Reads the definition row (term column → name, name column → provider) and throws if it is
	 * missing. With loadfully, every row with id ≥ 0 is streamed as XML into loadDAGFromXML;
	 * otherwise nothing is loaded and lookups go to the table.
	 */
	DAG(Connection con, String prefix, boolean loadfully){
		this.name=null;
		this.prefix=prefix;
		SQLUtils.apply(DbConnection.query(con, "select term, name from "+prefix+node_table.getTableName()+" where id = -1"), rs1->{
			this.name=rs1.getString(1);this.provider=rs1.getString(2);
		});
		this.root.dag=this;
		this.root.id=-1;
		if(this.name==null) {throw new RuntimeException("no entry for dag definition!"); }
		
		this.lookup_in_db=!loadfully;
		if(!loadfully) {return ;}
		ResultSet rs = DbConnection.query(con, "select id, def from "+prefix+node_table.getTableName()+" where id >=0;");
		loadDAGFromXML(new SQLDAGEntryElemIterator(rs));
	}
	/**
	 * Reads one row ahead. The constructor primes nextE by calling next and discarding its null
	 * result; each later next returns the held element and parses column 2 (def) of the following
	 * row.
	 */
	static class SQLDAGEntryElemIterator implements Iterator<Element>{
		ResultSet rs; Element nextE=null;
		public SQLDAGEntryElemIterator(ResultSet rs){
			this.rs=rs;
			next();
		}
		@Override
		public boolean hasNext() { return nextE!=null; }
		@Override
		public Element next() {
			Element rv = nextE;
			nextE=null;
			try{
				if(rs.next()){
					nextE= XMLUtils.makeElement(rs.getString(2));
				}
			}catch(SQLException se){
				throw new RuntimeException("sql error: "+se.getMessage()+" while loading next dag entry xml",se);
			}
			return rv;
		}
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}		
	}
	/**
	 * Starts an empty in-memory graph; the root gets id -1 and a back-reference to this graph.
	 */
	public DAG(String name, String provider){
		this.name = name;
		this.provider = provider;
		root.dag=this;
		root.id=-1;
	}
	
	/**
	 * When true, most lookups and iterators query tblname instead of the maps, and getByIdx builds
	 * a new DAGEntry on each call.
	 */
	boolean lookup_in_db = false;
	public String provider;
	public String name;
	public HashSet<Object> labels = new HashSet<Object>();
	
	/**
	 * Synthetic root with id -1; it is never placed in idx2entry, and top-level entries are its
	 * children.
	 */
	DAGEntry root = new DAGEntry();
	protected HashMap<Object, DAGEntry> object2entry = new HashMap<Object, DAGEntry>();
	/**
	 * Term to entries, a set because terms may repeat; maintained by updateLookup.
	 */
	private HashMap<String, HashSet<DAGEntry>> term2entry = new HashMap<String, HashSet<DAGEntry>>();
	private HashMap<String, HashSet<DAGEntry>> name2entry = new HashMap<String, HashSet<DAGEntry>>();	
	protected HashMap<Object, Vector<DAGEntry>> label2entries = new HashMap<Object, Vector<DAGEntry>>();
	
	/**
	 * Next id for in-memory entries; it is always kept above every id assigned so far.
	 */
	int maxid=0;
	/**
	 * Id to entry, used in memory mode; the root is not in it.
	 */
	private HashMap<Integer, DAGEntry> idx2entry = new HashMap<Integer, DAGEntry>();
	
	/**
	 * clears the structure... after calling this the DAG looks like from the DB if lookup_in_db is set to true (see setLookupInDBMode)
	 */
	public void clearStructure(){
		// Clears links only on the entries in idx2entry, so the root's own child list is left as
		// it was.
		if(!lookup_in_db){
			for(DAGEntry entry: idx2entry.values()){
				entry.children.clear();
				entry.parents.clear();
			}
		}else {
			throw new RuntimeException("not yet implemented! (for what do you need it anyways?)");
		}
	}
	public void apply(Applyer a){
		ObjectGetter.apply(getEntryIterator(), de -> a.apply(de));
	}
	/**
	 * this will return the names but not the objects themselves... as some may not be loaded, caution !
	 */
	public Iterator<String> getEntryNameIterator(){
		if(!lookup_in_db){
			return name2entry.keySet().iterator();
		}else {
			return SQLUtils.transform(con.query("select name from "+tblname+" where id>=0;") , rs -> rs.getString(1));
		}
	}
	public Iterator<String> getEntryTermIterator(){
		if(!lookup_in_db){
			return term2entry.keySet().iterator();
		}else {
			return SQLUtils.transform(con.query("select term from "+tblname+" where id>=0;") , rs -> rs.getString(1));
		}
	}
	public Iterator<Integer> getEntryIdIterator(){
		if(!lookup_in_db){
			return idx2entry.keySet().iterator();
		}else {
			return SQLUtils.transform(con.query("select id from "+tblname+" where id>=0;") , rs -> rs.getInt(1));
		}
	}
	public Iterator<DAGEntry> getEntryIterator(){
		if(!lookup_in_db){
			return idx2entry.values().iterator();
		}else{
			// Each row becomes an entry through getByIdx, which costs one more query per row.
			return SQLUtils.transform(con.query("select id from "+tblname+" where id>=0;") , rs -> getByIdx(rs.getInt(1)));
		}
	}
	/**
	 * returns id, term and name of all entries from the table
	 */
	public Iterator<Tuple3<Integer, String, String>> getInfos(){
		return SQLUtils.transform(con.query("select id,term,name from "+tblname+" where id>=0;") , rs -> Tuple3.create(rs.getInt(1), rs.getString(2), rs.getString(3)));
	}
	public Tuple3<Integer, String, String> getInfos(int idx){
		try{
			ResultSet rs = con.query("select id,term,name from "+tblname+" where id="+idx+";");
			// An unknown id, or an SQL error after it is handled, gives null.
			if(!rs.next()){ return null; }
			return Tuple3.create(rs.getInt(1),rs.getString(2),rs.getString(3));
		}catch(SQLException se){
			ExceptionManager.handleSQLException(log,"unable to get entry with id "+idx+" from db" , se);
			return null;
		}
	}
	public int getNumEntries(){
		if(!lookup_in_db){
			return idx2entry.size();
		}else {
			return con.queryInt("select count(1) from "+tblname+" where id>=0;");
		}		
	}
	
	/**
	 * updates the term2entry lookup for a changed term
	 */
	protected void addTermReference(String oldterm, String term, DAGEntry de){
		updateLookup(de, term2entry, oldterm,term);
			
	}
	public DAGEntry getByIdx(int idx){
		return getByIdx(idx,true);
	}
	/**
	 * In memory mode this is a plain map lookup, and negative ids are not the root. In lookup mode
	 * a negative id returns the root. With error_if_missing false, a missing id returns null after
	 * an existence check; otherwise queryWithError reports the unknown id. The entry is rebuilt
	 * from its stored XML with no id vectors and gets its object from objReader when one is set.
	 */
	public DAGEntry getByIdx(int idx,boolean error_if_missing){
		if(!lookup_in_db){
			return idx2entry.get(idx);  
		}else{
			if(idx<0) { return root;}
			try{
				if(!error_if_missing && con.isEmpty("select 1 from "+tblname+" where id ="+idx+";")) {return null;}
				String q = "select def from "+tblname+" where id="+idx+";";
				String def = con.queryWithError(q,true, "unknown db id: %d in dag: %s",  idx, this).getString(1);
				Element e = null;
				try{
					e = XMLUtils.makeElement(def);
				}catch(Exception ex){
					ex.printStackTrace();
					ExceptionManager.throwRuntimeException("unable to load dagentry with id "+idx+" from "+tblname);
				}
				DAGEntry de = new DAGEntry( e, null,null);
				de.dag=this;
				if(objReader !=null ){
					de.setObject(objReader.readEntry(de));
				}
				return de;
			}catch(SQLException se){
				throw new FRuntimeException("sql error: %s while getting dag entry: %d from db for %s", se, se.getMessage(), idx, this);
			}
		}
	}
	public void addRoot(DAGEntry de){root.addChild(de);}  
	public void removeRoot(DAGEntry de){root.removeChild(de);}  
	/**
	 * updates the name2entry lookup for a changed name
	 */
	protected void addNameReference(String oldname, String name, DAGEntry de){
		updateLookup(de, name2entry, oldname,name);
	}
	/**
	 * lookup by name first, and if not found, lookup by term
	 */
	public DAGEntry lookup(String n, String term){
		DAGEntry de = null;
		if(n!=null && null!=(de=lookup(n,false))) {return de;}
		return lookup(term, true);
	}
	public DAGEntry lookup(String n, boolean by_term){
		return  by_term? getByTerm(n, true, true) : getByName(n);
		
	}
	/**
	 * lookup by name "n" first and then by term... if not found create
	 */
	public DAGEntry getOrCreate(String n, String term, boolean is_root){
		DAGEntry de = lookup( n, term);
		return de==null?addDAGEntry(is_root, n, term):de;
	}
	/**
	 * Sets the flag without the binding check that setLookupInDbMode makes.
	 */
	public void alwaysLookupInDB(boolean bLookupInDB){
		lookup_in_db = bLookupInDB;
	}
	// runs a parameterized query with a scrollable result set
	private ResultSet queryScrollable(String q, String... params) throws SQLException{
		PreparedStatement ps = con.getConnection().prepareStatement(q, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		for(int i=0;i<params.length;i++){ ps.setString(i+1, params[i]); }
		return ps.executeQuery();
	}
	/*
	 * This accesses the "synonyms" text field of db dag table
	 * 
	 */
	public HashSet<DAGEntry> getBySynonyme(String sSynonym, boolean only_first) {
		if(!lookup_in_db){
			HashSet<DAGEntry> oReturn = new HashSet<>();
			for(String sTerm : this.term2entry.keySet()){
				HashSet<DAGEntry> oEntries = this.term2entry.get(sTerm);
				for(DAGEntry oEntry : oEntries){
					for(String sAltName : oEntry.alt_names){
						if(sAltName.equalsIgnoreCase(sSynonym)){
							oReturn.add(oEntry);
						}
					}
				}
			}
			if(oReturn.size()==0){
				return(null);
			}else{
				return(oReturn);
			}
		}else{
			try{
				// Synonyms are stored joined with "|", so these three patterns match the value as
				// the last, first or middle item, and the equality test matches it as the only
				// item.
				String q = "select def from "+tblname+" where synonyms like ? or synonyms like ? or synonyms like ? or synonyms = ?";
				if(only_first) { q+=" limit 1";}
				// Example: with synonyms stored as "a|x|b", the value x is matched by the third
				// pattern; stored as just "x", it is matched by the equality test.
				ResultSet rs = queryScrollable(q, "%%\\|"+sSynonym, sSynonym+"\\|%%", "%%\\|"+sSynonym+"\\|%%", sSynonym);
				if(!rs.first()) {return null;}
				return readEntries(rs);
			}catch(SQLException se){
				throw new FRuntimeException("sql error: %s while getting dag entry: %s from db for %s", se, se.getMessage(), name, this);
			}
		}
	}
	
	/**
	 * In memory mode this returns the map's own set, so changing it changes the lookup. In lookup
	 * mode it returns null when there is no row or the first def is empty.
	 */
	public HashSet<DAGEntry> getByName(String name, boolean only_first){
		if(!lookup_in_db){
			return name2entry.get(name);
		}else{
			try{
				String q = "select def from "+tblname+" where name=?";
				if(only_first) { q+=" limit 1";}
				ResultSet rs = queryScrollable(q, name);
				if(!rs.first() || rs.getString(1).equals("")) {rs.close(); return null;}
				HashSet<DAGEntry> oReturnValues = readEntries(rs);
				rs.close();
				return(oReturnValues);
			}catch(SQLException se){
				throw new FRuntimeException("sql error: %s while getting dag entry: %s from db for %s", se, se.getMessage(), name, this);
			}
		}
	}
	
	/**
	 * single value get methods... 
	 */
	public DAGEntry getByName(String name){
		return ObjectGetter.first(getByName(name, true));		
	}
	/**
	 * Parses the comma-joined parents or children column into ids. The root has no parents; its
	 * children are the rows with an empty parents column, with the definition row (-1) filtered
	 * out.
	 */
	protected Vector<Integer> getLinks(int dbid, boolean parental){
		if(dbid<0){
			if(parental){return new Vector<Integer>();}
			return ObjectGetter.filter(SQLUtils.map(con.query("select id  from "+tblname+" where parents='';"), rs-> rs.getInt(1)), idx -> idx!=-1);
		}
		try{
			String q=null;
			String t = parental?"parents":"children";
			ResultSet rs = con.queryWithError("select "+t+"  from "+tblname+" where id="+dbid+";", false, "unknown db id: %d in dag: %s",  dbid, this);
			if(!rs.first()) {return new Vector<Integer>();}
			String def = rs.getString(1);
			return StringUtils.convert_int_vector(def, ",");
		}catch(SQLException se){
			throw new FRuntimeException("sql error: %s while getting dag entry: %d from db for %s", se, se.getMessage(), dbid, this);
		}		
	}

	/**
	 * Callers have already called first(), so the set is rewound before every def in column 1 is
	 * turned into an entry; the set is closed even if parsing fails.
	 */
	HashSet<DAGEntry> readEntries(ResultSet rs) throws SQLException{
		SQLUtils.reset(rs);
		HashSet<DAGEntry> oEntries = null;;
		try{
			oEntries = SQLUtils.mapToSet(rs, rrs -> { DAGEntry de = new DAGEntry( XMLUtils.makeElement(rrs.getString(1)), null,null);de.dag = this; return de;});
		}finally{
			rs.close();
		}
		return oEntries;
	}

	/**
	 * In memory mode, more than one entry for the term throws through getSingle. In lookup mode
	 * the first id is returned, and no row raises a runtime exception.
	 */
	public int getIdForTerm(String term){
		if(!lookup_in_db){
			return getSingle(term2entry,term,true).id;
		}
		else{
			try{
				String q = "select id from "+tblname+" where term=? limit 2";
				ResultSet rs = queryScrollable(q, term);
				if(!rs.first()) {
					ExceptionManager.throwRuntimeException("no unique id for term "+term);
				}
				return rs.getInt(1);
			}catch(SQLException se){
				throw new FRuntimeException("sql error: %s while getting dag entry by term: %s from db for %s", se, se.getMessage(), term, this);
			}			
		}		
	}
	public DAGEntry getByTerm(String term) {
		return getByTerm(term, true, true);
	}
	public DAGEntry getByTerm(String term, boolean only_first, boolean uniq){
		if(!lookup_in_db){
			return getSingle(term2entry,term,uniq);
		}else{
			try{
				String q = "select def from "+tblname+" where term=?";
				// With uniq the limit is 2, so getSingle can still detect a duplicate; without it,
				// one row is enough.
				if(only_first) { q+=" limit "+(uniq?"2":"1");}
				ResultSet rs = queryScrollable(q, term);
				if(!rs.first()) {rs.close(); return null;}
				return getSingle(term, readEntries(rs),uniq);
			}catch(SQLException se){
				throw new FRuntimeException("sql error: %s while getting dag entry by term: %s from db for %s", se, se.getMessage(), term, this);
			}
		}
	}
	public DAGEntry getByObject(Object o){
		if(lookup_in_db){
			throw new FRuntimeException("%s:%s cannot lookup dag entry by object as lookup is done by sql",name, provider);
		}else{
			return object2entry.get(o);
		}
	}
		
	public Vector<DAGEntry> getByLabel(Object label){
		if(lookup_in_db){
			throw new FRuntimeException("%s:%s cannot lookup dag entry by object as lookup is done by sql",name, provider);
		}else{
			return label2entries.get(label);
		}
	}

	/**
	 * the root node for a dag is a fake DAGEntry which cannot be set itself by an object or so
	 */
	public DAGEntry getRoot(){
		return root;
	}
		
	public int getSize(){ return getNumEntries(); }
	
	/**
	 * Memoised count of each entry's children plus their counts, so a node reached by several
	 * paths is counted once per path. Example: A→B, A→C, B→D, C→D gives B=1, C=1 and A=2+1+1=4.
	 */
	private int updateDescendantNum(HashMap<DAGEntry, Integer> map, DAGEntry e){
		Integer v = map.get(e);
		if(v!=null) {return v;}
		int ndesc = e.children.size();
		for(DAGEntry de: e.children){
			ndesc += updateDescendantNum(map, de);
		}
		map.put(e, ndesc);
		return ndesc;
	}
	/**
	 * Covers entries reachable from the root's children; the root itself is not in the map.
	 */
	public HashMap<DAGEntry,Integer> getDAG2DescentantNum(){
		HashMap<DAGEntry,Integer> rv = new HashMap<DAGEntry, Integer>();
		for(DAGEntry de: root.children){
			updateDescendantNum(rv, de);
		}
		return rv;		
	}
	
	/**
	 * def alternates node names and their child definitions (an Object[] of the same form, or null)
	 */
	public Vector<DAGEntry> createByDefinition(boolean is_root,Object ...def){
		Vector<DAGEntry> rv = new Vector<DAGEntry>();
		for(int i=0;i<def.length;i+=2){ 
			String name = (String)def[i];
			Object[] children_def = (Object[])def[i+1];
			DAGEntry de = getSingle(name2entry, name);
			if(de==null){
				de = addDAGEntry(is_root,name,null);
			}
			rv.add(de);
			if(children_def!=null){
				Vector<DAGEntry> children = createByDefinition( false,children_def);
				for(DAGEntry chd: children){
					de.addChild(chd);
				}
			}
		}
		return rv;
	}
	
	/**
	 * creates a dagentry but does not yet handle connections and other details.
	 */
	public DAGEntry addDAGEntry( boolean is_root,String name, String term, int idx){		
		DAGEntry da = new DAGEntry();

		da.is_root = is_root;
		da.dag=this;
		da.setName(name);
		da.setTerm(term);
		da.id = idx;
		if(!lookup_in_db){
			this.idx2entry.put(da.id, da);
			maxid = Math.max(maxid,da.id)+1;
		}
		if(is_root){
			root.children.add(da);
		}
		return da;
	}
	/**
	 * In lookup mode a table holding only the definition row gives max(-1)+1 = 0.
	 */
	int getLastIdx(){
		if(!isInDbLookupMode()){
			return maxid;
		}else{
			return con.queryInt("select max(id)+1 from "+this.tblname);
		}
	}
	public DAGEntry addDAGEntry( boolean is_root,String name, String term){
		DAGEntry da = addDAGEntry(is_root,name, term,getLastIdx());
		maxid = Math.max(da.id+1,maxid);
		// In lookup mode the new entry is written at once as its own row.
		if(this.isInDbLookupMode()){
			saveDAGEntryToDB(da, this.prefix, con.getConnection());
		}
		return da;
	}
	/**
	 * Replaces the edge parent→child with parent→insert→child; the two removals only touch the
	 * in-memory collections.
	 */
	public void insertDAGEntryInBetween(DAGEntry insert, DAGEntry child, DAGEntry parent){ 
        parent.children.remove(child); 
        child.parents.remove(parent); 
        parent.addChild(insert); 
        insert.addChild(child); 
	}
	void removeLabel(DAGEntry de, Object o){
		Vector<DAGEntry> v = this.label2entries.get(o);
		if(v==null) {return;}
		// Vector.remove(Object) removes the entry from the label list, which holds entries.
		v.remove(de);
		if(v.size()==0) { label2entries.remove(o);}		
	}
	public void addLabels(DAGEntry de,Object ...labels ){
		addLabels( de, new CollectionIterator(labels));
	}
	public void addLabels(DAGEntry de,Collection labels ){
		addLabels( de, labels.iterator());
	}
	/**
	 * Each label lists the entry once per call, so adding the same label twice lists it twice.
	 */
	public void addLabels(DAGEntry de,Iterator labels ){
		while(labels.hasNext()){
			Object o = labels.next();
			Vector<DAGEntry> v = label2entries.get(o);
			if(v==null) { label2entries.put(o, v = new Vector<DAGEntry>()); }
			v.add(de);
			de.labels.add(o);
		}		
	}
	/**
	 * @param de query dag entry
	 * @return the equal entry from this dag
	 */
	private DAGEntry getEqualEntry(DAGEntry de){
		// Uses the unique term lookup, so a term shared by several entries in this graph throws.
		DAGEntry candidate = getByTerm(de.getTerm());
		if(candidate==null) { return null; }
		// Only a candidate with a different name whose object is equal to the query's object is
		// rejected. Null objects are compared safely.
		if(!candidate.getName().equals(de.getName()) && Objects.equals(candidate.getObject(), de.getObject())) {
			return null;
		}
		return candidate;
	}
	/**
	 * copies the sub dag "src" of an external dag below target in this dag.
	 * @param target
	 * @param src 
	 * @return  the copy of src
	 */
	public DAGEntry copySubDAG(DAGEntry target, DAGEntry src){
		DAGEntry nsrc = addDAGEntry(target==root,src.getName(),src.getTerm());
		if(target!=root)
			target.addChild(nsrc);
		src.cloneInfos(nsrc);
		
		HashMap<Integer,DAGEntry> m = new HashMap<Integer,DAGEntry>();
		
		log.trace("src id: %d : %s",src.id,src);
		
		m.put(src.id, nsrc);
		
		Iterator<DAGEntry> it = src.getDescendatsIterator(-1);
		while(it.hasNext()){
			DAGEntry de = it.next();
			DAGEntry cloned;
			if(m.containsKey(de.id)){
				cloned=m.get(de.id);
			}else{ // we need to create the node from scratch so we set it up
				// An existing entry with the same term is reused and added to m like a new copy,
				// so its own descendants can link back to it.
				if((cloned=getEqualEntry(de))==null){
					cloned = addDAGEntry(false,de.getName(),de.getTerm());
					de.cloneInfos(cloned);
					log.trace("next descendant: "+de.id+" parents: "+de.getParentIndeces());
				}
				m.put(de.id, cloned);
			}
			// now we set up the relations
			Vector<Integer> pids = ObjectGetter.map(de.getParentIndeces(),idx->idx);
			// -1 maps to a copy only when src itself is the source graph's root.
			if(de.is_root){pids.add(-1);}
			for(Integer pid: pids){	
				DAGEntry cp = m.get(pid); if(cp==null) { continue;}
				log.trace(" add cloned edge: %d-%d to %d-%d",pid,de.id,cp.id,cloned.id);
				cp.addChild(cloned);
			}
		}
		
		return nsrc;		
	}
	@Override
	public String toString(){
		return String.format( "dag: %d %s:%s", hashCode(),name,provider);
	}
	public DAGEntry getByPath(boolean create_if_not_there, Collection<String> path){	
		return getByNamePath(create_if_not_there, path.iterator());
	}
	/**
	 * Walks down from the root, matching child names. A node missing at the top level is created
	 * as a root entry and deeper ones as ordinary entries. Example: on an empty graph, path
	 * ["a","b"] creates a at the top and b under a.
	 */
	public DAGEntry getByNamePath(boolean create_if_not_there, Iterator<String> path){	
		DAGEntry de = this.getRoot();
		boolean first=true;
		while(path.hasNext()){
			String n = path.next();
			DAGEntry ch = ObjectGetter.first(ObjectGetter.filter(de.getChildren(), chde -> chde.getName().equals(n) ));
			
			if(ch!=null){ first=false;de=ch; continue;}
			if(!create_if_not_there) {return null;}
			ch= addDAGEntry(first, n, null);
			first=false;
			de.addChild(ch);
			de = ch;
		}
		return de;
	}
	public DAGEntry getByNamePath(boolean create_if_not_there, String ...path){
		return getByNamePath(create_if_not_there, new CollectionIterator(path));
	}
	/**
	 * creates a DAG from name paths; each path is a sequence of node names starting below the root
	 */
	public static DAG buildDAGByNamePathes(String name, String provider, Collection<String[]> c){
		return buildDAGByNamePathes(name, provider, c.iterator());
	}
	public static DAG buildDAGByNamePathes(String name, String provider, Iterator<String[]> pathIt){
		DAG d = new DAG(name,provider);
		while(pathIt.hasNext()){
			d.getByNamePath(true, pathIt.next());
		}
		return d;
	}
	/**
	 * Each record is split on record_sep, and the field at record_idx is split on path_sep into a
	 * path. Example: "x;a/b/c" with ";", 1, "/" gives a, b, c.
	 */
	public static DAG buildDAGByNamePathes(String name, String provider, File f, String record_sep, int record_idx, String path_sep) {
		FileUtils.RecordIterator splitter = new FileUtils.RecordIterator(path_sep);
		 Iterator<String[]> it = FileUtils.getFieldSetIterator(f,record_sep);
		 Vector<String[]> pathes = new Vector<String[]>();
		 while(it.hasNext()){
			 String[] records = it.next();
			 if(record_idx>=records.length){
				 throw new FRuntimeException("invalid record idx: %d for file %s with separator >%s< got %d records for %s",
						 record_idx,f,record_sep,records.length,StringUtils.join(record_sep,records));
			 }
			 String r = records[record_idx];
			 String[] sp = splitter.split(r);
			 pathes.add(sp);
		 }
		 return buildDAGByNamePathes(name, provider, pathes);
	}
	public static DAG buildDAGByNamePathes(String name, String provider, DataTable dt, String path_header_name, String path_sep){
		DAG d = new DAG(name,provider);
		FileUtils.RecordIterator splitter = new FileUtils.RecordIterator(path_sep);
		for(int i=0;i<dt.getSize();i++){
			String[] sp = splitter.split(""+dt.getDataAt(i).get(path_header_name));
			DAGEntry de = d.getByNamePath(true, sp);
			// The path's last node stores the row index; rows that share a path overwrite it, and
			// the last one wins.
			de.setObject(i);
		}
		return d;
	}
	/**
	 * The entry's object must be an Integer row index or null. With an index, that row's cell is
	 * returned. Without one, and with an aggregate function given, the cells of all descendants
	 * that carry an index are reduced.
	 */
	public static Object getTableData(DAGEntry de, DataTable dt, String header, NumUtils.AGGREGATE aggr_function){
		Integer idx = (Integer) de.getObject();
		if(idx!=null){
			return dt.getDataAt(idx).get(header) ;
		}else if(idx == null && aggr_function==null) {
			return null;
		}else {
			Vector data = new Vector();
			Iterator<DAGEntry> it = de.getDescendatsIterator(-1);
			while(it.hasNext()){
				DAGEntry e = it.next();
				Integer chidx = (Integer) e.getObject();
				if(chidx==null) {continue;}
				data.add(dt.getDataAt(chidx).get(header));
			}
			return NumUtils.reduce( data, aggr_function);
		}
	}
	/**
	 * Builds a graph from an OBO or XML file and writes it as XML to the "toxml" writer.
	 */
	public static void main(String args[]){
		SQLConnectionOptionParser sql = new SQLConnectionOptionParser();
		sql.setOptional(true);
		SimpleOptionParser cmd = new SimpleOptionParser("obo","fromxml","toxml","name","provider","test","testadd","show");
		cmd.setFile("obo","fromxml");
		cmd.setOptional("obo","fromxml","name","provider","toxml","testadd","show");
		cmd.setSwitches("test");
		cmd.setRequiredSubParamSets(ObjectGetter.toArray(new String[]{"obo"}), 
				ObjectGetter.toArray(new String[]{"fromxml"}),
				ObjectGetter.toArray(new String[] { "test" }));
		if(!OptionParser.parseParams(args	, true, false, true,cmd,sql)) { return ; }
		cmd.getOptionalValue("prefix", "testpref");
		cmd.getOptionalValue("name",null);
		cmd.getOptionalValue("provider",null);
		if(cmd.isSet("test")) {
		}
		DAG d = null;
		if(cmd.isOptionSet("obo")) {
			d = readFromObo(	 "test", "test", cmd.getFile("obo"), null);
		}
		// When both inputs are given, the XML one is read last and replaces the OBO graph.
		if(cmd.isOptionSet("fromxml")){
			d = readFromXML(cmd.getFile("fromxml"));
		}
		PrintWriter pw = cmd.getWriter("toxml");
		XMLUtils.writeXML(d.getXML(),pw);
		pw.close();
	}
}
