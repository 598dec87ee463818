/*
 * Builds sample-to-sample correlation heat maps and per-gene signature heat maps from per-sample
 * gene read counts, and writes HTML pages that link the PNG images and the TSV data behind them.
 * The constructor loads two count tables, one from each gene's nreads and one from its ntrreads.
 * Each table comes from a cached normalized_*.tsv file in the output directory when one exists.
 * Otherwise the counts are collected from the summaries, passed through ConditionNormalization and
 * written to that cache. Both tables share the field ordered, whose order sets each sample's
 * column in every Measurement, and replicate labels are derived from it last.
 */
package genome.reads.readcount;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;
import java.util.function.Function;

import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.IteratorUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SimpleOptionParser;
import lmu.utils.UPair;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.tuple.Tuple3;

import ms.diffexp.ConditionNormalization;
import empiRe.Measurement;

public class SampleClusterHeatmap {
	/**
	 * Identifies one sample by condition, raw replicate string and mapper; it is the key of the
	 * per-sample maps and the element type of ordered.
	 */
	public static class SampleInfo extends Tuple3<String,String,String> {

		public SampleInfo(String cond, String rep, String mapper) {
			super(cond, rep, mapper);
		}
		public String getCondition (){return get0();}
		public String getRep (){return get1();}
		public String getMapper (){return get2();}

		
	}
	
	/**
	 * Short replicate label per sample, built from ordered by buildRepName only after both tables
	 * are loaded.
	 */
	HashMap<SampleInfo,String> sample2repname = new HashMap<>();
	/**
	 * Samples in column order: position k here is index k of every Measurement's data vector, so
	 * it must match the table being read.
	 */
	Vector<SampleInfo> ordered = new Vector<>();
	/**
	 * Gene id to symbol, filled while counts or the cache are read; used for row labels and the
	 * cache's symbol column.
	 */
	HashMap<String, String> id2symbol = new HashMap<>();
	Vector<Measurement> mesv = null;
	Vector<Measurement> mesv_tr = null;
	Logger log = LogConfig.getLogger();
	Vector<SummaryReader.SummaryInfo> summaries;
	/**
	 * Directory for the cache and for writeHMInfo's files; main repoints it per signature.
	 */
	File od;
	/**
	 * Gives each sample a short replicate label. A replicate string containing "rep" keeps its
	 * text from "rep" on, so "A_rep2" becomes "rep2". Other strings are numbered per condition in
	 * first-seen order, and a raw string already numbered reuses its number even under another
	 * condition, unless another raw string of that condition holds that number already.
	 */
	public static HashMap<SampleInfo,String> buildRepName (Vector<SampleInfo> ordered) {
		HashMap<SampleInfo,String> sample2repname = new HashMap<>();
		HashMap<String, Integer> cond2rep = new HashMap<>();
		// First number given to each raw replicate string, shared by all conditions.
		HashMap<String, Integer> rawrep2idx = new HashMap<>();
		// Number already given to a condition/raw-string pair, so the same sample under another
		// mapper gets the same label.
		HashMap<String, Integer> condrep2idx = new HashMap<>();
		HashSet<String> taken = new HashSet<>();

		for (SampleInfo si : ordered ) {
			String rs = si.getRep();
			int repi = rs.indexOf("rep");
			if ( repi >= 0 ) {
				sample2repname.put(si, rs.substring(repi));
				continue;
			}
			String cond = si.getCondition();
			Integer rep = condrep2idx.get(cond+"$"+rs);
			if ( rep!=null) {
				sample2repname.put(si, "rep"+rep);
				continue;
			}
			// Example: condition A sees "x" then "y" (rep1, rep2), then condition B sees "y" and
			// reuses rep2, and B's "x" reuses rep1.
			rep = rawrep2idx.get(rs);
			// a number held by another raw string of this condition is not reused
			if ( rep==null || taken.contains(cond+"$"+rep)) {
				// The counter may trail reused numbers, so the loop skips them: if B holds 1 and 2
				// by reuse, a new string in B gets rep3.
				rep = cond2rep.getOrDefault(cond, 0)+1;
				while ( taken.contains(cond+"$"+rep)) rep++;
				cond2rep.put(cond,rep);
				rawrep2idx.putIfAbsent(rs, rep);
			}
			taken.add(cond+"$"+rep);
			condrep2idx.put(cond+"$"+rs, rep);
			sample2repname.put(si, "rep"+rep);
		}
		return sample2repname;
	}
	public SampleClusterHeatmap(Vector<SummaryReader.SummaryInfo> summaries, File od) {
		this.od = od;
		this.summaries = summaries;
		// Both calls refresh ordered, so buildRepName must run after them.
		mesv = getNormalizedData ("geneall" , (_si -> (0.0+_si.nreads)));
		mesv_tr = getNormalizedData ("genetr" , (_si -> (0.0+_si.ntrreads)));
		log.info ("got %d gene data on %d samples", mesv.size(), ordered.size());
		sample2repname = buildRepName(ordered);
	}
	/**
	 * Reads a cache file whose columns other than id and symbol name samples as
	 * condition$replicate$mapper; ordered is cleared and refilled in header order, and each
	 * Measurement's values follow that same order. A null ordered is replaced by a local vector
	 * the caller never sees.
	 */
	public static Vector<Measurement> readNormalized (File norm, Vector<SampleInfo> ordered, HashMap<String, String> id2symbol) {
		Vector<String> headers = FileUtils.getHeaders(norm, "\t");
		final Vector<String> SAMPLES = ObjectGetter.filter(headers, _h->!_h.equals("id")&&!_h.equals("symbol"));
		FileUtils.HeaderedReader hr = FileUtils.getHeaderedReader("\t").add("id").add("symbol");
		ordered= ordered==null ? new Vector<>() : ordered;
		ordered.clear(); //we just make sure to delete any data there, as we insert
		for (String s : SAMPLES) {
			String [] sp = s.split("\\$");
			// A condition, replicate or mapper containing "$" splits into more than three parts
			// and stops the load.
			if (sp.length != 3) throw new FRuntimeException("unexpected sample header: %s while reading from %s , expected %d headers, got %d", s, norm.getAbsolutePath(), 3, sp.length);
			ordered.add(new SampleInfo(sp[0], sp[1], sp[2]));
			hr.add(s);
		}
		Vector<Measurement> rv = new Vector();
		ObjectGetter.apply(FileUtils.getHrIterator(norm, hr, false), _hr-> { 
			String id = _hr.getString("id");
			if (id2symbol != null) id2symbol.put(id, _hr.getString("symbol"));
			rv.add( new Measurement(id, 
					ObjectGetter.map(SAMPLES, _s -> _hr.getDbl(_s)), null));
			});
		return rv;
	}
	
