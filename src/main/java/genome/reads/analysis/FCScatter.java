/*
 * Builds an HTML report, index.html, from differential tables named "<type>.tsv" that sit in
 * directories whose names have four dot-separated parts. main groups the tables by TF, turns each
 * table into RInfo records keyed by id through read, and writes several outputs: peak-extended
 * tables, chromatin summary images, volcano plots and optional TAD tables. It then draws pairwise
 * fold-change scatter plots between all comparisons of each type. One PlotCreator is shared by
 * every plot and is reset or relabelled between them. The significance test is the single filter
 * SIGFILT built in main, which is passed on to getChromatinInfo and FCTAD.
 */
package genome.reads.analysis;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import lmu.utils.DataTable;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.IncrementableVector;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Region1D;
import lmu.utils.Rplot;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.plotting.PlotCreator;

public class FCScatter {

	 /**
	  * Strips the first and last character and splits the rest on ", ", so "[1.5, 2.0]" gives
	  * [1.5, 2.0]. Each piece goes through Double.parseDouble, so "[]" leaves one empty piece,
	  * which parseDouble rejects with a NumberFormatException.
	  */
	 public static Vector<Double> getValues(String raw) {
		 return ObjectGetter.map( raw.substring(1, raw.length()-1).split(", ") , _l->Double.parseDouble(_l) );
	 }
	
	 /**
	  * The first line is taken as the header, and the columns registered depend on which names it
	  * holds. It falls back to the name column for symbol and id. It prefers corr-log2fc and
	  * corr-pval over log2fc and pval when the corrected columns are present.
	  */
	 public static HashMap<String,RInfo> read(File f) {
		 Iterator<String> it = FileUtils.getLineIterator(f);
		 String h = it.next();
		 HashSet<String> hs=ObjectGetter.toSet( h.split("\t"));
		 System.out.printf("will read: %s headers: %s\n",f.getName(),hs);
		 FileUtils.HeaderedReader hr = FileUtils.getHeaderedReader("\t").add("signif").add("raw1").
		 add("raw2");
		 hr.add("chr").add("start").add("end").add("strand");
		 if ( hs.contains("symbol") ) {
			 hr.add("symbol");
		 } else {
			 hr.add("name","symbol");
		 }
		 if ( hs.contains("id") ) {
			 hr.add("id");
		 } else {
			 hr.add("name", "id");
		 }
		 if (hs.contains("corr-log2fc") ) {
			 hr.add("corr-log2fc","log2fc").add("corr-pval","pval");
		 } else {
			 hr.add("log2fc").add("pval");
		 }
		 hr.add("mapper_fccons","mapper_conssignif","mapper_consfc","mapper_conspval");
		 System.out.printf("will read: %s\n",f.getAbsolutePath());
		 // The reader must see the header before any record is set, so the optional columns are
		 // all registered first.
		 hr.init(h);
		 // Before each RInfo is built, the reader is set to the current line, so every RInfo is
		 // made from that line's fields. The result is keyed by each record's id.
		 return ObjectGetter.buildReverseMap( ObjectGetter.map(it, _l->{ hr.setRecord(_l); return new RInfo(hr);}), _r->_r.id);
	 }
	 
	 /**
	  * A key missing from the map yields 0, so an id present in only one table is plotted at 0 on
	  * the other axis.
	  */
	 public static double getFC(    HashMap<String,RInfo> m, String key) {
		 RInfo r = m.get(key);
		 return r == null ? 0:r.fc;
	 }
	 
