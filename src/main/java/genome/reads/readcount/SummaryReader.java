/*
 * Turns a per-sample summary XML of read-counting categories into normalisation totals, bar plots
 * and histograms, and combines many samples into linked HTML reports. A SummaryReader keeps one
 * CountInfo per recognised count_infos element. Its lazy caches for norms, intron records and gene
 * counts read sibling files (genesplit.tsv, intergenic_split.tsv, gene.counts, nonov_gene.counts,
 * fr_uniq.map) from the XML's directory. The static report writers take SummaryInfo rows from a
 * tab table; each row owns a reader whose total read count is set right after construction. The
 * differential expression path exports count tables to a temporary directory, runs an external
 * script once per method, parses its output into DiffExprResult lists and compares methods,
 * mappers and count modes pairwise.
 */
package genome.reads.readcount;

import static lmu.utils.FileUtils.getHeaderedReader;
import static lmu.utils.FileUtils.getLineIterator;
import static lmu.utils.ObjectGetter.apply;
import static lmu.utils.ObjectGetter.applyIndex;
import static lmu.utils.ObjectGetter.buildMap;
import static lmu.utils.ObjectGetter.buildReverseMap;
import static lmu.utils.ObjectGetter.buildReverseMultiMap;
import static lmu.utils.ObjectGetter.filter;
import static lmu.utils.ObjectGetter.filterIterator;
import static lmu.utils.ObjectGetter.filterOne;
import static lmu.utils.ObjectGetter.filterToSet;
import static lmu.utils.ObjectGetter.filter_and_apply;
import static lmu.utils.ObjectGetter.filter_and_map;
import static lmu.utils.ObjectGetter.first;
import static lmu.utils.ObjectGetter.getPairs;
import static lmu.utils.ObjectGetter.getTransformedIterator;
import static lmu.utils.ObjectGetter.map;
import static lmu.utils.ObjectGetter.mapIndex;
import static lmu.utils.ObjectGetter.map_and_filter;
import static lmu.utils.ObjectGetter.toSortedVector;
import static lmu.utils.ObjectGetter.toVector;
import static lmu.utils.SetInfo.getNumOfSetsToDistrib;
import static lmu.utils.VectorUtils.slice;
import static lmu.utils.XMLUtils.getAttrib;
import static lmu.utils.XMLUtils.getChildren;
import static lmu.utils.XMLUtils.getDoubleAttrib;
import static lmu.utils.XMLUtils.getIntAttrib;
import static lmu.utils.plotting.PlotCreator.getHeatMapBuilder;

import config.ConfigManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Vector;

import lmu.utils.CombinationIterator;
import lmu.utils.DataTable;
import lmu.utils.EnumGetter;
import lmu.utils.ExceptionManager;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.FileUtils.Converter;
import lmu.utils.FileUtils.HeaderedReader;
import lmu.utils.FileUtils.StringSplitter;
import lmu.utils.ImageUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.ObjectGetter.Filterer;
import lmu.utils.ObjectGetter.MapGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SetInfo;
import lmu.utils.SetInfo.SetConsistence;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.ThreadUtils;
import lmu.utils.Tuple;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.XMLUtils;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.plotting.PlotCreator.BoxPlotBuilder;
import lmu.utils.plotting.PlotCreator.HeatMapBuilder;
import lmu.utils.plotting.VennDiagramm;
import lmu.utils.tuple.Tuple3;

import org.apache.commons.math3.stat.regression.SimpleRegression;
import org.jdom.Element;

public class SummaryReader {
	
	/**
	 * Each constant pairs the name attribute of a count_infos element with whether its category
	 * names are "key=value" pairs with an integer level. Only numeric categories allow level
	 * lookups and cumulative sums; the others throw there.
	 */
	public enum CATEGORY {
		BASIC("basic",false), FOREIGNCHR("foreignchr", false),
		PRIMARY("primary_flag", false),
		MISMATCH("mismatch", true), 
		DELETION("deletion", true), OVERLAPS("overlaps", true), 
		TOTALCLIPPING("totalclipping", true), MERGED_TR_OVERLAP("merged_tr_overlaps", true),
		TR_OVERLAP("tr overlapping multigene", true), TRANSCRIPTAMBIG("transcript ambiguity", true),
		MAIN_INFO("mapping infos",false), JUNCTION("junction infos",false),
		DELETION_PLACE("deletion infos",false), STRANDSPEC("strand specificity",false),
		BIOTYPES("transcript mapping biotypes",false), 
		INTRON_BIOTYPES("intron mapping biotypes", false);
		
		
		/**
		 * XML name attribute of the count_infos element; all sixteen constants use distinct names,
		 * so the reverse map below loses none.
		 */
		String name;
		boolean numeric;
		CATEGORY(String name, boolean numeric) {
			this.name = name;
			this.numeric = numeric;
		}
		
		/**
		 * Maps each XML name back to its constant, so the constructor can resolve an element by
		 * its name attribute.
		 */
		public static HashMap<String, CATEGORY> getMap() {
			return ObjectGetter.buildReverseMap(values(), v -> v.name);
		}
	}
	
	/**
	 * Built once when the class loads; the constructor uses it to skip count_infos elements whose
	 * name matches no constant.
	 */
	static HashMap<String, CATEGORY> NAME2CAT = CATEGORY.getMap();
	
	
	/**
	 * One shared converter that every numeric CategoryInfo refills with its split name, so it only
	 * holds the parts of the most recent split.
	 */
	static Converter c = new Converter();
	/**
	 * Splits a numeric category name at "=", so "k=2" yields the key "k" and the level "2".
	 */
	static StringSplitter ESP = FileUtils.getRecordSplitter("=");
	Element root;
	
	/**
	 * One category child element with its rank, name, count and percent, plus, for numeric
	 * categories, the integer level parsed from the name.
	 */
	public static class CategoryInfo {
		final static String ELEM_NAME = "category";
		int rank;
		String type;
		/**
		 * Stays -1 for non-numeric categories; level queries compare against it only after
		 * numeric_infos has been checked.
		 */
		int value = -1;
		int count;
		double percent;
		
		/**
		 * @param numeric : if set the attribute value will be parsed to int. and type corresponds to key=value , splitted by "="
		 */
		public CategoryInfo(Element e, boolean numeric) {
			rank = getIntAttrib(e, "rank", null);
			type = getAttrib(e, "name", null,true);
			// For numeric categories "k=3" becomes type "k" and value 3, so later lookups by level
			// compare value, and lookups by name see only the key part.
			if(numeric) {
				c.set(ESP.split(type));
				type = c.toString(0);
				value = c.toInt(1);
			}
			count = getIntAttrib(e, "count", null);
			percent = getDoubleAttrib(e, "percent", null);
		}
	}
	
	/**
	 * One count_infos element: its name, total and the category children in document order.
	 * numeric_infos comes from the matching CATEGORY constant and guards every level-based query.
	 */
	public static class CountInfo {
		final static String ELEM_NAME = "count_infos";
		String name;
		int total;
		boolean numeric_infos = false;
		Vector<CategoryInfo> infos;
		
		public CountInfo(Element e, boolean numeric) {
			name = getAttrib(e, "name", null, true);
			total = getIntAttrib(e, "total", null);
			numeric_infos = numeric;
			infos = map(getChildren(e, CategoryInfo.ELEM_NAME), _e -> new CategoryInfo(_e, numeric));
		}
		
		/**
		 * Sums counts of categories strictly above or strictly below level; the boundary level is
		 * never included. With levels 0,1,2,3 counting 5,4,3,2, getCumulative(2,false) is 5+4=9
		 * and getCumulative(2,true) is 2. Throws for non-numeric categories.
		 */
		public int getCumulative(int level, boolean above) {
			if(!numeric_infos) throw new FRuntimeException("%s is not numeric, cannot get a cumulative value", name);
			return NumUtils.sum(filter(infos, ci -> above ? ci.value > level : ci.value < level), ci -> ci.count, 0);
		}
		
		/**
		 * Count of the category whose type equals name, or 0 when none matches; for numeric
		 * categories only the key part before "=" is compared.
		 */
		public int getCount(String name) {
			CategoryInfo rci = filterOne(infos, ci -> ci.type.equals(name));
			return rci == null ? 0 : rci.count;
		}
		
		/**
		 * Count at exactly this level, or 0 when the summary lists no category with that level.
		 */
		public int getCount(int level) {
			if(!numeric_infos) throw new FRuntimeException("%s is not numeric, cannot get value by level", name);
			CategoryInfo ci = filterOne(infos, _ci -> _ci.value == level);
			return ci == null ? 0 : ci.count;
		}
		
		/**
		 * Categories sorted by count through NumUtils.sort with the given reverse flag; the
		 * biotype plots pass true and keep the first five.
		 */
		public Vector<CategoryInfo> getOrdered(boolean reverse) {
			return NumUtils.sort(infos, ci -> ci.count, reverse);
		}
		
	}
	
	Logger log = LogConfig.getLogger();
	String name = null;
	/**
	 * Total read pairs of the sample, set from outside; while it is 0 the main info plot is
	 * skipped and the TOTAL_READS norm is 0.
	 */
	int total_reads=0;
	/**
	 * Holds only categories present in the XML and known to NAME2CAT; the getters below
	 * dereference the entry, so asking for an absent category throws a NullPointerException.
	 */
	HashMap<CATEGORY,CountInfo> cat2info = new HashMap<CATEGORY,CountInfo>();
	
	/**
	 * Set only by the File constructor; split infos, fragment lengths and gene counts are resolved
	 * next to this file.
	 */
	File xml;
	/**
	 * this() must run first in Java, so while the Element constructor runs, xml is still null; it
	 * is set right after parsing.
	 */
	public SummaryReader(File f, String name) {
		this(XMLUtils.getRootElement(f), name);
		this.xml = f;
	}
	
	/**
	 * Keeps one CountInfo per recognised count_infos child: an unknown name is skipped and a
	 * repeated name replaces the earlier entry through HashMap.put.
	 */
	public SummaryReader(Element e, String name) {
		root = root;
		this.name = name;
		for(Element ce : XMLUtils.getChildren(e, CountInfo.ELEM_NAME)) {
			CATEGORY c = NAME2CAT.get(getAttrib(ce, "name", null, true));
			if(c == null) continue;
			cat2info.put(c,new CountInfo(ce, c.numeric));
		}
	}
	
	/**
	 * Must be called before the first getNorm call, because getNorm caches TOTAL_READS along with
	 * every other norm and never recomputes it.
	 */
	public void setTotalReads(int nr) {
		total_reads = nr;
	}
	/**
	 * Total attribute of the category's count_infos element; the category must be present.
	 */
	public int getTotal(CATEGORY c) {
		return cat2info.get(c).total;
	}
	
	/**
	 * Counts at levels strictly greater than minlevel, so getAbove(c,0) adds up every level from 1
	 * upward.
	 */
	public int getAbove(CATEGORY c, int minlevel) {
		return cat2info.get(c).getCumulative(minlevel, true);
	}
	
	/**
	 * Counts at levels strictly below minlevel, which is why bars labelled "<=3" pass 4 and "<=2"
	 * pass 3.
	 */
	public int getUnder(CATEGORY c, int minlevel) {
		return cat2info.get(c).getCumulative(minlevel, false);
	}
	
	/**
	 * Count at one exact level: 0 if that level is absent, an exception if the category is not
	 * numeric.
	 */
	public int get(CATEGORY c, int level) {
		return cat2info.get(c).getCount(level);
	}
	
	/**
	 * Count for a category name, comparing the key part for numeric categories; 0 when no category
	 * has that name.
	 */
	public int get(CATEGORY c, String name) {
		return cat2info.get(c).getCount(name);
	}
	
	/**
	 * Builds a standalone bar plot with its own PlotCreator. The title gives the level-1
	 * TR_OVERLAP count as a percent of mapped reads, and the bars give transcript-ambiguity levels
	 * and the five leading biotypes as percents of that level-1 count. The title reads the unit
	 * and NORM_FACTOR fields as they currently stand.
	 */
	public BufferedImage getTrUniqMappedPlot() {
		PlotCreator pc = new PlotCreator();
		// With 2,000,000 mapped pairs, norm is 0.00005, so 500,000 uniquely overlapping fragments
		// print as 25.00%.
		double norm = 100.0 / getNorm(NORMTYPE.MAPPED_READS);
		int tr_uniq = get(CATEGORY.TR_OVERLAP, 1);
		pc.setTitle(String.format("uniq transcript mapping fragments: %2.2f%% of total reads: %2.2f %s", 
				norm * tr_uniq, 
				getNorm(NORMTYPE.MAPPED_READS)/NORM_FACTOR,
				unit));
		// The bars switch to the level-1 TR_OVERLAP count as their base, so they read as shares of
		// uniquely transcript-overlapping fragments.
		norm = 100.0 / tr_uniq;
		System.err.printf("tr uniq: %d norm: %g\n",tr_uniq, norm);
		Vector<Pair<String,Double>> data = new Vector<Pair<String,Double>>();
		data.add(Pair.create("transcript-uniq", norm * get(CATEGORY.TRANSCRIPTAMBIG, 1)));
		// getUnder(...,4) covers levels 0 to 3 and getAbove(...,3) covers levels from 4 up, so
		// these two bars split the levels at 3 without overlap, while level 1 from the previous
		// bar is also part of the "<=3" bar.
		data.add(Pair.create("transcript-ambig<=3", norm * getUnder(CATEGORY.TRANSCRIPTAMBIG, 4)));
		data.add(Pair.create("transcript-ambig>3", norm * getAbove(CATEGORY.TRANSCRIPTAMBIG, 3)));
		// The first five entries of the count-sorted biotype list, each scaled by the same base as
		// the bars above.
		for(CategoryInfo ci : VectorUtils.slice(cat2info.get(CATEGORY.BIOTYPES).getOrdered(true),0, 5)) {
			data.add(Pair.create(ci.type, norm * ci.count));
			
		}
		pc.simple_barplot("", data, p -> p.getFirst(), p -> p.getSecond());
		return pc.getImage(true);
	}
	
	/**
	 * Denominators that getNorm derives from the summary categories and from the externally set
	 * total.
	 */
	public enum NORMTYPE {
		TOTAL_READS, MAPPED_READS, GENE_OVERLAPPING, TRANSCRIPTOMIC_READS, MERGED_TRANSCRIPTOMIC_READS,TR_UNIQ, INTERGENIC_READS
	}
	
	/**
	 * Filled for every NORMTYPE on the first getNorm call and reused afterwards; null until then.
	 */
	HashMap<NORMTYPE,Integer> norm2count = null;
	
	/**
	 * 
	 * @param t norm type
	 * @return number of readpairs for the give norm type
	 */
	public synchronized int getNorm(NORMTYPE t) {
		if(norm2count != null) return norm2count.get(t);
		norm2count = new HashMap<NORMTYPE,Integer>();
		for(NORMTYPE nt : NORMTYPE.values()) {
			int c = 0;
			switch (nt) {
				case TOTAL_READS:
					c = total_reads;
					break;
				case GENE_OVERLAPPING:
					c = getTotal(CATEGORY.OVERLAPS);
					break;
				case MAPPED_READS:
					// Mapped pairs minus entries flagged "first primary=false": 1,200,000 mapped
					// pairs with 200,000 such entries give 1,000,000.
					c = get(CATEGORY.BASIC, "mapped pairs") - get(CATEGORY.PRIMARY, "first primary=false");
					// A zero result, for instance when neither pair entry exists, falls back to
					// the "mapped reads" count of the BASIC category.
					c = c != 0 ? c : get(CATEGORY.BASIC, "mapped reads");
					break;
				case TRANSCRIPTOMIC_READS:
					c = getTotal(CATEGORY.TR_OVERLAP);
					break;
				case MERGED_TRANSCRIPTOMIC_READS:
					c = getTotal(CATEGORY.MERGED_TR_OVERLAP);
					break;
				case TR_UNIQ:
					c = getTotal(CATEGORY.TRANSCRIPTAMBIG);
					break;
				case INTERGENIC_READS:
					// Adds the "intergenic" entries of BASIC and MAIN_INFO; a name missing from
					// one category contributes 0.
					c = get(CATEGORY.BASIC, "intergenic") + get(CATEGORY.MAIN_INFO, "intergenic");
					break;
				default:
					break;
			}
			norm2count.put(nt, c);
		}
		// Rejects negative norms, for example when more "first primary=false" entries than mapped
		// pairs are listed; zero passes this check.
		if(NumUtils.min(norm2count.values()) < 0) throw new FRuntimeException("invalid summary xml for %s got negative norms: %s", this, norm2count);
		return norm2count.get(t);
	}
	
	
	/**
	 * Returns a bar whose label carries the percent (count times norm2) and whose height is count
	 * times norm1. With count 3,000,000, norm1 1e-6 and norm2 100/4,000,000, the label reads "name
	 * (75.00 %)" and the height is 3.0.
	 */
	Pair<String,Double> getperc(String name, int count, double norm1, Double norm2) {
		return Pair.create(String.format("%s (%2.2f %%)", name, norm2 * count), count * norm1);
	}	
	
	/**
	 * Display unit and divisor for read totals. getMainInfoPlot resets both from total_reads;
	 * other plot titles and the HTML headers read whatever values were last set.
	 */
	String unit = "Mio";
	double NORM_FACTOR = 1000*1000;
	
	/**
	 * Returns null when no total is set. Otherwise it picks thousands below 100,000 reads and
	 * millions from there up, so 45,000 reads show as 45.00 k and 3,500,000 as 3.50 Mio. Bar
	 * heights are counts in that unit, and labels give the percent of all reads.
	 */
	StandardPlot getMainInfoPlot(PlotCreator pc) {
		if(total_reads == 0) return null;
		Vector<Pair<String,Double>> data = new Vector<Pair<String,Double>>();
		NORM_FACTOR = total_reads < 100000 ? 1000 : 1000*1000;
		unit = total_reads < 100000 ? "k" : "Mio";
		double norm = 1.0 / NORM_FACTOR;
		double n2 = 100.0 / total_reads;
		data.add(Pair.create("all reads", total_reads * norm));
		data.add(getperc("mapped", getNorm(NORMTYPE.MAPPED_READS), norm, n2));
		data.add(getperc("multimapped", get(CATEGORY.PRIMARY, "first primary=false"), norm, n2));
		data.add(getperc("tr", getNorm(NORMTYPE.TRANSCRIPTOMIC_READS), norm, n2));
		data.add(getperc("merged-tr", getNorm(NORMTYPE.MERGED_TRANSCRIPTOMIC_READS), norm, n2));
		data.add(getperc("intronic", get(CATEGORY.MAIN_INFO, "intronic"), norm, n2));
		data.add(getperc("intergenic", getNorm(NORMTYPE.INTERGENIC_READS), norm, n2));
		// The foreign-chromosome bar is added only when the summary holds that category, since
		// getTotal would otherwise fail on the missing entry.
		if(cat2info.get(CATEGORY.FOREIGNCHR) != null) data.add(getperc("foreign", getTotal(CATEGORY.FOREIGNCHR), norm, n2));
		pc.simple_barplot("", data, p -> p.getFirst(), p -> p.getSecond());
		pc.setTitle(String.format("%2.2f %s readpairs", total_reads / NORM_FACTOR, unit));
		pc.setLabels("", unit, null);
		return new StandardPlot("mapped categories",pc.getImage());
	}	
	
	/**
	 * Percents of mapped pairs for multimapping, mismatch, deletion and clipping levels; returns
	 * null when there are no mapped pairs. Each "<= k" bar passes k+1 to getUnder because it
	 * counts strictly below its level, so getUnder(MISMATCH,3) adds levels 0 to 2.
	 */
	StandardPlot getMappedPlot(PlotCreator pc) {
		int nc = getNorm(NORMTYPE.MAPPED_READS);
		if(nc == 0) return null;
		double norm = 100.0 / nc;
		log.info("mapped readpairs: nc; %d norm: %2.4f\n",nc, norm);
		pc.barplot("basic", 0.0);
		Vector<Pair<String,Double>> data = new Vector<Pair<String,Double>>();
		data.add(Pair.create("multimapped", norm * cat2info.get(CATEGORY.PRIMARY).getCount("first primary=false")));
		data.add(Pair.create("no mismatch" , norm * cat2info.get(CATEGORY.MISMATCH).getCount(0)));
		data.add(Pair.create("mismatch <= 2", norm * getUnder(CATEGORY.MISMATCH, 3)));
		data.add(Pair.create("mismatch <= 3", norm * getUnder(CATEGORY.MISMATCH, 4)));
		data.add(Pair.create("deletions > 0", norm * getAbove(CATEGORY.DELETION, 0)));
		data.add(Pair.create("no clipping", norm * get(CATEGORY.TOTALCLIPPING, 0)));
		data.add(Pair.create("clipping <=5", norm * getUnder(CATEGORY.TOTALCLIPPING, 6)));
		pc.simple_barplot("", data, p -> p.getFirst(), p -> p.getSecond());
		pc.setTitle(String.format("%2.2f %s mapped readpairs", nc / NORM_FACTOR,unit));
		pc.setLabels("", "%", null);
		return new StandardPlot("mismatches, deletions", pc.getImage());
	}
	
