/*
 * Links a tabular data file to a genome browser window: each table row is turned into a genomic
 * location and the browser jumps there. A GediViewer picks, once at construction, which table
 * columns supply gene, chromosome, start, end and the paired start/sample fields. Its single
 * RegionInfo is refilled from a row each time the "show genomic data" menu entry fires, and
 * GediFrame.goTo then moves the DisplayBam view. GediFrame owns the JFrame, the loaded genome and
 * the set of reference names. BamTrackBuilder and BamTrack let callers assemble BAM tracks and
 * push them into a fresh display, and main wires these together from command-line options.
 */
package genome.reads;

import config.ConfigManager;

import executables.DisplayBam;

import gedi.app.Gedi;
import gedi.core.genomic.Genomic;
import gedi.region.bam.Strandness;

import genome.GTFAnnotation;
import genome.Gene;
import genome.GenomeAnnotationHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Vector;

import javafx.scene.control.Control;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import lmu.utils.DataHeader;
import lmu.utils.DataTable;
import lmu.utils.FRuntimeException;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.ReflectedObject;
import lmu.utils.SimpleOptionParser;
import lmu.utils.swing.PagedDataTable;

import org.jdom.Element;

public class GediViewer {
	/*
	 * shows the given datafile (fitting genomic regions - location, gene, one location and two locations)
	 * enables jumps to regions via a menu entry
	 */
	Logger log=LogConfig.getLogger();
	
	
	/**
	 * Candidate column names for each field are tried in array order, and the first header found
	 * wins. So "gene" is preferred over "gene_id" when a table has both.
	 */
	static final String[] gene_names=new String[]{"gene","gene_id","id","geneid"};
	static final String[] chr_names=new String[]{"chromosome","chr","Chr"};
	static final String[] start_names=new String[]{"start","from","begin"};
	static final String[] end_names=new String[]{"end","to"};
	static final String[] start1_names=new String[]{"start1"};
	static final String[] start2_names=new String[]{"start2"};
	static final String[] sample1_names=new String[]{"fcsample1"};
	static final String[] sample2_names=new String[]{"fcsample2"};
	
	String gene_name=null;
	String chr_name=null;
	String start_name=null;
	String end_name=null;
	int region_around=1500;
	
	DataTable data;
	
	/**
	 * Column accessors found by detectGetters. A null getter means the table has no such column,
	 * and RegionInfo.update then leaves that field at its reset value.
	 */
	ReflectedObject gene_getter;
	ReflectedObject chr_getter;
	ReflectedObject start_getter;
	ReflectedObject end_getter;
	ReflectedObject start1_getter;
	ReflectedObject start2_getter;
	ReflectedObject sample1_getter;
	ReflectedObject sample2_getter;
	
	GenomeAnnotationHandler annot_handler;
	
	/**
	 * Holds the location derived from one table row. A single instance is shared and overwritten
	 * on every update, so callers read it right after calling update.
	 */
	class RegionInfo{
		String gene_name;
		String chr;
		int start;
		int end;
		int start1;
		int start2;
		String sample1;
		String sample2;
		Gene gene;
		Element isoform_elem;
		
		
		/**
		 * Resets the fields, then fills chr/start/end from the gene annotation when both an
		 * annotation handler and a gene column exist. Explicit chromosome, start and end columns
		 * then override those values. Example: a gene spanning 1000–2000 with no coordinate
		 * columns yields start 1000 and end 2001, because the gene end is shifted by one.
		 */
		void update(Object o){
			
			
			gene_name=null;
			chr=null;
			start=-1;
			end=-1;
			start1=-1;
			start2=-1;
			sample1=null;
			sample2=null;
			
			if(annot_handler!=null && (gene_getter!=null)){
				gene_name=(String) gene_getter.get(o);
				gene=annot_handler.getGene(gene_name);
				chr=gene.chr;
				start=gene.start;
				end=gene.end+1;
			}
			// Start and end cells are parsed through their string form, so both numeric and
			// textual cells work. A non-numeric cell throws NumberFormatException.
			if(chr_getter!=null) chr=""+chr_getter.get(o);
			if(start_getter!=null) start=Integer.parseInt(""+start_getter.get(o));
			if(end_getter!=null) {
				System.out.printf("END BJECT: >%s<\n",end_getter.get(o));
				end=Integer.parseInt(""+end_getter.get(o));
			}
			// These casts require the cells to already be Integer or String objects; any other
			// type throws ClassCastException.
			if(start1_getter!=null) start1=(Integer) start1_getter.get(o);
			if(start2_getter!=null) start2=(Integer)start2_getter.get(o);
			if(sample1_getter!=null) sample1=(String) sample1_getter.get(o);
			if(sample2_getter!=null) sample2=(String) sample2_getter.get(o);
			
			
			
		}
		
		
	}
	RegionInfo region=new RegionInfo();
	
	
	
	
	
