/*
 * Holds the configured files of one organism (genome DNA, GTF annotation, protein and cDNA FASTA,
 * derived lookup files), read from an XML config element, and lazily builds the annotation and
 * genome-sequence readers from them. Each organism built from an element registers itself by name,
 * aliases, symbol and taxon ID in two static maps, and the getOrganism lookups and readOrganisms
 * share those maps. Static helpers build that XML from a directory tree and an organism table, or
 * stream it to pull out a single organism. The other methods write derived files from the loaded
 * data, such as gene sequences, standard-chromosome subsets, protein FASTA and UTR windows, and
 * main selects among them by command-line switches.
 */
package genome;

import config.ConfigManager;

import fasta.FastaReader;
import fasta.SimpleFastaReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import lmu.utils.DataTable;
import lmu.utils.ExceptionManager;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.RegionVector;
import lmu.utils.SQLConnectionOptionParser;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.Tuple;
import lmu.utils.UPair;
import lmu.utils.XMLUtils;

import org.jdom.Element;

import protein.DigeUtils;

/**
 * contains all the relevant data to get access to genome sequence
 * and annotation for an organism
 */
public class Organism {
	
	/**
	 * Per-instance logger; the static methods fetch their own from LogConfig.
	 */
	Logger log = LogConfig.getLogger() ;
	
	/**
	 * Names of the two base paths written at the root of generated configs; each organism's own
	 * base paths point to one of them through their relative attribute.
	 */
	static final String ORG_ELEM = "org" ;
	static final String GENOMIC = "GENOMIC" ;
	static final String DERIVED = "DERIVED" ;
	
	static final String STAR_INDEX = "STAR_INDEX" ;
	static final String BOWTIE1_INDEX = "BOWTIE1_INDEX" ;
	static final String BOWTIE2_INDEX = "BOWTIE2_INDEX" ;
	static final String TRANSBOWTIE1_INDEX = "TRANSCRIPTOME_BOWTIE1_INDEX" ;
	static final String TRANSBOWTIE2_INDEX = "TRANSCRIPTOME_BOWTIE2_INDEX" ;
	
	
	/**
	 * File-name suffixes for derived files; createOrganismsXML appends the GTF ones to the GTF
	 * file name and places all of them under the derived base path.
	 */
	static final String GENOME_LOOKUP=".genome.lookup" ;
	static final String GTF_GENE_EXTRACT=".gene_extract" ;
	static final String GTF_LOOKUP_SUFFIX = ".lookup" ;
	static final String GTF_GENE2PROTEIN_LOOKUP_SUFFIX = ".prot2gene" ;
	static final String GTF_GENE2TR_LOOKUP_SUFFIX = ".tr2gene" ;
	static final String GTF_NAME2GENE_LOOKUP_SUFFIX = ".g2namelookup" ;
	
	
	
	/**
	 * Child element names of an org element; each carries a path attribute and may carry relative
	 * and version attributes, which getPath uses to choose an entry.
	 */
	static final String GENOME_LOOKUP_ELEM="genome_lookup" ;
	static final String GTF_GENE_EXTRACT_ELEM="gtf_gene_extract" ;
	static final String GTF_GENE_EXTRACT_LOOKUP_ELEM="gtf_gene_extract_lookup" ;
	static final String GTF_LOOKUP_ELEM = "gtf_lookup" ;
	static final String GTF_GENE2PROTEN_ELEM = "gtf_gene2prot" ;
	static final String GTF_GENE2TR_ELEM = "gtf_gene2tr" ;
	static final String GTF_NAME2GENE_ELEM = "gtf_name2gene" ;
	static final String INDEXDIR_ELEM = "indexdir" ;
	
	static final String BLASTDB_ELEM = "blastdb" ;
	static final String DNA_ELEM = "dna" ;
	static final String GTF_ELEM = "gtf" ;
	static final String PROTEIN_ELEM = "protein" ;
	static final String TRANSCRIPTOME_ELEM = "transcriptome" ;
	static final String STAR_INDEX_ELEM = "star" ;
	static final String BOWTIE1_INDEX_ELEM = "bowtie1" ;
	static final String BOWTIE2_INDEX_ELEM = "bowtie2" ;
	static final String TRANSBOWTIE1_INDEX_ELEM = "transbowtie1" ;
	static final String TRANSBOWTIE2_INDEX_ELEM = "transbowtie2" ;
	
	
	/** name of the organism */
	public String name ;
	/** path name **/
	String path ;
	
	/** a symbol, if available. For instance ENS in ENSTATG **/
	String symbol ;
	
	/**
	 * Every alias of this organism; each is also a key in the static lookup map, both as given and
	 * in lower case.
	 */
	HashSet<String> aliases = new HashSet<String>() ;
	
	/** the NCBI taxon ID **/
	int taxid ;
	
	/** 
	 * the gtf annotation file
	 * use getAnnot() to obtain the parsed annotation
	 */
	File gtf_file ;
	
	/** lookup for fast annotation */
	File gtf_file_lookup ;
	/** lookup for fast protein gene assignment */
	File gtf_file_prot2gene ;
	/** lookup for transcript to gene */
	File gtf_file_tr2gene ;
	
	
	/** alternative lookup for gene by name */
	File gtf_file_name2id ;
	
	
	/** gene sequences stored in this place */
	File gtf_geneseq_extract ;
	/** a lookup for the gene file in the extracted gene sequences file   */
	File gtf_geneseq_extract_lookup ;
	
	
	
	/** index dir **/
	File indexDir = null ;
	
	/** shortcut to the gene FPs in the genome_extract file */
	HashMap<String , Long> gene2fp = null ;
	
	SQLConnectionOptionParser annot_db ;
	
	/**
	 * Parsed annotation cached by getAnnot; null until first use and again after close.
	 */
	GTFAnnotation handler ;
	
	
	/**
	 * fasta file of cDNA/transcripts
	 * usually from ENSEMBL:
	 * Homo_sapiens.GRCh38.cdna.all.fa.[gzip|bgzip|bz2|]
	 */
	File cdna_fasta  ;
	/**
	 * Protein FASTA handed to the annotation by loadProteins; optional in the config.
	 */
	File prot_fasta ;
	
	/**
	 * Genome DNA directory; required by the element constructor, and searched for the dna.toplevel
	 * FASTA by addStandardChromosomes.
	 */
	File genome_dir ;
	
	
	/** provides the working directory */
	File genome_lookup ;
	
	
	/**
	 * Genome sequence reader cached by getGenome; close clears it.
	 */
	GenomeSequenceExtractor gex ;
	/** are proteins loaded into the gtf annotation? */
	boolean proteins_loaded = false ;
	
	
	String genome_version ;
	String 	transcriptome_version ;
	
	/** lookup from name to organism */
	static HashMap<String , Organism> lookup = new HashMap<String,Organism>() ; 
	
	/** lookup from taxon to organism */
	static HashMap<Integer , Organism> tax2org = new HashMap<Integer,Organism>() ; 



	/**
	 * Kept so the instance getPath can look up further child paths, such as versioned ones, after
	 * construction.
	 */
	Element conf_elem ; // saved to resolve addition paths
	
	
	/**
	 * Required lookup: throws when no unversioned child of that name exists.
	 */
	public static File getPath(Element e, String elem) {
		return getPath(e, elem, null, true) ;
	}
	
	/**
	 * Like getPath, but returns null instead of throwing when the unversioned child is missing.
	 */
	public static File	getOptionalPath(Element e, String elem) {
		return getPath(e, elem, null, false) ;
	}
	
	/**
	 * Resolves a child path from the element this organism was built from; organisms made with the
	 * file-based constructor have no element and throw here.
	 */
	public File getPath(String elem, String version, boolean throw_exception) {
		if(conf_elem==null) {
			throw new FRuntimeException("no xml elem found to organism: %s", this) ;
		}
		return getPath(conf_elem, elem, version, throw_exception) ;
	}
	
