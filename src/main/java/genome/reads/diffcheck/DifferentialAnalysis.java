/*
 * Loads the paired-end reads of each replicate from BAM files for one gene at a time and plots
 * them against the gene's transcripts, with exonic stretches zoomed to a fixed width. Replicates
 * are grouped into conditions held in the shared conditions map, which addReplicate fills before
 * any plot is drawn. loadReadsFromBam rewrites a replicate's fragment maps and merged regions for
 * the given gene, and the plot methods read those fields right after calling it, so they only hold
 * the last gene loaded. main registers replicates from a tab-separated samples file, then plots
 * genes picked from an optional table view or typed on standard input.
 */
package genome.reads.diffcheck;

import config.ConfigManager;

import genome.Gene;
import genome.GenomicUtils;
import genome.Organism;
import genome.Transcript;
import genome.reads.BAMHandler;
import genome.reads.CondensedTrMapping;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import lmu.utils.ColorManager;
import lmu.utils.DataTable;
import lmu.utils.ImageUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.plotting.AbstractZoomedMultiPicPlane;
import lmu.utils.plotting.DataPicturePane;
import lmu.utils.plotting.DataPlot;
import lmu.utils.plotting.RegionPicturePane;
import lmu.utils.plotting.RegionPlot;
import lmu.utils.plotting.ZoomedCoordinateConverter;
import lmu.utils.swing.PagedDataTable;
import lmu.utils.tuple.Tuple3;

import net.sf.samtools.SAMRecord;

import org.mapdb.DB;

public class DifferentialAnalysis {
	Organism org;
	class FCInfo {
		String gene;
		Replicate r1,r2;
		double local_fc;
		double fpkm1,fpkm2;
		double altsplic_prob;
		double norm_factor;
		double rmsd_to_gauss;
	}
	public DifferentialAnalysis(Organism _org) {
		org= _org;
	}
	void getFCPlot() {
	}
	Logger log=LogConfig.getLogger();
	File tf_bam;
	/**
	 * Per-replicate read state; the fragment maps and merged regions are reset and refilled by
	 * every loadReadsFromBam call, so they describe only the last gene loaded.
	 */
	class Replicate  {
		String id;
		
		DB db;
		Map<String, HashMap<RegionVector, Integer>> gene2frags;
		Map<String, int[]> gene2cov;
		File bamfile;
		HashMap<RegionVector, Integer> acc_frags= new HashMap<>();
		HashMap<RegionVector, Integer> d_frags= new HashMap<>();
		RegionVector discarded_regions=null;
		RegionVector expressed_region= null;
		/**
		 * The f file is used only in the log message; gene2cov, db and gene2frags stay null here,
		 * and getPlot skips replicates whose gene2cov is null.
		 */
		public Replicate(String n, File f, File bam) {
			id=n;
			bamfile= bam;
			log.info("will read replicate %s from %s", n, f.getAbsolutePath());
			log.info("done.");
		}

