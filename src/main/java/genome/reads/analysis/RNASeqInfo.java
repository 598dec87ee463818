/*
 * Loads differential-expression results from one or more mapper output directories into maps keyed
 * by condition pair and mapper, and turns them into filter items, overview tables and plots. These
 * inputs are a GENE.tsv expression table, fold-change tables under FOLDCHANGE, plus .fcinfos and
 * .fuzzytsv files. readConfig is the main entry point: it builds one instance per configured MODE,
 * then in a fixed order attaches locations, fuzzy tables, matched conditions, time courses,
 * external tables, microarray results, noncoding overlaps and miRNA hits. Finally it makes every
 * instance share one modeMap. Several steps depend on earlier ones: microarray and noncoding data
 * need readLocation first, and evalTimeCourseFuzzyTable needs both readTimeCourses and
 * readFuzzyRegions.
 */
package genome.reads.analysis;

import analyses.Schober.PerseusReader;

import config.ConfigManager;

import genome.GTFAnnotation;
import genome.NoncodingAnnotations;
import genome.NoncodingAnnotations.IsoformOverlap;
import genome.reads.readcount.FileBasedIsoformRegionGetter;
import genome.reads.readcount.GTFIsoformRegionGetter;
import genome.reads.readcount.IsoformRegionGetter;
import genome.reads.readcount.MultiIsoformRegion;
import genome.reads.readcount.foldchange.FCRegionProbCalculator;
import genome.reads.readcount.foldchange.FCRegionProbCalculator.DiffChangeInfo;
import genome.reads.readcount.foldchange.FCRegionProbCalculator.FuzzyElement;
import genome.reads.readcount.foldchange.ProbFCCalculator;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.function.Function;

import lmu.utils.BufferPrintWriter;
import lmu.utils.ColorManager;
import lmu.utils.DataTable;
import lmu.utils.DataTable.HeaderGetterManager;
import lmu.utils.EnumGetter;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.FileUtils.HeaderedReader;
import lmu.utils.ImageUtils;
import lmu.utils.IteratorUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.NumUtils.AGGREGATE;
import lmu.utils.ObjectGetter;
import lmu.utils.ObjectGetter.MapGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.Tuple;
import lmu.utils.UPair;
import lmu.utils.XMLUtils;
import lmu.utils.fdr.BenjaminiHochberg;
import lmu.utils.filter.DVarFilter;
import lmu.utils.filter.DataTableFilterItem;
import lmu.utils.filter.FilterItem;
import lmu.utils.filter.VarFilter;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.plotting.PlotCreator.BoxPlotBuilder;
import lmu.utils.swing.PagedDataTable;
import lmu.utils.tuple.Tuple3;
import lmu.utils.tuple.Tuple4;

import org.jdom.Element;

/**
 * Each instance holds the data of one MODE (gene, intergenic or intronic regions); condition pairs
 * are UPair keys built from condition names, and mappers are identified by the prefix of their
 * result directory name.
 */
@SuppressWarnings("unused")
public class RNASeqInfo{
	/**
	 * Set by readConfig from the org element; when microarray data arrive and the gene instance
	 * has no locations yet, it selects the genome annotation to read them from.
	 */
	String organism;
	Logger log = LogConfig.getLogger();
	/**
	 * Per-mapper expression table; its headers ending in READSUFFIX name the samples.
	 */
	static final String GENEDATA = "GENE.tsv";
	static final String FCDIR = "FOLDCHANGE";
	/**
	 * Stripped from GENE.tsv headers to get sample names, e.g. "ctrl_1.reads" gives "ctrl_1".
	 */
	static final String READSUFFIX = ".reads";
	/**
	 * Fold-change columns are named "<cond1>_vs_<cond2>.adjpval"; init strips this suffix and
	 * splits on DIFFSPLIT to recover both conditions.
	 */
	static final String ADJPVALSUFFIX =".adjpval";
	static final String DIFFSPLIT = "_vs_";

	/**
	 * Union of gene ids over every fold-change table of every mapper; used as the row set of the
	 * overview tables and the gene loop of the fuzzy evaluation.
	 */
	HashSet<String> allgenes;
	/**
	 * Each constant registers its short name with EnumGetter so MODE.get("gene") resolves it;
	 * pathname is the name of the path element readConfig looks up for that mode's directories.
	 */
	public static enum MODE { GENE("gene","genedirs"), INTERGENIC("intergenic","intergenicdirs"), INTRONIC("intronic","intronicdirs");
		String n, pathname;
		MODE(String n,String pathname){this.n=n;this.pathname=pathname; EnumGetter.add(this.n, this);}
		public static MODE get(String n){ return EnumGetter.get(n,true);}
	};
	/**
	 * Filled at the end of init from the expression infos of every mapper; getSymbol falls back to
	 * the id when no symbol is known.
	 */
	HashMap<String,String> id2symbol = new HashMap<>();

	/**
	 * Mapper name to gene id to expression info read from that mapper's GENE.tsv.
	 */
	HashMap<String,HashMap<String,GeneFPKMInfo>> mapper2fpkminfo = new HashMap<>();
	/**
	 * Condition name to its sample names, sorted; rebuilt by init from a set so a sample seen in
	 * several files appears once.
	 */
	HashMap<String,Vector<String>> cond2samples = new HashMap<>();
	HashMap<UPair<String>,HashMap<String,RFCInfo>> condpair2mapper2fc = new HashMap<>();
	/**
	 * Built lazily by calcMetaInfo; null means not yet computed.
	 */
	HashMap<UPair<String>,HashMap<String,MetaGeneInfo>> condpair2metainfo = null;

	/**
	 * Condition pair to mapper to gene to simple fold-change info read from the .fcinfos files;
	 * pairs whose file is missing are absent.
	 */
	HashMap<UPair<String>,HashMap<String,HashMap<String,BaseRInfoWithQ>>> condpair2mapper2basefc = new HashMap<>();

	/**
	 * Pairs read by readMatchedInfo; only for these does the consistent-difference filter receive
	 * the sample2id mapping.
	 */
	HashSet<UPair<String>> matched_condpairs = new HashSet<>();
	HashMap<String,String> sample2id = null;
	Vector<File> dirs;
	MODE mode;
	/**
	 * readConfig sets this to the map shared by all instances; read() fills it only on the gene
	 * instance through addMode.
	 */
	HashMap<MODE,RNASeqInfo> modeMap = new HashMap<>();
	IsoformRegionGetter  locationInfo;
	/**
	 * Null until readLocation runs; addMicroArrayResult, addNonCodeAnnots and normalize throw
	 * while it is null.
	 */
	HashMap<String,MultiIsoformRegion> id2location = null;

	/**
	 * Microarray experiment name to region id to the probes overlapping that region.
	 */
	HashMap<String,HashMap<String,Vector<MicroarrayProbeDiffResult>>> microArrayProbeData = null;
	HashMap<String,UPair<String>> microArray2CondNames = new HashMap<>();
	/**
	 * Table name to (id column header, table); each is merged into getDiffOverview by matching its
	 * id column to the "id" column.
	 */
	HashMap<String,Pair<String,DataTable>> externalTables = new HashMap<>(); 

	Vector<FilterItem<String>> externalFilters = new Vector<>();
	
	/**
	 * Target id to "<miRNA> on <type>" to p-value; null until addMiRNAHits runs.
	 */
	HashMap<String,HashMap<String,Double>> miRNA_hits;
	/**
	 * Only the perseus type is handled by readConfig; the name is registered so
	 * ExternalTableType.get("perseus") resolves it.
	 */
	enum ExternalTableType { PERSEUS("perseus");  String n; ExternalTableType(String n){ this.n=n;EnumGetter.add(n, this);}	public static ExternalTableType get(String n) { return EnumGetter.get(n,true); }};

	public String getOrganism(){ return organism; }
	
	/**
	 * Returns null when no microarray data are loaded; otherwise maps each experiment to the
	 * probes of this id, leaving out experiments with none, so the map may be empty.
	 */
	public HashMap<String,Vector<MicroarrayProbeDiffResult>> getMicroArrayProbes(String id){
		if (microArrayProbeData==null) return null;
		HashMap<String,Vector<MicroarrayProbeDiffResult>> rv = new HashMap<>();
		for(String k:microArrayProbeData.keySet()){
			Vector<MicroarrayProbeDiffResult> v = microArrayProbeData.get(k).get(id);
			if (v==null) continue;
			rv.put(k,v);
		}
		return rv;
	}

	public MultiIsoformRegion getLocation(String id) { return id2location.get(id);}
	/**
	 * Keeps the getter for later overlap queries and indexes its regions by region id for
	 * getLocation.
	 */
	public void readLocation(IsoformRegionGetter irg){
		locationInfo = irg;
		id2location = ObjectGetter.buildReverseMap(irg.getRegions(), _r->_r.id);
	}
	public void readLocation(File f){  readLocation(new FileBasedIsoformRegionGetter(f,null,null)); }
	
	/**
	 * Reuses an existing map so several hit files accumulate; each key joins miRNA and type, e.g.
	 * miRNA "mir-1" from type "seed" becomes "mir-1 on seed". The local copy is needed because the
	 * lambda only accepts an effectively final variable.
	 */
	public void addMiRNAHits(File f,String type){
		HashMap<String,HashMap<String,Double>> miRNA_hits = this.miRNA_hits!=null ? this.miRNA_hits : new HashMap<>();
		this.miRNA_hits = miRNA_hits;
		ObjectGetter.apply(FileUtils.getHrIterator(f,  FileUtils.getHeaderedReader("\t").add("target","miRNA","pval")), 
						hr->MapBuilder.updateM(miRNA_hits, hr.getString("target"),hr.getString("miRNA")+" on "+ type,hr.getDbl("pval")));
	}

	public MODE getMode() { return mode;}
	public boolean gotMirnaHits(){ return miRNA_hits!=null; }
	public HashMap<String,Double> getMirnaHits(String id){ return miRNA_hits==null ? null : miRNA_hits.get(id); }
	/**
	 * Each probe is placed on every located region overlapping its position; probes with no
	 * overlap are counted as unmapped and dropped, and probes hitting several regions are counted
	 * as ambiguous but still added to all of them. Calling again with the same experiment name
	 * replaces its probe map.
	 */
	public void addMicroArrayResult(String expname,String cond1,String cond2,Vector<MicroarrayProbeDiffResult> data){
		if (id2location==null) throw new FRuntimeException("you have to load locations to the entries (readLocation) before you can load microarray results on the data");
		microArray2CondNames.put(expname,UPair.createU(cond1, cond2));
		microArrayProbeData = microArrayProbeData!=null?microArrayProbeData:new HashMap<>();
		HashMap<String,Vector<MicroarrayProbeDiffResult>> id2res = new HashMap<>();
		microArrayProbeData.put(expname,id2res); 
		int n_unmapped=0;
		int num_ambig=0;
		Vector<MicroarrayProbeDiffResult> mapped = new Vector<>();
		for(MicroarrayProbeDiffResult r:data){
			Vector<Tuple3<String,Boolean,Region1D<String>>> v =  locationInfo.getRegionInfos(r.location.getChr(), r.location.getX1(), r.location.getX2());
			if (v==null || v.size()==0){ n_unmapped++; continue;}
			mapped.add(r);
			if (v.size()>1) num_ambig++;
			ObjectGetter.apply(v, _t->MapBuilder.updateV(id2res, _t.get2().getObject(), r));
		}
		log.info("added %s, %d data, %d unmapped, %d ambigously mapped\n",expname,data.size(),n_unmapped,num_ambig);
		log.info("pval distrib of mapped: %s",NumUtils.getNumInfo(mapped, _v->_v.pval));
	}

	HashMap<String,Vector<IsoformOverlap>> annot_overlaps = null;
	/**
	 * Returns an empty vector when no annotations were loaded, but null for an id missing from the
	 * computed map.
	 */
	public Vector<IsoformOverlap> getOverlaps(String id){
		if  (annot_overlaps==null) return new Vector<>();
		return annot_overlaps.get(id);
	}
	/**
	 * Computes the annotation overlaps of every located region; nempty counts regions with no
	 * overlap, so the log reports regions with at least one overlap out of all located regions.
	 */
	public void addNonCodeAnnots(NoncodingAnnotations annot){
		if (id2location==null) throw new FRuntimeException("you have to load locations to the entries (readLocation) before you can load noncode annotations results on the data");
		log.info("start calculating overlaps...");
		annot_overlaps = new HashMap<>();
		int nproc=0, nempty=0;
		for(MultiIsoformRegion mir:id2location.values()){
			annot_overlaps.put(mir.id, annot.getOverlaps(mir)); 
			nempty+=(annot_overlaps.get(mir.id).size()==0 ? 1 : 0);
			nproc++; if (nproc % 100!=0) continue;
		}
		log.info("calculating overlaps finished. got %d/%d with overlaps",id2location.size()-nempty,id2location.size());
	}

