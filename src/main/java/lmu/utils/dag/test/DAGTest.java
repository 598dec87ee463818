/*
 * Loads the three Gene Ontology namespaces from an OBO file, maps genes from an annotation file
 * onto them and runs a sample MultiDAGQuery. main builds one DAGEntryMapper per namespace and
 * tries each gene-term pair against the mappers in turn. It can also run explainTest, which draws
 * random significant and unchanged gene sets and builds a DAGEntryGraph linking overlapping
 * entries. Explanation and SetBasedExplanationScorer score a chain of ADD/SUBSTRACT steps over
 * graph nodes by the genes that the chain covers.
 */
package lmu.utils.dag.test;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import lmu.utils.FileUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SimpleOptionParser;
import lmu.utils.dag.DAG;
import lmu.utils.dag.DAGEntry;
import lmu.utils.dag.DAGEntryMapper;
import lmu.utils.dag.LiftingDAGOverlapCalculator;
import lmu.utils.dag.MultiDAGQuery;

public class DAGTest {

	public enum STRATEGY {
		EXPLAINING,
			    IGNORING
	}

	public enum SETOPERATION {
		ADD,
			    SUBSTRACT
	}

	/**
	 * Scores a whole entity set and separately estimates the effect of adding a single entity.
	 */
	public static interface ExplanationScoreCalculator<A> {
		public double score(Collection<A> in_explanation);
		public double estimateEffect(A entity);
	}

	public static class SetBasedExplanationScorer  implements ExplanationScoreCalculator<String> {

		double pos_effect=2;
		double neg_effect=-0.1d;
		double unclear_ingore_effect=0.05;
		double ignore_signif_score=-0.05d;
		double SET_OPERATION_PUNISHMENT=-0.01;

		STRATEGY strat=STRATEGY.EXPLAINING;
		HashSet<String> significants=new HashSet(),
		    nonchanging=new HashSet(),
		    explained=new HashSet(),
		    ignored=new HashSet();

		/**
		 * In EXPLAINING mode a significant entity scores 2, or 1 once explained; an ignored one
		 * scores 0 and any other -0.1. In IGNORING mode a significant one scores 0 if explained
		 * and -0.05 otherwise; an ignored one scores 0, an unchanged one 2 and the rest 0.05.
		 */
		public double estimateEffect(String s) {
			switch(strat) {
			case EXPLAINING:
				if(significants.contains(s)) {
					if(explained.contains(s)) {
						return 0.5*pos_effect;
					}
					return pos_effect;
				}
				else if(ignored.contains(s)) { return 0; }
				else {return neg_effect;}
			case IGNORING:
				if(significants.contains(s)) {
					if(explained.contains(s)) {return 0d;}
					return ignore_signif_score;
				}
				else if(ignored.contains(s)) {
					return 0d;
				}
				else if(nonchanging.contains(s)) { return pos_effect; }
				else { return unclear_ingore_effect; }
			}
			return 0d;
		}

		/**
		 * Each significant entity adds pos_effect and every other one adds -neg_effect, that is
		 * +0.1, so 3 significant among 5 give 3*2 + 2*0.1 = 6.2.
		 */
		public double score(Collection<String> in_explanation) {
			int total_size=in_explanation.size();
			int n_sig=0;
			for(String s:in_explanation) {
				if(significants.contains(s)) {n_sig++;}
			}
			return  n_sig*pos_effect   + (total_size-n_sig)*-neg_effect ;
		}


	}

	/**
	 * Graph node for one DAG entry; edges collects the neighbouring nodes that addOverlaps
	 * attaches.
	 */
	static class DAGEntryNode<A> {
		DAGEntryMapper mapper;
		DAGEntry entry;
		Vector<DAGEntry> edges=new Vector();

		public DAGEntryNode(DAGEntry de, DAGEntryMapper dem) {
			this.entry=de;
			this.mapper=dem;
		}

