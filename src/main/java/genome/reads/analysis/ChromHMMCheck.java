/*
 * Reads a ChromHMM state BED file, dropping entries whose id contains "hetero" in any case, and
 * indexes the rest by interval so genes and promoters can be labelled with the chromatin states
 * they overlap. main annotates each row of a tab-separated table with the sorted, comma-joined
 * states in a strand-aware window around its start. main2 first calls calcAssoc on merged gene
 * regions, then turns each sample's gene.counts into FPKM, groups the values by each gene's
 * dominant promoter or gene-body state and plots cumulative histograms per sample and gene class.
 * getPromoterAssoc and getGeneAssoc return "heterochrom" for any gene that calcAssoc has not
 * labelled.
 */
package genome.reads.analysis;

import genome.BedEntry;
import genome.BedReader;
import genome.GTFAnnotation;
import genome.GenomicUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import lmu.utils.CountUpdater;
import lmu.utils.DataTable;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.KeyedIntervalForest;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.plotting.PlotCreator;

// extract summary from chrom hmm models.
public class ChromHMMCheck {

	/**
	 * Builds an id to fragment-count map from a tab-separated file whose first line is a header
	 * naming the "id" and "nfrags" columns.
	 */
	static HashMap<String, Double> readCounts(File f) {
		FileUtils.HeaderedReader hr = FileUtils.getHeaderedReader("\t", f);
		hr.add("id", "id");
		hr.add("nfrags", "nfrags");
		Iterator<String> it = FileUtils.getLineIterator(f);
		// The header must be consumed before the records, because setRecord reads values by the
		// column positions that init resolves.
		hr.init(it.next());
		return ObjectGetter.buildMap(ObjectGetter.map(it, _l -> {
			hr.setRecord(_l);
			return Pair.create(hr.getString("id"), hr.getDbl("nfrags"));
		}), _p -> _p.getFirst(), _p -> _p.getSecond());
	}

	/**
	 * The total is summed over every id in counts, including ids absent from genes; genes with no
	 * count get 0, and the length is the bases covered by the gene's regions.
	 */
	static HashMap<String, Double> toFPKM(HashMap<String, Double> counts, HashMap<String, BedEntry> genes) {
		double total = NumUtils.sum(counts.values());
		// norm is 1e9/total, so count*norm/length; e.g. total 2e6, count 100, length 2000 gives
		// 100*500/2000 = 25.
		double norm = 1000d * 1e6 / total;
		return ObjectGetter.buildMap(genes.entrySet(), _e -> _e.getKey(),
				_e -> counts.getOrDefault(_e.getKey(), 0D) * norm / _e.getValue().regvec.getCoveredLength());
	}

	public static class ChromHMMInfo {
		static final String hetero_chrom = "heterochrom";
		int PROMLENGTH = 1000;
		/**
		 * Both association maps are filled only by calcAssoc and map a gene id to the single state
		 * with the largest overlap.
		 */
		HashMap<String, String> promoter_assoc = new HashMap<String, String>();
		HashMap<String, String> gene_assoc = new HashMap<String, String>();

		public Vector<BedEntry> chromatins;

		public KeyedIntervalForest<BedEntry, String> chrominfos;
		/**
		 * bg counts each state once per chromatin entry, while cu and gene_cu count each state
		 * once per gene that carries it.
		 */
		CountUpdater bg = new CountUpdater("background");
		CountUpdater cu = new CountUpdater("promoter");
		CountUpdater gene_cu = new CountUpdater("gene body");

		public ChromHMMInfo(File chrom_hmm) {
			this.chromatins = ObjectGetter.filter(BedReader.readBED(chrom_hmm, false, false),
					_be -> !_be.id.toLowerCase().contains("hetero"));
			chrominfos = BedReader.readUnStrandedBEDMap(chromatins.iterator());
		}

		public Vector<BedEntry> getChromatinInfo(String chr, int start, int end) {
			return chrominfos.getIntersecting(chr, start, end);
		}

		// promdef: (upstream, downstream) extent around the tss, relative to the strand
		public String getChormatinAnnot(String chr, int tss, boolean strand, UPair<Integer> promdef) {
			// Adds the "chr" prefix, so callers pass bare chromosome names; with tss 5000 and
			// promdef (1000, 200), a plus-strand gene gives 4000..5200 and a minus-strand gene
			// gives 4800..6000.
			return getChromatinAnnot("chr" + chr, strand ? tss - promdef.getFirst() : tss - promdef.getSecond(), strand ? tss + promdef.getSecond() : tss + promdef.getFirst());
		}

		public String getChromatinAnnot(String chr, int start, int end) {
			// The set removes duplicate state names before sorting, so a state hit by several
			// entries appears once.
			return StringUtils.joinObjects(",",
					ObjectGetter.toSortedVector(
							ObjectGetter.mapToSet(getChromatinInfo(chr, start, end), _be -> _be.id), true));
		}

