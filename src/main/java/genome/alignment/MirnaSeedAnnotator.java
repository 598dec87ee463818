/*
 * Classifies where each miRNA seed match lies relative to annotated genes, and for each location
 * type collects how many organisms align at the match with at most 0, 1 or 2 mismatches. main
 * streams hits from the input files and finds the same-strand annotated regions that overlap each
 * hit. getInfo assigns each region a SeedType, and one type is chosen per hit by preference. The
 * counts gathered in seed2mm2count feed a box plot and three cumulative histograms, which are
 * stacked into one image.
 */
package genome.alignment;

import genome.GTFAnnotation;
import genome.reads.readcount.FileBasedIsoformRegionGetter;
import genome.reads.readcount.MultiIsoformRegion;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import lmu.utils.ColorManager;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.RegionVector;
import lmu.utils.SimpleOptionParser;
import lmu.utils.UPair;
import lmu.utils.plotting.PlotCreator;

public class MirnaSeedAnnotator {
	/**
	 * The preference value orders the types, both to pick one type per hit and to order the plot
	 * boxes; LNCRNA and LNCRNA_MIDDLE share 6, and NC and NC_MIDDLE share 9, so those pairs tie.
	 */
	enum SeedType {
		UTR5(1), UTR3(2),
		CODING(3), 
		LNCRNA_START(4), LNCRNA_END(5), LNCRNA(6), LNCRNA_MIDDLE(6),
		NC_START(7), NC_END(8), NC(9), NC_MIDDLE(9),
		INTRONIC(10);
		int preference;
		SeedType(int pref) {
			preference = pref;
		}
	};
	
	/**
	 * get the type of the location of a miRNA seed hit  
	 */
	static SeedType getInfo(MultiIsoformRegion mir, MiRNASeedHitAlignment seedali) {
		if (mir.biotype.equals("protein_coding")) {
			if (!mir.getMergedTranscript().isSubVector(seedali.rv)) {
			}

			boolean gotcoding = false;
			for (Map.Entry<String, RegionVector> e: mir.coding.entrySet()) {
				RegionVector coding = e.getValue();
				RegionVector tr = mir.isoforms.get(mir.coding2iso.get(e.getKey()));
				RegionVector utr = tr.substract(e.getValue());
				// UTR pieces are split by position against the coding span: e.g. with coding from
				// 150 to 400 and UTR pieces starting at 100 and 400, the first piece goes to
				// pre_utr and the second to post_utr.
				RegionVector pre_utr = new RegionVector(ObjectGetter.filter(utr.getRegions(), 
						_r -> _r.getX1() < coding.getX1()), true);
				RegionVector post_utr = new RegionVector(ObjectGetter.filter(utr.getRegions(), 
						_r -> _r.getX1() >= coding.getX2()), true);
				UPair<RegionVector> utr_5_3 = UPair.createU(pre_utr, post_utr);
				// On the minus strand the lower-coordinate UTR is the 3' UTR, so the pair is
				// swapped to keep the 5' UTR first.
				utr_5_3 = mir.strand ? utr_5_3 : UPair.swapU(utr_5_3);
				// The first coding isoform whose UTR fully contains the seed decides the type, so
				// with several isoforms the result follows the map's iteration order.
				if (utr_5_3.getFirst().isSubVector(seedali.rv)) {
					return SeedType.UTR5;
				}
				if (utr_5_3.getSecond().isSubVector(seedali.rv)) {
					return SeedType.UTR3;
				}
				if (tr.isSubVector(seedali.rv)) {
					gotcoding = true;
				}
			}
			// if not on a coding exon in any of the isoforms
			if (!gotcoding) {
				// A seed on the exons of only non-coding isoforms of a coding gene is NC; one
				// outside every isoform's exons is INTRONIC.
				if (null != ObjectGetter.filterOne(mir.isoforms.values(), _rv -> _rv.isSubVector(seedali.rv))) {
					return SeedType.NC;
				}
			}
			return gotcoding ? SeedType.CODING : SeedType.INTRONIC;
		}
		// non protein-coding genes
		if (GTFAnnotation.LNCRNA_TYPES.contains(mir.biotype)) {
			return SeedType.LNCRNA;
		}
		return SeedType.NC;
		

		
	}
	
