/*
 * Loads per-sample counts from one or more count directories, builds one NConfig per count type,
 * and drives normalization, evaluation and report writing from the command line. main parses
 * options and calls read. Then, depending on switches, it compares normalization strategies,
 * normalizes, and writes heatmaps or replicate evaluations, gene detail pages, RPKM values and
 * per-normalization tables. The heatmap and gene-detail branches return early, so the final tables
 * are written only when neither is chosen. The static suffixes vector is shared by writeDetails
 * and the evaluation loop, and main may replace it before either runs.
 */
package genome.reads.readcount.norm;

import genome.GeneInfo;
import genome.reads.readcount.GFFBasedIsoformRegionGetter;
import genome.reads.readcount.IsoformRegionGetter;

import java.awt.Color;
import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.function.Function;

import lmu.utils.BufferPrintWriter;
import lmu.utils.ColorManager;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.IteratorUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.plotting.PlotCreator;

public class Downsample2Normalized {

	/**
	 * Builds a SampleInfos for one count file from the label entries whose sample has a header
	 * column named sample + ".frags"; the header text before ".frags" is taken as the sample name.
	 * Entries for samples absent from this file are dropped, so several files can each hold part
	 * of the samples. Throws when no requested sample appears, listing the sorted header samples
	 * and the requested ones.
	 */
	public static SampleInfos readInfos(CTYPES ctype, Vector<Info> infos, File f) {
		Vector<String> headers = FileUtils.getHeaders(f, "\t");
		HashSet<String> sample_set = ObjectGetter.mapToSet(infos, info -> info.sample);
		Vector<String> fragheads = ObjectGetter.filter_and_map(headers, s -> s.endsWith(".frags"), s -> s.split(".frags")[0]);;
		Set<String> f_samples = ObjectGetter.filterToSet(fragheads,
				s -> sample_set.contains(s));
		if ( f_samples.size() == 0)
			throw new FRuntimeException("no requested sample found in: %s got fragheads: %s requested: %s",f.getAbsolutePath(),
					ObjectGetter.toSortedVector(fragheads, true),
					ObjectGetter.toSortedVector(sample_set, true));

		SampleInfos rv = new SampleInfos(ctype,f,ObjectGetter.filter(infos, info -> f_samples.contains(info.sample)));
		rv.readFromDSTSV(f);
		System.out.printf("read from %s\ngot %d samples %d conditions, %d genes\n", f.getAbsolutePath(),
				rv.sampleinfos.size(),
				ObjectGetter.toSet(rv.conditions).size(),
				rv.genevals.size());
		return rv;
	}

	/**
	 * Count column suffixes used per sample; main replaces them with the comma-separated suffixes
	 * option when it is given.
	 */
	public static Vector<String> suffixes= ObjectGetter.toVector("ds","reads","frags");


	public static Vector<NConfig> read(File DSdir, File labelfile) {
		return read(ObjectGetter.toVector(DSdir),labelfile);
	}