	Vector<Measurement> getNormalizedData (String suffix , Function<SummaryReader.GeneCountInfo, Double> count_getter) {
		File norm = new File(od, String.format("normalized_%s.tsv", suffix));
		log.info("check input: %s exists: %s\n", norm.getAbsolutePath(), norm.exists());
		if (norm.exists() ) {
			// The cache's header decides the sample order here, not the summaries.
			return readNormalized (norm, ordered, id2symbol);
		}
		HashSet<String> allgenes = new HashSet<>();
		HashMap<SampleInfo, HashMap<String, Double>> sample2gene2count = new HashMap<>();
		for (SummaryReader.SummaryInfo si : summaries) {
			Vector<SummaryReader.GeneCountInfo> vg = si.reader.getCountInfos();
			allgenes.addAll(ObjectGetter.map(vg, _v->_v.id));
			ObjectGetter.apply(vg, _g-> id2symbol.put(_g.id, _g.symbol));
			HashMap<String,Double> gcounts = ObjectGetter.buildMap(vg, _si-> _si.id, _si -> count_getter.apply(_si));
			
			sample2gene2count.put(new SampleInfo(si.condition, si.replicate, si.mapper), gcounts);
		}
		// Sorted samples become the column order of every vector built below.
		ordered = ObjectGetter.toSortedVector(sample2gene2count.keySet(), true);
		
		Vector<Measurement> rv = new Vector<Measurement>();
		// A gene absent from a sample's counts gets 0.0 there, so every vector has one entry per
		// sample; rows follow the hash set's order.
		for (String g : allgenes) {
			rv.add(new Measurement(g,
					ObjectGetter.map(ordered, _s -> sample2gene2count.get(_s).getOrDefault(g, 0.0)), null));
		}
		//write normalized genes, first header, then data
		log.info("will normalize %d genes in %d samples", allgenes.size(), ordered.size());
		// The values written below are whatever rv holds after ConditionNormalization's save.
		ConditionNormalization cn = new ConditionNormalization(rv,true);
		cn.save(rv, true);
		PrintWriter pw = FileUtils.getWriter(norm);
		pw.printf("id\tsymbol");
		for (SampleInfo si : ordered) pw.printf("\t%s$%s$%s", si.getCondition(), si.getRep(), si.getMapper());
		pw.println();
		for (Measurement m : rv) {
			pw.printf("%s\t%s", m.getId(), id2symbol.get(m.getId()));
			Vector<Double> vd = m.getData().getFirst();
			for (int i = 0; i < vd.size(); ++i) {
				// Only two decimals are kept, so a run that reads the cache sees slightly rounded
				// values compared with the run that wrote it.
				pw.printf("\t%2.2f",vd.get(i));
			}
			pw.println();
		}
		pw.close();
		return rv;
	}
	/**
	 * Computes a correlation between each pair of sample columns over the chosen genes. It adds
	 * each pair once with i<j and fixes the diagonal at 1.0, and it writes every cell to data_out
	 * when that is given. A null genes set means every row.
	 */
	BufferedImage getHeatMap (PlotCreator pc, Vector<Measurement> mesv, HashSet<String> genes, boolean only_both_measured, File data_out) {
		PlotCreator.HeatMapBuilder<Double> hm = PlotCreator.getHeatMapBuilder(1.0);
		Vector<Pair<UPair<String>, Double>> hmdata = new Vector<>();
		// One vector per gene; picking index i from each gives sample i's column.
		final Vector<Vector<Double>> data = ObjectGetter.map(mesv, _d->(_d.getData().getFirst()));
		Vector<Integer> allidx = IteratorUtils.rangev(data.size());
		Vector<Integer> geneindeces =  genes!=null ?  ObjectGetter.filter(allidx, _i-> genes.contains(mesv.get(_i).getId())) : allidx;
		for (int i =0;i<ordered.size();++i ){
			SampleInfo si1 = ordered.get(i);
			String n1 = String.format("%s.%s.%s", si1.getCondition(), sample2repname.get(si1), si1.getMapper());
			hm.addValue(n1,n1, 1.0, true);
			hmdata.add(Pair.create(UPair.createU(n1,n1), 1.0));
			for (int j = i+1; j < ordered.size(); ++j) {
				SampleInfo si2 = ordered.get(j);
				final int IDX1 = i;
				final int IDX2 = j;
				final Vector<Double> v1 = ObjectGetter.map(data, _d-> _d.get(IDX1));
				final Vector<Double> v2 = ObjectGetter.map(data, _d-> _d.get(IDX2));
				// Example: a gene with 0 in sample i and 5 in sample j is kept only when
				// only_both_measured is false.
				Vector<Integer> mes = only_both_measured? ObjectGetter.filter(geneindeces,_i-> v1.get(_i)!=0&&v2.get(_i)!=0) :
									ObjectGetter.filter(geneindeces,_i-> v1.get(_i)!=0||v2.get(_i)!=0);
				Vector<Double> mv1 = ObjectGetter.map(mes, _i-> v1.get(_i));
				Vector<Double> mv2 = ObjectGetter.map(mes, _i-> v2.get(_i));
				// Fewer than four shared genes yield 0.0 instead of a correlation.
				double corr = mv1.size() < 4 ? 0.0 : NumUtils.corr(mv1,mv2);
				String n2 = String.format("%s.%s.%s", si2.getCondition(), sample2repname.get(si2), si2.getMapper());
				hm.addValue(n1,n2, corr, true);
				hmdata.add(Pair.create(UPair.createU(n1,n2), corr));
				System.out.printf("%s vs %s (%s:%s vs %s:%s): %2.3f (%d)\n", si1,
						si2, si1.getCondition(), sample2repname.get(si1),si2.getCondition(), sample2repname.get(si2),
						corr,mes.size());
			}
			
		}
		if (data_out!=null) {
			writeHeatMapDataFile(hmdata, data_out);
		}
		return hm.getImage();
	}
	/**
	 * Passes no signature, so every gene is used. The page goes to the given directory, while the
	 * images and TSVs go to the field od.
	 */
	public void writeHeatMapAllGenes (File od) {
		writeHeatMap (od, null);
	}
	/**
	 * Writes a header and then one tab-separated row per label with its two coordinates at five
	 * decimals.
	 */
	public static void writePCAFile (Vector<Pair<String, UPair<Double>>> data, File f) {
		PrintWriter pw = FileUtils.getWriter(f);
		pw.printf("label\tPCA1\tPCA2\n");
		ObjectGetter.apply(data, _p-> pw.printf("%s\t%2.5f\t%2.5f\n", _p.getFirst(), _p.getSecond().getFirst(),_p.getSecond().getSecond()));
		pw.close();
	}
	/**
	 * One row per heat map cell (row label, column label, value at four decimals).
	 */
	public void writeHeatMapDataFile(Vector<Pair<UPair<String>, Double>> data, File of ) {
		PrintWriter pw = FileUtils.getWriter(of);
		pw.printf("x\ty\tvalue\n");
		ObjectGetter.apply(data, _p-> pw.printf("%s\t%s\t%2.4f\n", _p.getFirst().getFirst(), _p.getFirst().getSecond(), _p.getSecond()));
		pw.close();
	}

