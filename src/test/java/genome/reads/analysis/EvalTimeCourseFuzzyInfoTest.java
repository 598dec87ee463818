package genome.reads.analysis;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EvalTimeCourseFuzzyInfoTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		String T = AnalysisJobs.RES + "tc/";
		AnalysisJobs.run(EvalTimeCourseFuzzyInfo.class, "-fuzzytable", T + "fuzzy.tsv", "-fcdir", T + "fc", "-timecourse", T + "timecourse.tsv",
				"-tcnamemapping", T + "tcnames.tsv", "-id2symbol", T + "id2symbol.tsv", "-genetsv", T + "genes.tsv", "-od", dir.getPath(), "-nooverview");
		// The overview page links the page of each reference, here tm0.html.
		assertTrue(AnalysisJobs.read(new File(dir, "tp.html")).contains("<a href='tm0.html'>link</a>"));
		// against wt_0: G1, G2 rise in the wild type (no change, ++, ++) and are up from the start in the knockout
		String h = AnalysisJobs.read(new File(dir, "ref0.html"));
		assertTrue(h.contains("heatmap: o,++,++ : 2 genes") && h.contains("heatmap: ++,++,++ : 2 genes"), h);
		assertTrue(h.contains("<li> num genes: 2<ul><li>wildtype: (WT,(nochange,++,++))</li>\n<li>knockout: (KO,(++,++,++))</li>"), h);
		// the knockout against its own first time point: G1, G2 up
		h = AnalysisJobs.read(new File(dir, "tm0.html"));
		assertTrue(h.contains("<h1>knockout  (wildtype)</h1>") && h.contains("heatmap: o,++,++ : 2 genes"), h);
	}
}
