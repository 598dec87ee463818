/*
 * Checks FoldChangeOverview on one small data set. inputs() runs FoldChangeCalculator three times,
 * for genes, intergenic and intronic counts, into subdirectories of the temporary directory. It
 * returns the options that point the overview at those results and at the shared condition,
 * condition pair, organism and size factor files. with() appends the options of each test. The job
 * test checks the exported tables and plots, the second runs the program under SwingJob and checks
 * the captured window and the HTML page, and the third adds BAM samples and region tables so the
 * page shows read coverage.
 */
package genome.reads.readcount.foldchange;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import genome.utils.SwingJob;
import genome.utils.TestBams;
import testutil.Job;

class FoldChangeOverviewTest
{
	static final String R = "src/test/resources/foldchange_b/";

	/** the fold change tables of genes, intergenic and intronic regions (A1, A2 vs B1, B2), and the options naming them */
	static String[] inputs(File tmp) throws Exception
	{
		// d and counts are indexed together: index 0 is the gene table, 1 the intergenic one and 2
		// the intronic one.
		String[] d = { "genes", "ig", "intron" };
		String[] counts = { R + "ds/GENE.tsv", R + "igcounts.tsv", R + "introncounts.tsv" };
		for (int i = 0; i < 3; i++) {
			File od = new File(tmp, d[i]);
			od.mkdirs();
			// Only index 0 is run with type gene; the intronic counts go through the intergenic
			// type as well. All three runs take GENE.tsv as their summary.
			FoldChangeCalculator.main(new String[] { "-type", i == 0 ? "gene" : "intergenic", "-org", "small", "-conditions", R + "condmap.tsv",
					"-tsv", counts[i], "-summary", R + "ds/GENE.tsv", "-od", od.getPath() });
		}
		// These paths must name the directories made in the loop above; tmp + "/genes" is the same
		// directory as new File(tmp, "genes").
		return new String[] { "-gene", tmp + "/genes", "-gene_counts", counts[0], "-intergenic", tmp + "/ig", "-intergenic_counts", counts[1],
				"-intronic", tmp + "/intron", "-intronic_counts", counts[2], "-conditions", R + "condmap.tsv", "-condpairs", R + "condpairs.tsv",
				"-org", "small", "-sizefactors", R + "sizefactors.tsv" };
	}

	/**
	 * Returns a new array with a first and b after it, for example 20 options plus 2 gives 22;
	 * neither input is changed.
	 */
	static String[] with(String[] a, String... b)
	{
		String[] rv = new String[a.length + b.length];
		System.arraycopy(a, 0, rv, 0, a.length);
		System.arraycopy(b, 0, rv, a.length, b.length);
		return rv;
	}

	@Test
	void job(@TempDir File tmp) throws Exception
	{
		File ed = new File(tmp, "export");
		ed.mkdirs();
		Job j = Job.run(FoldChangeOverview.class, with(inputs(tmp), "-export", ed.getPath()));
		assertEquals(0, j.exit, j.out);
		List<String> ov = Files.readAllLines(new File(ed, "overview.tsv").toPath());
		// one differential gene, 5 intergenic regions (2 differential), 3 intronic ones (none)
		assertTrue(ov.get(1).startsWith("A\tB\t1\t5\t2\t0\t0\t3\t0\t0\t0\t"), ov.toString());
		// Per-pair results sit in a directory named by the two conditions joined with a dot, here
		// A.B.
		List<String> g = Files.readAllLines(new File(ed, "A.B/genes.tsv").toPath());
		// the p-values are those of the replicate consistency test (adjusted)
		assertTrue(g.stream().anyMatch(s -> s.startsWith("N01\tENSG01\tprotein_coding\tp.coding\tchr1\t1001\t2300\t+\ttrue\t0.00568937\t-1.8603\ttrue\t")), g.toString());
		// IG5 (antisense in ENSG01) and IN1 (intron of ENSG01) fall with their gene, but less:
		// measured against it they rise, and are not called
		String ig = Files.readString(new File(ed, "A.B/intergenic.tsv").toPath()), in = Files.readString(new File(ed, "A.B/intronic.tsv").toPath());
		// IG1 lies in no gene, so its gene column is empty and its own fold change is repeated in
		// the gene-relative columns.
		assertTrue(ig.contains("IG1\tchr1\t101\t600\ttrue\ttrue\t0.00179759\t-1.2172\t\t-1.2172\ttrue\t-1.2172\t0.00179759\ttrue\t"), ig);
		// (?s) lets .* run across lines, and the leading newline ties IG5 to the start of a line.
		// The relative value and p-value are matched only by pattern, with the p-value held
		// between 0.01 and 0.1.
		assertTrue(ig.matches("(?s).*\nIG5\tchr1\t1250\t1450\tfalse\ttrue\t0.00583773\t-1.1602\tN01\t-1.8603\ttrue\t0\\.[0-9]+\t0\\.0[1-9][0-9]*\tfalse\t.*"), ig);
		assertTrue(in.matches("(?s).*\nIN1\tchr1\t1201\t1500\ttrue\tfalse\t0.0130152\t-1.1871\t\t-1.1871\tN01\t-1.8603\tfalse\t0\\.[0-9]+\t[0-9.]+\tfalse\t.*"), in);
		// The loop also requires intronic.tsv to be non-empty, not only the two volcano plots.
		for (String f : new String[] { "genes_vulcano.png", "intergenic_vulcano.png", "intronic.tsv" })
			assertTrue(new File(ed, "A.B/" + f).length() > 0, f);
	}