		/**
		 * Pairs mates by read name within the gene span and keeps fragments that fit inside the
		 * gene, moved to gene-local coordinates. A fragment goes into acc_frags when the merged
		 * transcript contains it, else into d_frags; getPlot2 uses the map value as a per-fragment
		 * weight.
		 */
		@SuppressWarnings("unchecked")
		public void loadReadsFromBam(Gene g) {
			acc_frags.clear();
			d_frags.clear();
			Iterator<SAMRecord> it=BAMHandler.getReads(bamfile, g.chr,
					g.start, g.end+1);
			int ncount=0;
			int ndiscarded=0;
			// Holds the first mate seen per read id until its partner arrives; reads whose mate
			// never shows up in the fetched range stay here and are dropped.
			HashMap<Integer, SAMRecord> open=new HashMap<>();
			RegionVector m= g.getMergedTranscript(false);
			while(it.hasNext()) {
				SAMRecord sr= it.next();
				if (sr.getReadUnmappedFlag() ||sr.getNotPrimaryAlignmentFlag()) continue;
				// Read names must be integers, or parseInt throws.
				int rid=Integer.parseInt(sr.getReadName());
				SAMRecord mate= open.get(rid);
				if (mate==null) { open.put(rid, sr); continue; }
				open.remove(rid);
				RegionVector rv= CondensedTrMapping.toRV(sr, mate);
				// Tested in genomic coordinates before toLocal; such fragments are skipped without
				// being counted as discarded.
				if (rv.getX1()<g.start||rv.getX2()>g.end+1) continue;
				
				rv= GenomicUtils.toLocal(rv, g);
				if (!m.containsRV(rv)) { ndiscarded++; MapBuilder.update(d_frags, rv); continue; }
				MapBuilder.update(acc_frags, rv);
				++ncount;
			}
			// These stay null when no fragment fell into that class; getPlot2 checks for null
			// before drawing them.
			discarded_regions= d_frags.size()==0?null:RegionVector.merge(d_frags.keySet());
			expressed_region= acc_frags.size()==0?null: RegionVector.merge(acc_frags.keySet());
			System.out.printf("%s got %d reads discarded: %d frags: %d/%d\n", g.getLocationInfo(),
					ncount, ndiscarded,acc_frags.size(), d_frags.size());
		}	
	}
	/**
	 * replicates is keyed by replicate name, so adding a name twice replaces the earlier
	 * replicate.
	 */
	public class Condition  {
		String name;
		HashMap<String, Replicate> replicates=new HashMap<>();
		public Condition(String n) {
			name=n;
		}
		public void addReplicate(String n, File f, File bam) {
			replicates.put(n, new Replicate(n,f,bam));
		}
	}
	/*
	 * 
	 * Given a gene and an arbitrary picture size, get the ZoomedCoordinateConverter that fits.
	 * Will map the transcripts (and given coverages vectors) in the 
	 * squeezed coordinate system.
	 * i.e. the Zoom coordinates of 0 to GeneLength-1
	 * 
	 * only need a Translation table, no mapping tables.
	 */
	public static class GeneTrZoomer {
		public ZoomedCoordinateConverter z;
		public int ZL;
		public int[] gpos2pos=null;
		/**
		 * The length estimate adds ISIZE to the covered length for every merged region, and
		 * zooming shrinks it to target_length when it is larger. For example, 1500 covered bases
		 * in 10 regions give 1600, and with a target of 800 the factor is 0.5. gpos2pos gets the
		 * zoomed position of each base inside a merged region and -1 elsewhere.
		 */
		public GeneTrZoomer(int target_length, Gene g, Collection<Transcript> tras,
				Collection<RegionVector> rvs) {
			RegionVector compiled= RegionVector.merge(ObjectGetter.map(tras, t-> t.getRegionVector(false)));
			if (rvs!=null) compiled= RegionVector.merge(compiled, RegionVector.merge(rvs));
			final int ISIZE=10;
			int length= compiled.getCoveredLength()+ISIZE*compiled.getNumRegions();
			double n= (double)target_length;
			double zooming= length<=n?1:( n/(double)length);
			System.out.printf("covered: %d g: %d zoooming: %2.2f\n", length,g.length, zooming);
			ZoomedCoordinateConverter zcc= new ZoomedCoordinateConverter(g.length+1, null, Integer.valueOf(ISIZE));
			
			// Sized by the larger of gene length and last region end, so every region position has
			// a slot.
			int ML= Math.max(g.length, compiled.getX2())+1;
			gpos2pos= NumUtils.init_intarray(ML, -1);
			Object EXON=new Object();
			zcc.addCategory(EXON, zooming,null);
			for (Region1D r: compiled.getRegions()) zcc.addRegion(r, EXON);
			zcc.update();
			for (Region1D r:compiled.getRegions()) {
				for (int i=r.getX1();i<=r.getX2();++i) gpos2pos[i]= zcc.getConvertedCoordinate(i);
			}
			ZL= zcc.getZoomedLength();
			// z is built over ZL, so panes using it take positions already converted through
			// gpos2pos.
			z= new ZoomedCoordinateConverter(ZL, Double.valueOf(1), null);
		}
		public GeneTrZoomer(int target_length, Gene g) {
			this(target_length, g, g.transcripts.values(),null);
		}
		/**
		 * Converts only the region endpoints; an endpoint outside every merged region maps to -1,
		 * and one past the end of gpos2pos throws.
		 */
		public RegionVector convert(RegionVector rv) {
			return new RegionVector(ObjectGetter.map(rv.getRegions(), region ->{
				int p1= gpos2pos[region.getX1()];
				int p2= gpos2pos[region.getX2()];
				return new Region1D<>(p1,p2);
			}),true);
		}
		/**
		 * Writes each mapped base's coverage into its zoomed slot; when zooming is below 1,
		 * several bases share a slot and the last one written wins, since values are assigned, not
		 * summed.
		 */
		public int[] getCoverage(CondensedTrMapping ctm, int[] ctm_cov) {
			int[] cov=new int[ZL];
			for (int i=0;i<gpos2pos.length;++i) {
				if (gpos2pos[i]<0) continue;
				cov[gpos2pos[i]]=ctm.getCov(ctm_cov, i);
			}
			return CondensedTrMapping.summarize(cov);
		}
	}
	/**
	 * Plots one gene in gene-local coordinates: transcripts, per-replicate expressed and discarded
	 * regions, and per-condition fragment coverage, with the exonic parts scaled to at most 800
	 * zoomed units.
	 */
	public void getPlot2(String gn) {
		Gene g= org.getAnnot().getGene(gn);
		
		
		// For the TF read query, widens the window by 2000 bases before the start when strand is
		// true, else past the end.
		int g_start= g.strand?g.start-2000:g.start;
		int g_end=g.strand?g.end:g.end+2000;
		HashMap<Region1D, Vector<Tuple3<String,String, Double>>> tf_infos=new HashMap<>();

		if (tf_bam!=null) {
			System.out.printf("get tf data for %s %d-%d\n", g.chr,g_start,g_end);
			Iterator<SAMRecord> it= BAMHandler.getReads(tf_bam, g.chr,
					g_start,g_end);
			while(it.hasNext()) {
				SAMRecord sr= it.next();
				String cond=""+sr.getAttribute("CN");
				System.out.printf("tf: %s %d-%d cond: %s score: %s\n",
						sr.getAttribute("TF"),
						sr.getAlignmentStart(),sr.getAlignmentEnd(),
						sr.getAttribute("CN"),
						sr.getAttribute("AS")
						);
				// Each TF read is keyed by its local region; the AS attribute must be present and
				// numeric, or parseDouble throws.
				MapBuilder.updateV(tf_infos,
						GenomicUtils.toLocal(new Region1D(sr.getAlignmentStart(),sr.getAlignmentEnd()), g_start, g_end,g.strand)
				, Tuple3.create(""+sr.getAttribute("TF"), ""+sr.getAttribute("CN"), Double.parseDouble(""+sr.getAttribute("AS"))));
			}
		}
		System.out.printf("got %d infos\n", tf_infos.size());
		RegionVector rv=g.getMergedTranscript(false);
		
		for (Condition c:conditions.values()) {
			for (Replicate r: c.replicates.values()) {
				// Refills each replicate's fragment maps for this gene; all later panes read them.
				r.loadReadsFromBam(g);
				if (r.discarded_regions==null) {
					
				}
			}
		}
		// Local positions run from 0 to g.length, hence the one extra slot.
		int L=g.length+1;
		
		int EL=rv.getCoveredLength();
		// The merged exonic length is squeezed to at most 800, e.g. 1600 covered bases give 0.5;
		// shorter genes keep factor 1.
		double el_factor= EL<800?1:(800.0/(double)EL);
		double intron_factor= 200.0/(double)(L-EL);
		System.out.printf("tr: %d merged: %d\n", g.getMergedTranscript(false).getCoveredLength(),
				rv.getCoveredLength());
		System.out.printf("factors %2.2f / %2.2f\n", el_factor,intron_factor);
		ZoomedCoordinateConverter zc=new ZoomedCoordinateConverter(L, Double.valueOf(1E-3), null);
		Object EXPRESSED= new Object();

		zc.addCategory(EXPRESSED, el_factor, null);
		for (Region1D r: rv.getRegions()) zc.addRegion(r, EXPRESSED);
		AbstractZoomedMultiPicPlane plot=new AbstractZoomedMultiPicPlane(null, null, L);
		plot.setZoomedConverter(zc);
		zc.update();
		System.out.printf("ZOOMED length: %d\n", zc.getZoomedLength());
		
		RegionPicturePane rpp= plot.createRegionPane("transcripts");
			for (Transcript t:g.transcripts.values()) rpp.addRegion(String.format("%s:%s", t.id,t.biotype), null, t.getRegionVector(false));
			rpp.update();
			RegionPlot.RegionDecorator expr= new RegionPlot.RegionDecorator(Color.GREEN,true);
			RegionPlot.RegionDecorator dics= new RegionPlot.RegionDecorator(Color.RED,true);
			// Green bars show a replicate's accepted fragment span and red bars its discarded
			// span, both under the replicate id.
			rpp= plot.createRegionPane("expressed regions");
			for (Condition c:conditions.values()) {
				for (Replicate r: c.replicates.values()){
					if (r.expressed_region!=null) {
						RegionPlot rp= rpp.addRegion(String.format("%s",  r.id), null, r.expressed_region);
						rp.setDefaultDecorator(expr);
					}
					if (r.discarded_regions!=null) {
						RegionPlot rp=rpp.addRegion(String.format("%s",  r.id), null, r.discarded_regions);
						rp.setDefaultDecorator(dics);
					}
				}
			}
			rpp.update();
		for (Condition c:conditions.values()) {
			// data plotting is smart to create plots here.. they can be added later.
			DataPicturePane dpp= plot.createDataPane(c.name);
			for (Replicate r: c.replicates.values()){
				// Two series per replicate: i=0 holds accepted fragments in green and i=1
				// discarded ones in red. Each series is registered before the empty check, so it
				// appears even without data.
				for (int i=0;i<2;++i) {
					Map<RegionVector, Integer> frags= i==0?r.acc_frags:r.d_frags;
					Color co= i==0?Color.GREEN:Color.RED;
					String name=i==0?"tr":"intronic";
					DataPlot dp= dpp.addData(r.id+" "+name, co);
					if (frags==null||frags.size()==0) continue;
					// Difference array: each fragment region adds its weight at X1 and subtracts
					// it at X2, e.g. weight 3 over 10-50 gives +3 at 10 and -3 at 50, before
					// summarize. Region ends must stay below L.
					int[] cov=new int[L];
					for (Map.Entry<RegionVector, Integer> e: frags.entrySet()) {
						for (Region1D region: e.getKey().getRegions()) {
							cov[region.getX1()]+= e.getValue();
							cov[region.getX2()]-=e.getValue();
						}
					}
					dp.setDenseData(CondensedTrMapping.summarize(cov));

				}
			}
			dpp.update();
		}
		plot.update();
		plot.update(true);
		BufferedImage im = plot.getCombinedImage();
		System.out.printf("width : %d gl: %d\n", im.getWidth(), L);
		ImageUtils.showImage(g.id, im,	false);
	}
	public void getPlot(String gn) {
		Gene g= org.getAnnot().getGene(gn);
		// Draws in coordinates squeezed by GeneTrZoomer to about 800 units, using precomputed
		// gene2cov coverage rather than fragment maps.
		GeneTrZoomer gtr=new GeneTrZoomer(800, g);
		
		
		log.info("ZL: %d", gtr.ZL); 
		///////////
		AbstractZoomedMultiPicPlane plot=new AbstractZoomedMultiPicPlane(null, null, gtr.ZL);
		plot.setZoomedConverter(gtr.z);
		
			RegionPicturePane rpp= plot.createRegionPane("transcripts");
			for (Transcript t:g.transcripts.values()) {
				log.info("t: %s regvec: %s", t.id, gtr.convert(t.getRegionVector(false)));
				rpp.addRegion(String.format("%s:%s", t.id,t.biotype), null, gtr.convert(t.getRegionVector(false)));
			}

			rpp.update();
		CondensedTrMapping ctm= new CondensedTrMapping(g);

		Iterator<Color> it=ColorManager.getColorIterator();
		for (Condition c:conditions.values()) {
			// data plotting is smart to create plots here.. they can be added later.
			DataPicturePane dpp= plot.createDataPane(c.name);
			Color col= it.next();
			for (Replicate r: c.replicates.values()){
				// Replicates with no gene2cov, or no entry for this gene, get no series.
				int[] data= r.gene2cov==null?null:r.gene2cov.get(gn);
				if (data==null) continue;
				DataPlot dp= dpp.addData(r.id, col);
				int[] cov=gtr.getCoverage(ctm,data);
				System.out.printf("%s : %s bam: \n", c.name,r.id);
				
				r.loadReadsFromBam(g);
				System.out.println(NumUtils.getNumInfo(data));
				
				dp.setDenseData(cov);
			}
			dpp.update();
		}
		plot.update();
	ImageUtils.showImage(g.id+" p1", plot.getCombinedImage(),	false);
	}
	
