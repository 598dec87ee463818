/*
 * Shows a genomic region from a table of chromosome, start and end rows as stacked panes:
 * annotated exons of protein-coding transcripts, optional UTR or intron intervals, primer
 * positions and read tracks. Column getters are found once from the table header, and each
 * selected row then runs through setRegion and update. Each update rebuilds the plot frame, its
 * coordinate converter and its panes from scratch, shifting all positions so the visible window
 * starts at zero. The last update's coordinates are kept in shared fields. main reads options,
 * loads primers, intervals and BAM groups, then either opens the interactive table or writes one
 * JPEG and one HTML table row per data row.
 */
package genome.utils;

import genome.Exon;
import genome.GTFAnnotation;
import genome.Gene;
import genome.GenomeSequenceExtractor;
import genome.Organism;
import genome.Transcript;
import genome.reads.BAMGroupHandler;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

import lmu.utils.DataHeader;
import lmu.utils.DataTable;
import lmu.utils.FileUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.ReflectedObject;
import lmu.utils.Region1D;
import lmu.utils.RegionMapper;
import lmu.utils.SQLConnectionOptionParser;
import lmu.utils.SimpleOptionParser;
import lmu.utils.plotting.RegionPicturePane;
import lmu.utils.plotting.RegionPlot;
import lmu.utils.plotting.ZoomedCoordinateConverter;
import lmu.utils.plotting.ZoomedMultiPicPlaneFrame;
import lmu.utils.swing.MultiFrameWindow;
import lmu.utils.swing.PagedDataTable;

/**
 * Serves as the detail handler of the paged data table, so picking a row there redraws the region
 * for that row.
 */
public class GenomicRegionViewer implements PagedDataTable.DataDetailHandler {

	/**
	 * Logger from the shared logging setup; update writes its progress to System.out.
	 */
	Logger log = LogConfig.getLogger();

	/**
	 * Header names tried in this order when no explicit column name is set.
	 */
	static final String[] chr_names = new String[] { "chromosome", "chr", "Chr" };
	static final String[] start_names = new String[] { "start", "from", "begin" };
	static final String[] end_names = new String[] { "end", "to" };
	String chr_name = null;
	String start_name = null;
	String end_name = null;

	/**
	 * Flanking bases added on both sides of the requested interval.
	 */
	int region_around = 500;
	boolean show_gene = false;
	boolean headless = false;

	DataTable data;
	ReflectedObject chr_getter;
	ReflectedObject start_getter;
	ReflectedObject end_getter;

	BAMGroupHandler bg = new BAMGroupHandler();

	GTFAnnotation annot_handler;

	int max_read_size = 100;
	boolean split_view_mode = false;

	Organism org;
	/**
	 * Map keyed by chromosome name, not filled by any method here.
	 */
	HashMap<String, RegionMapper> chr2geneinfos = new HashMap<>();

	/**
	 * Runs after field initializers, so _plot and the field zooming already exist here. update
	 * builds its own converter and frame, so these settings only hold until the first update.
	 */
	void init(Organism org) {
		annot_handler = org.getAnnot();
		zooming.addCategory(CAT_EXON, null, 5);
		zooming.addCategory(CAT_REG, 1.0, null);
		_plot.setSize(new Dimension(1400, 600));
		_plot.setResizable(true);
	}

	public GenomicRegionViewer(Organism org) {
		init(org);
	}

	public GenomicRegionViewer(Organism org, File csv) {
		this(org);
		this.data = new DataTable();
		data.readDataFile(csv, true, true, "\t");
		detectGetters(data);
	}

	public GenomicRegionViewer(Organism org, DataTable data) {
		this(org);
		this.data = data;
		detectGetters(data);
	}

