/*
 * Filters keys of a main table by properties of the rows of a second, linked table that refer to
 * them. A linker function maps each linked row to the set of keys it belongs to. setFilteredTable
 * groups the rows by key, and filter evaluates a TestExpression against each key's row vector. The
 * variables in that expression come from field2getter, whose getters turn the vector into a count
 * or into the min, max or mean of a numerical column. The constructor registers one FilterItem per
 * such variable plus a combined free-expression item, and each of them calls back into filter.
 * setFilteredTable has to run before filtering, because while the map is empty every key is
 * rejected.
 */
package lmu.utils.filter;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Vector;

import lmu.utils.DataTable;
import lmu.utils.FRuntimeException;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.ReflectedObject;
import lmu.utils.SimpleTypeConverter;
import lmu.utils.TestExpression;

import org.apache.commons.math3.distribution.NormalDistribution;

public class LinkedDataTableFilter<A> { 
	/**
	 * Gives, for one row of the linked table, the keys of the main-side objects it belongs to;
	 * setFilteredTable files the row under each of these keys.
	 */
	ObjectGetter.MapGetter<ObjectGetter, HashSet<A>> linker;
	Logger log =LogConfig.getLogger();
	/**
	 * Maps each key to all of its linked rows. obj2filteredlinked is the view that filter reads;
	 * it equals this map until filterLinkedTable narrows each vector with a row expression.
	 */
	HashMap<A,Vector<ObjectGetter>> obj2linked=new HashMap<A,Vector<ObjectGetter>>();
	HashMap<A,Vector<ObjectGetter>> obj2filteredlinked=new HashMap<A,Vector<ObjectGetter>>();
	boolean include_null=false; 
	DataTable  linkedTable;
	DataTable  filteredLinkedTable;
	
	/**
	 * Rebuilds both maps from scratch from the given rows, so a later call replaces the earlier
	 * grouping rather than adding to it. Keys with no row in lnks get no entry, and filter then
	 * rejects them.
	 */
	public void setFilteredTable(DataTable  lnks) {
		obj2linked.clear();
		obj2filteredlinked.clear();
		log.info("will setup filtered obj2linked from %d items\n",lnks.getSize());
		for (int i=0;i<lnks.getSize();i++) {
			ObjectGetter og=lnks.getDataAt(i);
			HashSet<A> lnks2=linker.get(og);
			ObjectGetter.apply(lnks2, lnk->MapBuilder.updateV(obj2linked, lnk, og));
		}
		obj2filteredlinked.putAll(obj2linked); //no filter here
	}
	
	/**
	 * Narrows each key's rows to those the row expression accepts. obj2linked is kept intact, so a
	 * new expression starts again from all rows; a key left with an empty vector fails filter.
	 */
	public void filterLinkedTable(String exp) {
		DataTable.ExpBuilder eb=linkedTable.buildExpression(exp, include_null);
		for (Map.Entry<A, Vector<ObjectGetter>>  e:obj2linked.entrySet()) 
			obj2filteredlinked.put(e.getKey(),ObjectGetter.filter(e.getValue(), o->eb.filter(o)));
	}

	
	/**
	 * Splits data into the returned matches and the rejected keys, which are appended to skipped.
	 * A null or blank expression returns data itself and leaves skipped untouched.
	 */
	Vector<A> filter(String exp,Vector<A> data,Vector<A> skipped) {
		log.info("filter linked table on %d data exp: >%s<\n",data.size(),exp);
		if (exp==null || exp.trim().length()==0) return data;
		log.info("got expression: >%s< fields: %s",exp,field2getter.keySet());
		TestExpression te=new TestExpression(exp,field2getter);
		Vector<A> rv=new Vector<A>();
		for (A a:data) {
			Vector<ObjectGetter> linked=obj2filteredlinked.get(a);
			// A key with no linked rows fails whatever the expression says, so an expression such
			// as "${genes.count} == 0" never passes a key.
			boolean matches_filter=linked!=null && linked.size()>0;
			// The expression is evaluated against the key's whole row vector, which the getters in
			// field2getter reduce to counts and aggregates.
			matches_filter=matches_filter && te.filter((Object)linked,include_null);
			if (!matches_filter) {
				skipped.add(a);
			} else {
				rv.add(a);
			}
		}
		return rv;
	}

