package lmu.utils.clustering;

import java.util.Vector;

import lmu.utils.Pair;

/**
 * A cluster around a centroid: its elements, each with its score against the centroid.
 */
public class CentroidCluster<A, B> {
	public A centroid;
	/**
	 * elems is stored as passed, not copied, so the caller and the cluster share changes.
	 */
	public Vector<Pair<A, B>> elems;

	public CentroidCluster(A centroid, Vector<Pair<A, B>> elems) {
		this.centroid = centroid;
		this.elems = elems;
	}
}
