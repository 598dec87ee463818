package genome.reads.readcount.fcestimator;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import genome.utils.SwingJob;
import genome.utils.TestBams;
import lmu.utils.ObjectGetter;
import lmu.utils.UPair;
import testutil.Job;

public class FCComparatorTest
{
	static final String D = "src/test/resources/foldchange_a/";

	static double log2(double d)
	{
		return Math.log(d) / Math.log(2);
	}

	@Test
	void job(@TempDir File dir) throws Exception
	{
		File out = new File(dir, "fc.tsv");
		Job j = Job.run(FCComparator.class, "-sampletable", D + "samples.tsv", "-condpairs", D + "condpairs.tsv", "-countbasedir", D + "fcc", "-outfile", out.getPath());
		assertEquals(0, j.exit, j.toString());
		// the sample table's header line is no sample
		assertTrue(j.out.contains("\n{A=ctrl, B=diff}\n"), j.out);
		List<String> l = Files.readAllLines(out.toPath());
		assertEquals(4, l.size());
		// log2((40 + 1) / (80 + 1)), A over B
		assertTrue(l.stream().anyMatch(x -> x.startsWith("ENSG01\tA\tB\t40.0000\t80.0000\tGENE\tCONTEXTMAP\t-0.982298\t")), l.toString());
		// local fold changes from the reads of A and B (fragments A : B, the first 50 bases of their mates)
		for (String s : new String[] { "A", "B" }) {
			new File(dir, s).mkdir();
			TestBams.bam(D + "bam/" + s + ".sam", new File(dir, s), "contextmap");
		}
		j = Job.run(FCComparator.class, "-sampletable", D + "samples.tsv", "-condpairs", D + "condpairs.tsv", "-countbasedir", dir.getPath(), "-localfoldchanges", dir.getPath(),
				"-gtf", "src/test/resources/genome/small.gtf", "-mapper", "CONTEXTMAP", "-outfile", out.getPath());
		assertEquals(0, j.exit, j.toString());
		Vector<LocalFoldChanges> v = LocalFoldChanges.readAll(new RandomAccessFile(new File(dir, "A.vs.B.CONTEXTMAP.lfc.out"), "r"));
		// ENSG01: 3 fragments in A (one spliced, only there), 2 in B; ENSG03: 3 in A, 4 in B
		assertEquals(log2(3 / 2.), v.get(0).getFragmentFoldChange(), 1e-12);
		assertEquals(log2(3 / 4.), v.get(1).getFragmentFoldChange(), 1e-12);
		assertArrayEquals(new int[] { 1 }, v.get(0).uniq_s1);
	}

	@Test
	void foldChangeSignsAndTails()
	{
		FCComparator.GeneFCObject go = new FCComparator.GeneFCObject("g", "a", "b");
		new FCComparator.StandardFCEstimator().estimateFC(3, 0, go);
		new FCComparator.LFCEstimator().estimateFC(30, 10, go);
		new FCComparator.LFCDistributionEstimator().estimateFC(30, 10, go);
		// first count over second, with a pseudo count
		assertEquals(2, go.fold_changes.get("log2FC"), 1e-12);
		// odds of the first sample's Beta(31, 11) share: positive, its upper quantiles grow
		assertTrue(go.fold_changes.get("LFC") > 1 && go.fold_changes.get("LFC_0.50") < go.fold_changes.get("LFC_0.75")
				&& go.fold_changes.get("LFC_0.75") < go.fold_changes.get("LFC_0.90"));
		// log2 odds of the same share: the 5% quantile below the 95% one, the median that of LFC
		assertTrue(go.fold_changes.get("LFCQ_0.05") < go.fold_changes.get("LFCQ_0.95"));
		assertEquals(go.fold_changes.get("LFC_0.50"), go.fold_changes.get("LFCQ_0.50"), 1e-12);
		// size factors 2 : 1 shift every fold change down by 1
		FCComparator fcc = new FCComparator(null);
		fcc.getOrCreate("g", "a", "b").addFC("log2FC", 3);
		fcc.normalize_fold_changes(new HashMap<>(Map.of("a", 2.0, "b", 1.0)));
		assertEquals(2, fcc.getOrCreate("g", "a", "b").fold_changes.get("log2FC"), 1e-12);
		// the narrowest window over half of the sorted values (4 of 7)
		assertEquals(UPair.createU(10.0, 12.5), FCComparator.smallestIntervalContaining(ObjectGetter.toVector(0.0, 1.0, 2.0, 10.0, 11.0, 12.0, 12.5), 0.5));
		// no values (LFCViewer's "gene info" for a mapper without data): no interval
		assertEquals(UPair.createU(-1.0, -1.0), FCComparator.smallestIntervalContaining(new Vector<Double>(), 0.95));
	}

	@Test
	void normFactorsOfASampleWithoutCounts(@TempDir File dir) throws Exception
	{
		// -normfactors writes an empty field for a sample without counts of that mapper, here A before B
		File f = new File(dir, "norm.tsv");
		Files.writeString(f.toPath(), "norm_type\tmapper\tcount_type\tA\tB\nDESeq\tSTAR\tGENE\t\t0.5\n");
		assertEquals(Map.of("B", 0.5), FCComparator.readNormFactors(f).values().iterator().next());
	}

	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void viewWithoutWrittenCounts(@TempDir File dir) throws Exception
	{
		File out = new File(dir, "fc.tsv");
		assertEquals(0, Job.run(FCComparator.class, "-sampletable", D + "samples.tsv", "-condpairs", D + "condpairs.tsv", "-countbasedir", D + "fcc", "-outfile", out.getPath()).exit);
		// the condition pair's details open without -writecounts, then with no differential expression results
		LinkedHashMap<String, BufferedImage> w = SwingJob.run(FCComparator.class, "condpair_details", "-sampletable", D + "samples.tsv", "-condpairs", D + "condpairs.tsv", "-outfile", out.getPath(), "-view");
		assertEquals(2, w.size(), w.keySet().toString());
	}
}
