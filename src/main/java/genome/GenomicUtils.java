package genome;

import java.util.Collection;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lmu.utils.FRuntimeException;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.tuple.Tuple3;

import protein.aminoacid.AminoAcidType;

/**
 * Static genome helpers. Genomic positions are 1-based; regions are half-open [x1,x2).
 * Local (gene) coordinates count from the 5' end of the gene: pos-start on '+', end-pos on '-',
 * where start and end are the inclusive gene bounds.
 */
public class GenomicUtils
{
	public static char getStrand(boolean strand) { return strand ? '+' : '-'; }

	/** '.' for an unknown strand */
	public static char getStrand(Boolean strand) { return strand == null ? '.' : getStrand(strand.booleanValue()); }

	/** "+"/"-" (or true/false); null for "." or an empty value */
	public static Boolean getStrand(String s)
	{
		if (s == null) return null;
		s = s.trim();
		// "true" and "false" are accepted as well, so a printed Boolean reads back.
		if (s.equals("+") || s.equalsIgnoreCase("true")) return true;
		if (s.equals("-") || s.equalsIgnoreCase("false")) return false;
		if (s.equals(".") || s.length() == 0 || s.equals("null")) return null;
		// Any other value throws, so a malformed strand column fails here instead of becoming
		// unknown.
		throw new FRuntimeException("invalid strand: >%s<", s);
	}

	public static String reverse_complement(String s)
	{
		char[] rc = new char[s.length()];
		for (int i = 0, n = s.length(); i < n; i++) {
			// Walks the input from its end. Characters other than ACGT in either case are copied
			// unchanged, and case is kept.
			char c = s.charAt(n - 1 - i);
			switch (c) {
				case 'A': c = 'T'; break;
				case 'T': c = 'A'; break;
				case 'C': c = 'G'; break;
				case 'G': c = 'C'; break;
				case 'a': c = 't'; break;
				case 't': c = 'a'; break;
				case 'c': c = 'g'; break;
				case 'g': c = 'c'; break;
				default: break;
			}
			rc[i] = c;
		}
		return new String(rc);
	}

	/** translates codon by codon from the first base; a trailing incomplete codon is dropped */
	public static String translate(String dna)
	{
		// Upper-cased so that the codon keys do not depend on input case.
		dna = dna.toUpperCase();
		StringBuilder sb = new StringBuilder(dna.length() / 3);
		// For a length of 10 this gives 3 codons, and the tenth base is ignored.
		for (int i = 0; i + 3 <= dna.length(); i += 3)
			sb.append(AminoAcidType.get(dna.substring(i, i + 3)));
		return sb.toString();
	}

	/** concatenates the half-open regions of a sequence, translated unless dna is set */
	public static String getSplicedSeq(String seq, Collection<? extends Pair<Integer, Integer>> regions, boolean dna)
	{
		StringBuilder sb = new StringBuilder();
		for (Pair<Integer, Integer> p : regions)
			sb.append(seq, p.getFirst(), p.getSecond());
		return dna ? sb.toString() : translate(sb.toString());
	}

	/**
	 * the spliced sequence of genomic half-open regions read 5' to 3' on the given strand,
	 * translated unless dna is set
	 */
	public static String getSplicedSeq(String chr, boolean strand, Collection<? extends Pair<Integer, Integer>> regions, GenomeSequenceExtractor gex, boolean dna)
	{
		Vector<Pair<Integer, Integer>> v = new Vector<Pair<Integer, Integer>>(regions);
		// Sorted by start so the concatenation follows genomic order whatever order regions has.
		// On '-' the whole join is then reverse complemented, which reads the last region first.
		v.sort((p1, p2) -> Integer.compare(p1.getFirst(), p2.getFirst()));
		StringBuilder sb = new StringBuilder();
		for (Pair<Integer, Integer> p : v)
			sb.append(gex.getGenomeSeq(chr, p.getFirst(), p.getSecond()));
		String s = strand ? sb.toString() : reverse_complement(sb.toString());
		return dna ? s : translate(s);
	}

	public static String getSplicedSeq(String chr, boolean strand, RegionVector rv, GenomeSequenceExtractor gex, boolean dna)
	{
		return getSplicedSeq(chr, strand, rv.getRegionPairs(), gex, dna);
	}

	public static String getGeneSeq(Gene g, GenomeSequenceExtractor gex)
	{
		// end + 1 turns the inclusive gene end into an exclusive one.
		return gex.getGenomeSeq(g.chr, g.start, g.end + 1, g.strand);
	}

	public static String getTranscriptSeq(Transcript t, GenomeSequenceExtractor gex)
	{
		Gene g = t.parentGene;
		return getSplicedSeq(g.chr, g.strand, t.getRegionVector(true), gex, true);
	}

	/** the protein sequence, or with cdna set the coding DNA */
	public static String getProteinSeq(Protein p, GenomeSequenceExtractor gex, boolean cdna)
	{
		Gene g = p.parentTranscript.parentGene;
		return getSplicedSeq(g.chr, g.strand, p.getCodingRegionVector(true), gex, cdna);
	}

