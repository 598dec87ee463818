/*
 * Wraps one lazily opened JDBC connection, either MySQL via a URL or an H2 file. Static and
 * instance helpers fill in SQL with String.format, run it, and turn each SQLException into an
 * FRuntimeException that names the statement. getConnection reuses the cached connection while it
 * was last handed out under an hour ago; otherwise it closes the connection and reopens it, and
 * setErrorState forces that reopen. Statements prepared through the instance are remembered by
 * their SQL text, so getStatement can rebuild them on a newer connection. DPreardStatement chains
 * parameter setters that number the parameters themselves.
 */
package lmu.utils;

import com.mysql.jdbc.Driver;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;

import lmu.utils.db.AutoClosingResultSet;

public class DbConnection implements ConnectionGetter {
	
	/**
	 * When true, check() probes the connection on each getConnection call and marks it stale if
	 * the probe fails.
	 */
	boolean force_connection_check = false;
	
	/**
	 * Milliseconds of the last getConnection hand-out; 0 makes the next call reopen the
	 * connection.
	 */
	long last_connection_retrieved = 0;
	
	String constr = "";
	Connection sql = null;
	Logger log = LogConfig.getLogger();
	
	/**
	 * One hour in milliseconds: 3600 * 1000 = 3,600,000. A gap this long since the last hand-out
	 * causes a reopen.
	 */
	final static long MAX_SQL_TIMEOUT = 3600*1000;
	

	public String getDbName() {
		return dbname;
	}
	
	/**
	 * Returns PreparedStatement.execute's result, which is true only when the first result is a
	 * ResultSet.
	 */
	public static boolean exec(PreparedStatement ps) {
		try {
			return ps.execute();
		} catch (SQLException se) {
			throw new FRuntimeException("sql error: %s while executing: %s", se, se.getMessage(), ps);
		}
	}
	
	/**
	 * Hands the definition a fresh Statement on the current connection and returns whatever string
	 * def.create produces.
	 */
	public String create(DbDefinition def, String prefix )  {
		try {
			return def.create(prefix, getConnection().createStatement());
		} catch (SQLException se) {
			throw new FRuntimeException("sql error: %s while creating table: %s (prefix: %s)", se, se.getMessage(), def.getTableName(), prefix);
		}
	}

	public void setForceConnectionCheck(boolean b) {		
		force_connection_check = b;
	}
	
	public void exec(String q, Object ... data) {
		execWithError(null, q, data );
	}
	
	public static void exec(Connection c, String q, Object ... data) {
		execWithError(c, null, q, data);
	}
	
	
	/**
	 * String.format runs only when arguments are given, so a statement with a literal % and no
	 * arguments passes through as is. With arguments, every % in q must be a valid format
	 * specifier.
	 */
	public static void execWithError(Connection c , String error_text, String q, Object ... data) {
		String cmd = data.length == 0 ? q : String.format(q, data);

		try {
			Statement st = c.createStatement();
			st.execute(cmd);
			st.close();
		} catch (SQLException se) {
			// A null error_text adds nothing before "last cmd was".
			throw new FRuntimeException("sql error: %s %slast cmd was: %s", se, se.getMessage(), 
					error_text == null ? "" : " " + error_text, cmd);
		}
	}
	
	
	public void execWithError(String error_text, String q, Object ... data) {
		execWithError(getConnection(), error_text, q, data);
	}

	public boolean tableExists(String tblname) {
		return doesTableExist(tblname);
	}
	
	public ResultSet query(String q, Object ... fmt) {
		return query(getConnection(), q, fmt);
	}
	
	public static ResultSet query(Connection c, String q, Object ... fmt) {
		return queryWithError(c, q, false, null, fmt);
	}
	
	/**
	 * Any exception, such as one for a missing table, gives false. A successful query always
	 * yields a non-null ResultSet, so an existing empty table gives true.
	 */
	public boolean doesTableExist(String table)  {
		try { 
			return null != query("select 1 from " + table + " limit 1;");
		} catch (Exception se) {
			return false;
		}
	} 
	
