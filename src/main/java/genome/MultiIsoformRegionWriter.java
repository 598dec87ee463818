package genome;

import genome.reads.readcount.MultiIsoformRegion;

import java.io.PrintWriter;
import java.util.TreeSet;

/** writes genes one line per isoform in the table format FileBasedIsoformRegionGetter reads */
public class MultiIsoformRegionWriter
{
	static final String HEADER = "id\tname\tbiotype\tsrc\tchr\tstrand\tstart\tend\tisoform\tisobiotype\tcoding\tregvec\tcodingvec";

	PrintWriter pw;

	/** the header is written unless appending to an existing table */
	public MultiIsoformRegionWriter(PrintWriter pw, boolean append)
	{
		this.pw = pw;
		// The header is skipped when appending, so an extended table keeps a single header line.
		if (!append)
			pw.println(HEADER);
	}

	public void write(Gene g, String src)
	{
		MultiIsoformRegion m = MultiIsoformRegion.createFromGene(g);
		// A TreeSet orders the isoforms by name, so the line order does not depend on map order.
		for (String iso : new TreeSet<String>(m.isoforms.keySet())) {
			String c = m.iso2coding.get(iso);
			// Null name, biotype, src or coding id become empty fields. codingvec is empty when
			// the isoform has no coding entry.
			pw.printf("%s\t%s\t%s\t%s\t%s\t%c\t%d\t%d\t%s\t%s\t%s\t%s\t%s\n", m.id, n(m.name), n(m.biotype), n(src), m.chr, GenomicUtils.getStrand(m.strand), m.start, m.end,
					iso, n(m.getIsoBioType(iso)), n(c), m.isoforms.get(iso).getSimpleRepresentation(), c == null ? "" : m.coding.get(c).getSimpleRepresentation());
		}
	}

	static String n(String s)
	{
		return s == null ? "" : s;
	}
}
