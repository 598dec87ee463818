/*
 * Merges per-sample fusion tables (processed ChimeraScan output) within each condition and reports
 * how many samples support each gene pair and each transcript split. main groups sample
 * directories by condition, and getFilteredHits tallies, per key, the samples of a condition that
 * contain it after an optional filter expression. With several filters those tallies are only
 * plotted as bar charts; with one filter ConsistenceInfo.writeHtml rebuilds HitInfo records for
 * keys seen in at least minlevel samples. Those records feed a TSV and an HTML overview whose
 * detail links are produced by writeTRDetails.
 */
package genome.genefusion;

import genome.genefusion.readers.ChimeraScanReader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Vector;

import lmu.utils.DataHeader;
import lmu.utils.DataTable;
import lmu.utils.FileUtils;
import lmu.utils.HtmlDataTable;
import lmu.utils.ImageUtils;
import lmu.utils.IteratorUtils;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.Rplot;
import lmu.utils.SimpleOptionParser;
import lmu.utils.Tuple;
import lmu.utils.UPair;
import lmu.utils.plotting.Barplot;
import lmu.utils.tuple.Tuple3;

public class CombineCSReplicateResults 
{
	/**
	 * Columns copied from a hit's lead observation into every report row, after the key columns.
	 */
	static String [] REPORT_FLAGS=new String[] {"g1_sym", "g2_sym", "type", "flags"};
	/**
	 * Values of these columns, joined into a Tuple, identify a gene-level hit; TR_KEY adds
	 * pred.split, so one gene pair at two splits gives two transcript-level hits.
	 */
	static String [] GENE_KEY=new String[] {"g1","g2"};
	static String [] TR_KEY=new String[] {"g1","g2", "pred.split"};
	
	/**
	 * Collects, for one gene or transcript key, the matching row of each sample in a condition.
	 */
	static class HitInfo
	{
		/**
		 * Position in the sorted transcript list; it is set before the table is built and names
		 * the detail HTML and image files.
		 */
		int idx;
		Tuple key;
		
		/** the observation that is used to print the type of hit (flags and so on) */
		ObjectGetter lead;
		
		/** observations found for different samples*/
		HashMap<String, ObjectGetter> hits=new HashMap<String, ObjectGetter>();
		/**
		 * Each sample's html directory, keyed like hits, from which that sample's split image is
		 * copied.
		 */
		HashMap<String, File> html=new HashMap<String, File>();
	}
	
	/**
	 * The HitInfo is created on first sight of the key, so the first observation added becomes
	 * lead; later calls only add or replace the entry for name, so a sample seen twice for one key
	 * keeps its last observation.
	 */
	static void update(HashMap<Tuple, HitInfo> hits, Tuple key, String name, ObjectGetter og, File html)
	{
		HitInfo old=hits.get(key);
		if(old==null)
		{
			hits.put(key, old=new HitInfo());
			old.key=key;
			old.lead=og;
		}
		old.hits.put(name, og);
		old.html.put(name, html);
	}
	
