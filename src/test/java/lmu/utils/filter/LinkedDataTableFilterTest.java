/*
 * Checks a filter that judges the rows of one table by aggregates over the rows of a linked table.
 * It runs once through the filter's command-line job on the transcript and gene files, and once
 * directly. In the direct test, a per-transcript gene aggregate or a combined expression decides
 * which transcript ids pass. Both tests read the same two resource files, so every expected count
 * and id depends on their rows.
 */
package lmu.utils.filter;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import lmu.utils.DataTable;
import lmu.utils.ObjectGetter;
import testutil.Job;

class LinkedDataTableFilterTest {
	/**
	 * Both tests share these two files; the ids T1 to T5 and G1 to G4 in the assertions come from
	 * their rows.
	 */
	static final String TR = "src/test/resources/plots/transcripts.tsv", GENES = "src/test/resources/plots/genes.tsv";

	@Test
	void jobKeepsTranscriptsOfGenesWithManyIntrons() throws Exception {
		Job j = Job.run(LinkedDataTableFilter.class, TR, GENES);
		assertEquals(0, j.exit, j.toString());
		// G1 (5) and G3 (4) have more than 3 introns, G4 (3) not; T1, T2 (G1) and T4 (G3) pass
		assertTrue(j.out.contains("got 2/4 lincrna genes"), j.out);
		assertTrue(j.out.contains("got 3/5 filtered"), j.out);
	}

	/**
	 * Picks the one filter item with the given name. As the lookups below show, the names start
	 * with the prefix passed to getReverseLinkerFilter ("genes"), as in genes.num_introns.max or
	 * genes.combined.
	 */
	static FilterItem<String> item(LinkedDataTableFilter<String> f, String name) {
		return ObjectGetter.filterOne(f.getFilterItems(), i -> i.filtername.equals(name));
	}

	@Test
	void aggregatesOverLinkedRowsAcceptOrReject() {
		DataTable tr = DataTable.readFile(new File(TR), "\t");
		DataTable genes = DataTable.readFile(new File(GENES), "\t");
		// Links each transcript row to gene rows by matching its gene column against the genes' id
		// column. The aggregates are taken over the table given to setFilteredTable. That table is
		// set right after this call and is replaced further down to change which gene rows count
		// as linked.
		LinkedDataTableFilter<String> f = LinkedDataTableFilter.getReverseLinkerFilter(tr, "tr", "gene",
				DataTableFilterGetter.getOnString(genes, "id"), "id", "genes");
		f.setFilteredTable(genes);
		Vector<String> trs = tr.getColumn("tr", false), skipped = new Vector<String>();
		// Sets the first filter of the max aggregate to ">= 4". Every id that fails goes into
		// skipped, so skipped ends up holding exactly the ids that were not returned.
		item(f, "genes.num_introns.max").getFilters().get(0).set("4", ">=");
		assertEquals(ObjectGetter.toVector("T1", "T2", "T4"), item(f, "genes.num_introns.max").filter(trs, skipped));
		assertEquals(ObjectGetter.toVector("T3", "T5"), skipped);
		FilterItem<String> combined = item(f, "genes.combined");
		combined.setExpression("${genes.num_introns.avg} < 5 && ${genes.count} == 1");
		assertEquals(ObjectGetter.toVector("T3", "T4", "T5"), combined.filter(trs, new Vector<String>()));
		// only G1 and G2 as linked rows: T4 and T5 have none and are rejected, even by count >= 0
		f.setFilteredTable(genes.filterByIdx(ObjectGetter.toSet(0, 1)));
		combined.setExpression("${genes.count} >= 0");
		assertEquals(ObjectGetter.toVector("T1", "T2", "T3"), combined.filter(trs, new Vector<String>()));
		// a blank expression passes everything
		combined.setExpression(" ");
		assertEquals(trs, combined.filter(trs, new Vector<String>()));
	}
}
