/*
 * Reads and writes a text gene annotation format whose first line lists chromosome names with
 * their lengths, followed by four lines per gene. The constructor parses that header line. In full
 * mode it then loads every gene into memory and indexes it by id. In lazy mode it only scans gene
 * header lines, keeping each gene's region and the file offset of its header so that getGene can
 * later seek back and parse that one gene. Regions are tagged with a (chr, gene id) pair and
 * grouped per chromosome into RegionMappers, which are built on the first region query; getGenes
 * uses them to find overlapping genes and resolves each hit through getGene. The static serialize
 * and readGene methods define the format in both directions, and main converts GTF or database
 * annotations into it or queries an existing file.
 */
package genome.file;

import extsource.EnsemblDbHandler;

import genome.Exon;
import genome.GTFAnnotation;
import genome.Gene;
import genome.GenomeAnnotationHandler;
import genome.Protein;
import genome.Transcript;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lmu.utils.BufferedRandomAccessFile;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.RegionMapper;
import lmu.utils.SQLConnectionOptionParser;
import lmu.utils.SimpleOptionParser;

/**
 * simple filebased genome annotation accessor. Either reads all genes into memory or only their positions together with the file offsets of their entries.
 */
public class FilebasedGenomeAnnot implements GenomeAnnotationHandler {
	Logger log = LogConfig.getLogger();
	BufferedRandomAccessFile protseq_reader=null;
	HashMap<String, Integer> chr2length = new HashMap<String, Integer>();
	/**
	 * Keeps chromosomes in header order; getChromosomeLengths returns this list and main picks
	 * random chromosomes from it.
	 */
	Vector<Pair<String, Integer>> chr2length_v = new Vector<Pair<String, Integer>>();
	/**
	 * Filled only in full mode, so in lazy mode getGene reads from disk instead.
	 */
	HashMap<String, Gene> id2gene = new HashMap<String, Gene>();
	/**
	 * Filled in both modes; each region's object is a Pair of (chr, gene id), which
	 * initChr2RegionMapper and getGenes cast back.
	 */
	Vector<Region1D> gene_regions = new Vector<Region1D>();
	/**
	 * Set only in full mode; getGenes with a null chr returns an iterator over it.
	 */
	Vector<Gene> genes = null;
	/**
	 * Non-null only in lazy mode, where it maps each gene id to the byte offset of the start of
	 * its '>' header line.
	 */
	HashMap<String,Long> fp_lookup=null;
	HashMap<String,String> protid2geneid=new HashMap<String,String>();
	File annotFile=null;
	
	
	@Override
	public String getAnnotationName() {
		return annotFile.getName();
	}

	@Override
	public Vector<Region1D> getGeneRegions(String chr, Integer from, Integer to) {
		// Builds plain regions tagged with the gene id, unlike gene_regions whose objects are
		// (chr, id) pairs.
		Iterator<Gene> it = getGenes(chr, from, to);
		Vector<Region1D> v = new Vector<Region1D>();
		while (it.hasNext()) {
			Gene g = it.next();
			v.add(new Region1D(g.start, g.end, g.id));
		}
		return v;
	}

	/**
	 * next returns the buffered element and refills the buffer via fetchNext, so a fetchNext
	 * result of null ends iteration; hasNext stays false until lookAhead holds an element.
	 */
	static abstract class LookAheadIterator<E> implements Iterator<E> {
		protected abstract E fetchNext();

		E lookAhead = null;

		public boolean hasNext() {
			return lookAhead != null;
		}

		public E next() {
			E rv = lookAhead;
			lookAhead = fetchNext();
			return rv;
		}

		public void remove() {
			throw new RuntimeException("not possible in lookahead iterator!");
		}
	}

	/**
	 * Walks data indices from start up to but not including end; next returns null past the end
	 * instead of throwing.
	 */
	static class RangeIterator<E> implements Iterator<E> {
		int i = 0;
		int e = 0;
		Vector<E> data;

		public RangeIterator(Vector<E> data, int start, int end) {
			this.data = data;
			this.i = start;
			this.e = end;
		}

		public boolean hasNext() {
			return i < e;
		}

		public E next() {
			return i >= e ? null : data.get(i++);
		}

		public void remove() {
			throw new RuntimeException("remove not possible in range iterator!");
		}
	}
	
	/**
	 * Stays null until the first chromosome-based getGenes call builds it.
	 */
	HashMap<String,RegionMapper> chr2regionmapper=null;
	/**
	 * getProteinSeq returns null while this is null.
	 */
	HashMap<String,Long> protid2fasta=null;

