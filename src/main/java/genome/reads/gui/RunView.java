/*
 * Shows one RNA-seq run directory in a ZK window and feeds its read classification into a readtree
 * view. setDir reads the run info, resolves the organism and builds a ReadClassification. It then
 * adds the read statistics and every raw and trimmed method's alignment statistics to it, and
 * passes its DAG to readtree. The widgets are looked up in onCreate; until then inited is false,
 * and reset and the tree update are queued in td, which onCreate runs. The readstat_loaded flag
 * and the raw_loaded and ali_loaded sets are shared by setDir, the load methods and the menu
 * clicks, so each statistic reaches rc once per run directory.
 */
package genome.reads.gui;

import config.ConfigManager;

import genome.Organism;
import genome.reads.RNASeqBasicInfo;
import genome.reads.ReadClassification;
import genome.reads.RunDirInfo;

import java.io.File;
import java.net.MalformedURLException;
import java.util.HashSet;

import lmu.dv.ZkossUtils;
import lmu.dv.tree.BitSetDAG;
import lmu.utils.FRuntimeException;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.ObjectGetter;
import lmu.utils.TaskDelayer;

import org.zkoss.zul.A;
import org.zkoss.zul.Button;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Div;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Vlayout;
import org.zkoss.zul.Window;

public class RunView extends Window{
	Logger log = LogConfig.getLogger();
	/**
	 * False until onCreate has looked up the fellow components; while it is false, widget work is
	 * queued in td instead of being run.
	 */
	boolean inited=false;
	/**
	 * Holds deferred tasks; onCreate runs them in the order they were added.
	 */
	TaskDelayer td = new TaskDelayer();
	RNASeqBasicInfo info;
	ReadClassification rc;
	RunDirInfo rundirInfo = new RunDirInfo();
	/**
	 * Null until setDir has run.
	 */
	RunDirInfo.SummarizedInfo summary = null;
	File rundir=null; 
	Div info_div,qual_div;
	Menupopup untrimmed_m,trimmed_m,genetable_m,intergenic_m,analysis_m;
	BitSetDAG readtree;
	Checkbox paired,strandspec;
	Textbox srcbox;
	Intbox fw_fw_trim,fw_rw_trim,rw_fw_trim,rw_rw_trim;
	Button saveBt;

	public File getRunDir(){
		return rundir;
	}

	/**
	 * Order matters: info and rc must exist before the load calls, and the loaded-method sets are
	 * cleared for the new rc before loading, so menu clicks do not add methods a second time.
	 */
	public void setDir(File f){
		// Only an existing directory is accepted; null, a missing path or a plain file throws
		// before any field changes.
		if (f==null || !f.exists() || !f.isDirectory()) throw new FRuntimeException("invalid run dir: "+f +" expecting existing directory");
		rundir=f;
		File runinfo = new File(rundir, rundirInfo.rnaseqinfo_file);
		if (!runinfo.exists()) throw new FRuntimeException("cannot find %s in %s", rundirInfo.rnaseqinfo_file, rundir.getAbsolutePath());
		info = new RNASeqBasicInfo(runinfo);
		Organism org = ConfigManager.getGenomicOrganism(info.taxid);
		// The taxid from the run info must map to a configured organism, otherwise setDir stops
		// here with info already replaced but rc unchanged.
		if (org==null) throw new FRuntimeException("unknown organism with taxid: %d", info.taxid);
		log.info("will load info %s n: %s", info, info.number_reads);
		rc = new ReadClassification(org, f.getName());
		readstat_loaded = false;
		raw_loaded.clear(); ali_loaded.clear();
		
		// Passing false leaves readtree, which is only assigned in onCreate, untouched here; the
		// tree is updated at the end of setDir.
		loadReadStatistics(false);
		
		for (String rm: rundirInfo.raw_methods) loadUntrimmed(rm, false);
		for (String m: rundirInfo.methods) loadTrimmed(m, false);
		
		// Built only after every method has been added to rc.
		summary = new RunDirInfo.SummarizedInfo(rc);
		reset();
		// Before onCreate the tree update is queued behind the deferred reset(), which sets N.
		if (!inited) { td.add(()->loadAll()); return; }
		readtree.setN(info.number_reads);
		readtree.setDAG(rc.getDAG());
	}
	
