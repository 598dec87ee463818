package lmu.utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Vector;

/**
 * Definition of a table: its name (without prefix) and its column definitions, e.g.
 * {"id int", "name text", "PRIMARY_KEYDEFS", "id", "KEYDEFS", "name"}: the column names after
 * PRIMARY_KEYDEFS form the primary key, each column name after KEYDEFS gets an index of its own.
 */
public class DbDefinition {
	String name;
	boolean if_not_exists = true;
	Vector<String> columns = new Vector<>(), primary_keys = new Vector<>(), keys = new Vector<>();

	/**
	 * Entries before any marker are columns; a marker sends all following entries to its own list,
	 * and nothing switches back to columns.
	 */
	public DbDefinition(String name, String[] defs) {
		this.name = name;
		Vector<String> target = columns;
		for (String d : defs) {
			if (d.equals("PRIMARY_KEYDEFS"))
				target = primary_keys;
			else if (d.equals("KEYDEFS"))
				target = keys;
			else
				target.add(d);
		}
	}

	/** if_not_exists: keep a table that is there already (create table if not exists) */
	public DbDefinition(String name, boolean if_not_exists, String[] defs) {
		this(name, defs);
		this.if_not_exists = if_not_exists;
	}

	public String getTableName() {
		return name;
	}

	/** creates the table prefix+name and returns that name */
	public String create(String prefix, Statement st) throws SQLException {
		String tbl = (prefix == null ? "" : prefix) + name;
		// E.g. prefix "p_", name "t" and the class example give: create table if not exists p_t
		// (id int, name text, primary key (id), key (name));
		StringBuilder sb = new StringBuilder("create table " + (if_not_exists ? "if not exists " : "") + tbl + " (");
		sb.append(String.join(", ", columns));
		if (primary_keys.size() > 0)
			sb.append(", primary key (" + String.join(", ", primary_keys) + ")");
		for (String k : keys)
			sb.append(", key (" + k + ")");
		st.execute(sb.append(");").toString());
		return tbl;
	}

	/** insert statement for the given columns of table prefix+name, values bound in that order */
	public EPreparedStatement prepareInsert(String prefix, Connection con, String... cols) {
		// Column names go into the text unquoted, with one placeholder per column, e.g. cols a, b
		// give "insert into p_t (a, b) values (?, ?);".
		String q = "insert into " + (prefix == null ? "" : prefix) + name + " (" + String.join(", ", cols) + ") values ("
				+ String.join(", ", Collections.nCopies(cols.length, "?")) + ");";
		try {
			return new EPreparedStatement(con.prepareStatement(q));
		} catch (SQLException se) {
			// Wrapped unchecked, with the query text, so callers need no try block.
			throw new RuntimeException("sql error: " + se.getMessage() + " preparing: " + q, se);
		}
	}
}
