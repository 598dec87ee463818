/*
 * Loads one condition's footprints from a tab-separated file into Footprint objects, grouped per
 * chromosome, and then enriches them in two optional steps: addMotifHits attaches motif hits by
 * sequence checksum, and annotate attaches a genomic annotation to each footprint and groups
 * promoter-overlapping footprints by promoter and by gene. Footprints sit in the footprints vector
 * at the position equal to their index. Footprint reads motif_hits and footprint_annots, which run
 * parallel to footprints, through that same index. PromoterFootprints summarises one promoter's
 * footprints for the classifier trees built by the static methods, which read values through
 * getter names given as strings.
 */
package genome.dgf;

import genome.Gene;
import genome.GenomicAnnot;
import genome.TFMotifHit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Pattern;

import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.Pair;
import lmu.utils.ReflectedObject;
import lmu.utils.Region1D;
import lmu.utils.classification.ClassTreeElem;
import lmu.utils.classification.DataClassifier;
import lmu.utils.classification.DoubleRangeClassifier;
import lmu.utils.classification.NonEmptyClassifier;
import lmu.utils.classification.ToStringClassifier;

import org.jdom.Element;

/**
 * contains the footprints of certain condition (ENCODE, cell line, e.g. GM129,
 * HeLa-S3)
 */
public class ConditionFootprints {

	static Pattern tabP = Pattern.compile("\t");

	Logger log = LogConfig.getLogger();

	public String condition;
	File footprintFile;

	Vector<File> readfiles = new Vector<File>();

	public Vector<Footprint> footprints = new Vector<Footprint>();

	public Vector<Vector<TFMotifHit>> motif_hits = null;

	public Vector<GenomicAnnot.RegionAnnotation> footprint_annots = null;

	public TreeMap<GenomicAnnot.Promoter, PromoterFootprints> promoter2footprints = null;

	public HashMap<Gene, HashSet<PromoterFootprints>> gene2promoter = null;

	/**
	 * Collects the footprints overlapping one promoter and lazily computes the summary values used
	 * by getPromoterClassification.
	 */
	public static class PromoterFootprints {
		public GenomicAnnot.Promoter promoter;

		public Vector<Footprint> vfp = new Vector<Footprint>();

		/**
		 * Null until getBestMotifPval runs; after that it holds how many footprints had at least
		 * one motif hit.
		 */
		public Integer nfootprint_with_motifs = null;

		Double minfos = null;

		Double bestmotifpval = null;

		public Gene getGene() {
			return promoter.gene;
		}

		/**
		 * Returns the smallest fp_score among the footprints and caches it once computed, so all
		 * footprints should be added before the first call; with no footprints it returns null and
		 * recomputes on every call.
		 */
		public Double getMinFos() {
			if (minfos != null)
				return minfos;

			for (Footprint fp : vfp) {
				if (minfos == null || minfos >= fp.fp_score) {
					minfos = fp.fp_score;
				}
			}

			return minfos;
		}

		/**
		 * Returns the smallest best motif p-value over footprints that have hits and counts those
		 * footprints. Both results are cached, so motif hits must be attached with addMotifHits
		 * and all footprints added before the first call.
		 */
		public Double getBestMotifPval() {
			if (bestmotifpval != null) {
				return bestmotifpval;
			}

			// A previous pass that found no footprint with motifs is remembered through a count of
			// zero, so null is returned without rescanning.
			if (nfootprint_with_motifs != null && nfootprint_with_motifs == 0)
				return null;

			nfootprint_with_motifs = 0;

			for (Footprint fp : vfp) {
				Double fpm = fp.getBestMotifPvalue();
				if (fpm != null) {
					nfootprint_with_motifs++;
				} else {
					continue;
				}
				if (bestmotifpval == null || bestmotifpval >= fpm) {
					bestmotifpval = fpm;
				}
			}

			return bestmotifpval;

		}

		public void addFootprint(Footprint fp) {
			vfp.add(fp);
		}

		public PromoterFootprints(GenomicAnnot.Promoter p) {
			this.promoter = p;
		}
	}

	// footprints by chromosome
	public Vector<Pair<String, Vector<Region1D>>> chr2footprints = new Vector<Pair<String, Vector<Region1D>>>();

	/**
	 * Number of input lines read by init, including lines merged into a previous footprint;
	 * footprints.size() gives the unique count.
	 */
	public int ndefined_fp = 0;

