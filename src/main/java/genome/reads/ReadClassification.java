/*
 * Builds, for one run directory, a DAG of read categories whose entries carry bit-set containers
 * of reads. init creates a quality branch and an aligner branch split into initial and full.
 * initAuto then reads the run info file, the forward and reverse read statistics and, per aligner
 * method, the XML category files, and hangs each under its branch. The read count n comes from the
 * run info only while unset, is replaced by the forward statistics, and is handed to the gene
 * overview. Per-aligner results also stay in two maps for getAliStat.
 */
package genome.reads;

import config.ConfigManager;

import genome.Organism;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import lmu.utils.AutoResizeBitSet;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;
import lmu.utils.dag.DAG;
import lmu.utils.dag.DAGEntry;
import lmu.utils.index.BitSetIndex;

public class ReadClassification {

	String id;
	Organism org;
	Logger log = LogConfig.getLogger();
	RNASeqBasicInfo basic_info =null;
	/**
	 * Read count; null until the run info or the forward statistics supply it.
	 */
	Integer n=null;
	
	
	BasicReadStatistics fw_statistics;
	BasicReadStatistics rw_statistics;

	DAG tree = new DAG("read categories", "auto");
	
	DAGEntry quality;
	DAGEntry aligner;
	DAGEntry aligner_raw;
	
	/**
	 * One aligner method's categories keyed by name, plus the gene overview when one was built.
	 */
	static class AlignerStatistics{
		String name;
		HashMap<String, MappedReadCategories> categories;
		BAM2GeneOverview gene_overview;
	}

	/**
	 * Keyed by method name; a later call with the same name and kind replaces the map entry but
	 * adds a second tree node.
	 */
	HashMap<String, AlignerStatistics> aligner_infos = new HashMap<>();
	HashMap<String, AlignerStatistics> raw_aligner_infos = new HashMap<>();
	
	/**
	 * Picks the raw or full map and returns null when the method or its categories are absent; it
	 * prints the available category names to standard output before the lookup.
	 */
	public MappedReadCategories getAliStat(String name, boolean raw, String catname) {
		HashMap<String, AlignerStatistics> m = raw? raw_aligner_infos : aligner_infos;
		
		AlignerStatistics src = m.get(name);
		if(src==null || src.categories==null) return null;
		System.out.printf("get cat: %s from %s raw: %s got: %s\n", catname, name, raw, src.categories.keySet());
		return src.categories.get(catname);
		
	}
		
	public ReadClassification(Organism org, String id) {
		init(org, id);
	}
	
	/**
	 * Returns -1 when that strand's statistics file was not loaded; otherwise delegates to the
	 * strand's statistics.
	 */
	public double getPercentNUnder(boolean fw, int n) {
		BasicReadStatistics src = fw? fw_statistics : rw_statistics;
		
		if(src==null) return -1;
		
		return src.getPercentNUnder(n);
	}
	public double getPercentLQUnder(boolean fw, int n) {
		BasicReadStatistics src = fw? fw_statistics : rw_statistics;
		
		if(src==null) return -1;
		
		return src.getPercentLQUnder(n);
	}
	
	/**
	 * Must run before anything adds to the tree, since quality, aligner_raw and aligner are the
	 * parents used later.
	 */
	void init(Organism org, String id) {
		this.org = org;
		setId(id);
		
		quality = tree.addDAGEntry(true, "quality", null);
		
		DAGEntry aligner_b = tree.addDAGEntry(true, "aligner", null);
		

		aligner_raw = tree.addDAGEntry(false, "initial", null);
		aligner_b.addChild(aligner_raw);

		aligner = tree.addDAGEntry(false, "full", null);
		aligner_b.addChild(aligner);

	}
	
	
	/**
	 * The file name becomes the id, and initAuto gets that same non-null id, so it never falls
	 * back to the directory name here.
	 */
	public ReadClassification(Organism org, File f, RunDirInfo rundir_info) {
		this(org, f.getName());
		initAuto(f, id, rundir_info);
	}
	
	public ReadClassification(File f, RunDirInfo rundir_info) {
		this(null, f,rundir_info);
	}

	public ReadClassification(Organism org, File f) {
		this(org, f,new RunDirInfo());
	}	
	public ReadClassification(File f) {
		this(null, f);
	}
	