	HashMap<String, Condition> conditions=new HashMap<>();
	/**
	 * Creates the condition on first use; repeating a condition and replicate name replaces the
	 * earlier replicate.
	 */
	public void addReplicate(String condition, String replicate, File x, File bam) {
		Condition c= conditions.get(condition);
		if (c==null) conditions.put(condition, c= new Condition(condition));
		c.addReplicate(replicate, x,bam);
	}
	public void getFC(File f1, File f2,String gn) {
		
	}
	/**
	 * Does nothing unless both maps hold at least 1000 distinct fragments; then it prints their
	 * sizes and the number of fragments present in both.
	 */
	public void getFC(HashMap<RegionVector, Integer> s1, HashMap<RegionVector, Integer> s2) {
		if(s1==null||s2==null) return;
		if (s1.size()<1000||s2.size()<1000) return;
		Set<RegionVector> common= SetInfo.intersect(s1.keySet(),s2.keySet());
		System.out.printf("%d, %d is: %d\n", s1.size(),s2.size(), common.size());
		
	}

	/**
	 * Lines of the samples file are tab-separated: condition, replicate, a file, then the BAM
	 * file. With a table, each row opened in the detail view plots its gene_id; otherwise gene ids
	 * are read from standard input until the input ends.
	 */
	public static void main(String[] args) throws IOException {
		LogConfig lc=	LogConfig.configureLog(null, true);
		SimpleOptionParser cmd=new SimpleOptionParser("org","samples", "tfbam", "table");
		cmd.setFile("samples","tfbam","table");
		cmd.setOptional(new String[]{"table"});
		if (!OptionParser.parseParams(args, true,false,true, true,new OptionParser[]{cmd,lc})) return;
		
		DifferentialAnalysis da= new DifferentialAnalysis(ConfigManager.getGenomicOrganism(cmd.getValue("org")));
		da.tf_bam= cmd.getFile("tfbam");
		ObjectGetter.apply(cmd.getFieldSetIterator("samples","\t"), sp-> da.addReplicate(sp[0], sp[1], new File(sp[2]), new File(sp[3])));
		if (cmd.isOptionSet("table")) {
			DataTable t=DataTable.readFile(cmd.getFile("table"));
			PagedDataTable.getDetailViewFrame(t,null,  og-> {
				String id= og.getString("gene_id");
				da.getPlot2(id);
			});
		} else {
		 
			BufferedReader bfr=new BufferedReader(new InputStreamReader(System.in));
			String PROMPT="enter gene id:\n>";
			String line;
			System.out.printf(PROMPT);
			while((line= bfr.readLine())!=null) {
				Gene g= da.org.getAnnot().getGene(line);
				// An unknown id prints an error plus the prompt, and the loop waits for the next
				// line.
				if (g==null){ System.err.printf("unknown gene id: %s\n%s",line, PROMPT); continue; }
				da.getPlot2(g.id);
				System.out.printf(PROMPT);
			}
		}
	}
}
