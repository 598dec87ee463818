/*
 * Annotates splice events, each given as a chromosome and two positions, against a gene
 * annotation. The constructor groups genes by chromosome, orders them by start and numbers them.
 * It also loads an overlap detector with each gene's interval and the gaps between genes. evalSite
 * queries that detector for one position and returns a SiteInfo holding either the genes covering
 * it or its neighbouring genes. SpliceSiteInfo pairs a donor and an acceptor SiteInfo and uses the
 * gene numbering to list the genes lying between them. eval prints such a pair, getImage draws the
 * transcripts and the event, and main reads a table of events and writes one PNG for each.
 */
package genome;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;

import lmu.utils.LogConfig;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Overlap2DDetector;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StaticMemoryTester;
import lmu.utils.plotting.RegionPicturePane;
import lmu.utils.plotting.RegionPlot;
import lmu.utils.plotting.ZoomedCoordinateConverter;
import lmu.utils.plotting.ZoomedMultiPicPlaneFrame;

/** this class is about the analysis of splice-events in context of the genome annotation.
 * 
 * We can determine
 * (1) for a given site (chr:pos): - intergenic (with the neighbouring genes and their distance)
 *                                 - the genes covering the site
 *                                 - whether the site matches a known donor/acceptor site
 *                                 - annotation of full intron - exon structure of the affected genes and transcripts
 * (2) for a pair of sites: - the genes lying between the donor and the acceptor site
 */
public class SpliceEventAnnotator {
	
	 /** info on up to one gene-splice site - which transcripts/gene are affected in which way. */
    static class TranscriptInfo {
        Exon in_exon;
        Exon pre_exon;
        Exon post_exon;    
    }
    
    /** info on up to one site */
    static class GeneSiteInfo {
        Gene gene;
        HashMap<Transcript, TranscriptInfo> affected_transcripts = null;      
        public GeneSiteInfo(Gene g, int pos) {
            this.gene = g;
        }
    }
    /**
     * Neighbouring genes of an intergenic site, copied from the IntergenicRegion hit; either may
     * be null at a chromosome end.
     */
    static class IntergenicSiteInfo {
        Gene pre_gene;
        Gene post_gene;        
    }
    /**
     * Result of evalSite for one position: affected_genes is filled when genes cover the site,
     * intergenic_info when an intergenic interval does.
     */
    public static class SiteInfo {  
        /** the chromosome ID of that site */
        public String chr;
        /** the position of the site - as the 0-based system of positions 0/1 - 1/2 - 2/3 etc. */
        public int pos;
        /** adds the genes that have the site included in their range to rv.
         * If there are none, the site is intergenic and the neighbouring genes are added */        
        public void addCoveredGenes( HashSet<Gene> rv) {
            // Covering genes take precedence; the intergenic neighbours are only used when no gene
            // was added, and either neighbour may be missing at a chromosome end.
            if ( affected_genes != null )
                rv.addAll( affected_genes.keySet());
            else {
                if ( intergenic_info.post_gene != null  ) rv.add(  intergenic_info.post_gene );
                if ( intergenic_info.pre_gene != null  ) rv.add(  intergenic_info.pre_gene );
            }
        }   
        /**
         * Stays null while no gene covers the site; addCoveredGenes and the SpliceSiteInfo
         * constructor test this null to fall back to intergenic_info.
         */
        HashMap<Gene, GeneSiteInfo> affected_genes = null;
        
        IntergenicSiteInfo intergenic_info = null;
        /**
         * Creates the map lazily; adding the same gene again replaces its GeneSiteInfo, so each
         * gene appears once.
         */
        public void addGene( Gene g ) {
            if ( affected_genes == null ) affected_genes=new HashMap<Gene, SpliceEventAnnotator.GeneSiteInfo>();
            affected_genes.put(g, new GeneSiteInfo( g, pos ));             
        }
        /**
         * A later call replaces the earlier neighbours, so when several intergenic hits occur the
         * last one evalSite passes wins.
         */
        public void addIntergenicInfo( IntergenicRegion ig ) {
            intergenic_info = new IntergenicSiteInfo();
            intergenic_info.pre_gene = ig.pre;
            intergenic_info.post_gene = ig.post;
        }        
        public SiteInfo(String chr, int pos) {
            this.chr = chr; this.pos=pos;
        }
                
