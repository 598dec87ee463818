package analyses.ms;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import lmu.utils.FileUtils;

/**
 * Iterates over the identified spectra of a MaxQuant msms.txt: peptide sequence, the proteins it
 * matches and the experiment, numbered by the order in which the raw files first appear.
 */
public class MSMSReader implements Iterator<MSMSReader.MSMSEntry> {

	public static class MSMSEntry {
		public String seq, protein_match;
		public Integer expid;
	}

	Iterator<FileUtils.HeaderedReader> it;
	HashMap<String, Integer> raw2id = new HashMap<>();

	public MSMSReader(File msms) {
		it = FileUtils.getHrIterator(msms, new FileUtils.HeaderedReader("\t").add("Sequence").add("Proteins").add("Raw file"));
	}

	public boolean hasNext() {
		return it.hasNext();
	}

	public MSMSEntry next() {
		FileUtils.HeaderedReader hr = it.next();
		MSMSEntry e = new MSMSEntry();
		e.seq = hr.getString("Sequence");
		e.protein_match = hr.getString("Proteins");
		// The size is read before the insert, so raw files are numbered 0,1,2,… in order of first
		// appearance. The numbers therefore depend on the row order.
		e.expid = raw2id.computeIfAbsent(hr.getString("Raw file"), (r) -> raw2id.size());
		return e;
	}
}
