/*
 * Parses a FastQC report directory into one table per report section and combines many samples'
 * reports into HTML pages. The constructor reads fastqc_data.txt line by line. Each '>>' line
 * opens a ModuleInfo carrying the section's status. The first following row becomes that section's
 * header and later rows become its data. FQCWriter.writeCombined reads a DataTable of name, fwpath
 * and rwpath rows and pairs a forward reader with an optional reverse reader for each row. It then
 * calls getModuleInfo for every section, which uses getTable to lay out one column per report into
 * a shared buffer, and writes one page per sample plus an index.
 */
package genome.reads;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.BufferPrintWriter;
import lmu.utils.CollectionIterator;
import lmu.utils.DataTable;
import lmu.utils.EnumGetter;
import lmu.utils.FileUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.UPair;

public class FastQCReader {
	
	/**
	 * Name of the plain-text report read inside each report directory; IM_DIR is the subdirectory
	 * that holds each section's plot.
	 */
	static final String plain_report = "fastqc_data.txt";
	static final String IM_DIR ="Images";
	File dir;
	
	/**
	 * One constant per report section: the first argument is the section title as it follows '>>'
	 * in the report, the second the plot file name, null for sections without a plot.
	 */
	public enum MODULE {
		BASIC("Basic Statistics",null),
		BASEQUAL("Per base sequence quality","per_base_quality.png"),
		SEQQUAL("Per sequence quality scores","per_sequence_quality.png"),
		SEQCONT("Per base sequence content","per_base_sequence_content.png"),
		BASEGC("Per base GC content","per_base_gc_content.png"),
		SEQGC("Per sequence GC content","per_sequence_gc_content.png"),
		BASEN("Per base N content","per_base_n_content.png"),
		SEQLENGTH("Sequence Length Distribution","sequence_length_distribution.png"),
		SEQDUP("Sequence Duplication Levels","duplication_levels.png"),
		SEQOVER("Overrepresented sequences",null),
		KMER("Kmer Content","kmer_profiles.png");
		
		String name,image;
		
		/**
		 * Registers each constant under its title with EnumGetter, so get can map a title read
		 * from the report back to the constant.
		 */
		MODULE(String name,String image) {
			this.name = name;
			this.image = image;
			EnumGetter.add(name, this);
		}
		
		static MODULE get(String n) {
			return EnumGetter.get(n);
		}
	}
	
	/**
	 * Holds one parsed section: its status text, its plot path, the first row as header and every
	 * later row as data.
	 */
	static class ModuleInfo {
		MODULE m;
		String status;
		File image =null;
		String[] header;
		Vector<String[]> module_data = new Vector<String[]>();
		
		public ModuleInfo(File basedir,MODULE m,String status) {
			this.m = m;
			this.status= status;
			if(m==null||m.image==null) return;
			image=new File(new File(basedir,IM_DIR),m.image);
		}
		
		/**
		 * Row order decides the role: the first row added becomes the header, e.g. Measure/Value,
		 * and every later row such as Total Sequences/1000 is data.
		 */
		public void add(String[] data) {
			if(header==null){
				this.header = data;
				return;
			}
			module_data.add(data);
		}

		/**
		 * Linear scan returning the second column of the first data row whose first column equals
		 * n, or null when none does; the header row is never searched.
		 */
		public String getString(String n) {
			for(String[] s:module_data) {
				if(!s[0].equals(n)) continue;
				return s[1];
			}
			return null;
		}

		/**
		 * A missing key hands null to Integer.parseInt, which throws NumberFormatException.
		 */
		public int getInt(String n) {
			return Integer.parseInt(getString(n));
		}
		
		/**
		 * Renders the header with th cells and each data row with td cells.
		 */
		StringBuffer getHTMLTable(){
			BufferPrintWriter bpw = new BufferPrintWriter();
			bpw.printf("<table>%s\n",toRow(header,true));
			for(String[] sp:module_data) bpw.println(toRow(sp,false));
			bpw.println("</table>");
			return bpw.getStringBuffer();
		}
		
	}
	
	static String toRow(String[] sp,boolean header) {
		return toRow(new CollectionIterator<String>(sp),header);
	}
	/**
	 * Wraps each value in th or td tags and joins them with spaces, so {"A","B"} as header gives
	 * "<tr> <th>A</th> <th>B</th></tr>".
	 */
	static String toRow(Iterator<String> sp,boolean header) {
		String sep = header?"th":"td";
		return "<tr> "+StringUtils.joinObjects(" ",ObjectGetter.map(sp, h -> String.format("<%s>%s</%s>",sep,h,sep)))+"</tr>";
	}

