/*
 * Compares log fold-changes between differential-expression results and reports how well they
 * agree. The two overview methods build an HTML table of scatter plots, one cell per pair of
 * sources. Each cell plots the genes that are significant in the row source against their values
 * in the column source, split by whether they are also significant there. getConsistentMappedFCS
 * pairs mean fold-changes of entities that are significant in one dataset with the matching values
 * of a second dataset. main reads two tables, writes four overview pages when an output directory
 * is given, then draws density scatters in both directions and optional external fold-change
 * comparisons, and combines them into one image.
 */
package genome.reads.readcount.foldchange;

import config.ConfigManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import lmu.utils.DataTable;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.swing.HTMLFrame;

import mapping.MappedEntity;
import mapping.OrganismMapping;

/**Objects intended to compare the fold-changes between different datasets.
 */
public class FcComparison{

	/**
	 * Rows are the sources of reps1 and columns the sources of reps2. A row gene counts as
	 * significant when adjusted_pval < pval_cutoff and |corr_logfc| >= fc_cutoff: with 0.01 and
	 * 1.0, p=0.005 and logfc -1.2 is kept, while logfc 0.9 is dropped. Each significant gene is
	 * looked up by stable id in the column source. The x axis is the row's fold-change and the y
	 * axis the column's.
	 */
	public static HTMLFrame getFCConsistenceOverview(
		Vector<DiffSrc<MappedEntity>> reps1,
		Vector<DiffSrc<MappedEntity>> reps2,
		PlotCreator in_pc,
		double pval_cutoff,
		double fc_cutoff,
		String rel_path){

		// A plotter passed in by the caller is reused and left alive; one created here is
		// destroyed at the end.
		PlotCreator pc = in_pc != null ? in_pc : new PlotCreator();
		HTMLFrame hf  = new HTMLFrame();
		if( rel_path != null ) hf.setRelativePath(rel_path);
		PrintWriter pw = hf.getWriter();
		// The heading uses only the first source of each vector, so an empty reps1 or reps2 makes
		// get(0) throw.
		pw.printf("<h2>%s vs %s VS %s vs %s</h2>\n",
			reps1.get(0).cond1,
			reps1.get(0).cond2,
			reps2.get(0).cond1,
			reps2.get(0).cond2);
		pw.printf("<table border=1><tr><td></td>");
		// The maps keyed on stable id are built before the loops because every getDiffObject
		// lookup below uses that id.
		ObjectGetter.apply(reps1, dsrc -> dsrc.buildMap(me -> me.getStableId()));
		ObjectGetter.apply(reps2, dsrc -> dsrc.buildMap(me -> me.getStableId()));
		for(int i = 0; i < reps2.size(); i++){
			pw.printf("<td>%s vs %s</td>\n", reps2.get(i).repl1, reps2.get(i).repl2);
		}
		pw.printf("</tr>\n");

		for(int i = 0; i < reps1.size(); i++){
			pw.printf("<tr>\n");
			// Filtered once per row and reused for every column of that row.
			Vector<DiffObject<MappedEntity>> signif = ObjectGetter.filter( reps1.get(i).diffobjects,
				_do -> _do.adjusted_pval < pval_cutoff && Math.abs(_do.corr_logfc) >= fc_cutoff );

			pw.printf("<td>%s vs %s</td>\n", reps1.get(i).repl1, reps1.get(i).repl2);

			for(int j = 0; j < reps2.size(); j++) {
				Vector<UPair<Double>> t_signif = new Vector<>();
				Vector<UPair<Double>> n_signif = new Vector<>();
				int nmissing = 0;
				for(DiffObject<MappedEntity> q: signif){
					DiffObject<MappedEntity> t = reps2.get(j).getDiffObject(q.obj.getStableId());
					if( t == null ){
						nmissing++;
						continue;
					}
					// Only the column source's p-value decides the series; the fold-change cutoff
					// is not applied to the partner.
					Vector<UPair<Double>> target = t.adjusted_pval < pval_cutoff ? t_signif : n_signif;
					target.add(UPair.createU(q.corr_logfc,t.corr_logfc));
				}

				pc.scatter(String.format("signif %d",t_signif.size()), t_signif, up -> up.getFirst(), up -> up.getSecond());
				pc.scatter(String.format("non signif %d",n_signif.size()), n_signif, up -> up.getFirst(), up -> up.getSecond());
				pc.setLabels(String.format("%s vs %s", reps1.get(i).repl1, reps1.get(i).repl2),
					String.format("%s vs %s", reps2.get(j).repl1, reps2.get(j).repl2), "bottomright");
				// The title gives the row's significant count and how many of those genes have no
				// entry in the column source.
				pc.setTitle(String.format("signif: %d not found in other: %d", signif.size(), nmissing) );

				// The returned source string is embedded in the cell, relative to the path set on
				// the frame.
				String imgsrc = hf.createTmpPlot(pc);
				pw.printf("<td><img src='%s'></td>\n",imgsrc);
			}

			pw.printf("</tr>\n");
		}
		pw.printf("</table>");

		if( in_pc == null) pc.destroy();

		return hf;

	}

