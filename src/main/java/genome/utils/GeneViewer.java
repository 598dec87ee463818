/*
 * Loads a table of genes or regions, either a tab-separated file or gene elements from an XML
 * file, and shows it in a paged table window. Selecting a row draws the genomic region around it
 * in a zoomable plot frame: the target interval, optional fixed-width windows, one row per
 * transcript of each overlapping gene, and read coverage from configured BAM groups. Column
 * getters are looked up once from the table header. Each selection refills the one shared
 * RegionInfo, and update then rebuilds the frame from scratch. An export mode skips the viewer
 * entirely: for each gene with proteins it compares coverage of every pair of BAM groups in
 * sliding windows over coding regions and writes the largest log fold-change spread as a
 * tab-separated row.
 */
package genome.utils;

import extsource.EnsemblDbHandler;

import genome.Exon;
import genome.GTFAnnotation;
import genome.Gene;
import genome.GenomeAnnotationHandler;
import genome.GenomeSequenceExtractor;
import genome.Protein;
import genome.Transcript;
import genome.reads.BAMGroupHandler;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JFrame;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import lmu.utils.DataHeader;
import lmu.utils.DataTable;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.ReflectedObject;
import lmu.utils.Region1D;
import lmu.utils.RegionMapper;
import lmu.utils.RegionVector;
import lmu.utils.SQLConnectionOptionParser;
import lmu.utils.SimpleOptionParser;
import lmu.utils.XMLUtils;
import lmu.utils.plotting.DGraphics;
import lmu.utils.plotting.DataPicturePane;
import lmu.utils.plotting.RegionPicturePane;
import lmu.utils.plotting.RegionPlot;
import lmu.utils.plotting.ZoomedCoordinateConverter;
import lmu.utils.plotting.ZoomedMultiPicPlaneFrame;
import lmu.utils.swing.MultiFrameWindow;
import lmu.utils.swing.PagedDataTable;

import org.jdom.Element;

public class GeneViewer implements PagedDataTable.DataDetailHandler {
	Logger log = LogConfig.getLogger();
	
    /**
     * Candidate header names for each column. getGetter tries them in array order and keeps the
     * first one the table has, so "gene" wins over "gene_id" when both are present.
     */
    static final String[] gene_names = new String[] {"gene", "gene_id"};
    static final String[] chr_names = new String[] {"chromosome", "chr", "Chr"};
    static final String[] start_names = new String[] {"start", "from", "begin"};
    static final String[] end_names = new String[] {"end", "to"};
    static final String[] start1_names = new String[] {"start1"};
    static final String[] start2_names = new String[] {"start2"};
    static final String[] sample1_names = new String[] {"fcsample1"};
    static final String[] sample2_names = new String[] {"fcsample2"};
    
    String gene_name=null;
    String chr_name=null;
    String start_name=null;
    String end_name=null;
    
    /**
     * Padding in bases added on each side of the selected interval. For example, start 10000 and
     * end 12000 give a view from 8500 to 13500, which is 5000 bases long.
     */
    int region_around = 1500;
    
    DataTable data;
    
    ReflectedObject gene_getter;
    ReflectedObject chr_getter;
    ReflectedObject start_getter;
    ReflectedObject end_getter;
    ReflectedObject start1_getter;
    ReflectedObject start2_getter;
    ReflectedObject sample1_getter;
    ReflectedObject sample2_getter;
    
