package mapping.contextmanager;

import config.ConfigManager;

import genome.Organism;
import genome.config.GenomicConfigManager;

import java.io.File;
import java.util.HashMap;

import lmu.utils.DbConnection;
import lmu.utils.FRuntimeException;
import lmu.utils.dag.DAG;
import lmu.utils.dag.DAGHandlerDB;
import lmu.utils.dag.DAGMappingHandlerDB;

import mapping.OrganismMapping;

/**
 * the organism mappings, and the dags and entity to dag mappings kept in the context database
 * (tables named with prefix)
 */
public class ContextManager
{
	String db;
	String prefix;
	File tmpdir;
	DbConnection con = null;
	DAGHandlerDB dags = null;
	HashMap<Integer, OrganismMapping> tax2mapping = new HashMap<Integer, OrganismMapping>();
	HashMap<Integer, ManagedMappingTarget> tax2genes = new HashMap<Integer, ManagedMappingTarget>();

	/** db: name of the connection (see ConfigManager.getConnection), null if there is none */
	public ContextManager(String db, String prefix, File tmpdir)
	{
		this.db = db;
		this.prefix = prefix;
		this.tmpdir = tmpdir;
	}

	public synchronized OrganismMapping getOrganismMapping(int taxid)
	{
		OrganismMapping om = tax2mapping.get(taxid);
		// Built on first request and kept; synchronized, so concurrent callers of one taxid share
		// one mapping.
		if (om == null)
			tax2mapping.put(taxid, om = new OrganismMapping(GenomicConfigManager.getGenomicOrganism(taxid, true)));
		return om;
	}

	/**
	 * The connection is opened lazily, so a manager without db works until the first
	 * database-backed call, which then throws.
	 */
	synchronized DbConnection getConnection()
	{
		if (con == null) {
			if (db == null)
				throw new FRuntimeException("no context database configured (db attribute of the context element in the datasource config)");
			con = ConfigManager.getConnection(db);
		}
		return con;
	}

	/** a stored dag, null if there is none */
	public synchronized DAG getDAG(String name, String provider, boolean loadfully)
	{
		// Tables are named by prefix: e.g. prefix ctx gives ctx_dags_.
		if (dags == null)
			dags = new DAGHandlerDB(getConnection(), prefix + "_dags_", tmpdir);
		return dags.getDAG(name, provider, loadfully);
	}

	/** the gene mapping target of the organism */
	public synchronized ManagedMappingTarget getGeneMappingTarget(Organism org)
	{
		ManagedMappingTarget t = tax2genes.get(org.getTaxId());
		if (t == null)
			tax2genes.put(org.getTaxId(), t = new ManagedMappingTarget(new DAGMappingHandlerDB(getConnection(), prefix + "_tax_" + org.getTaxId() + "_genes_", tmpdir)));
		return t;
	}
}
