/*
 * Scores protein pairs by percent identity from a pairwise alignment. Pairs come either from a
 * text file of id pairs across two organisms, or from BLAST text output checked against a
 * reference FASTA. main picks the mode and hands each line or BLAST query to Aligner subclasses
 * through ThreadUtils.runLambdas. Organism-based sequence lookups fill shared HashMap caches under
 * locks, and all result lines go to one shared PrintWriter, also under a lock.
 */
package genome.utils;

import algo.alignment.Alignment;

import fasta.SimpleFastaReader;

import genome.Gene;
import genome.GenomicUtils;
import genome.Organism;
import genome.Protein;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.FileUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SimpleOptionParser;
import lmu.utils.ThreadUtils;
import lmu.utils.Tuple;

import protein.algo.ProteinAligner;

public class GenomeProteinAlign {

	/**
	 * Returns the cached sequence if present; otherwise it maps protein to gene in the annotation
	 * and translates from the genome. seqmap and org are locked separately, so two threads may
	 * compute the same id and store the same value twice. Unknown ids return null and are not
	 * cached, so they are looked up again on every request.
	 */
	public static String getProtSeq(Organism org, HashMap<String, String> seqmap, String protid)
	{
		synchronized (seqmap) { String s = seqmap.get(protid); if (s!=null) return s;}
		String seq = null;
		synchronized (org)
		{
			String g = org.getAnnot().getGeneIdByProteinId(protid);
			if (g==null) return null;
			Gene G = org.getAnnot().getGene(g);
			Protein p = G.proteins.get(protid);
			if (p==null) return null;
			seq = GenomicUtils.getProteinSeq(p, org.getGenome(),false);
		}
		synchronized (seqmap) { seqmap.put(protid,seq); }
		return seq;
	}
	
	/**
	 * Maps a protein id to its sequence, or null when unknown; a lambda over a map can serve as
	 * one.
	 */
	public interface SeqGetter {
		public String getSeq(String id1); 
	}
	
	public static final String QDEF = "Query= ";
	public static final String ALIDEF = "Sequences producing significant alignments:";
	
	
	/**
	 * Parses BLAST text output into pairs of query id and hit ids. A query id is the first record
	 * after the "Query= " prefix. After the alignments header one line is skipped, and the first
	 * record of each following line is a hit until an empty line. Queries with no hits are
	 * dropped.
	 */
	public static Vector<Pair<String, Vector<String>>> readBlastCandidates(File blastfile)
	{
		
		Vector<Pair<String, Vector<String>>> blastcandidates = new Vector<Pair<String, Vector<String>>>();
		Iterator<String> it = FileUtils.getLineIterator(blastfile);
		FileUtils.RecordIterator rit = new FileUtils.RecordIterator(' ');
		
		String q = null;
		
		while(it.hasNext())
		{
			String l = it.next();
			
			if (l.startsWith(QDEF))
			{
				q = null;
				rit.setLine(l.substring(QDEF.length()));
				if (!rit.next()) continue;
				q = rit.getRecord();
				continue;
			}
			
			// q is null before the first query and after a query line with no id, so hits are only
			// gathered for a named query.
			if (q!=null && l.startsWith(ALIDEF))
			{
				Pair<String, Vector<String>> v = new Pair<String, Vector<String>>(q, new Vector<String>());
				it.next(); //skip empty line
				while(it.hasNext())
				{
					String l2 = it.next();
					if (l2==null || l2.length()==0) break;
					rit.setLine(l2);
					if (!rit.next()) continue;
					v.getSecond().add(rit.getRecord());
				}
				if (v.getSecond().size()>0) blastcandidates.add(v);
				continue;
			}
		
		}
		
		return blastcandidates;
	}
	
	
	
	/**
	 * Serves sequences from one organism's annotation and genome via getProtSeq, logging a warning
	 * for ids it cannot resolve.
	 */
	public static class OrganismBasedSeqGetter implements SeqGetter
	{

		Logger log = LogConfig.getLogger();
		Organism o;
		HashMap<String, String> sm;
		
		OrganismBasedSeqGetter(Organism o, HashMap<String, String> sm)
		{
			this.o = o;
			this.sm = sm;
		}
		
		@Override
		public String getSeq(String id) {
			String pseq = GenomeProteinAlign.getProtSeq(o, sm, id);
			if (pseq!=null)
			{
				return pseq;
			} else
			{
				log.warn("cannot find both sequences for protein >%s< in %s",id,o.getName());
				return null;
			}
		}

	}

	/**
	 * Shared scoring logic: s1 resolves the first id of a pair and s2 the second.
	 */
	public static class Aligner
	{
		Logger log = LogConfig.getLogger();
		FileUtils.MultiSplitRecordIterator rit = new FileUtils.MultiSplitRecordIterator(' ', '\t');
		ProteinAligner aligner = new ProteinAligner();
		PrintWriter pw;
		
		SeqGetter s1,s2;
		
