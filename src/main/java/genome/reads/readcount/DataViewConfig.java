/*
 * Builds a multi-panel read-coverage view from an XML configuration and fills per-position sense
 * and antisense coverage arrays for one genomic region at a time. Each panel maps a data label to
 * handlers. A source handler reads a BAM file through a CountExtractor or asks a user callback for
 * coverage, while a derived handler holds only a filter and receives reads forwarded by its source
 * handler's CoverageGetter. The outer fetchRegion must run first, because it stores the region
 * start that every CoverageGetter subtracts from read coordinates. Derived panels are inserted
 * after their source panel, so in the fetch loop each source has already streamed its reads into
 * its children before their coverage is compiled.
 */
package genome.reads.readcount;

import config.ConfigManager;

import genome.GTFAnnotation;
import genome.Gene;
import genome.GenomicRegionVector;
import genome.Organism;
import genome.Transcript;
import genome.reads.BAMHandler;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import lmu.utils.ColorManager;
import lmu.utils.EnumGetter;
import lmu.utils.FRuntimeException;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Region1D;
import lmu.utils.SimpleOptionParser;
import lmu.utils.UPair;
import lmu.utils.XMLUtils;
import lmu.utils.tuple.Tuple3;
import lmu.utils.tuple.Tuple4;

import org.jdom.Element;

public class DataViewConfig {
	IsoformRegionGetter annot;
	/**
	 * Padding around genes, passed to every CountExtractor and to the location queries in main.
	 */
	int around_genes = 500;
	/**
	 * Order matters: fetchRegion walks this list front to back, and derived panels must follow
	 * their source so the source has fed them before their coverage is compiled.
	 */
	public Vector<DataPanelConfig> panels = new Vector<DataViewConfig.DataPanelConfig>();

	/**
	 * Chromosome, start and end of the last fetched region; CoverageGetter.process subtracts the
	 * start, so this must be set before any handler fetches.
	 */
	Tuple3<String, Integer, Integer> current_region;
	
	public DataViewConfig(IsoformRegionGetter annot) {
		this.annot = annot;
	}

	/**
	 * Reads an optional base directory from the root element and builds one panel per view child;
	 * relative data paths in those panels resolve against it.
	 */
	public DataViewConfig(IsoformRegionGetter annot, Element e) {
		this.annot = annot;
		String bn = XMLUtils.getAttrib(e, "base", null, false);
		File base = bn == null ? null : new File(bn);
		for(Element de : XMLUtils.getChildren(e, "view")) {
			panels.add(new DataPanelConfig(base, de));
		}
	}

	/**
	 * Relation a derived panel tests between a read and one split; each constant carries the
	 * default colour used when split panels are added without explicit colours.
	 */
	public enum SplitFilterType {
		SUPPORT(Color.GREEN),
		CONTRADICT(Color.RED),
		WITHIN_INTRON(Color.DARK_GRAY);
		
		Color std_color;
		
		SplitFilterType(Color c) {
			std_color = c;
		}
	}
	
	static class SplitFilterer implements ReadFilterer {

		String chr; Boolean strand; UPair<Integer> split; SplitFilterType type;
		boolean only_fragments = false;
		Logger log = LogConfig.getLogger();

		public SplitFilterer(String chr, Boolean strand, UPair<Integer> split, SplitFilterType type, boolean only_fragments) {
			this.chr = chr;
			this.strand = strand;
			this.split = split;
			this.type = type;
			this.only_fragments = only_fragments;
		}

		@Override
		public boolean isValid(CountExtractor.ChrInfo chr, HashSet<UPair<Integer>> splits,
				HashSet<UPair<Integer>> deletions, CountExtractor.ReadClassificationInfo rci) {
			// Inconsistent reads are rejected, and with only_fragments so is any read whose
			// pcr_index is above zero.
			if(rci.inconsistent) return false;
			if(only_fragments && rci.pcr_index > 0) return false;
			// Strand is compared only when both the read and the filter know it; a null on either
			// side accepts both strands.
			if(rci.strand != null && strand != null && rci.strand != strand) return false;
			switch(type) {
			case SUPPORT:
				// Exact match of the split's coordinate pair among the read's own splits.
				return splits.contains(split);
			case CONTRADICT:
				// true, if one of the read's regions covers one of the split positions
				return 0 < ObjectGetter.filteredSize(rci.merged_vector.getRegions(), _r -> _r.contains(split.getFirst()) || _r.contains(split.getSecond()));
			case WITHIN_INTRON:
				// Strict bounds: for split (100, 200) a read spanning 150-180 is inside, while one
				// starting at exactly 100 is not.
				return rci.merged_vector.getX1() > split.getFirst() && rci.merged_vector.getX2() < split.getSecond();
			default:
				return false;
			}
		}
		
	}
	
