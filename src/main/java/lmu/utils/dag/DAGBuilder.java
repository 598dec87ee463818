/*
 * Builds a DAG of named nodes over one shared collection of objects, and records for each node
 * which of those objects belong to it. Nodes can be created one at a time, as a filtered
 * positive/negative pair, as one node per distinct value of an expression, or as cumulative
 * threshold bins. Each created node is registered in the name-keyed entries map. setSubCategory
 * then links two nodes that both already exist, and setData can later replace a node's objects.
 * getEntryMapper is meant to be called last, because it turns the assignments that exist at that
 * moment into a DAGEntryMapper.
 */
package lmu.utils.dag;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import lmu.utils.Expression;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.Pair;
import lmu.utils.ReflectedObject;
import lmu.utils.TestExpression;

public class DAGBuilder<A>
{
	Logger log = LogConfig.getLogger();
	DAG dag;
	/**
	 * The full object collection. Every filter and expression runs over it, and the per-object
	 * loops skip null elements.
	 */
	Vector<A> data;

	/**
	 * Pairs a created DAG node with the objects assigned to it. data may be null, which
	 * getEntryMapper treats as having no objects.
	 */
	class DAGEntryMapping<A>
	{
		DAGEntry entry;
		Vector<A> data;
		public DAGEntryMapping(DAGEntry e)
		{
			this.entry = e;
			this.data = new Vector<A>();
		}
		public DAGEntryMapping(DAGEntry e, Vector<A> data)
		{
			this.entry = e;
			this.data = data;
		}
	}
	
	/**
	 * Maps each node name to its mapping. addEntry, setData and setSubCategory look nodes up here,
	 * so names must be unique for them to find the right node.
	 */
	HashMap<String, DAGEntryMapping<A>> entries = new HashMap<String, DAGEntryMapping<A>>();
	
	public DAGBuilder(String name, String provider, Vector<A> data)
	{
		dag = new DAG(name, provider);
		this.data = data;
	}
	
	public DAG getDAG()
	{
		return dag;
	}
	
	public DAGEntryMapper getEntryMapper()
	{
		log.info("start building the entry mapper");

		// The mapper is built over the whole collection, then each node's objects are added one
		// mapping at a time. An object held by several nodes gets one mapping per node.
		DAGEntryMapper rv = new DAGEntryMapper(dag, "user", data, true);
		for (DAGEntryMapping dem : entries.values())
		{
			log.info("next mapping: " + dem.entry.getName() + " null?: " + (data == null) + " data: "
					+ (data == null ? 0 : data.size()));
			if (dem.data == null)
				continue;
			for (Object a : dem.data)
			{
				rv.addMapping(a, dem.entry);
			}
		}
		log.info("building entry mapper ready");
		
		return rv;
	}
	
	/**
	 * Both names must already be registered, otherwise a RuntimeException is thrown before any
	 * link is made.
	 */
	public void setSubCategory(String parent, String child)
	{
		// set some node as direct sub category of some other node
		DAGEntryMapping parent_dem = entries.get(parent);
		if (parent_dem == null)
			throw new RuntimeException("parent node:" + parent + " not yet specified!");
		DAGEntryMapping child_dem = entries.get(child);
		if (child_dem == null)
			throw new RuntimeException("child node:" + child + " not yet specified!");

		parent_dem.entry.addChild(child_dem.entry);
	}
	
	public DAGEntry addEntry(boolean is_root, String name)
	{
		return addEntry(is_root, name, null);
	}

	/**
	 * Groups objects by the value the expression yields. The first object giving a new value
	 * creates a node named prefix plus that value (a null prefix counts as empty), and later
	 * objects with an equal value join that node. For example, values "a", "b", "a" give two nodes
	 * holding two objects and one object. Objects whose result is null are left out. Returns a map
	 * from each value to its created entry.
	 */
	public HashMap addEntiesByCategories(boolean is_root, String expression, String name_prefix)
	{
		long long_sentence_threshold = System.currentTimeMillis();
		
		Expression te = new Expression(expression);

		HashMap map = new HashMap();
		HashMap rv_map = new HashMap();
		for (A o : data)
		{
			if (o == null)
				continue;
			Object rv = te.eval(o); // exec our expression
			if (rv == null)
				continue;
			DAGEntryMapping dem = (DAGEntryMapping) map.get(rv);
			if (dem == null)
			{
				String pref = name_prefix == null ? "" : name_prefix;
				DAGEntry entry = dag.addDAGEntry(is_root, pref + rv, null);
				rv_map.put(rv, entry);
				map.put(rv, dem = new DAGEntryMapping(entry));
				// Registered by name without the duplicate check of addEntry, so an existing node
				// with the same name is replaced in the lookup.
				entries.put(entry.getName(), dem);
			}
			dem.data.add(o);
		}
		System.out.println("result of category filter: " + expression);
		for (Map.Entry e : (Set<Map.Entry>) map.entrySet())
		{
			System.out.printf("%s got %d entries\n", "" + e.getKey(), ((DAGEntryMapping) e.getValue()).data.size());
		}
		return rv_map;
	}
	
