/*
 * Translates a gene's spliced coding sequence codon by codon and cuts it into peptides after each
 * residue listed in digeChars, recording each peptide's gene-local and genomic region vectors. The
 * dige overloads all end in the int-based dige. The MultiIsoformRegion path can also add
 * missed-cleavage peptides, which getNonFullyDigestedPeptides builds by merging runs of
 * neighbouring peptides. Peptides are written as tab-separated rows with writeHeader and
 * writeRecord and read back with read, all using the same headers array. Region vectors are
 * interned in one static cache shared by every instance, and Tester checks that the peptides
 * reproduce each protein's sequence.
 */
package genome;

import genome.reads.readcount.MultiIsoformRegion;

import java.io.File;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import lmu.utils.FileUtils;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.StringUtils;

import protein.DigeUtils;
import protein.aminoacid.AminoAcidType;

public class GenomicPeptide 
{
	
	public String gene;
	public String protid;
	String transid;
	
	/**
	 * Stays null unless dige(Protein,...) sets it, so isAnnotated is false for peptides read from
	 * file or built from region maps.
	 */
	private Protein parent;
	private String peptide;
	/**
	 * Offsets into the gene sequence used for translation, while abs_regvec holds the same stretch
	 * converted by GenomicUtils.toGlobal.
	 */
	private RegionVector gene_regvec; 
	private RegionVector abs_regvec;

	/**
	 * One entry per gap between local regions, null for gaps shorter than 4 bases; left null for
	 * peptides that are not junctions.
	 */
	Vector<String> splice_motifs;
	
	boolean is_junction = false;
	
	
	public boolean isJunction()
	{
		return is_junction;
	}
	
	public static GenomicPeptide merge(String geneseq,GenomicPeptide ... peps)
	{
		return merge(geneseq,ObjectGetter.toVector(peps));
	}
	
	/**
	 * Entries are only ever added, so every equal RegionVector built anywhere maps to the first
	 * instance stored. A vector passed to cache may itself become the stored key and must not be
	 * mutated afterwards.
	 */
	static TreeMap<RegionVector,RegionVector> rv_cache = new TreeMap<RegionVector,RegionVector>();
	
	static RegionVector cache(RegionVector rv)
	{
		RegionVector _rv = rv_cache.get(rv);
		if(_rv!=null) return _rv;
		rv_cache.put(rv,rv);
		return rv;
	}
	
	public String toString()
	{
		return String.format("%s:%s:%s",gene,protid,peptide);
	}
	/**
	 * The column order must match what writeRecord prints, and read uses these same names to look
	 * up columns.
	 */
	static String[] headers = new String[]{
		"gene","id","peptide","junction","fully_digested",
		"all_canonical_splice_motifs",
		"gene_regvec","abs_regvec","splice_motifs"};
	
	public static void writeHeader(PrintWriter pw)
	{
		pw.println(StringUtils.join("\t",headers));
	}
	
	/**
	 * A non-null prots set replaces protid with its comma-joined ids, for a peptide shared by
	 * several proteins.
	 */
	public void writeRecord(PrintWriter pw,HashSet<String> prots)
	{
		pw.printf("%s\t%s\t%s\t%s\t%s",
				gene,prots==null?protid:StringUtils.joinObjects(",",prots),
				peptide,is_junction,fully_digested
				);
		pw.printf("\t%s\t%s\t%s\t%s\n",
				all_canonical_junction,
				gene_regvec.getSimpleRepresentation(),
				abs_regvec.getSimpleRepresentation(),
				StringUtils.join(",",splice_motifs));
	}
	
