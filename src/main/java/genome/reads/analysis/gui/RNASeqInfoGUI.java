/*
 * Builds a ZK web panel that shows RNA-seq results as filterable tables, offers a GO
 * biological-process browser with enrichment runs, and fills detail tabs for a selected entry.
 * create() loads the layout from a zul page, and setInfo() is queued in a TaskDelayer until
 * onCreate() has looked up the child components and registered the menus. setInfo() then builds
 * one tab per TABLES value and stores the unfiltered table in tableMap, and every later filter is
 * applied to those stored tables. The fields filtered_ids, go_filtered_ids, sel_entry, om and
 * go_bp are shared by the filter, enrichment, export and detail methods. Loaded configs, the GO
 * DAG and its per-organism mappings are cached in the static StaticMemoryTester.registry, which
 * every instance shares.
 */
package genome.reads.analysis.gui;

import config.ConfigManager;

import genome.GenomicUtils;
import genome.NoncodingAnnotations;
import genome.reads.analysis.MicroarrayProbeDiffResult;
import genome.reads.analysis.RNASeqInfo;
import genome.reads.readcount.MultiIsoformRegion;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import lmu.dv.DataListWindow;
import lmu.dv.FormWindow;
import lmu.dv.ImageWindow;
import lmu.dv.ZkossUtils;
import lmu.dv.filter.FilterTree;
import lmu.dv.tree.DAGBrowser;
import lmu.dv.tree.DAGEntryTree;
import lmu.utils.DataTable;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.SetInfo;
import lmu.utils.StaticMemoryTester;
import lmu.utils.StringUtils;
import lmu.utils.TaskDelayer;
import lmu.utils.UPair;
import lmu.utils.dag.DAG;
import lmu.utils.dag.DAGEntry;
import lmu.utils.dag.DBBasedDAGEntryMapper;
import lmu.utils.enrichment.Hypergeometric;
import lmu.utils.fdr.BenjaminiHochberg;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.tuple.Tuple3;
import lmu.utils.tuple.Tuple4;

import mapping.EntityInfo;
import mapping.ExternalDbLink;
import mapping.MappedEntity;
import mapping.OrganismMapping;
import mapping.contextmanager.ManagedMappingTarget;

import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Borderlayout;
import org.zkoss.zul.Button;
import org.zkoss.zul.Caption;
import org.zkoss.zul.Div;
import org.zkoss.zul.Filedownload;
import org.zkoss.zul.Groupbox;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Menu;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Tab;
import org.zkoss.zul.Tabbox;
import org.zkoss.zul.Tabpanel;
import org.zkoss.zul.Tabpanels;
import org.zkoss.zul.Tabs;
import org.zkoss.zul.Treecell;
import org.zkoss.zul.Vbox;

public class RNASeqInfoGUI extends Borderlayout {

	
	Logger log = LogConfig.getLogger();
	
	OrganismMapping om;
	DBBasedDAGEntryMapper<?> go_bp;
	FilterTree ft;
	
	/**
	 * Current entry filter used by the exports, the enrichment and the GO counts; setInfo starts
	 * it as the full gene list, and setFilter replaces it.
	 */
	Vector<String> filtered_ids = null;
	/**
	 * Ids of the clicked GO term intersected with filtered_ids; setFilter clears it back to null.
	 */
	Vector<String> go_filtered_ids = null;
	/**
	 * Set by setEntry; TC_PLOT and showGeneInfos read it and do nothing useful while it is null.
	 */
	String sel_entry = null;
	RNASeqInfo data;
	
	Tab det_info;			Tabpanel detp_info;
	Tab det_mhits;			Tabpanel detp_mhits;
	Tab det_nc;				Tabpanel detp_nc;
	Tab det_mahits;			Tabpanel detp_mahits;
	
	EntryInfo eTree;

	DataTable diffTable;
	DataTable tcTable;
	
	/**
	 * Holds actions queued before onCreate; onCreate runs them once the components exist.
	 */
	TaskDelayer td = new TaskDelayer();
	boolean created = false;
	
	Tabs detailTabs;
	Tabpanels detailPanels;
	
	/**
	 * Each value becomes one tab in the detail tab box during setInfo, and name is used as that
	 * tab's label.
	 */
	enum TABLES {
		OVERVIEW		("overview"),
		TIMECOURSE		("timecourse")
		;
		
		String name;
		TABLES(String n) 	{ this.name = n;}
	}
	
	enum MultiMENUS {
		TIMECOURSE		("menu_tc")
		;
		final String n;
		MultiMENUS(String n) { this.n = n; }
		/**
		 * Only looks the submenu up and stores it so setInfo can toggle its visibility; no
		 * listener is attached.
		 */
		public void register(RNASeqInfoGUI r) {
			Menu m = (Menu)r.getFellow(n);
			r.multiMenuMap.put(this, m);
		}
	}
	
