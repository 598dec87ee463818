/*
 * Declares an empty class in the genome package with no members.
 */
package genome;

public class NoCodeReader  {
}