	/**
	 * Returns null without intergenic reads. The first bar is fixed at 100 and labelled with the
	 * intergenic total, and the next three are percents of intergenic reads. The strand bars
	 * switch to the STRANDSPEC total as base, so they are shares of strand-classified reads rather
	 * than of intergenic ones.
	 */
	StandardPlot getIGPlot(PlotCreator pc) {
		int nc = getNorm(NORMTYPE.INTERGENIC_READS);
		if(nc == 0) return null;
		double norm = 100.0 / nc;
		Vector<Pair<String,Double>> data = new Vector<Pair<String,Double>>();
		data.add(Pair.create(String.format("IG: %2.2f %s", nc / NORM_FACTOR, unit), 100.0));
		data.add(Pair.create("gene-proximal",norm * get(CATEGORY.MAIN_INFO, "ig-prepost")));
		data.add(Pair.create("antisense", norm * get(CATEGORY.MAIN_INFO, "gene-antisense")));
		data.add(Pair.create("ig-spliced", norm * get(CATEGORY.MAIN_INFO, "novelregion-spliced")));
		// New base for the strand bars: the STRANDSPEC total replaces the intergenic count from
		// here on.
		nc = getTotal(CATEGORY.STRANDSPEC);
		norm = 100.0 / nc;
		data.add(Pair.create("fr-pos", norm * get(CATEGORY.STRANDSPEC, "sense")));
		data.add(Pair.create("fr-neg", norm * get(CATEGORY.STRANDSPEC, "antisense")));
		pc.simple_barplot("", data, p -> p.getFirst(), p -> p.getSecond());
		pc.setLabels("", "%", null);
		return new StandardPlot("intergenic, strand specificity", pc.getImage());
	}
	
	/**
	 * Percents of gene-overlapping reads (the OVERLAPS total) for unique and multi-gene overlap,
	 * transcript overlap, merged transcript overlap and intronic reads; null when that total is 0.
	 */
	StandardPlot getGenePlot(PlotCreator pc) {
		int nc = getNorm(NORMTYPE.GENE_OVERLAPPING);
		if(nc == 0) return null;
		double norm = 100.0 / nc;
		Vector<Pair<String,Double>> data = new Vector<Pair<String,Double>>();
		data.add(Pair.create("gene uniq", norm * get(CATEGORY.OVERLAPS, 1)));
		data.add(Pair.create("multi-gene <=3", norm * getUnder(CATEGORY.OVERLAPS, 4)));
		data.add(Pair.create("antisense", norm * get(CATEGORY.MAIN_INFO, "gene-antisense")));
		data.add(Pair.create("gene tr-uniq", norm * get(CATEGORY.TR_OVERLAP, 1)));
		data.add(Pair.create("gene tr-ov <=3", norm * getUnder(CATEGORY.TR_OVERLAP, 4)));
		data.add(Pair.create("gene merged", norm * getTotal(CATEGORY.MERGED_TR_OVERLAP)));
		data.add(Pair.create("gene merged-tr uniq", norm * get(CATEGORY.MERGED_TR_OVERLAP, 1)));
		data.add(Pair.create("intronic", norm * get(CATEGORY.MAIN_INFO, "intronic")));
		pc.simple_barplot("", data, p -> p.getFirst(), p -> p.getSecond());
		pc.setTitle(String.format("gene overlapping reads (%2.2f %s)", nc / NORM_FACTOR, unit));
		pc.setLabels("", "%%", null);
		return new StandardPlot("gene mapping reads",pc.getImage());
	}
	
	/**
	 * The five leading biotypes by count as percents of the TRANSCRIPTAMBIG total; null when that
	 * total is 0. No title or axis labels are set here.
	 */
	StandardPlot getBioTypePlot(PlotCreator pc) {
		int nc = getNorm(NORMTYPE.TR_UNIQ);
		if(nc == 0) return null;
		double norm = 100.0 / nc;
		Vector<CategoryInfo> v = slice(cat2info.get(CATEGORY.BIOTYPES).getOrdered(true), 0, 5);
		Vector<Pair<String,Double>> data = map(v, c -> Pair.create(c.type, norm * c.count));
		pc.simple_barplot("", data, p -> p.getFirst(), p -> p.getSecond());
		return new StandardPlot("biotypes mapped",pc.getImage());
	}
	
	
	/**
	 * Intron records keyed by their Tuple key; null until getSplitInfos first runs, then reused
	 * for the lifetime of the reader.
	 */
	HashMap<Tuple, SplitInfo> splitinfos = null;
	static final String SPLICINGPLOT_PREFIX = "detected introns";
	
	/**
	 * reads and caches the split infos from genesplit.tsv and intergenic_split.tsv next to the summary xml
	 */
	synchronized HashMap<Tuple,SplitInfo> getSplitInfos() {
		if(splitinfos != null) return splitinfos;
		File parentdir = xml == null ? null : (xml.getParentFile() == null ? new File(".") : xml.getParentFile()); 
		File mrc = parentdir == null ? null : new File(parentdir,"genesplit.tsv");
		if(mrc == null) throw new FRuntimeException("cannot find %s", mrc.getAbsolutePath());
		splitinfos = new HashMap<Tuple,SplitInfo>();
		apply(SplitInfo.read(mrc), _si -> {
			SplitInfo old = splitinfos.get(_si.key);;
			if(old != null && (old.annotated || (! _si.annotated))) {
				// Score sums log base 2^(i+1) of (fragments at mismatch i + 1): mm2frags {3, 7}
				// gives log2(4) + log4(8) = 2 + 1.5 = 3.5, so fragments with more mismatches weigh
				// less.
				double oldscore = NumUtils.sum(mapIndex(old.mm2frags.length, _i -> NumUtils.logN(old.mm2frags[_i] + 1.0, Math.pow(2, _i + 1))));
				double score = NumUtils.sum(mapIndex(_si.mm2frags.length, _i -> NumUtils.logN(_si.mm2frags[_i] + 1.0, Math.pow(2, _i + 1))));
				// Ties keep the record that came first.
				if(score <= oldscore) return;
				splitinfos.put(_si.key,_si);
			} else {
				splitinfos.put(_si.key, _si);
			}
		});
		
		
		mrc = parentdir == null ? null : new File(parentdir,"intergenic_split.tsv");
		if(mrc == null) throw new FRuntimeException("cannot find %s", mrc.getAbsolutePath());
		// Intergenic rows are added for keys not already known from genesplit.tsv.
		apply(filter(SplitInfo.read(mrc),_s -> null == splitinfos.get(_s.key)), _s -> {
			SplitInfo info = splitinfos.put(_s.key, _s);
		});
		return splitinfos;
	}
	
	HashMap<String,Vector<SplitInfo>> getCategories(HashMap<Tuple,SplitInfo> m, boolean intergenic) {
		return null;
	}
	
	/**
	 * Groups intron records into three categories (within genes annotated, within genes novel,
	 * intergenic) and, for each category, pairs the matching records with each of four labelled
	 * count getters, so one distribution per getter can be plotted.
	 */
	static class SplicingCountDistrib {
		/**
		 * collects uniq and non uniq reads variants
		 */
		static Vector<UPair<MapGetter<SplitInfo,Integer>>> count_getters = 
				toVector(
						UPair.createU((MapGetter<SplitInfo,Integer>) _s -> _s.nfrags, (MapGetter<SplitInfo,Integer>) _s -> _s.nreads),
						UPair.createU((MapGetter<SplitInfo,Integer>) _s -> _s.mm2frags[0], (MapGetter<SplitInfo,Integer>) _s -> _s.mm2reads[0])
						);
		/**
		 * Labels line up with count_getters by position and by the same boolean selector, so names
		 * and getters must stay in matching order.
		 */
		static Vector<UPair<String>> getter_names = toVector(UPair.createU("uniq all mm", "non-u all mm"), UPair.createU("uniq mm=0", "non-u mm=0"));
		static final String GENIC = "within genes";
		static final String INTERGENIC = "intergenic";
		/**
		 * Report order of the category titles; these strings must equal the titles getTree builds,
		 * or getSplicingPlots and writeSplitConsistencyPlot find nothing under them.
		 */
		static final Vector<String> CATEGORIES = toVector(GENIC + " annot", GENIC + " novel", INTERGENIC);
		/**
		 * Category title to getter label to (matching records, getter), filled by the constructor;
		 * categories with no matching record are absent.
		 */
		HashMap<String,HashMap<String,Pair<Vector<SplitInfo>,MapGetter<SplitInfo,Integer>>>> results = new HashMap<String, HashMap<String,Pair<Vector<SplitInfo>,MapGetter<SplitInfo,Integer>>>>();
		
		/**
		 * <category , counts to plot> 
		 */
		static HashMap<String,Vector<Pair<Filterer<SplitInfo>, Vector<Pair<String,MapGetter<SplitInfo,Integer>>>>>> tree = null;
		/**
		 * 
		 * @return classes to filter on / getter to put on them : getters objectgetter to plot
		 */
		public synchronized static HashMap<String,Vector<Pair<Filterer<SplitInfo>, Vector<Pair<String,MapGetter<SplitInfo,Integer>>>>>> getTree() {
			if(tree != null) return tree;
			tree = new HashMap<String, Vector<Pair<Filterer<SplitInfo>,Vector<Pair<String,MapGetter<SplitInfo,Integer>>>>>>();
			for(int i=0;i<2;i++) {
				String title = i == 0 ? GENIC : INTERGENIC; 
				boolean genic = i == 0 ? true : false;
				Filterer<SplitInfo> F1 = _k -> (_k.gene != null) == genic;
				for(int j=0;j<2;j++) {
					// Skips i=1, j=1, so intergenic records are not split by annotation.
					if(i <= 0 || j <= 0) {
						boolean an = j == 0 ? true : false;
						Filterer<SplitInfo> F2 = i == 1 ? (_s -> true) : (_s -> _s.annotated == an);
						Filterer<SplitInfo> CF = _s -> F1.filter(_s) && F2.filter(_s);
						Vector<Pair<String,MapGetter<SplitInfo,Integer>>> cf_getters = new Vector<Pair<String,MapGetter<SplitInfo,Integer>>>();
						for(int ci=0;ci<count_getters.size();ci++) {
							for(int cj=0;cj<2;cj++) {
								MapGetter<SplitInfo,Integer> G = count_getters.get(ci).get(cj == 0);
								String n = String.format("%s%s", getter_names.get(ci).get(cj == 0), i==1 ? "" : (an? " annot" : " novel"));
								cf_getters.add(Pair.create(n, G));
							}
						}
						String tn = String.format("%s%s", title, i==1 ? "" : (an? " annot" : " novel"));
						// Each title is built exactly once, so the list stored under it holds a
						// single filter entry.
						MapBuilder.updateV(tree, tn, Pair.create(CF,cf_getters));
					}
				}
			}
			return tree;
		}
			
			
		/**
		 * For every category and getter, stores the same filtered record list together with that
		 * getter; categories without any matching record are left out.
		 */
		public SplicingCountDistrib(Collection<SplitInfo> sinfos) {
			for(String title : getTree().keySet()) {
				for(Pair<Filterer<SplitInfo>, Vector<Pair<String,MapGetter<SplitInfo,Integer>>>> p : getTree().get(title)) {
					Vector<SplitInfo> vf = filter(sinfos, p.getFirst());
					if(vf.size() == 0) continue;
					apply(p.getSecond(), _p -> {
						MapBuilder.updateM(results, title, _p.getFirst(),Pair.create(vf, _p.getSecond()));
					});
				}
			}
		}
		
	}
	/**
	 * Draws one cumulative histogram per category, with a curve for each getter's values over the
	 * category's records and a log-scaled x axis; returns null when no intron records were read.
	 * Needs a reader built from a file, since the log line and getSplitInfos use xml.
	 */
	Vector<StandardPlot> getSplicingPlots(PlotCreator pc) {
		HashMap<Tuple,SplitInfo> hm = getSplitInfos();
		if(hm.size() == 0) return null;
		log.debug("SPLICINGPLOT: %s\n", xml.getAbsolutePath());
		SplicingCountDistrib scd = new SplicingCountDistrib(hm.values());
		Vector<StandardPlot> rv = new Vector<StandardPlot>();
		Vector<BufferedImage> v = new Vector<BufferedImage>();
		for(String title : SplicingCountDistrib.CATEGORIES) {
			if(scd != null && scd.results != null && scd.results.get(title) != null) {
				int nplots = 0;
				for(String n : scd.results.get(title).keySet()) {
					Pair<Vector<SplitInfo>, MapGetter<SplitInfo, Integer>> data = scd.results.get(title).get(n);
					if(data.getFirst().size() == 0) continue;
					nplots++;
					Vector<Integer> vd = ObjectGetter.map(data.getFirst(), _k -> data.getSecond().get(_k));
					pc.cumhist(n, vd, data.getFirst().size(),true,false);
				}
				// A category whose getter lists are all empty adds no plot.
				if(nplots == 0) continue;
				log.debug("got %d plots to %s\n",nplots, title);
				pc.setTitle(title);
				pc.setLabels("read/fragment count","introns","topright");
				pc.setLog(true,false);
				rv.add(new StandardPlot("detected introns " + title, pc.getImage()));
			}
		}
		return rv;
	}
	
	/**
	 * Named image; the name is the row title in reports and the key that lines up images of
	 * different samples.
	 */
	static class StandardPlot {
		String name;
		BufferedImage plot;
		
		public StandardPlot(String name, BufferedImage plot) {
			this.name = name;
			this.plot = plot;
		}
	}
	
	
	public Vector<StandardPlot> getStandardPlots() {
		return getStandardPlots(true);
	}
	
	/**
	 * will create own PlotCreator then destroy it
	 * @param with_splicing also create the splicing plots
	 */
	public Vector<StandardPlot> getStandardPlots(boolean with_splicing) {
		PlotCreator pc =  new PlotCreator();
		Vector<StandardPlot> v = getStandardPlots(pc, with_splicing);
		pc.destroy();
		return v;
	}
	
	/**
	 * Reads fr_uniq.map (length, count) from the XML's directory and throws if it is absent. Mean
	 * and sample SD are weighted by count: lengths 100 three times and 200 once give mean 125 and
	 * SD sqrt((3*625+5625)/3) = 50. The x range is limited to mean ± 3 SD, floored at 0.
	 */
	public StandardPlot getFragmentLengthDistrib(PlotCreator pc) {
		File uniq_map = new File(xml.getParentFile(),"fr_uniq.map");
		if(! uniq_map.exists()) throw new FRuntimeException("file missing : %s!", uniq_map.getAbsolutePath());
		HashMap<Integer,Integer> length2count = FileUtils.readMap(uniq_map, "\t", 0, 1, "int", "int");
		if(length2count.size() == 0) return null;
		double sum = NumUtils.sum(length2count.entrySet(), _e -> 0.0 + _e.getKey() * _e.getValue());
		double mean;
		double nentries = 0.0 + NumUtils.sum(length2count.values());
		mean = sum / nentries;
		double sd = NumUtils.sum(length2count.entrySet(), _e -> Math.pow(_e.getKey() - mean, 2) * _e.getValue());
		sd = Math.sqrt( sd / ( nentries - 1));
		double min = Math.max(0,mean - 3* sd);
		double max = Math.max(0,mean + 3* sd);
		pc.hist("frlength", length2count);
		pc.setLimits(min, max, null, null);
		pc.setLabels("frlength","num. obs.", null);
		pc.setTitle("mean: %2.3f SD: %2.3f", mean, sd);
		return new StandardPlot("fraglength", pc.getImage());
	}
	
	public Vector<StandardPlot> getStandardPlots(PlotCreator pc) {
		return getStandardPlots(pc, true);
	}
	
	/**
	 * Collects the six summary plots, then splicing plots if asked, then the scaled count plots;
	 * builders that returned null are dropped at the end. The fragment-length and splicing plots
	 * need the file-based constructor.
	 */
	public Vector<StandardPlot> getStandardPlots(PlotCreator pc, boolean withsplicing) {
		Vector<StandardPlot> rv = new Vector<StandardPlot>();
		rv.add(getMainInfoPlot(pc));
		rv.add(getMappedPlot(pc));
		rv.add(getIGPlot(pc));
		rv.add(getGenePlot(pc));
		rv.add(getBioTypePlot(pc));
		rv.add(getFragmentLengthDistrib(pc));
		Vector<StandardPlot> splots = withsplicing ? getSplicingPlots(pc) : new Vector<StandardPlot>();
		if(splots != null) rv.addAll(splots);
		File parentdir = xml == null ? null : (xml.getParentFile() == null ? new File(".") : xml.getParentFile());  
		File mrc = parentdir == null ? null : new File(parentdir,"gene.counts");
		Vector<StandardPlot> fpkm_plots = getFPKMPlot(pc);
		if(fpkm_plots!=null) rv.addAll(fpkm_plots);
		return filter(rv, _s -> _s != null);
	}
	
	/**
	 * Standalone variant with its own PlotCreator that divides every count by total_reads instead
	 * of mapped reads, mixing mapping quality, strand and overlap bars in one plot.
	 */
	public BufferedImage getMappedPlotA() {
		PlotCreator pc = new PlotCreator();
		pc.setTitle(String.format("mapping infos total reads: %2.2f %s", total_reads / NORM_FACTOR, unit));
		double norm = 100.0 / total_reads;
		Vector<Pair<String,Double>> data = new Vector<Pair<String,Double>>();
		data.add(Pair.create("multimapped", norm * cat2info.get(CATEGORY.PRIMARY).getCount("first primary=false")));
		data.add(Pair.create("wo mismatch" , norm * cat2info.get(CATEGORY.MISMATCH).getCount(0)));
		// Level below 3, so this counts at most 2 mismatches, as the label says.
		data.add(Pair.create("mismatch <= 2", norm * getUnder(CATEGORY.MISMATCH, 3)));
		// Levels below 5, so up to four mismatches.
		data.add(Pair.create("mismatch <= 4", norm * getUnder(CATEGORY.MISMATCH, 5)));
		// Above 0, so this counts at least one deletion, as the label says.
		data.add(Pair.create("deletions > 0", norm * getAbove(CATEGORY.DELETION, 0)));
		data.add(Pair.create("no clipping", norm * get(CATEGORY.TOTALCLIPPING, 0)));
		data.add(Pair.create("clipping <=5", norm * getUnder(CATEGORY.TOTALCLIPPING, 6)));
		data.add(Pair.create("transcript-sense", norm * get(CATEGORY.STRANDSPEC, "sense")));
		data.add(Pair.create("transcript-antisense", norm * get(CATEGORY.STRANDSPEC, "antisense")));
		data.add(Pair.create("gene-uniq", norm * get(CATEGORY.OVERLAPS, 1)));
		data.add(Pair.create("gene tr-uniq", norm * get(CATEGORY.TR_OVERLAP, 1)));
		data.add(Pair.create("gene ov <=3", norm * getUnder(CATEGORY.OVERLAPS, 4)));
		data.add(Pair.create("gene tr-ov <=3", norm * getUnder(CATEGORY.TR_OVERLAP, 4)));
		data.add(Pair.create("intronic", norm * get(CATEGORY.MAIN_INFO, "intronic")));
		data.add(Pair.create("intergenic", norm * get(CATEGORY.MAIN_INFO, "intergenic")));
		data.add(Pair.create("antisense", norm * get(CATEGORY.MAIN_INFO, "antisense")));
		data.add(Pair.create("gene-proximal",norm * get(CATEGORY.MAIN_INFO, "ig-prepost")));
		pc.simple_barplot("", data, p -> p.getFirst(), p -> p.getSecond());
		return pc.getImage(true);
	}
	
	
	/**
	 * Selects which per-gene count getPerMioReadCounts scales and which genes it keeps.
	 */
	enum GeneCountType {
		ALL,CODING,MERGED_TR,INTRON, MOST_ABUNDANT_TR
	}
	
