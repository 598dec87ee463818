package lmu.utils;

/**
 * database connection options (host, port, db, user, password; names carry the prefix if one is
 * given). Host, port, user and password default to the environment variables DB_HOST (else
 * localhost), DB_PORT (else 3306), DB_USER and DB_PASSWORD.
 */
public class SQLConnectionOptionParser extends OptionParser<DbConnection> {

	static final int HOST = 0;
	static final int PORT = 1;
	static final int DB = 2;
	static final int USER = 3;
	static final int PASSWORD = 4;

	/**
	 * Values given on the command line, indexed by HOST to PASSWORD. Null means not given, and
	 * value() then falls back to the default.
	 */
	String[] values = new String[5];
	DbConnection con = null;

	public SQLConnectionOptionParser() {
		this("");
	}

	public SQLConnectionOptionParser(String prefix) {
		super(prefix);
		registerOption(HOST, "host", "database host", env("DB_HOST", "localhost"), 1);
		registerOption(PORT, "port", "database port", env("DB_PORT", "3306"), 1).setIntParam(1);
		registerOption(DB, "db", "database name", null, 1);
		registerOption(USER, "user", "database user", System.getenv("DB_USER"), 1);
		// the password from the environment is not shown in the help
		registerOption(PASSWORD, "password", "database password (default: DB_PASSWORD)", "", 1);
	}

	static String env(String key, String def) {
		String v = System.getenv(key);
		return v == null || v.isEmpty() ? def : v;
	}

	String value(int idx) {
		if (values[idx] != null)
			return values[idx];
		// The password is read from DB_PASSWORD only here. An unset or empty variable gives the
		// empty password.
		if (idx == PASSWORD)
			return env("DB_PASSWORD", "");
		return getOption(idx).default_value;
	}

	/** the connection (made once) that is checked and reopened when it was lost */
	public DbConnection getKeepAliveConnection() {
		if (con == null) {
			// db has no default, and user only gets one from DB_USER, so both must be set before a
			// connection is made.
			if (value(DB) == null || value(USER) == null)
				throw new FRuntimeException("no database connection configured: set -%sdb and -%suser", prefix, prefix);
			// parseInt throws NumberFormatException when the port value is not a number.
			con = new DbConnection(value(HOST), Integer.parseInt(value(PORT)), value(DB), value(USER), value(PASSWORD));
			con.setForceConnectionCheck(true);
		}
		return con;
	}

	@Override
	protected boolean parse(int option_index, String[] args, int i, StringBuffer error) {
		values[option_index] = args[i + 1];
		// A changed option drops the cached connection, so the next call builds one with the new
		// values.
		con = null;
		return true;
	}

	@Override
	public DbConnection getObject() {
		return getKeepAliveConnection();
	}

	@Override
	protected String getName() {
		return prefix.isEmpty() ? "database" : prefix + " database";
	}
}