	/**
	 * Maps each variable name to a getter over a key's row vector; these are the names an
	 * expression may use.
	 */
	HashMap<String,ReflectedObject> field2getter=new HashMap<String,ReflectedObject>();
	Vector<FilterItem<A>> filterItems=new Vector<FilterItem<A>>();
	DataTableFilterGetter<ObjectGetter> filterGetter;
	
	/**
	 * Holds the name and type of each variable, and is handed to the combined item.
	 */
	Vector<Pair<String,SimpleTypeConverter.SIMPLETYPE>> variables=new Vector<Pair<String,SimpleTypeConverter.SIMPLETYPE>>();

	enum AggrType {
		MIN("min"),MAX("max"),AVG("avg"); 
		String n;
		AggrType(String n) {this.n=n;}
		/**
		 * For example, link "genes", variable "len" and MAX give "genes.len.max".
		 */
		public String getVarName(String link_name,String varname) {return link_name+"."+varname+"."+n;}
		/**
		 * Builds a getter that reduces a row vector to the chosen statistic of getDouble(varname)
		 * over its rows; a null vector yields null.
		 */
		public ReflectedObject getGetter(String varname) {
			switch (this) {
			case MAX: return new ReflectedObject((Vector<ObjectGetter> v)->{
				if (v==null) return null;
				Double mv = NumUtils.max(v, o->o.getDouble(varname));
				System.out.printf("WILL GET MAX for %s FROM: >%s< \nRES: %s\n\n",varname,v,mv);
				return mv;
				});
			case MIN: return new ReflectedObject((Vector<ObjectGetter> v)->
			v==null?null:NumUtils.min(v, o->o.getDouble(varname)));
			case AVG: return new ReflectedObject((Vector<ObjectGetter> v)->
			v==null?null:NumUtils.mean(v, o->o.getDouble(varname)));
			default:throw new FRuntimeException("aggrtype: "+this+" not yet implemented!");
		}
		}
	}
	
	public static ObjectGetter.MapGetter<ObjectGetter,HashSet<String>> getReverseLinker(DataTable main_table,
			String main_id_in_main_table,String link_id_in_main_table,
			String main_key_in_link) {
		System.out.printf("reverse link. Main key in link table: %s link key id field: %s main_table_key: %s\n",main_id_in_main_table,link_id_in_main_table,link_id_in_main_table);
		System.out.printf("headers: %s\n",main_table.header.getHeaderNames());
		// Maps each link id in the main table to the set of main ids that carry it, so rows (t1,
		// g1) and (t2, g1) give g1 -> {t1, t2}.
		HashMap<String,HashSet<String>> link2main=new HashMap<String,HashSet<String>>();
		for (int i=0;i<main_table.getSize();i++) {
			ObjectGetter og = main_table.getDataAt(i);
			String main=og.getString(main_id_in_main_table);
			String link=og.getString(link_id_in_main_table);
			MapBuilder.update(link2main, link,main);
		}
		
		// The returned linker reads main_key_in_link from a linked row and looks that value up,
		// giving null when no main row carries the id.
		return og->{
			String k=og.getString(main_key_in_link);
			return link2main.get(k);
		};
	}
	public static LinkedDataTableFilter<String> getReverseLinkerFilter(DataTable main_table,
			String main_id_in_main_table,String link_id_in_main_table,
			DataTableFilterGetter filterGetter,String main_key_in_main_table,
			String link_name) {
		return new LinkedDataTableFilter<String>(getReverseLinker(main_table,main_id_in_main_table,
				link_id_in_main_table,main_key_in_main_table),link_name,filterGetter); 	
	}

	public static LinkedDataTableFilter<String> getLinkerFilter(DataTableFilterGetter filterGetter,
			String link_id,String link_name) {
		// Each linked row belongs to the one key held in its link_id field.
		return new LinkedDataTableFilter<String>(og->ObjectGetter.toSet(og.getString(link_id)),link_name,filterGetter); 	
	}
	
