/*
 * Computes per-gene fold changes between RNA-seq BAM files grouped by condition. Each gene of the
 * annotation is visited in turn, and for each gene the covered regions of every file are recounted
 * into its BAMInfo. writeFC then compares files pairwise within and across groups. It prints one
 * line per pair with a region-weighted fold change, a raw read ratio and both read counts. With a
 * reference condition, only cross-group pairs that involve the reference are written.
 */
package genome.utils;

import genome.GTFAnnotation;
import genome.Gene;
import genome.Organism;
import genome.reads.BAMGroupHandler;
import genome.reads.BAMHandler;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import lmu.utils.FileUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.RegionVector;
import lmu.utils.SQLConnectionOptionParser;
import lmu.utils.SimpleOptionParser;

public class RNASeqFcCalculator {

	/**
	 * Holds the state of one BAM file. coverage is replaced for each gene, while total_gene_reads
	 * and total_regions add up over all genes for progress output.
	 */
	static class BAMInfo {
		String groupname;
		File f;
		BAMGroupHandler.BAMGroup bg;
		BAMHandler.RegionCoverage coverage;

		int idx = 0;
		int rep_idx = 0;

		int total_gene_reads = 0;
		int total_regions = 0;

		public BAMInfo(String gn, File f, BAMGroupHandler.BAMGroup bg, int rep_idx, int idx) {
			this.groupname = gn;
			this.f = f;
			this.bg = bg;
			this.rep_idx = rep_idx;
			this.idx = idx;
		}
	}

	/**
	 * Writes every cross pair, one file from each vector, so 2 and 3 files give 6 lines.
	 */
	public static void writeFC(Gene g, Vector<BAMInfo> v1,
			Vector<BAMInfo> v2, PrintWriter pw) {
		for (BAMInfo bi1 : v1) {
			for (BAMInfo bi2 : v2) {
				writeFC(g, bi1, bi2, pw);
			}
		}
	}

	/**
	 * Writes each unordered pair once, with i before j, so 3 files give 3 lines and a single file
	 * gives none.
	 */
	public static void writeFC(Gene g, Vector<BAMInfo> v,
			PrintWriter pw) {
		for (int i = 0; i < v.size(); i++) {
			for (int j = i + 1; j < v.size(); j++)
				writeFC(g,  v.get(i), v.get(j), pw);
		}
	}

	/**
	 * Natural log of 2, used to turn Math.log into a base-2 logarithm.
	 */
	static final double log2 = Math.log(2);

	public static void writeFC(Gene g, BAMInfo bi1, BAMInfo bi2,
			PrintWriter pw) {
		// collect the set of regions..
		HashSet<RegionVector> union = new HashSet<RegionVector>();
		union.addAll(bi1.coverage.regionmap.keySet());
		union.addAll(bi2.coverage.regionmap.keySet());

		int ntotal = union.size();
		double sum1 = 0.0;
		double sum2 = 0.0;

		// A region missing from one file counts as 0 there. Both counts are scaled so the larger
		// becomes log2(1 + max), which damps regions with many reads. With counts 3 and 1 the
		// factor is 2/3, adding 2 to sum1 and about 0.67 to sum2.
		for (RegionVector r : union) {
			Integer n1 = bi1.coverage.regionmap.get(r);
			Integer n2 = bi2.coverage.regionmap.get(r);
			int nn1 = n1 == null ? 0 : n1;
			int nn2 = n2 == null ? 0 : n2;

			double scalefactor = Math.log(1 + Math.max(nn1, nn2)) / log2;
			scalefactor = scalefactor / Math.max(nn1, nn2);
			sum1 += nn1 * scalefactor;
			sum2 += nn2 * scalefactor;
			ntotal++;
		}
		// This is double division, so a zero sum2 gives Infinity, or NaN if sum1 is zero too.
		// rawfc adds one read to each side, so 9 and 4 reads give 10/5 = 2.0.
		double fc = sum1 / sum2;
		double rawfc = (bi1.coverage.nreads + 1.0) / (bi2.coverage.nreads + 1.0);
		// output: entrez groupname rep1 groupname2 rep2
		pw.printf("%s %s %d %s %d %2.3f %2.3f %d %d\n", g.id,
				bi1.groupname, bi1.rep_idx, bi2.groupname,
				bi2.rep_idx, fc, rawfc ,bi1.coverage.nreads, bi2.coverage.nreads);
	}
	