	/**
	 * The root is renamed organism:id only when both are known; otherwise it keeps its current
	 * name.
	 */
	void setId(String id) {
		this.id=id;
		if(!(id==null || org==null)) tree.getRoot().setName(org.getName()+":"+id);
	}
	
	public void initAuto(File indir, String id, RunDirInfo rundir_info) {
		
		if(rundir_info.rnaseqinfo_file!=null) {
			File f = new File(indir, rundir_info.rnaseqinfo_file);
			if(f.exists() && f.length()>0) {
				basic_info = new RNASeqBasicInfo(f);
				// An organism given to the constructor takes precedence over the taxid in the run
				// info.
				if(org==null) org = ConfigManager.getGenomicOrganism(basic_info.taxid);
				// Set only if still unset; setReadStatistics below may overwrite it.
				if(n==null) n=basic_info.number_reads;
			}
		}

		setId(id != null ? id : indir.getName());
		setReadStatistics(new File(indir, rundir_info.fw_info), new File(indir, rundir_info.rw_info));
				
		for(String method : rundir_info.raw_methods) {
			
			
			// This local n shadows the read-count field inside the loop.
			String n = method + rundir_info.raw_suffix;
			File aligner_info = new File(indir, n + rundir_info.aligner_xml_suffix);

			// Raw methods get no gene file, so no gene overview is built for them.
			addAlignmentStatistics(method, true, aligner_info, rundir_info.getIndex(aligner_info), null, null);
			
		}
		for(String method : rundir_info.methods) {
			File aligner_info = new File(indir, method + rundir_info.aligner_xml_suffix);
			File gene_info = new File(indir, method + rundir_info.gene_xml_suffix);
			addAlignmentStatistics(method, false, aligner_info, rundir_info.getIndex(aligner_info), gene_info, rundir_info.getIndex(gene_info));
		}
		
	}
	/**
	 * Adds one strand's subtree under quality: for each index i, a '#N <=i' entry and a '#low qual
	 * <=i' entry, each carrying the i-th container as its user object.
	 */
	void addToTree(BasicReadStatistics stat, String name) {
		
		DAGEntry statroot = tree.addDAGEntry(false, name, null);
		quality.addChild(statroot);
		
		DAGEntry nroot = tree.addDAGEntry(false, "N-s", null);
		statroot.addChild(nroot);
		
		Vector<AutoResizeBitSet.IndexedBitSetContainer> v = stat.getNInfo();
		for(int i=0;i<v.size();i++) {
			DAGEntry de = tree.addDAGEntry(false, "#N <="+i, null);
			de.userObject = v.get(i);
			nroot.addChild(de);
		};
		DAGEntry lqroot = tree.addDAGEntry(false, "low quality positions", null);
		statroot.addChild(lqroot);
		v = stat.getLQInfo();
		for(int i=0;i<v.size();i++) {
			DAGEntry de = tree.addDAGEntry(false, "#low qual <="+i, null);
			de.userObject = v.get(i);
			lqroot.addChild(de);
		};
		
		
	}
	
	public void setReadStatistics(File fw, File rw) {
		
		if(fw!=null && fw.exists() && fw.length()>0) {

			fw_statistics = new BasicReadStatistics(fw, null);

			n=fw_statistics.getN();
				
			// For example, 2500000 reads give 'id 2.50 Mio'; this replaces any organism prefix
			// that setId gave the root.
			tree.getRoot().setName(id+" "+String.format("%2.2f Mio", n/1e6));
				
			addToTree(fw_statistics, "forward");
		}
		
		if(rw!=null && rw.exists() && rw.length()>0) {

			rw_statistics = new BasicReadStatistics(rw, null);

			addToTree(rw_statistics, "reverse");
				
		}
	}
	
	
	/**
	 * Does nothing for an empty vector; otherwise entries are labelled prefix plus index, so 'mm
	 * <=' yields 'mm <= 0', 'mm <= 1' and so on.
	 */
	public void addIntInfos(DAGEntry parent, String name, Vector<AutoResizeBitSet.IndexedBitSetContainer> v, String prefix) {
		if(v.size()==0) return;
			
		DAGEntry mm_root = tree.addDAGEntry(false, name, null);
		parent.addChild(mm_root);
		
		Double norm = n==null?null :   100.0/n;
		for(int i=0;i<v.size();i++) {
			AutoResizeBitSet.IndexedBitSetContainer bs = v.get(i);
			
			String m = String.format(prefix+" %d",i );
			DAGEntry de = tree.addDAGEntry(false, m, null);
			de.setObject(v.get(i));
			mm_root.addChild(de);
		}
	}