	/**
	 * Registers the count item first, then min, max and avg items for every numerical variable of
	 * filterGetter. Finally it puts the combined expression item at the front of filterItems.
	 */
	public LinkedDataTableFilter(ObjectGetter.MapGetter<ObjectGetter,HashSet<A>> linker,
			String link_name, DataTableFilterGetter filterGetter) {
		this.linker=linker;
		final String count=link_name+".count";
		add(getFilterItem(count, count, ObjectGetter.toVector(new IVarFilter(null, count))));
		// The count getter treats a missing vector as 0, although filter rejects such keys before
		// the getter is consulted.
		field2getter.put(count, new ReflectedObject((Vector<ObjectGetter> v)->v==null?0:v.size()));
		variables.add(Pair.create(count,SimpleTypeConverter.SIMPLETYPE.INT));
		// numerical variables of the linked table get min/max/avg aggregate filters
		for (int i=0;i<filterGetter.variables.size();i++) {
			Pair<String, SimpleTypeConverter.SIMPLETYPE> p=(Pair<String, SimpleTypeConverter.SIMPLETYPE>)filterGetter.variables.get(i);
			if (p.getSecond().isNumerical()) {
				final String vn=p.getFirst();
				for (AggrType at:AggrType.values()) {
					String header=at.getVarName(link_name, vn);
					add(getFilterItem(header, header, ObjectGetter.toVector(new DVarFilter(null, header))));
					field2getter.put(header, at.getGetter(vn));
					variables.add(Pair.create(header, SimpleTypeConverter.SIMPLETYPE.DOUBLE));
				}
			}
		}
		// This is inserted at index 0 after the loop, so the combined item leads the list and
		// receives the complete variables list.
		filterItems.insertElementAt(new FilterItem<A>(link_name+".combined", link_name+".combined", e->getFilter(e), variables),0);
	}
		
	public Vector<FilterItem<A>> getFilterItems() {
		return filterItems;
	}
	public VFilterer<A> getFilter(String expression) {
		// The returned filterer ignores its VarFilter argument and always evaluates the fixed
		// expression.
		return (vf,d,s)->filter(expression,d,s);
	}
	public FilterItem<A> getFilterItem(String label,String filtername,Vector<VarFilter> varfilters) {
		// Joins the item's VarFilters with && on each call, so values set after the item is
		// created still take effect.
		return new FilterItem<A>(label,filtername,varfilters,(vf,d,s)->filter(VarFilter.getAndExp(vf),d,s));
	}

	void add(FilterItem<A> fi) {
		filterItems.add(fi);
	}

	/**
	 * A standard normal and a normal with standard deviation 2, used to fill n1 and n2 of the test
	 * records.
	 */
	static NormalDistribution nd1=new NormalDistribution(0,1);
	static NormalDistribution nd2=new NormalDistribution(0,2);
	
	
	static class TestBase {
		String id;
		Double n1;
		Double n2;
		Vector<TestLinked> linked=new Vector<TestLinked>();
		public TestBase(int i) {
			// Builds a zero-padded id; for example, i=7 gives tb0007.
			id=String.format("tb%04d",i);
			n1=nd1.sample();
			n2=nd2.sample();
		}
	}
	
	static class TestLinked {
		String base_id;
		String link_id;
		Double n1;
		Double n2;
		TestLinked(TestBase tb,int linkid) {
			this.base_id=tb.id;
			this.link_id=String.format("lnk%04d",linkid);
			n1=nd1.sample();
			n2=nd2.sample();
			// Registers the link with its base, so main_old can compute the expected counts
			// directly.
			tb.linked.add(this);
		}
	}
	