	public void readLocation(GTFAnnotation gtf){ readLocation(new GTFIsoformRegionGetter(gtf)); }
	
	/**
	 * Returns null when the config has no path element with that name, which readConfig uses to
	 * make each input optional.
	 */
	static File getOptPath(HashMap<String,Element> paths,String name){
		Element me = paths.get(name);
		return me == null ? null : XMLUtils.readPath(me);
	}
	
	/**
	 * The order below matters: instances must exist before anything is attached to them, gene
	 * locations must be read before microarray data, and the shared modeMap is set last. While
	 * these steps run each instance's modeMap is still empty, so the propagation done inside
	 * readFuzzyRegions, readTimeCourses and evalTimeCourseFuzzyTable reaches no other instance
	 * here.
	 */
	public static HashMap<MODE,RNASeqInfo> readConfig(File xml){
		Logger log = LogConfig.getLogger();
		HashMap<MODE,RNASeqInfo> rv  = new HashMap<>();
		Element cfg = XMLUtils.getResolvedRootElement(xml);
		HashMap<String,Element> paths = ObjectGetter.buildReverseMap(XMLUtils.getChildren(cfg,"path"),_e->XMLUtils.getAttrib(_e,"name", null, true));
		log.info("%s got paths: %s",xml.getName(),paths.keySet());
		
		// Base directory used to resolve the relative directory lists given for each mode.
		File basepath = getOptPath(paths, "basedir");
		Element oe = cfg.getChild("org");
		String org1 = oe == null ? null : XMLUtils.getAttrib(oe,"value", null, true);

		// One instance per mode whose path element (e.g. "genedirs") is present; modes without one
		// are absent from the result.
		for(MODE m:MODE.values()){
			File me = getOptPath(paths, m.pathname);
			if (me==null) continue;
			log.info("add %s for %s",me.getAbsolutePath(),m);
			rv.put(m, new RNASeqInfo(basepath,me,m));
		}
		
		{
			File genelocations = getOptPath(paths, "gene.regions");
			// Gene locations are only read when a gene instance was created.
			if (genelocations!=null && rv.get(MODE.GENE)!=null){
				log.info("will read gene locations from %s",genelocations);
				rv.get(MODE.GENE).readLocation(genelocations);
				log.info("reading gene locations finished");
			}
		}

		if (org1!=null) ObjectGetter.apply(rv.values(),_r->_r.organism = org1);

		{
			File fuzzytable = getOptPath(paths, "fuzzytable");
			// Fuzzy tables go to every instance before the time-course evaluation, which reads
			// them.
			if (fuzzytable!=null) ObjectGetter.apply(rv.values(), _r->_r.readFuzzyRegions(fuzzytable));
			File matchedconds = getOptPath(paths, "matchedconds");
			File sample2id = getOptPath(paths, "sample2id");
			// Both files are needed; either alone is ignored.
			if (matchedconds!=null && sample2id!=null) ObjectGetter.apply(rv.values(), _r->_r.readMatchedInfo(matchedconds, sample2id));
			File tc = getOptPath(paths, "timecourses");
			if (tc!=null) ObjectGetter.apply(rv.values(), _r->_r.readTimeCourses(tc));
			// The evaluation only runs when both the time courses and the fuzzy table were
			// configured.
			if (tc!=null && fuzzytable!=null) ObjectGetter.apply(rv.values(), _r->_r.evalTimeCourseFuzzyTable());
		}
	
		{
			File igvectors = getOptPath(paths, "igvectors");
			// Intergenic and intronic region files are read only for modes that were loaded.
			if (igvectors!=null && null!=rv.get(MODE.INTERGENIC)) rv.get(MODE.INTERGENIC).readLocation(igvectors);
			File intronvectors = getOptPath(paths, "intronvectors");
			if (intronvectors!=null && null!=rv.get(MODE.INTRONIC)) rv.get(MODE.INTRONIC).readLocation(intronvectors);
		}
		for(Element me:XMLUtils.getChildren(cfg, "externtable")){
			String name = XMLUtils.getAttrib(me, "name", null, true);
			String type = XMLUtils.getAttrib(me, "type",null,true);
			ExternalTableType ett = ExternalTableType.get(type);
			// The target mode must be one of the loaded modes; the diff table for the named
			// condition pair is stored on it as an external table.
			if (ett == ExternalTableType.PERSEUS){
				Element mappingE = me.getChild("mapping");
				File tablef = XMLUtils.readPath(me);
				File mapping = mappingE == null ? null : XMLUtils.readPath(mappingE);
				MODE targettype = MODE.get(XMLUtils.getAttrib(me,"targettype",null,true));
				String condpair = XMLUtils.getAttrib(me, "condpair", null, true);
				String idh = XMLUtils.getAttrib(me, "idheader", null, true);

				DataTable pdt = PerseusReader.read(tablef, mapping).getDiffTable(condpair);
				rv.get(targettype).addExternalTable(name,pdt,idh);
				
				// Each dfilter child adds a variable filter on the column named by its label; a
				// filter item is only built when at least one exists.
				Vector<VarFilter> varfilters = ObjectGetter.map(XMLUtils.getChildren(me, "dfilter"),_e->new DVarFilter<>(null,XMLUtils.getAttrib(_e, "label", null, true)));
				if (varfilters.size()>0){
					DataTableFilterItem dfi = DataTableFilterItem.getFilterOnString(pdt, idh);
					rv.get(targettype).externalFilters.add(dfi.getFilterItem(name, name, varfilters));
				}
			}
		}
		
		for(Element me:XMLUtils.getChildren(cfg, "microarray")){
			String name = XMLUtils.getAttrib(me, "name", null, true);
			String c1n = XMLUtils.getAttrib(me, "c1", null, true);
			String c2n = XMLUtils.getAttrib(me, "c2", null, true);
			Vector<MicroarrayProbeDiffResult> data = MicroarrayProbeDiffResult.getData(XMLUtils.readPath(me));
			// The same probe data go into every mode that has locations; the gene mode without
			// locations first reads the organism's annotation, and modes still without locations
			// are skipped.
			for(Map.Entry<MODE,RNASeqInfo> e:rv.entrySet()){
				RNASeqInfo t = e.getValue();
				if (t.id2location==null && e.getKey()==MODE.GENE && t.organism!=null)
					t.readLocation(ConfigManager.getGenomicOrganism(t.organism).getAnnot());
				if (t.id2location==null) continue;
				t.addMicroArrayResult(name, c1n, c2n, data);
			}
		}
		
		NoncodingAnnotations nac = new NoncodingAnnotations();
		// A source is read as a GTF when flagged so, else as a directory, else as a single file; a
		// missing path throws before anything is added.
		for(Element me:XMLUtils.getChildren(cfg, "noncode")){
			boolean isdir = XMLUtils.getBooleanAttrib(me,"directory",false),
					isgtf = XMLUtils.getBooleanAttrib(me, "gtf", false);
			String name = XMLUtils.getAttrib(me, "name", null, true);
			File f = XMLUtils.readPath(me);
			if (!f.exists()) throw new FRuntimeException("cannot read non-code annotation %s from  %s gtf: %s dir: %s, not existing!",name,f.getAbsolutePath(),isgtf,isdir);
			if (isgtf){ nac.addGTF(name,f); continue;}
			if (isdir){ nac.readDir(f); continue; }
			nac.addFileBased(name,f,null);
		}
		// Overlaps are computed for the intergenic and intronic instances only, never for the gene
		// instance.
		if (nac.getNumSources()>0){
			for(RNASeqInfo rs:rv.values()){
				if (rs.mode==MODE.GENE) continue;
				rs.addNonCodeAnnots(nac);
			}
		}
		
		for(Element me:XMLUtils.getChildren(cfg, "mirnahits")){
			String name = XMLUtils.getAttrib(me, "name", null, true);
			MODE targetMode = MODE.get(XMLUtils.getAttrib(me,"targetmode",null,true));
			File f = XMLUtils.readPath(me);
			RNASeqInfo rsi = rv.get(targetMode);
			// The target mode must be loaded and the file must exist, otherwise loading stops with
			// an exception.
			if (rsi==null) throw new FRuntimeException("cannot load microrna hits: %s (%s) on target: %s no data loaded",name,f.getAbsolutePath(),targetMode);
			if (!f.exists()) throw new FRuntimeException("cannot load microrna hits: %s (%s) on target: %s file missing",name,f.getAbsolutePath(),targetMode);
			log.info("will load miRNA data %s:%s on %s",name,f.getAbsolutePath(),targetMode);
			rsi.addMiRNAHits(f, name);
		}
		
		// From here on every instance can reach the others through getMode.
		ObjectGetter.apply(rv.values(), _m->_m.modeMap=rv);
		return rv;
	}


	RNASeqInfo(){
	}
	
	public RNASeqInfo(File f){ this(f,MODE.GENE); }
	public RNASeqInfo(File f,MODE m){ this(null,f,m); }
	/**
	 * sample2id comes from columns 0 and 1 of a tab-separated file; each line of the matched file
	 * makes one condition pair from its first two fields.
	 */
	public void readMatchedInfo(File matched_cps, File sample2id){
		this.sample2id = FileUtils.readMap(sample2id, "\t", 0,1);
		ObjectGetter.apply(FileUtils.getFieldSetIterator(matched_cps,"\t"), sp->matched_condpairs.add(UPair.createU(sp[0], sp[1])));
	}	
	public RNASeqInfo(File base,File f){ this(base,f,MODE.GENE);}
	/**
	 * Mapper name to its GENE.tsv; normalize uses the parent's map to find the matching gene-level
	 * table.
	 */
	HashMap<String,File> mapper2genedata = new HashMap<>();
	/**
	 * Filled only in gene mode, where it is passed to the expression reader.
	 */
	HashMap<String,String> gene2biotype =  new HashMap<>();
	
	public RNASeqInfo(File base,File f,MODE m){
		init(base, f, m);
	}
	
	public void init(File base,File f,MODE m){
		mode=m;
		// Local sets collect samples per condition across all files and directories; they are
		// turned into sorted vectors for the field.
		HashMap<String,HashSet<String>> cond2samples = new HashMap<>();
		long t1 = System.currentTimeMillis();
		dirs = FileUtils.readPaths(base,f);
		HashSet<String> allgenes = new HashSet<>();
		for(File d:dirs){
			String mapper  = d.getName().split("_")[0];
			File gtsv = new File(d,GENEDATA);
			mapper2genedata.put(mapper,gtsv);
			Vector<String> headers = FileUtils.getHeaders(gtsv);
			// Headers ending in ".reads" become sample names with the suffix removed; other
			// columns are ignored.
			Vector<String> samples = ObjectGetter.filter_and_map(headers, _h->_h.endsWith(READSUFFIX),_h->_h.substring(0, _h.length()-READSUFFIX.length()));
			System.out.printf("%s got %d samples: %s\n",d.getName(),samples.size(),samples);
			HashMap<UPair<String>,RFCInfo> condpairs = new HashMap<>();

			File FCD = new File(d,FCDIR);
			System.out.printf("FCDIR: %s\n",FCD.getAbsolutePath());
			for(File fcf:FileUtils.getFiles(FCD, ".*\\.tsv")){
				RFCInfo fi = new RFCInfo();
				fi.mapper = mapper;
				fi.f=fcf;
				Vector<String> fcheaders = FileUtils.getHeaders(fcf);
				// Keeps adjusted p-value columns with a non-empty part before "_vs_" and no
				// "nonsig", e.g. "A_vs_B.adjpval" is kept and "A_vs_B.nonsig.adjpval" dropped.
				Vector<String> vcpair = ObjectGetter.filter(fcheaders, _s->_s.endsWith(ADJPVALSUFFIX) && _s.indexOf("nonsig")<0 && _s.indexOf(DIFFSPLIT)>0);
				log.info("%s headers: %s\n",fcf,fcheaders);
				for(String cpairs:vcpair){
					// Stripping the suffix and splitting gives the two sides, e.g.
					// "treat_vs_ctrl.adjpval" yields "treat" and "ctrl".
					String[] sp = cpairs.substring(0,cpairs.length()-ADJPVALSUFFIX.length()).split(DIFFSPLIT);
					UPair<String> c1 = StringUtils.getMatchingSuffix(sp[0], 1, samples),
							c2 = StringUtils.getMatchingSuffix(sp[1], 1, samples);
					// The first part of each matched pair is taken as the condition name and the
					// second is recorded as one of its samples.
					fi.c1 = c1.getFirst(); fi.c2 = c2.getFirst(); 
					MapBuilder.update(cond2samples, fi.c1,c1.getSecond());
					MapBuilder.update(cond2samples, fi.c2,c2.getSecond());
					fi.samplepairs.add(UPair.createU(c1.getSecond(), c2.getSecond()));
					UPair<String> up = UPair.createU(fi.c1, fi.c2); 
					condpairs.put(up,fi);
					fi.readData(fcf);
					allgenes.addAll(fi.data.keySet());
					log.info("add fc info for %s mapper: >%s<",up,fi.mapper);
					MapBuilder.updateM(condpair2mapper2fc,up,fi.mapper,fi);
				}
			}
			FileUtils.getRecordSplitter(",");
			new FileUtils.Converter();
			
			// Pairs without a "<c1>.<c2>.fcinfos" file only log a warning, so
			// condpair2mapper2basefc can lack pairs present in condpair2mapper2fc.
			for(UPair<String> cp:condpairs.keySet()){
				File fcf = new File(FCD,String.format("%s.%s.fcinfos",cp.getFirst(),cp.getSecond()));
				log.info("will parse fcinfos for %s vs %s from %s (got it: %s)",cp.getFirst(),cp.getSecond(),fcf,fcf.exists());
				if (!fcf.exists()) {
					log.warn("missing file: %s\n", fcf.getAbsolutePath());
					continue;
				}
				MapBuilder.updateM(condpair2mapper2basefc,cp,mapper, BaseRInfoWithQ.read(fcf));
			}
			
			// Rebuilt before reading GENE.tsv so the expression reader sees every condition
			// collected so far, including those from earlier directories.
			this.cond2samples = ObjectGetter.buildMap(cond2samples.entrySet(),_e->_e.getKey(), _e->ObjectGetter.toSortedVector(_e.getValue(),true));
			mapper2fpkminfo.put(mapper,GeneFPKMInfo.readGeneInfos(gtsv, 
					this.cond2samples, mode==MODE.GENE?gene2biotype:null));
		}
		// When mappers disagree, the symbol from the mapper visited last wins.
		ObjectGetter.apply(mapper2fpkminfo.values(), _m->ObjectGetter.apply(_m.values(), _g->id2symbol.put(_g.gene, _g.symbol)));
		long t2 = System.currentTimeMillis();
		// Final rebuild so the field holds the conditions of all directories.
		this.cond2samples = ObjectGetter.buildMap(cond2samples.entrySet(),_e->_e.getKey(), _e->ObjectGetter.toSortedVector(_e.getValue(),true));
		System.out.printf("read in took: %2.2f sec\n",((t2-t1)/1000.));
		this.allgenes=allgenes;
	}
	
