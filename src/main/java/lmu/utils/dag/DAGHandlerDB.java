package lmu.utils.dag;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import lmu.utils.DbConnection;
import lmu.utils.DbDefinition;
import lmu.utils.FRuntimeException;
import lmu.utils.SQLUtils;

/**
 * keeps the DAGs stored in a database under one table prefix: a registry table maps name and
 * provider of each DAG to the table prefix of its node table.
 */
public class DAGHandlerDB {
	static DbDefinition registry_def = new DbDefinition("dags", new String[] {
			"dbid int auto_increment primary key",
			"name varchar(255)",
			"provider varchar(255)",
			"dagprefix varchar(255)",
			"KEYDEFS", "name" });

	DbConnection con;
	String prefix;
	String registry_tbl;
	File nfs_dir;
	PreparedStatement getter, inserter, prefix_setter, deleter;

	public DAGHandlerDB(DbConnection con, String prefix, File nfs_dir) {
		this.con = con;
		this.prefix = prefix;
		this.nfs_dir = nfs_dir;
		registry_tbl = con.create(registry_def, prefix);
		getter = con.prepareStatement("select dagprefix from " + registry_tbl + " where name=? and provider=?;");
		inserter = con.prepareStatement("insert into " + registry_tbl + " (name, provider) values (?, ?);");
		prefix_setter = con.prepareStatement("update " + registry_tbl + " set dagprefix=? where dbid=?;");
		deleter = con.prepareStatement("delete from " + registry_tbl + " where dagprefix=?;");
	}

	/** directory visible to the database server (for load data infile), kept with the handler */
	public void setNFSDir(File dir) {
		nfs_dir = dir;
	}

	/** the table prefix of the stored DAG, or null; a registered DAG whose table is gone is unregistered */
	String getDAGPrefix(String name, String provider) {
		String p = null;
		try {
			PreparedStatement ps = con.getStatement(getter);
			ps.setString(1, name);
			ps.setString(2, provider);
			ResultSet rs = ps.executeQuery();
			if (rs.next())
				p = rs.getString(1);
			rs.close();
			// A row whose node table is gone is removed, so the DAG counts as absent and createDAG
			// registers it anew.
			if (p != null && !DAG.dagTableExists(con.getConnection(), p)) {
				unregister(p);
				p = null;
			}
		} catch (SQLException se) {
			throw new FRuntimeException("sql error: %s while looking up dag %s:%s in %s", se, se.getMessage(), provider, name, registry_tbl);
		}
		return p;
	}

	void unregister(String dagprefix) throws SQLException {
		PreparedStatement ps = con.getStatement(deleter);
		ps.setString(1, dagprefix);
		ps.execute();
	}

	public boolean doesDAGExists(String name, String provider) {
		return getDAGPrefix(name, provider) != null;
	}

	/** loadfully false: the DAG works on its table (db lookup mode); null if there is no such DAG */
	public DAG getDAG(String name, String provider, boolean loadfully) {
		return getDAG(name, provider, loadfully, false);
	}

	public DAG getDAG(String name, String provider, boolean loadfully, boolean create_if_not_there) {
		String p = getDAGPrefix(name, provider);
		// An existing DAG is opened without name and provider, while a new one gets them.
		if (p != null)
			return new DAG(con, p, loadfully);
		return create_if_not_there ? createDAG(name, provider, loadfully) : null;
	}

	/** returns the stored DAG, or stores a new empty one under a fresh prefix */
	public DAG createDAG(String name, String provider, boolean loadfully) {
		// An existing DAG is returned rather than registered twice.
		String p = getDAGPrefix(name, provider);
		if (p != null)
			return new DAG(con, p, loadfully);
		try {
			PreparedStatement ps = con.getStatement(inserter);
			ps.setString(1, name);
			ps.setString(2, provider);
			ps.execute();
			// The prefix is built from the generated id, so the row is inserted first and updated
			// afterwards; prefix x and id 7 give x_dag7_.
			int id = SQLUtils.getGeneratedId(ps);
			p = prefix + "_dag" + id + "_";
			ps = con.getStatement(prefix_setter);
			ps.setString(1, p);
			ps.setInt(2, id);
			ps.execute();
		} catch (SQLException se) {
			throw new FRuntimeException("sql error: %s while registering dag %s:%s in %s", se, se.getMessage(), provider, name, registry_tbl);
		}
		return new DAG(con, p, loadfully, name, provider);
	}

	Vector<String> getDAGPrefixes() {
		// Rows still without a prefix are left out.
		return SQLUtils.map(con.query("select dagprefix from " + registry_tbl + " where dagprefix is not null;"), rs -> rs.getString(1));
	}

	/** removes all DAGs of this handler */
	public void clear() {
		// The node tables of each DAG are dropped first, while their prefixes are still listed.
		for (String p : getDAGPrefixes())
			DAG.delete(con, p);
		con.exec("delete from " + registry_tbl + ";");
	}

	/** removes all DAGs and the registry table */
	public void drop() {
		// Rows are cleared first, since the DAG tables are found through them.
		clear();
		con.exec("drop table if exists " + registry_tbl + ";");
	}
}
