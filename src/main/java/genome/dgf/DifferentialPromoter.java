/*
 * Compares per-condition footprints in gene promoters between two conditions. The default mode of
 * main writes, for each pair of conditions, a tab-separated file of promoter blocks: each merged
 * footprint lists the conditions that have it, its motif hits and one line per condition
 * footprint. init parses one such block back into a DifferentialPromoter, deduplicating footprints
 * and linking each to its merged footprints, and calcFpMotifOverlaps then attaches overlapping
 * motif hits. readDiffPromoters2 reads a whole file block by block and can write an offset index,
 * so one promoter can later be reopened with the (File,long) constructor and drawn by
 * getPromoterImage. A further mode scans raw cleavage counts for positions where the two
 * conditions change differently.
 */
package genome.dgf;

import experimentCGX.Condition;
import experimentCGX.Experiment;

import genome.Gene;
import genome.GenomeAnnotationHandler;
import genome.GenomicAnnot;
import genome.TFMotifHit;
import genome.TranscriptionFactorMotif;
import genome.reads.BAMHandler;
import genome.reads.gui.CoverageImage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Pattern;

import lmu.utils.BufferedRandomAccessFile;
import lmu.utils.ColorManager;
import lmu.utils.EnumGetter;
import lmu.utils.ImageUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.OptionParser;
import lmu.utils.OverlapDetector;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.SimpleOptionParser;

public class DifferentialPromoter 
{
	/**
	 * Precompiled once and shared, because init splits every line of the file on tabs.
	 */
	static Pattern tabP = Pattern.compile("\t");
	
	Logger log = LogConfig.getLogger();
	
	/**
	 * One footprint of one condition, in absolute coordinates; init keeps a single instance per
	 * (condition, from, to) even if several merged footprints list it.
	 */
	public static class CondFootprint implements Comparable<CondFootprint>
	{
		public String cond_name;
		public int abs_from; 
		public int abs_to;
		public double fos_score;
		/**
		 * Cache for isDifferential; null means not yet computed, so the result is fixed after the
		 * first call.
		 */
		Boolean diff=null;
		public Vector<MatchedFps> matched = null;
		
		public Vector<TFMotifHit> motif_hits = new Vector<TFMotifHit>();
		
		/**
		 * A footprint is differential only if every merged footprint it belongs to is
		 * differential; one with no merged footprint counts as differential.
		 */
		public boolean isDifferential()
		{
			if (diff!=null) return diff;
			if (matched==null) return diff=true;
			
			for (MatchedFps mfp: matched)
			{
				if (mfp.differential==false) return diff=false;
			}
			return diff=true;
		}
		
		/**
		 * Creates the list lazily, so matched stays null for a footprint never added to a merged
		 * footprint, which isDifferential treats as differential.
		 */
		void addMatched(MatchedFps mfp)
		{
			if (matched==null)
				matched = new Vector<MatchedFps>();
			matched.add(mfp);
		}
		

		/**
		 * Orders by condition name, then start, then end; init uses this ordering in a TreeMap to
		 * detect duplicate footprints.
		 */
		@Override
		public int compareTo(CondFootprint cfp) {
			int diff = cond_name.compareTo(cfp.cond_name);
			if(diff!=0) return diff;
			diff = abs_from- cfp.abs_from;
			if(diff!=0) return diff;
			return abs_to- cfp.abs_to;
		}
		
		public String toString()
		{
			return String.format("%s:%d:%d-%d FOS: %2.3f", cond_name, abs_to-abs_from, abs_from, abs_to, fos_score);
		}
		
	}
	
	/**
	 * A merged footprint region read from a MERGEDFP header, with the condition footprints listed
	 * under it; differential is set by init when fewer than two conditions are named on the
	 * header.
	 */
	public static class MatchedFps 
	{
		public boolean differential = false;
		public Region1D merged_region;
		
		public Vector<CondFootprint> footprints = new Vector<CondFootprint>();
		public HashSet<String> conds = new HashSet<String>(); 
		
		/**
		 * Rebuilds the condition set from the attached footprints, so it can differ from the conds
		 * field parsed from the header.
		 */
		public String toString()
		{
			HashSet<String> conds = new HashSet<String>();
			for (CondFootprint cfp : footprints)
			{
				conds.add(cfp.cond_name);
			}
			
			return String.format("%d-%d diff: %s fps: %d conds: %s ", 
					merged_region.getX1(), merged_region.getX2(),
					"" + differential,footprints.size(), "" + conds);
		}
	}
	
	/**
	 * Cache for isDifferential, computed on first call from the footprints then present.
	 */
	Boolean differential = null;
	/**
	 * True as soon as any footprint is differential, so one condition-specific footprint makes the
	 * whole promoter differential.
	 */
	public boolean isDifferential()
	{
		if (differential!=null) return differential;
		for (CondFootprint cfp : footprints)
		{
			if (cfp.isDifferential()) return differential = true;
		}
		return differential =false;
	}
	
	String condinfo=null;
	
	
	/**
	 * Counts footprints per condition and caches the map's text, e.g. two footprints of A and one
	 * of B give {A=2, B=1}; key order follows HashMap and is not fixed.
	 */
	public String getCondInfo()
	{
		if (condinfo!=null) return condinfo;
		HashMap<String, Integer> c2fp = new HashMap<String, Integer>();
		for (CondFootprint cfp : footprints)
		{
			Integer c = c2fp.get(cfp.cond_name);
			c2fp.put(cfp.cond_name, 1+ (c==null ? 0 : c));
		}
		return condinfo = c2fp.toString();
	}
	