	/**
	 * One row of a gene count table with gene, fragment, intron and transcript counts. The three
	 * norm fields are scaling factors that turn counts into comparable values.
	 */
	public static class GeneCountInfo {
		public String id;
		public String symbol;
		public String chr;
		public String type;
		public int start;
		public int end;
		public int merged_length;
		public int nreads;
		public int nfrags;
		public int nintron_reads;
		public int nintron_frags;
		public int ntrreads;
		public int ntrfrags;
		public int maxtrreads;
		public int maxtrfrags;
		
		

		/**
		 * Each factor stays -1 until set: initNorm sets the gene and merged-transcript factors,
		 * while the coding factor is set only by the CODING paths.
		 */
		public double gene_per_mioreads_norm = -1.0;
		public double merted_tr_per_mioreads_norm = -1.0;
		public double coding_per_mioreads_norm = -1.0;
		
		/**
		 * Reads the record already set on hr by column name and applies the shared scaling factor.
		 */
		public GeneCountInfo(HeaderedReader hr,  double read_norm) {
			id = hr.getString("id");
			symbol = hr.getString("symbol");
			chr = hr.getString("chr");
			type = hr.getString("type");
			start = hr.getInt("start");
			end = hr.getInt("end");
			merged_length = hr.getInt("mergedlength");
			nreads = hr.getInt("nreads");
			nfrags = hr.getInt("nfrags");
			nintron_reads = hr.getInt("intron_reads");
			nintron_frags = hr.getInt("intron_frags");
			ntrreads = hr.getInt("trreads");
			ntrfrags = hr.getInt("trfrags");
			maxtrreads = hr.getInt("maxtrreads");
			maxtrfrags = hr.getInt("maxtrfrags");
			initNorm(read_norm);
		}
		
		public void initNorm(double read_norm) {
			gene_per_mioreads_norm = read_norm;
			merted_tr_per_mioreads_norm = read_norm;
		}
		
		
		/**
		 * Declares the expected columns, takes the first line as header and returns a lazy
		 * iterator that turns each further line into a GeneCountInfo. The single HeaderedReader is
		 * reused for every line, so rows are parsed in iteration order. An empty file fails at
		 * it.next().
		 */
		static Iterator<GeneCountInfo> initReader(File f, double read_norm) {
			HeaderedReader hr = getHeaderedReader("\t")
				.add("id").add("symbol").add("chr").add("type").add("start").add("end").add("mergedlength")
				.add("nreads").add("nfrags")
				.add("intron_reads").add("intron_frags")
				.add("trfrags").add("trreads")
				.add("maxtrfrags").add("maxtrreads");
			Iterator<String> it = getLineIterator(f);
			hr.init(it.next());
			Logger log = LogConfig.getLogger();
			log.info("%s init norm with: %g\n", f.getAbsolutePath(), read_norm);
			return getTransformedIterator(it, s -> { hr.setRecord(s); return new GeneCountInfo(hr, read_norm);});
		}

		/**
		 * Runs the INTRON case on a one-element list; returns 0 when this gene has no intron
		 * reads, because the filter then drops it.
		 */
		public double getIntronPerMio(boolean fragment) {
			Vector<Double> v = getPerMioReadCounts(toVector(this), GeneCountType.INTRON, fragment);
			
			return v.size() == 0 ? 0 : v.get(0);
		}
		
		/**
		 * Runs the MERGED_TR case on a one-element list; returns 0 when this gene has no
		 * transcript reads.
		 */
		public double getTrPerMio(boolean fragment) {
			Vector<Double> v = getPerMioReadCounts(toVector(this), GeneCountType.MERGED_TR, fragment);
			return v.size() == 0 ? 0 : v.get(0);
		}
		
		/**
		 * Percent of a gene's reads (or fragments) that are intronic, for genes with at least one
		 * intronic read: 20 intronic of 80 reads gives 25.0.
		 */
		static Vector<Double> getIntronReadProportions(Vector<GeneCountInfo> v, boolean fragment) {
			return map(filter(v,gc -> gc.nintron_reads > 0), fragment ? 
					gc -> 100.0 * gc.nintron_frags / gc.nfrags :
					gc -> 100.0 * gc.nintron_reads / gc.nreads);		
		}
		
		
		/**
		 * Percent of transcript reads (or fragments) on the most abundant transcript, for genes
		 * with transcript reads: 30 of 40 gives 75.0.
		 */
		static Vector<Double> getMostAbundandtTranscriptReadProportions(Vector<GeneCountInfo> v, boolean fragment) {
			
			return map(filter(v,gc -> gc.ntrreads > 0), fragment ? 
					gc -> 100.0 * gc.maxtrfrags / gc.ntrfrags :
					gc -> 100.0 * gc.maxtrreads / gc.ntrreads);
		}
		
		
		
		/**
		 * Picks a filter and a count-times-factor mapper by ctype, maps the filtered genes and
		 * keeps only non-negative results. Genes whose factor is still -1 therefore drop out
		 * unless their count is 0.
		 */
		static Vector<Double> getPerMioReadCounts(Vector<GeneCountInfo> v, GeneCountType ctype, boolean fragment){
			Filterer<GeneCountInfo> filter = null;
			MapGetter<GeneCountInfo, Double> mapper = null;
			switch (ctype) {
				case ALL:
					mapper = (fragment ? gc -> gc.nfrags *gc.gene_per_mioreads_norm : gc -> gc.nreads * gc.gene_per_mioreads_norm);
					break;
				case CODING:
					filter = gc -> gc.type.equals("protein_coding");
					// The coding factor is 1,000,000 over the summed reads (or fragments) of
					// protein_coding genes in v, and it is written into those genes, so it depends
					// on the list passed in: 2,000,000 coding reads give 0.5.
					double coding_per_mio_norm = 1000.0 * 1000 / NumUtils.sum(filter(v, filter),_g -> fragment ? _g.nfrags : _g.nreads);
					filter_and_apply(v, filter, _gc -> {_gc.coding_per_mioreads_norm = coding_per_mio_norm;});
					mapper = fragment ? gc -> gc.ntrfrags * gc.coding_per_mioreads_norm : gc -> gc.ntrfrags * gc.coding_per_mioreads_norm;
					break;
				case MERGED_TR:
					filter = gc -> gc.ntrreads > 0;
					mapper = fragment ? gc -> gc.ntrfrags * gc.merted_tr_per_mioreads_norm : gc -> gc.ntrreads * gc.merted_tr_per_mioreads_norm;;
					break;
				case INTRON:
					filter = gc -> gc.nintron_reads > 0;
					mapper = fragment ? gc -> gc.nintron_frags * gc.merted_tr_per_mioreads_norm : gc -> gc.nintron_reads * gc.merted_tr_per_mioreads_norm;;
					break;
				case MOST_ABUNDANT_TR:
					filter = gc -> gc.ntrreads > 0;
					mapper = fragment ? gc -> gc.maxtrfrags * gc.merted_tr_per_mioreads_norm : gc -> gc.maxtrreads * gc.merted_tr_per_mioreads_norm;
					break;
				default:
					break;
				}
			return map_and_filter(filter == null ? v : filter(v, filter), mapper, _d -> _d >= 0);
		}
		
		
	}
	
	Vector<GeneCountInfo> genecounts = null;
	Vector<GeneCountInfo> non_overlapping_genecounts = null;
	
	/**
	 * The factor is 1e9 over the given total, so with 20,000,000 reads a gene with 400 transcript
	 * reads gets 400 × 50 = 20,000. toVector drains the lazy iterator, so the file is read fully
	 * here.
	 */
	public static Vector<GeneCountInfo> getCountInfos(File f, int total_reads) {
		double mult = 1000.0 * 1000 * 1000 / total_reads;
		return toVector(GeneCountInfo.initReader(f, mult));
	}
	
	/**
	 * Resolves filename next to the XML and scales with the MAPPED_READS norm; returns null when
	 * the reader has no file or the count file does not exist.
	 */
	Vector<GeneCountInfo> parseCountInfos(String filename) {
		File parentdir = xml == null ? null : (xml.getParentFile() == null ? new File(".") : xml.getParentFile());  
		File mrc = parentdir == null ? null : new File(parentdir,filename);
		if(mrc != null && mrc.exists()) return getCountInfos(mrc, getNorm(NORMTYPE.MAPPED_READS));
		return null;	
	}
	
	/**
	 * Follows the gene.counts order and substitutes the nonov_gene.counts row for each id found
	 * there, keeping the gene.counts row otherwise; cached after the first call.
	 */
	public synchronized Vector<GeneCountInfo> getNonOverlappingCountInfos() {
		if(non_overlapping_genecounts != null) return non_overlapping_genecounts;
		HashMap<String,GeneCountInfo> nonov = ObjectGetter.buildReverseMap(parseCountInfos("nonov_gene.counts"),gci -> gci.id);
		non_overlapping_genecounts = new Vector<GeneCountInfo>();
		for(GeneCountInfo gci : getCountInfos()) {
			GeneCountInfo n = nonov.get(gci.id);
			non_overlapping_genecounts.add(n == null ? gci : n);
		}
		return non_overlapping_genecounts;
	}
	
	HashMap<String,GeneCountInfo> count_lookup = null;

	/**
	 * Builds an id index over getCountInfos on the first call; later calls only look up.
	 */
	public GeneCountInfo getCountInfo(String id) {
		if(count_lookup != null) return count_lookup.get(id);
		count_lookup = ObjectGetter.buildReverseMap(getCountInfos(),_g -> _g.id);
		return count_lookup.get(id);
	}
	
	
	
	/**
	 * Parses gene.counts once; a null result (no file) is not cached, so each later call tries
	 * again.
	 */
	public synchronized Vector<GeneCountInfo> getCountInfos() {
		if(genecounts != null) return genecounts;
		return genecounts = parseCountInfos("gene.counts");
	}
	
	/**
	 * Returns null when gene.counts is absent, and an empty list when no gene has transcript
	 * reads. Otherwise it draws six scaled-count distributions (merged transcript, most abundant
	 * transcript and intron, each for reads and fragments) into one plot, then intron and
	 * main-transcript percents into a second.
	 */
	public Vector<StandardPlot> getFPKMPlot(PlotCreator pc) {
		Vector<GeneCountInfo> gc = getCountInfos();
		if(gc == null) return null;
		Vector<StandardPlot> rv = toVector();
		pc.setWidth(600);
		pc.reset();
		// The read-based merged-transcript values decide whether anything is drawn and feed the
		// log line below.
		Vector<Double> test = GeneCountInfo.getPerMioReadCounts(gc, GeneCountType.MERGED_TR, false);
		if(test == null || test.size() == 0) return rv;
		
		pc.cumhist("mergedTR-perMio(MTL)", test,-1);
		pc.cumhist("mergedTR-U-perMio(MTL)", GeneCountInfo.getPerMioReadCounts(gc, GeneCountType.MERGED_TR, true),-1);
		
		pc.cumhist("maxTR-perMio(MTL)", GeneCountInfo.getPerMioReadCounts(gc, GeneCountType.MOST_ABUNDANT_TR, false),-1);
		pc.cumhist("maxTR-U-perMio(MTL)", GeneCountInfo.getPerMioReadCounts(gc, GeneCountType.MOST_ABUNDANT_TR, true),-1);
		
		pc.cumhist("I-perMio(MTL)", GeneCountInfo.getPerMioReadCounts(gc, GeneCountType.INTRON, false), -1);
		pc.cumhist("U-I-perMio(MTL)", GeneCountInfo.getPerMioReadCounts(gc, GeneCountType.INTRON, true), -1);
		pc.setTitle("%d detected genes", gc.size());
		log.debug("file: %s  fpkm: %s\n", xml.getAbsolutePath(), NumUtils.getNumInfo(test));
		pc.setLog(true,false);
		pc.setLabels("perMio reads", "freq", "bottomright");
		rv.add(new StandardPlot("perMIOreads", pc.getImage()));	
		pc.cumhist("intron %", GeneCountInfo.getIntronReadProportions(gc, false), -1);
		pc.cumhist("main tr %", GeneCountInfo.getMostAbundandtTranscriptReadProportions(gc, false), -1);
		pc.setLog(false,false);
		pc.setLabels("%", "freq", "bottomright");
		rv.add(new StandardPlot("Intron/TR percents", pc.getImage()));	
		return rv;
	}
	
	
	/**
	 * One row of the sample table: condition, experiment, replicate, mapper, read count and
	 * directory. It builds a reader on dirname/summary.xml and sets the reader's total from
	 * nreads; datakey groups the same data across mappers.
	 */
	public static class SummaryInfo {
		public String condition;
		public String experiment;
		public String replicate;
		public String mapper;
		int nreads;
		public SummaryReader reader;
		Tuple3<String, String, String> datakey;
		File mapper_comp_html;
		
		public SummaryInfo(ObjectGetter og, File basedir) {
			condition = og.getString("condition");
			experiment = og.getString("exp");
			replicate = og.getString("replicate");
			datakey = Tuple3.create(condition,experiment,replicate);
			mapper = og.getString("mapper");
			nreads = og.getInt("nreads");
			String path = og.getString("dirname");
			// dirname is used as given when no basedir exists or when it starts with the
			// separator; otherwise it is resolved under basedir, so "run1" under "/data" becomes
			// "/data/run1".
			File d = (basedir == null || (path.length() > 0 && path.charAt(0) == File.separatorChar)) ? new File(path) : new File(basedir,path);
			reader = new SummaryReader(new File(d,"summary.xml"),"");
			reader.setTotalReads(nreads);
		}

		@Override
		public String toString() {
			return  String.format("%s: %s : %s %s reads: %2.2f Mio", condition, experiment, replicate, mapper, nreads / 1000000.0);
		}
		
		
	}
	
	/**
	 * Per pair of sample names, the correlation over all genes and over genes present in both.
	 */
	static class ScatterInfo {
		HashMap<UPair<String>,UPair<Double>> n2corr;
		ScatterInfo() {
			n2corr = new HashMap<UPair<String>,UPair<Double>>();
		}
	}
	
	
	
	
	
	/**
	 * Writes an upper-triangle HTML table: columns are samples 1..n-1 and rows 0..n-2, and each
	 * cell holds one pair's correlations and a density scatter image. A pair with a missing count
	 * file gets a red note. A pair with fewer than 10 points, or whose largest log value stays
	 * below -3, gets text only. A failed image write shows "missing".
	 */
	static ScatterInfo writeScatterInfo(PrintWriter pw,Vector<SummaryInfo> vsi, MapGetter<SummaryInfo,String> info2name, CorrInfoType cit, PlotCreator pc, HtmlHelper hH) {
		ScatterInfo scati = new ScatterInfo();
		pw.printf("<table border=1><tr><th></th>\n");
		for(int i=1;i<vsi.size();i++) pw.printf("<th>%s</th>\n", info2name.get(vsi.get(i)));
		pw.printf("</tr>");
		for(int i=0;i<vsi.size()-1;i++) {
			pw.printf("<tr><th>%s</th>\n", info2name.get(vsi.get(i)));
			// Pads i empty cells because the header starts at sample 1, so the first filled cell
			// of row i is column i+1.
			for(int j=1;j<=i;j++) {
				pw.printf("<td></td>\n");
			}
			for(int j=i+1;j<vsi.size();j++) {
				if(vsi.get(i).reader.getCountInfos() == null || vsi.get(j).reader.getCountInfos() == null) {
					pw.printf("<td><font color='red'>missing count file</font></td>");
					continue;
				}
				CorrelationInfo ci = cit.get(vsi.get(i), vsi.get(j));
				// An image index is taken for every compared pair, whether or not an image is
				// written for it.
				File of = hH.nextImg();
				scati.n2corr.put(UPair.createU(info2name.get(ci.sr1), info2name.get(ci.sr2)),UPair.createU(ci.c1,ci.c2));
				// log10 values below -3 mean the genes sit near the pseudocount, so such pairs get
				// text instead of a scatter.
				if(ci.corr1 == null || ci.corr1.size() < 10 || NumUtils.max(ci.corr1, s -> s.getFirst()) < -3 || NumUtils.max(ci.corr2, s -> s.getSecond()) < -3) {
					pw.printf("<td>corr: %2.3f (non null: %2.3f)<br>too few points (%d)</td>",ci.c1, ci.c2, ci.corr1.size());
					continue;
				}
				pc.dens_scatter2("", ci.corr1, s -> s.getFirst(), s -> s.getSecond());
				pc.setLabels("log10 perMio reads-" + info2name.get(ci.sr1),"log10  per Mio reads-" + info2name.get(ci.sr2),null);
				try {
					pc.writeImage(of);
				} catch (Exception e) {
					pc.reset();
					of = null;
					System.err.printf("error at scatterplot: %s\n", ExceptionManager.getStackTrace(e));
				}
				scati.n2corr.put(UPair.createU(info2name.get(ci.sr1), info2name.get(ci.sr2)),UPair.createU(ci.c1,ci.c2));
				if(of == null) {
					pw.printf("<td>corr: %2.3f (non null: %2.3f)<br>missing</td>",ci.c1, ci.c2);
				} else {
					pw.printf("<td>corr: %2.3f (non null: %2.3f)<br><img src='%s'></td>",ci.c1, ci.c2, of.getName());
				}
			}
		}
		pw.printf("</table>\n");
		return scati;
	}
	
	/**
	 * Per-gene value and filter used for correlations and distributions: coding transcript reads,
	 * merged transcript reads, or reads on the most abundant transcript; each filter requires
	 * transcript reads.
	 */
	enum CorrInfoType {
		CODING(gc -> gc.ntrreads * gc.coding_per_mioreads_norm, gc -> gc.ntrreads > 0 && gc.type.equals("protein_coding")), 
		MERGED_TR(gc -> gc.ntrreads * gc.merted_tr_per_mioreads_norm, gc -> gc.ntrreads>0),
		MAX_TR(gc -> gc.maxtrreads * gc.merted_tr_per_mioreads_norm, gc -> gc.ntrreads> 0);
		
		MapGetter<GeneCountInfo,Double> data_getter;
		Filterer<GeneCountInfo> filter;
		
		CorrInfoType(MapGetter<GeneCountInfo,Double> data_getter, Filterer<GeneCountInfo> filter) {
			this.data_getter = data_getter;
			this.filter = filter;
		}
		
		/**
		 * For CODING, it first sets the coding factor of protein_coding genes to 1,000,000 over
		 * their summed transcript reads, divided by each gene's merged length; 1,000,000 total and
		 * length 2000 give 0.0005. The -1 check on the first gene stops later calls from
		 * recomputing. It then maps gene id to value for genes passing the filter.
		 */
		public HashMap<String,Double> getData(SummaryInfo sr) {
			if(this == CODING) {
				Vector<GeneCountInfo> gv = filter(sr.reader.getCountInfos(), _gc -> _gc.type.equals("protein_coding"));
				if(gv.size() > 0 && gv.get(0).coding_per_mioreads_norm < 0) {
					double norm = 1000.0*1000 / NumUtils.sum(gv, _g -> _g.ntrreads);
					apply(gv, _g -> _g.coding_per_mioreads_norm = norm / _g.merged_length);
				}
			}
			return buildMap(filter(sr.reader.getCountInfos(),filter), gc -> gc.id, gc -> data_getter.get(gc));
		}
		
		/**
		 * Correlation of two samples with this type's getter and filter.
		 */
		public CorrelationInfo get(SummaryInfo sr1, SummaryInfo sr2) {
			return new CorrelationInfo(sr1, sr2, data_getter, filter);
		}
		
	}
	
	
	/**
	 * Pseudocount keeps log10 finite for genes missing in one sample: a missing value maps to
	 * log10(1e-5) = -5, and 100 maps to about 2.
	 */
	static final double pseudo = Math.pow(10, -5);
	static MapGetter<Double, Double> converter = d -> { return NumUtils.logN(pseudo + NumUtils.getDefault(d, 0.0), 10); };
	/**
	 * Name of the copy of the sample table written into the overview directory.
	 */
	public static final String MAPPING_TABLE_CHECK_OUT = "mappinginfos.tsv";