	/**
	 * Called per overview row, with og being that row and its in-data the HitInfo; prints a link
	 * into the row's cell, then writes an info page, a frameset page and copies of the images. The
	 * per-sample table shows the sample plus every column in headerinfos, read from each sample's
	 * own observation.
	 */
	static void writeTRDetails(PrintWriter pw, DataTable _dt, ObjectGetter og, File outdir, String prefix, Vector<String> headerinfos )
	{
		HitInfo hi=(HitInfo) og.getInData();
		
		File det_html=new File(outdir,String.format("%s_tr_%d.html", prefix, hi.idx));
		
		pw.printf("<a href='%s'>details</a>",det_html.getName());
		
		// now write the html files
		//for each sample haver some html output with details
		
		//keep item number in table
		Vector<Pair<String, ObjectGetter>> v=Pair.convert(hi.hits);

		DataTable.HeaderGetterManager<Pair<String, ObjectGetter>> hgm=DataTable.buildHeader("sample", _p->_p.getFirst());
		for(String h:headerinfos)
		{
			hgm=hgm.add(h, _p->_p.getSecond().get(h));
		}
		
		File info_html=new File(outdir, String.format("%s_tr_%d_main.html", prefix, hi.idx));
		HashMap<String, File> images=new HashMap<String, File>();
		for(Map.Entry<String, File> e:hi.html.entrySet())
		{
			ObjectGetter hog=hi.hits.get(e.getKey());
			// The source image is found through the idx in that sample's own row, while the copy
			// is named by hi.idx, so the images of one hit sit together, e.g. prefix_7_s1.jpg and
			// prefix_7_s2.jpg.
			File im_in=new File(e.getValue(),String.format("split_%d.jpg",hog.getInt("idx") ));	
			File out_f=new File(outdir, String.format("%s_%d_%s.jpg",prefix, hi.idx,e.getKey()));
			FileUtils.copy(im_in, out_f);
			images.put(e.getKey(), out_f);					
		}
		
		// need one datatable for title dumps
		// one extra table for extra infos
		// one frame for image
		
		DataTable ddt=DataTable.buildTable(v, hgm);

		
		// Sample tables must carry a score column; after this sort the first row's sample supplies
		// the image shown initially.
		ddt.sortByHeader("score", false);
		//the default image
		File def_img=images.get(ddt.getDataAt(0).getString("sample"));
		ObjectGetter.apply(new String[] {"idx","gidx"}, _s->ddt.header.findHeader(_s).setVisible(false));
		HtmlDataTable hdt=HtmlDataTable.create(ddt, ".", false);
		
		Vector<DataHeader> fheaders=_dt.header.getVisibleHeaders();
		
		PrintWriter detpw=FileUtils.getWriter(info_html);
		hdt.writeHead(detpw, outdir, true, true);
		detpw.printf("<table border=1>");
		// The overview row's visible columns are laid out five per block, a header row above a
		// value row; 12 columns give blocks of 5, 5 and 2.
		int step=5;
		for(int i=0;i<fheaders.size();i+=step)
		{
			detpw.printf("<tr>");
			for(int j=i;(j<i+step)&&(j<fheaders.size());j++)
			{
				detpw.printf("<th align=center>%s</th>",fheaders.get(j).getName());
			}
			detpw.printf("</tr><tr>");
			for(int j=i;(j<i+step)&&(j<fheaders.size());j++)
			{
				detpw.printf("<td align=center>%s</td>",fheaders.get(j).getFormatted(og));
			}
			detpw.printf("</tr>\n");
			
		}
		// Each per-sample row links its copied image into the frame named comb_<idx>_info of the
		// frameset written below.
		hdt.addDetailWriter("pic", (_pw, _dummy, _og)-> {_pw.printf("<a href='%s' target='comb_%d_info'>link</a>", images.get(_og.getString("sample")).getName(), hi.idx );});
		hdt.writeTable(detpw, true);
		
		PrintWriter mainpw=FileUtils.getWriter(det_html);
		mainpw.printf("<html><head><title>%s vs %s  split: %s</title></head>\n", og.getString("g1_sym"), og.getString("g2_sym"), og.getString("pred.split"));
		// The info page sits in a 300-pixel top frame and the default image below it; the frame
		// names match the link targets above.
		mainpw.printf("<frameset rows='300,*' border='0'>");
		
		mainpw.printf("<frame name='comb_%d_main' src='%s' scrolling='auto'>\n", hi.idx, info_html.getName());
		mainpw.printf("<frame scrolling='auto' name='comb_%d_info' src='%s'></frameset>\n", hi.idx, def_img.getName());
		mainpw.printf("</html>\n");
		
		mainpw.close();
	}	
	
