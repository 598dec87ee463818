/*
 * Answers genome annotation queries with SQL over a DbConnection to a database in the layout of an
 * Ensembl core database. Gene lookups go through loadGenes, which runs two queries with the same
 * where clause and parameters. The first query builds Gene objects keyed by internal gene id. The
 * second walks the transcript and exon rows to attach transcripts, exons and translations, and
 * then each gene is compiled. A protein lookup first finds the stable id of the protein's gene and
 * then loads that whole gene. Statements are closed once their rows are read, and SQL errors are
 * rethrown as FRuntimeException.
 */
package extsource;

import genome.Exon;
import genome.Gene;
import genome.GenomeAnnotationHandler;
import genome.Protein;
import genome.Transcript;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

import lmu.utils.DbConnection;
import lmu.utils.FRuntimeException;
import lmu.utils.Pair;
import lmu.utils.Region1D;

/**
 * genome annotation from an annotation database in the layout of an Ensembl core database (tables
 * seq_region, coord_system, gene, transcript, exon, exon_transcript, translation, xref; see
 * sql/ensembl_schema.sql). Coordinates are 1-based and inclusive as in the database.
 */
public class EnsemblDbHandler implements GenomeAnnotationHandler
{
	/**
	 * Has no where clause: callers append one, followed by the order. The left join on xref keeps
	 * genes that have no display label; their name is null.
	 */
	static final String GENE_SQL = "select g.gene_id, g.stable_id, g.biotype, sr.name, g.seq_region_start, g.seq_region_end, g.seq_region_strand, x.display_label"
			+ " from gene g join seq_region sr on sr.seq_region_id = g.seq_region_id left join xref x on x.xref_id = g.display_xref_id";
	/**
	 * Repeats the joins of GENE_SQL on gene, seq_region and xref so that the BY_ID, BY_NAME and
	 * BY_REGION fragments, which refer to g, sr and x, work in both queries. It returns one row
	 * per exon of each transcript, and the translation columns are null where a transcript has no
	 * translation.
	 */
	static final String STRUCTURE_SQL = "select t.gene_id, t.stable_id, t.biotype, e.stable_id, e.seq_region_start, e.seq_region_end,"
			+ " tl.stable_id, se.stable_id, tl.seq_start, ee.stable_id, tl.seq_end"
			+ " from gene g join seq_region sr on sr.seq_region_id = g.seq_region_id left join xref x on x.xref_id = g.display_xref_id"
			+ " join transcript t on t.gene_id = g.gene_id join exon_transcript et on et.transcript_id = t.transcript_id"
			+ " join exon e on e.exon_id = et.exon_id left join translation tl on tl.transcript_id = t.transcript_id"
			+ " left join exon se on se.exon_id = tl.start_exon_id left join exon ee on ee.exon_id = tl.end_exon_id";
	static final String BY_ID = " where g.stable_id = ?";
	static final String BY_NAME = " where x.display_label = ?";
	/**
	 * This is an inclusive overlap test: a gene at 100-200 matches a query for 200-300.
	 */
	static final String BY_REGION = " where sr.name = ? and g.seq_region_end >= ? and g.seq_region_start <= ?";
	static final String CHR_SQL = "select sr.name, sr.length from seq_region sr join coord_system cs on cs.coord_system_id = sr.coord_system_id"
			+ " where cs.`rank` = 1 order by sr.name";
	static final String PROTEIN_SQL = "select g.stable_id from translation tl join transcript t on t.transcript_id = tl.transcript_id"
			+ " join gene g on g.gene_id = t.gene_id where tl.stable_id = ?";
	/**
	 * Appends BY_REGION, so it takes chr, start and end as parameters, in that order.
	 */
	static final String REGION_SQL = "select g.stable_id, g.seq_region_start, g.seq_region_end from gene g"
			+ " join seq_region sr on sr.seq_region_id = g.seq_region_id" + BY_REGION + " order by g.seq_region_start";

	DbConnection con;

	public EnsemblDbHandler(DbConnection con)
	{
		this.con = con;
	}

	/**
	 * Binds params to the placeholders in order, starting at index 1. The caller closes the
	 * statement through rs.getStatement().
	 */
	ResultSet query(String sql, Object... params) throws SQLException
	{
		PreparedStatement ps = con.getConnection().prepareStatement(sql);
		for (int i = 0; i < params.length; i++)
			ps.setObject(i + 1, params[i]);
		return ps.executeQuery();
	}

