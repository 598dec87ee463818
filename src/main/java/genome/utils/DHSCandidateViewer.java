/*
 * Swing viewer for candidate region pairs read from a CSV. Each row gives a candidate region with
 * its cell lines and a partner region. Selecting a row in the paged table calls selectData, then
 * setRegion, then update. update lays both regions side by side on one axis, each widened by
 * region_around and separated by a spacer. It draws the target boxes and the exons of overlapping
 * genes, with the annotations cached per chromosome. For each cell line that has BAM files, it
 * adds concatenated coverage and prints the reads the two targets share. The zooming converter and
 * the _plot frame are shared and reset on every update, and setDHSDir must run before rows are
 * selected so that BAM files are found.
 */
package genome.utils;

import extsource.EnsemblDbHandler;

import genome.Exon;
import genome.Gene;
import genome.GenomeSequenceExtractor;
import genome.Transcript;
import genome.reads.BAMHandler;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;

import lmu.utils.DataTable;
import lmu.utils.FileUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Region1D;
import lmu.utils.RegionMapper;
import lmu.utils.SQLConnectionOptionParser;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.Tuple;
import lmu.utils.plotting.DataPicturePane;
import lmu.utils.plotting.DataPlot;
import lmu.utils.plotting.RegionPicturePane;
import lmu.utils.plotting.RegionPlot;
import lmu.utils.plotting.ZoomedCoordinateConverter;
import lmu.utils.plotting.ZoomedMultiPicPlaneFrame;
import lmu.utils.swing.MultiFrameWindow;
import lmu.utils.swing.PagedDataTable;

import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMRecordIterator;

/** 
 * view candidate cases in peaklist for manual inspection
 *
 */
public class DHSCandidateViewer implements PagedDataTable.DataDetailHandler{

	Logger log = LogConfig.getLogger();
	/**
	 * Number of bases of flank added on each side of both regions before plotting.
	 */
	int region_around = 300 ;
	DataTable data;
	DataTable.TupleGetter getter;
	EnsemblDbHandler annot_handler;
	boolean split_view_mode = false;
	static String CAT_EXON="exon";
	static String CAT_REG ="reg";
	ZoomedCoordinateConverter zooming = new ZoomedCoordinateConverter(1000, 0.001, null );
	String current_chr=null;
	Integer current_start=null;
	Integer current_end=null;
	
	/**
	 * Cache of compiled gene-region mappers, keyed by the chromosome name exactly as it was
	 * requested.
	 */
	HashMap<String,RegionMapper> chr2geneinfos = new HashMap<String,RegionMapper>();
	
	void init( EnsemblDbHandler handler ){
		annot_handler = handler;
		zooming.addCategory(CAT_EXON, 0.1, null);
		zooming.addCategory(CAT_REG, 1.0, null);
		// _plot is declared further down, but all field initializers run before any constructor
		// body, so it is already set here.
		this._plot.setSize( new Dimension(800, 600) );
		this._plot.setResizable(true);
	}
	
	public DHSCandidateViewer(EnsemblDbHandler handler){
		init(handler);
	}
	
	public DHSCandidateViewer(EnsemblDbHandler handler, File csv){
		this( handler );
		data = DataTable.readFile(csv);
		// The seven columns map to tuple positions 0 to 6, which setRegion reads by index.
		getter = data.getTupleGetter("CAND.CHR", "CAND.START", "CAND.END", "CAND.CELL", "PAR.CHR", "PAR.START", "PAR.END");
	}
	
	@Override
	public void selectData(ObjectGetter d) {
		setRegion(d);
	}
	
	public void setRegion( ObjectGetter o ){
		Tuple t =getter.get(o);
		Vector<String> celllines = new Vector<String>();
		// The cell column is a semicolon list, so "a;b" yields the entries a and b.
		for( String st : ((String)t.get(3)).split(";")){
			celllines.add(st);
			
		}
		for (int i=0; i<t.cardinality(); ++i){
			System.out.printf("t[%d]=%s\n", i, t.get(i) );
		}
		// The casts require the getter to yield Integer for the start and end columns; otherwise a
		// ClassCastException is thrown.
		update("" + t.get(0), (Integer)t.get(1), (Integer)t.get(2)
				,"" + t.get(4), (Integer)t.get(5), (Integer)t.get(6) , celllines);
	}
	