	<A> void addSubcats(Map<A, AutoResizeBitSet.IndexedBitSetContainer> m, DAGEntry parent, String name) {
		if(m.size()==0) return;
			
		DAGEntry bte = tree.addDAGEntry(false, name, null);
		parent.addChild(bte);
		for(Map.Entry<A,AutoResizeBitSet.IndexedBitSetContainer> e : m.entrySet()) {
			// Categories with no reads are left out of the tree.
			if(e.getValue().getCardinality()==0) continue;
			DAGEntry de = tree.addDAGEntry(false, e.getKey()+"", null);
			de.userObject = e.getValue();
			bte.addChild(de);
		}
	}
	void addCategories(DAGEntry aroot, AlignerStatistics as, boolean raw) {
		
		if(as.categories==null) return;
		
		for(Map.Entry<String, MappedReadCategories> me : as.categories.entrySet()) {
					
			DAGEntry catE = tree.addDAGEntry(false, me.getKey(), null);
			aroot.addChild(catE);

			MappedReadCategories mrc = me.getValue();
			
			addIntInfos(catE, "forward reads with mismatches", mrc.getMismatches(true), "mm <=");
			addIntInfos(catE, "reverse  reads with mismatches", mrc.getMismatches(false), "mm <=");

			addSubcats(mrc.getBiotypes(),catE,"by biotype");
			addSubcats(mrc.getChrs(),catE,"by chr");
			
			// Clip counts appear only for raw (initial) alignments.
			if(raw) {
				addIntInfos(catE, "fw clips", mrc.getClips(true), "clip <=");
				addIntInfos(catE, "rw clips", mrc.getClips(false), "clip <=");
			}
						
			addSubcats(mrc.getClasses(),catE,"by types");
			
		}
	}
	void addGeneInfos(DAGEntry aroot, AlignerStatistics as) {
		if(as.gene_overview==null) return;
	}
	
	
	public void addAlignmentStatistics(String name, boolean raw, File basic_infos, File basic_infos_index, File gene_infos, File gene_infos_index) {
		
		// A missing or empty category file leaves no map entry and no tree node.
		if(basic_infos == null || !basic_infos.exists() || basic_infos.length()==0) return;
		
		AlignerStatistics as = new AlignerStatistics();
		as.name=name;
		log.info("add %s raw: %s basic infos: %s gene infos: %s", name, raw, basic_infos, gene_infos);
		
		if(basic_infos!=null && basic_infos.exists() && basic_infos.length()>0) {
			as.categories = MappedReadCategories.readXML(basic_infos,basic_infos_index);
		}
		
		if(org!=null && gene_infos!=null && gene_infos.exists() && gene_infos.length()>0) {
			// Skipped when org is unknown. It comes from the constructor or the run info taxid.
			as.gene_overview = new BAM2GeneOverview(org.getAnnot(), n, gene_infos, BitSetIndex.get(gene_infos_index));
		}
		
		if(raw) raw_aligner_infos.put(name, as);
		else aligner_infos.put(name, as);
		
		DAGEntry aroot = tree.addDAGEntry(false, name, null);
		
		
		DAGEntry parent = raw? aligner_raw : aligner;
		
		parent.addChild(aroot);

	
		addCategories(aroot, as, raw);
		
	}

	
	/**
	 * Unboxes n, so it throws if no read count was ever set.
	 */
	public int getN() {return n;}
	
	public DAG getDAG(){return tree;}

	public static void main(String[] args) {
		SimpleOptionParser cmd = new SimpleOptionParser("i");
		cmd.setDir("i");
		if(!OptionParser.parseParams(args, true, false, true, cmd)) return;
		// Uses default RunDirInfo file naming and no organism unless the run info gives a taxid.
		ReadClassification rc = new ReadClassification(cmd.getFile("i"));
	
		System.out.println(new RunDirInfo.SummarizedInfo(rc).toString());

		
	}
}
