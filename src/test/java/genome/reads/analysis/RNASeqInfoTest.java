package genome.reads.analysis;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

class RNASeqInfoTest
{
	@Test
	void job() throws Exception
	{
		String out = AnalysisJobs.run(RNASeqInfo.class, "-cfg", AnalysisJobs.RES + "rnaseq/config.xml", "-cattimecourse");
		// 5 genes; 4 change by more than 0.8 (log2) with p < 0.05 in B or C against A (ENSG03 does not)
		assertTrue(out.contains("diff overview: 5\n") && out.contains("got 4 signif genes somewhere"), out);
	}

	/** the time course evaluation once the config is read, as -showtctable runs it */
	@Test
	void timeCourseAfterConfig() throws Exception
	{
		// readConfig gives one RNASeqInfo per MODE; only the GENE entry is evaluated here.
		RNASeqInfo rsi = RNASeqInfo.readConfig(new File(AnalysisJobs.RES + "rnaseq/config.xml")).get(RNASeqInfo.MODE.GENE);
		rsi.evalTimeCourseFuzzyTable();
		// Null arguments ask for the whole table, so all 5 genes count, not only the 4 significant
		// ones.
		assertEquals(5, rsi.getTimeCourseTable(null, null).getSize());
	}
}