	/**
	 * An explicit name must match a header or this throws at once. Otherwise the first alias found
	 * wins, in array order. If none match, the error lists every alias tried next to the real
	 * header names.
	 */
	ReflectedObject getGetter(DataTable dt, String info, String expl_set, String[] altnames) {
		if (expl_set != null) {
			DataHeader dh = dt.header.findHeader(expl_set);
			if (dh == null)
				throw new RuntimeException("could not get getter for " + info + " with name:" + expl_set + " header names: " + dt.header.getHeaderNames());
			return dh.getRefObj();
		} else {
			StringBuffer sb = new StringBuffer();
			for (String altname : altnames) {
				DataHeader dh = dt.header.findHeader(altname);
				if (dh != null)
					return dh.getRefObj();
				if (sb.length() > 0)
					sb.append(',');
				sb.append(altname);
			}
			throw new RuntimeException("could not getter for " + info + " tried variants:" + sb.toString() + " header names: " + dt.header.getHeaderNames());
		}
	}

	/**
	 * All three getters must resolve, or construction fails before any region can be shown.
	 */
	public void detectGetters(DataTable dt) {
		this.chr_getter = getGetter(dt, "chr", chr_name, chr_names);
		this.start_getter = getGetter(dt, "start", start_name, start_names);
		this.end_getter = getGetter(dt, "end", end_name, end_names);
	}

	@Override
	public void selectData(ObjectGetter data) {
		setRegion(data);
	}

	/**
	 * Start and end are cast to Integer, so those columns must hold Integer values or a
	 * ClassCastException follows. The chromosome is turned into a string by concatenation.
	 */
	public void setRegion(Object o) {
		if (chr_getter == null || start_getter == null || end_getter == null)
			throw new RuntimeException("no getters configured!");
		update("" + chr_getter.get(o), (Integer) start_getter.get(o), (Integer) end_getter.get(o));
	}

	public BufferedImage getImage() {
		if (_plot == null)
			return null;
		return _plot.getCombinedImage();
	}

	public JFrame getInternalFrame() {
		return _plot;
	}

	MultiFrameWindow _frame = null;

	/**
	 * Builds the table window once and returns the same instance on later calls. The plot title
	 * and size set here apply to the current frame only, because update replaces the plot frame.
	 */
	public MultiFrameWindow getFrame() {
		if (_frame != null)
			return _frame;
		_frame = new MultiFrameWindow();
		PagedDataTable pdt = new PagedDataTable(data);
		_frame.addFrameComponent(pdt, "data table");
		_plot.setTitle("genomic info");
		_plot.setSize(800, 600);
		pdt.addDetailHandler(this);

		_frame.update();
		_frame.setPreferredSize(new Dimension(1400, 1400));
		if (!headless)
			_frame.setVisible(true);
		return _frame;
	}

	/**
	 * Primers keyed by the string from getSpliceEventKey. A second entry for the same chromosome,
	 * start and end replaces the first.
	 */
	HashMap<String, Pair<String, String>> primer_infos = new HashMap();

	/**
	 * For example chr "1", 100, 250 gives "1:100-250". Lookups must use the same numbers as
	 * addPrimerInfo to match.
	 */
	public String getSpliceEventKey(String chr, int start, int end) {
		return String.format("%s:%d-%d", chr, start, end);
	}

	public void addPrimerInfo(String chr, int start, int end, String fw_primer, String rw_primer) {
		primer_infos.put(getSpliceEventKey(chr, start, end), new Pair(fw_primer, rw_primer));
	}

	public Pair<String, String> getPrimers(String chr, int start, int end) {
		return (Pair) primer_infos.get(getSpliceEventKey(chr, start, end));
	}

	GenomeSequenceExtractor gex = null;
	File info_out = null;
	PrintStream outstream = null;
	boolean konrad_mode = false;

	static String CAT_EXON = "exon";
	static String CAT_REG = "reg";
	ZoomedCoordinateConverter zooming = new ZoomedCoordinateConverter(1000, null, 20);

	String current_chr = null;
	Integer current_start = null;
	Integer current_end = null;

	/**
	 * An interval read from the utrintrons file and drawn in green on the matching chromosome
	 * only.
	 */
	static class UtrIntron {
		String chr;
		int start, end;
	}

	Vector<UtrIntron> utr_introns = new Vector();

