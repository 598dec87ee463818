package lmu.utils.index;

/**
 * persistent store of objects by integer index
 */
public abstract class Indexer<A> {
	/** the object stored at idx, null if there is none */
	public abstract A read(int idx);

	/**
	 * Stores a so that read(idx) returns it.
	 */
	public abstract void write(A a, int idx);

	/** one more than the largest index that can hold an object */
	public abstract int size();
}
