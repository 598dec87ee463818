package gedi.core.genomic;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * Stand-in for the GEDI genome browser (not served here): only the members this project calls.
 * The genome is read from a FASTA file (the path given to get) and held in memory.
 */
public class Genomic {
	LinkedHashMap<String, String> seqs = new LinkedHashMap<String, String>();

	/** the genome of the FASTA file at path (the name of a sequence is its header up to the first blank) */
	public static Genomic get(String path) {
		Genomic g = new Genomic();
		try (BufferedReader br = new BufferedReader(new FileReader(path))) {
			String l, name = null;
			StringBuilder sb = new StringBuilder();
			while ((l = br.readLine()) != null) {
				if (l.startsWith(">")) {
					if (name != null) g.seqs.put(name, sb.toString());
					name = l.substring(1).trim().split("\\s+")[0];
					sb.setLength(0);
				} else sb.append(l.trim());
			}
			if (name != null) g.seqs.put(name, sb.toString());
		} catch (IOException e) {
			throw new UncheckedIOException("cannot read genome " + path, e);
		}
		return g;
	}

	public Collection<String> getReferenceSequences() {
		return seqs.keySet();
	}

	/**
	 * the sequence at a location "name[+-]:start-end" (0 based, end exclusive; reverse complement
	 * for '-'); throws for an unknown name
	 */
	public CharSequence getSequence(String loc) {
		int c = loc.lastIndexOf(':');
		String name = loc.substring(0, c);
		boolean minus = name.endsWith("-");
		if (name.endsWith("+") || minus) name = name.substring(0, name.length() - 1);
		String seq = seqs.get(name);
		if (seq == null) throw new IllegalArgumentException("unknown reference: " + name);
		String[] se = loc.substring(c + 1).split("-");
		int s = Math.max(0, Integer.parseInt(se[0].replace(",", "").trim()));
		int e = Math.min(seq.length(), Integer.parseInt(se[1].replace(",", "").trim()));
		String r = seq.substring(Math.min(s, e), e);
		if (!minus) return r;
		StringBuilder sb = new StringBuilder(r.length());
		for (int i = r.length() - 1; i >= 0; i--) {
			char b = r.charAt(i);
			int k = "ACGTacgt".indexOf(b);
			sb.append(k < 0 ? b : "TGCAtgca".charAt(k));
		}
		return sb;
	}
}
