/*
 * Solves a maximum-weight assignment between row and column indices over a sparse set of entries,
 * using the Hungarian (Munkres) method on a converted cost matrix. Callers add entries with add,
 * and calculate then compacts the used rows and columns, turns each value v into maxv - v, and
 * appends one auxiliary column per row. It then runs steps 1 to 6 as a state machine: each step
 * returns the next step number, and -1 ends the run. The steps share the starred and primed sets,
 * the cover arrays and last_primed. Matrix values are current only after values() or zeros() has
 * reapplied the row and column offsets.
 */
package lmu.utils.bipartitematching;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import lmu.utils.AutoResizeVector;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.Pair;

public class Munkres {

	Logger log = LogConfig.getLogger();

	/**
	 * one mapping entry with convenience coordinate, value and converted value to handle later adding to rows or columns
	 *
	 */
	class Mapping {
		/**
		 * Original row and column of a converted entry. They stay -1 on auxiliary entries, so
		 * calculate leaves a row matched to its auxiliary column out of both the assignment and
		 * the score.
		 */
		int orig_x = -1;
		int orig_y = -1;
		double orig_value = Double.NEGATIVE_INFINITY;

		/**
		 * Equality and hash use only the coordinate, so the starred and primed sets treat two
		 * mappings for the same cell as one, whatever their values.
		 */
		public int hashCode() {
			return coord.hashCode();
		}

		public boolean equals(Object obj) {
			Mapping m = (Mapping) obj;
			return this.coord.equals(m.coord);
		}

		public String toString() {
			return String.format("%s: %2.3f", coord, value);
		}

		/**
		 * value, orig_value and conv_value all start equal. compile later overwrites value and
		 * conv_value of converted entries with the cost, while orig_value keeps the caller's value
		 * for the score.
		 */
		public Mapping(int x, int y, double value) {
			coord = new Pair<Integer, Integer>(x, y);
			this.value = value;
			orig_value = value;
			conv_value = value;
		}

		Pair<Integer, Integer> coord;
		/**
		 * Working cost with the row and column offsets applied; conv_value holds the cost before
		 * any offset.
		 */
		double value;
		double conv_value = 0.0;
	}

	/**
	 * internal class to contain the matrix and give some helper functions for adding rows, cols
	 *
	 */
	class MunkresMatrix {
		// lookup: map row or column coordinates to the converted coordinates, e.g. skip empty rows and columns
		AutoResizeVector<Integer> rowindeces = new AutoResizeVector<>();
		AutoResizeVector<Integer> colindeces = new AutoResizeVector<>();

		/**
		 * K is the number of stars needed to finish, equal to non_empty_rows. ncols counts the
		 * real columns plus one auxiliary column per row.
		 */
		int non_empty_rows = 0, non_empty_cols = 0, ncols = 0, K = 0;

		Vector<Mapping> mappings = new Vector<>();
		Vector<Mapping> converted_mappings = new Vector<>();

		/**
		 * Per-row and per-column lists of converted entries, auxiliary ones included, indexed by
		 * compacted coordinate.
		 */
		AutoResizeVector<Vector<Mapping>> row_mappings = new AutoResizeVector<>();
		AutoResizeVector<Vector<Mapping>> col_mappings = new AutoResizeVector<>();

		/**
		 * Offsets that values() adds to conv_value, so steps 1 and 6 shift whole rows or columns
		 * without touching each entry.
		 */
		double[] row_add_values;
		double[] col_add_values;

		boolean _compiled = false;

		/**
		 * Marks the row and column as used by storing their own index; compile replaces these with
		 * dense indices. Clearing the flag makes the next compile rebuild.
		 */
		public void add(int x, int y, double value) {
			rowindeces.set(x, x);
			colindeces.set(y, y);
			mappings.add(new Mapping(x, y, value));
			_compiled = false;
		}

		/**
		 * Renumbers the non-null positions densely in ascending order and returns how many there
		 * are. For example, rows 0 and 2 used gives 0→0, 2→1 and returns 2.
		 */
		int convert(AutoResizeVector<Integer> v) {
			int ne = 0;
			for (int i = 0; i < v.size(); i++) {
				if (v.get(i) != null)
					v.set(i, ne++);
			}
			log.debug("converted: %s ne: %d", v, ne);
			return ne;
		}

