/*
 * Genome browser made of stacked header/data panes: it holds an organism, a current region and a
 * single GenomicZoomSettings that is shared by every panel. Panels are kept in two name-keyed
 * maps, read (NGS) panels and annotation panels, and each gets its own pane from add(). setRegion
 * stores the region, resets zooming to the region's length and pushes the region to every panel.
 * update() then lets the annotation panels see the NGS panels, updates zooming, renders and plots.
 * setOrg must precede setGene. A popup of ZSItem rows edits the zoom settings and writes them back
 * on save.
 */
package genome.reads.gui;

import config.ConfigManager;

import genome.Gene;
import genome.Organism;
import genome.reads.BAMSource;
import genome.reads.CachedReadInfoSource;
import genome.reads.ReadSource;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Pattern;

import lmu.dv.MultiHeaderedScrollPanes;
import lmu.dv.ZkossUtils;
import lmu.utils.CollectionIterator;
import lmu.utils.ExceptionManager;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.ObjectGetter;
import lmu.utils.Region1D;

import org.zkoss.zk.ui.event.CheckEvent;
import org.zkoss.zul.Button;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Div;
import org.zkoss.zul.Doublebox;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Popup;
import org.zkoss.zul.Toolbarbutton;
import org.zkoss.zul.Vlayout;
import org.zkoss.zul.Window;

public class ZkGenomicViewer extends MultiHeaderedScrollPanes{
	public Logger log = LogConfig.getLogger();
	Organism org;
	String chr = null;
	/**
	 * -1 until setRegion is first called.
	 */
	int start=-1,end=-1;
	
	GenomicZoomSettings zoom_settings = new GenomicZoomSettings();
	AnnotationPanel annot_panel = null;
	PeakDetectorPanel peaks_panel = null;
	
	public static final String ANNOT_PANEL_NAME = "annotation";
	public static final String PEAK_PANEL_NAME = "peaks";
	
	
	public GenomicZoomSettings getZoomSettings(){
		return zoom_settings;
	}
	
	public ZkGenomicViewer(){
		// The built-in annotation panel takes the name "annotation", so any later annotation panel
		// with that name is rejected.
		addAnnotPanel(annot_panel = new AnnotationPanel(ANNOT_PANEL_NAME, null));
	}
	
	public void setOrg(Organism org){
		this.org = org;
		annot_panel.setOrganism(org);
	}
	
	public void setOrg(String name){
		setOrg(ConfigManager.getGenomicOrganism(name, true));
	}
	
	/**
	 * A single popup is reused; zoomMenu empties and refills it on each opening.
	 */
	Popup zoomPopup = new Popup();
	
	/**
	 * One row per ZoomInfo, with a checkbox and value for a zoom factor and for a fixed size; the
	 * two checkboxes act as a single either/or choice.
	 */
	class ZSItem extends Div{
		Checkbox factorCB = new Checkbox();
		Doublebox factorV = new Doublebox();
		Checkbox fixCB = new Checkbox();
		Intbox fixV = new Intbox();
		GenomicZoomSettings.ZoomInfo zs;
		
		ZSItem(GenomicZoomSettings.ZoomInfo zs){
			this.zs=zs;
			appendChild(new Label(zs.name));
			appendChild(factorCB); appendChild(factorV);
			appendChild(fixCB); appendChild(fixV);
			if (zs.factor!=null) {factorCB.setChecked(true); factorV.setValue(zs.factor); fixV.setDisabled(true);}
			if (zs.fixed!=null) {fixCB.setChecked(true); factorV.setDisabled(true); fixV.setValue(zs.fixed);}
			// Checking factor or unchecking fixed selects factor mode, and the other two cases
			// select fixed mode, so one box always stays checked.
			factorCB.addEventListener("onCheck", e -> update(((CheckEvent)e).isChecked()));
			fixCB.addEventListener("onCheck", e -> update(!((CheckEvent)e).isChecked()));
		}
		
		/**
		 * Checks only the chosen mode and enables only that mode's value box.
		 */
		void update(boolean factor){
			factorCB.setChecked(factor);
			fixCB.setChecked(!factor);
			fixV.setDisabled(factor);
			factorV.setDisabled(!factor);
		}
		