	public RNASeqInfo getMode(String n){ return getMode(MODE.get(n)); }
	public RNASeqInfo getMode(MODE m){ return modeMap.get(m); }
	public RNASeqInfo addMode(String n, RNASeqInfo rsi){ return addMode(MODE.get(n),rsi); }
	public RNASeqInfo addMode(MODE m, RNASeqInfo rsi){ modeMap.put(m, rsi); return rsi; }
	
	/**
	 * Prints, per condition, how many genes pass an expression of at least 1.0 in at least 3
	 * replicates for at least 2 mappers; nothing is drawn.
	 */
	public void plotFPKM(){
		for(String cond:cond2samples.keySet()){
			ConsExprGeneInfoFilter cegf = new ConsExprGeneInfoFilter(this, cond);
			HashMap<String,VarFilter> v = ObjectGetter.buildReverseMap(ConsExprGeneInfoFilter.getFilters("",UPair.createU(1,4),UPair.createU(1,mapper2fpkminfo.size())), _v->_v.getVarName());
			v.get("fpkm").set("1.0",">=");
			v.get("num.reps").set("3",">=");
			v.get("num.mapper").set("2",">=");
			Vector<String> skipped = new Vector<>();
			Vector<String> passed = cegf.filterGenes(ObjectGetter.toVector(v.values()), ObjectGetter.toVector(allgenes),skipped);
			System.out.printf("%s passed: %d/%d skipped: %d\n",cond, passed.size(),allgenes.size(),skipped.size());
		}
	}
	
	public Vector<FilterItem<String>> getFilters(int min_mapper,int min_rep){ return getFilters(null,min_mapper,min_rep); }
	/**
	 * One filter item per condition pair; the replicate range runs from min_rep to the smaller
	 * sample count, e.g. 3 and 4 samples give min_rep..3. With only one mapper the mapper range is
	 * null, so no mapper criterion is offered.
	 */
	public Vector<FilterItem<String>> getConsDiffFilters(String pref,int min_mapper,int min_rep){
		Vector<FilterItem<String>> rv = new Vector<>();
		for(UPair<String> up:condpair2mapper2fc.keySet()){
			int s1 = cond2samples.get(up.getFirst()).size(), 
					s2 = cond2samples.get(up.getSecond()).size(),
					num_mapper = condpair2mapper2fc.get(up).size();
			// The sample-to-id lookup is only used for pairs listed as matched, and only when a
			// mapping file was read.
			MapGetter<String,String> sample2id_getter = matched_condpairs.contains(up) && sample2id!=null? 
					(_s->sample2id.get(_s)) : null;
			
			ConsDiffGeneInfoFilter cdig = new ConsDiffGeneInfoFilter(this, up, sample2id_getter);
			int maxrep = Math.min(s1, s2);
			UPair<Integer> mapper_range = num_mapper <= 1 ? null : UPair.createU(min_mapper, num_mapper); 
			String name = String.format("%s%s vs %s",pref, up.getFirst(),up.getSecond());
			rv.add(new FilterItem<>(name,name, cdig.getFilters(name, UPair.createU(min_rep,maxrep), mapper_range), (_vf,_data,_skipped)->cdig.filterGenes(_vf, _data, _skipped)));
		}
		ObjectGetter.apply(rv, _f->_f.setType("cons.diff"));	
		return rv;
	}
		
	/**
	 * One expression filter per condition, with replicate range min_rep up to that condition's
	 * sample count; note the parameter order (min_rep before min_mapper) differs from getFilters.
	 */
	public Vector<FilterItem<String>> getFPKMFilter(String pref,int min_rep,int min_mapper){
		Vector<FilterItem<String>> rv = new Vector<>();
		int num_mapper = mapper2fpkminfo.size(); 
		UPair<Integer> mapper_range = num_mapper <= 1 ? null : UPair.createU(min_mapper, num_mapper);
		for(String cond:cond2samples.keySet()){
			ConsExprGeneInfoFilter cgi = new ConsExprGeneInfoFilter(this, cond);
			String name = String.format("%s%s.exp",pref,cond);
			int s1 = cond2samples.get(cond).size(); 
			rv.add(new FilterItem<>(name,name, ConsExprGeneInfoFilter.getFilters("",UPair.createU(min_rep,s1),mapper_range), 
							(_vf,_data,_skipped)->cgi.filterGenes(_vf, _data, _skipped)));
		}
		ObjectGetter.apply(rv, _f->_f.setType("fpkm"));
		return rv;
	}

	/**
	 * Empty until evalTimeCourseFuzzyTable has filled mapper2fuzzytcmap; then one filter per time
	 * course plus one similarity filter, all sharing a mapper range of 1 to the mapper count plus
	 * one.
	 */
	public Vector<FilterItem<String>> getTimeCourseFilter(String pref,int min_mapper){
		Vector<FilterItem<String>> rv = new Vector<>();
		if (mapper2fuzzytcmap==null) return rv;
		UPair<Integer> mrange = mapper2fuzzytcmap==null ? null : UPair.createU(1,mapper2fuzzytcmap.size()+1);
		for(String tcname:tcnames){
				TimeCourseFilter tcf = new TimeCourseFilter(this,tcname);
				rv.add(new FilterItem<>(pref+tcname, pref+tcname, tcf.getFilters("", mrange), (_vf,_data,_skipped)-> tcf.filterGenes(_vf, _data, _skipped)));
		}
		TimeCourseSimFilter tcsf  = new TimeCourseSimFilter(this);
		rv.add(new FilterItem<>(pref+"timecourse sim", pref+"timecourse sim", tcsf.getFilters("", mrange), (_vf,_data,_skipped)-> tcsf.filterGenes(_vf, _data, _skipped)));
		ObjectGetter.apply(rv, _f->_f.setType("timecourse"));
		return rv;
	}
	/**
	 * A null value map yields no filter; otherwise a single item named by prefix plus name.
	 */
	public Vector<FilterItem<String>> getDMapFilter(String pref, HashMap<String,HashMap<String,Double>> dmap, String name, String type, String value_name, double default_value,Vector<Tuple4<HashSet<String>,String,AGGREGATE,Double>> aggregates){
		if (dmap == null) return new Vector<>();
		String n =pref + name;
		DoubleMapFilter dmf = new DoubleMapFilter(dmap,value_name,default_value,aggregates);
		Vector<FilterItem<String>> rv =  ObjectGetter.toVector(new FilterItem<>(n, n, dmf.getFilters(pref), (_vf,_data,_skipped)->dmf.filterGenes(_vf, _data, _skipped)));
		ObjectGetter.apply(rv, _f->_f.setType(type));
		return rv;
	}
	/**
	 * Builds three minimum-p-value aggregates: "best" over all hit categories, and "best 5'" and
	 * "best 3'" over categories whose names contain those strings; ids without hits default to
	 * 1.0.
	 */
	public Vector<FilterItem<String>> getMicroRNAHitFilter(String pref){
		if (miRNA_hits==null) return new Vector<>();
		Vector<Tuple4<HashSet<String>,String,AGGREGATE,Double>> aggregates = new Vector<>();
		HashSet<String> allnames = DoubleMapFilter.getCategories(miRNA_hits);
		Vector<String> sum = ObjectGetter.toVector("","5'","3'");
		for(String sn:sum){
			String n = sn.length()==0 ? "best" : "best "+sn;
			HashSet<String> names = sn.length()==0 ? allnames : ObjectGetter.filterToSet(allnames, _n->_n.indexOf(sn)>=0);
			aggregates.add(Tuple4.create(names,n,AGGREGATE.MIN,1.0));
		}
		return getDMapFilter(pref,miRNA_hits,"microRNA targets", "microRNA hits", " .pval", 1.0, aggregates);
	}

	/**
	 * One filter per microarray experiment, using the condition names given when it was added.
	 */
	public Vector<FilterItem<String>> getMicroArrayFilter(String pref){
		Vector<FilterItem<String>> rv = new Vector<>();
		if (microArrayProbeData==null) return rv;
		for(String maname:microArrayProbeData.keySet()){
			String n = pref + "microarray::"+maname;
			UPair<String> cp = microArray2CondNames.get(maname);
			MicroArrayFilter maf = new MicroArrayFilter(microArrayProbeData.get(maname),cp.getFirst(),cp.getSecond());
			rv.add(new FilterItem<>(n,n, maf.getFilters(""), (_vf,_data,_skipped)-> maf.filterGenes(_vf, _data, _skipped)));
		}
		ObjectGetter.apply(rv,_f->_f.setType("microarray"));	
		return rv;
	}
	/**
	 * One filter per condition pair with simple fold-change data; the mapper range is null with a
	 * single mapper.
	 */
	public Vector<FilterItem<String>> getFCFilter(String pref,int min_mapper){
		Vector<FilterItem<String>> rv = new Vector<>(); 
		for(UPair<String> up:condpair2mapper2basefc.keySet()){
			int num_mapper = condpair2mapper2basefc.get(up).size();
			UPair<Integer> mapper_range = num_mapper <= 1 ? null : UPair.createU(min_mapper, num_mapper); 
			String name = String.format("%s simple %s vs %s",pref,up.getFirst(),up.getSecond());
			BaseFcFilter bf = new BaseFcFilter(this,up);
			rv.add(new FilterItem<>(name, name,  bf.getFilters(pref,mapper_range), (_vf,_data,_skipped)->bf.filterGenes(_vf, _data, _skipped)));
		}
		ObjectGetter.apply(rv, _f->_f.setType("diff.exp"));
		return rv;
	}
	/**
	 * Empty unless noncoding overlaps were computed.
	 */
	public Vector<FilterItem<String>> getOvFilter(String pref){
		Vector<FilterItem<String>> rv = new Vector<>();
		if(annot_overlaps==null) return rv;
		OverlapFilter ovf = new OverlapFilter(annot_overlaps);
		String n = String.format("%snoncode annot overlaps", pref);
		rv.add(new FilterItem<>(n,n,ovf.getFilters(pref),(_vf,_data,_skipped)->ovf.filterGenes(_vf, _data, _skipped)));
		ObjectGetter.apply(rv,_f->_f.setType("overlap"));
		return rv;
	}
	
	/**
	 * A prefix "x" becomes "x:" in every filter name; null gives no prefix. External filters are
	 * added as-is, without the prefix.
	 */
	public Vector<FilterItem<String>> getFilters(String prefix,int min_mapper,int min_rep){
		String pref = prefix==null ? "" : prefix + ":";
		Vector<FilterItem<String>> rv = getConsDiffFilters(pref,min_mapper,min_rep);
		rv.addAll(externalFilters);
		rv.addAll(getTimeCourseFilter(pref,min_mapper));
		rv.addAll(getFCFilter(pref,min_mapper));
		rv.addAll(getFPKMFilter(pref,min_rep,min_mapper));
		rv.addAll(getTimeCourseFilter(pref,min_mapper));
		rv.addAll(getMicroArrayFilter(pref));
		rv.addAll(getOvFilter(pref));
		rv.addAll(getMicroRNAHitFilter(pref));
		
		return rv;
	}
	
