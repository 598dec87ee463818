/*
 * Keeps experiments, their conditions, differential regulation analyses and ordered series of
 * analyses in prefixed SQL tables, and mirrors them in an experiment classification DAG. The
 * constructor runs init, which creates the tables, prepares the shared statements, loads or
 * creates the classification DAG and its default root entry, rebuilds the per-taxid analysis
 * handlers listed in tax2class, and opens one DAG mapper per EXP_TYPE. insertExperiment,
 * saveSeries and saveDiffReg write rows and then add DAG nodes whose terms, such as "exp:5", point
 * back at the rows. The inner info classes reload rows through the same connection and table
 * names. The delete, clear and cleanup methods remove rows, the data tables named in dataprefix,
 * and DAG entries whose rows are gone.
 */
package lmu.utils.experiment;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.DataTable;
import lmu.utils.DbConnection;
import lmu.utils.DbDefinition;
import lmu.utils.EnumGetter;
import lmu.utils.ExceptionManager;
import lmu.utils.FRuntimeException;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SQLConnectionOptionParser;
import lmu.utils.SQLUtils;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.XMLUtils;
import lmu.utils.dag.DAG;
import lmu.utils.dag.DAGEntry;
import lmu.utils.dag.DAGHandlerDB;
import lmu.utils.dag.DAGMappingHandlerDB;
import lmu.utils.dag.DBBasedDAGEntryMapper;
import lmu.utils.tuple.Tuple3;

import org.jdom.Element;

/**
 * Every table name is obtained in init from con.create with the instance's prefix. Two instances
 * given different prefixes therefore use different tables on the same connection.
 */
public class ExperimentDBInfos
{

	/**
	 * The single connection used by every statement, by the DAG handlers and by the inner info
	 * classes.
	 */
	public DbConnection con;
	// holds all analyses outside of series
	// separated by a prefix and maintains analysis per tax id

	Logger log = LogConfig.getLogger();
	// keeps track of experiments, conditions and replicates
	boolean inited = false;

	
	/**
	 * One row per experiment. The generated dbid is the exp_id used by the other tables and the
	 * number in the DAG term "exp:<dbid>". config_xml holds the pretty-printed XML written by
	 * insertExperiment.
	 */
	DbDefinition exp_table_def = new DbDefinition (
		"experiment", true,
		
		new String [] {
			// experiment information
			"dbid int auto_increment primary key",
			"name text",
			"title text",
			"technology text",
			"description text",
			"organism text",
			"taxid int",
			"value_type text",
			"num_conditions int",
			"num_samples int",
			"config_xml longtext"
		});
	/**
	 * Conditions are found by exp_id plus name. loadDiffReg matches them against the cond1 and
	 * cond2 names stored on a diffreg row.
	 */
	DbDefinition expcond_table_def = new DbDefinition (
		"expcondition", true,
		
		new String [] {
			"dbid int auto_increment primary key",
			"exp_id int",
			"name text",
			"description text",
			"num_replicates int"
		});

	/**
	 * holds differential regulation analyses. These analyses
	 * only contain parts of DiffRegAnalysis:
	 * - cond_1 : name
	 * - cond_2 : name
	 * - rows of analysis are stored separetly in a table with
	 *   the name rrefernced by the row "dataprefix"
	 */
	
	DbDefinition diffreg_table_def = new DbDefinition (
		"diffreg", true,
		
		new String [] {
			"dbid int auto_increment primary key",
			"exp_id int",
			"entity_field char(255)",
			"cond1 text",
			"cond2 text",
			"fc_field text",
			"pvalue_field text",
			"mean1_field text",
			"mean2_field text",
			"rep1_field text",
			"rep2_field text",
			"fcrep_field text",
			"inseries boolean default false",
			"dataprefix text",
			"entity_type char(255) default \"MappedEntity\"",
			"mapping_src char(255) default \"Mapping\"",
			"KEYDEFS", "exp_id", "inseries"
		});
	
	/**
	 * Joins series to analyses. order_no holds the index of the analysis within the series as
	 * saveSeries wrote it, and getAnalyses sorts by it.
	 */
	DbDefinition series2diffreg_def = new DbDefinition(
		"series2diffreg", true,
		
		new String [] {
			"series_id int",
			"diffreg_id int",
			"order_no int",
			"label text",
			"xvalue float",
			"KEYDEFS", "series_id", "order_no", "diffreg_id"
		});
	
	/**
	 * One row per series. Series names are looked up across all experiments by series_getter, and
	 * saveSeries refuses to store a series whose name already exists.
	 */
	DbDefinition series_table_def = new DbDefinition (
		"series", true,
		
		new String [] {
			"dbid int auto_increment primary key",
			"exp_id int",
			"name text",
			"description text",
			
			"KEYDEFS","exp_id"
		});
		
	/**
	 * Records the table prefix used for each taxid's analysis handlers, so init can rebuild
	 * analysisDagHandlers from it. Because inserts go through "insert ignore", storing a pair that
	 * is already there does not fail.
	 */
	DbDefinition tax2class_def = new DbDefinition ("tax2class", true, new String [] {
			"taxid int", "classprefix char(255)", "PRIMARY_KEYDEFS", "taxid", "classprefix", "KEYDEFS", "taxid"
	});

	/**
	 * Each statement is prepared once in init. Every use first passes it through con.getStatement
	 * and works on the statement returned.
	 */
	PreparedStatement exp_inserter;
	PreparedStatement exp_getter;
	PreparedStatement exp_conf_getter;
	PreparedStatement cond_inserter;
	PreparedStatement diffreg_inserter;
	PreparedStatement series_inserter;
	PreparedStatement series_getter;
	PreparedStatement diffreg_getter;
	PreparedStatement diffregForExp_getter;
	PreparedStatement series2diffreg_inserter;
	PreparedStatement tax2class_inserter;
	

	/**
	 * Put in front of every table name and of the global DAG handler table prefixes. It is empty
	 * when the two-argument constructor is used.
	 */
	String prefix="";
	/**
	 * Filled by init from con.create. getTables lists the six that init assigns.
	 */
	String exp_tbl;
	String exp2class_tbl;
	String exp2diffreg_tbl;
	String cond_tbl;
	String diffreg_tbl;
	String series_tbl;
	String series2diffreg_tbl;
	String tax2class_tbl;

	
	/**
	 * Name and term of the root entry in expDAG. insertExperiment hangs every new experiment under
	 * this entry.
	 */
	public static final String DEFAULT_EXP_CLASSIFICATION = "all experiments";
	/**
	 * Used as the default mapping source in getAnalysis, and as the suffix of the per-type mapping
	 * sources created in init, for example "EXPERIMENT_auto".
	 */
	public static final String DEFAULT_MAPPING_SRC = "auto";
	/**
	 * Provider under which the per-experiment analysis DAGs are stored, named "exp: <id>".
	 */
	public static final String AUTO_ANALYSIS_PROVIDER = "auto classification";
	/**
	 * Mapping source used by createAnalysis, getExperimentAnalysis and the per-experiment analysis
	 * DAGs.
	 */
	public static final String ANALYSIS_MAPPING_SRC = "analysis";
	
	/**
	 * Created or loaded in init from dagHandler. Entry terms follow EXP_TYPE.getTerm, so
	 * getFromTerm can map an entry back to its row.
	 */
	DAG expDAG = null;
	
	/**
	 * Global handlers on the tables prefix+"_daghandler" and prefix+"_dagmapping". They are built
	 * with no temporary directory until setSqlNFSDir supplies one.
	 */
	DAGHandlerDB dagHandler = null;
	DAGMappingHandlerDB dagMappingHandler = null;
	
	/**
	 * Root entry named DEFAULT_EXP_CLASSIFICATION. init reuses it when it is already stored.
	 */
	DAGEntry DEFAULT_EXP_CLASS_ENTRY = null;
	
	/**
	 * One handler per taxid. Entries are filled from tax2class in init, or created on demand by
	 * getAnalysis and getExperimentAnalysis.
	 */
	HashMap <Integer, TaxAnalysisHandler>analysisDagHandlers = new HashMap<>();
	/**
	 * Holds one mapper per EXP_TYPE, filled in init. addNodeAndMapping uses them to map a row id
	 * to its DAG entry.
	 */
	HashMap <EXP_TYPE, DBBasedDAGEntryMapper> et2mapper = new HashMap<>();
	
	/**
	 * Passed to the handlers that load and save data. It may stay null.
	 */
	File sql_tmp_dir=null;
	
	public DAGHandlerDB getDAGHandler() {
		return dagHandler;
	}
	
	public DAGMappingHandlerDB getDAGMappingHandler() {
		return dagMappingHandler;
	}
	
	/**
	 * init fills every EXP_TYPE key, so after construction this returns a mapper for each type.
	 */
	public DBBasedDAGEntryMapper getDAGMapper(EXP_TYPE et ) {
		return et2mapper.get(et);
	}