        @Override
        public String toString() {
            
            // An intergenic site is reported with its neighbours even if genes were also added.
            // Distances are pos minus the upstream gene's end and the downstream gene's start
            // minus pos; pos 1500 between a gene ending at 1000 and one starting at 2300 gives 500
            // and 800.
            if ( intergenic_info != null ) { 
                String preinfo = intergenic_info.pre_gene==null?"":String.format("pre: %s(%c) %d-%d distance: %d", intergenic_info.pre_gene.id, (intergenic_info.pre_gene.strand?'+':'-'), 
                        Integer.valueOf(intergenic_info.pre_gene.start), Integer.valueOf(intergenic_info.pre_gene.end), (pos-intergenic_info.pre_gene.end)); 
                String postinfo = intergenic_info.post_gene==null?"":String.format("post: %s(%c) %d-%d distance: %d", intergenic_info.post_gene.id, (intergenic_info.post_gene.strand?'+':'-'), 
                        Integer.valueOf(intergenic_info.post_gene.start), Integer.valueOf(intergenic_info.post_gene.end), Integer.valueOf(intergenic_info.post_gene.start-pos));
                return String.format(
                        "intergenic: %s - %d - %s ", preinfo, pos, postinfo);
            }           
            
            StringBuffer sb = new StringBuffer();
            sb.append("affecting "+affected_genes.size()+" genes\n" ); 
            for( Gene g : affected_genes.keySet() ) {
                StringBuffer gbuff = new StringBuffer();
                
                boolean known_site=false;
                for( Transcript t : g.transcripts.values() ) {
                    Vector<Exon> v = t.getExons();
                    gbuff.append( String.format("\t\ttranscript: %s (%d exons)\n\t\t", t.id, Integer.valueOf(v.size())));
                    for( int i=0; i< v.size(); i++) {
                        if ( i>0) gbuff.append(" ");
                        Exon e = v.get(i);
                        // Exon bounds are printed in transcript direction with the end made
                        // exclusive: an exon with abs_start 100 and abs_end 199 prints as
                        // [100-200] on a plus-strand gene and as [200-100] on a minus-strand gene.
                        gbuff.append(String.format("[%d-%d]", Integer.valueOf(g.strand ? e.abs_start : e.abs_end+1), Integer.valueOf(g.strand ? e.abs_end+1 : e.abs_start)));
                    }
                    gbuff.append("\n");
                    
                    // Walks adjacent exon pairs, that is each intron, and marks the site as known
                    // when it equals either intron boundary; the arithmetic matches
                    // getKnownSpliceSites but does not tell donor from acceptor.
                    for( int i=1; i< v.size(); i++) {
                        Exon last = v.get(i-1);
                        Exon next = v.get(i);
                        int start = g.strand ? last.abs_end : last.abs_start;
                        int end = g.strand ? next.abs_start : next.abs_end; 
                        
                        int s_start = start; int s_end = end;
                        if ( g.strand ) { 
                            // On the plus strand the intron runs from the boundary after the
                            // previous exon's last base (abs_end+1) to the next exon's abs_start.
                            s_start = last.abs_end+1; s_end=next.abs_start;
                            if ( s_start==pos || s_end==pos )  
                                known_site=true;
                        } else {
                            // On the minus strand the exon vector runs downwards, so the intron
                            // lies between the next exon's abs_end+1 and the previous exon's
                            // abs_start.
                            s_end = last.abs_start; s_start = next.abs_end+1;
                            if ( s_start==pos || s_end==pos )  
                                known_site=true;
                        }
                    }
                }           
                // known_site is true once any transcript of the gene has the site; one line per gene
                sb.append(String.format("\tgene %s(%c) %s %d-%d known: %s\n%s\n", g.id, g.strand?'+':'-', g.biotype, g.start, g.end, Boolean.valueOf(known_site),gbuff.toString()));                
            }        
            return sb.toString();
        }
    }
    
    
	public enum SPLICE_VARIANT {
        /** an alternative splice variant that does not hit the donor/acceptor site of a known exon of the same gene */
        WITHIN_GENE,
        
        /** an alternative splice variant that does span two (fused / read-through) genes */
        CROSS_GENE,
        
        /** a splicesite in a known intron */
        INTRON_VARIANT,
        
        /** a site that is altered by shortening the intron */
        INTRON_5_SHORTER,
        
        /** a site that is altered by lengthening the intron */
        INTRON_5_LONGER,
        
        /** a shortened intron */
        INTRON_3_SHORTER,
        
        /** a longer transcript resulting from using a downstream acceptor site */
        INTRON_3_LONGER,
        