	/**
	 * corr1 pairs log values over the union of genes, with absent ones at -5; corr2 pairs them
	 * only over genes present in both. c1 and c2 are their correlations, and NaN pairs are dropped
	 * only after the correlations are computed.
	 */
	static class CorrelationInfo {
		SummaryInfo sr1;
		SummaryInfo sr2;
		Vector<UPair<Double>> corr1;
		Vector<UPair<Double>> corr2;
		double c1,c2;
		
		public CorrelationInfo(SummaryInfo sr1,SummaryInfo sr2, MapGetter<GeneCountInfo, Double> data_getter, Filterer<GeneCountInfo> filter) {
			this.sr1 = sr1;
			this.sr2 = sr2;
			HashMap<String,Double> data1 = buildMap(filter(sr1.reader.getCountInfos(),filter), gc -> gc.id, gc -> data_getter.get(gc));
			HashMap<String,Double> data2 = buildMap(filter(sr2.reader.getCountInfos(),filter), gc -> gc.id, gc -> data_getter.get(gc));
			// The union keeps genes detected in only one sample, which then appear as points on an
			// axis at -5.
			Vector<String> ids = toVector(SetInfo.union(data1.keySet(), data2.keySet()));
			Vector<String> notnullids = filter(ids, _id -> data1.get(_id) != null && data2.get(_id) != null);
			
			corr1 = ObjectGetter.map(ids, _s -> UPair.createU(converter.get(data1.get(_s)), converter.get(data2.get(_s))));
			corr2 = ObjectGetter.map(notnullids, _s -> UPair.createU(converter.get(data1.get(_s)), converter.get(data2.get(_s))));
			c1 = NumUtils.corr(map(corr1,_p -> _p.getFirst()).iterator(), map(corr1,_p -> _p.getSecond()).iterator(), 4, false);
			c2 = NumUtils.corr(map(corr2,_p -> _p.getFirst()).iterator(), map(corr2,_p -> _p.getSecond()).iterator(), 4, false);
			corr1 = ObjectGetter.filter(corr1, _up -> ! Double.isNaN(_up.getFirst()) && ! Double.isNaN(_up.getSecond()));
			corr2 = ObjectGetter.filter(corr2, _up -> ! Double.isNaN(_up.getFirst()) && ! Double.isNaN(_up.getSecond()));
		}
	}
	
	
	
	/**
	 * One column per sample listing the top num_to_get genes after filtering and sorting by
	 * data_getter; ascending is passed inverted as NumUtils.sort's reverse flag. Each row shows
	 * genomic span / merged length and reads / transcript reads.
	 */
	public static void writeSortedInfo(PrintWriter pw, String value_name, Vector<SummaryInfo> vsi, MapGetter<SummaryInfo,String> info2name, MapGetter<GeneCountInfo,Double> data_getter, Filterer<GeneCountInfo> filter, int num_to_get, boolean ascending) {
		pw.printf("<table><tr>\n");
		for(int i=0;i<vsi.size();i++) pw.printf("<th>%s</th>\n", info2name.get(vsi.get(i)));
		pw.printf("</tr><tr>\n");
		for(int i=0;i<vsi.size();i++) {
			Vector<GeneCountInfo> v = VectorUtils.slice(NumUtils.sort(filter(vsi.get(i).reader.getCountInfos(),filter), gc -> data_getter.get(gc),!ascending),0,num_to_get);
			pw.printf("<td><table><tr><th>rank</th><th>gene</th><th>symbol</th><th>type</th><th>infos</th><th>%s</th></tr>\n", value_name);
			for(int j=0;j<v.size();j++) {
				GeneCountInfo gci = v.get(j);
				// Span is end - start + 1, so start 100 and end 199 shows 100.
				pw.printf("<tr><th>%d</th><td>%s</td><td>%s</td><td>%s</td><td>%d / %d</td><td>%d / %d</td><td>%2.4f</td></tr>\n", j+1,gci.id,gci.symbol,gci.type, 
						gci.end - gci.start+1, gci.merged_length,
						gci.nreads, gci.ntrreads,
						data_getter.get(gci));
			}
			pw.printf("</table></td>\n");
		}
		pw.printf("</tr></table>\n");
	}
	
	
	
	/**
	 * Writes the scatter page in this order: merged-transcript scatters, the top 10 genes by
	 * scaled merged count, max-transcript scatters, the 10 genes sorted first by their share on
	 * the main transcript, then coding scatters. Returns only the merged and max-transcript
	 * ScatterInfos.
	 */
	public static UPair<ScatterInfo> writeScatterInfos(PrintWriter pw,Vector<SummaryInfo> vsi, MapGetter<SummaryInfo,String> info2name, PlotCreator pc, HtmlHelper hH) {
		pw.printf("<h2> merged-tr fpkm scatters </h2>");
		Filterer<GeneCountInfo> trfilter = gc -> gc.ntrreads > 0;
		ScatterInfo scatI_merged = writeScatterInfo(pw, vsi, info2name, CorrInfoType.MERGED_TR,pc,hH);
		pw.printf("<h2> 10 most tr-abundant genes </h2>");
		writeSortedInfo(pw, "merged-tr FPKM",vsi,info2name, gc -> gc.ntrreads * gc.merted_tr_per_mioreads_norm, trfilter, 10, false);
		
		pw.printf("<h2> max-tr fpkm scatters </h2>");
		ScatterInfo scatI_max_tr = writeScatterInfo(pw, vsi, info2name,CorrInfoType.MAX_TR,pc,hH);
		pw.printf("<h2> 10 most deviant tr genes </h2>");
		writeSortedInfo(pw, "% max tr / all tr",vsi,info2name, gc -> 100.0 * gc.maxtrreads / gc.ntrreads, trfilter, 10, true);
		
		pw.printf("<h2> codingfpkm scatters </h2>");
		writeScatterInfo(pw, vsi, info2name,CorrInfoType.CODING,pc,hH);
		
		pw.printf("</body></html>\n");
		return UPair.createU(scatI_merged, scatI_max_tr);
	}
	
	/**
	 * Writes detail pages and links into pw: a link to an intron consistency page, the scatter
	 * page, box plots of each CorrInfoType's values per sample, one FPKM consistency page per
	 * type, and, when at least two merged-transcript pairs exist, four correlation heat maps.
	 */
	static void writeComparisonDetails(PrintWriter pw, Vector<SummaryInfo> v,  MapGetter<SummaryInfo,String> name_getter, PlotCreator pc, HtmlHelper hH){
		Logger log = LogConfig.getLogger();
		
		File splic_consistency = hH.nextHtml("splic_consistency");
		PrintWriter sc_pw = FileUtils.getWriter(splic_consistency);
		sc_pw.close();
		pw.printf("<h2> <a href='%s'>Intron detection consistency</a></h2>\n", splic_consistency.getName());
		
		
		// The scatter page is written first because its ScatterInfos feed the heat maps at the
		// end.
		File scatter = hH.nextHtml("scatter_infos");
		sc_pw = FileUtils.getWriter(scatter);
		UPair<ScatterInfo> scatterInfos = writeScatterInfos(sc_pw, v, name_getter, pc, hH);
		sc_pw.close();
		
		pw.printf("<h2>FPKM distributions<h2>\n");
		pw.printf("<table><tr>");
		for(CorrInfoType cit : CorrInfoType.values()) pw.printf("<th>%s</th>",cit);
		pw.printf("</tr><tr>\n");
		
		
		// One box plot per type with boxes in sample order, each built from the quantiles of that
		// sample's values; for CODING, getData sets the coding factors on first use.
		for(CorrInfoType cit : CorrInfoType.values()) {
			Vector<SummaryInfo> vsi = toVector(v);
			Vector<HashMap<String,Double>> expr = map(vsi, _si -> cit.getData(_si)); 
			BoxPlotBuilder bpb = pc.buildBoxPlot();
			for(int i=0;i<vsi.size();i++) {
				bpb.addBox(name_getter.get(vsi.get(i)), NumUtils.getNumInfo(expr.get(i).values()).quantiles);
			}
			pc.setLabels("", "FPKM", null);
			pc.setLog(false, true);
			File imo = hH.nextImg();
			ImageUtils.saveImage(bpb.plot(), imo);
			pw.printf("<td><img src='%s'></td>\n", imo.getName());
		}
		pw.printf("</tr></table>\n");
		pw.printf("<h2> FPKM consistency </h2>");
		
		pw.printf("<a href='%s'> pairwise FPKM scatter-plots </a><br>\n", scatter.getName());
		for(CorrInfoType cit : CorrInfoType.values()) {
			File fpkm_c = hH.nextHtml("fpkm_consistency");
			sc_pw = FileUtils.getWriter(fpkm_c);
			writeFPKMConsistencyPlot(v, pc, sc_pw, hH, cit);
			pw.printf("<a href='%s'> fpkm consistency on %s</a><br>\n", fpkm_c.getName(), cit);
			sc_pw.close();
		}
	
		// Heat maps need at least two sample pairs; with fewer, the method returns before the
		// table is written.
		if(scatterInfos.get(true).n2corr.size() < 2) return;
		log.trace("n2corr: %s\n",scatterInfos.get(true).n2corr.keySet());
		pw.flush();
		pw.printf("<table><tr><th>MERGED-TR all</th><th>MERGED-TR w/o 0-s</th><th>MAX-TR all</th><th>MAX-TR w/o 0-s</th></tr>");
		pw.printf("<tr>\n");
		// i picks merged then max-transcript correlations and j picks c1 (all genes) then c2
		// (genes in both), following the order of the four table headers.
		for(int i=0;i<2;i++) {
			HashMap<UPair<String>,UPair<Double>> n2corr = scatterInfos.get(i == 0).n2corr;
			for(int j=0;j<2;j++) {
				boolean first = j == 0 ? true : false;
				Vector<Double> values = ObjectGetter.map(n2corr.values(), _p -> _p.get(first));
				// Skips this heat map when every correlation is NaN or infinite.
				if(values.size() == ObjectGetter.filteredSize(values, _d -> Double.isNaN(_d)||Double.isInfinite(_d))) {
					pw.printf("<td>all values NaN-s</td>\n");
					continue;
				}
				PlotCreator.HeatMapBuilder<Double> hmp = PlotCreator.getHeatMapBuilder(1.0);
				int size = Math.max(800,v.size()*25);
				hmp.setSize(size,size);
				// Diagonal cells are 1.0 for each sample.
				apply(v, _s -> {
					String _n = name_getter.get(_s);
					hmp.addValue(_n, _n, 1.0);
				});
			
				
				log.trace("n2corr: %s\n values: %s\n%s\n", n2corr.keySet(),NumUtils.getNumInfo(ObjectGetter.map(n2corr.values(), _p -> _p.get(first))).getInfoWithQ(),ObjectGetter.map(n2corr.values(), _p -> _p.get(first)));
				double sd = NumUtils.getNumInfo(ObjectGetter.map(n2corr.values(), _p -> _p.get(first))).SD;
				// When the correlations hardly vary (SD < 0.01), a random value in [0, 0.01) is
				// added to each.
				boolean addnoise = sd < 0.01;
				log.trace("ADD NOISE: %s\n", addnoise);
				for(UPair<String> p : n2corr.keySet()) {
					double val = n2corr.get(p).get(j == 0).doubleValue();
					if(addnoise) {
						val += Math.random() * 0.01;
					}
					// Any value still NaN or infinite is drawn as -1.
					val = (Double.isNaN(val) || Double.isInfinite(val)) ? -1 : val;
					hmp.addValue(p.getFirst(), p.getSecond(), val, true);
				}
				File imo = hH.nextImg();
				ImageUtils.saveImage(hmp.getImage(),imo);
				pw.printf("<td><img src='%s'></td>\n", imo.getName());
			}
		}
		pw.printf("</tr></table>\n");
	}
	
	
	/**
	 * Writes one page for one dataset: a row of images per plot name with one column per mapper
	 * sorted by name, then the comparison details labelled by mapper. The header uses the first
	 * sample that has images, or the last sample when none has any.
	 */
	public static void writeMapperComparison(File outfile, Collection<SummaryInfo> v, HashMap<SummaryInfo,HashMap<String,File>> imagemap, Vector<String> plotnames, PlotCreator pc, HtmlHelper hH) {
		PrintWriter pw = FileUtils.getWriter(outfile);
		SummaryInfo main = null;
		HashMap<String,File> im_v = null;
		for(SummaryInfo si : v) {
			main = si;
			if(null != (im_v = imagemap.get(si))) break;
		}
		if(main == null) return;
		pw.printf("<html><body><h2>%s:%s:%s %2.2f %s reads</h2>\n", main.condition, main.experiment, main.replicate, main.nreads / main.reader.NORM_FACTOR, main.reader.unit);
		Vector<String> tmappers = toSortedVector(map(v, si1 -> si1.mapper), true);
		for(String plotname : plotnames) {
			pw.printf("<h2>%s</h2>\n", plotname );
			pw.printf("<table><tr>%s</tr>\n", StringUtils.joinObjects(" ", ObjectGetter.map(tmappers, tm -> String.format("<th>%s</th>", tm))));
			pw.printf("<tr>");
			// filterOne picks this mapper's sample, and its stored image for the plot name fills
			// the cell.
			for(String m : tmappers) {
				SummaryInfo si = filterOne(v, _s -> _s.mapper.equals(m));
				File im = imagemap.get(si).get(plotname);
				if(im == null) {
					pw.printf("<td><font color='red'>missing</font></td>\n");
					continue;
				}
				pw.printf("<td><img src='%s'></td>\n",im.getName());
			}
			pw.printf("</tr></table>\n\n");
		}
		
		Vector<SummaryInfo> vsi = toVector(v);
		writeComparisonDetails(pw, vsi,_si -> _si.mapper,pc,hH);
		pw.printf("</body></html>\n");
		pw.close();
	}
	
	
	/**
	 * Page for one condition and mapper: a row per plot with one column per replicate ordered by
	 * datakey, then a tab file <condition>.<mapper>.fpkms of scaled merged-transcript counts per
	 * gene and replicate. After that come the comparison details and, with two or more replicates,
	 * consistency plots on depth-scaled counts.
	 */
	public static void writeConditionComparison(File outfile, Vector<SummaryInfo> v, HashMap<SummaryInfo,HashMap<String,File>> imagemap, Vector<String> plotnames, PlotCreator pc, HtmlHelper hH) {
		Logger log = LogConfig.getLogger();
		PrintWriter pw = FileUtils.getWriter(outfile);
		SummaryInfo main = first(v);
		HashMap<String,File> im_v = imagemap.get(main);
		Vector<SummaryInfo> infos = toSortedVector(v, si1 -> si1.datakey,true);
		pw.printf("<html><body><h2>%s, %d replicates, mapper: %s</h2>\n", main.condition, v.size(), main.mapper);
		for(String plotname : plotnames) {
			pw.printf("<h2>%s</h2>\n", plotname );
			pw.printf("<table><tr>%s</tr>\n", StringUtils.joinObjects(" ", 
					ObjectGetter.map(
							infos, 
							tm -> String.format("<th>%s:%s (%2.2f %s)</th>", tm.experiment, tm.replicate, tm.nreads /tm.reader.NORM_FACTOR,tm.reader.unit))));
			pw.printf("<tr>");
			for(SummaryInfo si : infos) {
				// A replicate without images gets a red "missing" cell.
				File im = imagemap.get(si) == null ? null : imagemap.get(si).get(plotname);
				if(im == null) {
					pw.printf("<td><font color='red'>missing</font></td>\n");
					continue;
				}
				pw.printf("<td><img src='%s'></td>\n",im.getName());
			}
			pw.printf("</tr></table>\n\n");
		}
		
		// Condition c1 and mapper m1 give c1.m1.fpkms in the helper's directory.
		PrintWriter fpkm = FileUtils.getWriter(hH.getFile("%s.%s.fpkms",main.condition, main.mapper));
		
		Vector<HashMap<String,Double>> fpkm_data = new Vector<HashMap<String,Double>>();
		Vector<HashMap<String,Integer>> count_data = new Vector<HashMap<String,Integer>>();
		fpkm.write("gene");
		for(SummaryInfo si : infos) {
			fpkm.printf("\t%s",si.replicate);
			// fpkm_data and count_data are filled in infos order, the same order as the header
			// columns.
			fpkm_data.add(buildMap(si.reader.getCountInfos(), gc -> gc.id, gc -> gc.ntrreads * gc.merted_tr_per_mioreads_norm));
			count_data.add(buildMap(si.reader.getCountInfos(), gc -> gc.id, gc -> gc.ntrreads));
		}
		fpkm.println();
		
		
		// Genes from any replicate; a gene absent in one replicate gets 0 in that column.
		Vector<String> ids = toVector(SetInfo.union(ObjectGetter.map(fpkm_data, _m -> _m.keySet())));
		
		HashMap<String,Pair<Vector<Integer>,Vector<Double>>> gene2infos = new HashMap<String, Pair<Vector<Integer>,Vector<Double>>>();  
		// Per-replicate sum of transcript reads over protein_coding genes, indexed like
		// count_data; v and infos have the same length.
		Vector<Integer> total_prot_counts = ObjectGetter.map(v, _i -> 0);
		for(String id : ids) {
			Vector<Double> fpkm_infos = ObjectGetter.map(fpkm_data, _m -> NumUtils.getDefault(_m.get(id), 0.0));
			// The first reader holding the id supplies the gene type used for the coding totals.
			GeneCountInfo gci = first(ObjectGetter.map_and_filter(v, _si -> _si.reader.getCountInfo(id), _c -> _c != null));
			if(gci != null) {
				Vector<Integer> count_infos = ObjectGetter.map(count_data, _m -> NumUtils.getDefault(_m.get(id), 0));
				gene2infos.put(id, Pair.create(count_infos, fpkm_infos));
				if(gci.type.equals("protein_coding")) {
					applyIndex(count_infos.size(), _i -> total_prot_counts.set(_i, total_prot_counts.get(_i) + count_infos.get(_i)));
				}
			}
			fpkm.printf("%s\t%s\n",id, StringUtils.joinObjects("\t", fpkm_infos));
		}
		fpkm.close();
		writeComparisonDetails(pw, v, s -> s.replicate,pc,hH);
		
		if(infos.size() > 1) {
			// Scales each replicate down to the smallest coding total: totals 2,000,000 and
			// 1,000,000 give factors 0.5 and 1.0, so counts become comparable across depths.
			double mindepth = 0.0 + NumUtils.min(total_prot_counts);
			Vector<Double> scaling_factors = map(total_prot_counts, _t-> 1.0 / (_t/mindepth));
			log.debug("total :\n%s\nscaling:\n%s\n",total_prot_counts,scaling_factors);
			int N = scaling_factors.size();
			HashMap<String,Pair<Vector<Double>,Vector<Double>>> normed_gene2infos = new HashMap<String, Pair<Vector<Double>,Vector<Double>>>();
			for(Entry<String, Pair<Vector<Integer>, Vector<Double>>> e : gene2infos.entrySet()) {
				Vector<Integer> c = e.getValue().getFirst();
				normed_gene2infos.put(e.getKey(), Pair.create(mapIndex(N, _i -> c.get(_i) * scaling_factors.get(_i)), e.getValue().getSecond()));
			}
			writeConsistencyInfos(pw, normed_gene2infos, v, pc, hH);
		}
		pw.printf("</body></html>\n");
		pw.close();
	}
	