    /**
     * Holds the fields of the currently selected row. A single instance, ri, is reused for every
     * selection, so update clears every field before filling it.
     */
    class RegionInfo {
	    String gene_name;
	    String chr;
	    int start, end;
	    int start1,start2;
	    String sample1, sample2;
    	Gene gene;
    	Element isoform_elem;
    	/**
    	 * A gene column alone is enough, because the annotation supplies chromosome, start and the
    	 * gene end plus one. Explicit chr, start and end columns are read afterwards and override
    	 * those values. In isoform mode the row object must be an ObjectGetter whose raw data is
    	 * the gene XML element.
    	 */
    	void update(Object o) {
    		if(isoform_mode) {
    			System.out.println("isoform mode!");
    			ObjectGetter og = (ObjectGetter)o;
    			isoform_elem = (Element)og.getInData();
    			System.out.println("isoform mode! e: "+isoform_elem);
    			System.out.println(XMLUtils.prettyXML(isoform_elem));
    		}
    		
    		// -1 and null mark absent values. The viewer draws the start1/start2 windows only when
    		// they are non-negative, and the sample pane only for non-null sample names.
    		gene_name = null; chr = null; start = -1; end = -1;
        	start1 = -1; start2 = -1; sample1 = null; sample2 = null;
    		
	    	if(gene_getter != null) {
	    		gene_name = (String)gene_getter.get(o);
	    		gene = annot_handler.getGene(gene_name);
	    		chr = gene.chr;
	    		start = gene.start;
	    		end = gene.end+1;
	    	}
	    	if(chr_getter != null) {
	    		chr = (String)chr_getter.get(o);
	    	}
	    	if(start_getter != null) {
	    		start = (Integer)start_getter.get(o);
	    	}
	    	if(end_getter != null) {
	    		end = (Integer)end_getter.get(o);
	    	}
	    	if(start1_getter != null) {
	    		start1 = (Integer)start1_getter.get(o);
	    	}
	    	if(start2_getter != null) {
	    		start2 = (Integer)start2_getter.get(o);
	    	}
	    	if(sample1_getter != null) {
	    		sample1 = (String)sample1_getter.get(o);
	    	}
	    	if(sample2_getter != null) {
	    		sample2 = (String)sample2_getter.get(o);
	    	}
    	}
    }
    /**
     * BAM groups configured from the bamcfg file in main. update draws coverage only when these
     * groups report data.
     */
    BAMGroupHandler bg = new BAMGroupHandler();
    boolean isoform_mode = false;
    GenomeAnnotationHandler annot_handler;
    boolean split_view_mode = false;
    
    static String CAT_EXON = "exon";
    /**
     * Zoom converter shared with the plot frame. update replaces it with one sized to each view,
     * and init then registers the exon category on the new one.
     */
    ZoomedCoordinateConverter zooming = new ZoomedCoordinateConverter(1000,0.001,null);
    
    String current_chr = null;
    Integer current_start = null;
    Integer current_end = null;
    
    /**
     * Compiled gene-region indexes keyed by the chromosome name as it appears in the row. Each one
     * is built lazily on the first update for that chromosome.
     */
    HashMap<String, RegionMapper> chr2geneinfos = new HashMap<String, RegionMapper>();
	
	/**
	 * Disposes of any previous frame and creates a new one, sized by the current converter's
	 * original length. Because it reads zooming, it must run after zooming is reassigned, which is
	 * the order update uses.
	 */
	void init(GenomeAnnotationHandler handler) {
		annot_handler = handler;
		if(_plot != null) {
			_plot.dispose();
		}
		_plot = new ZoomedMultiPicPlaneFrame(zooming.getOriginalLength());
		zooming.addCategory(CAT_EXON, 0.3, null);
		
		Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
		_plot.setAutoSize();
		_plot.setResizable(true);
		_plot.setZoomedConverter(zooming);
	}

    public GeneViewer(GenomeAnnotationHandler handler) {
    	init(handler);
    }
    
    /**
     * Reads a tab-separated file with a header and then resolves the column getters from that
     * header.
     */
    public GeneViewer(GenomeAnnotationHandler handler, File csv) {
    	this(handler);
		data = new DataTable();
		data.readDataFile(csv, true, true, "\t");
		detectGetters(data);
    }
    public GeneViewer(GenomeAnnotationHandler handler, DataTable data) {
    	this(handler);
		this.data = data;  		
		detectGetters(data);
    }
    
