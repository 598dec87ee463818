/*
 * Runs ClusterProteins for organism "small" from the main organisms.xml, with a BLAST output and a
 * similarity table. It checks that the written FASTA holds exactly one record.
 */
package genome.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class ClusterProteinsTest
{
	static final String R = "src/test/resources/genomecore/";

	@Test
	void writesOneRepresentativePerGroup(@TempDir File tmp) throws Exception
	{
		File o = new File(tmp, "repr.fa");
		// The whole file is compared as one string, so the single record, its line breaks and the
		// final newline must all match.
		Job j = Job.run(ClusterProteins.class, "-orgxml", "src/main/resources/config/organisms.xml", "-org", "small", "-blastout",
				R + "proteins.blast", "-i", R + "protsims.tsv", "-o", o.getPath());
		assertEquals(0, j.exit, j.out);
		// only the pair scored 85 passes the threshold of 80
		assertEquals(">ENSP021\nMAIAPYSH\n", Files.readString(o.toPath()));
	}
}