	/**
	 * Pairs each zul menuitem id with the action run on click, and the action is given the owning
	 * GUI instance.
	 */
	enum MENUS {
		GO_EXPORT				("menu_goass_export", r -> {Filedownload.save(r.getDAGTable().getCSV(), "text/plain", "go_associations.tsv");}),
		/**
		 * 800 is passed as maxsize, so GO terms whose filtered-entry list has more than 800
		 * members are left out of the export.
		 */
		GO_EXPORT_MAPPING		("menu_gomapping_export", r -> {Filedownload.save(r.getDAGMappingTable(800).getCSV(), "text/plain", "go_mappings.tsv");}),
		GO_ENRICHMENT			("menu_goenrichment", r->{r.doEnrichment();}),
		GO_RESETFILTER			("menu_reset_go_filter", r -> {r.resetGoFilter();}),
		IGTABLE_EXPORT			("menu_igtable_export", r -> {Filedownload.save(r.getIGTable().getCSV(), "text/plain", "igtable.tsv");}),
		
		/**
		 * Needs a selected entry; the PlotCreator is destroyed only after the image has been
		 * rendered and handed to the window.
		 */
		TC_PLOT					("menu_tc_plot", r -> {
			if (r.sel_entry == null) {
				Messagebox.show("please select an entry first!");
				return;
			}
			PlotCreator pc = new PlotCreator();
			BufferedImage bim = r.data.getSimpleTimeCourseFcPlot(pc, null, r.sel_entry);
			ImageWindow.create(bim, r.data.getSymbol(r.sel_entry));
			pc.destroy();
		}),
		TC_OVERVIEW				("menu_tc_ov", r->{
			// Plots the filtered ids, or every gene when no filter is set.
			BufferedImage bim = r.data.getTimeCourseOverviewPlot(null,  r.filtered_ids != null ? r.filtered_ids : r.data.getGenes() );
			ImageWindow.create(bim, "overview ");
			
		}),
		TC_SCATTER				("menu_tc_sc", r->{
			BufferedImage bim = r.data.getTimeCourseScatterPlots(null,  r.filtered_ids != null ? r.filtered_ids : r.data.getGenes() );
			ImageWindow.create(bim, "overview ");
		}),
		
		;
		
		String name;
		ObjectGetter.Applyer<RNASeqInfoGUI> doer;
		MENUS(String s, ObjectGetter.Applyer<RNASeqInfoGUI> doer) {
			this.name = s;
			this.doer = doer;
		}
		
		/**
		 * getFellow runs first, so a missing id fails even on a repeat call; the menuMap check
		 * then stops a second registration from adding a duplicate onClick listener.
		 */
		void register(RNASeqInfoGUI r) {
			Menuitem mi = (Menuitem)r.getFellow(name);
			if (r.menuMap.get(this) != null) return;
			r.menuMap.put(this, mi);
			System.out.printf("register menu: %s on %s\n", name, r);
			
			
			mi.addEventListener("onClick", e -> doer.apply(r));
		}
	}
	/**
	 * Filled in onCreate; setInfo and the filter methods call get(...) on it, which is why setInfo
	 * must wait for onCreate.
	 */
	HashMap<MENUS, Menuitem> menuMap = new HashMap<>();
	HashMap<MultiMENUS, Menu> multiMenuMap = new HashMap<MultiMENUS, Menu>();
	
	/**
	 * Per TABLES value, holds the tab, its list window and the unfiltered table, which is null for
	 * TIMECOURSE when no time-course data exists. Filters always start from this stored table, so
	 * successive filters replace each other instead of stacking.
	 */
	HashMap<TABLES, Tuple3<Tab, DataListWindow, DataTable>> tableMap = new HashMap<>();
	HashMap<String, Tuple3<Tab, DataListWindow, DataTable>> otherTables = new HashMap<>();
	
	/**
	 * Every enrichment run is appended here, and the overview table is rebuilt from the whole
	 * list.
	 */
	Vector<EnrichmentEntry> enrichments = new Vector<EnrichmentEntry>();
	DataListWindow enrichment_overview_table;
	
	Tab gobp_Tab;
	DAGBrowser gobpBrowser;
	
	Tabbox navi_tb;
	Tab enrich_Tab;
	
