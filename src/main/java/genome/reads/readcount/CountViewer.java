/*
 * Shows a genomic window as annotated transcripts plus read data, with the parts covered by
 * transcripts stretched and the rest compressed so everything fits a fixed pixel width. A caller
 * first uses setRegion to build a RegionInfoPlot for the window, which also makes the
 * DataViewConfig load coverage for it. plot or aplot then computes the zoom and fills panes:
 * annotation rows, extra region sets, an optional Plotter callback, split rows and one data pane
 * per visible panel. The nested decorators draw coverage columns, split widths and coding parts.
 * main wires this to an annotation, then opens either a table browser or a query prompt whose
 * plotter adds per-gene fragment rows.
 */
package genome.reads.readcount;

import config.ConfigManager;

import genome.GTFAnnotation;
import genome.GTFAnnotation.LocationQueryResult;
import genome.GenomicRegionVector;
import genome.Organism;
import genome.reads.readcount.DataViewConfig.DataHandler;
import genome.reads.readcount.DataViewConfig.DataPanelConfig;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.function.Function;

import lmu.utils.DataTable;
import lmu.utils.FRuntimeException;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.UPair;
import lmu.utils.XMLUtils;
import lmu.utils.plotting.AbstractZoomedMultiPicPlane;
import lmu.utils.plotting.DGraphics;
import lmu.utils.plotting.DataPicturePane;
import lmu.utils.plotting.RegionPicturePane;
import lmu.utils.plotting.RegionPlot;
import lmu.utils.plotting.RegionPlot.RegionDecorator;
import lmu.utils.plotting.ZoomedCoordinateConverter;
import lmu.utils.plotting.ZoomedMultiPicPlaneFrame;
import lmu.utils.swing.PagedDataTable;
import lmu.utils.tuple.Tuple3;

/**
 * Viewer for annotation and read coverage of genomic regions; exonic parts
 * are displayed with a different zoom than the regions in between.
 */
public class CountViewer {

	/**
	 * Plain Object markers compared by identity. Of these, only EXON is registered as a zoom
	 * category in calcZoom.
	 */
	static Object EXON = new Object(), EXPRESSED_IN_INTRON = new Object(),
			EXPRESSED_IN_IG = new Object();

	/**
	 * The + and - decorators use the same colors, so strand does not change how a row looks. The
	 * *_tr colors paint whole transcript bodies, and the pos_strand and neg_strand colors paint
	 * coding parts and merged-gene rows.
	 */
	public static RegionDecorator pos_strand = new RegionDecorator(new Color(150, 150, 150), true);
	public static RegionDecorator neg_strand = new RegionDecorator(new Color(150, 150, 150), true);
	public static RegionDecorator pos_strand_tr = new RegionDecorator(new Color(220, 220, 250),
			true);
	public static RegionDecorator neg_strand_tr = new RegionDecorator(new Color(220, 220, 250),
			true);

	/**
	 * Turns a raw count into a pixel size. Zero must stay zero so that empty positions draw
	 * nothing.
	 */
	static public interface CoverageConverter {
		public int convert(int v);
	}

	static public interface Plotter {
		public void plot(AbstractZoomedMultiPicPlane pic, int start, int end);
	}

	static public interface PlotOptionsGetter {
		/**
		 * Input is, for each visible data panel, the largest coverage value shown in it. For each
		 * panel the result gives a log base, where null keeps the header linear, and the maximum
		 * value the header should use.
		 */
		public HashMap<DataPanelConfig, Pair<Double, Integer>> getPlotOp(
				HashMap<DataPanelConfig, Integer> panel2maxvalues);
	}

	static public class LogConverter implements CoverageConverter {
		int factor;
		double base;

		public LogConverter(int factor, double base) {
			this.factor = factor;
			this.base = base;
		}

		@Override
		public int convert(int v) {
			// A nonzero count becomes factor times the floor of its log, with the log raised to at
			// least 1. With factor 2 and base 2: v=1000 gives log about 9.97, floored to 9, times
			// 2 is 18. v=1 gives log 0, raised to 1, times 2 is 2.
			return v == 0 ? 0
					: factor * (int) Math.max(1, NumUtils.logN(v, base));
		}
	}

	/**
	 * Used by the five-argument WidthRegionDecorator constructor, so counts map to twice their
	 * floored log2.
	 */
	static LogConverter DEFAULT_CONVERTER = new LogConverter(2, 2);

	/**
	 * Draws a bar at the top of the box whose height is drawn_height, not the box height. The
	 * box's own height is ignored, which lets each split in main get a thickness from its fragment
	 * count.
	 */
	public static class SimpleWidthRegionDecorator extends RegionDecorator {
		int drawn_height = 1;

		public SimpleWidthRegionDecorator(Color c, boolean filled, int width) {
			super(c, filled);
			drawn_height = width;
		}

		@Override
		public Rectangle draw(DGraphics g, int y_shift, Rectangle box) {
			int x = (int) box.getX();
			int y = y_shift + (int) box.getY();
			int height = (int) box.getHeight();
			int width = (int) box.getWidth();
			g.setColor(color);

			// filled picks between a solid bar and an outline of the same size.
			ObjectGetter.decide(filled, () -> g.fillRect(x, y, width, drawn_height), () -> g.drawRect(x, y, width, drawn_height));
			return box;
		}
	}

	/**
	 * Draws coverage as vertical lines at zoomed x positions, one line per pixel column, rising
	 * from the bottom of the box. Several genomic positions can fall in the same column once
	 * zoomed, so each column keeps the highest value.
	 */
	public static class WidthRegionDecorator extends RegionDecorator {
		Vector<Region1D> regions;
		Vector<int[]> values;
		Vector<Rectangle> mr;
		ZoomedCoordinateConverter zcc;
		Color wcolor;
		int[] fulldata;

		public WidthRegionDecorator(Color c, ZoomedCoordinateConverter zcc,
				RegionVector rv, Vector<int[]> values, int[] fulldata) {
			this(c, zcc, rv, values, fulldata, DEFAULT_CONVERTER);
		}