	/**
	 * Requires readtree, so it is only called directly once onCreate has run; before that it waits
	 * in td.
	 */
	public void loadAll(){
		readtree.setDAG(rc.getDAG());
	}
	
	boolean readstat_loaded=false;
	/**
	 * Names of raw and trimmed methods already added to the current rc.
	 */
	HashSet<String> raw_loaded = new HashSet<String>(); HashSet<String> ali_loaded=new HashSet<String> ();
	/**
	 * Idempotent: the flag stops the fw/rw statistics from being added to rc twice; setDir clears
	 * it.
	 */
	public void loadReadStatistics(boolean update_tree){
		if (readstat_loaded) return;
		rc.setReadStatistics(new File(rundir, rundirInfo.fw_info), new File(rundir, rundirInfo.rw_info));
		readstat_loaded=true;
		if (!update_tree) return;
		readtree.setDAG(rc.getDAG());
	}
	
	public RNASeqBasicInfo getBasicInfo(){
		return info;
 	}
	
	public RunDirInfo.SummarizedInfo getSummary(){
		return summary;
	}
	
	/**
	 * Each raw method is added to rc at most once until setDir clears raw_loaded; the file is
	 * method + raw_suffix + aligner_xml_suffix inside rundir.
	 */
	public void loadUntrimmed(String method, boolean update_tree){
		if (raw_loaded.contains(method)) return;
		// For method m the file is rundir/(m + raw_suffix + aligner_xml_suffix).
		File aligner = new File(rundir, method+rundirInfo.raw_suffix+rundirInfo.aligner_xml_suffix);
		// The true flag marks raw statistics; with no gene file, both gene arguments are null.
		rc.addAlignmentStatistics(method, true, aligner, rundirInfo.getIndex(aligner), null, null);
		raw_loaded.add(method);
		if (!update_tree) return;
		readtree.setDAG(rc.getDAG());
	}
	
	/**
	 * Trimmed counterpart of loadUntrimmed: it reads both an aligner file and a gene file, each
	 * with its index, passes false, and is guarded by ali_loaded.
	 */
	public void loadTrimmed( String method, boolean update_tree){
		if (ali_loaded.contains(method)) return;
		
		File aligner = new File(rundir, method+rundirInfo.aligner_xml_suffix);
		File genes = new File(rundir, method+rundirInfo.gene_xml_suffix);
		rc.addAlignmentStatistics(method, false, aligner,  rundirInfo.getIndex(aligner), genes, rundirInfo.getIndex(genes));
		ali_loaded.add(method);
		if (!update_tree) return;
		readtree.setDAG(rc.getDAG());
	}

	public void loadIntergenicGeneTable( String method){
		File genes = new File(rundir, method+rundirInfo.intergenictable_suffix);
	}
	
	public void loadGeneTable(  String method){
		File genes = new File(rundir, method+rundirInfo.genetable_suffix);
	}	
	
	/**
	 * Appends a label and then an Intbox holding value to parent; the box is returned so the
	 * caller can read what is edited later.
	 */
	Intbox getIntBox(Hbox parent, String label, int value){
		parent.appendChild(new Label(label));
		Intbox ib = new Intbox();
		ib.setValue(value);
		parent.appendChild(ib);
		return ib;
	}
	