	public String gene_id = null;
	public boolean gene_strand;
	public String chr;
	
	/**
	 * File offset where init started reading this promoter; written to the index so the block can
	 * be reopened by seeking there.
	 */
	public long fp=0;
	
	
	
	public Vector<MatchedFps> matched_fps = new Vector<DifferentialPromoter.MatchedFps>();
	public Vector<CondFootprint> footprints = new Vector<CondFootprint>();
	public Vector<Region1D> abs_motif_hits = new Vector<Region1D>();
	
	/**
	 * Cached counters; -1 means not computed yet, and any value of zero or more is returned as is.
	 */
	int diff_fps = -1;
	int motif_diff_fps = -1;
	/**
	 * Counts footprints that are both differential and overlapped by at least one attached motif
	 * hit, so it depends on calcFpMotifOverlaps having run.
	 */
	public int getNumDiffFpsWithMotifs()
	{
		if (motif_diff_fps>=0) return motif_diff_fps;
		motif_diff_fps=0;
		for (CondFootprint cfp : footprints)
		{
			if (cfp.isDifferential()==false) continue;
			if (cfp.motif_hits.size()==0) continue;
			++motif_diff_fps;
		}
		return motif_diff_fps;
	}
	
	int motif_fps = -1;
	public int getNumFpsWithMotifs()
	{
		if (motif_fps>=0) return motif_fps;
		motif_fps=0;
		for (CondFootprint cfp : footprints)
		{
			
			if (cfp.motif_hits.size()==0) continue;
			++motif_fps;
		}
		return motif_fps;
	}
	
	/**
	 * Number of differential footprints, evaluated once; later changes to footprints are not
	 * reflected.
	 */
	public int getNumDiffFps()
	{
		if (diff_fps>=0) return diff_fps;
		diff_fps=0;
		for (CondFootprint cfp : footprints)
		{
			if (cfp.isDifferential()==false) continue;
			++diff_fps;
		}
		return diff_fps;
	}
	public Region1D region;
	
	/**
	 * Section header names; each constant registers itself with EnumGetter under its name, so get
	 * maps the first field of a '>' line to a constant, and init treats a null result as a data
	 * line.
	 */
	enum HEADERS
	{
		PROMOTER("PROMOTER"),
		MERGEDFP("MERGEDFP"),
		FOOTPRINTS("FOOTPRINTS"),
		MOTIFS("MOTIFS");
		;
		String name;
		HEADERS(String n){name=n; EnumGetter.add(n, this);}
		
		public static HEADERS get(String n)
		{
			return (HEADERS)EnumGetter.get(n);
		}
	}

	public DifferentialPromoter() {}




	
	
	
	
	/**
	 * Lines consumed by the last init call, empty lines included; readDiffPromoters2 adds it to
	 * its running line count.
	 */
	int nlines= 0;
	
	/**
	 * Attaches to each footprint the motif hits overlapping it by at least 3; both lists are
	 * sorted first, and result i of annotateOverlapping is read as the hits for fp_regions entry
	 * i.
	 */
	public void calcFpMotifOverlaps()
	{
		Vector<Region1D> fp_regions = new Vector<Region1D>();
		for (CondFootprint cfp : footprints)
		{
			Region1D r = new Region1D(cfp.abs_from, cfp.abs_to, cfp);
			fp_regions.add(r);
		}
		Collections.sort(fp_regions);
		
		Collections.sort(abs_motif_hits);
		Vector<Region1D> mixed = new Vector<Region1D>();
		mixed.addAll(fp_regions); mixed.addAll(abs_motif_hits);
		Collections.sort(mixed);
		
	
		
		
		Vector<Vector<Region1D>> v = OverlapDetector.annotateOverlapping(fp_regions, abs_motif_hits);
		for (int i=0; i < fp_regions.size();++i)
		{
			Region1D fp_r = fp_regions.get(i);
			CondFootprint cfp = (CondFootprint)fp_r.getObject();
			Vector<Region1D> mv = v.get(i);
			if (mv==null) continue;
			
			for (Region1D r : mv)
			{
				int ov = r.getOverlap(fp_r);
				// Overlaps of 0, 1 or 2 are ignored, so a motif only touching the edge of a
				// footprint is not attached.
				if (ov<3) continue;
				TFMotifHit tfm = (TFMotifHit)r.getObject();
				cfp.motif_hits.add(tfm);
			}
		}
	}

	/**
	 * Reopens a single promoter block from a file offset, typically the filepos column of the
	 * index; motif objects are deduplicated only within this promoter because a fresh map is used.
	 */
	public DifferentialPromoter(File f, long fpos) throws IOException
	{
		BufferedRandomAccessFile bfr = new BufferedRandomAccessFile(f, "r", 1000);
		// The offset must point at a PROMOTER header line, otherwise init reports data lines as
		// unexpected until it meets a header.
		bfr.seek(fpos);
		init(bfr, new TreeMap<TranscriptionFactorMotif, TranscriptionFactorMotif>(), 0);
		calcFpMotifOverlaps();
	}
	
	
	/**
	 * Used for sequential reading; m2m is shared across calls so equal motifs map to one object,
	 * and ln is the running line number.
	 */
	public DifferentialPromoter(BufferedRandomAccessFile bfr,
			TreeMap<TranscriptionFactorMotif, TranscriptionFactorMotif> m2m, int ln) throws IOException
	{
		init(bfr, m2m, ln);
		
		calcFpMotifOverlaps();
	}
	