	/**
	 * Defaults to full mode, loading every gene into memory.
	 */
	public FilebasedGenomeAnnot(File annotfile){
		this(annotfile,true);
	}
	
	public FilebasedGenomeAnnot(File annotfile,boolean full){
		this(annotfile,null,full);
	}
	
	/**
	 * Creates one mapper per header chromosome, adds each gene region to its chromosome's mapper,
	 * then compiles every mapper. A gene on a chromosome missing from the header line throws here
	 * rather than at load time.
	 */
	void initChr2RegionMapper(){
		chr2regionmapper=new HashMap<String,RegionMapper>();
		for(int i=0;i<chr2length_v.size();i++)
			chr2regionmapper.put(chr2length_v.get(i).getFirst(), new RegionMapper());
		for(Region1D gr:gene_regions){
			Pair<String,String> info=(Pair<String,String>) gr.getObject();
			RegionMapper rm=chr2regionmapper.get(info.getFirst());
			if(rm == null)
				throw new RuntimeException("gene "+info.getSecond()+" references undefined chr: "+info.getFirst()+" in file: "+annotFile.getAbsolutePath());
			rm.addRegion(gr);
		}
		for(RegionMapper rm:chr2regionmapper.values())
			rm.compile();
	}
	
	void addGeneRegion(String id,String chr,int start,int end){
		// Storing the chromosome alongside the id lets initChr2RegionMapper pick the right mapper
		// and getGenes resolve the gene by id.
		Region1D r = new Region1D(start, end, new Pair(chr,id));
		gene_regions.add(r);
	}
	
	public FilebasedGenomeAnnot(File annotfile,File protein_fastafile,boolean full){
		this.annotFile=annotfile;
		initProteinFasta(protein_fastafile);
		try {
			BufferedRandomAccessFile bfr = new BufferedRandomAccessFile(annotfile,"r", 2000);
			// The first line must be the chromosome header written by writeChromosmeLengths.
			String line = bfr.readLine();
			String[] chrom_infos = tabP.split(line);
			for (String chi : chrom_infos) {
				// Each tab-separated entry must be exactly "name,length"; for example
				// "1,1000\t2,500" yields chromosome 1 with length 1000 and chromosome 2 with
				// length 500.
				String[] sp = commaP.split(chi);
				if (sp.length != 2)
					throw new RuntimeException("invalid chromosome spec: " + chi + " line was: " + line);
				int chrlength = Integer.parseInt(sp[1]);
				chr2length.put(sp[0], chrlength);
				chr2length_v.add(new Pair<String, Integer>(sp[0], chrlength));
			}
			if(full){
				genes=readGenes(bfr);
				for(Gene g:genes){
					id2gene.put(g.id, g);
					addGeneRegion(g.id, g.chr, g.start, g.end);
				}
			}else{
				//only read gene region/position information and link to file offset
				long fp=bfr.getFilePointer();
				this.fp_lookup=new HashMap<String,Long>();
				while(null != (line=bfr.readLine())){
					if (line.length() != 0 && line.charAt(0) == '>') {
						String[] sp=tabP.split(line);
						String gid=sp[0].substring(1);
						// Header fields after the '>' are id, chr, strand, start, end and biotype,
						// so indices 3 and 4 are start and end.
						int start=Integer.parseInt(sp[3]);
						int end=Integer.parseInt(sp[4]);
						addGeneRegion(gid, sp[1], start, end);
						// fp still holds the offset from before this header was read, because
						// header lines skip the update below; seeking there later re-reads the
						// header.
						fp_lookup.put(sp[0].substring(1), fp);
						continue;
					}
					// After any non-header line, fp is the start of the next line, which becomes
					// the recorded offset if that line is a gene header.
					fp=bfr.getFilePointer();
				}
			}
			bfr.close();
		} catch (IOException e) {
			throw new RuntimeException("i/o error: " + e.getMessage()+" while readinging annot file from "+annotfile.getAbsolutePath(), e);
		}
	}

	

	void initProteinFasta(File protein_fastafile){
		
	}
	
	@Override
	public String getProteinSeq(String id) {
		if(protid2fasta == null)
			return null;
		throw new RuntimeException("not yet implemented!");
	}

	@Override
	public Iterator<Pair<String, Integer>> getChromosomeLengths() {
		return chr2length_v.iterator();
	}