	/**
	 * Tab splitter used by the constructor for both section title lines and rows.
	 */
	FileUtils.StringSplitter SP = FileUtils.getRecordSplitter("\t");
	/**
	 * Sections in the order they appear in the report.
	 */
	Vector<ModuleInfo> modules = new Vector<ModuleInfo>();

	public FastQCReader(File f) {
		Iterator<String> it = FileUtils.getLineIterator(new File(f, plain_report));
		ModuleInfo mi = null;
		while(it.hasNext()) {
			String l = it.next();
			// Comment lines and end markers carry no data and are dropped.
			if(l.startsWith("##")||l.startsWith(">>END_MODULE")) continue;
			if(l.startsWith(">>")) {
				// A '>>' line holds title and status separated by a tab, e.g. '>>Basic Statistics'
				// then a tab and 'pass'.
				String[] sp = SP.split(l.substring(2));
				// Warns when the previous section received no rows at all.
				if(mi!=null&&mi.header==null) System.err.printf("empty module: %s\n",mi.m);
				modules.add(mi = new ModuleInfo(f,MODULE.get(sp[0]), sp[1]));
				continue;
			}
			// The column header line starts with '#'; stripping it lets it split like a data row
			// and become the section header.
			l = l.length()>0&&l.charAt(0)=='#'?l.substring(1):l;
			mi.add(SP.split(l));
		}
	}
	
	/**
	 * Returns null for a null or empty path or one that is not an existing directory, which
	 * callers treat as a missing report.
	 */
	static FastQCReader getFR(String s) {
		if(s==null||s.length()==0) return null;
		File f = new File(s);
		if(f==null||!f.exists()||!f.isDirectory()) return null;
		return new FastQCReader(f);
	}
	
	/**
	 * First section whose constant matches m.
	 */
	ModuleInfo getModule(MODULE m) {
		return ObjectGetter.filterOne(modules, _m -> _m.m==m);
	}
	
	/**
	 * Builds a three-row table: sample names spanning two columns, then fw/rw labels with rw only
	 * where a reverse section exists, then one cell per section produced by infogetter.
	 */
	static String getTable(int ncols,Vector<String> names,Vector<UPair<ModuleInfo>> modinfos,ObjectGetter.MapGetter<ModuleInfo,String> infogetter) {
		BufferPrintWriter bpw = new BufferPrintWriter();
		bpw.printf("<table border=1><tr>");
		ObjectGetter.apply(names,n -> bpw.printf("<th colspan=2>%s</th>",n));
		bpw.printf("</tr><tr>\n");
		ObjectGetter.apply(modinfos,up -> bpw.printf("<th align=center>fw</th>%s",up.getSecond()==null?"":"<th align=center>rw</th>"));
		bpw.printf("</tr><tr>\n");
		for(int i=0;i<names.size();i++) {
			ModuleInfo mmi = modinfos.get(i).getFirst();
			ModuleInfo rmmi = modinfos.get(i).getSecond();
			String info1 = infogetter.get(mmi);
			String info2 = rmmi==null?null:infogetter.get(rmmi);
			bpw.printf("<td>%s</td>",info1);
			if(info2!=null) bpw.printf("<td>%s</td>",info2);
		}
		bpw.printf("</table>\n");
		return bpw.getBuffer();
	}
	
	/**
	 * Writes combined HTML pages into outdir; img_idx keeps increasing across every call on one
	 * writer, so copied plots never reuse a name.
	 */
	public static class FQCWriter {
		
		File outdir=null,imgdir = null;
		int img_idx = 0;
		public FQCWriter(File outdir) {
			this.outdir = outdir;
			imgdir = new File(outdir,"imgs");
			imgdir.mkdirs();
		}
		