		/**
		 * Copies the mapper's entities for this entry, calling getEntries with the second argument
		 * false.
		 */
		public Vector<A> getEntries() {
			Vector<A> rv=new Vector();
			Iterator it=mapper.getEntries(entry,false);
			while(it.hasNext()) { rv.add((A)it.next()); }
			return rv;
		}
	}

	static class DAGEntryGraph<A> {
		Vector<DAGEntryMapper> mapper=new Vector();
		int nedges=0;

		HashMap<DAGEntry,DAGEntryNode<A>> nodes=new HashMap();

		/**
		 * Nodes are keyed by DAGEntry alone, so the mapper given when a node is first created
		 * stays with it.
		 */
		DAGEntryNode getOrCreate(DAGEntryMapper dem, DAGEntry de) {
			DAGEntryNode<A> den=nodes.get(de);
			if(den==null) {
				nodes.put(de,den=new DAGEntryNode(de,dem));
			}
			return den;
		}

		public void calcAllOverlaps() {
			calcAllOverlaps(null);
		}








		/**
		 * Compares every mapper with itself and with each later one, so 3 mappers give 6
		 * calculator runs; relevants is passed on to LiftingDAGOverlapCalculator.
		 */
		public void calcAllOverlaps(Collection relevants) {
			for(int i=0;i<mapper.size();i++) {
				for(int j=i;j<mapper.size();j++) {
					LiftingDAGOverlapCalculator loc=new LiftingDAGOverlapCalculator(mapper.get(i),mapper.get(j),false,relevants);
					addOverlaps(mapper.get(i),mapper.get(j),loc.getOverlappingSets());
				}
			}
		}

		/** adds an edge between the nodes of each overlapping entry pair */
		public void addOverlaps(DAGEntryMapper dem1,DAGEntryMapper dem2,Iterator<Pair<DAGEntry,DAGEntry>> it) {
			while(it.hasNext()) {
				Pair<DAGEntry,DAGEntry> p=it.next();
				DAGEntryNode n1=getOrCreate(dem1,p.getFirst()),
				    n2=getOrCreate(dem2,p.getSecond());
				// nedges counts overlapping pairs, while each pair adds an edge in both
				// directions.
				nedges++;
				n1.edges.add(n2);
				n2.edges.add(n1);
			}
		}

	}

	/**
	 * A chain of set operations whose first step is an ADD of the starting node; a child
	 * explanation copies its parent's chain and appends one step.
	 */
	public static class  Explanation<A>  {
		SETOPERATION firstop=SETOPERATION.ADD;
		double complication_punishment;
		DAGEntryGraph graph;
		ExplanationScoreCalculator<A> scorer;
		Vector<Pair<SETOPERATION,DAGEntryNode>> explanation=new Vector();
		double calced_score;
		int num_signif=0;
		int num_other;

		/**
		 * Applies the steps in order, so ADD A, SUBSTRACT B, ADD C restores the members of B that
		 * C contains; the final set is scored once and stored in calced_score.
		 */
		void score() {
			HashSet entry_set=new HashSet();

			for(Pair<SETOPERATION,DAGEntryNode> p:explanation) {
				DAGEntryNode n=p.getSecond();
				Vector v=n.getEntries();
				switch(p.getFirst()) {
				case ADD:
					for(A a:(Vector<A>)v) { entry_set.add(a); }
					break;
				case SUBSTRACT:
					for(A a:(Vector<A>)v) { entry_set.remove(a); }
				}
			}
			this.calced_score=scorer.score(entry_set);
		}

		public Explanation(DAGEntryNode entry,DAGEntryGraph graph,ExplanationScoreCalculator<A> scorer) {
			explanation.add(new Pair(SETOPERATION.ADD,entry));
			this.graph=graph;   this.scorer=scorer;

		}
		public Explanation(Explanation parent,DAGEntryNode entry,SETOPERATION op)	{
			explanation.addAll(parent.explanation);
			explanation.add(new Pair(op,entry));
			graph=parent.graph;   scorer=parent.scorer;
		}


	}

