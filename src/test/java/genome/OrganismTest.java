/*
 * Runs Organism as a command-line job through Job, which reports an exit status and the captured
 * output, then checks the files it writes. One test writes the protein FASTA of the configured
 * genome "small". The other builds an XML config in a temp folder with two organisms that share
 * one DNA file, the second with a GTF cut down to gene ENSG02, and checks the combined peptide
 * table.
 */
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
		// j.out is the failure message, so the job's log explains a nonzero exit.
		assertEquals(0, j.exit, j.out);
		// ENSP011 starts with a codon split over two exons, ENSP021 is read on the minus strand
		assertEquals(">ENSP011:ENSG01\nMKSPSL\n>ENSP021:ENSG02\nMAIAPYSH\n", Files.readString(o.toPath()));
	}

	@Test
	void checkpeptidesKeepsTheTablesOfAllOrganisms(@TempDir File tmp) throws Exception
	{
		// organism one has the small genome, organism two only its gene ENSG02
		String gtf = Files.readString(new File("src/test/resources/genome/small.gtf").toPath());
		Files.writeString(new File(tmp, "one.gtf").toPath(), gtf);
		// Cutting at the ENSG02 gene line keeps that gene and every line after it, so organism two
		// has no ENSG01.
		Files.writeString(new File(tmp, "two.gtf").toPath(), gtf.substring(gtf.indexOf("chr1\ttest\tgene\t3001")));
		Files.copy(new File("src/test/resources/genome/small.fa").toPath(), new File(tmp, "small.fa").toPath());
		// %1$s reuses the organism name for the path and every file name. Each organism therefore
		// gets its own lookup and mapping files while both share small.fa; relative="T" refers to
		// the basepath named T.
		String org = "<org name=\"%s\" taxid=\"%d\" path=\"%1$s\"><dna path=\"small.fa\" relative=\"T\"/><gtf path=\"%1$s.gtf\" relative=\"T\"/>"
				+ "<genome_lookup path=\"%1$s.gl\" relative=\"T\"/><gtf_lookup path=\"%1$s.tl\" relative=\"T\"/>"
				+ "<gtf_gene2prot path=\"%1$s.p2g\" relative=\"T\"/><gtf_gene2tr path=\"%1$s.t2g\" relative=\"T\"/></org>\n";
		File xml = new File(tmp, "orgs.xml");
		// The basepath T is the temp folder, so the relative paths in each org element point into
		// it.
		Files.writeString(xml.toPath(), "<config><basepath name=\"T\" path=\"" + tmp + "\"/>\n" + String.format(org, "one", 1)
				+ String.format(org, "two", 2) + "</config>\n");
		File o = new File(tmp, "peps.tsv");
		Job j = Job.run(Organism.class, "-xml", xml.getPath(), "-checkpeptides", "-o", o.getPath());
		assertEquals(0, j.exit, j.out);
		String t = Files.readString(o.toPath());
		// one header, MKSPSL and MAIAPYSH of organism 1, MAIAPYSH of organism 2
		assertEquals(4, t.split("\n").length, t);
		// The header starts with the peptide column.
		assertTrue(t.startsWith("peptide\t") && t.contains("MKSPSL\t"), t);
	}
}
