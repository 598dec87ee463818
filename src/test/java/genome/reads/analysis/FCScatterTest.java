package genome.reads.analysis;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FCScatterTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		String R = AnalysisJobs.RES, F = R + "fcs/A.1.B.1/";
		// the four tables of one condition pair, for the TF EBNA2 with its peaks
		File files = new File(dir, "files.tsv");
		// One line per table: TF, tab, path; all four tables of the pair A.1.B.1.
		Files.writeString(files.toPath(), "EBNA2\t" + F + "genes.tsv\nEBNA2\t" + F + "intergenic.tsv\nEBNA2\t" + F + "nc_genes.tsv\nEBNA2\t" + F + "intronic.tsv\n");
		// The results of a pair go into a directory named after it, the TAD tables into files
		// named after TF and conditions.
		AnalysisJobs.run(FCScatter.class, "-tf2files", files.getPath(), "-tf2peaks", R + "fcs/tf2peaks.tsv", "-chromhmm", R + "chromhmm.bed",
				"-tad", R + "tads.tsv", "-od", dir.getPath());
		// the table with the peaks near each gene
		String g = AnalysisJobs.read(new File(dir, "A.1.B.1/genes_peaks.tsv"));
		assertTrue(g.contains("\t2\t1\t11_Weak_Txn,1_Active_Promoter\t1_Active_Promoter\n"), g);
		// significant entries (|fc| >= 1, consistent) per TAD they overlap: N01 (2.1) and N02 (-1.5), IG1, IN1
		String t = AnalysisJobs.read(new File(dir, "EBNA2_A.1_vs_B.1_tad_ov.tsv"));
		assertTrue(t.contains("1:2000-3800\t3\t3\t2\t1\t-1.5\t2.1\t1\t1\tIG1\t2\t2\tN01|N02\t0\t0\t\t0\t0\t\n"), t);
		// ... and contain: 2:400-1500 holds only the non-significant N03
		t = AnalysisJobs.read(new File(dir, "EBNA2_A.1_vs_B.1_tad_containing.tsv"));
		assertTrue(t.contains("1:900-2400\t2\t2\t2\t0\t0.0\t2.1\t0\t0\t\t1\t1\tN01") && !t.contains("2:400-1500"), t);
		// The plots must be written and non-empty.
		assertTrue(new File(dir, "A.1.B.1_genes_chrom.png").length() > 0 && new File(dir, "A.1.B.1/genes_vulcano.png").length() > 0);
	}

	/** without -tf2peaks the tables of the TF are written unextended */
	@Test
	void withoutPeaks(@TempDir File dir) throws Exception
	{
		String F = AnalysisJobs.RES + "fcs/A.1.B.1/";
		File files = new File(dir, "files.tsv");
		Files.writeString(files.toPath(), "EBNA2\t" + F + "genes.tsv\n");
		// Only the required -tf2files and -od.
		AnalysisJobs.run(FCScatter.class, "-tf2files", files.getPath(), "-od", dir.getPath());
		assertTrue(new File(dir, "A.1.B.1/genes_peaks.tsv").length() > 0 && new File(dir, "A.1.B.1/genes_vulcano.png").length() > 0);
	}
}