		public WidthRegionDecorator(Color c, ZoomedCoordinateConverter zcc,
				RegionVector rv, Vector<int[]> values, int[] fulldata,
				CoverageConverter cc) {
			// The base box is painted white and filled, and connect is switched off so the base
			// drawing adds no links between boxes. The coverage color is kept separately in
			// wcolor.
			super(Color.WHITE, true);
			this.connect = false;
			wcolor = c;
			this.zcc = zcc;
			this.regions = rv.getRegions();
			this.values = values;
			this.fulldata = fulldata;
			if (values == null) {
				this.values = new Vector<>();
				for (Region1D r : regions) {
					int[] rdata = new int[r.getLength()];
					for (int i = 0; i < rdata.length; i++) {
						rdata[i] = (int) (Math.random() * 1500);
					}
					this.values.add(rdata);
				}
			}
		}

		@Override
		public Rectangle draw(DGraphics g, int y_shift, Rectangle box) {
			Rectangle rr = super.draw(g, y_shift, box);
			// Finds which region this box belongs to using the list that drawRegions stored.
			// Rectangle.equals compares position and size, so two identical boxes resolve to the
			// first one. Without a prior drawRegions call the index is 0.
			int idx = mr == null ? 0 : mr.indexOf(box);
			// fulldata is indexed by window coordinate i. The per-region arrays in values are
			// indexed by the offset di inside the region. When fulldata is set, values is never
			// read.
			int[] data = fulldata == null && values != null ? values.get(idx)
					: null;
			Region1D r = regions.get(idx);
			HashMap<Integer, Integer> pos2max = new HashMap<>();
			int x = (int) box.getX();
			int y = y_shift + (int) box.getY();
			int height = (int) box.getHeight();
			int width = (int) box.getWidth();
			// Covers the region from X1 up to, but not including, X2.
			for (int i = r.getX1(), di = 0; i < r.getX2(); i++, di++) {
				int conv = zcc.getConvertedCoordinate(i);
				int value = 0;
				if (fulldata != null) {
					// Full data uses floor(log2), raised to at least 1, so 1000 gives 9.
					// Per-region data uses floor(log10) without the raise, so 5 gives 0. The
					// doubling below then turns 9 into 18 pixels.
					value = fulldata[i] == 0 ? 0
							: (int) Math.max(1, NumUtils.logN(fulldata[i], 2));
				} else if (data != null) {
					value = data[di] == 0 ? 0
							: ((int) NumUtils.logN(data[di], 10));
				}
				// adjust display by factor 2
				value *= 2;
				// Keeps the maximum per zoomed column, so a narrow peak is not hidden by a low
				// neighbour that maps to the same pixel.
				Integer old = pos2max.get(conv);
				pos2max.put(conv,
						old == null || old < value ? value : old.intValue());
			}

			g.setColor(wcolor);
			for (Map.Entry<Integer, Integer> e : pos2max.entrySet()) {
				// Lines run from the bottom edge of the box upward by the value in pixels.
				g.drawLine(e.getKey(), y + height, e.getKey(),
						y + height - e.getValue());
			}

			return rr;
		}

		@Override
		public Rectangle drawRegions(DGraphics g2, int y_shift,
				Vector<Rectangle> multi_regions) {
			// Stores the boxes so that each later draw call can find its own region index.
			mr = multi_regions;
			return super.drawRegions(g2, y_shift, multi_regions);
		}

	}

	/**
	 * Draws the exon boxes of one transcript and a connector between each pair of consecutive
	 * exons. The connector's thickness comes from verified2width, keyed by (end of previous exon,
	 * start of next exon). A known intron listed in annoted_newlyexplained is green, any other
	 * intron with a width is blue, and one without a width is a 1-pixel line in the base color.
	 */
	public static class IntronVerifiedDecorator extends RegionDecorator {
		HashMap<UPair<Integer>, Integer> verified2width;
		Vector<Region1D> regions;
		Set<UPair<Integer>> annoted_newlyexplained;

		public IntronVerifiedDecorator(Color c, boolean full, RegionVector rv,
				HashMap<UPair<Integer>, Integer> verified2width,
				Set<UPair<Integer>> annoted_newlyexplained) {
			super(c, full);
			this.regions = rv.getRegions();

			this.verified2width = verified2width;
			this.annoted_newlyexplained = annoted_newlyexplained;
		}

		@Override
		public Rectangle drawRegions(DGraphics g2, int y_shift,
				Vector<Rectangle> multi_regions) {
			// With no boxes nothing is drawn and null is returned.
			if (multi_regions.size() == 0)
				return null;
			// The returned bounds run from the first box's x to the last box's x, so they leave
			// out the width of the last box.
			int N = multi_regions.size() - 1;
			int x = (int) multi_regions.get(0).getX();
			int y = y_shift + (int) multi_regions.get(0).getY();
			int height = (int) multi_regions.get(0).getHeight();
			int x2 = (int) multi_regions.get(N).getX();
			int width = x2 - x;
			for (Rectangle box : multi_regions) {
				draw(g2, y_shift, box);
			}

			int middle_h = (int) (y + 0.5 * height);
			for (int i = 1; i < multi_regions.size(); i++) {
				Rectangle prev = multi_regions.get(i - 1);
				Rectangle next = multi_regions.get(i);
				// regions and multi_regions are read as parallel lists, and the i-th gap pairs
				// with the i-th box gap. In main the rv passed in is only cut, not translated, so
				// keys stay genomic and match the split keys.
				Region1D preR = regions.get(i - 1);
				Region1D nextR = regions.get(i);
				UPair<Integer> key = UPair.createU(preR.getX2(),
						nextR.getX1());
				Integer cwidth = verified2width.get(key);
				Color c = cwidth == null ? color
						: annoted_newlyexplained.contains(key) ? Color.GREEN
								: Color.BLUE;
				g2.setColor(c);

				// The bar is centred on the middle line. For example cwidth 6 gives halfwidth 3
				// and a 6-pixel bar starting 3 pixels above the middle.
				int halfwidth = cwidth == null ? 0 : (int) (cwidth * 0.5);
				int start = (int) (prev.getX() + prev.getWidth());
				int end = (int) next.getX();
				g2.fillRect(start, middle_h - halfwidth, end - start,
						(cwidth == null ? 1 : cwidth));
			}
			return new Rectangle(x, y, width, height);
		}
	}