	// dag grouping analysis to provider: exp classification
	
	static final String PROVIDER = "exp";

	/**
	 * Pairs a DAG handler and a mapping handler that share one table prefix for a single taxid.
	 * Building an instance also writes the taxid and prefix into tax2class.
	 */
	class TaxAnalysisHandler{
		int taxid;
		String tbl_prefix;
		DAGHandlerDB dagHandler;
		DAGMappingHandlerDB mappingHandler;
		/**
		 * Default prefix. For example, prefix "" and taxid 9606 give "_tax_9606_classification_".
		 */
		TaxAnalysisHandler(int taxid)
		{
			this(taxid, ExperimentDBInfos.this.prefix+"_tax_"+taxid+"_classification_");
		}
		
		/**
		 * The handlers are built before the tax2class insert. During the reload in init the pair
		 * is already stored, and "insert ignore" lets the insert pass.
		 */
		TaxAnalysisHandler(int taxid, String tbl_prefixes)
		{
			this.taxid = taxid;
			this.tbl_prefix = tbl_prefixes;
			dagHandler = new DAGHandlerDB(con,tbl_prefix,sql_tmp_dir);
			mappingHandler = new DAGMappingHandlerDB(con,tbl_prefix,sql_tmp_dir);
			
			try {
				// Reassigns the outer field to the statement returned by getStatement, so later
				// uses reuse it.
				tax2class_inserter = con.getStatement(tax2class_inserter);
				tax2class_inserter.setInt(1,taxid);
				tax2class_inserter.setString(2,tbl_prefixes);
				tax2class_inserter.execute();
			} catch (SQLException se){
				throw new FRuntimeException("sql error: %s while inserting new analysis to taxonomy: %d", se, se.getMessage(), taxid);
			}
		}
		
		/**
		 * Delegates to both handlers, one after the other.
		 */
		void clear() {
			dagHandler.clear();
			mappingHandler.clear();
		}
		
		/**
		 * Delegates to both handlers, one after the other.
		 */
		void drop() {
			dagHandler.drop();
			mappingHandler.drop();
		}

	}
	
	/**
	 * Uses an empty table prefix.
	 */
	public ExperimentDBInfos (DbConnection con, File nfs)
	{
		this(con, "", nfs);
	}
	
	/**
	 * Runs init at once, so tables, statements, DAGs and mappers exist once construction ends.
	 */
	public ExperimentDBInfos (DbConnection con, String table_prefixes, File nfs)
	{
		this.con = con;
		this.prefix = table_prefixes;
		sql_tmp_dir=nfs;
		log.debug("expdb got connection: "+con.getConnection());
		init();
	}

	/**
	 * Looks up an existing analysis with mapping source "auto". It throws when no handler exists
	 * for the taxid.
	 */
	public DBBasedDAGEntryMapper getAnalysis(String provider, String name, int taxid) {
		return getAnalysis(provider, name, DEFAULT_MAPPING_SRC, taxid);
	}

	/**
	 * Read-only lookup with an explicit mapping source. It throws when the taxid has no handler.
	 */
	public DBBasedDAGEntryMapper getAnalysis(String provider, String name, String mapping_src, int taxid) {
		return getAnalysis(provider, name, mapping_src, taxid, false);
	}

	/**
	 * Same lookup, but the taxid handler, DAG and mapping are created when missing.
	 */
	public DBBasedDAGEntryMapper createAnalysis(String provider, String name, String mapping_src, int taxid) {
		return getAnalysis(provider, name, mapping_src, taxid, true);
	}

	/**
	 * Creates with mapping source "analysis". The three-argument getAnalysis reads with "auto", so
	 * pass the mapping source explicitly to find what this wrote.
	 */
	public DBBasedDAGEntryMapper createAnalysis(String provider, String name, int taxid) {
		return getAnalysis(provider, name, ANALYSIS_MAPPING_SRC, taxid, true);
	}
	
	/**
	 * Resolves taxid, then handler, then the DAG by name and provider, then its mapping. A missing
	 * handler is an error unless create_if_not_there is set, in which case a new one is built,
	 * registered in tax2class and cached.
	 */
	public DBBasedDAGEntryMapper getAnalysis(String provider, String name, String mapping_src, int taxid, boolean create_if_not_there)
	{
		TaxAnalysisHandler tah = analysisDagHandlers.get(taxid);
		if (tah == null) {
			if (!create_if_not_there)
				throw new FRuntimeException("cannot find analysis %s:%s to taxid: %d in expdb (no analysis is saved for taxid %d)", provider,name, taxid, taxid);

			analysisDagHandlers.put(taxid, tah=new TaxAnalysisHandler(taxid));
		}
		
		DAG d = tah.dagHandler.getDAG(name, provider, false, create_if_not_there);
		log.debug("got dag "+d+" name: "+d.name+" provider: "+d.provider);
		
		return tah.mappingHandler.getMapping(d, mapping_src, create_if_not_there);
	}

	/**
	 * classification term rules are:
	 *   exp: dbid (of experiment)
	 *   series: dbid (of series)
	 *   diff: id (of analysis)
	 *
	 */
	public static enum EXP_TYPE {
		EXPERIMENT ("experiment"),
		SERIES ("series"),
		DIFFREG ("diffreg");
		public String name;
		/**
		 * Registers each lowercase name with EnumGetter, so get("series") resolves to SERIES.
		 */
		private EXP_TYPE(String n){
			this.name = n;
			EnumGetter.add(n, this);
		}
		/**
		 * Looks up by the lowercase name field, not by the constant name.
		 */
		public static EXP_TYPE get(String name)
		{
			return (EXP_TYPE) EnumGetter.get(name, true);
		}
		/**
		 * Builds the DAG term of a row. For example, SERIES.getTerm(7) gives "series:7".
		 */
		public String getTerm(int db_id)
		{
			switch (this)
			{
			case EXPERIMENT:
				return "exp:"+db_id;
			case SERIES:
				return "series:"+db_id;
			case DIFFREG:
				return "diff:"+db_id;
			default:
				// Every constant has a case above. The compiler still needs the return after this
				// call.
				ExceptionManager.throwRuntimeException("unknown term rule for EXP_TYPE "+this);
				return null;
			}
		}
		
		/**
		 * Inverse of getTerm. "diff:12" gives (DIFFREG, 12). A term without a known prefix returns
		 * null; for example, the root term "all experiments" splits into one part that matches no
		 * case.
		 */
		public static Pair <EXP_TYPE,Integer> getFromTerm (String term)
		{
			String [] sp = term.split(":");
			EXP_TYPE type = null;
			switch (sp[0])
			{
			case "exp":
				type = EXPERIMENT;
				break;
			case "series":
				type = SERIES;
				break;
			case "diff":
				type = DIFFREG;
				break;
			}
			if (type == null)
				return null;
			return Pair.create(type, Integer.parseInt(sp[1]));
		}
	}

	/**
	 * Updates the field, both global handlers and every cached taxid handler. Handlers built later
	 * read sql_tmp_dir in their constructor.
	 */
	public void setSqlNFSDir(File tmpdir) {
		sql_tmp_dir=tmpdir;
		dagHandler.setNFSDir(tmpdir);
		dagMappingHandler.setNFSDir(tmpdir);
		for (TaxAnalysisHandler tah : analysisDagHandlers.values()) {
			tah.dagHandler.setNFSDir(tmpdir);
			tah.mappingHandler.setNFSDir(tmpdir);
		}
	}
	
