/*
 * Loads one fold-change table per condition pair from a directory and writes HTML pages, volcano
 * and scatter plots, heat maps and TSV tables from them. Protein intensities, gene symbols,
 * protein descriptions and per-gene read infos can be joined in. read must run first, because
 * conds, which readProtInfos and writeOverview rely on, is built there. A pair may be stored in
 * only one orientation, so lookups try the pair and then its swap, negating fold changes when the
 * swap was used. ProtComp sets RNA fold changes against protein-level differential calls computed
 * from replicate intensities, with Benjamini-Hochberg adjusted FDRs.
 */
package genome.reads.analysis;

import genome.reads.readcount.foldchange.FCRegionProbCalculator;
import genome.reads.readcount.foldchange.ProbFCCalculator;

import java.awt.Color;
import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.function.Function;

import lmu.utils.DataTable;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.HtmlDataTable;
import lmu.utils.ImageUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.ThreadUtils;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.fdr.BenjaminiHochberg;
import lmu.utils.plotting.PlotCreator;

public class FcOverview {

	Logger				log	=	LogConfig.getLogger();
	/**
	 * Kept by read when already set; otherwise read sets it to the directory name, and setName
	 * overrides it either way.
	 */
	String				name=	null;
	HashSet<String>		genes		=	new HashSet<>();

	/**
	 * Keys are condition pairs parsed from file names, in the order they appeared there; each
	 * value maps a gene id to its record.
	 */
	HashMap<UPair<String>,HashMap<String,BaseRInfoWithQ>> condpair2basefc=new HashMap<>();
	
	/**
	 * Sorted union of both sides of every stored pair, filled at the end of read.
	 */
	Vector<String> conds;

	/**
	 * Reads a tab-separated file with a header into a map from the "id" column to a record.
	 */
	public static HashMap<String, BaseRInfoWithQ> readSimpleFC(File f) {
		return ObjectGetter.buildMap(
				FileUtils.getHrIterator(f,
				FileUtils.getHeaderedReader("\t").add("id","fc","fdr","nodiff_fdr","quantiles")),
				_hr->_hr.getString("id"),
				_hr->{
					BaseRInfoWithQ bi=new BaseRInfoWithQ();
					bi.id=_hr.getString("id");
					bi.fc=_hr.getDbl("fc");
					// The pval field receives the "fdr" column and nodiff_pval the "nodiff_fdr"
					// column; the other declared columns are read but not copied here.
					bi.pval=_hr.getDbl("fdr");
					bi.nodiff_pval=_hr.getDbl("nodiff_fdr");
					return bi;
				}
			);
	}

	

	/**
	 * Stores the table under the given pair, replacing any table already stored for that exact
	 * pair.
	 */
	public void readSimpleFC(UPair<String> cp,File f) {
		System.out.printf("%s -> %s\n",cp,f);
		condpair2basefc.put(cp,readSimpleFC(f));
	}
	
	void read(File dir) {
		name=name!=null?name:dir.getName();
		// A name like "A.B.fcinfos" splits on dots into the pair (A,B); only the first two parts
		// are used.
		for(File f:FileUtils.getFiles(dir,".*\\.fcinfos")) {
			String[] sp=f.getName().split("\\.");
			readSimpleFC(UPair.createU(sp[0],sp[1]), f);
		}
		conds=ObjectGetter.toSortedVector(SetInfo.union(
				ObjectGetter.mapToSet(condpair2basefc.keySet(), _p->_p.getFirst()),
				ObjectGetter.mapToSet(condpair2basefc.keySet(), _p->_p.getSecond())
				), true);
	}

	/**
	 * Turns a p-value into -log10, capped at 10 for plotting; for example 0.001 gives 3 and 1e-12
	 * is capped to 10.
	 */
	double getP(double pval) {
		return Math.min(10.0, -NumUtils.logN(pval, 10.0));
	}
	
	/**
	 * fdr stays unset at construction and is filled in by the Benjamini-Hochberg step in
	 * calcDiffFC.
	 */
	static class PDiff {
		FCRegionProbCalculator.DiffChangeInfo dci;
		String		id;
		double		fdr;
		public PDiff(String id,FCRegionProbCalculator.DiffChangeInfo dci) {
			this.id=id;
			this.dci=dci;
		}
	}
	