	 /**
	  * value 0 selects negative fold changes and 1 selects positive ones, so fc=-0.5 with value 0
	  * gives true. An fc of exactly 0 matches neither value.
	  */
	 static boolean check_dir(double fc, int value ) {
		 return (fc < 0 && value == 0) || (fc > 0 && value==1 ) ;
	 }
	
	 
	 /**
	  * For the significant records, tallies the chromatin states and peak signatures around each
	  * promoter and returns them as one image made of stacked plots, or null if nothing was
	  * plotted. main calls this only when both chromInfo and peaks are non-null.
	  */
	 public static BufferedImage getChromatinInfo( String n1, String t , HashMap<String,RInfo> m1, ObjectGetter.Filterer<RInfo> SIGFILT,  ChromHMMCheck.ChromHMMInfo chromInfo, AddPeakInfos.PeakInfos peaks, PlotCreator pc  ) {
		Vector<RInfo> sig1 = ObjectGetter.filter( m1.values(), SIGFILT );
		 int nhetero = 0;
		 int withpeaks = 0;
		 int het_peaks = 0;
		 HashMap<String,Integer> het2count_pos = new HashMap<>();
		 HashMap<String,Integer> het2count_neg = new HashMap<>();
		 HashMap<String,Integer> t2count = new HashMap<>();
		 HashMap<String,Vector<RInfo>> t2infos = new HashMap<>();
		 for(RInfo r : sig1 ) {
			 // strand-aware promoter window: 1000 bp upstream, 200 bp downstream
			 Region1D prom = new Region1D(r.strand ? r.start-1000: r.end-200, r.strand ? r.start+200:r.end+1000);
			 // Worked window: on the + strand with start 5000 it spans 4000..5200, and on the -
			 // strand with end 5000 it spans 4800..6000. Chromosome names get a "chr" prefix to
			 // match the lookup keys.
			 Vector<String> hetinfo = chromInfo==null ? null : AddPeakInfos.toSignature2( chromInfo.chrominfos.getIntersecting("chr"+r.chr,prom.getX1(),prom.getX2()));
			 Vector<AddPeakInfos.PeakInfo> found = peaks==null ? null : peaks.bedmap.getIntersecting("chr"+r.chr,prom.getX1(),prom.getX2()); 
			 // Genes with fc exactly 0 are counted in the positive map.
			 HashMap<String,Integer> het2count = r.fc < 0 ? het2count_neg : het2count_pos;
			 // A promoter with no intersecting chromatin state is counted and grouped as
			 // "heterochromatin".
			 if (hetinfo.size()==0) {
				 MapBuilder.updateV(t2infos,"heterochromatin",r);
				 MapBuilder.update(het2count,"heterochromatin");
			 } else {
				 ObjectGetter.apply(hetinfo, _f->MapBuilder.update(het2count,_f));
				 ObjectGetter.apply(hetinfo, _f->MapBuilder.updateV( t2infos ,_f,r));
				 // withpeaks counts significant genes that have a chromatin state and at least one
				 // peak. het_peaks counts those whose peaks give an empty signature, and any other
				 // signature labels are tallied in t2count.
				 if ( found.size() > 0  ) {
					 withpeaks++;
				 }
				 Vector<String> peakhet = AddPeakInfos.toSignature(found);
				 if ( found.size() > 0 && peakhet.size()==0 )
					 het_peaks++;
				 else {
						ObjectGetter.apply(peakhet, _f->MapBuilder.update(t2count,_f));
				}
			 }
		 }
		 Vector<String> keys = ObjectGetter.toSortedVector(t2count.keySet(),true);
		 // The size and device are set before the first plot of this method, and reset clears
		 // anything left from earlier plots.
		 pc.setWidth(1000);pc.setHeight(600);pc.setDpi(80);pc.setDevice(Rplot.DEVICE.PNG);pc.reset();
		 Vector<BufferedImage> bufs = new Vector<BufferedImage>();
		 Vector<String> keys2 = ObjectGetter.toSortedVector(t2infos.keySet(),true);
		 int chplot = 0;
		 for( String s : keys2 ) {
			 Vector<RInfo> v = t2infos.get( s );
			 // Groups with fewer than two genes get no cumulative histogram.
			 if ( v.size() < 2 ) continue;
			 pc.cumhist(s, v, _r->_r.fc, v.size(),false,false);
			 chplot++;
		 }
		 // All the histograms drawn above go into a single image, and it is added only if at least
		 // one was drawn.
		 if ( chplot > 0 ) {
			 pc.setLabels( "foldchange", "freq", "topleft");
			 bufs.add( pc.getImage() );
		 }
		 // d=0 draws the bar plot for negative fold changes and d=1 the one for positive fold
		 // changes. A direction with no counted states produces no image.
		 for ( int d = 0 ; d <2  ;d++ ) {
			HashMap<String,Integer> het2count = d == 0 ? het2count_neg : het2count_pos;			
			Vector<String> keys1 = ObjectGetter.toSortedVector( het2count.keySet()  ,true);
			if ( keys1.size()==0) continue;
			boolean neg = d == 0;
			// ncount is used only in the title, next to the total number of significant genes.
			int ncount = ObjectGetter.filteredSize(sig1, _r->neg ? _r.fc<0 : _r.fc>1 );
			pc.simple_barplot("", keys1, _k->_k, _k->het2count.get( _k ) );
			pc.setTitle("%s\n%s %c %d/%d sigs)", n1,t,d==0?'-':'+' ,ncount ,sig1.size() );
			pc.setLabels("",  "# sig. ",null );
			bufs.add( pc.getImage() );
		 }
		 if ( keys.size() > 0 ) {
			 pc.simple_barplot("", keys, _k->_k, _k->t2count.get( _k ) );
			 pc.setTitle("ChiP-seq annots\n(%d/%d sig with peaks)\n%d hetero\n", withpeaks,sig1.size(),het_peaks);
			 pc.setLabels("",  "# sig. ",null );
			 bufs.add( pc.getImage() );
		 }
		 // Returning null makes main write an empty chromatin cell instead of a link.
		 if ( bufs.size() ==0 ) return null;
		 return ImageUtils.concat( bufs );
	 }
	
	
	/**
	 * One differential table together with its labels. n1 is the parent directory name, and
	 * condpair is "a.b vs c.d" built from it, with condpair_vert being the same text split by HTML
	 * line breaks. m holds the records read from f.
	 */
	public static class CondPairInfo {
		public String TF;
		public String n1,condpair,condpair_vert,type;
		public File f;
		public HashMap<String,RInfo> m;
	}
	