	/**
	 * The inited flag makes the repeated calls from insert methods no-ops. clear resets the flag
	 * to run init again. Tables are created before statements are prepared, because the statements
	 * embed the table names returned here.
	 */
	void init()
	{
		if (inited) return;
		inited = true;
		// all tables now with prefix
		
		exp_tbl = con.create(exp_table_def, prefix);
		cond_tbl = con.create(expcond_table_def, prefix);
		diffreg_tbl=con.create(diffreg_table_def, prefix);
		series_tbl=con.create(series_table_def, prefix);
		series2diffreg_tbl=con.create(series2diffreg_def, prefix);
		tax2class_tbl=con.create(tax2class_def, prefix);
		
		// Column order here must match the setter order in insertExperiment.
		exp_inserter = con.prepareStatement("insert into "+ exp_tbl +
			"  (name, title, technology, description, organism, taxid, value_type, num_conditions, num_samples, config_xml) values  (?,     ?,        ?,        ?,             ?,       ?,      ? ,          ?,              ?,          ?); ");

		// Experiments are identified by the name and title pair.
		exp_getter = con.prepareStatement("select dbid from "+ exp_tbl+" where name = ? and title = ?;");
		
		exp_conf_getter = con.prepareStatement("select config_xml from "+ exp_tbl+" where dbid = ?;");
		
		cond_inserter = con.prepareStatement("insert into "+ cond_tbl +
				"  (exp_id, name, description, num_replicates) values  (?,     ?,        ?,        ?            );");
		
		diffreg_inserter = con.prepareStatement("insert into "+diffreg_tbl+" (exp_id, entity_field, cond1, cond2, fc_field, pvalue_field, mean1_field, mean2_field, rep1_field, rep2_field, fcrep_field, inseries, dataprefix, entity_type, mapping_src) values  (?,          ?,         ?,    ?,        ?,      ?,                 ?,          ?,           ? ,     ?     ,       ?   ,       ?    ,      ?   ,       ?    ,      ?);");

		series_inserter = con.prepareStatement("insert into "+ series_tbl+" (exp_id, name, description) values  (   ?,    ?,      ? );");
		
		// Matches on name only, across all experiments.
		series_getter = con.prepareStatement("select dbid from "+ series_tbl+" where name= ? ;");
		
		// Finds an analysis by its two condition names and the name of its experiment, joined
		// through exp_id.
		diffreg_getter = con.prepareStatement("select dr.dbid from "+diffreg_tbl+" dr, "+exp_tbl+" e where e.dbid=dr.exp_id and dr.cond1= ? and cond2= ? and e.name=? ;");
		
		diffregForExp_getter = con.prepareStatement("select dbid from "+diffreg_tbl+" where exp_id=?;");
		
		series2diffreg_inserter = con.prepareStatement("insert into "+ series2diffreg_tbl+" (series_id, diffreg_id, order_no, label, xvalue) values   (?,              ?    ,   ?,    ?,      ? );");
		
		// "insert ignore" lets an existing taxid and prefix pair be registered again.
		tax2class_inserter = con.prepareStatement("insert ignore into "+tax2class_tbl+"(taxid, classprefix) values (?, ?);");

		
		
		// Built without a temporary directory. setSqlNFSDir passes one in later.
		dagHandler = new DAGHandlerDB (con, prefix+"_daghandler", null);
		dagMappingHandler = new DAGMappingHandlerDB(con, prefix+"_dagmapping", null);
		
		expDAG = dagHandler.createDAG("experiment classification", "lmu", false);
		// On restart the stored root entry is reused. Otherwise it is added with true as the first
		// argument, the value addNodeAndMapping passes only when an entry has no parent.
		DEFAULT_EXP_CLASS_ENTRY = expDAG.getByName(DEFAULT_EXP_CLASSIFICATION);
		if (DEFAULT_EXP_CLASS_ENTRY == null)
			DEFAULT_EXP_CLASS_ENTRY = expDAG.addDAGEntry(true, DEFAULT_EXP_CLASSIFICATION, DEFAULT_EXP_CLASSIFICATION);
		
		// Rebuilds one handler per stored taxid and prefix. Each constructor re-inserts its pair,
		// and "insert ignore" skips it.
		SQLUtils.apply(con.query("select taxid, classprefix from "+tax2class_tbl), (rs)-> {
			TaxAnalysisHandler handler = analysisDagHandlers.put(rs.getInt(1), new TaxAnalysisHandler(rs.getInt(1),rs.getString(2)));
		});
		
		// The enum's string form is the constant name, so the mapping sources are
		// "EXPERIMENT_auto", "SERIES_auto" and "DIFFREG_auto".
		for (EXP_TYPE et : EXP_TYPE.values())
		{
			et2mapper.put(et, dagMappingHandler.getMapping(expDAG, et+"_"+DEFAULT_MAPPING_SRC, true));
		}
		
		// The deletion statements are prepared last. Their fields are declared further down, next
		// to deleteSeries.
		delSeriesOverview = con.prepareStatement("delete from "+series_tbl+" where dbid=?;");
		delSeries2DiffReg = con.prepareStatement("delete from "+ series2diffreg_tbl+" where series_id=?;");
		
		getSeries4DiffReg = con.prepareStatement("select series_id from "+ series2diffreg_tbl +" where diffreg_id=?;");
		
	}

	/**
	 * Returns the dbid of the first row matching name and title. When none matches, it throws if
	 * error_if_not_there is set and returns null otherwise. lastq keeps the bound statement text
	 * for the error message.
	 */
	public Integer getExperiment (String name, String title, boolean error_if_not_there)
	{
		String lastq = "";
		try {
			PreparedStatement ps =con.getStatement(exp_getter);
			int colidx = 0;
			ps.setString(++colidx, name);
			ps.setString(++colidx, title);
			lastq=""+ps;
			ResultSet rs = ps.executeQuery();
			if (rs.first())
				return rs.getInt(1);
			if (error_if_not_there)
				throw new FRuntimeException ("experiment with name: %s and title: %s not found in exp db!",name,title);
			return null;
		} catch (SQLException se) {
			throw new FRuntimeException ("sql error: %s while looking for experiment: name: %s title: %s last query: %s", se, se.getMessage(), name, title, lastq);
		}
	}
	
	public ExperimentInfo getExperimentInfo(int exp_id)
	{
		return getExperimentInfo(exp_id, true);
	}
	
	/**
	 * The non-throwing ExperimentInfo leaves name null when no row is found, and this turns that
	 * into null. A stored row whose name is NULL also yields null.
	 */
	public ExperimentInfo getExperimentInfo(int exp_id, boolean throw_exception)
	{
		ExperimentInfo ei = new ExperimentInfo(exp_id, throw_exception);
		if (ei.name == null)
			return null;
		return ei;
	}
	
	/**
	 * Uses the throwing variant, so a missing experiment is reported before name is read.
	 */
	public String getExperimentName(int exp_id)
	{
		ExperimentInfo einfo = getExperimentInfo(exp_id);
		return einfo.name;
		
	}
	
	/**
	 * Parses config_xml into an element. It returns null when no row has this id.
	 */
	public Element getExpConfig(int id) {
		Element conf = null;
		try {
			PreparedStatement ps = con.getStatement(exp_conf_getter);
			int c = 0;
			ps.setInt(++c, id);
			ResultSet rs = ps.executeQuery();
			if (rs.first())
				conf = XMLUtils.makeElement(rs.getString(1));
		} catch (SQLException e) {
			ExceptionManager.handleSQLException(log, "unable to get config for experiment with id "+id, e);
		}
		
		return conf;
	}

	/**
	 * Refuses a duplicate name and title pair. It then inserts the row, reads the generated id,
	 * and adds entry "exp:<id>" under the default root with a mapping from id to entry. For
	 * example, id 5 gives term "exp:5". saveSeries and saveDiffReg rely on that entry being
	 * present.
	 */
	public int insertExperiment(String name, String title,
			String type, String technology, String description,
			String organism, int taxid, String value_type,
			int num_conditions, int num_samples, Element config)
	{
		init();
		Integer oldId = getExperiment(name, title, false);
		if (oldId != null)
			throw new FRuntimeException("experiment with name: %s and title: %s is already in db!", name, title);
		
		String lastq = null;
		try {
			PreparedStatement ps =con.getStatement(exp_inserter);
			int colidx = 0;
			ps.setString(++colidx, name);
			ps.setString(++colidx, title);
			ps.setString(++colidx, technology);
			ps.setString(++colidx, description);
			ps.setString(++colidx, organism);
			ps.setInt(++colidx, taxid);
			ps.setString(++colidx, value_type);
			ps.setInt(++colidx, num_conditions);
			ps.setInt(++colidx, num_samples);
			// The stored XML text is what getExpConfig parses back.
			ps.setString(++colidx,XMLUtils.prettyXML(config));
			lastq=""+ps;
			ps.execute();
			// The generated id is needed before the DAG entry can be built, since the term embeds
			// it.
			int id = SQLUtils.getGeneratedId(ps);
			addNodeAndMapping(DEFAULT_EXP_CLASS_ENTRY, id, name, EXP_TYPE.EXPERIMENT.getTerm(id),EXP_TYPE.EXPERIMENT);
			log.debug("adding exp DAGentry: "+name+" (exp:"+id+")");
			return id;
		} catch (SQLException se) {
			throw new FRuntimeException("sql error: %s while inserting experiment %s last query: %s", se, se.getMessage(),title, lastq);
		}
		
	}

	/**
	 * Loads a config without reporting the experiment or condition names.
	 */
	public DiffRegDataTableConfig loadDiffRegConfig(int diffreg_id)
	{
		return loadDiffRegConfig(diffreg_id, null);
	}
	
	/**
	 * Fills expinfo, when given, with exp_id, cond1 and cond2.
	 */
	public DiffRegDataTableConfig loadDiffRegConfig (int diffreg_id, Tuple3<Integer,String,String> expinfo)
	{
		return loadDiffRegConfig(diffreg_id, expinfo, true);
	}
	
