/*
 * Draws genome-mapped peptides over the transcript structure of one gene, using a CountViewer
 * built on an IsoformRegionGetter. setGene must come before setCodingTrColor and plot, because the
 * viewer's info plot is filled for the current gene. main collects peptide sequences from optional
 * MSMS, plain-list and intensity files into pep2exp and loads a GenomicPeptidOme for them. It then
 * opens a table of genes or spliced peptide pairs. The table's "show peptides" menu runs showFunc,
 * which sets the gene, adds peptide tracks, marks the listed mutation positions and opens the
 * zoomable plot frame.
 */
package genome;

import analyses.ms.MSMSReader;

import genome.reads.readcount.CountViewer;
import genome.reads.readcount.GFFBasedIsoformRegionGetter;
import genome.reads.readcount.IsoformRegionGetter;
import genome.reads.readcount.MultiIsoformRegion;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.function.Function;

import lmu.utils.ColorManager;
import lmu.utils.DataTable;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.plotting.DGraphics;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.plotting.RegionPlot;
import lmu.utils.plotting.ZoomedMultiPicPlaneFrame;
import lmu.utils.swing.PagedDataTable;

public class GenomicPeptideVisualization {

	Logger log;
	/**
	 * Supplies gene and transcript regions by id; shared with the CountViewer.
	 */
	IsoformRegionGetter irg;
	/**
	 * Owns the plot; its info plot holds the target transcripts and every region set added later.
	 */
	CountViewer cv;
	/**
	 * Gene last passed to setGene; it stays null until then, and setCodingTrColor rejects that.
	 */
	MultiIsoformRegion gene;

	public GenomicPeptideVisualization(IsoformRegionGetter irg) {
		this.log = LogConfig.getLogger();
		this.irg = irg;
		this.cv = new CountViewer(irg);
	}

	/**
	 * set the gene for plotting
	 * @param gene
	 */
	public void setGene(MultiIsoformRegion gene){this.setGene(gene,null);}

	/**
	 * set the gene for plotting
	 * @param gene
	 * @param isoform_filter - filter function for isoforms/transcripts
	 */
	public void setGene(MultiIsoformRegion gene, Function<String,Boolean> isoform_filter) {
		// The assignment inside the call keeps this.gene in step with the region shown; the
		// one-argument overload passes a null filter.
		this.cv.setRegion(this.gene = gene,isoform_filter);
	}

	/**
	 * add complete peptide regions
	 * @param name
	 * @param peptides
	 * @param c
	 * @param filled
	 */
	public void addPeptides(String name, Collection<GenomicPeptide> peptides, Color c,boolean filled) {
		// The chromosome and strand of the first peptide's gene are used for every region in the
		// set.
		GenomicPeptide gp = ObjectGetter.first(peptides);
		log.info("got %d peptides first %s",peptides.size(),gp);
		MultiIsoformRegion mir = this.irg.getRegionById(gp.gene);
		// Each peptide becomes a GenomicRegionVector named by its sequence, built from
		// getRegionVector(true).
		cv.getInfoPlot().addOtherSet(
				name,
				ObjectGetter.map(peptides, (peptide)->new GenomicRegionVector(peptide.getPeptide(), mir.chr, mir.strand, peptide.getRegionVector(true))), 
				c, filled);
	}

	public void setCodingTrColor(String trId,Color c) {
		if(this.gene==null)throw new FRuntimeException("no gene set yet!");
		if(!this.gene.isoforms.containsKey(trId))throw new FRuntimeException("unknown transcript: %s known ids are: %s",trId,this.gene.isoforms.keySet());
		this.log.info("set transcript: %s to color: %s", trId,c);
		RegionVector rv = this.gene.isoforms.get(trId);
		// Looks up the displayed target equal to the transcript's RegionVector; a null result
		// means no target matched, which is raised as an error below.
		GenomicRegionVector toColor = ObjectGetter.filterOne(cv.getInfoPlot().targets, (grv)->rv.equals(grv));
		if(toColor==null)throw new FRuntimeException("could not find GRV with %s for transcript: %s",rv,trId);
		cv.getInfoPlot().setDecoratorColor(toColor, c);
	}

