package genome.reads;

import java.io.PrintWriter;

/**
 * One FASTQ entry: the header line (with its leading '@'), the sequence and the quality line.
 * fp is the file offset of the sequence line; readid is free for callers that number reads.
 */
public class FastQRecord {
	/**
	 * header keeps its leading '@', so write passes it through unchanged when no id is given.
	 */
	public StringBuffer header = new StringBuffer();
	public StringBuffer readseq = new StringBuffer();
	public StringBuffer qualstring = new StringBuffer();
	public int readlength = 0;
	public long fp = -1;
	public int readid = -1;
	int[] qual = null;

	public FastQRecord() {
	}

	/**
	 * readid is not reset, so a caller's numbering survives reuse; qual is dropped so getQuality
	 * parses the next quality line.
	 */
	void clear() {
		header.setLength(0);
		readseq.setLength(0);
		qualstring.setLength(0);
		readlength = 0;
		fp = -1;
		qual = null;
	}

	/** phred qualities (quality char - 33), parsed once per record */
	public int[] getQuality() {
		if (qual == null) parseQual();
		return qual;
	}

	void parseQual() {
		qual = new int[qualstring.length()];
		// Phred+33: '!' gives 0 and 'I' gives 40.
		for (int i = 0; i < qual.length; i++) qual[i] = qualstring.charAt(i) - 33;
	}

	/** replaces the quality line and its parsed qualities */
	public void setQual(String q) {
		qualstring.setLength(0);
		qualstring.append(q);
		parseQual();
	}

	/** quality at i, 0 for an N base */
	public int getCombinedQual(int i) {
		if (readseq.charAt(i) == 'N') return 0;
		return getQuality()[i];
	}

	/** one char per base: c where the quality is below minq, else a blank */
	public String getQualInfo(int minq, char c) {
		return setQualInfo(minq, c, "");
	}

	/** info (padded with blanks to the read length) with c at the positions of quality below minq */
	public String setQualInfo(int minq, char c, String info) {
		int[] q = getQuality();
		StringBuilder sb = new StringBuilder(info);
		while (sb.length() < readlength) sb.append(' ');
		for (int i = 0; i < q.length && i < sb.length(); i++)
			if (q[i] < minq) sb.setCharAt(i, c);
		return sb.toString();
	}

	/** the header up to its first blank */
	public String getFirstHeaderPart() {
		String h = header.toString();
		int i = 0;
		while (i < h.length() && !Character.isWhitespace(h.charAt(i))) i++;
		return h.substring(0, i);
	}

	/** writes the record, named "@"+id (the original header for a null id), its quality as read */
	public void write(PrintWriter pw, String id) {
		pw.print((id == null ? header.toString() : "@" + id) + "\n" + readseq + "\n+\n" + qualstring + "\n");
	}

	/**
	 * writes bases start..end (end exclusive); a null start is 0, a null end the read length and an
	 * end <= 0 cuts that many bases from the end
	 */
	public void writeTrimmed(PrintWriter pw, String id, Integer start, Integer end) {
		int s = Math.min(start == null ? 0 : start, readlength);
		// With readlength 100, an end of -5 gives 95 and an end of 0 gives 100. e is never below
		// s, so the slice is at worst empty.
		int e = Math.max(s, Math.min(readlength, end == null ? readlength : end <= 0 ? readlength + end : end));
		pw.print(id == null ? header.toString() : "@" + id);
		pw.print('\n');
		pw.print(readseq.substring(s, e));
		pw.print("\n+\n");
		int ql = qualstring.length();
		// The quality line may be shorter than the sequence, so both bounds are clamped to its
		// length; a short line gives a shorter slice instead of an exception.
		pw.print(qualstring.substring(Math.min(s, ql), Math.min(e, ql)));
		pw.print('\n');
	}

	@Override
	public String toString() {
		return header + "\n" + readseq + "\n+\n" + qualstring;
	}
}
