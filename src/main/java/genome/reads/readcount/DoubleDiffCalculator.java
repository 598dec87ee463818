/*
 * Tests, for each selected main id, whether its log2 fold changes differ from those of its listed
 * dependent ids. It reads two directories of prepared measurements and a tab-separated map from
 * main ids to comma-separated dependent ids. For each main/dependent pair,
 * getZ0WithinSamples_DirectDiff sums per-replicate-pair z differences through getDoubleZ, once on
 * the real counts and once on mean-normed background counts, and then combines the two sums. One
 * result per main id is kept. Its p-values are Benjamini-Hochberg adjusted together with the
 * ZscoreA2A main differential results and written out as a table.
 */
package genome.reads.readcount;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Vector;
import java.util.function.Function;

import lmu.utils.BufferPrintWriter;
import lmu.utils.Expression;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.IteratorUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SimpleOptionParser;
import lmu.utils.ThreadUtils;
import lmu.utils.fdr.BenjaminiHochberg;

import ms.diffexp.LFCRNASeq;
import empiRe.Measurement;
import ms.diffexp.RMesInfo;
import ms.diffexp.TestNormal;
import ms.diffexp.ZscoreA2A;
import ms.diffexp.ZscoreInfo;

public class DoubleDiffCalculator {
	

	
	/**
	 * Loops over every pair of usable replicate indices (idx1 from the first condition, idx2 from
	 * the second) and adds z1 - z2 to the result, where each z comes from the log2 fold change of
	 * that measurement. The same indices are used for m1 and m2, so their replicates must line up.
	 * Example: d11=2, d12=8 gives fc1=2, and d21=4, d22=8 gives fc2=1. Zero or negative counts
	 * would make the log non-finite.
	 */
	static double getDoubleZ(Measurement m1, Measurement m2, Vector<Integer> idx12use,Vector<Integer> idx22use, RMesInfo ctx,ZscoreInfo zsi)  {
		double rv = 0;		
		
		if (ctx == null){ 
			throw new FRuntimeException("ctx is null");
		}
		// The per-pair trace lines are collected and printed once after both loops, so they appear
		// as one block.
		BufferPrintWriter bpw = new BufferPrintWriter();
		for (int idx1 : idx12use) {
			for (int idx2 : idx22use) {
	
				Vector<Double> zscores = new Vector<Double>();
				double d11  = m1.getData().getFirst().get(idx1);
				double d12  = m1.getData().getSecond().get(idx2);
				double d21  = m2.getData().getFirst().get(idx1);
				double d22  = m2.getData().getSecond().get(idx2);
				double fc1 = NumUtils.logN(d12/d11,2);
				double fc2 = NumUtils.logN(d22/d21,2);
				double z1 = ctx.getConvertedZscore(fc1);
				double z2 = ctx.getConvertedZscore(fc2);
				
				bpw.printf("\n\t%d,%d %2.2f vs %2.2f  = %2.2f z: %2.2f || %2.2f vs %2.2f  = %2.2f z: %2.2f\n",idx1,idx2,d11,d12,fc1,z1,d21,d22,fc2,z2);
				// Only the real-data call passes a ZscoreInfo; the background call passes null, so
				// background fold changes are never recorded.
				if (zsi != null){
					zsi.addFC(fc1-fc2,ctx.getSD());
				}
				rv += (z1-z2);
			}
		}
		System.out.printf("%s\n",bpw.getBuffer());
		return rv;
	}
	/**
	 * Returns null when either condition has no replicate index whose value passes RMesInfo.isOK
	 * in both measurements. Otherwise it returns the ZscoreInfo holding the real pair fold-change
	 * differences and the combined real-versus-background z.
	 */
	static ZscoreInfo getZ0WithinSamples_DirectDiff(Measurement m1, Measurement m2,RMesInfo ctx) {
		int nrep1 = m1.getNumRep(true);
		int nrep2 = m2.getNumRep(false);
		
		Vector<Integer> idx12use= ObjectGetter.filter(IteratorUtils.rangev(nrep1), _i -> RMesInfo.isOK.filter(m1.getData().getFirst().get(_i)) && RMesInfo.isOK.filter(m2.getData().getFirst().get(_i)));
		Vector<Integer> idx22use= ObjectGetter.filter(IteratorUtils.rangev(nrep2), _i -> RMesInfo.isOK.filter(m1.getData().getSecond().get(_i)) && RMesInfo.isOK.filter(m2.getData().getSecond().get(_i)));
		if (idx12use.size()==0 || idx22use.size()==0){ return null; }
		Measurement bg1 = m1.getMeanNormedMeasurment();
		Measurement bg2 = m2.getMeanNormedMeasurment();
		ZscoreInfo zsi=new ZscoreInfo();
		double real = getDoubleZ(m1, m2, idx12use, idx22use,ctx,zsi);
		// The background uses the same index lists, so both sums cover the same number of
		// replicate pairs, which getN0DiffZscore receives as counts.
		double bg = getDoubleZ(bg1,bg2,idx12use,idx22use,ctx,null);
		double zdiff = TestNormal.getN0DiffZscore(real, bg, idx12use.size(), idx22use.size());
		// The combined z replaces the summed values and is paired with a unit SD.
		zsi.sdsum=1;
		zsi.zsum=zdiff;
		System.out.printf("check %s vs %s\nREAL: %2.4f BG: %2.4f zdiff: %2.4f\n",m1.getData(),m2.getData(),real,bg,zdiff);
		return zsi;
		
	}