	/**
	 * Picks the child named elem whose version attribute matches: a null or empty version matches
	 * only children without the attribute, and any other version matches only children with
	 * exactly that value. For example, version "standardchr" selects the dna entry added by
	 * addStandardChromosomes, while version null selects the original one. A miss throws or yields
	 * null, depending on throw_exception.
	 */
	public static File getPath(Element e, String elem, String version, boolean throw_exception) {
		LinkedList<Element> v = XMLUtils.getChildren(e, elem) ;
		Element rve = ObjectGetter.filterOne(v,(_e)->{ 
			String _v = XMLUtils.getAttrib(_e, "version", null, false) ;
			return (version ==null || version.length()==0) && _v==null || (_v!=null && version!=null && version.equals(_v)) ; 
		}) ;
		
		
		if (rve == null && throw_exception) {
			throw new FRuntimeException("no path found to %s in version >%s<", elem, version) ;
		} else if(rve==null) {
			return null ;
			
		}
		
		return XMLUtils.readPath(rve) ;
	}

	

	/**
	 * Index directory from the indexdir entry, or null when it is not configured.
	 */
	public File getDNAMappingIndexDir() {
		return indexDir ;
	}
	
	/**
	 * Writes the cDNA FASTA, restricted to transcripts whose gene lies on a standard chromosome,
	 * into a standardchr directory beside the genome lookup file. When outxml is given, it first
	 * locates this organism's org element by taxid and reads the relative attribute of its
	 * indexdir, failing if either is absent. Needs genome_lookup and cdna_fasta to be configured.
	 */
	public void addStandardChromosomeTranscriptome(File outxml) {
		
		Element root = null ;
		Element own = null ;
		String derived_name = null ;;
		if (outxml != null) {
			root = XMLUtils.getRootElement(outxml) ;
		
			own = ObjectGetter.filterOne(XMLUtils.getChildren(root, ORG_ELEM),
					(_e)->{
						return XMLUtils.getIntAttrib(_e, "taxid", null).intValue()==taxid ;
					}) ;
			if (own == null)
				throw new FRuntimeException("cannot find elem to taxid: %d in %s!", taxid, outxml.getAbsolutePath()) ;
			
			Element idir = ObjectGetter.first(XMLUtils.getChildren(own, INDEXDIR_ELEM)) ;
			if (idir == null)
				throw new FRuntimeException("cannot find indexdir to taxid: %d in %s! xml:\n%s\n", taxid, outxml.getAbsolutePath(), XMLUtils.prettyXML(own)) ;
			derived_name = XMLUtils.getAttrib(idir, "relative", null, true) ;
			System.out.println(XMLUtils.prettyXML(own)) ;
			System.out.printf("relative: %s\n", derived_name) ;
		}
		
		
		
		// Counts annotation entries per chromosome; only the key set is used. Names shorter than
		// four characters count as standard: "1", "X" and "MT" pass, while "scaffold_12" does not.
		HashMap<String , Integer> chr2count = new HashMap<String, Integer>() ;
		ObjectGetter.apply(this.getAnnot().getInfos(),(_gi)->MapBuilder.update(chr2count, _gi.chr)) ;
		
		// extract the standard chrs
		
		Vector<String> standard_chrs = ObjectGetter.toSortedVector(ObjectGetter.filter(chr2count.keySet(),(_ch)->_ch.length()<4),true) ;
		GTFAnnotation gtf = this.getAnnot() ;
		// Gene-to-chromosome map used to place each transcript through its gene.
		HashMap<String , String> g2chr = ObjectGetter.buildMap(gtf.getInfos(),_gli->_gli.gene,_gli->_gli.chr) ;
		
		File fdir = genome_lookup.getParentFile() ;
		File outdir = new File(fdir,"standardchr");
		outdir.mkdirs() ;
		// The output keeps the input file's name, so only the directory tells the two apart.
		File out_tr = new File(outdir,(cdna_fasta).getName());
		HashSet<String> std_chrset = ObjectGetter.toSet(standard_chrs )  ;
		// read transcript file and filter
		System.out.printf("got %d/%d standard chrs: %s\n", standard_chrs.size(),chr2count.size(),standard_chrs) ;
		
		
		PrintWriter pw = FileUtils.getWriter(out_tr, false,true) ;
		SimpleFastaReader reader  = new SimpleFastaReader(cdna_fasta,true) ;
		int nproc = 0 ;
		int filtered = 0 ;
		while(reader.hasNext()) {
			Pair<String, String> p = reader.next() ;
			String tr = p.getFirst() ;
			// the transcript id is the first token of the header
			int space = tr.indexOf(' ') ;
			if (space >= 0) tr = tr.substring(0, space) ;
			nproc++ ;
			// A transcript without a known gene gives a null chromosome, which is not in the set,
			// so it is dropped like a non-standard one; kept records are written with their full
			// original header.
			if (!std_chrset.contains(g2chr.get(gtf.getGeneIdByTranscriptId(tr)))) continue ;
			filtered ++ ;
			pw.printf(">%s\n%s\n", p.getFirst(),p.getSecond()) ;
		}
		pw.close() ;
		System.out.printf("got %d/%d after filter, wrote to %s\n", filtered,nproc,out_tr.getAbsolutePath()) ;
		if (root!=null) {
			
			String version = "standardchr" ;
			
			
		}
		
	}
	
