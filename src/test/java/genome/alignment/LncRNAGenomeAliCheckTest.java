/*
 * Runs LncRNAGenomeAliCheck on a MAF list and the lncRNA annotations of mm10 and hg19 with one
 * thread. It checks that exactly one pair, l1 with h1, is reported with 20 bases.
 */
package genome.alignment;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class LncRNAGenomeAliCheckTest
{
	static final String R = "src/test/resources/genomecore/";

	@Test
	void pairsLncRNAsOfAlignedBlocks(@TempDir File tmp) throws Exception
	{
		File o = new File(tmp, "pairs.tsv");
		Job j = Job.run(LncRNAGenomeAliCheck.class, "-maflist", R + "maflist.txt", "-org1annot", R + "mm10_lnc.tsv",
				"-org2annot", R + "hg19_lnc.tsv", "-nthreads", "1", "-alioutd", tmp.getPath(), "-o", o.getPath());
		assertEquals(0, j.exit, j.out);
		List<String> l = Files.readAllLines(o.toPath());
		// A header is followed by one row giving each lncRNA's name and location, then the base
		// count.
		assertEquals(List.of("mm10_name\tmm10_loc\thg19_name\thg19_loc\tbp", "l1\tL1:l1(1+ lincRNA 990-1030)\th1\tH1:h1(1+ lincRNA 4990-5030)\t20"), l);
		// The directory given by -alioutd receives chr1.maf, here four lines long.
		assertEquals(4, Files.readAllLines(new File(tmp, "chr1.maf").toPath()).size());
	}
}