	/**
	 * Builds the config from one diffreg row and the data table named by its dataprefix. With
	 * throw_exception false and no row, it returns null. With throw_exception true, rs.first() is
	 * skipped, so reading columns relies on queryWithError returning the result set already on its
	 * row.
	 */
	public DiffRegDataTableConfig loadDiffRegConfig (int diffreg_id, Tuple3<Integer,String,String> expinfo, boolean throw_exception)
	{
		String lastq = null;
		
		try {
			lastq = "select * from "+diffreg_tbl+" where dbid = "+diffreg_id;
			
			ResultSet rs = con.queryWithError(lastq,throw_exception,"cannot find analysis with id: "+diffreg_id+" in "+diffreg_tbl);
			if (throw_exception || rs.first())
			{
				// dataprefix is the name saveDiffReg used when it saved the DataTable.
				DataTable data = DataTable.readFromDb(con.getConnection(),rs.getString("dataprefix"));
				if (expinfo!=null){
					expinfo.set0(rs.getInt("exp_id"));
					expinfo.set1(rs.getString("cond1"));
					expinfo.set2(rs.getString("cond2"));
				}
				String rep1 = rs.getString("rep1_field");
				String rep2 = rs.getString("rep2_field");
				String fcRep= rs.getString("fcrep_field");
				String mapping_src = rs.getString("mapping_src");
				String entity_type = rs.getString("entity_type");
				// Replicate names are stored comma-joined by saveDiffReg. For example, "r1,r2"
				// becomes [r1, r2], and NULL stays null. A name containing a comma would not
				// survive the round trip.
				Vector <String> rep1names = rep1==null?null:ObjectGetter.toVector(rep1.split(","));
				Vector <String> rep2names = rep2==null?null:ObjectGetter.toVector(rep2.split(","));
				Vector <String> fcrep2names = fcRep==null?null:ObjectGetter.toVector(fcRep.split(","));
				
				return new DiffRegDataTableConfig(data,rs.getString("entity_field"), rs.getString("fc_field"), rs.getString("pvalue_field"), rs.getString("mean1_field"), rs.getString("mean2_field"), rep1names, rep2names,fcrep2names, entity_type, mapping_src);
			}
		} catch (SQLException se)
		{
			throw new FRuntimeException("sql error: %s while fetching diffreg %d last query: %s", se,se.getMessage(), diffreg_id ,lastq);
		}
		return null;
	}

	/**
	 * Walks the diffreg ids of a query lazily and loads one full analysis per next call. gotnext
	 * records whether the cursor is on a row, and next returns null once the rows run out.
	 */
	class DiffRegIterator implements Iterator<DiffRegAnalysis>
	{
		ResultSet rs = null;
		boolean gotnext = false;
		
		public DiffRegIterator(String filter)
		{
			String q = "select dbid from "+diffreg_tbl;
			if (filter!=null)
				q+=" where "+filter;
			try {
				rs = con.query(q);
				// Moves the cursor onto the first row, so hasNext is correct before the first
				// next.
				gotnext = rs.next();
			} catch (SQLException se) {
				throw new FRuntimeException("sql error: %s while getting data from analysis table, query was: %s", se, se.getMessage(),q);
			}
		}
		
		@Override
		public boolean hasNext() {
			return gotnext;
		}

		@Override
		public DiffRegAnalysis next() {
			if (!hasNext())
				return null;
			DiffRegAnalysis dra = null;
			try {
				// Reads the id before advancing, because getInt reads the current row.
				dra = loadDiffReg(rs.getInt(1));
				gotnext = rs.next();
				return dra;
			} catch (SQLException se) {
				throw new FRuntimeException ("sql error: %s while getting next item  from diffreg table", se, se.getMessage());
			}
		}
		
	}
	/**
	 * filter is raw SQL appended after "where". For example, "exp_id=3" restricts the walk to
	 * experiment 3, and null walks every analysis.
	 */
	public Iterator<DiffRegAnalysis> getDiffRegs(String filter)
	{
		return new DiffRegIterator(filter);
	}

	/**
	 * One series2diffreg row: an analysis's place, label and x value within a series.
	 */
	public class SeriesAnalysisInfo
	{
		public int series_id;
		public int diffreg_id;
		public int order;
		public String label;
		public Double xvalue;
		public SeriesAnalysisInfo(ResultSet rs)
		{
			try {
				series_id=rs.getInt("series_id");
				diffreg_id= rs.getInt("diffreg_id");
				order = rs.getInt("order_no");
				label = rs.getString("label");
				// ResultSet.getDouble returns 0 for SQL NULL, so an xvalue stored as NULL reads
				// back as 0.0, not null.
				xvalue = rs.getDouble("xvalue");
			} catch (SQLException se) {
				throw new FRuntimeException("sql error: %s while loading series analysis", se, se.getMessage());
			}
		}
	}
	
	public SeriesInfo getSeriesInfo (int series_id)
	{
		return getSeriesInfo(series_id, true);
	}
	
	/**
	 * A missing series leaves name null in the non-throwing SeriesInfo, which becomes null here.
	 */
	public SeriesInfo getSeriesInfo (int series_id, boolean throw_exception)
	{
		SeriesInfo si = new SeriesInfo(series_id, throw_exception);
		if (si.name == null)
			return null;
		return si;
	}
	
	/**
	 * Series row loaded by dbid. Its fields stay at defaults when the row is missing and
	 * throw_exception is false.
	 */
	public class SeriesInfo
	{
		public int dbid;
		public int expid;
		public String name;
		public String description;
		
		SeriesInfo(int series_id)
		{
			this(series_id, true);
		}
		
		/**
		 * Same pattern as ExperimentInfo. When throw_exception is true, columns are read without
		 * calling rs.first().
		 */
		SeriesInfo (int series_id, boolean throw_exception)
		{
			this.dbid = series_id;
			String lastq = "select * from "+series_tbl+" where dbid = "+dbid+";";
			try {
				ResultSet rs = con.queryWithError(lastq, throw_exception, "cannot find series with id: %d",series_id);
				if (throw_exception || rs.first())
				{
					this.expid = rs.getInt("exp_id");
					this.name = rs.getString("name");
					this.description = rs.getString("description");
				}
			} catch (SQLException se) {
				throw new FRuntimeException ("sql error: %s while loading series: %d last query: %s",se, se.getMessage(), dbid, lastq);
			}
		}
		
		/**
		 * Sorted by order_no, which saveSeries sets to the list index. The result therefore lines
		 * up with the series' original diffreg order.
		 */
		public Vector <SeriesAnalysisInfo> getAnalyses ()
		{
			String lastq = "select * from "+series2diffreg_tbl+" where series_id="+this.dbid+" order by order_no asc"; 
			return SQLUtils.map(con.query(lastq), (rs)-> new SeriesAnalysisInfo(rs));
		}
	}
	
	/**
	 * Condition looked up by experiment id and name. When no row matches, its fields stay null and
	 * 0.
	 */
	public class ConditionInfo
	{
		public String name;
		public String description;
		public int nreplicates;
		
		ConditionInfo(int eid, String name)
		{
			String lastq = "select * from "+cond_tbl+" where exp_id = "+eid +" and name='"+name.replace("%","%%")+"'";
			try {
				// Prepares a new statement on each call instead of using a shared one.
				PreparedStatement ps = con.prepareStatement("select * from "+cond_tbl+" where exp_id=? and name=?;");
				ps.setInt(1, eid);
				ps.setString(2, name);
				
				ResultSet rs = ps.executeQuery();
				// Only the first matching row is used.
				if (rs.next())
				{
					this.name = rs.getString("name");
					this.description = rs.getString("description");
					this.nreplicates = rs.getInt("num_replicates");
				}
			} catch (SQLException se)
			{
				throw new FRuntimeException("sql error: %s while loading experiment condition: %s from experiment %d last query: %s",se,se.getMessage(),name,eid,lastq);
			}
		}
	}
		
	
	/**
	 * Experiment row loaded by dbid. The per-experiment queries below read series, conditions and
	 * analyses for it.
	 */
	public class ExperimentInfo
	{
		public int dbid;
		public String name;
		public String title;
		public String description;
		public String org;
		public int taxid;
		
		public ExperimentInfo(int eid)
		{
			this(eid, true);
		}
		/**
		 * With throw_exception false and no row, every field except dbid stays at its default.
		 * getExperimentInfo turns that into null.
		 */
		public ExperimentInfo(int eid, boolean throw_exception) {
			dbid = eid;
				String lastq = "";
				try {
					// lastq is set inside the call so the catch block can report the query.
					ResultSet rs = con.queryWithError(lastq = "select * from "+exp_tbl+" where dbid="+eid+";", throw_exception, "cannot find experiment with id: %d", eid);
					if (throw_exception || rs.first())
					{
						
						this.name = rs.getString("name");
						this.title= rs.getString("title");
						this.description = rs.getString("description");
						this.org = rs.getString("organism");
						this.taxid = rs.getInt("taxid");
					}
				} catch (SQLException se)
				{
					throw new FRuntimeException ("sql error: %s while loading experiment: %d last query: %s", se, se.getMessage(), eid, lastq);
				}
		}
		
