package genome.genefusion;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;

import lmu.utils.Pair;

import net.sf.samtools.SAMRecord;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CheckFusionTranscriptsTest {
	@Test
	void job(@TempDir File t) throws Exception {
		File d = GFData.sample();
		String c = GFData.read(new File(d, "cands.tsv"));
		// reads 3 and 4 join ENSG01 and ENSG03 at two positions; read 9 (both mates forward) is no evidence
		assertTrue(c.contains("\nENSG01\tENSG03\t2\t2\t2\t2\t12.50\t"), c);
		// The header plus the single ENSG01-ENSG03 candidate.
		assertEquals(2, c.split("\n").length, c);
		// the transcript profile keeps read 6, mapped on ENST031 by its reverse mate only
		File m = GFData.copy(new File(d, "trprofile.map"), t, "p.map");
		assertEquals("[(6,false,601-631)]", "" + CheckFusionTranscripts.readMap(m).get("ENST031").rw_singletons);
		assertTrue(new File(d, "inserts.png").length() > 0);
	}

	@Test
	void mergesMatesByNumericReadId(@TempDir File t) throws Exception {
		File fw = GFData.bam(GFData.res("reads/fw.sam"), new File(t, "fw.bam"), false);
		File rw = GFData.bam(GFData.res("reads/rw.sam"), new File(t, "rw.bam"), false);
		Vector<Integer> ids = new Vector<>();
		CheckFusionTranscripts.ReadMappingComparer it = new CheckFusionTranscripts.ReadMappingComparer(fw, rw);
		while (it.hasNext()) {
			Pair<Integer, HashMap<File, Vector<SAMRecord>>> p = it.next();
			ids.add(p.getFirst());
			// read 1 maps on both isoforms of ENSG01, from both files
			if (p.getFirst() == 1) assertEquals("2 2", p.getSecond().get(fw).size() + " " + p.getSecond().get(rw).size());
		}
		// Ids come in numeric order, so 10 and 11 follow 9 rather than 1.
		assertEquals("[1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11]", "" + ids);
	}
}