	/**
	 * Holds one RNA-versus-protein comparison for a condition pair, with all results computed in
	 * the constructor.
	 */
	class ProtComp {
		Set<String> mgenes;
		HashMap<String,ProteinIntensity> m1;
		HashMap<String,ProteinIntensity>	m2;
		HashMap<String,PDiff> pdiffs;
		HashMap<String,Double> g2fc;
		Vector<String>		bothsig;
		Vector<String>		bothsig_fc;
		UPair<String>	cp;
		double			corr;
		double			corr_sig;
		HashSet<String> mes_prots;
		HashMap<String,BaseRInfoWithQ> m;

		
		/**
		 * Needs protIntensities to hold both conditions of cp and an RNA table for cp in one
		 * orientation; writeProtComparison builds only such pairs. mgenes must be set before
		 * calcDiffFC runs, since that method iterates it.
		 */
		ProtComp(UPair<String> cp) {
			this.cp=cp;
			boolean swapfc=condpair2basefc.get(cp)==null;
			m = condpair2basefc.get(swapfc?UPair.swapU(cp):cp);

			m1=protIntensities.get(cp.getFirst());
			m2=protIntensities.get(cp.getSecond());

			// Keeps proteins measured in both conditions whose largest replicate intensity is
			// above zero in both.
			mes_prots=ObjectGetter.filterToSet(SetInfo.intersect(m1.keySet(), m2.keySet()),
					_g->Math.min(m1.get(_g).maxi,m2.get(_g).maxi)>0);
			mgenes = SetInfo.intersect(mes_prots,m.keySet());
			log.info("start calc prot diff fcs for %s",cp);
			pdiffs=calcDiffFC(_d->_d);
			// Fold changes from a swapped table are negated so that they follow cp's orientation.
			double factor=swapfc?-1:1;
			g2fc=ObjectGetter.buildMap(mgenes,_id->factor*m.get(_id).fc);
			// The RNA pval field holds the fdr column, so both thresholds are FDR cutoffs of 0.05.
			bothsig=ObjectGetter.filter(mgenes,
					_id->m.get(_id).pval<0.05 && pdiffs.get(_id).fdr<0.05);
			// Uses absolute values, so the swap factor does not matter here; both fold changes
			// must be at least 1 in magnitude.
			bothsig_fc=ObjectGetter.filter(bothsig,_id->Math.abs(m.get(_id).fc)>=1 && Math.abs(pdiffs.get(_id).dci.difffc)>=1);
			corr=NumUtils.corr(mgenes,_id->g2fc.get(_id),_id->pdiffs.get(_id).dci.difffc);
			// With fewer than 10 jointly significant genes the correlation is reported as 0
			// instead of computed.
			corr_sig=bothsig.size()<10?0:
					NumUtils.corr(bothsig,_id->g2fc.get(_id),_id->pdiffs.get(_id).dci.difffc);

		}
		
		/**
		 * The replicate counts come from the first gene in mgenes, so every gene is expected to
		 * carry the same number of replicates per condition.
		 */
		HashMap<String,PDiff> calcDiffFC(ObjectGetter.MapGetter<Double, Double> downscale) {
			String refg=ObjectGetter.first(mgenes);
			int nrep1=m1.get(refg).intensities.size();
			int nrep2=m2.get(refg).intensities.size();
			// One background value per replicate: the sum over mgenes of that replicate's
			// downscaled intensities. For example, two genes with replicate-0 intensities 10 and
			// 30 give a factor of 40.
			Vector<Double> factors1=ObjectGetter.mapIndex(nrep1, _i->NumUtils.sum(mgenes, _p->downscale.get(m1.get(_p).intensities.get(_i))));
			Vector<Double> factors2=ObjectGetter.mapIndex(nrep2, _i->NumUtils.sum(mgenes, _p->downscale.get(m2.get(_p).intensities.get(_i))));
			Vector<PDiff> rv=new Vector<>();
			UPair<Vector<Double>> BG=UPair.createU(factors1,factors2);
			// Genes are packed into batches of 100 that run in parallel; each batch collects its
			// results locally and appends them in one step under the lock on rv.
			ThreadUtils.runLambdas(VectorUtils.pack(ObjectGetter.toVector(mgenes), 100),_vg->{
				Vector<PDiff> dcis=new Vector<>();
				for(String id:_vg) {
					Vector<Double> counts1=ObjectGetter.mapIndex(nrep1, _i->downscale.get(m1.get(id).intensities.get(_i)));
					Vector<Double> counts2=ObjectGetter.mapIndex(nrep2, _i->downscale.get(m2.get(id).intensities.get(_i)));
					FCRegionProbCalculator.DiffChangeInfo dci=FCRegionProbCalculator.calcDiffChangesToBg(
							UPair.createU(counts1,counts2), BG, 1.5, 0.1, true, 1.0, false);
					dcis.add(new PDiff(id,dci));
				}

				synchronized (rv) {
					rv.addAll(dcis);	
				}
				
			} , 10,100,true,-1,null);
			// Runs once all batches are done; it adjusts the per-gene p-values and writes the
			// adjusted value into each PDiff's fdr.
			BenjaminiHochberg.adjust_pvalues(rv,_p->_p.dci.pval,_p->_p.getFirst().fdr=_p.getSecond());
			// Result maps gene id to its PDiff.
			return ObjectGetter.buildReverseMap(rv, _p->_p.id);
		}
		
		
		
	}
	
