/*
 * Parses a GTF file into one MultiIsoformRegion per gene_id, keeping genes in file order. Exon and
 * CDS intervals are first collected per gene and per transcript or protein id. Once the whole file
 * is read, they are sorted into region vectors, each gene's bounds are refreshed by update, and it
 * is registered through add.
 */
package genome.reads.readcount;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import lmu.utils.FRuntimeException;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;

/**
 * Reads the genes of a GTF file (1-based inclusive, attributes key "value";) into memory: exons
 * of a transcript_id form an isoform, CDS lines the coding regions of its protein_id (the
 * transcript id if there is none).
 */
public class GFFBasedIsoformRegionGetter extends IsoformRegionGetter
{
	public GFFBasedIsoformRegionGetter(File gtf, String src, String version)
	{
		LinkedHashMap<String, MultiIsoformRegion> genes = new LinkedHashMap<String, MultiIsoformRegion>();
		// Gene id -> isoform or coding id -> intervals in file order, held until every line is
		// read so that exons listed apart still end up in one vector.
		HashMap<String, HashMap<String, Vector<Region1D>>> g2iso = new HashMap<>(), g2cds = new HashMap<>();
		try (InputStream in = new FileInputStream(gtf);
				BufferedReader br = new BufferedReader(new InputStreamReader(gtf.getName().endsWith(".gz") ? new GZIPInputStream(in) : in), 1 << 16)) {
			String l;
			while (null != (l = br.readLine())) {
				if (l.length() == 0 || l.charAt(0) == '#') continue;
				String[] sp = l.split("\t");
				if (sp.length < 9) throw new FRuntimeException("invalid gtf line in %s: %s", gtf.getAbsolutePath(), l);
				HashMap<String, String> a = attributes(sp[8]);
				String gid = a.get("gene_id");
				if (gid == null) continue;
				// The GTF end is inclusive, so adding 1 makes it half-open; for example, 100..200
				// becomes 100..201.
				int start = Integer.parseInt(sp[3]), end = Integer.parseInt(sp[4]) + 1;
				MultiIsoformRegion m = genes.get(gid);
				if (m == null) {
					// A '.' strand gives null (unstranded) and any value other than '+' gives
					// false; the biotype is gene_biotype, else gene_type.
					genes.put(gid, m = new MultiIsoformRegion(gid, a.get("gene_name"), a.getOrDefault("gene_biotype", a.get("gene_type")), sp[0], sp[6].equals(".") ? null : sp[6].equals("+")));
					m.start = start;
					m.end = end;
					m.src = src;
					m.src_version = version;
				}
				// Every line of the gene widens the bounds, even one without a transcript; update
				// replaces them with the merged exons if the gene has any.
				m.start = Math.min(m.start, start);
				m.end = Math.max(m.end, end);
				String tid = a.get("transcript_id");
				if (tid == null) continue;
				// The first line seen for a transcript fixes its biotype.
				if (!m.iso2biotype.containsKey(tid))
					m.iso2biotype.put(tid, a.getOrDefault("transcript_biotype", a.get("transcript_type")));
				if (sp[2].equals("exon"))
					g2iso.computeIfAbsent(gid, k -> new HashMap<>()).computeIfAbsent(tid, k -> new Vector<>()).add(new Region1D(start, end));
				else if (sp[2].equals("CDS")) {
					// A CDS without protein_id is keyed by its transcript id.
					String cid = a.getOrDefault("protein_id", tid);
					m.coding2iso.put(cid, tid);
					m.iso2coding.put(tid, cid);
					g2cds.computeIfAbsent(gid, k -> new HashMap<>()).computeIfAbsent(cid, k -> new Vector<>()).add(new Region1D(start, end));
				}
			}
		} catch (IOException e) {
			throw new FRuntimeException("i/o error: %s while reading %s", e.getMessage(), gtf.getAbsolutePath());
		}
		for (MultiIsoformRegion m : genes.values()) {
			toRV(g2iso.get(m.id), m.isoforms);
			toRV(g2cds.get(m.id), m.coding);
			m.update();
			add(m);
		}
	}

	static void toRV(HashMap<String, Vector<Region1D>> src, HashMap<String, RegionVector> dst)
	{
		if (src == null) return;
		for (Map.Entry<String, Vector<Region1D>> e : src.entrySet()) {
			RegionVector rv = new RegionVector();
			// Intervals are sorted by start before they are added, since lines may list them in
			// any order.
			e.getValue().sort((r1, r2) -> Integer.compare(r1.getX1(), r2.getX1()));
			for (Region1D r : e.getValue())
				rv.addRegion(r);
			dst.put(e.getKey(), rv);
		}
	}

	/** GTF attributes; repeated keys (tag) are joined by ',' */
	static HashMap<String, String> attributes(String s)
	{
		HashMap<String, String> a = new HashMap<String, String>();
		for (String kv : s.split(";")) {
			kv = kv.trim();
			// The key ends at the first space; a part without one, such as the empty text after a
			// trailing ';', is skipped.
			int sp = kv.indexOf(' ');
			if (sp < 0) continue;
			String v = kv.substring(sp + 1).trim();
			if (v.length() > 1 && v.charAt(0) == '"' && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
			// A repeated key joins its values, so tag "basic" and tag "CCDS" give "basic,CCDS".
			a.merge(kv.substring(0, sp), v, (o, n) -> o + "," + n);
		}
		return a;
	}
}