    /**
     * With an explicit name, that header must exist; otherwise a RuntimeException lists the
     * available header names. Without one, it returns the getter of the first matching alternative
     * name, or null when none match. A null getter makes RegionInfo.update leave that field at its
     * reset value.
     */
    ReflectedObject getGetter(DataTable dt,String info, String expl_set, String[] altnames) {
    	if(expl_set != null) {
			DataHeader dh = dt.header.findHeader(expl_set);
			if(dh != null) {
				return dh.getRefObj();
			}
			throw new RuntimeException("could not get getter for "+info+" with name:"+expl_set+" header names: "+dt.header.getHeaderNames());
    	}
    	StringBuffer sb = new StringBuffer();
    	for(String altname : altnames) {
			DataHeader dh = dt.header.findHeader(altname);
			if(dh != null) {
				return dh.getRefObj();
			}
			if(sb.length() > 0) sb.append(',');
			sb.append(altname);
    	}
    	return null;
    }
    
    /**
     * Each getter is null when its column is absent, and RegionInfo.update skips null getters.
     */
    public void detectGetters(DataTable dt) {
    	chr_getter = getGetter(dt, "chr", null,chr_names);
    	start_getter = getGetter(dt, "start", null,start_names);
    	end_getter = getGetter(dt, "end", null,end_names);
    	gene_getter = getGetter(dt, "gene", null,gene_names);    	
    	start1_getter = getGetter(dt, "start1", null,start1_names);    	
    	start2_getter = getGetter(dt, "start2", null,start2_names);
    	sample1_getter = getGetter(dt, "fcsample1", null,sample1_names);    	
    	sample2_getter = getGetter(dt, "fcsample2", null,sample2_names);
    }
    
    
	@Override
	public void selectData(ObjectGetter data) {
		setRegion(data);
	}
	
    RegionInfo ri = new RegionInfo();
    
    public void setRegion(Object o) {
    	ri.update(o);
    	
    	update(ri);
    }
    
    public BufferedImage getImage() {
    	if(_plot == null) return null;
    	return _plot.getCombinedImage();
    }
    
    public JFrame getInternalFrame() {
    	return _plot;
    }
    
    MultiFrameWindow _frame = null;
    /**
     * Builds the table window once and returns the cached window on later calls. Registering this
     * object as detail handler is what links row selection to setRegion, and it needs data to be
     * set.
     */
    public MultiFrameWindow getFrame() {
    	if(_frame != null) return _frame;
    	_frame = new MultiFrameWindow();
    	PagedDataTable pdt = new PagedDataTable(data);
    	_frame.addFrameComponent(pdt,"data table");
    	_plot.setTitle("genomic info");
    	_plot.setSize(800,600);
    	pdt.addDetailHandler(this);
    	_frame.update();
    	_frame.setPreferredSize(new Dimension(600,800));
    	_frame.setVisible(true);
    	return _frame;
    }
    
    HashMap<String,Pair<String,String>> primer_infos = new HashMap<String, Pair<String,String>>();
    /**
     * Builds the lookup key for primer_infos, for example chr "chr1", 100, 200 gives
     * "chr1:100-200".
     */
    public String getSpliceEventKey(String chr, int start, int end) {
    	return String.format("%s:%d-%d", chr,start,end);
    }
    public void addPrimerInfo(String chr, int start, int end, String fw_primer, String rw_primer) {
    	primer_infos.put(getSpliceEventKey(chr,start,end), new Pair<String,String>(fw_primer,rw_primer));
    }
    