	/**
	 * Widens the promoter region to include 20 bases on each side of every footprint, clamped at
	 * 0; e.g. region 1000-2000 and a footprint 1990-2010 give 1000-2030.
	 */
	void updateRegion()
	{
		int minx = region.getX1();
		int maxx = region.getX2();
		for (CondFootprint fp : footprints)
		{
			minx = Math.min(fp.abs_from-20, minx);
			maxx = Math.max(fp.abs_to+20, maxx);
		}
		minx = Math.max(0, minx);
		
		region = new Region1D(minx, maxx, this);
	}
	
	
	
	/**
	 * Draws the cleavage profiles of both conditions over only the bases within 20 of a
	 * differential footprint, gaps removed, as two stacked coverage images; every differential
	 * footprint's condition name must be cond1 or cond2, since the unboxed map lookup requires it.
	 */
	public BufferedImage getPromoterImage(String cond1, File cond1bam, String cond2, File cond2bam)
	{
		updateRegion();
		
		// One slot per base of the region; -1 marks a base that is not drawn.
		int [] positions = new int[region.getX2()-region.getX1()];
		
		for (int i=0;i < positions.length;++i)
			positions[i] = -1;
			
		
		Vector<Region1D> vfp = new Vector<Region1D>();
		
		HashMap<String, Integer> cond2i = new HashMap<String, Integer>();
		cond2i.put(cond1,0);
		cond2i.put(cond2,1);
		
		// Cleavage counts for the whole widened region, requested with both bounds shifted by one.
		int [] clev1 = BAMHandler.getCleavage(cond1bam, "chr"+chr, region.getX1()+1 , region.getX2()+1);
		int [] clev2 = BAMHandler.getCleavage(cond2bam, "chr"+chr, region.getX1()+1 , region.getX2()+1);
		
		for (CondFootprint fp : footprints)
		{
			if (fp.isDifferential()==false) continue;
			
			int condi = cond2i.get(fp.cond_name);
			int [] clev = condi==0 ? clev1 : clev2;
			
			// Marks each base within 20 of the footprint (clamped to the region) as drawn by
			// setting it to 0.
			int start = Math.max(0, fp.abs_from-20-region.getX1());
			int end = Math.min(positions.length, fp.abs_to+20-region.getX1());
			for (int i=start;i < end;++i)
			{
				positions[i]=0;
			}
			
			Region1D r = new Region1D(fp.abs_from, fp.abs_to, fp);
			vfp.add(r);
		}
		Collections.sort(vfp);
		
		int allp = 0;
		
		// Replaces the marks with consecutive drawn positions, compressing the x axis; e.g. marked
		// offsets 10 to 59 in a 100-base region become 0 to 49 and allp is 50.
		for (int i=0; i < positions.length;++i)
		{
			if (positions[i]<0) continue;
			positions[i] = allp++;
		}
		
		// At least one position, so a promoter without differential footprints still gets an image.
		int [] rvp1 = new int [Math.max(1, allp)];
		int [] rvp2 = new int [Math.max(1, allp)];
		
		for (CondFootprint fp : footprints)
		{
			if (fp.isDifferential()==false) continue;
			
			int condi = cond2i.get(fp.cond_name);
			int [] clev = condi==0 ? clev1 : clev2;
			int[] target = condi==0 ? rvp1 : rvp2;
			int start = Math.max(0, fp.abs_from-20-region.getX1());
			int end = Math.min(positions.length, fp.abs_to+20-region.getX1());
			// Copies both conditions' counts into the compressed arrays starting at the drawn
			// position of the first marked base; overlapping windows write the same values again.
			for (int i=start, j=positions[start];i < end;++i, ++j)
			{
				rvp1[j]=clev1[i];
				rvp2[j]=clev2[i];
			}
			Region1D r = new Region1D(fp.abs_from, fp.abs_to, fp);
			vfp.add(r);
		}
		
		int peak1 = CoverageImage.getPeak(rvp1, 0, rvp1.length);
		int peak2 = CoverageImage.getPeak(rvp2, 0, rvp2.length);
		
		int maxpeak = Math.max(peak1, peak2);
		
		// Only printed below; the images are scaled by CoverageImage itself.
		double factor = 300.0/(double)maxpeak;
		
		Iterator<Color> cit = ColorManager.getColorIterator();
		CoverageImage cim1 = new CoverageImage();
		CoverageImage cim2 = new CoverageImage();
		cim1.addCoverage("c1", cit.next(), rvp1);
		cim2.addCoverage("c2", cit.next(), rvp2);
		
		

		BufferedImage bim = new BufferedImage(Math.max(1, allp), Math.max(1, maxpeak), BufferedImage.TYPE_3BYTE_BGR);
		Color gray1 = new Color(200,200,200);
		Color gray2 = new Color(235,235,235);
		
		// Groups the differential footprints into overlapping clusters, each carrying the set of
		// footprints it covers.
		Vector<Region1D<HashSet>> v = OverlapDetector.getOverlaps(vfp);
		
		
		
		System.out.printf("%d-%d got %d positions visualized positions to %d footprints peaks: %d,%d factor: %2.1f\n", 
				region.getX1(), region.getX2(), allp, footprints.size(), peak1, peak2, factor);
		
		for (int i=0; i < v.size();++i)
		{
			Region1D<HashSet> r = v.get(i);
			
			HashSet<String> condnames = new HashSet<String>();
			for (Object o2: r.getObject())
			{
				CondFootprint cfp = (CondFootprint) o2;
				condnames.add(cfp.cond_name);
			}
			// A cluster made of one condition's footprints gets the lighter gray; clusters with
			// both conditions get the darker one.
			Color cg = condnames.size()==1 ? gray2: gray1;
			
			System.out.printf("l:%d %d-%d got %d annot: %s\n", 
					r.getX2()-r.getX1(),
					r.getX1(), r.getX2(), r.getObject().size(),
					r.getObject()+"");

			System.out.printf("%d-%d=%d %d-%d=%d\n", 
					r.getX1(), region.getX1(),  r.getX1()-region.getX1(), r.getX2(), region.getX1(),  r.getX2()-region.getX1());
			
			System.out.printf("%d - %d\n", positions[r.getX1()-region.getX1()],   positions[r.getX2()-region.getX1()-1]);
			// Shades from the drawn position of the cluster's first base to that of its last base
			// (end minus one), in both images.
			cim1.addBackground( positions[r.getX1()-region.getX1()],  positions[r.getX2()-region.getX1()-1],cg );
			cim2.addBackground( positions[r.getX1()-region.getX1()],  positions[r.getX2()-region.getX1()-1],cg );				
			
		}
		
		BufferedImage bim1 = cim1.getImage(200);
		BufferedImage bim2 = cim2.getImage(200);
		  // Stacks the first condition's image above the second's, using the first image's width
		  // for both.
		  BufferedImage out = new BufferedImage(bim1.getWidth(),
	                bim1.getHeight() + bim2.getHeight(),
	                BufferedImage.TYPE_3BYTE_BGR);
		  Graphics2D g2 = out.createGraphics();
		  g2.drawImage(bim1, null, 0, 0);
		  g2.drawImage(bim2, null, 0, bim1.getHeight());
		  g2.dispose();
		 
		 return out;
		
	}
	
