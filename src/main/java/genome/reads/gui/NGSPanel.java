/*
 * Shows read-coverage curves for one genomic region inside a ZK header/data container. Curves come
 * either from named read sources, each wrapped in a ReadCurve with its own ReadSelector, or from a
 * CoverageGetter. update() stores chr/start/end/strand and pushes the region into every raw
 * source. plot() then computes each visible curve's coverage, adds it as a line to the
 * DataPlotLineDiv, renders, and puts the header image into the container. Toolbar buttons open
 * popups to add filtered curves or toggle visibility, and clicking the plot lists each visible
 * curve's values at that spot; plot() needs update() first, since it unboxes start and end.
 */
package genome.reads.gui;

import genome.reads.BAMSource;
import genome.reads.CachedReadInfoSource;
import genome.reads.ReadInfo;
import genome.reads.ReadSelector;

import java.awt.Color;
import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import lmu.dv.DataPlotLineDiv;
import lmu.dv.MultiHeaderedScrollPanes;
import lmu.dv.ZkossUtils;
import lmu.utils.ColorManager;
import lmu.utils.FRuntimeException;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MixedDataIterator;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.plotting.DataPicturePane;

import org.zkoss.zk.ui.event.MouseEvent;
import org.zkoss.zul.Button;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Popup;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Toolbar;
import org.zkoss.zul.Toolbarbutton;
import org.zkoss.zul.Vlayout;

/**
 * 
 * 
 * representation of "region" in a genome browser: display information as <br>
 * 	* read pileup graphs <br>
 * 
 */
public class NGSPanel{
	
	
	/**
	 * One palette iterator is shared by the panel, so every ReadCurve built here, including clones
	 * and ones whose color is later overridden, uses up the next color.
	 */
	Iterator<Color> color_it = ColorManager.getColorIterator();
	
	int height = 160;
	
	Logger log = LogConfig.getLogger();
	
	String name;
	
	/**
	 * Keyed by source name; createCurve(name, raw_src, ...) and the add-curve popup pick sources
	 * from here.
	 */
	HashMap<String, CachedReadInfoSource> raw_sources = new HashMap<String, CachedReadInfoSource>();

	/**
	 * Static, so all panels share one name-to-filter registry.
	 */
	public static StandardFilters STANDARD_FILTERS = new StandardFilters();
	
	public interface UpdateCallback{
		void update();
	}

	Popup configPopup = new Popup();

	Popup hidePopup = new Popup();

	Popup clickPopup = new Popup();
	
	public interface FilterConfigurator {
		void apply(ReadSelector rs, boolean value);
	}

	public interface DataPaneGetter {
		public DataPicturePane getPane(String name);
	}

	public interface CoverageGetter {
		public int[] getCoverage(String chr, boolean strand, int start, int end);
	}

	/**
	 * A curve is backed either by a selector (source constructor, cg stays null) or by a
	 * CoverageGetter (cg constructor, selector stays null); plot() and onDataClick branch on which
	 * one is set.
	 */
	public class ReadCurve {
		ReadCurve(CachedReadInfoSource crc) {
			name = crc.getName();
			selector = new ReadSelector(crc);
		}

		ReadCurve(String name, CoverageGetter cg) {
			this.name = name;
			this.cg = cg;
		}

		public String name;

		public Color color = color_it.next();
	
		public ReadSelector selector;
		
		public boolean visible = true;

		// will the curve be dependent on strand settings
		public boolean strand_specific = false;
		
		// will the curve be dependent on INVERSE strand settings
		public boolean strand_inverse_specific = false;
		
		CoverageGetter cg;

		/**
		 * Holds the coverage from the last plot(), one entry per base from start to end; it stays
		 * null until then.
		 */
		int coverage[];

		@Override
		public ReadCurve clone() {
			ReadCurve rc;
			if (cg != null) {
				rc = new ReadCurve(name, cg);
			} else
				rc = new ReadCurve(selector);

			rc.name = name;
			rc.color = color;
			rc.visible = visible;

			rc.strand_specific = strand_specific;
			rc.strand_inverse_specific = strand_inverse_specific;

			rc.cg = cg;

			return rc;
		}

		public void setFilter(FilterCFG f) {
			// Strand filters only set flags that plot() reads later, and an inverse filter also
			// forces strand_specific. Every other filter is applied to the selector right away
			// with value true.
			if (f.strand_inverse_specific) {
				strand_specific = true;
				strand_inverse_specific = f.strand_inverse_specific;
			} else if (f.strand_specific)
				strand_specific = f.strand_specific;
			else
				f.fc.apply(selector, true);
		}

