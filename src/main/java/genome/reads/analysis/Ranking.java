package genome.reads.analysis;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.VectorUtils;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.tuple.Tuple3;

/**
 * Ranks keys by one order statistic of their sorted value lists and sums, per sample, the ranks of
 * keys that contain it.
 */
public class Ranking<A,B> {
	double maxfc=0.0;
	HashMap<B,Integer> sample2ranksum = new HashMap<>();
	HashMap<A,Vector<Double>> leaveout2values = new HashMap<>();
	Vector<Tuple3<A, Double, Vector<Double>>> tp = new Vector<>();
	int minnum = 0;
	
	public Ranking(HashMap<A, Vector<Double>> data,final double PREFFERRED_MAXFCDIFF,ObjectGetter.MapGetter<A, Vector<B>> samplegetter) {
		// rank position: last index of the shortest list, or the count of values below the preferred max difference
		final int last = (int) NumUtils.min(data.values(),v -> v.size())-1;
		minnum = last;
		for (A p: data.keySet()) {
			Vector<Double> v = data.get(p);
			// After the first list with at least 200 values below the threshold, minnum stays at
			// that count, capped at the last index of the shortest list.
			if  (minnum>200) {
				int nf = ObjectGetter.filteredSize(v, f -> f<PREFFERRED_MAXFCDIFF);
				if (nf>=200) minnum=Math.min(nf,last);
			}
			
			// Sorting happens in place, so the caller's lists end up sorted.
			Collections.sort(v);
			tp.add(Tuple3.create(p,v.get(minnum),v));
		}
		// Refreshed because minnum may have grown after these tuples were created.
		for (Tuple3<A, Double, Vector<Double>> t: tp) t.set1(t.get2().get(minnum));
		// Sorted in descending order of the value at minnum, so rank 0 is the largest.
		NumUtils.sort(tp,t -> t.get1(),false);
		int rank=0;

		for (Tuple3<A, Double, Vector<Double>> t: tp) {
			Vector<Double> v =t.get2();
			// After the loop maxfc holds the largest value of the last-ranked list.
			maxfc=VectorUtils.get(t.get2(), -1);
			System.out.printf("\t %s: fc at: [%d] : %2.2f length: %d\n",t.get0(),minnum,t.get1(),t.get2().size());
			if (samplegetter!=null) {
				for  (B s: samplegetter.get(t.get0())) {
					MapBuilder.update((Map)sample2ranksum,s,rank);
				}
			}
			rank++;
			leaveout2values.put(t.get0(), t.get2());
			
		}
	}
	
	public void printRanking() {
		
	}
	/**
	 * Rebuilds the order from leaveout2values and draws one cumulative histogram per key.
	 */
	public void plot() {
		PlotCreator pc = new PlotCreator();
		
		double maxfc=0.0;
		int rank=0;
		Vector<Tuple3<A, Double, Vector<Double>>> tp = new Vector<>();
		for (Map.Entry<A, Vector<Double>> e: leaveout2values.entrySet()) {
			tp.add(Tuple3.create(e.getKey(), 
					e.getValue().get(minnum),
					e.getValue()));
		}
		NumUtils.sort(tp,t -> t.get1(),false);
		for (Tuple3<A, Double, Vector<Double>> t: tp) {
			t.set1(t.get2().get(minnum));
			Vector<Double> v =t.get2();
			maxfc=VectorUtils.get(t.get2(), -1);
			System.out.printf("\t %s: fc at: [%d] : %2.2f length: %d\n",t.get0(),minnum,t.get1(),t.get2().size());
			pc.cumhist(""+t.get0(),t.get2() , t.get2().size(), false,false);
		}
		pc.setLimits(0.0, maxfc+22, null,null);
		pc.setLabels("fcdiff", "genes", "bottomright");
		pc.destroy();
	}
	
	
}
