package lmu.utils;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Vector;

/**
 * Writes a DataTable as an html table: its visible columns, then one column per detail writer.
 * An interactive table sorts by a click on a column name and shows the flag and range filters
 * added to it; the filters work on the raw values of their columns, stored at each row.
 */
public class HtmlDataTable {
	public interface DetailWriter {
		public void write(PrintWriter pw, DataTable dt, ObjectGetter<?> og);
	}

	static final String SCRIPT_NAME = "htmldatatable.js";
	/**
	 * Cells that both parse as numbers sort numerically, others by locale text. A second click on
	 * the same column flips the direction stored in data-sd.
	 */
	static final String SCRIPT = "function hdtSort(tid,c){var t=document.getElementById(tid),b=t.tBodies[0],r=Array.prototype.slice.call(b.rows);\n"
			+ "var d=t.getAttribute('data-sc')==''+c?-t.getAttribute('data-sd'):1;t.setAttribute('data-sc',c);t.setAttribute('data-sd',d);\n"
			+ "r.sort(function(x,y){var a=x.cells[c].textContent,e=y.cells[c].textContent,na=parseFloat(a),ne=parseFloat(e);\n"
			+ "if(!isNaN(na)&&!isNaN(ne))return d*(na-ne);return d*a.localeCompare(e);});\n"
			+ "for(var i=0;i<r.length;i++)b.appendChild(r[i]);}\n"
			+ "function hdtFilter(tid){var t=document.getElementById(tid),rows=t.tBodies[0].rows,ins=document.querySelectorAll('[data-hdt=\"'+tid+'\"]'),n=0;\n"
			+ "for(var i=0;i<rows.length;i++){var r=rows[i],ok=true,any={};\n"
			+ "for(var j=0;j<ins.length&&ok;j++){var f=ins[j],fi=f.getAttribute('data-fi'),v=r.getAttribute('data-f'+fi);\n"
			+ "if(f.type=='checkbox'){if(!f.checked)continue;var has=(v||'').split(f.getAttribute('data-sep')).indexOf(f.value)>=0;\n"
			+ "if(f.getAttribute('data-all')=='1'){if(!has)ok=false;}else{any[fi]=(any[fi]||0)|(has?2:1);}}\n"
			+ "else if(f.value!=''){var x=parseFloat(v),l=parseFloat(f.value);if(isNaN(x)||(f.getAttribute('data-max')=='1'?x>l:x<l))ok=false;}}\n"
			+ "for(var k in any)if(any[k]==1)ok=false;\n"
			+ "r.style.display=ok?'':'none';if(ok)n++;}\n"
			+ "document.getElementById(tid+'_n').textContent=n+' / '+rows.length;}\n";
	static int ntables = 0;

	DataTable dt;
	String respath;
	boolean interactive;
	String tid;
	Vector<Pair<String, DetailWriter>> details = new Vector<Pair<String, DetailWriter>>();
	/** the filtered columns, index = filter index */
	Vector<DataHeader> fheaders = new Vector<DataHeader>();
	StringBuffer controls = new StringBuffer();
	Vector<PrintWriter> heads = new Vector<PrintWriter>();

	/**
	 * respath: directory (relative to the page) of the script file, null to put the script into
	 * the page; interactive: sortable and filterable
	 */
	public static HtmlDataTable create(DataTable dt, String respath, boolean interactive) {
		HtmlDataTable hdt = new HtmlDataTable();
		hdt.dt = dt;
		hdt.respath = respath;
		hdt.interactive = interactive;
		// Concurrent create calls each get their own id, so several tables on one page stay
		// separately addressable by the script.
		synchronized (HtmlDataTable.class) {
			hdt.tid = "hdt" + (ntables++);
		}
		return hdt;
	}

	public void addDetailWriter(String name, DetailWriter dw) {
		details.add(Pair.create(name, dw));
	}

	static String escape(String s) {
		// The & has to be replaced first, or the entities added after it would be escaped again.
		// Both quote kinds are escaped because values go into single-quoted attributes and
		// double-quoted handlers.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
	}

	int addFilteredHeader(String name) {
		fheaders.add(dt.header.getHeader(name));
		// This index is the data-fi of the controls and the n of the data-f<n> row attributes, so
		// the two must always match.
		return fheaders.size() - 1;
	}

