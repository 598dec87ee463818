/*
 * Builds a per-chromosome gene index and labels query regions by the gene, promoter or intergenic
 * regions they overlap. The constructors fill chr2length first and then feed each gene through
 * add(), which files it under its chromosome's ChrAnnotation. annotate() finds that ChrAnnotation
 * and rebuilds a fresh RegionMapper from the genes, their promoters and the gaps between them.
 * RegionAnnotation turns a matched region back into a type by the class of the object attached to
 * it.
 */
package genome;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.RegionMapper;

public class GenomicAnnot {

	Logger log = LogConfig.getLogger();
	/**
	 * Promoter window in bases around each transcript's first exon, upstream and downstream by
	 * strand; both values are passed into every annotate call.
	 */
	int promoter_upstream = 800; //range to consider as promoter
	int promoter_downstream = 200;
	
	
	HashMap<String, ChrAnnotation> chr2annot = new HashMap<>();
	HashMap<String, Integer> chr2length  = new HashMap<>();
	
	
	/**
	 * Delegates to the length constructor first, so chr2length is filled before any gene is added,
	 * then adds every gene the handler's getGenes iterator yields for null and -1 arguments.
	 */
	public GenomicAnnot(GenomeAnnotationHandler handler ) {
		this(handler.getChromosomeLengths());
		Iterator<Gene> it = handler.getGenes(null, -1, -1);
		while(it.hasNext()) {
			Gene g = it.next();
			add(g);
			// Logs progress each time the running gene count reaches a multiple of 1000.
			if(genes.size() %1000 ==0)
				log.debug(String.format("loaded %d genes...\n", genes.size()));
		}
		log.debug("loaded "+genes.size()+" genes");
	}
	/**
	 * Flattens the transcripts of all genes into one id lookup and exhausts the iterator; on a
	 * duplicate transcript id the later transcript replaces the earlier one.
	 */
	public static HashMap<String, Transcript> getTranscriptLookup(Iterator<Gene> git) {
		HashMap<String,Transcript> rv = new HashMap<>();
		while(git.hasNext()) {
			Gene g  = git.next();
			for(Transcript t: g.transcripts.values()) {
				rv.put(t.id, t);
			}
		}
		return rv;
	}
	/**
	 * Field initializers run before any constructor body, so genes already exists when the first
	 * constructor calls add().
	 */
	Vector<Gene> genes = new Vector<>();


	
	/**
	 * A chromosome name that repeats keeps its last length.
	 */
	public GenomicAnnot(Iterator<Pair<String, Integer>> it) {
		while(it.hasNext()) {
			Pair<String, Integer> p = it.next();
			chr2length.put(p.getFirst(), p.getSecond());
			log.info(String.format("add %s->%d",p.getFirst(), p.getSecond()));
		}
	}

	/**
	 * Each ChrAnnotation is created lazily on the first gene of its chromosome, so only
	 * chromosomes with genes are known to annotate().
	 */
	public void add(Gene g) {
		genes.add(g);
		ChrAnnotation cha = chr2annot.get(g.chr);
		if(cha==null) 
			chr2annot.put(g.chr, cha = new ChrAnnotation(g.chr));
		cha.add(g);
	}
	