	/**
	 * Column detection runs once here, so the getters stay tied to this table's header.
	 */
	public GediViewer(GenomeAnnotationHandler gah, DataTable data){
	
		this.annot_handler=gah;
		this.data=data;
		detectGetters(data);
		
	}
	
	/**
	 * An explicitly named column must exist, or a RuntimeException listing the available headers
	 * is thrown. Otherwise the alternative names are tried in order, and null is returned when
	 * none matches.
	 */
	ReflectedObject getGetter(DataTable dt, String info, String expl_set, String[] altnames){
		if(expl_set!=null){
			DataHeader dh=dt.header.findHeader(expl_set);
			if(dh!=null) return dh.getRefObj();
			throw new RuntimeException("could not get getter for "+info+" with name:"+expl_set+" header names: "+dt.header.getHeaderNames());
		}
		StringBuffer sb=new StringBuffer();
		for(String altname:altnames){
			DataHeader dh=dt.header.findHeader(altname);
			if(dh !=null) return dh.getRefObj();
			if(sb.length()>0)sb.append(',');
			sb.append(altname);
		}
		return null;
	}
	/**
	 * Every lookup passes no explicit name, so a missing column yields a null getter rather than
	 * an exception.
	 */
	public void detectGetters(DataTable dt){
		
		chr_getter=getGetter(dt,"chr",null,chr_names);
		start_getter=getGetter(dt,"start",null,start_names);
		end_getter=getGetter(dt,"end",null,end_names);
		gene_getter=getGetter(dt,"gene",null,gene_names);
		start1_getter=getGetter(dt,"start1",null,start1_names);
		start2_getter=getGetter(dt,"start2",null,start2_names);
		sample1_getter=getGetter(dt,"fcsample1",null,sample1_names);
		sample2_getter=getGetter(dt,"fcsample2",null,sample2_names);
		log.info("annot handler: %s\ngene getter: %s\nchr getter: %s\nstart getter: %s\nend getter: %s\n",annot_handler,gene_getter,chr_getter,start_getter,end_getter);
	}	
	/**
	 * Maps the word "tab" in any case to a tab character; other values, including null, pass
	 * through unchanged.
	 */
	static String getSep(String value){
		if(value==null) return value;
		if(value.equalsIgnoreCase("tab")) return "\t";
		return value;
	}
	
	public static GediFrame getFrame(File oml, File bamview, File basedir){
		return new GediFrame(oml, bamview, basedir);
	}
	
	/**
	 * Groups BAM experiments under one track name until toGediTrack converts them for DisplayBam.
	 */
	public static class BamTrack{
		String name;
		
		Vector<DisplayBam.DisplayBamExperiment> data=new Vector<>();
		BamTrack(String name){
			this.name=name;
		}
		
		
		
		public BamTrack addBam(File bam, String label, Color color, Boolean strandness){
			return addBams(ObjectGetter.toVector(new File[]{bam}),label,color,strandness);
		}
		/**
		 * The Boolean strandness maps three ways: null becomes Unspecific, true becomes Specific
		 * and false becomes Inverted. Files are passed as absolute paths, and the method returns
		 * this so calls can be chained.
		 */
		public BamTrack addBams(Vector<File> bams, String label, Color color, Boolean strandness){
			data.add(new DisplayBam.DisplayBamExperiment(label,null,ObjectGetter.map(bams,_f->_f.getAbsolutePath()).toArray(new String[0]),color,strandness==null?Strandness.Unspecific:strandness?Strandness.Specific:Strandness.Inverted));
			return this;
		}
		public DisplayBam.DisplayBamTrack toGediTrack(){
			return new DisplayBam.DisplayBamTrack(name, data.toArray(new DisplayBam.DisplayBamExperiment[0]));
		}
		
		
	}
	
	/**
	 * Collects the tracks for one GediFrame; load hands them all over in a single call.
	 */
	public static class BamTrackBuilder{
		Vector<BamTrack> tracks=new Vector<>();
		GediFrame parent;
		BamTrackBuilder(GediFrame gf){
			this.parent=gf;
		}
		