	@Override
	public Protein getProtein(String id) {
		throw new RuntimeException("not yet implemented!");
	}

	@Override
	public Gene getGene(String id) {
		if(fp_lookup != null){
			// In lazy mode the id must come from this file, because a missing entry cannot be
			// unboxed to a long.
			long fp=fp_lookup.get(id);
			try {
				// A fresh reader is opened per call, so repeated lookups each pay a seek and a
				// parse of one gene.
				BufferedRandomAccessFile bfr = new BufferedRandomAccessFile(annotFile, "r", 1000);
				bfr.seek(fp);
				// Reading with full=true consumes the header, exon, transcript and protein lines
				// of the gene at fp.
				Gene ng=readGene(bfr,true);
				bfr.close();
				return ng;
			} catch (IOException e) {
				throw new RuntimeException("error: "+e.getMessage()+" while reading gene: "+id+" from fp: "+fp+" file: "+annotFile.getAbsolutePath(),e);
			}
		}
		// In full mode id2gene is filled by the constructor, so this returns null only for unknown
		// ids.
		return id2gene.get(id);
	}

	@Override
	public Iterator<Gene> getGenes(String chr, Integer from, Integer to) {
		// Runs without the brute-force cross-check.
		return getGenes(chr,from,to,false,false);
	}
	
	/**
	 * with test : perform linear lookup and verify result
	 */
	public Iterator<Gene> getGenes(String chr, Integer from, Integer to,boolean test,boolean verbose) {
		// A null chr returns every gene loaded in full mode, ignoring from and to.
		if(chr == null)
			return genes.iterator();
		if(chr2regionmapper == null)
			initChr2RegionMapper();
		RegionMapper rm=chr2regionmapper.get(chr);
		if(rm == null)
			throw new RuntimeException("unknown chr: "+chr+" got: "+chr2regionmapper.keySet());
		log.info(String.format("request genes on %s from: %s to: %s rm first: %s last: %s", chr,""+from,""+to,""+rm.getFirst(),""+rm.getLast()));
		// Null bounds default to the mapper's first and last positions, so a query such as
		// "X:100-" runs from 100 to the end of the mapped regions.
		from=from == null ? rm.getFirst():from;
		to=to == null ? rm.getLast(): to;
		Vector<Region1D> v=rm.getAllOverlapping(from, to,verbose);
		log.info("got "+v.size()+" results");
		HashSet<Region1D> bf_found=null;
		HashSet<Region1D> found=null;
		if(test){
			found=new HashSet<Region1D>();
			bf_found=new HashSet<Region1D>();
			// Brute-force reference: a linear scan over all regions on the same chromosome.
			for(Region1D r:gene_regions){
				String gchr=((Pair<String,String>) r.getObject()).getFirst();
				if(! gchr.equals(chr))
					continue;
				int maxstart=Math.max(from, r.getX1());
				int minend=Math.min(to, r.getX2());
				// Overlap is strict, so from=10, to=20 does not match a region 20-30, because
				// minend 20 is not greater than maxstart 20.
				if(minend > maxstart)
					bf_found.add(r);
			}
		}
		LinkedList<Gene> result=new LinkedList<Gene>();
		for(Region1D r:v){
			if(found != null)
				found.add(r);
			// Each hit is resolved by id through getGene, so in lazy mode every overlapping gene
			// is re-parsed from the file.
			Gene g=getGene(((Pair<?,String>)r.getObject()).getSecond());
			result.add(g);
		}
		if(test){
			// The results match only if both sets have the same size and every brute-force hit was
			// also found by the mapper.
			boolean valid=bf_found.size() == found.size();
			if(valid)
				for(Region1D r:bf_found){
					if(found.contains(r))
						continue;
					valid=false;
				}
			if(!valid){
				if(verbose){
					for(Region1D r:bf_found){
						if(found.contains(r))
							continue;
						System.out.printf("\treq %s %d-%d hit: %d-%d %s\n",chr,from,to,r.getX1(),r.getX2(),""+r.getObject());
					}
				}
				throw new RuntimeException("invalid bf found: "+bf_found.size()+" quick found: "+found.size());
			}
		}
		return result.iterator();
	}

	static Pattern tabP = Pattern.compile("\t");
	static Pattern commaP = Pattern.compile(",");

