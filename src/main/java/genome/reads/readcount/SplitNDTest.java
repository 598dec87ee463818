/*
 * Declares an empty class with no fields or methods.
 */
package genome.reads.readcount;

public class SplitNDTest {

}