	static Explanation getExplanation(STRATEGY st,DAGEntryGraph graph,HashSet signifs,HashSet nochange,HashSet ignored,HashSet explained) {
		LogConfig.getLogger();
		DAGTest.SetBasedExplanationScorer ses=new DAGTest.SetBasedExplanationScorer();
		// The punishment scales with the number of significant genes, so 20 of them give -2.0.
		ses.SET_OPERATION_PUNISHMENT=-0.1*signifs.size();
		ses.strat=st;
		ses.significants=signifs;
		ses.nonchanging=nochange;
		ses.ignored=ignored;
		ses.explained=explained;
		return null;
	}



	public static void explainTest(Vector<DAGEntryMapper> mappers,Vector genes) {
		Logger log=LogConfig.getLogger();
		// Makes 5% to 10% of the genes significant and 20% to 50% unchanged; with 1000 genes that
		// is 50 to 99 and 200 to 499 before overlaps are removed.
		HashSet signifs=getRandomSignifs(genes,(int)(0.05*genes.size()),(int)(0.1*genes.size()));
		HashSet nochange=getRandomSignifs(genes,(int)(0.2*genes.size()),(int)(0.5*genes.size()));
		HashSet explained=new HashSet(),ignored=new HashSet();

		// Removing the significant genes keeps the two sets disjoint.
		for(Object s:signifs) {nochange.remove(s);}
		log.info("start explain test with %d mappers %d genes,  %d signifs %d nonchanges",mappers.size(),genes.size(),signifs.size(),nochange.size());


		DAGEntryGraph<String> deg=new DAGEntryGraph();
		deg.mapper.addAll(mappers);
		// Only the significant genes are passed as relevants to the overlap calculation.
		deg.calcAllOverlaps(signifs);
		log.info("inited explanation got %d nodes and %d edges",deg.nodes.size(),deg.nedges);


	}