	/**
	 * chromosome lengths are written in the first line in the form: <chrname>,<chrlenght>([\t]\w+,[\d]+)*
	 * 
	 * @return map from chromosome name to length
	 */
	public static HashMap<String, Integer> writeChromosmeLengths(PrintWriter pw, Iterator<Pair<String, Integer>> it) {
		HashMap<String, Integer> rv = new HashMap<String, Integer>();
		boolean first = true;
		while (it.hasNext()) {
			Pair<String, Integer> p = it.next();
			if (!first)
				pw.print('\t');
			else
				first = false;
			pw.printf("%s,%d", p.getFirst(), p.getSecond());
			rv.put(p.getFirst(), p.getSecond());
		}
		pw.println();
		return rv;
	}

	public static void serialize(PrintWriter pw, Collection<Gene> genes) {
		serialize(pw, genes.iterator());
	}

	public static void serialize(PrintWriter pw, Iterator<Gene> genes) {
		Logger log = LogConfig.getLogger();
		int ngenes = 0;
		while (genes.hasNext()) {
			Gene g = genes.next();
			serialize(pw, g);
			++ngenes;
			// Progress is logged once per 1000 genes.
			if (ngenes % 1000 == 0)
				log.info(String.format("will serialized %d genes (current: %s)\n", ngenes, g.id));
		}
	}

	/**
	 * serialize gene g to backupfile format, four lines per gene:
	 * 
	 * <gene header>=">"<geneid>"\t"<chr>"\t"<strand:+|->"\t"<start>"\t"<end>"\t"<biotype>
	 * <exon line>=<exonid>","<abs_start>","<abs_end>("\t"<exonid>","<abs_start>","<abs_end>)*
	 * <transcript line>=<transcid>(","<exonid>)*("\t"<transcid>(","<exonid>)*)*
	 * <protein line>=<proteinid>","<transcid>","<startexon>","<transl_start>","<endexon>","<transl_end> (tab separated, may be empty)
	 */
	public static void serialize(PrintWriter pw, Gene g) {

		// Strand is written as '+' for true and '-' otherwise, matching the check on the first
		// character in readGene.
		pw.printf(">%s\t%s\t%c\t%d\t%d\t%s\n",
				g.id,
				g.chr, g.strand ? '+' : '-',
				g.start,
				g.end,
				g.biotype);
		boolean first = true;
		// All exons go on one line before the transcripts, because readGene resolves the
		// transcript line's exon ids against exons it has already parsed.
		for (Exon e : g.exons.values()) {
			if (!first)
				pw.printf("\t");
			else
				first = false;
			pw.printf("%s,%d,%d",
					e.id,
					e.abs_start,
					e.abs_end);
		}
		pw.printf("\n");
		first = true;
		for (Transcript t : g.transcripts.values()) {
			if (!first)
				pw.printf("\t");
			else
				first = false;
			boolean efirst = true;
			// Each transcript is written as its id followed by its exon ids, separated by commas.
			pw.print(t.id);
			for (Exon ex : t.getExons())
				pw.printf(",%s", ex.id);
		}
		pw.print("\n");
		first = true;
		// A gene without proteins leaves this line empty, which readGene treats as no protein
		// information.
		for (Protein p : g.proteins.values()) {
			if (!first)
				pw.printf("\t");
			else
				first = false;
			pw.printf("%s,%s,%s,%d,%s,%d",
					p.id,
					p.parentTranscript.id,
					p.start_exon,
					p.transl_start,
					p.end_exon,
					p.transl_end);
		}
		pw.print("\n");
	}

	public static Vector<Gene> readGenes(BufferedRandomAccessFile raf) {
		Vector<Gene> v = new Vector<Gene>();
		while (true) {
			// Reads genes back to back until readGene reports end of file with null.
			Gene next = readGene(raf);
			if (next == null)
				return v;
			v.add(next);
		}
	}
	public static Vector<Gene> readGenes(File f) {
		try {
			// Opens the file with a 2000-byte buffer and reads it from the start.
			return readGenes(new BufferedRandomAccessFile(f,"r",2000));
		} catch (IOException e) {
			throw new RuntimeException("error:" + e.getMessage() + " while opening gene annot file: "+f.getAbsolutePath(), e);
		}
	}

