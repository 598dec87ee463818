/*
 * Writes an HTML report (index.html plus PNG images) to the output directory describing gene read
 * counts per sample and per condition. It loads gene annotations, the sample table and the count
 * table, then builds an NConfig from them to get raw and normalized values. A first loop over
 * conditions plots each replicate's counts by rank, lists the top genes and tabulates how many
 * genes pass read thresholds in every replicate. A second loop plots each requested symbol's
 * replicate counts per condition, raw next to normalized. One PlotCreator and one PrintWriter are
 * shared by both loops and released only at the end.
 */
package genome.reads.readcount;

import genome.GeneInfo;
import genome.reads.readcount.norm.CTYPES;
import genome.reads.readcount.norm.Info;
import genome.reads.readcount.norm.NConfig;
import genome.reads.readcount.norm.SampleInfos;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;
import java.util.function.Function;

import lmu.utils.DataTable;
import lmu.utils.FileUtils;
import lmu.utils.IteratorUtils;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.VectorUtils;
import lmu.utils.plotting.PlotCreator;

public class Downsample2RawGeneDetailPics {
	public static void main(String[] args) {
		SimpleOptionParser cmd = new SimpleOptionParser("tsv","samples", "od", "infos", "symbollist","gtf","nthreads");
		cmd.setFile("tsv", "infos", "symbollist", "samples","gtf");
		cmd.setInt("nthreads");
		cmd.setDefault("nthreads", "10");
		cmd.setDir("od");
		
		// When option parsing returns false, the program exits without writing anything.
		if(!OptionParser.parseParams(args, true, false, true, true, cmd) ) return;
		
		int NTHREADS = cmd.getInt("nthreads");
		GFFBasedIsoformRegionGetter gtf = new GFFBasedIsoformRegionGetter(cmd.getFile("gtf"), null, null);
		HashMap<String, GeneInfo> infos = GeneInfo.readGeneInfos(cmd.getFile("infos"));
		HashMap<String, GeneInfo> symbol2info = ObjectGetter.buildReverseMap(infos.values(), _g -> _g.getSymbol());
		
		
		DataTable labels = DataTable.readFile(cmd.getFile("samples"), "\t");
		Vector<Info> sampleinfos = ObjectGetter.map(labels.data, og -> new Info(og));
		// Maps each sample name to its Info key; sumMapper hands this to NConfig, and a sample
		// absent from the table maps to null.
		HashMap<String, String> sample2condrep = ObjectGetter.buildMap(sampleinfos, _i -> _i.getSample(), _i -> _i.getKey());
		Function<String,String> sumMapper = _s -> sample2condrep.get(_s);		

		NConfig config = new NConfig(CTYPES.GENE, sampleinfos, cmd.getFile("tsv"), sumMapper);
		SampleInfos rawinfos = config.getRaw();
		
		HashSet<String> symbols = FileUtils.readSet(cmd.getFile("symbollist"));
		// Symbols without a gene annotation are reported once here and then skipped in every later
		// plot and table.
		HashSet<String> mapped = ObjectGetter.filterToSet(symbols, _s -> symbol2info.containsKey(_s));
		if(symbols.size() != mapped.size()) {
			System.out.printf("could not map some (%d/%d) symbols: %s\n", symbols.size() - mapped.size(), symbols.size(), SetInfo.minus(symbols, mapped));
		}
		
		// Maps gene id back to symbol, so ranked gene ids can be tested for membership in the
		// requested list.
		HashMap<String, String> id2symbol = ObjectGetter.reverseMap(ObjectGetter.buildMap(mapped, _s -> symbol2info.get(_s).id));
		
		File od = cmd.getFile("od");
		PrintWriter pw = FileUtils.getWriter(od, "index.html");
		PlotCreator pc = new PlotCreator();
		
		// Minimum read counts used as the columns of the per-condition threshold table.
		Vector<Integer> tresholds = ObjectGetter.toVector(10, 20, 50, 100, 200, 500, 1000);
		
		// Each distinct condition appears once, in sorted order, and this order also fixes the x
		// positions of the per-symbol plots.
		Vector<String> conditions = ObjectGetter.toSortedVector(ObjectGetter.mapToSet(sampleinfos, _s -> _s.getCondition()), true);
		for(String condition : conditions) {
			pw.printf("<h2>%s</h2>\n", condition);
			pw.printf("<table><tr>");
			// Sums each gene's reads over this condition's replicates; the top list divides by the
			// replicate count to report an average.
			HashMap<String, Double> gene2total = new HashMap<String, Double>();
			Vector<Info> reps = ObjectGetter.filter(sampleinfos, _s -> _s.getCondition().equals(condition));
			for (Info inf : reps) {
				// Takes the single-sample count (element 0) for every gene and sorts the pairs by
				// count, so a gene's plot x value is its rank.
				Vector<Pair<String, Double>> values = NumUtils.sort(ObjectGetter.map(rawinfos.getGeneValues(ObjectGetter.toVector(inf), "reads").entrySet(), _e -> Pair.create(_e.getKey(), _e.getValue().get(0))), _p -> _p.getSecond(), false);
				ObjectGetter.apply(values, _p -> MapBuilder.update(gene2total, _p.getFirst(), _p.getSecond()));
				pc.line(String.format("allgenes (%d)", values.size()), IteratorUtils.rangev(values), _i -> _i, _i -> values.get(_i).getSecond());
				// Keeps the ranks of requested genes so they can be overlaid as points on the
				// all-genes curve.
				Vector<Pair<Integer, Double>> selected = ObjectGetter.map(ObjectGetter.filter(IteratorUtils.rangev(values), _i -> id2symbol.containsKey(values.get(_i).getFirst())), _i -> Pair.create(_i, values.get(_i).getSecond()));
				if(selected.size() > 0)pc.points(String.format("selected (%d)", selected.size()), selected, _p -> _p.getFirst(), _p -> _p.getSecond());
				pc.setLabels("genes", "read counts", "topleft");
				pc.setTitle(inf.getSample());
				pc.setLog(true, true);
				File of = new File(od, inf.getSample() + "_counts.png");
				pc.writeImage(of);
				pw.printf("<td><img src='%s'></td>\n",of.getName());
			}
			pw.printf("</tr></table>");
			pw.flush();
			// Only the first ten genes by summed count are listed; for example, a total of 300
			// over 3 replicates prints an average of 100.0.
			Vector<Pair<Double, String>> sorted = Pair.convert_reverse_sorted(gene2total, false);
			pw.printf("<h3>genes with highest counts </h3>\n<ol>");
			for(Pair<Double, String> p : VectorUtils.slice(sorted, 0, 10)) {
				GeneInfo gi = infos.get(p.getSecond());
				MultiIsoformRegion mir = gtf.getRegionById(gi.id);
				pw.printf("<li>%s (%s) avg count: %.1f %s</li>\n", gi.getSymbol(), gi.description, p.getFirst()/(double)reps.size(), mir.getLocationInfo());
			}
			pw.printf("</ol>\n");
			pw.printf("<h2>number of genes found in all replicates with at least x reads</h2>\n");
			pw.printf("<table border=1><tr>%s</tr>\n",StringUtils.joinObjects(" ", tresholds, _i -> String.format("<th>%d</th>", _i)));
			pw.printf("<tr>");
			HashMap<String, Vector<Double>> m = rawinfos.getGeneValues(reps, "reads");
			for(int tr : tresholds) {
				// A gene counts only if every replicate reaches the threshold; with 3 replicates
				// at 12, 25 and 9 reads, it counts at 5 but not at 10.
				int ng = ObjectGetter.filteredSize(m.values(), _g -> reps.size() == ObjectGetter.filteredSize(_g, _d -> _d >= tr));
				pw.printf("<th>%d</th>", ng);
			}
			pw.printf("</tr></table>\n");
		}
		pw.printf("<h2>Counts per symbol</h2>\n");
		// Plot width grows by 50 per condition so each condition's column of points keeps the same
		// space.
		pc.setWidth(conditions.size()*50);
		
		pc.reset();
		// Normalization runs once with the thread count; raw and normalized values are then drawn
		// side by side for each symbol.
		Vector<Pair<String, SampleInfos>> n2infos = ObjectGetter.toVector(Pair.create("raw", rawinfos), Pair.create("normed", config.calcNorm(NTHREADS)));
		pw.printf("<ul>");
		for(String symbol : mapped) {
			GeneInfo gi = symbol2info.get(symbol);
			pw.printf("<li> %s ",  symbol);
			pw.printf("<table border=1><tr>%s</tr>\n<tr>",StringUtils.joinObjects(" ", n2infos, _n -> String.format("<th>%s</th>", _n.getFirst())));
			for(Pair<String, SampleInfos> n: n2infos) {
				// X positions are the condition indices 0, 1, 2 and so on, labelled with the
				// condition names.
				pc.setXTics(ObjectGetter.mapIndex(conditions.size(), _i-> Pair.create(0.0 + _i, conditions.get(_i))));
				Vector<Pair<Integer, Double>> values = new Vector<Pair<Integer, Double>>();
				for(int idx : IteratorUtils.rangev(conditions)) {
					Vector<Info> reps = ObjectGetter.filter(sampleinfos, _s -> _s.getCondition().equals(conditions.get(idx)));
					// Every replicate value becomes its own point at its condition's index, so
					// spread between replicates stays visible.
					values.addAll(ObjectGetter.map(n.getSecond().getSingleGeneValues(gi.id, reps, "reads"), _d -> Pair.create(idx, _d)));
				}
				pc.setTitle(symbol + " "  + n.getFirst());
				pc.points("", values, _p -> _p.getFirst(), _p-> _p.getSecond());
				pc.setLabels("", "counts", null);
				File of = new File(od, symbol + "_"+ n.getFirst() +"_counts.png");
				pc.writeImage(of);
				pw.printf("<td><img src='%s'></td>",of.getName());
			}
			pw.printf("</tr></table></li>\n");
		}
		pw.printf("</ul>");
		
		
		// Closing the writer completes index.html; the plot creator is destroyed after all images
		// are written.
		pw.close();
		pc.destroy();
	}
}