		/**
		 * Registers a converted entry in the flat list and in its row and column lists, creating
		 * each list on first use.
		 */
		void insertConvertedMapping(Mapping cm) {
			int x = cm.coord.getFirst();
			int y = cm.coord.getSecond();

			converted_mappings.add(cm);

			Vector<Mapping> row = row_mappings.get(x);
			if (row == null)
				row_mappings.set(x, row = new Vector<>());
			row.add(cm);

			Vector<Mapping> col = col_mappings.get(y);
			if (col == null)
				col_mappings.set(y, col = new Vector<>());
			col.add(cm);
		}

		/**
		 * Builds the compacted copy of a caller entry and records its original coordinates, which
		 * calculate returns in the assignment.
		 */
		void addConvertedMapping(Mapping orig) {
			int x = rowindeces.get(orig.coord.getFirst());
			int y = colindeces.get(orig.coord.getSecond());
			Mapping cm = new Mapping(x, y, orig.value);
			cm.orig_x = orig.coord.getFirst();
			cm.orig_y = orig.coord.getSecond();
			insertConvertedMapping(cm);
		}

		void compile() {
			if (_compiled)
				return;

			non_empty_rows = convert(rowindeces);
			non_empty_cols = convert(colindeces);
			// maxv starts at 0, so when all values are negative, costs are measured from 0.
			double maxv = 0.0;
			for (Mapping m : mappings) {
				addConvertedMapping(m);
				maxv = Math.max(maxv, m.value);
			}
			// turn into a minimization problem: every entry is subtracted from the max value
			for (Mapping m : converted_mappings) {
				// With main's data the maximum is 9, so row 0 (values 1,2,3) becomes costs 8,7,6
				// and row 2 (values 3,6,9) becomes 6,3,0.
				m.value = m.conv_value = (maxv - m.value);
				log.debug("%s: %2.3f=%2.3f", m.coord, m.value, m.conv_value);
			}
			ncols = non_empty_cols + non_empty_rows;
			// add one auxiliary column per row with the max value, so every row can be assigned
			for (int i = 0; i < non_empty_rows; i++) {
				log.debug("aux %d,%d ->%2.3f", i, non_empty_cols + i, maxv);
				// An auxiliary cost of maxv equals an original value of 0, so a row can stay
				// unmatched without adding to the score.
				insertConvertedMapping(new Mapping(i, (non_empty_cols + i), maxv));
			}

			K = non_empty_rows; // min dimension is number of rows
			// Offsets start at zero, so until step 1 runs, each value equals its conv_value.
			row_add_values = new double[non_empty_rows];
			col_add_values = new double[ncols];
			_compiled = true;
			log.debug("compiled matrix: %d x %d (%d) elems: %d", non_empty_rows, ncols, non_empty_cols, mappings.size());
		}

		/**
		 * Every compacted row has at least its auxiliary entry, so a list exists for each row
		 * below non_empty_rows.
		 */
		Iterator<Mapping> row(int row) {
			return row_mappings.get(row).iterator();
		}

		Iterator<Mapping> col(int col) {
			return col_mappings.get(col).iterator();
		}

		/**
		 * Recomputes each entry's value from conv_value plus its row and column offsets, then
		 * returns a fresh iterator. Callers therefore see costs that reflect every prior add_row
		 * and add_col call.
		 */
		Iterator<Mapping> values() {
			Iterator<Mapping> it = converted_mappings.iterator();
			while (it.hasNext()) {
				Mapping m = it.next();
				double r = row_add_values[m.coord.getFirst()], c = col_add_values[m.coord.getSecond()];
				m.value = m.conv_value + r + c;
				// a rounding rest, small against the summed terms, is a zero
				if (Math.abs(m.value) < 1e-10 * (Math.abs(m.conv_value) + Math.abs(r) + Math.abs(c)))
					m.value = 0.0;
			}
			return converted_mappings.iterator();
		}

		void add_col(int col, double v) {
			col_add_values[col] += v;
		}

		void add_row(int row, double v) {
			row_add_values[row] += v;
		}

		/**
		 * Yields only mappings whose current value is exactly 0.0. The float equality relies on
		 * values() setting values within rounding of zero to 0.0.
		 */
		class ZIterator implements Iterator<Mapping> {
			Iterator<Mapping> it;
			Mapping m = null;