	/**
	 * Builds a standard-chromosome copy of the genome. It filters the GTF and the top-level DNA
	 * FASTA down to chromosomes whose names are shorter than four characters, and writes both
	 * under a standardchr directory next to the genome lookup file. When outxml is given, it then
	 * appends versioned dna, genome_lookup and gtf entries to this organism's element and rewrites
	 * that file, so getPath can later select the copy with version "standardchr".
	 */
	public void addStandardChromosomes(File outxml) {
		
		Element root = null ;
		Element own = null ;
		String derived_name = null ;;
		if (outxml != null) {
			root = XMLUtils.getRootElement(outxml) ;
		
			own = ObjectGetter.filterOne(XMLUtils.getChildren(root, ORG_ELEM),
					(_e)->{
						return XMLUtils.getIntAttrib(_e, "taxid", null).intValue()==taxid ;
					}) ;
			if (own == null)
				throw new FRuntimeException("cannot find elem to taxid: %d in %s!", taxid, outxml.getAbsolutePath()) ;
			
			Element idir = ObjectGetter.first(XMLUtils.getChildren(own, INDEXDIR_ELEM)) ;
			if (idir == null)
				throw new FRuntimeException("cannot find indexdir to taxid: %d in %s! xml:\n%s\n", taxid, outxml.getAbsolutePath(), XMLUtils.prettyXML(own)) ;
			derived_name = XMLUtils.getAttrib(idir, "relative", null, true) ;
			System.out.println(XMLUtils.prettyXML(own)) ;
			System.out.printf("relative: %s\n", derived_name) ;
		}
		HashMap<String , Integer> chr2count = new HashMap<String, Integer>() ;
		ObjectGetter.apply(this.getAnnot().getInfos(),(_gi)->MapBuilder.update(chr2count, _gi.chr)) ;
		
		// extract the standard chrs
		Vector<String> standard_chrs = ObjectGetter.toSortedVector(ObjectGetter.filter(chr2count.keySet(),(_ch)->_ch.length()<4),true) ;
		HashSet<String> std_chrset = ObjectGetter.toSet(standard_chrs )  ;
		
		System.out.printf("got %d/%d standard chrs: %s\n", standard_chrs.size(),chr2count.size(),standard_chrs) ;
		
		
		// The FASTA used is a file in genome_dir whose name contains dna.toplevel and ends in .fa
		// or .fasta; compressed names do not match.
		String root_fasta = ObjectGetter.filterOne(genome_dir.list(), (s)-> s.contains("dna.toplevel") && (s.endsWith(".fa") || s.endsWith(".fasta"))) ;
		
		if (root_fasta==null) throw new FRuntimeException("missing top level dna fasta file in %s!", genome_dir.getAbsolutePath()) ;
		
		
		File fdir = genome_lookup.getParentFile() ;
		File outdir = new File(fdir,"standardchr");
		outdir.mkdirs() ;
		
		// make standard chr gtf
		File out_gtf = new File(outdir, gtf_file.getName()) ;
		System.out.printf("write standard chr gtf: to %s\n", out_gtf.getAbsolutePath()) ;
		PrintWriter pw = FileUtils.getWriter(out_gtf) ;
		// GTF lines with no tab, such as header comments, are always kept; other lines are kept
		// when their first column is a standard chromosome.
		ObjectGetter.filter_and_apply(FileUtils.getLineIterator(gtf_file), (_l)->{int off=_l.indexOf("\t"); return off<0 || std_chrset.contains(_l.substring(0,off)) ; } ,(_l)->pw.println(_l)) ;
		pw.close() ;
		
		
		System.out.println("gtf written.") ;
		
		
		File dna_dir = new File(outdir, "dna") ;
		dna_dir.mkdirs() ;
		
		
		// make standard chr fasta
		File fasta = new File(genome_dir,root_fasta) ;
		File out_dna = new File(dna_dir,root_fasta) ;
		
		PrintWriter pw_dna = FileUtils.getWriter(out_dna) ;
		HashSet<String> written = new HashSet<String>() ;
		
		Iterator<String> it = FileUtils.getLineIterator(fasta) ;
		
		// toskip carries over sequence lines: each header sets it, and it decides whether the
		// lines that follow are copied.
		boolean toskip = false ;
		
		while (it.hasNext()) {
			
			String line = it.next() ;
			
			// Blank lines are copied even inside skipped records.
			if (line.length()==0) {
				pw_dna.println() ;
				continue ;
			} else if (line.charAt(0)=='>') {
				// The chromosome name is the first word of the header, so ">1 dna:chromosome"
				// gives "1".
				String chr = line.substring(1).split("\\s+")[0] ;
				toskip = !standard_chrs.contains(chr) ;
				
				if(!toskip) {
					System.out.printf("write dna to next chr: %s\n", chr) ;
					written.add(chr) ;
					pw_dna.println(line) ;
				}
				else {
					System.out.printf("skip dna to next chr: %s\n", chr) ;
					// Reading stops at the first non-standard header met after every standard
					// chromosome has been written, so a file with many trailing contigs is not
					// read to its end.
					if (written.size()==standard_chrs.size()) {
						break ;
					}
				}
					
			} else if(!toskip) {
				pw_dna.println(line) ;
			}
			
			
		}
		
		pw_dna.close() ;
		
		
		System.out.printf("lookup : %s\n", genome_lookup.getAbsolutePath()) ;
		if (root!=null) {
			
			String version = "standardchr" ;
			
			// Entry paths are relative to the base path named by the indexdir's relative
			// attribute, for instance standardchr/dna for the DNA and
			// standardchr/dna/.genome.lookup for its lookup.
			String dnapath = outdir.getName() + "/" + dna_dir.getName() ;
			
			own.addContent(makeElem(DNA_ELEM,"path", dnapath, "relative",derived_name,"version",version)) ;
			
			
			own.addContent(makeElem(GENOME_LOOKUP_ELEM, "path",dnapath+"/"+GENOME_LOOKUP , "relative",derived_name,"version",version)) ;
			own.addContent(makeElem(GTF_ELEM,"path", outdir.getName()+"/" + out_gtf.getName(), "relative",derived_name,"version",version)) ;
			
			
			// Rewrites the whole config file; each run appends another set of these versioned
			// entries.
			XMLUtils.writeXML(root, outxml) ;
		}
		
		
		
	}

	/**
	 * Builds an element from alternating name/value pairs, e.g. makeElem("dna", "path", "p",
	 * "version", "v") sets path and version. The pair list must have even length.
	 */
	public static Element makeElem(String name,String...attribs) {
		Element e = new Element(name) ;
		for(int i=0;i<attribs.length;i+=2)
			e.setAttribute(attribs[i],attribs[i+1]) ;
		return e ;
	}

	/**
	 * Returns a gene's genomic sequence on its strand, or null when the annotation has no region
	 * for the id; loads the annotation and genome on first use. The region end is passed as X2+1,
	 * as in extractGenes.
	 */
	public synchronized String getGeneSeq(String id) {
		GTFAnnotation gtf = getAnnot() ;
		GenomeSequenceExtractor gex = this.getGenome() ;
		GenomicRegion gr = gtf.getGeneRegion(id) ;
		if (gr==null) return null ;
		return gex.getGenomeSeq(gr.getChr(), gr.getX1(), gr.getX2()+1, gr.getStrand()) ;
	}
	
	
	
	/**
	 * Writes each annotated gene's name and sequence as two lines to the gene-extract file, and a
	 * tab-separated gene-to-offset lookup to its lookup file, keeping the offsets in gene2fp as
	 * well. Both paths must be configured.
	 */
	public void extractGenes() {
		GTFAnnotation gtf = this.getAnnot() ;
		GenomeSequenceExtractor gex = getGenome() ;
		
		try {
			gene2fp = new HashMap<String, Long>() ;
			PrintWriter pw = new PrintWriter(this.gtf_geneseq_extract) ;
			long fp = 0 ;
			long tl=0 ;
			for (String gene:gtf.getGeneNames()) {
				GenomicRegion gr = gtf.getGeneRegion(gene) ;
				int length = gr.getLength() ;
				tl+=length ;
				System.out.printf("will take region: %s %d-%d for %s length: %d total: %2.2f Mio bp\n",gr.getChr(),gr.getX1(),gr.getX2(),gene,length,tl/1E6) ;
				String seq = gex.getGenomeSeq(gr.getChr(), gr.getX1(),gr.getX2()+1, gr.getStrand()) ;
				gene2fp.put(gene,fp) ;
				// The next record starts after the name, the sequence and one newline for each:
				// gene "G1" with a 10-base sequence at offset 0 puts the next gene at 0+2+10+2 =
				// 14. Offsets count characters and one character per line end.
				fp += gene.length() + seq.length() + 2 ;
				pw.println(gene) ;
				pw.println(seq) ;
			}
			pw.close() ;
			pw = new PrintWriter(this.gtf_geneseq_extract_lookup) ;
			// Lookup lines follow HashMap order, not the order of the extract file.
			for(Map.Entry<String,Long> e:gene2fp.entrySet()) {
				pw.printf("%s\t%d\n", e.getKey(),e.getValue()) ;
			}
			pw.close() ;
		} catch (IOException e) {
			throw new FRuntimeException("i/o error: %s while writing gene extraction to %s and %s", e, e.getMessage(),gtf_geneseq_extract.getAbsolutePath(),gtf_geneseq_extract_lookup.getAbsolutePath()) ;
		}
		
	}
	
	
	
	/**
	 * Lazily opens the genome reader on genome_dir and genome_lookup; synchronized so concurrent
	 * callers share one instance.
	 */
	public synchronized GenomeSequenceExtractor getGenome() {
		if (gex!=null) return gex ;
		
		gex = new GenomeSequenceExtractor(genome_dir,genome_lookup) ;
		return gex ;
	}
	
	/**
	 * Drops the cached annotation and genome reader; the next getAnnot or getGenome rebuilds them
	 * from the files.
	 */
	public void close() {
		gex=null ;
		handler=null ;
	}
	
	/**
	 * Returns the shared annotation, attaching the protein FASTA first when asked and not done
	 * yet; the flag check here is unsynchronized and is repeated inside loadProteins.
	 */
	public GTFAnnotation getAnnot(boolean loadproteins) {
		GTFAnnotation gah = getAnnot() ;
		if (loadproteins && !proteins_loaded) {
			loadProteins(gah) ;
		}
		return gah ;
	}
	
	/**
	 * Rechecks the flag under the lock, so the protein FASTA is set only once per organism.
	 */
	synchronized void loadProteins(GTFAnnotation gah) {
		if(proteins_loaded) return ;
		getAnnot() ;
		gah.setProteinFasta(prot_fasta) ;
		proteins_loaded = true ;
	}