    GenomeSequenceExtractor gex = null;
    /**
     * Rebuilds the whole view for one region. It finds or builds the gene index, collects genes
     * overlapping the padded window, and creates a fresh frame. It then adds a row for the target,
     * one for the selected windows and one per transcript, followed by the coverage panes.
     */
    public void update(RegionInfo ri) {
    	log.debug("update region: %s %d-%d", ri.chr,ri.start,ri.end);

    	RegionMapper rm = chr2geneinfos.get(ri.chr);
    	if(rm == null) {
    		log.info("init gene infos for chr: "+ri.chr);
	    	Vector<Region1D> v = annot_handler.getGeneRegions(ri.chr, null, null);
	    	// If the name carries a "chr" prefix and the annotation has no genes under it, the
	    	// lookup is retried without the prefix, for example "chr7" becomes "7". The cache
	    	// still uses the original name as its key.
	    	if(v.size() == 0 && ri.chr.startsWith("chr")) {
	    		v = annot_handler.getGeneRegions(ri.chr.substring(3), null, null);
	    	}
	    	//we have the top level annotations (genes or other main region)
	    	log.debug("result: "+v);
	    	rm = new RegionMapper();
	    	for(Region1D r : v) {
	    		rm.addRegion(r);
	    	}
	    	rm.compile();
	    	chr2geneinfos.put(ri.chr, rm);
    	}
    	
    	int reg_start = ri.start - region_around;
    	int reg_end = ri.end + region_around;
    	HashSet<Region1D> annots = rm.getOverlapping(reg_start, reg_end);

    	int length = reg_end - reg_start;
    	// A fresh converter sized to this view is built for each update, and init disposes of the old
    	// frame and creates a new one.
    	zooming = new ZoomedCoordinateConverter(length, 0.001,null);
    	init(annot_handler);
    	
    	// Plot coordinates are relative to reg_start. With start 10000, end 12000 and padding
    	// 1500, reg_start is 8500 and the target spans 1500 to 3500.
    	Region1D target_region = new Region1D(ri.start - reg_start,ri.end - reg_start,null);
    	System.out.println("length: "+length+" TARGET REGION: "+target_region);
    	System.out.printf("got %d-%d %d annots:\n",ri.start - region_around, ri.end + region_around, annots.size());
    	RegionPicturePane rpp = _plot.createRegionPane("annots");
    	RegionPlot rp = rpp.addRegion("target");
    	
    	rp.addRegion(target_region,new RegionPlot.RegionDecorator(Color.BLACK,true));
    	RegionPlot.RegionDecorator posStrandDecorator = new RegionPlot.RegionDecorator(Color.BLUE,true);
    	RegionPlot.RegionDecorator negStrandDecorator = new RegionPlot.RegionDecorator(Color.RED,true);
    	
    	// start1 and start2 are offsets from ri.start, and each draws a box WLENGTH wide. For
    	// example, start1 30 with ri.start 10000 and reg_start 8500 gives a box from 1530 to 1550.
    	if(ri.start1 >= 0 ||ri.start2 >= 0) {
    		rp = rpp.addRegion("selected regions");
    		if(ri.start1 >= 0) {
    			rp.addRegion(new Region1D(ri.start1+ri.start-reg_start,ri.start1+ri.start-reg_start+WLENGTH,null));
    		}
    		if(ri.start2 >= 0) {
    			rp.addRegion(new Region1D(ri.start2+ri.start-reg_start,ri.start2+ri.start-reg_start+WLENGTH,null));
    		}
    	}
    	
    	//one row per transcript of each overlapping gene
    	for(Region1D r : annots) {
    		System.out.printf("\t %d-%d: %s\n",r.getX1(),r.getX2(),r.getObject());
    		Gene g = annot_handler.getGene((String)r.getObject());
    		
    		// Plus-strand genes are drawn blue and minus-strand genes red. The gene named by the
    		// selected row gets a decorator that draws the same color and then a green outline
    		// over each box.
    		RegionPlot.RegionDecorator dec = g.strand ? posStrandDecorator : negStrandDecorator;
    		if(ri.gene != null && ri.gene.id.equals(g.id)) {
    			class AnnotDecorator extends RegionPlot.RegionDecorator {
    				public AnnotDecorator(boolean strand) {
    					super(strand ? Color.BLUE : Color.RED,true);
    				}
    				public Rectangle draw(DGraphics g, int y_shift, Rectangle box) {
    					super.draw(g, y_shift, box);
    					g.setColor(Color.GREEN);
						int x = (int)box.getX();
						int y = y_shift + (int)box.getY();
						int height = (int)box.getHeight();
						int width = (int)box.getWidth();
						g.drawRect(x,y,width , height);
						return box;
					}
    			};
    			dec = new AnnotDecorator(g.strand);
    		}
    		
    		for(Transcript t : g.transcripts.values()) {
    			rp = rpp.addRegion(g.id+":"+t.id);
    			rp.setMinSeparatorSpace(0);
    			Vector<Region1D> regs = new Vector<Region1D>();
    			for(Exon ex : t.getExons()) {
    				// Exons are clipped to the range 0 to length-1. An exon is dropped if it
    				// starts at or beyond the end of the view or ends at or before 0. For example,
    				// with length 5000, a relative exon 4900-5200 becomes 4900-4999.
    				int st = Math.max(0,ex.abs_start-reg_start);
    				if(st >= length) continue;

    				int e = Math.min(length-1,ex.abs_end-reg_start);
    				if(e <= 0) continue;
    				System.out.printf("will add %s:%s:%s %d-%d -> %d-%d\n", g.id,t.id,ex.id,ex.abs_start,ex.abs_end,st,e);
            		Region1D ex_region = new Region1D(st,e,ex);
            		// Every drawn exon is also registered with the zoom converter under the exon
            		// category.
            		zooming.addRegion(ex_region,CAT_EXON);
    				regs.add(ex_region);
    						
    				System.out.printf("add region: %d-%d for %s:%s (%d-%d l: %d)\n",st,e,g.id,ex.id,reg_start,reg_end,length);
    			}
    			RegionVector rv = new RegionVector();
    			// For minus-strand genes only the order of the exon regions is reversed; their
    			// coordinates stay the same.
    			if(!g.strand) Collections.reverse(regs);
    			for(Region1D r1d : regs) {
    				rv.addRegion(r1d);
    			}
    			rp.addRegion(rv,dec);
    		}
    	}
    	
    	rpp.update();    	
    	rpp.update();
    	
    	// Coverage panes are added only when BAM groups are configured. In split-view mode one
    	// more call receives the target interval as a pair. When a sample column is set, an extra
    	// pane shows a filtered plot of just those named samples, titled with the set's string
    	// form.
    	if(bg.gotData()) {
    		bg.plotAllGroups(_plot, ri.chr, reg_start, reg_end, 200,false);
    		bg.plotAllGroups(_plot, ri.chr, reg_start, reg_end, 200, false, true, new Pair[0]);
    		if(split_view_mode) {
    			bg.plotAllGroups(_plot, ri.chr, reg_start, reg_end, 200, false, new Pair(ri.start,ri.end));
    		}
        	HashSet<String> selected_names = new HashSet<String>();
        	if(null != ri.sample1) selected_names.add(ri.sample1);
        	if(null != ri.sample2) selected_names.add(ri.sample2);
        	if(selected_names.size() > 0) {
        		DataPicturePane dpp = _plot.addDataPane(bg.getFilteredPlot(""+selected_names, ri.chr, reg_start, reg_end, 200, false,selected_names));
        		dpp.update();
        	}
    	}
    	_plot.update(true);
    	
    	log.info("ZOOMING inlneght: %d out: %d",zooming.getOriginalLength(),zooming.getZoomedLength());
    	// The shown region is recorded only after drawing has finished.
    	this.current_chr = ri.chr;
    	this.current_start = ri.start;
    	this.current_end = ri.end;
    	if(ri.gene_name != null) {
    		_plot.setTitle("genomic info gene: "+ri.gene_name+" ( "+ri.chr+" "+ri.start+"-"+ri.end+")");
    	} else {
    		_plot.setTitle("genomic info for "+ri.chr+" "+ri.start+"-"+ri.end);
    	}
    	_plot.setAutoSize(2800,600);
    	_plot.setVisible(true);
    }
    
