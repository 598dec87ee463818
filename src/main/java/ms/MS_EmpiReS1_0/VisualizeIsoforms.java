/*
 * Draws one gene's isoforms for a subset comparison and colours each isoform by the peptide subset
 * that supports it. visualize finds the isoforms each subset's peptides agree on (get_isos) and
 * drops duplicate transcripts. It also adds isoforms reached only through conflicting peptides,
 * then fills the shared GenomicPeptideVisualization with the gene, colours and peptide tracks. It
 * shows the plot, may save it as a PNG, and prints an isoform ratio estimate. show_allquant_peps
 * reuses the same visualization object to draw all peptides in grey.
 */
package ms.MS_EmpiReS1_0;

import empiRe.Measurement;

import genome.GenomicPeptidOme;
import genome.GenomicPeptide;
import genome.GenomicPeptideVisualization;
import genome.reads.readcount.IsoformRegionGetter;
import genome.reads.readcount.MultiIsoformRegion;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import lmu.utils.ImageUtils;
import lmu.utils.MapBuilder;
import lmu.utils.ObjectGetter;
import lmu.utils.RegionVector;
import lmu.utils.SetInfo;
import lmu.utils.VectorUtils;
import lmu.utils.plotting.ColorPalettes;
import lmu.utils.plotting.ZoomedMultiPicPlaneFrame;

public class VisualizeIsoforms {

