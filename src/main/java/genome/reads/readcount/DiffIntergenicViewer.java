/*
 * Loads differential-expression results for intergenic objects from one or more experiments and
 * lets a user browse them. Each experiment is set up from an XML config that names its samples, a
 * directory of per-condition-pair TSV result files, a condition map, total counts and a table of
 * per-object counts. ExperimentResults joins these into DiffIgObject records holding raw and
 * length- and depth-normalized counts. main then shows the lead experiment's differential objects
 * in a table, adds one max-fold-change column per other experiment, and adds a menu entry per
 * experiment that calls showDetails to plot one selected object.
 */
package genome.reads.readcount;

import config.ConfigManager;

import genome.GTFAnnotation;
import genome.GenomicRegionVector;
import genome.GenomicUtils;
import genome.reads.readcount.foldchange.FoldChangeCalculator;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import lmu.utils.BufferPrintWriter;
import lmu.utils.DataTable;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.UPair;
import lmu.utils.XMLUtils;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.plotting.ZoomedMultiPicPlaneFrame;
import lmu.utils.swing.PagedDataTable;

import org.jdom.Element;

public class DiffIntergenicViewer {
	
	
	/**
	 * When the skip option is on, result rows whose type column starts with this prefix are
	 * dropped before filtering.
	 */
	static final String SENSE_PREFIX = "SENSE";
	
	
	/**
	 * One result row. signif is true only when the column is exactly "yes".
	 */
	static class DiffResult {
		String obj_id; double diffreg_pval; double adj_pval; boolean signif; double meanfc;
		public DiffResult(FileUtils.HeaderedReader og) {
			obj_id = og.getString("geneid");
			diffreg_pval = og.getDbl("diffreg_pval"); adj_pval = og.getDbl("adj_pval");
			signif = og.getString("signif").equals("yes"); meanfc = og.getDbl("meanfc");
		}
		public String toString() {
			return String.format("%s pval: %g signif: %s mean fc: %2.3f", obj_id, adj_pval, signif, meanfc );
		}
	}
	
	/**
	 * Holds the kept rows of one result file; the two conditions come from the first two
	 * dot-separated parts of the file name, so "A.B.tsv" gives cond1 A and cond2 B. A name with
	 * fewer than two parts throws.
	 */
	static class DiffCondPair {
		String cond1; String cond2; 
		HashMap<String,DiffResult> diff_objects = new HashMap<String,DiffResult>();
		public DiffCondPair(File f, double pval_treshold, boolean skip_sense) {
			String[] sp = f.getName().split("\\.");
			cond1 = sp[0]; cond2 = sp[1];
			FileUtils.HeaderedReader hr = 
				FileUtils.getHeaderedReader("\t").
					add("type").add("geneid").add("diffreg_pval").add("adj_pval").add("signif").add("meanfc");
			Iterator<String> it = FileUtils.getLineIterator(f);
			// The first line must be the header; the column names added above are resolved against
			// it.
			hr.init(it.next());
			while ( it.hasNext() ) {
				hr.setRecord(it.next());
				if ( skip_sense && hr.getString("type").startsWith(SENSE_PREFIX) ) continue;
				// A row is kept if signif is anything other than "no", or if its raw p-value is at
				// or below the threshold. With the default 0.01, a "no" row with p 0.005 is kept,
				// and so is a "yes" row with p 0.3.
				if ( !hr.getString("signif").equals("no") || hr.getDbl("diffreg_pval") <= pval_treshold ) {
					DiffResult dr = new DiffResult(hr);
					// A repeated geneid replaces the earlier row.
					diff_objects.put(dr.obj_id, dr);
				}
			}
		}
	}
	
	static FileUtils.StringSplitter DSP = FileUtils.getRecordSplitter(".");
		
	/**
	 * One intergenic object from the count table, with per-condition replicate values and the
	 * differential results of every condition pair it was kept in.
	 */
	static class DiffIgObject {
		