	/**
	 * Every column comes from the lead observation: the key columns (with pred.split when tr is
	 * true), then REPORT_FLAGS, then nsamples, the number of samples holding a row for the key.
	 */
	static DataTable.HeaderGetterManager<HitInfo> buildHeader(boolean tr)
	{
		String [] KEYS=tr?TR_KEY:GENE_KEY;
		
		DataTable.HeaderGetterManager<HitInfo> hgm=DataTable.buildHeader(KEYS[0], _hi->_hi.lead.get(KEYS[0]));
		for(int i=1;i<KEYS.length;i++)
		{
			String header=KEYS[i];
			hgm=hgm.add(header, _hi->_hi.lead.get(header));
		}
		
		for(int i=0;i<REPORT_FLAGS.length;i++)
		{
			String header=REPORT_FLAGS[i];
			hgm=hgm.add(header, _hi->_hi.lead.get(header));
		}
		
		return hgm.add("nsamples", _hi->_hi.hits.size());
	}
	
	/**
	 * Builds a condition's transcript overview like ConsistenceInfo.writeHtml, but also adds flag
	 * filters over the ChimeraScan type annotations plus any GFAnnots flag types, and range
	 * filters on score and fragment-count columns.
	 */
	static void writeHtml(HashMap<Tuple, HitInfo> ghits, HashMap<Tuple, HitInfo> thits, String cname,
			File od, GFAnnots annot, Vector<String> headerinfos)
	{
		Vector<HitInfo> gene_hits=ObjectGetter.toVector(ghits.values());
		NumUtils.sort(gene_hits, _e->_e.hits.size(), true);
		
		Vector<HitInfo> tr_hits=ObjectGetter.toVector(thits.values());
		NumUtils.sort(tr_hits, _e->_e.hits.size(), true);
		// idx follows the sorted order, so detail file names match row positions.
		ObjectGetter.apply(IteratorUtils.getIntIterator(0,tr_hits.size()), _i->tr_hits.get(_i).idx=_i);
		
		DataTable outdt=DataTable.buildTable(tr_hits, buildHeader(true));
		
		File tsv=new File(od,cname+".tsv");
		
		outdt.writeCSV(tsv);
		
		HtmlDataTable hdt=HtmlDataTable.create(outdt, null, true);
		
		Vector<String> hi=headerinfos;
		
		HashSet<String> annots=new HashSet<String>();
		annots.addAll(ChimeraScanReader.TYPE_ANNOTS_VEC);
		if(annot!=null)annots.addAll(annot.getFlagTypes());
		
		hdt.addFlagFilters("flags", ObjectGetter.toVector(annots), "flags", "|", true, true);
		hdt.addRangeFilter("score", true, true);
		hdt.addRangeFilter("nspanfrags", false, true);
		hdt.addRangeFilter("njuncfrags", false, true);
		hdt.addRangeFilter("n_cs_juncfrags", false, true);
		hdt.addRangeFilter("n_csnspanfrags", false, true);
		hdt.addRangeFilter("g1_pro_gf_frags", false, true);
		hdt.addRangeFilter("g2_pro_gf_frags", false, true);
		
		hdt.addDetailWriter("details", (pw, _dt, og)->writeTRDetails(pw, _dt, og, od, cname , hi));
		
		if(annot!=null)
		{
			hdt.addFlagFilters("flags", ObjectGetter.toVector(annot.getFlagTypes()), "flags", "|", true, true);
		}
		hdt.addRangeFilter("nsamples", false, true);
		
		File out_overview=new File(od,cname+"_tr_overview.html");
		
		hdt.write(od, out_overview.getName());
	}
	
	/**
	 * Per-condition tallies filled by getFilteredHits: each gene or transcript key maps to a count
	 * that is updated once for every sample containing the key.
	 */
	static class ConsistenceInfo
	{
		String condname;
		HashMap<Tuple, Integer> gsp2count=new HashMap<Tuple, Integer>();
		HashMap<Tuple, Integer> tsp2count=new HashMap<Tuple, Integer>();
		/**
		 * Column names of the first table read; the same vector is shared by all conditions and
		 * used for the per-sample detail tables.
		 */
		Vector<String> headerinfos;
		
		public ConsistenceInfo(String n)
		{
			condname=n;
		}
		
