/*
 * Annotation track that draws, for the window held by AnnotPanel, onto the div's
 * RegionPicturePane: extra typed annotations, target region vectors, and the organism's genes with
 * their transcripts and proteins. Strand picks blue or red, with darker shades for targets and
 * grey shades for genes drawn merged. Exon regions clipped for drawing are registered with the
 * zoom converter under the exon category. When NGS panels are given, a PeakDetectorPanel first
 * adds detected regions to the same pane, using the shared zoom settings and window.
 */
package genome.reads.gui;

import genome.Gene;
import genome.GenomicRegionVector;
import genome.Organism;
import genome.Transcript;

import java.awt.Color;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.ObjectGetter;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.plotting.RegionPicturePane;
import lmu.utils.plotting.RegionPlot;
import lmu.utils.plotting.RegionPlot.RegionDecorator;
import lmu.utils.plotting.ZoomedCoordinateConverter;

public class AnnotationPanel extends AnnotPanel {

	Logger log = LogConfig.getLogger();
	Organism org;
	boolean draw_proteins = true; // if for each transcript there is a protein
									// also draw this!
	boolean draw_transcripts = true;
	PeakDetectorPanel detector = new PeakDetectorPanel("detected regions");
	boolean use_auto_detector = true;
	RegionDecorator posStrandDecorator = new RegionDecorator(Color.BLUE.brighter(), true);
	RegionDecorator negStrandDecorator = new RegionDecorator(Color.RED.brighter(), true);
	RegionDecorator target_posStrandDecorator = new RegionDecorator(Color.BLUE, true);
	RegionDecorator target_negStrandDecorator = new RegionDecorator(Color.RED, true);
	RegionDecorator nontarget_posStrandDecorator = new RegionDecorator(Color.DARK_GRAY, true);
	RegionDecorator nontarget_negStrandDecorator = new RegionDecorator(Color.LIGHT_GRAY, true);
	Gene targetGene = null;
	boolean not_gene_centered = false;
	HashSet<GenomicRegionVector> targetGRV = new HashSet<GenomicRegionVector>();
	/**
	 * Maps each annotation type to its set of regions; annot2dec holds the decorator for the same
	 * key.
	 */
	HashMap<String, HashSet<GenomicRegionVector>> additional_annotations = new HashMap<String, HashSet<GenomicRegionVector>>();
	HashMap<String, RegionDecorator> annot2dec = new HashMap<String, RegionDecorator>();

	/**
	 * Calling this again for an existing type replaces both its decorator and its set, which drops
	 * the regions added before.
	 */
	public RegionDecorator addAnnotType(String type) {
		RegionDecorator dec = new RegionDecorator();
		annot2dec.put(type, dec);
		additional_annotations.put(type, new HashSet<GenomicRegionVector>());
		return dec;
	}

	/**
	 * Creates the type with a default decorator on first use, so addAnnotation never needs
	 * addAnnotType to be called first.
	 */
	HashSet<GenomicRegionVector> getOrAddAnnot(String type) {
		HashSet<GenomicRegionVector> h = additional_annotations.get(type);
		if (h != null)
			return h;
		addAnnotType(type);
		return additional_annotations.get(type);
	}

	public void addAnnotation(String type, GenomicRegionVector grv) {
		getOrAddAnnot(type).add(grv);
	}

	public void addAnnotation(String type, Collection<GenomicRegionVector> grv) {
		getOrAddAnnot(type).addAll(grv);
	}

	public AnnotationPanel(String name, Organism org) {
		super(name);
		this.org = org;
	}

	public void setOrganism(Organism org) {
		this.org = org;
	}

	public void setTargetRegionVector(GenomicRegionVector grv) {
		targetGRV.clear();
		addTargetRegionVector(grv);
	}

	public void addTargetRegionVector(GenomicRegionVector grv) {
		targetGRV.add(grv);
	}

	public void setNoGeneCentered(boolean b) {
		not_gene_centered = b;
	}

	public void setTargetGene(Gene g) {
		targetGene = g;
	}

	/**
	 * Clips each region to the window, relative to start, and drops those outside it. With start
	 * 1000 and end 2000, a region 900-1100 becomes 0-100; 2050-2100 is skipped because 1050 >=
	 * 1000; 500-900 is skipped because its end maps to -100. The row is added only when something
	 * survives.
	 */
	void drawRegionVector(RegionPicturePane rpp, String name, RegionVector rv, RegionDecorator dec) {
		RegionVector nrv = new RegionVector();
		for (Region1D reg : rv.getRegions()) {
			int st = Math.max(0, reg.getX1() - start);
			if (st >= end - start)
				continue;
			int e = Math.min(end - start - 1, reg.getX2() - start);
			if (e <= 0)
				continue;
			Region1D ex_region = new Region1D(st, e, reg);
			// Registering each clipped piece as an exon lets the converter apply the exon zoom
			// factor to it.
			if (zoom_settings != null) {
				ZoomedCoordinateConverter zooming = zoom_settings.zooming;
				zooming.addRegion(ex_region, GenomicZoomSettings.CAT_EXON);
			}
			nrv.addRegion(ex_region);
		}
		if (nrv.getNumRegions() == 0)
			return;
		RegionPlot rp = rpp.addRegion(name);
		rp.setMinSeparatorSpace(0);
		rp.addRegion(nrv, dec);
	}

