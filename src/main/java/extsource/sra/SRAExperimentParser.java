package extsource.sra;

import genome.config.GenomicConfigManager;
import genome.reads.RNASeqBasicInfo;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import lmu.utils.DbConnection;
import lmu.utils.FRuntimeException;
import lmu.utils.Pair;
import lmu.utils.XMLUtils;

import org.jdom.Element;

/**
 * SRA experiment metadata, from an experiment package xml (EXPERIMENT, SAMPLE, RUN_SET, as in a
 * run directory's sra.xml) or from an SRA metadata database (table sra, see sql/sra_schema.sql)
 */
public class SRAExperimentParser
{
	public static class SRAExpInfo
	{
		public String experiment;
		public String title;
		/**
		 * Stays -1 when the taxon is unknown.
		 */
		public int taxid = -1;
		public boolean paired = false;
		public Vector<String> runs = new Vector<String>();
	}

	/** the experiment of an experiment package xml */
	public static SRAExpInfo parse(Element root)
	{
		SRAExpInfo ei = new SRAExpInfo();
		// The first EXPERIMENT element; the accession is null if there is none.
		Element exp = XMLUtils.getDescendantsByName(root, "EXPERIMENT").peekFirst();
		ei.experiment = exp == null ? null : exp.getAttributeValue("accession");
		ei.title = XMLUtils.getTextValueByPath(root, "EXPERIMENT", "TITLE");
		String taxid = XMLUtils.getTextValueByPath(root, "SAMPLE_NAME", "TAXON_ID");
		// A non-numeric taxon id throws.
		if (taxid != null)
			ei.taxid = Integer.parseInt(taxid);
		for (Element l : XMLUtils.getDescendantsByName(root, "LIBRARY_LAYOUT"))
			ei.paired |= l.getChild("PAIRED") != null;
		for (Element r : XMLUtils.getDescendantsByName(root, "RUN"))
			if (r.getAttributeValue("accession") != null)
				ei.runs.add(r.getAttributeValue("accession"));
		return ei;
	}

	/** the metadata database; runs without an entry are looked up in dir/run/sra.xml */
	public static class SRADB
	{
		static final String SQL = "select run_accession, experiment_accession, experiment_title, taxon_id, library_layout from sra";

		File dir;
		DbConnection con;

		public SRADB(File dir, DbConnection con)
		{
			this.dir = dir;
			this.con = con;
		}

		/** (experiment info, run id) per run of rows matching the where clause */
		Vector<Pair<SRAExpInfo, String>> query(String where, Object... params)
		{
			Vector<Pair<SRAExpInfo, String>> v = new Vector<Pair<SRAExpInfo, String>>();
			try {
				PreparedStatement ps = con.getConnection().prepareStatement(SQL + where);
				for (int i = 0; i < params.length; i++)
					ps.setObject(i + 1, params[i]);
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					SRAExpInfo ei = new SRAExpInfo();
					// Each row is one run, so each info holds just that run.
					ei.runs.add(rs.getString(1));
					ei.experiment = rs.getString(2);
					ei.title = rs.getString(3);
					// A null taxon_id reads as 0.
					ei.taxid = rs.getInt(4);
					// Layout matched by prefix, ignoring case: "paired" and "PAIRED_END" both
					// count.
					ei.paired = rs.getString(5) != null && rs.getString(5).toUpperCase().startsWith("PAIRED");
					v.add(Pair.create(ei, rs.getString(1)));
				}
				ps.close();
			} catch (SQLException se) {
				throw new FRuntimeException("sql error: %s while reading sra metadata (%s)", se, se.getMessage(), java.util.Arrays.toString(params));
			}
			return v;
		}

		/** the runs of an experiment; only those of the taxon if taxid >= 0 */
		public Vector<Pair<SRAExpInfo, String>> getRunsByExp(String exp, int taxid)
		{
			// A negative taxid means no taxon filter.
			return taxid < 0 ? query(" where experiment_accession = ?", exp) : query(" where experiment_accession = ? and taxon_id = ?", exp, taxid);
		}

		/** the experiment of a run, null if unknown */
		public SRAExpInfo getRunInfo(String run)
		{
			Vector<Pair<SRAExpInfo, String>> v = query(" where run_accession = ?", run);
			if (v.size() > 0)
				return v.get(0).getFirst();
			// Falls back to the run's sra.xml when the database has no row; null if that is
			// missing too.
			File xml = new File(new File(dir, run), "sra.xml");
			return xml.exists() ? parse(XMLUtils.getRootElement(xml)) : null;
		}
	}

	/** the basic info (organism, pairedness, title) of a run, which must be of the taxon */
	public static RNASeqBasicInfo getRNASeqInfo(SRADB sdb, String run, int taxid)
	{
		SRAExpInfo ei = sdb.getRunInfo(run);
		if (ei == null)
			throw new FRuntimeException("no sra metadata for run %s", run);
		// Also rejects runs whose taxon is unknown, unless taxid equals that marker value.
		if (ei.taxid != taxid)
			throw new FRuntimeException("run %s is of taxon %d, not %d", run, ei.taxid, taxid);
		RNASeqBasicInfo rbi = new RNASeqBasicInfo(GenomicConfigManager.getGenomicOrganism(taxid), taxid);
		rbi.paired = ei.paired;
		rbi.src = run;
		rbi.description = ei.title;
		return rbi;
	}
}