	/**
	 * For the null mapper (all samples) and then each mapper, draws four signature heat maps: all
	 * reads or transcriptomic reads, each as absolute or differential values. It links them in
	 * ghm.html. signature must not be null.
	 */
	public File writeGeneHeatMap(File od, HashSet<String> signature) {
		File rvof = new File(od, "ghm.html");
		PrintWriter pw = FileUtils.getWriter(rvof);
		HashMap<String,Integer> cond2idx = ObjectGetter.buildIndexMap(ObjectGetter.toSortedVector(ObjectGetter.mapToSet(ordered, _si->_si.getCondition()), true));
		Vector<String> mappers = ObjectGetter.toSortedVector(ObjectGetter.mapToSet(ordered, _si->_si.getMapper()),true);
		// Sorted mappers get null at the front, which stands for all samples.
		mappers.insertElementAt(null, 0); //nullref  = no mapper specified
		PlotCreator pc = new PlotCreator();
		Vector<Integer> allinfo = IteratorUtils.rangev(ordered.size());
		for (String mapper : mappers) {
			Vector<Integer> selected = mapper==null  ? allinfo: 
				ObjectGetter.filter(allinfo, _i->ordered.get(_i).getMapper().equals(mapper));
			final String mappername = mapper==null  ? "all" : mapper;
			pw.printf("<h2> USING MAPPER: %s</h2>\n", mappername);
			for (boolean use_tr : ObjectGetter.toVector(false,true)) {
				for (boolean show_differential : ObjectGetter.toVector(false,true)) {
					Vector<Measurement> sel = ObjectGetter.filter(use_tr ? mesv_tr : mesv,
							_m -> signature.contains(_m.getId()));
					PlotCreator.HeatMapBuilder hm = PlotCreator.getHeatMapBuilder(1.0);
					// Column colour is 1 plus the rank of the sample's condition among the sorted
					// condition names.
					hm.setColColors(ObjectGetter.map(selected, _i -> 1 + cond2idx.get(ordered.get(_i).getCondition())));
					// Height is 100 pixels per signature gene, capped at 2000: 5 genes give 500,
					// 30 give 2000.
					hm.setSize(1300, Math.min(2000, signature.size() * 100));
					hm.setTickSize(1, 1);
					// With one mapper selected the mapper is left out of the label, as it is the
					// same for every column.
					Vector<String> labels = ObjectGetter
							.map(selected, _i -> (mapper!=null? String.format("%s.%s",
									ordered.get(_i).getCondition(), sample2repname.get(ordered.get(_i))) :
										String.format("%s.%s.%s",
									ordered.get(_i).getCondition(), sample2repname.get(ordered.get(_i)), ordered.get(_i).getMapper())));
					Vector<Pair<UPair<String>, Double>> hmdata = new Vector<>();
					for (Measurement m : sel) {
						String symbol = null == id2symbol.get(m.getId()) ? m.getId() : id2symbol.get(m.getId());
						// Values cover all samples; only the selected indexes are read below.
						Vector<Double> mdata = ObjectGetter.map(m.getData().getFirst(), _d -> NumUtils.logN(_d + 1, 2));

						if (show_differential) {
							double mean = NumUtils.mean(m.getData().getFirst())+1;
							// Example: counts 3 and 5 give mean 4, plus 1 is 5, so fold changes
							// are log2(4/5)≈-0.32 and log2(6/5)≈0.26.
							Vector<Double> fcs = ObjectGetter.map(m.getData().getFirst(), _d-> NumUtils.logN((_d+1)/(mean), 2));
							// The SD floor of 1 keeps genes with small spread from being scaled
							// up.
							double SD = Math.max(1, NumUtils.getNumInfo(fcs).SD);
							mdata = ObjectGetter.map(fcs, _f -> _f / SD);
						}
						System.out.printf("usetr: %s add gene: %s : %s\n", use_tr, symbol,mdata);
						for (int i = 0; i < selected.size(); ++i) {
							hmdata.add(Pair.create(UPair.createU(symbol, labels.get(i)), mdata.get(selected.get(i))));
							hm.addValue(symbol, labels.get(i), mdata.get(selected.get(i)), false);
						}
					}
					String suff = show_differential ? "_diff_" : "_abs_";
					hm.setTitle(show_differential ? "log2fc to mean zscore " : "log2(normalized count)");
					// Example name: genesighm_diff_trmapper_all.png.
					File of = new File(od, "genesighm" + suff + (use_tr ? "tr" :"all")+"mapper_"+mappername + ".png");
					File tof = new File(od, "genesighm" + suff + (use_tr ? "tr" :"all")+"mapper_"+mappername + ".tsv");
					writeHeatMapDataFile(hmdata, tof);
					ImageUtils.saveImage(hm.getImage(), of);
					System.out.printf("%s ready\n", of.getName());
					pw.printf("<h2>Most differential genes heat map using %s reads</h2>", use_tr ? "transcriptomic" : "all");
					pw.printf("<img src='%s'>\n", of.getName());
					pw.printf("<br><br><a href='%s'>tsv data file for heatmap</a><br><br>\n", tof.getName());
					pw.flush();
				}
			}
		}
		pc.destroy();
		pw.close();
		return rvof;
	}
	/**
	 * Saves one correlation heat map as prefix.png with its cells in prefix.tsv, both in the field
	 * od, and adds a table cell linking both.
	 */
	void writeHMInfo (PrintWriter pw,PlotCreator pc, String prefix, HashSet<String> signature,Vector<Measurement> mesv, boolean only_both_measured) {
		File of = new File(od, String.format(prefix+".png"));
		File tof = new File(od, String.format(prefix+".tsv"));
		ImageUtils.saveImage(getHeatMap(pc, mesv, signature, only_both_measured,tof), of);
		pw.printf("<tr><td><img src='%s'><br><a href='%s'>data tsv</a> </td>\n", of.getName(),tof.getName() );
	}
	/**
	 * Writes four correlation heat maps, using all reads and then transcriptomic reads, each with
	 * genes counted in either sample and with genes counted in both. A null signature uses every
	 * gene and the "all" prefix.
	 */
	public File writeHeatMap (File od, HashSet<String> signature) {
		PlotCreator pc = new PlotCreator();
		String prefix =  signature==null ? "all" : "signature";
		File of = new File(od, signature==null ? "bigheatmap_allgenes.html" : "signature.html");
		PrintWriter pw = FileUtils.getWriter(of);
//		HTML: tr->(td: img on top, below original data file written)
		pw.printf("<h1>Comparison on all samples based on normalized read counts of all measured genes</h1>\n");
		pw.printf("<table border=1><tr><th>considering genes with counts in at least one sample</th><th>considering only genes detected in both samples</th></tr>\n");
		
		writeHMInfo(pw,pc,prefix+"_all_oneside_hm",signature,mesv,false);
		writeHMInfo(pw,pc,prefix+"_all_bothside_hm",signature,mesv,true);
		pw.printf("</tr></table>\n<br>\n");
		pw.printf("<h1>Comparison on all samples based on normalized TRANSCRIPTOMIC read counts of all measured genes</h1>\n");
		pw.printf("<table border=1><tr><th>considering genes with counts in at least one sample</th><th>considering only genes detected in both samples</th></tr>\n");
		
		writeHMInfo(pw,pc, prefix+"_tr_oneside_hm",signature,mesv_tr,false);
		writeHMInfo(pw,pc,prefix+"_tr_bothside_hm",signature,mesv_tr,true);
		pw.printf("</tr></table>\n<br>\n");
		pw.close();
		pc.destroy();
		return of;
	}
	public static void main(String[] args) {
		SimpleOptionParser cmd = new SimpleOptionParser("overview","od","basedir","signatures");
		cmd.setFile("overview","signatures");
		cmd.setDir("od","basedir");
		cmd.setDefault("basedir",".");
		cmd.setOptional("signatures");
		// Stops without output when parseParams returns false.
		if (!OptionParser.parseParams(args,true,false,true,true, cmd))return;
		File od = cmd.getFile("od");
		SampleClusterHeatmap sco = new SampleClusterHeatmap(SummaryReader.readSummaryInfos(cmd.getFile("basedir"), cmd.getFile("overview")), od);
		File sign = cmd.getOptionalFile("signatures");
		if (sign!=null&&sign.exists()){
			// Each line holds a signature file path, then the output directory for its pages.
			for (String [] sp : FileUtils.getFieldSets(sign, "\t")) {
				File signature_file = new File(sp[0]);
				File sigod = new File(sp[1]);
				sigod.mkdirs();
				HashSet<String> signature = FileUtils .readSet(signature_file);
				// Repointed so that writeHMInfo writes into this signature's directory; the count
				// tables loaded in the constructor are kept.
				sco.od = sigod;
				sco.writeHeatMap(sigod, signature);
				sco.writeGeneHeatMap(sigod, signature);
			}
		}
	}
}
