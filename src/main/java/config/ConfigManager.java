package config;

import genome.Organism;
import genome.config.GenomicConfigManager;

import java.io.File;

import lmu.utils.DbConnection;
import lmu.utils.XMLUtils;

import mapping.OrganismMapping;
import mapping.contextmanager.ContextManager;

import org.jdom.Element;

/**
 * access to the resources named in the datasource config (see GenomicConfigManager): organisms,
 * database connections, the nfs dir, named files and the mapping context
 */
public class ConfigManager
{
	/**
	 * Both are built once on first use and never reloaded; access goes through synchronized
	 * getters.
	 */
	static Element root = null;
	static ContextManager context = null;

	/** the resolved datasource config, an empty one if there is none */
	static synchronized Element getConfig()
	{
		if (root == null) {
			File f = GenomicConfigManager.getDataSourceConfig();
			// Without a config file an empty root is used, so every lookup falls back to its
			// default.
			root = f == null ? new Element("config") : XMLUtils.getResolvedRootElement(f);
		}
		return root;
	}

	/** the first element of the module with the given name attribute (any if name is null), null if none */
	static Element getElement(Module m, String name)
	{
		for (Element e : XMLUtils.getChildren(getConfig()))
			if (Module.get(e.getName()) == m && (name == null || name.equals(e.getAttributeValue("name"))))
				return e;
		return null;
	}

	static String attrib(Element e, String name, String def)
	{
		String v = e == null ? null : e.getAttributeValue(name);
		return v != null ? v : def;
	}

	static String env(String key, String def)
	{
		String v = System.getenv(key);
		// An empty variable counts as unset.
		return v == null || v.isEmpty() ? def : v;
	}

	public static Organism getGenomicOrganism(String id)
	{
		return GenomicConfigManager.getGenomicOrganism(id);
	}

	public static Organism getGenomicOrganism(String id, boolean error_if_missing)
	{
		return GenomicConfigManager.getGenomicOrganism(id, error_if_missing);
	}

	public static Organism getGenomicOrganism(int id)
	{
		return GenomicConfigManager.getGenomicOrganism(id);
	}

	public static OrganismMapping getOrganismMapping(String org)
	{
		return getOrganismMapping(getGenomicOrganism(org, true));
	}

	public static OrganismMapping getOrganismMapping(Organism org)
	{
		return getContextManager().getOrganismMapping(org.getTaxId());
	}

	/** the mapping context; its database is the connection named by the db attribute of the context element */
	public static synchronized ContextManager getContextManager()
	{
		if (context == null) {
			Element e = getElement(Module.CONTEXT, null);
			// Without a context element, db is null and the prefix is "context".
			context = new ContextManager(attrib(e, "db", null), attrib(e, "prefix", "context"), getNFSDir());
		}
		return context;
	}

	/**
	 * the connection of the db element with this name; without one, name is the database. Host,
	 * port, user and password default to DB_HOST (else localhost), DB_PORT (else 3306), DB_USER
	 * (else the login name) and DB_PASSWORD.
	 */
	public static DbConnection getConnection(String name)
	{
		Element e = getElement(Module.DB, name);
		// Each value comes from the element attribute, else the environment, else the default. A
		// non-numeric port throws NumberFormatException.
		return new DbConnection(attrib(e, "host", env("DB_HOST", "localhost")), Integer.parseInt(attrib(e, "port", env("DB_PORT", "3306"))),
				attrib(e, "database", name), attrib(e, "user", env("DB_USER", System.getProperty("user.name"))), attrib(e, "password", env("DB_PASSWORD", "")));
	}

	/** the nfsdir of the config, else the temporary directory */
	public static File getNFSDir()
	{
		Element e = getElement(Module.NFSDIR, null);
		return e == null ? new File(System.getProperty("java.io.tmpdir")) : XMLUtils.readPath(e);
	}

	/** the path of the file element with this name, null if there is none */
	public static File getNamedFile(String name)
	{
		Element e = getElement(Module.FILE, name);
		return e == null ? null : XMLUtils.readPath(e);
	}
}