		/**
		 * Collects section m from the forward and optional reverse report of every sample. It
		 * appends a heading, a plot table when m has a plot, and a table of the sections' rows to
		 * bpw, creating bpw when it is null, and returns it.
		 */
		public BufferPrintWriter getModuleInfo(MODULE m,Vector<Pair<String, UPair<FastQCReader>>> readers,BufferPrintWriter bpw,boolean copy_files) {
			Vector<String> names = new Vector<String>();
			Vector<UPair<ModuleInfo>> modinfos = new Vector<UPair<ModuleInfo>>();
			int ninfos=0;
			for(Pair<String, UPair<FastQCReader>> p:readers) {
				names.add(p.getFirst());
				ModuleInfo mmi =p.getSecond().getFirst().getModule(m);
				ModuleInfo rmmi =p.getSecond().getSecond()==null?null:p.getSecond().getSecond().getModule(m);
				modinfos.add(UPair.createU(mmi, rmmi));
				// Counts one cell per sample plus one more when a reverse report exists.
				ninfos+=rmmi==null?1:2;
			}
			
			bpw = bpw != null ? bpw : new BufferPrintWriter();
			bpw.printf("<h2>%s</h2>\n",m.name);
			if(m.image!=null) {
				HashMap<ModuleInfo, File> mmap = new HashMap<ModuleInfo, File>();
				for(UPair<ModuleInfo> pmi:modinfos) {
					System.err.printf("mods: %s\n",pmi);
					for(int i=0;i<2;i++) {
						ModuleInfo mi = pmi.get(i==0);
						if(mi==null) continue;
						if(!copy_files) {
							mmap.put(mi,mi.image);
						} else {
							// With copying, each plot gets the next name img0000.png, img0001.png
							// and so on in outdir; a missing source is not copied, but its target
							// name is still used.
							File fp = new File(outdir,String.format("img%04d.png", img_idx++));
							if(mi.image!=null&&mi.image.exists())
								FileUtils.binCopy(mi.image, fp);
							mmap.put(mi,fp);
						}
					}
				}
				// Copied plots are referenced by bare file name because the pages are written to
				// the same outdir; otherwise the source plot's absolute path is used.
				bpw.println(getTable(ninfos,names,modinfos,mi1 -> String.format("<img width=350 src='%s'/>",copy_files?mmap.get(mi1).getName():mmap.get(mi1).getAbsolutePath())));
			}
			bpw.println(getTable(ninfos,names,modinfos,mi1 -> String.format("%s",mi1.getHTMLTable().toString())));
			return bpw;
		}
		
		/**
		 * For each table row, reads name, fwpath and rwpath, writes every section of that sample
		 * to <n>.html and links that page from index.html.
		 */
		public void writeCombined(DataTable data) {
			PrintWriter mpw = FileUtils.getWriter(outdir,"index.html");
			mpw.printf("<ul>");
			int html_idx = 0;
			for(int i=0;i<data.getSize();i++) {
				Vector<Pair<String, UPair<FastQCReader>>> readers = new Vector<Pair<String, UPair<FastQCReader>>>();
				
				ObjectGetter og = data.getDataAt(i);
				try {
					readers.add(Pair.create(og.getString("name"),UPair.createU(getFR(og.getString("fwpath")),getFR(og.getString("rwpath")))));
				} catch (Exception fne) {
					System.err.println(fne.getMessage());
					continue;
				}
				// A row without a forward report gets no page.
				if(readers.get(0).getSecond().getFirst()==null) {
					System.err.printf("no forward report: %s\n",og.getString("name"));
					continue;
				}
				BufferPrintWriter bpw = new BufferPrintWriter();
				for(MODULE m:MODULE.values())
					this.getModuleInfo(m, readers,bpw,true);
				// html_idx rises only for pages actually written, so numbering has no gaps when
				// rows are skipped.
				File html = new File(outdir,String.format("%d.html",html_idx++));
				PrintWriter pw = FileUtils.getWriter(html);
				pw.println(bpw.getBuffer());
				pw.close();
				mpw.printf("<li><a href='%s'>%s</a></li>\n",html.getName(),og.getString("name"));
			}
			mpw.printf("</ul>");
			mpw.close();
		}
		
	}
	
	
	/**
	 * -i names the table of samples, -o the output directory.
	 */
	public static void main(String[] args) {
		SimpleOptionParser cmd = new SimpleOptionParser("i","o");
		cmd.setFile("i");
		cmd.setDir("o");
		if(!OptionParser.parseParams(args,true,false,true,cmd)) return;
		FQCWriter fqcr = new FQCWriter(cmd.getFile("o"));
		fqcr.writeCombined(DataTable.readFile(cmd.getFile("i")));
	}
	

}
