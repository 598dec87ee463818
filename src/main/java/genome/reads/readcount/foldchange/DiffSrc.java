package genome.reads.readcount.foldchange;

import java.util.HashMap;
import java.util.Vector;

import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;

/**
 * One replicate pair (repl1 of cond1 vs repl2 of cond2) and the fold changes measured between
 * them; exp_logfc is the log2 fold change the library sizes alone give.
 */
public class DiffSrc<A> {
	public String cond1, repl1, cond2, repl2;
	public String header1, header2; // count table columns of the two replicates
	public double sum1, sum2;
	public double exp_logfc;
	public Vector<DiffObject<A>> diffobjects = new Vector<DiffObject<A>>();
	public HashMap<A, DiffObject<A>> measured = new HashMap<A, DiffObject<A>>();
	public HashMap<String, DiffObject<A>> id2obj = new HashMap<String, DiffObject<A>>();

	public DiffSrc() {
	}

	public DiffSrc(String cond1, String repl1, String cond2, String repl2, double sum1, double sum2) {
		this.cond1 = cond1;
		this.repl1 = repl1;
		this.cond2 = cond2;
		this.repl2 = repl2;
		this.sum1 = sum1;
		this.sum2 = sum2;
		// Count table columns are the replicate names with DS_SUFFIX appended.
		header1 = repl1 + FoldChangeCalculator.DS_SUFFIX;
		header2 = repl2 + FoldChangeCalculator.DS_SUFFIX;
		// Library sizes 2e6 vs 1e6 give an expected log2 fold change of 1.
		exp_logfc = NumUtils.logN(sum1 / sum2, 2.0);
	}

	/** indexes the diff objects by their object, and by id when an id getter is given */
	public void compile(ObjectGetter.MapGetter<A, String> idgetter) {
		// Cleared so compile can be rerun after diffobjects change.
		measured.clear();
		for (DiffObject<A> d : diffobjects)
			measured.put(d.obj, d);
		if (idgetter != null)
			buildMap(idgetter);
	}

	public void buildMap(ObjectGetter.MapGetter<A, String> idgetter) {
		id2obj.clear();
		for (DiffObject<A> d : diffobjects)
			id2obj.put(idgetter.get(d.obj), d);
	}

	public DiffObject<A> getDiffObject(String id) {
		return id2obj.get(id);
	}

	@Override
	public String toString() {
		return String.format("%s.%s vs %s.%s (exp. log2fc: %2.3f)", cond1, repl1, cond2, repl2, exp_logfc);
	}
}