	/**
	 * Region vectors are parsed and interned; parent is never set here.
	 */
	GenomicPeptide(FileUtils.HeaderedReader hr)
	{
		this.gene = hr.getString("gene");
		this.protid = hr.getString("id");
		this.peptide = hr.getString("peptide");
		this.is_junction = hr.getBool("junction");
		this.fully_digested = hr.getBool("fully_digested");
		this.all_canonical_junction = hr.getBool("all_canonical_splice_motifs");
		this.gene_regvec = cache(RegionVector.parseSimpleRepresentation(hr.getString("gene_regvec")));
		this.abs_regvec = cache(RegionVector.parseSimpleRepresentation(hr.getString("abs_regvec")));
		String sm = hr.getString("splice_motifs");
		// An empty or missing column leaves splice_motifs null, as for a non-junction peptide.
		if(sm!=null && sm.length()>0)
			this.splice_motifs = ObjectGetter.toVector(hr.getString("splice_motifs").split(","));
	}
	
	public static Iterator<GenomicPeptide> 
	read(File f)
	{
		return ObjectGetter.getTransformedIterator(
			FileUtils.getHrIterator(f,FileUtils.getHeaderedReader("\t").add(headers)),
			hr -> new GenomicPeptide(hr));
	}

	/**
	 * Peptide strings are joined in collection order and the region vectors merged; splice motifs
	 * are recomputed against geneseq by the constructor.
	 */
	public static GenomicPeptide merge(String geneseq,Collection<GenomicPeptide> peptides)
	{
		String mergedpep = StringUtils.joinObjects("",ObjectGetter.map(peptides,gp -> gp.peptide));
		RegionVector global = cache(RegionVector.merge(ObjectGetter.map(peptides,gp -> gp.abs_regvec)));
		RegionVector local = cache(RegionVector.merge(ObjectGetter.map(peptides,gp -> gp.gene_regvec)));
		GenomicPeptide rv = new GenomicPeptide(mergedpep,local,global,geneseq);
		rv.fully_digested=false;
		return rv;
	}
	
	/**
	 * Sorts the given vector in place by local start, then, for each peptide, adds up to
	 * max_digest_to_skip following peptides one at a time and emits a merge after each addition.
	 * Example: A,B,C,D with max 2 gives AB, ABC, BC, BCD, CD.
	 */
	public static Vector<GenomicPeptide>
	getNonFullyDigestedPeptides(String geneseq,int max_digest_to_skip,Vector<GenomicPeptide> full_digested)
	{
		NumUtils.sort(full_digested,gp -> gp.getRegionVector(false).getX1());
		Vector<GenomicPeptide> rv = new Vector<GenomicPeptide>();
		for(int i=0;i<full_digested.size();i++)
		{
			Vector<GenomicPeptide> tomerge = ObjectGetter.<GenomicPeptide>toVector(full_digested.get(i));
			int j = i+1;
			for(int k=0;j<full_digested.size() && k<max_digest_to_skip; k++,j++)
			{
				tomerge.add(full_digested.get(j));
				rv.add(merge(geneseq,tomerge));
			}
		}
		return rv;
	}

	private GenomicPeptide(String peptide,RegionVector local_regvec,RegionVector global_regvec,String geneseq)
	{
		this(peptide,local_regvec,global_regvec,geneseq,null);
		
		
	}
	/**
	 * Motifs come from the gaps between local regions (the inverse region vector): the first two
	 * and last two bases of each gap. Example: gap [100,250) gives geneseq[100,102) plus
	 * geneseq[248,250). all_canonical_junction stays true only if every gap yields GTAG.
	 */
	private GenomicPeptide(String peptide,RegionVector local_regvec,RegionVector global_regvec,String geneseq,Protein parent)
	{
		this.parent = parent;
		this.peptide = peptide;
		this.gene_regvec = cache(local_regvec);
		this.abs_regvec = cache(global_regvec);

		// More than one local region means the peptide spans a gap between exons.
		this.is_junction = local_regvec.getNumRegions() > 1;
		if(is_junction)
		{
			splice_motifs = new Vector<String>();
			all_canonical_junction=true;
			for(Region1D r : local_regvec.getInverseRegionVector().getRegions())
			{
				if(r.getLength()<4) // gap too short to hold a motif: record a null and turn off "all_canonical_junction"
				{
					splice_motifs.add(null);
					all_canonical_junction=false;					
				}
				else
				{
					String pre = geneseq.substring(r.getX1(),r.getX1()+2);
					String post = geneseq.substring(r.getX2()-2,r.getX2());
					String motif = pre+post;
					if(!motif.equals("GTAG")) all_canonical_junction=false;
					splice_motifs.add(motif);
				}
			}
		}		
		
	}
	