		/**
		 * Returns what the last plot() cached, so it is null before the first plot.
		 */
		public int[] getCoverage() {
	
			return coverage;
		}
	}

	// how curves are drawn
	Double logscale = null;
	Double min_y = null;
	Double max_y = null;

	boolean splitmode = false;

	/**
	 * Only isVisible() reads this; a missing name counts as visible.
	 */
	HashMap<String, Boolean> visibilities = new HashMap<String, Boolean>();
	
	
	Vector<ReadCurve> lines = new Vector<ReadCurve>();

	Pair<Double, Double> data_range = null;

	/**
	 * current chr:[start,end]
	 */
	String chr;
	/**
	 * Boxed and null until update() runs; plot() and onDataClick unbox them.
	 */
	Integer start, end;
	Boolean strand = null;
	
	
	/**
	 * The window is rebuilt on each click, so its source list reflects raw_sources at that moment.
	 */
	public void configureNewPlot() {
		ZkossUtils.removeChildren(configPopup);
		configPopup.appendChild(new ConfigWindow());
		configPopup.open(menu, "at_pointer");
	}
	
	public void hideMenu() {
		ZkossUtils.removeChildren(hidePopup);
		hidePopup.appendChild(new VisiblityWindow());
		hidePopup.open(menu, "at_pointer");
	}
	
	Toolbar menu;

	GenomicZoomSettings zooming;

	/**
	 * here the graphics is drawn 
	 */
	DataPlotLineDiv data_div = null;
	
	MultiHeaderedScrollPanes.HeaderAndData container;
	
	/**
	 * With a null container the panel has no data div or toolbar: plot() still computes and caches
	 * coverage but draws nothing, and no click handler is registered.
	 */
	public NGSPanel(String n, int height, MultiHeaderedScrollPanes.HeaderAndData container) {
		this.name = n;
		this.height = height;
		this.container = container;

		if(container==null) return;
		
		data_div = new DataPlotLineDiv(100, 60);

		menu= container.getToolbar();
		data_div.init(1, 1);
		
		// setDataDiv uses the container field, so the container must be assigned before this call.
		setDataDiv(data_div);
	
		initMenu();
	}

	public void setLogScale(Double base) {
		logscale = base;
	}

	public void setAllVisible(boolean b) {
		ObjectGetter.apply(lines, rc -> rc.visible = b);
	}

	public ReadCurve createCurve(String name, CoverageGetter cg) {
		ReadCurve rc = new ReadCurve(name, cg);
		lines.add(rc);
		return rc;
	}

	/**
	 * Filter names must be keys of STANDARD_FILTERS; an unknown name gives null, and setFilter
	 * then dereferences it.
	 */
	public ReadCurve createCurve(String name, String raw_src, String... filters) {
		CachedReadInfoSource cri = raw_sources.get(raw_src);
		if (cri == null)
			throw new FRuntimeException("unknown read src: %s", raw_src);
		ReadCurve rc = new ReadCurve(cri);
		rc.name = name;

		rc.selector.setOnlyWithin(true);

		for (String fn : filters) {
			FilterCFG fcg = STANDARD_FILTERS.get(fn);
			rc.setFilter(fcg);
		}

		lines.add(rc);
		return rc;
	}

	/**
	 * Copies display settings into np. The curves are cloned so their flags can change on their
	 * own, while source objects are shared. visibilities and raw_sources are merged into np's maps
	 * rather than replacing them.
	 */
	public void transferConfig(NGSPanel np) {
		np.name = name;
		np.height = height;
		np.visibilities.putAll(visibilities);
		np.data_range = data_range;
		np.logscale = logscale;
		np.raw_sources.putAll(raw_sources);
		np.lines = ObjectGetter.map(lines, rc -> rc.clone());
		np.min_y = min_y;
		np.max_y = max_y;
		np.splitmode = splitmode;
	}