	/** one codon per residue of pseq, placed on the coding regions (in coding order) with its bases from cdna */
	public static Vector<Codon> getCodons(List<? extends Region1D> regions, String pseq, String cdna)
	{
		Vector<Codon> rv = new Vector<Codon>();
		int ri = 0, rstart = 0;
		for (int i = 0; i < pseq.length(); i++) {
			int pos = 3 * i;
			// Moves to the region that holds the codon's first base, never past the last region.
			// With region lengths 4 and 10, codon 1 (pos 3) stays in region 0, and codon 2 (pos 6)
			// moves to region 1 at offset 2.
			while (ri < regions.size() - 1 && pos >= rstart + regions.get(ri).getX2() - regions.get(ri).getX1()) {
				rstart += regions.get(ri).getX2() - regions.get(ri).getX1();
				ri++;
			}
			Region1D r = regions.get(ri);
			Codon c = new Codon(i, r, pos - rstart);
			c.aa = pseq.charAt(i);
			// Stops at the end of cdna, so a short cdna leaves the rest of the codon unset.
			for (int k = 0; k < 3 && pos + k < cdna.length(); k++)
				c.codon[k] = cdna.charAt(pos + k);
			// The codon runs past its region. With length 4 and offset 3, 3+3 > 4, so the next
			// region is linked. The last region never gets one.
			if (pos - rstart + 3 > r.getX2() - r.getX1() && ri + 1 < regions.size())
				c.next_exon = regions.get(ri + 1);
			rv.add(c);
		}
		return rv;
	}

	/**
	 * Gene bounds are inclusive. On '-' with start=100 and end=200, position 200 maps to 0.
	 */
	public static int toLocal(int pos, Gene g) { return g.strand ? pos - g.start : g.end - pos; }

	/**
	 * Inverse of toLocal: on '+' start is added back, and on '-' end-pos is its own inverse.
	 */
	public static int toGlobal(int pos, Gene g) { return g.strand ? pos + g.start : g.end - pos; }

	/** inclusive positions of a pair; start and end are the inclusive gene bounds */
	public static Pair<Integer, Integer> toLocal(Pair<Integer, Integer> p, int start, int end, boolean strand)
	{
		// On '-' the ends swap so that first stays <= second. With end 200, (150,160) becomes
		// (40,50).
		return strand ? Pair.create(p.getFirst() - start, p.getSecond() - start) : Pair.create(end - p.getSecond(), end - p.getFirst());
	}

	/** half-open region; start and end are the inclusive gene bounds */
	public static Region1D toLocal(Region1D r, int start, int end, boolean strand)
	{
		// The x2 is exclusive, hence end + 1. With end 200, [150,161) (bases 150..160) becomes
		// [40,51), which matches the inclusive pair example.
		return strand ? new Region1D(r.getX1() - start, r.getX2() - start, r.getObject()) : new Region1D(end + 1 - r.getX2(), end + 1 - r.getX1(), r.getObject());
	}

	public static RegionVector toLocal(RegionVector rv, int start, int end, boolean strand)
	{
		return convert(rv, start, end, strand);
	}

	public static RegionVector toLocal(RegionVector rv, Gene g)
	{
		return convert(rv, g.start, g.end, g.strand);
	}

	public static RegionVector toGlobal(RegionVector rv, int start, int end, boolean strand)
	{
		// On '-' start is not used at all.
		return convert(rv, -start, end, strand);
	}

	public static RegionVector toGlobal(RegionVector rv, Gene g)
	{
		return toGlobal(rv, g.start, g.end, g.strand);
	}

	// [x1,x2) -> [x1-start,x2-start) on '+', [end+1-x2,end+1-x1) on '-' (its own inverse; toGlobal negates start)
	static RegionVector convert(RegionVector rv, int start, int end, boolean strand)
	{
		Vector<Region1D> v = new Vector<Region1D>();
		for (Region1D r : rv.getRegions())
			v.add(toLocal(r, start, end, strand));
		// Mirroring on '-' reverses the region order, so they are re-sorted to be added in
		// ascending order.
		if (!strand)
			v.sort((r1, r2) -> Integer.compare(r1.getX1(), r2.getX1()));
		RegionVector res = new RegionVector();
		for (Region1D r : v)
			res.addRegion(r);
		return res;
	}

	/**
	 * chr is any run without ':' or whitespace, and numbers may hold ','. The strand (+, - or .)
	 * is optional, and spaces are allowed around the parts.
	 */
	static final Pattern REGION = Pattern.compile("\\s*([^:\\s]+):([\\d,]+)\\s*-\\s*([\\d,]+)\\s*(?::\\s*([+\\-.]))?\\s*");

	static Matcher matchRegion(String s)
	{
		Matcher m = REGION.matcher(s);
		// matches() requires the whole string to fit, so trailing text is rejected.
		if (!m.matches()) throw new FRuntimeException("invalid region: >%s<, expected chr:start-end", s);
		return m;
	}

	/** chr:start-end (thousands separators allowed) */
	public static Tuple3<String, Integer, Integer> parseChrRegion(String s)
	{
		Matcher m = matchRegion(s);
		// "chr1:1,000-2,000" gives 1000 and 2000. Numbers beyond int range throw
		// NumberFormatException.
		return Tuple3.create(m.group(1), Integer.parseInt(m.group(2).replace(",", "")), Integer.parseInt(m.group(3).replace(",", "")));
	}

	/** chr:start-end:strand as written by GenomicRegion.toString */
	public static GenomicRegion parseStrandedChrRegion(String s)
	{
		Matcher m = matchRegion(s);
		// Group 4 is null without a strand part, which gives an unknown (null) strand. The
		// constructor takes the strand before the coordinates.
		return new GenomicRegion(m.group(1), getStrand(m.group(4)), Integer.parseInt(m.group(2).replace(",", "")), Integer.parseInt(m.group(3).replace(",", "")));
	}
}
