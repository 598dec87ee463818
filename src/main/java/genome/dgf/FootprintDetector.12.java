/*
 * Runs one analysis step on cleavage-count tracks (bigWig files) at a time, chosen from the
 * command line. main first prints a factor and RMSD for two random normal samples, then parses
 * options, loads an optional annotation, genome and track list. It then tries the modes in a fixed
 * order, and each mode that is set returns when it finishes. If no mode returns earlier,
 * footprints are detected in every track and, unless nomotif is set, motif hits in the detected
 * regions are counted and ranked. The nested classes carry footprint and motif-model records and
 * turn tab-split rows into (chromosome, (start, end)) regions.
 */
package genome.dgf;
import cern.colt.matrix.linalg.Algebra;
import cern.jet.random.Normal;
import cern.jet.random.engine.DRand;

import genome.GenomeAnnotationHandler;
import genome.GenomeSequenceExtractor;
import genome.file.FilebasedGenomeAnnot;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Vector;

import javax.imageio.ImageIO;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SimpleOptionParser;
import lmu.utils.plotting.PlotYAxisImage;

import org.broad.igv.bbfile.BBFileReader;
import org.broad.igv.bbfile.WigItem;

/**
 * lowlevel detection of binding sites based on the signal from DNase cuts
 * (or similar) 
 *
 */
public class FootprintDetector {

	/**
	 * A footprint called in one track. start and end are each pairs: the footprint output writes
	 * start.getSecond() and end.getFirst() as its bounds, while motif counting extracts sequence
	 * from start.getFirst()-4 to end.getFirst()+4. index is passed to RegexSearcher.updateHits as
	 * the hit id.
	 */
	static class CalledFP {
		int index;
		CellLine cl;
		String chr;
		Pair<Integer,Integer> start,end;
	}

	/**
	 * A footprint record read by readCombined. In scan mode, sequence is what gets searched, and
	 * the record's position in the returned vector is used as its hit index.
	 */
	static class CombinedFootPrint {
		int index;
		String chr;
		int length;
		int start;
		int end;
		Vector<CellLine> celllines = new Vector<CellLine>();
		String sequence;
	}

	/**
	 * A motif pattern with pre and post flank widths and a support count. length adds the flanks
	 * to the character count of the pattern string, so pre 5, "A[CG]T" (6 characters) and post 3
	 * give 14, even though the pattern matches only 3 bases.
	 */
	static class FpModel {
		int pre,post,length;
		TFRegexp r;
		int count;
		
		public FpModel(TFRegexp r,int pre,int post,int count){
			this.pre = pre;
			this.post = post;
			this.count = count;
			this.r = r;
			this.length = pre+r.regexp.length()+post;
		}
		/**
		 * The format ends with a newline, so callers that print with println get an extra blank
		 * line.
		 */
		public String toString(){

			return String.format("pattern: %s length: %d pre:%d post: %d count: %d\n",r.regexp,this.length,pre,post,count);
		}
	}

	

	/**
	 * Click handler for the scala preview. It prints the clicked pixel and the axis value for the
	 * clicked row; only y is passed to getClicked, so x does not change the value.
	 */
	public static class PrintValueHandler implements ImageUtils.ImageClickHandler {
		PlotYAxisImage im;
		public PrintValueHandler(PlotYAxisImage im){
			this.im = im;
		}

		@Override
		public void onClicked(int x,int y, MouseEvent e) {
			System.out.printf("clicked: (%d,%d) value: %2.3f\n",x,y,im.getClicked(y));
		}
		
	}
	
	/**
	 * Adapts rows of split fields to regions, reading column 0 as the chromosome and columns 1 and
	 * 2 as start and end. Further columns are ignored, and a non-numeric start or end, such as a
	 * header row, throws NumberFormatException from parseInt.
	 */
	static class RegionConverterIterator implements Iterator<Pair<String,Pair<Integer,Integer>>>{
		Iterator<String[]> it;
		RegionConverterIterator(Iterator<String[]> it){
			this.it = it;
		}

		@Override
		public Pair<String, Pair<Integer, Integer>> next() {
			// A null row gives a null region instead of an exception, so callers that read fields
			// of the result must handle null.
			String[] sp = it.next();
			if (sp == null)
				return null;
			int start = Integer.parseInt(sp[1]);
			int end = Integer.parseInt(sp[2]);
			return new Pair<String,Pair<Integer,Integer>>(sp[0],
					new Pair<Integer,Integer>(start,end));
		}

		@Override
		public boolean hasNext() {
			return it.hasNext();
		}

		@Override
		public void remove() {
			// Removal goes straight to the wrapped row iterator, so it removes the underlying row.
			it.remove();
		}

	}