		public BamTrack addTrack(String name){
			BamTrack bt=new BamTrack(name);
			tracks.add(bt);
			return bt;
		}

		/**
		 * Forces a new DisplayBam, so tracks shown before are replaced rather than appended. Any
		 * failure is rethrown as FRuntimeException, keeping the original cause.
		 */
		public void load(){
			
			try {
				parent.initDisplayBam(true).loadTracks(ObjectGetter.map(tracks,_t->_t.toGediTrack()).toArray(new DisplayBam.DisplayBamTrack[0]));
			} catch (Exception e) {
				throw new FRuntimeException("error: %s while loading tracks to gedi viewer",e,e.getMessage());
			}
		}
		
		
	}
	
	/**
	 * Owns the viewer window, the genome loaded from the oml file and the set of reference
	 * sequence names that goTo uses to reconcile chromosome naming.
	 */
	public static class GediFrame{
		Genomic g;
		JFrame frame=new JFrame();
		DisplayBam db;
		HashSet<String> refs;
		public GediFrame(File oml, File bamview){this(oml,bamview,null);}
		public BamTrackBuilder buildTracks(){
			
			return new BamTrackBuilder(this);
		}
		void test(){
			BamTrackBuilder btb=buildTracks();
			btb.addTrack("test")
			.addBam(new File("data/EBNA2/E2_er/rep1/star.bam"), "E2_er.A", Color.GREEN, true)
			.addBam(new File("data/EBNA2/E2_er/rep2/star.bam"), "E2_er.B", Color.GREEN, true)
			.addBam(new File("data/EBNA2/E2_er_chx/rep1/star.bam"), "E2_er_chx.A", Color.BLUE, true)
			.addBam(new File("data/EBNA2/E2_er_chx/rep2/star.bam"), "E2_er_chx.B", Color.BLUE, true);
					
			
			btb.load();
			
		}
		
		/**
		 * Does nothing when no bamview file is given. A base directory, when given, is passed as
		 * an absolute path together with the bamview path.
		 */
		void loadBams(DisplayBam db,File bamview,File reldir){
			if(bamview==null) return;
			
			try {
				System.out.printf("use rel path: %s\n",reldir==null?null:reldir.getAbsolutePath());
				db.loadTracks(reldir==null?null:reldir.getAbsolutePath(),bamview.getAbsolutePath());
			} catch (IOException ie) {
				throw new FRuntimeException("error: %s while loading tracks from %s",ie,ie.getMessage(),bamview.getAbsolutePath());
			}
			
		}
		DisplayBam initDisplayBam(){
			return initDisplayBam(false);
		}
		/**
		 * Reuses the existing display unless force is set or none exists yet. A new display starts
		 * with no location and replaces whatever the frame's content pane held.
		 */
		DisplayBam initDisplayBam(boolean force){
			if(!force && db!=null) return db;
			
			db=new DisplayBam(g);
			db.setGenomicLocation((String) null);
			
			
			if(frame==null) return db;
			frame.getContentPane().removeAll();
			
			frame.getContentPane().add(db);
			
			
			
			
			return db;
		}
		
		
		/**
		 * Gedi must be started before Genomic.get loads the genome. When probing the first
		 * reference sequence for bases fails, the display is built with sequence resolution 0 and
		 * the bamview tracks are loaded into it.
		 */
		public GediFrame(File oml,  File bamview, File reldir){
			String path=oml.getAbsolutePath();
			Gedi.startup(true);
			
			
			g = Genomic.get(path);
			
			
			try{
				String testchr=ObjectGetter.first(db.getViewer().getGenome().getReferenceSequences());
				CharSequence testseq=g.getSequence(testchr+"+:1-100");				
				System.out.printf("testseq: >%s<\n",testseq);
			} catch(Exception fne){
				System.out.printf("set seq resolution to 0\n");
				db=new DisplayBam(g);
				db.setSeqResolution(0.0);
				db.setGenomicLocation((String) null);
				loadBams(db,bamview,reldir);
			}
			// refs is filled once the display exists, and goTo checks chromosome names against it.
			refs=ObjectGetter.toSet(db.getViewer().getGenome().getReferenceSequences());
			System.out.println("ref sequences: "+db.getViewer().getGenome().getReferenceSequences());
			File[] current_dir=new File[]{new File(".")};
			frame.setTitle("genomic data viewer");
			frame.setExtendedState( frame.getExtendedState()|JFrame.MAXIMIZED_BOTH );
			// hide the frame when it is closed
			frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
			frame.getContentPane().setLayout(new BorderLayout());
			frame.getContentPane().add(db);
			frame.pack();
		}
		
