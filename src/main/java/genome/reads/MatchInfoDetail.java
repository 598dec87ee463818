/*
 * Keeps three histograms over the mates of one category: length of the shortest annotated region
 * (-1 without regions), number of mutations (0 when none are known) and highest mutation position
 * (-1 when none). getFullInfo prints each one as counts with percentages.
 */
package genome.reads;

import java.util.HashMap;

import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.Pair;
import lmu.utils.StringUtils;

class MatchInfoDetail{
	HashMap< Integer, Integer > smallest_region2count=new HashMap<>();
	HashMap< Integer, Integer > mismatchdistrib=new HashMap<>();
	HashMap< Integer, Integer > lastmismatchpos_distrib=new HashMap<>();

	public void update(EvaluateMappers.MatchInfo mi){
		int sm=mi.rv==null?-1:NumUtils.min(mi.rv.getRegions(),_r->_r.getLength());
		MapBuilder.update(smallest_region2count,sm);

		int lastmm=(mi.mutlist==null || mi.mutlist.size()==0)?-1:NumUtils.max(mi.mutlist).intValue();
		MapBuilder.update(lastmismatchpos_distrib,lastmm);

		MapBuilder.update(mismatchdistrib,mi.mutlist==null?0:mi.mutlist.size());
	}
	String getInfo(HashMap<Integer,Integer> map,String key){
		// The percentage is the pair's first element times norm, e.g. counts 2 and 6 give norm
		// 12.5 and shares 25.00% and 75.00%.
		double norm=100.0/NumUtils.sum(map.values()).intValue();
		return StringUtils.joinObjects(",",Pair.convert_reverse_sorted(map, false),
				p->String.format("%s: %d %2.2f%%",key,p.getSecond(),p.getFirst()*norm));
	}

	String getFullInfo(String prefix){
		String rv=String.format(
				"%s smR: %s\n%s mm: %s\n%s lastmm: %s\n"
				,prefix,getInfo(smallest_region2count, "l")
				,prefix,getInfo(mismatchdistrib, "mm")
				,prefix,getInfo(lastmismatchpos_distrib, "lastmm")
				);

		return rv;
	}

	@Override
	public String toString() { return getFullInfo(""); }
}