	/**
	 * Builds a ProtComp for each pair of conditions that has protein data and an RNA table in
	 * either orientation. It writes a summary table to protcomp.html with cumulative histograms of
	 * both correlations. Each table row links to its own detail page.
	 */
	void writeProtComparison(File od,PlotCreator pcc) {
		// Filters to conditions with protein intensities, so protIntensities must be non-null
		// here.
		Vector<UPair<String>> condpairs=ObjectGetter.getPairs(ObjectGetter.filter(conds, _c->protIntensities.containsKey(_c)), true);
		condpairs=ObjectGetter.filter(condpairs, _cp->condpair2basefc.containsKey(_cp) || condpair2basefc.containsKey(UPair.swapU(_cp)));
		Vector<ProtComp> pcomps=ObjectGetter.map(condpairs, _cp->new ProtComp(_cp));
		DataTable dt=DataTable.buildTable(pcomps,
				DataTable.buildHeader("cond1", (ProtComp _p)->_p.cp.getFirst())
				.add("cond2",p->p.cp.getSecond())
				.add("mes.prots", p->p.mes_prots.size())
				.add("mes.genes",p->p.m.size())
				.add("mes.corr",p->p.corr)
				.add("bothsig",p->p.bothsig.size())
				.add("bothsig.fc",p->p.bothsig_fc.size())
				.add("bothsig.corr",p->p.corr_sig)
				);
		
		PrintWriter mpw=FileUtils.getWriter(new File(od,"protcomp.html"));
		HtmlDataTable hdt=HtmlDataTable.create(dt, ".", true);
		hdt.writeHead(mpw, od, true, true);
		File img=new File(od,"protcorr.png");
		pcc.cumhist("all mapped prots",ObjectGetter.map(pcomps,_p->_p.corr),pcomps.size(),false,false);
		pcc.cumhist("both signif",ObjectGetter.map(pcomps,_p->_p.corr_sig),pcomps.size(),false,false);
		pcc.setLabels("correlation", "freq", "topleft");
		pcc.writeImage(img);
		mpw.printf("<img src='%s'>\n",img.getName());
		mpw.flush();
		
		// The detail writer must be registered before writeTable below, which calls it per row;
		// each call also creates that pair's own detail page and plots.
		hdt.addDetailWriter("details", (_pw,_dt,_og)->{
			ProtComp pc=(ProtComp)_og.getInData();
			File pf=new File(od,String.format("protcom_%s_%s.html",pc.cp.getFirst(),pc.cp.getSecond()));
			_pw.printf("<a href='%s'>details</a>",pf.getName());
			_pw.flush();
			
			PrintWriter pw=FileUtils.getWriter(pf);
			// The gene table, and the head it writes, are only produced when some gene is
			// significant on both levels.
			DataTable gdt=pc.bothsig.size()==0?null:DataTable.buildTable(pc.bothsig,
					DataTable.buildHeader("gene", s->s)
					.add("rna FDR",s->pc.m.get(s).pval)
					.add("rna log2fc", s->pc.g2fc.get(s))
					.add("prot FDR", s->pc.pdiffs.get(s).fdr)
					.add("prot log2fc",s-> pc.pdiffs.get(s).dci.difffc)
					.add("desc", s->prot2desc==null?"":prot2desc.get(s))
					);
			HtmlDataTable ghdt=gdt==null?null:HtmlDataTable.create(gdt, ".", false);
			if(ghdt!=null) ghdt.writeHead(pw, od, true, true);
			pw.printf("<html><h2>%s vs %s</h2>\n", pc.cp.getFirst(),pc.cp.getSecond());
			
			// Scatter plots are drawn only when they have more than five points.
			if(pc.mgenes.size()>5) {
				pcc.scatter("", pc.mgenes, _g->pc.g2fc.get(_g),_g->pc.pdiffs.get(_g).dci.difffc);
				pcc.setLabels("RNA FC", "prot FC", null);
				pcc.setTitle("all genes prots (%d) corr: %2.2f", pc.mgenes.size(),pc.corr);
				File of=new File(od,String.format("%s_%s_pcomp_all.png", pc.cp.getFirst(),pc.cp.getSecond()));
				pcc.writeImage(of);
				pw.printf("<img src='%s'/>", of.getName());
			}
			
			if(pc.bothsig.size()>5) {
				pcc.scatter("", pc.bothsig, _g->pc.g2fc.get(_g),_g->pc.pdiffs.get(_g).dci.difffc);
				pcc.setLabels("RNA FC", "prot FC", null);
				pcc.setTitle("sig genes prots <= 0.05 FDR (%d) corr: %2.2f", pc.bothsig.size(),pc.corr_sig);
				File of=new File(od,String.format("%s_%s_pcomp_sigs.png", pc.cp.getFirst(),pc.cp.getSecond()));
				pcc.writeImage(of);
				pw.printf("<img src='%s'/>", of.getName());
			}

			if(ghdt!=null) ghdt.writeTable(pw, true);
			pw.close();
		});
		hdt.writeTable(mpw, true);
		mpw.close();


	}
	
