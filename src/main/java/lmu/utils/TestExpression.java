package lmu.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

/**
 * an expression tested on single objects: its named variables are read from the tested object
 * through their getters, the other references are resolved on it directly
 */
public class TestExpression extends Expression
{
	public TestExpression(String expr, HashMap<String, ReflectedObject> getters) {
		super(expr, getters);
	}

	public Object eval(Object o) {
		// Every named variable is bound to o before evaluation.
		for (String n : tokenizer.named_refobjs.keySet())
			assign(n, o);
		return super.eval(new Object[] {o});
	}

	public boolean filter(Object o) {
		// The expression must yield a Boolean. A null result throws NullPointerException on
		// unboxing.
		return (Boolean) eval(o);
	}

	/**
	 * if a value the expression reads from o is null, the answer is include_null
	 */
	public boolean filter(Object o, boolean include_null) {
		// The null check runs before evaluation, so the expression never sees these nulls.
		if (hasNull(o))
			return include_null;
		return filter(o);
	}

	boolean hasNull(Object o) {
		for (Vector<ExprNode> v : tokenizer.named_refobjs.values())
			for (ExprNode n : v)
				if (n.ref_obj.get(o)==null)
					return true;
		return check_null(o);
	}

	public static<A> Vector<A> filter(String expr, Collection<A> data, boolean include_null) {
		TestExpression te = new TestExpression(expr, null);
		return ObjectGetter.filter(data, (a)->te.filter(a, include_null));
	}
}