	/**
	 * Accepts a read that lies within any of the given region vectors on a matching strand; with
	 * check_splits the read must also pass isSubVector for that vector.
	 */
	static class RegionFilterer implements ReadFilterer {
		Collection<GenomicRegionVector> grvs;
		boolean check_splits = false;
		
		public RegionFilterer(Collection<GenomicRegionVector> grvs, boolean check_splits) {
			this.grvs = grvs;
			this.check_splits = check_splits;
		}

		@Override
		public boolean isValid(CountExtractor.ChrInfo chr, HashSet<UPair<Integer>> splits,
				HashSet<UPair<Integer>> deletions, CountExtractor.ReadClassificationInfo rci) {
			if(rci.inconsistent) return false;
			for(GenomicRegionVector grv : grvs) {
				// Strand only filters when the read's strand is known; reads of unknown strand are
				// tested against every vector.
				if(rci.strand != null && grv.strand != rci.strand) continue;
				if(!grv.contains(rci.merged_vector)) continue;
				// Without check_splits containment alone is enough; otherwise the loop keeps
				// trying further vectors until one also passes isSubVector.
				if(!check_splits) return true;
				if(grv.isSubVector(rci.merged_vector)) return true;
			}
			return false;
		}
	}
	
	/** add a number of panels based on the read set's overlap with the given GenomicRegionVectors for each data panel**/
	public void addRegionFilteredPanels(String suffix, Collection<GenomicRegionVector> grvs, boolean check_splits) {
		addFilteredPanels(suffix, new RegionFilterer(grvs, check_splits));
	}

	/**
	 * Adds one derived handler per SplitFilterType, three per unfiltered source handler, each
	 * labelled with spname and its type.
	 */
	public void addAllSplitFilteredPanels(String suffix, String chr, Boolean strand, boolean only_fragments, String spname, UPair<Integer> split) {
		addSplitFilteredPanels(suffix, chr, strand, spname, split, only_fragments, SplitFilterType.values());
	}

	
	public void addSplitFilteredPanels(String suffix, String chr, Boolean strand, String spname, UPair<Integer> split, boolean only_fragments, SplitFilterType ... info_types) {
		// Wraps each requested type into a label, split, type and default-colour tuple for the
		// general overload.
		addSplitFilteredPanels(suffix, chr, strand, ObjectGetter.map(ObjectGetter.toVector(info_types), t -> Tuple4.create(spname, split, t, t.std_color)), only_fragments);
	}
	
	public void addSplitFilteredPanels(String suffix, String chr, Boolean strand, Collection<Tuple4<String, UPair<Integer>, SplitFilterType, Color>> splits, boolean only_fragments) {
		addFilteredPanels(suffix, ObjectGetter.map(splits, t -> {
					// Colour goes only to the strand the filter keeps: strand true colours sense
					// only, false antisense only, null both; the other side stays null on the
					// derived handler.
					UPair<Color> uc = strand == null ? UPair.createU(t.get3(), t.get3()) : strand==true ? UPair.createU(t.get3(), null) : UPair.createU(null, t.get3());
					// Label is the type name alone when no split name is given, otherwise for
					// example "s1:SUPPORT".
					return Tuple3.create(t.get0()==null ? ""+t.get2() : String.format("%s:%s", t.get0(), t.get2()), new SplitFilterer(chr, strand, t.get1(), t.get2(), only_fragments), uc);
					}
				));
	}