		public void calcAssoc(Vector<BedEntry> genes) {
			ObjectGetter.apply(chromatins, _be -> bg.update(_be.id, 1));

			double pronorm = 1d / PROMLENGTH;
			for (BedEntry be : genes) {
				// The promoter is the PROMLENGTH bases upstream of the gene; for X1=10000 and
				// X2=15000 it is 9000..10000 on plus and 15000..16000 on minus.
				int promoter_start = be.strand ? be.regvec.getX1() - PROMLENGTH : be.regvec.getX2();
				int prom_end = promoter_start + PROMLENGTH;
				HashMap<String, Integer> t2length = new HashMap<String, Integer>();
				// Sums the overlapping bases per state over all of the gene's regions, so a state
				// spread across several regions gets their combined length.
				for (Region1D r : be.regvec.getRegions()) {
					Vector<BedEntry> rhits = chrominfos.getIntersecting("chr" + be.chr, r.getX1(), r.getX2());
					if (rhits.size() == 0)
						continue;
					for (Pair<Integer, BedEntry> p : ObjectGetter.map(rhits,
							_be -> Pair.create(Region1D.getOverlap(_be.regvec, r.getX1(), r.getX2()), _be))) {
						String type = p.getSecond().id;
						MapBuilder.update(t2length, type, p.getFirst());
					}
				}
				// Sorted with the largest overlap first, so index 0 is the dominant state.
				Vector<Pair<Integer, String>> genehits = Pair.convert_reverse_sorted(t2length, false);
				if (genehits.size() != 0) {
					gene_assoc.put(be.id, genehits.get(0).getSecond());
					// A state counts only if its overlap is strictly above half the top one; with
					// a top overlap of 801, minlevel is 400 after truncation, so a 400-base state
					// is excluded.
					int minlevel = (int) ((double) genehits.get(0).getFirst() * 0.5);
					gene_cu.updateMulti(1, ObjectGetter.filter_and_map(genehits, _p -> _p.getFirst() > minlevel,
							_p -> _p.getSecond()));
				}

				Vector<BedEntry> hits = ObjectGetter.filter(
						chrominfos.getIntersecting("chr" + be.chr, promoter_start, prom_end),
						_e -> !_e.id.contains("Heterochrom"));
				// Genes with no promoter hit get no promoter_assoc entry and so fall back to the
				// heterochrom default.
				if (hits.size() == 0)
					continue;
				// Each overlap is scaled to the fraction of the promoter it covers and sorted in
				// descending order, so v.get(0) is the best-covering state.
				Vector<Pair<Double, BedEntry>> v = NumUtils.sort(ObjectGetter.map(hits,
						_be -> Pair.create(Region1D.getOverlap(_be.regvec, promoter_start, prom_end) * pronorm, _be)),
						_p -> _p.getFirst(), true);
				String typename = v.get(0).getSecond().id;
				promoter_assoc.put(be.id, typename);

				double minlevel = v.get(0).getFirst() * 0.5;

				HashSet<String> labels = new HashSet<String>();
				for (Pair<Double, BedEntry> p : ObjectGetter.filter(v, _p -> _p.getFirst() > minlevel)) {
					typename = p.getSecond().id;
					labels.add(typename);
				}
				cu.updateMulti(1, labels);
			}
		}

		public String getPromoterAssoc(String gene_id) {
			return promoter_assoc.getOrDefault(gene_id, hetero_chrom);
		}

		public String getGeneAssoc(String gene_id) {
			return gene_assoc.getOrDefault(gene_id, hetero_chrom);
		}
	}

	/**
	 * write out chromatin state for promoter + first 200bp.
	 */

	public static void main(String[] args) {
		SimpleOptionParser cmd = new SimpleOptionParser("table", "chromhmm", "o");
		cmd.setFile("chromhmm", "table");
		if (!OptionParser.parseParams(args, true, false, true, cmd))
			return;

		ChromHMMInfo chromInfo = new ChromHMMInfo(cmd.getFile("chromhmm"));

		DataTable dt = DataTable.readFile(cmd.getFile("table"), "\t");

		Vector<String> chrominfo = new Vector<String>();
		// The pair means 1000 bases upstream and 200 downstream of the start, which matches the
		// promoter-plus-first-200bp window described above.
		UPair<Integer> PROMDEF = UPair.createU(1000, 200);
		for (int i = 0; i < dt.getSize(); i++) {
			ObjectGetter og = dt.getDataAt(i);
			chrominfo.add(chromInfo.getChormatinAnnot(og.getString("chr"), og.getInt("start"),
					GenomicUtils.getStrand(og.getString("strand")), PROMDEF));
		}
		// The annotations were collected in row order, so they line up with the table rows in the
		// appended column.
		dt.extendTable(chrominfo, DataTable.buildHeader("promoter_chromatin", n -> n));
		dt.writeCSV(cmd.getFile("o"));
	}