	/**
	 * Adds one column per condition pair and RPField, named "<c1>_vs_<c2>.<field>", holding the
	 * best replicate-pair info that meets the mapper and sample minimums, or null when the gene
	 * has none. Without ids the first such column starts the header, so an empty pair list then
	 * returns null.
	 */
	DataTable.HeaderGetterManager<String> getHeader(Vector<UPair<String>> cps,Vector<String> ids,int min_mapper,int min_sample,boolean add_ids){
		Vector<HashMap<String,RepPairInfo>> maps = ObjectGetter.map(cps,
				_cp->getOptimisticInfos(_cp, ids,min_mapper,min_sample));
		HeaderGetterManager<String> hgm = !add_ids ? null :  DataTable.<String>buildHeader("id",g->g).add("g_symbol", g->id2symbol.get(g));
		for(int i=0;i<cps.size();i++){
			HashMap<String,RepPairInfo> m = maps.get(i);
			UPair<String> cp = cps.get(i);
			String prefix = String.format("%s_vs_%s", cp.getFirst(),cp.getSecond());
			for(RPField rpv:RPField.values()){
				MapGetter<String,Double> mg = _s->{
					RepPairInfo rpi = m.get(_s); 
					if (rpi==null) return null;
					return rpv.ngetter.get(rpi);
				};
				String fname = prefix+"."+rpv.name;				
				hgm = hgm==null ? DataTable.buildHeader(fname, s->mg.get(s) ) : hgm.add(fname, s->mg.get(s));
			}
		}
		return hgm;
	}
	
	/**
	 * When time courses are loaded, only pairs whose two conditions are both the first condition
	 * of some time course are added. The p-value column takes the minimum over mappers and the fc
	 * column the mean; a gene missing for a mapper contributes the default values of an empty
	 * BaseRInfoWithQ.
	 */
	public HeaderGetterManager<String> addSimpleDiffInfos(HeaderGetterManager<String> hgm){
		BaseRInfoWithQ missing = new BaseRInfoWithQ();
		HashSet<String> timecourse_inits = timecourses==null || timecourses.size()==0 ?  
					null : ObjectGetter.mapToSet(timecourses.values(),_v->_v.get(0));

		for(UPair<String> s:condpair2mapper2basefc.keySet()){
			if (timecourse_inits!=null && 
					(!timecourse_inits.contains(s.getFirst()) || 
					 !timecourse_inits.contains(s.getSecond())))
				continue;
			String n = String.format("%s vs %s", s.getFirst(),s.getSecond());
			hgm.add(n+" pval", id->NumUtils.min(condpair2mapper2basefc.get(s).values(), (_m->_m.getOrDefault(id,missing).pval)));
			hgm.add(n+" fc", id->NumUtils.mean(condpair2mapper2basefc.get(s).values(),(_m->_m.getOrDefault(id, missing).fc)));
		}
		return hgm;
	}
	
	public void addExternalTable(String name,DataTable dt,String id_header){
		externalTables.put(name,Pair.create(id_header,dt) );
	}
	/**
	 * Rows are all genes; the biotype column exists only in gene mode, and every external table is
	 * then merged in on its own id column.
	 */
	public DataTable getDiffOverview(){
		HeaderGetterManager<String> hgm = 
					DataTable.<String>buildHeader("id", id->id)
						.add("symbol",id->id2symbol.get(id));
		if (mode==MODE.GENE){ hgm.add("type",id->gene2biotype.get(id));	}
		addSimpleDiffInfos(hgm);
		addMicroArrayInfos(hgm);
		
		DataTable dt = DataTable.buildTable(getGenes(), hgm);
		for(Pair<String,DataTable> p:externalTables.values())
			dt = DataTable.merge(p.getSecond(), dt,ObjectGetter.toSet(p.getFirst()),null, _og->_og.getString(p.getFirst()),_og->_og.getString("id"));

		return dt;
	}
	/**
	 * For ids without probes the columns read 0 probes, 0 detected, p 1.0 and fold changes 0.0.
	 */
	public HeaderGetterManager<String> addMicroArrayInfos(HeaderGetterManager<String> hgm){
		if (microArrayProbeData==null) return hgm;
		for(String s:microArrayProbeData.keySet()){
			HashMap<String,Vector<MicroarrayProbeDiffResult>> m = microArrayProbeData.get(s);
			UPair<String> u = microArray2CondNames.get(s);
			hgm.add(s+" num.probes", id->m.get(id)==null ? 0 : m.get(id).size());
			hgm.add(s+" "+u.getFirst()+" max(detected)",id->m.get(id)==null ? 0 : NumUtils.max(m.get(id), _p->_p.cond1_ndetected));
			hgm.add(s+" "+u.getSecond()+" max(detected)",id->m.get(id)==null ? 0 : NumUtils.max(m.get(id), _p->_p.cond2_ndetected));
			hgm.add(s+" min p.",id->m.get(id)==null ? 1. : NumUtils.min(m.get(id), _p->_p.pval));
			hgm.add(s+" min fc", id->m.get(id)==null ? 0. : NumUtils.min(m.get(id), _p->_p.fc));
			hgm.add(s+" max fc", id->m.get(id)==null ? 0. : NumUtils.max(m.get(id), _p->_p.fc));
		}
		return hgm;
	}
	public String getSymbol(String id){
		String symbol = id2symbol.get(id);
		return symbol!=null ? symbol : id;
	}
	/**
	 * For each located region lists overlapping genes of the gene instance split by strand, and
	 * the closest gene with "(sense)" or "(antisense)" appended when the region's strand is known.
	 * These columns need locations on both this and the gene instance.
	 */
	public DataTable getIntergenicOverview(){
		BaseRInfo rdummy = new BaseRInfo();
		HeaderGetterManager<String> hgm = 
						DataTable.buildHeader("id", id->id);
		if (this.id2location!=null){
			hgm.add("length",id->id2location.get(id).getLength());
			hgm.add("trlength",id->id2location.get(id).getMergedTranscript().getCoveredLength());
			RNASeqInfo genes = modeMap.get(MODE.GENE);

			if (genes!=null && genes.id2location!=null){
				HashMap<String,HashSet<String>> id2sensegenes = new HashMap<>();
				HashMap<String,HashSet<String>> id2antisensegenes = new HashMap<>();
				HashMap<String,String> id2closestgene = new HashMap<>();
				for(Map.Entry<String,MultiIsoformRegion> e:id2location.entrySet()){
					MultiIsoformRegion mirg= e.getValue();
					Vector<Tuple3<String,Boolean,Region1D<String>>> ov  = genes.locationInfo.getRegionInfos(mirg.chr, mirg.start,mirg.end);
					ObjectGetter.apply(ObjectGetter.filter(ov, _t->_t.get1()==mirg.strand),_t->MapBuilder.update(id2sensegenes, mirg.id,genes.getSymbol(_t.get2().getObject())));
					ObjectGetter.apply(ObjectGetter.filter(ov, _t->_t.get1()!=mirg.strand),_t->MapBuilder.update(id2antisensegenes, mirg.id, genes.getSymbol(_t.get2().getObject())));
					Pair<Integer,Region1D<String>> p = genes.locationInfo.getClosestRegion(mirg.chr,null,mirg.start,mirg.end);
					String closestgene = p==null ? null : p.getSecond().getObject();
					String strandinfo = (p!=null && mirg.strand!=null) ? String.format(" (%s)",(genes.id2location.get(closestgene).strand == mirg.strand ? "sense" : "antisense")) : "";
					id2closestgene.put(e.getKey(), p==null ? "" : genes.getSymbol(closestgene)+strandinfo);
				}
				hgm.add("ov. sense genes", id->StringUtils.join(",", id2sensegenes.get(id)));
				hgm.add("ov. antisense genes", id->StringUtils.join(",", id2antisensegenes.get(id)));
				hgm.add("closest gene", id->id2closestgene.get(id));
			}
		}
		addSimpleDiffInfos(hgm);
		addMicroArrayInfos(hgm);
		if (this.annot_overlaps!=null){
			hgm.add("max tr. overlap", id->NumUtils.max(annot_overlaps.get(id), _ov->_ov.max_tr_ovp,0.));
			hgm.add("max reg. overlap", id->NumUtils.max(annot_overlaps.get(id), _ov->_ov.max_region_ovp,0.));
		}
		return DataTable.buildTable(getGenes(), hgm);
	}

	/**
	 * Compares all loaded condition pairs.
	 */
	public DataTable extendOptimisticTable(DataTable dt,String id_header,int min_mapper,int min_sample,boolean shrink_to_table){
		Vector<UPair<String>> cps = ObjectGetter.toVector(condpair2mapper2fc.keySet());
		return extendOptimisticTable(dt,id_header, cps, min_mapper, min_sample,shrink_to_table);
	}
	/**
	 * Without shrinking, a table over all genes is built and merged into dt by id; with shrinking,
	 * only the ids already in dt's id column get the new columns, added to dt in place.
	 */
	public DataTable extendOptimisticTable(DataTable dt,String id_header,Vector<UPair<String>> cps,int min_mapper,int min_sample,boolean shrink_to_table){
		if(!shrink_to_table){
			DataTable edt = getOptimisticTable(cps,ObjectGetter.toVector(allgenes), min_mapper, min_sample);
			return DataTable.merge(dt, edt,ObjectGetter.toSet(id_header),null, _og->_og.getString(id_header),_og->_og.getString("id"));
		}
		Vector<String> ids = new Vector<>();
		for(int i=0;i<dt.getSize();i++) ids.add(dt.getDataAt(i).getString(id_header));
		dt.extendTable(ids, getHeader(cps,ids,min_mapper,min_sample,false));
		return dt;
	}
	public DataTable getOptimisticTable(Vector<UPair<String>> cps,Vector<String> ids,int min_mapper,int min_sample){
		return DataTable.buildTable(ids, getHeader(cps, ids,min_mapper,min_sample,true));
		
	}
	/**
	 * Synchronized and computed once; for each condition pair and gene it gathers the fold-change
	 * infos of every mapper that has the gene, skipping genes no mapper has.
	 */
	synchronized void calcMetaInfo(){
		if (condpair2metainfo!=null) return;
		condpair2metainfo = new HashMap<>();
		for(UPair<String> cp:condpair2mapper2fc.keySet()){
			Vector<RFCInfo> infos = ObjectGetter.toVector(condpair2mapper2fc.get(cp).values());
			for(String g:allgenes){
				Vector<GeneInfo> vg  = ObjectGetter.map_and_filter(infos, _fci->_fci.data.get(g),_g->_g!=null);
				if (vg.size()==0) continue;
				MapBuilder.updateM(condpair2metainfo,cp, g, new MetaGeneInfo(g,vg));
			}
		}
	}
	
	/**
	 * Ids whose meta info yields no replicate-pair info for the given minimums are left out of the
	 * result.
	 */
	public HashMap<String,RepPairInfo> getOptimisticInfos(UPair<String> cp,Vector<String> ids,int min_mapper,int min_sample){
		calcMetaInfo();
		HashMap<String,RepPairInfo> rv = new HashMap<>();
		HashMap<String,MetaGeneInfo> m = condpair2metainfo.get(cp);
		for(String id:ids){
			MetaGeneInfo mgi = m.get(id);
			RepPairInfo rpi = mgi == null ? null : mgi.get(min_mapper, min_sample);
			if (rpi==null) continue;
			rv.put(id, rpi);
		}
		return rv;
	}

	public Vector<UPair<String>> getCondpairs(){
		return ObjectGetter.toSortedVector(condpair2mapper2fc.keySet(),true);
	}
	/**
	 * Shared empty map so getMapper returns an empty list for unknown condition pairs.
	 */
	static HashMap<String,RFCInfo> EMPTY_MAPPER = new HashMap<>();
	Vector<FuzzyElement> ftable;
	/**
	 * Uniform probability over the fuzzy regions, e.g. 1/4 each for four regions; dotScore uses it
	 * for a missing gene entry.
	 */
	Vector<Double> UNDEFINED_PROBS;
	
	public Vector<String> getMapper(UPair<String> condpair){
		return ObjectGetter.toSortedVector(condpair2mapper2fc.getOrDefault(condpair, EMPTY_MAPPER).keySet(),true);
	}
	