	/**
	 * For each replicate pair (i, j), computes a converted z per measurement and evaluates exp on
	 * that z array. The inner loop breaks at the first unusable value, so a pair counts only when
	 * every measurement yields a z. sdsum is only printed, and the returned value is the plain sum
	 * of exp results.
	 */
	double getZ0WithinSamples(Vector<Measurement> variables,Expression exp,RMesInfo ctx){
		int nrep1 = variables.get(0).getNumRep(true);
		int nrep2 = variables.get(0).getNumRep(false);
		double zsum = 0;
		double sdsum=0;
		for (int i = 0; i < nrep1; i++) {
			for (int j = 0; j < nrep2; j++) {
				Vector<Double> zscores = new Vector<Double>();
				for (int mi = 0; mi < variables.size(); mi++) {
					double d1  = variables.get(mi).getData().getFirst().get(i);
					double d2  = variables.get(mi).getData().getSecond().get(j);
					if (!RMesInfo.isOK.filter(d1) || !RMesInfo.isOK.filter(d2)){ break; }
					double fc = NumUtils.logN(d2/d1,2);
					zscores.add(ctx.getConvertedZscore(fc));
				}
				if (zscores.size() == variables.size()){
					sdsum++;
					zsum+=(double)exp.eval(new Object[]{NumUtils.toDoubleArray(zscores)});
				}		
			}
		}
		System.out.printf("got %2.3f %2.3f\n",sdsum,zsum);

		return zsum;
	}
	

	
	@SuppressWarnings("unused")
	public static void main(String[] args) {
		Locale.setDefault(Locale.UK);
		SimpleOptionParser cmd = new SimpleOptionParser("maindir","depdir","dep","selids","nthreads","o","check");
		cmd.setDir("maindir","depdir");
		cmd.setFile("dep","selids");
		cmd.setInt("nthreads");
		cmd.setDefault("nthreads","10");
		cmd.setOptional(new String[]{"selids"});
		cmd.setOptional(new String[]{"check"});
		if (!OptionParser.parseParams(args,true,false,true,true,cmd)){
			return;
		}
		
		Logger log = LogConfig.getLogger();
		
		log.info("maindir: %s\n",cmd.getFile("maindir").getAbsolutePath());
		log.info("depdir: %s\n",cmd.getFile("depdir").getAbsolutePath());
		// Both inputs are loaded with the same arguments (false, 5), so main and dependent
		// measurements are prepared alike.
		Vector<Measurement> mainmes = new LFCRNASeq.PreparedMeasurement(cmd.getFile("maindir"), false,5).getAllMeasurements();
		Vector<Measurement> depmes = new LFCRNASeq.PreparedMeasurement(cmd.getFile("depdir"), false,5).getAllMeasurements();
		HashMap<String,Vector<String>> main2dep = new HashMap<String,Vector<String>>();
		// Each line of the dep file is "mainId<TAB>dep1,dep2,..."; a repeated main id overwrites
		// the earlier entry.
		ObjectGetter.apply(FileUtils.getFieldSetIterator(cmd.getFile("dep"),"\t"),_sp -> main2dep.put(_sp[0], ObjectGetter.toVector(_sp[1].split(","))));
		
		int nthreads = cmd.getInt("nthreads");
		
		cmd.getOptionalValue("check", null);
	
		
		// Each main measurement is mapped to a one-element vector of itself. main_zaa.data is
		// later read at index 0 to get the processed measurement for m.
		ZscoreA2A main_zaa = new ZscoreA2A(ObjectGetter.<Measurement,Vector<Measurement>>buildMap(mainmes,_v -> ObjectGetter.toVector(_v)), nthreads);
		HashMap<String,Measurement> main2mes = ObjectGetter.buildMap(main_zaa.res, _m -> _m.m.getId(),_m -> _m.m);

		HashMap<String,Measurement> dep2mes = ObjectGetter.buildMap(depmes, _m -> _m.getId(),_m -> _m);
		File selids = cmd.getOptionalFile("selids");
		// Without selids every main id is tested; with it, ids absent from main2mes get a null
		// result instead of failing.
		HashSet<String> targets = selids==null?ObjectGetter.mapToSet(mainmes,_v ->_v.getId()):FileUtils.readSet(selids);
		Vector<Pair<String,ZscoreInfo>>result = new Vector<Pair<String,ZscoreInfo>>();
		for (String s : targets){
			Measurement m = main2mes.get(s);
			if (m == null) { result.add(Pair.create(s, (ZscoreInfo)null)); continue; }
			Measurement m_sub = main_zaa.data.get(m).get(0);
			Measurement m_nrep_normed = new Measurement(m_sub.getId(),ObjectGetter.map(m_sub.getData().getFirst(), (_d -> 1+_d)),ObjectGetter.map(m_sub.getData().getSecond(), (_d -> 1+_d)));			
			Vector<ZscoreInfo> reslist = new Vector<ZscoreInfo>();
			if (main2dep.get(s) == null) { result.add(Pair.create(s, (ZscoreInfo)null)); continue; }
			// Replaces counts of zero or below by 1 before log ratios are taken, e.g. [0, 3, -1]
			// becomes [1, 3, 1], so getDoubleZ never divides by or logs zero.
			Function<Vector<Double>,Vector<Double>> PSEUDO = _v -> ObjectGetter.map(_v,_d -> (_d>0)?_d:1);		
			for (String dep : main2dep.get(s)) {
				Measurement depm = dep2mes.get(dep);
				if (depm == null){ continue; }
				Measurement dep_sub = depm;
				Measurement pseudo_depm = new Measurement(depm.getId(),PSEUDO.apply(dep_sub.getData().getFirst()),PSEUDO.apply(dep_sub.getData().getSecond()));
				System.out.printf("MAIN: %s dep: %s\n",s,dep);
				System.out.printf("MAIN: %s : %s %2.4f\nDEP: %s : %s %2.4f\n",m.getData(),m_sub.getData(),m.getMeanFC(),depm.getData(),dep_sub.getData(),depm.getMeanFC());
				
				System.out.printf("IN MAIN\n");
				// The comparison uses the original m, but its z-conversion context is the one
				// ZscoreA2A stored for m_sub.
				ZscoreInfo zsi = getZ0WithinSamples_DirectDiff(m,pseudo_depm,main_zaa.m2rmes.get(m_sub));
				// no usable replicate pairs for this combination
				if (zsi == null){ continue; }
				System.out.printf("PVAL: %2.3f\n",zsi.getPval());
				reslist.add(zsi);
			
			}
			if (reslist.size()==0){ result.add(Pair.create(s, (ZscoreInfo)null)); continue; }
			// After sorting by p-value, only the first ZscoreInfo is kept as the main id's result,
			// and the other dependents are dropped.
			NumUtils.sort(reslist, _z -> _z.getPval(), false);
			
			ZscoreInfo zs = reslist.get(0);
			result.add(Pair.create(m.getId(), zs));	
			
			
			
		}
		// FDR is computed over the main differential results plus the chosen dependent results
		// together. The adjusted value is written back into each ZscoreInfo's fdr field.
		Vector<ZscoreInfo> combined = ObjectGetter.map(main_zaa.res,_z -> _z.diff);
		combined.addAll(ObjectGetter.filter_and_map(result, _p -> _p.getSecond() != null,_p -> _p.getSecond()));
		BenjaminiHochberg.adjust_pvalues(combined,_z -> _z.getPval(),_p -> _p.getFirst().fdr = _p.getSecond());
		PrintWriter pw = cmd.getWriter("o");
		pw.printf("id\tdiff-pval\tdiff-fdr\tdiff-fc\n");
		Vector<Pair<String,ZscoreInfo>> fcrelevant = ObjectGetter.filter(result,_p -> _p.getSecond() != null && _p.getSecond().fdr <= 1);
		System.out.printf("got %d/%d fc relevants\n",fcrelevant.size(),result.size());
		// The full fold change is computed in parallel on nthreads only for non-null results with
		// fdr at most 1.
		ThreadUtils.runLambdas(fcrelevant,_d -> _d.getSecond().getFC(),nthreads,100,true,-1,null);
		// The last column is rough_fc when fdr exceeds 0.1, and otherwise the getFC value computed
		// above.
		ObjectGetter.apply(ObjectGetter.filter(result, _r -> _r.getSecond() != null),_p -> pw.printf("%s\t%g\t%g\t%2.4f\n", _p.getFirst(),(_p.getSecond()==null?1:_p.getSecond().getPval()),(_p.getSecond()==null?1:_p.getSecond().fdr),(_p.getSecond() == null)?0:(_p.getSecond().fdr>0.1)?_p.getSecond().rough_fc:_p.getSecond().getFC()));
		pw.close();
		
	}

}
