package lmu.dv;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import genome.reads.MappingStatistics;
import genome.reads.RNASeqBasicInfo;
import genome.utils.TestBams;
import testutil.Job;

/** serves the pages of src/main/webapp and finds the panels in the widgets ZK sends with each page */
class ServePagesTest
{
	/**
	 * cookie and page are those of the last get(); au, widgets and uuid read them
	 */
	String base, cookie, page;

	String get(String p) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL(base + p).openConnection();
		assertEquals(200, c.getResponseCode(), p);
		// each page must send Set-Cookie; the session cookie is sent with the following zkau
		// requests
		cookie = c.getHeaderField("Set-Cookie").split(";")[0];
		// kept for the widget lookups and the desktop id of au
		return page = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** an event from the browser to the widget uuid; the changes ZK answers with */
	String au(int sid, String cmd, String uuid, String data) throws Exception
	{
		// the desktop id sits in the page script; its '-' comes escaped as \x2D and is turned back
		Matcher m = Pattern.compile("dt:'([^']+)'").matcher(page);
		assertTrue(m.find());
		// one command per request, at index 0
		String q = "dtid=" + URLEncoder.encode(m.group(1).replace("\\x2D", "-"), "UTF-8") + "&cmd_0=" + cmd + "&uuid_0=" + uuid + "&data_0=" + URLEncoder.encode(data, "UTF-8");
		HttpURLConnection c = (HttpURLConnection) new URL(base + "zkau").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Cookie", cookie);
		// requests of one desktop are numbered from 1 in order: 1 on regiontable, 1 then 2 on
		// rnaseq
		c.setRequestProperty("ZK-SID", "" + sid);
		c.getOutputStream().write(q.getBytes(StandardCharsets.UTF_8));
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** the uuids of the widgets of class cls (e.g. zul.sel.Listbox) after the one with attribute after */
	List<String> widgets(String cls, String after)
	{
		List<String> rv = new ArrayList<>();
		// only widgets after the first occurrence of after, in page order; after must be on the
		// page, else substring throws
		Matcher m = Pattern.compile("\\['" + cls.replace(".", "\\.") + "','([^']+)'").matcher(page.substring(page.indexOf(after)));
		while (m.find())
			rv.add(m.group(1));
		return rv;
	}

	/** the uuid of the widget with the id */
	String uuid(String id)
	{
		// the id goes into the pattern unquoted, so it must hold no regex characters
		Matcher m = Pattern.compile("\\['[^']+','([^']+)',\\{id:'" + id + "'").matcher(page);
		assertTrue(m.find(), id);
		return m.group(1);
	}

	static int count(String s, String part)
	{
		// -1 keeps trailing empty strings, so a part at the end counts, e.g. count("abab", "ab") =
		// 3 - 1 = 2
		return s.split(Pattern.quote(part), -1).length - 1;
	}

	@Test
	@Timeout(120)
	void pages(@TempDir File dir) throws Exception
	{
		// the reads of reads_b as BAM and a run directory of them (rnaseq_info.xml, fw.xml, star_raw.xml)
		File bam = TestBams.bam("src/test/resources/reads_b/reads.sam", dir, "reads"), run = new File(dir, "run1");
		run.mkdir();
		assertEquals(0, Job.run(RNASeqBasicInfo.class, "-init", run + "/rnaseq_info.xml", "-org", "small").exit);
		assertEquals(0, Job.run(MappingStatistics.class, "-i", bam.getPath(), "-org", "small", "-n", "11", "-xml", run + "/star_raw.xml").exit);
		Files.copy(new File("src/test/resources/reads_b/fw.xml").toPath(), new File(run, "fw.xml").toPath());
		// read by the served pages; cleared in finally so later tests in this JVM do not see them
		System.setProperty("analysis.bams", bam.getPath());
		System.setProperty("analysis.rundir", run.getPath());
		// port 0 takes a free port; the port in use is read back from the connector
		Server server = ServePages.start(0, new File("src/main/webapp"));
		try {
			base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
			// ZkGenomicViewer: the annotation pane and the coverage of reads.bam (picture and label picture each)
			String p = get("genomeviewer.zul");
			assertTrue(p.contains("['zul.wgt.Div','") && p.contains("{id:'zkgv'") && p.contains("value:'annotation'") && p.contains("value:'reads'"), p);
			// at least 4 images: picture and label picture for each of annotation and reads
			assertTrue(count(p, "['zul.wgt.Image'") >= 4 && p.contains("label:'zoom settings'"), p);
			// RegionTable: the regions in its list; a selected row is shown in the viewer
			p = get("regiontable.zul");
			assertTrue(p.contains("{id:'regiontable'") && p.contains("{id:'gw'") && p.contains("{id:'zkgv'") && p.contains("value:'3 / 3 entries'"), p);
			assertTrue(p.contains("label:'ENSG02'") && p.contains("label:'3700'"), p);
			List<String> rows = widgets("zul.sel.Listitem", "{id:'gw'");
			// selects the second row of the list after gw
			String r = au(1, "onSelect", widgets("zul.sel.Listbox", "{id:'gw'").get(0), "{\"items\":[\"" + rows.get(1) + "\"],\"reference\":\"" + rows.get(1) + "\"}");
			// the answer holds at least the picture and label picture of the viewer
			assertTrue(count(r, "['zul.wgt.Image'") >= 2, r);
			// RunView: the run, the methods to load and the read categories
			p = get("runview.zul");
			assertTrue(p.contains("{id:'readtree'") && p.contains("value:'run1 org: small genome") && p.contains("label:'ltbt2'") && p.contains("label:'aligner'"), p);
			// RNASeqInfoGUI: the filters, the overview and time course tables of the 5 genes, the condition pairs with their mappers
			p = get("rnaseq.zul");
			assertTrue(p.contains("['zul.layout.Borderlayout','") && p.contains("{id:'rsgui'") && p.contains("label:' simple B vs A'"), p);
			// two tables (overview and time course) each show all 5 genes; B vs A appears twice
			assertTrue(count(p, "value:'5 / 5 entries'") == 2 && p.contains("label:'timecourse'") && count(p, "label:'B vs A'") == 2, p);
			// selecting an entry and then a mapper of a condition pair shows its replicate fold changes
			rows = widgets("zul.sel.Listitem", "label:'overview'");
			// the first request of this desktop selects the first overview row
			au(1, "onSelect", widgets("zul.sel.Listbox", "label:'overview'").get(0), "{\"items\":[\"" + rows.get(0) + "\"],\"reference\":\"" + rows.get(0) + "\"}");
			String leaf = widgets("zul.sel.Treeitem", "{id:'entrytree'").get(1);
			// the second request uses the uuid of the tree itself, with the tree item as selected
			// item
			r = au(2, "onSelect", uuid("entrytree"), "{\"items\":[\"" + leaf + "\"],\"reference\":\"" + leaf + "\"}");
			assertTrue(r.contains("['zul.grid.Grid'") && r.contains("value:'B1'") && r.contains("value:'A2'"), r);
		} finally {
			// stopped even when an assertion fails or the 120 s timeout hits
			server.stop();
			System.clearProperty("analysis.bams");
			System.clearProperty("analysis.rundir");
		}
	}
}