	public Protein getProtein()
	{
		return parent;
	}
	
	public boolean isAnnotated()
	{
		return parent!=null;
	}
	
	public int getPeptideLength()
	{
		return peptide.length();
	}
	
	public RegionVector getRegionVector(boolean global)
	{
		return global?abs_regvec:gene_regvec;
	}
	
	public final String getPeptide()
	{
		return peptide;
	}

	/**
	 * Cuts at the first X, dropping it and everything after, e.g. "ABXC" becomes "AB". The region
	 * vectors are left unchanged.
	 */
	public void removeTerminalX()
	{
		int pos = peptide.indexOf('X');
		if(pos==-1) return;
		peptide = peptide.substring(0,pos);
	}
	
	boolean all_canonical_junction = false;
	
	/**
	 * True for peptides cut directly by dige; merge sets it false.
	 */
	boolean fully_digested = true;
	
	/**
	 * Fetches the gene sequence once and digests every protein of the gene against it.
	 */
	public static HashMap<Protein,Vector<GenomicPeptide>> 
	dige(GenomeSequenceExtractor gex,Gene g,char ...digeChars)
	{
		String gseq = GenomicUtils.getGeneSeq(g,gex);
		HashMap<Protein,Vector<GenomicPeptide>> m = new HashMap<Protein,Vector<GenomicPeptide>>();
		for(Protein p : g.proteins.values())
			m.put(p,dige(p,gseq,digeChars));
		return m;
	}
	/**
	 * Uses the protein's coding regions in gene-local coordinates, then attaches the protein as
	 * parent to every peptide.
	 */
	public static Vector<GenomicPeptide>
	dige(Protein p,String gseq,char ... digeChars)
	{
		Gene g = p.parentTranscript.parentGene;
		Vector<GenomicPeptide> v = dige(g.start,g.end,g.strand,gseq,p.getCodingRegionVector(false).getRegionPairs(),digeChars);
		for(GenomicPeptide gp : v)
			gp.parent = p;
		return v;
	}

	/**
	 * from_prots chooses coding regions over isoform regions. Each map key becomes a result key
	 * and the protid of its peptides, and gene.end-1 is passed as the gene end both to toLocal and
	 * to dige.
	 */
	public static HashMap<String,Vector<GenomicPeptide>>
	dige(MultiIsoformRegion gene,GenomeSequenceExtractor gex,boolean from_prots,int max_skipped,char ... digeChars)
	{
		HashMap<String,RegionVector> m = from_prots?gene.coding:gene.isoforms;
		String gseq = gex.getGenomeSeq(gene.chr,gene.start,gene.end,gene.strand);
		return ObjectGetter.buildMap(m.entrySet(),
			_e -> _e.getKey(),
			_e -> dige(gene.id,gene.start,gene.end-1,gene.strand,_e.getKey(),
					GenomicUtils.toLocal(_e.getValue(),gene.start,gene.end-1,gene.strand),max_skipped,gseq,digeChars));
	}
	
	
	public static Vector<GenomicPeptide>
	dige(String geneid,int gene_start,int gene_end,boolean gene_strand,String protid,RegionVector local,int max_skipped,String gseq,char ... digeChars)
	{
		Vector<GenomicPeptide> v = 
				dige(gene_start,gene_end,gene_strand,gseq,
					ObjectGetter.map(local.getRegions(),_r -> Pair.create(_r.getX1(),_r.getX2())),
					digeChars);
		// With max_skipped 0 only cut peptides are returned; otherwise merged missed-cleavage
		// peptides are appended after them.
		if(max_skipped!=0)
		{
			v.addAll(getNonFullyDigestedPeptides(gseq,max_skipped,v));
		}
		ObjectGetter.apply(v,_gp -> {_gp.gene = geneid;_gp.protid = protid;});
		return v;
	}
	