	public ResultSet first(String q, Object ... fmt) {
		return first(getConnection(), q, fmt);
	}
	
	/**
	 * The formatted query text is rebuilt here only for use in the error message.
	 */
	public static ResultSet first(Connection c, String q, Object ... fmt) {
		return first(query(c, q, fmt), fmt.length == 0 ? q : String.format(q, fmt));
	}

	/**
	 * Returns the same ResultSet positioned on its first row, or null when the result has no rows.
	 */
	public static ResultSet first(ResultSet rs, String info) {
		try {
			if ( rs.first() ) 
				return rs ;
		} catch (SQLException se) {
			throw new FRuntimeException("sql error: %s while getting first record, info: %s", se, se.getMessage(), info);
		}
		return null;
	}
	
	public static ResultSet first(PreparedStatement ps) {
		return first(query(ps), "" + ps);
	}
	
	public static ResultSet query(PreparedStatement ps) {
		try {
			return ps.executeQuery();
		}catch( SQLException se) {
			throw new FRuntimeException("sql error: %s while running query: %s", se, se.getMessage(), ps );
		}
	}
	
	/**
	 * Runs q without format arguments, moves to the first row and converts column fieldpos
	 * (1-based, as in JDBC) with the type's converter; with no rows it returns null.
	 */
	public Object queryObject(String q, int fieldpos, SimpleTypeConverter.SIMPLETYPE type) {
		SimpleTypeConverter.SQLConverter sq = type.getSQLConverter();
		try {
			ResultSet rs = query( q );
			if ( ! rs.next() ) 
				return null;
			return sq.get(rs, fieldpos);
		} catch (SQLException se) {
			throw new FRuntimeException("sql error: %s while getting simple type : %s at pos: %s from query: %s",
					se, se.getMessage(), type, fieldpos, q);
		}
	}

	/**
	 * Starts a chain whose first automatic parameter is index 1.
	 */
	public static DPreparedStatement setString(PreparedStatement ps, String v) {
		return new DPreparedStatement(ps).setString(v);
	}

	public static DPreparedStatement setBytes(PreparedStatement ps, int i, byte[] data) {
		try {
			if ( data == null)
				ps.setNull(i, Types.BLOB);
			ps.setBytes(i, data);
		} catch (SQLException e) {
			throw new FRuntimeException("sql error: %s setting binary data at idx %d to query: %s", e, e.getMessage(), i, ps);
		}
		return new DPreparedStatement(ps);
	}
	/**
	 * Index i is 1-based. The returned chain is a new wrapper whose automatic index starts again
	 * at 0, not after i.
	 */
	public static DPreparedStatement setString(PreparedStatement ps, int i, String v) {
		try {
			if ( v == null )
				ps.setNull(i, Types.CHAR);
			ps.setString(i, v);
		} catch (SQLException e) {
			throw new FRuntimeException("sql error: %s setting param %d to %s query: %s", e, e.getMessage(), i, v, ps);
		}
		return new DPreparedStatement(ps);
	}
	
	public static DPreparedStatement setInt(PreparedStatement ps, Integer v) {
		return new DPreparedStatement(ps).setInt(v);
	}
	/**
	 * A null Integer is bound as SQL NULL of type INTEGER.
	 */
	public static DPreparedStatement setInt(PreparedStatement ps, int i, Integer v) {
		try {
			if ( v == null)
				ps.setNull(i, Types.INTEGER);
			else
				ps.setInt(i, v);
		} catch (SQLException e) {
			throw new FRuntimeException("sql error: %s setting param %d to %s query: %s", e, e.getMessage(), i, v, ps);
		}
		return new DPreparedStatement(ps);
	}
	public static DPreparedStatement setLong(PreparedStatement ps, long v) {
		return new DPreparedStatement(ps).setLong(v);
	}
	/**
	 * A primitive long cannot be null, so there is no NULL case here.
	 */
	public static DPreparedStatement setLong(PreparedStatement ps, int i, long v) {
		try {
			ps.setLong(i, v);
		} catch (SQLException e) {
			throw new FRuntimeException("sql error: %s setting param %d to %s query: %s", e, e.getMessage(), i, v, ps);
		}
		return new DPreparedStatement(ps);
	}
	
