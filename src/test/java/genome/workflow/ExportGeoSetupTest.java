/*
 * Runs ExportGeoSetup with the GEO setup and template from the main resources, a database from
 * SraDb.create and a GSM-to-SRX table, writing into the test's temp directory. The first test
 * checks the sample table, the condition pair, the written setup and the config. The second maps
 * only two samples and expects the run to stop before the sample table is written.
 */
package genome.workflow;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class ExportGeoSetupTest
{
	static final String GEO = "src/main/resources/workflow/geo/";
	/**
	 * JUnit gives each test method its own new directory here, so the two tests do not see each
	 * other's files.
	 */
	@TempDir
	File tmp;

	Job export(String geo2sra) throws Exception
	{
		// The taxid passed here is what the third column of every sample table row is checked
		// against.
		return Job.run(ExportGeoSetup.class, "-setup", GEO + "setup.xml", "-geo2sra", geo2sra, "-od", tmp.getPath(), "-db", SraDb.create(),
				"-taxid", "1", "-templatexml", GEO + "template.xml");
	}

	@Test
	void jobWritesSampleTableOfTheRuns() throws Exception
	{
		Job j = export("src/test/resources/workflow/geo2sra.tsv");
		assertEquals(0, j.exit, j.toString());
		List<String> table = Files.readAllLines(new File(tmp, "sample.table").toPath());
		assertEquals("sra\tcondition\ttaxid", table.get(0));
		HashMap<String, String> run2cond = new HashMap<>();
		for (String l : table.subList(1, table.size())) {
			String[] sp = l.split("\t");
			assertEquals("1", sp[2]);
			run2cond.put(sp[0], sp[1]);
		}
		// Four runs in two conditions with two runs each, where the two conditions differ.
		assertEquals(4, run2cond.size());
		assertEquals(run2cond.get("SRR01"), run2cond.get("SRR02"));
		assertEquals(run2cond.get("SRR03"), run2cond.get("SRR04"));
		assertNotEquals(run2cond.get("SRR01"), run2cond.get("SRR03"));
		// control against treated, with the labels given to them
		assertEquals(List.of(run2cond.get("SRR01") + "\t" + run2cond.get("SRR03")), Files.readAllLines(new File(tmp, "condition.pairs").toPath()));
		assertTrue(Files.readString(new File(tmp, "setup.xml").toPath()).contains("id=\"GSM0000003\" label=\"treated_1\" sra_id=\"SRX03\" sra_samples=\"SRR03\""));
		// config.xml must record the absolute path of the output directory.
		assertTrue(Files.readString(new File(tmp, "config.xml").toPath()).contains("path=\"" + tmp.getAbsolutePath() + "\""));
	}

	@Test
	void comparedConditionWithoutRunsStops() throws Exception
	{
		// the treated replicates have no SRA experiment: they are skipped, then the comparison cannot be made
		File geo2sra = new File(tmp, "geo2sra.tsv");
		// Only the first two GSMs have an SRX, so GSM0000003 cannot be mapped, as checked below.
		Files.writeString(geo2sra.toPath(), "GSM0000001\tSRX01\nGSM0000002\tSRX02\n");
		Job j = export(geo2sra.getPath());
		assertNotEquals(0, j.exit, j.toString());
		assertTrue(j.out.contains("unknown sra mapping to gsm: >GSM0000003<"), j.out);
		assertTrue(j.out.contains("cannot map condition pair to idx: control"), j.out);
		assertFalse(new File(tmp, "sample.table").exists());
	}
}