	/**
	 * Rebuilds the panel list, inserting each derived panel after its source panel and any
	 * non-source panels already following it. Example: [A, B', C] with A and C as sources becomes
	 * [A, B', A+suffix, C, C+suffix].
	 */
	public void addFilteredPanels(String suffix, Collection<Tuple3<String, ReadFilterer, UPair<Color>>> multifilter) {
		Vector<DataPanelConfig> npanels = new Vector<DataViewConfig.DataPanelConfig>();
		DataPanelConfig lastsrc = null;
		for(DataPanelConfig dpc : panels) {
			if(!dpc.src_panel) {npanels.add(dpc);continue;}
			
			if(lastsrc != null) npanels.add(lastsrc.createFromFilter(suffix, multifilter));
			lastsrc = dpc;
			npanels.add(dpc);
		}
		// The last source panel has no later source to trigger its insertion, so its derived panel
		// is added after the loop.
		if(lastsrc != null) npanels.add(lastsrc.createFromFilter(suffix, multifilter));
		panels = npanels;
	}
	
	public void addFilteredPanels(String suffix, ReadFilterer filterer) {
		// A single unnamed, uncoloured filter: derived handlers keep the source label and colours.
		addFilteredPanels(suffix, ObjectGetter.toVector(Tuple3.create(null, filterer, null)));
	}

	
	/**
	 * Drops every derived panel and detaches their coverage getters from the source handlers, so
	 * later fetches no longer fill arrays of removed handlers.
	 */
	public void clearDerivedPanels() {
		panels = ObjectGetter.filter(panels, _p -> _p.src_panel);
		for(DataPanelConfig dpc : panels)
			for(Vector<DataHandler> dhv : dpc.source2data.values())
				for(DataHandler dh : dhv)
					dh.child_cov_getter.clear();
	}
	
	public class ReadInfoRequestConfiguration {
		public HashSet<GenomicRegionVector> compatible_with = new HashSet<GenomicRegionVector>();
		public HashSet<GenomicRegionVector> exclude_compatible_with = new HashSet<GenomicRegionVector>();
		public HashSet<UPair<Integer>> compatible_with_splits = new HashSet<UPair<Integer>>();
		public UPair<Integer> accepted_fr_length_tolerance;
		public ReadInfoRequestConfiguration() {
		}
		
		/**
		 * Clears only the chosen sets; exclude_compatible_with and the length tolerance are left
		 * as they are.
		 */
		public void reset(boolean regvecs, boolean splits) {
			if(regvecs)
				compatible_with.clear();
			if(splits)
				compatible_with_splits.clear();
		}

		public void setTranscript(Transcript t) {
			
		}
		
		public void setGene(Gene g) {
			
		}
	}
	

	public enum DataType {
		BAM("bam"), USER("user"), DERIVED("derived");
		
		String n;
		
		/**
		 * Each constructor registers its lower-case name with EnumGetter, so get can map a
		 * configuration string such as "bam" back to the constant.
		 */
		DataType(String n) {
			this.n = n;
			EnumGetter.add(n, this);
		}

		public static DataType get(String n) {
			return (DataType) EnumGetter.get(n);
		}
	}
	
	public DataHandler createHandler(DataPanelConfig parent, String label, File file, ReadProcesser readProcesser) {
		return new DataHandler(parent, label, file, readProcesser);
	}

	/**
	 * Coverage of one data source for the current region: sense counts go to current_coverage and
	 * antisense counts to antisense_coverage, both indexed from the region start.
	 */
	public class DataHandler {
		public Color color;
		public Color antisense_color;
		int[] current_coverage;
		int[] antisense_coverage;
		Logger log = LogConfig.getLogger();
		public boolean sense_visible = true;
		public boolean antisense_visible = true;
		public String label;
		public boolean strand_specific = false;
		public boolean frstrand_spec = false;
		CountExtractor cex;
		ReadProcesser user_callback = null;
		/**
		 * Filled through the CountExtractor callbacks and cleared by reset before every fetch.
		 */
		public HashSet<MultiIsoformRegionCount> MultiIsoformRegionCount = new HashSet<MultiIsoformRegionCount>();
		public HashSet<InterGenicInfo> igcounts = new HashSet<InterGenicInfo>();
		DataPanelConfig panel;
		String chprefix = "";
		DataType dt;
		public File infile;
		ObjectGetter.MapGetter<String, String> chr_transformer = null;
		ObjectGetter.MapGetter<String, String> readid_transformer = null;
		ReadFilterer filter = null;
		CoverageGetter cov_getter = null;
		
		/**
		 * Coverage getters of derived handlers that receive this handler's reads; emptied by
		 * clearDerivedPanels.
		 */
		Vector<CoverageGetter> child_cov_getter = new Vector<DataViewConfig.DataHandler.CoverageGetter>();
		