	public static DPreparedStatement setDouble(PreparedStatement ps, Double v) {
		return new DPreparedStatement(ps).setDouble(v);
	}
	public static DPreparedStatement setDouble(PreparedStatement ps, int i, Double v) {
		try {
			if ( v == null)
				ps.setNull(i, Types.DOUBLE);
			else
				ps.setDouble(i, v);
		} catch (SQLException e) {
			throw new FRuntimeException("sql error: %s setting param %d to %s query: %s", e, e.getMessage(), i, v, ps);
		}
		return new DPreparedStatement(ps);
	}
	public static DPreparedStatement setFloat(PreparedStatement ps, Float v) {
		return new DPreparedStatement(ps).setFloat(v);
	}
	public static DPreparedStatement setFloat(PreparedStatement ps, int i, Float v) {
		try {
			if ( v == null)
				ps.setNull(i, Types.FLOAT);
			else
				ps.setDouble(i, v);
		} catch (SQLException e) {
			throw new FRuntimeException("sql error: %s setting param %d to %s query: %s", e, e.getMessage(), i, v, ps);
		}
		return new DPreparedStatement(ps);
	}
	public static DPreparedStatement setBoolean(PreparedStatement ps, int i, Boolean v) {
		try {
			if ( v == null)
				ps.setNull(i, Types.BOOLEAN);
			else
				ps.setBoolean(i, v);
		} catch (SQLException e) {
			throw new FRuntimeException("sql error: %s setting param %d to %s query: %s", e, e.getMessage(), i, v, ps);
		}
		return new DPreparedStatement(ps);
	}

	/**
	 * Fluent wrapper around one PreparedStatement. The setters without an index pre-increment
	 * colidx, so successive calls fill parameters 1, 2, 3 and so on; for example,
	 * setInt(5).setString("x") binds ?1=5 and ?2='x'. The explicit-index setters leave colidx
	 * unchanged.
	 */
	public static class DPreparedStatement {
		Logger log = LogConfig.getLogger();
		PreparedStatement ps;
		/**
		 * Last index given out automatically; 0 before any automatic setter has run.
		 */
		int colidx = 0;
		DPreparedStatement( PreparedStatement ps  ) {
			this.ps = ps;
		}
		
	
		public DPreparedStatement setLong(long v) {
			return setLong(++colidx, v);
		}
		public DPreparedStatement setLong(int i, long v) {			
			DbConnection.setLong(ps, i, v);
			return this;
		}

		
		public DPreparedStatement setInt(Integer v) {
			return setInt(++colidx, v);
		}
		public DPreparedStatement setInt(int i, Integer v) {			
			DbConnection.setInt(ps, i, v);
			return this ;

		}

		public DPreparedStatement setBytes(byte[] data) {
			return setBytes(++colidx, data);
		}
		public DPreparedStatement setBytes(int i, byte[] data) {
			DbConnection.setBytes(ps, i, data);
			return this;
		}

		public DPreparedStatement setString(String v) {
			return setString(++colidx, v);
		}
		public DPreparedStatement setString(int i, String v) {
			
			DbConnection.setString(ps, i, v);
			return this;
		}
		
		public DPreparedStatement setFloat(Float v) {
			return setFloat(++colidx, v);
		}
		public DPreparedStatement setFloat(int i, Float v) {
			DbConnection.setFloat(ps, i, v);
			return this;
		}
		
		public DPreparedStatement setDouble(Double v) {
			return setDouble(++colidx, v);
		}
		public DPreparedStatement setDouble(int i, Double v) {
			DbConnection.setDouble(ps, i, v);
			return this;

		}

		public DPreparedStatement setBoolean(int i, Boolean bValue) {
			DbConnection.setBoolean(ps, i, bValue);
			return this;

		}
		
