/*
 * Runs CheckFusionEvidences with -evaledgren on one sample whose predictions come from three
 * fusion tools. It checks how many of the two validated fusions each tool finds, including
 * ChimeraScan under filters on mate and split counts.
 */
package genome.genefusion;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.BitSet;

import lmu.utils.BitSetXML;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CheckFusionEvidencesTest {
	@Test
	void evalEdgren(@TempDir File t) throws Exception {
		// The sample directory gets the mapping context and a combined.ctxml holding one empty
		// BitSet named combined.
		GFData.copy(GFData.context(), t, "mappingcontext.xml");
		BitSetXML c = new BitSetXML(12);
		c.add(new BitSet(), "combined");
		c.write(new File(t, "combined.ctxml"));
		String r = GFData.RES;
		// The sample table points S1 at the temporary directory that holds these files.
		File s = GFData.write(new File(t, "s.tsv"), "sample\treplicate\tpath\tgroup\nS1\t1\t" + t + "\tc\n");
		// Each method's predictions are read from its own resource directory.
		File p = GFData.write(new File(t, "p.tsv"), "sample\tmethod\treplicate\tpath\nS1\tchimerascan\t1\t" + r + "cs\nS1\tfusioncatcher\t1\t" + r
				+ "fc\nS1\tericscript\t1\t" + r + "eric\n");
		// The table lists two VALID fusions, ENSG01 with ENSG02 and ENSG01 with ENSG03, with split
		// and primer positions and junction and spanning counts.
		File v = GFData.write(new File(t, "v.tsv"), "sample\tg1\tg1_sym\tg2\tg2_sym\tstate\tscore\tsplit5\tsplit3\tprimer5\tprimer3\tnjunc\tnspanning\n"
				+ "S1\tENSG01\tN01\tENSG02\tN02\tVALID\t0\t199\t550\t-1\t-1\t1\t3\nS1\tENSG01\tN01\tENSG03\tN03\tVALID\t0\t599\t400\t569\t450\t2\t4\n");
		// One generated GTF serves as both -ericgtf and -fusgtf.
		String g = GFData.gtf(t).getPath();
		String out = GFData.human(CheckFusionEvidences.class, "-edgrentable", v.getPath(), "-prepsamples", s.getPath(), "-predictions", p.getPath(),
				"-ericgtf", g, "-fusgtf", g, "-evaledgren");
		// FusionCatcher finds both validated fusions, EricScript and ChimeraScan one each; ChimeraScan's
		// fusion has two spanning and two junction pairs, so it passes the filters asking for at most two
		for (String f : new String[] {"\tfusioncatcher: found: 2 ", "\tericscript: found: 1 ", "\tchimerascan.filt: found: 1 ",
				"\tchimerascanctxfilt.minmates=2.minsplits=2: found: 1 "})
			assertTrue(out.contains(f), f + "\n" + out);
		// No filter asking for three mates appears in the output.
		assertTrue(!out.contains("minmates=3"), out);
	}
}