		/**
		 * Receives each classified read; the arrays it writes belong to the enclosing handler.
		 */
		public class CoverageGetter extends CountExtractor.ReadClassificationCallback {

			public CoverageGetter() {
			}

			public void init(int length) {
				// Allocates fresh zeroed arrays, discarding the previous region's coverage.
				current_coverage = new int[length];
				antisense_coverage = new int[length];
			}

			@Override
			public void close() {
			}

			@Override
			public void process(CountExtractor.ChrInfo chr, HashSet<UPair<Integer>> splits, HashSet<UPair<Integer>> deletions,
					CountExtractor.ReadClassificationInfo rci) {
				
				/*************
				 * TODO either totally move the PCR index computation here (and only use read filter)
				 * 		or let the CountExtractor do it all and sort out detailed info here.
				 * 	is is possible that there are several filters (e.g. for left & right supporting splits)*/
				if(filter == null && !rci.inconsistent) calcPCRIndex(rci);
				// Forwarding follows calcPCRIndex on the source handler, so child filters such as
				// only_fragments read a computed pcr_index; children run their own consistency
				// checks.
				ObjectGetter.apply(child_cov_getter, cg -> cg.process(chr, splits, deletions, rci));
				// A read counts here only when it is consistent and, for a derived handler,
				// accepted by its filter.
				if(!rci.inconsistent && (filter==null || filter.isValid(chr, splits, deletions, rci))) {
					// Reads with strand false go to antisense; strand true or unknown go to sense
					// coverage.
					int[] target = (rci.strand != null && rci.strand == false) ? antisense_coverage : current_coverage;
					// Shifts reads to region-relative coordinates and clips them to the array:
					// with region start 1000 and a 500-long array, block 990-1010 becomes 0-10.
					// Each block adds one at its first position and subtracts one at its last, and
					// compile_coverage later runs RegVecCoverage.summarize over these marks.
					for(Region1D r : rci.merged_vector.translate(-current_region.get1()).cut(0, target.length).getRegions()) {
						target[r.getX1()]++;
						target[r.getX2()-1]--;
					}
					return;
				}
			}
			
		}
		
		public MultiIsoformRegionCount getMultiIsoformRegionCount(String id) {
			return ObjectGetter.filterOne(MultiIsoformRegionCount, gc -> gc.isoform_region.equals(id));  
		}
		
		/**
		 * Derived handler: copies display settings and file from src and registers a fresh
		 * CoverageGetter as a child of src; with no CountExtractor it only sees reads src
		 * forwards.
		 */
		DataHandler(DataPanelConfig parent, DataHandler src, ReadFilterer filter) {
			this.panel = parent;
			this.label = src.label;
			this.infile = src.infile; // read by compile_coverage
			this.color = src.color;
			this.antisense_color = src.antisense_color;
			this.strand_specific = src.strand_specific;
			this.cov_getter = new CoverageGetter();
			src.child_cov_getter.add(cov_getter);
			this.filter = filter;
		}

		/**
		 * Handler whose coverage is written by readProcesser instead of read from a BAM file; it
		 * has no CountExtractor and no strand-specific setup.
		 */
		public DataHandler(DataPanelConfig parent, String label, File file, ReadProcesser readProcesser) {
			this.panel = parent;
			this.label = label;
			this.infile = file;
			this.cov_getter = new CoverageGetter();
			this.user_callback = readProcesser;
			this.dt = DataType.USER;
		}
		