	/**
	 * Builds the annotation once from the GTF and its optional lookup files, creating the lookup
	 * directories first; a missing GTF throws. If a name-to-gene lookup path is configured, the
	 * file is created from the annotation when absent and then attached.
	 */
	public synchronized GTFAnnotation getAnnot() {
		if (handler!=null) return handler ;
		
		
		if (gtf_file == null || !gtf_file.exists()) throw new RuntimeException("no annotation is configured for " + 
				name + " gtf file: " + gtf_file) ;

		if (this.gtf_file_lookup!=null) this.gtf_file_lookup.getParentFile().mkdirs() ;
		if (this.gtf_file_prot2gene!=null) this.gtf_file_prot2gene.getParentFile().mkdirs();
		handler =  new GTFAnnotation(this, gtf_file, gtf_file_lookup,this.gtf_file_prot2gene, this.gtf_file_tr2gene) ;
		if (gtf_file_name2id!=null) {
			if (!gtf_file_name2id.exists())
				handler.createGeneNameLookup(gtf_file_name2id) ;
			handler.setGeneNameLookup(gtf_file_name2id) ;
		}
		return handler ;
		
	}
	
	/**
	 * Splits a '|'-separated synonym list, such as "human|hs", and registers each entry as an
	 * alias; null is ignored.
	 */
	public void setAliases(String syns) {
		if(syns==null) return ;
		for(String s:StringUtils.toVector(syns.split("\\|")))
			this.addAlias(s) ;
	}
	
	/**
	 * Registers the alias in the static lookup under itself and its lower-case form; a name
	 * already used by another organism is taken over by this one.
	 */
	public void addAlias(String n) {
		if(n==null) return ;
		aliases.add(n) ;
		lookup.put(n,this) ;
		lookup.put(n.toLowerCase(),this) ;
	}
	
	/**
	 * Also registers the organism under its taxon ID, replacing any earlier organism with the same
	 * ID.
	 */
	public void setTaxId(int taxid) {
		this.taxid=taxid ;
		tax2org.put(taxid,this) ;
	}
	
	/**
	 * Logs a warning for a missing or non-directory path and returns false, so the caller leaves
	 * that organism out.
	 */
	static boolean check_dir(Logger log,File d,String cat) {
		if (!d.exists() ||  !d.isDirectory()) {
			log.warn("missing " + cat + " dir: " + d.getAbsolutePath()) ;
			return false ;
		} else return true ;
	}
	
	/**
	 * Builds a basepath element; relative, when set, names another base path, as the org entries
	 * do with GENOMIC or DERIVED.
	 */
	static Element getBasePathDef(String name,String path,String relative) {
		Element base = new Element("basepath") ;
		base.setAttribute("name", name) ;
		base.setAttribute("path", path) ;
		if (relative != null)
			base.setAttribute("relative",relative) ;
		return base ;
	}
	
	static Element  getVarDef(String name,String value) {
		Element e = new Element("vardef") ;
		e.setAttribute("name",name) ;
		e.setAttribute("value",value) ;
		return e ;
	}
	/**
	 * Builds a path entry named after its role, e.g. a gtf element with path and relative
	 * attributes.
	 */
	static  Element getPathDef(String name,String path, String relative) {
		Element e = new Element(name) ;
		e.setAttribute("path", path) ;
		if (relative != null) e.setAttribute("relative",relative) ;
		return e ;
	}
	
	/**
	 * Strips ref's absolute path plus one separator from path's: ref /g/hs and path /g/hs/dna give
	 * "dna". path must lie below ref.
	 */
	static String getRelativeRef(File ref,File path) {
		return path.getAbsolutePath().substring(ref.getAbsolutePath().length()+1) ;
	}
	
	/**
	 * Builds a config tree from an organism table with the columns path, name, taxid, symbol and
	 * syns. Each row's directory under rootdir must hold dna, pep and cdna subdirectories, a GTF
	 * matching the genome prefix and version, and .all.fa protein and cDNA files; rows failing a
	 * check are logged and left out. A derived directory is created under derivedroot for each new
	 * row, and the first row wins for a repeated taxon ID.
	 */
	public static Element createOrganismsXML(File rootdir,File derivedroot,File orgfile) {
		DataTable dt = DataTable.readFile(orgfile) ;
		Logger log = LogConfig.getLogger() ;
		Element root = new Element("config") ;
		root.addContent(getBasePathDef(GENOMIC,rootdir.getAbsolutePath(),null)) ;
		root.addContent(getBasePathDef(DERIVED,derivedroot.getAbsolutePath(),null)) ;
		DataTable.TupleGetter tg = dt.getTupleGetter("path","name","taxid","symbol","syns") ;
		HashSet<Integer> taxIds = new HashSet<Integer>() ;
		for(int i=0;i<dt.getSize();i++) {
			Tuple t = tg.get(i) ;
			String path = (String)t.get(0) ;
			String orgname = (String)t.get(1) ;
			String symbol = (String)t.get(3) ;
			int taxid = (Integer)t.get(2) ;
			
			if(taxIds.contains(taxid)) {
				log.warn(taxid + " already contained. Skip.") ;
				continue ;
			}
			taxIds.add(taxid) ;
			
			String syns  = (String)t.get(4) ;
			File orgroot = new File(rootdir,path) ;
			File droot = new File(derivedroot,path) ;
			droot.mkdirs() ;
			if(droot.exists() && droot.isDirectory()) {
				
			}
			else {
				log.error("could not create derived directory: %s", droot.getAbsolutePath()) ;
				continue ;
			}
			
			
			File dna = new File(orgroot,"dna") ;
			if (check_dir(log,dna,"genome")) {
				File pep = new File(orgroot,"pep") ;
				if (check_dir(log, pep, "protein")) {
					
					File cdna = new File(orgroot,"cdna") ;
					if (check_dir(log,cdna,"cdna")) {
						// The prefix and version are the first two dot-separated parts before
						// ".dna": for Xy_z.ASM1.dna.toplevel.fa the prefix is Xy_z and the version
						// ASM1. The first file that yields two parts decides; files with fewer
						// parts are logged and passed over.
						String genome_prefix = null ;
						String genome_version = null ;
						// figure out the prefix and genome versions
						FIND_DNA_PREFIX:
						for(File f:FileUtils.getFiles(dna, ".*\\.dna.*\\.fa.*")) {
							String prefix = f.getName().split(".dna")[0] ;
							String [] sp = prefix.split("\\.") ;
							if (sp.length>=2) {
								genome_prefix = sp[0] ;
								genome_version = sp[1] ;
								break FIND_DNA_PREFIX ;
							} else {
								log.warn("could not figure out the dna version from prefix: " + prefix + " file: " + f.getName()) ;
								continue FIND_DNA_PREFIX ;
							}
						}
						log.info("org: %s genome version: %s",orgname,genome_version) ;
						
						// GTF files under the organism root are taken when their name starts with
						// prefix.version; when several match, the last one listed is used.
						String gtf_prefix = genome_prefix + "."+genome_version ;
						File gtf_file = null ;
						Vector<File> gtfs = new Vector<File>() ;
						for(File f:FileUtils.getFiles(orgroot, ".*\\.gtf")) {
							if(f.getName().startsWith(gtf_prefix)) {
								gtfs.add(f) ;
								gtf_file = f ; 
							}
						}
						if(gtf_file==null) {
							log.error("no gtf found for " + path) ;
						}
						else {
							if(gtfs.size()>1) {
								log.error("multiple gtf found for: %s\n", path) ;
							}
							// Matches names ending in .all.fa, optionally followed by a
							// compression suffix such as .gz or .bz2; only the first match is
							// referenced.
							File [] pepfiles = FileUtils.getFiles(pep, ".*\\.all\\.fa(\\.[g|b]z2?)?") ;
							if (pepfiles.length==0) {
								log.error("no protein  file found in %s",pep.getAbsolutePath()) ;
								continue ;
								
							} 
							if(pepfiles.length>1)
								log.warn("multiple protein files (%d) found",pepfiles.length) ;
							
							File [] cdnafiles = FileUtils.getFiles(cdna, ".*\\.all\\.fa(\\.[g|b]z2?)?") ;
							if (cdnafiles.length==0) {
								// A missing cDNA file is logged only as a warning, yet the row is
								// still left out.
								log.warn("no transcriptome file found in %s",cdna.getAbsolutePath()) ;
								continue ;
								
							} 
							if(cdnafiles.length>1)
								log.warn("multiple cnda files (%d) found",cdnafiles.length) ;
							log.info("%s taxid: %d got gtf: %s",path, taxid,gtf_file.getName()) ;
							
							
							// Each org element gets two base paths named after the organism
							// directory, pointing into the genomic and derived roots, so the
							// entries below can use short relative paths. Derived lookup files are
							// named after the GTF file plus a suffix, and source files are given
							// relative to the organism root.
							Element orgE = new Element(ORG_ELEM) ;
							String baseref = orgroot.getName() + "_base" ;
							orgE.addContent(getBasePathDef(baseref, path,GENOMIC)) ;
							String derivedref = orgroot.getName() + "_derived" ;
							orgE.addContent(getBasePathDef(derivedref, path,DERIVED)) ;
							orgE.setAttribute("path", path) ;
							orgE.setAttribute("taxid", ""+taxid) ;
							orgE.setAttribute("name",orgname) ;
							if(symbol!=null)
								orgE.setAttribute("symbol",symbol) ;
							if(syns!=null)
								orgE.setAttribute("syns",syns) ;
							
							orgE.addContent(getPathDef(GENOME_LOOKUP_ELEM,GENOME_LOOKUP, derivedref)) ;
							orgE.addContent(getPathDef(GTF_GENE_EXTRACT_ELEM,gtf_file.getName()+GTF_GENE_EXTRACT, derivedref)) ;
							orgE.addContent(getPathDef(GTF_GENE_EXTRACT_LOOKUP_ELEM,gtf_file.getName()+GTF_GENE_EXTRACT+GTF_LOOKUP_SUFFIX, derivedref)) ;
							orgE.addContent(getPathDef(GTF_LOOKUP_ELEM,gtf_file.getName()+GTF_LOOKUP_SUFFIX, derivedref)) ;
							orgE.addContent(getPathDef(GTF_GENE2PROTEN_ELEM,gtf_file.getName()+GTF_GENE2PROTEIN_LOOKUP_SUFFIX, derivedref)) ;
							orgE.addContent(getPathDef(GTF_GENE2TR_ELEM,gtf_file.getName()+GTF_GENE2TR_LOOKUP_SUFFIX, derivedref)) ;
							orgE.addContent(getPathDef(GTF_NAME2GENE_ELEM,gtf_file.getName()+GTF_NAME2GENE_LOOKUP_SUFFIX, derivedref)) ;
							
							orgE.addContent(getPathDef(DNA_ELEM,getRelativeRef(orgroot,dna),baseref)) ;
							orgE.addContent(getPathDef(INDEXDIR_ELEM,getRelativeRef(orgroot,new File(orgroot,"index")),derivedref)) ;
							orgE.addContent(getPathDef(BLASTDB_ELEM,getRelativeRef(orgroot,new File(orgroot,"blastdb")),derivedref)) ;
							orgE.addContent(getPathDef(GTF_ELEM,getRelativeRef(orgroot,gtf_file),baseref)) ;
							orgE.addContent(getPathDef(PROTEIN_ELEM,getRelativeRef(orgroot,pepfiles[0]),baseref)) ;
							orgE.addContent(getPathDef(TRANSCRIPTOME_ELEM,getRelativeRef(orgroot,cdnafiles[0]),baseref)) ;
							
							
							root.addContent(orgE) ;
						}
					}
					
				}
				
			}
		}
		return root ;
	}

