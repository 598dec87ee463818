/*
 * Holds per-gene sample counts: one SampleCount per replicate label, grouped by condition. A
 * second map indexes the same objects by label.
 */
package genome.reads.readcount;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import lmu.utils.ObjectGetter;

public class GeneCountInfo {
	
	String id;
	String symbol;
	String type;
	HashMap<String,Vector<SampleCount>> cond2counts = new HashMap<>();
	HashMap<String,SampleCount> label2count = new HashMap<>();
	
	GeneCountInfo(String id, HashMap<String, Vector<String>> cond2repl) {
		this.id = id;
		for (Map.Entry<String, Vector<String>> e : cond2repl.entrySet()){
			Vector<SampleCount> v = ObjectGetter.map(e.getValue(), _s->new SampleCount(_s));
			cond2counts.put(e.getKey(), v);
			ObjectGetter.apply(v, _s->{
				// If a label appears under two conditions, the later one replaces the earlier
				// here, while both stay in cond2counts.
				SampleCount count = label2count.put(_s.sample_label, _s);
			});
		}
	}
	
	public SampleCount getSampleCount(String label) {
		// Returns null for a label that was not among the replicates.
		return label2count.get(label);
	}
	
	
}