		/** get num of gene / transcript-hits at threshold MINL sample */
		public UPair<Integer> getCounts(int MINL)
		{	
			// Example: a key present in 3 of 4 samples has count 3, so it is counted for MINL 1 to
			// 3 but not for 4.
			HashSet<Tuple> acc_gsp=ObjectGetter.filterToSet(gsp2count.keySet(), _g->gsp2count.get(_g)>=MINL);
			HashSet<Tuple> acc_tsp=ObjectGetter.filterToSet(tsp2count.keySet(), _t->tsp2count.get(_t)>=MINL);
			
			return UPair.createU(acc_gsp.size(), acc_tsp.size());
		}
		
		/**
		 * Rereads every sample table of the condition without the filter and keeps rows whose keys
		 * passed the MINL threshold, so the filter decides which keys are reported, not which rows
		 * supply their values. The returned pair equals getCounts(MINL).
		 */
		public UPair<Integer> writeHtml(HashMap<String, Vector<Tuple3<String,File, File>>> cond2files, 
				File od, File outfile, GFAnnots annot, int MINL)
		{
			HashSet<Tuple> acc_gsp=ObjectGetter.filterToSet(gsp2count.keySet(), _g->gsp2count.get(_g)>=MINL);
			HashSet<Tuple> acc_tsp=ObjectGetter.filterToSet(tsp2count.keySet(), _t->tsp2count.get(_t)>=MINL);
			
			HashMap<Tuple, HitInfo> ghits=new HashMap<Tuple, HitInfo>();
			HashMap<Tuple, HitInfo> thits=new HashMap<Tuple, HitInfo>();
			
			for(Tuple3<String,File, File> pf:cond2files.get(condname))
			{
				File f=pf.get1();
				DataTable tdt=DataTable.readFile(f);
				
				HashSet<Tuple> added_genes=new HashSet<Tuple>();
				for(int i=0;i<tdt.getSize();i++)
				{
					ObjectGetter og=tdt.getDataAt(i);
					Tuple gk=Tuple.toTuple(ObjectGetter.map(GENE_KEY, _s->og.getString(_s)));
					// added_genes keeps only the first row per gene pair in each sample, while
					// transcript keys are updated for every matching row.
					if(acc_gsp.contains(gk)&&(!added_genes.contains(gk)))
					{
						added_genes.add(gk);
						update(ghits, gk,pf.getFirst(),og,pf.get2());
					}
					Tuple tk=Tuple.toTuple(ObjectGetter.map(TR_KEY, _s->og.getString(_s)));
					if(acc_tsp.contains(tk))
					{
						update(thits, tk,pf.get0(),og,pf.get2());
					}
				}
				
			}
			
			
			// write single HTML-tables
					
					Vector<HitInfo> gene_hits=ObjectGetter.toVector(ghits.values());
					NumUtils.sort(gene_hits, _e->_e.hits.size(), true);
					
					Vector<HitInfo> tr_hits=ObjectGetter.toVector(thits.values());
					NumUtils.sort(tr_hits, _e->_e.hits.size(), true);
					// Indices follow the sorted order and must be set before the detail writer
					// runs, since writeTRDetails names files by them.
					ObjectGetter.apply(IteratorUtils.getIntIterator(0,tr_hits.size()), _i->tr_hits.get(_i).idx=_i);
					
					DataTable outdt=DataTable.buildTable(tr_hits, CombineCSReplicateResults.buildHeader(true));
					
					// The TSV is named after the condition, while outfile receives the HTML
					// overview that main links from index.html.
					File tsv=new File(od,condname+".tsv");
					
					outdt.writeCSV(tsv);
					
					HtmlDataTable hdt=HtmlDataTable.create(outdt, null, true);
					
					Vector<String> hi=headerinfos;
					
					hdt.addDetailWriter("details", (pw, _dt, og1)->writeTRDetails(pw, _dt, og1, od, condname , hi));
					
					if(annot!=null)
					{
						hdt.addFlagFilters("flags", ObjectGetter.toVector(annot.getFlagTypes()), "flags", "|", true, true);
					}
					hdt.addRangeFilter("nsamples", false, true);
					
					hdt.write(od, outfile.getName());
					
					return UPair.createU(acc_gsp.size(), acc_tsp.size());
		}
	}
	