	/**
	 * Collects the taxon IDs of the given organisms; duplicates collapse.
	 */
	public static HashSet<Integer> getTaxIds(Collection<Organism> orgs) {
		HashSet<Integer> rv = new HashSet<Integer>() ;
		for(Organism org:orgs) {
			rv.add(org.getTaxId()) ;
		}
		return rv ;
	}

	/**
	 * Returns the live value view of the static taxon registry, so it reflects later
	 * registrations.
	 */
	public static Collection<Organism> getAllOrganisms() {
		return tax2org.values() ;
	}


	/**
	 * Builds and registers one organism from a config file; readOrganismElement decides how key is
	 * matched.
	 */
	public static Organism readOrganism(File xml,String key) {
		
		return new Organism(readOrganismElement(xml,key)) ;
	}	

	/**
	 * Streams the config with StAX and keeps every non-org element, such as base path definitions,
	 * plus the first org element that matches key; it then resolves the paths and returns that org
	 * element. An org matches when key equals its taxid, its symbol, the last component of its
	 * path or one of its '|'-separated syns. No match throws.
	 */
	public static Element readOrganismElement(File xml,String key) {
		Element nroot = new Element("config") ;
		boolean found = false ;
		try {
			int taxid=-1 ;
			try {
				
				// A non-numeric key leaves taxid at -1, which turns off the taxon comparison.
				taxid=Integer.parseInt(key) ;
			} catch (NumberFormatException e) {}
			
			XMLStreamReader xsr = XMLUtils.infactory.createXMLStreamReader(new FileReader(xml)) ;
			
			
			while(xsr.hasNext()) {
				int event = xsr.next() ;
				
				if(event==XMLStreamReader.START_ELEMENT && !xsr.getLocalName().equals("config")) {
					if(xsr.getLocalName().equals(ORG_ELEM)) {
						// Once a match is found, later org elements are not taken.
						if(found) continue ;
						found=	taxid >=0 && taxid==XMLUtils.getIntAttrib(xsr,"taxid",-1) ;
						if (!found) {
							found = key.equals(XMLUtils.getAttrib(xsr, "symbol", "", false)) ;
						} 
						String path = XMLUtils.getAttrib(xsr, "path", null, true) ;
						// Compares the last path component, so key "mouse" matches path
						// "genomes/mouse" where the separator is '/'.
						String [] path_sp = path.split(java.util.regex.Pattern.quote(File.separator)) ;
						if (path_sp[path_sp.length-1].equals(key)) {
							found = true ;
						}
						
						if (!found) {
							FileUtils.RecordIterator rit = new FileUtils.RecordIterator('|') ;
							rit.setLine(XMLUtils.getAttrib(xsr, "syns", "", false)) ;
							while(!found && rit.next())
								found = key.equals(rit.getRecord()) ;
							
						}
						if (found) {
							nroot.addContent(XMLUtils.readElemFromStream(xsr)) ;
						}
					} else {
						// general elements, may be required paths for derived entries
						nroot.addContent(XMLUtils.readElemFromStream(xsr)) ;
					}
				}
			}
			
			xsr.close() ;
		} catch (IOException ie) {
			throw new FRuntimeException("i/o error: %s while reading from %s and looked for %s", ie,ie.getMessage(),xml.getAbsolutePath(),key) ;
		} catch (XMLStreamException xse) {
			throw new FRuntimeException("xml error: %s while reading from %s and looked for %s", xse,xse.getMessage(),xml.getAbsolutePath(),key) ;
		}
		
		if (!found) {
			throw new FRuntimeException("cannot find organism in: %s, looked for %s", xml.getAbsolutePath(), key) ; 
		}
		
		// Resolution needs the base path definitions collected above, which is why non-org
		// elements are kept.
		nroot = XMLUtils.resolveAll(nroot) ;
		return nroot.getChild(ORG_ELEM) ;
	}
	
	
	/**
	 * Registers every organism in the resolved config and returns the whole static registry, which
	 * also holds organisms registered earlier.
	 */
	public static Collection<Organism> readOrganisms(File xml) {
		return readOrganisms(XMLUtils.getResolvedRootElement(xml)) ;
	}	
	
