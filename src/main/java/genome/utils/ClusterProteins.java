/*
 * Picks representative proteins from a proteome. Query names come from the "Query= " lines of a
 * BLAST report. Similarity tuples of the form (score, id1, id2) come from a precompiled table
 * filtered by a threshold, or else from the alignment path. The default mode drops every protein
 * that appears as the second id of any similarity. The "inorg" mode instead greedily picks
 * proteins with many neighbours and covers those neighbours. The chosen ids go to
 * Organism.writeRepresentatives, which writes a single output file or a directory.
 */
package genome.utils;

import fasta.SimpleFastaReader;

import genome.Organism;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import lmu.utils.FileUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.Tuple;

/**
 * this class takes
 * 1) the blast results of a proteome after running it against some self-blastdb 
 * 2) precompiled similarities of the proteins
 *  
 * and writes out representatives of groups of highly similar proteins. 
 *
 */
public class ClusterProteins {

	static final String QDEF = "Query= ";
	static final String ALIDEF = "Sequences producing significant alignments:";
	
	/**
	 * The key is the first space-delimited token after "Query= ", and the value is the record set
	 * the iterator holds for that line. A "Query= " line with no token is skipped, and a repeated
	 * query name overwrites its earlier entry.
	 */
	static HashMap<String,HashSet<String>> readQueryMapping( File blastfile ){
		HashMap<String,HashSet<String>> queries = new HashMap<String,HashSet<String>>();
		FileUtils.RecordIterator rit = new FileUtils.RecordIterator(' ');
		Iterator<String> it = FileUtils.getLineIterator(blastfile);
		while(it.hasNext()){
			String l = it.next();
			if( !l.startsWith(QDEF)) continue;
			String ql = l.substring( QDEF.length() );
			rit.setLine(ql);
			if( !rit.next()) continue;
			String q = rit.getRecord();
			queries.put(q, rit.getRecordSet());
		}
		return queries;
	}
	
	static Vector<Tuple> readSimilairites( File precompiled, File blastfile, Organism o, File ref_fasta, File simout, double treshold, int nthreads ){
		Logger log = LogConfig.getLogger();
		log.info("precompiled: %s blastfile: %s ref fasta: %s simout: %s", precompiled, blastfile, ref_fasta, simout );
		if( precompiled!=null && precompiled.exists() ){
			// Uses tab-separated columns 0, 1 and 5 as id1, id2 and score, keeping rows whose
			// score is at least the threshold. With a threshold of 80, a row scored 79.5 is
			// dropped and one scored 80.0 is kept. A non-numeric score column makes
			// Double.parseDouble throw.
			return ObjectGetter.mapSorted(ObjectGetter.filter(FileUtils.readCols(precompiled, null, "\t", new int[]{0,1,5} ), 
					sp->(sp[2]!=null && Double.parseDouble(sp[2]) >= treshold)), 
					sp->new Tuple( Double.parseDouble(sp[2]),sp[0], sp[1]), false );
		}
		HashMap<String,HashSet<String>> queries = new HashMap<String,HashSet<String>>();
		FileUtils.getWriter(simout);
		Vector<Pair<String,Vector<String>>> blastcandidates = GenomeProteinAlign.readBlastCandidates(blastfile);
		log.info("read candidates to %d queries", blastcandidates.size() );
		SimpleFastaReader.readAll(ref_fasta);
		HashSet<GenomeProteinAlign.BlastHitBasedAligner> aligners = new HashSet<GenomeProteinAlign.BlastHitBasedAligner>();
		Vector<Tuple> sims = new Vector<Tuple>();
		ObjectGetter.apply(aligners, ba->{
			sims.addAll(ba.sims);
		});
		// Sorting and then reversing leaves the tuples in descending natural order.
		Collections.sort(sims);
		Collections.reverse(sims);
		return sims;
	}
	
	/**
	 * Each id found at tuple position 1 is removed from the queries. For example, sims (95,A,B)
	 * and (90,B,C) mark B and C, so the queries {A,B,C,D} yield {A,D}.
	 */
	static Collection<String> getRepresentatives( Set<String> queries, Vector<Tuple> sims ){
		Logger log = LogConfig.getLogger();
		HashSet<String> mapped = new HashSet<String>();
		ObjectGetter.apply(sims, t->mapped.add(t.getAsString(1)));
		
		log.info("applying %d sims on %d queries got %d mapped", sims.size(), queries.size(), mapped.size() );
		return SetInfo.minus(queries, mapped);
	}
	