	@Override
	public void updateWithData(Collection<NGSPanel> ngs_panels) {
		// Without panels, or with the detector off, nothing is drawn here.
		if (use_auto_detector && ngs_panels != null) {
			RegionPicturePane rpp = div.getPane();
			detector.zoom_settings = zoom_settings;
			detector.update(chr, start, end);
			detector.updateWithData(rpp, ngs_panels);
			return;
		}
	}

	/**
	 * Detector output goes into the pane before the annotation rows that update() adds.
	 */
	public void update(Collection<NGSPanel> ngs_panels) {
		updateWithData(ngs_panels);
		update();
	}

	public Vector<Gene> getOverlappingGenes() {
		return ObjectGetter.toVector(org.getAnnot().getGenes(chr, start, end));
	}

	public void update() {
		RegionPicturePane rpp = div.getPane();
		log.info("got additional annotations: %s", additional_annotations);
		for (Map.Entry<String, HashSet<GenomicRegionVector>> e : additional_annotations.entrySet()) {
			// Keeps only regions on the current chromosome that overlap the window; types with
			// none get no row.
			Vector<GenomicRegionVector> relevant = ObjectGetter.filter(e.getValue(),
					grv -> grv.chr.equals(chr) && grv.getOverlap(start, end) > 0);
			log.info("type. %s relevant: %s", e.getKey(), relevant.size());

			if (relevant.size() == 0)
				continue;
			RegionPlot rp = rpp.addRegion(e.getKey());
			rp.setDefaultDecorator(annot2dec.get(e.getKey()));
			rp.setMinSeparatorSpace(2);
			for (GenomicRegionVector rv : relevant) {
				// Shifts to window-relative coordinates without clipping, unlike drawRegionVector.
				rp.addRegion(RegionVector.translate(rv, -start));
			}
		}

		for (GenomicRegionVector grv : this.targetGRV) {
			if (grv.chr.equals(chr) && grv.getOverlap(start, end) > 0) {
				RegionDecorator dec = grv.getStrand() ? target_posStrandDecorator : target_negStrandDecorator;
				drawRegionVector(rpp, grv.getId(), grv, dec);
			}
		}
		Iterator<Gene> gIt = org.getAnnot().getGenes(chr, start, end);
		while (gIt.hasNext()) {
			Gene g = gIt.next();
			// The target decorator applies when g is the target gene; not_gene_centered then
			// overrides it with the grey decorator.
			RegionDecorator dec = g.strand ? posStrandDecorator : negStrandDecorator;
			if (targetGene != null && targetGene.id.equals(g.id))
				dec = targetGene != null ? g.strand ? target_posStrandDecorator : target_negStrandDecorator : dec; // g
																													// is
																													// the
																													// gene
			if (not_gene_centered)
				dec = g.strand ? nontarget_posStrandDecorator : nontarget_negStrandDecorator; // gene
																								// is
																								// not
																								// gene
																								// centered
																								// and
																								// not
																								// this
																								// gene
																								// is
																								// targeted
			if (not_gene_centered || (targetGene == null || targetGene.id.equals(g.id)) == false) {
				// Reached when not_gene_centered is set, or when a target gene is set and g is not
				// it. All transcripts are merged into one grey row, and the chosen dec is not
				// used.
				RegionVector merged = null;
				for (Transcript t : g.transcripts.values()) {
					if (merged == null) {
						merged = t.getRegionVector(true);
					} else {
						merged = RegionVector.merge(t.getRegionVector(true), merged);
					}
				}
				RegionPlot rp = rpp.addRegion(g.id);
				rp.setMinSeparatorSpace(0);
				// Shifts by -start and cuts to 0..end-start; merged stays null when the gene has
				// no transcripts.
				RegionVector cutted = RegionVector.translate(merged, -start).cut(0, end - start);
				log.info("region :%d-%d add non target region vector %s: %s\n", start, end, g.id, cutted);
				rp.addRegion(cutted, g.strand ? nontarget_posStrandDecorator : nontarget_negStrandDecorator);
				continue;
			}

			// Otherwise each transcript gets its own row keyed gene:transcript, plus a
			// gene:protein row with the coding region when a protein exists.
			for (Transcript t : g.transcripts.values()) {
				if (draw_transcripts)
					drawRegionVector(rpp, g.id + ":" + t.id, t.getRegionVector(true), dec); // region
																							// vector
																							// of
																							// mRNA
																							// of
																							// transscript
				if (t.protein != null && draw_proteins) {
					drawRegionVector(rpp, g.id + ":" + t.protein.id, t.protein.getCodingRegionVector(true), dec);

				}

			}
		}

	}

}
