package fasta;

import java.io.File;
import java.util.HashMap;

import lmu.utils.Pair;

/** fasta reader returning (header, sequence) pairs; the header is the line without its '>' */
public class SimpleFastaReader extends FastaReader<String>
{
	public SimpleFastaReader(File f)
	{
		// The identity parser keeps the whole header line as the key.
		super(_h -> _h, f);
	}

	public SimpleFastaReader(File f, boolean gzip)
	{
		super(_h -> _h, f, gzip);
	}

	/** map header -> sequence */
	public static HashMap<String, String> readAll(File f)
	{
		return readAll(f, _h -> _h);
	}

	/** map key -> sequence, the key derived from the header; a later entry with the same key wins */
	public static HashMap<String, String> readAll(File f, HeaderParser<String> key)
	{
		HashMap<String, String> rv = new HashMap<String, String>();
		FastaReader<String> fr = new FastaReader<String>(key, f);
		// Reading to the end also closes the file.
		while (fr.hasNext()) {
			Pair<String, String> p = fr.next();
			// put replaces an earlier entry with the same key.
			rv.put(p.getFirst(), p.getSecond());
		}
		return rv;
	}
}