	/**
	 * The order matters: components are looked up and menus registered, created is set, and only
	 * then are the deferred tasks run. A setInfo queued earlier therefore finds menuMap filled,
	 * and it does not queue itself again.
	 */
	public void onCreate() {
		// Changes the JVM-wide default locale, which affects number and date formatting for all
		// code in the process.
		Locale.setDefault(Locale.UK);
		ft = (FilterTree)getFellow("ftree");
		eTree = (EntryInfo)getFellow("entrytree");
		
		det_info = (Tab)getFellow("entrytab");
		detp_info = (Tabpanel)getFellow("einfos");
		
		det_mhits = (Tab)getFellow("mhittab");
		detp_mhits = (Tabpanel)getFellow("mhits");

		det_nc = (Tab)getFellow("noncodetab");
		detp_nc = (Tabpanel)getFellow("noncodehits");
		detailTabs = (Tabs)getFellow("dt_tabs");
		detailPanels = (Tabpanels)getFellow("dt_panels");
		det_mahits = (Tab)getFellow("microarraytab");
		detp_mahits = (Tabpanel)getFellow("microarrayhits");
		navi_tb = (Tabbox)getFellow("navi_tabbox");
		gobp_Tab = (Tab)getFellow("gobp");
		gobpBrowser = (DAGBrowser)getFellow("gobp_dagB");
		
		enrich_Tab = (Tab)getFellow("enrichtab");

		
		
		ObjectGetter.apply(MENUS.values(), (_m -> {_m.register(this);}));
		ObjectGetter.apply(MultiMENUS.values(), (_m->{_m.register(this);}));
		
		log.info("menumap: %s\n", menuMap);
		
		
		created = true;
		log.info("created rna seq gui");
		td.run();
		
		// Posts an onCreated event on this component after the deferred setup has run.
		Events.postEvent(new Event("onCreated", this, null));
	}
	
	/**
	 * Fields offered in the search box for each mode; a mode with no entry here gets no search
	 * box.
	 */
	static HashMap<RNASeqInfo.MODE, String[]>mode2searchfields = MapBuilder.build(RNASeqInfo.MODE.GENE, new String[] {"id", "symbol"}).
			add(RNASeqInfo.MODE.INTERGENIC, new String[] {"id", "ov. sense genes", "ov. antisense genes", "closest gene"});
	
	/**
	 * The select listener is attached before the early return, so every table drives setEntry with
	 * the selected row's "id" column even when it has no search box.
	 */
	void addSearch(DataListWindow dw) {
		dw.addEventListener("onSelect", e->{
			setEntry(((ObjectGetter)e.getData()).getString("id"));
		});
		String[] fields =  mode2searchfields.get(data.getMode());
		
		if (fields == null) {
			return;
		}
		
		Div d = new Div();
		d.appendChild(new Label("search for entries: "));
		d.appendChild(dw.getFieldFilter(fields));
		dw.addControlComponent(d);
	}
	
	static Vector<DAGEntryTree.HeaderInfo> GO_HEADERS = ObjectGetter.toVector(new DAGEntryTree.HeaderInfo[] {
			new DAGEntryTree.HeaderInfo("name", "750px"),
			new DAGEntryTree.HeaderInfo("num genes", "150px")
	});
	/**
	 * Column 1 counts the term's entities: the full mapped count when no filter is set, otherwise
	 * the number of filtered ids annotated to the term.
	 */
	public class GOBPTableCellInfoRenderer implements DAGEntryTree.TableCellInfoRenderer {
		@Override
		public Vector<DAGEntryTree.HeaderInfo> getHeaderNames() {
			return GO_HEADERS;
		}
		@Override
		public void renderCell(int col, Object o, Treecell cell) {
			DAGEntry de = (DAGEntry)o;
			switch (col) {
			case 0:
				cell.setLabel(de.getName());
				return;
			case 1:
				cell.setLabel( "" + (filtered_ids == null ? go_bp.getNumEntities(de, false) : getDAGFilteredEntries(de).size()));
				return;
			}
		}
		@Override
		public boolean isVisible(Object o) {
			return true;
		}
	}
	