		Aligner(SeqGetter s1, SeqGetter s2, PrintWriter pw)
		{
			this.s1 = s1;
			this.s2 = s2;
			this.pw = pw;
		}
		
		
		public double handlePair(String p1, String p2)
		{
			String p1seq = s1.getSeq(p1);
			String p2seq = s2.getSeq(p2);
			// A missing sequence, or one longer than LONG_SEQ_T, scores 0 and writes no output
			// line.
			if (p1seq==null || p2seq==null) return 0;
			
			if (p1seq.length()>LONG_SEQ_T || p2seq.length()>LONG_SEQ_T)
			{
				log.warn("long sequence pair: %s (%d) vs %s (%d) skipping",	p1,p1seq.length(),p2,p2seq.length()); 
				return 0;
			} else 
			{
				Alignment ali = aligner.align(p1seq, p2seq);
				int nid = ali.getNumId(p1seq, p2seq);
				// Counts identities as a percentage of the mean of both lengths, e.g. 90
				// identities for lengths 100 and 80 give 9000/90 = 100.0.
				double normed = (nid*100.0)/(0.5*(p1seq.length()+p2seq.length()));
				// Workers share this writer, so each line is printed under its lock to keep lines
				// whole.
				if (pw!=null) synchronized (pw) {pw.printf("%s\t%s\t%d\t%d\t%d\t%2.3f\n", p1,p2,nid,p1seq.length(),p2seq.length(),normed);}
				return normed;
			}
		}
	}
	
	/**
	 * Aligns each BLAST query against all its hits, taking query sequences from the organism and
	 * hit sequences from the reference map.
	 */
	public static class BlastHitBasedAligner extends Aligner implements ThreadUtils.DataHandler<Pair<String, Vector<String>>>
	{
		double treshold = 0;
		boolean do_record = false;
		Vector<Tuple> sims = new Vector<Tuple>();
		
 		BlastHitBasedAligner(Organism org, HashMap<String, String> om, HashMap<String, String> lookup, double d, boolean record, PrintWriter pw)
		{
 			super(new OrganismBasedSeqGetter(org,om), (id) -> lookup.get(id), pw);
 			treshold = d;
 			do_record = record;
		}
		
		@Override
		public void handle(Pair<String, Vector<String>> p) {
			
			String id1 = p.getFirst();
			// If the query cannot be resolved, all its hits are skipped; handlePair later fetches
			// it again from the cache.
			String seq1 = s1.getSeq(id1);
			if (seq1==null) return;
			
			for (String id2 : p.getSecond())
			{
				double d = handlePair(id1, id2);
				// sims only collects pairs when recording is on and the score reaches the
				// threshold.
				if (d<treshold || !do_record) continue;
				sims.add(new Tuple(d, id1,id2));
			}
			
		}
	}
	
	static int LONG_SEQ_T = 8000; // pairs with a longer sequence are skipped
	/**
	 * Takes one pair per input line: fields are split on spaces or tabs, the first field is a
	 * protein of o1 and the last a protein of o2, and any middle fields are ignored.
	 */
	public static class LineBasedAligner extends Aligner implements ThreadUtils.DataHandler<String>
	{
		FileUtils.MultiSplitRecordIterator rit = new FileUtils.MultiSplitRecordIterator(' ', '\t');
		
		LineBasedAligner(Organism o1, HashMap<String, String> sm1, Organism o2, HashMap<String, String> sm2, PrintWriter pw)
		{
			super(new OrganismBasedSeqGetter(o1, sm1), new OrganismBasedSeqGetter(o2, sm2), pw);
		}
		
		@Override
		public void handle(String s) {

			rit.setLine(s);
			
			Vector<String> ids = new Vector<String>();
			
			while(rit.next())
			{
				ids.add(rit.getRecord());
			}
			
			if (ids.size()<2)
			{
				log.warn("Invalid line: >%s<",s);
				return;
			}
			
			handlePair(ids.get(0),ids.get(ids.size()-1));

		}
	}
	
	public static void main(String[] args) {

		SimpleOptionParser cmd = new SimpleOptionParser("orgxml","o1","o2","i","blastout","reffasta",
											   "nthreads",
											   "o");
		cmd.setFile("orgxml","i","blastout","reffasta");
		cmd.setInt("nthreads");
		cmd.setOptional("nthreads","o","i","blastout","reffasta","o2");
		// Either i with o2 (line pairs between two organisms) or blastout with reffasta must be
		// given.
		cmd.setRequiredSubParamSets(new String[]{"i","o2"}, new String[]{"blastout","reffasta"});//allow different inputs
		if (!OptionParser.parseParams(args, true, false, true, cmd)) return;
		
		Organism.readOrganisms(cmd.getFile("orgxml"));
		Organism o1 = Organism.getOrganism(cmd.getValue("o1"));
		o1.getAnnot(); //init
		PrintWriter pw = cmd.getOptionalWriter("o",System.out);
		HashMap<String, String> sm1 = new HashMap<String, String>();
		int nthreads = cmd.getOptionalInt("nthreads", 1);
		
		// Option i selects the line-based mode; otherwise BLAST mode runs, with o1 supplying query
		// sequences and reffasta the hit sequences.
		if (cmd.isOptionSet("i"))
		{
			Organism o2 = Organism.getOrganism(cmd.getValue("o2"));
			o2.getAnnot(); //init
			
			Iterator<String> it = FileUtils.getLineIterator(cmd.getFile("i"));
			HashMap<String, String> sm2 = new HashMap<String, String>();
			
			ThreadUtils.<String>runLambdas(it, ()-> new LineBasedAligner(o1, sm1, o2, sm2, pw), nthreads, 500, true, 1000,null);
		} else
		{
			HashMap<String, String> refmap = SimpleFastaReader.readAll(cmd.getFile("reffasta"));
			ThreadUtils.<Pair<String, Vector<String>>>runLambdas(readBlastCandidates(cmd.getFile("blastout")), ()-> new BlastHitBasedAligner(o1, sm1,refmap, 0,false,pw), nthreads, 500, true, 1000,null);
		}
		
		pw.close();
	}
}