	/**
	 * a check box per flag; a row's column holds its flags separated by sep. With match_all a row
	 * must have every checked flag, else one of them; show_counts prints the rows per flag.
	 */
	public void addFlagFilters(String label, Vector<String> flags, String headername, String sep, boolean match_all, boolean show_counts) {
		// a table without the flag column has nothing to filter on
		if (!dt.header.checkForHeader(headername))
			return;
		int fi = addFilteredHeader(headername);
		HashMap<String, Integer> counts = new HashMap<String, Integer>();
		if (show_counts) {
			DataHeader dh = fheaders.get(fi);
			for (ObjectGetter og : dt.getFilteredData()) {
				Object v = dh.get(og);
				if (v == null)
					continue;
				// The separator is quoted because split takes a regex, and a sep such as | would
				// otherwise split between every character.
				for (String f : v.toString().split(java.util.regex.Pattern.quote(sep)))
					MapBuilder.update(counts, f);
			}
		}
		controls.append(String.format("<div><b>%s</b>: ", escape(label)));
		for (String f : flags) {
			// Unchecked boxes are ignored by the script. A data-all box hides rows lacking its
			// flag; the other boxes of one filter hide a row only when none of the checked flags
			// is present.
			controls.append(String.format("<label><input type='checkbox' data-hdt='%s' data-fi='%d' data-sep='%s' data-all='%d' value='%s' onchange=\"hdtFilter('%s')\"/>%s%s</label> ",
					tid, fi, escape(sep), match_all ? 1 : 0, escape(f), tid, escape(f), show_counts ? " (" + counts.getOrDefault(f, 0) + ")" : ""));
		}
		controls.append("</div>\n");
	}

	/** a minimum (and with with_max a maximum) value of a numeric column */
	public void addRangeFilter(String headername, boolean decimal, boolean with_max) {
		int fi = addFilteredHeader(headername);
		// data-max 0 is the lower limit and 1 the upper. An empty box filters nothing, but once a
		// limit is typed, rows whose value does not parse as a number are hidden.
		String input = "<input type='number' step='%s' size='8' data-hdt='%s' data-fi='%d' data-max='%d' onchange=\"hdtFilter('%s')\"/>";
		controls.append(String.format("<div><b>%s</b> &ge; ", escape(headername)));
		controls.append(String.format(input, decimal ? "any" : "1", tid, fi, 0, tid));
		if (with_max) {
			controls.append(" &le; ");
			controls.append(String.format(input, decimal ? "any" : "1", tid, fi, 1, tid));
		}
		controls.append("</div>\n");
	}

	/**
	 * opens the page (with open_page) and adds the script (with script); the script file is put
	 * into outdir/respath if both are set, else into the page
	 */
	public void writeHead(PrintWriter pw, File outdir, boolean open_page, boolean script) {
		heads.add(pw);
		if (open_page)
			pw.printf("<html><head><meta charset='utf-8'/>\n");
		// The script file is written only when both the directory and respath are known; otherwise
		// the script goes inline.
		if (script && respath != null && outdir != null) {
			File sf = new File(new File(outdir, respath), SCRIPT_NAME);
			PrintWriter spw = FileUtils.getWriter(sf);
			spw.print(SCRIPT);
			spw.close();
			pw.printf("<script src='%s/%s'></script>\n", respath, SCRIPT_NAME);
		} else if (script) {
			pw.printf("<script>\n%s</script>\n", SCRIPT);
		}
		if (open_page)
			pw.printf("</head><body>\n");
	}

	/** writes the filters and the table (of the current view of the data), with close ends the page and closes pw */
	public void writeTable(PrintWriter pw, boolean close) {
		// A writer that never got a head gets a full page head here, with the script only for
		// interactive tables.
		if (!heads.contains(pw))
			writeHead(pw, null, true, interactive);
		Vector<DataHeader> vh = dt.header.getVisibleHeaders();
		if (interactive)
			pw.print(controls);
		pw.printf("<table id='%s' border='1'>\n<thead><tr>", tid);
		// Column indices run over the visible columns first, then the detail columns. The sort
		// script uses the same index on the row cells.
		for (int i = 0; i < vh.size() + details.size(); i++) {
			String n = i < vh.size() ? vh.get(i).getName() : details.get(i - vh.size()).getFirst();
			if (interactive)
				pw.printf("<th onclick=\"hdtSort('%s',%d)\" style='cursor:pointer'>%s</th>", tid, i, escape(n));
			else
				pw.printf("<th>%s</th>", escape(n));
		}
		pw.printf("</tr></thead>\n<tbody>\n");
		Vector<ObjectGetter> rows = dt.getFilteredData();
		for (ObjectGetter og : rows) {
			pw.print("<tr");
			for (int fi = 0; fi < fheaders.size(); fi++)
				pw.printf(" data-f%d='%s'", fi, escape(DataTable.toText(fheaders.get(fi), fheaders.get(fi).get(og))));
			pw.print(">");
			for (DataHeader dh : vh)
				pw.printf("<td>%s</td>", escape(dh.getFormatted(og)));
			for (Pair<String, DetailWriter> p : details) {
				pw.print("<td>");
				p.getSecond().write(pw, dt, og);
				pw.print("</td>");
			}
			pw.println("</tr>");
		}
		pw.printf("</tbody></table>\n");
		if (interactive)
			pw.printf("<span id='%s_n'>%d / %d</span>\n", tid, rows.size(), rows.size());
		if (close) {
			pw.printf("</body></html>\n");
			pw.close();
		} else
			pw.flush();
	}

	public void write(File dir, String name) {
		PrintWriter pw = FileUtils.getWriter(new File(dir, name));
		// The script file goes to dir/respath when respath is set.
		writeHead(pw, dir, true, true);
		writeTable(pw, true);
	}
}