	 public static HashMap<String,Vector<CondPairInfo>> readInfos(   Vector<File> tfiles, String ... SELTYPES ) {
		 // The TF is left empty. With no types given, every type in RInfo.TYPES is read.
		 return readInfos( "",tfiles,SELTYPES);
	 }
	 
	 
	 public static Vector<CondPairInfo> readInfos( String type,   Vector<File> tfiles ) {
		 // Returns null when no file named type+".tsv" is in the list.
		 return readInfos( "",tfiles,type).get(type);
	 }
	 
	 
	 public static Vector<CondPairInfo> readGeneInfos(   Vector<File> tfiles ) {
		 return readInfos( "",tfiles,"genes").get("genes");
	 }
	 
	 
	 /**
	  * The parent directory name must have at least four dot-separated parts, or the sp lookups
	  * throw. For example, "a.b.c.d" gives condpair "a.b vs c.d". The whole file is read each time
	  * this is called.
	  */
	 public static CondPairInfo getCPI(File _f, String TF, String type ) {
		 String n1 = _f.getParentFile().getName();
		 String[] sp = n1.split("\\.");
		 HashMap<String,RInfo> m1 = FCScatter.read( _f );
		 String condpair = String.format( "%s.%s vs %s.%s", sp[0], sp[1], sp[2], sp[3] );
		 CondPairInfo cpi = new CondPairInfo();
		 cpi.TF=TF;cpi.m=m1;cpi.n1=n1;cpi.condpair=condpair;
		 cpi.condpair_vert=String.format("%s.%s<br>vs<br>%s.%s", sp[0],sp[1],sp[2],sp[3]);
		 cpi.type=type;cpi.f=_f;
		 return cpi;
	 }
	 
	 public static HashMap<String,Vector<CondPairInfo>> readInfos( String TF, Vector<File> tfiles, String ... SELTYPES ) {
		 // A null or empty type list falls back to all of RInfo.TYPES.
		 Vector<String> TL= SELTYPES== null || SELTYPES.length==0  ? RInfo.TYPES  : ObjectGetter.toVector(SELTYPES);
		 System.out.printf("will read from %d files types: %s\n", tfiles.size(), TL);
		 HashMap<String,Vector<CondPairInfo>> type2infos = new HashMap<String,Vector<CondPairInfo>>();
		 for (String t : TL ) {
			 // A file matches a type only if its name is exactly type+".tsv", and types without
			 // any matching file are absent from the result.
			 ObjectGetter.apply(ObjectGetter.filter( tfiles, _f->_f.getName().equals(t+".tsv") ) , _f->MapBuilder.updateV(type2infos ,t,getCPI(_f,TF,t)));
		 }
		 return type2infos;
	 }
	 