	public void setInfo(RNASeqInfo rsi) {
		// components are not available before onCreate, so defer until then
		if (!created) {
			td.add(() -> {setInfo(rsi);});
			return;
		}
		
		data = rsi;
		filtered_ids = rsi.getGenes();
		
		log.info("set info of type: %s org: %s", rsi.getMode(), rsi.getOrganism());
		eTree.setInfo(rsi);
		gobp_Tab.setVisible(false);
		
		String org = rsi.getOrganism();
		// GO support is only set up for gene mode with a known organism; otherwise go_bp stays
		// null and the GO menus are hidden further down.
		if (org != null && data.getMode() == RNASeqInfo.MODE.GENE) {
			gobp_Tab.setVisible(true);
			log.info("set organism: " + org);
			om = ConfigManager.getOrganismMapping(org);
			
			ManagedMappingTarget mmt = ConfigManager.getContextManager().getGeneMappingTarget(om.getOrganism());
			
			// The GO biological-process DAG is loaded once and then shared by every GUI instance
			// through the static registry.
			DAG dag = (DAG)StaticMemoryTester.registry.get("gobp");
			if (dag == null) {
				StaticMemoryTester.registry.put("gobp", dag = ConfigManager.getContextManager().getDAG("biological process", "go", true));
			}
			// One mapper is cached per organism, for example a taxon id of 9606 gives the key
			// "gobp_9606_ensembl".
			String key = "gobp_" + om.getOrganism().getTaxId() + "_ensembl";
			
			this.go_bp = (DBBasedDAGEntryMapper)StaticMemoryTester.registry.get(key);
			
			if (this.go_bp == null) {
				this.go_bp = mmt.getMapping(dag, "ensembl");
				// The mapping is fully loaded before it is cached, so later instances receive a
				// loaded mapper.
				this.go_bp.loadFully();
				StaticMemoryTester.registry.put(key, this.go_bp);
			}
			
			gobpBrowser.setDAG(this.go_bp.dag);
			
			gobpBrowser.setTableCellRenderer(new GOBPTableCellInfoRenderer());
			
			gobpBrowser.addEventListener("onEntryClicked", e->{
				setDAGEntryFilter((DAGEntry)e.getData());
			});
		}
		
		// Intergenic mode shows a different overview table; every other mode uses the differential
		// overview.
		switch (data.getMode()) {
		case INTERGENIC:
			diffTable = rsi.getIntergenicOverview();
			break;
		default:
			diffTable = rsi.getDiffOverview();
		}
		
		enrichment_overview_table = DataListWindow.create();
		getFellow("enrich_ov_parent").appendChild(enrichment_overview_table);
		enrichment_overview_table.setData(toTable(enrichments));
		
		DataListWindow enrichW =  ((DataListWindow)getFellow("go_enrich_res"));
		// Selecting an enrichment row shows that run's stored GO table in the go_enrich_res
		// window.
		enrichment_overview_table.addEventListener("onSelect", e->{
			EnrichmentEntry ee = (EnrichmentEntry)((ObjectGetter)e.getData()).getInData();
			enrichW.setData(ee.dt);
		});
		
		for (TABLES t: TABLES.values()) {
			DataListWindow dw = DataListWindow.create();
			Tab tb = new Tab();
			tb.setLabel(t.name);
			detailTabs.appendChild(tb);
			
			Tabpanel tp = new Tabpanel();
			tp.appendChild(dw);
			addSearch(dw);
			detailPanels.appendChild(tp);
			
			DataTable dt = null;
			switch (t) {
			case OVERVIEW:
				dt = diffTable;
				break;
			case TIMECOURSE:
				// TIMECOURSE gets a table only when time-course data exists; otherwise dt stays
				// null and the tab is hidden.
				dt = rsi.gotTimeCourseData() ? rsi.getTimeCourseTable(null, null) : null;
				break;
			}
			tb.setVisible(dt != null);
			if (dt != null) {
				dw.setData(dt);
			}
			
			// The unfiltered table is stored, null included; the filter methods skip entries whose
			// table is null.
			tableMap.put(t, Tuple3.create(tb, dw, dt));
		}
		
		log.info("difftable size: %d", diffTable.getSize());
		
		if (rsi.gotTimeCourseData()) {
		}
		log.info("got timecourse data: %s", rsi.gotTimeCourseData());
		log.info("will add filters: %s", rsi.getFilters(1, 1));
		ft.init(rsi.getGenes(), rsi.getFilters(1, 1));
		
		det_nc.setVisible(rsi.getMode() == RNASeqInfo.MODE.INTERGENIC);
		det_mhits.setVisible(rsi.gotMirnaHits());
		// Kept hidden until a selected entry has microarray probes, which showMicroArrayHits
		// checks.
		det_mahits.setVisible(false);
		
		menuMap.get(MENUS.IGTABLE_EXPORT).setVisible(rsi.getMode() == RNASeqInfo.MODE.INTERGENIC);
		// The GO menus need both a loaded mapper and gene mode.
		menuMap.get(MENUS.GO_EXPORT).setVisible(go_bp != null && data.getMode() == RNASeqInfo.MODE.GENE);
		menuMap.get(MENUS.GO_EXPORT_MAPPING).setVisible(go_bp != null && data.getMode() == RNASeqInfo.MODE.GENE);
		menuMap.get(MENUS.GO_ENRICHMENT).setVisible(go_bp != null && data.getMode() == RNASeqInfo.MODE.GENE);
		multiMenuMap.get(MultiMENUS.TIMECOURSE).setVisible(rsi.gotTimeCourseData());
	}
	