	/**
	 * Works like getFCConsistenceOverview, but compares one vector of sources with itself. Genes
	 * absent from the partner are dropped without being counted, so the title shows only the
	 * significant total.
	 */
	public static HTMLFrame getReplicateConsistenceOverview(
		Vector<DiffSrc<MappedEntity>> reps,
		PlotCreator in_pc,
		double pval_cutoff,
		double fc_cutoff,
		String rel_path){

		PlotCreator pc = in_pc != null ? in_pc : new PlotCreator();
		HTMLFrame hf  = new HTMLFrame();
		if( rel_path != null ) hf.setRelativePath(rel_path);
		PrintWriter pw = hf.getWriter();
		pw.printf("<table border=1><tr><td></td>");
		ObjectGetter.apply(reps, dsrc -> dsrc.buildMap(me -> me.getStableId()));
		for(int i = 0; i < reps.size(); i++){
			pw.printf("<td>%s vs %s</td>\n", reps.get(i).repl1, reps.get(i).repl2);
		}
		pw.printf("</tr>\n");

		for(int i = 0; i < reps.size(); i++){
			pw.printf("<tr>\n");
			Vector<DiffObject<MappedEntity>> signif = ObjectGetter.filter( reps.get(i).diffobjects,
				_do -> _do.adjusted_pval < pval_cutoff && Math.abs(_do.corr_logfc) >= fc_cutoff );

			pw.printf("<td>%s vs %s</td>\n", reps.get(i).repl1, reps.get(i).repl2);

			for(int j = 0; j < reps.size(); j++) {
				// The diagonal would compare a source with itself, so the cell is left empty.
				if( j == i ){
					pw.printf("<td></td>\n");
					continue;
				}
				Vector<UPair<Double>> t_signif = new Vector<>();
				Vector<UPair<Double>> n_signif = new Vector<>();
				for(DiffObject<MappedEntity> q: signif){
					// A significant gene missing from the other replicate pair is skipped rather
					// than plotted.
					DiffObject<MappedEntity> t = reps.get(j).getDiffObject(q.obj.getStableId());
					if( t == null ) continue;
					
					Vector<UPair<Double>> target = t.adjusted_pval < pval_cutoff ? t_signif : n_signif;
					target.add(UPair.createU(q.corr_logfc,t.corr_logfc));
				}
			

				pc.scatter(String.format("signif %d",t_signif.size()), t_signif, up -> up.getFirst(), up -> up.getSecond());
				pc.scatter(String.format("non signif %d",n_signif.size()), n_signif, up -> up.getFirst(), up -> up.getSecond());
				pc.setLabels(String.format("%s vs %s", reps.get(i).repl1, reps.get(i).repl2),
					String.format("%s vs %s", reps.get(j).repl1, reps.get(j).repl2), "bottomright");
				pc.setTitle("signif: " + signif.size() );

				String imgsrc = hf.createTmpPlot(pc);
				pw.printf("<td><img src='%s'></td>\n",imgsrc);
			}

			pw.printf("</tr>\n");
		}
		pw.printf("</table>");

		if( in_pc == null) pc.destroy();

		return hf;

	}

