/*
 * Scores differential-expression calls against sets of known true genes. Each input directory is
 * loaded into InData, and its true genes come from its own trues.txt or from the global -trues
 * file. The built-in scoring variants selected by switches are run next, then any
 * DESeq/edgeR/limma output files found in the directory are read. Every result is written as a
 * tab-separated performance row to the -o writer. Static switches are set from the options first;
 * -debug, -testf and -test each run their own routine and return before any batch processing
 * starts.
 */
package genome.diffexp;

import genome.reads.readcount.foldchange.FCRegionProbCalculator;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.function.Function;
import lmu.utils.DataTable;
import lmu.utils.EnumGetter;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.UPair;
import lmu.utils.fdr.PerformanceResult;
import lmu.utils.fdr.RocInfo;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.swing.PagedDataTable;
import lmu.utils.tuple.Tuple3;

public class DiffExpEval {
	
	/**
	 * Set from -pval only after the -debug, -testf and -test branches have returned.
	 */
	static boolean USE_PVAL = false;
	
	/**
	 * Each constant registers its short name with EnumGetter while it is constructed, so get can
	 * turn an option string such as "deseq" into DESEQ.
	 */
	enum LIBRARY_SIZE_CORR {STRONGERHALF("sh"), STRONGERHALF_MEDIAN("shmedian"), ALL("all"), DESEQ("deseq"), TOTAL("total");
		String name;
		LIBRARY_SIZE_CORR(String name) {this.name=name; EnumGetter.add(name, this);};
		public static LIBRARY_SIZE_CORR get(String n) {return (LIBRARY_SIZE_CORR) EnumGetter.get(n);}
	};

	static final double LOWP = Math.pow(10, -25);

	static boolean CALC_SUMPROB = false;
	static boolean USE_HELLINGER = false;
	static boolean BGPERSAMPLE=false;
	/**
	 * These names are also file stems: each directory is searched for "<name>.out".
	 */
	static Vector<String> methods = ObjectGetter.toVector(new String[]{"DESeq", "edgeR", "limma"});
	