			public ZIterator(Iterator<Mapping> it) {
				this.it = it;
				calcNext();
			}

			void calcNext() {
				m = null;
				if (!it.hasNext())
					return;

				while (it.hasNext()) {
					m = it.next();
					log.debug("ZIterator next: %s", m);
					if (m.value == 0.0) {
						log.debug("will set next to: %s", m);
						return;
					}
					m = null;
				}
			}

			/**
			 * Returns null instead of throwing when no zero is left. The lookahead is advanced
			 * before the current zero is returned.
			 */
			public Mapping next() {
				if (m == null)
					return m;

				Mapping rv = m;
				calcNext();
				log.debug("next 0: %s", rv);
				return rv;
			}

			@Override
			public boolean hasNext() {
				return m != null;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}

		}

		/**
		 * Calls values() first, so the offsets are applied before zeros are tested.
		 */
		public Iterator<Mapping> zeros() {
			return new ZIterator(values());
		}

		public Vector<Pair<Integer, Integer>> remap() {
			// remap could be necessary, if there are entries which contain
			// values that are in rows, for which there is no row
			// or columns, for which there is not column
			return null;
		}
	}

	/**
	 * Indexes mappings by row and by column. Adding replaces any earlier mapping with the same row
	 * or column in that map, and remove deletes by coordinate whichever mapping is stored there.
	 */
	static class MappingLookup {

		HashMap<Integer, Mapping> x_map = new HashMap<Integer, Munkres.Mapping>();
		HashMap<Integer, Mapping> y_map = new HashMap<Integer, Munkres.Mapping>();

		public Mapping getByX(int x) {
			return x_map.get(x);
		}

		public Mapping getByY(int y) {
			return y_map.get(y);
		}

		public void add(Mapping m) {
			x_map.put(m.coord.getFirst(), m);
			y_map.put(m.coord.getSecond(), m);
		}

		public void remove(Mapping m) {
			x_map.remove(m.coord.getFirst());
			y_map.remove(m.coord.getSecond());
		}

		public void clear() {
			x_map.clear();
			y_map.clear();
		}

	}

	MunkresMatrix matrix = new MunkresMatrix();

	/**
	 * Starred zeros form the current matching, at most one per row and column. Primed zeros are
	 * candidates found in step 4 and are cleared by step 5.
	 */
	HashSet<Mapping> starred = new HashSet<>();
	HashSet<Mapping> primed = new HashSet<>();

	boolean covered_columns[], covered_rows[];

	/**
	 * Entries never added are absent rather than infinite: they never become zero and so are never
	 * assigned.
	 */
	public void add(int x, int y, double value) {
		matrix.add(x, y, value);
		_compiled = false;
	}

	boolean _compiled = false;

	void compile() {
		if (_compiled)
			return;

		log.debug("start compiling");
		matrix.compile();

		covered_columns = new boolean[matrix.ncols];
		covered_rows = new boolean[matrix.non_empty_rows];
		_compiled = true;
	}

	/**
	 * Appends the original (row, column) pairs of the matched entries to assignment when it is not
	 * null, and returns the sum of their original values. For main's example the stars end on
	 * (0,1) and (2,2), giving score 2+9=11.
	 */
	public double calculate(Vector<Pair<Integer, Integer>> assignment) {
		compile();

		// Step 1 always leads to step 2; the loop runs until a step returns -1.
		int step = step_1();
		while (step > 0) {
			log.debug("next step: %d", step);
			switch (step) {
			case 1:
				break;
			case 2:
				step = step_2();
				break;
			case 3:
				step = step_3();
				break;
			case 4:
				step = step_4();
				break;
			case 5:
				step = step_5();
				break;
			case 6:
				step = step_6();
				break;
			}
		}

		double rv = 0.0;
		for (Mapping m : starred) {
			if (m.orig_value != Double.NEGATIVE_INFINITY && m.orig_x >= 0 && m.orig_y >= 0) {
				if (assignment != null) {
					log.debug("add: %s->%d,%d = %2.3f (%2.3f)", m.coord, m.orig_x, m.orig_y, m.orig_value, m.value);
					assignment.add(new Pair<>(m.orig_x, m.orig_y));
				}
				rv += m.orig_value;
			}
		}
		return rv;
	}