		public ResultSet first() {
			return DbConnection.first(ps);
		}

		public ResultSet query() {
			return DbConnection.query( ps);
		}
		
		/**
		 * Runs the statement once to test for rows and once more to read the value; it returns
		 * null when there are no rows, else the int in column 1.
		 */
		public Integer checkIndex() {
			if ( isEmpty() )
				return null;
			return queryInt();
		}
		
		/**
		 * first() yields null on an empty result, so a row must exist before this is called, which
		 * checkIndex ensures through isEmpty.
		 */
		public int queryInt() {
			try {
				return first().getInt(1);
			} catch (SQLException se) {
				throw new FRuntimeException("sql error: %s while querying first int ps: %s", se, se.getMessage(), ps);
			}
		}
		public String queryString() {
			try {
				return first().getString(1);
			} catch (SQLException se) {
				throw new FRuntimeException("sql error: %s while querying first string ps: %s", se, se.getMessage(), ps);
			}
		}
		
		public boolean isEmpty() {
			return DbConnection.isEmpty(ps);
		}
		
		public boolean exec() {
			return DbConnection.exec(ps);
		}
		
		/**
		 * Stores the current parameter values as one batch row; colidx keeps counting afterwards.
		 */
		public DPreparedStatement addBatch() {			
			try {
				ps.addBatch();
				return this;
			} catch (SQLException se) {
				throw new FRuntimeException("sql error: %s while adding batch, ps: %s", se, se.getMessage(), ps);
			}
		}
		public DPreparedStatement executeBatch() {
			try {
				ps.executeBatch();
				return this;
			} catch (SQLException se) {
				throw new FRuntimeException("sql error: %s while executing batch, ps: %s", se, se.getMessage(), ps);
			}
		}
		
		/**
		 * Needs a statement prepared with RETURN_GENERATED_KEYS, as both prepareStatement methods
		 * here do.
		 */
		public int generateKey() {
			exec();
			return DbConnection.getGeneratedKey(ps);
		}
		
		public PreparedStatement getPreparedStatement() {
			return ps;
		}
	}
	
	/**
	 * The statement is closed in finally even when reading the key throws.
	 */
	public int getGeneratedKey(String insert_query) {
		try {
			PreparedStatement ps = getConnection().prepareStatement(insert_query, Statement.RETURN_GENERATED_KEYS);
			try {
				ps.execute();
				return getGeneratedKey(ps);
			} finally {
				ps.close();
			}
		} catch (SQLException se) {
			throw new FRuntimeException("sql error: %s while inserting new entry with: %s", se, se.getMessage(), insert_query);			
		}
	}
	
	/**
	 * Throws when the statement produced no key row; otherwise returns column 1 of the first key
	 * row as an int.
	 */
	public static int getGeneratedKey(PreparedStatement ps) {
		try {
			ResultSet rs = ps.getGeneratedKeys();
			if ( ! rs.first() ) 
				throw new FRuntimeException("no generated db key after executing %s", ps);
			return rs.getInt(1);
		} catch (SQLException se) {
			throw new FRuntimeException("sql error: %s while retreiving generated keys from: %s", se, se.getMessage(), ps);
		}
	}
	
	/**
	 * The query is formatted once and then run twice: once to test for emptiness and once to read
	 * the int.
	 */
	public Integer checkIndex(String q, Object ... fmt) {
		String fq = fmt.length == 0 ? q : String.format(q, fmt);		
		if ( isEmpty(fq) )
			return null ;
		return queryInt(fq);
	}

	/**
	 * True when the result has no rows, as reported by first().
	 */
	public static boolean isEmpty( PreparedStatement ps ) {
		try {
			return !query(ps).first() ;
		} catch (SQLException se) {
			throw new FRuntimeException("sql error: %s while checking if empty query: %s", se, se.getMessage(),ps);
		}
	}
	