	public static Vector<GenomicPeptide>
	dige(Gene g,GenomeSequenceExtractor gex,Vector<Pair<Integer,Integer>> exon_defs,char ... digeChars)
	{ return dige(g.start,g.end,g.strand,GenomicUtils.getGeneSeq(g,gex),exon_defs,digeChars); }
	public static Vector<GenomicPeptide>
	dige(Gene g,String geneseq,Vector<Pair<Integer,Integer>> exon_defs,char ... digeChars)
	{ return dige(g.start,g.end,g.strand,geneseq,exon_defs,digeChars); }
	
	/**
	 * Codons may span exon boundaries, because aaBuff keeps leftover bases from one exon to the
	 * next. A peptide that spans exons gets one region per exon. Example: exons [0,4) and [10,15)
	 * with a cut residue at codon 2: bases 0 to 2 form codon 1, base 3 is buffered and region
	 * [0,4) is added at the exon end, and bases 10 and 11 complete codon 2, closing the peptide
	 * with region [10,12).
	 */
	public static Vector<GenomicPeptide>
	dige(int gstart,int gend,boolean strand,String geneseq,Vector<Pair<Integer,Integer>> exon_defs,char ... digeChars)
	{
		Vector<GenomicPeptide> rv = new Vector<GenomicPeptide>(); // annotation-free!
		StringBuffer aaBuff = new StringBuffer();
		StringBuffer pepBuff = new StringBuffer();
		RegionVector pepRegVec = new RegionVector();
		// Reset to each exon's start so a peptide carried over from the previous exon continues
		// from the new exon's first base.
		int last_start = -1;
		for(Pair<Integer,Integer> e : exon_defs)
		{
			last_start = e.getFirst();
			String subs = geneseq.substring(e.getFirst(),e.getSecond());
			for(int i=0;i<subs.length();i++)
			{
				aaBuff.append(subs.charAt(i));
				if(aaBuff.length()==3)
				{
					char aa = AminoAcidType.get(aaBuff.toString());
					aaBuff.setLength(0);
					pepBuff.append(aa);
					boolean do_dige = false;
					for(char dc : digeChars)
						if(dc==aa)
						{ do_dige = true; break; }
					if(do_dige)
					{
						// The end is exclusive, one past the codon's last base.
						pepRegVec.addRegion(new Region1D(last_start, e.getFirst()+i+1, null));
						RegionVector globalRegVec = GenomicUtils.toGlobal(pepRegVec,gstart,gend,strand);
						rv.add(new GenomicPeptide(pepBuff.toString(),pepRegVec,globalRegVec,geneseq));
						pepBuff.setLength(0);
						// A fresh vector is needed instead of clearing the old one, since the
						// constructor may have stored the old one in rv_cache.
						pepRegVec = new RegionVector();
						last_start = e.getFirst()+i+1;
					}
				}
			}
			// Adds the rest of the exon to the open peptide; if neither buffer holds anything, the
			// next peptide starts in a later exon and no region is added.
			if(pepBuff.length()>0 || aaBuff.length()>0)
			{
				pepRegVec.addRegion(new Region1D(last_start,e.getSecond(), null));
			}
		}
		// Emits a final peptide with no cleavage site after it; bases of an incomplete last codon
		// are never translated.
		if(pepBuff.length()>0)
			rv.add(new GenomicPeptide(pepBuff.toString(),pepRegVec,GenomicUtils.toGlobal(pepRegVec,gstart,gend,strand),geneseq));
		return rv;
	}
	