	/**
	 * Gives each row an offset of minus its smallest cost so every row has a zero. In the example,
	 * row 0 costs 8,7,6,9 get offset -6 and become 2,1,0,3.
	 */
	int step_1() {
		for (int i = 0; i < matrix.non_empty_rows; i++) {
			double minrow_value = Double.MAX_VALUE;
			Iterator<Mapping> it = matrix.row(i);
			while (it.hasNext()) {
				minrow_value = Math.min(minrow_value, it.next().value);
			}
			matrix.add_row(i, -minrow_value);
		}
		return 2;
	}

	Mapping last_primed = null;

	/**
	 * Stars each zero that shares no row or column with an earlier star, forming an initial
	 * partial matching. In the example (0,2) is starred and (1,2) is skipped because column 2 is
	 * taken.
	 */
	int step_2() {
		Iterator<Mapping> zeroIt = matrix.zeros();
		while (zeroIt.hasNext()) {
			Mapping m = zeroIt.next();
			log.debug("step 2 got NEXT ZERO: %s", m);
			boolean found = false;
			for (Mapping p : starred) {
				if (p.coord.getFirst().equals(m.coord.getFirst()) || p.coord.getSecond().equals(m.coord.getSecond())) {
					found = true;
					break;
				}
			}
			if (!found) {
				log.debug("add starred: " + m);
				starred.add(m);
			}
		}
		return 3;
	}

	/**
	 * Covers each column holding a star. Once the covered count reaches K, every row has a star
	 * and the run ends with -1.
	 */
	int step_3() {
		for (Mapping p : starred) {
			covered_columns[p.coord.getSecond()] = true;
		}
		int ncovered = 0;
		for (boolean b : covered_columns)
			if (b)
				ncovered++;

		if (ncovered == matrix.K)
			return -1;

		return 4;
	}

	/**
	 * Returns the first zero, in converted_mappings order, whose row and column are both
	 * uncovered, or null if there is none.
	 */
	Mapping find_uncovered_zero() {
		Iterator<Mapping> zeroIt = matrix.zeros();
		while (zeroIt.hasNext()) {
			Mapping m = zeroIt.next();
			log.debug("find unc next zero: %s row covered: %s col covered: %s", m,
					covered_rows[m.coord.getFirst()], covered_columns[m.coord.getSecond()]);
			if (covered_columns[m.coord.getSecond()] || covered_rows[m.coord.getFirst()]) {
				continue;
			}
			log.debug("FOUND UNCOVERED: %s", m);
			return m;
		}
		return null;
	}

	/**
	 * Primes uncovered zeros in a loop. A star in the same row covers that row and uncovers the
	 * star's column, exposing new zeros. With no uncovered zero left, step 6 creates one; a prime
	 * in a row without a star hands over to step 5 through last_primed. In the example, (0,1) is
	 * primed, row 0 is covered and column 2 uncovered, then (1,2) is primed.
	 */
	int step_4() {
		boolean done = false;
		while (!done) {
			Mapping zero = find_uncovered_zero();
			if (zero == null)
				return 6;

			log.debug("step4 got next zero: %s", zero);
			// prime the zero and look for a starred zero in its row
			primed.add(zero);
			last_primed = zero;

			Mapping chain = null;
			for (Mapping star : starred) {
				if (!star.coord.getFirst().equals(zero.coord.getFirst()))
					continue;
				// A row holds at most one star, since steps 2 and 5 keep the matching.
				assert (chain == null);
				chain = star;
			}

			if (chain != null) {
				// cover the row of the starred zero and uncover its column
				covered_rows[chain.coord.getFirst()] = true;
				covered_columns[chain.coord.getSecond()] = false;
				continue;
			}

			// no starred zero in the row: the primed zero starts an augmenting path
			return 5;
		}
		assert (false);
		return -1;
	}

