package genome.reads.readcount;

import genome.GenomicUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

import lmu.utils.FRuntimeException;
import lmu.utils.RegionVector;

/**
 * Reads regions from a tab separated table with a header, as written by MultiIsoformRegionWriter
 * or by the intergenic and intronic region writers. Required columns: chr, strand, regvec (a
 * region vector in its simple representation). A line is an isoform (column isoform, else its
 * location chr:strand:start-end) of the region named in column id or gene (else the location);
 * optional columns: name, biotype, src, isobiotype, and coding with codingvec for its coding part.
 */
public class FileBasedIsoformRegionGetter extends IsoformRegionGetter
{
	public FileBasedIsoformRegionGetter(File f, String src, String version)
	{
		try (BufferedReader br = new BufferedReader(new FileReader(f))) {
			String l = br.readLine();
			// An empty file leaves the getter without regions.
			if (l == null) return;
			HashMap<String, Integer> h = new HashMap<String, Integer>();
			String[] header = l.split("\t");
			for (int i = 0; i < header.length; i++)
				h.put(header[i], i);
			for (String c : new String[] { "chr", "strand", "regvec" })
				if (!h.containsKey(c)) throw new FRuntimeException("missing column %s in %s, header: %s", c, f.getAbsolutePath(), l);
			while (null != (l = br.readLine())) {
				if (l.length() == 0) continue;
				// The -1 limit keeps trailing empty fields so short lines still index by header
				// position; get turns empty values into null.
				String[] sp = l.split("\t", -1);
				String chr = get(sp, h, "chr");
				Boolean strand = GenomicUtils.getStrand(get(sp, h, "strand"));
				RegionVector rv = RegionVector.parseSimpleRepresentation(get(sp, h, "regvec"));
				String loc = String.format("%s:%c:%d-%d", chr, GenomicUtils.getStrand(strand), rv.getX1(), rv.getX2());
				String id = get(sp, h, "id"), gene = get(sp, h, "gene"), iso = get(sp, h, "isoform"), coding = get(sp, h, "coding");
				// Lines sharing this id are isoforms of one region; an id falls back to gene, then
				// to the location.
				id = id != null ? id : gene != null ? gene : loc;
				iso = iso != null ? iso : loc;
				MultiIsoformRegion m = regions.get(id);
				if (m == null) {
					// name, biotype and src come from the first line of a region; later lines do
					// not change them. A src argument overrides the src column.
					regions.put(id, m = new MultiIsoformRegion(id, get(sp, h, "name"), get(sp, h, "biotype"), chr, strand));
					m.src = src != null ? src : get(sp, h, "src");
					m.src_version = version;
				}
				// A repeated isoform id replaces the earlier exons.
				m.isoforms.put(iso, rv);
				m.iso2biotype.put(iso, get(sp, h, "isobiotype"));
				if (coding != null) {
					m.coding.put(coding, RegionVector.parseSimpleRepresentation(get(sp, h, "codingvec")));
					m.coding2iso.put(coding, iso);
					m.iso2coding.put(iso, coding);
				}
			}
		} catch (IOException e) {
			throw new FRuntimeException("i/o error: %s while reading regions from %s", e.getMessage(), f.getAbsolutePath());
		}
		// Runs after all lines are read, so bounds and exons cover every isoform of the region.
		for (MultiIsoformRegion m : regions.values()) {
			m.update();
			add(m);
		}
	}

	/** the value of a column, null if the column is missing or the value empty */
	static String get(String[] sp, HashMap<String, Integer> h, String col)
	{
		Integer i = h.get(col);
		return i == null || i >= sp.length || sp[i].length() == 0 ? null : sp[i];
	}

	/** id -> region */
	public HashMap<String, MultiIsoformRegion> getRegionMap()
	{
		return regions;
	}
}