	/**
	 * Collects the term's entity indices, scans every stable id in the organism lookup, and keeps
	 * those whose index is in the term. The result is intersected with filtered_ids when a filter
	 * is set. The renderer calls this once per GO cell, so each call walks the whole lookup.
	 */
	Set<String> getDAGFilteredEntries(DAGEntry de) {
		Set<Integer> entry_indeces = ObjectGetter.toSet(go_bp.getEntryIndecesVector(de, false));
		HashMap<String, MappedEntity> m = om.getStableIdLookup();
		
		Set<String> gf = ObjectGetter.filterToSet(m.keySet(), _id -> entry_indeces.contains(m.get(_id).idx()));
		return filtered_ids != null ? SetInfo.intersect(ObjectGetter.toSet(filtered_ids), gf) : gf;
	}
	
	/**
	 * With a filter set, it re-applies filtered_ids through setFilter, which also clears
	 * go_filtered_ids. Without one, the full stored tables are shown again.
	 */
	void resetGoFilter() {
		menuMap.get(MENUS.GO_RESETFILTER).setVisible(false);
		if (filtered_ids != null) {
			setFilter(filtered_ids);
			return;
		}
		
		ObjectGetter.filter_and_apply(tableMap.values(),
				_t -> _t.get2() != null,
				_t-> (_t.get1()).setData(_t.get2()));
	}

	/**
	 * getDAGFilteredEntries already intersects with filtered_ids, so the tables show the term and
	 * filter combined. filtered_ids itself is left unchanged, so enrichment and the exports still
	 * use it.
	 */
	public void setDAGEntryFilter(DAGEntry de) {
		go_filtered_ids = ObjectGetter.toVector(getDAGFilteredEntries(de));
		
		menuMap.get(MENUS.GO_RESETFILTER).setVisible(true);
		menuMap.get(MENUS.GO_RESETFILTER).setLabel("reset GO filter (current: " + de.getName() + ")");
		ObjectGetter.filter_and_apply(tableMap.values(),
				_t -> _t.get2() != null,
				_t-> (_t.get1()).setData(_t.get2().filterByField(go_filtered_ids, "id")));
	}
	
	
	
	/**
	 * Every non-null stored table is filtered on its "id" column by the given ids, and any GO
	 * filter is dropped.
	 */
	public void setFilter(Collection<String> ids) {
		go_filtered_ids = null;
		menuMap.get(MENUS.GO_RESETFILTER).setVisible(false);
		this.filtered_ids = ObjectGetter.toVector(ids);
		
		ObjectGetter.filter_and_apply(tableMap.values(),
				_t -> _t.get2() != null,
				_t-> (_t.get1()).setData(_t.get2().filterByField(ids, "id")));
	}
	
	
	/**
	 * Builds the intergenic export. It filters the overview table, adds each region's overlap
	 * annotations and genomic location, and renames the id column to igid.
	 */
	public DataTable getIGTable() {
		DataTable dt = tableMap.get(TABLES.OVERVIEW).get2().filterByField(filtered_ids != null ? filtered_ids : data.getGenes() , "id");
		class IGInfos {
			MultiIsoformRegion mir;
			String overlaps;
		}
		Vector<IGInfos> annots = new Vector<IGInfos>();
		
		for (int i = 0; i < dt.getSize(); i++) {
			Vector<NoncodingAnnotations.IsoformOverlap> v = data.getOverlaps(dt.getDataAt(i).getString("id"));
			IGInfos ig = new IGInfos();
			ig.mir = data.getLocation(dt.getDataAt(i).getString("id"));
			// Overlaps are joined with "|", for example two overlaps a and b give "a|b"; an id
			// with no overlaps gives an empty string.
			ig.overlaps = v == null || v.size() == 0 ? "" : StringUtils.joinObjects("|",  v, _s -> "" + _s);
			annots.add(ig);
		}
		
		dt.extendTable(annots, DataTable.<IGInfos>buildHeader("overlapping_annotations", _g -> _g.overlaps)
				.add("chr", _g -> _g.mir.chr)
				.add("strand", _g-> GenomicUtils.getStrand(_g.mir.strand))
				.add("start", _g-> _g.mir.start)
				.add("end", _g-> _g.mir.end)
				);
		dt.header.changeHeaderName("id",  "igid");
		return dt;
	}
	
