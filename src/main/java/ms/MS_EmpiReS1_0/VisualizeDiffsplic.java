/*
 * Turns per-gene subset comparison results (TPairSubsetInfo rows) into a results table, an
 * optional interactive viewer and per-condition-pair plot folders. All the work starts in the
 * constructor: it stores its inputs, optionally loads gene symbols, writes the table as TSV,
 * groups rows by condpair and, depending on two flags, opens the viewer and writes HTML, p-value,
 * volcano and per-hit plots. get_tpairplots draws three plots for one row from one shared
 * PlotCreator: an isoform-wide boxplot, a strip plot and a peptide-wise boxplot, all built from
 * same-replicate peptide fold changes. The viewer's menu actions call back into get_tpairplots,
 * VisualizeIsoforms and printfcInfosinfosTable for the selected row.
 */
package ms.MS_EmpiReS1_0;

import empiRe.EmpiRe;
import empiRe.Measurement;

import genome.GenomicPeptidOme;
import genome.GenomicPeptideVisualization;
import genome.reads.readcount.GFFBasedIsoformRegionGetter;
import genome.reads.readcount.IsoformRegionGetter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import lmu.utils.DataTable;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.plotting.Points;
import lmu.utils.swing.PagedDataTable;

public class VisualizeDiffsplic 
{
	/**
	 * Every row taken from the CollectTPairs input, across all condition pairs.
	 */
	Vector<TPairSubsetInfo> tpivec;
	/**
	 * Keyed by the condpair string of a row; make_pointplot and the "show all peps in gene" action
	 * read the EmpiRe data map from it.
	 */
	HashMap<String, EmpiRe> condpair2empire;
	/**
	 * Per condition, a map from pepch key to a set of strings; get_pepch2patients merges two of
	 * these per condpair.
	 */
	HashMap<String, HashMap<String,HashSet<String>>> cond2pepch2patients;
	/**
	 * Starts empty, so symbol lookups in the table yield null instead of failing when no
	 * gene_infos file is given.
	 */
	HashMap<String, String> gene2name = new HashMap<>();
	GFFBasedIsoformRegionGetter gff;
	GenomicPeptidOme gpo;
	SearchIDsplicePeps sips;
	File outdir;
	
	
	public VisualizeDiffsplic(CollectTPairs ctp, HashMap<String, EmpiRe> condpair2empire, 
			HashMap<String, HashMap<String, HashSet<String>>> cond2pepch2patients,
			File gene_infos,File outdir, GFFBasedIsoformRegionGetter gff, GenomicPeptidOme gpo, ObjectGetter.Filterer<TPairSubsetInfo> sigfilt,
			SearchIDsplicePeps sips, Boolean interactive_plots,Boolean overview_plots,String name)
	{
		
		this.gff = gff;
		this.gpo = gpo;
		this.tpivec = ctp.tpivec;
		this.sips=sips;
		this.condpair2empire = condpair2empire;
		this.cond2pepch2patients = cond2pepch2patients;
		
		// Columns 1 and 2 of the tab-separated file become key and value of the gene-to-symbol
		// map.
		if(gene_infos != null) gene2name = FileUtils.readMap(gene_infos, "\t", 1, 2);

		this.outdir = outdir;
		if(!outdir.exists())outdir.mkdirs();
		
	
		// A child path with a leading slash still resolves inside outdir, so this is
		// outdir/EXAMPLES.
		File outdir_sighits = new File(outdir,"/EXAMPLES/" );
		if(!outdir_sighits.exists())outdir_sighits.mkdirs();
		
		// Despite the variable name this is a file path, and the table is written there before any
		// plotting starts.
		File dt_outdir = new File(outdir, String.format("DAS_results_%s.tsv", name));	
		DataTable dtmap = get_mapping_infos_dt(tpivec, gene2name, sips, dt_outdir);		
		HashMap<String, Vector<TPairSubsetInfo>> condpair2tpivec = new HashMap<>();
		// Groups rows by condpair so each pair gets its own example subfolder and its own plots
		// below.
		ObjectGetter.apply(tpivec, _e->MapBuilder.updateV(condpair2tpivec, _e.condpair,_e)); 
		
		// Both flags are Boolean objects that are unboxed here, so they must be non-null; overview
		// plots are only made when interactive plots are enabled too.
		if(interactive_plots)
		{
			showInteractiveTable(dtmap, gpo, gff, sips, condpair2empire, outdir_sighits);
			if(overview_plots)
			{
				// The HTML summary covers all condition pairs at once and applies sigfilt itself.
				HTMLSummary.write_html_table(tpivec, gene2name, sips, new File(outdir, "/HTML_"+name),sigfilt);

				for(String condpair : condpair2tpivec.keySet())
				{
					File outdir_cond_examples = new File(outdir_sighits, String.format("/%s", condpair));
					if(!outdir_cond_examples.exists())
						outdir_cond_examples.mkdirs();
					// Shadows the field: from here on tpivec holds only the rows of this condpair.
					Vector<TPairSubsetInfo> tpivec = condpair2tpivec.get(condpair);

					// Only rows with non-null splicpeps are used, and all their native p-values go
					// under the single key "ID"; the plot is skipped when none exist.
					HashMap<String, Vector<Double>> iDsplic2pvals = ObjectGetter.buildMultiMapV
							(ObjectGetter.filter(tpivec, _e->_e.splicpeps != null), _e -> "ID", _e -> _e.method2pval.get("native"));
					if(iDsplic2pvals.size()>0)
						HelpFuns_MS_EmpiReS.plot_pval_dists(iDsplic2pvals, "IDpvals", false, outdir_cond_examples);
					// Highlights rows whose native FDR is below 0.01 and whose mean_fcfc exceeds
					// 1.5; every row needs a "native" FDR entry, or the unboxing fails.
					HelpFuns_MS_EmpiReS.volcano_plot(tpivec, _e->_e.method2FDR.get("native")<0.01 && _e.mean_fcfc>1.5,"fcfc1.5" ,outdir_cond_examples);
					VisualizePvals.visualize(tpivec, name);
					Vector<TPairSubsetInfo> tpi_filt = ObjectGetter.filter(tpivec, sigfilt);
					// Plots for rows passing sigfilt are written with show=false, so nothing opens
					// on screen.
					ObjectGetter.apply(tpi_filt, _e -> get_tpairplots(_e, outdir_cond_examples,gpo, false));
					
					// One visualizer per condpair is shared by all filtered rows; isoform plots go
					// to the EXAMPLES folder, not the condpair subfolder.
					GenomicPeptideVisualization gpv = new GenomicPeptideVisualization(gff);
					ObjectGetter.apply(tpi_filt, _e -> VisualizeIsoforms.visualize(_e, gff, sips, gpo,gpv,outdir_sighits));
				}
			}
		}
	}
	
	
	

	
	