	/**
	 * Throws for a chromosome without genes; a chromosome with genes but no length leaves l null,
	 * and unboxing it into the int parameter throws a NullPointerException.
	 */
	public Vector<Vector<Region1D>> annotate(String chr, Vector<Region1D> v) {
		ChrAnnotation cha =chr2annot.get(chr);
		if(cha==null) 
			throw new RuntimeException("unknown chr: "+chr+" got: "+chr2annot.keySet());
		Integer l= chr2length.get(chr);
		return cha.annotate(l,v, this.promoter_upstream,this.promoter_downstream);
		
	}
	public static class TranscriptExon {
		Exon e;
		Transcript t;
		public TranscriptExon(Transcript t, Exon e) {
			this.t = t;
			this.e = e;
		}
		
	}
	public static class TranscriptIntron {
		Exon pre;
		Exon post;
		Transcript t;
		public TranscriptIntron(Transcript t, Exon p, Exon e) {
			this.t  =t;
			this.pre = p;
			this.post = e;
		}
	}
	/** a promoter w.r.t. to one gene, can belong to several transcripts */
	public static class Promoter implements Comparable<Promoter> {
		public Region1D region;
		public Gene gene;
		public Vector<Transcript> transcripts = new Vector<>();
		/**
		 * Plus strand spans abs_start-upstream to abs_start+downstream, minus strand the mirror,
		 * both clamped at 0; with 800/200 and abs_start 1000 that gives 200-1200 on plus and
		 * 800-1800 on minus. The transcripts list starts empty and is filled by getPromoter.
		 */
		public Promoter(Exon e,int upstream, int downstream) {
			this.gene = e.parentGene;
			if(e.parentGene.strand)
				region  = new Region1D(Math.max(0, e.abs_start-upstream),e.abs_start+downstream,this);
			else
				region = new Region1D(Math.max(0, e.abs_start-downstream),e.abs_start+upstream,this);;
		}
		public int compareTo(Promoter p) {
			return region.compareTo(p.region);
		}
		public String toString() {
			return String.format("promoter (%s %d-%d) in %s (%d transcripts)", gene.chr,region.getX1(),region.getX2(),gene.id, transcripts.size());
		}
		
	}
	public static class Intergenic {
		Region1D r;
		Gene pre;
		Gene post;
		public Intergenic(Gene pre, int last) {
			this.r =new Region1D(pre==null?0:Math.max(pre.start,pre.end)+1, last,this);
			this.pre= pre;
		}
		/**
		 * Gap from pre's right end to one before post's left end; if these do not leave a positive
		 * span (pre ends at 5000, post starts at 5001) r stays null, which annotate checks.
		 */
		public Intergenic(Gene pre, Gene post) {
			int start = pre==null ? 0: Math.max(pre.start,pre.end);
			int end = Math.min(post.start,post.end)-1;
			if(end<=start) return;
			this.r =new Region1D(start, end, this);
			this.pre = pre;
			this.post=post;
		}
		@Override
		public String toString() {
			String preinfo = pre==null ? "chr start" :String.format("%s %d-%d", pre.id, pre.start,pre.end);
			String postinfo = post==null ? "chr end" :String.format("%s %d-%d", post.id, post.start,post.end);
			return String.format("intergenic: %s (pre: %s post: %s)",r+"",preinfo,postinfo);
		}
	}
	/**
	 * Holds the genes of one chromosome paired with their leftmost coordinate; rm is replaced on
	 * every annotate call, so nothing from an earlier call carries over.
	 */
	static class ChrAnnotation {
		String chr;
		RegionMapper rm ;
		public ChrAnnotation(String chr) {
			rm =new RegionMapper();
			this.chr = chr;
		}
		
