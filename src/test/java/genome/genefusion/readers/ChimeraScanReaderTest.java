package genome.genefusion.readers;

import static org.junit.jupiter.api.Assertions.*;

import genome.GTFAnnotation;
import genome.genefusion.GFData;
import genome.genefusion.GeneFusion;

import java.io.File;
import java.util.Vector;

import lmu.utils.ObjectGetter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChimeraScanReaderTest {
	@Test
	void job() throws Exception {
		// This is the shared output of GFData.chimeraScan, built once per run.
		File d = GFData.chimeraScan();
		String g = GFData.read(new File(d, "gf_overview.tsv")).split("\n")[1];
		// one split with two junction and two spanning pairs; on each side six pairs end before the split, one crosses it
		assertEquals("0\tENSG01\tN01\tENSG03\tN03\tInterchromosomal\t4.5\t1\t(600,400)\tprotein_coding\t2\t4\t2\t2\t6\t1\t6\t1\t0.0", g);
		assertTrue(new File(d, "html/split_0.jpg").length() > 0);
	}

	@Test
	void readsBedpeAndEncompassingPairs(@TempDir File t) throws Exception {
		ChimeraScanReader csr = new ChimeraScanReader(GTFAnnotation.getGTFWithLookup(GFData.gtf(t)),
				new ChimeraScanReader.TRSeqProvider(GFData.res("tr.fa")));
		Vector<ChimeraScanReader.ChimeraScanGF> v = csr.read(GFData.res("cs/chimeras.bedpe"));
		// the second line names no known transcript
		assertEquals(1, v.size());
		ChimeraScanReader.ChimeraScanGF gf = v.get(0);
		// end5p and start3p made local; spanning_frags are the junction fragments, total_frags the spanning ones
		assertEquals("(599,399)", "" + gf.split);
		assertEquals(2, gf.num_junction_frags);
		assertEquals(4, gf.num_spanning_frags);
		// the 5' transcript breaks after its listed end, the 3' one at its listed start
		assertEquals(300, ObjectGetter.first(gf.gi1.tr2pos).tpos);
		assertEquals(400, ObjectGetter.first(gf.gi2.tr2pos).tpos);
		// The mates are read from the cs resource directory into the tr_mappings of each fusion in
		// v.
		csr.getInfos(GFData.res("cs"), v);
		ChimeraScanReader.TranscriptMapping tm = gf.tr_mappings.get(0);
		assertEquals(2, tm.spanning_mates.size());
		// a mate crossing the split is cut in a part on t1 and one on t2, which follows t1 (600 bases)
		ChimeraScanReader.MappedReadPair j = ObjectGetter.filterOne(tm.junction_mates, m -> m.rid == 103);
		// 1000 is t2 position 400 plus the 600 bases of t1.
		assertEquals("285-300|1000-1015", "" + j.fw_mate);
		assertEquals(155, j.insert_size);
		assertEquals(1, ObjectGetter.filterOne(tm.spanning_mates, m -> m.rid == 102).fw_num_mm);
	}

	@Test
	void otherReadersByMethod(@TempDir File t) throws Exception {
		GTFAnnotation a = GTFAnnotation.getGTFWithLookup(GFData.gtf(t));
		Vector<GeneFusion> f = FusionCatcherReader.read(a, METHOD.get("fusioncatcher").getResultFile(GFData.res("fc")));
		// fusion points made local to their genes, on ENSG02 (- strand) from its end; the unknown gene is dropped
		assertEquals("[(599,400), (199,550)]", "" + ObjectGetter.map(f, g -> g.split));
		Vector<GeneFusion> e = EricScriptReader.read(a, null, METHOD.get("ericscript").getResultFile(GFData.res("eric")));
		assertEquals(1, e.size());
		assertEquals("(199,550) 3 5", e.get(0).split + " " + e.get(0).num_junction_frags + " " + e.get(0).num_spanning_frags);
		// A results file holding only this line reads as no fusions.
		File none = GFData.write(new File(t, "x.results.filtered.tsv"), "No Chimeric Transcript found!\n");
		assertEquals(0, EricScriptReader.read(a, null, none).size());
	}
}