	static void showInteractiveTable(DataTable dt, GenomicPeptidOme gpo, GFFBasedIsoformRegionGetter gff, 
			SearchIDsplicePeps sips, HashMap<String, EmpiRe> condpair2empire, File outdir_examples)
	{

		// Without a peptide-to-genome mapping only the "show details" action is offered, and
		// get_tpairplots receives null for gpo.
		if(gpo!=null)
		{
			IsoformRegionGetter irg = gff;
			GenomicPeptideVisualization gpv = new GenomicPeptideVisualization(irg);
			PagedDataTable.getDetailViewFrame(dt, null, null)
			.addMenu("show details", og->{
				// Each table row carries its TPairSubsetInfo as input data, which the cast
				// recovers.
				TPairSubsetInfo tpi = (TPairSubsetInfo)og.getInData();
				get_tpairplots(tpi, outdir_examples,gpo, true);
			}).addMenu("show peptides", og->{
				TPairSubsetInfo tpi = (TPairSubsetInfo)og.getInData();
				VisualizeIsoforms.visualize(tpi, irg, sips, gpo,gpv,outdir_examples);
				
			}).addMenu("show all peps in gene", og->{
				TPairSubsetInfo tpi = (TPairSubsetInfo)og.getInData();  
				HashMap<String, HashSet<String>> gene2peps = new HashMap<>();
				// Collects, for every protein measurement of this condpair, the sequences of its
				// peptide measurements under the protein ID, so the row's gene can be looked up
				// below.
				ObjectGetter.apply(condpair2empire.get(tpi.condpair).data.entrySet(), _e ->
						ObjectGetter.apply(_e.getValue(), _m -> MapBuilder.update(gene2peps , _e.getKey().getId(),HelpFuns_MS_EmpiReS.get_sequence(_m) )));
				VisualizeIsoforms.show_allquant_peps(tpi, gene2peps.get(tpi.gene),irg,gpo,gpv);
			}).addMenu("show_detail_fcs", og->{
				TPairSubsetInfo tpi = (TPairSubsetInfo)og.getInData(); 
				// Writes the raw fold changes of both peptide subsets to a file named after the
				// gene, for example GENEXfcs.tsv.
				printfcInfosinfosTable(tpi.pepmeas_t1t2.getFirst(), tpi.pepmeas_t1t2.getSecond(), new File(outdir_examples, String.format("%sfcs.tsv", tpi.gene)));
			});
				
		} else{
			PagedDataTable.getDetailViewFrame(dt, null, null)
			.addMenu("show details", og->{
				TPairSubsetInfo tpsi = (TPairSubsetInfo)og.getInData();
				get_tpairplots(tpsi,outdir_examples,null, true);
			});
		}
	}
	