		/**
		 * Builds a BAM-backed handler from a data element with required type and path and optional
		 * chprefix, correctreadid, paired (default true) and firststrand.
		 */
		public DataHandler(DataPanelConfig parent, String label, File base, Element e) {
			this.panel = parent;
			this.label = label;
			cex = new CountExtractor(annot, around_genes, gc -> MultiIsoformRegionCount.add(gc), igi -> igcounts.add(igi));
			cex.setAutoUpdate(false);
			chprefix = XMLUtils.getAttrib(e, "chprefix", "", false);
			// Reads are fetched as chprefix plus chr, and this strips the prefix back off: prefix
			// "chr" turns "chr5" into "5".
			chr_transformer = chprefix == null ? chr_transformer : s -> s.substring(chprefix.length());
			if(XMLUtils.getBooleanAttrib(e, "correctreadid", false)) {
				readid_transformer = s -> {
					// Cuts the id at the first slash, so "read7/1" and "read7/2" both become
					// "read7"; ids without a slash pass unchanged.
					int idx = s.indexOf('/');
					return idx < 0 ? s : s.substring(0,idx);
				};
			}
			this.dt = DataType.get(XMLUtils.getAttrib(e, "type", null, true));
			cex.setPairedEnd(XMLUtils.getBooleanAttrib(e, "paired", true));
			Boolean fr_strand = XMLUtils.getOptionalBooleanAttrib(e, "firststrand");
			// The CountExtractor sends each classified read to this getter, which also feeds any
			// derived children.
			cex.classification_callback = cov_getter = new CoverageGetter();
			// Only an explicit firststrand attribute makes the handler strand specific; its value
			// is passed on as the orientation flag.
			if(fr_strand != null) {
				strand_specific = true;
				log .info("set fr strand: %s\n", fr_strand);
				cex.setPairedEndInfo(true, fr_strand);
			} else {
				cex.setPairedEndInfo(false, false);
			}
			String pn = XMLUtils.getAttrib(e, "path", null, true);
			// Paths are resolved against base when one was given, otherwise used as written.
			this.infile = base == null ? new File(pn) : new File(base, pn);
		}

		public void reset() {
			MultiIsoformRegionCount.clear();
			igcounts.clear();
		}
		
		/**
		 * For a derived handler the arrays summarized here were filled during the source handler's
		 * earlier fetch.
		 */
		public void compile_coverage() {
			log.info("compile coverage for %s", infile.getAbsolutePath());
			RegVecCoverage.summarize(current_coverage);
			RegVecCoverage.summarize(antisense_coverage);
		}

		/**
		 * Requires current_region set by the outer fetchRegion, since the coverage getter reads
		 * its start.
		 */
		public void fetchRegion(String chr, int start, int end) {
			reset();
			// Derived handlers stop after clearing counts; their arrays are sized and filled by
			// the source's fetch.
			if(filter != null) return; // derived from other source with filter - nothing to do here...
			if(cex != null)
				cex.update(chr, start, end);
			// End is inclusive: start 100 and end 199 give 100 positions.
			int L = end+1-start;
			cov_getter.init(L);
			// Children are sized here, before reads arrive, so a source must be fetched before its
			// derived handlers are compiled.
			ObjectGetter.apply(child_cov_getter, _c -> _c.init(L));
			log.info("%s:%s fetch %s %d-%d", panel.panelname, label, chr, start, end);
			switch(dt) {
			case BAM:
				// The file is queried with the prefixed chromosome name, and the transformers map
				// names and read ids before counting.
				cex.process(BAMHandler.getReads(infile, chprefix + chr, start, end), chr_transformer, readid_transformer);
				cex.reset();
				break;
			case USER:
				System.out.printf("user callback: %s , infile: %s cov_getter: %s\n", user_callback, infile, cov_getter);
				// The user callback writes straight into the freshly sized arrays; this path does
				// not pass through CoverageGetter.process.
				user_callback.process(infile.getAbsolutePath(), chprefix + chr, start, end, current_coverage, antisense_coverage);
				break;
			default:
				throw new FRuntimeException("fetch region is not yet implemented to data source type: %s", dt);
			}
		}
		
	}

	Logger log = LogConfig.getLogger();
	
	public void fetchRegion(String chr, int start, int end) {
		// Stores the region first, then fetches and compiles every handler in panel order; the
		// final log line reports elapsed seconds.
		long t1 = System.currentTimeMillis();
		current_region = Tuple3.create(chr, start, end);
		ReadInfoRequestConfiguration ribag = new ReadInfoRequestConfiguration();
		
		for(DataPanelConfig dpc : panels) {
			for(Vector<DataHandler> dhv : dpc.source2data.values()) {
				for(final DataHandler dh : dhv) {
					log.info("fetch: %s: %s\n",dpc.panelname, dh.label);
					dh.fetchRegion(chr, start, end);
					dh.compile_coverage();
				}
			}
		}
		long t2 = System.currentTimeMillis();
		log.info("fetching %s (%d panel, %d handler) took %2.2f sec", current_region, panels.size(), NumUtils.sum(panels, c-> c.source2data.size()), (t2-t1) / 1000.);
	}

	public DataPanelConfig addPanel(String panelname) {
		// New panels are source panels and are appended at the end of the list.
		DataPanelConfig dpc = new DataPanelConfig(panelname);
		panels.add(dpc);
		return dpc;
	}
	