		/**
		 * 
		 * @param name
		 * @return true if this given condittion is within this experiment
		 */
		public boolean checkCondition(String name)
		{
			// This text is only printed. The lookup uses the prepared statement below.
			String lastq = "select * from "+cond_tbl+" where exp_id = "+dbid+" and name='"+name+"'";
			System.out.println(lastq);
			try{
				PreparedStatement ps = con.prepareStatement("select * from "+cond_tbl+" where exp_id=? and name=?;");
				ps.setInt(1, dbid);
				ps.setString(2, name);
				ResultSet rs = ps.executeQuery();
				// True when at least one condition row has this name in this experiment.
				return rs.next();
			} catch (SQLException e) {
				ExceptionManager.handleSQLException(log, "unable to check if condition exists", e);
			}
			return false;
		}
		
		public ConditionInfo getCondition(String name)
		{
			return new ConditionInfo(dbid, name);
		}
		
		/**
		 * Builds each SeriesInfo with the throwing constructor, one query per series.
		 */
		public Vector <SeriesInfo> getSeries ()
		{
			String lastq = "select dbid from "+series_tbl+" where exp_id="+dbid+"; ";
			return SQLUtils.map(con.query(lastq),(rs)-> new SeriesInfo(rs.getInt(1)));
		}
		
		/**
		 * Leaves out analyses stored as part of a series (inseries true), which are reached
		 * through their series.
		 */
		public Vector <Integer> getDiffRegs ()
		{
			String lastq = "select dbid from "+diffreg_tbl+" where exp_id="+dbid+" and NOT inseries ";
			return SQLUtils.map(con.query(lastq),(rs)-> rs.getInt(1));
		}
		
		/**
		 * Labels each analysis. A second condition of "control" gives just cond1, anything else
		 * gives "cond1 vs cond2"; for example, (heat, control) gives "heat" and (heat, cold) gives
		 * "heat vs cold".
		 */
		public Vector <Pair <Integer,String>> getDiffRegsWithName (boolean includeSeries)
		{
			String lastq;
			if (includeSeries)
				lastq="select dbid,cond1,cond2 from "+diffreg_tbl+" where exp_id="+dbid;
			else
				lastq = "select dbid,cond1,cond2 from "+diffreg_tbl+" where exp_id="+dbid+" and NOT inseries ";
			return SQLUtils.map(con.query(lastq),(rs)-> Pair.create(rs.getInt(1),rs.getString(3).equals("control")?rs.getString(2):rs.getString(2)+" vs "+rs.getString(3)));
		}
		
		/**
		 * Leaves out analyses stored inside series.
		 */
		public Vector <Pair <Integer,String>> getDiffRegsWithName ()
		{
			return getDiffRegsWithName(false);
		}
		
	}
	
	/**
	 * 
	 * @return a vector of experiment overviews 
	 */
	public Vector <ExperimentInfo> getExperiments(Integer filtertaxId)
	{
		// A null filter lists every experiment.
		String lastq = "select dbid from "+exp_tbl;
		if (filtertaxId != null)
			lastq+=" where taxid="+filtertaxId+";";
		return SQLUtils.map(con.query(lastq),(rs)-> new ExperimentInfo(rs.getInt(1)));
	}
	
	
	/**
	 * @return a vector of infos on all series
	 */
	public Vector<SeriesInfo> getSeries()
	{
		// One throwing SeriesInfo query per stored series.
		String lastq = "select dbid from "+series_tbl;
		return SQLUtils.map(con.query(lastq),(rs)-> new SeriesInfo(rs.getInt(1)));
	}
	
	/**
	 * The tuple is a placeholder that loadDiffRegConfig overwrites with exp_id, cond1 and cond2.
	 * These drive the experiment and condition lookups. A missing row, diffreg or experiment makes
	 * the throwing variants fail.
	 */
	public DiffRegAnalysis loadDiffReg(int diffreg_id)
	{
		Tuple3<Integer,String,String> einfo = Tuple3.create(0, "", "");
		DiffRegDataTableConfig config = loadDiffRegConfig(diffreg_id, einfo);
		
		ExperimentInfo expinfo = new ExperimentInfo(einfo.get0());
		log.debug("expeirmentinfos: "+einfo);
		ConditionInfo c1 = expinfo.getCondition(einfo.get1());
		ConditionInfo c2 = expinfo.getCondition(einfo.get2());
		
		DiffRegAnalysis dra = new DiffRegAnalysis(expinfo.name, expinfo.description,expinfo.org,expinfo.taxid,c1.name,c1.description,c2.name,c2.description, config);
		dra.setId(diffreg_id);
		return dra;
	}
	
	/**
	 * Loads the first analysis with these two condition names in the experiment with this name. It
	 * returns null when none matches.
	 */
	public DiffRegAnalysis getDiffRegByName (String cond1, String cond2, String exp_name)
	{
		DiffRegAnalysis dra = null;
		try {
			PreparedStatement ps = con.getStatement(diffreg_getter);
			int col_ind = 0;
			ps.setString(++col_ind, cond1);
			ps.setString(++col_ind, cond2);
			ps.setString(++col_ind, exp_name);
			log.debug(ps.toString());
			ResultSet rs = ps.executeQuery();
			if (rs.first())
			{
				if (dra != null)
					ExceptionManager.throwRuntimeException("diffreg with cond1 >%s<, cond2 >%s< in experiment >%s< is not unique!", cond1, cond2, exp_name);
				dra = loadDiffReg(rs.getInt(1));
			}
		}catch (SQLException e) {
			ExceptionManager.handleSQLException(log, "unable to get series by name", e);
		}
		return dra;
	}
	
	/**
	 * Unlike ExperimentInfo.getDiffRegs, this query has no inseries filter, so analyses belonging
	 * to series are included.
	 */
	public Vector <DiffRegAnalysis> getDiffRegForExp (int expId)
	{
		Vector <DiffRegAnalysis> dra = new Vector<>();
		try {
			PreparedStatement ps = con.getStatement(diffregForExp_getter);
			ps.setInt(1, expId);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				dra.add(loadDiffReg(rs.getInt(1)));
		} catch (SQLException e) {
			ExceptionManager.handleSQLException(log, "unable to load diffregs for exp with id "+expId,e);
		}
		return dra;
	}
	
	/**
	 * True when any series, in any experiment, has this name.
	 */
	public boolean checkForSeries(String name)
	{
		try {
			PreparedStatement ps = con.getStatement(series_getter);
			ps.setString(1, name);
			ResultSet rs = ps.executeQuery();
			return rs.first();
		} catch (SQLException e) {
			ExceptionManager.handleSQLException(log, "unable to get series by name", e);
		}
		return false;
	}
	
	public SeriesInfo getSeriesByName(String name)
	{
		return getSeriesByName(name, true);
	}
	
	/**
	 * Loads the first series with this name. When none exists, it raises an error if throw_excep
	 * is set and returns null otherwise. saveSeries uses the non-throwing form to keep names
	 * unique.
	 */
	public SeriesInfo getSeriesByName(String name, boolean throw_excep)
	{
		SeriesInfo si = null;
		try {
			PreparedStatement ps = con.getStatement(series_getter);
			ps.setString(1, name);
			ResultSet rs = ps.executeQuery();
			if (rs.first())
			{
				if (si != null)
					ExceptionManager.throwRuntimeException("series with name "+name+" is not unique!");
				si = new SeriesInfo(rs.getInt(1));
			}
			else if (throw_excep)
				ExceptionManager.throwRuntimeException("series with name "+name+" does not exist!");
		}catch (SQLException e) {
			ExceptionManager.handleSQLException(log, "unable to get series by name", e);
		}
		return si;
	}
	
	public SeriesInfo loadSeriesInfo(int series_id)
	{
		return new SeriesInfo(series_id);
	}
	