	/**
	 * get mapping info DataTable (for global info display and export)
	 */
	public static DataTable get_mapping_infos_dt(Vector<TPairSubsetInfo> tpivec, HashMap<String, String> gene2name, 
			SearchIDsplicePeps sips,File outfile )
	{
		// FDR and p-value columns both read the "native" method entries; IDsplice is true only
		// when sips exists and lists this gene for this condpair.
		DataTable.HeaderGetterManager<TPairSubsetInfo> hmg = DataTable.<TPairSubsetInfo>buildHeader("gene", 		_e -> _e.gene)																					
				.add("gene symbol", 	_e -> gene2name.get(_e.gene))
				.add("condpair", 		_e -> _e.condpair)
				.add("#distinct peps1", 		 _e -> _e.distinct_pepnums.getFirst())
				.add("#distinct peps2", 		 _e -> _e.distinct_pepnums.getSecond())
				.add("#ions1", 			 _e -> _e.pepmeas_t1t2.getFirst().size())
				.add("#ions2", 			 _e -> _e.pepmeas_t1t2.getSecond().size())				
				.add("FDR", 			_e -> _e.method2FDR.get("native"))
				.add("mean_fcfc", 		_e -> _e.mean_fcfc)
				.add("splicpeps", 		_e -> _e.splicpeps)
				.add("IDsplice", 		_e -> sips !=null && sips.condpair2splicegenes.containsKey(_e.condpair) 
										&& sips.condpair2splicegenes.get(_e.condpair).contains(_e.gene))
				.add("p-value", 		_e -> _e.method2pval.get("native"))
				.add("set1",			_e -> _e.sub1)
				.add("set2",			_e -> _e.sub2)
				.add("set3",			_e -> _e.sub3)				;
		hmg.add("t1", _e -> _e.t1);
		hmg.add("t2", _e -> _e.t2);
		hmg.add("t3", _e -> _e.t3);
		// Peptide columns hold lists of measurement IDs, not counts.
		hmg.add("peps1", _e -> ObjectGetter.map(_e.pepmeas_t1t2.getFirst(), _a -> _a.getId()));
		hmg.add("peps2", _e -> ObjectGetter.map(_e.pepmeas_t1t2.getSecond(), _a -> _a.getId()));
		DataTable dt  = DataTable.buildTable(tpivec,hmg);
		if(outfile!=null)
		{
			// Only creates missing parent folders; an existing file is overwritten by writeCSV.
			if(!outfile.exists()) outfile.getParentFile().mkdirs();
			dt.writeCSV(outfile);
		}
		return(dt);
	}
	

	
	
	
	
	
	/**
	 * create all overview plots for one tpair
	 */
	public static void get_tpairplots(TPairSubsetInfo tpi, File outdir_cond_examples, GenomicPeptidOme gpo, Boolean show)
	{
		PlotCreator pc = new PlotCreator();
		// Sets the output base name for the isoform-wide boxplot, which is written in several
		// formats.
		pc.writeInMultipleFormats(new File(outdir_cond_examples, String.format("%s_isoboxes", tpi.gene)));
		/****************************************
		 * Isoform-wide boxplot
		 ****************************************/
		PlotCreator.BoxPlotBuilder bpb = pc.buildBoxPlot();
		pc.setTitle("%s\nall fcs",tpi.gene);
		pc.setLabels("", "log2(FC)", null);
		
		// Per-peptide same-replicate info; only its fold-change vectors are needed for the isoform
		// box and strip plots.
		HashMap<Measurement, HelpFuns_MS_EmpiReS.SameRepInfo> pep2sri = HelpFuns_MS_EmpiReS.get_samerep_infos(tpi, true);
		HashMap<Measurement, Vector<Double>> pep2fcs = ObjectGetter.buildMap(pep2sri.entrySet(), _e->_e.getKey(), _e->_e.getValue().samerep_pepfcs);
	
		// Genome locations are looked up for all peptides of both subsets and the remaining ones,
		// since the strip and peptide plots sort and label by them.
		HashMap<Measurement, UPair<Integer>> meas2geneloc = HelpFuns_MS_EmpiReS.get_pep2genelocs(VectorUtils.join(tpi.pepmeas_t1t2.getFirst(), tpi.pepmeas_t1t2.getSecond(), tpi.remaining_eqclass_peps), gpo);
		Vector<Double> samerepfcs1 = VectorUtils.join(
				ObjectGetter.map(tpi.pepmeas_t1t2.getFirst(), _e -> ObjectGetter.toVector(pep2fcs.get(_e))));
		Vector<Double> samerepfcs2 = VectorUtils.join(
				ObjectGetter.map(tpi.pepmeas_t1t2.getSecond(), _e -> ObjectGetter.toVector(pep2fcs.get(_e))));
		// Unlike the two subsets, remaining peptides use getFCs(false) and not same-replicate fold
		// changes.
		Vector<Double> fcs_remaining = VectorUtils.join(
				ObjectGetter.map(tpi.remaining_eqclass_peps, _e -> _e.getFCs(false)));
		// Both subsets need at least one fold change; otherwise no plot is made and only a message
		// is printed.
		if(!(samerepfcs1.size()==0 || samerepfcs2.size()==0))
		{
			// Box label is subset name plus value count, e.g. sub1 "A" with 120 fold changes gives
			// "A_120"; whiskers span the 5% to 95% quantiles.
			bpb.addBox(String.format("%s_%d", tpi.sub1, samerepfcs1.size()),  NumUtils.getQuantiles(samerepfcs1,   
					ObjectGetter.buildVector(0.05,0.25,0.5,0.75,0.95), false),HelpFuns_MS_EmpiReS.subset2col.get(tpi.sub1));
            bpb.addBox(String.format("%s_%d", tpi.sub2, samerepfcs2.size()),  NumUtils.getQuantiles(samerepfcs2, 
					ObjectGetter.buildVector(0.05,0.25,0.5,0.75,0.95), false), HelpFuns_MS_EmpiReS.subset2col.get(tpi.sub2));
            // The third box only exists when the row has a third subset.
            if(tpi.t3!=null) bpb.addBox(String.format("%s_%d", tpi.sub3, fcs_remaining.size()), NumUtils.getQuantiles(fcs_remaining, 
            		ObjectGetter.buildVector(0.05,0.25,0.5,0.75,0.95), false),HelpFuns_MS_EmpiReS.subset2col.get(tpi.sub3));            
            
			// The box image must be taken now, because the strip plot below redraws on the same
			// PlotCreator.
			BufferedImage bim1 = bpb.plot();
			/****************************************
			 * Strip plot
			 ****************************************/	
			make_strip_plot(tpi, pep2fcs, meas2geneloc, pc);
			BufferedImage bim2 = pc.getImage();
			ImageUtils.saveImage(bim2, new File(outdir_cond_examples, 
				String.format("%s_strip_plot.png", tpi.gene)));
			/****************************************
			 * Peptide-wise boxplot
			 ****************************************/
			BufferedImage bim3 = make_peptide_boxplot(tpi, pc, pep2sri, meas2geneloc,null,outdir_cond_examples);
			if(show)
			{
				ImageUtils.showImage("", bim1);		
				ImageUtils.showImage("", bim2);		
				ImageUtils.showImage("", bim3);
			}
			// Released only after all three images have been taken from it.
			pc.destroy();
		} else {System.out.printf("SOMETHING WRONG WITH %s %s\n", tpi.gene, tpi.condpair);}
		
	}