	/**
	 * Named panel whose source2data groups handlers by data label; src_panel is false only for
	 * panels built by createFromFilter.
	 */
	public class DataPanelConfig {
		public boolean src_panel = true;
		public String panelname;
		public boolean visible = true;
		
		public HashMap<String, Vector<DataHandler>> source2data = new HashMap<String, Vector<DataHandler>>();

		/**
		 * Builds a derived panel named "<name> <suffix>" holding, per label, one handler per
		 * filter for every unfiltered source handler. Example: two source handlers under a label
		 * and three filters give six derived handlers.
		 */
		public DataPanelConfig createFromFilter(String suffix, Collection<Tuple3<String, ReadFilterer, UPair<Color>>> multifilter) {
			DataPanelConfig rv = new DataPanelConfig();
			rv.src_panel = false;
			rv.panelname = panelname + " " + suffix;
			for(Map.Entry<String, Vector<DataHandler>> e : source2data.entrySet()) {
				Vector<DataHandler> src_v = e.getValue();
				Vector<DataHandler> novel = new Vector<DataViewConfig.DataHandler>();
				for(DataHandler src_dh : src_v) {
					// Handlers that already carry a filter are skipped, so filters are never
					// chained.
					if(src_dh.filter != null) continue;
					for(Tuple3<String, ReadFilterer, UPair<Color>> f : multifilter) {
						DataHandler dh = new DataHandler(rv, src_dh, f.get1());
						dh.label = f.get0() == null ? src_dh.label : f.get0();
						// Colours are overridden only when the tuple supplies a colour pair.
						if(f.get2() != null) dh.color = f.get2().getFirst();
						if(f.get2() != null) dh.antisense_color = f.get2().getSecond();
						novel.add(dh);
					}
				}
				rv.source2data.put(e.getKey(), novel);
			}
			return rv;
		}
		
		DataPanelConfig() {
			
		}
		
		public DataPanelConfig(String name) {
			panelname = name;
		}
		
		/**
		 * Builds a panel from a view element; a base attribute here overrides the base passed down
		 * from the root.
		 */
		public DataPanelConfig(File base, Element e) {
			
			HashMap<String, Color> source2color = new HashMap<String, Color>();
			HashMap<String, Color> asource2color = new HashMap<String, Color>();
			String bn = XMLUtils.getAttrib(e, "base", null, false);
			if(bn != null) base = new File(bn);
			this.panelname = XMLUtils.getAttrib(e, "label", null, true);
			Iterator<Color> cit = ColorManager.getColorIterator();
			for(Element d : XMLUtils.getChildren(e, "data")) {
				String label = XMLUtils.getAttrib(d, "label", null, true);
				String col = XMLUtils.getAttrib(d, "color", null, false);
				if(col != null) 
					source2color.put(label, ColorManager.getColor(col));
				String acol = XMLUtils.getAttrib(d, "antisensecolor", null, false);
				if(acol != null) 
					asource2color.put(label, ColorManager.getColor(acol));
				log.info("label: %s col: %s acol: %s ascolor: %s", label, col, acol, asource2color.get(label));
				DataHandler dh = new DataHandler(this, label, base, d);
				dh.antisense_visible = XMLUtils.getBooleanAttrib(d, "antisense_visible", true);
				dh.sense_visible = XMLUtils.getBooleanAttrib(d, "sense_visible", true);
				// The sense colour set here is replaced for every handler further down, and the
				// antisense colour for strand-specific handlers.
				dh.antisense_color = ColorManager.getColor(acol);
				dh.color = ColorManager.getColor(col);
				// Handlers are grouped under their label, so repeated labels end up sharing one
				// colour.
				MapBuilder.updateV(source2data, label, dh);
			}
			// Collects unused palette colours for labels without one: draws at most 100 colours,
			// keeping those not yet taken, until taken colours match the label count. Example:
			// three labels with one configured colour need two new ones.
			HashSet<Color> used_colors = ObjectGetter.toSet(source2color.values());
			Vector<Color> missing = new Vector<Color>();
			for(int i=0; i< 100 && used_colors.size() < source2data.size(); i++) {
				Color c = cit.next();
				if(!used_colors.contains(c)) {
					missing.add(c);
					used_colors.add(c);
				}
			}
			// If the palette ran short, further colours are taken from the iterator even when
			// already in use.
			while(missing.size()+used_colors.size() < source2data.size()) {
				missing.add(cit.next());
			}
			Iterator<Color> cit2 = missing.iterator();
			Color old = null;
			// Each label takes its configured colour or the next collected one, and all its
			// handlers share it.
			for(String n : source2data.keySet()) {
				Color prev = old; 
				if(null != (old = source2color.get(n))) {
					final Color fixed = old;
					ObjectGetter.apply(source2data.get(n), dh-> dh.color = fixed);
				} else {
					source2color.put(n, old = cit2.next());
					final Color fixed = old;
					ObjectGetter.apply(source2data.get(n), dh-> dh.color = fixed);
				}
				// Only strand-specific handlers are given an antisense colour. When none was
				// configured, one is taken from the same pool as the sense colours, or from the
				// colour iterator once that pool is used up.
				for(DataHandler dh : source2data.get(n)) {
					if(!dh.strand_specific) continue;
					if(null != (old = asource2color.get(n))) {
						dh.antisense_color = old;
					} else {
						asource2color.put(n, old = cit2.hasNext() ? cit2.next() : cit.next());
						dh.antisense_color = old;
					}
				}
			}
			for(String n : source2data.keySet()) {
				for(DataHandler dh : source2data.get(n))
					log.info("%s:%s color: %s antisense: %s",n,dh.label,dh.color,dh.antisense_color);
			}

		}
	}