	/**
	 * The pixel x is mapped through the zoom to a range p of offsets from start, which also index
	 * the coverage arrays. The range counts as one base when second <= first + 1: p = (10, 11)
	 * shows chr:start+10 and data[10], while p = (10, 20) shows each curve's min-max over that
	 * span.
	 */
	void onDataClick(MouseEvent me) {
		int x = me.getX();
		int y = me.getY();
		
		double value = data_div.getHeader().getClicked(y);
	
		Pair<Integer, Integer> p = zooming.zooming.getOriginalCoordinates(x);
		log.info("got click (%d,%d) -> %s %2.3f", x, y, p, value);
		
		ZkossUtils.removeChildren(clickPopup);
		
		boolean single = p.getSecond() <= p.getFirst() + 1;

		Label l = new Label(single ? String.format("%s:%d value: %2.0f", chr, start + p.getFirst(), value) : String
				.format("%s %d-%d value: %2.0f", chr, start + p.getFirst(), start + p.getSecond(), value));

		Vlayout vl = new Vlayout();

		clickPopup.appendChild(vl);
		vl.appendChild(l);

		vl.appendChild(ZkossUtils.getLabel("x: %d converted: %s backconvert %d,%d", x, p, zooming.zooming
				.getConvertedCoordinate(p.getFirst()), zooming.zooming.getConvertedCoordinate(p.getSecond())));

		for (ReadCurve rc : lines) {
			if(!rc.visible) continue;

			// cg curves use the array cached by plot(), and selector curves ask their selector
			// again.
			int data[] = rc.cg != null ? rc.coverage : rc.selector.coverage();

			log.info("check %s in data(%d) \n", p, data.length);

			if (single)
				vl.appendChild(ZkossUtils.getLabel("%s: %d", rc.name, data[p.getFirst()]));
			else {
				vl.appendChild(ZkossUtils.getLabel("%s: %d-%d", rc.name, NumUtils.minInt(p.getFirst(), p.getSecond(), data),
						NumUtils.maxInt(p.getFirst(), p.getSecond(), data)));
			}
		}

		// Every label is appended before the popup opens at the pointer over the plot.
		clickPopup.open(data_div, "at_pointer");

	}
	
	
	public void setDataDiv(DataPlotLineDiv data_div) {
		MultiHeaderedScrollPanes.HeaderAndData container=this.container;
		
		this.data_div=data_div; 
		container.setData(data_div);
		
		log.info("current data div: %s", this.data_div);
		
		// The listener captures this panel, so clicks go to onDataClick for the div that was set
		// last.
		data_div.addEventListener("onClick", e-> onDataClick((MouseEvent)(Object)e));
	}
	

	/**
	 * The popups are attached to the toolbar before any button can open them, and configureNewPlot
	 * and hideMenu anchor them to that menu.
	 */
	void initMenu() {
		menu.appendChild(configPopup);
		menu.appendChild(hidePopup);
		menu.appendChild(clickPopup);

		Toolbarbutton tbb = new Toolbarbutton("hide");
		menu.appendChild(tbb);
		tbb.addEventListener("onClick", (e) -> hideMenu());

		Toolbarbutton tbn = new Toolbarbutton("add");
		menu.appendChild(tbn);
		tbn.addEventListener("onClick", (e) -> configureNewPlot());
	}

	public static class FilterCFG {
		String name;
		boolean strand_specific = false;
		boolean strand_inverse_specific = false;

		FilterConfigurator fc;

		FilterCFG(String name, FilterConfigurator fc) {
			this(name, false, false, fc);
		}

		FilterCFG(String name, boolean strand_specific, boolean strand_inverse_specific, FilterConfigurator fc) {
			this.name = name;
			this.fc = fc;
			this.strand_specific = strand_specific;
			this.strand_inverse_specific = strand_inverse_specific;
		}
	}

	/**
	 * Filters are looked up by display name; if two names were equal, the later entry would
	 * replace the earlier one in name2cfg.
	 */
	public static class StandardFilters {

		Vector<FilterCFG> filters = new Vector<FilterCFG>();

		HashMap<String, FilterCFG> name2cfg = new HashMap<String, NGSPanel.FilterCFG>();

		public StandardFilters() {
			filters.add(new FilterCFG("fragments", (rs, b) -> rs.setUnique(b)));
			filters.add(new FilterCFG("only pairs", (rs, b) -> rs.setOnlyPairs(b)));
			// Only a true value sets the strand, so unticking never resets the selector.
			filters.add(new FilterCFG("(+)", (rs, b) -> {
				if (b)
					rs.setStrand(true);
			}));
			filters.add(new FilterCFG("(-)", (rs, b) -> {
				if (b)
					rs.setStrand(false);
			}));
			// The configurator does nothing because ReadCurve.setFilter handles strand flags
			// itself and never calls fc for them.
			filters.add(new FilterCFG("strand specific", true, false, (rs, b) -> {
			}));
			filters.add(new FilterCFG("inverse strand specific", true, true, (rs, b) -> {
			}));

			for (FilterCFG f : filters)
				name2cfg.put(f.name, f);
		}

		public FilterCFG get(String name) {
			return name2cfg.get(name);
		}
	}

	static class FilterCB extends Checkbox {
		FilterCFG cfg;