	/**
	 * Rebuilds a series from its join rows in order_no order. For each row it loads the config and
	 * takes the condition pair from the filled tuple. Labels and x values are mapped from the same
	 * list, so index i refers to the same analysis in every list passed on.
	 */
	public DiffRegSeries loadSeries(int series_id)
	{
		SeriesInfo si = new SeriesInfo(series_id);
		ExperimentInfo einfo = new ExperimentInfo(si.expid);
		Vector <SeriesAnalysisInfo> analyses = si.getAnalyses();
		Vector <Pair <String,String>> condpairs = new Vector<>();
		Vector <DiffRegDataTableConfig> data = new Vector<>();
		
		for (SeriesAnalysisInfo sai : analyses)
		{
			Tuple3 <Integer, String, String> t = Tuple3.create(0,"","");
			data.add(loadDiffRegConfig(sai.diffreg_id,t));
			condpairs.add(Pair.create(t.get1(), t.get2()));
		}
		
		return new DiffRegSeries(series_id, einfo.name, einfo.description, si.name, si.description, einfo.org, einfo.taxid, data, condpairs, 
				ObjectGetter.map(analyses, (sai)->sai.label),
				ObjectGetter.map(analyses, (sai)->sai.xvalue));
	}
	/**
	 * Inserts the series row, then entry "series:<id>" under the experiment's entry. Each analysis
	 * is saved with in_series true, hung under the series entry and linked by a join row whose
	 * order_no is its index. The experiment's DAG entry must exist. diffregs, condition_pairs and
	 * labels are read at the same indexes, so they need equal lengths.
	 */
	public int saveSeries(int expid, DiffRegSeries series)
	{
		init();

		if (getSeriesByName(series.name, false) != null)
			ExceptionManager.throwRuntimeException("series with this name already exists - "+series.name);
		String lastq = null;
		try {
			
			// Keeps the statement returned by getStatement in the field for later calls.
			series_inserter = con.getStatement(series_inserter);
		
			int colidx = 0;
			series_inserter.setInt(++colidx, expid);
			series_inserter.setString(++colidx, series.name);
			series_inserter.setString(++colidx, series.description);
			series_inserter.execute();
			
			int series_id=SQLUtils.getGeneratedId(series_inserter);
			series2diffreg_inserter = con.getStatement(series2diffreg_inserter);
			series2diffreg_inserter.setInt(1, series_id);
			
			// The series is placed under the experiment, found by term "exp:<expid>".
			DAGEntry expEntry = getDAGEntry(expid, EXP_TYPE.EXPERIMENT);
			if (expEntry == null)
				ExceptionManager.throwRuntimeException("no experiment DAG entry for "+series.experiment_name);
			DAGEntry seriesEntry = addNodeAndMapping(expEntry, series_id, series.name, EXP_TYPE.SERIES.getTerm(series_id),EXP_TYPE.SERIES);
			log.debug("got exp dag node "+expEntry.getName());
			
			for (int i =0 ; i < series.diffregs.size(); ++i)
			{
				DiffRegDataTableConfig diffreg = series.diffregs.get(i);
				Pair <String, String > condpair = series.condition_pairs.get(i);
				
				// in_series true makes saveDiffReg skip its own entry under the experiment; the
				// next lines place it under the series instead.
				int a_id = saveDiffReg(expid, condpair.getFirst(),condpair.getSecond(), diffreg, true);
				// For example, conditions heat and control give the entry name "heatVScontrol".
				String name = condpair.getFirst()+"VS"+condpair.getSecond();
				addNodeAndMapping(seriesEntry, a_id, name, "diff:"+a_id, EXP_TYPE.DIFFREG);
				// insert series connection
				colidx = 0;
				series2diffreg_inserter.setInt(++colidx,series_id);
				series2diffreg_inserter.setInt(++colidx, a_id);
				series2diffreg_inserter.setInt(++colidx, i);
				series2diffreg_inserter.setString(++colidx, series.labels.get(i));
				// xvalues may be null or shorter than diffregs. Missing positions are stored
				// through SQLUtils.setDouble with null.
				Double xvalue = series.xvalues!=null && series.xvalues.size()> i ? series.xvalues.get(i):null;
				SQLUtils.setDouble(series2diffreg_inserter, ++colidx, xvalue);
				lastq=""+series2diffreg_inserter;
				
				series2diffreg_inserter.execute();
			}
			return series_id;
		} catch (SQLException se) {
			throw new FRuntimeException ("sql error: %s while inserting diffreg series: %s to exp: %d last query: %s", se, se.getMessage(), series, expid, lastq);
		}
	}
	/**
	 * Unpacks the config into the long form.
	 */
	public int saveDiffReg (int expid, String cond1, String cond2, DiffRegDataTableConfig config, boolean in_series)
	{
		return saveDiffReg(expid, config.data, cond1, cond2, config.entity_idx_field, config.fc_field, 
				config.pvalue_field, config.mean1_field, config.mean2_field, config.rep1_fields, config.rep2_fields,
				config.fcrep_fields,in_series, config.entityType, config.mapping_src);
	}
	
	/**
	 * Writes the metadata row, saves the DataTable under a generated table prefix, and returns the
	 * new id. A standalone analysis also gets entry "diff:<id>" under its experiment's entry. The
	 * local prefix shadows the field: it names only this analysis's data tables, which
	 * deleteAnalysis and loadDiffRegConfig find again through dataprefix.
	 */
	public int saveDiffReg (int expid, DataTable dt, String cond1, String cond2, String entity_field, String fc_field, String pvalue_field, String mean1_field, String mean2_field, 
			Vector <String> rep1_fields, Vector <String> rep2_fields, Vector <String> fcrep_fields, boolean in_series, String entity_type, String mapping_src)
	{
		init();
		
		String lastq = null;
		
		try {			
			String prefix= SQLUtils.generatePrefix(con.getConnection().createStatement(), 10, "_expdiffreg");
			PreparedStatement ps = con.getStatement(diffreg_inserter);
			int colidx = 0;
			
			ps.setInt(++colidx, expid);// exp_id, entity_field, cond1, cond2, fc_field, pvalue_field, mean1_field, mean2_field, rep1_field, rep2_field, fcrep_field, inseries, dataprefix
			ps.setString(++colidx, entity_field); // entity_field
			ps.setString(++colidx, cond1); // cond1
			ps.setString(++colidx, cond2);// cond2
			ps.setString (++colidx, fc_field); // fc_field
			ps.setString(++colidx, pvalue_field);// pvalue_field
			
			ps.setString(++colidx, mean1_field);
			ps.setString(++colidx, mean2_field);
			// Stored comma-joined. loadDiffRegConfig splits on commas to restore the lists.
			ps.setString(++colidx, rep1_fields==null?null:StringUtils.join(",", rep1_fields));
			ps.setString(++colidx, rep2_fields==null?null:StringUtils.join(",", rep2_fields));
			ps.setString(++colidx, fcrep_fields==null?null:StringUtils.join(",", fcrep_fields));
			
			ps.setBoolean(++colidx, in_series);
			ps.setString(++colidx, prefix);
			ps.setString(++colidx, entity_type);
			ps.setString(++colidx, mapping_src);
			lastq=""+ps;
			
			ps.execute();
			log.info("dt headers: "+dt.header.getHeaderNames());
			// The data is saved after the metadata row that records its prefix.
			dt.saveToDb(con.getConnection(), prefix, sql_tmp_dir);
			
			int id = SQLUtils.getGeneratedId(ps);
			String name = cond1+"VS"+cond2; 
			
			// Analyses inside a series are placed in the DAG by saveSeries instead.
			if (!in_series) {
				DAGEntry parent = getDAGEntry(expid, EXP_TYPE.EXPERIMENT);
				if (parent == null)
					ExceptionManager.throwRuntimeException("no experiment DAG entry with term exp:"+expid);
				addNodeAndMapping(parent, id, name, "diff:"+id,EXP_TYPE.DIFFREG);
			}
			return id;
		} catch (SQLException se) {
			throw new FRuntimeException ("sql error: %s while inserting analysis %s vs %s to exp: %d last query: %s", se, se.getMessage(), cond1, cond2, expid, lastq);
		}
	}

	/**
	 * Prepared at the end of init.
	 */
	PreparedStatement delSeriesOverview;
	PreparedStatement delSeries2DiffReg;
	PreparedStatement getSeries4DiffReg;
	
	/**
	 * When deleteDiffRegs is set, each member analysis is deleted only if no other series refers
	 * to it. Join rows are removed next, then the series row. DAG entries stay;
	 * cleanUpExpClassifDAG removes those whose rows are gone.
	 */
	public void deleteSeries(int series_id, boolean deleteDiffRegs)
	{
		if (deleteDiffRegs)
		{
			SeriesInfo si = loadSeriesInfo(series_id);
			for (SeriesAnalysisInfo sai : si.getAnalyses())
			{
				try
				{
					// Lists every series that contains this analysis. Any series id other than
					// this one keeps the analysis.
					PreparedStatement ser4diff = con.getStatement(getSeries4DiffReg);
					ser4diff.setInt(1, sai.diffreg_id);
					ResultSet rs = ser4diff.executeQuery();
					boolean hasOtherSeries = false;
					while (rs.next())
					{
						if (rs.getInt(1) != series_id)
						{
							hasOtherSeries = true;
							break;
						}
					}
					if (!hasOtherSeries)
						deleteAnalysis(sai.diffreg_id);
				} catch (SQLException e) {
					ExceptionManager.handleSQLException(log, "unable to determine whether diffreg is only contained in one series", e);
				}
			}
		}
		
		// Join rows are removed even when the analyses were kept.
		try {
			PreparedStatement delMapToDiff = con.getStatement(delSeries2DiffReg);
			delMapToDiff.setInt(1, series_id);
			delMapToDiff.execute();
		} catch (SQLException e) {
			ExceptionManager.handleSQLException(log, "unable to delete series2diffreg mapping", e);
		}
		
		
		try {
			PreparedStatement delSeries = con.getStatement(delSeriesOverview);
			delSeries.setInt(1,series_id);
			delSeries.execute();
		} catch (SQLException e) {
			ExceptionManager.handleSQLException(log, "unable to delete series from overview", e);
		}
	}
	