	public static void visualize(TPairSubsetInfo tpi, IsoformRegionGetter irg, SearchIDsplicePeps sips, GenomicPeptidOme gpo, GenomicPeptideVisualization gpv,File example_outdir) {
		System.out.printf("\nvisualizing isoforms for gene %s \t %s vs %s\n", tpi.gene,tpi.sub1,tpi.sub2);
		MultiIsoformRegion gene = irg.getRegionById(tpi.gene);
		Set<String> isos1 = get_isos(tpi.pepmeas_t1t2.getFirst(),gpo,gene);
		Set<String> isos2 = get_isos(tpi.pepmeas_t1t2.getSecond(),gpo,gene);
		// The third subset adds no isoforms when there is no third measurement set or the
		// comparison is pairwise.
		Set<String> isos3 = tpi.t3 == null || tpi.pairwise ? ObjectGetter.toSet(new HashSet<String>()): get_isos(tpi.remaining_eqclass_peps,gpo,gene);
		HashMap<String,Set<String>> set2isos = new HashMap<>();
		set2isos.put(tpi.sub1,isos1);
		set2isos.put(tpi.sub2,isos2);
		set2isos.put(tpi.sub3,isos3);
		Set<String> all_isoforms =SetInfo.union(isos1,isos2,isos3);		
		VisualizeIsoforms.remove_identical_regvec_transcripts(isos1, isos2, all_isoforms, gene);
		// Isoforms supported by both "excl1" and "excl2" are only computed when both subset names
		// are present; these shared isoforms are later left uncoloured by either subset.
		Set<String> intersect_isoforms = !set2isos.containsKey("excl1") ? new HashSet<>() : set2isos.containsKey("excl2") ? 
				SetInfo.intersect(set2isos.get("excl1"),set2isos.get("excl2")) : new HashSet<>();
		// Conflict pairs are looked up per condition pair and then per gene; a missing condition
		// pair gives null, so the block below is skipped.
		HashSet<Vector<String>> conflicpeps = !sips.condpair2gene2conflictpairs.containsKey(tpi.condpair) ? null :
			sips.condpair2gene2conflictpairs.get(tpi.condpair).get(tpi.gene);
		HashSet<String> merged_conflictpeps = new HashSet<>();
		HashSet<String> conflict_isoforms = new HashSet<>();
		if(conflicpeps!=null) {
			// All conflict pairs are flattened into one set of peptide sequences, each mapped
			// through its first genomic region's comma-separated coding ids to isoforms; isoforms
			// already shown are then removed, leaving only extra ones.
			merged_conflictpeps = ObjectGetter.toSet(VectorUtils.join(conflicpeps));
			ObjectGetter.apply(merged_conflictpeps,(pep)->ObjectGetter.apply(gpo.pep2regs.get(pep).iterator().next().protid.split(","),
					(coding)->conflict_isoforms.add(gene.coding2iso.get(coding))));
			ObjectGetter.apply(all_isoforms,(iso)->conflict_isoforms.remove(iso));
		}
		// Only isoforms that are supported by a subset or reached by a conflict peptide are drawn.
		gpv.setGene(gene,(iso)->all_isoforms.contains(iso) || conflict_isoforms.contains(iso));
		// A subset named "union" keeps the default colour.
		if(!tpi.sub1.equals("union"))ObjectGetter.apply(SetInfo.minus(isos1, intersect_isoforms),(iso)->gpv.setCodingTrColor(iso, HelpFuns_MS_EmpiReS.subset2col.get(tpi.sub1)));
		if(!tpi.sub2.equals("union"))ObjectGetter.apply(SetInfo.minus(isos2, intersect_isoforms),(iso)->gpv.setCodingTrColor(iso, HelpFuns_MS_EmpiReS.subset2col.get(tpi.sub2)));
		if(tpi.sub3 !=null && !tpi.sub3.equals("union"))ObjectGetter.apply(SetInfo.minus(isos3, intersect_isoforms),(iso)->gpv.setCodingTrColor(iso, HelpFuns_MS_EmpiReS.subset2col.get(tpi.sub3)));
		

		HashSet<String> peps1 = ObjectGetter.mapToSet(tpi.pepmeas_t1t2.getFirst(),(pep)->HelpFuns_MS_EmpiReS.get_sequence(pep));
		HashSet<String> peps2 = ObjectGetter.mapToSet(tpi.pepmeas_t1t2.getSecond(),(pep)->HelpFuns_MS_EmpiReS.get_sequence(pep));
		HashSet<String> peps3 = ObjectGetter.mapToSet(tpi.remaining_eqclass_peps,(pep)->HelpFuns_MS_EmpiReS.get_sequence(pep));
		
		// Each peptide is drawn at the first of its genomic regions only.
		gpv.addPeptides(tpi.sub1, ObjectGetter.map(peps1,(pep)->ObjectGetter.toVector(gpo.pep2regs.get(pep)).get(0)), HelpFuns_MS_EmpiReS.subset2col.get(tpi.sub1), true);
		gpv.addPeptides(tpi.sub2, ObjectGetter.map(peps2,(pep)->ObjectGetter.toVector(gpo.pep2regs.get(pep)).get(0)), HelpFuns_MS_EmpiReS.subset2col.get(tpi.sub2), true);
		if(tpi.sub3!=null)gpv.addPeptides(tpi.sub3, ObjectGetter.map(peps3,(pep)->ObjectGetter.toVector(gpo.pep2regs.get(pep)).get(0)), HelpFuns_MS_EmpiReS.subset2col.get(tpi.sub3), true);
		if(merged_conflictpeps.size()>0)gpv.addPeptides("conflict", ObjectGetter.map(merged_conflictpeps,(pep)->gpo.pep2regs.get(pep).iterator().next()), ColorPalettes.Set1[3], true);
		ZoomedMultiPicPlaneFrame zmmp = gpv.plot();
		zmmp.setAutoSize(800, 600);
		zmmp.setSize(800, 600);
		zmmp.setVisible(true);
		if(example_outdir != null) {
			// Images are grouped into one subfolder per condition pair and named after the gene.
			example_outdir = new File(example_outdir, String.format("/%s",tpi.condpair));
			if(!example_outdir.exists()) {
				example_outdir.mkdirs();
			}
			BufferedImage bim = zmmp.getCombinedImage();
			ImageUtils.saveImage(bim, new File(example_outdir , String.format("%s_isoforms.png", tpi.gene)));
		}
		estimate_isoform_ratio(tpi);
		
		
	}
	
	
	/**
	 * Needs the three subsets named "excl1", "excl2" and "union"; each fold change is the upper
	 * median of the sorted log2 values raised to base 2. With fc1=4, fc2=1 and fc3=2 the ratio is
	 * (2-1)/(4-2)=0.5.
	 */
	public static void estimate_isoform_ratio(TPairSubsetInfo tpi) {
		if(tpi.t3==null) {
			System.out.printf("not enough info for ratio!");
			return;
		}
		HashMap<String,Vector<Measurement>> set2meas = new HashMap<>();
		set2meas.put(tpi.sub1, tpi.pepmeas_t1t2.getFirst());
		set2meas.put(tpi.sub2, tpi.pepmeas_t1t2.getSecond());
		set2meas.put(tpi.sub3, tpi.remaining_eqclass_peps);
		double fc1 = Math.pow(2, ObjectGetter.sort(set2meas.get("excl1"),(m)->m.fc).get(set2meas.get("excl1").size()/2).fc);
		double fc2 = Math.pow(2, ObjectGetter.sort(set2meas.get("excl2"),(m)->m.fc).get(set2meas.get("excl2").size()/2).fc);
		double fc3 = Math.pow(2, ObjectGetter.sort(set2meas.get("union"),(m)->m.fc).get(set2meas.get("union").size()/2).fc);
		double  ratio_e1_e2 = (fc3-fc2)/(fc1-fc3);
		System.out.printf("ISOFORM RATIO ESTIMATION e1/e2 is %.4f",ratio_e1_e2);
	}
	