		FilterCB(FilterCFG cfg) {
			this.cfg = cfg;
			setLabel(cfg.name);
		}
	}

	class VisibleCB extends Checkbox {
		ReadCurve rc;

		public VisibleCB(ReadCurve rc) {
			setLabel(rc.name);
			setChecked(rc.visible);

			this.rc = rc;
		}
	}

	/**
	 * Builds a new curve from a chosen source plus ticked standard filters, and on save adds it to
	 * lines and replots.
	 */
	class ConfigWindow extends org.zkoss.zul.Window {

		Vector<FilterCB> filters = new Vector<FilterCB>();

		Textbox name = new Textbox();

		Listbox lb = new Listbox();

		public ConfigWindow() {

			Hbox hb1 = new Hbox();
			hb1.appendChild(new Label("name:"));
			hb1.appendChild(name);
			appendChild(hb1);

			lb.setMold("select");

			for (CachedReadInfoSource crc : raw_sources.values()) {
				Listitem li = new Listitem(crc.getName());
				li.setValue(crc);
				lb.appendChild(li);
			}

			// The first source is preselected so get() has a selected item when save is clicked.
			lb.setSelectedIndex(0);

			appendChild(lb);

			for (FilterCFG fcg : STANDARD_FILTERS.filters)
				filters.add(new FilterCB(fcg));

			Vlayout vl = new Vlayout();
			appendChild(vl);

			ObjectGetter.apply(filters, fc -> vl.appendChild(fc));

		
			
			Hbox hb = new Hbox();
			appendChild(hb);

			Button close = new Button("close");
			hb.appendChild(close);
			close.addEventListener("onClick", (e) -> configPopup.close());
			Button save = new Button("save");
			hb.appendChild(save);

			save.addEventListener("onClick", (e) -> {
				lines.add(get());
				configPopup.close();

				plot();
			});

		}

		/**
		 * An empty name box keeps the source's name as the curve name. Ticked filters are applied
		 * in registry order.
		 */
		public ReadCurve get() {
			CachedReadInfoSource crc = (CachedReadInfoSource) lb.getSelectedItem().getValue();

			ReadCurve rc = new ReadCurve(crc);
			String cname = name.getValue();
			if (cname.length() != 0)
				rc.name = cname; 

			for (FilterCB f : filters) {
				if (!f.isChecked())
					continue;

				rc.setFilter(f.cfg);
			}

			return rc;
		}

	}

	/**
	 * Save writes each checkbox into its curve's visible flag and hides or shows the matching line
	 * in the div right away. The next plot() also skips curves that are not visible.
	 */
	class VisiblityWindow extends org.zkoss.zul.Window {

		Vector<VisibleCB> cbs;

		public VisiblityWindow() {
			org.zkoss.zul.Vlayout vl = new Vlayout();

			appendChild(vl);

			cbs = ObjectGetter.map(lines, rc -> new VisibleCB(rc));

			ObjectGetter.apply(cbs, vcb -> vl.appendChild(vcb));

			Hbox hb = new Hbox();
			vl.appendChild(hb);

			Button close = new Button("close");
			hb.appendChild(close);
			close.addEventListener("onClick", (e) -> hidePopup.close());
			Button save = new Button("save");
			hb.appendChild(save);

			save.addEventListener("onClick", (e) -> {

				ObjectGetter.apply(cbs, vcb -> {
					vcb.rc.visible = vcb.isChecked();
					data_div.setVisible(vcb.rc.name, vcb.rc.visible);

				});
				hidePopup.close();
			});

		}
	}

	public void setZooming(GenomicZoomSettings zcc) {
		zooming = zcc;
	}

	/**
	 * Both the map and the curve list are replaced, so earlier curves, including cg-backed ones,
	 * are dropped.
	 */
	public void setSources(Collection<CachedReadInfoSource> srces) {
		raw_sources = ObjectGetter.buildReverseMap(srces, c -> c.getName());
		lines = ObjectGetter.map(srces, c -> new ReadCurve(c));
	}

	public CachedReadInfoSource addSource(File bam, String name) {
		return addSource(bam, name, null);
	}

	public CachedReadInfoSource addSource(File bam, String name, String chr_prefix) {
		return addSource(bam, name, chr_prefix, null);
	}

