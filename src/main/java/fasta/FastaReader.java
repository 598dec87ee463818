package fasta;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import lmu.utils.FRuntimeException;
import lmu.utils.Pair;

/**
 * Iterates over the entries of a fasta file (gzipped if the name ends with .gz) as
 * (parsed header, sequence) pairs; sequence lines are joined without line breaks.
 */
public class FastaReader<A> implements Iterator<Pair<A, String>>
{
	static final int LINE_WIDTH = 60;

	HeaderParser<A> parser;
	File file;
	BufferedReader br;
	// header of the next entry, null at the end of the file
	String header = null;

	public FastaReader(HeaderParser<A> parser, File f)
	{
		this(parser, f, f.getName().endsWith(".gz"));
	}

	FastaReader(HeaderParser<A> parser, File f, boolean gzip)
	{
		this.parser = parser;
		this.file = f;
		try {
			InputStream in = new FileInputStream(f);
			br = new BufferedReader(new InputStreamReader(gzip ? new GZIPInputStream(in, 1 << 16) : in), 1 << 16);
			String l;
			// Lines before the first '>' are skipped; a file without any header leaves header
			// null, so hasNext is false from the start.
			while (null != (l = br.readLine()) && !l.startsWith(">"))
				;
			setHeader(l);
		} catch (IOException e) {
			throw new FRuntimeException("i/o error: %s while opening fasta file %s", e.getMessage(), f.getAbsolutePath());
		}
	}

	void setHeader(String l) throws IOException
	{
		// A null line marks the end of the file and closes the reader, so next is only valid while
		// hasNext holds.
		header = l == null ? null : l.substring(1);
		if (header == null)
			br.close();
	}

	public boolean hasNext()
	{
		return header != null;
	}

	public Pair<A, String> next()
	{
		String h = header;
		StringBuilder sb = new StringBuilder();
		try {
			String l;
			while (null != (l = br.readLine()) && !l.startsWith(">"))
				sb.append(l.trim());
			setHeader(l);
		} catch (IOException e) {
			throw new FRuntimeException("i/o error: %s while reading fasta file %s", e.getMessage(), file.getAbsolutePath());
		}
		return Pair.create(parser.parse(h), sb.toString());
	}

	/** writes the sequence lines of an entry (the header is written by the caller) */
	public static void writeFasta(String seq, PrintWriter pw)
	{
		// 130 bases are written as lines of 60, 60 and 10; an empty sequence writes nothing.
		for (int i = 0; i < seq.length(); i += LINE_WIDTH)
			pw.println(seq.substring(i, Math.min(seq.length(), i + LINE_WIDTH)));
	}
}