	/**
	 * Numbers compareFCs images with five digits per instance, apart from the array counter used
	 * by writeOverview.
	 */
	int	img_idx=0;
	/**
	 * Compares one pair of this overview with one pair of another overview by drawing mirrored
	 * volcano plots, a p-value scatter and fold-change scatters at three thresholds. Each plot is
	 * appended to pw.
	 */
	public void compareFCs(UPair<String> cp1,FcOverview other,UPair<String> cp2,File od,PlotCreator pc,PrintWriter pw) {
		boolean swapfc=condpair2basefc.get(cp1)==null;
		
		HashMap<String, BaseRInfoWithQ> m1 = condpair2basefc.get(swapfc?UPair.swapU(cp1):cp1);
		double fcfact1=swapfc?-1:1;
		swapfc=other.condpair2basefc.get(cp2)==null;

		HashMap<String, BaseRInfoWithQ> m2 = other.condpair2basefc.get(swapfc?UPair.swapU(cp2):cp2);
		double fcfact2=swapfc?-1:1;
		
		
		// Thrown only after both orientations were tried.
		if(m1==null) throw new FRuntimeException("unknown condpair: %s in %s", cp1,name);
		if(m2==null) throw new FRuntimeException("unknown condpair: %s in %s", cp2,other.name);

		SetInfo<String> si=new SetInfo<String>(m1.keySet(), m2.keySet(),15);
		// -log10 capped at 6; the second data set is drawn with negated values, so the two
		// volcanoes mirror each other around zero.
		Function<BaseRInfoWithQ,Double> pvg=d->Math.min(6.0, -NumUtils.logN(d.pval, 10.0));
		pc.scatter(String.format("mes. in both (%d genes)",si.intersection_set.size()), si.intersection_set, _s->m1.get(_s).fc,_s->pvg.apply(m1.get(_s))).setColor(Color.BLACK);
		pc.scatter(other.name+" is shown on neg.", si.intersection_set, _s->m2.get(_s).fc,_s->-pvg.apply(m2.get(_s))).setColor(Color.BLACK);
		pc.scatter(String.format("only in %s (%d genes)",name,si.getNumOnlyInSet1()), si.exl_set1, _s->m1.get(_s).fc,_s->pvg.apply(m1.get(_s))).setColor(Color.RED);
		pc.scatter(String.format("only in %s (%d genes)",other.name,si.getNumOnlyInSet2()), si.exl_set2, _s->m2.get(_s).fc,_s->-pvg.apply(m2.get(_s))).setColor(Color.RED);
		pc.setLabels("log2(FC)", "+- log10(pval)", "topright");

		File img=new File(od,String.format("img_%05d.png",img_idx++));
		pc.writeImage(img);
		pw.printf("<h2>vulcano compare %s:%s to %s VS %s: %s to %s</h2><img src='%s'/>\n",
				this.name,cp1.getFirst(),cp1.getSecond(),other.name,cp2.getFirst(),cp2.getSecond(),img.getName());
		// Uncapped -log10, used for the direct p-value scatter of shared genes.
		Function<BaseRInfoWithQ,Double> pvgf=d->-NumUtils.logN(d.pval, 10.0);
		pc.scatter("", si.intersection_set, _s->pvgf.apply(m1.get(_s)),_s->pvgf.apply(m2.get(_s)));
		pc.setLabels("-log10 pval " + name, "-log10 pval " + other.name, null);
		img=new File(od,String.format("img_%05d.png",img_idx++));
		pc.writeImage(img);
		pw.printf("<h2>pval compare %s:%s to %s VS %s: %s to %s</h2><img src='%s'/>\n",
				this.name,cp1.getFirst(),cp1.getSecond(),other.name,cp2.getFirst(),cp2.getSecond(),img.getName());

		// At each cutoff only genes that pass in both tables are plotted; a cutoff with no shared
		// gene adds no image.
		for(double pval_cutoff:ObjectGetter.toVector(0.05,0.01,0.001)) {
			Set<String> ids1=ObjectGetter.mapToSet(ObjectGetter.filter(m1.values(), _b->_b.pval<=pval_cutoff), _b->_b.id);
			Set<String> ids2=ObjectGetter.mapToSet(ObjectGetter.filter(m2.values(), _b->_b.pval<=pval_cutoff), _b->_b.id);
			Set<String> is=SetInfo.intersect(ids1, ids2);
			if(is.size()<1) continue;
			pc.scatter("", is, _s->fcfact1*m1.get(_s).fc,_s->fcfact2*m2.get(_s).fc);
			pc.setLabels("log2(FC) "+name, "log2(FC)" + other.name, null);
			pc.setTitle("pval-treshold: %g %d in both signif (%d,%d)", pval_cutoff,is.size(),ids1.size(),ids2.size());
			img=new File(od,String.format("img_%05d.png",img_idx++));
			pc.writeImage(img);
			pw.printf("<h2>FC compare at pval-treshold: %g %s:%s to %s VS %s: %s to %s</h2><img src='%s'/>\n",
					pval_cutoff,
					this.name,cp1.getFirst(),cp1.getSecond(),other.name,cp2.getFirst(),cp2.getSecond(),img.getName());
			
		}
		
	}
	
	
	
	
	/**
	 * Writes the protein comparison when protein data is loaded, then fctable.tsv, then an HTML
	 * matrix of volcano plots and a heat map of pair scores. img_idx is a one-element array, so
	 * the counter keeps rising across calls and stays visible to the caller.
	 */
	void writeOverview(File od,PrintWriter pw,PlotCreator pc,double FC_CUT,int[] img_idx) {
		
		
		if(protIntensities != null) {
			writeProtComparison(od, pc);
		}
		
		Vector<UPair<String>> condpairs=ObjectGetter.getPairs(conds, true);
		PrintWriter		tpw=FileUtils.getWriter(od,"fctable.tsv");
		// Rows cover every gene present in any stored table.
		Set<String>	genes=SetInfo.union(ObjectGetter.map(condpair2basefc.values(),_m->_m.keySet()));
		// Each pair adds three columns named "A.B.pval", "A.B.nodiff_pval" and "A.B.fc".
		tpw.printf("geneid\tsymbol\t%s\n",StringUtils.joinObjects("\t",condpairs,cp->{
			String c=String.format("%s.%s",cp.getFirst(),cp.getSecond());
			return String.format("%s.pval\t%s.nodiff_pval\t%s.fc", c,c,c);
		}));
		for(String g:genes) {
			// Falls back to the gene id when g2s has no symbol.
			String symbol=this.g2s.get(g);
			tpw.printf("%s\t%s",g,symbol==null?g:symbol);
			for(UPair<String> cp:condpairs) {
				boolean swapfc=condpair2basefc.get(cp)==null;
				HashMap<String, BaseRInfoWithQ> m = condpair2basefc.get(swapfc?UPair.swapU(cp):cp);
				if(m==null) {
					System.err.printf("cannot find info for condition pair: %s\n",cp);
					tpw.printf("\tNA\tNA\tNA");
					continue;
				}
				BaseRInfoWithQ b=m.get(g);
				// A gene with no entry for this pair is written as p-value 1.0, nodiff value
				// 0.0 and fold change NA.
				if(b==null) {
					// A gene with no entry for this pair is written as p-value 1.0, nodiff value
					// 0.0 and fold change NA.
					tpw.printf("\t1.0\t0.0\tNA");
					continue;
				}
				// The fold change is negated for a swapped table and written with three decimals.
				tpw.printf("\t%g\t%g\t%2.3f",
						b.pval,b.nodiff_pval,
						swapfc?-b.fc:b.fc);
			}
			tpw.println();
		}
		tpw.close();
		System.out.println("TABLE WRITTEN!\n");
		
		
		pw.printf("<table border=1><tr><th></th>%s</tr>\n",StringUtils.joinObjects(" ", conds,_h->"<th>"+_h+"</th>"));
		// Both (i,j) and (j,i) are visited, and each gets the same score because the score sums
		// absolute fold changes of genes with p-value below 0.05.
		HashMap<UPair<String>,Double> score=new HashMap<>();
		double minfc=1;
		HashSet<String> alldiffgenes=new HashSet<>();
		for(int i=0;i<conds.size();i++) {
			pw.printf("<tr><th>%s</th>",conds.get(i));
			for(int j=0;j<conds.size();j++) {
				// Diagonal cells stay empty; cells without a table in either orientation are left
				// empty too.
				if(j==i) pw.printf("<td></td>");
				else {
					UPair<String> cp=UPair.createU(conds.get(i),conds.get(j));
					boolean swapfc=condpair2basefc.get(cp)==null;
					HashMap<String, BaseRInfoWithQ> m = condpair2basefc.get(swapfc?UPair.swapU(cp):cp);
					if(m==null) {
						pw.printf("<td></td>");
						continue;
					}
					Vector<BaseRInfoWithQ>
						sig=ObjectGetter.filter(m.values(),_b->_b.pval<0.05);
					alldiffgenes.addAll(ObjectGetter.map(sig,_s->_s.id));
					score.put(cp,NumUtils.sum(sig,_b->Math.abs(_b.fc)));
					// The sign flip only affects the plotted x values; the filters use absolute
					// values.
					double fcmult=swapfc?-1:1;
					Vector<BaseRInfoWithQ> 
						sigs=ObjectGetter.filter(sig,_b->Math.abs(_b.fc)>=FC_CUT);
					System.out.printf("%s swap: %s sig: %d sigs: %d diffg so far: %d\n", 
							cp,swapfc,sig.size(),sigs.size(),alldiffgenes.size());
					pc.scatter("all ( " + m.size() +")",m.values(),_b->fcmult*_b.fc,_b->getP(_b.pval));
					pc.scatter("sig ( " + sigs.size() +")",sigs,_b->fcmult*_b.fc,_b->getP(_b.pval));
					pc.setLabels("log2(FC)", "-log10(pval)", "left");
					pc.setTitle("%s vs %s",conds.get(i),conds.get(j));
					// The shared counter advances once per image, so file names never repeat
					// within a run.
					File of=new File(od,String.format("img_%04d.png",img_idx[0]++));
					pc.writeImage(of);
					pw.printf("<td><img src='%s'></td>",of.getName());
				}
			}
			pw.printf("</tr>\n");
		}
		pw.printf("</table>\n");
		System.out.printf("all sig genes: %d\n",alldiffgenes.size());
		// Scores are divided by the number of distinct genes significant in any pair; for example
		// a score of 50 with 200 such genes becomes 0.25.
		double NORM=1.0/alldiffgenes.size();
		PlotCreator.HeatMapBuilder<Double> hmp=PlotCreator.getHeatMapBuilder(1.0);
		ObjectGetter.apply(score.entrySet(),_e->hmp.addValue(_e.getKey().getFirst(), _e.getKey().getSecond(), _e.getValue()*NORM, true));
		pw.printf("<h2> clustering based on differential expression<br>(score: average abs(log2(FC)) on genes width fdr < 0.05</h2>\n");
		File of=new File(od,String.format("img_%04d.png",img_idx[0]++));
		ImageUtils.saveImage(hmp.getImage(), of);
		pw.printf("<img src='%s'/>",of.getName());
		

		
		
	}

