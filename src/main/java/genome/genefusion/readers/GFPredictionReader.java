/*
 * Reads one prediction file into a list of gene fusion records.
 */
package genome.genefusion.readers;

import genome.genefusion.GeneFusion;

import java.io.File;
import java.util.Vector;

public interface GFPredictionReader {
	Vector<GeneFusion> readPrediction(File file);
}