	/**
	 * Links the rows of the first table to those of the second through the first table's gene
	 * column. It then keeps only genes passing a num_introns > 3 filter, and finally keeps the tr
	 * ids that still have at least one linked gene.
	 */
	public static void main(String[] args) {
		DataTable tr=DataTable.readFile(new File(args[0]), "\t");
		DataTable genes=DataTable.readFile(new File(args[1]), "\t");
		DataTableFilterGetter.getOnString(tr, "tr");
		
		DataTableFilterGetter<String> gene_filter=DataTableFilterGetter.getOnString(genes,"id");
		LinkedDataTableFilter<String> ltf=LinkedDataTableFilter.getReverseLinkerFilter(tr, "tr", "gene", gene_filter, "id", "genes");
		FilterItem<String> biotype=ObjectGetter.filterOne(gene_filter.getFilterItems(),item->item.filtername.startsWith("num_introns"));
		biotype.getFilters().get(0).set("3", ">");
		Vector<String> geneids=genes.getColumn("id", false);
		HashMap<String, Integer> g2idx=ObjectGetter.buildIndexMap(geneids);
		Vector<String> dummy=new Vector<String>();
		Vector<String> filtered_genes=biotype.filter(geneids, dummy);
		System.out.printf("got %d/%d lincrna genes\n",filtered_genes.size(),geneids.size());
		// Turns the passing gene ids into row indices, so only those gene rows reach
		// setFilteredTable.
		DataTable fgenes=genes.filterByIdx(ObjectGetter.mapToSet(filtered_genes, g->g2idx.get(g)));
		ltf.setFilteredTable(fgenes);
		System.out.printf("filters: %s\n",ObjectGetter.map(ltf.getFilterItems(), item->item.filtername));
		FilterItem<String> gc=ObjectGetter.filterOne(ltf.getFilterItems(),item->item.filtername.equals("genes.count"));
		gc.getFilters().get(0).set("0", ">");
		Vector<String> trs=tr.getColumn("tr",false);
		Vector<String> s=new Vector<String>();
		Vector<String> filtered=gc.filter(trs, s);
		System.out.printf("got %d/%d filtered\n",filtered.size(),trs.size());
		
	}
	/**
	 * Self-check on random data using 20 base records with 0 to 9 links each. It runs three
	 * filters: count > 4 through a VarFilter, the same test as a combined expression, and n1.max >
	 * 2.0. Each result is compared with a count computed directly from the records.
	 */
	public static void main_old(String[] args) {
		Vector<TestBase> base=new Vector<TestBase>();
		Vector<TestLinked> linked=new Vector<TestLinked>();
		int lid=0;
		for (int i=0;i<20;i++) {
			TestBase tb=new TestBase(i);
			base.add(tb);
			// Math.random() is below 1, so nlink ranges from 0 to 9.
			int nlink=(int)(Math.random()*10);
			for (int j=0;j<nlink;j++) linked.add(new TestLinked(tb, lid++));
		}
		DataTable dt1=DataTable.buildTable(base,DataTable.buildHeader("id",(TestBase t)->t.id).
				add("n1", b->b.n1).add("n2", b->b.n2));	
		DataTable lt2=DataTable.buildTable(linked,DataTable.buildHeader("baseid",(TestLinked l)->l.base_id).
					add("id", b->b.link_id).
					add("n1", b->b.n1).add("n2", b->b.n2));	
		final String LNNAME="test";
		DataTableFilterGetter<String> dfg=DataTableFilterGetter.getOnString(dt1,"id");
		DataTableFilterGetter<String> lbase=DataTableFilterGetter.getOnString(lt2,"id");
		LinkedDataTableFilter<String> ldtf=new LinkedDataTableFilter<String>(og->ObjectGetter.toSet(og.getString("baseid")),LNNAME,lbase);
		ldtf.setFilteredTable(lt2);
		ObjectGetter.apply(ldtf.filterItems, l->dfg.add(l));
		
		System.out.printf("filters: %s\n",ObjectGetter.map(dfg.filterItems, item->item.filtername));
		FilterItem<String> expr=ObjectGetter.filterOne(dfg.filterItems, f->f.filtername.startsWith(LNNAME) && f.filtername.endsWith("combined"));
		FilterItem<String> fi=ObjectGetter.filterOne(dfg.filterItems, item->item.filtername.startsWith(LNNAME+".count"));
		fi.varfilters.get(0).set("4",">");
		Vector<String> allids=dt1.getColumn("id", false);
		
		Vector<String> passed=new Vector<String>();
		Vector<String> filtered=new Vector<String>();
		passed=fi.filter(allids, filtered);
		System.out.printf("test1: %d, %d check: %d (%d)\n",passed.size(),filtered.size(),
				ObjectGetter.filteredSize(base, b->b.linked.size()>4),base.size());
		
		expr.setExpression("${"+LNNAME+".count} > 4");
		// filter appends to skipped, so the vector is cleared before it is reused.
		filtered.clear();
		passed=expr.filter(allids, filtered);
		System.out.printf("test2: %d, %d check: %d (%d)\n",passed.size(),filtered.size(),
				ObjectGetter.filteredSize(base, b->b.linked.size()>4),base.size());

		FilterItem<String> fi2=ObjectGetter.filterOne(dfg.filterItems, item->item.filtername.startsWith(LNNAME+".n1.max"));
		fi2.varfilters.get(0).set("2.0",">");
		filtered.clear();
		passed=fi2.filter(allids, filtered);
		System.out.printf("test3: %d, %d check: %d (%d)\n",passed.size(),filtered.size(),
				ObjectGetter.filteredSize(base, b->b.linked.size()==0?false:
					NumUtils.max(b.linked,l->l.n1)>2.0),base.size());

		
		
	}
	
}