		Vector<Pair<Integer,Gene>> genes= new Vector<>();
		int n_exon_regions=0;
		int n_intron_regions = 0;
		public void add(Gene g) {
			genes.add(new Pair<Integer,Gene>(Math.min(g.start, g.end), g));
		}
		/**
		 * Each call adds every region to a new RegionMapper and compiles it.
		 */
		public Vector<Vector<Region1D>> annotate(int chr_length, Vector<Region1D> v, int upstream, int downstream) {
			rm = new RegionMapper();
			Logger log = LogConfig.getLogger();
			log.info(String.format("chr: %s exons: %d introns: %d genes: %d\n",chr, n_exon_regions,n_intron_regions, genes.size()));
			
			
			// Sorts by Pair's natural ordering, whose first element is each gene's leftmost
			// coordinate.
			Collections.sort(genes);
			int last=0;
			// lastG is the gene reaching furthest right so far, not just the previous one: with A
			// 100-900, B 200-300, C 1000-1200, lastG stays A after B, so C's gap is 900-999.
			Gene lastG = null;
			for(Pair<Integer,Gene>p : genes) {
				final int region_start=Math.min(p.getSecond().start, p.getSecond().end);
				final int region_end=Math.max(p.getSecond().start, p.getSecond().end);
				
				Gene g = p.getSecond();
				/* gene region */
					{
						Region1D r2 = new Region1D(Math.min(g.start,g.end) ,Math.max(g.start,g.end), g);
						rm.addRegion(r2);
					}
					
					/* intergenic region */
					Intergenic ig = new Intergenic(lastG, p.getSecond());
					
					
					/* promoters */
					for(Promoter pro : getPromoter(g, upstream, downstream))
						rm.addRegion(pro.region);
						
					if(ig.r != null) rm.addRegion(ig.r);
					if(lastG == null || region_end > Math.max(lastG.start, lastG.end))
						lastG= g;
				
			
				
			}
			// Closing gap from one past the furthest gene end to the chromosome length; genes is
			// never empty here because a ChrAnnotation exists only after a gene was added.
			Intergenic ig = new Intergenic(lastG, chr_length);
			rm.addRegion(ig.r);
			// compile must come after every addRegion and before annotate, which returns the
			// mapper's result for the query regions v.
			rm.compile();
			return rm.annotate(v);
		}
	}
	public static enum GenomeRegionType {INTERGENIC, GENIC, PROMOTER, INTRONIC,EXONIC};
	
	public static class RegionAnnotation {
		Region1D data_region;
		public GenomeRegionType type;
		public int min_distance_to_gene = 0; 
		Region1D overlapping_part;
		public Object annotObject;
		public String toString() {
			return ""+type;
		}
		private void init(Region1D data, Intergenic ig) {
			 type = GenomeRegionType.INTERGENIC;
			 annotObject =ig;
		}
		private void init(Region1D data, Promoter p) {
			 type = GenomeRegionType.PROMOTER;
			 annotObject =p;
		}
		private void init(Region1D data, Gene g) {
			 type = GenomeRegionType.GENIC;
			 annotObject =g;
		}
		private void init(Region1D data, TranscriptIntron g) {
			 type = GenomeRegionType.INTRONIC;
			 annotObject =g;
		}
		private void init(Region1D data, TranscriptExon te) {
			type = GenomeRegionType.EXONIC;
			annotObject =te;
		}
		/**
		 * The type is picked by the runtime class of the object attached to the matched region;
		 * any other class throws, and a null object makes getClass throw a NullPointerException.
		 */
		public RegionAnnotation(Region1D data, Region1D r) {
			data_region = data;
			Object o = r.getObject();
			if(o instanceof Intergenic) {
				init(data, (Intergenic)o);
			} else if( o instanceof Promoter) {
				init(data, (Promoter)o);
			} else if(o  instanceof Gene) {
				init(data, (Gene)o);
			} else if(o  instanceof TranscriptIntron) {
				init(data, (TranscriptIntron)o);
			}
			else if(o  instanceof TranscriptExon) {
				init(data, (TranscriptExon)o);
			}
			else throw new RuntimeException("cannot annotate with class type: "+o.getClass().getName());
				
				
		}
	}
	
	public RegionAnnotation getAnnot(Region1D data, Region1D annot) {
		return new RegionAnnotation(data,annot);
	}
	
	/**
	 * Transcripts whose first exon from getExons yields an identical window share one Promoter,
	 * since the TreeMap uses Region1D ordering as equality; values come back in region order, and
	 * a transcript without exons makes next() throw.
	 */
	public static Collection<Promoter> getPromoter(Gene g, int upstream, int downstream) {
		TreeMap<Region1D,Promoter> region2promoter = new TreeMap<Region1D,Promoter>();
		for(Transcript t : g.transcripts.values()) {
			Exon ex = t.getExons().iterator().next();
			Promoter npro = new Promoter(ex,upstream,downstream);
			Promoter pro =region2promoter.get(npro.region); 
			if(pro==null) region2promoter.put(npro.region, pro=npro);
			pro.transcripts.add(t);
		}
		return region2promoter.values();
	}
}