	/**
	 * Refuses to run without a filter. Otherwise it opens a form asking for a name, and on submit
	 * it computes the enrichment synchronously inside the EnrichmentEntry constructor, refreshes
	 * the overview and switches to the enrichment tab.
	 */
	public FormWindow doEnrichment() {
		
		System.out.printf("%s doEnrichment starts!\n", new Date());
		
		if (filtered_ids == null) {
			Messagebox.show("need to filter entries before enrichment", "Warning", Messagebox.OK, Messagebox.INFORMATION );
			return null;
		}
		
		return FormWindow.create(
				"enrichment on " + filtered_ids.size() +" entries",
				
				ObjectGetter.toVector(new UPair[] {
						UPair.createU("name", "enrichment name")
				}), 
				_m -> {
					// 700 caps the number of filtered entries a GO term may have before it is left
					// out of this run.
					enrichments.add(new EnrichmentEntry(_m.get("name"), 700));
					System.out.printf("current num enrichments: %d\n", enrichments.size());
					enrichment_overview_table.setData(toTable(enrichments));
					enrichment_overview_table.redraw();
					navi_tb.setSelectedTab(enrich_Tab);
				});
	}
	
	/**
	 * One enrichment run. It copies filtered_ids so the recorded entry count stays fixed when the
	 * filter later changes, and it keeps the GO table without the entries column.
	 */
	class EnrichmentEntry {
		String name;
		Vector<String> filtered_ids;
		int maxsize;
		int nsig = 0;
		DataTable dt;
		public EnrichmentEntry(String name, int size) {
			this.name = name == null || name.trim().length() == 0 ? "unnamed" : name;
			this.maxsize = size;
			this.filtered_ids = ObjectGetter.cloneVector(RNASeqInfoGUI.this.filtered_ids);
			dt = getDAGMappingTable(maxsize, false);
			// nsig counts rows with an adjusted p-value below 0.05, and the filter is cleared
			// again so the stored table shows every term.
			dt.quickFilter("${adj. pval} < 0.05", true);
			nsig = dt.getFilteredSize();
			dt.clearFilter();
		}
	}
	public static DataTable toTable(Collection<EnrichmentEntry> entries) {
		return DataTable.buildTable(entries,
				DataTable.buildHeader("name",			(EnrichmentEntry e) -> e.name)
					.add("num filtered entries", 		e -> e.filtered_ids.size())
					.add("num sig GO-s", 				e -> e.nsig)
					.add("max considered GO size", 		e -> e.maxsize)
				);
	}
	