	/**
	 * For each gene, takes the smallest FPKM over replicates as its detection level and, for genes
	 * with mean FPKM above 1, the max-min range; both are plotted as cumulative histograms. Then
	 * plots SD against mean of the depth-scaled counts with an x=y line and a least-squares fit,
	 * and lists up to 20 genes from the sorted ranges.
	 */
	public static void writeConsistencyInfos( PrintWriter pw, HashMap<String,Pair<Vector<Double>,Vector<Double>>> gene2infos, Vector<SummaryInfo> vsi, PlotCreator pc, HtmlHelper hH) {
		pw.printf("<h2>replicate consistency</h2>\n");
		pw.printf("<table><tr><th>FPKM detection consistency</th><th>dispersion</th></tr>\n\n");
		Vector<Double> cons_values = new Vector<Double>();
		Vector<Pair<Double,String>> ranges = new Vector<Pair<Double,String>>();
		Vector<UPair<Double>> dispersion = new Vector<UPair<Double>>();
		
		for(String id : gene2infos.keySet()) {
			NumUtils.BasicNumberInfo<Double> ni = NumUtils.getNumInfo(gene2infos.get(id).getSecond());
			cons_values.add(ni.min);
			// Only genes with mean FPKM above 1 enter the range list and the table.
			if(ni.mean > 1) {
				ranges.add(Pair.create(ni.max -  ni.min, id));
			}
			NumUtils.BasicNumberInfo<Double> cni = NumUtils.getNumInfo(gene2infos.get(id).getFirst());
			dispersion.add(UPair.createU(cni.mean,cni.SD));
		}
		pc.cumhist("consistent detection at FPKM >= x", cons_values, cons_values.size(), true, false);
		pc.cumhist("FPKM incons. FPKM-range <= x", map(ranges, _p -> _p.getFirst()), ranges.size(), false, false);
		pc.setLabels("FPKM", "#genes","topright");
		pc.setLog(true, false);
		File of = hH.nextImg("fpkm_consistency");
		pc.writeImage(of);
		pw.printf("<tr><td><img src='%s'></td>\n", of.getName());
		
		NumUtils.sort(dispersion, _n -> _n.getFirst(), false);
		// Mean at 90% of the sorted list, index 180 of 200 genes; the scatter shows only genes
		// below it, while corr and the fit use all genes.
		double p90_mean = dispersion.get((int)(dispersion.size() * 0.9)).getFirst();
		of = hH.nextImg("dispersion");
		double corr = NumUtils.corr(dispersion,_p -> _p.getFirst(), _p -> _p.getSecond());
		pc.scatter("", filter(dispersion, _p -> _p.getFirst() < p90_mean), _p -> _p.getFirst(), _p -> _p.getSecond());
		pc.abline("x=y", null, null, 0., 1.);
		// A failure while fitting is ignored, leaving only the x=y line.
		try {
			SimpleRegression sr = new SimpleRegression();
			apply(dispersion, up -> sr.addData(up.getFirst(), up.getSecond()));
			String n = String.format("fit: y=%2.2f + %2.2f x", sr.getIntercept(), sr.getSlope());
			pc.abline(n, null, null, sr.getIntercept(), sr.getSlope());
		} catch (Exception e) {
			
		}
		pc.setLabels("mean", "SD","topleft");
		pc.setTitle("corr: %2.3f",corr);
		pc.writeImage(of);
		pw.printf("<td><img src='%s'></td></tr></table>\n",of.getName());
		
		// Ranges sorted with the reverse flag set; the loop below takes at most the first 20.
		NumUtils.sort(ranges, _p -> _p.getFirst(), true);
		pw.printf("<table><tr><th>rank</th><th>id</th><th>symbol</th><th>biotype</th><th>FPKM z-range</th>%s</tr>\n",
				StringUtils.joinObjects(" ",
						ObjectGetter.map(vsi, _r -> String.format("<th>%s</th>", _r.replicate))));
		for(int i=0;i<20 && i<ranges.size();i++) {
			Pair<Double,String> p = ranges.get(i);
			GeneCountInfo gci = first(ObjectGetter.map_and_filter(
					vsi, 
					_s -> _s.reader.getCountInfo(p.getSecond()), 
					_g -> _g != null));
			pw.printf("<tr><th>%d</th><th>%s</th><th>%s</th><td>%s</td><td>%2.3f</td>%s</tr>\n", i + 1, gci.id, gci.symbol, gci.type, p.getFirst(), 
					StringUtils.joinObjects(" ", 
							ObjectGetter.map(gene2infos.get(p.getSecond()).getSecond(),_fp -> String.format("<td>%2.3f</td>", _fp))));
		}
		pw.printf("</table>\n");
		
		
		
	}
	/**
	 * File names of the three tab tables exported for the external script.
	 */
	enum EBROWSER_INPUT {
		PDATA("p_data.txt"), EXPRS("exprs.txt"), FDATA("f_data.txt");
		String filename;
		EBROWSER_INPUT(String n) {
			filename = n;
		}
	}
	
	/**
	 * Count matrix for one condition pair: sorted gene ids, the two condition names, the replicate
	 * lists, and per gene one vector of replicate values per condition, kept both in gene order
	 * (values) and by id (data).
	 */
	static class DiffCounts {
		Vector<String> genes;
		Vector<String> cv;
		UPair<Pair<String,Vector<SummaryInfo>>> cond2reps;
		Vector<Vector<Vector<Double>>> values = new Vector<Vector<Vector<Double>>>();
		HashMap<String,Vector<Vector<Double>>> data =new HashMap<String, Vector<Vector<Double>>>();
	}
	
	/**
	 * Indexes samples by condition pair and mapper; each entry holds the two conditions with their
	 * replicate lists. Without given pairs, it uses getPairs over the sorted condition names.
	 */
	static class CondPairDiffInfos {
		HashMap<UPair<String>,HashMap<String,UPair<Pair<String,Vector<SummaryInfo>>>>> condpair2mapper2data = 
					new HashMap<UPair<String>,HashMap<String,UPair<Pair<String,Vector<SummaryInfo>>>>>();
		
		public CondPairDiffInfos(Vector<SummaryInfo> data, Collection<UPair<String>> condpairs) {
			condpairs = condpairs != null ? condpairs : ObjectGetter.toSet(getPairs(toSortedVector(ObjectGetter.mapToSet(data, _si -> _si.condition), true),true));
			// Samples are grouped by mapper first, then by condition within each mapper.
			HashMap<String,HashSet<SummaryInfo>> mapper2infos = buildReverseMultiMap(data,(MapGetter<SummaryInfo,String>) si -> si.mapper);
			for(String mapper : mapper2infos.keySet()) {
				HashMap<String,HashSet<SummaryInfo>> cond2infos = buildReverseMultiMap(mapper2infos.get(mapper), (MapGetter<SummaryInfo,String>) si -> si.condition);
				for(UPair<String> cp : condpairs) {
					MapBuilder.updateM(condpair2mapper2data, cp, mapper, 
							UPair.createU(
									Pair.create(cp.getFirst(), toVector(cond2infos.get(cp.getFirst()))),
									Pair.create(cp.getSecond(), toVector(cond2infos.get(cp.getSecond())))));
				}
			}
			
		}
		
		/**
		 * Conditions and replicates for one pair under one mapper.
		 */
		public UPair<Pair<String,Vector<SummaryInfo>>> getData(UPair<String> cp, String mapper) {
			return condpair2mapper2data.get(cp).get(mapper);
		}
	}
	
	/**
	 * Uses the count mode's overlap switch and getter.
	 */
	public static <A extends Number> DiffCounts getCounts(UPair<Pair<String,Vector<SummaryInfo>>> data, COUNT_MODE cm) {
		return getCounts(data, cm.ov, cm.getter);
	}
	

	/**
	 * Indexes each replicate's count rows by id, takes the sorted union of ids, and fills each
	 * gene's values per condition. The getter receives null for a gene absent from a replicate,
	 * and the COUNT_MODE getters turn that into 0.
	 */
	public static <A extends Number> DiffCounts getCounts(UPair<Pair<String,Vector<SummaryInfo>>> data,
			boolean overlapping, MapGetter<GeneCountInfo, A> info_getter) {
		DiffCounts dc = new DiffCounts();
		dc.cond2reps = data;
		HashMap<SummaryInfo,HashMap<String,GeneCountInfo>> rep2gene2info = new HashMap<SummaryInfo, HashMap<String,GeneCountInfo>>();
		for(int i=0;i<2;i++) {
			for(SummaryInfo si : data.get(i == 0).getSecond()) {
				rep2gene2info.put(si, buildReverseMap(overlapping ? si.reader.getCountInfos() : si.reader.getNonOverlappingCountInfos(), gc -> gc.id));
			}
		}
		// Sorted union of ids over all replicates of both conditions.
		dc.genes = toSortedVector(SetInfo.union(ObjectGetter.map(rep2gene2info.values(), _m -> _m.keySet())), true);
		dc.cv = toVector(data.getFirst().getFirst(), data.getSecond().getFirst());
		for(String g : dc.genes) {
			Vector<Vector<Double>> values = new Vector<Vector<Double>>();
			for(int i=0;i<2;i++) {
				Vector<SummaryInfo> reps = dc.cond2reps.get(i == 0).getSecond();
				// Replicate order follows the condition's list, which fixes the column order
				// exported later.
				values.add(map(reps, si1 -> info_getter.get(rep2gene2info.get(si1).get(g)).doubleValue()));
			}
			dc.values.add(values);
			dc.data.put(g,values);
		}
		
		return dc;
	}
	
	/**
	 * Writes exprs.txt with one row of all replicate values per gene (first condition's
	 * replicates, then the second's) and f_data.txt with the gene id twice per row. Then writes
	 * p_data.txt with one line per replicate named <condition>.rep<k> and tagged 0 or 1 by
	 * condition. All three follow the same gene and replicate order.
	 */
	public static <A extends Number> void exportEBrowserInput(File outdir, UPair<Pair<String,Vector<SummaryInfo>>> data, COUNT_MODE countmode) {
		DiffCounts dc = getCounts(data, countmode);
		PrintWriter pw_expr = FileUtils.getWriter(new File(outdir, EBROWSER_INPUT.EXPRS.filename));
		PrintWriter pw_pdata = FileUtils.getWriter(new File(outdir, EBROWSER_INPUT.FDATA.filename));
		int[] c2nrep = new int[dc.cv.size()];
	
		for(int i=0;i<dc.genes.size();i++) {
			String g = dc.genes.get(i);
			pw_pdata.printf("%s\t%s\n", g,g);
			Vector<Double> values = new Vector<Double>();
			apply(dc.values.get(i), _v -> values.addAll(_v));
			pw_expr.println(StringUtils.joinObjects("\t", values));
		}
		pw_expr.close();
		pw_pdata.close();
		PrintWriter pw_fdata = FileUtils.getWriter(new File(outdir, EBROWSER_INPUT.PDATA.filename));
	
		for(int i=0;i<2;i++) {
			String c = dc.cv.get(i);
			Vector<SummaryInfo> reps = dc.cond2reps.get(i == 0).getSecond();
			// Conditions A and B with two replicates each give A.rep1 0, A.rep2 0, B.rep1 1,
			// B.rep2 1.
			for(int j=0;j<reps.size();j++) pw_fdata.printf("%s.rep%d\t%d\n", c,j+1,i);
		}
		pw_fdata.close();
	}
	
	
	/**
	 * Builds one SummaryInfo per table row, in order; an exception while building any reader
	 * propagates and ends the whole read.
	 */
	public static Vector<SummaryInfo> readSummaryInfos(File basedir, File infos_tsv) {
		DataTable dt = DataTable.readFile(infos_tsv);
		Vector<SummaryInfo> info = new Vector<SummaryInfo>();
		Logger log = LogConfig.getLogger();
		for(int i=0;i<dt.getSize();i++) {
			log.info("next: " + dt.getDataAt(i));
			SummaryInfo si = new SummaryInfo(dt.getDataAt(i), basedir);
			info.add(si);
		}
		return info;
	}
	
	/**
	 * Fills a symmetric matrix: 1.0 on the diagonal and each pair's c1 or c2 in both of its cells,
	 * using the names from id2name.
	 */
	static BufferedImage getHeatMap(PlotCreator pc, Vector<CorrelationInfo> corr_infos, HashMap<SummaryInfo,String> id2name, boolean c1) {
		HeatMapBuilder<Double> hmb = getHeatMapBuilder(0.0);
		int size = Math.max(800,id2name.size()*25);
		hmb.setSize(size,size);
		apply(id2name.values(),_n -> hmb.addValue(_n,_n,1.0));
		apply(corr_infos, _ci -> hmb.addValue(id2name.get(_ci.sr1), id2name.get(_ci.sr2), (c1 ? _ci.c1 : _ci.c2)));
		apply(corr_infos, _ci -> hmb.addValue(id2name.get(_ci.sr2), id2name.get(_ci.sr1), (c1 ? _ci.c1 : _ci.c2)));
		return hmb.getImage();
	}
	
	/**
	 * Computes the correlation of every unordered sample pair once, n(n-1)/2 pairs (6 for 4
	 * samples), and returns the all-genes and both-detected heat maps.
	 */
	static UPair<BufferedImage> getHeatMaps(PlotCreator pc, Vector<SummaryInfo> info, CorrInfoType ci, HashMap<SummaryInfo,String> id2name) {
		Vector<CorrelationInfo> corr_infos = new Vector<CorrelationInfo>();
		for(int i=0;i<info.size();i++) {
			for(int j=i+1;j<info.size();j++) {
				corr_infos.add(ci.get(info.get(i), info.get(j)));
			}
		}
		return UPair.createU(getHeatMap(pc,corr_infos, id2name, true), getHeatMap(pc, corr_infos, id2name, false));
	}
	
	
	/**
	 * 
	 * @param info data infos
	 * @param getter getter for the respective data
	 * @param normalizer factor the value is multiplied with, e.g. 100 / total to create %
	 * @param label label for y-axis
	 */
	static<A extends Number, B extends Number> void writeOverviewBarPlot(Vector<SummaryInfo> info, HashMap<SummaryInfo,String> id2name, MapGetter<SummaryInfo,A> getter, MapGetter<SummaryInfo,B> normalizer, String label, String tag, PlotCreator pc, PrintWriter pw, File outdir, String filename) {
		Vector<String> mappers = toSortedVector(ObjectGetter.mapToSet(info, _i -> _i.mapper),true);
		mappers.insertElementAt(null, 0);
		HashMap<String,SummaryInfo> name2info = ObjectGetter.reverseMap(id2name);
		for(String mapper : mappers) {
			// A null mapper keeps all samples; otherwise only that mapper's.
			Vector<Pair<String,Double>> data = ObjectGetter.filter_and_map(info,_si -> mapper == null || mapper.equals(_si.mapper),
				_si -> Pair.create(id2name.get(_si), getter.get(_si).doubleValue() * normalizer.get(_si).doubleValue())); 
			data = filter(data, _p -> !Double.isInfinite(_p.getSecond()) && !Double.isNaN(_p.getSecond()));
			if(data.size() == 0) continue;
			
			NumUtils.sort(data, _p -> _p.getSecond(),true);
			pc.simple_barplot("",data, _p -> _p.getFirst(), _p -> _p.getSecond());
			pc.setLabels("",label, null);
			// Mapper "m1" and file "intronic_all.png" give "m1_intronic_all.png".
			String fn = mapper == null ?  filename : mapper + "_" + filename;
			File tof =  new File(outdir, fn);
			// Only the all-samples section opens the anchor that the link bar at the top points
			// to.
			String alink = (mapper != null ? "" : "<a name='" + tag + "'>");
			pw.printf("%s<h2>%s %s</h2>%s <a href='#top'> back to top </a>\n",
					alink,
					label,
					mapper == null ? "" : "mapper: " + mapper,
					mapper == null ? "</a>" : "");
			pw.printf("<table border=1> <tr><th>sample</th><th>%s</th><th>link</th></tr>\n",label);
			for(int i=0;i<data.size();i++)  {
				SummaryInfo si = name2info.get(data.get(i).getFirst());
				String link = si.mapper_comp_html == null ? "" : String.format("<a href='%s'>sample details</a>",si.mapper_comp_html.getName());  
				pw.printf("<tr><td>%s</td><td>%2.3f</td><td>%s</td></tr>\n",si,data.get(i).getSecond() , link);
			}
			pw.printf("</table>\n");
			pw.printf("<img src='%s'><br>\n",tof.getName());
			pc.writeImage(tof);
		}
		
	}

	/**
	 * For every category and getter, passes each sample's filtered intron records, keyed by intron
	 * key, to getNumOfSetsToDistrib, and draws a cumulative histogram "sets >=k" for each set-size
	 * index holding at least two values; plots with no such index are skipped.
	 */
	public static void writeSplitConsistencyPlot(Collection<SummaryInfo> info, PlotCreator pc, PrintWriter pw, HtmlHelper hH) {
		// Loads each sample's intron records, which needs readers built from files.
		Vector<Collection<SplitInfo>> splitinfos = ObjectGetter.map(info, _si -> _si.reader.getSplitInfos().values());
		pw.printf("<h2> DETECTED INTRON CONSISTENCY </h2>\n");
		for(String n : SplicingCountDistrib.CATEGORIES) {
			for(Pair<Filterer<SplitInfo>, Vector<Pair<String,MapGetter<SplitInfo,Integer>>>> p : SplicingCountDistrib.getTree().get(n)) {
				Vector<Vector<SplitInfo>> fsp = ObjectGetter.map(splitinfos, _v -> filter(_v,p.getFirst()));
				for(Pair<String,MapGetter<SplitInfo,Integer>> cp : p.getSecond()) {
					SetConsistence<SplitInfo> sc = getNumOfSetsToDistrib(ObjectGetter.convert(fsp), _si -> _si.key,cp.getSecond(),false);
					if(sc.setsize2distrib.size() == 0) continue;
					int nplots = 0;
					pc.setTitle(n +  ": " + cp.getFirst());
					for(int i=0;i<sc.setsize2distrib.size();i++) {
						if(sc.setsize2distrib.get(i).size() >= 2) {
							pc.cumhist(String.format("sets >=%d", i+1), sc.setsize2distrib.get(i), sc.setsize2distrib.get(i).size(), true, false);
							nplots++;
						}
					}
					if(nplots == 0) continue;
					pc.setLabels("reads/fragments", "introns", "topright");
					pc.setLog(true,false);
					File of = hH.nextImg();
					pc.writeImage(of);
					pw.printf("<img src='%s'><br>\n",of.getName());
				}
			}
		}
	}
	
	/**
	 * Rejects any sample with a value of 0 or less for this type, then hands all samples' id-value
	 * entries to getNumOfSetsToDistrib. It draws each set-size distribution that has at least two
	 * values and a maximum above 0.1. Only the heading is written when none qualifies, and a
	 * failed image write prints "missing" and destroys the PlotCreator.
	 */
	public static void writeFPKMConsistencyPlot(Collection<SummaryInfo> info, PlotCreator pc, PrintWriter pw, HtmlHelper hH, CorrInfoType cit){
		Logger log = LogConfig.getLogger();
		Vector<SummaryInfo> vsi = toVector(info);
		Vector<HashMap<String,Double>> expr = map(vsi, _si -> cit.getData(_si));
		for(int i=0;i<expr.size();i++) {
			if(0 <  ObjectGetter.filteredSize(expr.get(i).values(),_d -> _d <=0 ) ) {
				throw new FRuntimeException("invalid values (negative) for gene consistency type: %s on %s", cit, vsi.get(i));
			}
		}
		
		pw.printf("<h2> DETECTED GENE CONSISTENCY based on %s </h2>\n",cit);
		Set<String> genes = SetInfo.union(ObjectGetter.map(expr, _s -> _s.keySet()));
		
		SetConsistence<Map.Entry<String,Double>> sc = getNumOfSetsToDistrib(map(expr,_e -> _e.entrySet()), _e -> _e.getKey(), _e -> _e.getValue(),false);
		int np = 0;
		for(int i=0;i<sc.setsize2distrib.size();i++) {
			if(sc.setsize2distrib.get(i).size() >= 2) {
				// Set sizes whose values all stay at or below 0.1 are not drawn.
				if(NumUtils.max(sc.setsize2distrib.get(i)) <= 0.1) continue;
				np++;
				log.trace("put data to cons set: %d : %s\n", i,sc.setsize2distrib.get(i));
				pc.cumhist(String.format("sets >=%d", i+1), sc.setsize2distrib.get(i), sc.setsize2distrib.get(i).size(), true, false);
			}
		}
		if(np == 0) return;
		pc.setLabels("FPKM", "genes", "topright");
		pc.setLog(true,false);
		File of = hH.nextImg();
		try {
			pc.writeImage(of);
		} catch (Exception e) {
			of = null;
			log.error("error: %s while writing image : %s\n", e.getMessage(), ExceptionManager.getStackTrace(e));
			try {pc.destroy();} catch (Exception e1) {}
			pw.printf("missing<br>");
			return;
		}
		pw.printf("<img src='%s'><br>\n",of.getName());
	}
	
	/**
	 * Hands out numbered file names in one output directory; image and page counters are separate
	 * and only increase, so repeated calls give distinct names.
	 */
	static class HtmlHelper {
		int img_idx = 0;
		int html_idx = 0;
		File od;
		
