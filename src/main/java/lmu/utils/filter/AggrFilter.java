package lmu.utils.filter;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.function.Function;

import lmu.utils.Expression;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.ReflectedObject;

/**
 * Filters collections by aggregates of their items' values (e.g. their number), each aggregate
 * being a variable of the filter expression. The aggregates are named by the first value of their
 * pair.
 */
public class AggrFilter<A, B extends Number> {
	public enum AggrFunktion {
		SIZE, SUM, MEAN, MIN, MAX
	}

	ObjectGetter.MapGetter<A, B> getter;
	/**
	 * Only the first value of each pair, the variable name, is used here.
	 */
	Map<AggrFunktion, Pair<String, Integer>> aggregates;

	public AggrFilter(ObjectGetter.MapGetter<A, B> getter, Map<AggrFunktion, Pair<String, Integer>> aggregates) {
		this.getter = getter;
		this.aggregates = aggregates;
	}

	Vector<String> getNames() {
		return ObjectGetter.map(aggregates.values(), p -> p.getFirst());
	}

	/** the expression of the set filters on the aggregates, null if there are none */
	public Expression getExpression(Vector<VarFilter> filters) {
		Vector<String> names = getNames();
		// Only the filters on aggregate names take part in the expression.
		String exp = VarFilter.getFiltAndExp(filters, new java.util.HashSet<String>(names));
		if (exp == null || exp.length() == 0)
			return null;
		HashMap<String, ReflectedObject> getters = new HashMap<String, ReflectedObject>();
		for (String n : names)
			getters.put(n, new ReflectedObject((Map<String, Double> m) -> m.get(n)));
		Expression e = new Expression(exp, getters);
		e.setOrder(names);
		return e;
	}

	/**
	 * Whether the aggregates of the values pass the expression; a null expression passes all. The
	 * getter is applied to the values only for aggregates other than SIZE.
	 */
	public boolean filter(Expression e, Collection<?> values) {
		// The values must be of type A. A getter returning null fails at doubleValue.
		return e == null || e.filterOrdered(aggregate(values, x -> getter.get((A) x).doubleValue()));
	}

	<X> HashMap<String, Double> aggregate(Collection<X> values, Function<X, Double> value) {
		HashMap<String, Double> m = new HashMap<String, Double>();
		for (Map.Entry<AggrFunktion, Pair<String, Integer>> en : aggregates.entrySet()) {
			// The getter runs once per value for every aggregate other than SIZE, so it runs again
			// for each one.
			double sum = 0, min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
			if (en.getKey() != AggrFunktion.SIZE)
				for (X x : values) {
					double d = value.apply(x);
					sum += d;
					min = Math.min(min, d);
					max = Math.max(max, d);
				}
			double v;
			switch (en.getKey()) {
			case SIZE: v = values.size(); break;
			case SUM: v = sum; break;
			// Values 2, 4 and 9 give SIZE 3, SUM 15, MEAN 5, MIN 2 and MAX 9. An empty collection
			// gives SIZE 0, SUM 0, MEAN NaN, MIN +infinity and MAX -infinity.
			case MEAN: v = values.size() == 0 ? Double.NaN : sum / values.size(); break;
			case MIN: v = min; break;
			default: v = max;
			}
			// If two aggregates share a name, the one iterated last wins.
			m.put(en.getValue().getFirst(), v);
		}
		return m;
	}
}