	public static void main(String[] args) {
		Locale.setDefault(Locale.UK);
		
		SimpleOptionParser cmd = new SimpleOptionParser("trues","dirs","plot","own","pval","o","own2","test","testf","descript","ownranksum","sumprob","hellinger","bgpersample","dir","checkind",
				"filterexpr","libcorr","internalsd","debug","fcshift");
		cmd.setSwitches("plot","own","pval","own2","test","ownranksum","sumprob","hellinger","bgpersample","checkind","filterexpr");
		cmd.setFile("trues","dirs","debug");
		cmd.setDir("dir");
		cmd.setDouble("internalsd","fcshift");
		cmd.setOptional("testf","trues","dirs","descript","o","dir","debug");;
		// The default must be one of the registered short names, otherwise get at the libcorr
		// lookup has nothing to return.
		cmd.setDefault("libcorr",""+LIBRARY_SIZE_CORR.DESEQ.name);
		cmd.setDefault("internalsd", "0.1");
		cmd.setDefault("fcshift", "0.0");
		// A false result ends the program without processing anything.
		if (!OptionParser.parseParams(args, true,false,true, true, cmd))
			return;
		double INTERNAL_SD = cmd.getDouble("internalsd");
		CALC_SUMPROB=cmd.isSet("sumprob");
		USE_HELLINGER = cmd.isSet("hellinger");
		BGPERSAMPLE= cmd.isSet("bgpersample");
		boolean checkind = cmd.isSet("checkind");
		boolean filtertrues = cmd.isSet("filterexpr");
		LIBRARY_SIZE_CORR lsc = LIBRARY_SIZE_CORR.get(cmd.getValue("libcorr"));
		// Stays null without -trues; each directory must then supply its own trues.txt or it is
		// skipped.
		HashSet<String> globaltrues = !cmd.isOptionSet("trues")?null: FileUtils.readSet(cmd.getFile("trues"));
		File debugf = cmd.getOptionalFile("debug");
		// Debug mode opens a viewer over the tab-separated debug file, whose rows must provide a
		// "path" column (and "target" for the title). All work happens in the menu callbacks, and
		// the return after the menus are built keeps batch evaluation from running.
		if(debugf!=null) {
			PagedDataTable.getDetailViewFrame(debugf, "\t", null, null).addMenu("bg analysis", ctx-> {
				  File f3 = ctx.getPath("path");
				  InData ind= new InData(new File(f3,"exprs.txt"),new File(f3,"f_data.txt"),new File(f3,"p_data.txt"));
				  // This menu always uses DESeq-style size correction, whatever -libcorr says.
				  ind.libcorr = LIBRARY_SIZE_CORR.DESEQ;
				  ind.true_genes=FileUtils.readSet(new File(f3,"trues.txt"));
				  ind.filterExpressed();
				  InData.PerfInfos perf = ind.calcReproducibilityFDR(ind.true_genes);
				  DataTable dt = NormedDiffG.toTable(perf.result, ind.true_genes);
				  PagedDataTable.getDetailViewFrame(dt, null, null).addMenu("details", subCtx-> { NormedDiffG g = (NormedDiffG) subCtx.getInData(); g.showDetail();  }).setTitle("own table");
				  ;}).addMenu("test own", ctx-> {
					  Logger log = LogConfig.getLogger();
					  Vector<MEval> res = evalDir(ctx.getPath("path"), lsc, globaltrues, filtertrues, checkind, INTERNAL_SD, cmd);
					  MEval deseq = ObjectGetter.filterOne(res, ev-> ev.name.equals("DESeq"));
					  // The genes DESeq called at FDR below 0.05 become a marker column in the
					  // gene table; the set is null when no DESeq result was evaluated.
					  HashSet<String> decalled = deseq==null?null:ObjectGetter.toSet(ObjectGetter.filter_and_map(deseq.dv, g-> g.fdr<0.05, g-> g.gene));
					  System.out.printf("names: %s deseq called: %d\n",ObjectGetter.map(res, n-> n.name),ObjectGetter.csize(decalled));
					  DataTable dt= MEval.toTable(res);
					  PagedDataTable.MJFrame mj = PagedDataTable.getDetailViewFrame(dt, null, null);
					  mj.addMenu("show gene table",  ctx2-> {
						    MEval me3 = ctx2.getInData();
						    PagedDataTable.MJFrame gj = PagedDataTable.getDetailViewFrame(me3.toGeneTable("DEseq_called", decalled), null, null);
							// calc with true is only run and printed here; with false (below) the
							// returned GeneInfo is kept for plotting.
							gj.addMenu("do test", ctx3-> { DiffG dg = ctx3.getInData(); System.out.printf("TEST: %s\n",dg); me3.inData.calc(dg, true); } );
							gj.addMenu("show bg distribs", ctx3-> {
								PlotCreator pc =new PlotCreator();
								int bgsize=1000;
								// The merged background is drawn first, then one curve per
								// expression level in ascending order, each using at most 1000
								// points.
								pc.cumhist(String.format("merged %2.2fk", me3.inData.merged_bg.pvals.size()/1000.0), me3.inData.merged_bg.pvals, bgsize, false, true);
								for (int l : ObjectGetter.toSortedVector(me3.inData.level2bgdist.keySet(),true)) {
									InData.BgDistrib bgd = me3.inData.level2bgdist.get(l);
									pc.cumhist(String.format("L%d: %2.2fk",l,bgd.pvals.size()/1000.0), bgd.pvals, Math.min(bgd.pvals.size(),bgsize), false, true);
								}	
								pc.setLabels("p-val", "freq", "bottomright");
								ImageUtils.showImage("bg distribs", pc.getImage(true), false);
							});
							gj.addMenu("show bg vs gene distrib", ctx3-> { 
								DiffG dg = ctx3.getInData(); System.out.printf("TEST: %s\n",dg); 
								InData.GeneInfo gi = me3.inData.calc(dg, false); 
								System.out.printf("GOT bg distrib: %s\n", NumUtils.getNumInfo(gi.bgdiffs, p-> p.getScore()).getInfoWithQ());
								PlotCreator pc =new PlotCreator();
								int bgsize=1000;
								pc.cumhist("bg-score", ObjectGetter.map(gi.bgdiffs, p-> p.getScore()), bgsize, false, true);
								log.info("bg-score");
								pc.cumhist("bg-l", ObjectGetter.map(gi.bgdiffs, p-> p.l), bgsize, false, true);
								log.info("bg-l");
								pc.cumhist("bg-h", ObjectGetter.map(gi.bgdiffs, p-> p.h), bgsize, false, true);
								log.info("bg-h");
								pc.cumhist("tested-l", gi.repl_infos,pair-> pair.getSecond().l, gi.repl_infos.size(), false, true);
								log.info("tested-l");
								pc.cumhist("tested-h", gi.repl_infos,pair-> pair.getSecond().h, gi.repl_infos.size(), false, true);
								log.info("tested-h");
								pc.setTitle("bg: %d tested: %d", gi.bgdiffs.size(),gi.repl_infos.size());
								pc.setLabels("p-val", "freq", "topleft");
								log.info("pc ready");
								BufferedImage bim4 = pc.getImage();
								log.info("got image");
								ImageUtils.showImage("gene:"+dg.gene, bim4, false);
								pc.destroy();
								pc =new PlotCreator();
								HashMap<Integer, Vector<Double>> log2bgdiff = new HashMap<>();
								// Background scores are bucketed by the integer part of log base
								// 100 of the mean level: meanlevel 5000 gives 1.85, so bucket 1,
								// and meanlevel 50 gives 0.85, so bucket 0.
								ObjectGetter.apply(gi.bgdiffs, sd-> MapBuilder.updateV(log2bgdiff, (int)NumUtils.logN(sd.meanlevel, 100), sd.getScore()));
								Vector<BufferedImage> imgs = new Vector<>();
								int nadded=0;
								Vector<Integer> keys = ObjectGetter.toSortedVector(log2bgdiff.keySet(),true);
								// one image row per five expression levels
								for (int i1=0;i1<keys.size();i1++) { int l = keys.get(i1);
									Vector<Double> v = log2bgdiff.get(l);
									pc.cumhist(String.format("logl: %d (%d)",l,v.size()), v, Math.min(v.size(),1000), false, true);
									// The last key also closes a row, so a partial row is not
									// lost: with 7 keys, images are taken after keys 5 and 7,
									// giving rows of 5 and 2 curves.
									if (i1==keys.size()-1 || (i1+1)%5 ==0 ) {
										pc.setLabels("p-val", "freq", "topleft");
										imgs.add(pc.getImage(true));
										pc = new PlotCreator();
									}
								}
								
								ImageUtils.showImage("bglevels", ImageUtils.vconcat(imgs), false);
								pc.destroy();
							});
					  });
					  mj.setTitle("TEST DETAILS: "+ctx.getString("target"));
					  
					  });return;
		}
		// Each of these two branches replaces the whole batch run.
		File testf = cmd.getOptionalFile("testf");
		if (testf!=null) {
			testTable(testf);return;
		}
		if (cmd.isSet("test")) {
			test(cmd.getFile("o"),cmd.getOptionalFile("descript"));return;
		}
		USE_PVAL = cmd.isSet("pval");
		if (!cmd.isOptionSet("o")) {System.out.println("pls set -o <outfile>");return;}
		PrintWriter pw = cmd.getWriter("o");
		// Only the external-method records go through PerformanceResult; the built-in variants
		// print their own column layouts with printf.
		PerformanceResult.writeHeader(pw,"\ttarget");
		PlotCreator pc = new PlotCreator();
		Logger log = LogConfig.getLogger();
		int ci=0;
		new RocInfo();
		Vector<File> dirs = new Vector<>();
		if (cmd.isOptionSet("dir")) dirs.add(cmd.getFile("dir"));
		if (cmd.isOptionSet("dirs")) dirs.addAll(FileUtils.readPaths(cmd.getFile("dirs")));
		for (File f : dirs) {
			InData ind = null;
				// A directory whose tables cannot be read is reported and skipped, so one bad
				// directory does not stop the batch.
				try {
					ind = new InData(new File(f,"exprs.txt"),new File(f,"f_data.txt"),new File(f,"p_data.txt"));
				} catch (Exception e) {
					e.printStackTrace();
					System.err.printf("error: %s while reading: %s, skipping\n",e.getMessage(),f.getAbsolutePath());
					continue;
				}
			ind.libcorr = lsc;
			File tfile = new File(f,"trues.txt");
			if (globaltrues==null&&!tfile.exists()) { System.err.printf("no global trues given (-trues) and no true file in dir (trues.txt), cannot evaluate\n"); continue;}
			// A directory's own trues.txt takes precedence over the global set.
			HashSet<String> trues = !tfile.exists()?globaltrues:FileUtils.readSet(tfile);
			ind.true_genes=trues;
			// With -filterexpr the local set is replaced by the filtered result, while the
			// built-in variants below score against ind.true_genes. Both are therefore set before
			// this point.
			if (filtertrues) trues=ind.filterExpressed();
			HashSet<String> ALLGENES = ind.getInputGenes();
			if (checkind) ind.evalScale();
			log.info("read %s got %d genes first: >%s<\n",f.getAbsolutePath(),ind.genes.size(),ObjectGetter.first(ind.genes));
			// Names are taken from the directory name, e.g. "star.htseq.sim1" gives mapper "star",
			// count type "htseq" and the parent directory as sample type. A name without dots
			// gives "real" for both, with the directory name as sample type.
			String countt = f.getName();
			String[] sp = countt.split("\\.");
			String stype = sp.length>1&&f.getParentFile()!=null?f.getParentFile().getName():f.getName();
			{
				File label = new File(f,"label.txt");
				// The first line of label.txt overrides the derived sample type.
				if (label.exists()) stype=FileUtils.getLines(label).get(0);
			}
			String mapper = sp.length<=1?"real":sp[0];
			String counttype=sp.length<=1?("real"):sp[sp.length-2];
			if (cmd.isSet("ownranksum")) {
				String name="LFC-ranksum";
				ind.INTERNAL_SD=INTERNAL_SD;
				Vector<DiffG> odv = ind.calcRankTest(0,trues);
				MEval me1=new MEval("LFC-ranksum",odv,ObjectGetter.filter(odv,g-> g.fdr<0.05),trues,ALLGENES,false);
				// The post-filtered variant calls a gene only when the second FDR is also below
				// 0.05.
				MEval me2=new MEval("LFC-ranksum-postf",odv,ObjectGetter.filter(odv,g-> g.fdr<0.05 && g.own_fdr<0.05),trues,ALLGENES,true);
				log.info("libcorr: %s %s",ind.libcorr,me1);
				log.info("libcorr: %s %s",ind.libcorr,me2);
				pw.printf("%s\t%s\t%s\t%s\t%s\t%2.4f\t%2.4f\t%2.4f\n",f.getAbsolutePath(),stype,mapper,counttype,me1.name+"."+ind.libcorr.name,me1.auroc,me1.sens,me1.prec);
				pw.printf("%s\t%s\t%s\t%s\t%s\t%2.4f\t%2.4f\t%2.4f\n",f.getAbsolutePath(),stype,mapper,counttype,me2.name+"."+ind.libcorr.name,me2.auroc,me2.sens,me2.prec);
				
			}
			if (cmd.isSet("own2")) {
				String name="LFC-simple";
				UPair<Vector<DiffG>> r = ind.calc2(trues,0.25);
				Vector<DiffG> odv = r.getFirst();
				double LOWP = Math.pow(10,-15);
				// Score is -log10 of the p-value floored at 1e-15: p=0.01 gives 2, and p=1e-20
				// gives 15.
				Function<DiffG,Double> pg = g-> -NumUtils.logN(Math.max(g.pval, LOWP),10);
				// Real results are plotted below the axis (negated score) and shuffled ones above,
				// so the two clouds separate.
				pc.scatter("real", r.getFirst(), g-> g.fc, g->-pg.apply(g));
				pc.scatter("shuffle",r.getSecond(),g-> g.fc,g-> pg.apply(g));
				pc.setTitle("%s::%s::%s",stype,mapper,counttype);
				BufferedImage bim1 = pc.getImage();
				HashMap<String, DiffG> m1 = ObjectGetter.buildReverseMap(r.getFirst(),g->g.gene);
				HashMap<String, DiffG> m2 = ObjectGetter.buildReverseMap(r.getSecond(),g->g.gene);
				if (!SetInfo.equals(m1.keySet(), m2.keySet())) {}
				pc.scatter("",m1.keySet(), k-> -pg.apply(m1.get(k)),k->pg.apply(m2.get(k)));
				pc.scatter("",SetInfo.intersect(trues, m1.keySet()), k-> -pg.apply(m1.get(k)),k->pg.apply(m2.get(k)));
				pc.setLabels("real", "shuffled", null);
				BufferedImage bim2 = pc.getImage();
				Set<String> wrongs = SetInfo.minus(m1.keySet(), trues);
				Set<String> t = SetInfo.intersect(trues, m1.keySet());
				pc.cumhist("wrongs", wrongs, k-> pg.apply(m2.get(k))-pg.apply(m1.get(k)), wrongs.size(), false, true);
				pc.cumhist("trues", t, k-> pg.apply(m2.get(k))-pg.apply(m1.get(k)), trues.size(), false, true);
				pc.setLabels("score a-b", "freq",null);
				BufferedImage bim3 = pc.getImage();
				// The running counter keeps image names distinct across directories.
				ImageUtils.saveImage(ImageUtils.concat(bim1, bim2,bim3), new File(f,(ci++)+"_scorecheck.png"));
				HashSet<String> pred = ObjectGetter.mapToSet(odv,g->g.gene);
				// True genes with no prediction get a bare DiffG so they still count as misses.
				odv.addAll(ObjectGetter.map(SetInfo.minus(trues, pred),p->new DiffG(p)));
				Vector<DiffG> shfl = NumUtils.sort(r.getSecond(), g-> g.pval,false);
				double CUTOFF = shfl.get((int) (shfl.size()*0.1)).pval;
				Vector<DiffG> sorted = NumUtils.sort(odv,g->g.pval);
				int err=0;
				double treshold=1;
				// walk the genes by p-value and count those scoring worse than in the shuffled run until the error rate exceeds 0.05
				for (int i=0;i<sorted.size();i++) {
					DiffG d = sorted.get(i); double score = pg.apply(d);
					DiffG rev = m2.get(sorted.get(i).gene);
					if (rev!=null) {
						double r_score = pg.apply(rev);
						boolean skip = score < r_score;
						if (!trues.contains(d.gene)) System.out.printf("false at %d %s vs %s SKIP: %s\n",i,d,rev,skip);
						{
						// Genes missing from the shuffled run are ignored. Reaching p>0.2 ends the
						// walk with that p as the threshold.
						if (d.pval>0.2) { treshold = d.pval; break;}
						if (score < r_score) { System.out.printf("next error at %d %g (r: %g)\n",i,d.pval,rev.pval);err++; treshold = rev.pval;}
						if (err>0) {
							// Error rate is errors over genes seen: 2 errors by index 29 gives
							// 2/30=0.067, so the walk stops with the shuffled p-value as
							// threshold. If no break happens the threshold stays at its starting
							// value of 1, or at the shuffled p of the last error.
							double fdr=err/(i+1.0); 
							if (fdr>0.05) { System.out.printf("at %d error: %d fdr: %2.3f\n",i,err,fdr); treshold=rev.pval; break; }
						}
						}}
				}
				System.out.printf("rnadom distrib: %s\n",NumUtils.getNumInfo(shfl, g-> g.pval).getInfoWithQ());
				// Effectively final copy, needed for use inside the lambda.
				double T=treshold;
				Vector<DiffG> called = ObjectGetter.filter(odv,g-> g.pval<T);
				MEval me = new MEval(name, odv,called,ind.true_genes,ALLGENES,false);
				pw.printf("%s\t%s\t%s\t%s\t%s\t%2.4f\t%2.4f\t%2.4f\t%2.4f\n",f.getAbsolutePath(),stype,mapper,counttype,me.name,me.auroc,me.auprc,me.sens,me.prec);
				System.out.println(me);
			}
			if (cmd.isSet("own")) {
				Vector<Tuple3<String, Boolean, Boolean>> setups = ObjectGetter.toVector(new Tuple3[]{Tuple3.create("LFC",false,false)}
						);
				for (Tuple3<String, Boolean, Boolean> t : setups) {
					try {
						// These are static fields on the calculator, so each setup must finish
						// calc before the next one changes them.
						FCRegionProbCalculator.LINEAR_MANY=t.get1();
						FCRegionProbCalculator.REVERSE_LINEAR=t.get2();
						String name=t.get0();
						Vector<DiffG> odv = ind.calc();
						Vector<DiffG> called = ObjectGetter.filter(odv,g-> g.pval<0.05);
						MEval me = new MEval(name, odv,called,ind.true_genes,ALLGENES,false);
						pw.printf("%s\t%s\t%s\t%s\t%s\t%2.4f\t%2.4f\t%2.4f\n",f.getAbsolutePath(),stype,mapper,counttype,me.name,me.auroc,me.sens,me.prec);
						System.out.println(me);
					}catch (Exception ie) {
						System.err.printf("error: %s while processing: %s with own method: %s",ie.getMessage(),f.getAbsolutePath(),t);
					}
				}
			}
			if (cmd.isSet("plot")) {
				ind.plot(f,trues);
			}
			// A missing or empty output file means that method is skipped for this directory.
			for (String m : methods) {
				File diff = new File(f,m+".out");
				if (!diff.exists()||diff.length()==0) continue;
				MEval me = new MEval(m,diff,trues,ALLGENES);
				System.out.printf("%s %s %s %s\n",stype,mapper,counttype,me);
				{
					HashSet<String> tg = ind.true_genes;
					// Results are ranked by p-value, truth is membership in ind.true_genes, and a
					// gene counts as called at FDR at most 0.05 (inclusive, unlike the strict cut
					// used for the built-in variants).
					PerformanceResult pr = new PerformanceResult(m, me.dv, p-> p.pval,p-> tg.contains(p.gene),false, p-> p.fdr<=0.05,null);
					System.out.printf("%s\n",pr);
					pr.writeRecord(pw, "\t"+stype);
				}
			}
			// Flushing after each directory keeps finished rows on disk even if a later directory
			// fails.
			pw.flush();
		}
		pc.destroy();
		pw.close();
	}
}
