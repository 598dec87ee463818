/*
 * Rewrites a name-sorted BAM whose read names have the form "<number>/<mate tag>" into one with
 * pairing flags and mate fields set, and with bases and qualities emptied. Records are buffered
 * per read number in open_mates, keyed by number and by whether the tag is "1". When the number
 * changes or the input ends, every buffered record is written. Each one gets its mate's strand,
 * start and reference copied from the buffered record with the other tag, or is marked
 * mate-unmapped if there is none.
 */
package genome.reads;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SimpleOptionParser;

import net.sf.samtools.BAMFileWriter;
import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMRecordIterator;

public class ContextMapBamFixer {
    /**
     * Splits read names at "/"; any name not giving exactly two parts aborts with an exception.
     */
    static FileUtils.RecordIterator csplitter = new FileUtils.RecordIterator("/");

    static final String CMAPFIRST = "1";

    public static void main(String[] args) {
        SimpleOptionParser cmd = new SimpleOptionParser("i", "o");
        cmd.setFile("i");
        if (!OptionParser.parseParams(args, true, false, true, cmd)) return;

        File name_sorted_bam = cmd.getFile("i");

        SAMFileReader sam_reader = new SAMFileReader(name_sorted_bam);
        sam_reader.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);

        SAMFileHeader sfh = sam_reader.getFileHeader().clone();
        SAMRecordIterator it = sam_reader.iterator();
        BAMFileWriter bfw = new BAMFileWriter(cmd.getFile("o"));
        bfw.setHeader(sfh);

        HashMap<Pair<Integer, Boolean>, SAMRecord> open_mates = new HashMap<Pair<Integer, Boolean>, SAMRecord>();

        int processed = 0;
        int last_id = -1;
        int n;
        while (true) {
            // n stays -1 once the input is exhausted, so the flush below still writes the last
            // group before the loop breaks.
            n = -1;
            SAMRecord sr = null;
            boolean firstofpair = false;
            if (it.hasNext()) {
                sr = it.next();
                String sp[] = csplitter.split(sr.getReadName());
                if (sp.length != 2) throw new FRuntimeException("invalid contextmap paired end name: %s", sr.getReadName());
                n = Integer.parseInt(sp[0]);
                firstofpair = CMAPFIRST.equals(sp[1]);
            }
            processed++;

            if (processed % 1000000 == 0) {
                System.out.printf("processed %2.2f Mio alignments...\n", ((double) processed) / 1000000d);
            }
            // dump the open mates to disk..
            if (sr == null || n != last_id) {
                // first find singletons
                for (Map.Entry<Pair<Integer, Boolean>, SAMRecord> e : open_mates.entrySet()) {
                    SAMRecord mate = open_mates.get(Pair.create(e.getKey().getFirst(), !(e.getKey().getSecond())));
                    SAMRecord tsr = e.getValue();
                    if (mate == null) {
                        tsr.setMateUnmappedFlag(true);
                        bfw.addAlignment(tsr);
                    } else {
                        tsr.setMateUnmappedFlag(false);
                        tsr.setMateNegativeStrandFlag(mate.getReadNegativeStrandFlag());
                        tsr.setMateAlignmentStart(mate.getAlignmentStart());
                        tsr.setMateReferenceIndex(mate.getReferenceIndex());
                        bfw.addAlignment(tsr);
                    }
                }
                open_mates.clear();
            }

            if (sr == null) break;

            // Out-of-order input is only reported; grouping still follows runs of equal
            // consecutive numbers, so records of one number split across runs are paired within
            // each run only.
            if (n < last_id)
                System.out.printf("input file (%s) is not name sorted got %d before %d\n", cmd.getFile("i"), last_id, n);
            last_id = n;

            // set pairing flags:
            sr.setFirstOfPairFlag(firstofpair);
            sr.setReadPairedFlag(true);

            sr.setReadString("");
            sr.setBaseQualityString("");

            // A second record with the same number and tag replaces the earlier one, which is then
            // not written.
            open_mates.put(Pair.create(n, firstofpair), sr);
        }

        bfw.close();
    }
}
