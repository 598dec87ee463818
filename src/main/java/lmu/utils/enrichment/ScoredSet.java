/*
 * Pairs an object with a numeric score, a count and named extra scores. Instances order by score
 * ascending, so sorting puts the lowest score first.
 */
package lmu.utils.enrichment;

import java.util.HashMap;

public class ScoredSet<S> implements Comparable<ScoredSet<S>> {
	public S set;
	public double score;
	public int numbSig;
	public HashMap<String, Double> other_scores = new HashMap<String, Double>();

	public ScoredSet() {
		super();
	}

	public ScoredSet(S set, double score, int numbSig) {
		super();
		this.set = set;
		this.score = score;
		this.numbSig = numbSig;
	}

	public S getSet() {
		return set;
	}

	public double getScore() {
		return score;
	}

	public void setOtherScore(String scoreName, double score) {
		other_scores.put(scoreName, score);
	}

	@Override
	public String toString() {
		return String.format("score: %2.3f sig: %d, %s", score, numbSig,
				other_scores);
	}

	public double getOtherScore(String scoreName) {
		// Unboxing the map value throws a NullPointerException for a name that was never set.
		return other_scores.get(scoreName);
	}

	@Override
	public int compareTo(ScoredSet<S> o) {
		return Double.compare(score, o.score);
	}
}