		String name; String type; String chr; boolean strand; int start; int end;
		HashMap<String,Vector<Double>> cond2nreads = new HashMap<String,Vector<Double>>();
		HashMap<String,Vector<Double>> cond2ds 	= new HashMap<String,Vector<Double>>();
		HashMap<String,Vector<Double>> normed_cond2nreads = new HashMap<String,Vector<Double>>();
		HashMap<String,Vector<Double>> normed_cond2ds = new HashMap<String,Vector<Double>>();
		HashMap<UPair<String>,DiffResult> cond2diff = new HashMap<UPair<String>,DiffResult>();
		
		double max_abs_fc = 0;
		double min_fc = 0; double max_fc = 0; 
		double max_repl_cons_ds_value = 0;
		
		/**
		 * Each replicate contributes one value to four maps keyed by its condition. Normalized
		 * values are count divided by millions of total counts, times 1000 over length: 50 reads,
		 * 10,000,000 total and length 500 give 50/10*2 = 10. Every replicate must have an entry in
		 * both total maps, or unboxing throws. A zero length makes the normalized values infinite
		 * or NaN.
		 */
		public DiffIgObject(ObjectGetter og, HashMap<String,Vector<String>> cond2replnames, HashMap<String,Double> readcount_norm, HashMap<String,Double> ds_norm) {
			name = og.getString("geneid"); chr = og.getString("chr"); type = og.getString("type"); 
			strand = GenomicUtils.getStrand(og.getString("strand"));
			start = og.getInt("start"); end = og.getInt("end"); int length = end - start;
			for ( Map.Entry<String, Vector<String>> e : cond2replnames.entrySet() ) {
				for ( String repl_name : e.getValue() ) {
					double num_reads = og.getDouble(repl_name+".reads");
					double ds_value =  og.getDouble(repl_name+".ds");
					double mio_reads = readcount_norm.get(repl_name) / 1000000.0;
					double mio_ds = ds_norm.get(repl_name) / 1000000.0;
					MapBuilder.updateV(cond2nreads, e.getKey(), num_reads);
					MapBuilder.updateV(cond2ds, e.getKey(),   ds_value );
					MapBuilder.updateV(normed_cond2nreads, e.getKey(), (num_reads / mio_reads ) * (1000./length));
					MapBuilder.updateV(normed_cond2ds, e.getKey(),  (ds_value / mio_ds) * (1000./length));
				}
			}
		}
		
		/**
		 * Must run after cond2diff is filled; with no differential results all three fold-change
		 * fields are zero.
		 */
		public void compile() {
			if ( cond2diff.size() != 0 ) {
				min_fc = NumUtils.min(cond2diff.values(), d->d.meanfc);
				max_fc = NumUtils.max(cond2diff.values(), d->d.meanfc);
				max_abs_fc = Math.max( Math.abs(min_fc), Math.abs(max_fc) );
			} else {
				max_abs_fc = min_fc = max_fc = 0;
			}
			// Each condition contributes its smallest replicate ds value, and the largest of those
			// is kept, so the value is high only when all replicates of some condition are. For ds
			// [3,8] and [5,6] the minima are 3 and 5, giving 5.
			max_repl_cons_ds_value = NumUtils.max( ObjectGetter.map(cond2ds.values(), v -> NumUtils.min(v) ) );
			
		}
		