	public DataTable getDAGMappingTable(int maxsize) {
		return getDAGMappingTable(maxsize, true);
	}
	
	
	/**
	 * The background is all genes that map to an entity annotated under the DAG root, and the
	 * sample is the same for the current ids. For each term, mapped is its background members and
	 * filt is its sample members. A hypergeometric p-value is taken, terms whose filt size exceeds
	 * maxsize are dropped (a negative maxsize keeps all), and the rows are sorted on the p-value.
	 */
	public DataTable getDAGMappingTable(int maxsize, boolean addentries) {
		HashMap<String, MappedEntity> m = om.getStableIdLookup();
		
		Vector<String> ids = filtered_ids == null ? data.getGenes(): filtered_ids ;
		
		HashSet<Integer> dag_idx = ObjectGetter.toSet(go_bp.getEntryIndecesVector(go_bp.dag.getRoot(), false));
		// Symbols fall back to the stable id when an entity has no symbol.
		HashMap<Integer, String> idx2symbol = ObjectGetter.buildMap(m.values(), _me -> _me.idx(), _me->_me.getSymbol() == null ? _me.getStableId() :_me.getSymbol()  );
		HashSet<Integer> all = ObjectGetter.filterToSet(
				ObjectGetter.filter_and_map(data.getGenes(), _id -> m.get(_id) != null, _id-> m.get(_id).idx()),
				_i -> dag_idx.contains(_i));
		HashSet<Integer> filtered = ObjectGetter.filterToSet(
				ObjectGetter.filter_and_map(ids, _id -> m.get(_id) != null, _id->m.get(_id).idx()),
				_i -> dag_idx.contains(_i));
		
		
		Vector<Tuple4<DAGEntry, Integer, Vector<Integer>, Double>> entries = NumUtils.sort(
				ObjectGetter.map_and_filter(go_bp.dag.getEntryIterator(), _de -> {
					Vector<Integer> mapped = ObjectGetter.filter(go_bp.getEntryIndecesVector(_de, false), _i->all.contains(_i));
					Vector<Integer> filt = ObjectGetter.filter(mapped, _i->filtered.contains(_i));
					// The sample size passed is filtered.size(), so ids that do not map or lack
					// GO annotation do not count toward the draws. For example, 100 filtered ids
					// of which 80 are annotated pass 80.
					double pval = filtered_ids == null ? 1 : Hypergeometric.getHypergeomEnrichmentPvalue(all.size(), filtered.size(), mapped.size(), filt.size());
					return Tuple4.create(_de, mapped.size(), filt, pval);
				}, _p -> maxsize < 0 || _p.get2().size() <= maxsize),
				_t -> _t.get3(), false);
		
		if (filtered_ids != null) {
			// The Benjamini-Hochberg values overwrite the raw p-value in each tuple, so "adj.
			// pval" holds adjusted values only when a filter is set.
			BenjaminiHochberg.adjust_pvalues(entries, _t-> _t.get3(), _p -> _p.getFirst().set3(_p.getSecond()));
		}
		
		DataTable.HeaderGetterManager<Tuple4<DAGEntry, Integer, Vector<Integer>, Double>> hgm = DataTable.<Tuple4<DAGEntry, Integer, Vector<Integer>, Double>>buildHeader("go-name", _p-> _p.get0().getName() )
				.add("size",  _p-> _p.get1()).add("num.entries", _p-> _p.get2().size()).add("adj. pval",  _p -> _p.get3());
		
		if (addentries) {
			hgm.add("entries", _p -> {
				// Lists the term's sample members as sorted symbols joined with commas.
				return StringUtils.joinObjects(",", ObjectGetter.toSortedVector(ObjectGetter.map(_p.get2(), _idx -> idx2symbol.get(_idx)), true));
			});
		}
		
		return DataTable.buildTable(entries, hgm);
	}
	/**
	 * Adds a GO_BP column to the filtered overview table that lists each row's GO process names,
	 * comma-joined. Ids with no mapped entity get an empty set, which produces an empty cell.
	 */
	public DataTable getDAGTable() {
		Vector<HashSet<String>> associations = new Vector<HashSet<String>>();
		Vector<String> ids = new Vector<>();
		DataTable dt = tableMap.get(TABLES.OVERVIEW).get2().filterByField(filtered_ids, "id");
		for (int i = 0; i < dt.getSize(); i++) {
			
			String id = dt.getDataAt(i).getString("id");
			MappedEntity me = om.getMappedEntity(id);
			if (me == null) {
				associations.add(new HashSet<String>());
			} else {
				associations.add(ObjectGetter.mapToSet(go_bp.getDAGEntries(me.idx(), true), _n->_n.getName()));
			}
		}
		dt.extendTable(associations, DataTable.buildHeader("GO_BP", h->StringUtils.join(",", h)));
		return dt;
	}
	/**
	 * sel_entry must be set before showGeneInfos, which reads the field rather than the argument.
	 */
	public void setEntry(String id) {
		sel_entry = id;
		log.info("set entry: " + id);
		eTree.setEntry(id);
		showGeneInfos();
		showMiRNAHits(id);
		showNonCodeHits(id);
		showMicroArrayHits(id);
		
	}
	
	/**
	 * Clears the panel and adds one group box with a probe table per key of the returned map; the
	 * tab is hidden when the map is null or empty.
	 */
	void showMicroArrayHits(String id) {
		HashMap<String, Vector<MicroarrayProbeDiffResult>> m = data.getMicroArrayProbes(id);
		System.out.printf("microarray hit to %s: %s\n", id, m);
		if (m == null || m.size() == 0) {
			det_mahits.setVisible(false);
			return;
		}
		
		det_mahits.setVisible(true);
		
		ZkossUtils.removeChildren(detp_mahits);
		
		for (String s : m.keySet()) {
			Groupbox gb = new Groupbox();
			gb.setOpen(true);
			gb.setStyle("overflow:auto");
			gb.appendChild(new Caption(s));
			detp_mahits.appendChild(gb);
			DataListWindow dlw = DataListWindow.create();
			gb.appendChild(dlw); 
			dlw.enableFilter(false);
			dlw.enablePlotting(false);
			
			dlw.setData(MicroarrayProbeDiffResult.toTable(m.get(s)));
		}
	}
	
	/**
	 * Shows each hit as a "key : value" label, and hides the tab when the map is null or empty.
	 */
	void showMiRNAHits(String id) {
		HashMap<String, Double> m = data.getMirnaHits(id);
		if (m == null || m.size() == 0) {
			det_mhits.setVisible(false);
			return;
		}
		det_mhits.setVisible(true);
		ZkossUtils.removeChildren(detp_mhits);
		Vbox vb = new Vbox();
		detp_mhits.appendChild(vb);
		
		ObjectGetter.apply(m.entrySet(), _e -> {vb.appendChild(new Label(_e.getKey() + " : " + _e.getValue()));} );
	}
	void showNonCodeHits(String id) {
		Vector<NoncodingAnnotations.IsoformOverlap> v = data.getOverlaps(id);
		if (v == null || v.size() == 0) {
			det_nc.setVisible(false);
			return;
		}
		det_nc.setVisible(true);
		ZkossUtils.removeChildren(detp_nc);
		
		Vbox vb = new Vbox();
		detp_nc.appendChild(vb);
		ObjectGetter.apply(v, _io -> { vb.appendChild(new Label("" + _io)); } );
	}
	
