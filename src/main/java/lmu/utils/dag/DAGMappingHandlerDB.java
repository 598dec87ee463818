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
 * keeps the entity mappings of stored DAGs under one table prefix: a registry table maps the
 * prefix of a DAG and the mapping source name to the table prefix of its mapping table.
 */
public class DAGMappingHandlerDB {
	/**
	 * Each registry row links a DAG prefix and mapping source to a mapping prefix. mappingprefix
	 * stays null between the insert and the update that fills it in, because it is built from the
	 * generated dbid.
	 */
	static DbDefinition registry_def = new DbDefinition("dagmappings", new String[] {
			"dbid int auto_increment primary key",
			"dagprefix varchar(255)",
			"mapping_src varchar(255)",
			"mappingprefix varchar(255)",
			"KEYDEFS", "dagprefix" });

	DbConnection con;
	String prefix;
	String registry_tbl;
	File nfs_dir;
	PreparedStatement getter, inserter, prefix_setter;

	public DAGMappingHandlerDB(DbConnection con, String prefix, File nfs_dir) {
		this.con = con;
		this.prefix = prefix;
		this.nfs_dir = nfs_dir;
		// The registry table name comes from the connection under this handler's prefix. The
		// statements below are prepared against it, so it must exist first.
		registry_tbl = con.create(registry_def, prefix);
		// Only the first matching row is read.
		getter = con.prepareStatement("select mappingprefix from " + registry_tbl + " where dagprefix=? and mapping_src=?;");
		inserter = con.prepareStatement("insert into " + registry_tbl + " (dagprefix, mapping_src) values (?, ?);");
		prefix_setter = con.prepareStatement("update " + registry_tbl + " set mappingprefix=? where dbid=?;");
	}

	/** directory visible to the database server (for load data infile), kept with the handler */
	public void setNFSDir(File dir) {
		nfs_dir = dir;
	}

	public DBBasedDAGEntryMapper getMapping(DAG dag, String mapping_src) {
		return getMapping(dag, mapping_src, false);
	}

	/** the mapping of the stored dag named mapping_src; null if there is none and create_if_not_there is not set */
	public DBBasedDAGEntryMapper getMapping(DAG dag, String mapping_src, boolean create_if_not_there) {
		if (dag == null)
			return null;
		String p = null;
		try {
			PreparedStatement ps = con.getStatement(getter);
			ps.setString(1, dag.getPrefix());
			ps.setString(2, mapping_src);
			ResultSet rs = ps.executeQuery();
			if (rs.next())
				p = rs.getString(1);
			rs.close();
			// A row whose mappingprefix is still null counts as missing, and another row is
			// inserted.
			if (p == null) {
				if (!create_if_not_there)
					return null;
				ps = con.getStatement(inserter);
				ps.setString(1, dag.getPrefix());
				ps.setString(2, mapping_src);
				ps.execute();
				// The generated dbid keeps mapping prefixes apart within one registry. For
				// example, prefix "x" and id 7 give "x_map7_".
				int id = SQLUtils.getGeneratedId(ps);
				p = prefix + "_map" + id + "_";
				// This is a second statement because the prefix depends on the id that the insert
				// generated.
				ps = con.getStatement(prefix_setter);
				ps.setString(1, p);
				ps.setInt(2, id);
				ps.execute();
			}
		} catch (SQLException se) {
			throw new FRuntimeException("sql error: %s while getting mapping %s of dag %s in %s", se, se.getMessage(), mapping_src, dag, registry_tbl);
		}
		// The mapper gets p whether the prefix was found or just created.
		return new DBBasedDAGEntryMapper(con, p, dag, mapping_src, null);
	}

	/** removes all mappings of this handler */
	public void clear() {
		// Rows with a null mappingprefix have no mapping tables and are skipped. All prefixes are
		// collected before any mapping is deleted.
		Vector<String> prefixes = SQLUtils.map(con.query("select mappingprefix from " + registry_tbl + " where mappingprefix is not null;"), rs -> rs.getString(1));
		for (String p : prefixes)
			DBBasedDAGEntryMapper.delete(con, p);
		// Registry rows go only after their mappings, so if a delete fails, the prefixes left are
		// still listed.
		con.exec("delete from " + registry_tbl + ";");
	}

	/** removes all mappings and the registry table */
	public void drop() {
		// clear() needs the registry table to find the prefixes, so it must run before the drop.
		clear();
		con.exec("drop table if exists " + registry_tbl + ";");
	}
}