	/**
	 * Reads dataprefix, drops the data tables under it, then deletes the row. Series join rows and
	 * DAG entries are left as they are. The value is read without calling rs.first(), so it relies
	 * on queryWithError returning the result set on its row.
	 */
	public void deleteAnalysis(int aid)
	{
		String lastq = "";
		try {
			ResultSet rs = con.queryWithError(lastq="select dataprefix from "+diffreg_tbl+" where dbid="+aid, true, "cannot find analysis with id: %d (to delete)", aid);
			String prefix=rs.getString(1);
			DataTable.dropTables(con.getConnection(),prefix);
			con.execWithError("unable to delete analysis from diffreg table", "delete from "+diffreg_tbl+" where dbid="+aid);
		} catch (SQLException se) {
			throw new FRuntimeException ("sql error: %s while dropping analysis %d vs %s to exp: %d last query: %s", se, se.getMessage(), lastq);
		}
	}
	
	/**
	 * The six schema tables. Per-analysis data tables and DAG handler tables are not listed.
	 */
	Vector <String> getTables()
	{
		return ObjectGetter.toVector(new String[] {exp_tbl, cond_tbl, diffreg_tbl, series_tbl, series2diffreg_tbl, tax2class_tbl});
	}
	
	/**
	 * does not delete the tables!
	 */
	public void clear ()
	{
		log.info("expdb start clearing");
		
		// Runs before the table wipe, because an analysis's data tables can only be found through
		// its dataprefix row.
		SQLUtils.apply(con.query("select dbid from "+diffreg_tbl), (rs)->deleteAnalysis(rs.getInt(1)));
		
		for (String table : getTables())
			con.exec("delete from "+table);

		log.info("start clearing");
		// Handlers in analysisDagHandlers are cleared but stay in the map.
		dagHandler.clear();
		dagMappingHandler.clear();
		
		ObjectGetter.apply(analysisDagHandlers.values(), (tah)->tah.clear());
		
		// Resetting the flag lets init run again, recreating the root entry and the per-type
		// mappers.
		inited = false;
		init();
	}
	/**
	 * clear only the stored analysis DAGs
	 */
	public void clearAnalysis()
	{
		// Clears the handlers only. Unlike clear, it does not run init afterwards.
		dagHandler.clear();
		dagMappingHandler.clear();
		ObjectGetter.apply(analysisDagHandlers.values(), (tah)->tah.clear());
	}
	
	/**
	 * totally drop all tables and data
	 */
	public void drop() {
		// clear runs first, so data tables named by dataprefix are dropped while those rows still
		// exist.
		clear();
		for (String table : getTables())
		{
			con.exec("drop table "+table);
		}
		dagHandler.drop();
		dagMappingHandler.drop();
		ObjectGetter.apply(analysisDagHandlers.values(), (tah)->tah.drop());
	}

	/**
	 * Conditions are not checked for duplicates. Returns the generated id.
	 */
	public int addCondition(int expid, String name, String description, int num_replicates)
	{
		init();
		String lastq = null;
		try {
			PreparedStatement ps = con.getStatement(cond_inserter);
			
			int colidx = 0;
			ps.setInt(++colidx, expid);
			ps.setString(++colidx, name);
			ps.setString(++colidx, description);
			ps.setInt(++colidx,num_replicates );
			lastq=""+ps;
			ps.execute();
			System.out.println(lastq);
			return SQLUtils.getGeneratedId(ps);
		} catch (SQLException se)
		{
			throw new FRuntimeException ("sql error: %s while inserting experiment condition %s to exp: %d last query: %s", se, se.getMessage(), name, expid,lastq);
		}
	}
	
	/**
	 * Builds the term from type and id. For example, (5, EXPERIMENT) looks up "exp:5".
	 */
	public DAGEntry getDAGEntry (int db_id, EXP_TYPE et)
	{
		return expDAG.getByTerm(et.getTerm(db_id));
	}
	
	/**
	 * Runs init first if it has not yet run.
	 */
	public DAG getExperimentClassificationDAG() {
		if (!inited)
			init();
		return expDAG;
	}
	
	/**
	 * Delegates with create set to true, using the DAG's provider and name.
	 */
	public DBBasedDAGEntryMapper getExperimentAnalysis(DAG d, int taxid, boolean create_if_not_exists)
	{
		return getExperimentAnalysis(d.provider, d.name, taxid, true);
	}
	
	/**
	 * A missing handler or DAG is an error unless create_if_not_exists is set. The mapping always
	 * uses source "analysis".
	 */
	public DBBasedDAGEntryMapper getExperimentAnalysis (String provider, String name, int taxid, boolean create_if_not_exists)
	{
		TaxAnalysisHandler tah = analysisDagHandlers.get(taxid);
		
		if (tah == null&&!create_if_not_exists)
			throw new FRuntimeException("could not find analysis %s:%s to taxid: %s (there are no analyses to taxid: %d at all) in exp db", provider, name, taxid, taxid);
		
		if (tah == null)
			analysisDagHandlers.put(taxid,tah = new TaxAnalysisHandler(taxid));
		
		DAG d = create_if_not_exists?tah.dagHandler.createDAG(name, provider, false):tah.dagHandler.getDAG(name, provider, false);
		
		if (d == null)
				throw new FRuntimeException("could not find analysis %s:%s to taxid: %s in expdb", provider, name, taxid);
		
		return tah.mappingHandler.getMapping(d, ANALYSIS_MAPPING_SRC,create_if_not_exists);
		
	}
	/**
	 * Adds the entry to expDAG, as a root when there is no parent. It links the entry under the
	 * parent and records the row-id-to-entry mapping in the type's mapper.
	 */
	public DAGEntry addNodeAndMapping(DAGEntry parent, int db_id, String entryName, String entryTerm, EXP_TYPE et)
	{
		DAGEntry de = expDAG.addDAGEntry(parent==null,entryName, entryTerm);
		if (parent != null)
			parent.addChild(de);
		getDAGMapper(et).addMapping(db_id, de);
		return de;
	}
	
	/**
	 * Passes sql_tmp_dir to updateMappings of each per-type mapper.
	 */
	public void updateClassification()
	{
		for (DBBasedDAGEntryMapper m : et2mapper.values())
		{
			m.updateMappings(sql_tmp_dir);
		}
	}
	
	/**
	 * Links the experiment's entry under the classification entry. Passing update false lets
	 * callers batch several calls and run updateClassification once.
	 */
	public void classifyExperiment(int exp_id, DAGEntry classification, boolean update)
	{
		DAGEntry exp = getDAGEntry(exp_id, EXP_TYPE.EXPERIMENT);
		classification.addChild(exp);
		if (!update)
			return;
		updateClassification();
		
	}
	
	/**
	 * Null when the taxid has no handler. No handler is created here.
	 */
	public Pair <DAGHandlerDB, DAGMappingHandlerDB> getTaxAnalysisHandler(int taxid)
	{
		TaxAnalysisHandler taxanalysis = analysisDagHandlers.get(taxid);
		if (taxanalysis == null)
			return null;
		return Pair.create(taxanalysis.dagHandler, taxanalysis.mappingHandler);
	}
	
	/**
	 * Returns null when the taxid has no handler, whatever the create flag. Otherwise it resolves
	 * the DAG and its mapping, creating them when asked.
	 */
	public Pair <DBBasedDAGEntryMapper, DAG> getTaxAnalysisDAG(int taxid, String name, String provider, String mapping_src, boolean create_if_not_there)
	{
		TaxAnalysisHandler handler = analysisDagHandlers.get(taxid);
		if (handler == null)
			return null;
		
		DAG dag = handler.dagHandler.getDAG(name, provider, false,create_if_not_there);
		
		return Pair.create(handler.mappingHandler.getMapping(dag, mapping_src, create_if_not_there),dag);	
	}
	
	/**
	 * Per-experiment analysis DAGs live in the global handlers under provider "auto
	 * classification".
	 */
	public DBBasedDAGEntryMapper getExperimentAnalysisDAG(String name, boolean create_if_not_there)
	{
		DAG d = dagHandler.getDAG(name, AUTO_ANALYSIS_PROVIDER, false, create_if_not_there);
		return dagMappingHandler.getMapping(d, ANALYSIS_MAPPING_SRC, create_if_not_there);
	}