	/**
	 * Parses one promoter block: the first PROMOTER header sets gene, chromosome, strand and
	 * region, MERGEDFP starts a merged footprint, and MOTIFS and FOOTPRINTS switch how following
	 * data lines are read; it stops at end of file or at the next PROMOTER header.
	 */
	public void init(BufferedRandomAccessFile bfr,
			TreeMap<TranscriptionFactorMotif, TranscriptionFactorMotif> m2m, int ln) throws IOException 
	{
		this.fp = bfr.getFilePointer();
		String line = null;
		boolean gotheader = false;
		// Reusable lookup key for m2m, so a new motif object is created only for an unseen source
		// and id.
		TranscriptionFactorMotif q = new TranscriptionFactorMotif(null, null);
		MatchedFps current_merged = null;
		CondFootprint current_cond = new CondFootprint();
		// Keeps one CondFootprint per (condition, from, to) within this promoter, so a footprint
		// listed under several merged footprints collects all of them in matched.
		TreeMap<CondFootprint, CondFootprint>  footprint_set = new TreeMap<CondFootprint, CondFootprint>();
		
		String [] sp=null;
		// 0 before any section header (data lines are reported and skipped), 1 for motif hits, 2
		// for footprints.
		int mode = 0;
		nlines=0;
		
		while (true)
		{
			
			line = bfr.readLine();
			if (line==null) return;
			++ln;
			++nlines;
			if (line.length()==0) continue;
			HEADERS h = null;
			if (line.length()>0 && line.charAt(0)=='>')
			{
				// Takes the text after the last '>', so ">>>PROMOTER", ">>MERGEDFP" and ">MOTIFS"
				// all split to a header name in the first field.
				String suff = line.substring(line.lastIndexOf('>')+1);
				sp = tabP.split(suff);
				h = HEADERS.get(sp[0]);

			}

			
			if (h==null)
			{
				if(mode==0) {System.err.println("unexpected line : " + line);  continue;}
				sp = tabP.split(line);
				
				switch (mode)
				{
				// Motif hit fields are source, id, strand, start offset, end offset and p-value;
				// offsets are relative to the current merged footprint's start, so a MERGEDFP
				// header must precede this section.
				case 1: // motif hit 
					
					q.source = sp[0]; q.id =sp[1];
					TranscriptionFactorMotif tfm = m2m.get(q);
					
					if (tfm==null)
					{
						tfm = new TranscriptionFactorMotif(q.source, q.id);
						m2m.put(tfm, tfm);
					}
					TFMotifHit tfmh = new TFMotifHit(tfm, sp[2].charAt(0)=='+', current_merged.merged_region.getX1()  +Integer.parseInt(sp[3]), current_merged.merged_region.getX1()+ Integer.parseInt(sp[4]), Double.parseDouble(sp[5]));
					Region1D tfr = new Region1D(tfmh.start, tfmh.end, tfmh);
					abs_motif_hits.add(tfr);
					break;
				// Footprint fields are condition, start offset, end offset and score, written by
				// writeFootPrintInfos.
				case 2: // footprint
					
					CondFootprint cfp = new CondFootprint();
					cfp.cond_name = sp[0];
					cfp.abs_from = current_merged.merged_region.getX1()+Integer.parseInt( sp[1]);
					cfp.abs_to = current_merged.merged_region.getX2()+ Integer.parseInt(sp[2]);
					cfp.fos_score = Double.parseDouble( sp[3]);
					CondFootprint test = footprint_set.get(cfp);
					if (test==null)
					{
						footprint_set.put(cfp,cfp);
						footprints.add(cfp);
					}
					else cfp = test;
					
					cfp.addMatched(current_merged);
					
					current_merged.footprints.add(cfp);
					break;
					
				default: break;
				}
			}
			else
			{
				switch (h)
				{
				// A second PROMOTER header belongs to the next block; the pointer is moved back by
				// the line length plus one terminator byte so the next call starts on that header.
				case PROMOTER: if (gotheader) {bfr.seek(bfr.getFilePointer()-line.length()-1); return;}
				
					gene_id = sp[1];
					chr = sp[2]; // chromosome
					gene_strand = sp[3].charAt(0)=='+';
					this.region = new Region1D(Integer.parseInt(sp[4]), Integer.parseInt(sp[5]), this);
					gotheader=true;
					break;
				case MERGEDFP:   // merged footprint
					current_merged = new MatchedFps();
					// Condition names start at the fourth field; for a footprint present in only
					// one condition the merged footprint is marked differential.
					for (int si = 3; si < sp.length; ++si)
						current_merged.conds.add(sp[si]);
					current_merged.differential = current_merged.conds.size()<2;
					current_merged.merged_region = new Region1D(Integer.parseInt( sp[1]) , Integer.parseInt(sp[2]) , current_merged);
					matched_fps.add(current_merged);
					
					
					break;
				case FOOTPRINTS: mode=2; break;
				case MOTIFS:  mode=1; break;
					default: break;
				}
			}
		} // while true
		
		
	}
	
	
	/**
	 * Reads consecutive promoter blocks until init finds no PROMOTER header, sharing one motif
	 * map; with indexout set it writes one tab-separated row per promoter whose first column is
	 * the block's file offset.
	 */
	public static Vector<DifferentialPromoter> readDiffPromoters2(File f, File indexout) throws IOException
	{
		Logger log = LogConfig.getLogger();
		PrintWriter index_pw = indexout==null ? null : new PrintWriter(indexout);
		
		if (index_pw!=null)
		{
			index_pw.printf("filepos\tgeneid\tchr\tgenestrand\tpromoter_start\tpromoter_end\tnum_footprints\tnum_diff_footprints\tnum_motifs\tfooptrints_with_motifs\tdifffp_with_motifs\tfp2cond\n");
		}
		
		Vector<DifferentialPromoter> rv =  new Vector<DifferentialPromoter>();
		
		BufferedRandomAccessFile bfr = new BufferedRandomAccessFile(f, "r", 10000);
		
		int nprom = 0;
		int ndiffprom = 0;
		
		TreeMap<TranscriptionFactorMotif, TranscriptionFactorMotif>  m2m = new TreeMap<TranscriptionFactorMotif, TranscriptionFactorMotif>();
		
		HashSet<String> genes = new HashSet<String>();
		HashSet<String> diff_genes = new HashSet<String>();
		int ln =0;
		while (true)
		{
			DifferentialPromoter dfp = new DifferentialPromoter(bfr, m2m, ln);
			// A null gene id means init reached end of file before any header, which ends the
			// loop.
			if (dfp.gene_id==null) break;
			
			if (index_pw!=null)
			{
				index_pw.printf("%d\t%s\t%s\t%c\t%d\t%d\t%d\t%d\t%d\t%d\t%d\t%s\n", dfp.fp, dfp.gene_id, dfp.chr, (dfp.gene_strand? '+':'-'),
						dfp.region.getX1(), dfp.region.getX2(),
						dfp.footprints.size(), dfp.getNumDiffFps(),
						dfp.abs_motif_hits.size(), dfp.getNumFpsWithMotifs(), dfp.getNumDiffFpsWithMotifs(),
						dfp.getCondInfo()
					);
	
				
			}
			
			
			
			ln+=dfp.nlines;
			rv.add(dfp);
			genes.add(dfp.gene_id);
			++nprom;
			if (dfp.isDifferential())
			{
				++ndiffprom;
				diff_genes.add(dfp.gene_id);
			}
				
		}
		bfr.close();
		
		if (index_pw!=null) index_pw.close();
		
		System.out.printf("%s got %d DGF promoters corresponding to %d genes, differential proms: %d genes: %d\n", 
				f.getName(), nprom, genes.size(), ndiffprom, diff_genes.size());
		
		return rv;
	}
	
