package genome.reads.analysis;

import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;

import genome.reads.analysis.ConsDiffGeneInfoFilter.RepInfoSummary;

import static lmu.utils.NumUtils.max;
import static lmu.utils.NumUtils.sort;
import static lmu.utils.ObjectGetter.filter;
import static lmu.utils.ObjectGetter.map;
import static lmu.utils.VectorUtils.slice;

public class MetaGeneInfo {
	String id;
	RepPairInfo[][] mapper2numsamples;
	/**
	 * Row m of the result holds, for each sample count, the m-th best value over all mappers; row
	 * 0 is never filled.
	 */
	public MetaGeneInfo(String id,Vector<GeneInfo> infos) {
		int N=infos.size();
		int M=max(infos,i->i.num_sample2_info.size());
		// The column range is 0..M, so the loop below can run ns up to M within each
		// row.
		mapper2numsamples=new RepPairInfo[N+1][M+1];
		Vector<HashMap<RPField,HashMap<Integer,Double>>> mapper2field2bestvalue=new Vector<HashMap<RPField,HashMap<Integer,Double>>>();
		for(GeneInfo gi:infos) {
			HashMap<RPField,HashMap<Integer,Double>> mapperInfos=new HashMap<RPField,HashMap<Integer,Double>>();
			for(RPField f:RPField.values()) {
				Vector<RepPairInfo> sorted=sort(gi.infos,f.ngetter,!f.sort_dir); // sort ascending for minima (pvalue & fdr), i.e. the best values
				HashMap<Integer,Double> numrep2value=new HashMap<Integer,Double>();
				for(int i=1;i<=sorted.size();i++) {
					RepInfoSummary ris=new RepInfoSummary(gi.id,slice(sorted,0,i),null);
					double val=f.ngetter.get(sorted.get(i-1)); // take right-most value within current slice to fill range
					// Every sample count up to min_rep gets the value at the first slice that
					// reaches it; later slices leave it unchanged.
					for(int mr=1;mr<=ris.min_rep;mr++) {
						Double old=numrep2value.get(mr);
						if(old==null) numrep2value.put(mr,val);
					}
				}
				mapperInfos.put(f,numrep2value);
			}
			mapper2field2bestvalue.add(mapperInfos);
		}

		for(RPField f:RPField.values()) {
			for(int ns=1;ns<=M;ns++) {
				int NUM_REP=ns;
				// Mappers with no value for this sample count are dropped, so lower rows can have
				// fewer mappers.
				Vector<Double> hits=filter(map(mapper2field2bestvalue,m->m.get(f).get(NUM_REP)),v->v!=null);
				if(hits.size()==0) continue;
				Collections.sort(hits); // sort ascending for minima (pvalue & fdr), i.e. the best values
				if(!f.sort_dir) java.util.Collections.reverse(hits);
				for(int mi=0;mi<hits.size();mi++) {
					if(mapper2numsamples[mi+1][ns]==null) mapper2numsamples[mi+1][ns]=new RepPairInfo();
					f.setter.set(mapper2numsamples[mi+1][ns],hits.get(mi));
				}
			}
		}
	}

	/**
	 * Returns null when either index is out of range or the cell was never filled.
	 */
	public RepPairInfo get(int min_mapper,int min_sample) {
		if(mapper2numsamples.length>min_mapper && mapper2numsamples[min_mapper].length> min_sample) return mapper2numsamples[min_mapper][min_sample];
		else return null;
	}
}