	/**
	 * Filled by GeneFPKMInfo.readGeneInfos, which receives it as an argument.
	 */
	HashMap<String,String> gene2biotype=new HashMap<>();
	/**
	 * Gene id to symbol; stays empty unless main loads a g2s file.
	 */
	HashMap<String,String> g2s=new HashMap<>();
	HashMap<String,GeneFPKMInfo> fpkm_infos=null;
	/**
	 * The condition map from condmap is passed on so that read infos can be grouped per condition.
	 */
	public void readReadInfos(File condmap,File tsv) {
		this.fpkm_infos=GeneFPKMInfo.readGeneInfos(tsv, ProbFCCalculator.readConditionMapAsMap(condmap), gene2biotype);
	}

	/**
	 * Writes one TSV per stored pair, in the stored orientation and without sign changes, named
	 * "A_vs_B.tsv". Every id in a table needs an entry in fpkm_infos for the symbol and FPKM
	 * columns.
	 */
	public void writeFPKMInfos(File od) {
		for(UPair<String> cp:condpair2basefc.keySet()) {
			HashMap<String,BaseRInfoWithQ>m =condpair2basefc.get(cp);
			DataTable.HeaderGetterManager<BaseRInfoWithQ> hgm=DataTable.buildHeader("id", b->b.id);
			hgm.add("symbol", b->fpkm_infos.get(b.id).symbol);
			hgm.add("type", b->gene2biotype.get(b.id));
			hgm.add("fdr",b->b.pval);
			// Reports the smaller of the two stored values.
			hgm.add("mes.fdr",b->Math.min(b.pval, b.nodiff_pval));
			hgm.add("log2(FC)",b->b.fc);
			// Adds minimum, mean and maximum FPKM columns for each of the two conditions of the
			// pair.
			for(int i=0;i<2;i++) {
				String cond=cp.get(i==0);
				hgm.add(cond+".minFPKM",b->NumUtils.min(fpkm_infos.get(b.id).cond2infos.get(cond)));
				hgm.add(cond+".meanFPKM",b->NumUtils.mean(fpkm_infos.get(b.id).cond2infos.get(cond)));
				hgm.add(cond+".maxFPKM",b->NumUtils.max(fpkm_infos.get(b.id).cond2infos.get(cond)));
			}
			DataTable.buildTable(m.values(), hgm).writeCSV(new File(od,String.format("%s_vs_%s.tsv", cp.getFirst(),cp.getSecond())));
		}

	}
	
	
	/**
	 * Writes index.html with a fold-change cut of 1.0 and an image counter starting at 0; it
	 * closes the writer and destroys the plot creator afterward.
	 */
	public void writeOverview(File od) {
		PlotCreator pc=new PlotCreator();
		PrintWriter pw=FileUtils.getWriter(od,"index.html");
		int[] img_idx=new int[1];
		writeOverview(od,pw,pc,1.0,img_idx);
		pw.close();
		pc.destroy();
	}
	