	/**
	 * Writes one line per condition-specific footprint of a merged footprint, matching the
	 * footprint lines init reads in mode 2; a null footprint (condition without it) writes
	 * nothing.
	 */
	static void writeFootPrintInfos(PrintWriter pw, String n, Footprint fp) throws IOException
	{
		if (fp==null) return;
		for (Footprint.SpecificFootprint fsp : fp.spec_footprints)
		{
			pw.printf("%s\t%d\t%d\t%2.3f\n", n, fsp.shift_start, fsp.shift_end, fsp.score);
		}
		
	}
	
	/**
	 * Writes a promoter's footprints in another layout: a gene header with the condition name,
	 * then each footprint with its motif hits and shift lines under an FPS header.
	 */
	static void writePromoterInfos(PrintWriter pw, String condname, ConditionFootprints.PromoterFootprints pf) throws IOException
	{
		if (pf==null) return;
		Gene g = pf.promoter.gene;
		GenomicAnnot.Promoter prom = pf.promoter;
		pw.printf(">>>%s\t%d\t%d\t%s\n",  g.id, prom.region.getX1(), prom.region.getX2(), condname );
		for (Footprint fp : pf.vfp)
		{
			pw.printf(">>%d\t%d\n", fp.region.getX1(), fp.region.getX2());
			Vector<TFMotifHit> mothits = fp.getMotifHits();
			if (mothits!=null)
			{
				pw.printf(">MOTIFS\n");
				for (TFMotifHit tmh : mothits)
				{
					pw.printf("%s\t%s\t%c\t%d\t%d\t%g\n", tmh.motif.source, tmh.motif.id, (tmh.strand ? '+':'-'), tmh.start, tmh.end, tmh.pval);
				}
			}
			
			pw.printf(">FPS\n");
			for (Footprint.SpecificFootprint fsp : fp.spec_footprints)
			{
				pw.printf("%d\t%d\t%2.3f\n", fsp.shift_start, fsp.shift_end, fsp.score);
			}
			
		}
	}
	