	/**
	 * Sample-by-sample view of one gene for one condition pair and mapper: rows are samples of the
	 * first condition, columns of the second, and each cell holds the replicate-pair info of that
	 * sample pair or null when none was computed.
	 */
	public class GeneExpTable{
		public String entry;
		UPair<String> condpair;
		public String mapper;
		GeneInfo fcInfo;
		GeneFPKMInfo fpkm;
		public Vector<String> sample_rows,sample_cols;
		public Vector<Double> fpkm_rows,fpkm_cols;
		public RepPairInfo[][] matrix;
		GeneExpTable(String entry,UPair<String> condpair,String mapper ){
			this.entry=entry;
			this.condpair=condpair;
			this.mapper=mapper;
			fcInfo = condpair2mapper2fc.get(condpair).get(mapper).data.get(entry);
			HashMap<UPair<String>,RepPairInfo> sp2fc = ObjectGetter.buildReverseMap(fcInfo.infos, _rpi->_rpi.getSamplePair());
			fpkm = mapper2fpkminfo.get(mapper).get(entry);
			sample_rows = cond2samples.get(condpair.getFirst()); 
			sample_cols = cond2samples.get(condpair.getSecond());
			fpkm_rows = fpkm.cond2infos.get(condpair.getFirst());
			fpkm_cols = fpkm.cond2infos.get(condpair.getSecond());
			matrix = new RepPairInfo[sample_rows.size()][sample_cols.size()];
			for(int i=0;i<sample_rows.size();i++) for(int j=0;j<sample_cols.size();j++){
				matrix[i][j] = sp2fc.get(UPair.create(sample_rows.get(i), sample_cols.get(j)));
			}
		}
	}
	public GeneExpTable getGeneTable(String geneid,UPair<String> condpair,String mapper){
		return new GeneExpTable(geneid,condpair,mapper);
	}

	/**
	 * With a null pair all loaded pairs are reported; for each mapper it prints the best info for
	 * three consistent samples and all replicate-pair infos sorted by lower fold-change bound.
	 */
	public String getGeneInfo(String geneid,UPair<String> condpair){
		Vector<UPair<String>> cps = condpair!=null ? ObjectGetter.toVector(condpair) : ObjectGetter.toVector(condpair2mapper2fc.keySet());
		BufferPrintWriter bpw = new BufferPrintWriter();
		for(UPair<String> up:cps){
			bpw.printf("%s\n",up);
			for(Map.Entry<String,RFCInfo> e:condpair2mapper2fc.get(up).entrySet()){
				RFCInfo fi = e.getValue();
				GeneInfo gi = fi.data.get(geneid);
				if (gi==null){
					bpw.printf("\tmapper: %s gene missing\n",e.getKey());
					continue;
				}
				gi.calcSampleCount2BestInfos(1, 4);
				bpw.printf("\tmapper: %s 3 consistent: %s\n",e.getKey(),gi.num_sample2_info.get(3));
				for(RepPairInfo rpi:NumUtils.sort(gi.infos,_r->_r.fc_lower,false))
					bpw.printf("\t\t%s\n",rpi);
			}
		}
		return bpw.getBuffer();
	}
	
	/**
	 * Writes index.html into the output directory; img() hands out numbered image files
	 * img_000.png, img_001.png and so on.
	 */
	static class HtmlInfo{
		PrintWriter pw;
		File od;
		int img_idx=0;
		public HtmlInfo(File od){
			this.od=od;
			pw = FileUtils.getWriter(od, "index.html"); 
		}
		public File img(){ return new File(od,String.format("img_%03d.png",img_idx++)); }
	}
	
	/**
	 * Uses only genes whose every replicate pair has reliable_mes_pval below 0.05. When all bounds
	 * share a sign the gene counts as changing with the bound nearest zero, e.g. bounds -2 to -0.5
	 * give -0.5; otherwise it counts as unchanging with the mean of all bounds.
	 */
	public void showCondPairEval(UPair<String> condpair,PlotCreator pc,HtmlInfo hi){
		HashMap<String,RFCInfo> m2fc = condpair2mapper2fc.get(condpair);
		hi.pw.printf("<h2> %s vs %s </h2>\n",condpair.getFirst(),condpair.getSecond());
		for(Map.Entry<String,RFCInfo> e:m2fc.entrySet()){
			Vector<GeneInfo> infos = new Vector<>();
			Vector<Double> diffs = new Vector<>();
			Vector<Double> consistents = new Vector<>();
			Vector<Double> meanfcs = new Vector<>();
			for(GeneInfo gi:e.getValue().data.values()){
				if (ObjectGetter.filteredSize(gi.infos, _rpi->_rpi.reliable_mes_pval<0.05)!=gi.infos.size()) continue;
				double minfc = NumUtils.min(gi.infos, _rpi->_rpi.fc_lower),
						maxfc = NumUtils.max(gi.infos, _rpi->_rpi.fc_upper);
				diffs.add(maxfc - minfc);
				if (maxfc * minfc > 0){
					consistents.add(minfc < 0 ? maxfc : minfc);
				}
				else{
					Vector<Double> vals = ObjectGetter.map(gi.infos, _rpi->_rpi.fc_lower);
					vals.addAll(ObjectGetter.map(gi.infos, _rpi->_rpi.fc_upper));
					meanfcs.add(NumUtils.mean(vals));
				}
				infos.add(gi);
			}
			
			System.out.printf("%s, %s got %d\n\tmes genes fcdiffs: %s\n",condpair,e.getKey(),infos.size(), 
					NumUtils.getNumInfo(diffs).getInfoWithQ());
			System.out.printf("\t consistents: %s\n",NumUtils.getNumInfo(consistents).getInfoWithQ());
			
			pc.cumhist("changing ( "+consistents.size()+")", consistents,consistents.size(), false, true);
			pc.cumhist("unchanging ( "+meanfcs.size()+")", meanfcs,meanfcs.size(), false, true);
			
			pc.setLabels("log2(fc)", "% genes", "bottomright");
				
			File img = hi.img();
			pc.writeImage(img);
			hi.pw.printf("<img src='%s'>\n",img.getName());			
		}
	}
	public void showDiffPlots(File od){
		HtmlInfo hi = new HtmlInfo(od);
		PlotCreator pc = new PlotCreator();
		for(UPair<String> cp:condpair2mapper2fc.keySet()) showCondPairEval(cp, pc, hi);
		pc.destroy();
		hi.pw.close();
	}
	
	/**
	 * The best fuzzy region must have more than this multiple of the second-best probability to
	 * become a gene's state.
	 */
	double MIN_PROB_DIFF2SECOND=2;
	/**
	 * Probability of a gene over the fuzzy fold-change regions; state is the chosen region index,
	 * or -1 when undefined.
	 */
	class FuzzyGeneInfo{
		String id;
		double values[];
		int state=-1;
		/**
		 * Puts all probability on the middle region, e.g. index 2 of 5; used for the reference
		 * condition compared with itself.
		 */
		public FuzzyGeneInfo(String id,int nregs){
			this.id =id;
			values= new double[nregs];
			int middle_idx = (int) (nregs*0.5);
			values[middle_idx] = 1;
			state = middle_idx;
		}
		/**
		 * NaN columns are ignored; a single value decides alone. Otherwise the best needs more
		 * than twice the second, e.g. 0.7 vs 0.3 gives a state because 0.6 < 0.7, while 0.6 vs
		 * 0.35 stays undefined because 0.7 >= 0.6.
		 */
		public FuzzyGeneInfo(HeaderedReader hr,int nregs){
			this.id = hr.getString("geneid");
			this.values = new double[nregs];
			ObjectGetter.applyIndex(nregs, _i->values[_i] = hr.getDbl(""+_i));
			
			Vector<Pair<Integer,Double>> v = ObjectGetter.filter(ObjectGetter.mapIndex(nregs, _i->Pair.create(_i,values[_i])),_p->!Double.isNaN(_p.getSecond()));
			if (v.size()==0){
			}
			else if (v.size()==1){
				state = v.get(0).getFirst();
			}
			else{
				v = NumUtils.sort(v,_p->_p.getSecond(),true);
				if (v.get(1).getSecond() * MIN_PROB_DIFF2SECOND  >= v.get(0).getSecond()){}
				else{
					state = v.get(0).getFirst();
				}
			}
		}
		public String toString(){
			return String.format("%s : %s\n",id,ObjectGetter.map(values,_v->String.format("%2.2f",_v)));
		}
	}
	HashMap<UPair<String>,HashMap<String,HashMap<String,FuzzyGeneInfo>>> condpair2mapper2fgenes = new HashMap<>();
	/**
	 * Needs a "<c1>.<c2>.fuzzytsv" file for every loaded condition pair in every directory's
	 * FOLDCHANGE folder and throws on the first missing one. Afterwards it repeats the same read
	 * on every instance in modeMap.
	 */
	public void readFuzzyRegions(File fuzzytable){
		log.info("%s reads fuzzy tables: %s",mode,fuzzytable);
		this.ftable = FCRegionProbCalculator.readFuzzyTable(fuzzytable);
		double uniform = 1./ftable.size();
		this.UNDEFINED_PROBS = ObjectGetter.mapIndex( ftable.size(), _i -> uniform );;
		int N = this.ftable.size();
		for(File f:dirs){
			String mapper = f.getName().split("_")[0];
			File fcdir = new File(f,FCDIR);
			HashMap<String,HashMap<String,FuzzyGeneInfo>> m = new HashMap<>();

			for(UPair<String> condpair:condpair2mapper2fc.keySet()){
				File fuzzyf = new File(fcdir,String.format("%s.%s.fuzzytsv",condpair.getFirst(),condpair.getSecond()));
				if (!fuzzyf.exists())
					throw new FRuntimeException("missing: %s",fuzzyf.getAbsolutePath());
				HeaderedReader hr = FileUtils.getHeaderedReader("\t").add("geneid");
				// Columns "fuzzyregion_<i>" are read under the names "0".."N-1", which is how
				// FuzzyGeneInfo looks them up.
				ObjectGetter.applyIndex(N, _i->hr.add("fuzzyregion_"+_i,""+_i));
				log.info("%s, %s read: %s\n",mapper,condpair,fuzzyf);
				HashMap<String,FuzzyGeneInfo> fgmap = ObjectGetter.buildReverseMap(ObjectGetter.map(FileUtils.getHrIterator(fuzzyf, hr), _hr->new FuzzyGeneInfo(_hr,N)),
						_s->_s.id);
				
				// Grouping by state only feeds the debug counts logged below.
				HashMap<Integer,HashSet<FuzzyGeneInfo>> state2genes = ObjectGetter.buildReverseMultiMap(
								ObjectGetter.filter(fgmap.values(),_fgi->_fgi.state>=0), 
								(MapGetter<FuzzyGeneInfo,Integer>)_fgi->_fgi.state);
				
				log.debug("mapper: %s condpair: %s\n",mapper,condpair);
				for(int i=0;i<ftable.size();i++){
					HashSet<FuzzyGeneInfo> h = state2genes.get(i);
					if (h!=null)
						log.debug("\t%s: %d genes\n",ftable.get(i).name,h.size());
				}
				
				MapBuilder.updateM(condpair2mapper2fgenes,condpair, mapper, fgmap);
			}
		}
		ObjectGetter.apply(modeMap.values(), _m->_m.readFuzzyRegions(fuzzytable));
	}

	Vector<String> tcnames=null;
	Vector<UPair<String>> tcdiffs=null;
	HashMap<String,Vector<String>> timecourses  = null;
	HashMap<String,String> tcnamemapping = null;
	public void readTimeCourseMapping(File tcmapping){ tcnamemapping = FileUtils.readMap(tcmapping, "\t", 0,1); } 
	public Vector<String> getTimeCourseNames() { return tcnames; }
	/**
	 * Each line holds a time-course name followed by its conditions; the first condition of the
	 * first line serves as the global reference elsewhere.
	 */
	public void readTimeCourses(File f){
		if (f==null) return;
		Vector<Pair<String,Vector<String>>> tcs = ObjectGetter.map(FileUtils.getFieldSets(f, "\t"), _sp->Pair.create(_sp[0], StringUtils.slice(_sp, 1)));
		tcnames = ObjectGetter.map(tcs,_t->_t.getFirst());
		timecourses = ObjectGetter.buildMap(tcs,p->p.getFirst(),p->p.getSecond());
		tcdiffs = ObjectGetter.getPairs(tcnames, true);
		ObjectGetter.apply(modeMap.values(), _m->_m.readTimeCourses(f));
	}
	
	/**
	 * Maps each entry to its region name, using "<undef>" for missing genes and undefined states,
	 * so equal tuples mean the same change pattern.
	 */
	Tuple toFuzzyTCKey(Vector<FuzzyGeneInfo> v){
		return Tuple.tupleFromCollection(ObjectGetter.map(v,_fgi->_fgi==null || _fgi.state<0 ? "<undef>" : ftable.get(_fgi.state).name));
	}
	HashMap<String,HashMap<String,HashMap<String,Tuple>>> mapper2tc2gene2fzkey = new HashMap<>();
	HashMap<String,HashMap<String,HashMap<String,Vector<FuzzyGeneInfo>>>> mapper2tc2gene2fzgenes = new HashMap<>();
	HashMap<String,HashMap<String,GeneTimeCourseInfo>> mapper2fuzzytcmap = null;

