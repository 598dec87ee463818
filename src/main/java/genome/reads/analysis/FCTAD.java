/*
 * For each TAD, counts the fold-change entries of every data type that fall in the TAD's
 * chromosome range. getFCTADS turns each type's FCInfo list into an id-keyed RInfo map. It then
 * builds one FCTAD per TAD twice, once for overlapping entries and once for fully contained ones.
 * toTable flattens such a vector into a DataTable of counts, fold-change extremes and per-type
 * tallies.
 */
package genome.reads.analysis;

import java.util.HashMap;
import java.util.Vector;

import genome.reads.analysis.TADCheck.TAD;
import lmu.utils.DataTable;
import lmu.utils.DataTable.HeaderGetterManager;
import lmu.utils.ObjectGetter.Filterer;
import lmu.utils.UPair;

import static genome.reads.analysis.RInfo.toRInfo;
import static java.lang.Math.abs;
import static lmu.utils.DataTable.buildHeader;
import static lmu.utils.DataTable.buildTable;
import static lmu.utils.NumUtils.max;
import static lmu.utils.NumUtils.min;
import static lmu.utils.ObjectGetter.buildMap;
import static lmu.utils.ObjectGetter.filter;
import static lmu.utils.ObjectGetter.filteredSize;
import static lmu.utils.ObjectGetter.map;
import static lmu.utils.StringUtils.joinObjects;
import static lmu.utils.UPair.createU;

public class FCTAD {
	public TAD tad;
	public int nup=0,ndown=0,nentries=0,nsig_entries=0;
	public double minfc=0,maxfc=0;
	public HashMap<String,Vector<RInfo>> type2entry=new HashMap<String,Vector<RInfo>>(),type2sigentry=new HashMap<String,Vector<RInfo>>();
	
	/**
	 * Keeps each type's entries on the TAD's chromosome that pass the inclusive range test, then
	 * the subset sigFilter accepts, and adds their counts to totals over all types.
	 */
	FCTAD(TAD tad,boolean containing,HashMap<String,HashMap<String,RInfo>> data,Filterer<RInfo> sigFilter) {
		this.tad=tad;
		// either entries lying completely inside the TAD or entries overlapping it
		Filterer<RInfo> F=containing?
				(ri)->ri.start>=tad.loc.get1() && ri.end<=tad.loc.get2():
				(ri)->ri.end>=tad.loc.get1() && ri.start<=tad.loc.get2();
		for(String type:data.keySet()) {
			Vector<RInfo> cr=filter(data.get(type).values(),ri->ri.chr.equals(tad.loc.get0()) && F.filter(ri));
			Vector<RInfo> sigcr=filter(cr,sigFilter);
			type2entry.put(type, cr);type2sigentry.put(type, sigcr);
			nentries+=cr.size();
			nsig_entries+=sigcr.size();
			if(sigcr.size()==0) continue;
			// An fc of exactly 0 counts toward neither nup nor ndown.
			nup+=filteredSize(sigcr,f->f.fc>0);
			ndown+=filteredSize(sigcr,f->f.fc<0);
			// minfc and maxfc start at 0, so minfc never rises above 0 and maxfc never drops below
			// it: if the significant fcs lie in 1.5..3, minfc stays 0 and maxfc becomes 3.
			minfc=Math.min(minfc, min(sigcr,f->f.fc));
			maxfc=Math.max(maxfc, max(sigcr,f->f.fc));
		}
	}
	public static DataTable toTable(Vector<FCTAD> tads) {
		return toTable(tads,false);
	}
	public static DataTable toTable(Vector<FCTAD> tads,boolean extended) {
		HeaderGetterManager<FCTAD> hgm=buildHeader("loc",(FCTAD t)->t.tad.getLoc())
				.add("num_entries",t->t.nentries)
				.add("num_sig_entries", t->t.nsig_entries)
				.add("nup", t->t.nup)
				.add("ndn", t->t.ndown)
				.add("minfc", t->t.minfc)
				.add("maxfc",t->t.maxfc);
		for(String type:RInfo.TYPES) {
			hgm.add("num."+type, t->t.type2entry.get(type).size());
			hgm.add("sig."+type,t->t.type2sigentry.get(type).size());
			if(extended)hgm.add(type+".sigenries", t->joinObjects("|",t.type2sigentry.get(type),ri->ri.symbol));
		}
		return buildTable(tads,hgm);
	}
	/**
	 * Index 0 of the returned pair holds the overlapping summaries and index 1 the containing
	 * ones, each with one FCTAD per input TAD in input order.
	 */
	public static UPair<Vector<FCTAD>> getFCTADS(Vector<TAD> tads,HashMap<String,Vector<FCInfo>> data,double minfc) {
		// An entry is significant when it is flagged signif or has pval below 0.01, both mapper
		// consensus flags are set, and its absolute consensus fold change reaches minfc.
		Filterer<RInfo> SIGFILT=r->(r.signif || r.pval<0.01) && r.mapper_conssignif && r.mapper_fccons && abs(r.mapper_consfc)>=minfc;
		HashMap<String,HashMap<String,RInfo>> m=new HashMap<String,HashMap<String,RInfo>>();
		for(String tn:data.keySet()) m.put(tn, buildMap(data.get(tn),d->d.id,d->toRInfo(d)));
		UPair<Vector<FCTAD>> rv=createU(null, null);
		for(int ovi=0;ovi<2;ovi++) {
			boolean overlapping=ovi==0;
			rv.set(ovi, map(tads,t->new FCTAD(t,!overlapping,m,SIGFILT)));
		}
		return rv;
	}
}