	public BufferedImage make_pointplot(TPairSubsetInfo tpi, PlotCreator pc)
	{		
		// Takes the first protein measurement whose ID equals the gene, so the gene must be
		// present in this condpair's data.
		Measurement prot = ObjectGetter.filter(condpair2empire.get(tpi.condpair).data.keySet(), _e->_e.getId().equals(tpi.gene)).get(0);
		Vector<Measurement> pepmeas = condpair2empire.get(tpi.condpair).data.get(prot);
		HashMap<String, Vector<Measurement>> subset2peps = new HashMap<>();
		subset2peps.put("t1", tpi.pepmeas_t1t2.getFirst());
		subset2peps.put("t2", tpi.pepmeas_t1t2.getSecond());
		HashSet<Measurement> all_t1t2peps = new HashSet<>();ObjectGetter.apply(subset2peps.values(), _a->all_t1t2peps.addAll(_a));
		// Title shows native p-value and FDR with six decimals, then gene and condpair on a second
		// line.
		String title = String.format("p%.6f\tf%.6f\t%s\n%s",tpi.method2pval.get("native"), tpi.method2FDR.get("native"), tpi.gene, tpi.condpair);
		return(HelpFuns_MS_EmpiReS.get_intpoints(pc, title, subset2peps, tpi.condpair));
	}
	
	
	public static BufferedImage make_peptide_boxplot(TPairSubsetInfo tpi, PlotCreator pc, 
			HashMap<Measurement, HelpFuns_MS_EmpiReS.SameRepInfo> pep2sri,
			HashMap<Measurement, UPair<Integer>> meas2geneloc, HashMap<String, HashMap<String, HashSet<String>>> cond2pepch2patients,File outdir)
	{
		HashMap<Measurement, Vector<Double>> pep2fcs = ObjectGetter.buildMap(pep2sri.entrySet(), _e->_e.getKey(), _e->_e.getValue().samerep_pepfcs);
		HashMap<String, Vector<Measurement>> subset2peps = new HashMap<>();
		
		subset2peps.put(tpi.sub1, tpi.pepmeas_t1t2.getFirst());
		subset2peps.put(tpi.sub2, tpi.pepmeas_t1t2.getSecond());
		// The third subset's key maps to the remaining peptides only when t3 is set.
		if(tpi.t3!=null) subset2peps.put(tpi.sub3, tpi.remaining_eqclass_peps);
		String title = String.format("%s_allpeps", tpi.gene);
		HashMap<String, HashSet<String>> pepch2patients = get_pepch2patients(tpi, cond2pepch2patients);
		return(HelpFuns_MS_EmpiReS.get_peptide_boxplot(subset2peps,pepch2patients, meas2geneloc, title, pc, pep2fcs,outdir));
	}
	
	
	public static HashMap<String, HashSet<String>> get_pepch2patients(TPairSubsetInfo tpi, 
			 HashMap<String, HashMap<String, HashSet<String>>> cond2pepch2patients)
	{
		// A null map is passed through as null, which the peptide boxplot receives unchanged.
		if(cond2pepch2patients==null) return(null);
		// Splits the condpair name into its two condition names.
		UPair<String> condpair = HelpFuns_MS_EmpiReS.get_pairs_from_name(tpi.condpair);
		HashMap<String, HashSet<String>> res = new HashMap<>();
		// Both conditions must be present as keys; on a shared pepch key the second condition's
		// set replaces the first.
		res.putAll(cond2pepch2patients.get(condpair.getFirst()));
		res.putAll(cond2pepch2patients.get(condpair.getSecond()));
		return(res);
	}
	