	/**
	 * Command-line entry: loads the organism annotation and configuration, optionally fetches one
	 * query region, then treats each stdin line as a location query and fetches its region.
	 */
	public static void main(String[] args) {
		LogConfig lc = LogConfig.configureLog(null);
		SimpleOptionParser cmd = new SimpleOptionParser("org", "cfg", "table", "query");
		cmd.setFile("cfg", "table");
		cmd.setOptional("table", "query"); 
		if(!OptionParser.parseParams(args, true, false, true, new OptionParser[]{cmd, lc}))
			return;
		Organism o = ConfigManager.getGenomicOrganism(cmd.getValue("org"));
		IsoformRegionGetter annot = new GTFIsoformRegionGetter(o.getAnnot());
		DataViewConfig dvc = new DataViewConfig(annot, XMLUtils.getResolvedRootElement(cmd.getFile("cfg")));
		// With the table option set, the program stops right after loading the configuration.
		if(cmd.isOptionSet("table")) {
			return;
		}
		if(cmd.isOptionSet("query")) {
			// The query is resolved with around_genes padding; its info is printed even when no
			// region is found.
			GTFAnnotation.LocationQueryResult lqr = o.getAnnot().query(cmd.getValue("query"), dvc.around_genes);
			System.out.printf("%s\n>",lqr.info);
			if(lqr.reg != null)
				dvc.fetchRegion(lqr.reg.get0(), lqr.reg.get1(), lqr.reg.get2());
		}
		LogConfig.getLogger();
		BufferedReader bfr = new BufferedReader(new InputStreamReader(System.in));
		String line = null;
		System.out.printf(">");
		try {
			// The loop ends at end of input; an IOException also ends it without a message.
			while(null != (line = bfr.readLine())) {
				System.out.printf("\n>");
				GTFAnnotation.LocationQueryResult lqr = o.getAnnot().query(line, dvc.around_genes);
				System.out.printf("%s\n>", lqr.info);
				if(lqr.reg == null) continue;
				dvc.fetchRegion(lqr.reg.get0(), lqr.reg.get1(), lqr.reg.get2());
			}
		} catch (IOException e) {
		}
	}

	
	/**
	 * Fills coverage for a user handler: gets the file path, the prefixed chromosome, the
	 * inclusive bounds and both arrays, already sized end+1-start, to write sense and antisense
	 * counts into.
	 */
	public interface ReadProcesser {

		void process(String infile, String chr, int start, int end, int[] current_coverage, int[] antisense_coverage);
		
	}

	/**
	 * Decides whether a classified read counts toward a derived handler; CoverageGetter.process
	 * calls it with the same arguments it received.
	 */
	public interface ReadFilterer {
		boolean isValid(CountExtractor.ChrInfo chr, HashSet<UPair<Integer>> splits, HashSet<UPair<Integer>> deletions,
				CountExtractor.ReadClassificationInfo rci);
	}
	
}