		/**
		 * Each row keeps the object itself as its data, which main casts back when reading rows.
		 * diffcondpairs counts the condition pairs with a result for the object.
		 */
		public static DataTable buildTable(Collection<DiffIgObject> data) {
			return DataTable.buildTable(data, DataTable.buildHeader("id", (DiffIgObject dig)-> dig.name).
					add("type", dig -> dig.type).
					add("length", dig -> dig.end - dig.start).
					add("diffcondpairs", dig -> dig.cond2diff.size() ).
					add("max_abs_fc", dig -> dig.max_abs_fc).
					add("min_fc", dig -> dig.min_fc).
					add("max_fc", dig -> dig.max_fc).
					add("max replcons ds", dig -> dig.max_repl_cons_ds_value) );
		}
		
		
		/**
		 * Prints counts for each condition in sorted order, then each differential result, to
		 * standard output in one write.
		 */
		public void info() {
			BufferPrintWriter bpw = new BufferPrintWriter();
			bpw.printf("%s(%s) %s(%c)%d-%d\n", name, type, chr, GenomicUtils.getStrand(strand), start, end);
			
			Vector<String> conditions = ObjectGetter.toSortedVector(cond2nreads.keySet(), true);
			
			for ( String s : conditions ) {
				bpw.printf("\t%s\n",s);
				bpw.printf("\t\treads: %s\n", StringUtils.fmt(cond2nreads.get(s), "%2.1f"));
				bpw.printf("\t\tds: %s\n",    StringUtils.fmt(cond2ds.get(s), "%2.1f"));
				bpw.printf("\t\tnormed reads: %s\n", StringUtils.fmt(normed_cond2nreads.get(s),"%2.1f"));
				bpw.printf("\t\tnormed ds: %s\n",    StringUtils.fmt(normed_cond2ds.get(s),"%.1f"));
			}
			
			for ( Map.Entry<UPair<String>, DiffResult> e : cond2diff.entrySet() ) {
				bpw.printf("DIFF %s: %s\n", e.getKey(), e.getValue());
			}
			System.out.println(bpw.getBuffer());
		}
		
	}
		