	/**
	 * Returns one NConfig per CTYPES value whose "<name>.tsv" exists in every given directory; a
	 * type missing from any directory is skipped with a warning instead of failing the run.
	 */
	public static Vector<NConfig> read(Vector<File> DSdirs, File labelfile) {
		Logger log= LogConfig.getLogger();

		Vector<Info> sampleinfos = Info.readInfos(labelfile);

		// Maps each sample name to its condition.samplesource key, so entries from the same source
		// in the same condition share one key; NConfig receives this as sumMapper.
		HashMap<String,String> sample2condrep = ObjectGetter.buildMap(sampleinfos, info-> info.getSample(), info-> info.getKey());
		Function<String,String> sumMapper = s -> sample2condrep.get(s);

		Vector<NConfig> norminfos = new Vector<>();
		for (CTYPES c : CTYPES.values()) {
			Vector<File> files= ObjectGetter.map(DSdirs, d-> new File(d,c.name+".tsv"));
			if ( ObjectGetter.filteredSize(files, file->!file.exists())>0) {
				log.warn("missing files for type: %s: %s", c,
						ObjectGetter.filter_and_map(files, file-> file.exists(), file -> file.getAbsolutePath()));
				continue;
				}
			// Each directory may hold only part of the samples; readInfos keeps just the label
			// entries found in its file.
			Vector<SampleInfos> raw = ObjectGetter.map(files, file->readInfos(c,sampleinfos,file));

			//test if all samples are there
			Set<Info> checkinfos = SetInfo.union(ObjectGetter.map(raw,s-> ObjectGetter.toSet(s.sampleinfos)));
			// The union over all files must cover every label entry, or the run aborts listing the
			// uncovered ones; since Info defines no equals or hashCode, these sets compare Info
			// objects by identity.
			if ( checkinfos.size()!= sampleinfos.size())
				throw new FRuntimeException("got %d/%d missing sample counts: %s"
						, sampleinfos.size()- checkinfos.size(),sampleinfos.size(),
						SetInfo.minus(ObjectGetter.toSet(sampleinfos),checkinfos));

			SampleInfos merged_raw = SampleInfos.merge(raw);
			merged_raw.description="raw counts";
			log.info("after merging %s got:\n%s\n", c, merged_raw.getDistribInfos());
			NConfig nc = new NConfig(c,merged_raw,sumMapper);


			// Groups entries by condition and sample source only for the log message below.
			HashMap<UPair<String>,Vector<Info>> cond_and_samplesource2infos = new HashMap<>();
			ObjectGetter.apply(nc.raw.sampleinfos, s-> MapBuilder.updateV(cond_and_samplesource2infos, UPair.createU(s.condition, s.sample_source), s));
			log.info("got techinical: %s: %s",nc.got_technical_replicates,cond_and_samplesource2infos);
			norminfos.add(nc);
		}

		return norminfos;
	}

