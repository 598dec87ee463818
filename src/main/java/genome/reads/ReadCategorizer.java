/*
 * Declares an entry point that does nothing when run.
 */
package genome.reads;

public class ReadCategorizer {

	public static void main(String[] args) {
	}
}
