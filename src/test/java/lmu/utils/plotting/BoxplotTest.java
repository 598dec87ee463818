package lmu.utils.plotting;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import lmu.utils.ObjectGetter;
import lmu.utils.ReflectedObject;
import lmu.utils.Rplot;
import lmu.utils.Tuple;

/**
 * Checks Boxplot.getDataWithCoordinates. With objects and one ReflectedObject getter per box, it
 * yields one tuple per object: the object followed by its value in each box. With value vectors
 * and no objects, the object slot holds the string "null" and a shorter box gives null for the
 * later rows.
 */
class BoxplotTest {

	@Test
	void dataWithCoordinatesHasOneTuplePerObject() {
		// three objects, two boxes: the first and the second field of each
		Vector<Vector<Double>> objs = new Vector<>();
		// Object i is the vector [i, 10+i], so get(0) feeds box f0 and get(1) feeds box f1; object
		// 2 gives the tuple (object, 2.0, 12.0).
		for (int i = 0; i < 3; i++)
			objs.add(new Vector<>(Arrays.asList((double) i, 10. + i)));
		Boxplot b = new Boxplot("b", new Rplot.RPlotConfiguration(), objs, ObjectGetter.toVector(new String[] { "f0", "f1" }),
				new ReflectedObject("get", 0), new ReflectedObject("get", 1));
		HashSet<Tuple<Object>> expected = new HashSet<>();
		for (Vector<Double> o : objs)
			expected.add(new Tuple<Object>(o, o.get(0), o.get(1)));
		// Compared as sets, so the order of the tuples is not checked here.
		assertEquals(expected, new HashSet<>(b.getDataWithCoordinates()));

		// boxes of unequal length: the shorter box has no value for the later objects
		Boxplot u = new Boxplot("u", new Rplot.RPlotConfiguration(), null, ObjectGetter.toVector(new String[] { "a", "b" }),
				new Vector<>(Arrays.asList(1., 2., 3.)), new Vector<>(Arrays.asList(5.)));
		// Compared as a list: row order follows the values, and the single value 5 of the second
		// box fills only the first row.
		assertEquals(Arrays.asList(new Tuple<Object>("null", 1., 5.), new Tuple<Object>("null", 2., null),
				new Tuple<Object>("null", 3., null)), u.getDataWithCoordinates());
	}
}