	/**
	 * Paints the whole transcript in basecolor, then overlays the inner (coding) parts in subcolor
	 * and joins them with thin lines. The inner parts are converted to zoomed pixel coordinates
	 * once, in the constructor, and ordered by start so that neighbours in the list can be linked.
	 */
	public static class SubRegionDecorator extends RegionDecorator {
		public Color subcolor = Color.BLACK;
		ZoomedCoordinateConverter zcc;
		Vector<Region1D> outer_part, inner_part;
		String id;

		public SubRegionDecorator(ZoomedCoordinateConverter zcc,
				RegionVector main_vector, RegionVector within_vector,
				Color basecolor, boolean filled, Color c) {
			super(basecolor, filled);
			this.zcc = zcc;
			this.outer_part = ObjectGetter.map(
					main_vector.substract(within_vector).getRegions(),
					r -> zcc.getConvertedRegion(r));
			this.inner_part = ObjectGetter.map(within_vector.getRegions(), r -> zcc.getConvertedRegion(r));
			NumUtils.sort(inner_part, _p -> _p.getX1(), false);
			subcolor = c;
		}

		public Rectangle drawRegions(DGraphics g2, int y_shift,
				Vector<Rectangle> multi_regions) {
			// The base boxes are drawn first so the overlay ends up on top. With no boxes the base
			// result is returned and nothing is overlaid.
			Rectangle rv = super.drawRegions(g2, y_shift, multi_regions);
			Rectangle box = ObjectGetter.first(multi_regions);
			if (box == null)
				return rv;
			g2.setColor(subcolor);
			int y = y_shift + (int) box.getY();
			int height = (int) box.getHeight();
			int width = (int) box.getWidth();
			Vector<Rectangle> rects = new Vector<>();

			int middle_h = (int) (y + 0.5 * height);
			for (Region1D r : inner_part) {
				ObjectGetter.decide(filled, () -> g2.fillRect(r.getX1(), y,
						Math.max(1, r.getLength()), height),
						() -> g2.drawRect(r.getX1(), y,
								Math.max(1, r.getLength()), height));
				// The drawn part is at least 1 pixel wide so a zoomed-down part stays visible. The
				// stored rectangle keeps the true length, which is used for the linking lines.
				rects.add(new Rectangle(r.getX1(), y, r.getLength(), height));
			}
			for (int i = 1; i < rects.size(); i++) {
				Rectangle prev = rects.get(i - 1);
				Rectangle next = rects.get(i);
				int start = (int) (prev.getX() + prev.getWidth());
				int end = (int) next.getX();
				g2.drawLine(start, middle_h, end, middle_h);
			}
			return rv;
		}

	}

	Logger log = LogConfig.getLogger();

	/**
	 * By default every panel gets log base 2, and its header maximum is the observed panel
	 * maximum.
	 */
	PlotOptionsGetter plot_opt_getter = h -> ObjectGetter.buildMap(h.entrySet(),
			e -> e.getKey(), e -> Pair.create(2., e.getValue()));

	public void setLogBase(Double logbase) {
		// logbase is captured in the lambda; a null value leaves data headers on a linear scale in
		// aplot.
		plot_opt_getter = h -> ObjectGetter.buildMap(h.entrySet(), e -> e.getKey(),
				e -> Pair.create(logbase, e.getValue()));
	}

	public void setPlotOptionGetter(PlotOptionsGetter pog) {
		plot_opt_getter = pog;
	}

	double default_zoom = 0.001, exon_zoom = 1., intron_zoom = 1.,
			ig_zoom = 1.;
	IsoformRegionGetter annot;

	public enum ZOOM_TYPE {
		DEFAULT, EXON, INTRON
	};

	/**
	 * The values are read only when calcZoom runs inside aplot, so changes apply to the next plot,
	 * not to frames already open.
	 */
	public void setZoom(double zoom, ZOOM_TYPE zt) {
		switch (zt) {
		case DEFAULT:
			default_zoom = zoom;
			break;
		case EXON:
			exon_zoom = zoom;
			break;
		case INTRON:
			intron_zoom = zoom;
			break;
		}
	}

	/**
	 * Holds one window [start, end] in genomic coordinates and everything to draw in it. All
	 * drawing happens in window coordinates, where start becomes 0.
	 */
	public class RegionInfoPlot {
		String chr;
		int start, end;
		int target_width = 1000;
		/**
		 * targets are drawn as transcript rows and also stretched. zoomtargets are only stretched
		 * and are not drawn.
		 */
		public Vector<GenomicRegionVector> targets = new Vector<>(),
				zoomtargets = new Vector<>();
		public HashMap<GenomicRegionVector, GenomicRegionVector> subregions = new HashMap<>();
		public Vector<GenomicRegionVector> others = new Vector<>();
		public Vector<Tuple3<String, Collection<GenomicRegionVector>, RegionDecorator>> other_sets = new Vector<>();
		public Vector<Pair<String, Collection<Pair<GenomicRegionVector, RegionDecorator>>>> other_sets2 = new Vector<>();
		public HashMap<GenomicRegionVector, Color> target2color = new HashMap<>();
		ZoomedCoordinateConverter czooming = null;
		Function<String, Boolean> isoform_filter;

		public void addOtherSet(String typename,
				Collection<GenomicRegionVector> c, Color color, boolean filled) {
			other_sets.add(Tuple3.create(typename, c,
					new RegionDecorator(color, filled)));
		}

