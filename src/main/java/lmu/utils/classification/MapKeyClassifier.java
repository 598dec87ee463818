/*
 * Classifies a datum by the keys of the map it yields, with one class per key's string form,
 * registered as keys first appear; a null or empty map goes to "<empty>".
 */
package lmu.utils.classification;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import lmu.utils.ReflectedObject;

public class MapKeyClassifier<A> extends ReflectionClassifier<A> {
	int EMPTY = 0;
	
	void init() {
		EMPTY = register("<empty>");
	}
	
	public MapKeyClassifier(String fieldname, String methodname) {
		super(fieldname, methodname);
		init();
	}
	
	public MapKeyClassifier(ReflectedObject ref_obj) {
		super(ref_obj);
		init();
	}
	
	@Override
	public MapKeyClassifier<A> cloneClassifier() {
		return new MapKeyClassifier<A>(this.ref_obj);
	}
	
	@Override
	public Iterator<Integer> _classify(A a) {
		Map oc = (Map)this.get(a);
		if (oc == null || oc.size() == 0)	return this.report(this.EMPTY);
		
		// The set keeps keys with the same string form from reporting one class twice.
		HashSet<Integer> hs = new HashSet<Integer>();		
		for (Object o : oc.keySet())			
			hs.add(this.register("" + o));
		
		return hs.iterator();
	}
		
}