	/**
	 * read a single gene in the backupfile format from this stream
	 * 
	 * @param raf
	 * @return the gene or null at end of file
	 */
	public static Gene readGene(BufferedRandomAccessFile raf) {
		return readGene(raf,true);
	}
	public static Gene readGene(BufferedRandomAccessFile raf,boolean full) {
		try {
			String l = raf.readLine();
			if (l == null)
				return null;
			if (l.length() == 0 || l.charAt(0) != '>')
				throw new RuntimeException("invalid gene header: " + l);
			String[] sp = tabP.split(l.substring(1));
			// Exactly six fields are needed, so a biotype containing a tab would fail this check.
			if (sp.length != 6)
				throw new RuntimeException("invalid gene header, expected 6 tab separated fields after '>' (geneid, chr, strand, start,end, biotype) line: " + l);
			Gene ag = new Gene(sp[0], sp[1], sp[2].charAt(0) == '+', Integer.parseInt(sp[3]), Integer.parseInt(sp[4]), sp[5]);
			// With full=false only the header is consumed, so the stream is left at this gene's
			// exon line.
			if(! full)
				return ag;
			l = raf.readLine();
			sp = tabP.split(l);
			
			for (String exstr : sp) {
				String[] exinfo = commaP.split(exstr);
				// Each exon entry must have exactly three comma fields: id, absolute start and
				// absolute end.
				if (exinfo.length != 3) {
					throw new RuntimeException("invalid exon def: " + exstr + " expected comma separated exonid,abs_start,abs_end. line was: " + l);
				}
				Exon e = new Exon(ag, exinfo[0]);
				e.abs_start = Integer.parseInt(exinfo[1]);
				e.abs_end = Integer.parseInt(exinfo[2]);
				ag.exons.put(e.id, e);
			}
			l = raf.readLine();
			sp = tabP.split(l);
			for (String transs : sp) {
				String[] transcriptinfo = commaP.split(transs);
				// A transcript needs its id plus at least one exon id, and every exon id must
				// already be defined on the exon line.
				if (transcriptinfo.length < 2) {
					throw new RuntimeException("invalid transcript def: " + transs + " expected comma separated transcriptid,exon1,exon2.... line was: " + l);
				}
				Transcript t = new Transcript(ag, transcriptinfo[0]);
				ag.transcripts.put(t.id, t);
				for (int i = 1; i < transcriptinfo.length; i++) {
					Exon ex = ag.exons.get(transcriptinfo[i]);
					if (ex == null) {
						throw new RuntimeException(String.format("transcript: %s uses undefined exon: %s line was: %s\n", t.id, transcriptinfo[i], l));
					}
					t.addExon(ex);
				}
			}
			l = raf.readLine();
			// An empty protein line ends the gene; otherwise every entry must have six fields.
			if (l.length() == 0) // no prot info
				return ag;
			sp = tabP.split(l);
			for (String prots : sp) {
				String[] protinfo = commaP.split(prots);
				if (protinfo.length != 6) {
					throw new RuntimeException("invalid prot def: " + prots + " expected comma separated protid,transcriptid,startexon,starttransinstartexon,endexon,endtransinendxon line was: " + l);
				}
				Transcript t = ag.transcripts.get(protinfo[1]);
				if (t == null) {
					throw new RuntimeException(String.format("protein: %s uses undefined transcript: %s line was: %s\n", protinfo[0], protinfo[1], l));
				}
				// Fields 2 and 4 are the start and end exon ids and fields 3 and 5 the translation
				// positions, which accounts for the argument order.
				Protein p = new Protein(t, protinfo[0], protinfo[2], protinfo[4], Integer.parseInt(protinfo[3]), Integer.parseInt(protinfo[5]));
				// The protein is linked both from its transcript and from the gene's protein map.
				t.protein = p;
				ag.proteins.put(p.id, p);
			}
			return ag;
		} catch (IOException e) {
			throw new RuntimeException("error:" + e.getMessage() + " while reading next gene from file:"+raf.getFile().getAbsolutePath(), e);
		}
	}
	
	public String getAnnotation(Gene g){
		StringWriter sw=new StringWriter();
		PrintWriter pw=new PrintWriter(sw);
		// Renders the gene in the same four-line file format; closing the writer flushes it into
		// the StringWriter.
		serialize(pw,g);
		pw.close();
		return sw.getBuffer().toString();
	}

