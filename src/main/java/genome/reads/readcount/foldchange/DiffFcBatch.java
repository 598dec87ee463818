/*
 * Declares an empty public class with no fields or methods.
 */
package genome.reads.readcount.foldchange;

public class DiffFcBatch {

}
