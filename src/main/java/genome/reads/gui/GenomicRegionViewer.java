/*
 * Declares an empty public class with no fields or methods.
 */
package genome.reads.gui;

public class GenomicRegionViewer {
}