		HtmlHelper(File outd) {
			od = outd;
		}
		public File nextImg() {
			return nextImg(null);
		}
		
		public File nextImg(String prefix) {
			// Image index 7 becomes img_00007.png, and with prefix "dispersion" it becomes
			// dispersion00007.png.
			return new File(od,String.format("%s%05d.png",prefix == null ? "img_" : prefix, getImgIdx()));
		}
		
		public File nextHtml(String prefix) {
			// Page 3 with prefix "scatter_infos" becomes scatter_infos_3.html; without a prefix it
			// becomes 3.html.
			return new File(od,String.format("%s%d.html",prefix == null ? "" : (prefix + "_"), getHtmlIdx()));
		}
		
		public File nextHtml() {
			return nextHtml(null);
		}
		
		public int getImgIdx() {
			return img_idx++;
		}
		
		public int getHtmlIdx() {
			return html_idx++;
		}
		
		public File getFile(String format, Object...data) {
			return new File(od,String.format(format,data));
		}
		
	}
	
	/**
	 * Runs the whole overview. It loads each sample's counts, skipping samples that fail, checks
	 * their values and saves each sample's standard plots. It then writes index.html with
	 * per-dataset mapper pages, per-condition pages and per-condition-and-mapper replicate pages,
	 * then allcomp.html with overview bar plots and correlation heat maps, and finally copies the
	 * sample table.
	 */
	public static void writeOverviewHtml(File basedir, File infos_tsv, File outdir) {
		Logger log = LogConfig.getLogger();
		DataTable dt = DataTable.readFile(infos_tsv);
		HtmlHelper hH = new HtmlHelper(outdir);
		Vector<SummaryInfo> info = new Vector<SummaryInfo>();
		for(SummaryInfo si : readSummaryInfos(basedir, infos_tsv)) {
			log.info("will read count infos for %s\n", si);
			try {
				// Loads counts up front so that samples whose files fail are dropped before any
				// plotting.
				si.reader.getCountInfos();
				info.add(si);
			} catch (Exception e) {System.err.printf("error: %s, skipping %s\n", e.getMessage(), si); }
		}
		Vector<String> plotnames = new Vector<String>();
		HashMap<SummaryInfo,HashMap<String,File>> imagemap = new HashMap<SummaryInfo,HashMap<String,File>>();
		PlotCreator pc = new PlotCreator();
		for(int i=0;i<info.size();i++) {
			SummaryInfo si = info.get(i);
			// Any value of 0 or less for any type aborts the whole run.
			for(CorrInfoType cit : CorrInfoType.values()) {
				HashMap<String,Double> d = cit.getData(si);
				Vector<String> fids = ObjectGetter.filter(d.keySet(), _n -> d.get(_n) <= 0.0);
				if(0 != fids.size()) {
					throw new FRuntimeException("invalid counts for %s : %s got %d ids with negative counts, first 10: %s\n", si, cit, fids.size(),VectorUtils.slice(fids, 0, 10));
				}
			}
			
			
			HashMap<String,File> images = new HashMap<String,File>();
			for(StandardPlot bi : si.reader.getStandardPlots(pc)) {
				// Plot names come from the first sample only; images of later samples are looked
				// up by these names.
				if(i == 0) plotnames.add(bi.name);
				File of = hH.nextImg();
				ImageUtils.saveImage(bi.plot, of);
				images.put(bi.name, of);
			}
			// A sample without any image is left out of imagemap.
			if(images.size() == 0) continue;
			imagemap.put(si, images);
		}
		PrintWriter pw = FileUtils.getWriter(outdir,"index.html");
		Vector<String> mappers = toSortedVector(ObjectGetter.mapToSet(info, si -> si.mapper),true);
		// datakey (condition, experiment, replicate) groups the same data across mappers.
		HashMap<Tuple3<String,String,String>,HashSet<SummaryInfo>> data2mapper = buildReverseMultiMap(info, (MapGetter<SummaryInfo,Tuple3<String,String,String>>) i -> i.datakey);
		Vector<Tuple3<String,String,String>> v = toSortedVector(data2mapper.keySet(),true);
		Vector<String> conditions = toSortedVector(ObjectGetter.mapToSet(info, k -> k.condition), true);
		// Mapper pages and combined condition pages are written only when at least one sample was
		// kept.
		if(mappers.size() > 0) {
			pw.printf("<h1> compare mappings per data </h1>\n");
			pw.printf("<table><tr><th>condition</th><th>experiment</th><th>replicate</th><th>reads</th><th>mappers</th></tr>\n");
			for(Tuple3<String,String,String> t : v) {
				HashSet<SummaryInfo> tinfos = data2mapper.get(t);
				SummaryInfo si = first(tinfos);
				Vector<String> tmappers = toSortedVector(ObjectGetter.map(tinfos, _si -> _si.mapper),true);
				File subhtml = hH.nextHtml();
				// Every sample of the dataset records the page, so the overview tables can link to
				// it.
				ObjectGetter.map(tinfos, _si -> {_si.mapper_comp_html = subhtml; return subhtml;});
				writeMapperComparison(subhtml,tinfos, imagemap, plotnames,pc, hH);
				pw.printf("<tr><td>%s</td><td>%s</td><td>%s</td><td>%2.2f %s</td><td><a href='%s'>%s</a></td></tr>\n",
						si.condition, si.experiment, si.replicate, si.nreads / si.reader.NORM_FACTOR, si.reader.unit,subhtml.getName(),tmappers);
			}
			pw.printf("</table>\n");
			pw.printf("<h2> compare mappings + replicates data </h2>\n<ul>");	
		
			for(String c : conditions) {
				File chtml = hH.nextHtml();
				PrintWriter cpw = FileUtils.getWriter(chtml);
				pw.printf("<li> <a href='%s'> condition: %s </a></li>\n", chtml.getName(),c);
				Vector<SummaryInfo> vsi = filter(info, i -> i.condition.equals(c));
				writeComparisonDetails(cpw,vsi, _si -> _si.replicate + ": " + _si.mapper, pc,hH);
				cpw.close();
			}
			pw.printf("</ul>\n");
		}
		pw.printf("<h2>compare replicates</h2>");
		// For each condition, one replicate page per mapper that has samples in it.
		for(String c : conditions) {
			HashMap<String,HashSet<SummaryInfo>> cinfos = buildReverseMultiMap(filter(info, i -> i.condition.equals(c)), (MapGetter<SummaryInfo,String>) _i -> _i.mapper);
			pw.printf("<h3>%s</h3>\n",c);
			pw.printf("<table><tr><th>mapper</th><th>num replicates</th><th>link</th></tr>\n");
			for(String n : mappers) {
				HashSet<SummaryInfo> h = cinfos.get(n);
				if(h == null) continue;
				File subhtml = hH.nextHtml();
				
				writeConditionComparison(subhtml, toVector(h), imagemap, plotnames, pc, hH);
				pw.printf("<tr><td>%s</td><td>%d</td><td><a href='%s'>link</a></td></tr>\n", n, h.size(), subhtml.getName());
			}
			
			pw.printf("</table>\n");
		}
		pw.flush();
		pw.printf("<h2>compare all mapped files</h2>");
		// The full comparison goes to a separate page linked from index.html.
		File allcomphtml = hH.getFile("allcomp.html");
		pw.printf("<a href='%s'> all comparison details </a>\n",allcomphtml.getName());
		pw.close();
		pw = FileUtils.getWriter(allcomphtml);
		// Sample label condition:replicate, with the mapper appended only when more than one
		// mapper exists.
		HashMap<SummaryInfo,String> id2name = ObjectGetter.buildMap(info, si1 -> String.format("%s:%s%s", si1.condition, si1.replicate, mappers.size() > 1 ? (":" + si1.mapper) : ""));
		// Turns mapped pair counts into millions.
		double norm = 1e-6;
		HashMap<SummaryInfo,Double> si2mapped = ObjectGetter.buildMap(info, _si -> 0.0+_si.reader.getNorm(NORMTYPE.MAPPED_READS));
		// Percent of mapped pairs: 500,000 intronic reads out of 2,000,000 mapped gives 25.
		MapGetter<SummaryInfo,Number> normalizer = _si -> 100.0/si2mapped.get(_si);
		Vector<Tuple3<
					UPair<String>,
					Pair<MapGetter<SummaryInfo,Number>,MapGetter<SummaryInfo,Number>>,
					String>> 
		overviews = toVector(
				Tuple3.create(UPair.createU("% mapped reads","mpr"), Pair.create((MapGetter<SummaryInfo,Number>) _si -> si2mapped.get(_si), (MapGetter<SummaryInfo,Number>) _si -> 100.0/_si.reader.total_reads), "mapped_reads_percent_all.png"),
				Tuple3.create(UPair.createU("mapped reads (Mio)","mprm"), Pair.create((MapGetter<SummaryInfo,Number>)_si -> si2mapped.get(_si), (MapGetter<SummaryInfo,Number>)_si -> norm), "mapped_reads_mio_all.png"),
				Tuple3.create(UPair.createU("% intronic","intronp"), Pair.create((MapGetter<SummaryInfo,Number>)_si -> _si.reader.get(CATEGORY.MAIN_INFO,"intronic"), normalizer), "intronic_all.png"),
				Tuple3.create(UPair.createU("% intergenic","intergenicp"), Pair.create((MapGetter<SummaryInfo,Number>)_si -> _si.reader.getNorm(NORMTYPE.INTERGENIC_READS), normalizer), "intergenic_all.png"),
				Tuple3.create(UPair.createU("% transcriptomic","transcriptomicp"), Pair.create((MapGetter<SummaryInfo,Number>)_si -> _si.reader.getNorm(NORMTYPE.TRANSCRIPTOMIC_READS), normalizer), "trreads_all.png"),
				Tuple3.create(UPair.createU("% junction","junctionp"), Pair.create((MapGetter<SummaryInfo,Number>)_si -> _si.reader.getTotal(CATEGORY.JUNCTION), normalizer), "junction_all.png"),
				Tuple3.create(UPair.createU("% intergenic junction","igjunctionp"), Pair.create((MapGetter<SummaryInfo,Number>) _si -> _si.reader.get(CATEGORY.JUNCTION,"novel intergenic"), normalizer), "ig_junction_all.png")
		);
	
	
		PrintWriter PW = pw;
		// Link bar to the anchors written by writeOverviewBarPlot.
		apply(overviews, _t -> PW.printf("&nbsp;<a href='#%s'>%s</a>",_t.get0().getSecond(),_t.get0().getFirst()));
		for(int i=0;i<overviews.size();i++) writeOverviewBarPlot(info, id2name, overviews.get(i).get1().getFirst(),overviews.get(i).get1().getSecond(), overviews.get(i).get0().getFirst(),overviews.get(i).get0().getSecond(), pc, pw, outdir,overviews.get(i).get2());
		
		pw.printf("<a name='#top'>top</a><br>");
		pw.printf("<br>");
		pw.printf("<h2>heatmap on correlation :: based on merged TR</h2>");
		pw.printf("<table><tr><th>all values</th><th>both detected</th></tr>\n");
		// Correlations over every unordered sample pair, once for all genes and once for genes
		// found in both.
		UPair<BufferedImage> hmaps = getHeatMaps(pc,info,CorrInfoType.MERGED_TR,id2name);
		File pof1 = new File(outdir,"heatmap_merged_tr_all.png");
		ImageUtils.saveImage(hmaps.getFirst(), pof1);
		File pof2 = new File(outdir,"heatmap_merged_tr_bothmapped.png");
		ImageUtils.saveImage(hmaps.getSecond(), pof2);
		pw.printf("<tr><td><img src='%s'></td><td><img src='%s'></td></tr>\n",pof1.getName(), pof2.getName());
		pw.printf("</table>\n");
		
		pw.printf("<h2>heatmap on correlation :: based on max TR</h2>");
		pw.printf("<table><tr><th>all values</th><th>both detected</th></tr>\n");
		hmaps = getHeatMaps(pc,info,CorrInfoType.MAX_TR,id2name);
		pof1 = new File(outdir,"heatmap_max_tr_all.png");
		ImageUtils.saveImage(hmaps.getFirst(), pof1);
		pof2 = new File(outdir,"heatmap_max_tr_bothmapped.png");
		ImageUtils.saveImage(hmaps.getSecond(), pof2);
		pw.printf("<tr><td><img src='%s'></td><td><img src='%s'></td></tr>\n",pof1.getName(), pof2.getName());
		pw.printf("</table>\n");
		
		
		// Writes a copy of the input sample table next to the report.
		dt.writeCSV(new File(outdir,MAPPING_TABLE_CHECK_OUT));
		pw.close();
		pc.destroy();
	}
	
	
	/**
	 * Method names passed to the external script as its method argument and used in result file
	 * names.
	 */
	public enum EBROWSER_DIFF_METHOD {
		LIMMA("limma"), DESEQ("DESeq"), EDGER("edgeR");
		String name;
		
		EBROWSER_DIFF_METHOD(String n) {
			name = n;
		}
	}
	
	/**
	 * Default set when getDiffExpression receives no methods.
	 */
	static EBROWSER_DIFF_METHOD[] all_methods = new EBROWSER_DIFF_METHOD[] {EBROWSER_DIFF_METHOD.LIMMA, EBROWSER_DIFF_METHOD.DESEQ, EBROWSER_DIFF_METHOD.EDGER};  
	static File de_rseq = null;
	
	/**
	 * Looks up the script path under the configuration name de_rseq; a missing setting or a file
	 * that does not exist throws.
	 */
	static synchronized File getDESEQ() {
		if(de_rseq != null) return de_rseq;
		de_rseq = ConfigManager.getNamedFile("de_rseq");
		if(de_rseq!=null && de_rseq.exists()) return de_rseq;
		throw new FRuntimeException("de_rseq does not specified / does not exist!");
	}
	
	/**
	 * runs diff methods to get differentially expressed genes. If outfile_getter is null the output goes to a temporary file. 
	 * @param methods don't set for all methods
	 * @return methods and the respective differential expression results
	 */
	public static <A extends Number> HashMap<EBROWSER_DIFF_METHOD,Vector<DiffExprResult>> getDiffExpression(UPair<Pair<String,Vector<SummaryInfo>>> data ,MapGetter<EBROWSER_DIFF_METHOD,File> outfile_getter, COUNT_MODE countmode, EBROWSER_DIFF_METHOD... methods) {
		// Null or empty methods means all three.
		methods = (methods == null || methods.length == 0) ? all_methods : methods;
		File de_rseq = getDESEQ();
		File tmpdir = FileUtils.createTmpFile(null, "ebrowser", "tmpdir");
		// The unique temporary file name is turned into a directory of the same name.
		tmpdir.delete();
		tmpdir.mkdirs();
		Logger log = LogConfig.getLogger();
		
		
		log.info("export info for mode: %s", countmode);
		exportEBrowserInput(tmpdir, data, countmode);
		log.info("export ready");
		
		HashMap<EBROWSER_DIFF_METHOD,Vector<DiffExprResult>> m = new HashMap<EBROWSER_DIFF_METHOD,Vector<DiffExprResult>>();
		for(EBROWSER_DIFF_METHOD edm : methods) {
			Process process = null;
			File outfile = outfile_getter != null ?  outfile_getter.get(edm) : new File(tmpdir, edm.name + ".out");
			// This string is used only in log and error messages; the process itself receives
			// cmdarray.
			String cmd = String.format("%s %s/%s %s/%s %s/%s %s %s",
					de_rseq.getAbsolutePath(),
					tmpdir.getAbsolutePath(),EBROWSER_INPUT.EXPRS.filename,
					tmpdir.getAbsolutePath(),EBROWSER_INPUT.PDATA.filename,
					tmpdir.getAbsolutePath(),EBROWSER_INPUT.FDATA.filename,
					edm.name,
					outfile.getAbsolutePath());
			log.info("calc diff expr for %s\n\t%s",edm,cmd);
			// every argument is passed on its own so names with blanks cannot add extra arguments
			String[] cmdarray = new String[] {
					de_rseq.getAbsolutePath(),
					tmpdir.getAbsolutePath() + "/" + EBROWSER_INPUT.EXPRS.filename,
					tmpdir.getAbsolutePath() + "/" + EBROWSER_INPUT.PDATA.filename,
					tmpdir.getAbsolutePath() + "/" + EBROWSER_INPUT.FDATA.filename,
					edm.name,
					outfile.getAbsolutePath()};
			try {
				// The script's output is discarded, so heavy output cannot block it.
				process = new ProcessBuilder(cmdarray).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			} catch (IOException ie) {
				throw new FRuntimeException("i/o error: %s while starting deseq run: %s", ie, ie.getMessage(), cmd);
			}			
			
			
			try {
				// Waits for the script before reading its output.
				process.waitFor();
				process.destroy();
				process.getInputStream().close();
				process.getOutputStream().close();
				process.getErrorStream().close();
			} catch (IOException | InterruptedException e1) {}
			log.info("%s ready", edm);
			// Success is judged only by whether the output file exists.
			if(! outfile.exists()) throw new FRuntimeException("cannot parse deseq output for method: %s, outfile does not exist cmd was:\n%s\n", edm.name, cmd);
			m.put(edm, readDiff(outfile));
		}
		// Removes the files directly inside tmpdir, then the directory itself.
		apply(tmpdir.listFiles(), f -> f.delete());
		tmpdir.delete();
		return m;
	}
	
	/**
	 * Mapper m1, mode ov_tr and method name x give m1.ov_tr.x.diffresult.
	 */
	static File getDiffResultFile(File diffdir, String mapper, COUNT_MODE cm, EBROWSER_DIFF_METHOD edm) {
		return new File(diffdir,String.format("%s.%s.%s.diffresult", mapper, cm.name, edm.name));
	}
	
	/**
	 * Count choices for differential expression: transcript reads from gene.counts (ov_tr) or from
	 * the non-overlapping table (nonov_tr); the getters map an absent gene to 0. Each constant
	 * registers its name with EnumGetter, so get can resolve it from the command line.
	 */
	public enum COUNT_MODE {
		OV_TR("ov_tr",true,gci -> gci == null ? 0 : gci.ntrreads), 
		NONOV_TR("nonov_tr",false,gci -> gci == null ? 0 : gci.ntrreads);
	
		String name;
		boolean ov;
		MapGetter<GeneCountInfo,Integer> getter;
		
		
		
		COUNT_MODE(String cn, boolean overlap, MapGetter<GeneCountInfo,Integer> getter) {
			this.name = cn;
			ov = overlap;
			this.getter = getter;
			EnumGetter.add(name, this);
		}
		
		public static COUNT_MODE get(String n) {
			return (COUNT_MODE) EnumGetter.get(n);
		}
	}
	
	/**
	 * @return the already calculated diff results found in diffdir per method, empty if diffdir is null
	 */
	public static HashMap<EBROWSER_DIFF_METHOD,Vector<DiffExprResult>> readDiffRes(File diffdir, String mapper, COUNT_MODE cn) {
		// Methods without a result file are left out, and getDiffResults then queues jobs for
		// them.
		HashMap<EBROWSER_DIFF_METHOD,Vector<DiffExprResult>> res = new HashMap<EBROWSER_DIFF_METHOD,Vector<DiffExprResult>>();
		if(diffdir == null) return res;
		for(EBROWSER_DIFF_METHOD edm : EBROWSER_DIFF_METHOD.values()) {
			File f = getDiffResultFile(diffdir, mapper, cn, edm);
			if(f.exists()) {
				res.put(edm, readDiff(f));
			}
		}
		return res;
	}
	
	/**
	 * Result of one method for one condition pair, mapper and count mode, indexed by gene; key
	 * combines mapper, count mode and method for lookup and filtering.
	 */
	static class DiffExpressionResult {
		UPair<String> condpair;
		String mapper;
		COUNT_MODE countmode;
		EBROWSER_DIFF_METHOD deMethod;
		HashMap<String,DiffExprResult> genelookup;
		DiffExpCombination key;
		UPair<Pair<String,Vector<SummaryInfo>>> indata;
		
