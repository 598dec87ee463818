/*
 * Greedily partitions elements into centroid clusters using pairwise scores. The constructor
 * caches every pair's score in both orders. It then repeatedly ranks each unmasked element by how
 * many unmasked elements score at least the threshold against it, takes the top-ranked one as a
 * centroid, and masks its whole area. The clusters are finally reordered by member count, and
 * getScore reads the cache afterwards.
 */
package lmu.utils.clustering;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Vector;

import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.UPair;
import lmu.utils.tuple.Tuple4;

public class CentroidClusterer<A> {

	public Vector<CentroidCluster<A, Double>> clusters = new Vector<>();

	HashMap<UPair<A>, Double> scores = new HashMap<>();

	/**
	 * Both elements must have been in the constructor's list; for an unknown pair, get returns
	 * null, which fails when unboxed to double.
	 */
	public double getScore(A a1, A a2) {
		return scores.get(UPair.createU(a1, a2));
	}

	public CentroidClusterer(Vector<A> elems, ObjectGetter.MapGetter<UPair<A>, Double> scoregetter, double treshold) {
		int L = elems.size();
		double[][] scoreM = new double[L][L];

		for (int i = 0; i < L; ++i)
			for (int j = i; j < L; ++j) {
				UPair<A> k = UPair.createU(elems.get(i), elems.get(j));
				double sc = scoregetter.get(k);
				scoreM[j][i] = scoreM[i][j] = sc;
				scores.put(k, sc);
				scores.put(UPair.swapU(k), sc);
			}

		BitSet masked = new BitSet(L);
		int iter = 0;
		while (masked.cardinality() < L) {
			iter++;
			Vector<Tuple4<Integer, Double, Integer, Vector<Integer>>> sorted = new Vector<>();
			for (int i = 0; i < L; ++i) {
				if (!masked.get(i)) {
					// The rank key is (members in the area, summed scores to the candidate with
					// its own score excluded); e.g. scores a-b 0.9, a-c 0.6, b-c 0.2 with
					// threshold 0.5 give a (3, 1.5), b (2, 0.9) and c (2, 0.6).
					int score = 0;
					double sumscore = 0;
					Vector<Integer> area = new Vector<>();
					for (int idx = 0; idx < L; ++idx) {
						if (idx == i) {
							// the current entry is always part of the area
							area.add(idx);
							score++;
						} else if (!masked.get(idx) && !(scoreM[idx][i] < treshold)) {
							area.add(idx);
							sumscore += scoreM[idx][i];
							score++;
						}
					}
					sorted.add(Tuple4.create(score, sumscore, i, area));
				}
			}
			if (sorted.size() == 0)
				break;
			sorted = ObjectGetter.toSortedVector(sorted, p -> Pair.create(p.get0(), p.get1()), false);
			final int IDX = sorted.get(0).get2();
			A centroid = elems.get(IDX);

			Vector<Pair<A, Double>> nelems = ObjectGetter.map(sorted.get(0).get3(), _i -> Pair.create(elems.get(_i), scoreM[IDX][_i]));
			// The area always includes the centroid, so masking it grows the masked set each round
			// and the loop ends after at most L rounds.
			ObjectGetter.apply(sorted.get(0).get3(), _i -> masked.set(_i));

			clusters.add(new CentroidCluster<>(centroid, nelems));
		}

		NumUtils.sort(clusters, c -> c.elems.size(), true);
	}

}