    /**
     * Result of comparing two samples. f1 is the window with the highest log10 fold change, f2 the
     * one with the lowest, and difffc is their difference. When no window qualifies, the samples
     * stay empty and difffc stays 0.
     */
    public static class DiffSplicing {
    	public String sample1 = "", sample2="";
    	FCInfo f1, f2;
    	public double difffc=0;
    	public String toString() {
    		return String.format("diff: %2.3f samples: %s, %s fc1: %s fc2: %s",difffc,sample1,sample2,f1,f2);
    	}
    }
    /**
     * The full constructor stores log10 of the given ratio, so a ratio of 100 becomes 2.0; the
     * no-arg constructor leaves fc at 0. Instances compare by fc, so an ascending sort puts the
     * lowest ratio first.
     */
    public static class FCInfo implements Comparable<FCInfo> {
    	Double fc = 0.0;
    	int pos = 0;
    	double avg1=0.0,avg2=0.0;
    	public FCInfo() {
    	}
    	public FCInfo(double fc, int pos, double avg1, double avg2) {
    		this.fc = Math.log(fc) / Math.log(10.0);
    		this.pos = pos;
    		this.avg1 = avg1;
    		this.avg2 = avg2;
    	}
    	public int compareTo(FCInfo o) {
    		return fc.compareTo(o.fc);
    	}
    	public String toString() {
    		return String.format("pos: %d fc: %2.3f avgs: %2.3f %2.3f",pos,fc,avg1,avg2);
    	}
    }
    /**
     * Window width in bases, used both for fold-change scanning and for the boxes drawn at start1
     * and start2.
     */
    static int WLENGTH = 20;
    /**
     * The arrays r1c and r2c hold per-base counts indexed from start, so region coordinate i maps
     * to array index i-start. Regions shorter than WLENGTH are skipped. Each full window yields
     * the ratio of the two samples' summed counts.
     */
    public static DiffSplicing detectDiffIsoform(String s1, String s2, int[] r1c, int[] r2c, RegionVector rv,int start) {
    	DiffSplicing ds = new DiffSplicing();
    	ds.sample1 = s1; ds.sample2 = s2;
    	ds.f1 = new FCInfo();
    	ds.f2 = new FCInfo();
    	
    	Vector<FCInfo> fcv = new Vector<FCInfo>();
    	double norm = 1.0/WLENGTH;
    	double PSEUDO = 50;
    	for(Region1D r : rv.getRegions()) {
    		if(r.getLength() < WLENGTH) continue;
    		LinkedList<Double> q = new LinkedList<Double>();
    		LinkedList<Integer> rs1 = new LinkedList<Integer>();
    		LinkedList<Integer> rs2 = new LinkedList<Integer>();    		
    		double running_sum = 0.0;
    		double avg1 = 0.0, avg2=0.0;
    		// sliding window over consecutive positions where both samples have enough reads
    		for(int i = r.getX1(),j=r.getX1()-start; i < r.getX2(); ++i,++j) {
    			int r1 = r1c[j];
    			int r2 = r2c[j];
    			
    			// Any base where either sample has fewer than 50 reads empties the window. As a
    			// result, only runs of WLENGTH consecutive well-covered bases produce a value.
    			if(r1 < PSEUDO || r2 < PSEUDO ) {
    				q.clear();
    				rs1.clear();
    				rs2.clear();
    				running_sum = 0.0;
    				avg1 = 0.0;
    				avg2 = 0.0;
    				continue;
    			}
    			
    			double fc = r1 / r2;
    			running_sum += fc;
    			avg1 += r1;
    			avg2 += r2;
    			q.add(fc);
    			rs1.add(r1);
    			rs2.add(r2);
    			
    			// Once the queue exceeds WLENGTH, the oldest base's counts are removed, so avg1
    			// and avg2 stay the sums over exactly the last WLENGTH bases.
    			if(q.size() > WLENGTH) {
    				avg1 -= rs1.poll();
    				avg2 -= rs2.poll();
    				running_sum -= q.poll();
    			}
    			if(q.size() == WLENGTH) {
    				// The pos field is the window's first index relative to start, and the stored
    				// averages are per-base means. For example, 20 bases each with 100 and 50
    				// reads give sums 2000 and 1000, ratio 2, fc about 0.301, and means 100 and
    				// 50.
    				fcv.add(new FCInfo(avg1/avg2,j-WLENGTH+1,avg1*norm,avg2*norm));
    			}   			
    		}
    	}
    	
    	if(fcv.size() == 0) return ds;
    	Collections.sort(fcv);
    	// After the ascending sort, the last entry has the largest log fold change and the first
    	// the smallest. For example, 0.5 and -0.2 give difffc 0.7.
    	FCInfo maxfc = fcv.get(fcv.size()-1);
    	FCInfo minfc = fcv.get(0);
    	ds.difffc = maxfc.fc-minfc.fc;
    	ds.f1 = maxfc;
    	ds.f2 = minfc;
    	return ds;
    }
    