	public boolean isEmpty( String q , Object ... fmt) {
		try {
			return !query(q,fmt).first() ;
		} catch (SQLException se) {
			throw new FRuntimeException("sql error: %s while checking if empty query: %s", se, se.getMessage(),q);
		}
	}

	public int queryInt(String q) {
		return queryInt(q,1);
	}
	
	/**
	 * queryObject gives null when there are no rows, and unboxing null to int throws. queryBoolean
	 * and queryString return the boxed value, so they pass null through.
	 */
	public int queryInt(String q, int fieldpos) {
		return (Integer)queryObject(q, fieldpos, SimpleTypeConverter.SIMPLETYPE.INT);
	}

	public double queryDouble(String q) {
		return queryDouble(q,1);
	}
	
	public double queryDouble(String q, int fieldpos) {
		return (Double)queryObject(q, fieldpos, SimpleTypeConverter.SIMPLETYPE.DOUBLE);
	}

	public Boolean queryBoolean(String q) {
		return queryBoolean(q,1);
	}
	
	public Boolean queryBoolean(String q, int fieldpos) {
		return (Boolean)queryObject(q, fieldpos, SimpleTypeConverter.SIMPLETYPE.BOOLEAN);
	}

	public String queryString(String q) {
		return queryString( q,1 );
	}
	
	public String queryString(String q, int fieldpos) {
		return (String)queryObject(q, fieldpos, SimpleTypeConverter.SIMPLETYPE.STRING);
	}

	
	public ResultSet queryWithError(String q, boolean check_first, String errormsg_if_empty, Object ... fmt_data) {
		return queryWithError(getConnection(), q, check_first, errormsg_if_empty, fmt_data);
	}
	/**
	 * With check_first, the cursor is already on the first row when the result is returned, so the
	 * caller reads that row without calling next(). Without it, the cursor is still before the
	 * first row. The empty-result message is formatted with the same fmt_data.
	 */
	public static ResultSet queryWithError(Connection c, 
			String q,boolean check_first, String errormsg_if_empty, Object ... fmt_data) {
		String fq = fmt_data.length == 0 ? q : String.format(q, fmt_data);
		try {
			ResultSet rs = new AutoClosingResultSet( c.createStatement().executeQuery(fq));
			if ( check_first && ! rs.next() )  
				throw new RuntimeException(String.format(errormsg_if_empty, fmt_data));
			
			return rs ; 
		}catch (SQLException se) {
			throw new FRuntimeException("sql error: %s while executing query: %s", se, se.getMessage(), fq);
		}
	
	} 
	
	
	/**
	 * Returns ps unchanged when it belongs to the current connection or was not recorded by
	 * prepareStatement. Otherwise it closes ps and prepares the recorded SQL again on the current
	 * connection, which also records the new statement. An example is a statement made before an
	 * hour-long idle gap caused a reopen.
	 */
	public PreparedStatement getStatement(PreparedStatement ps) {
		Connection con = getConnection();
		try {
			if ( con == ps.getConnection() )
				return ps;
		} catch (SQLException se) {
			throw new FRuntimeException("sql error: %s while checking connection for prepared statement: %s", se, se.getMessage(), ps );
			
		}
		String def = stored_prep_statements.get(ps);
		if ( def == null )
			return ps;
		try {
			// Close errors are ignored so that re-preparing still goes ahead.
			ps.close();
		} catch (Exception e) {}
		log.debug(new Date() + " will recreate statement: " + def );
		return prepareStatement(def);
		
	}
	
	/**
	 * Every statement requests generated keys, so getGeneratedKey and generateKey work on it.
	 */
	public static PreparedStatement prepareStatement(Connection con, String statement, Object ... fmt) {
		statement = fmt.length == 0 ? statement : String.format(statement, fmt);
		try { 
			return con.prepareStatement(statement, Statement.RETURN_GENERATED_KEYS);
		} catch (SQLException se) {
			throw new FRuntimeException("sql error: %s while prepareing statement: %s", se, se.getMessage(), statement);
		}
	}