	/**
	 * maxi is computed once at construction and is what ProtComp uses to require positive
	 * intensity in both conditions.
	 */
	public static class ProteinIntensity {
		String cond;
		String		gene;
		Vector<Double> intensities;
		double			maxi;
		public ProteinIntensity(String gene,String cond,Vector<Double> ins) {
			this.gene=gene;
			this.cond=cond;
			this.intensities=ins;
			this.maxi=NumUtils.max(this.intensities);
		}
	}
	
	/**
	 * Gene-expression condition to gene to intensities; null until readProtInfos runs, and null
	 * skips the protein comparison.
	 */
	HashMap<String,HashMap<String,ProteinIntensity>> protIntensities=null;
	HashMap<String,String> p2g,g2p;
	HashMap<String,String> prot2desc;
	/**
	 * Needs conds from read. protcondmap maps protein condition names to gene-expression condition
	 * names; reversing it finds the protein name of each known condition. Every "Intensity "
	 * column is assigned to the single protein condition whose name occurs in its header, and the
	 * stored intensities are keyed by the gene-expression condition.
	 */
	public void readProtInfos(File protcondmap,File protgroups,File prot2genes) {
		p2g=FileUtils.readMap(prot2genes, "\t", 0,1);
		g2p=ObjectGetter.reverseMap(p2g);
		
		HashMap<String,String> pc2gc=FileUtils.readMap(protcondmap,"\t", 0,1);
		HashMap<String,String> gc2pc=ObjectGetter.reverseMap(pc2gc);
		Vector<String> protconds=ObjectGetter.filter_and_map(conds, _c->gc2pc.containsKey(_c),_c->gc2pc.get(_c));
		System.out.printf("got prot conds: %s\n",protconds);
		
		// map conds to header vs. mappings
		HashMap<String,Vector<String>> pc2headers=new HashMap<>();
		Vector<String> intensityheaders=ObjectGetter.filter(FileUtils.getHeaders(protgroups, "\t"),_h->_h.startsWith("Intensity "));
		for(String ih:intensityheaders) {
			// Shadows the conds field with the protein conditions found in this header.
			Vector<String> conds=ObjectGetter.filter(protconds,_pc->ih.indexOf(_pc)>=0);
			// A header matching several protein conditions stops the run; a header matching none
			// is ignored.
			if(conds.size()>1) throw new FRuntimeException("multi condition maps to header: %s : %s",conds, ih);
			if(conds.size()==0) continue;
			MapBuilder.updateV(pc2headers, pc2gc.get(conds.get(0)), ih);
		}
		
		System.out.printf("%s\n",pc2headers);
		
		// read all needed headers!
		protIntensities=new HashMap<>();
		FileUtils.HeaderedReader		hr=FileUtils.getHeaderedReader("\t").add("Protein IDs", "pids");
		ObjectGetter.apply(pc2headers.values(),_v->ObjectGetter.apply(_v, _s->hr.add(_s)));
		Iterator<FileUtils.HeaderedReader> 	it=FileUtils.getHrIterator(protgroups, hr);
		while(it.hasNext()) {
			FileUtils.HeaderedReader h=it.next();
			String[] pids=h.getString("pids").split(";");
			// Rows listing more than one protein id, or whose id maps to no gene, are skipped with
			// a message.
			if(pids.length>1) {
				System.err.printf("multi: >%s<\n",hr.getString("pids"));
				continue;
			}
			String gene=p2g.get(pids[0]);
			if(gene==null) {
				System.err.printf("no gene found to >%s<\n",pids[0]);
				continue;
			}
			for(Map.Entry<String, Vector<String>> e:pc2headers.entrySet()) {
				// For every condition, adds this gene's ProteinIntensity, built from the
				// condition's intensity columns in header order.
				MapBuilder.<String,String,ProteinIntensity>updateM(protIntensities, e.getKey(), gene, 
						new ProteinIntensity(gene,e.getKey(),
								ObjectGetter.map(e.getValue(),_s->hr.getDbl(_s)))
						);
			}
		}
	}
	
	
	public void setName(String n) {
		this.name=n;
	}
	