	/**
	 * Writes one HTML page per requested id plus an index file linking them, using the first
	 * normalized variant of each NConfig. Ids not found in infos are retried as gene symbols; on a
	 * match the resolved gene id drives lookups and image names, while the page file keeps the
	 * requested name. For each variant holding the gene and each suffix it writes per-condition
	 * count tables and a scatter plot.
	 */
	public static void writeDetails(File od, Vector<String> ids, HashMap<String, GeneInfo> infos, Vector<NConfig> configs) {
		Logger log = LogConfig.getLogger();
		log.info("start writing details on %d genes\n", ids.size());
		PlotCreator pc = new PlotCreator();
		PrintWriter opw = FileUtils.getWriter(od, "examples  .html");
		Vector<SampleInfos> sinfos = new Vector<>();
		ObjectGetter.apply(configs, c -> sinfos.add(c.getNormedVariantes().get(0)));

		HashMap<String, GeneInfo> symbol2g = infos == null ? null : ObjectGetter.buildReverseMap(infos.values(), g -> g.getSymbol());
		opw.printf("<ol>\n");
		forids: for (String id : ids) {
			File gf = new File(od, id + ".html");
			PrintWriter pw = FileUtils.getWriter(gf);
			GeneInfo gi = infos == null ? null : infos.get(id);
			if (symbol2g != null && gi == null) {
				gi = symbol2g.get(id);
				id = gi == null ? id : gi.id;
			}

			String label = String.format("%s", gi == null ? id : String.format("%s (%s) desc: %s", gi.getSymbol(), id, gi.description));
			opw.printf("<li><a href='%s'>%s</a></li>\n", gf.getName(), label);
			opw.flush();
			pw.printf("<h2>%s</h2>\n", label);
			log.info("%s (%s) starts", id, gi);

			String geneId = id;
			// geneId copies id because the lambda needs an effectively final value and id may have
			// been reassigned above.
			Vector<SampleInfos> rel = ObjectGetter.filter(sinfos, s -> s.genevals.containsKey(geneId));
			if (rel.size() == 0) {
				pw.printf("<font color='red'> no values for id: %s</font>\n", id);
				pw.close();
				continue forids;
			}
			// sidx numbers the variants containing the gene from 1, keeping image names of
			// different variants apart.
			int sidx = 0;
			for (SampleInfos si : rel) {
				sidx++;
				double[] gvals = si.genevals.get(id);
				for (String suff : suffixes) {
					pw.printf("<h3>%s DS method: %s</h3>\n", si.description, suff);
					Vector<String> conds = ObjectGetter.toSortedVector(ObjectGetter.mapToSet(si.sampleinfos, s -> s.getCondition()), true);
					double maxval = 0;
					double xtic = 0;


					BufferPrintWriter bpw = new BufferPrintWriter();
					bpw.printf("<table><tr>");
					int ncondwritten = 0;

					File of = new File(od, String.format("%s_%d_%s.png", id, sidx, suff));
					// An existing image is reused: no points are added and nothing is redrawn, so
					// deleting the png forces a new plot.
					boolean plotthere = of.exists();
					for (String cond : conds) {
						bpw.printf("<td>");


						// For each sample of this condition, looks up the column index of the
						// current suffix in the gene's value array.
						Vector<Pair<Info, Integer>> indeces = ObjectGetter.filter_and_map(si.sampleinfos,
								s -> s.getCondition().equals(cond),
								info -> Pair.create(info, si.sample2suff2idx.get(Pair.create(info, suff))));
						Vector<Pair<Info, Double>> ivals = ObjectGetter.map(indeces, p -> Pair.create(p.getFirst(), gvals[p.getSecond()]));
						maxval = Math.max(maxval, NumUtils.max(ivals, p -> p.getSecond()));

						// Conditions get x positions 1, 2, 3, ... in sorted order; X is a final
						// copy for the lambda.
						double X = ++xtic;
						if (!plotthere)
							pc.scatter(cond, ivals, p -> X, p -> p.getSecond());

						// Orders the table rows by count; done after scatter, so the plot is
						// unaffected.
						NumUtils.sort(ivals, p -> p.getSecond(), false);
						bpw.printf("<table border=1><tr><th colspan=2>%s</th></tr><tr><th>sample</th><th>normed count</th></tr>\n", cond);
						ObjectGetter.apply(ivals, p -> bpw.printf("<tr><th>%s</th><td>%.1f</td></tr>\n", p.getFirst().sample, p.getSecond()));
						bpw.printf("</table>\n");

						// After every fourth condition the row table is closed and a new one
						// started, so tables wrap four per line.
						if (++ncondwritten == 4) {
							ncondwritten = 0;
							bpw.printf("</tr></table>\n<br><table><tr>");
						}
					}
					bpw.printf("</tr></table>\n");

					if (!plotthere) {
						// The y upper limit is 1.1 times the largest value but at least 10: a
						// maximum of 50 gives 55, a maximum of 5 gives 10.
						pc.setLimits(0., xtic + 10, 0., Math.max(10, 1.1 * maxval));
						pc.setLabels("conditions", "normed count", "right");
						pc.writeImage(of);
					}

					pw.printf("<img src='%s'><br>%s<br>\n", of.getName(), bpw.getBuffer());
					pw.flush();
				}
			}
			log.info("%s ended", id);
			pw.close();
		}
		opw.printf("</ol>\n");
		opw.close();
		pc.destroy();
	}

