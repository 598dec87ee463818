/*
 * Reads a tab-separated file of intervals (chr, x1, x2), called TADs, and relates them to the
 * human gene annotation through interval forests. Genes are queried over [start, end+1). A gene
 * overlaps a TAD if they share any position, and is contained in it if x1 <= start and x2 > end.
 * read() attaches overlapping and contained genes to TAD objects. main() writes plots of TAD
 * sizes, TAD-to-TAD overlaps, gene-to-TAD counts and per-chromosome drawings, and, given a gene
 * table, per-TAD gene lists.
 */
package genome.reads.analysis;

import config.ConfigManager;

import genome.GTFAnnotation;
import genome.GTFAnnotation.GeneLookupInfo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.DataTable;
import lmu.utils.FileUtils;
import lmu.utils.FileUtils.HeaderedReader;
import lmu.utils.ImageUtils;
import lmu.utils.KeyedIntervalForest;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.tuple.Tuple3;

public class TADCheck {
	
	/**
	 * Holds one interval plus two maps keyed by gene id: ov_genes for genes intersecting the
	 * interval and genes for genes lying fully inside it; read() fills both, readSimple() leaves
	 * them empty.
	 */
	public static class TAD {
		public Tuple3<String,Integer,Integer> loc;
		public HashMap<String,GTFAnnotation.GeneLookupInfo> genes = new HashMap<String,GTFAnnotation.GeneLookupInfo>();
		public HashMap<String,GTFAnnotation.GeneLookupInfo> ov_genes = new HashMap<String,GTFAnnotation.GeneLookupInfo>();
	
		public TAD(Tuple3<String,Integer,Integer> t) {
			loc = t;
		}
		
		/**
		 * For example, loc ("3",100,500) gives "3:100-500".
		 */
		public String getLoc() {
			return String.format("%s:%d-%d", loc.get0(),loc.get1(),loc.get2());
		}
	}

	
	/**
	 * The first line is passed to hr.init as the header before the remaining lines are mapped, so
	 * the file must start with a header naming the columns.
	 */
	public static Vector<TAD> readSimple(File tad) {
		HeaderedReader hr = FileUtils.getHeaderedReader("\t")
				.add("chr1", "chr").add("x1").add("x2");
		Iterator<String> it = FileUtils.getLineIterator(tad);
		hr.init(it.next());
		// The single reader hr is reused: each line is set as the current record before its fields
		// are read, so lines must be mapped one at a time.
		Vector<TAD> tads = ObjectGetter.map(it, _l -> { hr.setRecord(_l);
								return new TAD(Tuple3.create(hr.getString("chr"), hr.getInt("x1"), hr.getInt("x2"))); });

		return tads;
	}
	
	public static Vector<TAD> read(File tad) {
		GTFAnnotation gtf = ConfigManager.getGenomicOrganism("human").getAnnot();
		Vector<GeneLookupInfo> v = ObjectGetter.toVector(gtf.getInfos());
		Vector<GeneLookupInfo> pgv = ObjectGetter.filter(v, _g -> _g.biotype.equals("protein_coding"));
		System.out.printf("got %d/%d prot coding genes\n",pgv.size(),v.size());
		// Adding 1 to the gene end gives an end-exclusive interval, matching the gene queries
		// against the TAD forest below.
		KeyedIntervalForest<GeneLookupInfo,String> genelookup = new KeyedIntervalForest<GeneLookupInfo,String>(_g -> _g.chr, _g -> _g.start, _g -> _g.end+1);
		ObjectGetter.apply(v, _g -> genelookup.add(_g));
		
		Vector<TAD> tads = readSimple(tad);
		// TAD ends are indexed as read, so x2 acts as the exclusive end of each TAD.
		KeyedIntervalForest<TAD,String> tadlookup = 
				new KeyedIntervalForest<TAD,String>(_t -> _t.loc.get0(),_g -> _g.loc.get1(), _g -> _g.loc.get2());
		ObjectGetter.apply(tads, _t -> tadlookup.add(_t));
		
		Vector<GTFAnnotation.GeneLookupInfo> ovg = new Vector<GTFAnnotation.GeneLookupInfo>();
		for (GeneLookupInfo gli : v) {
			// Every TAD sharing at least one position with the gene records it in ov_genes; since
			// the map is keyed by gene id, a repeated id replaces the earlier entry.
			Vector<TAD> ovtads = tadlookup.getIntersecting(gli.chr, gli.start, gli.end+1);
			ObjectGetter.apply(ovtads, _t -> {
				GeneLookupInfo info = _t.ov_genes.put(gli.gene, gli);
			});

			// Containment example: TAD 100-500 contains a gene spanning 100..499 (499 < 500) but
			// not one spanning 100..500.
			Vector<TAD> full_tads = ObjectGetter.filter(ovtads, _t -> _t.loc.get1()<=gli.start && _t.loc.get2()>gli.end);
			ObjectGetter.apply(full_tads, _t -> {
				GeneLookupInfo info = _t.genes.put(gli.gene, gli);
			});
		}

		return tads;
	}


