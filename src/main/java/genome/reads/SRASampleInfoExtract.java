/*
 * Adds sample description, experiment title and sample attributes to a run table. For every row it
 * opens sra.xml inside the row's path directory and reads those fields into an SRAInfo. It then
 * appends them as the new columns desc, title and tags and writes the table as CSV to o.
 */
package genome.reads;

import java.io.File;
import java.util.Vector;

import lmu.utils.DataTable;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;
import lmu.utils.UPair;
import lmu.utils.XMLUtils;

import org.jdom.Element;

public class SRASampleInfoExtract {
	static class SRAInfo {
		String id;
		File xml;
		String desc;
		String title;
		Vector<UPair<String>> tags;
	}
	public static void main(String[] args) {
		SimpleOptionParser cmd = new SimpleOptionParser("table","o");
		if(!OptionParser.parseParams(args,true,false,true,true,cmd)) return;
		DataTable dt = DataTable.readFile(cmd.getFile("table"));
		// One SRAInfo per table row, added in row order.
		Vector<SRAInfo> tags = new Vector<SRAInfo>();
		for(int i = 0; i < dt.getSize(); i++){
			ObjectGetter og = dt.getDataAt(i);
			SRAInfo si = new SRAInfo();
			si.id = og.getString("runid");
			File path = new File(og.getString("path"));
			si.xml = new File(path,"sra.xml");
			Element e = XMLUtils.getRootElement(si.xml);
			si.desc = XMLUtils.getTextValueByPath(e, "SAMPLE","DESCRIPTION");
			si.title = XMLUtils.getTextValueByPath(e, "EXPERIMENT","TITLE");
			// sample attributes as (tag, value) pairs
			si.tags = ObjectGetter.map(XMLUtils.getDescendantsByName(e, "SAMPLE_ATTRIBUTE"),
					_e-> UPair.createU(XMLUtils.getTextValueByPath(_e, "TAG"),XMLUtils.getTextValueByPath(_e, "VALUE")));
			tags.add(si);
		}
		dt.extendTable(tags, DataTable.<SRAInfo>buildHeader("desc",si->si.desc).add("title",si->si.title).add("tags",si->si.tags));
		dt.writeCSV(cmd.getFile("o"));
	}
}