	void showDetailInfos() {
		
	}
	
	/**
	 * Runs only in gene mode with an organism mapping loaded. The panel is cleared before the
	 * lookup, so an unmapped id leaves it empty. It builds a row with the symbol and description,
	 * a row of external link buttons, and a list of GO processes, each with a button that applies
	 * that term as a filter.
	 */
	void showGeneInfos() {
		
		log.info("show gene infos entry: %s mode: %s om: %s", sel_entry, data.getMode(), om);
		
		if (sel_entry == null || data.getMode() != RNASeqInfo.MODE.GENE || om == null) {
			return;
		}
		
		ZkossUtils.removeChildren(detp_info);
		MappedEntity me = om.getMappedEntity(sel_entry);
		
		if (me == null) {
			return;
		}
		
		Vbox vb = new Vbox();
		detp_info.appendChild(vb);
		
		Hbox hb = new Hbox();
		detp_info.appendChild(hb);
		
		hb.appendChild(new Label("symbol: " + me.getSymbol()));
		
		EntityInfo ei = om.getMapping().loadAttribs(me);
		hb.appendChild(new Label("desc: " +ei.getBasicInfo().getDescription()));
		
		vb.appendChild(hb);
		
		hb = new Hbox();
		vb.appendChild(hb);
		
		Collection<ExternalDbLink> extlinks = ei.getExternalLinks();
		if (extlinks != null) {
			for (ExternalDbLink er : ei.getExternalLinks()) {
				Button b = new Button(er.dbname);
				// The target is "symbol.dbname", so each database opens in its own named browser
				// window per gene.
				b.setTarget(me.getSymbol() + "." + er.dbname);
				b.setHref(er.URL);
				hb.appendChild(b);
			}
		}
		
		vb.appendChild(new Label("GO processes:"));
		
		ObjectGetter.apply(go_bp.getDAGEntries(me.idx(), true), _n -> {
			Hbox _hb = new Hbox();
			_hb.appendChild(new Label(_n.getName()));
			
			Button b = new Button("filter table");
			b.addEventListener("onClick", _e -> {setDAGEntryFilter(_n);});
			_hb.appendChild(b);
			vb.appendChild(_hb);
		});
		
	}
	
	
	/**
	 * Works whether or not onCreate has fired yet, because setInfo defers itself until the
	 * components exist.
	 */
	public static RNASeqInfoGUI create(RNASeqInfo rsi) {
		RNASeqInfoGUI rv = RNASeqInfoGUI.create();
		rv.setInfo(rsi);
		return rv;
	}
	
	
	
	/**
	 * Caches the parsed config under keyname in the static registry. A cached value is returned
	 * unless force_reload is set, in which case the file is read again and the cache overwritten.
	 * A null keyname always reads the file and caches nothing.
	 */
	public static HashMap<RNASeqInfo.MODE, RNASeqInfo> getData(File config_xml, String keyname, boolean force_reload) {
		Logger log = LogConfig.getLogger();
		log.info("will read from %s keyword: %s force reload: %s", config_xml, keyname, force_reload);
		
		if (keyname != null) {
			HashMap<RNASeqInfo.MODE, RNASeqInfo> data  = (HashMap<RNASeqInfo.MODE, RNASeqInfo>)StaticMemoryTester.registry.get(keyname);
			log.info("got registry data: %s", data);
			if (data != null && !force_reload) {
				return data;
			}
		}
		
		HashMap<RNASeqInfo.MODE, RNASeqInfo> data = RNASeqInfo.readConfig(config_xml);
		log.info("reading from %s got\n%s\n", config_xml.getAbsolutePath(),  data);
		if (keyname != null) {
			log.info("put  data to registry wit name: %s", keyname);
			StaticMemoryTester.registry.put(keyname, data);
		}
		
		return data;
	}
	public static RNASeqInfoGUI create(File config_xml, String mode, String keyname, boolean force_reload) {
		HashMap<RNASeqInfo.MODE, RNASeqInfo> data = getData(config_xml, keyname, force_reload);
		// The mode string is resolved through RNASeqInfo.MODE.get, and the config's data for that
		// mode is shown.
		return create(data.get(RNASeqInfo.MODE.get(mode)));
	}
	
	public static RNASeqInfoGUI create() {
		// The cast relies on the root component of rnaseqinfo.zul being an RNASeqInfoGUI.
		return (RNASeqInfoGUI) Executions.createComponents("/rnaseq/rnaseqinfo.zul", null, null);
	}

}