	public static HashSet getRandomSignifs(Vector v,int from,int to) {
		// numsig lies in from..to-1, or equals from when to equals from. Genes are drawn with
		// replacement, and a repeated draw does not grow the set.
		int numsig=from+(int)(Math.random()*(to-from));
		HashSet rv=new HashSet();
		while(rv.size()<numsig) {rv.add(v.get((int)(Math.random()*v.size())));}
		return rv;
	}
	public static void main(String[] args) {
		LogConfig lc=new LogConfig();
		LogConfig.configureLog(lc);
		lc.suppressLongHelp(true);
		SimpleOptionParser cmd=new SimpleOptionParser(
					    "go","mapping",
					    "d","nl","sigtests","expltest"
);
		// go and mapping name files and the rest are switches; parseParams returning false ends
		// the run.
		cmd.setFile("go","mapping");
		cmd.setSwitches("d","nl","sigtests","expltest");

		if(!OptionParser.parseParams(args,true,false,true,new OptionParser[] {cmd,lc}))     { return; }
		Vector delme=new Vector();

		File go=cmd.getFile("go");
		boolean use_directs=cmd.isSet("d");
		boolean doNL=cmd.isSet("nl");
		boolean perform_significant_test=cmd.isSet("sigtests");
		boolean expltest=cmd.isSet("expltest");



		Logger log=LogConfig.getLogger();

		log.info("start loading obo(s)");
		DAG process=DAG.readFromObo("biological process","go",go,"biological_process");
		DAG component=DAG.readFromObo("cellular component","go",go,"cellular_component");
		DAG function=DAG.readFromObo("molecular function","go",go,"molecular_function");

		log.info("start mapping(s)");
		// Each row gives the gene in s[0] and its term in s[1], with '!' passed as the comment
		// marker.
		Vector<String[]> mappings=FileUtils.readCols(cmd.getFile("mapping"),FileUtils.buildComments('!'),"\t",2,4);
		HashMap<String,Vector<String>> gene2terms=new HashMap();

		int nmappings=0;
		for(String[] s:mappings) {
			String gene=s[0];
			// Rows without a gene are skipped; terms are grouped per gene in file order, and
			// duplicates are kept.
			if(gene==null) {continue;}
			Vector<String> terms=gene2terms.get(gene);
			if(terms==null) {gene2terms.put(gene,terms=new Vector());}
			terms.add(s[1]);
			nmappings++;

		}

		System.out.printf("read %d genes and %d mappings\n",gene2terms.size(),nmappings);


		Vector<String> genes=new Vector();
		genes.addAll(gene2terms.keySet());

		// All three mappers share the same gene vector, so their entity indices line up as
		// MultiDAGQuery needs.
		DAGEntryMapper process_mapper=new DAGEntryMapper(process,"mapping",genes,true);
		DAGEntryMapper comp_mapper=new DAGEntryMapper(component,"mapping",genes,true);
		DAGEntryMapper function_mapper=new DAGEntryMapper(function,"mapping",genes,true);
		Vector<DAGEntryMapper> mappers=new Vector();
		mappers.add(process_mapper);mappers.add(comp_mapper);mappers.add(function_mapper);


		int mapping_added=0;
		for(Map.Entry<String,Vector<String>> e:gene2terms.entrySet()) {
			Vector<String> terms=e.getValue();
			String gene=e.getKey();
			int g_term_added=0;
			for(String term:terms) {
				for(DAGEntryMapper dem:mappers) {
					// A term goes to the first mapper, in process, component, function order, that
					// accepts it; break keeps it from being added to a second namespace.
					if(dem.addMappingByTerm(gene,term,true)) {g_term_added++;break;}
				}
			}
			// Genes whose terms were not all accepted are reported with both counts.
			if(g_term_added!=terms.size()) {
				System.out.printf("gene: %s added only %d/%d terms\n",gene,g_term_added,terms.size());
			}
			mapping_added+=g_term_added;
		}
		System.out.printf("total %d/%d mappings are loaded\n",mapping_added,nmappings);

		if(expltest) {explainTest(mappers,genes);}

		MultiDAGQuery dq=new MultiDAGQuery();
		dq.addMapper(process_mapper);
		dq.addMapper(comp_mapper);
		dq.addMapper(function_mapper);
		// d2m finds the mapper for each entry's DAG in the size printout below.
		HashMap<DAG,DAGEntryMapper> d2m=new HashMap();
		d2m.put(process,process_mapper);
		d2m.put(function,function_mapper);
		d2m.put(component,comp_mapper);

		DAGEntry resp2stress=process.getByName("response to stress");
		DAGEntry binding=function.getByName("binding");
		DAGEntry amide_binding=function.getByName("amide binding");
		DAGEntry complex=component.getByName("protein complex");

		DAGEntry macro_complex=component.getByName("macromolecular complex");

		DAGEntry [] q=new DAGEntry[] {
			resp2stress,binding,amide_binding,complex,macro_complex};

		for(DAGEntry de:new DAGEntry[] {
			resp2stress,binding,amide_binding,complex,macro_complex}) {
			DAGEntryMapper dem=d2m.get(de.dag);
			// Prints how many genes the entry's mapper returns when the second argument is false.
			Vector v=dem.getEntryVector(de,false);
			System.out.println("de: "+de+" term: "+de.getTerm()+" v: "+v.size());
		}


		// Numbers index the five entries in argument order: 0 response to stress, 1 binding, 2
		// amide binding, 3 protein complex and 4 macromolecular complex. Each number is resolved
		// to its mapper's gene index vector before evaluation.
		Set s=dq.query("(0 ^ 1 ) - (2 + (3-4))",process.getByName("response to stress"),function.getByName("binding"),function.getByName("amide binding"),component.getByName("protein complex"),component.getByName("macromolecular complex"));
		System.out.printf("result (%d): %s\n",s.size(),s);
	}

}
