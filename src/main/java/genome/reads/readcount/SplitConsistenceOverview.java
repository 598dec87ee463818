/*
 * Groups summary records by condition and mapper, then for each condition keeps the splice
 * junctions that every replicate of a mapper reports. It writes an HTML index with Venn diagrams
 * and TSV tables that compare mappers. The constructor fills cond2mapper2info, and
 * writePerCondOverview reads it, so the constructor must run first; main connects option parsing
 * to both. Each junction's counts are the minimum over its replicates. Junctions whose
 * opposite-strand key is annotated are dropped. One combined TSV per junction type gathers the
 * per-mapper sets chosen at a single fixed threshold.
 */
package genome.reads.readcount;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.function.Function;

import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.Tuple;
import lmu.utils.plotting.VennDiagramm;

public class SplitConsistenceOverview {

	/**
	 * Maps condition to mapper to the summaries of that mapper's replicates.
	 */
	HashMap<String, HashMap<String, Vector<SummaryReader.SummaryInfo>>> cond2mapper2info = new HashMap<>();

	public SplitConsistenceOverview(Vector<SummaryReader.SummaryInfo> summaries) {
		// Each summary is filed under its own condition and mapper, so replicates of one pair end
		// up together.
		ObjectGetter.apply(summaries, s -> 
			MapBuilder.updateMMV(cond2mapper2info, s.condition, s.mapper, s)
		);
	}
	