	public static void main2(String[] args) {
		SimpleOptionParser cmd = new SimpleOptionParser("overview", "merged", "chromhmm", "imgout", "od");
		cmd.setFile("overview", "chromhmm", "merged");
		cmd.setOptional("imgout", "od");
		if (!OptionParser.parseParams(args, true, false, true, cmd))
			return;

		double MA_PSEUDO = 20;
		double sig_pval = 0.05;

		File od = cmd.getOptionalFile("od");

		ChromHMMInfo chromInfo = new ChromHMMInfo(cmd.getFile("chromhmm"));

		int img_idx = 0;
		Vector<BedEntry> genes = ObjectGetter.toVector(BedReader.readMergedVectors(cmd.getFile("merged")));
		chromInfo.calcAssoc(genes);

		Vector<BufferedImage> vb = new Vector<BufferedImage>();
		PlotCreator pc = new PlotCreator();

		DataTable dt = DataTable.readFile(cmd.getFile("overview"));
		HashMap<String, BedEntry> genemap = ObjectGetter.buildReverseMap(genes, _g -> _g.id);
		for (int i = 0; i < dt.getSize(); i++) {
			ObjectGetter og = dt.getDataAt(i);
			File f = new File(og.getString("dirname"), "gene.counts");
			String name = String.format("%s.%s", og.getString("condition"), og.getString("replicate"));
			// Pass 0 keeps all genes, pass 1 only protein_coding, and pass 2 only types in the
			// lncRNA set; the FPKM is still normalised over all genes.
			for (int genetype = 0; genetype < 3; genetype++) {
				Vector<BedEntry> selgenes = genes;
				String n = "all genes";
				switch (genetype) {
				case 1:
					selgenes = ObjectGetter.filter(genes, _g -> _g.type.equals("protein_coding"));
					n = "protein coding";
					break;
				case 2:
					selgenes = ObjectGetter.filter(genes, _g -> GTFAnnotation.LNCRNA_TYPES.contains(_g.type));
					n = "non coding genes)";
					break;
				}
				Vector<String> ids = ObjectGetter.map(selgenes, _be -> _be.id);
				HashMap<String, Double> fpkm = toFPKM(readCounts(f), genemap);
				HashMap<String, Vector<Double>> prom_type2fpkm = new HashMap<String, Vector<Double>>();
				HashMap<String, Vector<Double>> gene_type2fpkm = new HashMap<String, Vector<Double>>();
				ObjectGetter.apply(ids,
						_e -> MapBuilder.updateV(prom_type2fpkm, chromInfo.getPromoterAssoc(_e), fpkm.get(_e)));
				ObjectGetter.apply(ids,
						_e -> MapBuilder.updateV(gene_type2fpkm, chromInfo.getGeneAssoc(_e), fpkm.get(_e)));
				Vector<BufferedImage> subimgs = new Vector<BufferedImage>();
				for (int j = 0; j < 2; j++) {
					HashMap<String, Vector<Double>> m = j == 0 ? prom_type2fpkm : gene_type2fpkm;
					String typen = j == 0 ? "promoter" : "gene body";

					int SLICE_STEP = 5;
					// Orders states by how many genes they label, most first, so the commonest
					// states appear in the first panel.
					Vector<String> chrtypes = NumUtils.sort(ObjectGetter.toVector(m.keySet()), _s -> m.get(_s).size(),
							true);
					Vector<BufferedImage> _vb = new Vector<BufferedImage>();
					// Puts at most SLICE_STEP states in each panel; 12 states give panels for
					// 0..5, 5..10 and 10..12.
					for (int slice = 0; slice < chrtypes.size(); slice += SLICE_STEP) {
						Vector<String> types = VectorUtils.slice(chrtypes, slice,
								Math.min(slice + SLICE_STEP, chrtypes.size()));
						for (String s : types) {
							Vector<Double> data = m.get(s);
							pc.cumhist(String.format("%s (%d)", s, data.size()), data, data.size(), false, true);
						}
						pc.setLog(true, false);
						pc.setTitle(name + " :: " + typen + "\n" + n);
						pc.setLabels("fpkm", "percent", "bottomright");
						_vb.add(pc.getImage());
					}
					subimgs.add(ImageUtils.concat(_vb));
				}
				// The index is incremented before saving, so the first image is written as
				// 00001.png.
				img_idx++;
				BufferedImage bim = ImageUtils.vconcat(subimgs);
				if (od != null)
					ImageUtils.saveImage(bim, new File(od, String.format("%05d.png", img_idx)));
				vb.add(bim);
			}
		}

		BufferedImage combined = ImageUtils.vconcat(vb);
		// Without imgout, the stacked image is displayed in a window instead of being written to a
		// file.
		if (cmd.isOptionSet("imgout")) {
			ImageUtils.saveImage(combined, cmd.getFile("imgout"));
		} else {
			ImageUtils.showImage("test", combined);
		}
	}
}