        /** a novel first donor site within an existing gene, not changing frame */
        NOVEL_IN_GENE,
        
        /** a novel first donor site within an existing gene, changing frame */
        NOVEL_IN_GENE_FRAMESHIFT
        
        
        
        
    };
    /**
     * Pairs the SiteInfo of a donor and an acceptor position and uses the start-sorted gene order
     * of the chromosome to find genes lying strictly between them.
     */
    public static class SpliceSiteInfo {
        SiteInfo donor;
        SiteInfo acceptor;
        
        /** distance between the donor and the acceptor site */
        public int length=-1; 
        
        /** will be != null, if a genomic interval between donor/acceptor contain full genes  */
        Vector<Gene> between_genes=null;        
        
        /**
         * Event labels, shown by toString.
         */
        Vector<SPLICE_VARIANT> labels = new Vector<SpliceEventAnnotator.SPLICE_VARIANT>();
        public SpliceSiteInfo( SiteInfo d, SiteInfo a, Vector<Gene> gv, HashMap<Gene, Integer> gene2chromidx ) {
            donor = d; acceptor = a;
            // Signed: it is negative when the acceptor position lies left of the donor.
            length=acceptor.pos-donor.pos;
            
            // now check whether we have genes spanning the two
            int start_gene_idx= -1;
            // The left bound is the highest gene index touched by the donor or, for an intergenic
            // donor, its upstream neighbour's index; -1 means no gene precedes it.
            if ( d.affected_genes != null ){
                for( Gene g : d.affected_genes.keySet() ) {
                    start_gene_idx=Math.max( start_gene_idx, gene2chromidx.get( g ));
                }    
            } else 
                start_gene_idx = d.intergenic_info.pre_gene==null ? -1 : gene2chromidx.get( d.intergenic_info.pre_gene );
            // The right bound is the lowest gene index touched by the acceptor or its downstream
            // neighbour; gv.size() marks the chromosome end.
            int end_gene_idx = gv.size();
            if ( a.affected_genes != null ) {
                for( Gene g : a.affected_genes.keySet() ) {
                    end_gene_idx=Math.min( end_gene_idx, gene2chromidx.get( g ));
                }
            } else 
                end_gene_idx = a.intergenic_info.post_gene==null ? end_gene_idx : gene2chromidx.get( a.intergenic_info.post_gene );
            
            // Example: a donor in gene 3 and an intergenic acceptor whose downstream neighbour is
            // gene 7 give genes 4, 5 and 6. Donor and acceptor in the same gene give equal bounds
            // and leave between_genes null, while adjacent bounds give an empty vector. Indices
            // follow start order, so a listed gene is not checked to end before the acceptor.
            if( end_gene_idx> start_gene_idx ) {
                // we return the set of genes in between the donor and the acceptor site
                between_genes = new Vector<Gene>();
                for( int i=start_gene_idx+1;i<end_gene_idx; i++ )
                    between_genes.add( gv.get(i) );
            } 
        }  
        
        /**
         * Writes the pair, any genes between the sites and both site descriptions to standard
         * output.
         */
        void print() {
            System.out.printf("%s %d-%d length: %d\n", donor.chr, donor.pos, acceptor.pos, length );
            
            if ( between_genes != null && between_genes.size()> 0 ) {
                System.out.println("\tspanning "+between_genes.size()+" genes:" );
                for( Gene g : between_genes )
                    System.out.printf("\t%s(%c) %d-%d\n", g.id, (g.strand? '+' : '-'), g.start, g.end);
            }            
            System.out.println("donor:\n"+donor );
            System.out.println("acceptor:\n"+acceptor );
        }
        @Override
        public String toString() {
            return String.format("%s %d-%d length: %s labels: %s\n", donor.chr, Integer.valueOf(donor.pos), Integer.valueOf(acceptor.pos),  Integer.valueOf(length), labels );
        }
    }
	
	/**
	 * Per-gene caches of intron donor and acceptor positions, filled together by
	 * getKnownSpliceSites.
	 */
	HashMap<Gene, HashSet<Integer> > known_donor = new HashMap<Gene, HashSet<Integer> >(), known_acceptor= new HashMap<Gene, HashSet<Integer>>();
    /**
     * Index of each gene within its chromosome's start-sorted vector in chr2genevec; numbering
     * restarts at 0 for each chromosome, so indices compare only within one chromosome.
     */
    HashMap<Gene, Integer> gene2chromidx = new HashMap<Gene, Integer>();
	
