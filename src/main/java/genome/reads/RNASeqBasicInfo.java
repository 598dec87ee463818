/*
 * Holds metadata for an RNA-seq dataset: read count, organism, source, read layout, read lengths,
 * trim pairs and extra index names. getXML writes it as an rnaseqinfo element, and the Element
 * constructor reads it back using the same attribute and child names. strand_specific_inverse is
 * not part of the XML, so it keeps its default of false after reading. updateFilter applies the
 * layout to a ReadSelector, and main is a command-line tool that creates, queries or edits such a
 * file.
 */
package genome.reads;

import config.ConfigManager;

import genome.Organism;

import java.io.File;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Vector;

import lmu.utils.FileUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.UPair;
import lmu.utils.XMLUtils;

import org.jdom.Element;

public class RNASeqBasicInfo {
	public int number_reads;
	public int taxid;
	public String orgname;
	public boolean paired = false;
	public boolean strand_specific = false;
	public boolean strand_specific_inverse = false;
	public String src;
	public String description;
	public int fw_length;
	public int rw_length;
	public UPair<Integer> fw_trim = UPair.createU(0, 0);
	public UPair<Integer> rw_trim = UPair.createU(0, 0);

	public Vector<String> extra_indices = new Vector<String>();

	public RNASeqBasicInfo(Organism org, int taxid) {
		this.orgname = org == null ? "unknown" : org.getName();
		this.taxid = taxid;
	}
	public RNASeqBasicInfo(Organism org) {
		// Calls getTaxId on org before delegating, so this form needs a non-null organism; only
		// the two-argument constructor falls back to "unknown".
		this(org, org.getTaxId());
	}

	public RNASeqBasicInfo(File f) {
		this(XMLUtils.getRootElement(f));
	}

	public RNASeqBasicInfo(Element e) {
		number_reads = XMLUtils.getIntAttrib(e, "nreads", null);
		taxid = XMLUtils.getIntAttrib(e, "taxid", null);
		orgname = XMLUtils.getAttrib(e, "org", null, true);
		src = XMLUtils.getAttrib(e, "src", null, true);
		String extra = XMLUtils.getAttrib(e, "extraindices", null, false);
		// The extraindices attribute is optional and holds names joined by "|", the same separator
		// getXML uses when writing.
		if (extra != null) extra_indices = ObjectGetter.toVector(FileUtils.getRecordSplitter("|").split(extra));

		description = e.getChild("description").getText();
		Element l = e.getChild("layout");
		paired = XMLUtils.getBooleanAttrib(l, "paired", null);
		strand_specific = XMLUtils.getBooleanAttrib(l, "strandspec", null);
		fw_length = XMLUtils.getIntAttrib(l, "fw_length", null);
		// rw_length is read only for paired layouts, matching getXML, which writes it only then;
		// unpaired data keeps 0.
		if (paired) rw_length = XMLUtils.getIntAttrib(l, "rw_length", null);

		fw_trim = readTrimInfo(e.getChild("fwtrim"));
		rw_trim = readTrimInfo(e.getChild("rwtrim"));
	}

	/**
	 * Paired data is restricted to pairs. For strand-specific data the requested strand is flipped
	 * when strand_specific_inverse is set, so a request for true selects false; unstranded data
	 * leaves the strand untouched.
	 */
	public ReadSelector updateFilter(ReadSelector rs, boolean strand) {
		if (paired) rs.setOnlyPairs(paired);
		if (!strand_specific) return rs;
		rs.setStrand(strand_specific_inverse ? !strand : strand);
		return rs;
	}

	/**
	 * A trim pair is stored as an element whose fwtrim and rwtrim attributes hold the pair's first
	 * and second values, as readTrimInfo expects.
	 */
	Element getTrimInfo(String name, UPair<Integer> ti) {
		Element te = new Element(name);
		te.setAttribute("fwtrim", "" + ti.getFirst());
		te.setAttribute("rwtrim", "" + ti.getSecond());
		return te;
	}
	UPair<Integer> readTrimInfo(Element e) {
		return UPair.createU(XMLUtils.getIntAttrib(e, "fwtrim", null), XMLUtils.getIntAttrib(e, "rwtrim", null));
	}

	public Element getXML() {
		Element root = new Element("rnaseqinfo");
		root.setAttribute("nreads", "" + number_reads);
		root.setAttribute("taxid", "" + taxid);
		root.setAttribute("org", "" + orgname);
		root.setAttribute("src", "" + src);
		root.setAttribute("extraindices", StringUtils.join("|", (Collection) extra_indices));
		Element desc = new Element("description");
		desc.setText(description);
		Element layout = new Element("layout");
		root.addContent(layout);
		layout.setAttribute("paired", "" + paired);
		layout.setAttribute("strandspec", "" + strand_specific);
		layout.setAttribute("fw_length", "" + fw_length);
		if (paired) layout.setAttribute("rw_length", "" + rw_length);
		root.setAttribute("src", "" + src);
		root.addContent(desc);
		root.addContent(getTrimInfo("fwtrim", fw_trim));
		root.addContent(getTrimInfo("rwtrim", rw_trim));
		return root;
	}

	public void writeXML(File out) {
		java.io.PrintWriter pw = FileUtils.getWriter(out);
		pw.println(XMLUtils.prettyXML(getXML()));
		pw.close();
	}

	public static void main(String[] args) {
		SimpleOptionParser cmd = new SimpleOptionParser("init", "org", "update", "i", "get");
		cmd.setFile("i");
		cmd.setOptional("org", "init", "i", "get", "update");
		if (!OptionParser.parseParams(args, true, false, true, cmd)) return;

		// init mode
		if (cmd.isOptionSet("init")) {
			RNASeqBasicInfo rbi = null;
			// Without -org, a placeholder with organism "unknown" and taxid -1 is written.
			if (!cmd.isOptionSet("org")) rbi = new RNASeqBasicInfo(null, -1);
			else {
				Organism o = ConfigManager.getGenomicOrganism(cmd.getValue("org"));
				rbi = new RNASeqBasicInfo(o);
			}
			rbi.writeXML(cmd.getFile("init"));
			return;
		}

		RNASeqBasicInfo info = null;
		if (cmd.isOptionSet("i")) info = new RNASeqBasicInfo(cmd.getFile("i"));

		// get mode
		if (cmd.isOptionSet("get")) {
			String query = cmd.getValue("get");
			// The recognised queries are paired, nreads, taxid and extra; any other query prints
			// nothing.
			if (query.equals("paired")) System.out.println("" + info.paired);
			else if (query.equals("nreads")) System.out.println("" + info.number_reads);
			else if (query.equals("taxid")) System.out.println("" + info.taxid);
			else if (query.equals("extra")) System.out.println(StringUtils.join(" ", (Collection) info.extra_indices));
			return;
		}

		// update mode
		String[] sp = cmd.getValue("update").split(":");
		if (sp[0].equals("nreads")) info.number_reads = Integer.parseInt(sp[1]);
		if (sp[0].equals("src")) info.src = sp[1];
		if (sp[0].equals("paired")) info.paired = sp.length == 1 ? true : Boolean.parseBoolean(sp[1]);
		if (sp[0].equals("fwlength")) info.fw_length = Integer.parseInt(sp[1]);
		if (sp[0].equals("rwlength")) info.rw_length = Integer.parseInt(sp[1]);
		// Changes are written back to the same file only when -i was given.
		if (cmd.isOptionSet("i")) info.writeXML(cmd.getFile("i"));
	}

}