	public static void make_strip_plot(TPairSubsetInfo tpi, HashMap<Measurement, Vector<Double>> pep2fcs,
			HashMap<Measurement, UPair<Integer>> meas2geneloc, PlotCreator pc)
	{
		// Sorts each subset by start location, so every peptide needs an entry in meas2geneloc.
		Vector<Measurement> m1 = ObjectGetter.sort(tpi.pepmeas_t1t2.getFirst(), _e->meas2geneloc.get(_e).getFirst());
		Vector<Measurement> m2 = ObjectGetter.sort(tpi.pepmeas_t1t2.getSecond(), _e->meas2geneloc.get(_e).getFirst());		
		Vector<String> sorted_peptides = new Vector<>();
		// Colours by subset; a peptide ID found in both subsets ends up with the second subset's
		// colour.
		HashMap<String, Color> pep2color = ObjectGetter.buildMap(
				m1, _e->_e.getId(), _e->HelpFuns_MS_EmpiReS.subset2col.get(tpi.sub1));
				ObjectGetter.apply(m2, _e->pep2color.put(_e.getId(), HelpFuns_MS_EmpiReS.subset2col.get(tpi.sub2)));
		HashMap<String, Vector<Double>> pepname2fcs = ObjectGetter.buildMap(pep2fcs.entrySet(), _e->_e.getKey().getId(), _e->ObjectGetter.toVector(_e.getValue()));
		 
		sorted_peptides.addAll(ObjectGetter.map(m1, _e->_e.getId()));
		sorted_peptides.addAll(ObjectGetter.map(m2, _e->_e.getId()));
		// Drops peptides without fold changes but keeps the order: subset one by location, then
		// subset two by location.
		sorted_peptides = ObjectGetter.filter(sorted_peptides, _e->pepname2fcs.containsKey(_e));
		
		HashMap<String, UPair<Integer>> pep2geneloc = ObjectGetter.buildMap(meas2geneloc.entrySet(), _e->_e.getKey().getId(), _e->_e.getValue());
		make_strip_plot(pepname2fcs, pep2geneloc, sorted_peptides, pc, pep2color);

	}
	
	
	
