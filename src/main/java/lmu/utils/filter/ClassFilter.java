package lmu.utils.filter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import lmu.utils.Expression;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.ReflectedObject;

/**
 * Filters objects by variables read from them: each variable filter comes with the getter of its
 * value.
 */
public class ClassFilter<A> {
	Vector<String> names = new Vector<String>();
	HashMap<String, ReflectedObject> getters = new HashMap<String, ReflectedObject>();

	public ClassFilter(Vector<? extends Pair<? extends VarFilter, ObjectGetter.MapGetter<A, Object>>> filters) {
		for (Pair<? extends VarFilter, ObjectGetter.MapGetter<A, Object>> p : filters) {
			// Names keep the order of the filters. A repeated name is listed twice and its getter
			// is replaced.
			String n = p.getFirst().getVarName();
			names.add(n);
			ObjectGetter.MapGetter<A, Object> g = p.getSecond();
			// The getter is copied to a local so that each lambda keeps its own filter's getter.
			getters.put(n, new ReflectedObject((A a) -> g.get(a)));
		}
	}

	/** the expression of the set filters on this class's variables, null if there are none */
	public Expression getExpression(Vector<VarFilter> filters) {
		// Only the filters on this class's variables take part.
		String exp = VarFilter.getFiltAndExp(filters, new HashSet<String>(names));
		if (exp == null || exp.length() == 0)
			return null;
		Expression e = new Expression(exp, getters);
		e.setOrder(names);
		return e;
	}

	/** a null expression passes all */
	public boolean filter(Expression e, A a) {
		return e == null || e.filterOrdered(a);
	}
}