	public static Collection<Organism> readOrganisms(Element root) {
		Logger log = LogConfig.getLogger() ;
		
		
		for(Element e:XMLUtils.getChildren(root,ORG_ELEM)) {
			// The constructor registers the instance in the static maps, so the object itself need
			// not be kept.
			new Organism(e) ;
		}
		
		
		log.info("read %d organisms with %d aliases",tax2org.size(),lookup.size()) ;
		log.debug("aliases: %s",lookup.keySet()) ;
		
		return tax2org.values() ;
	}
	
	
	/**
	 * Builds an organism directly from files without registering it in any lookup; conf_elem stays
	 * null, so the instance getPath throws for it.
	 */
	public Organism(String name, File genome1, File gtf, File protfasta) {
		this.name = name ;
		genome_dir = genome1 ;
		gtf_file = gtf ;
		prot_fasta = protfasta ;
		path = genome1.getParent() ;
	}
	
	/**
	 * Reads the required name and taxid, then synonyms, path and the optional symbol, registering
	 * aliases as it goes; the symbol falls back to the name. The gtf and dna entries are required
	 * and throw when absent, while the other paths may be null. The name of the dna directory's
	 * parent is added as one more alias.
	 */
	public Organism(Element e) {
		this.conf_elem = e ;
		this.addAlias(name = XMLUtils.getAttrib(e, "name",null,true)) ;
		
		setTaxId(XMLUtils.getIntAttrib(e,"taxid",null)) ;
		setAliases(XMLUtils.getAttrib(e, "syns",null,false)) ;
		
		path = XMLUtils.getAttrib(e, "path", null, true) ;
		
		this.addAlias(symbol = XMLUtils.getAttrib(e,"symbol",null,false)) ;
		if (symbol == null || symbol.length()==0) {
			symbol = name ;
		}
		
		cdna_fasta = getOptionalPath(e,TRANSCRIPTOME_ELEM) ;
		gtf_file = getPath(e,GTF_ELEM) ;
		gtf_file_lookup = getOptionalPath(e,GTF_LOOKUP_ELEM) ;
		gtf_file_prot2gene = getOptionalPath(e,GTF_GENE2PROTEN_ELEM) ;
		gtf_file_tr2gene = getOptionalPath(e,GTF_GENE2TR_ELEM) ;
		
		gtf_geneseq_extract=getOptionalPath(e,GTF_GENE_EXTRACT_ELEM) ;
		gtf_geneseq_extract_lookup=getOptionalPath(e, GTF_GENE_EXTRACT_LOOKUP_ELEM) ;
		
		e.getChild(GTF_NAME2GENE_ELEM) ;
		
		gtf_file_name2id=getPath(e,GTF_NAME2GENE_ELEM,null,false) ;
		
		
		prot_fasta = getOptionalPath(e,PROTEIN_ELEM) ;
		
		indexDir = getOptionalPath(e,INDEXDIR_ELEM) ;
		
		genome_dir = getPath(e, DNA_ELEM) ;
		genome_lookup = getOptionalPath(e,GENOME_LOOKUP_ELEM) ;
		
		addAlias(genome_dir.getParentFile().getName()) ;
		
	}


	public String getPath() {
		return path ;
	}

	public int getTaxId() {
		return taxid ;
	}

	
	
	public String getSymbol() {
		return symbol ;
	}

	public String getName() {
		return name ;
	}
	
	public String getShortName() {
		return getShortName(false) ;
	}
	/**
	 * 
	 * @param abbreviation <- 'Homo sapiens' will be  'HSAP' or 'H. sapiens'  
	 */
	public String getShortName(boolean abbreviation) {
		// Uses the first two words of the name, which must have at least two: "Mus musculus" gives
		// "MMUS" when abbreviated and "M. musculus" otherwise. A second word shorter than three
		// letters is used whole.
		String [] tokens = name.split("\\s+") ;
		if (abbreviation) {
			int length = Math.min(3,tokens[1].length()) ;
			return tokens[0].charAt(0)+tokens[1].substring(0, length).toUpperCase() ;
		} else return tokens[0].charAt(0)+ ". " + tokens[1] ;
	}

	/**
	 * Same live view as getAllOrganisms.
	 */
	public static Collection<Organism> getOrganisms() {
		return tax2org.values() ;
	}

	public static Organism getOrganism(String name) {
		return getOrganism(name,false) ;
	}

	/**
	 * Tries the name as given, then in lower case, then as a trimmed integer taxon ID; a miss
	 * returns null, or throws when error_if_missing is set.
	 */
	public static Organism getOrganism(String name,boolean error_if_missing) {
		Logger log = LogConfig.getLogger() ;
		
		log.debug("check org >%s<\ncaller: %s", name, ExceptionManager.logCallerStack()) ;
		
		Organism o = lookup.get(name) ;
		
		if (o!= null) return o ;
		
		if (null !=(o=lookup.get(name.toLowerCase()))) return o ;
		
		
		try {
			
			System.err.printf("get with taxid: >%s<\n",name) ;
			
			o = getOrganism(Integer.parseInt(name.trim()),false) ;
			
			if(o!=null) return o ;
		} catch (NumberFormatException e) {

		}
		
	
		
		
		if (error_if_missing)
			throw new RuntimeException("unknown organism >" + name + "< requested (got " + lookup.size() + " known lookups to " + tax2org.size() + " organisms") ;
		else return null ;
	}
	
	
	public static Organism getOrganism(int taxid) {
		return getOrganism(taxid, false) ;
	}
	/**
	 * Looks up the taxon registry; throws instead of returning null when error_if_missing is set.
	 */
	public static Organism getOrganism(int taxid,boolean error_if_missing) {
		Organism o = tax2org.get(taxid) ;
		if (error_if_missing && o==null)
			throw new RuntimeException("unknown organism taxid: " + taxid + " requested (got " + lookup.size() + " known lookups to " + tax2org.size() + " organisms") ;
		return o ;
	}

	
	/**
	 * Writes every protein of each protein_coding gene, translated from the genome, under headers
	 * of the form >proteinId:geneId.
	 */
	public void writeProteinFasta(PrintWriter out) {
		GTFAnnotation annot = getAnnot() ;
		
		
		for(String gn:annot.getGenesByType("protein_coding")) {
			Gene g = annot.getGene(gn) ;
			for(Protein p:g.proteins.values()) {
				String seq = GenomicUtils.getProteinSeq(p,getGenome(), false) ;
				out.printf(">%s:%s\n%s\n", p.id,g.id,seq) ;
			}
		}
		
	}
	

	/**
	 * Writes FASTA records for the given protein IDs to outf, or to numbered fasta_N.fa files in
	 * outdir. At least one must be given, and outf takes precedence. IDs without a gene in the
	 * annotation are reported on stderr and skipped.
	 */
	public static void writeRepresentatives(File outf,File outdir, int fastastep,Organism org,Collection<String> protids) {
		Logger log = LogConfig.getLogger() ;
		if(outf==null && outdir==null) throw new RuntimeException("invalid input need outf or outdir") ;
		log.info("start extracting %d representative protids for %s",protids.size(),org.getName()) ;
		
		int nentries = 0 ;
		int fastaidx = 1 ;
		
		PrintWriter pw = (outf!=null?FileUtils.getWriter(outf):FileUtils.getWriter(outdir,"fasta_%d.fa",fastaidx)) ;
		GTFAnnotation annot = org.getAnnot() ;
		for(String s:protids) {
			String gid = annot.getGeneIdByProteinId(s) ;
			if (gid==null) {
				System.err.println("unknown gene to prot " + s + " in " + org.getName()) ;
				continue ;
			}
			Protein p = annot.getGene(gid).proteins.get(s) ;
			pw.printf(">%s\n",s) ;
			String seq = GenomicUtils.getProteinSeq(p,org.getGenome(), false) ;
			FastaReader.writeFasta(seq, pw) ;
			nentries++ ;
			
			if(nentries%100==0) {
				log.info("after extracting %d/%d representative protids for %s",nentries,protids.size(),org.getName()) ;
			}
			// With outdir and a positive fastastep, a new file is started after every fastastep
			// written entries: with fastastep 100, entries 1-100 go to fasta_1.fa and 101-200 to
			// fasta_2.fa. When the total is a multiple of fastastep, the last file opened stays
			// empty.
			if(outdir!=null && fastastep>0 && (nentries%fastastep)==0) {
				pw.close() ;
				fastaidx++ ;
				pw = FileUtils.getWriter(outdir,"fasta_%d.fa",fastaidx) ;
			}
		}
		pw.close() ;
		
	}
	