	public static void main(String[] args) throws Exception {
		// Startup check before option parsing: draws 1000 values from Normal(mean 10, sd 2) and
		// 1000 from Normal(mean 100, sd 24), both from the same DRand engine, and prints what
		// getFactorAndRMSD reports over the whole range 0 to 1000.
		Algebra alg = new Algebra();
		int mn = 1000;
		double[] tv1 = new double[mn];
		double[] tv2 = new double[mn];
		int level1 = 10;
		int level2 = 100;

		double rndp = 0.1;
		DRand drand = new DRand();
		Normal normal = new Normal(level1, 2, drand);
		Normal normal1 = new Normal(level2, 24, drand);
		for (int i = 0; i < mn; i++) {
			double r1 = normal.nextDouble();
			double r2 = normal1.nextDouble();
			tv1[i] = r1;
			tv2[i] = r2;
		}
		Pair<Double,Double> tr = getFactorAndRMSD(tv1,tv2,0,tv1.length);
		System.out.printf("factor: %2.2f rmsd: %2.3f\n",tr.getFirst(),tr.getSecond());
		LogConfig.configureLog(null);
		Logger log = LogConfig.getLogger();
		log.info("start...");
		// A UK locale makes every %f in the printf output use a decimal point, so the
		// tab-separated numbers stay readable by tools that expect one.
		Locale.setDefault(Locale.UK);
		// nwidth and ndef size the default RegexSearcher when no patternf is given. minlevel,
		// minsupport, take, maxln and minrmsd are read again from the options below, with the same
		// defaults.
		int nwidth = 10;
		int ndef = 6;
		int minlevel = 12;
		int minsupport = 20;
		int take = 3;
		int maxln = 10000;
		int nmotifinstances = 1000;
		double minrmsd = 2.0;
		boolean hotspots = false;
		// Every option name is declared here. The calls below mark which ones are switches, files,
		// directories, ints and doubles. If parseParams returns false, main returns before any
		// mode runs.
		SimpleOptionParser cmd = new SimpleOptionParser("bb", "bbmap", "cellline",
				"genome", "patternf", "patternout", "nomotif", "fpout",
				"merge", "mergeout", "scan", "regexp", "regexpf", "modelout",
				"imout", "redraw", "checkpattern", "broadpeak", "multiredraw",
				"minlevel", "minsupport", "maxln", "motifhits", "chipseq", "o",
				"fimo", "annot", "checkcons", "checkdiff", "fpin", "allpairs",
				"od", "minrmsd", "take", "validdiff", "testdiffclevpat","detectCleavagePatterns", 
				"enrichCleavagePatterns", 
				"shuffle", "writediffoligo", "getdiffclev", "scala",
				"log", "getdiffmotifhits", "writeenrichedmotifcuts", "nmotif",
				"random", "checkcombenrich", "och", "testdiffoch", "hotspots");
		cmd.setSwitches("nomotif", "checkcons", "allpairs", "shuffle", "log",
				"random", "checkcombenrich","hotspots");
		cmd.setFile("bb", "bbmap", "patternf", "merge", "motifhits", "scan",
				"regexpf", "broadpeak", "redraw", "multiredraw", "chipseq",
				"annot", "fpin", "detectCleavagePatterns", "enrichCleavagePatterns");
		cmd.setOptional("od", "bb", "bbmap", "patternf", "patternout",
				"motifhits", "cellline", "fpout", "merge", "mergeout", "scan",
				"genome", "writediffoligo", "scala", "fpin", "checkdiff",
				"minlevel", "minsupport", "take", "detectCleavagePatterns", "enrichCleavagePatterns", "annot", "minrmsd", "validdiff", "testdiffclevpat", "getdiffclev", "getdiffmotifhits",
				"testdiffoch", "chipseq", "o", "fimo", "maxln", "nmotif",
				"writeenrichedmotifcuts", "regexp", "regexpf", "modelout",
				"broadpeak", "checkpattern", "redraw", "imout", "multiredraw",
				"och");
		cmd.setDir("genome", "od");
		cmd.setInt("minlevel", "minsupport", "take", "maxln", "nmotif");
		cmd.setDouble("minrmsd");
		if (!OptionParser.parseParams(args, true, false, true, new OptionParser[] { cmd}))
			return;
		
		hotspots = cmd.isSet("hotspots"); 
		// Built only when fpin is given. allpairs and validdiff loop over it directly, while
		// checkdiff falls back to a ConsistentPeakIterator when it is null.
		Iterator<Pair<String,Pair<Integer,Integer>>> rci = cmd.isOptionSet("fpin") ? new RegionConverterIterator(
				cmd.getFieldSetIterator("fpin", "\t")) : null;

		nmotifinstances = cmd.getOptionalInt("nmotif", nmotifinstances);
		minlevel = cmd.getOptionalInt("minlevel", 12);
		minsupport = cmd.getOptionalInt("minsupport", 20);
		take = cmd.getOptionalInt("take", 3);
		minrmsd = cmd.getOptionalDouble("minrmsd", 2.0);
		maxln = cmd.getOptionalInt("maxln", maxln);
		
		GenomeSequenceExtractor gex = null;
		GenomeAnnotationHandler handler = null;
		
		// Handled before any track or genome is loaded, since it needs only the fpin file.
		if (cmd.isSet("checkcombenrich")) {
			evalCombinedCutEnrichment(cmd.getFile("fpin"));
			return;
		}

		// Expects "start,end", such as "0.5,20". It shows an axis image for that range (log-scaled
		// when log is set), and clicks print the value under the cursor through PrintValueHandler.
		if (cmd.isOptionSet("scala")) {
			String[] sc = cmd.getValue("scala").split(",");
			double scala_start = Double.parseDouble(sc[0]);
			double scala_end = Double.parseDouble(sc[1]);
			PlotYAxisImage paxi = new PlotYAxisImage(
					scala_start,scala_end,cmd.isSet("log"));
			ImageUtils.showImage(String.format("scala test %2.3f-%2.3f",
					scala_start,scala_end),paxi.getImage())
					.addHandler(new PrintValueHandler(paxi));
			return;
		}

		
		// handler stays null without annot. It is passed on to getdiffmotifhits, getdiffclev,
		// testdiffclevpat and the ConsistentPeakIterator modes.
		if (cmd.isOptionSet("annot")) { 
			handler = new FilebasedGenomeAnnot(cmd.getFile("annot"),false);
		}
		
		// gex stays null without genome. The chipseq, broadpeak, merge, writediffoligo and
		// footprint motif steps read sequence through it.
		if (cmd.isOptionSet("genome"))
			gex = new GenomeSequenceExtractor(cmd.getFile("genome"));

		// names and bigwigs are parallel lists: entry i of each describes the same track. A bbmap
		// file takes precedence. Otherwise a single bb track is added under the cellline name, or
		// "unknown" when none is given.
		CleavageFiles cf = new CleavageFiles();
		
		if (cmd.isOptionSet("bbmap"))
			cf.init(cmd.getFile("bbmap"));
		else if (cmd.isOptionSet("bb")) { 
			String cn = cmd.isOptionSet("cellline") ? cmd.getValue("cellline") : "unknown";
			cf.names.add(cn);
			cf.bigwigs.add(cmd.getFile("bb"));
		}
		
		// Value is "name1,name2". Each fpin row gives a 200-base window that starts 20 bases
		// before column 1, clamped at 0. For example, start 1000 gives 980 to 1180, and start 15
		// gives 0 to 200.
		if (cmd.isOptionSet("testdiffoch")) {
			String[] names = cmd.getValue("testdiffoch").split(",");
			BBFileReader cond1 = cf.getbyName(names[0]);
			BBFileReader cond2 = cf.getbyName(names[1]);
			Iterator<String[]> it = FileUtils.getFieldSetIterator(cmd.getFile("fpin"), "\t");
			OpenChromatin och = new OpenChromatin();
			int ntested = 0; int naccepted = 0;
			PrintWriter pw = cmd.getWriter("o");
			pw.printf("chr\tstart\tend\tmean\tSD\tc12\tc21\n");
			while (it.hasNext()) {
				ntested++;
				String[] sp = it.next();
				int start = Math.max(0, Integer.parseInt(sp[1])-20);
				och.reset(sp[0], start, 200, cond1, cond2);
				// A window is skipped only when both directions have fewer than two significant
				// positions. One direction with two or more is enough to report it.
				if (och.dir1_signif.size() < 2 && och.dir2_signif.size() < 2) continue;
				naccepted++;
				System.out.printf("got %d/%d: \n",naccepted,ntested);
				pw.printf("%s\t%d\t%d\t%2.3f\t%2.3f\t%d\t%d\n", sp[0],start,start+200,
						och.MEAN_FC,och.FC_SD, och.dir1_signif.size(),och.dir2_signif.size());
			}
			
			pw.close();
			return;
		} 
		 
		// The analyzer does its work in the constructor, so the writer can be closed straight
		// away. Four PNGs go into od, named for the pair, for example "A_B_raw.png": raw and log
		// c12, and raw and log fitted.
		if (cmd.isOptionSet("getdiffmotifhits")) {
			String[] names = cmd.getValue("getdiffmotifhits").split(",");
			BBFileReader cond1 = cf.getbyName(names[0]);
			BBFileReader cond2 = cf.getbyName(names[1]);
			PrintWriter pwo = cmd.getWriter("o");
			SimpleBigWigAnalyzer sbw = new SimpleBigWigAnalyzer(handler, cond1, cond2,pwo);
			if (pwo != null)
				pwo.close();
			File od = cmd.getFile("od");
			BufferedImage bim = sbw.getImage(sbw.c12);
			ImageIO.write(bim, "png", new File(od,String.format("%s_%s_raw.png", names[0],names[1])));
			bim = sbw.getImage(SimpleBigWigAnalyzer.toLog(sbw.c12));
			ImageIO.write(bim, "png", new File(od,String.format("%s_%s_log.png", names[0],names[1])));
			bim = sbw.getImage(sbw.fitted);
			ImageIO.write(bim, "png", new File(od,String.format("%s_%s_fitted_raw.png", names[0],names[1])));
			bim = sbw.getImage(SimpleBigWigAnalyzer.toLog(sbw.fitted));
			ImageIO.write(bim, "png", new File(od,String.format("%s_%s_fitted_log.png", names[0],names[1])));
			return;
		} 
			
		// Writes images of cut patterns around motif hits for the two named tracks, limited by
		// maxln and nmotif, into od.
		if (cmd.isOptionSet("writeenrichedmotifcuts")) {
			String[] names = cmd.getValue("writeenrichedmotifcuts").split(",");
			BBFileReader cond1 = cf.getbyName(names[0]);
			BBFileReader cond2 = cf.getbyName(names[1]);
			writeEnrichedMotifCutPatternImages(cmd.getFile("motifhits"), 
				cmd.getFile("fpin"), maxln, nmotifinstances, cond1, cond2, cmd.getFile("od"));
			return;
			
		}

		// Writes oligo sequences for the fpin regions of the two named tracks, using the genome
		// sequence.
		if (cmd.isOptionSet("writediffoligo")) {
			String[] names = cmd.getValue("writediffoligo").split(",");
			BBFileReader cond1 = cf.getbyName(names[0]);
			BBFileReader cond2 = cf.getbyName(names[1]);
			writeDiffRegionOligos(cmd.getFieldSetIterator("fpin", "\t"),gex,cond1,cond2,cmd.getWriter("o"));
			return;
		}
		else if (cmd.isOptionSet("getdiffclev")) {
			String[] names = cmd.getValue("getdiffclev").split(",");
			getDiffClevagePatterns3(cf,names[0],names[1],handler,gex,cmd.getWriter("o"),cmd.isSet("random"));
			return;
		}
		else if (cmd.isOptionSet("detectCleavagePatterns")) {
			Iterator<String[]> it = cmd.getFieldSetIterator("detectCleavagePatterns", "\t");
			cf.initReaders();
			detectCleavagePatterns(cf.readers.get(0),it,cmd.getWriter("o"),cmd.isSet("shuffle"));
			return;
		}
		else if (cmd.isOptionSet("enrichCleavagePatterns")) {
			enrichClevageDiffPatterns(cmd.getFile("enrichCleavagePatterns"),cmd.getWriter("o"));
			return;
		}
		
		else if (cmd.isOptionSet("testdiffclevpat")) {
			String[] names = cmd.getValue("testdiffclevpat").split(",");
			testDiffCleavagePatterns(cf,names[0],names[1],handler,cmd.getWriter("o"));
			return;
		}

		// For each fpin region, every track's values are log-transformed and the RMSD of each
		// unordered pair is printed in the order (0,1), (0,2), …, (1,2), …. Four tracks therefore
		// give six RMSD columns after chr, start and end.
		if (cmd.isSet("allpairs")) {
			PrintWriter pw = new PrintWriter(cmd.getFile("o"));
			cf.initReaders();
			int nprocessed = 0;
			while (rci.hasNext()) {
				Pair<String,Pair<Integer,Integer>> n = rci.next();
				String chr = n.getFirst();
				int start = n.getSecond().getFirst();
				int end = n.getSecond().getSecond();
				Vector<double[]> values = new Vector<double[]>();
				for (int i=0;i < cf.readers.size(); i++) {
					int[] v = getValues(cf.readers.get(i), chr, start, end);
					values.add(doLog(v));
				}
				pw.printf("%s\t%d\t%d",chr,start,end);
				for (int i=0;i < values.size(); i++) 
					for (int j=i+1;j < values.size(); j++) {
						double rmsd = getRMSD(values.get(i),values.get(j));
						pw.printf("\t%2.3f",rmsd);
					}
				pw.print('\n');
				nprocessed++;
				if (nprocessed % 1000 == 0){
					System.out.printf("processed: %d\n",nprocessed);
				}
				
			}
			pw.close();
			return;
		}

		// For each region whose raw RMSD between the two conditions reaches minrmsd, prints the
		// log-scale comparison with an all-zero profile for each condition, and each condition's
		// take-th closest match among the other tracks, which serves as a replicate background.
		if (cmd.isOptionSet("validdiff")) {
			String[] names = cmd.getValue("validdiff").split(",");
			int index1 = cf.getIndexbyName(names[0]);
			if (index1<0)
				throw new RuntimeException("unknown bigwig name: " + names[0] + " got: " + cf.names + "!");
			int index2 = cf.getIndexbyName(names[1]);
			if (index2<0)
				throw new RuntimeException("unknown bigwig name: " + names[1] + "!");
			// Each condition is compared against all tracks except the two conditions, so the
			// sorted lists hold names.size()-2 entries. get(take) therefore needs at least take+3
			// tracks, which this check ensures.
			if (cf.names.size() - 2 <= take)
				throw new RuntimeException("cannot use " + take + "-th replicate, got only " + cf.names.size() + " data");
			
			BBFileReader cond1 = cf.getbyName(names[0]);
			BBFileReader cond2 = cf.getbyName(names[1]);
			PrintWriter pw = cmd.getWriter("o");
			// Fixed 200 zeros. q1 and q2 compare each condition's log profile against this flat
			// baseline.
			double[] empty = new double[200];
			pw.printf("%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\n","chr","  start","end","RMSD",
					names[0],names[1],names[0]+"_repl",names[1]+"_repl");
			int nprocessed = 0;
			int naccepted = 0;
			// Histogram of raw RMSD in 0.1-wide bins 0 to 50. The bin is (int)(rmsd/0.1), so 2.37
			// lands in bin 23, and 7.0 gives bin 70, which is left uncounted.
			int[] rmsdist = new int[51];
			while (rci.hasNext()) {
				Pair<String,Pair<Integer,Integer>> p = rci.next();
				String chr = p.getFirst();
				int start = p.getSecond().getFirst();
				int end = p.getSecond().getSecond();
				int[] c1v = getValues(cond1,chr,start,end);
				int[] c2v = getValues(cond2,chr,start,end);
				double rmsd = getRMSD(c1v,c2v);
				nprocessed++;
				int rmsbin = (int)(rmsd/0.1);
				if (rmsbin < rmsdist.length)
					rmsdist[rmsbin]++;
				// Every 10000 regions, prints progress and the histogram, ten bins per line.
				if (nprocessed % 10000 == 0){
					System.out.printf("%s vs %s after %d processed: %d accepted " +
								"RMSD distrib current: %s %d-%d\n",names[0],names[1],nprocessed,naccepted,
								chr,start,end);
					for (int ri = 0; ri < rmsdist.length; ri++){
						System.out.printf("%2.1f-%2.1f: %d ",ri*0.1,(ri+1)*0.1,rmsdist[ri]);
						if ((ri+1) % 10 == 0)
							System.out.printf("\n");
					}
					System.out.printf("\n");
				}
				// calculate the RMSD in differential mode for the actual data and
				// compare it versus the background
				if (rmsd < minrmsd)
					continue;
				double[] c1l = doLog(c1v);
				double[] c2l = doLog(c2v);
				double q1 = getRMSD(c1l,empty);
				double q2 = getRMSD(c2l,empty);
				// Both lists compare against every track except the two conditions, in log space,
				// and are sorted ascending. get(take) is then the (take+1)-th smallest distance:
				// with take 3, the fourth closest other track.
				Vector<Double> c1rmds = new Vector<Double>();
				Vector<Double> c2rmds = new Vector<Double>();
				for (int i=0;i < cf.readers.size(); i++) 
					if (i!=index1 && i!=index2) {
						double[] lv = doLog(getValues(cf.readers.get(i), chr, start, end));
						c1rmds.add(getRMSD(c1l, lv));
						c2rmds.add(getRMSD(c2l, lv));
					}
				
				Collections.sort(c1rmds);
				Collections.sort(c2rmds);
				naccepted++;
				pw.printf("%s\t%d\t%d\t%2.3f\t%2.3f\t%2.3f\t%2.3f\t%2.3f\n",chr,start,end,rmsd,q1,q2,c1rmds.get(take),c2rmds.get(take));
			}
			pw.close();
			return;
		}
		
		// Same histogram and progress output as validdiff, but it only writes chr, start, end and
		// raw RMSD for regions at or above minrmsd. Both printing and closing are guarded, so a
		// missing o just counts.
		if (cmd.isOptionSet("checkdiff")) {
			String[] names = cmd.getValue("checkdiff").split(",");
			int index1 = cf.getIndexbyName(names[0]);
			if (index1<0)
				throw new RuntimeException("unknown bigwig name: " + names[0] + " got: " + cf.names + "!");
			int index2 = cf.getIndexbyName(names[1]);
			if (index2<0)
				throw new RuntimeException("unknown bigwig name: " + names[1] + "!");
			
			// diffcf is built from cf and the two condition indices, and it only feeds the
			// fallback region iterator below.
			CleavageFiles diffcf = new CleavageFiles(cf,index1,index2);
			
			BBFileReader cond1 = cf.getbyName(names[0]);
			BBFileReader cond2 = cf.getbyName(names[1]);

			if (rci == null) {
				System.out.printf("no regions given, calculate all possible diff regions...\n");
				Vector<Pair<String,Pair<Integer,Integer>>> regions = new Vector<Pair<String,Pair<Integer,Integer>>>();
				// Without fpin, candidate regions come from a ConsistentPeakIterator over diffcf,
				// with arguments 12 and 1.
				rci = new ConsistentPeakIterator(handler,diffcf,12,1);
			}
			PrintWriter pw = cmd.getWriter("o");
			int nprocessed = 0; int naccepted = 0;
			int[] rmsdist = new int[51];
			while (rci.hasNext()) {
				Pair<String,Pair<Integer,Integer>> p = rci.next();
				String chr = p.getFirst();
				int start = p.getSecond().getFirst();
				int end = p.getSecond().getSecond();
				int[] c1v = getValues(cond1,chr,start,end);
				int[] c2v = getValues(cond2,chr,start,end);
				double rmsd = getRMSD(c1v,c2v);
				nprocessed++;
				int rmsbin = (int)(rmsd/0.1);
				if (rmsbin < rmsdist.length)
					rmsdist[rmsbin]++;
				if (nprocessed % 10000 == 0){
					System.out.printf("%s vs %s after %d processed: %d accepted " +
								"RMSD distrib current: %s %d-%d\n",names[0],names[1],nprocessed,naccepted,
								chr,start,end);
					for (int ri = 0; ri < rmsdist.length; ri++){
						System.out.printf("%2.1f-%2.1f: %d ",ri*0.1,(ri+1)*0.1,rmsdist[ri]);
						if ((ri+1) % 10 == 0)
							System.out.printf("\n");
					}
					System.out.printf("\n");
				}
				// keep only regions whose RMSD reaches the threshold
				if (rmsd < minrmsd)
					continue;
				naccepted++;
				if (pw != null)
					pw.printf("%s\t%d\t%d\t%2.3f\n",chr,start,end,rmsd);
			}
			if (pw != null)
				pw.close();
			return;
		}
		
		// Output happens inside next() through the pw field set here, so the loop just drains the
		// iterator and discards each region.
		if (cmd.isSet("checkcons")) {
			ConsistentPeakIterator cpi = new ConsistentPeakIterator(handler,cf, 12,20);
			cpi.pw = cmd.getWriter("o");
			while (cpi.hasNext()) 
				cpi.next();
			return;
		}
		

		// Reads whitespace-split rows and writes one FASTA record per row, with header
		// chr_start_end_column4 and the genome sequence from start to end.
		if (cmd.isOptionSet("chipseq")) {
			PrintWriter pw = new PrintWriter(cmd.getFile("o"));
			Iterator<String[]> it = cmd.getFieldSetIterator("chipseq", "\\s+");
			while (it.hasNext()) {
				String[] sp = it.next();
				int start = Integer.parseInt(sp[1]); 
				int end = Integer.parseInt(sp[2]);
				String seq = gex.getGenomeSeq(sp[0], start, end);
				pw.printf(">%s_%d_%d_%s\n%s\n", sp[0],start,end,sp[4], seq);
			}
			pw.close();
			return;
		}
	
		// The first row is dropped as a header. A first pass counts how often each sequence name
		// in column 1 appears, so the second pass can skip any name seen more than once.
		if (cmd.isOptionSet("fimo")) {
			Iterator<String[]> it = cmd.getFieldSetIterator("fimo", "\\s+");
			it.next();
			cf.initReaders();
			int nfimo = 0;
			int pwindow = -1;
			Vector<int[]> hitv = new Vector<int[]>();
			LinkedList<String[]> sps = new LinkedList<String[]>();
			HashMap<String,Integer> s2c = new HashMap<String, Integer>();
			String last = null;
			while (it.hasNext()) {
				String[] sp = it.next();
				sps.add(sp);
				Integer c = s2c.get(sp[1]);
				if (c == null) {
					s2c.put(sp[1], 1); 
					continue;
				}
				
				s2c.put(sp[1], c+1);
			}
			int nskipped = 0;
			for (String[] sp : sps) {
				Integer c = s2c.get(sp[1]);
				if (c > 1) {
					nskipped++;
					continue;
				}
				// The name is read as chr_start_end_score. Columns 2 and 3 are the hit's offsets
				// inside that sequence. For example, chr1_1000_1200 with offsets 10 and 21 gives
				// the window 990 to 1041, so pwindow is 52.
				String[] infos = sp[1].split("_");
				String chr = infos[0];
				int start = Integer.parseInt(infos[1]);
				int oend = Integer.parseInt(infos[2]);
				int stp = Integer.parseInt(sp[2]);
				int ste = Integer.parseInt(sp[3]);
				int h_start = start + stp - 20;
				int h_end = start + ste + 20;
				pwindow = h_end-h_start+1;
				for (BBFileReader  bbr : cf.readers) {
					int[] hits = new int[pwindow];
					Iterator<WigItem> wit = bbr.getBigWigIterator(chr, h_start, chr, h_end, true);
					while (wit.hasNext()) {
						WigItem wi = wit.next();
						// Positions are stored relative to h_start, and the wig value is cast to
						// int.
						hits[wi.getStartBase()-h_start] = (int)wi.getWigValue();
					}
					hitv.add(hits);
				}
				// With several tracks, a null entry follows each peak's rows to separate peaks in
				// the image.
				if (cf.readers.size() >1 )
					hitv.add(null);
				nfimo++;
				// Every 100 peaks a reversed copy of the rows is drawn to imout, overwriting the
				// last image. The loop stops after 200 peaks.
				if (nfimo % 100 != 0)
					continue;
				System.out.printf("processed %d peaks, skipped: %d, width %d to %d bigwigs score: %s\n", 
						nfimo,nskipped,pwindow,cf.readers.size(),infos[3]);
				Vector<int[]> nhitv = new Vector<int[]>();
				nhitv.addAll(hitv);
				Collections.reverse(nhitv);
				writeImage(nhitv,cmd.getFile("imout"));
				if (nfimo == 200)
					break;
			}
			System.out.printf(cmd.getValue("fimo")+" processed %d peaks, skipped: %d, width %d to %d bigwigs\n", nfimo,nskipped,pwindow,cf.readers.size());
			// The final image is drawn from the full row list, reversed like the interim ones.
			Collections.reverse(hitv);
			writeImage(hitv,cmd.getFile("imout"));
			return;
		}
		log.info("will detect in " + cf.names.size() + " bigwigs");
		
		// Clusters the stored hits with parameter 10 and draws only the first cluster across all
		// cell lines.
		if (cmd.isOptionSet("multiredraw")) {
			CleavageHits info = new CleavageHits(cmd.getFile("multiredraw"));
			info.calcClusters(10);
			writeMultiCelllineImage(info, info.clusters.get(0), cf, cmd.getFile("imout"));
			return;
		} 
		
		// Redraws stored hits sorted by cluster, with parameter 10, reversing them like the fimo
		// images.
		if (cmd.isOptionSet("redraw")) {
			CleavageHits info = new CleavageHits(cmd.getFile("redraw"));
			Vector<int[]>hits = info.getClusterSortedHits(10);
			Collections.reverse(hits);
			writeImage(hits,cmd.getFile("imout"));
			return;
		} 

		// The motif comes from checkpattern, and its reverse complement is used for the other
		// strand. Each cut window spans 20 bases, the motif, then 20 bases, so an 8-character
		// pattern gives 48 positions.
		if (cmd.isOptionSet("broadpeak")) {
			TFRegexp tfr = new TFRegexp();
			tfr.regexp = cmd.getValue("checkpattern");
			tfr.rcregexp = revcomp(tfr.regexp);
			System.out.printf("will scan with %s (%s) in %s and %s\n", tfr.regexp,
					tfr.rcregexp,cmd.getValue("broadpeak"),cmd.getValue("bb"));
			File pim = new File("/tmp/pim.png");
			File nim = new File("/tmp/nim.png");
			File phits = new File("/tmp/pos.hits");
			File nhits = new File("/tmp/neg.hits");

			int around = 20;
			int[] cleavage_pattern = new int[2*around+tfr.regexp.length()];
			int[] lcp = new int[cleavage_pattern.length];
			StringBuffer header = new StringBuffer();
			StringBuffer rheader = new StringBuffer();
			for (int i=0; i<cleavage_pattern.length; i++){
				String p 
				= String.format("%5c",(i>=around && i < around+tfr.regexp.length()) ? 
						tfr.regexp.charAt(i-around) : ' ');
				header.append(p);
			}
			for (int i=cleavage_pattern.length-1; i>=0; i--){
				String p2 = String.format("%5c",(i>=around && i < around+tfr.regexp.length()) ? 
						tfr.rcregexp.charAt(i-around) : ' ');
				rheader.append(p2);
			}
			String h = header.toString(); 
			String rh = rheader.toString(); 
			String all = rh + h;
			String verify = rheader.toString();
			BBFileReader bb = new BBFileReader(cmd.getFile("bb").getAbsolutePath());
			Iterator<String[]> it = cmd.getFieldSetIterator("broadpeak","\t");
			// Hotspot files have a header row, and every column sits one place to the right: chr
			// 1, start 2, end 3 instead of 0, 1, 2.
			if (hotspots)
				it.next();
			int nhotspots = -1; 
			int plength = tfr.regexp.length();
			int pwindow = 2*around+plength;
			Vector<int[]> raw_signals_p = new Vector<int[]>();
			Vector<int[]> raw_signals_n = new Vector<int[]>();
			Vector<String> fwdseqs = new Vector<String>();
			Vector<String> rseqs = new Vector<String>();
			Vector<Pair<String,Integer>> pos_starts = new Vector<Pair<String,Integer>>();
			Vector<Pair<String,Integer>> neg_starts = new Vector<Pair<String,Integer>>();
			int starti = hotspots ? 2 : 1;
			int endi = hotspots ? 3 :  2;
			int chri = hotspots ? 1 : 0;
			while (it.hasNext()) {
				String[] sp = it.next();
				nhotspots++;
				if (nhotspots % 1000 == 0){
					System.out.printf("processed: %d hotspots got %d + and %d - hits\n",
							nhotspots,raw_signals_p.size(),raw_signals_n.size());
					
				}
				int start = Integer.parseInt(sp[starti]);
				int end = Integer.parseInt(sp[endi]);
				String seq = gex.getGenomeSeq(sp[chri], start, end);
				// Tests every offset of the region's sequence. A non-zero verify result marks a
				// motif match, and a result of 1 is filed as forward while any other non-zero
				// value is filed as reverse.
				for (int i=0; i<seq.length()-plength; i++) {
					int ver = tfr.verify(seq, i, -1,true);
					if (ver != 0) {
						int maxc = 0;
						int j=0; 
						// The window array is reused for every match, so it is cleared first, and
						// copies are stored below.
						while (j < cleavage_pattern.length) { cleavage_pattern[j++] = 0;}
						// base puts the motif start at window index 20. A match at offset 37 in a
						// region starting at 5000 gives base 5017.
						int base = start+i-around;
						int maxcalllfp = 0;
						Iterator<WigItem> wit = bb.getBigWigIterator(sp[chri], start, sp[chri], end, true);
						while (wit.hasNext()){
							WigItem wi = wit.next();
							maxcalllfp = Math.max(maxcalllfp,(int)wi.getWigValue());										
						}
						// Wig positions are stored relative to base, and maxc tracks the strongest
						// cut count inside the window.
						wit = bb.getBigWigIterator(sp[chri], base, sp[chri], base+pwindow, true);
						while (wit.hasNext()){
							WigItem wi = wit.next();
							cleavage_pattern[wi.getStartBase()-base] =(int)wi.getWigValue();										
							maxc = Math.max(maxc,(int)wi.getWigValue());										
						}
						// Only windows with at least 10 cuts at some position are kept. Every 100
						// kept hits per strand, that strand's image and hits file are rewritten.
						if (maxc >= 10) {
							if (ver == 1) {
								pos_starts.add(new Pair<String, Integer>(sp[chri],base));
								raw_signals_p.add(cpyarray(cleavage_pattern));
								if (raw_signals_p.size() % 100 == 0){
									writeImage(raw_signals_p,pim);
									writeHits(tfr,pwindow,true,raw_signals_p,pos_starts,phits);
								}
							}
							else {
								neg_starts.add(new Pair<String, Integer>(sp[chri],base));
								raw_signals_n.add(cpyarray(cleavage_pattern));
								if (raw_signals_n.size() % 100 == 0){
									writeImage(raw_signals_n,nim);
									writeHits(tfr,pwindow,false,raw_signals_n,neg_starts,nhits);
								}
							}
						}
					}
				}
				
			}
			// Final write of both strands, covering any hits added since the last multiple of 100.
			writeImage(raw_signals_p,pim);
			writeImage(raw_signals_n,nim);
			writeHits(tfr,pwindow,true,raw_signals_p,pos_starts,phits);
			writeHits(tfr,pwindow,false,raw_signals_n,neg_starts,nhits);
			return;
		}
		// Merges footprints from the merge file, using the genome sequence. Output is written only
		// when mergeout is given.
		if (cmd.isOptionSet("merge")) {
			PrintWriter out = cmd.isOptionSet("mergeout") ? new PrintWriter(cmd.getFile("mergeout")) : null;
			merge(cmd.getFile("merge"), out, gex);
			if (out != null)
				out.close();
			return;
		}

		RegexSearcher rsearch = null;
		// Column 0 is a pattern's count and column 1 its regex. Rows under 500 are skipped but
		// still count toward patcount. The valid models of each accepted pattern are written as
		// pattern, pre, post and count, then flushed.
		if (cmd.isOptionSet("regexpf")) {
			PrintWriter out = cmd.isOptionSet("modelout") ? new PrintWriter(cmd.getFile("modelout")) : null;
			Vector<CombinedFootPrint> vcfp = readCombined(cmd.getFile("scan"));
			int mincount = 500;
			Vector<FpModel> allvalids = new Vector<FpModel>();
			Iterator<String[]> it = cmd.getFieldSetIterator("regexpf","\t");
			int patcount = 0;
			while (it.hasNext()) {
				String[] sp = it.next();
				int numrep = Integer.parseInt(sp[0]);
				patcount++;
				if (numrep < mincount)
					continue;
				System.out.println("next pattern: " + sp[1] + " count: " + numrep);
				TFRegexp tfr = new TFRegexp();
				tfr.regexp = sp[1];
				tfr.rcregexp = revcomp(tfr.regexp);
				
				Vector<FpModel> detected = getValidModels(tfr,vcfp,mincount);
				if (out != null){
					for (FpModel fpm : detected)
						out.printf("%s\t%d\t%d\t%d\n",fpm.r.regexp,fpm.pre,fpm.post,fpm.count);
					out.flush();
				}
				allvalids.addAll(detected);
				System.out.printf("after %d pattern got %d valid models\n",patcount,
						allvalids.size());
			}
			if (out != null) out.close();
			return;
		}
		// Checks a single pattern against the scanned footprints with mincount 0. The returned
		// models are not kept.
		if (cmd.isOptionSet("regexp")) {
			TFRegexp tfr = new TFRegexp();
			tfr.regexp = cmd.getValue("regexp");
			tfr.rcregexp = revcomp(tfr.regexp);
			Vector<CombinedFootPrint> vcfp = readCombined(cmd.getFile("scan"));
			getValidModels(tfr,vcfp,0);
			
			return;
		}
		
		// Patterns come from patternf, or are built from nwidth 10 and ndef 6. With scan set,
		// every combined footprint is searched and each motif's occurrence count is printed,
		// highest first.
		if (!cmd.isSet("nomotif")) {
			if (cmd.isOptionSet("patternf"))
				rsearch = new RegexSearcher(cmd.getFile("patternf"));
			else
				rsearch = new RegexSearcher(nwidth, ndef);
			System.out.printf("got %d motifs\n", rsearch.tfregexps.size());

			if (cmd.isOptionSet("patternout")) 
				rsearch.write(cmd.getFile("patternout"));
			
			if (cmd.isOptionSet("scan")) {
				Vector<CombinedFootPrint> vcfp = readCombined(cmd.getFile("scan"));
				for (int i=0;i < vcfp.size(); i++) {
					CombinedFootPrint cfp = vcfp.get(i);
					rsearch.updateHits(i, cfp.sequence);
				}
				Vector<Pair<Integer,Integer>> nocc2motif = new Vector<Pair<Integer,Integer>>();
				for (int i=0;i < rsearch.motif_occurences.size(); i++) {
					int nocc = rsearch.motif_occurences.get(i);
					nocc2motif.add(new Pair<Integer,Integer>(nocc,i));
				}
				// Pairs are (count, motif index), so sorting and then reversing ranks motifs by
				// count in descending order.
				Collections.sort(nocc2motif);
				Collections.reverse(nocc2motif);
				for (int i=0;i < nocc2motif.size(); i++) {
					int nocc = nocc2motif.get(i).getFirst();
					TFRegexp motif_regexp = rsearch.tfregexps.get(nocc2motif.get(i).getSecond()); 
					System.out.printf("%d\t%s\n", nocc,motif_regexp.regexp);
				}
				return;
			}
		}
	
		// Default path: runs footprint detection on each track in list order and collects all
		// calls in result. With fpout, each track's calls are written and flushed as soon as that
		// track is done.
		Detector detector = new Detector();
		LinkedList<CalledFP> result = new LinkedList<CalledFP>();
		PrintWriter pw = null;
		if (cmd.isOptionSet("fpout"))
			 pw = new PrintWriter(cmd.getFile("fpout"));
		for (int i=0; i<cf.names.size();i++) { 
			LinkedList<CalledFP> nresult 
			= new LinkedList<FootprintDetector.CalledFP>();
			int ndetected = detect(cf.bigwigs.get(i),cf.names.get(i),detector,nresult);
			result.addAll(nresult);
			System.out.printf("got %d new footprints from %s\n",
					ndetected,cf.names.get(i));
			if (pw != null) { 
				for (CalledFP cfp : nresult) {
					pw.printf("%s\t%d\t%d\t%s\n", cfp.chr,cfp.start.getSecond(),cfp.end.getFirst(),
							cfp.cl.name);
				}
				pw.flush();
			}
		}
		if (pw !=null)
			pw.close();
		// With nomotif, rsearch is never built, so the run ends after detection.
		if (rsearch == null)
			return;
		for (CalledFP cfp : result) {
			// Sequence is extracted with 4 extra bases on each side, so the motif search also
			// catches patterns that overlap the footprint edges.
			String seq = gex.getGenomeSeq(cfp.chr, cfp.start.getFirst()-4, cfp.end.getFirst()+4);
			rsearch.updateHits(cfp.index, seq);
		}
		Vector<Pair<Integer,Integer>> nocc2motif = new Vector<Pair<Integer,Integer>>();
		for (int i=0;i < rsearch.motif_occurences.size(); i++) {
			int nocc = rsearch.motif_occurences.get(i);
			// Only motifs with at least 10 hits across all footprints are ranked and printed.
			if (nocc >= 10)
				nocc2motif.add(new Pair<Integer,Integer>(nocc,i));
		}
		Collections.sort(nocc2motif);
		Collections.reverse(nocc2motif);
		for (int i=0;i < nocc2motif.size(); i++) {
			int nocc = nocc2motif.get(i).getFirst();
			TFRegexp motif_regexp = rsearch.tfregexps.get(nocc2motif.get(i).getSecond()); 
			System.out.printf("#hits: %d motif: %s\n", nocc,motif_regexp.regexp);
		}
	}

	/**
	 * Callback that decides, from two value arrays plus a start and a length, whether a pair of
	 * regions passes as differential.
	 */
	public interface DiffClevageValidator {
		boolean isValid(int[] values1, int[] values2, int start, int length);
	}

}
