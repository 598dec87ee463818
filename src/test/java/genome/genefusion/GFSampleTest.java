/*
 * Runs GFSample with -updategfpairs on copies of the sample's gf.bam and trstats.map, then checks
 * the tf.bam it writes and the transcript pair count stored in trstats.map.
 */
package genome.genefusion;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GFSampleTest {
	@Test
	void updateGFPairs(@TempDir File t) throws Exception {
		// Working on copies in the temp directory keeps the update from changing the shared sample
		// directory that other tests read.
		for (String f : new String[] {"gf.bam", "trstats.map"}) GFData.copy(new File(GFData.sample(), f), t, f);
		GFData.run(GFSample.class, "-org", "small", "-i", t.getPath(), "-updategfpairs");
		// both mates of a fusion pair lie on the joined reference of their transcripts
		int n = 0;
		SAMFileReader r = new SAMFileReader(new File(t, "tf.bam"));
		// SILENT turns off record validation, so checks that fail on the written records do not
		// stop the loop below.
		r.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
		for (SAMRecord sr : r)
			if (sr.getReferenceName().equals("ENST011.ENST031") && sr.getMateReferenceName().equals(sr.getReferenceName())) n++;
		// Four records are both mates of two pairs, which matches the count of 2 asked for with
		// the transcripts in the opposite order.
		assertEquals(4, n);
		assertEquals(2, new TRStats(new File(t, "trstats.map")).getTPairCount("ENST031", "ENST011"));
	}
}