	/**
	 * Writes an HTML page of sample-by-sample correlation heatmaps for one SampleInfos and returns
	 * that file. Correlations use the "reads" values of genes counted in every sample, over
	 * growing slices of genes ordered by mean count.
	 */
	public static File writeHeatMap(SampleInfos si, String prefix, File od,boolean show_labels) {
		Logger log= LogConfig.getLogger();

		File  of = new File(od,prefix+"_hm.html");
		PrintWriter pw = FileUtils.getWriter(of);
		pw.printf("<h2>%s : %s</h2>",si.ctype,si.description);
		System.out.printf("%s: %s\n", si.ctype, si.description);
		Vector<Info> sinfos=si.sampleinfos;
		Vector<Integer> vr = IteratorUtils.rangev(sinfos);

		//colors and labels for conditions
		Vector<String> hsamples= new Vector<>();
		HashMap<String,Integer> cond2idx=new HashMap<>();
		Vector<String> conds=ObjectGetter.toSortedVector(ObjectGetter.mapToSet(sinfos,info->info.getCondition()),true);
		HashMap<String,Integer> cond2int = ObjectGetter.buildIndexMap(conds);
		// Labels are condition:sample when show_labels is set, otherwise condition:n, where n
		// counts that condition's samples in order, e.g. A:1, A:2, B:1.
		for (Info inf: sinfos){
			int rep=1+cond2idx.getOrDefault(inf.condition,0);
			String label=show_labels?String.format("%s:%s",inf.condition,inf.sample):String.format("%s:%d",inf.condition,rep);
			hsamples.add(label);
			log.info("%s: %s: %s condint: %d",inf,inf.condition,rep,cond2int.get(inf.condition));
			cond2idx.put(inf.condition,rep);
			}
		Iterator<Color> cit = ColorManager.getColorIterator();
		HashMap<String,Color> cond2color = ObjectGetter.buildMap(conds,c->cit.next());
		ObjectGetter.map(sinfos, s-> cond2color.get(s.condition));

		//all mes counts
		HashMap<String,Vector<Double>> gvals = si.getGeneValues(sinfos, "reads");
		// Keeps genes whose minimum over all samples is above zero, i.e. counted in every sample.
		Vector<Vector<Double>> allmes=ObjectGetter.filter(gvals.values(),d-> NumUtils.min(d)>0  );
		System.out.printf("\t got %d/%d all mes genes\n",allmes.size(),gvals.size());
		// Pairs each kept gene's position in allmes with its mean count and sorts by that mean;
		// each slice below takes genes from the front of this order.
		Vector<Pair<Integer,Double>> v = NumUtils.sort(ObjectGetter.mapIndex(allmes.size(), k-> Pair.create(k, NumUtils.mean(allmes.get(k)))),
				p-> p.getSecond(),true);
		final int nsteps = 10;
		// step is a tenth of the gene count, rounded down; with fewer than 10 genes it is 0, every
		// slice is empty and the page holds no heatmap.
		int step= (int)(v.size()/(nsteps+0.));

		// Slices take the first (i+1)*step genes for i = 1..9; for example, 1000 genes give slices
		// of 200, 300, ..., 1000, so no slice of only the first tenth is drawn.
		for (int i=1;i<nsteps;++i){
			Vector<Pair<Integer,Double>> sv = VectorUtils.slice(v, 0, (i+1)*step);
			if (sv.size()==0) continue;
			Vector<Integer> touse = ObjectGetter.map(sv,p-> p.getFirst());

			// The last pair of the slice holds the smallest mean within it, shown as the minimum.
			pw.printf("<h3>correlation heatmap on the %d highest-count genes (minimum mean count: %.2f)</h3>\n",
					touse.size(), sv.get(sv.size()-1).getSecond());

			PlotCreator.HeatMapBuilder<Double> hmp = PlotCreator.getHeatMapBuilder(0.);

			//column and row colors
			hmp.setColColors(ObjectGetter.map(sinfos,s-> 1+cond2int.get(s.condition)));
			hmp.setRowColors(ObjectGetter.map(sinfos,s-> 1+cond2int.get(s.condition)));
			hmp.setRownames(hsamples);
			hmp.setColnames(hsamples);

			//set diag to 1
			ObjectGetter.apply(vr, k-> hmp.addValue(hsamples.get(k), hsamples.get(k),1.));
			// Computes a correlation for each pair of sample indices from getPairs over the chosen
			// genes; indexing each gene vector by sample index relies on getGeneValues returning
			// values in sinfos order.
			for (UPair<Integer> up : ObjectGetter.getPairs(vr,true)){
				int idx1 = up.getFirst();
				int idx2 = up.getSecond();
				Vector<Double> v1=ObjectGetter.map(touse, k-> allmes.get(k).get(idx1));
				Vector<Double> v2=ObjectGetter.map(touse, k-> allmes.get(k).get(idx2));


				double corr=NumUtils.corr(v1,v2);

				hmp.addValue(hsamples.get(idx1),hsamples.get(idx2),corr,true);
				System.out.printf("%s on %d highest count %s vs %s corr: %.2f\n",
						si.ctype, touse.size(), sinfos.get(idx1), sinfos.get(idx2), corr);
				}
			File imgf = new File(od,prefix+"_slice_"+i+"_corr.png");
			ImageUtils.saveImage(hmp.getImage(), imgf);
			pw.printf("<img src='%s'><br>\n",imgf.getName());
			}
			pw.close();
			return of;
	}