		public void goTo(String loc){
			db.setGenomicLocation(loc);	
			frame.requestFocus();
		}
		/**
		 * Chromosome names missing from the genome's references get the "chr" prefix toggled: "7"
		 * becomes "chr7" and "chr7" becomes "7". Names already present are kept. The result is
		 * formatted as chr:start-end, for example chr7:100-200.
		 */
		public void goTo(String chr, int start, int end){
			
			String locchr=chr;
			if(!refs.contains(chr) && !chr.startsWith("chr"))
				locchr="chr"+chr;
			if(!refs.contains(chr) && chr.startsWith("chr"))
				locchr=chr.substring(3);
			
			
			String loc=String.format("%s:%d-%d",locchr,start,end);
			System.out.printf("get loc: >%s<\n",loc);
			db.setGenomicLocation(loc);	
			frame.requestFocus();

			
			
		}
		
		public void show(){
			frame.setVisible(true);
		}
	}
	/**
	 * Adds a "show genomic data" entry to the table's detail view. For the chosen row it refreshes
	 * the viewer's shared region and moves the frame there, or shows a message when no chromosome
	 * could be derived.
	 */
	public static void showTable(DataTable dt, GediFrame gf, GediViewer gv){
		
		PagedDataTable.getDetailViewFrame(dt,null,null)
			.addMenu("show genomic data", og->{
				gv.region.update(og);
				if(gv.region.chr==null){
					JOptionPane.showMessageDialog(null,"could not detect region: "+gv.region);
					return;
				}
				gf.goTo(gv.region.chr, gv.region.start, gv.region.end);
				
			});
	}
	
	
	/**
	 * An annotation from a configured organism takes precedence; the GTF file is used only when no
	 * organism annotation was obtained.
	 */
	public static void main(String[] args) {
		
		LogConfig lc=LogConfig.configureLog(null,true);
		Locale.setDefault(Locale.UK);
		SimpleOptionParser cmd=new SimpleOptionParser("oml","bamview","i","sep","org","gtf");
		cmd.setFile("i", "bamview", "oml", "gtf");
		cmd.setOptional("sep", "bamview", "org", "gtf", "i");
		cmd.setDefault("sep", "tab");
		
		for(Strandness s:Strandness.values()){
			System.out.println("strandness value: "+s);
		}
		if(!OptionParser.parseParams(args, true, false, true,  cmd,lc)) return;
		
		Control c=null;
		
		GenomeAnnotationHandler gah=null;
		if(cmd.isOptionSet("org")) gah=ConfigManager.getGenomicOrganism(cmd.getValue("org")).getAnnot(); 
		if(gah==null && cmd.isOptionSet("gtf")){
			gah=new GTFAnnotation(cmd.getFile("gtf"));
		}
		
		GediFrame gf=new GediFrame(cmd.getFile("oml"),cmd.getOptionalFile("bamview"));
		
		// With an input table the browser opens at once. Otherwise a small window offers an "open"
		// menu, and each file chosen there gets its own GediViewer while sharing the same
		// GediFrame.
		if(cmd.isOptionSet("i")){
			DataTable dt=DataTable.readFile(cmd.getFile("i"),getSep(cmd.getOptionalValue("sep", null)));
			GediViewer gv=new GediViewer(gah,dt);
			
			showTable(dt,gf,gv);
			gf.show();; // initial
		}else{
			JFrame jf=new JFrame();
			JPanel jp=new JPanel();
			jf.add(jp);
			JMenuBar jm=new JMenuBar();
			JMenuItem jmi=new JMenuItem("open");
			jm.add(jmi);
			jp.add(jm);
			jp.setSize(200,200);
			// Copied into an effectively final variable so the listener lambda can capture it.
			GenomeAnnotationHandler jgah=gah;
			jmi.addActionListener(e->{
				JFileChooser fc=new JFileChooser();
				
				int returnVal=fc.showOpenDialog(jf);
				// Cancelling the dialog leaves the viewer untouched.
				if(returnVal != JFileChooser.APPROVE_OPTION) return;
				
				File file=fc.getSelectedFile();
				DataTable dt1=DataTable.readFile(file,getSep(cmd.getOptionalValue("sep", null)));
				GediViewer gv1=new GediViewer(jgah,dt1);
				
				showTable(dt1,gf,gv1);
				gf.show();; // initial
				
			});
			jf.pack();
			jf.show();
			
		}
		
		
	}
	
}