    HashMap<String, Vector<Gene> > chr2genevec=new HashMap<String, Vector<Gene>>();
	/**
	 * Per chromosome, an overlap detector holding both Gene and IntergenicRegion intervals;
	 * evalSite queries it.
	 */
	HashMap<String, Overlap2DDetector> chr2ov = new HashMap<String, Overlap2DDetector>();
	
	GenomicAnnot annot;
    
    /**
     * Gap from the upstream gene's end to the downstream gene's start.
     */
    public static class IntergenicRegion {
        public String chr; 
        public int start, end;
        public Gene pre, post;
        public IntergenicRegion(Gene pre, Gene post) {
            this.pre = pre;
            this.post = post;
            // With no upstream gene the gap starts at 0, and chr stays unset unless a downstream
            // gene supplies it.
            if ( pre == null ) start=0;
            else { start = pre.end; this.chr=pre.chr; }
            // With no downstream gene the region spans 100000000 positions past start, covering
            // the chromosome tail.
            if ( post== null )end= start+100000000;
            else { end = post.start; this.chr=post.chr;}
        }
        public String toString() {
            return "IG pre: "+pre+" post: "+post;
        }
    }
    
	/**
	 * Builds the per-chromosome indexes; it must complete before evalSite, which reads chr2ov.
	 */
	public SpliceEventAnnotator(GenomeAnnotationHandler handler) {
        // set up the Gene Vectors - by chromosome
        Iterator<Gene> git = handler.getGenes(null, null, null);
        while (git.hasNext()) {
            Gene g=git.next();
            Vector<Gene> v = chr2genevec.get( g.chr );
            if ( v == null ) chr2genevec.put( g.chr, v=new Vector<Gene>() );            
            v.add(  g );
        }
        // sort this vector according to the start position of the genes in it
        for( Map.Entry<String, Vector<Gene>> ch2v: chr2genevec.entrySet() ) {
            Vector<Gene> vg = ch2v.getValue();
            // Genes are sorted by their start field; gene2chromidx numbering and the gap detection
            // below depend on this ascending order.
            ObjectGetter.sortBy( vg, "start");
            Overlap2DDetector od = new Overlap2DDetector();
            Gene last = null;
            System.out.printf("set up vector for chr: %s\n", ch2v.getKey());
            for( int gi=0;gi<vg.size(); gi++ ) {
                Gene g = vg.get(gi);
                gene2chromidx.put( g, gi );
                // last is the gene reaching furthest right so far, so a gap is only added when the
                // next gene starts beyond it. For A 100-500, B 200-300 and C 600-900 the gaps are
                // 0-100 and 500-600; B's gap would run from 500 to 200 and is skipped, and B does
                // not replace A as last.
                IntergenicRegion ig = new IntergenicRegion( last, g );
                if ( ig.start < ig.end ) {
                    System.out.printf("\t add intergenic region: %d-%d\n", ig.start, ig.end);
                    od.add(ig.start, ig.end, 0.0, 1.0, ig);
                }
                // Every interval gets the same 0.0 to 1.0 second range, so entries differ only in
                // their genomic span.
                od.add( g.start, g.end, 0.0, 1.0, g);
                System.out.printf("\t add GENIC region: %d-%d (%s: %s (%c) %d-%d)\n", g.start, g.end, g.id, g.chr, g.strand?'+':'-',g.start, g.end);
                if ( last == null ||last.end<g.end ) last=g;                
            }
            // add the intergenic region behind the last gene
            IntergenicRegion ig = new IntergenicRegion(last, null);
            System.out.printf("\t add intergenic region: %d-%d\n", ig.start, ig.end);
            od.add(ig.start, ig.end, 0.0, 1.0, ig);
            chr2ov.put( ch2v.getKey(), od);		
        }
	}
	