	/** the genes matching the where clause, with transcripts, exons and proteins */
	Collection<Gene> loadGenes(String where, Object... params)
	{
		// Keyed by the internal gene_id, which the structure rows refer to. Its insertion order
		// keeps the chromosome and start order of the first query.
		LinkedHashMap<Integer, Gene> genes = new LinkedHashMap<Integer, Gene>();
		try {
			ResultSet rs = query(GENE_SQL + where + " order by sr.name, g.seq_region_start", params);
			while (rs.next()) {
				Gene g = new Gene(rs.getString(2), rs.getString(4), rs.getInt(7) > 0, rs.getInt(5), rs.getInt(6), rs.getString(3));
				g.name = rs.getString(8);
				genes.put(rs.getInt(1), g);
			}
			rs.getStatement().close();
			// Skips the second query when no gene matched.
			if (genes.isEmpty())
				return genes.values();
			// translation per transcript: protein id, start exon, start offset, end exon, end offset
			HashMap<Transcript, Object[]> translations = new HashMap<Transcript, Object[]>();
			// The same where clause and parameters limit these rows to the genes just loaded, so
			// genes.get finds the gene of each row.
			rs = query(STRUCTURE_SQL + where, params);
			while (rs.next()) {
				Gene g = genes.get(rs.getInt(1));
				Transcript t = g.transcripts.get(rs.getString(2));
				if (t == null) {
					g.transcripts.put(rs.getString(2), t = new Transcript(g, rs.getString(2)));
					t.biotype = rs.getString(3);
				}
				// An exon with no stable id gets the id gene:start-end, so rows with the same
				// coordinates share one Exon.
				String eid = rs.getString(4) != null ? rs.getString(4) : g.id + ":" + rs.getInt(5) + "-" + rs.getInt(6);
				Exon e = g.exons.get(eid);
				if (e == null) {
					g.exons.put(eid, e = new Exon(g, eid));
					e.abs_start = rs.getInt(5);
					e.abs_end = rs.getInt(6);
				}
				t.addExon(e);
				// Rows repeat for every exon of a transcript, so the translation is put again with
				// the same values. The offsets move from 1-based to 0-based: a seq_start of 1
				// becomes 0.
				if (rs.getString(7) != null)
					translations.put(t, new Object[] { rs.getString(7), rs.getString(8), rs.getInt(9) - 1, rs.getString(10), rs.getInt(11) - 1 });
			}
			rs.getStatement().close();
			// Proteins are built only after every row has been read, when each transcript holds
			// all its exons.
			for (Transcript t : translations.keySet()) {
				Object[] tl = translations.get(t);
				Protein p = new Protein(t, (String) tl[0], (String) tl[1], (String) tl[3], (Integer) tl[2], (Integer) tl[4]);
				t.protein = p;
				t.parentGene.proteins.put(p.id, p);
			}
		} catch (SQLException se) {
			throw new FRuntimeException("sql error: %s while reading genes from %s", se, se.getMessage(), con.getDbName());
		}
		for (Gene g : genes.values())
			g.compile();
		return genes.values();
	}

	@Override
	public String getAnnotationName()
	{
		return con.getDbName();
	}

	/** a gene by stable id or, failing that, by its display name; null if unknown */
	@Override
	public Gene getGene(String id)
	{
		// A display name can match several genes; the first one in chromosome and start order is
		// returned.
		Collection<Gene> g = loadGenes(BY_ID, id);
		if (g.isEmpty())
			g = loadGenes(BY_NAME, id);
		return g.isEmpty() ? null : g.iterator().next();
	}

	public Collection<Gene> getGenes()
	{
		return loadGenes("");
	}

	@Override
	public Protein getProtein(String id)
	{
		try {
			ResultSet rs = query(PROTEIN_SQL, id);
			String gid = rs.next() ? rs.getString(1) : null;
			rs.getStatement().close();
			// Loads the whole gene so that the returned Protein is the object loadGenes attached
			// to its transcript.
			Gene g = gid == null ? null : getGene(gid);
			return g == null ? null : g.proteins.get(id);
		} catch (SQLException se) {
			throw new FRuntimeException("sql error: %s while looking up protein %s", se, se.getMessage(), id);
		}
	}

	/** the database holds no protein sequences: null */
	@Override
	public String getProteinSeq(String id)
	{
		return null;
	}

	/** the sequence regions of the top level coordinate system with their lengths */
	@Override
	public Iterator<Pair<String, Integer>> getChromosomeLengths()
	{
		Vector<Pair<String, Integer>> v = new Vector<Pair<String, Integer>>();
		try {
			ResultSet rs = query(CHR_SQL);
			while (rs.next())
				v.add(Pair.create(rs.getString(1), rs.getInt(2)));
			rs.getStatement().close();
		} catch (SQLException se) {
			throw new FRuntimeException("sql error: %s while reading chromosome lengths from %s", se, se.getMessage(), con.getDbName());
		}
		return v.iterator();
	}

	/** the genes overlapping start..end (null for open) on chr, all genes for a null chr */
	@Override
	public Iterator<Gene> getGenes(String chr, Integer start, Integer end)
	{
		if (chr == null)
			return getGenes().iterator();
		// Open bounds become the int extremes, so the overlap clause excludes nothing on that
		// side.
		return loadGenes(BY_REGION, chr, start == null ? Integer.MIN_VALUE : start, end == null ? Integer.MAX_VALUE : end).iterator();
	}

	/** the regions of the genes overlapping start..end (null for open) on chr, each with its gene id */
	@Override
	public Vector<Region1D> getGeneRegions(String chr, Integer start, Integer end)
	{
		Vector<Region1D> v = new Vector<Region1D>();
		try {
			// Reads only the gene spans, without transcripts or exons, ordered by start.
			ResultSet rs = query(REGION_SQL, chr, start == null ? Integer.MIN_VALUE : start, end == null ? Integer.MAX_VALUE : end);
			while (rs.next())
				v.add(new Region1D(rs.getInt(2), rs.getInt(3), rs.getString(1)));
			rs.getStatement().close();
		} catch (SQLException se) {
			throw new FRuntimeException("sql error: %s while reading gene regions of %s", se, se.getMessage(), chr);
		}
		return v;
	}
}