		public void addOtherSet(String typename,
				Collection<GenomicRegionVector> c, RegionDecorator rd) {
			other_sets.add(Tuple3.create(typename, c, rd));
		}

		public void addOtherSet(String typename,
				Collection<Pair<GenomicRegionVector, RegionDecorator>> regs) {
			other_sets2.add(Pair.create(typename, regs));
		}

		public void setTargets(Vector<GenomicRegionVector> v) {
			targets = v;
		}

		/**
		 * Merges the target and zoom-target regions, cut to the window and shifted to start at 0,
		 * and gives them exon_zoom while the rest gets default_zoom. A trial converter measures
		 * the zoomed length zl. Both factors are then multiplied by target_width/zl, which keeps
		 * their ratio. For example, target 1000 and zl 2500 give correct 0.4, so default 0.001
		 * becomes 0.0004 and exon 1 becomes 0.4. The rescaled converter is kept in czooming.
		 */
		public void calcZoom(int target_width) {
			RegionVector merged = new RegionVector();
			log.info("calcZoom with: %d \ntargets %d : %s\nzoomtargets: %d: %s\n",target_width,targets.size(),targets,zoomtargets.size(),zoomtargets);
			for (GenomicRegionVector grv : targets)
				merged = RegionVector.merge(merged,
						RegionVector.translate(grv.cut(start, end), -start));
			for (GenomicRegionVector grv : zoomtargets)
				merged = RegionVector.merge(merged,
						RegionVector.translate(grv.cut(start, end), -start));

			ZoomedCoordinateConverter zooming = new ZoomedCoordinateConverter(
					end - start + 1, default_zoom, null);
			zooming.addCategory(EXON, exon_zoom, null);

			ObjectGetter.apply(merged.getRegions(), _r -> zooming.addRegion(_r, EXON));
			zooming.update();
			int zl = zooming.getZoomedLength();
			double correct = ((double) target_width) / zl;
			// rescale
			double c_def = correct * default_zoom, c_ex = correct * exon_zoom;
			czooming = new ZoomedCoordinateConverter(end - start + 1, c_def,
					null);
			czooming.addCategory(EXON, c_ex, null);

			ObjectGetter.apply(merged.getRegions(), _r -> czooming.addRegion(_r, EXON));
			czooming.update();
			int nl = czooming.getZoomedLength();
		}

		/**
		 * Each isoform that passes isoform_filter becomes a target named "gene:isoform", using the
		 * gene id when there is no name. An isoform with a protein id in iso2coding also gets its
		 * coding regions stored in subregions under the same target, and those are drawn as the
		 * inner part.
		 */
		void addGene(MultiIsoformRegion g) {
			for (String t : g.isoforms.keySet()) {
				if ((isoform_filter != null)
						&& !isoform_filter.apply(t))
					continue;
				String name = g.name == null ? g.id : g.name;
				GenomicRegionVector tgrv = new GenomicRegionVector(
						name + ":" + t, g.chr, g.strand, g.isoforms.get(t));
				tgrv.type = g.biotype;
				targets.add(tgrv);
				String protid = g.iso2coding.get(t);
				if (protid == null)
					continue;
				subregions.put(tgrv, new GenomicRegionVector(
						name + ":" + protid, g.chr, g.strand,
						g.coding.get(protid)));
			}
		}

		public RegionInfoPlot(MultiIsoformRegion g) {
			this(g, null);
		}

		public RegionInfoPlot(MultiIsoformRegion g,
				Function<String, Boolean> isoform_filter) {
			// isoform_filter has to be set before addGene runs, because addGene reads it.
			start = g.start;
			end = g.end;
			this.isoform_filter = isoform_filter;
			addGene(g);
		}

		/**
		 * The annot parameter hides the outer field. No filter is set here, so every isoform of
		 * every gene returned for the window is added.
		 */
		public RegionInfoPlot(IsoformRegionGetter annot, String chr, int start, int end) {
			this.start = start;
			this.end = end;
			ObjectGetter.apply(annot.getRegions(chr, start, end), g -> addGene(g));
		}

		public void setDecoratorColor(GenomicRegionVector grv, Color c) {
			target2color.put(grv, c);
		}

		/**
		 * The default plotter only prints a marker and adds no panes.
		 */
		public ZoomedMultiPicPlaneFrame plot() {
			return plot((p, s, e) -> System.out.printf("EMPTY PLOTTER 2!"));
		}
		
		public AbstractZoomedMultiPicPlane aplot() {
			return aplot((p, s, e) -> System.out.printf("EMPTY PLOTTER 2!"));
		}

		/**
		 * Builds the panes through aplot and wraps them in a frame. update is called once more
		 * after the frame exists.
		 */
		public ZoomedMultiPicPlaneFrame plot(Plotter p) {
			AbstractZoomedMultiPicPlane _plot = aplot(p);
			ZoomedMultiPicPlaneFrame zmppf = new ZoomedMultiPicPlaneFrame(_plot);
			_plot.update(true);
			return zmppf;
		}
		