	/**
	 * base classifier for footprint distance to genes
	 */
	public static class DistanceToGeneClassifier extends
			DataClassifier<Footprint> {

		/**
		 * Class ids for three distance bins, labelled from the pairs below as 0-10000, 10000-50000
		 * and 50000-.
		 */
		int R1, R2, R3;
		Pair<Integer, Integer> r1 = new Pair<Integer, Integer>(0, 10000);
		Pair<Integer, Integer> r2 = new Pair<Integer, Integer>(10000, 50000);
		Pair<Integer, Integer> r3 = new Pair<Integer, Integer>(50000, -1);

		public DistanceToGeneClassifier() {
			R1 = register(String.format("%d-%d", r1.getFirst(), r1.getSecond()));
			R2 = register(String.format("%d-%d", r2.getFirst(), r2.getSecond()));
			R3 = register(String.format("%d-", r3.getFirst()));
		}

		@Override
		public DataClassifier<Footprint> cloneClassifier() {
			return new DistanceToGeneClassifier();
		}

		@Override
		protected Iterator<Integer> _classify(Footprint data) {
			return null;
		}

	}

	/**
	 * Three fp-score bins split at 0.3 and 0.6, shared by the promoter tree and the footprint
	 * tree.
	 */
	static void addFootprintRanges(DoubleRangeClassifier fp_classifier) {
		fp_classifier.addRange(null, 0.3);
		fp_classifier.addRange(0.3, 0.6);
		fp_classifier.addRange(0.6, (Double) null);

	}

	/**
	 * Three motif p-value bins split at 1e-5 and 1e-7, labelled from the highest p-values to the
	 * lowest.
	 */
	static void addMotifHitRanges(DoubleRangeClassifier max_motifhit_classifier) {
		max_motifhit_classifier.addRange("e-5< x ", Math.pow(10, -5), null);
		max_motifhit_classifier.addRange("e-7< x < e-5", Math.pow(10, -7),
				Math.pow(10, -5));
		max_motifhit_classifier.addRange("0 < x < e-7", null, Math.pow(10, -7));
	}

	/**
	 * Builds a tree over PromoterFootprints that splits by best motif p-value and then by minimum
	 * fp score. Both values are read through the getter names in the strings, so renaming those
	 * getters requires updating the strings.
	 */
	public static ClassTreeElem getPromoterClassification() {
		ClassTreeElem cte = new ClassTreeElem();
		DoubleRangeClassifier<PromoterFootprints> fp_classifier = new DoubleRangeClassifier(
				new ReflectedObject("getMinFos()"));
		addFootprintRanges(fp_classifier);
		DoubleRangeClassifier<PromoterFootprints> max_motifhit_classifier = new DoubleRangeClassifier(
				new ReflectedObject("getBestMotifPval()"));
		addMotifHitRanges(max_motifhit_classifier);

		cte.addPath(Pair.create("best motif pval", max_motifhit_classifier),
				Pair.create("fp-calling value", fp_classifier));
		cte.addPath(Pair.create("best motif pval", max_motifhit_classifier),
				Pair.create("fp-calling value", fp_classifier));
		return cte;
	}

	/**
	 * Builds a tree over Footprint with three orderings of the same four splits: annotation type,
	 * presence of motif hits, best motif p-value and fp_score. The type split reads getAnnot(),
	 * which needs footprint_annots set by annotate.
	 */
	public static ClassTreeElem getDGFClassification() {
		ClassTreeElem cte = new ClassTreeElem();
		NonEmptyClassifier<Footprint> got_motif = new NonEmptyClassifier(
				new ReflectedObject("getMotifHits()"));
		ToStringClassifier<Footprint> annot_type = new ToStringClassifier(
				new ReflectedObject("getAnnot().type"));
		DoubleRangeClassifier<Footprint> fp_classifier = new DoubleRangeClassifier(
				"fp_score", null);
		addFootprintRanges(fp_classifier);
		DoubleRangeClassifier<Footprint> max_motifhit_classifier = new DoubleRangeClassifier(
				new ReflectedObject("getBestMotifPvalue()"));

		addMotifHitRanges(max_motifhit_classifier);

		cte.addPath(Pair.create("type", annot_type),
				Pair.create("motif", got_motif), Pair.create(
						"best motif pval", max_motifhit_classifier), Pair.create(
						"fp-calling value", fp_classifier));
		cte.addPath(Pair.create("type", annot_type),
				Pair.create("motif", got_motif), Pair.create(
						"fp-calling value", fp_classifier), Pair.create(
						"best motif pval", max_motifhit_classifier));
		cte.addPath(Pair.create("motif", got_motif), Pair.create(
				"type", annot_type), Pair.create("fp-calling value",
				fp_classifier), Pair.create("best motif pval",
				max_motifhit_classifier));
		return cte;
	}