		public DiffExpressionResult(
				UPair<String> condpair, 
				String mapper,
				COUNT_MODE countmode,
				EBROWSER_DIFF_METHOD deMethod,
				UPair<Pair<String,Vector<SummaryInfo>>> indata,
				Vector<DiffExprResult> data) {
			this.condpair = condpair;
			this.mapper = mapper;
			this.countmode = countmode;
			this.deMethod = deMethod;
			this.indata = indata;
			genelookup = buildReverseMap(data, _der -> _der.getGene());
			key = new DiffExpCombination(mapper, countmode, deMethod);
		}
		
		
		/**
		 * Genes with p-value at most pval_cutoff and absolute log fold change at least fc_cutoff:
		 * with cutoffs 0.05 and 1.0, p 0.01 with FC -1.5 is kept, while p 0.01 with FC 0.8 is not.
		 */
		public HashSet<String> getSignificantGenes(double pval_cutoff, double fc_cutoff) {
			return ObjectGetter.toSet(ObjectGetter.filter_and_map(genelookup.values(), _de -> _de.getPval() <= pval_cutoff && Math.abs(_de.getFoldChange()) >= fc_cutoff, _de -> _de.getGene()));
		}
		
		public boolean got(String geneid) {
			return genelookup.containsKey(geneid);
		}
		
		public DiffExprResult get(String geneid) {
			// Genes without a result get the shared MISSING result (no gene, fold change 0,
			// p-value 1).
			return genelookup.getOrDefault(geneid, MISSING);
		}
	}
	
	
	
	/**
	 * 
	 * @param v infos
	 * @param diffdir if not null will try to read existing results 
	 * @param condpairs if null will be calculated
	 */
	public static HashMap<UPair<String>,Vector<DiffExpressionResult>> getDiffResults(Vector<SummaryInfo> v, File diffdir,HashSet<UPair<String>> condpairs) {
		Logger log = LogConfig.getLogger();
		HashMap<UPair<String>,Vector<DiffExpressionResult>> rv = new HashMap<UPair<String>,Vector<DiffExpressionResult>>();
		HashSet<String> mappers = ObjectGetter.mapToSet(v, si -> si.mapper);
		CondPairDiffInfos cpi = new CondPairDiffInfos(v, condpairs);
		
		class CalcJob {
			UPair<Pair<String,Vector<SummaryInfo>>> data;
			MapGetter<EBROWSER_DIFF_METHOD,File> outfile_getter;
			UPair<String> cp;
			COUNT_MODE cm;
			String mapper;
			EBROWSER_DIFF_METHOD[] methods;
			HashMap<EBROWSER_DIFF_METHOD,Vector<DiffExprResult>> res;
			
			public CalcJob(UPair<String> cp, COUNT_MODE cm, String mapper, 
					UPair<Pair<String,Vector<SummaryInfo>>> data,
					MapGetter<EBROWSER_DIFF_METHOD,File> outfile_getter,
					EBROWSER_DIFF_METHOD[] methods){
				this.cp = cp;
				this.data = data;
				this.outfile_getter = outfile_getter;
				this.mapper = mapper;
				this.cm = cm;
				this.methods = methods;
			}
			
			public void calc() {
				res = getDiffExpression(data, outfile_getter, cm, methods);
			}
			
			
		}
		Vector<CalcJob> jobs = new Vector<CalcJob>();
		for(String mapper : mappers) {
			for(UPair<String> cp : cpi.condpair2mapper2data.keySet()) {
				// Directory per condition pair, created up front so job outputs can be written
				// into it.
				File cpdiffdir = diffdir == null ? null : new File(diffdir,String.format("%s.%s",cp.getFirst(),cp.getSecond()));
				if(cpdiffdir != null) cpdiffdir.mkdirs();
				UPair<Pair<String,Vector<SummaryInfo>>> data = cpi.getData(cp, mapper);
				log.info("will check countdir: %s ", cpdiffdir == null ? null : cpdiffdir.getAbsolutePath());
				for(COUNT_MODE cn : COUNT_MODE.values()) {
					// Existing result files for this mapper, pair and mode; none when diffdir is
					// null.
					HashMap<EBROWSER_DIFF_METHOD,Vector<DiffExprResult>> res = readDiffRes(cpdiffdir, mapper, cn);
					Set<EBROWSER_DIFF_METHOD> missing = SetInfo.minus(ObjectGetter.toSet(EBROWSER_DIFF_METHOD.values()), res.keySet());
					// Reused results are always added; a partial set is computed only for the
					// methods it lacks.
					apply(res.entrySet(), e -> MapBuilder.updateV(rv, cp, new DiffExpressionResult(cp, mapper, cn, e.getKey(), data, e.getValue())));
					if(missing.size() > 0) {
						// With diffdir, outputs go to the per-pair result files, so a later run
						// reads them back; without it they stay in the job's temporary directory.
						jobs.add(new CalcJob(cp, cn, mapper, data,cpdiffdir == null ? null : edm -> getDiffResultFile(cpdiffdir,mapper,cn,edm), missing.toArray(new EBROWSER_DIFF_METHOD[0])));
					}
				}
			}
		}
		if(jobs.size() > 0) ThreadUtils.runLambdas(jobs, cj -> cj.calc(), 20, 500, true, 1, null);
		// Results of the new jobs are merged into the same per-pair lists as the reused ones.
		apply(jobs, cj -> {
			apply(cj.res.entrySet(), e -> MapBuilder.updateV(rv, cj.cp, new DiffExpressionResult(cj.cp, cj.mapper, cj.cm, e.getKey(), cj.data, e.getValue())));
		});
		return rv;
	}
	
	/**
	 * Image files comparing two result sources: p-value and fold-change scatters, replicate mean
	 * counts and replicate SDs.
	 */
	static class DiffInfoPair {
		DiffExpCombination src1;
		DiffExpCombination src2;
		File scatters;
		File readcounts;
		File readsd;
	}
	
	/**
	 * Mapper, count mode and method; a null part acts as a wildcard in matches and prints as "all
	 * ...", so (null, ov_tr, null) matches every result of that count mode.
	 */
	static class DiffExpCombination extends Tuple3<String, COUNT_MODE, EBROWSER_DIFF_METHOD> {
		public DiffExpCombination(String mapper, COUNT_MODE cm, EBROWSER_DIFF_METHOD edm) {
			super(mapper,cm,edm);
		}
		
		public DiffExpCombination(Tuple3<String, COUNT_MODE, EBROWSER_DIFF_METHOD> k) {
			super(k.get0(),k.get1(),k.get2());
		}
		
		public boolean matches(DiffExpCombination dec) {
			return 
					(get0() == null || get0().equals(dec.get0()))
					&&
					(get1() == null || get1().equals(dec.get1()))
					&&
					(get2() == null || get2().equals(dec.get2()));
		}
		
		@Override
		public String toString() {
			return String.format("%s:%s:%s", 
					get0() == null ? "all mapper" : get0(),
					get1() == null ? "all count modes" : get1().name,
					get2() == null ? "all DE-methods" : get2().name);
		}
	}
	
	
	/**
	 * Per-pair report state: the samples of both conditions, results by combination key, and
	 * caches of counts and pair comparisons. pc must be set before any picture is drawn.
	 */
	static class DiffInfos {
		double treshold = 0.05;
		int img_idx = 0;
		PlotCreator pc;
		File outdir;
		Vector<SummaryInfo> data;
		HashMap<UPair<DiffExpCombination>, DiffInfoPair> pair_lookup = new HashMap<UPair<DiffExpCombination>, DiffInfoPair>();
		HashMap<DiffExpCombination, DiffExpressionResult> diff_lookup;
		HashMap<Pair<String,COUNT_MODE>,DiffCounts> count_lookup = new  HashMap<Pair<String,COUNT_MODE>,DiffCounts>();
		
		public DiffInfos(UPair<String> condpair, File outdir, Vector<SummaryInfo> all_data, Vector<DiffExpressionResult> diffs) {
			this.outdir = outdir;
			data = filter(all_data,_si -> _si.condition.equals(condpair.getFirst()) || _si.condition.equals(condpair.getSecond()));
			// Results of one pair indexed by combination key.
			diff_lookup = ObjectGetter.buildReverseMap(diffs, der-> der.key);
		}
		
		File getImgFile(){
			// Pre-increment, so the first image is img_00001.png.
			return new File(outdir,String.format("img_%05d.png", ++img_idx));
		}
		
		public DiffExprResult get(DiffExpressionResult der, String gene) {
			return der.genelookup.get(gene);
		}
		
		/**
		 * Volcano point: fold change and -log10 p, so p 0.001 gives 3.
		 */
		UPair<Double> toFCPval(DiffExprResult d) {
			return UPair.createU(d.getFoldChange(),-NumUtils.logN(d.getPval(),10));
		}
		
		/**
		 * Counts depend only on mapper and count mode, so results of different methods share one
		 * DiffCounts.
		 */
		public DiffCounts getCounts(DiffExpCombination s) {
			DiffCounts dc = count_lookup.get(Pair.create(s.get0(), s.get1()));
			if(dc != null) return dc;
			DiffExpressionResult der = diff_lookup.get(s);
			dc = SummaryReader.getCounts(der.indata, der.countmode);
			count_lookup.put(Pair.create(s.get0(),s.get1()), dc);
			return dc;
		}
		
		
		/**
		 * Takes the genes significant at p <= treshold in only one of the two sources, as given by
		 * SetInfo's exl_set1 and exl_set2, and plots their -log10 p and fold changes against each
		 * other. It then plots per-condition replicate means and SDs and saves three concatenated
		 * images. Results are cached under the sorted pair.
		 */
		public DiffInfoPair getDiffInfoPair(DiffExpCombination s1, DiffExpCombination s2) {
			DiffInfoPair rv = pair_lookup.get(UPair.createUSorted(s1, s2));
			if(rv != null) return rv;
			DiffExpressionResult der1 = diff_lookup.get(s1);
			DiffExpressionResult der2 = diff_lookup.get(s2);
			
			// Threshold 0.05 with no fold-change cutoff.
			HashSet<String> gs1 = der1.getSignificantGenes(treshold, 0.0);
			HashSet<String> gs2 = der2.getSignificantGenes(treshold, 0.0);
			SetInfo<String> si = new SetInfo<String>(gs1, gs2, 15);
			Set<String> relevant = SetInfo.union(si.exl_set1,si.exl_set2);
			Vector<UPair<Double>> pvals1 = new Vector<UPair<Double>>();
			Vector<UPair<Double>> fcs1 = new Vector<UPair<Double>>();	
			Vector<UPair<Double>> pvals2 = new Vector<UPair<Double>>();
			Vector<UPair<Double>> fcs2 = new Vector<UPair<Double>>();
			int nmissing = 0;
			Vector<String> nonmissing = new Vector<String>(); 
			for(String gn : relevant) {
				DiffExprResult de1 = der1.genelookup.get(gn);
				DiffExprResult de2 = der2.genelookup.get(gn);
				// Genes without a result in either source are only counted for the title.
				if(de1 == null || de2 == null) {
					nmissing++;
					continue;
				} else {
					nonmissing.add(gn);
				}
				// Genes of exl_set1 go to the first series; the rest of the relevant set goes to
				// the second.
				Vector<UPair<Double>> pt =  si.exl_set1.contains(gn) ? pvals1 : pvals2;
				Vector<UPair<Double>> ft =  si.exl_set1.contains(gn) ? fcs1 : fcs2;
				pt.add(UPair.createU(-NumUtils.logN(de1.getPval(),10), -NumUtils.logN(de2.getPval(),10)));
				ft.add(UPair.createU(de1.getFoldChange(),de2.getFoldChange()));
			}
			String n1 = s1.toString();
			String n2 = s2.toString();
			pc.points(n1 + ":" + si.exl_set1.size(), pvals1);
			pc.points(n2 + ": " + si.exl_set2.size(), pvals2);
			pc.setLabels(n1, n2, "top");
			pc.abline("",null,null,0.,1.);
			pc.setTitle("-log10(pval) missing : " + nmissing);
			BufferedImage bim1 = pc.getImage();
			pc.points(n1, fcs1);
			pc.points(n2, fcs2);
			pc.setLabels(n1, n2, "top");
			pc.abline("",null,null,0.,1.);
			pc.setTitle("log2(FC) missing : " + nmissing);
			BufferedImage bim2 = pc.getImage();
			
			DiffInfoPair dip = new DiffInfoPair();
			dip.src1 = s1;
			dip.src2 = s2;
			dip.scatters = getImgFile();
			ImageUtils.saveImage(ImageUtils.concat(bim1,bim2),dip.scatters);
			DiffCounts dc1 = getCounts(s1);
			DiffCounts dc2 = getCounts(s2);
			
			// Four lists per side: conditions 1 and 2 of the first source, then conditions 1 and 2
			// of the second.
			Vector<Vector<Double>> m1_means = mapIndex(4, _idx -> new Vector<Double>());
			Vector<Vector<Double>> m2_means = mapIndex(4, _idx -> new Vector<Double>());
			Vector<Vector<Double>> m1_sd = mapIndex(4, _idx -> new Vector<Double>());
			Vector<Vector<Double>> m2_sd = mapIndex(4, _idx -> new Vector<Double>());
			
			for(String gn : nonmissing) {
				Vector<Vector<Double>> means = si.exl_set1.contains(gn) ? m1_means : m2_means;
				Vector<Vector<Double>> sd = si.exl_set1.contains(gn) ? m1_sd : m2_sd;
				Vector<Vector<Double>> data1 = dc1.data.get(gn);
				Vector<Vector<Double>> data2 = dc2.data.get(gn);
				
				NumUtils.BasicNumberInfo<Double> bni11 = data1.get(0) == null ? null : NumUtils.getNumInfo(data1.get(0)); 
				NumUtils.BasicNumberInfo<Double> bni12 = data1.get(1) == null ? null : NumUtils.getNumInfo(data1.get(1));
				NumUtils.BasicNumberInfo<Double> bni21 = data2.get(0) == null ? null : NumUtils.getNumInfo(data2.get(0));
				NumUtils.BasicNumberInfo<Double> bni22 = data2.get(1) == null ? null : NumUtils.getNumInfo(data2.get(1));
						
				double mean11 = bni11 == null ? 0 : bni11.mean;
				double mean12 = bni12 == null ? 0 : bni12.mean;
				double mean21 = bni11 == null ? 0 : bni21.mean;
				double mean22 = bni12 == null ? 0 : bni22.mean;
				
				means.get(0).add(mean11);
				means.get(1).add(mean12);
				means.get(2).add(mean21);
				means.get(3).add(mean22);
				
				double sd11 = bni11 == null ? 0 : bni11.SD;
				double sd12 = bni12 == null ? 0 : bni12.SD;
				double sd21 = bni11 == null ? 0 : bni21.SD;
				double sd22 = bni12 == null ? 0 : bni22.SD;
				
				sd.get(0).add(sd11);
				sd.get(1).add(sd12);
				sd.get(2).add(sd21);
				sd.get(3).add(sd22);
			}
			// Draws only when some list holds more than one value.
			if(NumUtils.max(m1_means, _v -> _v.size()) > 1) {
				pc.cumhist(n1 + " c1 means", m1_means.get(0));
				pc.cumhist(n1 + " c2 means", m1_means.get(1));
				pc.cumhist(n2 + " c1 means", m1_means.get(2));
				pc.cumhist(n2 + " c2 means", m1_means.get(3));
				pc.setLog(true, false);
				pc.setLabels("mean count", "freq", "bottomright");
				pc.setTitle("signif in  " +n1);
				bim1 = pc.getImage();
			}
			if(NumUtils.max(m2_means, _v -> _v.size()) > 1) {
				pc.cumhist(n1 + " c1 means", m2_means.get(0));
				pc.cumhist(n1 + " c2 means", m2_means.get(1));
				pc.cumhist(n2 + " c1 means", m2_means.get(2));
				pc.cumhist(n2 + " c2 means", m2_means.get(3));
				
				pc.setLabels("mean count", "freq", "bottomright");
				pc.setTitle("signif in  " +n2);
				pc.setLog(true, false);
				bim2 = pc.getImage();
			}
			dip.readcounts = getImgFile();
			ImageUtils.saveImage(ImageUtils.concat(bim1, bim2), dip.readcounts);
			
			if(NumUtils.max(m1_sd, _v -> _v.size()) > 1) {
				pc.cumhist(n1 + " c1 SD" , m1_sd.get(0));
				pc.cumhist(n1 + " c2 SD" , m1_sd.get(1));
				pc.cumhist(n2 + " c1 SD" , m1_sd.get(2));
				pc.cumhist(n2 + " c2 SD" , m1_sd.get(3));
				pc.setLabels("SD", "freq", "bottomright");
				pc.setTitle("signif in  " + n1);
				pc.setLog(true, false);
				bim1 = pc.getImage();
			}
			if(NumUtils.max(m2_sd, _v -> _v.size()) > 1) {
				pc.cumhist(n1 +  " c1 SD" , m2_sd.get(0));
				pc.cumhist(n1 +  " c2 SD" , m2_sd.get(1));
				pc.cumhist(n2 +  " c1 SD" , m2_sd.get(2));
				pc.cumhist(n2 +  " c2 SD" , m2_sd.get(3));
				pc.setLabels("SD", "freq", "bottomright");
				pc.setTitle("signif in  " + n2);
				pc.setLog(true, false);
				bim2 = pc.getImage();
			}
			dip.readsd = getImgFile();
			ImageUtils.saveImage(ImageUtils.concat(bim1, bim2), dip.readsd);
			pair_lookup.put(UPair.createUSorted(s1, s2), dip);
			return dip;
		}
	}
	
