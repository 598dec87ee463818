/*
 * Evaluates set expressions over entities linked to entries of several DAGs and returns the
 * matching entities. Names, terms or variable tokens are first turned into DAGEntry objects, and
 * each one is numbered by its position. queryIntVector then replaces every number in the
 * expression with a ${n} reference, bound to the index vector that the entry's own mapper returns.
 * One Expression, built from the entity index array, evaluates the result, and the indices are
 * mapped back through the entities array. Mappers must be added before the first query, because
 * the entity array is taken lazily from one of them on first use.
 */
package lmu.utils.dag;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lmu.utils.Expression;
import lmu.utils.FRuntimeException;
import lmu.utils.ObjectGetter;
import lmu.utils.ReflectedObject;
import lmu.utils.SetInfo;

/** Set queries over entities mapped to multiple dags.
 * Supported operators: ^ + - and ().
 * Numbers in a query refer to the index of the given dag entry (or explicit variable).
 */
public class MultiDAGQuery {

		/**
		 * Holds indices 0..n-1 of entities; a non-null value also marks that getEntities has
		 * already initialised the query.
		 */
		int[] all_entity_idx=null;
		Object[] entities=null;
		/**
		 * Keeps one mapper per DAG, keyed by dem.dag, so adding a second mapper for the same DAG
		 * replaces the first.
		 */
		HashMap<DAG,DAGEntryMapper> dag2mapper;
		/**
		 * Shared by all queries; each query resets its expression and variable assignments before
		 * evaluating.
		 */
		Expression expression;


		public MultiDAGQuery() {
			dag2mapper=new HashMap();
			expression=null;
		}

		public void addMapper(DAGEntryMapper dem) {

			System.out.printf("dag_query add dag mapping: "+dem+"to "+dem.dag+"\n");
			dag2mapper.put(dem.dag,dem);
		}


		/**
		 * Any run of digits in an expression is read as a reference number, so "(0 ^ 1) - 2"
		 * refers to entries 0, 1 and 2.
		 */
		static Pattern numPat=Pattern.compile("\\d+");
		/**
		 * Chains ^ over 0..numterms-1, so 3 terms give "0 ^ 1 ^ 2"; zero terms throw because there
		 * is nothing to intersect.
		 */
		static
		String getIntersectionExpr(int numterms) {
			if(numterms==0) {throw new RuntimeException("intersection of zero entries? what???");}
			StringBuffer is=new StringBuffer();
			is.append("0");
			for(int i=1;i<numterms;i++) { is.append(" ^ "+i); }

			return is.toString();
		}

		public
		Set intersection(boolean byterm,String...entries) {
			return query(getIntersectionExpr(entries.length),byterm,entries);
		}


		/**
		 * Replaces each match of Expression.variable_pattern with its running count and collects
		 * group 1 as the entry name, so the first token becomes 0 and the second 1; a token that
		 * occurs twice gets two numbers.
		 */
		public Set query(String expr,boolean byterm) {
			StringBuffer sb=new StringBuffer();
			Vector<String> variables=new Vector();
			int start=0;
			Matcher m=Expression.variable_pattern.matcher(expr);
			while(m.find(start)) {
				sb.append(expr.substring(start,m.start()));
				sb.append(variables.size());
				variables.add(m.group(1));
				start=m.end();
			}
			sb.append(expr.substring(start));

			return query(sb.toString(),byterm,variables.toArray(new String[0]));
		}
		/**
		 * Each name or term is looked up in every registered DAG and must be found in exactly one
		 * of them. A hit in two DAGs throws, and a miss prints every DAG's entry names before
		 * throwing.
		 */
		public Set query(String expr,boolean byterm,String...entries) {
			DAGEntry[] dagentries=new DAGEntry[entries.length];
			for(int i=0;i<entries.length;i++) {
				DAGEntry de=null;
				for(DAG d:dag2mapper.keySet()) {
					DAGEntry fde=byterm?d.getByTerm(entries[i]):d.getByName(entries[i]);
					if(fde==null) { continue; }
					if(fde!=null&&de!=null) {
						throw new RuntimeException((byterm?"term":"name")+" "+entries[i]+" is not uniq! found in "+de.dag+" and "+fde.dag);
					}
					de=fde;
				}
				if(de==null) {
					for(DAG d:dag2mapper.keySet()) {
						System.out.println("dag names: "+ObjectGetter.toVector(d.getEntryNameIterator()));
					}
					throw new RuntimeException("could not find "+(byterm?"term":"name")+" in any of the dags: "+dag2mapper.keySet());
				}
				dagentries[i]=de;
			}
			return query(expr,dagentries);
		}



		public Set intersection(DAGEntry...entries) {
			return query(getIntersectionExpr(entries.length),entries);
		}