	void writePerCondOverview(File od) {

		// The three filters split junctions into disjoint classes. A junction is either annotated,
		// or unannotated inside a gene, or unannotated with a null gene.
		Vector<Pair<String, ObjectGetter.Filterer<SplitInfo>>> filters = ObjectGetter.toVector(
							Pair.create("annotated", (ObjectGetter.Filterer<SplitInfo>) si -> si.annotated),
							Pair.create("novel_genic", (ObjectGetter.Filterer<SplitInfo>) si -> si.gene != null && !si.annotated),
							Pair.create("novel_intergenic", (ObjectGetter.Filterer<SplitInfo>) si -> si.gene == null && !si.annotated)
							);

        // COMBINE_LEVEL and COMBINE_UNIQUE pick the one threshold and count mode whose sets feed
        // the combined TSVs. MINLEVELS holds the thresholds 1, 2, 4, 8 and 16 (2^0 to 2^4).
        int COMBINE_LEVEL = 4;
        boolean COMBINE_UNIQUE = true;
        Vector<Integer> MINLEVELS = ObjectGetter.mapIndex(5, i -> (int)Math.pow(2, i));
        
		PrintWriter pw = FileUtils.getWriter(od, "index.html");
		// revannot is never cleared between conditions, so later conditions also skip junctions
		// whose reverse keys were annotated in earlier ones.
		HashSet<Tuple> revannot = new HashSet<>();
		HashMap<String, HashMap<String, HashSet<SplitInfo>>> filtertype2condandmapper2splits = new HashMap<>();
		for(String cond : cond2mapper2info.keySet()) {
			HashMap<Tuple, HashMap<String, SplitInfo>> key2mapper2split = new HashMap<>();
			Vector<String> mappers = ObjectGetter.toSortedVector(cond2mapper2info.get(cond).keySet(), true);
			for(String mapper : mappers) {
				Vector<SummaryReader.SummaryInfo> data = cond2mapper2info.get(cond).get(mapper);
				// Each replicate yields a map from the key (chr, strand, start, end) to that
				// junction's record.
				Vector<HashMap<Tuple, SplitInfo>> splits = ObjectGetter.map(data, si -> si.reader.getSplitInfos());
				ObjectGetter.apply(splits, m -> ObjectGetter.filter_and_apply(m.values(), s -> s.annotated, s -> revannot.add(s.getReverseStrandKey()) ) );
				// Intersecting the key sets keeps only junctions seen in every replicate; with a
				// single replicate, all of its keys survive.
				Set<Tuple> cons = SetInfo.intersect(ObjectGetter.map(splits, s -> s.keySet()));
				// Merging takes the minimum counts, so replicates with 10 and 3 reads give 3.
				Vector<SplitInfo> conssplits = ObjectGetter.map(cons, t -> new SplitInfo(ObjectGetter.map(splits, m -> m.get(t))));
				System.out.printf("%s:%s got splits: %s cons: %d annot: %d\n", cond, mapper, ObjectGetter.map(splits, m -> m.size()), cons.size(), ObjectGetter.filteredSize(conssplits, s -> s.annotated));
				ObjectGetter.apply(conssplits, s -> MapBuilder.updateM(key2mapper2split, s.key, mapper, s));
			}
			// skip junctions whose reverse strand counterpart is annotated
			HashMap<Tuple, SplitInfo> key2ref = ObjectGetter.buildMap(ObjectGetter.filter(key2mapper2split.entrySet(),e -> !revannot.contains(e.getKey())), 
									e -> e.getKey(), 
									e -> ObjectGetter.first(e.getValue().values()));

			// key2ref holds one arbitrary mapper's record per junction, used only for coordinates,
			// annotation and gene in the filters.
			pw.printf("<h2>condition: %s mappers: %s</h2>\n", cond, mappers);

			for(Pair<String, ObjectGetter.Filterer<SplitInfo>> filterInfo : filters) {
				Vector<Tuple> relevant = ObjectGetter.filter(key2ref.keySet(), t -> filterInfo.getSecond().filter(key2ref.get(t)));
				
				pw.printf("<h3>Overlaps of '%s' type junctions on replicate-consistent mapper sets</h3>\n", filterInfo.getFirst());
				System.out.printf("%s: %s relevant: %d/%d\n", cond, filterInfo.getFirst(), relevant.size(), key2mapper2split.size());
				
				for(boolean usefrags : ObjectGetter.toVector(false, true)) {
					// A mapper with no record for a junction counts as 0, so it never passes a
					// threshold of 1 or more.
					Function<SplitInfo, Integer> si2c = si -> si == null ? 0 : (usefrags ? si.nfrags : si.nreads);
					for(int minlevel : MINLEVELS) {
						System.out.printf("Filter: %s usefrags: %s minlevel: %d\n", filterInfo.getFirst(), usefrags, minlevel);
						// For each mapper, keeps the relevant junctions whose consistent count
						// reaches minlevel.
						Vector<Pair<String, HashSet<Tuple>>> mapper2keys = ObjectGetter.map(mappers, 
								m -> Pair.create(m, ObjectGetter.filterToSet(relevant, 
										t -> si2c.apply(key2mapper2split.get(t).get(m)) >= minlevel)));
						int maxsize = NumUtils.max(mapper2keys, s -> s.getSecond().size());
						// Thresholds rise with each pass, so the sets can only shrink; once all of
						// them are empty, the higher levels are skipped.
						if(maxsize == 0) break;
						System.out.printf("%s -> %s\n", mappers, ObjectGetter.map( mapper2keys, s -> s.getSecond().size() ) );
						
						pw.printf("<h3>%s : %s count only unique fragments: %s minimum consistency level for detection: %d</h3>\n", cond, filterInfo.getFirst(), usefrags, minlevel); 
						VennDiagramm vd = VennDiagramm.build(ObjectGetter.convert(mapper2keys));
						File of = new File(od, String.format("%s_%s_%s_%d_mappervenn.png", cond, filterInfo.getFirst(), usefrags, minlevel));
						// An existing image file is kept rather than redrawn.
						if(!of.exists())
							ImageUtils.saveImage(vd.plot(), of);
						pw.printf("<img src='%s'><br>\n", of.getName());
						
						Set<Tuple> used_keys = SetInfo.union(ObjectGetter.map(mapper2keys, pair -> pair.getSecond()));
	
						// Holds only the mappers that pass the threshold for each junction; the
						// others are written as zero columns.
						HashMap<Tuple, HashMap<String, SplitInfo>> key2info2split = new HashMap<>();						
						for(Pair<String, HashSet<Tuple>> p : mapper2keys) {
							for(Tuple t : p.getSecond())
								MapBuilder.updateM(key2info2split, t, p.getFirst(), key2mapper2split.get(t).get(p.getFirst()));
						}
						
						// Only fragment counts at threshold 4 feed the combined tables, with each
						// column named condition.mapper.
						if(minlevel == COMBINE_LEVEL && usefrags == COMBINE_UNIQUE) {
							for(Pair<String, HashSet<Tuple>> p : mapper2keys) {
								String n = cond + "." + p.getFirst();
								for(Tuple t : p.getSecond()) {
									MapBuilder.updateMM(filtertype2condandmapper2splits, filterInfo.getFirst(), n, key2mapper2split.get(t).get(p.getFirst()));
								}
							}
						}
						
						File tsv = new File(od, String.format("%s_%s_%s_%d_data.tsv", cond, filterInfo.getFirst(), usefrags, minlevel));
						PrintWriter tpw = FileUtils.getWriter(tsv);
						SplitInfo.write(tpw, ObjectGetter.map(mapper2keys, pair -> pair.getFirst()), ObjectGetter.toVector(key2info2split.values()));
						tpw.close();
						pw.printf("<a href='%s'>tsv</a><br>\n", tsv.getName());
						
						pw.flush();
						
					}	
				}
			}
			
		}
		
		// For each junction type, gathers every condition.mapper set into one table with sorted
		// column labels; a junction absent from a column gets zeros there.
		for(String ftype : filtertype2condandmapper2splits.keySet()) {
			HashMap<String, HashSet<SplitInfo>> m = filtertype2condandmapper2splits.get(ftype);
			HashMap<Tuple, HashMap<String, SplitInfo>> key2info2split = new HashMap<>();
			for(Map.Entry<String, HashSet<SplitInfo>> e : m.entrySet()) {
				for(SplitInfo si : e.getValue())
					MapBuilder.updateM(key2info2split, si.key, e.getKey(), si);
			}

			File tsv = new File(od, String.format("%s_combined_data.tsv", ftype));
			PrintWriter tpw = FileUtils.getWriter(tsv);
			SplitInfo.write(tpw, ObjectGetter.toSortedVector(m.keySet(),true), ObjectGetter.toVector(key2info2split.values()));
			tpw.close();
			pw.printf("<a href='%s'>combined tsv for all conditions type: %s </a><br>\n", tsv.getName(), ftype);
			
			pw.flush();
			
		}
		
		pw.close();
		
	}

		
	/**
	 * Takes the overview file, an output directory and a base directory that defaults to the
	 * current directory.
	 */
	public static void main(String[] args) {
		SimpleOptionParser cmd = new SimpleOptionParser("overview", "od", "basedir");
		cmd.setFile("overview");
		cmd.setDir("od", "basedir");
		cmd.setDefault("basedir", ".");
		// Stops without output if parsing fails.
		if(!OptionParser.parseParams(args, true, false, true, true, cmd)) return;
		SplitConsistenceOverview sco = new SplitConsistenceOverview(SummaryReader.readSummaryInfos(cmd.getFile("basedir"), cmd.getFile("overview")));
		File od = cmd.getFile("od");
		sco.writePerCondOverview(od);
		
		
	}
	
}