	/**
	 * Shows count plots and a genome view for one object. Derived panels are cleared first so
	 * panels from an earlier call do not remain.
	 */
	public static void showDetails(DiffIgObject obj, GTFAnnotation gtf, ExperimentResults exp) {
		PlotCreator pc = new PlotCreator();
		CountViewer cv = exp.cv;
		cv.getDataConfig().clearDerivedPanels();
		GenomicRegionVector obj_grv = new GenomicRegionVector(obj.name, obj.chr, obj.strand, ObjectGetter.toVector(new Region1D(obj.start,obj.end)));
		
		String target_suffix = "target ig";
		cv.getDataConfig().addRegionFilteredPanels(target_suffix, ObjectGetter.toVector(obj_grv), false);
		// For strand-specific data the object's strand chooses whether sense or antisense
		// visibility is turned off on every data entry of the target panels.
		if ( exp.strand_specific ) {
			ObjectGetter.apply( ObjectGetter.filter(cv.getDataConfig().panels, panel -> panel.panelname.endsWith(target_suffix)), p -> {
				ObjectGetter.apply(p.source2data.values(), v -> ObjectGetter.apply(v, d -> ObjectGetter.decide(obj.strand, 
					()->{d.antisense_visible=false;} , ()->{d.sense_visible=false;} ) ));
			});
		}				
		// Panels not ending in the target suffix get their own value with 2.0; all target panels
		// get the largest value found among target panels, so they share one scale.
		cv.setPlotOptionGetter( map -> {
			HashMap<DataViewConfig.DataPanelConfig, Pair<Double,Integer> > rv = new HashMap<DataViewConfig.DataPanelConfig, Pair<Double,Integer> >();
			int maxvalue = NumUtils.max(
					ObjectGetter.filter_and_map(map.entrySet(), 
						entry -> entry.getKey().panelname.endsWith(target_suffix),
						entry -> entry.getValue()));
			
			ObjectGetter.apply(
				ObjectGetter.filter(map.entrySet(), entry -> !entry.getKey().panelname.endsWith(target_suffix)),
				entry -> { Pair<Double,Integer> pair = rv.put(entry.getKey(), Pair.create(2.0,entry.getValue()));			} );
			ObjectGetter.apply(
					ObjectGetter.filter(map.entrySet(), entry -> entry.getKey().panelname.endsWith(target_suffix)),
					entry -> { Pair<Double,Integer> pair = rv.put(entry.getKey(), Pair.create(null,maxvalue));			} );
			return rv;
		});
		
		Vector<String> conditions = ObjectGetter.toSortedVector(obj.cond2nreads.keySet(), true);
		Vector<BufferedImage> imgs = new Vector<BufferedImage>();
		Vector<HashMap<String,Vector<Double>>> srces = ObjectGetter.toVector(
		
			obj.cond2nreads, obj.cond2ds, obj.normed_cond2nreads, obj.normed_cond2ds);
		Vector<String> prefixes = ObjectGetter.toVector("READ-count", "PCR-cleaned reads", "FPKM", "ds-FPKM");
		Vector<String> y = ObjectGetter.toVector("readcount", "ds-readcount", "FPKM", "ds-FPKM");
		
		pc.setHeight(300);
		// Plot width grows by 60 pixels per condition.
		pc.setWidth(conditions.size() * 60);
		pc.reset();
		// The four passes read aligned entries of srces, prefixes and y: raw reads, ds values,
		// normalized reads, normalized ds.
		for ( int i = 0; i < 4; i++ ) {
			String prefix = prefixes.get(i);
			HashMap<String,Vector<Double>> src = srces.get(i);
			Vector<UPair<Double>> data = new Vector<UPair<Double>>();
			Vector<Pair<Double,String>> tics = new Vector<Pair<Double,String>>();
			for ( int ci = 0; ci < conditions.size(); ci++ ) {
				// Condition ci sits at x = ci+1 with its name as tic label; every replicate value
				// becomes a point at that x, so replicates stack vertically.
				tics.add(Pair.create(1.+ci, conditions.get(ci)));
				int condIdx = ci;
				data.addAll( 
					ObjectGetter.map(src.get(conditions.get(ci)), val -> UPair.createU(condIdx+1., val ) ));
			}
			pc.points("", data, up->up.getFirst(), up->up.getSecond() );
			pc.setLabels("", y.get(i), null );
			pc.setXTics(tics);
			imgs.add(pc.getImage());
		}
		BufferedImage fcinfo = ImageUtils.vconcat( 
				ImageUtils.getTextImage( String.format("%s strand spec: %s %s(%c) %d-%d", exp.srcname, exp.strand_specific, obj.chr, GenomicUtils.getStrand(obj.strand), obj.start, obj.end) ).getImage(), 
				ImageUtils.concat( imgs ) );
		pc.destroy();
		
		System.out.println("overlapping: " + ObjectGetter.toVector(gtf.getOverlappingGeneInfos(obj.chr, obj.start, obj.end)));
		
		// The view is padded by 500 on each side, with the start clamped at 0.
		CountViewer.RegionInfoPlot rip = cv.setRegion( obj.chr, Math.max(0, obj.start - 500), obj.end + 500 );
		// Objects on the true strand are drawn blue, the others red.
		rip.addOtherSet(obj.type, ObjectGetter.toVector(obj_grv), obj.strand ? Color.BLUE : Color.RED, true);
		rip.plot();
		
		ZoomedMultiPicPlaneFrame zmmp = cv.plot();
		
		ImageUtils.showImage(obj.name,fcinfo, false);
		
		zmmp.setAutoSize(800, 600);
		zmmp.setSize(800, 600);
		zmmp.setVisible(true);
	}
	
		
	/**
	 * All data of one experiment, built entirely in the constructor.
	 */
	static class ExperimentResults {
		String srcname; Vector<Sample> samples;
		Vector<String> conditions; Vector<Pair<String,Vector<String>>> cond2replicates;
		HashMap<String,DiffIgObject> results = new HashMap<String,DiffIgObject>();
		Vector<DiffIgObject>diffresults = new Vector<DiffIgObject>();
		HashMap<String,Double> total_read_counts = null;
		HashMap<String,Double> total_ds_counts = null;
		DataViewConfig dvc;
		CountViewer cv = null;
		boolean strand_specific = true;
		