		/**
		 * Copies the value of the checked mode and nulls the other; an entry whose obj is null is
		 * stored under "default", any other under its own name.
		 */
		public void save(){
			if (factorCB.isChecked()) {
				zs.fixed=null; zs.factor=factorV.getValue();
			} else{
				zs.factor=null; zs.fixed=fixV.getValue();
			}
			if (zs.obj==null) getZoomSettings().setZooming("default", zs.factor, zs.fixed);
			else getZoomSettings().setZooming(zs.name, zs.factor, zs.fixed);
		}
	}
	
	/**
	 * Lists a ZSItem for each zoom info; save applies every row, redraws the viewer and closes the
	 * popup.
	 */
	class ZoomWindow extends Window{
		Vector<ZSItem> zsitems = new Vector<ZSItem>();
		public ZoomWindow(){
			setClosable(true);
			Vlayout vl = new Vlayout();
			appendChild(vl);
			for (GenomicZoomSettings.ZoomInfo zi: zoom_settings.infos) {
				ZSItem zsi = new ZSItem(zi); zsitems.add(zsi);
				vl.appendChild(zsi);
			}
			Button b = new Button("save");
			b.addEventListener("onClick", e -> save());
			vl.appendChild(b);
		}
		public void save(){
			for (ZSItem zsi: zsitems) 
				zsi.save();
			ZkGenomicViewer.this.update();
			zoomPopup.close();
		}
	}
	public void zoomMenu(){
		ZkossUtils.removeChildren(zoomPopup);
		zoomPopup.open(getMenu(), "at_pointer");
		zoomPopup.appendChild(new ZoomWindow());
		zoomPopup.open(getMenu(), "at_pointer");
	}
	
	boolean menu_inited=false;
	/**
	 * Adds the zoom-settings button once; it is called from setRegion, so the button appears with
	 * the first region.
	 */
	void initMenu(){
		if (menu_inited) return;
		Toolbarbutton tbb = new Toolbarbutton("zoom settings");
		getMenu().appendChild(tbb);
		getMenu().appendChild(zoomPopup);
		tbb.addEventListener("onClick", e -> zoomMenu());
		menu_inited=true;
	}
	public Region1D getRegion(){
		return new Region1D(start, end);
	}
	public void setRegion(String chr, int start, int end, Boolean strand){
		this.chr=chr;
		this.start=start;
		this.end=end;
		// The length is inclusive: start 100 and end 199 give 100.
		log.info("set data length: %d zooming: %s", end-start+1, zoom_settings);
		log.info("setRegion invoked by: %s", ExceptionManager.logCallerStack());
		// Zooming is reset to the new length before any panel receives the region.
		zoom_settings.zooming.reset(end-start+1);
		initMenu();
		
		for (NGSPanel np: ngs_panels.values())
			np.update(chr, start, end, strand);
		for (AnnotPanel ap: annot_panels.values())
			ap.update(chr, start, end);
		// Clears an earlier target gene; setGene sets the new one only after setRegion returns.
		annot_panel.setTargetGene(null);
		annot_panel.update(chr, start, end);
	}
	
	public NGSPanel getNGSPanel(String id){
		return ngs_panels.get(id);
	}
	
	public Gene setGene(String gene, int around){
		if (org==null) throw new RuntimeException("organism not yet set!");
		Gene g = org.getAnnot().getGene(gene);
		if (g==null) throw new RuntimeException("gene "+gene+" unknown in  "+org.getName());
		// Pads both sides by around and clamps the start at 0: a gene at 50..500 with around 100
		// gives 0..600.
		setRegion(g.chr, Math.max(g.start-around,0), g.end+around, g.strand );
		annot_panel.setTargetGene(g);
		return g;
	}
	
	HashMap<String, NGSPanel> ngs_panels=new HashMap<String, NGSPanel>();
	HashMap<String, AnnotPanel> annot_panels=new HashMap<String, AnnotPanel>();

	
	public AnnotPanel getAnnotPanel(String id){
		return annot_panels.get(id);
	}
	
	public NGSPanel createNGSPanel(String panel_name){
		// The varargs call passes no sources, so the panel starts empty.
		return addNGSPanel(panel_name);
	}
	public NGSPanel addNGSPanel(String panel_name, ReadSource... srcs){
		return addNGSPanel(panel_name, new CollectionIterator(srcs));
	}
	