	/**
	 * Maps each statement made by the instance prepareStatement to its final, already formatted
	 * SQL.
	 */
	HashMap<PreparedStatement, String> stored_prep_statements = new HashMap<PreparedStatement, String>();
	/**
	 * The formatted text is passed on with no arguments, so it is not formatted a second time and
	 * a literal % in a value survives.
	 */
	public PreparedStatement prepareStatement(String statement, Object ... fmt) {
		statement = fmt.length == 0 ? statement : String.format(statement, fmt);
		PreparedStatement ps = prepareStatement(getConnection(), statement) ;
		stored_prep_statements.put(ps, statement);
		return ps;
	}

	static int DEFAULT_MYSQL_PORT = 3306;
	static String DEFAULT_TYPE = "mysql";
	static String DEFAULT_PARAMS = "";
	
	String dbname = "";
	
	int port;
	String host;
	String database;
	String user;
	String pw;
	String dbtype;
	String params;
	
	/**
	 * Uses port 3306, type mysql, no extra parameters and no explicit url.
	 */
	public DbConnection(String host, String database, String user, String password) {
		this (host,DEFAULT_MYSQL_PORT,database,user,password);
	}
	
	public DbConnection(String host, int port, String database, String user, String password) {
		this(host, port, database, user, password, DEFAULT_TYPE, DEFAULT_PARAMS, null);
	}

	/**
	 * A non-null url replaces the URL built from the parts, but the parts are still kept for clone
	 * and resetDB.
	 */
	public DbConnection(String host, int port, String database, String user, String password, String dbtype, String params, String url) {
		this.host = host;
		this.port = port;
		this.database = database;
		this.user = user;
		this.pw = password;
		this.dbtype = dbtype;
		this.params = params;
		reinit(url);
	}


	void reinit(String url) {
		// params is appended directly after the password value, so it must begin with & to add
		// further URL parameters.
		constr = hostSetting(url != null ? url : String.format("jdbc:%s://%s:%d/%s?user=%s&password=%s%s",dbtype, host, port,database, user, pw, params));
		try {
			Class.forName("com.mysql.jdbc.Driver");
			new Driver() ;
		} catch( Exception e ) {
			throw new RuntimeException(e);
		}
		String[] sp = constr.split("/");
		dbname = sp[sp.length-1].split("\\?")[0]; 
		log.debug("url: %s dbname: %s\n", maskedConstr(), dbname);
	}

	// the settings DB_HOST and DB_PORT (environment) or db.host and db.port (system properties),
	// e.g. localhost, replace host and port of every host based url (jdbc:mysql://host:port/...)
	static String hostSetting(String url) {
		// A system property takes precedence over the environment variable of the same role.
		String h = System.getProperty("db.host", System.getenv("DB_HOST")), p = System.getProperty("db.port", System.getenv("DB_PORT"));
		// Group 1 is the scheme up to "://", group 2 is the host (a bracketed IPv6 address or text
		// up to / : ? ;), and group 3 is an optional ":port".
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("^(jdbc:[a-zA-Z0-9:]+://)(\\[[^\\]]*\\]|[^/:?;]*)(:\\d+)?").matcher(url);
		if ((h == null || h.isEmpty()) && (p == null || p.isEmpty()) || !m.find())
			return url;
		return m.group(1) + (h == null || h.isEmpty() ? m.group(2) : h) + (p == null || p.isEmpty() ? (m.group(3) == null ? "" : m.group(3)) : ":" + p) + url.substring(m.end());
	}

	// connection string with the password value hidden, for logging
	String maskedConstr() {
		// The value runs up to the next &, so "user=u&password=x&a=1" becomes
		// "user=u&password=***&a=1".
		return constr.replaceAll("password=[^&]*", "password=***");
	}
	
	/**
	 * Rebuilds the URL from the stored parts, ignoring any url given earlier, and zeroes the
	 * timestamp so the next getConnection connects to the new database.
	 */
	public DbConnection resetDB(String db) {
		database = db;
		reinit(null);
		setErrorState();
		return this;
	}