	/**
	 * A non-empty filter is applied to each table with quickFilter; an empty filter keeps all
	 * rows. Keys go into per-sample sets first, so each sample adds at most once to a key's tally
	 * however many rows it has for it.
	 */
	public static HashMap<String, ConsistenceInfo> getFilteredHits
	(
			HashMap<String, Vector<Tuple3<String,File, File>>> cond2files,
			String filter
	)
	{
		Vector<String> headerinfos=null;
		HashMap<String, ConsistenceInfo> rv=new HashMap<String, CombineCSReplicateResults.ConsistenceInfo>();
		
		for(Map.Entry<String, Vector<Tuple3<String,File, File>>> e:cond2files.entrySet())
		{
			ConsistenceInfo ci=new ConsistenceInfo(e.getKey());
			rv.put(e.getKey(), ci);
			for(Tuple3<String,File, File> pf:e.getValue())
			{
				File f=pf.get1();
				HashSet<Tuple> g_splits=new HashSet<Tuple>();
				HashSet<Tuple> t_splits=new HashSet<Tuple>();
				DataTable tdt=DataTable.readFile(f);
				// Fixed by the very first table read across all conditions.
				if(headerinfos==null)headerinfos=ObjectGetter.toVector(tdt.header.getHeaderNames());
				ci.headerinfos=headerinfos;
				
				if(filter.length()>0)
				{
					tdt.quickFilter(filter,true);
				}
				
				Vector<ObjectGetter> v=filter.length()==0?tdt.data:tdt.getFilteredData();
				for(int i=0;i<v.size();i++)
				{
					ObjectGetter og=v.get(i);
					g_splits.add(Tuple.toTuple(ObjectGetter.map(GENE_KEY, _s->og.getString(_s))));
					t_splits.add(Tuple.toTuple(ObjectGetter.map(TR_KEY, _s->og.getString(_s))));
				}
				
				ObjectGetter.apply(g_splits, _g->MapBuilder.update(ci.gsp2count, _g));
				ObjectGetter.apply(t_splits, _t->MapBuilder.update(ci.tsp2count, _t));
			}
		}
		return rv;
	}
	
	/**
	 * Draws grouped bars, one group per outer label; values must be Integers for the y-limit
	 * computation.
	 */
	static void writeBarPlot(String title, Vector<Pair<Pair<String, String>, Object>> col2row2value, File outf)
	{
		Rplot.RPlotConfiguration config=new Rplot.RPlotConfiguration();
		int nbars=col2row2value.size();
		
		Barplot bar=new Barplot("barplot", config, col2row2value);
		
		bar.setBesides(true);
		
		config.setScale(2.0);
		config.setYlabel("#found fusions");
		config.setXlabel("");
		
		// The y axis runs from 0 to the largest value but stops at 600, so taller bars are
		// clipped.
		config.setYlimits(Pair.create(0.0, Math.min(NumUtils.max(col2row2value, _c->(Integer)_c.getSecond()).doubleValue(), 600.0)));
		
		// Width grows by 20 pixels per bar past 1000: 30 bars give 1000, 80 bars give 1600.
		config.setWidth(Math.max(1000,nbars*20));
		config.setHeight(800);
		config.setTitle(title);
		
		Rplot rp=new Rplot(config);
		
		rp.plot(false);
		
		BufferedImage bim=rp.getBufferedImage(true);
		
		ImageUtils.saveImage(bim, outf);
	}
	