	/**
	 * Prints each peptide with its local and global regions and the sequences obtained from both,
	 * for comparison with pseq.
	 */
	static void reportError(Gene g,GenomeSequenceExtractor gex,Protein p,String gseq,String pseq,Vector<GenomicPeptide> peps)
	{
		System.out.printf("error at: %s(%c) : %s:\n%s\n",
				g.id,g.strand?'+':'-',p.id,pseq);
		StringBuffer checkseq = new StringBuffer();
					
		for(GenomicPeptide gp : peps)
		{
			System.out.printf("\t next pep: %s %s %s: comp peptide local: %s global: %s\n",
				gp.getPeptide(),gp.getRegionVector(false),gp.getRegionVector(true),
				GenomicUtils.getSplicedSeq(gseq,gp.getRegionVector(false).getRegionPairs(),false),
				GenomicUtils.getSplicedSeq(g.chr,g.strand,gp.getRegionVector(true).getRegionPairs(),gex,false));
		}
	}
	/**
	 * Counts tested and passing genes and proteins across repeated geneTest calls.
	 */
	static class Tester
	{
		GenomeSequenceExtractor gex;
		GenomeAnnotationHandler gah;
		
		Tester(GenomeSequenceExtractor ge,GenomeAnnotationHandler gah)
		{
			this.gex = ge; this.gah = gah;
		}
		int n_tested_p = 0;
		int n_tested_g = 0;
		int n_ok_p = 0;
		int n_ok_g = 0;
		
		int n_ok_gene_strand_pos = 0;
		int n_ok_gene_strand_neg = 0;
		
		/**
		 * Only protein_coding genes are checked. A protein passes when the joined peptides and the
		 * sequences from local and global regions all equal its sequence, and a gene passes only
		 * if all its proteins pass.
		 */
		void geneTest(Gene g)
		{
			if(!g.biotype.equals("protein_coding")) return;

			boolean got_err_p = false;
			HashMap<Protein,Vector<GenomicPeptide>> digeMap = dige(gex,g,DigeUtils.TRYPTIC_SITES);
			String gseq = GenomicUtils.getGeneSeq(g,gex);
			
			for(Protein p : g.proteins.values())
			{
				String pseq = GenomicUtils.getProteinSeq(p,gex,false);
				Vector<GenomicPeptide> peps = digeMap.get(p);
				StringBuffer checkseq = new StringBuffer();
				StringBuffer local_checkseq = new StringBuffer();
				StringBuffer global_checkseq = new StringBuffer(); 
				for(GenomicPeptide gp : peps)
				{
					checkseq.append(gp.getPeptide());
					local_checkseq.append(GenomicUtils.getSplicedSeq(gseq,gp.getRegionVector(false).getRegionPairs(),false));
					global_checkseq.append(GenomicUtils.getSplicedSeq(g.chr,g.strand,gp.getRegionVector(true).getRegionPairs(),gex,false));
				}
				boolean check_ok = checkseq.toString().equals(pseq);
				boolean lcheck_ok = local_checkseq.toString().equals(pseq);
				boolean gcheck_ok = global_checkseq.toString().equals(pseq);
				n_tested_p++;
				if(check_ok && lcheck_ok && gcheck_ok)
				{ n_ok_p++; }
				else
				{
					System.out.printf("got error at: %s : %s SEQ Ok: %s local OK: %s global OK: %s strand: %c\n",
							g.id,p.id,check_ok,lcheck_ok,gcheck_ok,g.strand?'+':'-');
					reportError(g,gex,p,gseq,pseq,peps);
					got_err_p=true;
				}
			}
			n_tested_g++;
			if(!got_err_p) n_ok_g++;
			System.err.printf("after: %d genes, %d proteins: ok genes: %d proteins: %d\n",n_tested_g,n_tested_p,n_ok_g,n_ok_p);

		}
		void test()
		{
			// Runs geneTest on every gene the handler returns, so the counters accumulate over the
			// whole annotation.
			Iterator<Gene> it = gah.getGenes(null,null,null);
			while(it.hasNext())
			{
				Gene g = it.next();
				geneTest(g);
			}
		}
		
	}
	
}