	@Test
	void overviewPageAndTableWindow(@TempDir File tmp) throws Exception
	{
		File od = new File(tmp, "od");
		od.mkdirs();
		// Only the -od output is requested, so exactly one captured window, the table, is
		// expected.
		LinkedHashMap<String, BufferedImage> w = SwingJob.run(FoldChangeOverview.class, null, with(inputs(tmp), "-od", od.getPath()));
		assertEquals(1, w.size(), w.keySet().toString());
		BufferedImage table = w.values().iterator().next();
		// The window must be wider than 300 pixels and not fully white, which shows that something
		// was drawn.
		assertTrue(table.getWidth() > 300 && SwingJob.count(table, 0xffffff) < table.getWidth() * table.getHeight(), w.keySet().toString());
		String page = Files.readString(new File(od, "index.html").toPath());
		assertTrue(page.contains("<h1>CONDITION PAIR A vs B</h1>") && page.contains("examples for INTERGENIC"), page);
		assertTrue(new File(od, "imgs/img0001.png").length() > 0);
	}

	@Test
	void overviewExamplesShowTheReadCoverage(@TempDir File tmp) throws Exception
	{
		// the BAMs of A1, A2, B1, B2 (readcount_a) and the regions of the intergenic and intronic count tables
		StringBuilder st = new StringBuilder("name\tpath\tcutchrprefix\ttransformpairreadid\tautodetect\tpaired_end\tstrand_specific\tfr_sense\n");
		// Each SAM file is turned into a BAM in tmp by TestBams.bam. The row marks it paired-end,
		// strand specific and fr_sense, matching the header columns.
		for (String s : new String[] { "A1", "A2", "B1", "B2" })
			st.append(s + "\t" + TestBams.bam("src/test/resources/readcount_a/" + s + ".sam", tmp, s) + "\t\tfalse\tfalse\ttrue\ttrue\ttrue\n");
		Files.writeString(new File(tmp, "samples.tsv").toPath(), st);
		for (String t : new String[] { "ig", "intron" }) {
			StringBuilder r = new StringBuilder("regionid\tchr\tstrand\tregvec\tregiontype\n");
			// Skips the header of the count table and writes fields 0, 2, 3, 4-5 and 1 as
			// regionid, chr, strand, regvec and regiontype. Fields 4 and 5 are joined with a
			// hyphen into one span.
			Files.lines(new File(R + t + "counts.tsv").toPath()).skip(1).map(l -> l.split("\t"))
					.forEach(f -> r.append(String.join("\t", f[0], f[2], f[3], f[4] + "-" + f[5], f[1]) + "\n"));
			Files.writeString(new File(tmp, t + "regions.tsv").toPath(), r);
		}
		File od = new File(tmp, "od");
		od.mkdirs();
		SwingJob.run(FoldChangeOverview.class, null, with(inputs(tmp), "-od", od.getPath(), "-samples", tmp + "/samples.tsv", "-intergenic_regions",
				tmp + "/igregions.tsv", "-intron_regions", tmp + "/intronregions.tsv"));
		String page = Files.readString(new File(od, "index.html").toPath());
		// each example (IG1, IG3, IG5, IN1) is written with its coverage view
		assertEquals(4, page.split("read data:").length - 1, page);
	}
}