	/**
	 * The BAM is wrapped in a caching source and registered under name. A matching name replaces
	 * the map entry but still adds another curve. The color argument overrides the palette color
	 * the curve already took.
	 */
	public CachedReadInfoSource addSource(File bam, String name, String chr_prefix, Color color) {
		BAMSource bs = new BAMSource(bam, name);
		if (chr_prefix != null)
			bs.setChrPrefix(chr_prefix);

		CachedReadInfoSource cri = new CachedReadInfoSource(bs);

		cri.setContaining(true);
		raw_sources.put(name, cri);

		ReadCurve rc = new ReadCurve(cri);
		lines.add(rc);

		if (color != null)
			rc.color = color;

		return cri;
	}

	public Collection<CachedReadInfoSource> getSources() {
		return raw_sources.values();
	}

	public CachedReadInfoSource getSource(String src_name) {
		return raw_sources.get(src_name);
	}

	/**
	 * Returns null for an unknown source name instead of throwing.
	 */
	public Iterator<ReadInfo> getReads(String src_name) {
		CachedReadInfoSource cri = getSource(src_name);
		if (cri == null)
			return null;
		return cri.getCachedReads();
	}

	public boolean isVisible(String name) {
		Boolean v = visibilities.get(name);
		if (v != null && !v)
			return false;
		return true;
	}

	/**
	 * set's current region
	 */
	public void update(String chr, int start, int end, Boolean strand) {
		// Only the raw sources get the region here; each curve's selector is updated inside
		// plot().
		this.chr = chr;
		this.start = start;
		this.end = end;
		this.strand = strand;
		
		ObjectGetter.apply(raw_sources.values(), s -> s.update(chr, start, end));
	}

	public DataPlotLineDiv getDataDiv() {
		return data_div;
	}

	public void plot() {
		
		// Both ends are inclusive: start 100, end 199 gives 100 values.
		int data_length = end - start + 1;
		
		// since chr already updated in data sources, update virtual browsers coordinates
		if (zooming != null) {
			zooming.zooming.update();
		}
		
		if (data_div != null) { 
			// When a data div exists, setZooming must have been called before plot().
			data_div.setZooming(zooming.zooming);
			
			
			log.info("plot onto %s", data_div);
			
			// The drawing height leaves 10 pixels of the panel height unused.
			data_div.reset(data_length, height - 10);
			if (logscale != null) {
				data_div.setLog(true);
				data_div.setLogBase(logscale);
			}
		}
		
		log.debug("will plot %s region: %d-%d data lenght: %d strand: %s", name, start, end, data_length, strand);
		
		long t1 = System.currentTimeMillis();
		
		for (ReadCurve rc : lines) {
			if (!rc.visible)
				continue;

			// A null panel strand means unstranded. Strand-specific curves otherwise follow it, or
			// its opposite when inverse: strand true gives false. When the strand is null the
			// selector keeps whatever strand it had.
			Boolean rcstrand = strand;
			if (rcstrand != null && rc.strand_specific) {
				rcstrand = rc.strand_inverse_specific ? !strand : strand;
				
				if (rc.selector != null)
					rc.selector.setStrand(rcstrand);
			}

			
			int[] coverage = null;
			if (rc.selector != null) {
				rc.selector.update(chr, start, end);

				rc.coverage = coverage = rc.selector.coverage();
			} else {
				log.debug("%s get coverage from covgetter chr: %s rcstrand %s cg: %s", rc.name, chr, rcstrand, rc.cg);

				// With no strand, both strands are fetched and summed per base, so cov1 [1,2] and
				// cov2 [0,3] give [1,5]; cov2 must be at least as long as cov1.
				if (rcstrand == null) {
					int cov1[] = rc.cg.getCoverage(chr, true, start, end);
					int cov2[] = rc.cg.getCoverage(chr, false, start, end);

					rc.coverage = coverage = new int[cov1.length];

					for (int i = 0; i < cov1.length; ++i)
						coverage[i] = cov1[i] + cov2[i];
				} else
					rc.coverage = coverage = rc.cg.getCoverage(chr, rcstrand, start, end);

				log.debug("cov infos: %s", NumUtils.getNumInfo(coverage));
			}

			// Without a div the coverage is still computed and cached for getCoverage().
			if (data_div == null)
				continue;

			MixedDataIterator mdi = data_div.addLine(rc.name, rc.color);

			mdi.setDenseData(coverage);
		}

		if(data_div==null) return;
		
		long t2 = System.currentTimeMillis();
	
		log.info("start to render");
		
		data_div.render();
		
		long t3 = System.currentTimeMillis();
	
		log.info("retreiving data took: %2.3f sec rendering: %2.3f", (t2-t1)/1000.0, (t3-t2)/1000.0);
		
		// The header image is rebuilt after rendering so it matches the new lines.
		container.setHeader(ZkossUtils.getImg(data_div.getHeaderImage(),null, height));
	
	}

}