	public Footprint getFootprint(int index) {
		return footprints.get(index);
	}

	/**
	 * Builds motif_hits parallel to footprints, so footprints must be loaded first; a later call
	 * replaces all earlier hits.
	 */
	public void addMotifHits(HashMap<Long, Vector<TFMotifHit>> motif_hit_lookup) {
		this.motif_hits = new Vector<Vector<TFMotifHit>>();
		for (int i = 0; i < footprints.size(); i++) {
			motif_hits.add(null);
		}

		for (int i = 0; i < footprints.size(); i++) {
			Footprint fp = footprints.get(i);
			// A footprint whose sequence checksum has no entry gets null, which Footprint treats
			// as having no hits.
			motif_hits.set(i, motif_hit_lookup.get(fp.seq_crc));
		}
	}

	/**
	 * Requires annotate to have run; fp.index must be a position in footprints.
	 */
	public GenomicAnnot.RegionAnnotation getAnnotation(Footprint fp) {
		return footprint_annots.get(fp.index);
	}

	/**
	 * sets footprint_annots
	 */
	public void annotate(GenomicAnnot ga) {

		// Filled with nulls so that entries can be set by footprint index in any order; footprints
		// with no overlap stay null.
		footprint_annots = new Vector<GenomicAnnot.RegionAnnotation>();

		for (int i = 0; i < footprints.size(); i++) {
			footprint_annots.add(null);
		}

		promoter2footprints = new TreeMap();
		gene2promoter = new HashMap<Gene, HashSet<PromoterFootprints>>();

		for (Pair<String, Vector<Region1D>> p : chr2footprints) {

			Vector<Region1D> fpv = p.getSecond();
			log.info(condition + " chr " + p.getFirst() + " annotate "
					+ p.getSecond().size() + " footprints");

			String chrname = p.getFirst();

			// Lookup uses chromosome names without the chr prefix, e.g. chr7 becomes 7.
			if (chrname.startsWith("chr")) {
				chrname = chrname.substring(3);
			}

			/**
			 * for each overlapping annotation prioritize promoter if contains
			 * if not, contains others + at least one promoter, choose promoter
			 */
			Vector<Vector<Region1D>> anv = ga.annotate(chrname, p.getSecond());

			int nannot = 0;

			// anv is parallel to fpv: entry i holds the regions overlapping footprint i of this
			// chromosome, and a null or empty entry leaves that footprint unannotated.
			for (int i = 0; i < anv.size(); i++) {
				if (anv.get(i) == null || anv.get(i).size() == 0) {
					continue;
				}

				GenomicAnnot.RegionAnnotation annot = null;
				log.trace("footprint: " + fpv.get(i)
						+ " is annotated with : " + anv.get(i).size()
						+ " overlapping regions:");

				HashSet<GenomicAnnot.Promoter> ann_promoters = new HashSet();

				for (Region1D r : anv.get(i)) {
					// Each overlapping region holds a set of subregions; every promoter among them
					// is collected, whichever annotation is chosen below.
					for (Region1D subr : ((HashSet<Region1D>) r.getObject())) {
						GenomicAnnot.RegionAnnotation ra = ga.getAnnot(
								fpv.get(i), subr);
						if (ra.type == GenomicAnnot.GenomeRegionType.PROMOTER) {
							ann_promoters
									.add((GenomicAnnot.Promoter) ra.annotObject);
						}
						if (annot == null) {
							annot = ra;
						} else {
							// A later annotation replaces the current one only if the current one
							// is not a promoter and the later subregion is not intergenic, so once
							// a promoter is chosen it stays. E.g. intergenic then promoter gives
							// promoter.
							if (annot.type != GenomicAnnot.GenomeRegionType.PROMOTER
									&& !(subr.getObject() instanceof GenomicAnnot.Intergenic)) {
								annot = ga.getAnnot(fpv.get(i), subr);
							}
						}

					}

				}

				Footprint fp = (Footprint) fpv.get(i).getObject();

				// Only promoter-annotated footprints are counted here. Such a footprint goes into
				// the group of every collected promoter, and each group is also registered under
				// its gene, so one gene can map to several promoter groups.
				if (annot.type == GenomicAnnot.GenomeRegionType.PROMOTER) {
					nannot++;
					for (GenomicAnnot.Promoter prom : ann_promoters) {
						PromoterFootprints vfp = promoter2footprints
								.get(prom);

						if (vfp == null) {
							promoter2footprints.put(prom,
									vfp = new PromoterFootprints(prom));
						}

						vfp.addFootprint(fp);
						/**
						 * a gene may have more promoters with overlapping
						 * footprint add gene_annotation
						 */
						Gene pg = prom.gene;

						HashSet<PromoterFootprints> vp = gene2promoter
								.get(pg);

						if (vp == null) {
							gene2promoter.put(pg,
									vp = new HashSet<PromoterFootprints>());
						}

						vp.add(vfp);

					}

				}
				// Stored by the footprint's global index, not by its position i within this
				// chromosome.
				footprint_annots.set(fp.index, annot);
				log.trace("annotation: " + annot);
			}

			// Promoter and gene counts are cumulative over the chromosomes processed so far, while
			// nannot and fpv.size() cover this chromosome only.
			log.info(String.format(
					"%s:%s has %d/%d annotated regions"
							+ " to %d promoters (corresponding to %d genes)",
					condition, chrname, nannot, fpv.size(),
					promoter2footprints.size(), gene2promoter.size()));
		}

		// Counts footprints with any annotation, promoter or not, across all chromosomes.
		int nannot = 0;
		for (int i = 0; i < footprint_annots.size(); i++) {
			if (footprint_annots.get(i) != null) {
				nannot++;
			}
		}

		log.info("annotated footprints: " + nannot);

	}