	/**
	 * Writes index.html linking one heatmap page per NConfig for summed normalized values with
	 * numbered labels. For configs with technical replicates, it first adds an unsummed page
	 * labeled by sample name.
	 */
	public static void writeHeatMap(Vector<NConfig> norminfos,File od) {

		PrintWriter pw = FileUtils.getWriter(od,"index.html");
		pw.printf("<ul>\n");
		for (NConfig nc: norminfos){
			if ( nc.got_technical_replicates)
				{
				File nf = writeHeatMap(nc.getUnsummedNormed(),nc.ctype+"_unsummed_normed",od,true);
				pw.printf("<li><a href='%s'>type: %s all replicates (%d samples)</a></li>\n", nf.getName(), nc.ctype,
					nc.getUnsummedNormed().sampleinfos.size());
					pw.flush();
				}
			File nf = writeHeatMap(nc.getNormed(),nc.ctype+"_summed_normed",od,false);
			String title= nc.got_technical_replicates?" summarized technical replicates ":"";
			pw.printf("<li><a href='%s'>type: %s %s (%d samples)</a></li>\n", nf.getName(), nc.ctype,title,
					nc.getNormed().sampleinfos.size());
			pw.flush();

		}
		pw.printf("</ul>\n");
		pw.close();
	}

	public static void main(String[] args) {

		SimpleOptionParser cmd = new SimpleOptionParser("DS","DSlist",
				"libsizes","summarize","labels","od","plot","gtf",
				"testnorms","norm",
				"nthreads",
				"suffixes",
				"restricttogenes","infos","showgenedetails","heatmap","testpred");
		cmd.setFile( "libsizes",  "summarize", "labels", "gtf","DSlist","restricttogenes","infos","showgenedetails");
		cmd.setDir("od","DS");
		cmd.setInt("nthreads");
		cmd.setDefault("nthreads","10");
		cmd.setOptional("libsizes",  "summarize", "gtf","DS","DSlist","suffixes","restricttogenes","infos","showgenedetails");
		cmd.setSwitches("plot","testnorms","norm","heatmap","testpred");
		cmd.addSubParameterSet("DS", "DS");
		cmd.addSubParameterSet("DSlist", "DSlist");
		cmd.setRequiredSubParamSets("DS", "DSlist");
		if (!OptionParser.parseParams( args,true,false,true, true, cmd))
			return;

		if (cmd.isOptionSet("suffixes"))
			suffixes=ObjectGetter.toVector(cmd.getValue("suffixes").split(","));

		final int NTHREADS=cmd.getInt("nthreads");

		LogConfig.configureLog(null);
		Logger log = LogConfig.getLogger();
		// A single DS directory takes precedence over DSlist.
		Vector<File> DSdirs = cmd.isOptionSet("DS")?ObjectGetter.toVector(cmd.getFile("DS")):FileUtils.readPaths(cmd.getFile("DSlist"));

		Vector<NConfig> norminfos = read(DSdirs,cmd.getFile("labels"));
		//restrict to specific genes in norminfos
		if ( cmd.isOptionSet("restricttogenes")){
			HashSet<String> gs = FileUtils.readSet(cmd.getFile("restricttogenes"));
			ObjectGetter.apply(norminfos, n-> n.restrictToGenes(gs));
			}

		if (norminfos.size()==0){
			log.error("nothing left to analyze.");
			return ;
			}

		ObjectGetter.buildReverseMap(norminfos,n->n.ctype);
		File od = cmd.getFile("od");

		if (cmd.isSet("testnorms")){
			for (NConfig nc : norminfos){
				if ( ! nc.got_technical_replicates) continue;
				nc.compareNormalizationStrategies(NTHREADS);
				}
			}

		 boolean testpred= cmd.isSet("testpred");

		// testpred also triggers normalization, since the evaluation reads the normalized
		// variants.
		if (cmd.isSet("norm") || testpred){
			final boolean do_plotting = cmd.isSet("plot");
			System.out.printf("got %d norminfos: %s\n", norminfos.size(), norminfos);
			ObjectGetter.apply(norminfos, nc-> nc.calcNorm(NTHREADS,do_plotting));

			// With heatmap set, the run ends here, skipping evaluation, gene details, RPKM and
			// tables.
			if ( cmd.isSet("heatmap")){
				writeHeatMap(norminfos, od);
				return;
				}

			if (testpred){
				PrintWriter hpw = ! cmd.isSet("plot")?null: FileUtils.getWriter(od,"index.html");
				PlotCreator pc = hpw==null?null:new PlotCreator();
				// counter increases once per variant and suffix, keeping output file names unique
				// across them.
				int counter=0;
				for (NConfig nc :norminfos){
					for (SampleInfos si : nc.getNormedVariantes()){
						for (String suff: suffixes) {
							++counter;
							if ( hpw!=null){
							Vector<SampleInfos.SubCondInfo> v = si.norminfos.get(suff);
							for (SampleInfos.SubCondInfo sci : v){
								File of = new File(od,"shift_"+counter+"_"+sci.condname+"_"+suff+".png");
								ImageUtils.saveImage(sci.cn.getShiftedFCMergeSteps(), of);
								hpw.printf("<h2> %s on %s (%s)</h2><img src='%s'>\n", sci.condname, suff,
										si.description,
										of.getName());
								}
							}

							ReplicateEvaluation re = new ReplicateEvaluation(si, suff,2,NTHREADS);
							re.printAllSolutions();

							if (hpw!=null) {
								re.writeHtml(od, "ev_"+counter, hpw, pc);
								}


							}
						}
					}
				if ( hpw!=null){
					hpw.close();
					pc.destroy();
					}
				}

			}

		File infos = cmd.getOptionalFile("infos");
		HashMap<String, GeneInfo> lookup=infos==null?null:  GeneInfo.readGeneInfos(infos);
		File det = cmd.getOptionalFile("showgenedetails");
		// Gene detail pages end the run; RPKM values and tables are not written then.
		if (det!=null) {
			writeDetails(od,FileUtils.getLines(det),lookup,norminfos);
			return;
			}


		//calculate rpkm
		File gtf = cmd.getOptionalFile("gtf");
		// RPKM uses as gene length the covered length of each gene's merged transcript from the
		// GTF; genes absent there are printed and get Integer.MAX_VALUE as length.
		if ( gtf!=null ){
			IsoformRegionGetter irg = new GFFBasedIsoformRegionGetter(gtf,null,null);
			HashMap<String, Integer> gene2length = ObjectGetter.buildMap(
					((GFFBasedIsoformRegionGetter)irg).getRegions(), g-> g.id,
					g->g.getMergedTranscript().getCoveredLength());
			for (NConfig nc : norminfos){
				Vector<String> missing=ObjectGetter.filter(nc.raw.genevals.keySet(),g-> ! gene2length.containsKey(g));
				System.out.printf("MISSING for RPKM: %s\n",missing);
				// Uses summed counts when technical replicates exist, otherwise raw counts.
				SampleInfos src=nc.got_technical_replicates?nc.summed:nc.raw;
				nc.rpkm = src.getRPKMS(g-> gene2length.getOrDefault(g, Integer.MAX_VALUE));
				}
			}

		// Writes tables to od/<norm type>/<count type>; a norm type directory is created only once
		// some NConfig yields values for it.
		for (NormTypes nt :NormTypes.values())
			{
			File sod = new File(od,""+nt);
			for (NConfig nc : norminfos) {
				SampleInfos si = nt.getter.apply(nc);
				if ( si==null)  continue;
				if (! sod.exists())	sod.mkdirs();
				File ncod = new File(sod,nc.ctype.name);
				ncod.mkdirs();
				si.writeTable(ncod,lookup);
				}
			}
		if ( cmd.isSet("plot")){
			new IteratorUtils.EndlessIterator<>(ObjectGetter.toVector(Color.BLUE,Color.RED,Color.GREEN,Color.MAGENTA,Color.CYAN));
		}

	}

}
