/*
 * Collects a gene's replicate-pair results and, for each RPField, records the first value in field
 * order at which k distinct samples are covered on both sides.
 */
package genome.reads.analysis;

import java.util.HashSet;
import java.util.Vector;

import static lmu.utils.NumUtils.sort;
import static lmu.utils.ObjectGetter.mapIndex;
import static lmu.utils.ObjectGetter.mapToSet;

public class GeneInfo {
	String id;
	public Vector<RepPairInfo> infos=new Vector<RepPairInfo>();
	Vector<RepPairInfo> num_sample2_info=null;
	GeneInfo(String id) {this.id=id;}
	void calcSampleCount2BestInfos(){
		HashSet<String> s1=mapToSet(infos,i->i.samplepair.getFirst());
		HashSet<String> s2=mapToSet(infos,i->i.samplepair.getSecond());
		calcSampleCount2BestInfos(1,Math.min(s1.size(), s2.size()));
	}
	void calcSampleCount2BestInfos(int min_samples,int max_samples){
		num_sample2_info=mapIndex(max_samples+1,i->new RepPairInfo());
		for(RPField f:RPField.values()) {
			HashSet<String> s1set=new HashSet<String>(),s2set=new HashSet<String>();
			int last=0;
			// Slot k is set when the smaller distinct-sample count first reaches k: for sorted
			// (A,X)=0.001, (A,Y)=0.01, (B,Y)=0.02, slot 1 gets 0.001 and slot 2 gets 0.02.
			for(RepPairInfo rpi:sort(infos,f.ngetter,!f.sort_dir)) {
				s1set.add(rpi.samplepair.getFirst());
				s2set.add(rpi.samplepair.getSecond());
				int nsize=Math.min(s1set.size(),s2set.size());
				if(nsize==last) continue;
				f.setter.set(num_sample2_info.get(nsize),f.ngetter.get(rpi));
				last=nsize;
			}
		}
	}
}