	/**
	 * Assigns indices 0, 1, 2 and so on in order of first appearance, so footprints.get(i).index
	 * equals i, which the parallel vectors and annotate rely on. IO errors are rethrown unchecked.
	 */
	void init(File f) {
		try {
			BufferedReader bfr = new BufferedReader(new FileReader(f));
			String line;
			String chr = null;

			Vector<Region1D> fv = null;
			int footprint_index = 0;
			Footprint last = null;
			int nl = 0;

			// Columns per tab-split line: 0 chromosome, 1 and 2 region start and end, 3 sequence,
			// 4 and 5 specific start and end, 6 score.
			while (null != (line = bfr.readLine())) {

				nl++;
				String[] sp = tabP.split(line);

				String fchr = sp[0];
				int r_start = Integer.parseInt(sp[1]);
				int r_end = Integer.parseInt(sp[2]);
				double fp_score = Double.parseDouble(sp[6]);

				/**
				 * specific region
				 */
				int sr_start = Integer.parseInt(sp[4]);
				int sr_end = Integer.parseInt(sp[5]);

				// A line with the same chromosome, start and end as the previous line is folded
				// into that footprint as another specific footprint, so two consecutive lines for
				// chr1 9998-10186 give one Footprint with two specifics. Only adjacent lines are
				// compared, so repeats elsewhere become separate footprints.
				if (last == null || !fchr.equals(last.chr)
						|| r_start != last.region.getX1()
						|| r_end != last.region.getX2()) {
					// this footprints start new, add regardless to get indices
					// right
					last = new Footprint(this, footprint_index++, fchr, r_start,
							r_end, sp[3]);

					last.addSpecific(sr_start, sr_end, fp_score);
					footprints.add(last);

					// A new chromosome group starts whenever the chromosome differs from the
					// previous footprint's, so each group covers one contiguous run of lines.
					if (chr == null || !chr.equals(last.chr)) {

						if (fv != null) {
							System.out.printf(
									"%s added %d footprints to %s\n", condition,
									fv.size(), chr);
						}

						fv = new Vector<Region1D>();
						chr2footprints.add(new Pair(last.chr, fv));
						chr = last.chr;
					}

					// The region carries its Footprint as its object, which annotate depends on
					// when it casts back.
					fv.add(last.region);

				} else {
					last.addSpecific(sr_start, sr_end, fp_score);
				}

			}

			bfr.close();

			ndefined_fp = nl;

			log.info(String.format("%s got %d defined footprint, uniq: %d\n",
					condition, nl, footprints.size()));

		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * @param f
	 *            footprint file, named after the cell line, e.g. GM129 or
	 *            HeLa-S3
	 */
	public ConditionFootprints(File f) {
		// The condition is the file name up to the first dot, e.g. GM129.txt gives GM129.
		condition = f.getName().split("\\.")[0]; // take cell line name

		init(f);
	}

	public ConditionFootprints(String cond, File f) {
		this.condition = cond;
		init(f);
	}

	public ConditionFootprints(Element config) {

	}

}
