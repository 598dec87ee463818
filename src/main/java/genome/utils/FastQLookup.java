/*
 * Declares an empty class with no fields or methods.
 */
package genome.utils;

public class FastQLookup {

}