	/**
	 * Concatenates the probability vectors of all time points, substituting uniform values for
	 * missing entries, scales both to unit length and returns their dot product. Identical
	 * patterns give 1; the vectors must have equal length.
	 */
	double dotScore(Vector<FuzzyGeneInfo> v1,Vector<FuzzyGeneInfo> v2){
		if (v1.size()!=v2.size()) throw new FRuntimeException("invlalid input for dotcore vectors of unequal size (%d, %d)",v1.size(),v2.size());
		Vector<Double> dv1 = new Vector<>();
		Vector<Double> dv2 = new Vector<>();
		
		for(int i=0;i<v1.size();i++){
			dv1.addAll(v1.get(i)==null ? UNDEFINED_PROBS : ObjectGetter.toVector(v1.get(i).values));
			dv2.addAll(v2.get(i)==null ? UNDEFINED_PROBS : ObjectGetter.toVector(v2.get(i).values));
		}
		dv1 = NumUtils.toUnitVector(dv1); dv2 = NumUtils.toUnitVector(dv2);
		return NumUtils.getDOTScore(dv1, dv2);
	}
	public boolean gotTimeCourseData(){ return mapper2fuzzytcmap!=null; }
	/**
	 * A null mapper picks the first mapper with time-course data, and null ids mean all genes; ids
	 * without time-course info are dropped.
	 */
	public DataTable getTimeCourseTable(String mapper,Collection<String> ids){
		if (mapper==null){
			log.debug("mappers: %s\n",mapper2fuzzytcmap.keySet());
			mapper = ObjectGetter.first(mapper2fuzzytcmap.keySet());
		}
		Collection<String> inids = ids !=null ? ids : allgenes;
		HashMap<String,GeneTimeCourseInfo> m = mapper2fuzzytcmap.get(mapper);
		Vector<GeneTimeCourseInfo> v = ObjectGetter.map_and_filter(inids,_id->m.get(_id),_gci->_gci!=null);
		return GeneTimeCourseInfo.toTable(v,this);
	}
	
	/**
	 * Draws one group of bars per condition after the first, with one bar per fuzzy region name,
	 * on a fixed probability axis from 0 to 1.
	 */
	public BufferedImage getFuzzyDetailPlot(PlotCreator pc,String mapper,String tcname,String gene,Vector<FuzzyGeneInfo> data){
		if (data==null) return null;
		Vector<String> conds = timecourses.get(tcname);
		PlotCreator.BarPlotBuilder<Double> bp = pc.barplot("", 1.);
		Vector<String> labels = ObjectGetter.map(ftable,_fe->_fe.name);
		for(int i=1;i<conds.size();i++){
			FuzzyGeneInfo fgi = data.get(i-1);
			for(int j=0;j<labels.size();j++) bp.add(conds.get(i),labels.get(j), fgi.values[j]);
		}
		bp.compile("topright");
		pc.setTitle("%s: %s\n%s (%s)",mapper,tcname,id2symbol.get(gene),gene);
		pc.setLimits(null, null, 0., 1.);
		pc.setLabels("", "prob.", null);
		return pc.getImage();
	}
	/**
	 * Returns null when the mapper has no fuzzy data, and throws when the time course or gene is
	 * unknown.
	 */
	public BufferedImage getFuzzyDetailPlot(PlotCreator pc,String mapper,String tcname,String gene){
		String _mapper = mapper!=null ? mapper : ObjectGetter.first(mapper2tc2gene2fzgenes.keySet());
		if (!mapper2tc2gene2fzgenes.containsKey(_mapper)) return null;
		HashMap<String,Vector<FuzzyGeneInfo>> m = mapper2tc2gene2fzgenes.get(_mapper).get(tcname);
		if (m==null) throw new FRuntimeException("missing info for mapper: %s and timecourse: %s",mapper,tcname);
		Vector<FuzzyGeneInfo> data = m.get(gene);{
			if (data==null) throw new FRuntimeException("missing info for mapper: %s and timecourse: %s and gene: %s",mapper,tcname,gene);	
		}
		return getFuzzyDetailPlot(pc,_mapper, tcname, gene, data);
	}
	public BufferedImage getFuzzyDetailPlot(String mapper,String gene){
		String _mapper = mapper!=null ? mapper : ObjectGetter.first(mapper2tc2gene2fzgenes.keySet());
		PlotCreator pc = new PlotCreator();
		BufferedImage bim  = ImageUtils.vconcat(ObjectGetter.map(tcnames, _tn->getFuzzyDetailPlot(pc, _mapper, _tn, gene)));
		pc.destroy();
		return bim;
	}
	/**
	 * With a time-course name, each later condition is compared with its first; with null, the
	 * first condition of every time course is compared with that of the first time course. Each
	 * pair must be loaded for the mapper, else it throws.
	 */
	public Vector<Pair<RFCInfo,GeneInfo>> getTCInfos(String mapper,String gene,String tcname){
		Vector<Pair<RFCInfo,GeneInfo>> rv = new Vector<>();
		Vector<String> conds = tcname!=null ? timecourses.get(tcname) : ObjectGetter.map(tcnames, _tn->timecourses.get(_tn).get(0));
		for(int i=1;i<conds.size();i++){
			UPair<String> cp = UPair.createU(conds.get(i),conds.get(0));
			if (!condpair2mapper2fc.containsKey(cp)) throw new FRuntimeException("condpair %s requested for timecourse infos is not prepared condpairs: %s!",cp,condpair2mapper2fc.keySet());
			RFCInfo rfc = condpair2mapper2fc.get(cp).get(mapper);
			if (rfc==null) throw new FRuntimeException("mapper: %s for condpair %s requested for timecourse infos is not prepared!",mapper,cp);
			rv.add(Pair.create(rfc,rfc.data.get(gene)));
		}
		return rv;
	}

	/**
	 * Five zero quantiles, drawn as a flat box for the reference and for genes without data.
	 */
	static Vector<Double> MISSING_FOLDCHANGE = ObjectGetter.mapIndex(5,_i->0.);
	
	/**
	 * Throws for an unloaded pair or mapper and returns null for an unknown gene.
	 */
	BaseRInfoWithQ getSimpleFc(String mapper,UPair<String> condpair,String gene){
		if (!condpair2mapper2basefc.containsKey(condpair)) 
			throw new FRuntimeException("condition pair: %s not prepared with fold change quantile information",condpair);
		if (!condpair2mapper2basefc.get(condpair).containsKey(mapper)) 
			throw new FRuntimeException("condition pair: %s not prepared with fold change quantile information for mapper: %s",condpair,mapper);
		return condpair2mapper2basefc.get(condpair).get(mapper).get(gene);		
	}
	
	double getSimpleFcValue(String mapper,UPair<String> condpair,String gene,double def_value){
		BaseRInfoWithQ bfc = getSimpleFc(mapper,condpair,gene);
		return bfc==null ? def_value : bfc.fc;
	}
	Vector<Double> getFCQuantiles(String mapper,UPair<String> condpair,String gene){
		BaseRInfoWithQ bfc = getSimpleFc(mapper, condpair, gene);
		return bfc==null || bfc.quantiles==null ? MISSING_FOLDCHANGE : bfc.quantiles;
	}
	public BufferedImage getSimpleTimeCourseFcPlot(PlotCreator pc,String mapper,String gene){
		return getSimpleTimeCourseFcPlot(pc,mapper,gene,this.tcnamemapping);
	}

	public BufferedImage getTimeCourseScatterPlots(String mapper,Collection<String> ids){
		return getTimeCourseScatterPlots(mapper, ids, tcnamemapping);
	}
	public BufferedImage getTimeCourseScatterPlots(String mapper,Collection<String> ids,HashMap<String,String> tcnamemapping){
		PlotCreator pc = new PlotCreator();
		BufferedImage bim = getTimeCourseScatterPlots(pc,mapper,ids,tcnamemapping);
		pc.destroy();
		return bim;
	}

	/**
	 * Uses the simple fold change of each later time course's first condition against the first
	 * time course's first condition, with missing genes as 0. It scatters every pair of these,
	 * e.g. four time courses give three plots.
	 */
	public BufferedImage getTimeCourseScatterPlots(PlotCreator pc,String mapper,Collection<String> ids,HashMap<String,String> tcnamemapping){
		Vector<BufferedImage> v = new Vector<>();
		String master_tc = tcnames.get(0);
		String master_cond = timecourses.get(master_tc).get(0);
		String M = mapper!=null?mapper:ObjectGetter.first(mapper2fpkminfo.keySet());

		HashMap<String,HashMap<String,Double>> tc2id2fc = new HashMap<>();
		for(int i=1;i<tcnames.size();i++){
			UPair<String> CP = UPair.createU(timecourses.get(tcnames.get(i)).get(0), master_cond);
			tc2id2fc.put(tcnames.get(i),ObjectGetter.buildMap(ids,id->getSimpleFcValue(M, CP, id, 0.0)));
		}
		String mc = tcnamemapping==null ? master_tc : tcnamemapping.get(master_tc);
		for(int i=1;i<tcnames.size();i++){
			HashMap<String,Double> m1 = tc2id2fc.get(tcnames.get(i));
			String tc1 = tcnamemapping==null ? tcnames.get(i) : tcnamemapping.get(tcnames.get(i));
			for(int j=i+1;j<tcnames.size();j++){
				String tc2 = tcnamemapping==null ? tcnames.get(j) : tcnamemapping.get(tcnames.get(j)); 
				HashMap<String,Double> m2 = tc2id2fc.get(tcnames.get(j));
				pc.scatter("",ids, _id->m1.get(_id),_id->m2.get(_id));
				pc.setLabels(tc1+" vs "+mc, tc2+" vs "+mc, null);
				pc.setTitle(""+ids.size()+" entries");
				v.add(pc.getImage());
			}
		}
		return ImageUtils.vconcat(v);
	}
		
	/**
	 * Draws one line per id across the conditions of the chosen time course, each against the
	 * global reference; the reference compared with itself is plotted as 0.
	 */
	public BufferedImage getTimeCourseOverviewPlot(PlotCreator pc,String mapper,Collection<String> ids,String diffcond,HashMap<String,String> tcnamemapping){
		String master_tc = tcnames.get(0);
		String master_cond = timecourses.get(master_tc).get(0);
		String tcatthemiddle = tcnames.get((int) (0.5f*tcnames.size()));
		int num_timepoints = timecourses.get(tcnames.get(0)).size();
		String M = mapper!=null?mapper:ObjectGetter.first(mapper2fpkminfo.keySet());


		double maxval=0,minval=0;
		
		Iterator<Color> cit = ColorManager.getColorIterator();
		HashMap<String,Color> tc2c =  ObjectGetter.buildMap(tcnames,_n->cit.next());
		
		Vector<UPair<String>> diffconds = ObjectGetter.map(timecourses.get(diffcond), _c->UPair.createU(_c,master_cond)); 			

		Vector<Integer> r = IteratorUtils.rangev(diffconds);
		for(String id:ids){
			// The reference compared with itself plots as 0; condition names are compared by
			// value here.
			Vector<Double> v = ObjectGetter.map(diffconds, _cp->
										_cp.getFirst().equals(_cp.getSecond()) ? 0. : getSimpleFcValue(M, _cp,id,0.0));
			pc.line("",r, _i->r.get(_i),_i->v.get(_i)).setColor(Color.BLUE);
		}
		pc.setXTics(ObjectGetter.map(r, _i->{
			String n =diffconds.get(_i).getFirst(); 
			return Pair.create(_i+0., tcnamemapping ==null ? n : tcnamemapping.getOrDefault(n, n));
		}));
		pc.setTitle("%s, %d entries",diffcond,ids.size());
		pc.setLabels("", "log2(FC)", null);
		return pc.getImage();
	}
	public BufferedImage getTimeCourseOverviewPlot(String mapper,Collection<String> ids){ return getTimeCourseOverviewPlot(mapper, ids, tcnamemapping); }
	public BufferedImage getTimeCourseOverviewPlot(String mapper,Collection<String> ids,HashMap<String,String> tcnamemapping){
		PlotCreator pc = new PlotCreator();
		BufferedImage bim = ImageUtils.vconcat(ObjectGetter.map(tcnames, _tn->getTimeCourseOverviewPlot(pc, mapper, ids, _tn, tcnamemapping)));
		pc.destroy();
		return bim;
	}
	
