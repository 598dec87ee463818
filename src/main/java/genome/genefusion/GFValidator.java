/*
 * Declares a check of a list of gene fusions under a named model.
 */
package genome.genefusion;

import java.util.Vector;

public interface GFValidator {

boolean validate(String model, Vector<GeneFusion> gfs);
	
}