	@Override
	public String toString() {
		return name ;
	}
	
	/**
	 * Command-line entry. getpath and path print one organism's directory or resolved config path
	 * and return. Otherwise an -xml config is loaded, opening annotation and genome for each
	 * organism. Unless a standard-chromosome mode is set, -outxml receives a new config built from
	 * -root, -derivedroot and -orglist. With -org, writeutrs, writestandardchrs,
	 * writestandardchrtr, ovgene and writeproteins each run alone and return; the remaining modes
	 * loop over the selected organisms.
	 */
	public static void main(String args[]) {
		
		LogConfig   lc = LogConfig.configureLog(null, true) ;
		
		SimpleOptionParser cmd = new SimpleOptionParser("root","derivedroot","o","outxml","orglist","xml","orgs","org","extract","writeproteins","version",
				"overview","od","path","checkpeptides","protset","fastastep","ovgene","getpath",
				"writestandardchrs","writestandardchrtr","writeutrs",
				"check3utr") ;
		cmd.setFile("orglist","xml","protset","check3utr") ;
		cmd.setDir("root","derivedroot","od") ;
		cmd.setInt("fastastep") ;
		cmd.setOptional("orglist","orgs","root","outxml","check3utr","xml","derivedroot","org","writeproteins","od","path","protset","fastastep","o","ovgene",
				"version") ;
		
		cmd.setSwitches("extract","overview","checkpeptides","writeutrs", "writeproteins",
				"getpath","writestandardchrs","writestandardchrtr") ;
		
		
				
		if(!OptionParser.parseParams(args, false, true, true,cmd,lc)) {
			return ;
		}
		
		
		if(args.length==0) {
			
		}
		
		File od = cmd.getOptionalFile("od") ;
		
		if (cmd.isSet("getpath")) {
			if (cmd.isOptionSet("xml") && cmd.isOptionSet("org")) {
				Collection<Organism> orgs = Organism.readOrganisms(cmd.getFile("xml")) ; 
				// getOrganism reads the registry that readOrganisms has just filled.
				Organism o = getOrganism(cmd.getValue("org")) ;	
				System.out.println(o.getPath()) ;
				return ;
			} else {
				System.err.println("please set -xml < file> and -org <name, syononym or taxid>") ;
				return ;
			}	
		}
		
		
		if (cmd.isOptionSet("path")) {
			if (cmd.isOptionSet("xml") && cmd.isOptionSet("org")) {
				// An unset version selects the unversioned entry.
				String version = cmd.getOptionalValue("version","") ;
				Element e = Organism.readOrganismElement(cmd.getFile("xml"), cmd.getValue("org")) ;
				try {
					System.out.printf("%s\n",Organism.getPath(e, cmd.getValue("path"), version,true).getAbsolutePath()) ;
					return ;	
				}  catch (Exception ex) {
					System.err.println(ex.getMessage()) ;
					return ;
				}
			}
			else {
				System.err.println("please set -xml < file> and -org <name, syononym or taxid>") ;
				return ;
			}	
		}
		
		if (cmd.isOptionSet("xml")) {
			Collection<Organism> orgs = Organism.readOrganisms(cmd.getFile("xml")) ; 
			
			for(Organism o:orgs) {
				o.getAnnot(false) ;
				o.getGenome() ;
			}
			
		}
		
		// In the standard-chromosome modes -outxml names the existing config to extend, so no new
		// config is generated.
		if (cmd.isSet("writestandardchrtr") || cmd.isSet("writestandardchrs") || !cmd.isOptionSet("outxml")) {
			
		} else {
			Element e = createOrganismsXML(cmd.getFile("root"),cmd.getFile("derivedroot"),cmd.getFile("orglist")) ;
			PrintWriter pw = cmd.getWriter("outxml") ;
			pw.println(XMLUtils.prettyXML(e)) ;
			pw.close() ;
		} 
		
		// define the final list to do stuff on.
		// if no org is specified, default to the whole list.
		Vector<Organism> orgs = new Vector<Organism>() ;
		
		if (cmd.isOptionSet("org")) {
			
			// The organism comes from ConfigManager here, not from the -xml registry.
			Organism o = ConfigManager.getGenomicOrganism(cmd.getValue("org")) ;
			
			if (cmd.isSet("writeutrs")) {
				
				File utr3check = cmd.getOptionalFile("check3utr") ;
				
				
				// The check file's headers are '|'-separated, with the transcript ID in the second
				// field; the map goes from transcript ID to the expected 3' UTR sequence.
				HashMap<String,String> tr2utr3 = (null==utr3check?null:ObjectGetter.buildMap(new FastaReader<String>((_h)->{return _h.split("\\|")[1];},utr3check),(_p)->{return _p.getFirst();},(_p)->{return _p.getSecond();})) ;
				
				
				// Sequences are cut into windows of 50 bases starting every 20 bases: a 120-base
				// sequence gives windows at 0, 20, 40, 60, 80 and 100, the last two shortened to
				// 40 and 20 bases. Headers are gene.transcript-or-protein.start.
				int window = 50 ;
				int slide = 20 ;
				GenomeSequenceExtractor gex = o.getGenome() ;
				PrintWriter pw3 = FileUtils.getWriter(od,"utr3.fasta") ;
				PrintWriter pw5 = FileUtils.getWriter(od,"utr5.fasta") ;
				PrintWriter pw = FileUtils.getWriter(od,"alltr.fasta") ;
				
				ObjectGetter.apply(o.getAnnot().getGenes(), (g1)->{
					String gid = g1.id ;
					for(Transcript t:g1.transcripts.values()) {
						
						String seq = GenomicUtils.getTranscriptSeq(t, gex) ;
						int L = seq.length() ;
						for(int i1=0;i1<L;i1+=slide) {
							pw.printf(">%s.%s.%d\n%s\n",gid,t.id,i1,seq.substring(i1, Math.min(L,i1+window))) ;
						}
					}
					for(Protein p1:g1.proteins.values()) {
						
			
						
						UPair<RegionVector> utrs = p1.getUTRs() ;
						RegionVector utr5 = utrs.getFirst() ;
						RegionVector utr3 = utrs.getSecond() ;
						
				
						if(utr5.getCoveredLength()>0) {
							
							String utr5_seq = GenomicUtils.getSplicedSeq(g1.chr, g1.strand, utr5, gex, true) ;
							int L = utr5_seq.length() ;
							for(int i1=0;i1<L;i1+=slide) {
								pw5.printf(">%s.%s.%d\n%s\n",gid,p1.id,i1,utr5_seq.substring(i1, Math.min(L,i1+window))) ;
							}
						}
						if(utr3.getCoveredLength()>0) {
							
							String utr3_seq = GenomicUtils.getSplicedSeq(g1.chr, g1.strand, utr3, gex, true) ;

							String checkutrseq = (tr2utr3==null?null:tr2utr3.get(p1.parentTranscript.id)) ;
							
							// Check sequences containing "unavail" are ignored; a UTR counts as
							// matching when either sequence contains the other.
							if (checkutrseq!=null && checkutrseq.indexOf("unavail")<0)  {
								boolean ok = utr3_seq.equals(checkutrseq) || utr3_seq.contains(checkutrseq) || checkutrseq.contains(utr3_seq) ; 
								System.out.printf("will check utr3 for %s ok: %s : %s\n",p1.parentTranscript.parentGene.getLocationInfo(),p1.id,ok) ;
								if (!ok) {
									System.out.printf("\t%s\n\t%s\n\n",utr3_seq,checkutrseq) ;
								}
							}
							
							int L = utr3_seq.length() ;
							for(int i1=0;i1<L;i1+=slide) {
								pw3.printf(">%s.%s.%d\n%s\n",gid,p1.id,i1,utr3_seq.substring(i1, Math.min(L,i1+window))) ;
							}
						}
						
						
					}
				}) ;
				
				pw3.close() ;
				pw5.close() ;
				pw.close() ;
				
				
				
				return ;
			}
			if (cmd.isSet("writestandardchrs")) {
				
				o.addStandardChromosomes(cmd.getOptionalFile("outxml")) ;
				return ;
				
			}
			if (cmd.isSet("writestandardchrtr")) {
				
				o.addStandardChromosomeTranscriptome(cmd.getOptionalFile("outxml")) ;
				return ;
				
			}
			orgs.add(o) ;
			if(cmd.isOptionSet("ovgene")) {
				// The region must look like chr:start-end. Splitting on ':' and '-' must give
				// exactly three parts, so "1:100-200" is accepted and a chromosome name containing
				// '-' is not.
				String [] sp = cmd.getValue("ovgene").split("[:-]") ;
				if (sp.length!=3) {
					System.err.printf("invalid ovgene need in form chr:start-end got: >%s<\n", cmd.getValue("ovgene")) ;
					return ;
				}
				String chr =sp[0] ;
				int start = Integer.parseInt(sp[1]) ;
				int end = Integer.parseInt(sp[2]) ;
				
				System.out.printf("will get genes overlapping region: %s %d-%d\n",chr,start,end) ;
				Iterator<Gene> git = o.getAnnot().getGenes(chr, start, end) ;
				while(git.hasNext()) {
					Gene g = git.next() ;
					System.out.printf("%s (%c): %s: %d-%d\n",g.id,g.strand?'+':'-',g.chr,g.start,g.end) ;
				}
				
				return ;
			}
			// With -protset only the listed proteins are written, possibly split over several
			// files; otherwise every protein goes to -o.
			if (cmd.isSet("writeproteins")) {
				
				if (cmd.isOptionSet("protset")) {
					HashSet<String> pset = FileUtils.readSet(cmd.getFile("protset")) ;
					writeRepresentatives(cmd.getOptionalFile("o"),cmd.getOptionalFile("od"), cmd.getOptionalInt("fastastep",-1),o, pset) ;
					return ;
				}
				PrintWriter pw = cmd.getWriter("o") ;
				o.writeProteinFasta(pw) ;
				pw.close() ;
				return ;
			}
			
		}
		
		
		if (cmd.isOptionSet("orgs")) {
			// Names in the -orgs file are resolved through the registry; unknown ones are reported
			// and skipped.
			for(String s:FileUtils.readSet(cmd.getFile("orgs"))) {
				Organism o = getOrganism(s) ;
				if (o==null) {
					System.err.println("cannot find organismus named: " + s) ;
					continue ;
				}
				orgs.add(o) ;
			}
		}
		
		
		// Without -org or -orgs, every registered organism is processed.
		if(orgs.size()==0)
			orgs.addAll(getAllOrganisms()) ;
		
		System.out.printf("orgs: %s\n", orgs) ;
		
		
		boolean pepsout = false ;
		for(Organism o:orgs) {
			
			// Digests each protein with DigeUtils.digeTryptic and maps each resulting peptide to
			// the genes and protein:gene pairs that produce it. It then prints how many peptides
			// are shared by exactly i genes and by more than i genes, also as percentages of all
			// peptides: for 200 peptides norm is 0.5, so 30 peptides give 15%.
			if (cmd.isSet("checkpeptides")) {
				HashMap<String, HashSet<String>> pep2gn = new HashMap<String, HashSet<String>>() ;
				HashMap<String, HashSet<String>> pep2prot = new HashMap<String, HashSet<String>>() ;
				
				Collection<String> genes = o.getAnnot().getGenesByType("protein_coding") ;
				int np=0 ;
				for(String gn:genes) {
					Gene g = o.getAnnot().getGene(gn) ;
					for(Protein p:g.proteins.values()) {
						String pseq = GenomicUtils.getProteinSeq(p, o.getGenome(), false) ;
						Vector<String> peptides = DigeUtils.digeTryptic(pseq, 2, true, 6) ;
						ObjectGetter.apply(peptides, (_p)->MapBuilder.update(pep2gn,_p,g.id)) ;
						ObjectGetter.apply(peptides, (_p)->MapBuilder.update(pep2prot,_p,p.id+":"+g.id)) ; 
					}
					np++ ;
					if (np%100==0) System.out.printf("processed %d/%d genes\n", np, genes.size()) ;
				}
				
				int maxoverlap = NumUtils.max(ObjectGetter.map(pep2gn.values(), (h)->h.size())) ;
				
				System.out.printf("max overlap: %d, %d peptides\n",maxoverlap,pep2gn.size()) ;
				
				double norm =100.0/pep2gn.size() ;
				for(int i=1;i<=maxoverlap;i++) {
					int totest = i ;
					int eqn = ObjectGetter.filter(pep2gn.values(),(h)->h.size()==totest).size();
					int n = ObjectGetter . filter(pep2gn.values(),(h)->h.size()>totest).size();
					System.out.printf("%d peps with =%d  (%d with >%d) genes (%2.2f%% / %2.2f%%)\n",eqn,i, n,i,norm*eqn,norm*n) ;
				}
				
				if (cmd.isOptionSet("o")) { 
					// the first organism starts the table, the next ones append their rows
					PrintWriter pw = pepsout ? FileUtils.getWriter(cmd.getOptionalFile("o"), true, false) : cmd.getWriter("o") ;
					if (!pepsout) pw.printf("peptide\tlength\tgene_uniq\tprot_uniq\tgenes\tprots\n") ;
					pepsout = true ;
					for(String p:pep2gn.keySet()) {
						
						HashSet<String> pgenes = pep2gn.get(p) ;
						HashSet<String> prots = pep2prot.get(p) ;
						
						// gene_uniq and prot_uniq are true when the peptide comes from a single
						// gene or a single protein.
						pw.printf("%s\t%d\t%s\t%s\t%s\t%s\n",p,p.length(),pgenes.size()==1,prots.size()==1,StringUtils.join("|",pgenes),StringUtils.join("|",prots)) ;
						
					}
					pw.close() ;
				}
				
				
				// In peptide mode the other per-organism steps are skipped.
				continue ;
			}
			
			
			// Writes one row per gene to <taxid>.info in -od.
			if (cmd.isSet("overview") && od!= null) {
				
				System.out.printf("o: %s\n",o) ;
				
				PrintWriter pw = FileUtils.getWriter(od, "%s.info",o.getTaxId()) ;
				pw.printf("gene\tbiotype\tchr\tisoforms\tprotisoforms\tmaxnumexons\tnovelintronisoforms\tnosubisoforms\n") ;
				GTFAnnotation gtf = o.getAnnot() ;
				Iterator<Gene> it = gtf.getGenes() ;
				while(it.hasNext()) {
					Gene g = it.next() ;
					int maxexons=0 ;
					
					Protein lead = null ;
					// The lead protein is the one with the most exons; on a tie the later one in
					// iteration order wins, and genes without proteins leave it null.
					for(Protein p:g.proteins.values())  {
						maxexons = Math.max(maxexons,p.getNumExons()) ;
						if (lead != null && (lead.getNumExons() > p.getNumExons()) ) continue ; 
						lead = p ;
					}
					
					int novel_intron_prot = g.getNovelIntronIsoforms(lead).size() ;
					int n_nosub = g.getNonSubProts(lead).size() ;
					
					pw.printf("%s\t%s\t%s\t%d\t%d\t%d\t%d\t%d\n",g.id,g.biotype,
							g.chr,g.transcripts.size(),g.proteins.size(),maxexons,novel_intron_prot,n_nosub) ;
				}
				pw.close() ;
			}
			if(cmd.isSet("extract")) {
				o.extractGenes() ;
			}
			if(o!=null)
				System.out.println(o.getName() + " got " + o.getAnnot().getGenesByType("protein_coding").size() + " protein coding genes") ;
			else  {
				System.out.println("no organism selected help: ") ;
				System.out.println(cmd.getHelp()) ;
			}
		}
	}
	
}