	/**
	 * Builds the frame from whatever sets were added since setGene.
	 */
	public ZoomedMultiPicPlaneFrame plot() {
		return cv.plot();
	}

	public BufferedImage getPlotImage() {
		return this.plot().getCombinedImage();
	}

	/**
	 * Chromosome and position pairs; showFunc draws a MUTATION bar for each pair that lies inside
	 * the gene being shown.
	 */
	static Vector<Pair<String,Integer>> mutations = ObjectGetter.toVector(Pair.create("14", 35476574), Pair.create("11", 126134989),Pair.create("5", 112200230));
	static final String HEALTHY = "Healthy";

	/**
	 * Intensities of one peptide, indexed by condition and then by label.
	 */
	static class PepIntensityInfo{
		String pep;
		HashMap<String, HashMap<String, Double>> type2label2value = new HashMap<>();
		public PepIntensityInfo(String pep) {
			super();
			this.pep = pep;
		}
		/**
		 * Reads a tab-separated file with the columns R.Condition, R.Label, PEP.Quantity and
		 * EG.StrippedSequence. It keeps one entry per stripped sequence, and each row adds its
		 * quantity under the row's condition and label.
		 */
		static HashMap<String, PepIntensityInfo> read(File f){
			HashMap<String, PepIntensityInfo> rv= new HashMap<>();
			ObjectGetter.apply(FileUtils.getHrIterator(f,FileUtils.getHeaderedReader("\t").add("R.Condition", "cond").add("R.Label", "l").add("PEP.Quantity","q").add("EG.StrippedSequence", "seq")), (hr)-> {
				PepIntensityInfo pi = rv.get(hr.getString("seq"));
				if(pi==null) {
					rv.put(hr.getString("seq"), pi = new PepIntensityInfo(hr.getString("seq")));
				}
				MapBuilder.updateM(pi.type2label2value,hr.getString("cond"),hr.getString("l"),hr.getDbl("q"));

			});
			return rv;
		}
	}