	/**
	 * Collects intron boundary positions from every transcript of g and caches both sets at once,
	 * so the first call for either kind fills both maps; a gene without multi-exon transcripts
	 * caches empty sets.
	 */
	HashSet<Integer> getKnownSpliceSites(Gene g, boolean getdonor) {
        HashSet<Integer> rv=getdonor ? known_donor.get(g) : known_acceptor.get(g);
        if ( rv != null ) return rv;

        HashSet<Integer> donors=new HashSet<Integer>(), acceptors = new HashSet<Integer>();
        for ( Transcript t : g.transcripts.values() ) {
            Vector<Exon> v = t.getExons();
            for(int i=1;i<v.size(); i++ ) {                 
                Exon last = v.get(i-1);
                Exon next = v.get(i);
                int start = g.strand ? last.abs_end : last.abs_start;
                int end = g.strand ? next.abs_start : next.abs_end; 
                int s_start=start, s_end=end;
                // Plus strand: exons [100-199] then [300-399] give donor 200 and acceptor 300,
                // using the between-base positions described for SiteInfo.pos.
                if ( g.strand ) { 
                    s_start = last.abs_end+1; s_end=next.abs_start;
                    donors.add( s_start );
                    acceptors.add( s_end );
                } else {
                    // Minus strand: the vector lists [300-399] before [100-199], giving donor 300
                    // (the previous exon's abs_start) and acceptor 200 (the next exon's
                    // abs_end+1).
                    s_end = last.abs_start; s_start = next.abs_end+1;                        
                    donors.add( s_end );
                    acceptors.add( s_start );
                }                   
            }
        }
        known_donor.put( g, donors );
        known_acceptor.put(g, acceptors);
        return getdonor ? donors : acceptors;
    }
    
    /**
     * The region's object is a set of Region1D entries, each wrapping a Gene; they are unwrapped
     * into a set, and a null region yields null.
     */
    public HashSet<Gene> getGenes( Region1D<HashSet> gs ) {
    	if ( gs == null ) return null;
       	HashSet<Gene> hg = new HashSet<Gene>();
        for( Object o :  gs.getObject()) {
            Region1D rg = (Region1D)o;
            Gene g = (Gene)rg.getObject();
            hg.add( g ); 
        }
        return hg;
    }
    
    public String geneInfos( Region1D<HashSet> gs ) {
    	if ( gs == null ) return "<none>";
    	StringBuffer sb = new StringBuffer();
        for( Object o :  gs.getObject()) {
            Region1D rg = (Region1D)o;
            Gene g = (Gene)rg.getObject();            
            if ( sb.length() > 0 ) sb.append(',');
            sb.append( String.format("%s(%c)", g.id, (g.strand?'+':'-')) );
        }
        return sb.toString();
    }
    
    
    /**
     * Queries the chromosome's overlap detector at the site and sorts the hits into covering genes
     * and intergenic neighbours, printing each hit; hits of any other type are ignored.
     */
    public SiteInfo evalSite( String chr, int site ) {
    	SiteInfo si = new SiteInfo(chr, site);    	
        HashSet hits = chr2ov.get(chr).getOverlaps(site, 0.5, 0.0);
        System.out.printf("site: %s %d has %d hits:\n", chr, site, hits.size());
        for (Object o : hits) { 
            System.out.println(o); 
            if ( o instanceof Gene ) {
            	si.addGene(  (Gene)o );
            } else if ( o instanceof IntergenicRegion ) si.addIntergenicInfo( (IntergenicRegion)o );
        }
        return si;
    }
    
    
    /** draws an image of the region */
    public BufferedImage getImage( String chr, int start, int end) {    	
    	HashSet<Gene> genes = new HashSet<Gene>();
    	// start is treated as donor and end as acceptor, so the drawn genes are those at both ends
    	// plus those between them.
    	SpliceSiteInfo ssi = new SpliceSiteInfo( evalSite(chr, start), evalSite(chr, end), chr2genevec.get(chr), gene2chromidx );
    	ssi.donor.addCoveredGenes(genes);
    	ssi.acceptor.addCoveredGenes(genes);
    	if ( ssi.between_genes != null ) genes.addAll( ssi.between_genes);    	
    	// determine the draw range:    	
    	int minpos = start-50, maxpos = end+50;
    	// extend it...
    	for( Gene g : genes ) {
    		// The range pads the event by 50 and every drawn gene by 10, then is clamped at 0.
    		minpos = Math.min( g.start-10, minpos);
    		maxpos = Math.max( g.end+10, maxpos );    		
    	}
    	minpos=Math.max( minpos, 0 );
    	int length = maxpos-minpos+1;
    	// The scale keeps the drawing at about 1000 units at most and never enlarges short ranges:
    	// event 5000-6000 without genes gives 4950-6050, length 1101, factor about 0.908, while a
    	// gene at 3000-8000 widens it to 2990-8010, length 5021, factor about 0.199.
    	double factor = 1000.0/length;
    	if ( factor > 1.0) 
    		factor=1.0;
    	System.out.printf("image %d-%d length: %d factor: %2.3f\n", minpos, maxpos, length, factor );
    	ZoomedCoordinateConverter zcc = new ZoomedCoordinateConverter( length, factor, null );
        ZoomedMultiPicPlaneFrame pane = new ZoomedMultiPicPlaneFrame( length );
        pane.setZoomedConverter(zcc);
        RegionPlot.RegionDecorator plusD = new RegionPlot.RegionDecorator( Color.BLUE, true );
        RegionPlot.RegionDecorator negD = new RegionPlot.RegionDecorator( Color.RED, true );        
        // within the pane - create one region plot panel for each gene-transcript.
        RegionPicturePane rpp = pane.createRegionPane( "genes" );
        Vector<Gene> vg = new Vector<Gene>();
        vg.addAll( genes );
        ObjectGetter.sortBy( vg, "start");
        // One row per transcript, with genes in start order; exons are sorted by abs_start and
        // shifted by minpos so coordinates are relative to the drawn range, blue for plus-strand
        // and red for minus-strand genes.
        for( Gene g : vg ) {
            for (Transcript t : g.transcripts.values() ) {
                RegionVector vr = new RegionVector();
                Vector<Exon> ev = new Vector<Exon>();
                ev.addAll(t.getExons());
                ObjectGetter.sortBy(ev, "abs_start");                
                for( Exon e : ev ) {
                	vr.addRegion( new Region1D<Exon>( e.abs_start-minpos, e.abs_end-minpos, e));                		
                }
                System.out.println("add region: "+vr);
                RegionPlot rp = rpp.<Transcript>addRegion(String.format("%s(%c):%s", g.id, g.strand?'+':'-',t.id), t, vr);                
                rp.setDefaultDecorator( g.strand ? plusD : negD);
            }
        }
        
        // A final row marks the event span itself in the same shifted coordinates.
        rpp.addRegion("EVENT", null, new Region1D( start-minpos, end-minpos, null));
        rpp.update();
        System.out.printf("rpp data width: %d\n", rpp.getDataWidth());         
        pane.update();         
        BufferedImage bim = pane.getCombinedImage();
        pane.setVisible( false );
        return bim;
    }
	
    
    