	/**
	 * Each entity gets its mean fold-change and significance flag from d for cpair1. It is kept
	 * only when that result is non-null, flagged significant, and |fc| exceeds the threshold
	 * strictly: with fc=1, a value of 1.0 is excluded and -1.5 is kept. Significance in d2 is
	 * ignored; entities without d2 information are dropped. Each result pair is (d value, d2
	 * value).
	 */
	public static Vector<UPair<Double>> getConsistentMappedFCS(
		Vector<MappedEntity> entities,
		DiffExpInfos<MappedEntity> d, 
		UPair<String> cpair1,
		DiffExpInfos<MappedEntity> d2,
		UPair<String> cpair2,
		double fc
		){

		Vector<Pair<MappedEntity, Pair<Double,Boolean>> > queries = 
			ObjectGetter.map( entities, e -> Pair.create(e, d.getMeanFcAndSignif(cpair1, e)));
		queries = ObjectGetter.filter(queries,
			p -> p.getSecond() != null && p.getSecond().getSecond() &&
				Math.abs(p.getSecond().getFirst()) > fc);

		Vector<UPair<Double>> rv = new Vector<>();
		for(Pair<MappedEntity, Pair<Double,Boolean>> p: queries){
			Pair<Double, Boolean> info = d2.getMeanFcAndSignif(cpair2, p.getFirst());
			if( info == null ) continue;
			rv.add( UPair.createU(p.getSecond().getFirst(), info.getFirst()) );
		}
		return rv;
	}