	/**
	 * fcdir and od must be directories. Reading order matters: read builds conds before
	 * readProtInfos uses them. The protein data is loaded only when protgroups, protcondmap and
	 * prot2gene are all given. condmap is read whenever readtable is given.
	 */
	public static void main(String[] args) {
		SimpleOptionParser cmd=new SimpleOptionParser("fcdir","name","od","g2s","protcondmap","protgroups",
				"prot2gene","prot2desc",
				"condmap","readtable");
		cmd.setDir("fcdir","od");
		cmd.setFile("g2s","protcondmap","protgroups","prot2gene","prot2desc");
		cmd.setOptional("g2s","prot2desc","protcondmap","prot2gene","protgroups","readtable","condmap","name");
		if(!OptionParser.parseParams(args,true,false,true,cmd)) return;
		FcOverview fco=new FcOverview();
		fco.read(cmd.getFile("fcdir"));
		// Runs after read, so a given name replaces the directory name.
		if(cmd.isOptionSet("name")) fco.setName(cmd.getValue("name"));
		
		// do protein things
		File protgroups=cmd.getOptionalFile("protgroups"),
				protcondmap=cmd.getOptionalFile("protcondmap"),
				p2gene=cmd.getOptionalFile("prot2gene"),
				prot2desc=cmd.getOptionalFile("prot2desc");

		if(prot2desc!=null) {
			fco.prot2desc=FileUtils.readMap(prot2desc, "\t", 0,1);
		}
		if(protgroups!=null && protcondmap!=null && p2gene!=null) {
			fco.readProtInfos(protcondmap, protgroups, p2gene);
		}
		
		File f=cmd.getOptionalFile("g2s");
		if(f!=null)fco.g2s=FileUtils.readMap(f,"\t",0,1);
		File od=cmd.getFile("od");
		File reads=cmd.getOptionalFile("readtable");
		if(reads!=null) {
			fco.readReadInfos(cmd.getFile("condmap"), reads);
			fco.writeFPKMInfos(od);
		}
		
		fco.writeOverview(od);
	}

}