	/**
	 * For the given result keys, counts in how many keys each gene is significant and plots the
	 * number and percent of genes per count. It draws a Venn diagram when there are at most five
	 * keys and a volcano plot per key, split by membership in the all-keys intersection, and
	 * finally the pairwise comparisons from getDiffInfoPair.
	 */
	public static void getDiffConsistence(PrintWriter pw, String title, DiffInfos infos, Vector<DiffExpCombination> keys) {
		Logger log = LogConfig.getLogger();
		HashMap<String,Integer> gene2count = new HashMap<String,Integer>();
		// A fresh PlotCreator for this page; the previous one is destroyed first.
		infos.pc.destroy();infos.pc = new PlotCreator();
		HashMap<String,HashSet<String>> method2genes = new HashMap<String, HashSet<String>>();
		for(DiffExpCombination t : keys) {
			HashSet<String> genes = infos.diff_lookup.get(t).getSignificantGenes(infos.treshold, 0);
			String n = t.toString();
			method2genes.put(n, genes);
			apply(genes,g -> MapBuilder.update(gene2count, g));
		}
		// Inverts gene-to-count into count-to-genes, so {g1:2, g2:2, g3:1} gives {2:[g1,g2],
		// 1:[g3]}.
		HashMap<Integer,HashSet<String>> cons2genes = ObjectGetter.buildMultiMap(gene2count.entrySet(), e -> e.getValue(), e -> e.getKey());
		Vector<Pair<Integer,Integer>> cons2genenum = ObjectGetter.map(cons2genes.entrySet(), e -> Pair.create(e.getKey(),e.getValue().size()));
		NumUtils.sort(cons2genenum, p -> p.getFirst(),true);
		// 40 genes found under exactly 2 keys out of 200 union genes give 20 percent.
		Vector<Pair<Integer,Double>> cons2geneperc = map(cons2genenum, p -> Pair.create(p.getFirst(), 100.0 * p.getSecond()/gene2count.size()));
		log.debug(title + ": " + cons2genenum);
		log.debug(title + ": " + cons2geneperc);
		pw.printf("<html><body><h1>%s p-value cutoff: %g</h1>\n",title,infos.treshold);
		pw.printf("<h2> overview of DE-consistency </h2>\n");
		infos.pc.destroy();infos.pc = new PlotCreator();
		infos.pc.simple_barplot("", cons2genenum,p -> "cons=" + p.getFirst(),p -> p.getSecond());
		infos.pc.setLabels("", "num genes", null);
		infos.pc.setTitle("union DE-genes: " + gene2count.size());
		BufferedImage bim1 = infos.pc.getImage();
		infos.pc.simple_barplot("", cons2geneperc,p -> "cons=" + p.getFirst(),p -> p.getSecond());
		infos.pc.setLabels("", "percent genes", null);
		infos.pc.setTitle("union DE-genes: " + gene2count.size());
		BufferedImage bim2 = infos.pc.getImage();
		File img = infos.getImgFile();
		ImageUtils.saveImage(ImageUtils.concat(bim1, bim2), img);
		pw.printf("<img src='%s'/>\n", img.getName());
		Vector<String> uniq_genes = filter(gene2count.keySet(),g -> gene2count.get(g) < 2);
		// Genes significant under every key form the intersection marked in each volcano.
		HashSet<String> is_genes = filterToSet(gene2count.keySet(),g-> gene2count.get(g) == keys.size());
		if(keys.size() <= 5) {
			VennDiagramm vd = new VennDiagramm(buildMap(method2genes.entrySet(), e -> e.getKey(), e -> e.getValue().size()));
			Vector<String> setnames = toVector(method2genes.keySet());
			vd.setWithSizes(false);
			// Visits combinations of sizes 2 up to the number of sets and records each one's
			// intersection size.
			CombinationIterator<String> ci = new CombinationIterator<String>(setnames, 2, setnames.size());
			while(ci.hasNext()) {
				Vector<String> v = ci.nextData();
				Set<String> isv = SetInfo.intersect(ObjectGetter.map(v, _i -> method2genes.get(_i)));
				vd.setOverlap(isv.size(), v);
			}
			File venn_img = infos.getImgFile();
			ImageUtils.saveImage(vd.plot(infos.pc.getSession(), "png", null), venn_img);
			pw.printf("<h2> Overlaps </h2>\n<img src='%s'/><br>",venn_img.getName());
		}
		pw.printf("<h2> Vulcanos </h2>\n");
		pw.printf("<ul>\n");
		for(int i=0;i<keys.size();i++) {
			String n = "" + keys.get(i);
			log.debug("create vulcanos and stuff for: %s\n",n);
			pw.printf("<li>%s: ", n);
			DiffExpressionResult der = infos.diff_lookup.get(keys.get(i));
			// Points of all genes with a result under this key, split by membership in the
			// intersection.
			Vector<UPair<Double>> is_values = filter_and_map(der.genelookup.values(), d -> is_genes.contains(d.getGene()), d-> infos.toFCPval(d));
			Vector<UPair<Double>> other_values = filter_and_map(der.genelookup.values(), d -> !is_genes.contains(d.getGene()), d -> infos.toFCPval(d));
			// Significant under this key but outside the intersection; drawn as a third series on
			// top.
			Set<String> extragenes =  SetInfo.minus(infos.diff_lookup.get(keys.get(i)).getSignificantGenes(infos.treshold, 0),is_genes);
			log.debug("is: %d other: %d extra: %d\n",is_values.size(),other_values.size(),extragenes.size());
			
			infos.pc.points(String.format("in intersection (%d)",is_values.size() ),is_values);
			infos.pc.points(String.format("remaining (%d)",other_values.size() ),other_values);
			if(extragenes.size() > 0) {
				Vector<UPair<Double>> extra_values = ObjectGetter.map(extragenes, g -> infos.toFCPval(der.genelookup.get(g)));
				infos.pc.points(String.format("non-is sig (%d)", extra_values.size()),extra_values);
			}
				
			infos.pc.setLabels(
					"log2(FC)",
					"-log10(pval)",
					"top");
			log.trace("get img start\n");
			img = infos.getImgFile();
			log.trace("get img end\n");
			infos.pc.writeImage(img);
			pw.printf("<img src='%s'/>\n",img.getName());
			pw.printf("</li>\n");
		}
		
		infos.pc.destroy();infos.pc = new PlotCreator();
		log.debug("start pairwise comp\n");
		pw.printf("</ul>\n");
		pw.printf("<h2> Pairwise comparison </h2>\n", uniq_genes.size());
		pw.printf("<ul>\n");
		
		for(int i=0;i<keys.size();i++) {
			for(int j=i+1;j<keys.size();j++) {
				log.trace("get comppair: %s, %s\n",keys.get(i),keys.get(j));
				DiffInfoPair dip = infos.getDiffInfoPair(keys.get(i),keys.get(j));
				log.trace("got res for comppair: %s, %s\n",keys.get(i),keys.get(j));
				String n1 = "" + dip.src1;
				String n2 = "" + dip.src2;
				
				pw.printf("<li> <table border=1><tr><th>%s VS %s</th></tr>\n",n1,n2);
				pw.printf("<tr><td><img src='%s'/></td</tr>\n",dip.scatters.getName());
				pw.printf("<tr><td><img src='%s'/></td</tr>\n",dip.readcounts.getName());
				pw.printf("<tr><td><img src='%s'/></td</tr>\n",dip.readsd.getName());
				
				pw.printf("</table></li>\n");
			}
		}
		pw.printf("</ul>\n");
		pw.printf("</body></html>\n");
	}
	
	
	/**
	 * Reads condition pairs from a two-column tab file or builds them from all conditions,
	 * computes or reuses results, and writes index.html linking one directory per pair. Each pair
	 * page has overlap heat maps for four cutoff settings, strict and relaxed, plus links to
	 * consistency pages per count mode, per mapper and count mode, and per method and count mode.
	 */
	public static void writeDiffExpressionOverview(File outdir, Vector<SummaryInfo> v, File diffdir, File condpairs) {
		Logger log = LogConfig.getLogger();
		HashSet<UPair<String>> condpairset = null;
		if(condpairs != null) {
			HashSet<UPair<String>> CPS = new HashSet<UPair<String>>();
			// The first two fields of each line form one condition pair.
			apply(FileUtils.getFieldSetIterator(condpairs,"\t"), _cp -> CPS.add(UPair.createU(_cp[0], _cp[1])));
			condpairset = CPS;
		} else {
			condpairset = ObjectGetter.toSet(getPairs(toSortedVector(ObjectGetter.mapToSet(v, _si -> _si.condition),true),true));
		}
		// Output directory per pair, named <first>.<second>.
		HashMap<UPair<String>, File> cp2od = ObjectGetter.buildMap(condpairset, cp -> new File(outdir,String.format("%s.%s",cp.getFirst(),cp.getSecond())));
		apply(cp2od.values(), _f -> _f.mkdirs());
		log.info("create diffinfos...\n");
		// Builds a DiffInfos from each pair's results.
		HashMap<UPair<String>, DiffInfos> cp2diffinfos = ObjectGetter.buildMap(getDiffResults(v,diffdir,condpairset).entrySet(), e -> e.getKey(), e -> new DiffInfos(e.getKey(),cp2od.get(e.getKey()),v,e.getValue()));
		log.info("create diffinfos done...\n");
		// (p cutoff, |log2 FC| cutoff) pairs; since p-values do not exceed 1, (1.0, 1.0) filters
		// on fold change alone.
		Vector<UPair<Double>> SIGCUTS = toVector(
				UPair.createU(0.05, 1.0), 
				UPair.createU(0.05,0.0),
				UPair.createU(1.0,1.0),
				UPair.createU(0.01,2.0));
		PrintWriter mpw = FileUtils.getWriter(outdir, "index.html");
		mpw.printf("<html><body><ul>\n");
		PlotCreator pc = new PlotCreator();
		for(UPair<String> cp : cp2od.keySet()) {
			File od = cp2od.get(cp);
			DiffInfos diff = cp2diffinfos.get(cp);
			diff.pc = pc;
			int html_idx = 0;
			PrintWriter pw = FileUtils.getWriter(od,"index.html");
			mpw.printf("<li><a href='%s/index.html'> %s vs %s</a></li>\n",od.getName(),cp.getFirst(),cp.getSecond());
			// Overlap of two results' significant genes as percents of their union: 100 genes in
			// the union and 60 in both give ov_perc 60. The relaxed value doubles the p cutoff and
			// halves the fold-change cutoff for the other side and takes the smaller of the two
			// one-sided intersections. With no significant genes on either side, both percents are
			// 100.
			class PDiffPairSim {
				double pval;
				double fc;
				int q_sigsize;
				int ov_size;
				int rel_ovsize;
				double ov_perc;
				double rel_ov_perc;
				DiffExpressionResult q;
				DiffExpressionResult t;
				
				PDiffPairSim(DiffExpressionResult q, DiffExpressionResult t, double pval, double fc) {
					this.q = q;
					this.t = t;
					HashSet<String> qg = q.getSignificantGenes(pval, fc);
					HashSet<String> tg = t.getSignificantGenes(pval, fc);
					Set<String> un = SetInfo.union(qg, tg);
					if(un.size() == 0) {
						rel_ov_perc = 100;
						ov_perc = 100;
						return;
					}
					q_sigsize = un.size();
					ov_size = SetInfo.intersect(qg, tg).size();
					HashSet<String> qg_rel = q.getSignificantGenes(pval * 2, fc * 0.5);
					HashSet<String> tg_rel = t.getSignificantGenes(pval * 2, fc * 0.5);
					rel_ovsize = Math.min(SetInfo.intersect(qg, tg_rel).size(), SetInfo.intersect(tg, qg_rel).size());
					this.pval = pval; this.fc = fc;
					ov_perc = 100.0*ov_size/q_sigsize;
					rel_ov_perc = 100.0 * rel_ovsize / q_sigsize;
				}
			}
			
			Vector<Vector<PDiffPairSim>> similarities = ObjectGetter.map(SIGCUTS, _v -> new Vector<PDiffPairSim>());
			// Heat map edge grows by 40 px per result, starting from at least 800.
			int size = Math.max(800,diff.diff_lookup.size()*40);
			pw.printf("<html><body>\n");
			int img_idx = 0;
			boolean create_heatmaps = true;
			if(create_heatmaps) {
				for(int i=0;i<SIGCUTS.size();i++) {
					log.debug("calc heatmap for %s\n",SIGCUTS.get(i));
					// One similarity per pair of results under this cutoff.
					for(UPair<DiffExpressionResult> dp : getPairs(toVector(diff.diff_lookup.values()), true)) {
						PDiffPairSim pds = new PDiffPairSim(dp.getFirst(), dp.getSecond(), SIGCUTS.get(i).getFirst(),SIGCUTS.get(i).getSecond());
						similarities.get(i).add(pds);
					}
					pw.printf("<h2> similarities with sig diff: p-val <= %g abs(log2(FC)) >= %2.2f</h2>\n",SIGCUTS.get(i).getFirst(),SIGCUTS.get(i).getSecond());
					for(int e=0;e<2;e++) {
						pw.printf("<h3> %s DE-def </h3>\n",e == 0 ? "strict" : "relaxed");
						log.trace("heatmap mode: %s \n",e == 0 ? "strict" : "relaxed");
						HeatMapBuilder<Double> hmb = getHeatMapBuilder(0.0);
						hmb.setSize(size,size);
						// Diagonal cells are 100 percent.
						apply(diff.diff_lookup.keySet(), _n -> hmb.addValue(_n + "", _n +"", 100.0));
						for(PDiffPairSim pds : similarities.get(i)) {
							hmb.addValue(pds.q.key +"", pds.t.key+"",e == 0? pds.ov_perc : pds.rel_ov_perc, true);
						}
						File himg = new File(od,String.format("hm_%05d.png",img_idx++));
						ImageUtils.saveImage(hmb.getImage(), himg);
						pw.printf("<img src='%s'/>\n",himg.getName());
					}
				}
			}
			pw.flush();
			pw.printf("\n<ul>\n");
			// Pages are numbered from 1 in this directory; html_idx counts across all three loops,
			// so page names stay distinct.
			for(COUNT_MODE cm : COUNT_MODE.values()) {
				DiffExpCombination F = new DiffExpCombination(null, cm, null);
				File of = new File(od,++html_idx + ".html");
				PrintWriter opw =FileUtils.getWriter(of);
				pw.printf("<li><a href='%s'>%s</a></li>\n",of.getName(),F);
				getDiffConsistence(opw, ""+F,diff,filter(diff.diff_lookup.keySet(), _d -> F.matches(_d)));
				opw.close();
			}
			// Mappers from all samples, in the iteration order of the set.
			Vector<String> mappers = toVector(ObjectGetter.mapToSet(v, si -> si.mapper));
			for(String m : mappers) {
				for(COUNT_MODE cm : COUNT_MODE.values()) {
					DiffExpCombination F = new DiffExpCombination(m, cm, null);
					File of = new File(od,++html_idx + ".html");
					PrintWriter opw =FileUtils.getWriter(of);
					pw.printf("<li><a href='%s'>%s</a></li>\n",of.getName(),F);
					getDiffConsistence(opw, ""+F,diff,filter(diff.diff_lookup.keySet(), _d -> F.matches(_d)));
					opw.close();
				}
			}
			for(EBROWSER_DIFF_METHOD edm : EBROWSER_DIFF_METHOD.values()) {
				for(COUNT_MODE cm : COUNT_MODE.values()) {
					DiffExpCombination F = new DiffExpCombination(null, cm, edm);
					File of = new File(od,++html_idx + ".html");
					PrintWriter opw =FileUtils.getWriter(of);
					pw.printf("<li><a href='%s'>%s</a></li>\n",of.getName(),F);
					getDiffConsistence(opw, ""+F,diff,filter(diff.diff_lookup.keySet(), _d -> F.matches(_d)));
					opw.close();
				}
			}
			pw.close();
		}
		
		mpw.printf("</ul></body></html>");
		mpw.close();
		pc.destroy();
	}
	
	
	/**
	 * (gene, log2 fold change, adjusted p) as read from the script output; the no-argument form,
	 * used for MISSING, has no gene, fold change 0 and p 1.
	 */
	public static class DiffExprResult extends Tuple3<String,Double,Double> {
		public DiffExprResult(String gene, double foldchange, double pvalue) {
			super(gene, foldchange,pvalue);
		}
		
		public DiffExprResult() {
			super(null, 0.0, 1.0);
		}
		
		public String getGene() {return get0(); }
		public double getFoldChange() { return get1(); }
		public double getPval() { return get2(); }
		
		/**
		 * Writes the same three header columns that readDiff maps, so written files can be read
		 * back.
		 */
		public static void write(Vector<DiffExprResult> v, File f) {
			PrintWriter pw = FileUtils.getWriter(f);
			pw.printf("GENE.ID\tlog2FC\tADJ.PVAL\n");
			apply(v,der -> pw.printf("%s\t%2.6f\t%g\n", der.getGene(),der.getFoldChange(),der.getPval()));
			pw.close();
			
		}
	}
	
	static DiffExprResult MISSING = new DiffExprResult();
	
	/**
	 * Maps the columns GENE.ID, log2FC and ADJ.PVAL by header and skips lines starting with "_";
	 * an empty file yields null.
	 */
	static Vector<DiffExprResult> readDiff(File f) {
		HeaderedReader hr = getHeaderedReader("\t")
				.add("GENE.ID","gene")
				.add("log2FC","fc")
				.add("ADJ.PVAL","pval");
		Iterator<String> it = FileUtils.getLineIterator(f);
		if(!it.hasNext()) {
			System.err.printf("file: %s is empty\n",f.getAbsolutePath());
			return null;
		}
		hr.init(it.next());
		return map(filterIterator(it,_t -> ! _t.startsWith("_")),sp -> {hr.setRecord(sp);return  new DiffExprResult(hr.getString("gene"),hr.getDbl("fc"),hr.getDbl("pval")); });
	}

	
	
	
	
	
	/**
	 * Per-gene read getters by name, registered with EnumGetter like COUNT_MODE; an absent gene
	 * gives 0.
	 */
	public enum READINFOS {
		GENE("gene", gci -> (gci == null ? 0 : gci.nreads)) , TR("tr",gci -> gci == null ? 0 : gci.ntrreads) ;
		MapGetter<GeneCountInfo,Integer> info_getter;
		String name;
		
		READINFOS(String n, MapGetter<GeneCountInfo,Integer> ig) {
			name = n;
			info_getter = ig;
			EnumGetter.add(name, this);
		}
		
		
		public static READINFOS get(String n) {
			return (READINFOS) EnumGetter.get(n);
		}
		
	}
	
	
	
	
	
	
	
	
	/**
	 * Chooses one mode by option: the overview report, the differential expression overview,
	 * count-table export, or, for a single summary XML, the stacked standard plots, saved with -o
	 * or shown on screen. Without any of these it prints help.
	 */
	public static void main(String[] args) {
		SimpleOptionParser cmd = new SimpleOptionParser(
				"xml",
				"n","name",
				"o","overview",
				"od","basedir",
				"exportEbrowser",
				"nonoverlapping",
				"mapper",
				"diffoverview",
				"counttype",
				"diffdir",
				"condpairs","c1","c2",
				"nosplic"
				);
		cmd.setInt("n");
		// counttype defaults to the ov_tr mode.
		cmd.setDefault("counttype", COUNT_MODE.OV_TR.name);
		cmd.setFile("xml","overview","exportEbrowser","diffoverview");
		cmd.setDir("od", "basedir","diffdir");
		cmd.setOptional("o","n","xml","overview","od","basedir","name","exportEbrowser","mapper","diffoverview","diffdir","condpairs","c1","c2");
		cmd.setSwitches("nonoverlapping","nosplic");
		if(!OptionParser.parseParams(args, true,false, true, cmd)) return;
		LogConfig.configureLog(null);
		Logger log = LogConfig.getLogger();
		if(cmd.isOptionSet("overview")) {
			File od = cmd.getFile("od");
			writeOverviewHtml(cmd.getOptionalFile("basedir"),cmd.getFile("overview"), od);
			return;
		}
		
		if(cmd.isOptionSet("diffoverview")) {
			log.info("diff overview starts\n");
			File od = cmd.getFile("od");
			File infos_tsv = cmd.getFile("diffoverview");
			DataTable dt = DataTable.readFile(infos_tsv);
			Vector<SummaryInfo> info = readSummaryInfos(cmd.getOptionalFile("basedir"), infos_tsv);
			log.info("got %d infos\n",info.size());
			File diffdir = cmd.getOptionalFile("diffdir");
			writeDiffExpressionOverview(od,info,diffdir, cmd.getOptionalFile("condpairs"));
			return;
		}
		
		if(cmd.isOptionSet("exportEbrowser")) {
			File od = cmd.getFile("od");
			File infos_tsv = cmd.getFile("exportEbrowser");
			DataTable dt = DataTable.readFile(infos_tsv);
			Vector<SummaryInfo> info = readSummaryInfos(cmd.getOptionalFile("basedir"), infos_tsv);
		
			String mapper = cmd.getOptionalValue("mapper",null);
			// Resolves the count mode registered under the counttype name.
			COUNT_MODE cm = COUNT_MODE.get(cmd.getValue("counttype"));
			CondPairDiffInfos cpi = new CondPairDiffInfos(info, null);
			log.info("condpairs: %s mappers: %s\n", cpi.condpair2mapper2data.keySet(), SetInfo.union(map(cpi.condpair2mapper2data.values(), _m -> _m.keySet())));
			log.info("mapper: >%s<\n",mapper);
			UPair<String> cp = first(cpi.condpair2mapper2data.keySet());
			// Without both c1 and c2, exports every condition pair, into one subdirectory per
			// mapper unless a mapper is given; with both, exports just that pair into od.
			if(!cmd.isOptionSet("c1") || !cmd.isOptionSet("c2")) {
				for(UPair<String> _cp : cpi.condpair2mapper2data.keySet()) {
					File cod = new File(od,String.format("%s.%s", _cp.getFirst(), _cp.getSecond()));
					cod.mkdirs();
					if(mapper != null) {
						exportEBrowserInput(cod, cpi.getData(_cp, mapper),cm);
					} else {
						for(String m : cpi.condpair2mapper2data.get(_cp).keySet()) {
							File mcod  = new File(cod,m);
							mcod.mkdirs();
							System.out.printf("will export: %s mapper: %s cm: %s\n",_cp,m,cm);
							exportEBrowserInput(mcod, cpi.getData(_cp, m),cm);
						}
					}
				}
			} else {
				cp = UPair.createU(cmd.getValue("c1"),cmd.getValue("c2"));
				exportEBrowserInput(od, cpi.getData(cp, mapper),cm);
			}
			return;
		}
		
		if(! cmd.isOptionSet("xml")) {
			System.out.println(cmd.getHelp());
			return;
		}
		// Builds a reader from one file with the given name and sets its total from -n.
		SummaryReader sr = new SummaryReader(cmd.getFile("xml"),cmd.getValue("name"));
		sr.setTotalReads(cmd.getInt("n"));
		
		
		// Stacks all standard plots vertically; nosplic leaves out the splicing plots.
		BufferedImage overview = ImageUtils.vconcat(map(sr.getStandardPlots(!cmd.isSet("nosplic")),sp -> sp.plot));
		if(cmd.isOptionSet("o")) {
			ImageUtils.saveImage(overview, cmd.getFile("o"));
			return;
		}
		ImageUtils.showImage("test",overview);
	}

}