    /** prints the evaluation of the splice event; always returns null */    
    public HashSet<Gene> eval( String chr, int start, int end ) {
    	// Uses the same donor/acceptor pairing as getImage; the result goes only to standard
    	// output.
    	SpliceSiteInfo ssi = new SpliceSiteInfo( evalSite(chr, start), evalSite(chr, end), chr2genevec.get(chr), gene2chromidx );
    	ssi.print();
        return null;
    }
    
    public static void main( String args[] ) throws IOException {
    	LogConfig lc = LogConfig.configureLog( null, true);
    	SimpleOptionParser cmd= new SimpleOptionParser( "gtf", "annot");
    	cmd.setFile("gtf");
    	cmd.setFile("annot");
    	if ( !OptionParser.parseParams( args, true /* exit if error */, false /* print options */, true /* print usage */, cmd, lc ) )
    		return;
    	
    	// Reuses an annotation already stored under gtf in the shared registry and loads the GTF
    	// file only when none is present, storing it for later use in the same JVM.
    	GenomeAnnotationHandler gah = (GenomeAnnotationHandler)StaticMemoryTester.registry.get("gtf");
        if ( gah == null ) 
        	StaticMemoryTester.registry.put( "gtf", gah=new GTFAnnotation( cmd.getFile("gtf")));
    	
    	SpliceEventAnnotator annot = new SpliceEventAnnotator(gah);    	
    	System.out.println( "annot loaded!");
    	Iterator<String[]> it=cmd.getFieldSetIterator("annot", "\\s+");
    	// Skips the first line of the annot table.
    	it.next();
    	while( it.hasNext() ) {
    		String sp[] = it.next();
    		// Rows need exactly four whitespace-separated fields: an id used as the PNG file name,
    		// then chr, start and end; other rows are reported and skipped. A non-numeric start or
    		// end throws NumberFormatException, which ends the run.
    		if ( sp.length!=4 ) {
    			System.err.println("need 4 params: idx chr, start, end" );
    			continue;
    		}
    		annot.eval( sp[1], Integer.parseInt(sp[2]), Integer.parseInt(sp[3]) );    		
    		BufferedImage bim = annot.getImage( sp[1], Integer.parseInt(sp[2]), Integer.parseInt(sp[3]) );
    		ImageIO.write(bim, "png", new File( sp[0]+".png"));
        } 	
    }
}