	/**
	 * Bins are cumulative. With above set, an object goes into every node whose threshold is at
	 * most its value; otherwise it goes into every node whose threshold is at least its value. For
	 * thresholds {1,5,10} and value 6, above fills ">=1" and ">=5", while below fills only "<=10".
	 * Each name is the prefix, the comparison and the threshold formatted with fmt. Nodes are
	 * roots only when no parent is given.
	 */
	public Vector<DAGEntry> addCategoriesByTresholds(String parent_node, String expr, String fmt, double[] tresholds, String prefix, boolean above)
	{
		Vector<DAGEntryMapping> nodes = new Vector<DAGEntryMapping>();
		for (int i = 0; i < tresholds.length; i++)
		{
			String name = prefix + (above ? ">=" : "<=") + String.format(fmt, tresholds[i]);
			DAGEntry entry = dag.addDAGEntry(parent_node == null, name, null);

			DAGEntryMapping dem = new DAGEntryMapping(entry);

			nodes.add(dem);
			entries.put(name, dem);
			// The child was registered just above, so only the parent must already exist.
			if (parent_node != null)
				setSubCategory(parent_node, name);
		}

		Expression te = new Expression(expr);

		for (A o : data)
		{
			if (o == null)
				continue;
			Object rv = te.eval(o); // exec our expression
			if (rv == null)
				continue;
			// The expression result must be a Number; a non-null result of another type fails on
			// this cast.
			double v = ((Number) rv).doubleValue();
			if (above)
			{
				for (int i = tresholds.length - 1; i >= 0; i--)
				{
					if (v < tresholds[i])
						continue;

					nodes.get(i).data.add(o);
				}
			}
			else
			{
				for (int i = 0; i < tresholds.length; i++)
				{
					if (v > tresholds[i])
						continue;

					nodes.get(i).data.add(o);
				}
			}
		}

		Vector<DAGEntry> rv = new Vector<DAGEntry>();
		
		log.info("expr " + expr + " added nodes: ");
		for (DAGEntryMapping dem : nodes)
		{
			rv.add(dem.entry);
			log.info("%s -> %d entries", dem.entry.getName(), dem.data.size());
		}
		return rv;	
	}	
	
	/**
	 * Puts every non-null object into exactly one of two new nodes according to the filter. With
	 * direct_expr set, the string is resolved by ReflectedObject and must yield a non-null Boolean
	 * for each object; otherwise it is evaluated as an Expression. Both names go through addEntry,
	 * so each must be unused.
	 */
	public Pair<DAGEntry, DAGEntry> addEntryPairByFilter(boolean is_root, String pos_name, String neg_name, String filter_expr,
			boolean direct_expr)
	{
		System.out.println("add entry pair by filter expr: " + filter_expr + " direct: " + direct_expr);

		Vector<A> pos = new Vector<A>();
		Vector<A> neg = new Vector<A>();

		long t1 = System.currentTimeMillis();
		if (direct_expr == false)
		{
			log.info("no direct expr: " + filter_expr);			
			Expression te = new Expression(filter_expr);
			for (A o : data)
			{
				if (o == null)
					continue;
				if (te.filter(o, true))
				{
					pos.add(o);
				}
				else
				{
					neg.add(o);
				}
			}
			log.info("no direct expr ready: " + filter_expr);
		}
		else
		{
			ReflectedObject ro = new ReflectedObject(filter_expr);
			for (A o : data)
			{
				if (o == null)
					continue;
				boolean b = (Boolean) ro.get(o);
				if (b)
				{
					pos.add(o);
				}
				else
				{
					neg.add(o);
				}
			}
		}
		long t2 = System.currentTimeMillis();
		log.debug("filter: %s took: %2.3f pos: %d neg: %d\n", filter_expr, (t2 - t1) / 1000.0, pos.size(), neg.size());
		System.out.printf("filter: %s took: %2.3f pos: %d neg: %d\n", filter_expr, (t2 - t1) / 1000.0, pos.size(), neg.size());

		DAGEntry posE = addEntry(is_root, pos_name, pos);
		DAGEntry negE = addEntry(is_root, neg_name, neg);
		
		return new Pair(posE, negE);
	}
	
	public DAGEntry addEntryByFilter(boolean is_root, String name, String filter_expr)
	{		
		return addEntry(is_root, name, TestExpression.filter(filter_expr, data, true));
	}	
	
	/**
	 * Rejects a name that is already registered. The data vector is stored as given and may be
	 * null.
	 */
	public DAGEntry addEntry(boolean is_root, String name, Vector<A> data)
	{
		DAGEntryMapping dem = entries.get(name);
		if (dem != null)
			throw new RuntimeException("node is already specified!");

		DAGEntry entry = dag.addDAGEntry(is_root, name, null);

		log.info("set " + (data == null ? "null" : data.size()) + " data to " + name);

		dem = new DAGEntryMapping(entry, data);

		entries.put(name, dem);
		
		return entry;
	}
	
	public void setData(DAGEntry entry, Vector<A> data)
	{
		setData(entry.getName(), data);
	}
	
	public void setDataAsFilter(String name, String filter_expr)
	{
		setData(name, TestExpression.filter(filter_expr, data, true));
	}
	
	/**
	 * Replaces the node's objects rather than adding to them, and the node must already exist.
	 */
	public void setData(String name, Vector<A> data)
	{
		DAGEntryMapping dem = entries.get(name);
		if (dem == null)
			throw new RuntimeException("node not yet specified!");
		log.debug("set " + (data == null ? "null" : data.size()) + " data to " + name);
		dem.data = data;
	}
}