	/**
	 * Returns only isoforms compatible with every measured peptide: each peptide's first region
	 * lists comma-separated coding ids, these are mapped to isoforms, and the per-peptide sets are
	 * intersected.
	 */
	public static Set<String> get_isos( Vector<Measurement> measv, GenomicPeptidOme gpo,MultiIsoformRegion gene){
		Vector<GenomicPeptide> gpv1 = ObjectGetter.map(measv,(meas)->gpo.pep2regs.get(HelpFuns_MS_EmpiReS.get_sequence(meas)).iterator().next());
		Set<String> isos = new HashSet<>();
		Vector<Set<String>>idsets = ObjectGetter.map(gpv1,(gp)->ObjectGetter.mapToSet(gp.protid.split(","), (coding)->gene.coding2iso.get(coding)));
		return(SetInfo.intersect(idsets));
	}

	/**
	 * Prunes iso1 and iso2 in place, keeping one of each group of transcripts that share a region
	 * vector.
	 */
	public static void remove_identical_regvec_transcripts(Set<String> iso1, Set<String> iso2,Set<String> all_isoforms, MultiIsoformRegion genereg ) {
		remove_identical_regvec_transcripts(iso1, genereg, false);
		remove_identical_regvec_transcripts(iso2, genereg, false);
		all_isoforms = SetInfo.union(iso1,iso2);
		remove_identical_regvec_transcripts(all_isoforms,genereg,true);
	}

	/**
	 * Groups isoforms by their region vector; for any group of two or more, remove_both drops all
	 * of them, otherwise only the first listed. With three isoforms on one vector and remove_both
	 * false, two remain.
	 */
	public static void remove_identical_regvec_transcripts(Set<String> isoforms, MultiIsoformRegion genereg, Boolean remove_both) {
		HashMap<RegionVector,Vector<String>> rvec2iso = new HashMap<>();
		ObjectGetter.apply(isoforms,(iso)->MapBuilder.updateV(rvec2iso, genereg.isoforms.get(iso), iso));
		for(RegionVector rv:rvec2iso.keySet()) {
			if(rvec2iso.get(rv).size()<2) continue;
			System.out.printf("TRANSCRIPTS MAPPING TO SAME REGVEC, REMOVE FROM PLOT:\n");
			ObjectGetter.apply(rvec2iso.get(rv),(iso)->System.out.printf("%s\n",iso));
			if(remove_both) {
				ObjectGetter.apply(rvec2iso.get(rv),(iso)->isoforms.remove(iso));
			}else {
				isoforms.remove(rvec2iso.get(rv).get(0));
			}
		}
	}
	

	/**
	 * To be used for allquant peptides
	 */
	public static void show_allquant_peps(TPairSubsetInfo tpi,HashSet<String> peps, IsoformRegionGetter irg, GenomicPeptidOme gpo, GenomicPeptideVisualization gpv) {
		MultiIsoformRegion gene = irg.getRegionById(tpi.gene);
		gpv.setGene(gene);
		gpv.addPeptides("allpeps", ObjectGetter.map(peps,(pep)->ObjectGetter.toVector(gpo.pep2regs.get(pep)).get(0)), Color.GRAY, true);
		ZoomedMultiPicPlaneFrame zmmp = gpv.plot();
		zmmp.setAutoSize(800, 600);
		zmmp.setSize(800, 600);
		zmmp.setVisible(true);
	}
}
