package genome.reads.readcount.foldchange;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import org.junit.jupiter.api.Test;

import lmu.utils.ObjectGetter;

class CalcReplicateConsistencyPvalueTest
{
	static Vector<Vector<Double>> v(double a1, double a2, double b1, double b2)
	{
		return ObjectGetter.toVector(ObjectGetter.toVector(a1, a2), ObjectGetter.toVector(b1, b2));
	}

	@Test
	void statisticRewardsAChangeTheReplicatesAgreeOn()
	{
		Vector<Vector<Double>> sizes = v(1, 1, 1, 1);
		double none = CalcReplicateConsistencyPvalue.getStat(sizes, v(100, 104, 98, 102));
		double consistent = CalcReplicateConsistencyPvalue.getStat(sizes, v(100, 104, 300, 296));
		// the same 3-fold mean change, but the replicates of each condition disagree
		double scattered = CalcReplicateConsistencyPvalue.getStat(sizes, v(40, 164, 150, 446));
		assertTrue(none < 1, "" + none);
		assertTrue(consistent > 100 * scattered && scattered > none, none + " " + consistent + " " + scattered);
		// the same counts from libraries 3 times larger in B show no change
		double bylib = CalcReplicateConsistencyPvalue.getStat(v(1, 1, 3, 3), v(100, 104, 300, 296));
		assertTrue(bylib < 2 && consistent > 500 * bylib, "" + bylib);
	}
}