	/**
	 * Expects conds1 and conds2 as "a,b". A value without a comma makes sp[1] throw. The p-value
	 * and fold-change thresholds are fixed at 0.01 and 1.0.
	 */
	public static void main(String[] args) {
		SimpleOptionParser cmd = new SimpleOptionParser(
			"table1", "map1", "table2", "map2", "conds1", "conds2",
			"od", "org", "extern");

		// The UK locale makes printed numbers use a dot as the decimal separator whatever the
		// platform default is.
		Locale.setDefault(Locale.UK);
		cmd.setFile("table1", "table2", "map1", "map2", "extern");
		cmd.setDir("od");
		cmd.setOptional("od","extern");

		if( !OptionParser.parseParams(args, true, false, true, cmd) )
			return;

		double pval = 0.01;
		double fc = 1.0;

		File od = cmd.getOptionalFile("od");

		String[] sp1 = cmd.getValue("conds1").split(",");
		UPair<String> conds1 = UPair.createU(sp1[0], sp1[1]);
		String[] sp2 = cmd.getValue("conds2").split(",");
		UPair<String> conds2 = UPair.createU(sp2[0], sp2[1]);

		System.out.printf("conds1: %s conds2: %s \n", conds1, conds2);

		HashMap<String,Vector<String>> map1 = 
			FoldChangeCalculator.getConditionMap(cmd.getFile("map1"));
		HashMap<String,Vector<String>> map2 =
			FoldChangeCalculator.getConditionMap(cmd.getFile("map2"));

		OrganismMapping orgmap = ConfigManager.getOrganismMapping(cmd.getValue("org"));
		FoldChangeCalculator.MappedGeneInfo mgi =
			new FoldChangeCalculator.MappedGeneInfo(orgmap);

		DiffExpInfos<MappedEntity> d1 =
			mgi.readDiffExpInfos(cmd.getFile("table1"), null, map1, ObjectGetter.toVector(conds1),
				pval, pval);
		DiffExpInfos<MappedEntity> d2 =
			mgi.readDiffExpInfos(cmd.getFile("table2"), null, map2, ObjectGetter.toVector(conds2),
				pval, pval);

		// The replicate sources stored under the requested condition pair feed the overview pages.
		Vector<DiffSrc<MappedEntity>> diffs1 = d1.cond2info.get(conds1);
		Vector<DiffSrc<MappedEntity>> diffs2 = d2.cond2info.get(conds2);
		PlotCreator pc = new PlotCreator();

		// The first two pages compare each table with itself, including the diagonal, since
		// getFCConsistenceOverview does not skip it. The other two compare across tables in both
		// directions, because significance is judged only on the row side. The image directory's
		// bare name is the relative path, as the HTML files sit next to it in od.
		if( od != null ){
			File reps1 = new File(od, "t1_imgs");
			reps1.mkdirs();
			HTMLFrame hf = getFCConsistenceOverview(diffs1, diffs1, pc, pval, fc, reps1.getName());
			hf.writeHTML(new File(od,"t1_reps.html"));
			File reps2 = new File(od, "t2_imgs");
			reps2.mkdirs();
			HTMLFrame hf2 = getFCConsistenceOverview(diffs2, diffs2, pc, pval, fc, reps2.getName());
			hf2.writeHTML(new File(od,"t2_reps.html"));


			File reps3 = new File(od, "t1_vs_t2_imgs");
			reps3.mkdirs();
			HTMLFrame hf3 = getFCConsistenceOverview(diffs1, diffs2, pc, pval, fc, reps3.getName());
			hf3.writeHTML(new File(od,"t1_vs_t2_reps.html"));

			File reps4 = new File(od, "t2_vs_t1_imgs");
			reps4.mkdirs();
			HTMLFrame hf4 = getFCConsistenceOverview(diffs2, diffs1, pc, pval, fc, reps4.getName());
			hf4.writeHTML(new File(od,"t2_vs_t1_reps.html"));
			

		}

		// Computed in both directions, because only the first dataset's significance filters the
		// entities.
		Vector<UPair<Double>> dir1 = getConsistentMappedFCS( orgmap.getEntities(),
			d1, conds1, d2, conds2, fc);

		Vector<UPair<Double>> dir2 = getConsistentMappedFCS( orgmap.getEntities(),
			d2, conds2, d1, conds1, fc);

		// The shared plotter is redrawn for each plot, so each image is captured before the next
		// plot replaces it.
		pc.dens_scatter("",dir1, (c1 -> c1.getFirst()),(c1 -> c1.getSecond()));
		pc.setLabels(conds1 + "", conds2+"", null);
		BufferedImage im1 = pc.getImage();
		pc.dens_scatter("",dir2, (c1 -> c1.getFirst()),(c1 -> c1.getSecond()));
		pc.setLabels(conds2+"", conds1+"", null);
		BufferedImage im2 = pc.getImage();

		BufferedImage extern_im = null;
		// The extern table supplies label, path and log columns for each row. Each referenced file
		// is tab-separated and its first line, a header, is skipped. The first field is a gene
		// stable id or symbol, and the second is a fold-change, converted to log2 when log is set:
		// 4 becomes 2.
		if( cmd.isOptionSet("extern")){
			HashMap<String,MappedEntity> stable2e = ObjectGetter.buildReverseMap(orgmap.getEntities(), e -> e.getStableId());
			HashMap<String,MappedEntity> symbol2e = ObjectGetter.buildReverseMap(orgmap.getEntities(), e -> e.getSymbol());

			Vector<Pair<String,HashMap<MappedEntity,Double>>> externs = new Vector<>();
			DataTable dt = DataTable.readFile(cmd.getFile("extern"));
			for(int i =0; i < dt.getSize(); i++){
				ObjectGetter og = dt.getDataAt(i);
				String label= og.getString("label");
				File ef = new File(og.getString("path"));
				boolean dolog = og.getBoolean("log");
				Iterator<String[]> it = FileUtils.getFieldSetIterator(ef, "\t");
				it.next();
				HashMap<MappedEntity,Double> efcs = new HashMap<>();
				while(it.hasNext()){
					String[] sp = it.next();
					String gname = sp[0].trim();
					// The stable id is tried first and the symbol is used only as a fallback.
					MappedEntity me = stable2e.get(gname);
					if( me == null ){
						me = symbol2e.get(gname);
						if( me == null ){
							// Unmatched names are reported with up to 20 known stable ids and then
							// skipped.
							System.err.printf("%s could not find gene to >%s< keys: %s\n", label,gname, VectorUtils.slice(ObjectGetter.toVector(stable2e.keySet()),0,20));
							continue;
						}
					}
					double efc = Double.parseDouble(sp[1]);
					efcs.put(me,!dolog ? efc : NumUtils.logN(efc,2) );
				}
				externs.add(Pair.create(label, efcs));
			}
			Vector<BufferedImage> eimgs = new Vector<>();
			// Each extern gets one row of images: against conds1, against conds2, then against
			// every other extern on their shared entities. With three externs, each row therefore
			// holds four images. The rows are then stacked vertically.
			for(int i =0; i< externs.size(); i++){
				Vector<BufferedImage> images = new Vector<>();
				String label = externs.get(i).getFirst();
				HashMap<MappedEntity,Double> efcs = externs.get(i).getSecond();
				Vector<UPair<Double>> edir1 = new Vector<>();
				Vector<UPair<Double>> edir2 = new Vector<>();
				for( Map.Entry<MappedEntity,Double> e: efcs.entrySet()){
					MappedEntity me = e.getKey();
					double efc = e.getValue();
					Pair<Double, Boolean> 
						info1 = d1.getMeanFcAndSignif(conds1, me),
						info2 = d2.getMeanFcAndSignif(conds2, me);
						// An entity missing from one dataset is still plotted against the other.
						if( info1 != null )
							edir1.add( UPair.createU(efc, info1.getFirst()) );
						if( info2 != null )
							edir2.add( UPair.createU(efc, info2.getFirst()) );

				}
				pc.dens_scatter("",edir1, (c1 -> c1.getFirst()),(c1 -> c1.getSecond()));
				pc.setLabels(label, conds1 + "", null);
				images.add(pc.getImage());
				pc.dens_scatter("",edir2, (c1 -> c1.getFirst()),(c1 -> c1.getSecond()));
				pc.setLabels(label, conds2 + "",null);
				images.add(pc.getImage());

				for(int j =0; j < externs.size(); j++){
					if( j != i ){
						String label2 = externs.get(j).getFirst();
						HashMap<MappedEntity,Double> efcs2 = externs.get(j).getSecond();
						Set<MappedEntity> is = SetInfo.intersect( efcs.keySet(), efcs2.keySet() );
						Vector<UPair<Double>> data = ObjectGetter.map( is, me -> UPair.createU(efcs.get(me),efcs2.get(me)));
						pc.dens_scatter("",data, (c1 -> c1.getFirst()),(c1 -> c1.getSecond()));
						pc.setLabels(label, label2,null);
						images.add(pc.getImage());
					}
				}
				eimgs.add(ImageUtils.concat(images));
			}
			extern_im = ImageUtils.vconcat(eimgs);
		}
		// The two direction plots are placed side by side, with the extern grid below them if
		// present.
		BufferedImage cim = ImageUtils.concat(im1,im2);
		cim = extern_im == null ? cim : ImageUtils.vconcat(cim, extern_im);
		pc.destroy();
		// Without an output directory the image is only shown in a window; otherwise it is saved
		// as dens_scatter.png.
		if( od == null ){
			ImageUtils.showImage("result",cim);
			return;
		}
		ImageUtils.saveImage(cim, new File(od,"dens_scatter.png"));
	}
}