	/**
	 * Peptide i is drawn at x = 2i with points jittered within width 0.4 and a quantile box on
	 * top; e.g. three peptides sit at 0, 2 and 4 with point size 4.0/3. Every listed peptide needs
	 * a colour and a location entry.
	 */
	public static void make_strip_plot(HashMap<String, Vector<Double>> peptide2points, HashMap<String, UPair<Integer>> pep2genelocs, Vector<String> sorted_peptides, PlotCreator pc, 
			HashMap<String,Color> peptide2color)
	{
		double SCALE_GRIDPOINTS = 2.0;
		pc.setLabels("", "log2(FC)", null);		
		Vector<Pair<Double,String>> idx2name = new Vector<>();
		for(int i=0;i<sorted_peptides.size();i++)
		{
			double i_rescaled = i*SCALE_GRIDPOINTS;
			Vector<Double> points = ObjectGetter.toVector(peptide2points.get(sorted_peptides.get(i)));
			Color c = peptide2color.get(sorted_peptides.get(i));
			// Alpha 80 of 255 keeps overlapping points readable.
			Color c_transp = new Color(c.getRed(),c.getGreen(),c.getBlue(),80);
			pc.points("", HelpFuns_MS_EmpiReS.get_xscattered_ydist(points, 0.4, i_rescaled)).setParameter(c_transp, Points.STYLE.CIRCLE,4.0/sorted_peptides.size());
			Vector<Double> quantiles = NumUtils.getQuantiles(points, ObjectGetter.toVector(0.05,0.25,0.5,0.75,0.95),false);
			HelpFuns_MS_EmpiReS.add_quantiles(quantiles, 0.4, i_rescaled, pc);	
			// The tick label is the start and end location on two lines, e.g. "1200-" above
			// "1250".
			String geneloc = String.format("%s-\n%s", pep2genelocs.get(sorted_peptides.get(i)).getFirst(),pep2genelocs.get(sorted_peptides.get(i)).getSecond());
			idx2name.add(Pair.create(i_rescaled,geneloc));
		}
		pc.setXTics(idx2name);
	}
	
	/**
	 * Flattens the fold changes of each measurement vector into one column each; the shorter
	 * column is padded with empty cells, so 3 and 5 values give 5 rows with the last two first
	 * cells empty.
	 */
	static void printfcInfosinfosTable(Vector<Measurement> meas1, Vector<Measurement> meas2, File outfile)
	{
		PrintWriter pw = FileUtils.getWriter(outfile);
		pw.printf("iso1,iso2\n");
		Vector<Double> fcs1 = new Vector<>();Vector<Double> fcs2 = new Vector<>();
		ObjectGetter.apply(meas1, _e->ObjectGetter.apply(_e.getFCs(false), _f->fcs1.add(_f)));
		ObjectGetter.apply(meas2, _e->ObjectGetter.apply(_e.getFCs(false), _f->fcs2.add(_f)));
		Vector<String[]> lines = new Vector<>();
		for(int i=0;i<NumUtils.max(fcs1.size(),fcs2.size());i++)
		{
			String fc1 = i<fcs1.size()?fcs1.get(i)+"":"";
			String fc2 = i<fcs2.size()?fcs2.get(i)+"":"";
			pw.printf("%s,%s\n", fc1,fc2);
		}
		pw.close();
	}

}