	public static void main(String[] args) {
		LogConfig lc = LogConfig.configureLog(null, true);
		// The UK locale makes printf write '.' as the decimal separator.
		Locale.setDefault(Locale.UK);
		{
		SQLConnectionOptionParser ansql = new SQLConnectionOptionParser();
		ansql.setOptional(true);

		SimpleOptionParser cmd = new SimpleOptionParser("bamcfg", "gtf",
				"o", "pairedend", "b1", "b2", "orgxml", "org", "utrpart",
				"bamfiles", "refcondition");
		cmd.setFile("bamcfg", "gtf", "b1", "b2", "orgxml", "orgxml",
				"bamfiles");
		cmd.setInt("utrpart");
		cmd.setOptional("gtf", "bamcfg", "b1", "b2", "org", "orgxml",
				"utrpart", "refcondition");
		cmd.setSwitches("pairedend");
		cmd.addSubParameterSet("gtf", "gtf");

		cmd.addSubParameterSet("orgcfg", "orgxml", "org");
		cmd.setRequiredSubParamSets("gtf", "orgcfg");

		cmd.addSubParameterSet("bamcfg", "bamcfg");
		cmd.addSubParameterSet("2file", "b1", "b2");
		cmd.addSubParameterSet("bamfiles", "bamfiles");

		cmd.setRequiredSubParamSets("bamcfg", "2file", "bamfiles");

		if (!OptionParser.parseParams(args, true, false, true,
				new OptionParser[] { cmd, ansql, lc }))
			return;
		

		int utrpart = cmd.getOptionalInt("utrpart", 300);
		GTFAnnotation gtf = null;
		if (cmd.isSubParamsetSet("gtf")) {
			gtf = new GTFAnnotation(cmd.getFile("gtf"));
		} else {
			Organism.readOrganisms(cmd.getFile("orgxml"));
			gtf = Organism.getOrganism(cmd.getValue("org")).getAnnot();
		}

		BAMGroupHandler bgh = new BAMGroupHandler();
		if (cmd.isSubParamsetSet("bamcfg")) {
			bgh.configure(cmd.getFile("bamcfg"));
		} else if (cmd.isSubParamsetSet("2file")) {
			bgh.addFile2Group("g1", cmd.getFile("b1"), null);
			bgh.addFile2Group("g2", cmd.getFile("b2"), null);
		} else if (cmd.isSubParamsetSet("bamfiles")) {
			// Each tab-separated row gives the group name in its first column and the BAM path in
			// its third, and the second column is passed on to addFile2Group.
			for (String[] sp : FileUtils.readCols(cmd.getFile("bamfiles"),
					"\t", 0, 1, 2)) {
				bgh.addFile2Group(sp[0], new File(sp[2]), sp[1]);
			}
		}

		new Vector<BAMInfo>();

		Vector<BAMInfo> infos = new Vector<BAMInfo>();

		HashMap<BAMGroupHandler.BAMGroup, Vector<BAMInfo>> group2info = new HashMap<BAMGroupHandler.BAMGroup, Vector<BAMInfo>>();

		HashSet<String> chrs = new HashSet<String>();
		for (BAMGroupHandler.BAMGroup bg : bgh.getGroups()) {
			Vector<BAMInfo> v = new Vector<BAMInfo>();
			// init..
			for (int ri = 0; ri < bg.bamfiles.size(); ri++) {
				File f = bg.bamfiles.get(ri);
				BAMInfo bi = new BAMInfo(bg.getName(), f, bg, ri,
						v.size());
				// Reference names of all BAM files are pooled so the per-gene loop can tell
				// whether to drop a "chr" prefix.
				chrs.addAll(BAMHandler.getReferenceMap(f).keySet());
				System.out.println("f: " + f.getAbsolutePath() + " refmap: "
						+ BAMHandler.getReferenceMap(f));
				v.add(bi);
				infos.add(bi);
			}
			group2info.put(bg, v);
		}

		Iterator<Gene> geneIt = gtf.getGenes(null, null, null);

		BAMGroupHandler.BAMGroup ref_group = cmd.isOptionSet("refcondition") ? bgh
				.getGroup(cmd.getValue("refcondition"))
				: null;

		Vector<Pair<String, Vector<BAMInfo>>> group2files = new Vector<Pair<String, Vector<BAMInfo>>>();
		int maxi = group2info.size();
		// The reference group is placed first and maxi becomes 1, so the outer loop below starts
		// only from it; without a reference, maxi covers every group.
		if (ref_group != null) {
			System.out.println("found ref condition. "
					+ ref_group.getName() + " "
					+ ref_group.bamfiles.size() + " files!");
			group2files.add(new Pair<String, Vector<BAMInfo>>(ref_group
					.getName(), group2info.get(ref_group)));
			maxi = 1;
		}

		for (BAMGroupHandler.BAMGroup bg : bgh
				.getGroups()) {
			if (bg == ref_group)
				continue;
			group2files.add(new Pair<String, Vector<BAMInfo>>(bg.getName(),
					group2info.get(bg)));
		}

		int gn = 0;
		PrintWriter pw = cmd.getOptionalWriter("o", System.out);
		Logger log = LogConfig.getLogger();
		while (geneIt.hasNext()) {
			Gene g = geneIt.next();

			log.info("next gene: %s", g.id);
			for (BAMInfo bi : infos) {
				String ch = g.chr;

				// strip the "chr" prefix if the BAM references do not use it
				if (ch.startsWith("chr") && !chrs.contains(ch))
					ch = ch.substring(3);

				bi.coverage = BAMHandler.getCoveredRegions(bi.f,
						ch,
						g.start, g.end, utrpart, false);
				// These totals keep growing across genes and only feed the ratio printed every 100
				// genes.
				bi.total_gene_reads += bi.coverage.nreads;
				bi.total_regions += bi.coverage.regionmap.size();
			}

			if (++gn % 100 == 0) {
				System.out.printf("after %d genes\n", gn);
				for (BAMInfo bi : infos) {
					System.out.printf(
							"\treads: %d regions. %d : %2.3f%%\n",
							bi.total_gene_reads, bi.total_regions, 100.0
									* bi.total_regions
									/ bi.total_gene_reads);
				}
			}

			// Take groups A, B and C. Without a reference, each group's internal pairs and A×B,
			// A×C and B×C are written. With A as the reference, A's, B's and C's internal pairs
			// and A×B and A×C are written, but not B×C.
			for (int i = 0; i < maxi; i++) {
				Pair<String, Vector<BAMInfo>> c1 = group2files.get(i);

				writeFC(g, c1.getSecond(), pw);

				// j starts after i; the within-group pairs of c2 are written here only when a
				// reference condition limits the outer loop to the first group.
				for (int j = i + 1; j < group2files.size(); j++) {
					Pair<String, Vector<BAMInfo>> c2 = group2files
							.get(j);

					if (maxi < group2files.size())
						writeFC(g, c2.getSecond(), pw);
					writeFC(g, c1.getSecond(), c2.getSecond(), pw);
				}
				pw.flush();
			}
		}

		pw.close();
		}
	}
}
