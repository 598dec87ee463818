package mapping.contextmanager;

import lmu.utils.dag.DAG;
import lmu.utils.dag.DAGMappingHandlerDB;
import lmu.utils.dag.DBBasedDAGEntryMapper;

/** the entities of a mapping (by their idx) whose mappings to dags are kept in the context database */
public class ManagedMappingTarget
{
	DAGMappingHandlerDB handler;

	public ManagedMappingTarget(DAGMappingHandlerDB handler)
	{
		this.handler = handler;
	}

	/** the stored mapping of the entities to dag, from the source src; null if there is none */
	public DBBasedDAGEntryMapper getMapping(DAG dag, String src)
	{
		// Every call goes to the handler; nothing is cached here.
		return handler.getMapping(dag, src);
	}
}
