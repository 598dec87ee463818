/*
 * Rewrites paired-end read names in one of two modes. With a BAM input, a record name of the form
 * "x/1" or "x/2" is cut at the slash, and the mate number is moved into the pairing flags before
 * the record is copied to a new BAM file. Otherwise two four-line read files are walked in
 * lockstep. "/1" and "/2" are appended to the forward and reverse headers, and each pair is
 * written as two FASTA entries.
 */
package genome.utils;

import java.io.PrintWriter;
import java.util.Iterator;

import lmu.utils.FileUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SimpleOptionParser;

import net.sf.samtools.BAMFileWriter;
import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMRecordIterator;

public class PairedEnd2ContextMap {
	/**
	 * Parses the number between the first character and the first ':' (or the line end if there is
	 * no ':') and returns it with the cut position, so ">42:x" gives (42, 3). A non-numeric id
	 * raises a RuntimeException that quotes the id and the line.
	 */
	static Pair<Integer, Integer> parseId(String line) {
		int splitter = line.indexOf(':');
		boolean foundsplitter = splitter >= 0;
		if (splitter < 0)
			splitter = line.length();

		String id = line.substring(1, splitter);
		int idx = -1;
		try {
			idx = Integer.parseInt(id);
		} catch (NumberFormatException nfe) {
			throw new RuntimeException("cannot convert id to number: >" + id
					+ "< in line: " + line + " splitter found: " + foundsplitter);
		}
		return Pair.create(idx, splitter);
	}

	static String convert2(String line, String suffix) {
		return line + suffix;
	}

	/**
	 * Rebuilds a header from its first character, the id, the suffix and the text from the cut
	 * onward, so ">42:x" with (42, 3) and "/1" gives ">42/1:x".
	 */
	static String convert(String line, Pair<Integer, Integer> idx2start,String suffix) {
		return line.charAt(0) + "" + idx2start.getFirst() + suffix
				+ line.substring(idx2start.getSecond());

	}

	public static void main(String[] args) {
		SimpleOptionParser cmd = new SimpleOptionParser("rw", "fw", "o","bam","fwo","rwo");
		cmd.setFile("rw", "fw","bam");
		cmd.setOptional("rw", "fw","bam", "o","fwo","rwo");
		// configure parameters...
		if (!OptionParser.parseParams(args, true, false, true,
				new OptionParser[] { cmd }))
			return;
		
		if(cmd.isOptionSet("bam")) {
			FileUtils.RecordIterator rit = new FileUtils.RecordIterator('/');
			final SAMFileReader sam_reader = new SAMFileReader(cmd.getFile("bam"));
			sam_reader.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
			SAMRecordIterator sri = sam_reader.iterator();
			SAMFileHeader sfh = sam_reader.getFileHeader().clone();
			BAMFileWriter bfw = new BAMFileWriter(cmd.getFile("o"));
			bfw.setHeader(sfh);
			long starttime = System.currentTimeMillis();
			final String FIRST = "1";
			final String SECOND = "2";
			int nwritten = 0;
			int nreads = 0;
			while(sri.hasNext()) {
				SAMRecord sr = sri.next();
				String[] sp = rit.split(sr.getReadName());
				// Only names that split into exactly two parts on '/' are rewritten, and other
				// records are written unchanged. A mate label other than "1" or "2" still marks
				// the read as paired but clears both mate flags.
				if(sp.length ==2) {
					sr.setReadName(sp[0]);
					sr.setReadPairedFlag(true);
					sr.setFirstOfPairFlag(FIRST.equals(sp[1]));
					sr.setSecondOfPairFlag(SECOND.equals(sp[1]));
				}
				bfw.addAlignment(sr);
				if(++nreads%100000==0) {
					System.out.printf("reformatted %d reads\n", nreads);
				}
			}
			bfw.close();
			return;
		}

		Iterator<String[]> fw_it = FileUtils.getNLineIterator(
				cmd.getFile("fw"), 4);
		Iterator<String[]> rw_it = FileUtils.getNLineIterator(
				cmd.getFile("rw"), 4);
		PrintWriter fw_o = cmd.isOptionSet("fwo")?cmd.getWriter("fwo"):cmd.getWriter("o");
		// Without "rwo", reverse reads share the forward writer, so each pair is written
		// adjacently; the close at the end then runs only for a separate reverse writer.
		PrintWriter rw_o = cmd.isOptionSet("rwo")?cmd.getWriter("rwo"):fw_o;
		int nrecords = 0;
		// Stops as soon as either file runs out, so surplus records in the longer file are not
		// converted.
		while (fw_it.hasNext() && rw_it.hasNext()) {
			// shift forward line by line;
			String[] fw = fw_it.next();
			String[] rw = rw_it.next();
			// Malformed pairs are printed and skipped, and they do not count toward nrecords.
			if (fw.length < 3 || fw[0]==null || rw[0] ==null || fw[2] == null || rw[2]==null
					|| rw.length < 3) {
				System.out.printf("%s , %s \n", ObjectGetter.toVector(fw),
						ObjectGetter.toVector(rw));
				continue;
			}
			if (++nrecords % 100000 == 0) {
				System.out.printf("converted %2.2f Mio records\n",
						(nrecords / 1000000.0));
			}
			fw[0] = convert2(fw[0],  "/1");
			fw[2] = convert2(fw[2], "/1");
			rw[0] = convert2(rw[0],  "/2");
			rw[2] = convert2(rw[2], "/2");

			// The header's first character is replaced by '>' and only the header and the second
			// line of each record are written.
			fw_o.printf(">%s\n%s\n", fw[0].substring(1), fw[1]);
			rw_o.printf(">%s\n%s\n", rw[0].substring(1), rw[1]);
		}

		fw_o.close();
		if (cmd.isOptionSet("rwo"))
			rw_o.close();
	}
}