	/**
	 * Builds an undirected neighbour map in which each tuple adds each id to the other's set. The
	 * list of (neighbour count, id) pairs is walked until the first count below 2, so it expects
	 * higher counts first. An id not yet covered becomes a representative, and it and its
	 * neighbours are marked covered. All uncovered queries are then appended. For example, edges
	 * A-B, A-C and D-E pick A; D then stops the walk, and D and E are appended as queries. Ids
	 * taken from sims are not checked against the queries.
	 */
	static Vector<String> getOrgRepresentatives( Set<String> queries, Vector<Tuple> sims ){
		HashSet<String> mapped = new HashSet<String>();
		HashMap<String,HashSet<String>> m = new HashMap<String,HashSet<String>>();
		for( Tuple t : sims ){
			String s1 = t.getAsString(1);
			String s2 = t.getAsString(2);
			for( String sx : new String[]{s1,s2} ){
				HashSet<String> h = m.get(sx);
				if( h==null ) m.put(sx, h= new HashSet<String>());
				h.add( sx==s1 ? s2 : s1 );
			}
		}
		Vector<Pair<Integer,String>> s = ObjectGetter.mapSorted(m.entrySet(), e->new Pair<Integer,String>(e.getValue().size(), e.getKey()), false ); 
		Vector<String> repr = new Vector<String>();
		for( Pair<Integer,String> p : s ){
			if( p.getFirst() < 2 ) break;
			if( mapped.contains(p.getSecond()) ) continue;
			repr.add(p.getSecond());
			mapped.addAll(m.get(p.getSecond()));
			mapped.add(p.getSecond());
		}
		System.out.printf("got %d repr from %d mapped queries: %d\n", repr.size(), mapped.size(), queries.size() );
		for( String a : queries) {
			if( mapped.contains(a) ) continue;
			repr.add(a);
		}
		return repr;
	}
	
	public static void main( String[] args){
		SimpleOptionParser cmd = new SimpleOptionParser("i", "initmapping", "blastout", "o", "t", "v", "orgxml", "org", "nthreads", "fastastep", "od", "inorg","simout", "repfasta");
		cmd.setFile("i", "blastout", "orgxml", "repfasta" );
		cmd.setDir("od");
		cmd.setOptional("o", "t", "i", "nthreads", "blastout", "fastastep", "od", "initmapping", "simout", "repfasta");
		cmd.setInt("nthreads", "fastastep");
		cmd.setDouble("t");
		cmd.setSwitches("v", "inorg");
		cmd.setRequiredSubParamSets( new String[]{"i"}, new String[]{"blastout", "repfasta"} );
		cmd.setRequiredSubParamSets( new String[]{"initmapping"}, new String[]{"blastout"} );
		cmd.setRequiredSubParamSets( new String[]{"o"}, new String[]{"od"} );
		if( !OptionParser.parseParams(args, true, false, true, cmd) ) return;

		Organism.readOrganisms( cmd.getFile("orgxml") );
		Organism org = Organism.getOrganism( cmd.getValue("org") );
		Logger log = LogConfig.getLogger();
		HashMap<String,HashSet<String>> queries = readQueryMapping(cmd.getFile("blastout"));
		log.info("got %d queries for %s", queries.size(), org.getName() );
		int nthreads = cmd.getOptionalInt("nthreads", 1 );
		// Defaults are one thread and a similarity threshold of 80.0.
		double treshold=cmd.getOptionalDouble("t", 80.0);
		
		Vector<Tuple> sims = readSimilairites(cmd.getOptionalFile("i"), cmd.getFile("blastout"), org, cmd.getFile("repfasta"), cmd.getOptionalFile("simout"), treshold, nthreads);
		System.out.printf("got %d sims\n", sims.size() );
		Collection<String> repr=null;
		// The "inorg" switch selects the greedy neighbour-cover mode; otherwise ids seen as second
		// members of a pair are subtracted.
		if( cmd.isSet("inorg") ){
			repr = getOrgRepresentatives( queries.keySet(), sims );
		}else{			
			repr =getRepresentatives( queries.keySet(), sims );
		}
		// A fastastep of -1 is passed on when the option is not given.
		Organism.writeRepresentatives( 
				cmd.getOptionalFile("o"), 
				cmd.getOptionalFile("od"), 
				cmd.getOptionalInt("fastastep", -1 ),
				org, repr);
	}
}