	/**
	 * Pairs footprints of two conditions by region: footprints whose regions compare equal share
	 * one Pair, first selecting the slot; if a condition has two footprints with equal regions,
	 * the later one replaces the earlier.
	 */
	public static void addMergedFootprints(TreeMap<Region1D, Pair<Footprint, Footprint>> merged_fps, boolean first, ConditionFootprints.PromoterFootprints pf)
	{
		if (pf==null) return;
		for (Footprint fp : pf.vfp)
		{
				Pair<Footprint, Footprint> p = merged_fps.get(fp.region);
				if (p==null) merged_fps.put(fp.region, p = new Pair<Footprint, Footprint>(null, null));
				
				if (first) p.setFirst(fp);
				else p.setSecond(fp);
		}
	}
	

	/**
	 * Per position, the cleavage counts of both conditions before and after it, their log fold
	 * changes and the absolute difference of those changes.
	 */
	static class PosChange
	{
		int pos;
		int from1,to1;
		double logfc1;
		int from2,to2;
		double logfc2;
		double logfcdiff;
		
		public String toString()
		{
			return String.format("%d %d-%d (%2.3f) %d-%d (%2.3f) fcdiff: %2.3f", 
					pos, from1,to1, logfc1, from2, to2, logfc2, logfcdiff);
		}
	}
	
	static class DiffFootPrint
	{
		public PosChange pc1;
		public PosChange pc2;
		
		String info = null;
		/**
		 * Formats the counts of both conditions around pos, from pos-4 to pos+3 clamped to the
		 * array, with a star after pos; e.g. pos 10 shows indices 6 to 13.
		 */
		static Pair<String, String> getInfo(int pos, int [] clev1, int [] clev2)
		{
			StringBuffer sb1 = new StringBuffer();
			StringBuffer sb2 = new StringBuffer();
			int window= 4;
			for (int i = Math.max(pos-window, 0); i < Math.min(clev1.length,pos+window) ;++i)
			{
				if (sb1.length()>0) {sb1.append(' '); sb2.append(' ');}
				sb1.append(String.format("% 3d", clev1[i]));
				sb2.append(String.format("% 3d", clev2[i]));
				if(i==pos) {sb1.append('*'); sb2.append('*');}
			}
			
			return new Pair<String, String>(sb1.toString(), sb2.toString());
			
		}
		
		/**
		 * Prints both changes with their surrounding counts and returns null.
		 */
		static DiffFootPrint test(PosChange pc1, PosChange pc2, int  [] clev1, int [] clev2)
		{
			System.out.printf("will test: \n\t%s\n\t%s\n", pc1+"", pc2+"");
			Pair<String, String> info1 = getInfo(pc1.pos, clev1, clev2);
			Pair<String, String> info2 = getInfo(pc2.pos, clev1, clev2);
			System.out.printf("\t%d: %s\t %d: %s\n", pc1.pos, info1.getFirst(), pc2.pos, info2.getFirst());
			System.out.printf("\t%d: %s\t %d: %s\n", pc1.pos, info1.getSecond(), pc2.pos, info2.getSecond());
			return null;
		}
		
		public String toString()
		{
			return pc1+"  - " + pc2;
		}
	}
	