		/**
		 * Computes the zoom first, because every pane and decorator below uses czooming. It then
		 * adds annotation rows, extra region sets, the callback's panes, split rows and data
		 * panes, and finally sets each data header's scale from the plot options.
		 */
		public AbstractZoomedMultiPicPlane aplot(Plotter p) {
			calcZoom(target_width);
			AbstractZoomedMultiPicPlane _plot = new AbstractZoomedMultiPicPlane(null, null,
					target_width);
			_plot.setZoomedConverter(czooming);
			RegionPicturePane rpp = _plot.createRegionPane("annotation");
			log.debug("original length: %d\n",czooming.getOriginalLength());
			for (Vector<GenomicRegionVector> v : ObjectGetter
					.toVector(targets, others)) {
				for (GenomicRegionVector grv : v) {
					String n = grv.symbol == null ? grv.id : grv.symbol;
					GenomicRegionVector subgrv = subregions.get(grv);
					// Each region is clipped to the window and shifted so that start maps to 0,
					// matching the zoom converter's coordinates.
					RegionVector displayed = grv.cut(start, end).translate(-start);
					RegionVector displayed_sub = subgrv == null ? null
							: subgrv.cut(start, end).translate(-start);
					// With use_protein_ids the label is the symbol or id, plus ":protein id" when
					// there is a coding part. Otherwise it is "symbol-or-id:type".
					String id = use_protein_ids ? n
							+ (subgrv == null ? "" : ":" + subgrv.id)
							: String.format("%s:%s", n, grv.type);
					// Transcripts without a coding part get the plain strand decorator, and
					// target2color is not applied to them.
					if (displayed_sub == null) {
						Color c = target2color.get(grv);
						RegionDecorator decorator = (grv.strand ? pos_strand_tr : neg_strand_tr);
						rpp.addRegion(id, null, displayed)
								.setDefaultDecorator(decorator);
						continue;
					}
					Color c = target2color.get(grv);
					SubRegionDecorator srd = new SubRegionDecorator(czooming, displayed, displayed_sub,
							grv.strand?pos_strand_tr.color:neg_strand_tr.color, 
									true, grv.strand?pos_strand.color:neg_strand.color);
					// A custom color replaces only the coding-part color. The transcript body
					// keeps the strand color.
					RegionDecorator decorator = c != null
							? new SubRegionDecorator(czooming, displayed, displayed_sub,
									grv.strand?pos_strand_tr.color:neg_strand_tr.color, 
											true, c) : srd;
					srd.id=id;
					rpp.addRegion(id, null, displayed)
							.setDefaultDecorator(decorator);

				}
			}
			for (Tuple3<String, Collection<GenomicRegionVector>, RegionDecorator> t : other_sets) {
				Vector<Region1D> displayed = new Vector<>();
				for (GenomicRegionVector grv : t.get1()) {
					RegionVector drv = grv.cut(start, end).translate(-start);
					// A set member that gives no region after cutting is skipped.
					if (drv == null)
						continue;
					displayed.add(drv);
				}
				// A set with nothing inside the window gets no row at all.
				if (displayed.size() == 0)
					continue;
				rpp.addRegion(t.get0(), null, displayed)
						.setDefaultDecorator(t.get2());
			}
			for (Pair<String, Collection<Pair<GenomicRegionVector, RegionDecorator>>> t : other_sets2) {
				for (Pair<GenomicRegionVector, RegionDecorator> pp : t
						.getSecond()) {

					Vector<Region1D> displayed = new Vector<>();
					GenomicRegionVector grv = pp.getFirst();
					RegionVector drv = grv.cut(start, end).translate(-start);
					if (drv == null)
						continue;
					displayed.add(drv);
					// Each pair gets its own row with the set's name, so rows of one set share a
					// label.
					rpp.addRegion(t.getFirst(), null, displayed)
							.setDefaultDecorator(pp.getSecond());
				}
			}

			// The callback gets the plane and the window in genomic coordinates, so it has to
			// shift regions by -start itself.
			if (p != null)
				p.plot(_plot, start, end);
			// Each split makes one row per condition, labelled "condition:first/second", spanning
			// the split in window coordinates. A missing count pair is shown as 0/0.
			if (splits2show != null) {
				RegionPicturePane rpp_splits = _plot.createRegionPane("splits");
				for (Map.Entry<UPair<Integer>, HashMap<String, UPair<Integer>>> e : split_infos
						.entrySet()) {
					UPair<Integer> sp = e.getKey();
					int x1 = sp.getFirst() - start, x2 = sp.getSecond() - start;
					for (Map.Entry<String, UPair<Integer>> ee : e.getValue()
							.entrySet()) {
						String cond = ee.getKey();
						UPair<Integer> v = ee.getValue();
						if (v == null)
							v = UPair.createU(0, 0);
						rpp_splits.addRegion(String.format("%s:%d/%d", cond,
								v.getFirst(), v.getSecond()),
								new Region1D(x1, x2));
					}
				}
				rpp.update();
				rpp_splits.update();
			}

			if (data != null) {
				HashMap<DataPanelConfig, Integer> panel2maxvalues = new HashMap<>();
				HashMap<DataPanelConfig, DataPicturePane> panel2pane = new HashMap<>();
				// A panel gets a data pane only if it is visible and at least one of its handlers
				// shows either strand.
				for (DataPanelConfig dpc : data.panels) {

					if (!dpc.visible)
						continue;

					Vector<DataHandler> dsv = new Vector<>();
					ObjectGetter.apply(dpc.source2data.values(),
							_v -> dsv.addAll(ObjectGetter.filter(_v,
									_s -> _s.sense_visible
											|| _s.antisense_visible)));
					if (dsv.size() == 0)
						continue;
					DataPicturePane dpp = _plot.createDataPane(dpc.panelname);
					int maxv = 0;
					for (DataHandler ds : dsv) {
						// Handlers without coverage are not added, and they do not count toward
						// the maximum.
						if (ds.current_coverage == null
								|| ds.current_coverage.length == 0)
							continue;
						// The sense maximum counts only when sense is shown. Antisense counts only
						// for strand-specific data with antisense shown, even when the sense track
						// is hidden.
						if (ds.sense_visible) {
							maxv = Math.max(maxv,
									NumUtils.maxInt(ds.current_coverage));
						}

						addData(dpp, ds);
						if (!ds.strand_specific || !ds.antisense_visible)
							continue;
						maxv = Math.max(maxv,
								NumUtils.maxInt(ds.antisense_coverage));
					}
					// If no handler had coverage, maxv stays 0, but the pane is still recorded.
					panel2maxvalues.put(dpc, maxv);
					panel2pane.put(dpc, dpp);

				}
				HashMap<DataPanelConfig, Pair<Double, Integer>> plot_options = plot_opt_getter
						.getPlotOp(panel2maxvalues);
				for (Map.Entry<DataPanelConfig, Pair<Double, Integer>> e : plot_options
						.entrySet()) {
					DataPicturePane dpp = panel2pane.get(e.getKey());
					// A null log base leaves the header linear. The maximum value is set in every
					// case.
					if (e.getValue().getFirst() != null) { 
						dpp.getHeader().setLogScale(true);
						dpp.getHeader().setLogbase(e.getValue().getFirst());
					}
					dpp.getHeader().setMaxValue(e.getValue().getSecond());
				}
			}
			_plot.update(true);
			return _plot;
		}

