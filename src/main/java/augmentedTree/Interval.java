package augmentedTree;

/** an interval [start, stop) that can be kept in an interval tree */
public interface Interval
{
	/**
	 * Inclusive start; getStop() is exclusive, so the length is stop - start.
	 */
	int getStart();

	int getStop();
}