    /**
     * Tries each unordered pair of groups once against each coding region vector. Sample names are
     * the parent directory names of the BAM files. Because the comparison uses <=, a later result
     * with an equal difffc replaces the earlier one; with fewer than two groups the empty default
     * is returned.
     */
    public static DiffSplicing getMaxDiffSplicing(Vector<BAMGroupHandler.RegionInfo> v, Vector<RegionVector> codings,int gene_start) {
    	DiffSplicing best = new DiffSplicing();
    	for(int i = 0; i < v.size(); ++i) {
    		BAMGroupHandler.RegionInfo ri1 = v.get(i);
    		for(int j = i+1; j < v.size(); ++j) {
    			BAMGroupHandler.RegionInfo ri2 = v.get(j);
    			
    			for(RegionVector rv : codings) {
    				DiffSplicing ds = detectDiffIsoform(ri1.filename.getParentFile().getName(),ri2.filename.getParentFile().getName(),ri1.data,ri2.data,rv,gene_start);
    				if(best.difffc <= ds.difffc) best =ds;
    			}
    			
    			
    		}
    	}
    	return best;
    }

	ZoomedMultiPicPlaneFrame _plot = null;
	/**
	 * Annotation comes from the SQL connection if one is configured; otherwise -gtf is required.
	 * With -export the batch output is written and the program returns without any window.
	 * Otherwise the input comes from -i or -isoformxml, and -isoformxml replaces -i when both are
	 * given.
	 */
	public static void main(String[] args) {
		LogConfig lc = LogConfig.configureLog(null, true);		
		Locale.setDefault(Locale.UK);
		SQLConnectionOptionParser ansql = new SQLConnectionOptionParser();
		ansql.setOptional(true);
		
		SimpleOptionParser cmd = new SimpleOptionParser("i","bamcfg","gtf","splitview","export","isoformxml");
		cmd.setFile("i","bamcfg","gtf");
		cmd.setSwitches("splitview");
		cmd.setOptional("gtf","export","i","isoformxml");
		if(!OptionParser.parseParams(args,true,false,true,cmd,ansql,lc)) {
			return;
		}

		GenomeAnnotationHandler gah = null; 
		if(ansql.isInited()) {
			gah = new EnsemblDbHandler(ansql.getKeepAliveConnection());
		} else {
			if(!cmd.isOptionSet("gtf")) {
				System.err.println("neither db or gtf is configured for annotation!");
				return;
			}
			
			gah = new GTFAnnotation(cmd.getFile("gtf"));
		}
		if(cmd.isOptionSet("export")) {
			BAMGroupHandler bg = new BAMGroupHandler();
			bg.configure(cmd.getFile("bamcfg"));
			Iterator<Gene> git = gah.getGenes(null, null, null);
			PrintWriter pw = cmd.getWriter("export");
			pw.printf("gene\trsup_min\trsup_max\trsup_med\tsplitsup_min\tsplitsup_max\tsplitsup_med\tmaxsplicfc\tfcsample1\tfcsample2\tstart1\tstart2\tfc1\tfc2\tavg11\tavg12\tavg21\tavg22\n");
			while(git.hasNext()) {
				Gene g = git.next();
				// Genes without proteins are skipped, because the coding region vectors that are
				// compared come from the genes' proteins.
				if(g.proteins.size() == 0) continue;
				Vector<RegionVector> protvecs = new Vector<RegionVector>();
				for(Protein p : g.proteins.values()) {
					protvecs.add(p.getCodingRegionVector(true));
				}
				
				Vector<BAMGroupHandler.RegionInfo> ri = bg.getInfos(g.chr, g.start,1+g.end, protvecs);
				DiffSplicing ds = getMaxDiffSplicing(ri, protvecs,g.start);
				BAMGroupHandler.CovInfo best_cov = null;
				BAMGroupHandler.CovInfo best_split = null;
				// Keeps the coverage summary with the highest median across groups, chosen
				// separately for all reads and for split reads.
				for(BAMGroupHandler.RegionInfo rri : ri) {
					if(best_cov == null || best_cov.median_reads < rri.covinfo.median_reads) {
						best_cov = rri.covinfo;
					}
					if(best_split == null || best_split.median_reads < rri.split_covinfo.median_reads) {
						best_split = rri.split_covinfo;
					}
				}
				
				System.out.println(g.id+" "+ri+" diffs: "+ds);
				// Writes one row per gene in the column order of the header printed before the
				// loop, and flushes after each gene.
				pw.printf("%s\t%d\t%d\t%d\t%d\t%d\t%d\t%f\t%s\t%s\t%d\t%d\t%2.3f\t%2.3f\t%2.3f\t%2.3f\t%2.3f\t%2.3f\n",g.id,best_cov.min_reads,best_cov.max_reads,best_cov.median_reads,best_split.min_reads,best_split.max_reads,best_split.median_reads,ds.difffc,ds.sample1,ds.sample2,ds.f1.pos,ds.f2.pos,ds.f1.fc,ds.f2.fc,ds.f1.avg1,ds.f1.avg2,ds.f2.avg1,ds.f2.avg2);
				pw.flush();
			}
			pw.close();
			return;			
		}

		
		DataTable dt = null;
		if(cmd.isOptionSet("i")) {
			dt = new DataTable();
			dt.readDataFile(cmd.getFile("i"), true, true, "\t");
		}
		if(cmd.isOptionSet("isoformxml")) {
			// Each gene element becomes a row holding its id and score, with the element kept as
			// raw data; RegionInfo.update reads that element in isoform mode.
			dt = new DataTable("gene","score");
			try {
				XMLStreamReader xsr = XMLUtils.infactory.createXMLStreamReader(new FileReader(cmd.getFile("isoformxml")));
				while(xsr.hasNext()) {
					int event = xsr.next();
					if(event == XMLStreamReader.START_ELEMENT && xsr.getLocalName().equals("gene")) {
						Element e = XMLUtils.readElemFromStream(xsr);
						dt.addRecordWithRawData(e,e.getAttributeValue("id"),XMLUtils.getDoubleAttrib(e, "score", null));
					}
				}
				xsr.close();
			} catch(XMLStreamException xe) {
				throw new RuntimeException("xml error");
			} catch (IOException e) {	
			}
		}
		
		
		if(dt == null) {
			System.err.println("no input data to show! use -i or -isoformxml!");
			return;
		}
		// Constructing the viewer creates the plot frame. The BAM groups are configured before the
		// table window opens, so row selections can draw coverage.
		GeneViewer grv = new GeneViewer(gah,dt);
		grv.isoform_mode = cmd.isOptionSet("isoformxml");
		grv.split_view_mode = cmd.isSet("splitview");
		grv.bg.configure(cmd.getFile("bamcfg"));
		

    	
		grv.getFrame();
		
	}

}
