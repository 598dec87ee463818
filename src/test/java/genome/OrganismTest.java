package genome;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class OrganismTest
{
	@Test
	void writesTheProteinsOfTheConfiguredGenome(@TempDir File tmp) throws Exception
	{
		File o = new File(tmp, "prot.fa");
		Job j = Job.run(Organism.class, "-org", "small", "-writeproteins", "-o", o.getPath());
		// The output is FASTA with protein:gene headers and each sequence on a single line.
		assertEquals(0, j.exit, j.out);
		// ENSP011 starts with a codon split over two exons, ENSP021 is read on the minus strand
		assertEquals(">ENSP011:ENSG01\nMKSPSL\n>ENSP021:ENSG02\nMAIAPYSH\n", Files.readString(o.toPath()));
	}
}