		/**
		 * Adds up to two tracks. The sense track is labelled "label(+)" for strand-specific data
		 * and plain label otherwise. The antisense track is "label(-)". A missing or empty label
		 * gives an empty name, and a null color skips that track.
		 */
		void addData(DataPicturePane dpp, DataHandler ds) {
			int[] cov = ds.current_coverage;
			if (ds.color != null && ds.sense_visible) {
				String name = ds.label != null && ds.label.length() != 0
						? ds.strand_specific
								? String.format("%s(%c)", ds.label, '+')
								: ds.label
						: "";
				dpp.addData(name, ds.color,
						null).setDenseData(cov);
			}
			if (ds.antisense_visible && ds.strand_specific
					&& ds.antisense_color != null) {
				String name = ds.label != null && ds.label.length() != 0
						? String.format("%s(%c)", ds.label, '-')
						: "";
				dpp.addData(name, ds.antisense_color,
						null).setDenseData(ds.antisense_coverage);
			}
		}
	}

	RegionInfoPlot current = null;
	/**
	 * Copied into each new RegionInfoPlot at setRegion, so a later change does not affect the
	 * current plot.
	 */
	int target_width = 1000;
	int around_genes = 500;
	boolean show_all_splits = false;
	HashSet<UPair<Integer>> target_splits = new HashSet<>();
	/**
	 * split_infos supplies the rows of the splits pane in aplot.
	 */
	HashMap<UPair<Integer>, HashMap<String, UPair<Integer>>> split_infos, splits2show = null;

	/**
	 * 
	 * @param annot annotation and indexed region getter
	 */
	public CountViewer(IsoformRegionGetter annot) {
		this.annot = annot;
	}

	public RegionInfoPlot setRegion(MultiIsoformRegion g) {
		return setRegion(g, null);
	}
	
	
	/**
	 * Replaces current and makes the data config load coverage for the gene's span. plot and aplot
	 * work on current, so this has to be called first.
	 */
	public RegionInfoPlot setRegion(MultiIsoformRegion g,
			Function<String, Boolean> isoform_filter) {
		current = new RegionInfoPlot(g, isoform_filter);
		current.target_width = target_width;
		if (data != null)
			data.fetchRegion(g.chr, g.start, g.end);
		return current;
	}

	/**
	 * Read by RegionInfoPlot when labels are built at plot time, not at setRegion.
	 */
	public boolean use_protein_ids = false;
	DataViewConfig data;

	/**
	 * Builds the plot from whatever genes annot returns for the window, with no isoform filter,
	 * and loads data for exactly that window.
	 */
	public RegionInfoPlot setRegion(String chr, int start, int end) {
		
		current = new RegionInfoPlot(annot, chr, start, end);
		current.target_width = target_width;
		log.info("setRegion: %s %d-%d data: %s",chr,start,end,data);
		if (data != null)
			data.fetchRegion(chr, start, end);

		return current;
	}

	public RegionInfoPlot getInfoPlot() {
		return current;
	}

	public DataViewConfig getDataConfig() {
		return data;
	}

	public void setData(DataViewConfig data) {
		this.data = data;
	}

	public ZoomedMultiPicPlaneFrame plot() {
		return plot((p, s, e) -> System.out.printf("EMPTY PLOTTER 1!"));
	}

	
	public AbstractZoomedMultiPicPlane aplot() {
		// Builds the panes with a plotter that does nothing, without opening a frame.
		return current.aplot((p, s, e) -> {});
	}
	
	
	public ZoomedMultiPicPlaneFrame plot(Plotter p) {
		
		HashMap<UPair<Integer>, HashMap<String, UPair<Integer>>> split2show = null;
		if (split_infos == null && target_splits == null && show_all_splits) {

		}

		// Plots current with the given plotter and returns the frame.
		return current.plot(p);
	}

	/**
	 * Adds one row showing the summed coverage of the region vectors in map across the window. An
	 * empty map returns null and adds nothing. The label is "prefix:category(number of vectors,
	 * total count)". The row height is the converted maximum plus 1, but at least 20; with CC(2,2)
	 * a maximum of 1000 gives 18, so the height is 20.
	 */
	static RegionPlot addInfoPlot(RegionPicturePane rpp, Color c,
			CoverageConverter cc, int start, int end, String prefix,
			String category, AbstractZoomedMultiPicPlane _plot,
			HashMap<RegionVector, Integer> map) {
		if (map.size() == 0)
			return null;
		int[] rv = RegVecCoverage.getCoverage(start, end, map, (int[]) null);
		String id = String.format("%s:%s(%d,%d)", prefix, category, map.size(),
				NumUtils.sum(map.values(), 0));
		int maxv = cc.convert(NumUtils.maxInt(rv));
		// plotted in window coordinates (start becomes 0), as rv is indexed
		RegionVector displayed = new RegionVector(
				ObjectGetter.toVector(new Region1D(0, end - start)), true);
		RegionPlot rp = rpp.addRegion(id, null, displayed);
		rp.setWidth(Math.max(maxv + 1, 20));
		// The coverage array goes in as fulldata, so the decorator uses its log2 path, indexed by
		// window position.
		rp.setDefaultDecorator(new WidthRegionDecorator(c,
				_plot.getZoomedConverter(), displayed, null, rv, cc));
		return rp;
	}

	/**
	 * Tries the candidates in order and returns the first one that exactly matches a header name
	 * (String.equals, case-sensitive), or null if none match.
	 */
	public static String getDTHeader(DataTable dt, String... candidates) {
		String idh = null;
		for (String idh_candidate : candidates)
			if ((idh = ObjectGetter.filterOne(dt.header.getHeaderNames(),
					_s -> _s.equals(idh_candidate))) != null)
				return idh;
		return null;
	}