	/**
	 * Three modes: with o2 it scans raw cleavage counts, with i it reads a differential promoter
	 * file (one promoter and its image if fp is given, otherwise the whole file plus optional
	 * index), and otherwise it writes a differential promoter file for each pair of conditions.
	 */
	public static void main(String[] args) throws Exception 
	{
		Locale.setDefault(Locale.UK);
		
		int minpeak = 20;
		
		SimpleOptionParser cmd = new SimpleOptionParser("exp", "annot", "o", "i", "idx", "fp", "b1", "b2", "cn1", "cn2", "o2", "minpeak");
		cmd.setInt("minpeak");
		cmd.setLong("fp");
		cmd.setFile("exp", "annot", "i", "b1", "b2");
		cmd.setDir("o");
		cmd.setOptional("exp", "annot", "i", "o", "idx","fp", "b1", "b2", "cn1", "cn2", "minpeak", "o2");
		
		if (OptionParser.parseParams(args, true, false, true, new OptionParser[]{cmd})==false)
			return;
		
		if (cmd.isOptionSet("minpeak"))
		{
			minpeak = cmd.getInt("minpeak");
		}
		
		if (cmd.isOptionSet("o2")==true)
		{
			Experiment exp = new Experiment(cmd.getFile("exp"));
			GenomeAnnotationHandler gah = exp.getAnnotation();
			GenomicAnnot gannot = new GenomicAnnot(gah);
			
			Iterator<Gene> it= gah.getGenes(null, null, null);
			// Uses only the first two conditions and the first footprint BAM file of each.
			Condition c1 = exp.conditions.get(0);
			Condition c2 = exp.conditions.get(1);
			
			File bam1 = c1.dgf_bamfiles.get(0);
			File bam2 = c2.dgf_bamfiles.get(0);
			
			while (it.hasNext())
			{

				Gene g = it.next();

				Collection<GenomicAnnot.Promoter> promoters = GenomicAnnot.getPromoter(g, 800, 200);
				System.out.printf("will check gene: %s (%d promoters)\n", g.id, promoters.size());
				for (GenomicAnnot.Promoter gp : promoters)
				{
					int [] clev1 = BAMHandler.getCleavage(bam1, "chr"+g.chr, gp.region.getX1()+1 , gp.region.getX2()+1);
					int [] clev2 = BAMHandler.getCleavage(bam2, "chr"+g.chr, gp.region.getX1()+1 , gp.region.getX2()+1);
					
					int peak1 = CoverageImage.getPeak(clev1);
					int peak2 = CoverageImage.getPeak(clev2);
					
					System.out.printf("NODIFFCHECK %s %s %d-%d %s:peak: %d %s peak: %d\n", g.id, g.chr,
							gp.region.getX1(), gp.region.getX2(), c1.name,peak1, c2.name, peak2);
					
					// Keeps only promoters where both conditions' peaks exceed minpeak.
					if  (!(minpeak<peak1 && minpeak<peak2)) continue;
					
					double minfc = 0;
					double maxfc = 0;
					
					Vector<PosChange> changes = new Vector<PosChange>();
					
					for (int i=1;i< clev1.length;++i)
					{
						// Log ratio of adjacent counts with a pseudocount of one, e.g. 9 then 29
						// gives log(30/10), about 1.10; it is zeroed when both counts are at or
						// below minpeak.
						double logfc1 = Math.log(((double)(1+clev1[i]))/(double)(1+clev1[i-1]));
						if (clev1[i-1]<=minpeak  && clev1[i]<=minpeak) logfc1=0;
						double logfc2 =   Math.log(((double)(1+clev2[i]))/(double)(1+clev2[i-1]));
						if (clev2[i-1]<=minpeak && clev2[i]<=minpeak) logfc2=0;
						
						double logdiff = Math.abs(logfc1-logfc2);
						
						// Only positions where the two conditions' log changes differ by at least
						// 1 are kept.
						if (logdiff<1) continue;
						PosChange pc = new PosChange();
						pc.pos = i-1;
						pc.from1 = clev1[i-1];
						pc.to1 = clev1[i];
						pc.from2 = clev2[i-1];
						pc.to2 = clev2[i];
						pc.logfc1 = logfc1;
						pc.logfc2 = logfc2;
						pc.logfcdiff = logdiff;
						changes.add(pc);
					}
					
					Vector<DiffFootPrint> diffs = new Vector<DiffFootPrint>();
					
					// Changes are in position order, so the inner loop stops once a partner is
					// more than 30 bases away and skips partners closer than 5.
					for (int i=0;i < changes.size() ;++i)
					{
						PosChange pc1 = changes.get(i);
						for (int j=i+1;j < changes.size();++j)
						{
							PosChange pc2 = changes.get(j);
							if (pc2.pos-pc1.pos>30)  break;
							
							if (pc2.pos-pc1.pos<5) continue;
							
							if (pc1.logfcdiff*pc2.logfcdiff<0) continue;
							DiffFootPrint dfp = DiffFootPrint.test(pc1, pc2, clev1, clev2);;
							if (dfp==null) continue;
							System.out.println("next bought: " + dfp);
						}
					}
					
					
					System.out.printf("%s %s %d-%d %s:peak: %d %s peak: %d minfc: %2.3f maxfc: %2.3f\n", g.id, g.chr,
							gp.region.getX1(), gp.region.getX2(), c1.name,peak1, c2.name, peak2, minfc, maxfc);
					;
					
					
				}
			}
			return;
		}
		if (cmd.isOptionSet("i"))
		{
			if (cmd.isOptionSet("fp"))
			{

				// The constructor seeks to the offset and parses that promoter block.
				DifferentialPromoter dp = new DifferentialPromoter(cmd.getFile("i"), cmd.getLong("fp"));
				
				BufferedRandomAccessFile braf = new BufferedRandomAccessFile(cmd.getFile("i"), "r", 2000);
				
				
				braf.seek(cmd.getLong("fp"));
				String line=null;
				
				if(cmd.isOptionSet("b1") || cmd.isOptionSet("b2"))
				{
					// An image is drawn only when at least one BAM file is given; cn1 and cn2 must
					// name the conditions used in the block's footprint lines.
					BufferedImage bim = dp.getPromoterImage(cmd.getValue("cn1"), cmd.getFile("b1"), cmd.getValue("cn2"), cmd.getFile("b2"));
					ImageUtils.showImage("test", bim);
				}
				return;
			}

			File indexout = cmd.isOptionSet("idx") ? cmd.getFile("idx") : null;
			readDiffPromoters2(cmd.getFile("i"), indexout);
			return;
		}
		
		
		Logger log = LogConfig.getLogger();
		Experiment exp = new Experiment(cmd.getFile("exp"));
		GenomeAnnotationHandler genannot = exp.getAnnotation();
		GenomicAnnot gannot  = new GenomicAnnot(genannot);
		
		// Motif hits are loaded first so that the footprints loaded next can be annotated with
		// them.
		for (File f : exp.tfmotifhit_files)
		{
			exp.readTFMotifHits(f, true);
		}
			
		
		for (Condition c : exp.conditions)
		{
			c.loadFootprints(true);
			c.annotateFootprints(gannot, true);
			c.footprints.addMotifHits(exp.seqcrc2hits);
		}
		
		for (int i=0; i < exp.conditions.size();++i)
		{
			Condition c1 = exp.conditions.get(i);
			for (int j=i+1; j < exp.conditions.size();++j)
			{
			
				Condition c2 = exp.conditions.get(j);
				
				// One output file per unordered pair of conditions, named after both, in the
				// directory given by o.
				PrintWriter pw = new PrintWriter(new File(cmd.getFile("o"), String.format("%s.%s.diffpromoters", c1.name, c2.name)));
				
				
				TreeSet<GenomicAnnot.Promoter> proms = new TreeSet<GenomicAnnot.Promoter>();
				
				// Union of promoters with footprints in either condition, so a promoter found in
				// only one condition is still written.
				proms.addAll(c1.footprints.promoter2footprints.keySet());
				proms.addAll(c2.footprints.promoter2footprints.keySet());
				
				log.info("got " + proms.size()  + " promoters " + c1.name + " got " + c1.footprints.promoter2footprints.size()+
						" " + c2.name  + " got " + c2.footprints.promoter2footprints.size());
				
				
				// group promoters by gene
				
				HashMap<Gene, TreeSet<GenomicAnnot.Promoter>> g2p = new HashMap<Gene, TreeSet<GenomicAnnot.Promoter>>();
				
				for (GenomicAnnot.Promoter gp : proms)
				{
					TreeSet<GenomicAnnot.Promoter> hs = g2p.get(gp.gene);
					
					if (hs==null)
					{
						g2p.put(gp.gene, hs = new TreeSet<GenomicAnnot.Promoter>());
					}
					hs.add(gp);
				}
				for (Map.Entry<Gene, TreeSet<GenomicAnnot.Promoter>> e: g2p.entrySet())
				{
					Gene g = e.getKey();
					for (GenomicAnnot.Promoter gp : e.getValue())
					{
						// Field order is gene id, chromosome, strand, start, end, matching what
						// init reads from the PROMOTER header.
						pw.printf(">>>PROMOTER\t%s\t%s\t%c\t%d\t%d\n", g.id, g.chr, (g.strand ? '+':'-'), gp.region.getX1(), gp.region.getX2());
						
						TreeMap<Region1D, Pair<Footprint, Footprint>> merged_fps = new TreeMap<Region1D, Pair<Footprint,Footprint>>();

						ConditionFootprints.PromoterFootprints c1fp= c1.footprints.promoter2footprints.get(gp);
						ConditionFootprints.PromoterFootprints c2fp=c2.footprints.promoter2footprints.get(gp);
						addMergedFootprints(merged_fps, true, c1fp);
						addMergedFootprints(merged_fps, false, c2fp);
						for (Pair<Footprint, Footprint> p : merged_fps.values())
						{

							// Region and motif hits come from the first condition's footprint when
							// present, otherwise from the second's.
							Footprint ref = p.getFirst()==null ? p.getSecond() : p.getFirst();
							// Lists the conditions that have this footprint, tab-separated; init
							// marks the merged footprint differential when only one is listed.
							String annot = p.getFirst()==null ? "" : c1.name;
							if (p.getSecond()!=null)
							{
								if(annot.length()>0) annot = annot+"\t";
								annot = annot + c2.name;
							}
							
							
							
							pw.printf(">>MERGEDFP\t%d\t%d\t%s\n",ref.region.getX1(),ref.region.getX2()
									, annot);
							
							Vector<TFMotifHit> mothits = ref.getMotifHits();
							if (mothits!=null)
							{
								pw.printf(">MOTIFS\n");
								for (TFMotifHit tmh : mothits)
								{
									pw.printf("%s\t%s\t%c\t%d\t%d\t%g\n", tmh.motif.source, tmh.motif.id, (tmh.strand ? '+':'-'), 
											tmh.start-4, tmh.end-4, tmh.pval);
								}
							}
							
							pw.printf(">FOOTPRINTS\n");
							
							// A null footprint writes no lines, so a one-condition footprint has
							// lines for that condition only.
							writeFootPrintInfos(pw, c1.name, p.getFirst());
							writeFootPrintInfos(pw, c2.name, p.getSecond());

						}
					}
				}
				pw.close();
			}		
		}
			
	}

    
}