	/**
	 * Each key needs vectors for mismatch limits 0, 1 and 2; main guarantees this by filling all
	 * three for every counted hit.
	 */
	public static BufferedImage getPlot(HashMap<SeedType, HashMap<Integer, Vector<Integer>>> seed2mm2count) {
		PlotCreator pc = new PlotCreator();
		PlotCreator.BoxPlotBuilder bpb = pc.buildBoxPlot();
		Vector<Color> idx2c = ColorManager.getColorVector(3);
		Vector<SeedType> v= NumUtils.sort(ObjectGetter.toVector(seed2mm2count.keySet()), _s -> _s.preference, false);
		for (SeedType st: v) {
			for (int mm = 0; mm <= 2; mm++) {
				Vector<Integer> nelem = seed2mm2count.get(st).get(mm);
				System.out.printf("%s: %s :: %s\n", st, mm, NumUtils.getNumInfo(nelem).quantiles);
				bpb.addBox(String.format("%s (%d)", st, nelem.size()), 
						st == v.get(0) ? "mm<=" + mm : null,
						NumUtils.getNumInfo(seed2mm2count.get(st).get(mm)).quantiles, idx2c.get(mm), mm == 0);				
			}
		}
		pc.setXticsScale(0.7);
		pc.setLabels("", "num aligned organisms", null);
		BufferedImage bim = bpb.plot("topright");
		pc.destroy();
		return bim;
	}
	
	public static void main(String[] args) {
		SimpleOptionParser cmd = new SimpleOptionParser("hits", "annot", "humanref", "hitlist");
		cmd.setFile("hits", "annot", "hitlist");
		cmd.setDefault("humanref", "hg19");
		cmd.setOptional("hits", "hitlist");
		
		if (!OptionParser.parseParams(args, true, false, true, true, new OptionParser[] {cmd}))
			return;
		
		// load the data
		FileBasedIsoformRegionGetter annot = new FileBasedIsoformRegionGetter(cmd.getFile("annot"), null, null);
		Vector<File> infiles = new Vector<>();
		if (cmd.isOptionSet("hitlist")) {
			infiles = FileUtils.readPaths(cmd.getFile("hitlist"));
		}
		if (cmd.isOptionSet("hits")) {
			// If both options are given, the single hits file replaces the hitlist paths.
			infiles = ObjectGetter.toVector(cmd.getFile("hits"));
		}
		cmd.getValue("humanref");
		

		HashMap<SeedType, HashMap<Integer, Vector<Integer>>> seed2mm2count = new HashMap<>();
		int ntotal = 0;
		for (File hf: infiles) {
			Iterator<MiRNASeedHitAlignment> it = MiRNASeedHitAlignment.getIterator(hf, true);
			while (it.hasNext()) {
				MiRNASeedHitAlignment mshit = it.next();
				// annotated regions on the same strand overlapping the seed match, with their location type
				Vector<Pair<MultiIsoformRegion, SeedType>> mrv = ObjectGetter.filter_and_map(annot.getRegions(mshit.chr, mshit.rv.getX1(), mshit.rv.getX2()), 
						_mr -> _mr.strand == mshit.strand, _mr -> Pair.create(_mr, getInfo(_mr, mshit)));
				if (mrv.isEmpty()) {
					continue;
				}
				// get the type of the hit region with the highest preference
				Pair<MultiIsoformRegion, SeedType> p = NumUtils.sort(mrv, _n -> _n.getSecond().preference, false).get(0);
				MultiIsoformRegion mr = p.getFirst();
				for (int i = 0; i <= 2; i++) {
					// For each limit i, the number of organisms aligned with at most i mismatches
					// is stored under the chosen type and i.
					MapBuilder.updateMMV(seed2mm2count, p.getSecond(), i, mshit.getNumOrgWithMaxMM(i));
				}
				ntotal++;
				if (ntotal % 1000 == 0) {
				}
				
			}
		}
		// make the plots
		Vector<BufferedImage> imgs = ObjectGetter.toVector(getPlot(seed2mm2count));
		
		PlotCreator pc = new PlotCreator();
		// There is one cumulative histogram per mismatch limit, with one curve per seed type
		// labelled with its hit count; these images follow the box plot in the vertical stack.
		for (int i = 0; i <= 2; i++) {
			pc.setTitle("mm <= " + i);
			for (SeedType st: seed2mm2count.keySet()) {
				Vector<Integer> v = seed2mm2count.get(st).get(i);
				pc.cumhist(String.format("%s (%d)", st, v.size()), v, v.size(), false, true);
			}
			pc.setLabels("aligned organisms", "%", "bottomright");
			imgs.add(pc.getImage());
		}
		pc.destroy();
		ImageUtils.saveImage(ImageUtils.vconcat(imgs), new File("/tmp/tt2.png"));


	}

}
