/*
 * Keeps named fold changes for one id, one value per type; a later add with the same type replaces
 * the earlier value.
 */
package genome.reads.readcount.fcestimator;

import java.util.HashMap;
import java.util.stream.Collectors;

public class FCObject {
	
	String id;
	HashMap<String,Double> fold_changes = new HashMap<String,Double>(); 
	
	public FCObject(String id) {
		this.id=id;
	}
	
	public void addFoldChange(String type, double val) {
		fold_changes.put(type, val);
	}
	
	public void normalize(double factor) {
		// Subtracts factor from every value into a fresh map; for example 1.5 with factor 0.5
		// becomes 1.0.
		fold_changes = new HashMap<String,Double>(fold_changes.entrySet().stream().collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue()-factor)));
	}

}
