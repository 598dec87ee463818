/*
 * Copies a fake tree of differential results into a temp dir, puts its leaf directory into a file
 * list and runs CombineDiffExpResults to write a consensus table. The header and two gene rows of
 * that table are checked. diffdir is shared with DiffDiffCheckTest, which works on the copied leaf
 * directory.
 */
package genome.reads.readcount;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lmu.utils.FileUtils;
import testutil.Job;

class CombineDiffExpResultsTest
{
	/** the diff result tree (mapper/condpair/counttype/dstype) copied to dir/diff, as the jobs write into it */
	static File diffdir(File dir) throws Exception
	{
		File d = new File(dir, "diff/fake/A_VS_B/GENE/READ");
		// mkdirs creates all four levels below diff so the copies have a target. listFiles returns
		// null, and the loop throws, if the resource directory is missing.
		d.mkdirs();
		// Files.copy without options throws if the target file exists, so each call needs a fresh
		// dir.
		for (File f : new File(CountExtractorTest.R + "diff/fake/A_VS_B/GENE/READ").listFiles())
			Files.copy(f.toPath(), new File(d, f.getName()).toPath());
		// This returns the leaf READ directory, not dir/diff.
		return d;
	}

	@Test
	void job(@TempDir File dir) throws Exception
	{
		File d = diffdir(dir), list = new File(dir, "list.txt"), od = new File(dir, "od"), cons = new File(od, "cons.tsv");
		// The list holds one line, the leaf path; -basedir is dir/diff, the root of the same tree.
		Files.writeString(list.toPath(), d + "\n");
		od.mkdirs();
		Job j = Job.run(CombineDiffExpResults.class, "-filelist", list.getPath(), "-basedir", dir + "/diff", "-od", od.getPath(), "-consout", cons.getPath(),
				"-ginfo", CountExtractorTest.R + "ginfos.tsv");
		assertEquals(0, j.exit, j.out);
		// worst FDR and the smaller fold change of DESeq and edgeR
		String c = Files.readString(cons.toPath());
		assertTrue(c.startsWith("id\tsymbol\tdesc\tA_vs_B.worst_fdr\tA_vs_B.log2fc\n"), c);
		// DiffDiffCheckTest shows DESeq 0.003/0.92 and edgeR 0.0015/0.95 for ENSG03, so the worse
		// FDR 0.003 and the smaller fold change 0.92 come from DESeq.
		assertTrue(c.contains("ENSG03\tN03\tgene three\t0.003\t0.92\n"), c);
		assertTrue(c.contains("ENSG01\tN01\tgene one\t0.12\t-0.45\n"), c);
	}
}