		/**
		 * Steps run in order: samples, result files, condition map, totals, count table, then the
		 * viewer config, which needs both samples and the condition map.
		 */
		public ExperimentResults(File exp_config, IsoformRegionGetter annot, boolean skipsense, double pval) {
			Element root = XMLUtils.getResolvedRootElement(exp_config);
			srcname = XMLUtils.getAttrib(root, "name", null, true);
			Element bdelem = root.getChild("basedir");
			File BD = bdelem == null ? null : XMLUtils.readPath(bdelem);
			samples = Sample.readSamples(XMLUtils.readPath(root.getChild("samples")), BD, annot);
			// True as soon as one sample is strand specific.
			strand_specific = 0 < ObjectGetter.filteredSize(samples, s -> s.pec.strand_specific);
			
			File fcdir = XMLUtils.readPath(root.getChild("fcdir"));
			// Every file ending in .tsv in the directory is read as a result file.
			Vector<File> fcfiles = ObjectGetter.toVector(FileUtils.getFiles(fcdir, ".+\\.tsv"));
			System.out.printf("%s ig diff files: %s\n", srcname, fcfiles );
			
			// Object id to the list of (condition pair, result) found across all files.
			HashMap<String,Vector<Pair<UPair<String>,DiffResult>>> all_objects = new HashMap<String,Vector<Pair<UPair<String>,DiffResult>>>();
			for ( File f : fcfiles ) {
				DiffCondPair dcp = new DiffCondPair(f, pval, skipsense);
				System.out.printf("%s: %s vs %s got %d hits\n", srcname, dcp.cond1, dcp.cond2, dcp.diff_objects.size() );
				UPair<String> cp = UPair.createU(dcp.cond1, dcp.cond2 );
				ObjectGetter.apply(dcp.diff_objects.entrySet(), 
					e ->MapBuilder.updateV(all_objects, e.getKey(), Pair.create(cp,e.getValue())));
			}
			
			cond2replicates = FoldChangeCalculator.readConditionMap(XMLUtils.readPath(root.getChild("conditions")));
			conditions = ObjectGetter.map(cond2replicates, p -> p.getFirst() );
			System.out.println(cond2replicates);
			HashMap<String,Vector<String>> c2rmap =
				FoldChangeCalculator.getConditionMap(cond2replicates);
				
			File total = XMLUtils.readPath(root.getChild("total"));
			total_read_counts = FoldChangeCalculator.getTotalCounts(total, c2rmap, ".reads");
			total_ds_counts   = FoldChangeCalculator.getTotalCounts(total, c2rmap, ".ds");
			DataTable igvalues =  DataTable.readFile(XMLUtils.readPath(root.getChild("igtable")), "\t");	
			HashMap<String,ObjectGetter> obj2values = igvalues.getLookup("geneid");
			for ( String id : obj2values.keySet() ) {
				// The TOTAL row holds totals, not an object.
				if ( id.equals("TOTAL") ) continue;
				DiffIgObject digo = new DiffIgObject( obj2values.get(id),
						c2rmap, total_read_counts, total_ds_counts );
				results.put(id, digo );
				Vector<Pair<UPair<String>,DiffResult>> diffs = all_objects.get(id);
				// Only objects with at least one kept result enter diffresults, and so the table;
				// compile still runs for every object.
				if ( diffs != null) {
					// A condition pair seen twice for one object keeps the later result.
					ObjectGetter.apply(diffs, up -> {	DiffResult result = digo.cond2diff.put(up.getFirst(), up.getSecond()); } );
					diffresults.add(digo);
				}
				digo.compile();
			}
			
			//create CountViewer
			cv = new CountViewer(annot);
			cv.setZoom(1.d,CountViewer.ZOOM_TYPE.DEFAULT);
			cv.setZoom(1.d,CountViewer.ZOOM_TYPE.EXON); cv.setZoom(1.d, CountViewer.ZOOM_TYPE.INTRON);
			Element cfg =  new Element("dcfg");
			HashMap<String,Vector<Sample>> cond2samples = new HashMap<String,Vector<Sample>>();
			HashMap<String,String> repl2cond = new HashMap<String,String>();
			// Inverts the condition map to replicate name to condition; a sample not listed there
			// is grouped under a null key.
			ObjectGetter.apply(c2rmap.entrySet(), e -> ObjectGetter.apply(e.getValue(),repl-> { String s = repl2cond.put(repl, e.getKey()); }));
			ObjectGetter.apply(samples, s -> MapBuilder.updateV(cond2samples, repl2cond.get(s.name), s));
			for ( String cn : conditions ) {
				// Each condition needs at least one sample here, otherwise vs is null and the loop
				// throws.
				Vector<Sample> vs = cond2samples.get(cn);
				Element view = new Element("view");
				view.setAttribute("label", cn);
				for ( int i = 0; i < vs.size(); i++ ) {
					// Data elements are labelled r1, r2 and so on in sample order.
					Element de = vs.get(i).getViewDataElem("r"+(i+1));
					de.setAttribute("color", "blue"); de.setAttribute("antisensecolor", "red");
					view.addContent( de );
				}
				cfg.addContent(view);
			}
			dvc = new DataViewConfig(annot, cfg);
			System.out.printf("will set data:\n%s\n", XMLUtils.prettyXML(cfg) );
			cv.setData(dvc);
		}
		