	/**
	 * Follows the alternating path from last_primed: the star in its column, then the prime in
	 * that star's row, until a column has no star. Unstarring the path's stars and starring its
	 * primes grows the matching by one. The local sets shadow the fields of the same name. In the
	 * example, from (1,2) the path reaches star (0,2) and prime (0,1), so (0,1) and (1,2) end up
	 * starred.
	 */
	int step_5() {
		Mapping last_primed = this.last_primed;
		Mapping last_starred = null;

		HashSet<Mapping> primed = new HashSet<>();
		primed.add(last_primed);

		HashSet<Mapping> starred = new HashSet<>();
		while (true) {
			Mapping t = null;
			for (Mapping p : this.starred) {
				if (!p.coord.getSecond().equals(last_primed.coord.getSecond()))
					continue;
				assert (t == null);
				t = p;
			}

			if (t == null) // if there is no starred zero in the column
				break; // of the last primed zero, break

			last_starred = t;
			starred.add(last_starred);

			t = null;
			// Step 4 covered this star's row only after priming a zero in it, so a prime is
			// expected here.
			for (Mapping p : this.primed) {
				if (!p.coord.getFirst().equals(last_starred.coord.getFirst()))
					continue;
				assert (t == null);
				t = p;
			}
			last_primed = t;
			primed.add(last_primed);
		}

		for (Mapping p : starred) {
			this.starred.remove(p);
		}
		for (Mapping p : primed) {
			this.starred.add(p);
		}
		// Only the primes and the row covers are reset here; step 3 then covers the star columns
		// again.
		this.primed.clear();
		for (int i = 0; i < covered_rows.length; i++)
			covered_rows[i] = false;

		return 3;
	}

	/**
	 * Adds the smallest uncovered cost to covered rows and subtracts it from uncovered columns.
	 * Uncovered entries drop by minval, so at least one becomes zero; doubly covered entries rise,
	 * and singly covered ones stay. In the example, with column 2 covered the minimum is 1 at
	 * (0,1), so columns 0,1,3,4 get -1 and (0,1) becomes zero.
	 */
	int step_6() {
		// find minimum uncovered value
		double minval = Double.POSITIVE_INFINITY;

		Iterator<Mapping> it = matrix.values();
		while (it.hasNext()) {
			Mapping m = it.next();

			boolean covered = covered_rows[m.coord.getFirst()] || covered_columns[m.coord.getSecond()];
			if (covered)
				continue;
			if (minval <= m.value)
				continue;

			minval = m.value;

		}

		log.debug("step 6 found minval: %2.3f", minval);

		assert (0 < minval);
		assert (minval < Double.POSITIVE_INFINITY);

		for (int i = 0; i < matrix.non_empty_rows; i++) {
			if (covered_rows[i])
				matrix.add_row(i, minval);
		}

		for (int j = 0; j < matrix.ncols; j++) {
			if (!covered_columns[j])
				matrix.add_col(j, -minval);
		}

		return 4;
	}

	/**
	 * Runs the example, whose all-NI row is never added and so gets no compacted row. It then
	 * times 10000 random dense problems of 3 to 8 rows and 2 to 8 columns.
	 */
	public static void main(String[] args) {
		Locale.setDefault(Locale.UK);

		System.out.println("start...");
		LogConfig.configureLog(null, true);
		LogConfig.setLogLevel("debug", Munkres.class);
		double NI = Double.NEGATIVE_INFINITY;
		double[][] array = {{1, 2, 3}, {NI, NI, NI}, {3, 6, 9}};
		Munkres m = new Munkres();

		for (int i = 0; i < array.length; i++) {
			for (int j = 0; j < array[i].length; j++) {
				if (array[i][j] == NI)
					continue;
				m.add(i, j, array[i][j]);
			}
		}
		Vector<Pair<Integer, Integer>> result = new Vector<>();
		double score = m.calculate(result);
		System.out.printf("score: %2.3f result: %s\n", score, result);

		System.out.printf("test speed\n");
		long t1 = System.currentTimeMillis();
		for (int i = 0; i < 10000; i++) {
			m = new Munkres();
			// Raises the log level so debug output does not distort the timing.
			m.log.setLevel(Logger.LOGLEVEL.INFO);
			int ne1 = 3 + (int) (Math.random() * 6.);
			int ne2 = 2 + (int) (Math.random() * 7.);
			for (int i1 = 0; i1 < ne1; i1++) {
				for (int i2 = 0; i2 < ne2; i2++) {
					m.add(i1, i2, Math.random());
				}
			}
			Vector<Pair<Integer, Integer>> tresult = new Vector<>();
			m.calculate(tresult);
			long t2 = System.currentTimeMillis();
			System.out.printf("after: %d tests took: %.2f sec avg: %.2f sec %s\n", i + 1, (t2 - t1) / 1000., (t2 - t1)
					/ (1000. * (i + 1)), tresult);
		}

	}

}