	/**
	 * converts a gtf file or a database annotation into the backup file format, or queries/tests an existing backup file.
	 */
	public static void main(String[] args) throws Exception {
		SQLConnectionOptionParser sql=new SQLConnectionOptionParser();
		OptionParser.Option o=sql.getOption("db");
		// Gives the database option a default so that runs not using the database still parse.
		o.default_value="unset";
		SimpleOptionParser cmdline = new SimpleOptionParser("db2file","i", "gene","gtf","o","region","test");
		cmdline.setFile("i", "gtf");
		cmdline.setSwitches("test");
		cmdline.setOptional("db2file","i", "gene","gtf","o","region");
		if (!OptionParser.parseParams(args, true, false, true, new OptionParser[]{cmdline,sql}))
			return;
		
		String geneid=cmdline.isOptionSet("gene") ? cmdline.getValue("gene") : null;
		// Writes the chromosome header first, then every gene, since the reader expects the header
		// on the first line.
		if(cmdline.isOptionSet("gtf")){	//transform an ensemblgtf into a backup
			GTFAnnotation gtf = new GTFAnnotation(cmdline.getFile("gtf"));
			PrintWriter pw = new PrintWriter(cmdline.getFile("o"));
			FilebasedGenomeAnnot.writeChromosmeLengths(pw, gtf.getChromosomeLengths());
			FilebasedGenomeAnnot.serialize(pw, gtf.getGenes(null, null, null));
			pw.close();
		}
		if(cmdline.isOptionSet("i")){
			// Opens the input file in lazy mode, so only regions and offsets are loaded up front.
			FilebasedGenomeAnnot fbg=new FilebasedGenomeAnnot(cmdline.getFile("i"),false);
			if(geneid != null){
				Gene g=fbg.getGene(geneid);
				System.out.printf("%s %s %d-%d %c transcripts: %d proteins: %d exons: %d\n",
						g.id,g.chr,g.start,g.end,g.strand ? '+' : '-',g.transcripts.size(),g.proteins.size(),g.exons.size());
				return;
			}
			if(cmdline.isOptionSet("region")){
				// Accepts "chr:from-to" with either bound optional, for example "X:100-" gives
				// from=100 and to=null; the colon itself is required.
				Pattern regp=Pattern.compile("(\\w+):(?:(\\d+)?-(\\d+)?)?");
				String reg=cmdline.getValue("region");
				Matcher m=regp.matcher(reg);
				if(!m.matches())
					throw new RuntimeException("expected region in format: "+regp.pattern());
				Integer from=m.group(2) != null ? Integer.parseInt(m.group(2)) : null;
				Integer to=m.group(3) != null ? Integer.parseInt(m.group(3)) : null;
				String chr=m.group(1);
				System.out.printf("requested region: %s:%d-%d\n", chr,from,to);
				fbg.getGenes(chr, from, to);
			}
			if(cmdline.isSet("test")){
				int nchr=fbg.chr2length_v.size();
				HashMap<String,Integer> chr2l=new HashMap<String,Integer>();
				Iterator<Pair<String,Integer>> it=fbg.getChromosomeLengths();
				while(it.hasNext()){
					Pair<String,Integer> p=it.next();
					chr2l.put(p.getFirst(),p.getSecond());
				}
				// Runs 10000 random queries within a random chromosome's length, with bounds
				// sorted so that x is at most y.
				for(int testi=0;testi<10000;testi++){
					String rchr=fbg.chr2length_v.get((int)(Math.random()*nchr)).getFirst();
					int maxl=chr2l.get(rchr);
					int r1=(int) (Math.random()*maxl);
					int r2=(int) (Math.random()*maxl);
					int x=Math.min(r1,r2);
					int y=Math.max(r1,r2);
					System.out.printf("next test(%d): %s %d-%d\n", testi+1, rchr,x,y);
					try{
						fbg.getGenes(rchr, x,y,false,false);
					}catch(Exception e){
						// A query that throws is repeated with brute-force checking and verbose
						// output so that mismatching regions are printed.
						fbg.getGenes(rchr, x,y,true,true);
					}
				}
			}
			return;
		}
		if(cmdline.isOptionSet("db2file")){
			EnsemblDbHandler dbh=new EnsemblDbHandler(sql.getKeepAliveConnection());
			PrintWriter out=new PrintWriter(cmdline.getValue("db2file"));
			HashMap<String,Integer> chr2l=writeChromosmeLengths(out, dbh.getChromosomeLengths());
			Collection<Gene> genes=dbh.getGenes();
			Vector<Gene> filtered=new Vector<Gene>();
			for(Gene g:genes){
				// Genes on chromosomes absent from the written header are dropped, so
				// initChr2RegionMapper will not reject them when the file is read back.
				if(chr2l.get(g.chr) == null)
					continue;
				filtered.add(g);
			}
			serialize(out, filtered);
			out.close();
		}
	}
}