	/**
	 * Positions inside the plot are relative: every drawn region subtracts reg_start. The tail
	 * stores the chr, start and end in the current fields and shows the frame unless headless.
	 */
	public void update(String chr, int start, int end) {
		// With endshift set, the end is raised by one before any use, so primer lookup also uses
		// end+1.
		if (konrad_mode) {
			end++;
		}
		// With start 1000, end 2000 and region_around 500, genes are fetched for 500-2500. A gene
		// spanning 300-2200 widens gene_region to -200..2700.
		Iterator<Gene> git = annot_handler.getGenes(chr, start - region_around, end + region_around);
		Vector<Gene> overlapping_genes = new Vector<Gene>();

		Pair<Integer, Integer> gene_region = Pair.create(start - region_around, end + region_around);
		while (git.hasNext()) {
			Gene g = git.next();
			overlapping_genes.add(g);
			gene_region.set(Math.min(gene_region.getFirst(), g.start - region_around), Math.max(gene_region.getSecond(), g.end + region_around));
		}
		// The widened region is used only with showgene. Otherwise the window is the fixed flank
		// around the target.
		int reg_start = this.show_gene ? gene_region.getFirst() : start - region_around;
		int reg_end = this.show_gene ? gene_region.getSecond() : end + region_around;
		System.out.printf("region: %d-%d show gene: %s region. %d-%d\n", start, end, show_gene, reg_start, reg_end);
		int length = reg_end - reg_start;
		// A converter local to this call, sized to the current window. It hides the field of the
		// same name, which init set up.
		ZoomedCoordinateConverter zooming = new ZoomedCoordinateConverter(length, null, 20);
		zooming.addCategory(CAT_EXON, 1.0, null);
		zooming.addCategory(CAT_REG, 1.0, null);
		if (_plot != null)
			_plot.dispose();
		_plot = new ZoomedMultiPicPlaneFrame(length);
		_plot.setZoomedConverter(zooming);
		// In the example without showgene, reg_start is 500, so the target becomes 500-1500 in a
		// window of length 2000.
		Region1D target_region = new Region1D(start - reg_start, end - reg_start, null);
		System.out.println("length: " + length + " TARGET REGION: " + target_region);
		if (!split_view_mode && !show_gene) {
			System.out.println("add CAT REG TO " + target_region);
			zooming.addRegion(target_region, CAT_REG);
		}
		// Two windows of plus or minus max_read_size around each border. With the example, split1
		// is 400-600 and split2 is 1400-1600.
		if (split_view_mode) {
			Region1D split1 = new Region1D(start - reg_start - max_read_size, start - reg_start + max_read_size, null);
			Region1D split2 = new Region1D(end - reg_start - max_read_size, end - reg_start + max_read_size, null);
			zooming.addRegion(split1, CAT_REG);
			zooming.addRegion(split2, CAT_REG);
			System.out.println("splitview add CAT REG TO " + split1);
			System.out.println("splitview add CAT REG TO " + split2);
		}

		System.out.printf("got %d-%d %d overlapping genes\n", start - region_around, end + region_around, overlapping_genes.size());
		RegionPicturePane rpp = _plot.createRegionPane("annots");
		RegionPlot rp = rpp.addRegion("target");
		rp.addRegion(target_region, new RegionPlot.RegionDecorator(Color.BLACK, true));

		// primer test ----------------------------------------
		Pair<String, String> primers = getPrimers(chr, start, end);
		// Each update closes the stream from the previous update and sends System.out to info_out.
		// Only the text printed from here on for this region lands in that file.
		if (info_out != null) {
			try {
				if (outstream != null)
					outstream.close();
				if (info_out != null) {
					System.setOut(outstream = new PrintStream(info_out));
				}
			} catch (IOException ie) {
				System.err.println("error:" + ie.getMessage() + " while resetting output  to " + info_out);
			}
		}

		System.out.printf("INFOS FOR %s: %d-%d\n", chr, start, end);
		// Primer generation uses 400 bases on each side and the genome extractor set in main.
		PrimerGenerator.generatePrimer(chr, start, end, 400, 400, true, gex);
		if (primers != null) {
			PrimerGenerator.PrimerInfos pi = new PrimerGenerator.PrimerInfos(chr, start, end, 400, primers.getFirst(), primers.getSecond(), gex);

			if (pi.error_info != null) {
				System.out.println("primer info error: " + pi.error_info);
			} else {
				Region1D p1_region = new Region1D<>(pi.fw_primer_pos - reg_start, pi.fw_primer.length() + pi.fw_primer_pos - reg_start, null);
				rp.addRegion(p1_region, new RegionPlot.RegionDecorator(Color.GRAY, true));
				Region1D p2_region = new Region1D<>(pi.rw_primer_pos - reg_start, pi.rw_primer.length() + pi.rw_primer_pos - reg_start, null);
				rp.addRegion(p2_region, new RegionPlot.RegionDecorator(Color.LIGHT_GRAY, true));
				// Span from the leftmost primer start to the rightmost primer end, in absolute
				// genome coordinates.
				int primer_start = Math.min(pi.fw_primer_pos, pi.rw_primer_pos);
				int primer_end = Math.max(pi.fw_primer_pos + pi.fw_primer.length(), (pi.rw_primer_pos + pi.rw_primer.length()));
				System.out.printf("PRIMER REGION: %d-%d: length %d\n", primer_start, primer_end, primer_end - primer_start);
				System.out.printf("novel spliced PRIMER_REGION: %d-%d - (%d-%d: %d): length %d-%d = %d\n", primer_start, primer_end, start, end, (end - start), (primer_end
						- primer_start), (end - start), (primer_end - primer_start - (end - start)));
				for (Gene g : overlapping_genes) {
					for (Transcript t : g.transcripts.values()) {
						Exon last = null;
						for (Exon ex : t.getExons()) {
							if (last == null) {
								last = ex;
								continue;
							}
							// On the plus strand the gap runs from the end of the previous exon to
							// the start of the next. On the minus strand it runs from start to
							// end.
							int pre = g.strand ? last.abs_end : last.abs_start;
							int post = g.strand ? ex.abs_start : ex.abs_end;

							System.out.printf("next exon pair in regino: %s: %s-%s: %d-%d\n", g.id, last, ex, pre, post);
							// A gap lying inside the primer span shortens the spliced product by
							// its size. For example, primers 1000-1600 and a gap 1200-1400 give
							// 600-200 = 400.
							if (pre >= (primer_start) && post < (primer_end)) {
								System.out.printf("PRIMER spliced expeded length: %d-%d = %d\n", (primer_end - primer_start), (post - pre), primer_end - primer_start
										- (post - pre));
							}

							last = ex;
						}
					}
				}
			}
		}

		RegionPlot.RegionDecorator posStrandDecorator = new RegionPlot.RegionDecorator(Color.BLUE, true);
		RegionPlot.RegionDecorator negStrandDecorator = new RegionPlot.RegionDecorator(Color.RED, true);
		for (Gene g : overlapping_genes) {
			RegionPlot.RegionDecorator dec = g.strand ? posStrandDecorator : negStrandDecorator;
			for (Transcript t : g.transcripts.values()) {
				// Transcripts without a protein are skipped, so each row shown is named
				// gene:protein.
				if (t.protein == null)
					continue;
				String name = t.protein != null ? g.id + ":" + t.protein.id : g.id + ":" + t.id;
				rp = rpp.addRegion(name);
				rp.setMinSeparatorSpace(0);
				for (Exon ex : t.getExons()) {
					// Exons are clipped to the window. An exon at 400-1200 with reg_start 500
					// becomes 0-700. Exons that start past the window or end at or before zero are
					// dropped.
					int st = Math.max(0, ex.abs_start - reg_start);
					if (st >= length)
						continue;
					int e = Math.min(length - 1, ex.abs_end - reg_start);
					if (e <= 0)
						continue;

					System.out.printf("will add %s:%s:%s %d-%d -> %d-%d\n", g.id, t.id, ex.id, ex.abs_start, ex.abs_end, st, e);
					Region1D ex_region = new Region1D(st, e, ex);
					// Exons are registered with the converter so the zoom can treat exon stretches
					// as their own category.
					zooming.addRegion(ex_region, CAT_EXON);
					System.out.printf("add region: %d-%d for %s:%s (%d-%d l: %d)\n", st, e, g.id, ex.id, reg_start, reg_end, length);
					rp.addRegion(ex_region, dec);
				}

			}
		}
		//// utrs/ introns
		for (UtrIntron uitr : utr_introns) {
			RegionPlot.RegionDecorator dec = new RegionPlot.RegionDecorator(Color.GREEN, true);
			if (!uitr.chr.equals(chr))
				continue;
			int u_start = (uitr.start - reg_start);
			if (u_start >= length)
				continue;
			// Unlike exons, a start left of the window is not clamped to zero.
			int u_end = Math.min(length - 1, uitr.end - reg_start);
			if (u_end < 0)
				continue;
			Region1D u_region = new Region1D(u_start, u_end, uitr);
			zooming.addRegion(u_region, CAT_EXON);
			rp.addRegion(u_region, dec);

		}

		rpp.update();

		// bamfiles
		System.out.println("got data: " + bg.gotData());
		if (bg.gotData()) {
			// Read tracks use the absolute window, not relative coordinates.
			bg.plotAllGroups(_plot, chr, reg_start, reg_end, 200, false);
			if (split_view_mode) {
				Vector<Pair<Integer, Integer>> pairs = new Vector();
				// Nine start and end pairs, each border moved by -1, 0 or +1, passed as extra
				// junctions for the second plot call.
				for (int i = -1; i <= 1; i++) {
					for (int j = -1; j <= 1; j++) {
						pairs.add(Pair.create(start + i, end + j));
					}
				}
				bg.plotAllGroups(_plot, chr, reg_start, reg_end, 200, false, pairs.toArray(new Pair[0]));
			}
		}

		_plot.update();
		_plot.setTitle("genomic info");
		_plot.setSize(1400, 600);

		current_chr = chr;
		current_start = start;
		current_end = end;
		_plot.setTitle("genomic info for " + chr + " " + start + "-" + end);
		if (!headless)
			_plot.setVisible(true);
	}

