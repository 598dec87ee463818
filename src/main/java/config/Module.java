package config;

/** the modules (element names) of the datasource config */
public enum Module
{
	/** path of the organisms xml */
	ORGXML,
	/** a named database connection (name, host, port, database, user, password) */
	DB,
	/** a directory shared with the database server and the cluster nodes */
	NFSDIR,
	/** a named file (name, path) */
	FILE,
	/** the mapping context: db (a connection name), prefix of its tables */
	CONTEXT;

	/** the module of an element name (any case), null if there is none */
	public static Module get(String name)
	{
		// A null name matches nothing and returns null.
		for (Module m : values())
			if (m.name().equalsIgnoreCase(name))
				return m;
		return null;
	}
}