	public BufferedImage getImage(){
		if( this._plot==null ) return null;
		return this._plot.getCombinedImage();
	}
	
	public JFrame getInternalFrame(){
		return this._plot;
	}
	
	MultiFrameWindow _frame=null;
	
	/**
	 * The window is created once and reused afterwards. Registering this object as detail handler
	 * makes row selection call selectData.
	 */
	public  MultiFrameWindow getFrame(){
		if( this._frame != null ) return this._frame;
		this._frame = new MultiFrameWindow();
		
		PagedDataTable pdt = new PagedDataTable( data );
		_frame.addFrameComponent(pdt, "data table");
		
		this._plot.setTitle("genomic info");
		this._plot.setSize(800,600);
		pdt.addDetailHandler(this);	
		
		_frame.update();
		_frame.setPreferredSize( new Dimension(600, 800) );
		_frame.setVisible(true);
		return _frame;
	}
	
	GenomeSequenceExtractor gex = null;
	
	/**
	 * On a cache miss, gene regions are fetched for the name as given. If nothing is found for a
	 * "chr" name, the name without the prefix is tried. The compiled mapper is cached under the
	 * original name, even when it is empty, so the database is queried once per name.
	 */
	RegionMapper getChrInfo( String chr ){
		RegionMapper rm = chr2geneinfos.get(chr);
		if( rm != null ) return rm;
		
		log.debug("init gene infos for chr: "+chr );
		Vector<Region1D> v = annot_handler.getGeneRegions(chr, null, null);
		if( v.size() == 0 && chr.startsWith("chr") ){
			v = annot_handler.getGeneRegions(chr.substring(3), null, null);
		}
		log.debug("result: "+v);
		rm = new RegionMapper();
		for( Region1D r :v ){
			rm.addRegion(r);
		}
		rm.compile();
		chr2geneinfos.put(chr, rm);
		return rm;
	}

	RegionPlot.RegionDecorator posStrandDecorator=  new RegionPlot.RegionDecorator( java.awt.Color.BLUE, true );
	RegionPlot.RegionDecorator negStrandDecorator = new RegionPlot.RegionDecorator( java.awt.Color.RED, true );
	
	/**
	 * Adds one track per transcript of each overlapping gene, blue for plus strand and red for
	 * minus. Exon coordinates are made relative to reg_start and clipped to [0, length-1], then
	 * moved by shift onto the shared axis. With reg_start 1000 and length 800, exon 950-1100
	 * becomes 0-100, exon 1900-2000 is skipped because it starts at 900, and an exon ending at or
	 * before 1000 is skipped.
	 */
	void addAnnots( RegionPlot rp, RegionPicturePane rpp, HashSet<Region1D> annots, int shift, int reg_start, int length ){
		for( Region1D r :annots ){
			System.out.printf("\t %d-%d: %s\n", r.getX1(), r.getX2(), r.getObject() );
			Gene g = annot_handler.getGene((String)r.getObject() );
			RegionPlot.RegionDecorator dec = g.strand ? posStrandDecorator : negStrandDecorator;
			for( Transcript t: g.transcripts.values()){
				rp= rpp.addRegion(g.id+":"+t.id);
				rp.setMinSeparatorSpace(0);
				for( Exon ex :t.getExons() ){
					int st=  Math.max(0, (ex.abs_start - reg_start) );
					if( st>= length ) continue;
					int e = Math.min(length-1, (ex.abs_end- reg_start));
					if( e <= 0 ) continue;
					System.out.printf("will add %s:%s:%s %d-%d -> %d-%d\n", g.id, t.id, ex.id, ex.abs_start, ex.abs_end, st, e );
					Region1D ex_region = new Region1D<Exon>(shift+st, shift+e, ex );
					zooming.addRegion(ex_region, CAT_EXON );
					rp.addRegion(ex_region, dec);
				}
			}
		}
	}
	