	/**
	 * Non-null only for H2 file connections. In that case getConnection returns the single
	 * connection opened in the constructor and skips the timeout handling.
	 */
	File h2file = null;
	 
	public DbConnection(File f) {
		this(f,false);
	}
	/**
	 * write chooses ACCESS_MODE_DATA rw or r. Both modes use FILE_LOCK=NO and an empty user and
	 * password.
	 */
	public DbConnection(File f, boolean write) {
		h2file = f;
		try {
			Class.forName("org.h2.Driver");
			if ( write ) { 
				sql = DriverManager.getConnection("jdbc:h2:" + h2file.getAbsolutePath() + ";ACCESS_MODE_DATA=rw;FILE_LOCK=NO", "", "");
			} else
				sql = DriverManager.getConnection("jdbc:h2:" + h2file.getAbsolutePath() + ";ACCESS_MODE_DATA=r;FILE_LOCK=NO", "", "");
		} catch (ClassNotFoundException nfe ) {
			throw new RuntimeException("h2 driver not found, jar there?");
		} catch( SQLException se) {
			throw new FRuntimeException("error; %s while initing h2 driver from file: %s", se, se.getMessage(), f.getName());
		}
	}
	
	/**
	 * Only the url is used; the separate parts keep their field defaults (null strings and port
	 * 0).
	 */
	public DbConnection(String url) {		
		reinit(url);		
	}

	/**
	 * Passes constr as the url, so the copy starts from the already host-adjusted string with no
	 * open connection of its own.
	 */
	@Override
	public DbConnection clone() {
		return new DbConnection(host, port, database, user, pw, dbtype, params, constr);
	}
	@Override
	public void setErrorState() {
		last_connection_retrieved = 0;
	}
	
	/**
	 * The probe statement is "show tables;". A failed probe only marks the error state and still
	 * returns the same connection, so the reopen happens on the following call.
	 */
	Connection check(Connection con) {
		if ( ! force_connection_check ) 
			return con;
		try {
			con.createStatement().execute("show tables;");
		} catch (SQLException se) {
			setErrorState();
		}
		return con;

	}

	@Override
	public Connection getConnection() {
		if (h2file != null)
			return sql;
		try {
			long current = new Date().getTime();
			if ( sql != null && current < last_connection_retrieved + MAX_SQL_TIMEOUT) {
				last_connection_retrieved = current;
				return check(sql);
			}
			if ( sql != null )
				try { sql.close(); } catch (Exception e) {}
			log.debug("will open: " + maskedConstr());
			sql = DriverManager.getConnection(constr);
			last_connection_retrieved = current;
			return check(sql);
		} catch( Exception e ) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * A command-line query tool. It needs either url, or both db and user; host defaults to
	 * localhost, port to 3306 and password to empty. It runs the query and calls
	 * SQLUtils.showResults once per row.
	 */
	public static void main(String[] args) throws SQLException {
		SimpleOptionParser cmd = new SimpleOptionParser( "url", "db", "host", "port", "user", "password", "query");
		cmd.setOptional("url", "db", "host", "port", "user", "password"); 
		cmd.setInt("port");
		cmd.setRequiredSubParamSets(ObjectGetter.toArray("url"),ObjectGetter.toArray("db","user"));
		
		if ( !OptionParser.parseParams(args, true, false, true, cmd))
			return ;
		DbConnection dcon = null;
		if ( cmd.isOptionSet("url")) {
			dcon = new DbConnection(cmd.getValue("url"));
		} else {

			dcon = new DbConnection(cmd.getOptionalValue("host", "localhost"),
					cmd.getOptionalInt("port", DEFAULT_MYSQL_PORT), 
					cmd.getValue("db"), cmd.getValue("user"), cmd.getOptionalValue("password", ""));
		}
		Connection con = dcon.getConnection(); 
		String q = cmd.getValue("query");
		ResultSet rs = con.createStatement().executeQuery(q);
		while( rs.next()) {
			System.out.println(SQLUtils.showResults(rs));
		}
	}
}