	public static void main(String[] args) {
		LogConfig lc = LogConfig.configureLog(null, true);
		// cfg is the only required option. An organism annotation takes precedence over a gtf file
		// for both browsing and queries.
		SimpleOptionParser cmd = new SimpleOptionParser("org", "cfg", "table",
				"query", "idheader", "gtf", "nolog");
		cmd.setFile("cfg", "table", "gtf");
		cmd.setOptional("table", "query", "idheader", "gtf", "org");
		cmd.setSwitches("nolog");
		if (!OptionParser.parseParams(args, true, false, true,
				new OptionParser[] { cmd, lc }))
			return;
		IsoformRegionGetter oannot = null;
		Organism o = null;

		if (cmd.isOptionSet("org")) {
			o = ConfigManager.getGenomicOrganism(cmd.getValue("org"));
			oannot = new GTFIsoformRegionGetter(o.getAnnot());
		}
		IsoformRegionGetter gannot = null;
		if (cmd.isOptionSet("gtf")) {
			gannot = new GFFBasedIsoformRegionGetter(cmd.getFile("gtf"), null,
					null);
		}
		IsoformRegionGetter annot = oannot != null ? oannot : gannot;

		CountViewer cv = new CountViewer(annot);
		DataViewConfig dvc = new DataViewConfig(annot, XMLUtils.getResolvedRootElement(cmd.getFile("cfg")));
		cv.setData(dvc);
		// The nolog switch gives a null base, so data headers stay linear.
		cv.setLogBase(cmd.isSet("nolog") ? null : 2.);
		// Table mode opens a table browser whose "show read data" menu plots the selected row,
		// then main returns without reaching the query prompt.
		if (cmd.isOptionSet("table")) {
			DataTable dt = DataTable.readFile(cmd.getFile("table"), "\t");
			String[] idheaders = new String[] { "gene", "geneid", "id" };
			String idh = getDTHeader(dt, idheaders);
			String chrh = getDTHeader(dt, "chr", "chromosome");
			String starth = getDTHeader(dt, "start");
			String endh = getDTHeader(dt, "end");
			// A table needs an id column or all three of chr, start and end.
			if (idh == null && (chrh == null || starth == null || endh == null))
				throw new FRuntimeException(
						"no id header found in table, looked for: %s got: %s",
						ObjectGetter.toVector(idheaders), dt.header.getHeaderNames());
			PagedDataTable.getDetailViewFrame(dt, null, null).addMenu(
					"show read data", og -> {
						// When the table has both an id and coordinates, both branches run, and
						// the second setRegion replaces the first, so the coordinate window is the
						// one plotted.
						if (idh != null) {
							MultiIsoformRegion mir = annot.getRegionById(og.getString(idh));
							if (mir == null)
								throw new FRuntimeException(
										"no gene found for region: %s",
										og.getString(idh));
							// The gene window is padded by 500 bases on each side. The coordinate
							// window is padded by 1000 and gets a black "target" row marking the
							// row's own interval.
							cv.setRegion(mir.chr, mir.start - 500,
									mir.end + 500);
						}
						if (chrh != null) {
							RegionInfoPlot rip = cv.setRegion(
									og.getString(chrh),
									og.getInt(starth) - 1000,
									og.getInt(endh) + 1000);
							rip.addOtherSet("target",
									ObjectGetter.toVector(new GenomicRegionVector("target",
											og.getString(chrh), null,
											ObjectGetter.toVector(new Region1D(
													og.getInt(starth),
													og.getInt(endh))))),
									Color.BLACK, true);
						}
						ZoomedMultiPicPlaneFrame zmmp=cv.plot();
						zmmp.setAutoSize(800, 600);
						zmmp.setSize(800, 600);
						zmmp.setVisible(true);
					});
			return;
		}

		// CC turns fragment counts into twice their floored log2 and is used for split widths and
		// coverage rows.
		CoverageConverter CC = new LogConverter(2, 2);
		LogConverter SINGLE_CC = new LogConverter(1, 2);

		// Adds one "compressed" pane. For every gene count of every data handler it adds a
		// merged-gene row, a row of transcripts that explain observed known introns, a row of
		// unannotated splits, and up to five coverage rows.
		Plotter CUSTOM_PLOTTER = (_plot, start, end) -> {
			RegionPicturePane rpp = _plot.createRegionPane("compressed");
			// add fragments
			System.out.printf("CUSTOM PLOTTER CREATES COMPRESSED!\n");
			for (DataPanelConfig dpc : dvc.panels) {
				Vector<DataHandler> dsv = new Vector<>();
				ObjectGetter.apply(dpc.source2data.values(), _v -> dsv.addAll(_v));
				for (DataHandler dh : dsv) {
					for (MultiIsoformRegionCount gc : dh.MultiIsoformRegionCount) {
						// add groups
						RegionVector displayed = gc.isoform_region
								.getMergedTranscript().cut(start, end)
								.translate(-start);
						Color gcolor = gc.isoform_region.strand ? Color.BLUE
								: Color.RED;
						String id = String.format("%s:%s:%s:%s", dpc.panelname,
								dh.label, gc.isoform_region.name,
								gc.isoform_region.biotype);

						RegionPlot rp = rpp.addRegion(id, null, displayed);

						rp.setDefaultDecorator((gc.isoform_region.strand
								? pos_strand : neg_strand));
						// display width per split, from its fragment count
						HashMap<UPair<Integer>, Integer> verified2width = ObjectGetter.buildMap(
								gc.split2frags.entrySet(), e2 -> e2.getKey(),
								e2 -> CC.convert(e2.getValue().getNfrags()));

						String prefix = String.format("%s:%s:%s", dpc.panelname,
								dh.label, gc.isoform_region.name);
						rp = rpp.addRegion(prefix + " transcripts", null);

						Vector<IsoformCounts> vt = gc.getOrderedTranscriptCounts();
						HashMap<UPair<Integer>, HashSet<String>> introns = gc.isoform_region.getIntrons();
						HashSet<Integer> known_starts = ObjectGetter.mapToSet(
								introns.keySet(), up -> up.getFirst());
						HashSet<Integer> known_ends = ObjectGetter.mapToSet(
								introns.keySet(), up -> up.getSecond());
						// Annotated introns that have at least one observed split.
						Set<UPair<Integer>> found_known_introns = SetInfo.intersect(introns.keySet(), verified2width.keySet());
						// Transcripts are taken in the order given by getOrderedTranscriptCounts.
						// A transcript is drawn only if it contains observed known introns not yet
						// claimed, and those introns are then removed, so each one is credited to
						// the first transcript in the order that has it.
						for (IsoformCounts tc : vt) {
							RegionVector trv = tc.rv;
							// A transcript's introns are the gaps between its exons, as (x1, x2)
							// pairs, and they must follow the same coordinate convention as the
							// split keys to match.
							HashSet<UPair<Integer>> tintrons = ObjectGetter.mapToSet(
									trv.getInverseRegionVector()
											.getRegions(),
									r1 -> UPair.createU(r1.getX1(),
											r1.getX2()));
							Set<UPair<Integer>> nex = SetInfo.intersect(found_known_introns, tintrons);
							if (nex.size() == 0) continue;
							RegionVector r = tc.rv.cut(start, end);
							rp.addRegion(r.translate(-start),
									new IntronVerifiedDecorator(gcolor, true, r,
											verified2width, found_known_introns));
							found_known_introns = SetInfo.minus(found_known_introns, nex);								
						}

						// add introns
						rp = rpp.addRegion(prefix + ":introns", null);
						for (Map.Entry<UPair<Integer>, RVHolder> e : gc.split2frags
								.entrySet()) {
							UPair<Integer> split = e.getKey();
							// Splits entirely outside the window are skipped. The rest are clipped
							// to the window and shifted to window coordinates.
							if (split.getFirst() > end
									|| split.getSecond() < start)
								continue;
							int ds = Math.max(start, split.getFirst()) - start;
							int de = Math.min(end, split.getSecond()) - start;
							boolean annotated = introns
									.containsKey(split);
							if (annotated) continue;
							// Boundaries count as known when both ends appear in some annotated
							// intron, not necessarily the same one. Such splits are pink, and the
							// others are gray.
							boolean boundaries_known = known_starts
									.contains(split.getFirst()) && known_ends
											.contains(split.getSecond());
							int value = CC.convert(e.getValue().getNfrags());
							Color c = annotated ? Color.GREEN
									: (boundaries_known ? Color.PINK : Color.GRAY);
							rp.addRegion(new Region1D(ds, de),
									new SimpleWidthRegionDecorator(c, true,
											value));
						}

						addInfoPlot(rpp, Color.BLACK, CC, start, end, prefix,
								"transcriptome", _plot, gc.tr_fragments.counts);
						addInfoPlot(rpp, Color.DARK_GRAY, CC, start, end, prefix,
								"induced-transcriptome", _plot,
								gc.merged_tr_fragments.counts);
						addInfoPlot(rpp, Color.GRAY, CC, start, end, prefix,
								"intronic", _plot, gc.intron_fragments.counts);
						addInfoPlot(rpp, Color.MAGENTA, CC, start, end, prefix,
								"antisense", _plot, gc.antisense.counts);
						// Pre- and post-overlapping counts share one row. A vector present in both
						// keeps the post count, because putAll overwrites.
						HashMap<RegionVector, Integer> prepost = new HashMap<>();
						prepost.putAll(gc.pre_overlapping.counts);
						prepost.putAll(gc.post_overlapping.counts);
						addInfoPlot(rpp, Color.LIGHT_GRAY, CC, start, end,
								prefix, "prepost", _plot, prepost);
					}
				}
			}

			rpp.update();
		};
		// Queries go to the organism's annotation if one was given, otherwise to a GTFAnnotation
		// read from the gtf file.
		GTFAnnotation qannot = o != null ? o.getAnnot() : cmd.isOptionSet("gtf") ? new GTFAnnotation(cmd.getFile("gtf")) : null;
		// A query given on the command line is plotted once, and then the prompt below starts in
		// any case.
		if (cmd.isOptionSet("query")) {
			// Queries go to the organism's annotation, else to the gtf.
			LocationQueryResult lqr = qannot.query(cmd.getValue("query"),
					dvc.around_genes);
			System.out.printf("%s\n>", lqr.info);
			if (lqr.reg != null) {
				cv.setRegion(lqr.reg.get0(), lqr.reg.get1(), lqr.reg.get2());
				ZoomedMultiPicPlaneFrame zmmp=cv.plot(CUSTOM_PLOTTER);
				zmmp.setAutoSize(800, 600);
				zmmp.setSize(800, 600);
				zmmp.setVisible(true);
			}
		}

		Logger log = LogConfig.getLogger();
		BufferedReader bfr = new BufferedReader(
				new InputStreamReader(System.in));
		String line = null;
		System.out.printf(">");

		try {
			// Each input line is queried with the configured padding. A hit sets the window from
			// the result's chromosome, start and end and opens a new frame. Reading stops at end
			// of input.
			while (null != (line = bfr.readLine())) {
				System.out.printf("\n>");
				LocationQueryResult lqr = qannot.query(line,
						dvc.around_genes);
				System.out.printf("%s\n>", lqr.info);
				if (lqr.reg == null)
					continue;
				cv.setRegion(lqr.reg.get0(), lqr.reg.get1(), lqr.reg.get2());
				ZoomedMultiPicPlaneFrame zmmp=cv.plot(CUSTOM_PLOTTER);
				zmmp.setAutoSize(800, 600);
				zmmp.setSize(800, 600);
				zmmp.setVisible(true);
			}
		} catch (IOException e) {

		}
	}
}