	/**
	 * The DAG name is PROVIDER, a colon, a space and the id; for example, id 5 gives "exp: 5".
	 */
	public DBBasedDAGEntryMapper getExperimentAnalysisDAG(int exp_id, boolean create_if_not_there)
	{
		return getExperimentAnalysisDAG(PROVIDER+": "+exp_id, create_if_not_there);
	}
	
	/**
	 * Does nothing when the DAG does not exist. The mapping is deleted before the DAG it refers
	 * to.
	 */
	public void deleteAnalyisDAG(int exp_id)
	{
		if (!dagHandler.doesDAGExists(PROVIDER+": "+exp_id, AUTO_ANALYSIS_PROVIDER))
			return;
		DAG d = dagHandler.getDAG(PROVIDER+": "+exp_id, AUTO_ANALYSIS_PROVIDER, false);
		dagMappingHandler.getMapping(d, ANALYSIS_MAPPING_SRC).delete();
		d.delete();
	}
	
	/**
	 * creates DAG and mapping for an experiment under the given DAG root node
	 * dag mapping: experiment, series, diffreg
	 * @param dag
	 * @param exp_id
	 */
	public DAGEntry addExperimentStructureDAG(DAG dag, int exp_id, String termPrefix)
	{
		// Each term is termPrefix, then the name, then the id, with no separator. For example,
		// prefix "s_", experiment "E1" and id 5 give "s_E15".
		ExperimentInfo expInfo = new ExperimentInfo(exp_id);
		DAGEntry expDAG = dag.addDAGEntry(
				false, 
				expInfo.name,
				termPrefix+expInfo.name+exp_id);
		// attribs carry the row ids, so callers can map entries back without parsing terms.
		expDAG.attribs.put("exp_id", exp_id);
		for (SeriesInfo si : expInfo.getSeries())
		{
			DAGEntry seriesDAG = dag.addDAGEntry(
					false, 
					si.name,
					termPrefix+si.name+si.dbid);
			seriesDAG.attribs.put("series_id",si.dbid );
			
			expDAG.addChild(seriesDAG);
			// Analyses belonging to a series are nested under the series entry.
			for (SeriesAnalysisInfo sai : si.getAnalyses())
			{
				DiffRegAnalysis dra=loadDiffReg(sai.diffreg_id);
				DAGEntry drDAG = dag.addDAGEntry(
						false, 
						dra.getName(),
						termPrefix+dra.getName()+dra.dbid);
				drDAG.attribs.put("diff_id",dra.dbid);
				seriesDAG.addChild(drDAG);
			}
		}
		// Standalone analyses hang directly under the experiment entry.
		for (Integer dr_id : expInfo.getDiffRegs())
		{
			DiffRegAnalysis dra=loadDiffReg(dr_id);
			DAGEntry drDAG = dag.addDAGEntry(
					false, 
					dra.name,
					termPrefix+dra.getName()+dra.dbid);
			
			expDAG.addChild(drDAG);
		}
		
		return expDAG;
	}
	
	/**
	 * Produces the same series terms as addExperimentStructureDAG, paired with each series id.
	 */
	public Vector <Pair <Integer,String>> seriesStructureTerms(int exp_id, String termPrefix)
	{
		Vector <Pair <Integer,String>> seriesTerms = new Vector<>();
		ExperimentInfo expInfo = new ExperimentInfo(exp_id);
		for (SeriesInfo si : expInfo.getSeries())
		{
			seriesTerms.add(Pair.create(si.dbid,termPrefix+si.name+si.dbid));
		}
		return seriesTerms;
	}

	/**
	 * Same order and terms as the analysis entries of addExperimentStructureDAG: series analyses
	 * first, then standalone ones. Each analysis is loaded in full to get its name.
	 */
	public Vector <Pair <Integer,String>> diffRegStructureTerms(int exp_id, String termPrefix)
	{
		Vector <Pair<Integer,String>> diffTerms = new Vector<>();
		ExperimentInfo expInfo = new ExperimentInfo(exp_id);
		
		for (SeriesInfo si : expInfo.getSeries())
		{
			for (SeriesAnalysisInfo sai : si.getAnalyses())
			{
				DiffRegAnalysis dra=loadDiffReg(sai.diffreg_id);
				diffTerms.add(Pair.create(dra.dbid,termPrefix+dra.getName()+dra.dbid));
			}
		}
		for (Integer dr_id : expInfo.getDiffRegs())
		{
			DiffRegAnalysis dra=loadDiffReg(dr_id);
			diffTerms.add(Pair.create(dr_id,termPrefix+dra.getName()+dra.dbid));
		}
		return diffTerms;
	}
	
	/**
	 * Collects entries whose experiment, series or analysis row no longer exists, using the
	 * non-throwing loaders. Removal waits until iteration ends so the entry iterator is not
	 * changed while in use. Terms that getFromTerm cannot parse, such as the root, are kept.
	 */
	public void cleanUpExpClassifDAG()
	{
		if (!inited)
			init();
		Iterator <DAGEntry> it = expDAG.getEntryIterator();
		Vector <DAGEntry> to_remove = new Vector <>();
		while (it.hasNext())
		{
			DAGEntry de = it.next();
			Pair <EXP_TYPE,Integer> typeAndId = EXP_TYPE.getFromTerm(de.getTerm());
			System.out.println(de.getTerm());
			
			if (typeAndId == null)
				continue;
			EXP_TYPE type = typeAndId.getFirst();
			int id = typeAndId.getSecond();
			
			switch (type)
			{
			case EXPERIMENT:
				if (getExperimentInfo(id,false)==null)
					to_remove.add(de);
				break;
			case SERIES:
				if (getSeriesInfo(id,false)==null)
					to_remove.add(de);
				break;
			case DIFFREG:
				// Returns null only when the row is missing. An existing analysis also has its
				// data table read here.
				if (loadDiffRegConfig(id, null, false) == null)
					to_remove.add(de);
			}
			
		}
		
		for (DAGEntry de : to_remove)
		{
			expDAG.removeDAGEntry(de);
		}
	}
	
	/**
	 * Maintenance entry point. It can drop all data, create a test analysis, delete series or
	 * analyses by id or id range, and prune stale classification entries, in that order.
	 */
	public static void main (String [] args) 
	{
		SimpleOptionParser cmd = new SimpleOptionParser ("drop", "prefix", "nfs", "taxid", "analysis", "delSeries", "delDiff", "cleanup");// drop, prefix, nfs 
		cmd.setSwitches("drop", "cleanup");
		cmd.setDir("nfs");
		cmd.setInt("taxid");
		cmd.setOptional("prefix","nfs", "taxid","analysis","delSeries", "delDiff");
		SQLConnectionOptionParser sql = new SQLConnectionOptionParser();

		if (!OptionParser.parseParams(args, true, false, true, cmd, sql))
			return;
		
		String prefix = cmd.getOptionalValue("prefix", "");
		
		ExperimentDBInfos edb = new ExperimentDBInfos(sql.getKeepAliveConnection(), prefix, cmd.getOptionalFile("nfs"));
		System.out.println("edb inited!");
		if (cmd.isSet("drop"))
			edb.drop();
		// Used when no taxid option is given.
		int taxid = cmd.getOptionalInt("taxid", 4932);
		
		if (cmd.isOptionSet("analysis"))
		{
			String test = cmd.getValue("analysis");
			// The single value serves as provider, name and mapping source.
			edb.createAnalysis(test, test, test, taxid);
		}
		if (cmd.isOptionSet("delSeries"))
		{
			
			// A value such as "3-7" deletes series 3 through 7 inclusive, each with its analyses.
			if (cmd.getValue("delSeries").contains("-"))
			{
				String [] sp = cmd.getValue("delSeries").split("-");
				int start = Integer.parseInt(sp[0]);
				int end = Integer.parseInt(sp[1]);
				for (int  aid= start; aid <= end ; ++aid)
					edb.deleteSeries(aid, true);
			} else
				edb.deleteSeries(cmd.getInt("delSeries"), true);
		}
		if (cmd.isOptionSet("delDiff"))
		{
			
			// Same inclusive range form, for analyses.
			if (cmd.getValue("delDiff").contains("-"))
			{
				String [] sp = cmd.getValue("delDiff").split("-");
				int start = Integer.parseInt(sp[0]);
				int end = Integer.parseInt(sp[1]);
				for (int  aid= start; aid <= end ; ++aid)
					edb.deleteAnalysis(aid);
			} else
				edb.deleteAnalysis(cmd.getInt("delDiff"));
		}
		
		// Runs after the deletions above, so entries of rows removed in this run are pruned too.
		if (cmd.isSet("cleanup"))
			edb.cleanUpExpClassifDAG();
		
	}

}