	public AnnotPanel addAnnotPanel(AnnotPanel panel){
		// Names must be unique within each map; a duplicate throws before any pane is added.
		if (annot_panels.containsKey(panel.name)) throw new FRuntimeException("annot panel with name %s already there", panel.name);
		HeaderAndData had = add(panel.name);
		panel.setContainer(had);
		
		panel.setZoom(zoom_settings);
		annot_panels.put(panel.name, panel);
		return panel;
	}
	
	public NGSPanel addNGSPanel(String panel_name, Iterator<ReadSource> srcs){
		if (ngs_panels.containsKey(panel_name)) throw new FRuntimeException("ngs panel with name %s already there", panel_name);
		HeaderAndData had = add(panel_name);
		NGSPanel np = new NGSPanel(panel_name, 200, had);
		
		// The pane is fixed at 230px.
		had.setHeight("230px");
		
		np.setZooming(getZoomSettings());
		// Each source is wrapped in a CachedReadInfoSource.
		np.setSources(ObjectGetter.map(srcs, rs -> new CachedReadInfoSource(rs) ));
		ngs_panels.put(np.name, np);
		return np;
	}
	      
	/**
	 * Returns one component of the absolute path; a negative pos counts from the end, so pos -2 on
	 * /data/runs/s1/out.bam gives "s1".
	 */
	public static class PathPartGetter implements FileNameMapper{
		int pos;
		public PathPartGetter(int p){pos=p;}
		@Override
		public String getName(File f){
			// split takes a regex, so the separator is quoted to match literally.
			String [] sp = f.getAbsolutePath().split(Pattern.quote(File.separator));
			if (pos<0) return sp[sp.length+pos];
			return sp[pos];
		}
	}
	
	public NGSPanel addNGSPanel(String panel_name, FileNameMapper name_getter, File ... files){
		// Each file becomes a BAMSource labelled by the mapper.
		Vector<ReadSource> srces = ObjectGetter.map(files, f-> new BAMSource(f, name_getter.getName(f)));
		return addNGSPanel(panel_name, srces.iterator());
	}
	
	public NGSPanel addNGSPanel(String panel_name, int filepath_pos, File ...files){
		return addNGSPanel(panel_name, new PathPartGetter(filepath_pos), files);
	}
	
	public NGSPanel addNGSPanel(String panel_name, File pathes_file, int filepath_pos){
		return addNGSPanel(panel_name, new PathPartGetter( filepath_pos), FileUtils.readPaths(pathes_file).toArray(new File[0]));
	}
	
	public NGSPanel addNGSPanel(String panel_name, File pathes_file, String separator, int name_field, int file_field, boolean got_header){
		Vector<String[]> sps = FileUtils.readCols(got_header, pathes_file, null,separator, name_field, file_field);
		// Each row is read as name_field and then file_field, so sp[0] is the label and sp[1] the
		// path; the map is keyed by File, so the panel's file order follows the map and not the
		// file.
		HashMap<File, String> f2n = ObjectGetter.buildMap(sps, sp->new File(sp[1]), sp->sp[0]);
		File [] files = f2n.keySet().toArray(new File[0]);
		return addNGSPanel(panel_name, f -> f2n.get(f) , files);
	}
	
	@Override
	public void update(){
		log.info("update started");
		try{
		log.info("start updating annot panels");
		for (AnnotPanel ap: annot_panels.values())
			ap.update(ngs_panels.values());
		log.info("zooming: %s info: %s", zoom_settings, zoom_settings.zooming.getCategoryInfo());
		zoom_settings.zooming.update();
		log.info("start render annot panels");
		for (AnnotPanel ap: annot_panels.values())
			ap.render();
		log.info("start plot ngs panels");
		for (NGSPanel np: ngs_panels.values())
			np.plot();
		super.update();
		}catch(Exception e){ log.info(ExceptionManager.getStackTrace(e));}
	}

	/**
	 * Supplies the display name for a read file; it is usable as a lambda, as the column-file
	 * overload does.
	 */
	public interface FileNameMapper{
		public String getName(File f);
	}

	public Window getRegionWindow(String chr, int start, int end, int around, Boolean strand) {
		return null;
	}

}