		public DataTable getDiffTable() {
			return DiffIgObject.buildTable(diffresults);
		}
	}

	/**
	 * Options: experiments is a file listing config paths, org picks the annotation, exp names the
	 * lead experiment, pval defaults to 0.01, skipsense drops sense rows.
	 */
	public static void main(String[] args) {
		
		SimpleOptionParser cmd = new SimpleOptionParser("experiments", "org", "pval", "skipsense", "exp");
		cmd.setDouble("pval");
		cmd.setDefault("pval", "0.01");
		cmd.setFile("experiments");
		cmd.setSwitches("skipsense");
		if ( !OptionParser.parseParams(args, true, false, true, cmd) ) return;
		
		GTFAnnotation gtf = ConfigManager.getGenomicOrganism(cmd.getValue("org")).getAnnot();
		gtf.setCaching(false);
		IsoformRegionGetter annot = new GTFIsoformRegionGetter(gtf);
		
		boolean skipsense = cmd.isSet("skipsense");
		double pval = cmd.getDouble("pval");
		
		HashMap<String,ExperimentResults> experiments = new HashMap<String,ExperimentResults>(); 
		for ( File f : FileUtils.readPaths(cmd.getFile("experiments")) ) {
			ExperimentResults er = new ExperimentResults(f, annot, skipsense, pval ); 
			experiments.put(er.srcname, er);
		}
		// The lead is looked up by its config name attribute; two configs with the same name keep
		// only the last.
		ExperimentResults lead = experiments.get(cmd.getValue("exp"));
		if ( lead == null )  {
			System.err.printf("unknown experiment: >%s< got: %s\n", cmd.getValue("exp"), experiments.keySet());
			return;
		}
		DataTable difftable = lead.getDiffTable();
		// Each other experiment adds a column with its max_abs_fc for the same object name, or 0
		// when it has no such object.
		for ( ExperimentResults er : ObjectGetter.filter(experiments.values(), e -> e != lead )) {
			Vector<Double> er_max = new Vector<Double>();
			for ( int i = 0; i < difftable.getSize(); i++ ) {
				DiffIgObject dig = (DiffIgObject) difftable.getDataAt(i).getInData();
				DiffIgObject edig = er.results.get(dig.name);
				er_max.add((edig==null) ? 0 : edig.max_abs_fc);
			}
			difftable.extendTable(er_max, DataTable.buildHeader( er.srcname+" max fc", v->v));
		}
		
		PagedDataTable.MJFrame frame = PagedDataTable.getDetailViewFrame( 
			difftable, null, null );
		// Each experiment gets its own menu entry; the selected row's id is looked up in that
		// experiment, and nothing is shown if it has no such object.
		ObjectGetter.apply(experiments.values(), 
			e -> frame.addMenu( "details for "+e.srcname, 
					og -> { DiffIgObject obj = e.results.get(og.getString("id"));
						if ( obj != null ) showDetails(obj, gtf, e); } ));
	}

}