	public BufferedImage getSimpleTimeCourseFcPlot(PlotCreator pc,String mapper,String gene,HashMap<String,String> tcnamemapping){
		return getSimpleTimeCourseFcPlot(pc,mapper,gene,tcnamemapping,null);
	}
	/**
	 * Adds one box of fold-change quantiles per time point and time course; a condition name with
	 * exactly one underscore is labelled by its second part, e.g. "tcA_6h" gives "6h". Black is
	 * swapped for dark gray, and the upper y limit is the largest quantile plus 4.
	 */
	public BufferedImage getSimpleTimeCourseFcPlot(PlotCreator pc,String mapper,String gene,HashMap<String,String> tcnamemapping
													,File outdir_other_formats){
		BoxPlotBuilder bpb = pc.buildBoxPlot();
		String master_cond = timecourses.get(tcnames.get(0)).get(0);
		String tcatthemiddle = tcnames.get((int) (0.5f*tcnames.size()));
		int num_timepoints = timecourses.get(tcnames.get(0)).size();
		mapper = mapper!=null ? mapper :ObjectGetter.first(mapper2fpkminfo.keySet()); 
		double maxval=0,minval=0;
		
		Iterator<Color> cit = ColorManager.getColorIterator();
		
		Function<Color,Color> b2g = _c->_c!=Color.BLACK ? _c : Color.DARK_GRAY;
		HashMap<String,Color> tc2c =  ObjectGetter.buildMap(tcnames,_n->b2g.apply(cit.next()));
		
		for(int i=0;i<num_timepoints;i++) for(String tcn:tcnames){
			String diffcond = timecourses.get(tcn).get(i);
			String[] sp = diffcond.split("_");
			String timepoint_label = sp.length==2 ? sp[1] : diffcond;
			Vector<Double> q = diffcond.equals(master_cond) ? MISSING_FOLDCHANGE : getFCQuantiles(mapper, UPair.createU(diffcond,master_cond),gene);
			maxval = Math.max(maxval,NumUtils.max(q));
			minval = Math.min(minval,NumUtils.min(q));
			String tcname = tcnamemapping==null ? tcn : tcnamemapping.get(tcn);
			bpb.addBox(timepoint_label, i==0 ? tcname : null, q,tc2c.get(tcn),tcn.equals(tcatthemiddle));
		}
		pc.setTitle(id2symbol.get(gene));
		pc.setLimits(null, null,minval, maxval+4);
		pc.setLabels("", "log2(FC)", null);
		if (outdir_other_formats!=null) pc.writeInMultipleFormats(new File(outdir_other_formats,id2symbol.get(gene)));
		return bpb.plot("topright");
	}

	/**
	 * One box per replicate pair spanning its lower and upper fold-change bound with their
	 * midpoint; the condition name labels only the middle box of each gene entry, and missing gene
	 * entries are skipped.
	 */
	public BufferedImage getTimeCourseFcPlot(PlotCreator pc,String mapper,Vector<Pair<RFCInfo,GeneInfo>> fcinfos){
		PlotCreator.BoxPlotBuilder bpb = pc.buildBoxPlot();
		String gn = null;
		for(int i=0;i<fcinfos.size();i++){
			GeneInfo gi = fcinfos.get(i).getSecond();
			if (gi==null) continue;
			gn = gi.id;
			int n = gi.infos.size();
			String name = fcinfos.get(i).getFirst().c1;
			int middle = (int) (0.5 * gi.infos.size());
			for(int j=0;j<gi.infos.size();j++){
				RepPairInfo rpi = gi.infos.get(j);
				bpb.addBox(j==middle ? name :"", 
						ObjectGetter.toVector(rpi.fc_lower,rpi.fc_lower,0.5*(rpi.fc_lower+rpi.fc_upper),rpi.fc_upper,rpi.fc_upper)
						);
			}
		}
		pc.setTitle("mapper: %s ref: %s\ngene: %s (%s)",mapper,fcinfos.get(0).getFirst().c2,  id2symbol.get(gn),gn);
		pc.setLabels("", "log2(FC)", null);
		return bpb.plot();
	}
	public BufferedImage getTimeCourseFcPlot(PlotCreator pc,String mapper,String tcname,String gene){
		return getTimeCourseFcPlot(pc,mapper,getTCInfos(mapper,gene,tcname));
	}
	
	/**
	 * The first plot compares time courses with each other; one plot per time course follows.
	 */
	public BufferedImage getTimeCourseDetailPlot(String mapper,String gene){
		final String _mapper = mapper!=null ? mapper : ObjectGetter.first(mapper2tc2gene2fzgenes.keySet());
		if (!mapper2tc2gene2fzgenes.containsKey(_mapper)) return null;
		PlotCreator pc = new PlotCreator();

		Vector<BufferedImage> plots = ObjectGetter.toVector(getTimeCourseFcPlot(pc,_mapper,(String)null,gene));
		plots.addAll( ObjectGetter.map(tcnames, _tn->getTimeCourseFcPlot(pc,_mapper,_tn,gene)) );
		pc.destroy();
		return  ImageUtils.vconcat(plots);
	}
	
	public Vector<String> getGenes(){ return ObjectGetter.toVector(allgenes);}
	
	/**
	 * Keeps genes whose every replicate pair has reliable_mes_pval below 0.05 and returns the
	 * midpoint of their mean lower and mean upper bound.
	 */
	Vector<Double> getFCDistrib(String c1,String c2,String mapper){
		UPair<String> req = UPair.createU(c1,c2);
		if (!condpair2mapper2fc.containsKey(req)){ throw new FRuntimeException("unknown condition pair: %s requested, got: %s",req, condpair2mapper2fc.keySet()); }
		Vector<GeneInfo> genes = ObjectGetter.filter(condpair2mapper2fc.get(req).get(mapper).data.values(),
				_gi->_gi.infos.size()== ObjectGetter.filteredSize(_gi.infos, _ri->_ri.reliable_mes_pval<0.05));
		return ObjectGetter.map(genes, _gi->0.5*(NumUtils.mean(_gi.infos, _ri->_ri.fc_lower) + NumUtils.mean(_gi.infos, _ri->_ri.fc_upper)));
	}
	
	void configFCPlot(PlotCreator pc,double minx,double maxx){
		pc.setLabels("log2(FC)", "freq.", "topright");			
		// The x range is clipped to at most -4..4.
		pc.setLimits(Math.max(minx, -4), Math.min(maxx, 4), null, null);
	}
	
	/**
	 * Per mapper, writes one histogram of every later time course's first condition against the
	 * global reference, then one per time course comparing its later conditions with its own
	 * first.
	 */
	public void writeDiffResults(File od){
		Vector<String> mappers = ObjectGetter.toSortedVector(mapper2fpkminfo.keySet(),true);
		PlotCreator pc = new PlotCreator();
		for(String mapper:mappers){
			String ref = timecourses.get(tcnames.get(0)).get(0);
				double minx=  0, maxx=0 ;
				for(int i=1;i<tcnames.size();i++){
					String test = timecourses.get(tcnames.get(i)).get(0);
					Vector<Double> fcv =  getFCDistrib(test,ref,mapper);
					
					minx=Math.min(minx, NumUtils.min(fcv));
					maxx=Math.max(maxx, NumUtils.max(fcv));
					pc.hist(String.format("%s (%d)",test,fcv.size()), fcv, 30,false,false);
				}
				configFCPlot(pc,minx,maxx);
				pc.setTitle("ref: %s",ref);
				pc.writeImage(new File(od,String.format("%s_%s_othertc.png",mapper,ref)));
			
			for(String tc:tcnames){
				Vector<String> names = timecourses.get(tc);
				String r = names.get(0);
				minx=  0;
				maxx=0 ;
				for(int i=1;i<names.size();i++){
					String test = names.get(i);
					Vector<Double> fcv =  getFCDistrib(test,r,mapper);
					minx=Math.min(minx, NumUtils.min(fcv));
					maxx=Math.max(maxx, NumUtils.max(fcv));
					pc.hist(String.format("%s (%d)",test,fcv.size()), fcv, 50, false,false);
				}
				pc.setTitle("ref: %s",r);
				configFCPlot(pc,minx,maxx);
				pc.writeImage(new File(od,String.format("%s_%s_tc.png",mapper,r)));
			}
		}
		pc.destroy();
	}

	/**
	 * Needs time courses and fuzzy tables; otherwise it does nothing. Per mapper and time course
	 * it collects each gene's fuzzy infos in condition order against the global reference, stores
	 * the change-pattern key per gene, and records dot scores for every pair of time courses.
	 */
	public void evalTimeCourseFuzzyTable(){
		if (!(timecourses==null || ftable==null)){
			Vector<String> mappers = ObjectGetter.toSortedVector(mapper2fpkminfo.keySet(),true);
			mapper2fuzzytcmap = new HashMap<>();
			for(String mapper:mappers){
				HashMap<String,HashMap<String,Tuple>> tc2genestate = new HashMap<>();
				mapper2tc2gene2fzkey.put(mapper, tc2genestate);
			
				Vector<String> tckeys = tcnames;
				log.debug("%s condpairs: %s\n",mapper,condpair2mapper2fgenes.keySet());
				
				HashMap<String,GeneTimeCourseInfo> h = new HashMap<>();
				mapper2fuzzytcmap.put(mapper,h);

				for(String tc:tckeys){
					Vector<String> conds = timecourses.get(tc);
					HashMap<String,Vector<FuzzyGeneInfo>> gene2infos = new HashMap<>();
					String ref = timecourses.get(tcnames.get(0)).get(0);

					for(int i=0;i<conds.size();i++){
						String testcond=conds.get(i);
						if (log.isTraceEnabled()){
							System.out.printf("mapper: %s %s get genes for %d ::  %s vs %s :: %s keys: %s\n",
									mapper,tc,i, conds.get(i), ref, UPair.createU(testcond,ref), condpair2mapper2fgenes.keySet());
						}
						// The reference compared with itself gets a default middle-state info for
						// every gene instead of a file lookup.
						HashMap<String,FuzzyGeneInfo> m = testcond.equals(ref) ? 
										ObjectGetter.buildMap(getGenes(),_id->new FuzzyGeneInfo(_id, ftable.size())) :
										condpair2mapper2fgenes.get(UPair.createU(testcond,ref)).getOrDefault(mapper,null);
						
						if (m==null) throw new FRuntimeException("missing fuzzy info for condpair: %s for mapper: %s",UPair.createU(conds.get(i),ref),mapper);
						for(String g:allgenes){
							FuzzyGeneInfo fgi = m.get(g);
							// Genes without fuzzy info for a condition add a null entry, keeping
							// positions aligned with the conditions.
							MapBuilder.updateV(gene2infos, g, fgi);
						}
					}
					for(Map.Entry<String,Vector<FuzzyGeneInfo>> e:gene2infos.entrySet()){
						GeneTimeCourseInfo gtc =GeneTimeCourseInfo.getOrAdd(h, e.getKey());
						gtc.tc2key.put(tc,toFuzzyTCKey(e.getValue()));
					}
					MapBuilder.updateM(mapper2tc2gene2fzgenes, mapper, tc, gene2infos);

					// A gene counts as defined only when every condition has an entry with a
					// state.
					Vector<String> defined = ObjectGetter.filter(gene2infos.keySet(), _k->gene2infos.get(_k)!=null && 0==ObjectGetter.filteredSize(gene2infos.get(_k),_fgi->_fgi==null || _fgi.state<0));
					HashMap<Tuple,HashSet<String>> changetype2sets  = ObjectGetter.buildReverseMultiMap(defined,(MapGetter<String,Tuple>) _g->toFuzzyTCKey(gene2infos.get(_g)));
					Vector<Pair<Tuple,Integer>> t2size = ObjectGetter.toSortedVector(
										ObjectGetter.map(changetype2sets.entrySet(),_e->Pair.create(_e.getKey(), _e.getValue().size())),
										_p->_p.getSecond(),
										false);
					// Courses with no defined gene get an empty map in tc2genestate and skip the
					// statistics below.
					if (defined.size()==0) { tc2genestate.put(tc, new HashMap<>()); continue; }

					tc2genestate.put(tc,ObjectGetter.buildMap(defined, _s->toFuzzyTCKey(gene2infos.get(_s))));
							
					HashMap<String,HashSet<String>> timecourse2genesets = new HashMap<>();

					double norm = 100./defined.size();
					int rank = 0;
					if (log.isTraceEnabled()){
						log.trace("most frequent change types for %s\n",tc);
						BufferPrintWriter bpw = new BufferPrintWriter();
						bpw.printf("series_label\tnum_genes\tgenes\n");
						for(Pair<Tuple,Integer> p:t2size){
							Tuple t = p.getFirst();
							String label = StringUtils.joinObjects(",", ObjectGetter.toVector(IteratorUtils.getIntIterator(1, t.cardinality())), _i-> t.getAsString(_i));
							bpw.printf("%s\t%d\t%s\n",label,p.getSecond(),StringUtils.join(",", ObjectGetter.toSortedVector(changetype2sets.get(p.getFirst()), true)));
							System.out.printf("\t%s: %d (%2.2f %%)\n%s\n",p.getFirst(), p.getSecond(),p.getSecond()*norm,changetype2sets.get(p.getFirst()));
						}
						
						log.trace(">%s\n%s\n",tc,bpw.getBuffer());
					}
				}
				Vector<Vector<Tuple>> states = new Vector<>();
				for(int i=0;i<tckeys.size();i++){
					states.add(ObjectGetter.toVector(ObjectGetter.toSet(tc2genestate.get(tckeys.get(i)).values())));
				}
					
				for(int i=0;i<tckeys.size();i++){
					
					HashMap<String,Tuple> s1 = tc2genestate.get(tckeys.get(i));
					HashMap<String,Vector<FuzzyGeneInfo>> m1 = mapper2tc2gene2fzgenes.get(mapper).get(tckeys.get(i)); 
					
					for(int j=i+1;j<tckeys.size();j++){
						HashMap<String,Vector<FuzzyGeneInfo>> m2 = mapper2tc2gene2fzgenes.get(mapper).get(tckeys.get(j));
						for(GeneTimeCourseInfo gtci:h.values())
							gtci.tcpair2ds.put(UPair.createU(tckeys.get(i),tckeys.get(j)), dotScore(m1.get(gtci.gene), m2.get(gtci.gene)));
						
						HashMap<String,Tuple> s2 = tc2genestate.get(tckeys.get(j));
						Set<String> is = SetInfo.intersect(s1.keySet(),s2.keySet());
						Vector<Tuple3<String,Tuple,Tuple>> diff = ObjectGetter.filter_and_map(is, _s->!s1.get(_s).equals(s2.get(_s)),_s->Tuple3.create(_s,s1.get(_s),s2.get(_s)));
						HashMap<UPair<Tuple>,HashSet<String>> diff2genes = ObjectGetter.buildMultiMap(diff,_t->UPair.createU(_t.get1(),_t.get2()),_t->_t.get0());
						Vector<Pair<UPair<Tuple>,Integer>> t2size = ObjectGetter.toSortedVector(ObjectGetter.map(diff2genes.entrySet(),_e->Pair.create(_e.getKey(), _e.getValue().size())), _p->_p.getSecond(), false);
						log.trace("%s vs %s got %d (%d defined) diff genes, %d categories\n",tckeys.get(i),tckeys.get(j),diff.size(),is.size(),t2size.size());
						
						double norm = 100./diff.size();
						int rank = 0;
						for(Pair<UPair<Tuple>,Integer> d:t2size){
							log.trace("\t %s vs %s : %d (%2.2f %%)\n",d.getFirst().getFirst(),d.getFirst().getSecond(),d.getSecond(),norm*d.getSecond());
							if (++rank>=10) break;
						}
						HashMap<String,Vector<FuzzyGeneInfo>> h1 = mapper2tc2gene2fzgenes.get(mapper).get(tckeys.get(i));
						HashMap<String,Vector<FuzzyGeneInfo>> h2 = mapper2tc2gene2fzgenes.get(mapper).get(tckeys.get(j));
						
						ObjectGetter.map(h1.keySet(),_s->Pair.create(_s, dotScore(h1.get(_s), h2.get(_s))));
						
					}
				}
			}
			// Only instances holding a different modeMap are evaluated again; after readConfig all
			// share one map, so none are.
			ObjectGetter.apply(ObjectGetter.filter(modeMap.values(), _m->_m.modeMap!=modeMap), _m->_m.evalTimeCourseFuzzyTable());
		}
	}