	HashMap<String,Vector<File>> cl2bamfiles = new HashMap<String,Vector<File>>();
	
	/**
	 * The key is the file-name part before the last "Aln", so "xAlnRep1.bam" falls under x.
	 * Several files with the same key are grouped. matches() must be called before group() can be
	 * read.
	 */
	public void setDHSDir( File dir ){
		Pattern dhspat = Pattern.compile("(.+)Aln.+.bam$");
		for( File f : FileUtils.getFiles(dir, dhspat)){
			Matcher m = dhspat.matcher(f.getName());
			m.matches();
			System.out.printf("found: %s -> %s\n", m.group(1), f.getName() );
			Vector<File> v = cl2bamfiles.get(m.group(1));
			if(v==null) cl2bamfiles.put(m.group(1), v= new Vector<File>() );
			v.add(f);
		}
	}

	public void update( String chr, int start, int end, String chr2, int start2, int end2, Vector<String> celllines ){
		
		// Layout example: start 1000 and end 1200 give a window of 700 to 1500, 800 wide. The
		// second window then begins at 900 after the 100-base spacer. A second region of 5000 to
		// 5100 gives a window of 4700 to 5400, so the total length is 1600.
		int reg_start = start- region_around;
		int reg_end = end+ region_around;
		HashSet<Region1D> annots1 = getChrInfo(chr).getOverlapping(reg_start,reg_end);
		int reg_start2 = start2- region_around;
		int reg_end2 = end2+ region_around;
		HashSet<Region1D> annots2 = getChrInfo(chr2).getOverlapping(reg_start2,reg_end2);
		
		int spacer = 100;
		int reg2_relstart = (reg_end-reg_start)+spacer;
		int length = reg2_relstart+ (reg_end2- reg_start2);
		zooming.reset(length);		
		_plot.reset(length);
		
		// add region
		Region1D target_region = new Region1D<>(start-reg_start, end-reg_start, null );
		System.out.println("length: "+length+" TARGET REGION: "+target_region );
		zooming.addRegion(target_region, CAT_REG);
		
		// The second target starts region_around after the second window's start, so it spans 1200
		// to 1300 in the example.
		Region1D target_region2 = new Region1D<>(reg2_relstart+region_around, reg2_relstart+ region_around +(end2-start2), null );
		zooming.addRegion(target_region2, CAT_REG);

		RegionPicturePane rpp = _plot.createRegionPane("annots");
		RegionPlot rp = rpp.addRegion("target");
		rp.addRegion(target_region, new RegionPlot.RegionDecorator(Color.BLACK, true ) );
		rp.addRegion(target_region2, new RegionPlot.RegionDecorator(Color.BLACK, true ) );
		// The length passed is that of the widened region, so exons are clipped to each window.
		addAnnots(rp,rpp,annots1, 0,  reg_start, reg_end-reg_start );	
		addAnnots(rp,rpp,annots2, reg2_relstart,  reg_start2, reg_end2-reg_start2);
		
		rpp.update();
		
		int plot_width = 150;
		boolean logscale=false;
		
		HashSet<String> clnames = new HashSet<String>();
		for( String cl : celllines ){
			// The cell-line name is the text before "Pk", so entries that differ only after it
			// share one pane. This name is also the key into cl2bamfiles.
			String clname = cl.split("Pk")[0];
			clnames.add(clname);
		}
		
		String info = String.format("%s %d-%d vs %s %d-%d DISTANCE: %d cellines: %s", chr, start, end, chr2, start2, end2, 
				(start>start2 ? (start-end2) : (start2-end)), clnames );
		System.out.println(info);
		for( String clname : clnames )
		{
			System.out.printf("celline: %s files: %s\n", clname, cl2bamfiles.get(clname) );
			if(cl2bamfiles.get(clname)==null
					|| cl2bamfiles.get(clname).size()==0)continue;
			DataPicturePane dpp = new DataPicturePane(clname, length );
			dpp.getHeader().setHeight(plot_width);
			dpp.getHeader().setLogScale(logscale);
			{
				for( File f : cl2bamfiles.get(clname) ){
					DataPlot dp = dpp.addData(f.getName());
					System.out.printf("get region 1: %s %d-%d from %s\n", chr, reg_start, reg_end, f.getName() );
					// The BAM queries always prefix the chromosome with "chr", unlike the
					// annotation lookup, which uses the name as given.
					int[] cov1 = BAMHandler.getCoverage(f, "chr"+chr, reg_start, reg_end );
					SAMRecordIterator sri = BAMHandler.getReads(f, "chr"+chr, start, end );
					// Reads are collected from the unwidened targets and keyed by their sequence
					// string. Identical sequences therefore collapse, and the common count is the
					// number of distinct sequences found in both targets.
					HashSet<String> reads1 = new HashSet<String>();
					while(sri.hasNext()){
						SAMRecord sr = sri.next();
						System.out.printf("%s: c: %s:: %s\n", f.getName(), sr.getCigarString(), sr.getReadString() );
						reads1.add(sr.getReadString());
					}
					sri.close();
					System.out.printf("get region 2: %s %d-%d from %s\n", chr2, reg_start2, reg_end2, f.getName() );
					int[] cov2 = BAMHandler.getCoverage(f, "chr"+chr2, reg_start2, reg_end2 );
					sri = BAMHandler.getReads(f, "chr"+chr2, start2, end2);
					HashSet<String> reads2 = new HashSet<String>();
					while(sri.hasNext()){
						SAMRecord sr = sri.next();
						System.out.printf("%s: p: %s:: %s\n", f.getName(), sr.getCigarString(), sr.getReadString() );
						reads2.add(sr.getReadString());
					}
					sri.close();
					SetInfo si = new SetInfo<String>( reads1, reads2 );
					System.out.printf("%s reads: %d vs %d common: %d\n", f.getName(), reads1.size(), reads2.size(), si.getIntersectionSize() );
					// put together in array
					int[] cov = new int[cov1.length + cov2.length + spacer];
					for( int i=0; i<cov1.length; ++i ) cov[i] = cov1[i];
					for( int i=0, j=cov1.length + spacer; i<cov2.length; ++i, ++j) cov[j] = cov2[i];
					dp.setDenseData(cov);
				}
			}
			// The y axis runs from 0 to the pane's highest value. When the range has no maximum,
			// the default maximum is kept.
			Double maxv = dpp.getDataRange().getSecond();
			dpp.getHeader().setMinValue(0);
			if( maxv != null ) dpp.getHeader().setMaxValue(maxv);
			dpp.update();
			_plot.addDataPane(dpp );
		}
		_plot.update();
		_plot.setTitle( info );
		_plot.setVisible(true);
	}
	
	ZoomedMultiPicPlaneFrame _plot = new ZoomedMultiPicPlaneFrame(1000);
	
	/**
	 * Sets up the Ensembl connection, loads the CSV and indexes the BAM directory before opening
	 * the window, so that selected rows can find their coverage files.
	 */
	public static void main( String[] args ){
		LogConfig lc = LogConfig.configureLog(null, true );
		SQLConnectionOptionParser sql = new SQLConnectionOptionParser();
		SimpleOptionParser cmd = new SimpleOptionParser("i", "org", "bamdir" );
		cmd.setFile("i");
		cmd.setDir("bamdir");
		if( !OptionParser.parseParams(args, true, false, true, cmd, sql, lc ) ) return;
		
		String org=cmd.getValue("org");
		EnsemblDbHandler handler = new EnsemblDbHandler(sql.getKeepAliveConnection() );
		DHSCandidateViewer grv = new DHSCandidateViewer(handler, cmd.getFile("i"));
		grv.setDHSDir( cmd.getFile("bamdir") );
		grv.getFrame();
	}
}