	 public static void main(String[] args) {
	 	SimpleOptionParser cmd  = new SimpleOptionParser( "tf2files", "files", "od","chromhmm","tf2peaks","fc","tad");
	 	cmd.setFile( "tf2files","tad", "files");
	 	cmd.setDir("od");
	 	cmd.setDouble("fc");
	 	cmd.setDefault("fc", "1.0");
	 	cmd.setOptional("tf2files","files", "chromhmm","tf2peaks","tad");
	 	// The parser returns false on bad arguments, and main then stops without writing anything.
	 	if ( ! OptionParser.parseParams(args,true, false,true,true, cmd) ) return;
	 	if ( ! (cmd.isOptionSet("files") || cmd.isOptionSet("tf2files" ) )) {
	 		System.err.printf("pls. specify at least files or tf2files!\n");
	 		return ;}
	 	ChromHMMCheck.ChromHMMInfo chromInfo = ! cmd.isOptionSet("chromhmm") ? null : new  ChromHMMCheck.ChromHMMInfo(     cmd.getFile("chromhmm")  );
	 	HashMap<String,Vector<File>> tf2files = new HashMap<>();
	 	if ( cmd.isOptionSet("tf2files")) {
	 		// Each row of the tf2files table is "TF<tab>path". Several rows with the same TF add
	 		// up to one list of files.
	 		for (String[] sp : ObjectGetter.toVector(FileUtils.getFieldSetIterator( cmd.getFile("tf2files")  , "\t") )  ) {
	 			MapBuilder.updateV( tf2files , sp[0] , new File( sp[1] ) );
	 		}
	 	} else {
	 	 // Without a tf2files table, all listed files go under the empty TF, which also suppresses
	 	 // the "System" heading below.
	 	 ObjectGetter.apply( FileUtils.readPaths(cmd.getFile("files")),  _f-> MapBuilder.updateV( tf2files , "" , _f )  );
	 	} 
	 	HashMap<String,AddPeakInfos.PeakInfos> tf2peak = new HashMap<>();
	 	if ( cmd.isOptionSet("tf2peaks")) {
	 		for (String[] sp : ObjectGetter.toVector(FileUtils.getFieldSetIterator( cmd.getFile("tf2peaks")  , "\t") )  ) {
	 			// Peaks are loaded with the chromatin info, which may be null here when no
	 			// chromhmm file is given.
	 			tf2peak.put( sp[0] , new AddPeakInfos.PeakInfos( new File( sp[1] ),chromInfo ) );
	 		}
	 	} else {
	 	 // The single "" entry has null peaks. With peaks null, the table is written unextended
	 	 // and the chromatin image is skipped.
	 	 tf2peak.put("" , null); 
	 	}
	
	    PlotCreator pc = new PlotCreator( );
	    File od = cmd.getFile("od");
	    double FCVALUE  =  cmd.getDouble("fc");
	    // A record is significant when signif is set or pval < 0.01, both consensus flags hold,
	    // and |mapper_consfc| reaches the fc option. With the default of 1.0, a consfc of -1.2
	    // passes and 0.8 fails.
	    ObjectGetter.Filterer<RInfo> SIGFILT = _r-> ( _r.signif  || _r.pval < 0.01 ) && _r.mapper_conssignif && _r.mapper_fccons && Math.abs(_r.mapper_consfc) >= FCVALUE;
	    
	    PrintWriter pw2 = FileUtils.getWriter(od,"index.html");
	    Vector<TADCheck.TAD> tads = ! cmd.isOptionSet("tad") ? null  : TADCheck.read( cmd.getFile("tad")  );
	    // The link table has one column per type, and each row links to anchors written further
	    // down the page.
	    pw2.printf("<h2> <a name='TOP'>links</a> </h2><table><tr><th>TF</th><th>TADS</th>%s</tr>\n",StringUtils.joinObjects(" ", ObjectGetter.map(RInfo.TYPES  , _t->String.format("<th>%s</th>", _t))));
	    for (String TF : tf2files.keySet() ) {
	    	pw2.printf("<tr><th>%s</th><td><a href='#%s.TAD'>link</a></td>",TF,TF);
	       for( String t : RInfo.TYPES ) pw2.printf("<td><a href='#%s.%s'>tables</a>&nbsp;<a href='#FCCOMP.%s'>FC compares</a></td>",TF,t,t);
	       pw2.printf("</tr>\n");
	    }
	    pw2.printf("</table>\n");
	    
	    // This map collects comparisons across all TFs per type and feeds the FC compare section
	    // at the end.
	    HashMap<String,Vector<CondPairInfo>> type2infos = new HashMap<>();
	 
	    for (String TF : tf2files.keySet() ) {
	    	if ( TF.length() > 0 ) pw2.printf("<h1>System: %s</h1>\n",TF);
	        pw2.printf("<a href='#TOP'> back to links </a><br>\n");
	        Vector<File> tfiles = tf2files.get(TF);
	        AddPeakInfos.PeakInfos peaks = tf2peak.get(TF);
	        // Comparison label, then type, then file, built per TF and used only for the TAD
	        // tables.
	        HashMap<String,HashMap<String,File>> condpair2type2f = new HashMap<>();
		    for( String t : RInfo.TYPES ) {
		       Vector<File> ff = ObjectGetter.filter( tfiles, _f->_f.getName().equals(t + ".tsv"));
		       if ( ff.size()==0 ) continue;
		       pw2.printf("<h1><a name='%s.%s'>%s: %s</a></h2>\n", TF, t,TF,t);
		       pw2.printf("<a href='#TOP'> back to links </a><br>\n");
		       pw2.printf("<h3>differential tables</h3>\n");
			   pw2.printf("<table border=1><tr><th>condition</th><th>chromatin infos</th><th>vulcano plot</th><th>tsv </th></tr>\n");
	          for ( File _f : ff ) {
	            	 CondPairInfo cpi = getCPI(_f,TF,t);
	            	 MapBuilder.updateV( type2infos ,  cpi.type , cpi  );
	            	 MapBuilder.updateM(condpair2type2f,cpi.condpair,t,_f);
	            	 File subd  = new File(od,cpi.n1);
	            	 subd.mkdirs();
	            	 File of = new File(subd,t+"_peaks.tsv");
	            	 DataTable olddt = DataTable.readFile( _f, "\t");
	            	 // Without peaks for this TF, the table is copied unchanged into
	            	 // od/n1/<type>_peaks.tsv.
	            	 DataTable dt = peaks == null ? olddt : AddPeakInfos.extendWithPeaks(olddt, peaks);  
	            	 dt.writeCSV( of );
	            	 System.out.printf("will get chrominfo for %s : %s chromInfo: %s peaks: %s\n", cpi.n1,t,chromInfo,peaks);
	            	 BufferedImage chromImg = chromInfo == null || peaks==null  ? null : getChromatinInfo(cpi.n1, t, cpi.m, SIGFILT, chromInfo,peaks,pc);
	            	 String chromlink = "";
	            	 if ( chromImg != null ) {
	            		 File hof = new File(od, String.format("%s_%s_chrom.png",cpi.n1,t));
	            		 ImageUtils.saveImage( chromImg, hof );
	            		 chromlink = String.format("<a href='%s'>link</a>", hof.getName() );
	            	 }
	            	 HashMap<String,RInfo> sig1 =  ObjectGetter.buildReverseMap(ObjectGetter.filter( cpi.m.values(), SIGFILT  ), _r->_r.id);
	        	     File vof = new File(subd,t+"_vulcano.png");
	        	     double MIN_REPORTED_PVAL = Math.pow(10, -16);
	        	     // P-values are floored at 1e-16, so -log10 is capped at 16. A pval of 0 plots
	        	     // at 16 and 0.001 plots at 3.
	        	     NumUtils.NumberGetter<RInfo, Double> PVAL_GETTER = _r-> -NumUtils.logN(  Math.max(MIN_REPORTED_PVAL , _r.mapper_conspval),10);
	        	     double maxpval = NumUtils.max(cpi.m.values(), PVAL_GETTER  );
	        	     pc.scatter( String.format("all (%d)", cpi.m.size( ) ), cpi.m.values(), _r->_r.mapper_consfc, PVAL_GETTER   );
	        	     pc.scatter( String.format("sig (%d)", sig1.size( ) ), sig1.values(), _r->_r.mapper_consfc, PVAL_GETTER   );
	        	     pc.setLabels("log2(FC)", "-log10(pval)", "top");
	        	     // The y-axis runs from 0 to two units above the largest -log10 p-value, and x
	        	     // is left free.
	        	     pc.setLimits(null, null, 0d, maxpval+2 );
	        	     pc.writeImage(vof);
	        	     pw2.printf("<tr><th>%s</th><td>%s</td><td><a href='%s/%s'>vulcano plot</a><td><a href='%s/%s'>tsv (%d entries, %d signif)</a>\n",cpi.condpair, chromlink,cpi.n1, vof.getName(),cpi.n1, of.getName(), cpi.m.size(),sig1.size());
	        	     
	        	 }	 
	        	 pw2.printf("</table>\n");
	    }
	    // Without a TAD file, this continue skips the TAD section for every TF.
	    if ( tads == null ) continue;
	    pw2.printf("<h2><a name='%s.TAD'>%s TADS</a></h2>\n",TF,TF);
	    pw2.printf("<table><tr><th>condpair</th><th>overlapping</th><th>containing</th></tr>\n");
		for (String cp : condpair2type2f.keySet() ) {
			// The TAD section reads each type's file for the comparison again from disk instead of
			// reusing the maps held in type2infos.
			HashMap<String,HashMap<String,RInfo>> data = ObjectGetter.buildMap(   condpair2type2f.get(cp).entrySet()  , _e-> _e.getKey() ,_e-> read( _e.getValue() ) );
			pw2.printf("<tr><th>%s</th>", cp);
			// ovi=0 produces the overlapping table and ovi=1 the containing one. FCTAD receives
			// the negation, and TADs with no significant entries are dropped.
			for (int ovi = 0 ; ovi < 2 ; ovi++) {
				boolean  overlapping = ovi == 0;			
				Vector<FCTAD> fctads = ObjectGetter.map_and_filter( tads, _t-> new FCTAD( _t , ! overlapping, data,SIGFILT), _t->_t.nsig_entries  > 0 );
			    File tad_tsv = new File(od, String.format("%s_%s_tad_%s.tsv",TF, cp.replaceAll(" ", "_"),overlapping?"ov":"containing") );
			    FCTAD.toTable(fctads, true).writeCSV( tad_tsv  );
		         pw2.printf("<td><a href='%s'> %d tads</a></td> ", tad_tsv.getName() ,fctads.size() );
			}   
			pw2.printf("</tr>\n");
		}
	}
	
	    // For each type, builds a square matrix over every comparison of that type from all TFs.
	    // Each off-diagonal cell links a scatter image and a TSV file.
	    for ( String type : type2infos.keySet() ) {
	        pw2.printf("<h1><a name='FCCOMP.%s'>FC compare table: %s</a></h1>\n", type, type);
	        pw2.printf("<a href='#TOP'> back to links </a><br>\n");
	        Vector<CondPairInfo> v = type2infos.get( type );
	        pw2.printf("<table border=1>\n");
	        pw2.printf("<tr><th></th>");
	        for ( int i = 0 ; i < v.size() ; i++  ) pw2.printf("<th>%s</th>\n", v.get(i).condpair_vert  );
	        pw2.printf("</tr>\n");
	        for ( int i = 0 ; i < v.size() ; i++ ) {
	        	pw2.printf("<tr><th>%s</th>", v.get(i).condpair  );
	        	HashMap<String,RInfo> m1 = v.get(i).m;
	        	Vector<RInfo> sig1 =  ObjectGetter.filter( m1.values(), SIGFILT  );
	        	String n1 = v.get(i).n1; 
	        	for ( int j = 0 ; j < v.size() ; j++ ) {
	        		// The diagonal cell is left empty because a comparison is not plotted against
	        		// itself.
	        		if (i==j) { pw2.printf("<td></td>"); continue;}
	        		HashMap<String,RInfo> m2 = v.get(j).m;
		        	String n2 = v.get(j).n1;
		        	Vector<RInfo> sig2 =  ObjectGetter.filter( m2.values(), SIGFILT  );
	        		// ids holds the ids significant in either table, and none_sig holds the ids
	        		// present in either table but significant in neither.
	        		Set<String> ids = SetInfo.union(ObjectGetter.mapToSet(sig1, _s->_s.id), ObjectGetter.mapToSet(sig2, _s->_s.id));
	        		Set<String> none_sig = SetInfo.minus( SetInfo.union(m1.keySet(), m2.keySet()), ids );
	        		
	        		Set<String> cids = SetInfo.intersect(ObjectGetter.mapToSet(sig1, _s->_s.id), ObjectGetter.mapToSet(sig2, _s->_s.id));
	        		File tsv = new File( od , String.format("%s_%s_%s.fctsv", n1,n2,type) );
	        		PrintWriter pw = FileUtils.getWriter(tsv);
	        		pw.printf("id\tsymbol\t%s\t%s\n",n1,n2);
	        		// Only ids significant in both tables are written, using their fc values with
	        		// four decimals.
	        		ObjectGetter.apply(cids, _id->{ RInfo r1 = m1.get(_id),   r2= m2.get(_id); pw.printf("%s\t%s\t%2.4f\t%2.4f\n",_id,r1.symbol,r1.fc,r2.fc); });
	        		pw.close();
		        	System.out.printf("s: %d, %d union: %s is: %s\n", sig1.size(),sig2.size(),ids.size(),cids.size());
		        	
		        	String l1 = n1;
		        	String l2 = n2;
		        	// nonsig holds the ids significant in exactly one of the two tables, which is
		        	// the "onesig" group in the plot.
		        	Set<String> nonsig = SetInfo.minus(ids, cids);			    
		        	
		        	pc.setWidth(600);pc.setHeight(600);pc.reset();
		        	// Quantiles of the first table's fold changes set the x-axis limits further
		        	// down.
		        	Vector<Double> q = NumUtils.getNumInfo(m1.values(), _r->_r.fc).quantiles;
		        	    
		        	    pc.scatter(String.format("nonsig(%d)",none_sig.size()), none_sig, _s->getFC(m1,_s) , _s->getFC(m2,_s)).setColor( Color.LIGHT_GRAY);
		        	    for ( int ti = 0 ; ti < 2 ; ti++ ) {
		        	    	Set<String> src =  ti==0 ?  nonsig : cids;
		        	    	String fmt = ti == 0 ? "onesig %s (%d)" : "bothsig %s (%d)";
		        	    	Color c = ti == 0 ? Color.BLACK : Color.BLUE;
		        	    	// iterates all four direction combinations (-/+ for each side)
		        	    	IncrementableVector iv = new IncrementableVector( ObjectGetter.toVector(new Integer[]{2,2}) );
		        	    	while( iv.hasNext() ) {
		        	    		Vector<Integer> vvv = iv.next();
		        	    		System.out.printf("next: %s\n", vvv);
		        	    		// Ids with an fc of 0 on either side, including ids missing from a
		        	    		// table, match no direction and are not drawn in these groups.
		        	    		Vector<String> rel = ObjectGetter.filter(src,_s->check_dir(getFC(m1,_s),vvv.get(0)) && check_dir( getFC(m2,_s),vvv.get(1)) );
		        	    		// For example, [0,1] gives the label "-+", meaning negative in the
		        	    		// first table and positive in the second.
		        	    		String typename = String.format("%c%c",vvv.get(0)==0?'-':'+',vvv.get(1)==0?'-' :'+' );
		        	    		if ( rel.size() == 0 ) continue;
		        	    		pc.scatter(String.format(fmt,typename,rel.size()), rel, _s->getFC(m1,_s) , _s->getFC(m2,_s)).setColor( c );    		
		        	    	}
		        	    }
		        	    // x runs from just below the first quantile to 4 above the last, and y is
		        	    // left free.
		        	    pc.setLimits(q.get(0)-0.1, q.get(q.size()-1)+4  ,null,null); 	    		        	    
		        	    pc.setLabels(l1, l2,"right");
		        	    pc.setTitle(type);
		    
		        	    File of = new File( od ,String.format("%s_%s_%s.png",n1,n2,type) );
		        	    pw2.printf("<td><a href='%s'>img</a> <a href='%s'>tsv</a></td>\n",of.getName() ,tsv.getName());
		        	    pc.writeImage( of ); 
	        	}
		        pw2.printf("</tr>\n"); 	
		    }
	    	 pw2.println("</table>\n");
	    	}
	    // The index is closed only after every section has been written, and the shared plotter is
	    // released last.
	    pw2.close();
	    pc.destroy();
	}
}