	/**
	 * For each located region, collects overlapping gene annotations on the same strand, or any
	 * strand when the region has none. For every mapper and condition pair it takes the largest
	 * difference p-value against those parents, then applies Benjamini-Hochberg adjustment over
	 * all regions.
	 */
	public void normalize(RNASeqInfo parent,GTFAnnotation gtf){
		if (this.id2location==null) throw new FRuntimeException("need location info to normalize");
		HashMap<String,Vector<String>> id2normids = new HashMap<>();
		for(Map.Entry<String,MultiIsoformRegion> e:id2location.entrySet()){
			MultiIsoformRegion m = e.getValue();
			Vector<String> ovs =  ObjectGetter.filter_and_map(gtf.getOverlappingGeneInfos(m.chr, m.start,m.end), _gi->m.strand==null || m.strand.booleanValue()==_gi.strand, _gi->_gi.gene);
			if (ovs.size()==0) continue;
			id2normids.put(e.getKey(), ovs);
		}
		log.info("%s got %d/%d ids to normalize\n",mode,id2normids.size(),id2location.size());
		if (id2normids.size()==0) return;
		
		for(String mapper:mapper2fpkminfo.keySet()){
			File parent_tsv = parent.mapper2genedata.get(mapper);
			File tsv = this.mapper2genedata.get(mapper);
			log.info("mapper: %s parent: %s this: %s\n",mapper,parent.mapper2genedata.keySet(),this.mapper2genedata.keySet());
			log.info("parent: %s tsv: %s cond2samples: %s\n",parent_tsv.getAbsolutePath(),tsv.getAbsolutePath(),this.cond2samples);
			ProbFCCalculator pfc_parent = new ProbFCCalculator(parent_tsv,this.cond2samples,null);
			ProbFCCalculator pfc = new ProbFCCalculator(tsv, this.cond2samples,null);
			for(UPair<String> up:this.condpair2mapper2fc.keySet()){
				Vector<BaseRInfo> corrl = new Vector<>();
				int ncorr = 0;
				for(Map.Entry<String,Vector<String>> e:id2normids.entrySet()){
					String id =e.getKey();
					// Genes without base FC data for this pair and mapper are skipped.
					BaseRInfo base = this.condpair2mapper2basefc.getOrDefault(up, new HashMap<>()).getOrDefault(mapper, new HashMap<>()).get(id);
					// Regions without simple fold-change data for this pair and mapper are left
					// out of the adjustment.
					if (base==null) continue;
					Vector<Double> c1_target = pfc.getGeneData(id, up.getFirst()),
							c2_target = pfc.getGeneData(id, up.getSecond());
					double worstpval = 0;
					for(String pid:e.getValue()){
						Vector<Double> c1_parent = pfc_parent.getGeneData(pid, up.getFirst()),
								c2_parent = pfc_parent.getGeneData(pid, up.getSecond());
						DiffChangeInfo dci = FCRegionProbCalculator.calcDiffChanges(UPair.createU(c1_target, c2_target), UPair.createU(c1_parent, c2_parent),1.5,0.1,false);
						worstpval = Math.max(worstpval,dci.pval);
					}
					base.pval_diff_from_parent = worstpval;
					corrl.add(base);
				}
				BenjaminiHochberg.adjust_pvalues(corrl, _p->_p.pval_diff_from_parent,_p->_p.getFirst().pval_diff_from_parent = _p.getSecond());
				// Logs regions significant on their own (pval < 0.05) whose adjusted difference
				// from the parent is above 0.05, out of all significant ones.
				log.info("%s:%s corrected %d /%d\n",mapper,up,ObjectGetter.filteredSize(corrl, _b->_b.pval<0.05 && _b.pval_diff_from_parent>0.05),ObjectGetter.filteredSize(corrl, _b->_b.pval<0.05));
			}
		}
	}

	public static RNASeqInfo readIntergenic(File base,File intergenic,File vectors){
		RNASeqInfo rsi = new RNASeqInfo(base,intergenic,MODE.INTERGENIC);
		rsi.readLocation(vectors);
		return rsi;
	}
	
	/**
	 * An organism name resolves to its genome annotation; null skips normalization.
	 */
	public static RNASeqInfo read(File base,File gene,File intergenic,File intronic,String org,File intergenic_regions,File intronic_regions){
		return read(base,gene,intergenic,intronic, org==null ? null : ConfigManager.getGenomicOrganism(org).getAnnot(),intergenic_regions,intronic_regions);
	}
	/**
	 * Only the gene instance gets the other modes in its modeMap; intergenic and intronic data are
	 * normalized against it only when both a region file and an annotation are given.
	 */
	public static RNASeqInfo read(File base,File gene,File intergenic,File intronic,GTFAnnotation gtf,File intergenic_regions,File intronic_regions){
		RNASeqInfo rsi = new RNASeqInfo(base,gene,MODE.GENE);
		if (intergenic!=null){
				RNASeqInfo igrsi = rsi.addMode(MODE.INTERGENIC,new RNASeqInfo(base,intergenic,MODE.INTERGENIC));
				if (intergenic_regions!=null && gtf!=null){
					igrsi.readLocation(intergenic_regions);
					igrsi.normalize(rsi, gtf);
				}
		}
		if (intronic!=null){
			RNASeqInfo intronrsi = rsi.addMode(MODE.INTRONIC, new RNASeqInfo(base,intronic,MODE.INTRONIC));
			if (intronic_regions!=null && gtf!=null){
				intronrsi.readLocation(intronic_regions);
				intronrsi.normalize(rsi, gtf);
			}
		}
		return rsi;
	}
	
	/**
	 * Loads the config, then runs exactly one action: probe search, the cattimecourse count, or
	 * plot export followed by the overview windows.
	 */
	public static void main(String[] args){
		SimpleOptionParser cmd = new SimpleOptionParser("cfg","showtctable","exporttcplots","od","tcnamemapping","searchbyprobes","mode","cattimecourse");
		
		cmd.setFile("cfg","exporttcplots","tcnamemapping","searchbyprobes");
		cmd.setDir("od");
		cmd.setDefault("mode", "gene");
		cmd.setOptional("od","exporttcplots","tcnamemapping","searchbyprobes");
		cmd.setSwitches("showtctable","cattimecourse");
		if (!OptionParser.parseParams(args, true, false, true, cmd)) return;
		HashMap<MODE,RNASeqInfo> data = RNASeqInfo.readConfig(cmd.getFile("cfg"));
		RNASeqInfo rsi = data.get(MODE.get(cmd.getValue("mode")));
		
		// Builds the filters of every mode once; the results are discarded.
		ObjectGetter.apply(data.values(), _d->_d.getFilters(1,1));
		System.out.printf("diff overview: %s\n",rsi.getDiffOverview().getSize());
		
		File searchbyprobes = cmd.getOptionalFile("searchbyprobes");
		// Prints for each probe id the experiments and region ids carrying it, then exits.
		if (searchbyprobes!=null){
			for(String s:FileUtils.readSet(searchbyprobes)){
				System.out.printf("next probe: %s\n",s);
				for(Map.Entry<String,HashMap<String,Vector<MicroarrayProbeDiffResult>>> e:rsi.microArrayProbeData.entrySet()){
					Vector<String> ids = ObjectGetter.filter_and_map(e.getValue().entrySet(), _e->null!=ObjectGetter.filterOne(_e.getValue(),_mpd->_mpd.probe_id.equals(s)),_e->_e.getKey());
					if (ids.size()==0) continue;
					System.out.printf("%s in %s got %s\n",e.getKey(),s,ids);
				}
			}
			return;
		}
		File exportplots = cmd.getOptionalFile("exporttcplots");
		// Symbols are turned into ids through the reversed symbol map; the od option must be
		// given.
		if (exportplots!=null){
			HashSet<String> symbols = FileUtils.readSet(exportplots);		
			HashMap<String,String> s2i = ObjectGetter.reverseMap(rsi.id2symbol);
			PlotCreator pc = new PlotCreator();
			String mapper = ObjectGetter.first(rsi.mapper2fpkminfo.keySet());
			File od = cmd.getFile("od");
			File tcmapping = cmd.getOptionalFile("tcnamemapping");
			HashMap<String,String> tcnamemapping = tcmapping==null ? null : FileUtils.readMap(tcmapping, "\t",0,1);
			for(String s:symbols){
				ImageUtils.saveImage(rsi.getSimpleTimeCourseFcPlot(pc,mapper, s2i.get(s),tcnamemapping,od), new File(od,s+".png"));
			}
			pc.destroy();
		}
		
		// Counts genes with an absolute simple fold change above 0.8 and p below 0.05 in any
		// condition against the global reference for the first mapper.
		if (cmd.isSet("cattimecourse")){
			String mapper = ObjectGetter.first(rsi.mapper2tc2gene2fzgenes.keySet());
			HashSet<String> signif_genes = new HashSet<>();
			for(String g:rsi.getGenes()){
				String master = rsi.timecourses.get(rsi.tcnames.get(0)).get(0);
				for(String tcn:rsi.tcnames){
					Vector<String> v = rsi.timecourses.get(tcn);
					for(String cond:v){
						if (cond.equals(master)) continue;
						BaseRInfoWithQ b = rsi.getSimpleFc(mapper, UPair.createU(cond,master), g);
						if (Math.abs(b.fc)>0.8 && b.pval<0.05){
							signif_genes.add(g);
						}
					}
				}
			}
			System.out.printf("got %d signif genes somewhere\n",signif_genes.size());
			return;
		}
		
		if (cmd.isSet("showtctable")){
			rsi.evalTimeCourseFuzzyTable();
			DataTable dt = rsi.getTimeCourseTable(null,null);
			PagedDataTable.getDetailViewFrame(dt, null,null)
							.addMenu("show fc details", og->ImageUtils.showImage("details", rsi.getTimeCourseDetailPlot(null,og.getString("id")), false))
							.addMenu("show fuzzy details",og->ImageUtils.showImage("details", rsi.getFuzzyDetailPlot(null,og.getString("id")), false));
		}
		
		PagedDataTable.getDetailViewFrame(rsi.getDiffOverview(),null,null);
		
	}
}