	/**
	 * Initial frame used by init and getFrame. update disposes it and puts a new one in its place.
	 */
	ZoomedMultiPicPlaneFrame _plot = new ZoomedMultiPicPlaneFrame(1000);

	public static void main(String[] args) {
		LogConfig lc = new LogConfig();
		lc.suppressLongHelp(true);
		LogConfig.configureLog(lc);
		SQLConnectionOptionParser ihsql = new SQLConnectionOptionParser("ih");
		ihsql.setOptional(true);
		SimpleOptionParser cmd = new SimpleOptionParser("i", "bamcfg", "headless", "bamlist", "splitview", "orgxml", "primers", "org", "o", "endshift", "utrintrons", "showgene",
				"export");
		cmd.setFile("i", "bamcfg", "primers", "orgxml", "bamlist");
		cmd.setDir("export");
		cmd.setSwitches("splitview", "endshift", "showgene", "headless");
		cmd.setOptional("primers", "o", "utrintrons", "bamcfg", "bamlist", "export");
		// At least one of bamcfg or bamlist must be given.
		cmd.setRequiredSubParamSets(ObjectGetter.toArray("bamcfg"), ObjectGetter.toArray("bamlist"));
		if (!OptionParser.parseParams(args, true, false, true, cmd, ihsql))
			return;

		cmd.getValue("org");
		Organism.readOrganisms(cmd.getFile("orgxml"));

		Organism org = Organism.getOrganism(cmd.getValue("org"));

		GenomicRegionViewer grv = new GenomicRegionViewer(org, cmd.getFile("i"));
		grv.konrad_mode = cmd.isSet("endshift");
		grv.info_out = cmd.getOptionalFile("o", null);
		grv.gex = org.getGenome();

		// read utr introns?
		if (cmd.isOptionSet("utrintrons")) {
			Iterator<String[]> it = cmd.getFieldSetIterator("utrintrons", "\t");
			while (it.hasNext()) {
				String[] sp = it.next();
				UtrIntron ui = new UtrIntron();
				// Drops the first three characters of the chromosome field. The end is raised by
				// one, so the end column is stored one past its value.
				ui.chr = sp[0].substring(3);
				ui.start = Integer.parseInt(sp[1]);
				ui.end = Integer.parseInt(sp[2]) + 1;
				grv.utr_introns.add(ui);
			}
		}

		// read primers?
		if (cmd.isOptionSet("primers")) {
			DataTable dt = DataTable.readFile(cmd.getFile("primers"));
			ReflectedObject chr_refobj = dt.header.findHeader("chr").getRefObj();
			ReflectedObject start_refobj = dt.header.findHeader("start").getRefObj();
			ReflectedObject end_refobj = dt.header.findHeader("end").getRefObj();
			ReflectedObject p1_refobj = dt.header.findHeader("primer1").getRefObj();
			ReflectedObject p2_refobj = dt.header.findHeader("primer2").getRefObj();

			// Each row needs chr, start, end, primer1 and primer2 columns. findHeader returning
			// null for any of them makes the getRefObj call fail.
			for (int i = 0; i < dt.getSize(); i++) {
				ObjectGetter og = dt.data.get(i);
				grv.addPrimerInfo((String) chr_refobj.get(og), (Integer) start_refobj.get(og), (Integer) end_refobj.get(og), (String) p1_refobj.get(og),
						(String) p2_refobj.get(og));
			}
			System.out.println("primer infos: " + grv.primer_infos);
		}

		grv.show_gene = cmd.isSet("showgene");
		grv.split_view_mode = cmd.isSet("splitview");

		// bamcfg takes precedence. Otherwise columns 0, 1 and 2 of each bamlist line are the
		// group, the value passed third to addFile2Group, and the BAM path.
		if (cmd.isOptionSet("bamcfg")) {
			grv.bg.configure(cmd.getFile("bamcfg"));
		} else if (cmd.isOptionSet("bamlist")) {
			for (String[] sp : FileUtils.readCols(cmd.getFile("bamlist"), "\t", 0, 1, 2)) {
				System.out.println("add bamfile. " + sp[2] + " group: " + sp[0]);
				grv.bg.addFile2Group(sp[0], new File(sp[2]), (sp[1]));
			}
		}

		grv.headless = cmd.isSet("headless");
		if (!grv.headless) {
			grv.getFrame();
		}

		// For each data row: write the visible cells, redraw the region, save the combined image
		// as r_<row>.jpg in the directory, then link it. The frame is hidden after each image, and
		// an image write error stops the export with a RuntimeException.
		if (cmd.isOptionSet("export")) {
			File dir = cmd.getFile("export");
			PrintWriter pw = FileUtils.getWriter(dir, "index.html");
			pw.println("<html><body><table>");
			pw.println("<tr>");
			for (int i = 0; i < grv.data.header.getVisibleHeaderSize(); i++) {
				DataHeader dh = grv.data.header.getHeader(i);
				pw.printf("<th>%s</th> ", dh.getName());
			}
			pw.printf("<th>data</th></tr> ");
			pw.flush();
			for (int i = 0; i < grv.data.getSize(); i++) {
				pw.printf("<tr>");
				ObjectGetter og = grv.data.getDataAt(i);
				for (int j = 0; j < grv.data.header.getVisibleHeaderSize(); j++) {
					DataHeader dh = grv.data.header.getHeader(j);
					pw.printf("<td>%s</td>", dh.getFormatted(og));
				}
				grv.setRegion(og);
				BufferedImage bim = grv.getImage();
				// print image

				String fn = "r_" + i + ".jpg";
				try {
					ImageIO.write(bim, "jpg", new File(dir, fn));
				} catch (IOException ie) {
					throw new RuntimeException("i/o error while writing data", ie);
				}
				pw.printf("<td><a href='%s'>link</a></td></tr>\n", fn);
				pw.flush();
				grv._plot.setVisible(false);
			}
			pw.printf("</table></body></html>");
			pw.close();
		}
		return;
	}

}