	/**
	 * Rebuilds every run-specific widget from info; before onCreate it queues itself and returns.
	 */
	void reset(){
		if (!inited){
			td.add(()->reset());
			return;
		}
		// Clearing first keeps repeated setDir calls from stacking old widgets.
		ZkossUtils.removeChildren(info_div);
		ZkossUtils.removeChildren(qual_div);
		try{
			A a= new A("fastqc (fw)");
			// The links are file URLs into the run's fastqc output, and the target names differ
			// per run and per direction, so each report opens in its own browser window.
			a.setHref(new File(rundir, "fastqc/fw_fastqc/fastqc_report.html").toURI().toURL()+"");
			a.setTarget(rundir.getName()+"_fw");
			qual_div.appendChild(a);
			// The reverse-read report exists only for paired runs.
			if (info.paired) {
				a= new A("fastqc (rw)");
				a.setHref(new File(rundir, "fastqc/rw_fastqc/fastqc_report.html").toURI().toURL()+"");
				a.setTarget(rundir.getName()+"_rw");
				qual_div.appendChild(a);				
			}
		}catch(MalformedURLException me){
			throw new FRuntimeException("internal error (url format): %s while setting fastqc links", me, me.getMessage());
		}
		log.info("reset infos ");
		Vlayout vl = new Vlayout();
		info_div.appendChild(vl);
		Hbox h = new Hbox();
		vl.appendChild(h);
		
		String lengthinfo =  "fw length: "+info.fw_length ;
		if (info.paired) lengthinfo += " rw length: "+ info.rw_length;
		
		// For example, 12,345,678 reads are shown with %2.2f as "12.35 Mio reads".
		h.appendChild(new Label(String.format("%s org: %s %2.2f Mio reads (%s)", rundir.getName(), info.orgname, info.number_reads/1e6, lengthinfo)));
		vl.appendChild(h = new Hbox());
		h.appendChild(new Label("src: "));
		h.appendChild(srcbox= new Textbox());
		srcbox.setValue(info.src);
		vl.appendChild(h=new Hbox());
		h.appendChild(paired= new Checkbox("paired-end"));
		paired.setChecked(info.paired);
		h.appendChild(strandspec = new Checkbox("strand specific"));
		strandspec.setChecked(info.strand_specific);
		
		vl.appendChild(h=new Hbox());
		h.appendChild(new Label("fw trims:"));
		
		// Each trim pair is split into two boxes: getFirst goes to the "fw" box and getSecond to
		// the "rw" box.
		fw_fw_trim = getIntBox(h, "fw", info.fw_trim.getFirst());
		fw_rw_trim = getIntBox(h, "rw", info.fw_trim.getSecond());
		
		vl.appendChild(h=new Hbox());
		h.appendChild(new Label("rw trims:"));
		rw_fw_trim = getIntBox(h, "fw", info.rw_trim.getFirst());
		rw_rw_trim = getIntBox(h, "rw", info.rw_trim.getSecond());
		vl.appendChild(saveBt=new Button("save changes"));
		
		for (Menupopup mp: ObjectGetter.toArray(untrimmed_m, trimmed_m, genetable_m, intergenic_m, analysis_m)) 
			ZkossUtils.removeChildren(mp);
		
		for (String rm : rundirInfo.raw_methods){
			Menuitem mi = new Menuitem(rm);
			untrimmed_m.appendChild(mi);
			// Clicks pass update_tree true so the tree refreshes; a repeated click does nothing
			// because raw_loaded already holds the method.
			mi.addEventListener("onClick", e->loadUntrimmed(rm, true));
		}
		
		for (String m: rundirInfo.methods){
			Menuitem mi= new Menuitem(m);
			trimmed_m.appendChild(mi);
			mi.addEventListener("onClick", e->loadTrimmed(m, true));
			// The gene-table and intergenic menus list a method only when its table file exists in
			// rundir.
			File f= new File(rundir, m+rundirInfo.genetable_suffix);
			if (f.exists()) {
				Menuitem gmi = new Menuitem(m);
				genetable_m.appendChild(gmi);
				gmi.addEventListener("onClick", e->loadGeneTable(m));
			}
			f= new File(rundir, m+ rundirInfo.intergenictable_suffix);
			if (f.exists()){
				Menuitem gmi = new Menuitem(m);
				intergenic_m.appendChild(gmi);
				gmi.addEventListener("onClick", e->loadIntergenicGeneTable(m));
			}
		}
		readtree.setN(info.number_reads);
	
	}
	
	/**
	 * ZK calls this when the window is created; the components are found by their ids in the page.
	 */
	public void onCreate(){
		info_div = (Div) getFellow("info_div");
		qual_div = (Div) getFellow("qual_div");
		inited=true;
		untrimmed_m =(Menupopup)  getFellow("untrimmed_m"); 
		trimmed_m =(Menupopup)  getFellow("trimmed_m"); 
		genetable_m =(Menupopup)  getFellow("genetable_m"); 
		intergenic_m =(Menupopup)  getFellow("intergenic_m"); 
		analysis_m =(Menupopup)  getFellow("analysis_m"); 
		readtree=(BitSetDAG)  getFellow("readtree"); 
		// Runs last, so queued reset and loadAll calls find every looked-up component assigned.
		td.run();
	}

}