	public static void main(String[] args) {
		SimpleOptionParser cmd = new SimpleOptionParser("gpeptome","gtf","msms","peptides","showallpeps","pep2int");
		cmd.setFile("gpeptome","gtf","msms","peptides","pep2int");
		cmd.setOptional("peptides","msms","pep2int");
		cmd.setSwitches("showallpeps");
		// Stops when parsing fails or only help was requested.
		if(!OptionParser.parseParams(args,true,false,true, true,cmd))return;
		LogConfig.getLogger();
		IsoformRegionGetter irg = new GFFBasedIsoformRegionGetter(cmd.getFile("gtf"), null, null);
		GenomicPeptideVisualization gpv = new GenomicPeptideVisualization(irg);
		HashMap<String, String> pep2prots = new HashMap<>();
		HashMap<String,HashMap<Integer, Integer>> pep2exp=new HashMap<>();
		File msms = cmd.getOptionalFile("msms");
		if(msms!=null) {
			// Each MSMS record maps its sequence to its protein match, with later records
			// overwriting earlier ones, and counts the sequence per experiment id.
			ObjectGetter.apply(new MSMSReader(msms), (m)->{
				pep2prots.put(m.seq,m.protein_match );
				MapBuilder.updateMCount(pep2exp,m.seq,m.expid);

			});
		}
		File peptides = cmd.getOptionalFile("peptides");
		if(peptides!=null) {
			// Peptides from the plain list are counted under experiment 0.
			ObjectGetter.apply(FileUtils.getLineIterator(peptides), (line)->MapBuilder.updateMCount(pep2exp,line,0));
		}
		File piF = cmd.getOptionalFile("pep2int");
		// piF only tells whether the option was given; the file is then fetched again with
		// getFile.
		HashMap<String, PepIntensityInfo> piInfo = piF==null?null:PepIntensityInfo.read(cmd.getFile("pep2int"));
		// Intensity peptides are added with a null value; only the key set of pep2exp is used
		// later.
		if(piInfo!=null)ObjectGetter.apply(piInfo.keySet(), (pep)->pep2exp.put(pep, null));
		if(pep2exp.size()==0) {System.err.printf("no peptides provided, provide -msms or -peptides!\n");return;}
		// The peptidome is restricted to the collected sequences.
		GenomicPeptidOme gpo = new GenomicPeptidOme(cmd.getFile("gpeptome"),pep2exp.keySet());
		// Receives a table row and reads the gene id from its "gene" column; both tables built
		// below have that column.
		Consumer<ObjectGetter> showFunc = (og)->{
			MultiIsoformRegion gene = irg.getRegionById(og.getString("gene"));
			HashSet<GenomicPeptide> gpeps = new HashSet<GenomicPeptide>();
			System.out.printf("gene %s peps: %s\n",gene.id,gpo.g2peps.get(gene.id));
			for(String pep:SetInfo.intersect(ObjectGetter.mapToSet(gpo.g2peps.get(gene.id), (pair)->pair.getFirst()),pep2exp.keySet())) {
				gpeps.addAll(ObjectGetter.filter(gpo.getGenomicInfo(pep), g->g.gene.equals(gene.id)));
			}
			gpv.setGene(gene);
			// Keys into pep2gp, which gives the GenomicPeptide for each sequence and location.
			TreeSet<Pair<String, RegionVector>> peps = gpo.g2peps.get(gene.id);
			// without intensities for any of the gene's peptides they are drawn plain
			if(piInfo!=null && ObjectGetter.filterOne(peps, (pr)->piInfo.containsKey(gpo.pep2gp.get(pr).getPeptide()))!=null) {
				// Pairs each peptide that has intensities with its mean Healthy intensity.
				Vector<Pair<String, Double>> pep2avghint = new Vector<>();
				for(Pair<String, RegionVector> peploc:peps) {
					String p=gpo.pep2gp.get(peploc).getPeptide();
					// peptides without intensities (e.g. only in msms) are left out
					if(piInfo.get(p)==null)continue;
					System.out.printf("check %s got: %s\n", p,piInfo.get(p));
					System.out.printf("check %s got: %s\n", p,piInfo.get(p).type2label2value);
					// Every peptide kept must have a Healthy entry in the pep2int file, or
					// a null is dereferenced.
					pep2avghint.add(Pair.create(p, NumUtils.mean(piInfo.get(p).type2label2value.get(HEALTHY).values())));
				}
				NumUtils.sort(pep2avghint, (entry)->entry.getSecond(), true);
				// After sorting by mean Healthy intensity, element 0 becomes the normalising
				// peptide.
				Pair<String, Double> norm = pep2avghint.get(0);
				System.out.printf("normpep: %s\n",norm);
				// For each label, the normalising peptide's intensity divided by its mean Healthy
				// intensity. For example, with a mean of 200 and a value of 100 for label A, A
				// gets 0.5. A label that appears under several conditions keeps the value of
				// whichever condition is visited last.
				HashMap<String, Double>label2norm= new HashMap<>();
				ObjectGetter.apply(piInfo.get(norm.getFirst()).type2label2value.values(), (m)->{
					ObjectGetter.apply(m.entrySet(), (e)->{
						label2norm.put(e.getKey(),e.getValue()/norm.getSecond());	
					});
				});

				System.out.printf("norms: %s\n",label2norm);
				System.out.printf("h-norms: %s\n",
						ObjectGetter.map(piInfo.get(norm.getFirst()).type2label2value.get(HEALTHY).keySet(), (l)->label2norm.get(l)));
				// Types are all conditions of the normalising peptide, sorted, and each type gets
				// the next colour from the iterator.
				Vector<String> types = ObjectGetter.toSortedVector(ObjectGetter.filter(piInfo.get(norm.getFirst()).type2label2value.keySet(), (s)->true),true);
				Iterator<Color> cit = ColorManager.getColorIterator();
				HashMap<String, Color> bcolors = ObjectGetter.buildMap(types, (name)->cit.next());
				PlotCreator pc = new PlotCreator();
				PlotCreator.BoxPlotBuilder bpb = pc.buildBoxPlot();
				// Per type, the list of peptide regions with their mean log2 fold change, used for
				// the coloured gene tracks.
				HashMap<String,Vector<Pair<GenomicRegionVector,Double>>> type2grv2fc = new HashMap<>();
				// The type name is passed to addBox only for the first peptide and null
				// afterwards.
				boolean firstpep=true;
				for(Pair<String, RegionVector> prv: peps) {
					String p=gpo.pep2gp.get(prv).getPeptide();
					PepIntensityInfo pi = piInfo.get(p);
					if(pi==null)continue;
					GenomicRegionVector grv = 
							new GenomicRegionVector(p, gene.chr, gene.strand, 
									gpo.pep2gp.get(prv).getRegionVector(true));

					// Normalising value for this peptide: the mean over Healthy labels of
					// intensity divided by label2norm[label]. For each type, fold changes below are
					// divided by it, so Healthy boxes centre near log2 of 1, which is 0.
					double pepnorm = NumUtils.mean(pi.type2label2value.get(HEALTHY).entrySet(),(e)->(e.getValue()/label2norm.get(e.getKey())));
					for(String type:types) {
						if(pi.type2label2value.get(type)==null)continue;
						// Worked example: value 300, label2norm 0.5 and pepnorm 400 give
						// 300/0.5/400 = 1.5, and log2 of 1.5 is about 0.585.
						Vector<Double> fcs = ObjectGetter.map(pi.type2label2value.get(type).entrySet(),
								(e)->NumUtils.logN(e.getValue()/label2norm.get(e.getKey())/pepnorm,2d));
						// Boxes are built from the quantiles of the label fold changes, and the
						// last argument is true only for Healthy.
						bpb.addBox(p, firstpep?type:null,
								NumUtils.getNumInfo(fcs).quantiles,
								bcolors.get(type), type.equals(HEALTHY));
						System.out.printf("%s: %s : %s\n",p,type, NumUtils.getNumInfo(fcs).getInfoWithQ());
						MapBuilder.updateV(type2grv2fc, type, Pair.create(grv,NumUtils.mean(fcs)));
					}

					firstpep=false;
				}
				// The box plot is shown in its own window before the PlotCreator is destroyed.
				bpb.getPlot("topright");
				ImageUtils.showImage("test",bpb.plot(),false);
				pc.destroy();

				for(String t:types) {
					// Regions and colours both come from this one sorted list, so index i in both
					// refers to the same peptide.
					Vector<Pair<GenomicRegionVector, Double>> g2cols = NumUtils.sort(type2grv2fc.get(t),(pair)->pair.getFirst().getX1(),false);
					Function<Double,Color> fc2col = (fc)->ColorManager.getColor(2d,fc);
					// After the default drawing, paints each rectangle of the set with its own
					// fold-change colour.
					class FCRegionDecorator extends RegionPlot.RegionDecorator{
						String id;
						Vector colors  = new Vector<>();
						public FCRegionDecorator(Vector<Color> colors) {
							super(Color.BLACK,true);
							this.colors = colors;
						}

						@Override
						public Rectangle drawRegions(DGraphics g2, int y_shift, Vector<Rectangle> multi_regions) {
							Rectangle r = super.drawRegions(g2, y_shift, multi_regions);

							for(int i=0;i<multi_regions.size();i++) {
								Rectangle ri = super.draw(g2, y_shift, multi_regions.get(i));
								g2.setColor((Color) colors.get(i));
								// The box y is relative, so y_shift is added before filling.
								int y = y_shift+(int) ri.getY();
								g2.fillRect(ri.x, y, ri.width, ri.height);
							}
							return r;
						}

						@Override
						public Rectangle draw(DGraphics g, int y_shift, Rectangle box) {
							return super.draw(g, y_shift, box);
						}
					};
					gpv.cv.getInfoPlot().addOtherSet(t,
							ObjectGetter.map(g2cols, (pair)->pair.getFirst()),
							new FCRegionDecorator(ObjectGetter.map(g2cols,(pair)->fc2col.apply(pair.getSecond()))));

				}
			}else {
				gpv.addPeptides("allpeps", ObjectGetter.map(peps, (pr)->gpo.pep2gp.get(pr)), Color.GREEN, true);
			}

			for(Pair<String, Integer> mut:mutations) {
				if(gene.chr.equals(mut.getFirst()) && mut.getSecond()>=gene.start && mut.getSecond()<=gene.end) {
					// On a true strand the bar runs from the mutation to the gene end, otherwise
					// from the gene start to the mutation.
					int start = gene.strand?mut.getSecond().intValue():gene.start;
					int end = gene.strand?gene.end:mut.getSecond().intValue();
					GenomicRegionVector mutRV = new GenomicRegionVector(
							"mut", gene.chr, gene.strand, ObjectGetter.toVector(new Region1D(start,end)));
					gpv.cv.getInfoPlot().addOtherSet("MUTATION", ObjectGetter.toVector(mutRV),Color.BLACK,true);
				}
			}
			// The frame is opened at 800 by 600 pixels.
			ZoomedMultiPicPlaneFrame zmmp = gpv.plot();

			zmmp.setAutoSize(800,600);
			zmmp.setSize(800,600);
			zmmp.setVisible(true);
		};
		if(cmd.isSet("showallpeps")) {
			// Only genes the GTF knows are listed; the ids it lacks are printed next.
			Vector<String> fgenes = ObjectGetter.filter(gpo.getGenesWithProteins() , (s)->irg.getRegionById(s)!=null);
			System.out.printf("null names: %s\n", 
					ObjectGetter.filter(gpo.getGenesWithProteins(), (s)->irg.getRegionById(s)==null));
			DataTable dt = DataTable.buildTable(fgenes, 
					DataTable.<String>buildHeader("gene", (g)->g)
					.add("symbol", (g)->irg.getRegionById(g).name)
					.add("peptides", (g)->gpo.getPeptidesForGeneId(g).size()));
			// Selecting "show peptides" passes the chosen row to showFunc.
			PagedDataTable.getDetailViewFrame(dt, null, null).addMenu("show peptides", (og)->showFunc.accept(og));
		} else {
			// Rows are the spliced peptide pairs of the collected sequences. The gene comes from
			// the first region of the first peptide, and only the first partner of each pair is
			// shown.
			DataTable dt = DataTable.buildTable(gpo.getSplicedPairs(pep2exp.keySet(), true, false).entrySet(), DataTable.<java.util.Map.Entry<lmu.utils.tuple.Tuple3<String, String, RegionVector>, Vector<lmu.utils.tuple.Tuple3<String, String, RegionVector>>>>buildHeader("gene",(e)->ObjectGetter.first(gpo.pep2regs.get(e.getKey().get0())).gene)
					.add("symbol",(e)->irg.getRegionById(ObjectGetter.first(gpo.pep2regs.get(e.getKey().get0())).gene).name)
					.add("pep1", (e)->e.getKey().get0())
					.add("prot1",(e)->e.getKey().get1())
					.add("rv1",(e)->e.getKey().get2())
					.add("pep2", (e)->ObjectGetter.first(e.getValue()).get0())
					.add("prot2",(e)->ObjectGetter.first(e.getValue()).get1())
					.add("rv2",(e)->ObjectGetter.first(e.getValue()).get2()));
			PagedDataTable.getDetailViewFrame(dt, null, null).addMenu("show peptides", (og)->showFunc.accept(og));

		}
	}
}