	/**
	 * With filters set, only bar charts are written; otherwise a single filter is used, index.html
	 * is written and each condition gets its overview via ConsistenceInfo.writeHtml.
	 */
	public static void main(String[] args) 
	{
		SimpleOptionParser cmd=new SimpleOptionParser(
				"samples",
				"filter",
				"filters", // optional: a table of filters
				"o",
				"minlevel",
				"pathfield",
				"namefield",
				"condfield",
				"transcripttable",
				"genetable",
				"htmldir",
				"gfannot"
				);
		
		cmd.setDefault("pathfield", "path");
		cmd.setDefault("namefield", "name");
		cmd.setDefault("condfield", "condition");
		cmd.setDefault("genetable","gf_overview.tsv");
		cmd.setDefault("htmldir","html");
		cmd.setDefault("transcripttable","tf_overview.tsv");
		
		
		cmd.setFile("samples","gfannot","filters");
		cmd.setDir("o");
		cmd.setInt("minlevel");
		
		// minlevel is the least number of a condition's samples that must contain a key for it to
		// be reported; the default 1 reports every key.
		cmd.setDefault("minlevel", "1");
		
		cmd.setOptional("gfannot","filters");
		
		
		if(!OptionParser.parseParams(args, true, false, true, true,new OptionParser[] {cmd}))return;
		
		DataTable dt=DataTable.readFile(cmd.getFile("samples"));
		
		String pathf=cmd.getValue("pathfield");
		String cond=cmd.getValue("condfield");
		String name=cmd.getValue("namefield");
		String trtsv=cmd.getValue("transcripttable");
		String genetsv=cmd.getValue("genetable");
		String htmldir=cmd.getValue("htmldir");
		int MINL=cmd.getInt("minlevel");
		
		HashMap<String, Vector<Tuple3<String,File, File>>> cond2files=new HashMap<String, Vector<Tuple3<String,File, File>>>();
		GFAnnots annot=!cmd.isOptionSet("gfannot")?null:new GFAnnots(cmd.getFile("gfannot"));
		// collect tables
		
		for(int i=0;i<dt.getSize();i++)
		{
			// The first row whose directory, transcript table or html directory is missing prints
			// an error and ends the run before any output.
			ObjectGetter og=dt.getDataAt(i);
			String c=og.getString(cond);
			String n=og.getString(name);
			File f=new File(og.getString(pathf));
			if(!(f.exists()&&f.isDirectory()))
			{
				System.err.printf("expected existing directory (processed ChimeraScan output) for %s, got: %s\n", pathf, f.getAbsolutePath());
				return;
			}
			
			File tsv=new File(f,trtsv);
			if(!tsv.exists())
			{
				System.err.printf("expected existing transcript-genefusion file (processed ChimeraScan output) in %s, got: %s\n",f.getAbsolutePath(), tsv.getAbsolutePath());
				return;
			}
			
			File html=new File(f, htmldir);
			if(!(html.exists()&&html.isDirectory()))
			{
				System.err.printf("expected existing html directory (processed ChimeraScan output) for %s, got: %s\n", pathf, html.getAbsolutePath());
				return;
			}
			
			// Each condition maps to (sample name, transcript table, html directory) triples in
			// samples-table order.
			MapBuilder.updateV(cond2files, c, Tuple3.create(n,tsv,html));
		}
		
		if(cmd.isOptionSet("filters"))
		{
			File od=cmd.getFile("o");
			System.out.println("will eval multiple filters");
			
			// the filters table needs at least 'name' and 'path' fields
			DataTable fdt=DataTable.readFile(cmd.getFile("filters"));
			
			Vector<Pair<String, HashMap<String, ConsistenceInfo>>> filterinfos=new Vector<Pair<String,HashMap<String,ConsistenceInfo>>>();
			
			Vector<String> conds=ObjectGetter.toVector(cond2files.keySet());
			// Conditions are ordered by their sample counts for both chart series.
			NumUtils.sort(conds, _c->cond2files.get(_c).size(),true);
			
			for(int i=0;i<fdt.getSize();i++)
			{
				ObjectGetter og=fdt.getDataAt(i);
				String fname=og.getString("name");
				// A filter's expression is the whole content of its file, untrimmed.
				String filter=FileUtils.getContentBuffer(new File(og.getString("path"))).toString();
				
				filterinfos.add(Pair.create(fname, getFilteredHits(cond2files, filter)));
			}
			
			Vector<String> fnames=ObjectGetter.map(filterinfos, _f->_f.getFirst());
			
			// write the barchart for each filter
			for(String f:fnames)
			{
				Vector<Pair<Pair<String, String>,Object>> col2row2value=new Vector<Pair<Pair<String,String>,Object>>();
				HashMap<String, ConsistenceInfo> infos=ObjectGetter.filterOne(filterinfos, _f->_f.getFirst().equals(f)).getSecond();
				
				for(String c:conds)
				{
					String n=String.format("%s (%d)", c,cond2files.get(c).size());
					ConsistenceInfo ci=infos.get(c);
					
					// The filter chart always draws gene-level counts at thresholds 1 to 5, even
					// for conditions with fewer samples; groups are labelled with the condition
					// and its sample count, e.g. "ctrl (3)".
					for(int i=1;i<6;i++)
					{
						col2row2value.add(Pair.create(Pair.create(n, "nsample >= "+i), ci.getCounts(i).getFirst()));
					}		
				}
				
				File outf=new File(od, f+"_cons.jpg");
				writeBarPlot(f, col2row2value, outf);
			}
			
			// write barcharts for each condition (two charts tr/gene)
			for(String c:conds)
			{
				Vector<Pair<Pair<String, String>,Object>> g2col2row2value=new Vector<Pair<Pair<String,String>,Object>>();
				Vector<Pair<Pair<String, String>,Object>> t2col2row2value=new Vector<Pair<Pair<String,String>,Object>>();
				
				int maxl=cond2files.get(c).size();
				
				for(String f:fnames)
				{
					ConsistenceInfo ci=ObjectGetter.filterOne(filterinfos, _f->_f.getFirst().equals(f)).getSecond().get(c);
					
					// Here the upper limit is min(samples, 5), so with 3 samples thresholds 1 to 3
					// are drawn.
					for(int i=1;i<=Math.min(maxl,5);i++)
					{
						System.out.printf("%s,%s minlevel: %d / %d: %s\n", c,f,i,maxl, ci.getCounts(i));
						
						g2col2row2value.add(Pair.create(Pair.create(f, "nsample >= "+i), ci.getCounts(i).getFirst()));
						t2col2row2value.add(Pair.create(Pair.create(f, "nsample >= "+i), ci.getCounts(i).getSecond()));						
					}		
					
				}
				
				// Pass 0 writes the gene chart and pass 1 the transcript chart, named
				// <condition>_gene_cons.jpg and <condition>_tr_cons.jpg.
				for(int i=0;i<2;i++)
				{
					Vector<Pair<Pair<String, String>,Object>> col2row2value=i==0?g2col2row2value:t2col2row2value;
					File outf=new File(od, c+"_"+((i==0)?"gene":"tr")+"_cons.jpg");
					writeBarPlot(c, col2row2value, outf);
				}
			}
			
			// Returning here skips the single-filter HTML output.
			return;
		}
		
		File ffile=new File(cmd.getValue("filter"));
		String filter="";
		// The filter option is read as a file path when such a file exists, otherwise as the
		// expression itself, trimmed; an empty expression keeps all rows.
		if(ffile.exists())
		{
			filter=FileUtils.getContentBuffer(ffile).toString();
		}
		else filter=cmd.getValue("filter").trim();
		
		File od=cmd.getFile("o");
		
		//output index.html 
		PrintWriter ipw=FileUtils.getWriter(od, "index.html");
		ipw.printf("<html><h2>settings</h2>\n<b>filter:</b> %s<br><b>min num of samples to find:</b> %s<br>",filter, MINL);
		ipw.println("<ul>");
		
		Vector<String> headerinfos=null;
		
		//collect found gene-splits 
		HashMap<String, ConsistenceInfo> cinfos=getFilteredHits(cond2files, filter);
		
		// the single sample-hits
		for(ConsistenceInfo ci:cinfos.values())
		{
			// write 1 table with overview and
			// separate table for per-sample info
			File out_overview=new File(od,ci.condname+"_tr_overview.html");
			// The index lists, per condition, the accepted gene and transcript key counts returned
			// here.
			UPair<Integer> nhits=ci.writeHtml(cond2files, od, out_overview, annot, MINL);
			
			//also write to index page
			
			ipw.printf("<li>%s got %d gene-fusions and %d transcript-fusions <a href='%s'> details </a></li>",ci.condname, nhits.getFirst(), nhits.getSecond(), out_overview.getName());
		}
		
		ipw.printf("</ul>\n</html>");
		
		ipw.close();
	}
}
