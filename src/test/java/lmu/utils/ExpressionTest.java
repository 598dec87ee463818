/*
 * Checks Expression both through its job and directly. The eval helper binds the names c1 to c4 to
 * ReflectedObject placeholders and fixes their order. It then evaluates an expression with values
 * passed by position in that order. The cases cover arithmetic precedence, comparisons with && and
 * ||, and set intersection.
 */
package lmu.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Set;

import org.junit.jupiter.api.Test;

import testutil.Job;

class ExpressionTest {

	@Test
	void jobParsesExpression() throws Exception {
		Job j = Job.run(Expression.class);
		assertEquals(0, j.exit, j.toString());
		assertTrue(j.out.contains("ref obj: c1, OP[- prio: 4], ref obj: c2"), j.out);
		assertTrue(j.out.contains("EXPR: >> [op:OP[- prio: 4] on true and true] <<"), j.out);
	}

	static Object eval(String expr, Object... values) {
		HashMap<String, ReflectedObject> vm = new HashMap<String, ReflectedObject>();
		String[] names = { "c1", "c2", "c3", "c4" };
		for(String n : names)
			vm.put(n, new ReflectedObject(true));
		Expression e = new Expression(expr, vm);
		// The order given here decides which value fills which name: the first value fills ${c1},
		// the second ${c2}, and so on.
		e.setOrder(names);
		return e.eval(values);
	}

	@Test
	void evaluatesWithPrecedence() {
		// (10 - 4) - (3 - 1) = 6 - 2 = 4.
		assertEquals(4.0, eval("(${c1} - ${c2}) - (${c3} - ${c4})", 10.0, 4.0, 3.0, 1.0));
		// The result 3 requires subtraction to group from the left, (10 - 4) - 3; grouping from
		// the right would give 9.
		assertEquals(3.0, eval("10 - 4 - 3", 0.0, 0.0, 0.0, 0.0));
		assertEquals(26.0, eval("2 * 3 + 4 * 5", 0.0, 0.0, 0.0, 0.0));
		String cond = "${c1} > 2 && ${c2} < -1.5 || ${c3} == 7";
		assertEquals(true, eval(cond, 3.0, -2.0, 0.0, 0.0));
		// Here c1 = 1 fails the && side, but c3 == 7 makes the || true; in the next case c3 = 6,
		// so both sides fail.
		assertEquals(true, eval(cond, 1.0, -2.0, 7.0, 0.0));
		assertEquals(false, eval(cond, 1.0, -2.0, 6.0, 0.0));
	}

	@Test
	void intersectsSetsOfEqualSize() {
		// {a,b} ^ {b,c} gives {b}; c3 and c4 are not used, so they get null.
		assertEquals(Set.of("b"), eval("${c1} ^ ${c2}", Set.of("a", "b"), Set.of("b", "c"), null, null));
	}
}