	/**
	 * Options: i is the TAD file, od the output directory, genelist an optional gene table.
	 * Without genelist only the three images are written.
	 */
	public static void main(String[] args) {
		SimpleOptionParser cmd = new SimpleOptionParser("i","od","genelist");
		cmd.setFile("i", "genelist");
		cmd.setDir("od");
		cmd.setOptional("genelist");
		if (!OptionParser.parseParams(args,true,false,true,true,cmd)) 
			return;
	
		File od = cmd.getFile("od");

		GTFAnnotation gtf = ConfigManager.getGenomicOrganism("human").getAnnot();
		Vector<GeneLookupInfo> v = ObjectGetter.toVector(gtf.getInfos());
		Vector<GeneLookupInfo> pgv = ObjectGetter.filter(v, _g -> _g.biotype.equals("protein_coding"));
		System.out.printf("got %d/%d prot coding genes\n",pgv.size(),v.size());
		KeyedIntervalForest<GeneLookupInfo,String> genelookup = new KeyedIntervalForest<GeneLookupInfo,String>(_g -> _g.chr, _g -> _g.start, _g -> _g.end+1);
		ObjectGetter.apply(v, _g -> genelookup.add(_g));

		// Same header parsing as readSimple, but the TADs stay plain tuples, which later serve as
		// map keys.
		HeaderedReader hr = FileUtils.getHeaderedReader("\t")
				.add("chr1", "chr").add("x1").add("x2");
		Iterator<String> it = FileUtils.getLineIterator(cmd.getFile("i"));
		hr.init(it.next());
		Vector<Tuple3<String,Integer,Integer>> tads = ObjectGetter.map(it, _l -> { hr.setRecord(_l);
								return Tuple3.create(hr.getString("chr"), hr.getInt("x1"), hr.getInt("x2")); });
		KeyedIntervalForest<Tuple3<String,Integer,Integer>,String> tadlookup = 
				new KeyedIntervalForest<Tuple3<String,Integer,Integer>,String>(_t -> _t.get0(),_g -> _g.get1(), _g -> _g.get2());
		ObjectGetter.apply(tads, _t -> tadlookup.add(_t));
		System.out.printf("got %d tads\n",tads.size());
		
		PlotCreator pc = new PlotCreator();
		// First panel: cumulative histogram of TAD widths x2-x1, with a log-scaled x axis.
		pc.cumhist("", ObjectGetter.map(tads, _t -> _t.get2() - _t.get1()), tads.size(), false,false);
		pc.setLabels("size", "tads", null);
		pc.setLog(true, false);
		BufferedImage bim1 = pc.getImage();
		Vector<Double> minov = ObjectGetter.toVector(0.0,0.1,0.2,0.5);
		Vector<Vector<Integer>> res = ObjectGetter.map(minov, _ov -> new Vector<Integer>());
		// For each fraction ov, counts per TAD how many other TADs overlap it by strictly more
		// than ov times its own width. For example, width 1000 at ov 0.2 gives minsize 200, so an
		// overlap of exactly 200 is not counted. At 0.0 any positive overlap counts. The TAD
		// itself is excluded by reference comparison.
		for (int i=0;i<minov.size();i++) {
			double ov = minov.get(i);
			Vector<Integer> x = new Vector<Integer>();
			for (Tuple3<String,Integer,Integer> t : tads) {
				Vector<Tuple3<String,Integer,Integer>> ovt = ObjectGetter.filter(tadlookup.getIntersecting(t), _t -> _t != t);
				int minsize = (int)(ov * (t.get2()-t.get1()));
				x.add(ObjectGetter.filteredSize(ovt, _t -> Region1D.getOverlap(_t.get1(), _t.get2(), t.get1(), t.get2()) > minsize));
			}
			pc.cumhist(String.format("tad overlap (>=%2.1f%%)",100*ov),x,x.size(),false,false);
		}
		pc.setLabels("num overlaps to oder tads", "TAD-s", "bottom");
		ImageUtils.saveImage(ImageUtils.concat(bim1,pc.getImage()),new File(od,"tadov.png"));
		
		
		Vector<Tuple3<String,Integer,Integer>> ovtads;
		Vector<Tuple3<String,Integer,Integer>> full_tads;
		
		// how many TAD-overlapping genes?
		Vector<Tuple3<String,Integer,Integer>> g2ovtad = new Vector<Tuple3<String,Integer,Integer>>();
		// Every annotated gene, of any biotype, contributes its biotype and its counts of
		// overlapping and containing TADs. These feed gene2tad.png.
		for (GeneLookupInfo gli : v) {
			ovtads = tadlookup.getIntersecting(gli.chr, gli.start, gli.end+1);
			full_tads = ObjectGetter.filter(ovtads, _t -> _t.get1()<=gli.start && _t.get2()>gli.end);
			g2ovtad.add(Tuple3.create(gli.biotype, ovtads.size(), full_tads.size()));
		}
		// maxl is the larger of the longest TAD and the longest gene. It fixes the image height so
		// the biggest square drawn fits.
		int maxw = NumUtils.max(tads, _t -> _t.get2() - _t.get1());
		int maxgl = NumUtils.max(v, _t -> _t.end+1 - _t.start);
		int maxl = Math.max(maxw, maxgl);
		Vector<BufferedImage> imgv = new Vector<BufferedImage>();
		// Two passes draw the same four curves, first as percentages (i==0), then as counts.
		for (int i=0;i<2;i++) {
			boolean perc = i==0;
			pc.cumhist("all gene tad overlapping", ObjectGetter.map(g2ovtad, _g-> _g.get1()), g2ovtad.size(), true,perc);
			pc.cumhist("all gene tad containing", ObjectGetter.map(g2ovtad, _g-> _g.get2()), g2ovtad.size(), true,perc);
			pc.cumhist("prot gene tad overlapping", ObjectGetter.filter_and_map(g2ovtad, 
					_g -> _g.get0().equals("protein_coding"), _g-> _g.get1()), g2ovtad.size(), true,perc);
			pc.cumhist("prot gene tad containing", ObjectGetter.filter_and_map(g2ovtad, 
					_g -> _g.get0().equals("protein_coding"), _g-> _g.get2()), g2ovtad.size(), true,perc);
			pc.setLabels("num overlaps to tads", perc?"% genes":"num genes", "top");
			imgv.add(pc.getImage());
		}
		ImageUtils.saveImage(ImageUtils.concat(imgv), new File(od,"gene2tad.png"));
		
		// Only chromosomes named X, Y or one of the numbers added by applyIndex over 24 indices
		// are drawn; other contigs are skipped.
		HashSet<String> standard = ObjectGetter.toSet("X","Y");
		ObjectGetter.applyIndex(24, _i -> standard.add(""+_i));
		
		Vector<BufferedImage> bufimgs = new Vector<BufferedImage>();
		int tad_img = 0;
		for (Pair<String,Integer> p : ObjectGetter.toVector(gtf.getChromosomeLengths())) {
			if (!standard.contains(p.getFirst()))
				continue;
			
			int L = p.getSecond();
			final int IMGW = 4000;
			// zoom maps bases onto 4000 pixels; a 200,000,000 bp chromosome gives 0.00002 px per
			// base. diag, at half the height, is the horizontal baseline.
			double zoom =  (0.0+IMGW)/L; 
			final int IMGH = (int)(2*maxl*zoom);
			int diag = (int)(maxl*zoom);
			BufferedImage bim = ImageUtils.getWhiteImage(IMGW,IMGH);
			Graphics2D g2d = bim.createGraphics();
			g2d.setColor(Color.BLACK);
			g2d.drawString("chr"+p.getFirst(), 40, 40);
			g2d.drawLine(0, diag, IMGW, diag);

			double x1,x2,x;
		
			// Each gene is a light gray filled square whose side is its pixel width, placed at the
			// interval midpoint and vertically centered on the baseline.
			for (GeneLookupInfo gli : ObjectGetter.filter(v, _gli -> _gli.chr.equals(p.getFirst()))) {
				x1 = gli.start * zoom;
				x2 = (gli.end+1) * zoom;
				x = 0.5*(x1+x2);
				
				g2d.setColor(Color.LIGHT_GRAY);
				double w = x2-x1;
				g2d.fillRect((int)x, diag-(int)(w*0.5),(int)w, (int)w);
			}
			// TADs are drawn after the genes, as red outlines, so they stay visible over the gray
			// squares.
			g2d.setColor(Color.RED);
			for (Tuple3<String,Integer,Integer> t : ObjectGetter.filter(tads, _t -> _t.get0().equals(p.getFirst()))) {
				x1 = t.get1() * zoom;
				x2 = t.get2() * zoom;
				x = 0.5*(x1+x2);
				double w = x2-x1;
				g2d.drawRect((int)x, diag-(int)(w*0.5),(int)w, (int)w);
			}
		
			g2d.dispose();
			bufimgs.add(bim);
			++tad_img;
		}
		ImageUtils.saveImage(ImageUtils.vconcat(bufimgs), new File(od,"tadchrs.png"));
		
		File gl = cmd.getOptionalFile("genelist");
		// pc is destroyed on both exits of main.
		if (gl==null) {
			pc.destroy();
			return;
		}
		DataTable dt = DataTable.readFile(gl);
		// Maps each id to its row index so rows can be selected later with filterByIdx; a
		// duplicated id keeps its last row.
		HashMap<String,Integer> id2idx = new HashMap<String,Integer>();
		for (int i=0;i<dt.getSize();i++) {
			id2idx.put(dt.getDataAt(i).getString("id"), i);
		}

		HashMap<String,ObjectGetter> id2info = dt.getLookup("id");
	
		Vector<String> genes = ObjectGetter.toVector(id2info.keySet());;
		HashMap<Tuple3<String,Integer,Integer>,HashSet<String>> tad2genes = new HashMap<Tuple3<String,Integer,Integer>,HashSet<String>>(); 
		HashMap<Tuple3<String,Integer,Integer>,HashSet<String>> tad2genes_full = new HashMap<Tuple3<String,Integer,Integer>,HashSet<String>>(); 
		HashMap<String,HashSet<Tuple3<String,Integer,Integer>>> g2tads = new HashMap<String,HashSet<Tuple3<String,Integer,Integer>>>();
		HashMap<String,HashSet<Tuple3<String,Integer,Integer>>> g2tads_full = new HashMap<String,HashSet<Tuple3<String,Integer,Integer>>>();
		for (String s : genes) {
			// For each table id the coordinates come from the annotation; overlapping and
			// containing TADs are recorded in both directions, from TAD to genes and from gene to
			// TADs.
			GeneLookupInfo gli = gtf.getGeneInfo(s);
			ovtads = tadlookup.getIntersecting(gli.chr, gli.start, gli.end+1);
			full_tads = ObjectGetter.filter(ovtads, _t -> _t.get1()<=gli.start && _t.get2()>gli.end);
			ObjectGetter.apply(ovtads, _t -> MapBuilder.update(tad2genes, _t, s));
			ObjectGetter.apply(full_tads, _t -> MapBuilder.update(tad2genes_full, _t, s));
			
			ObjectGetter.apply(ovtads, _t -> MapBuilder.update(g2tads, s, _t));
			ObjectGetter.apply(full_tads, _t -> MapBuilder.update(g2tads_full, s, _t));
		}
		
		for (int i=0;i<2;i++) {
			HashMap<Tuple3<String,Integer,Integer>,HashSet<String>> src = i==0?tad2genes:tad2genes_full;
			String suffix = i==0?"_overlapping":"_contained";
			// Pass 0 uses overlapping and pass 1 containing TADs. Each TAD is sorted on its gene
			// count and numbered by rank, so one TAD can get different ids in the two files.
			Vector<Pair<Integer,Tuple3<String,Integer,Integer>>> tadinfo = ObjectGetter.map(src.entrySet(), _e ->Pair.create(_e.getValue().size(), _e.getKey()));
			NumUtils.sort(tadinfo, _p -> _p.getFirst(), true);
			PrintWriter pw = FileUtils.getWriter(od, "tad2genes%s.tsv", suffix);
			pw.printf("TADid\tregion\tngenes\tpercent_genes\tgenes\n");
			for (int j=0;j<tadinfo.size();j++) {
				Tuple3<String,Integer,Integer> tad = tadinfo.get(j).getSecond();
				HashSet<String> gids = src.get(tad);
				Vector<String> symbols = ObjectGetter.map(gids, _id -> id2info.get(_id).getString("symbol"));
				String id = String.format("tad%04d",j+1);
				// percent_genes divides the TAD's gene count by the table's row count; 3 genes
				// among 150 rows gives 2.00.
				pw.printf("%s\t%s:%d-%d\t%d\t%2.2f\t%s\n",id,tad.get0(),tad.get1(),tad.get2(),
						gids.size(), 100.0*(gids.size())/dt.getSize(),
						StringUtils.join("|",symbols));
				// TADs with at least two genes also get their own table, holding the matching rows
				// and named by id, suffix and four-digit gene count.
				if (gids.size()>=2)
					dt.filterByIdx(ObjectGetter.mapToSet(gids, _g -> id2idx.get(_g))).writeCSV(
							new File(od,String.format("%s%s_size_%04d.tsv",id,suffix,gids.size())));
			}
			pw.close();
		}
	
		pc.destroy();
	}

}