		public Set query(String expr,DAGEntry...entries) {
			Vector<DAGEntry> v=new Vector();
			for(DAGEntry de:entries) {v.add(de);}
			return query(expr,v);
		}

		/**
		 * Checks DAG entries first and asks the entry's own DAG mapper for its index vector with
		 * the second argument false, which a SparseDAGEntryMapper answers by throwing. Explicit
		 * variables are checked next, and an unknown number throws listing both key sets.
		 */
		Vector<Integer> getVariable(HashMap<Integer,DAGEntry> entries,HashMap<Integer,Vector<Integer>> variables,int varidx) {
			DAGEntry de=null;
			Vector<Integer> rv=null;
			if(entries!=null&&null!=(de=entries.get(varidx))) {
				DAGEntryMapper dem=dag2mapper.get(de.dag);
				return dem.getEntryIndecesVector(de,false);
			}
			else if(variables!=null && null!=(rv=variables.get(varidx))) {
				return rv;
			}
			else {throw new FRuntimeException("cannot find variable reference: %d (dag entries: %s, explicite variables: %s)",new Object[]{varidx,entries==null?"<none>":entries.keySet(),variables==null?"<none>":variables.keySet()});}
		}
		public Set query(String expr,HashMap<Integer,DAGEntry> entries,HashMap<Integer,Vector<Integer>> variables) {
			HashSet rv=new HashSet();
			for(int i:queryIntVector(expr,entries,variables)) {rv.add(entities[i]);}
			return rv;
		}
		/**
		 * getEntities runs first so that the expression exists before setExpression. Each number n
		 * is rewritten as ${n}, and each distinct number is resolved only once, so "0 ^ 0" looks
		 * up entry 0 a single time.
		 */
		public Vector<Integer> queryIntVector(String expr,HashMap<Integer,DAGEntry> entries,HashMap<Integer,Vector<Integer>> variables) {
			getEntities();//just init
			Matcher ma=numPat.matcher(expr);
			StringBuffer exp=new StringBuffer();
			int start=0;
			HashMap<Integer,Vector<Integer>> resolved=new HashMap();
			while(ma.find(start)) {
				String val=ma.group();
				int ref_idx=Integer.parseInt(val);
				if(resolved.get(ref_idx)==null) {
					resolved.put(ref_idx,getVariable(entries,variables,ref_idx));
				}
				exp.append(expr.substring(start,ma.start()));
				exp.append("${"+ref_idx+"}");
				start=ma.end();
			}
			exp.append(expr.substring(start));
			// Declares one variable per resolved number so that assign below has a slot for its
			// index vector.
			HashMap<String,ReflectedObject> m=new HashMap();
			for(int idx:resolved.keySet()) {
				m.put(""+idx,new ReflectedObject(true));
			}
			expression.setExpression(exp.toString(),m );
			for(Map.Entry<Integer,Vector<Integer>> e:resolved.entrySet()) { expression.assign(""+e.getKey()+"",e.getValue()); }
			return (Vector<Integer>)expression.eval();


		}
		public Vector<Integer> queryIntVector(String expr,Vector<DAGEntry> entries) {
			HashMap<Integer,DAGEntry> dmap=new HashMap();
			// Keys each entry by its position, so reference i in the expression means
			// entries.get(i).
			ObjectGetter.apply(SetInfo.getFullIntVector(entries.size()-1),idx->dmap.put(idx,entries.get(idx)));
			return queryIntVector(expr,dmap,null);
		}
		public Set query(String expr,Vector<DAGEntry> entries) {
			HashSet rv=new HashSet();
			for(int i:queryIntVector(expr,entries)) {rv.add(entities[i]);}
			return rv;
		}
		public void setEntities(Object[] entities) {
			this.entities=entities;
			this.all_entity_idx=new int[entities.length];
			int i=0;
			while(i<all_entity_idx.length) {
				all_entity_idx[i]=i++;
			}
			this.expression=SetInfo.getSortedIntSetExpression(all_entity_idx);
		}
		/**
		 * Leaves expression in place; after clear, the next getEntities rebuilds it from whichever
		 * mapper is added next.
		 */
		public void clear() {
			this.entities=null;
			this.all_entity_idx=null;
			this.dag2mapper.clear();
		}
		/**
		 * Takes the entity array lazily from whichever mapper the HashMap yields first. Index
		 * vectors from every mapper are used to index this one array, so all mappers must share
		 * the same entity order. Returns null while no mapper is registered.
		 */
		Object[] getEntities() {
			if(all_entity_idx!=null) {return entities;}
			if(dag2mapper.size()==0) {return null;}
			DAGEntryMapper dem=dag2mapper.values().iterator().next();
			setEntities(dem.getEntryArray());
			System.out.println("getEntities invoked and inited");
			return entities;
		}
}
