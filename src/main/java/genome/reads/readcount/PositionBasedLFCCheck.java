/*
 * Builds a per-position profile of read start counts for one gene from each sample's BAM file, so
 * that two conditions can be compared by eye. main reads an XML config, takes the data elements
 * under the two views named by condpair, and opens a table viewer. Its menu action looks up the
 * selected row's gene, runs getReadStarts once per sample, and draws a grid of scatter plots that
 * pairs every first-condition sample with every second-condition sample.
 */
package genome.reads.readcount;

import genome.reads.BAMIterator;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.DataTable;
import lmu.utils.FRuntimeException;
import lmu.utils.ImageUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SimpleOptionParser;
import lmu.utils.ThreadUtils;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.XMLUtils;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.swing.PagedDataTable;

import org.jdom.Element;

public class PositionBasedLFCCheck {

	/**
	 * Counts read 5' ends at each position of gene, in the gene's own direction, with 50 positions
	 * of padding in front. Reads that fall outside the array are printed and skipped. The BAM must
	 * exist, and its index is expected at the same path plus ".bai". Each call opens its own
	 * BAMIterator.
	 */
	public static int[] getReadStarts(Element data, IsoformRegionGetter gtf, MultiIsoformRegion gene) {
		int prepost = 50;
		int[] rv = new int[gene.getLength() + 2 * prepost];
		BAMIterator bim = new BAMIterator<>(gtf);
		File bam = XMLUtils.readPath(data);
		if (!bam.exists()) throw new FRuntimeException("cannot find bam: " + bam.getAbsolutePath());
		File bami = new File(bam.getAbsolutePath() + ".bai");
		Boolean strandness = XMLUtils.getBooleanAttrib(data, "firststrand", null);
		bim.addBAM(1, bam, bami, strandness);
		Iterator<BAMIterator.AnnotatedRead> it = bim.getMultiBamIterator(gene.chr, gene.start, gene.end);
		int nread = 0, nused = 0;
		HashMap<BAMIterator.READTYPE, Integer> ignoremap = new HashMap<>();
		while (it.hasNext()) {
			nread++;
			BAMIterator.AnnotatedRead ar = it.next();
			// A read's 5' end is its left coordinate on the plus strand and its right coordinate
			// on the minus strand.
			int start = ar.info.strand ? ar.merged.getX1() : ar.merged.getX2();
			// position relative to the gene, shifted by the upstream padding
			int x = gene.strand ? start + prepost - gene.start : gene.end - start + prepost;
			// Take a plus-strand gene starting at 1000: a read starting at 960 maps to
			// 960+50-1000=10, and one at 940 gives -10 and is skipped. On a minus-strand gene
			// ending at 5000, a read at 5000 maps to 50, so the index grows in transcript
			// direction.
			if (x >= 0 && x < rv.length) {
				rv[x]++;
				nused++;
			} else System.out.printf("skip as : x: %d rv: %s gene: %s\n", x, ar.merged, gene.getLocationInfo());
		}
		System.out.printf("%s read: %s used: %s ignore: %s\n", bam.getAbsolutePath(), nread, nused, ignoremap);
		return rv;
	}

	public static void main(String[] args) {
		SimpleOptionParser cmd = new SimpleOptionParser("gtf", "cfg", "condpair", "table");
		cmd.setFile("gtf", "cfg", "table");
		if (!OptionParser.parseParams(args, true, false, true, true, new OptionParser[] { cmd })) return;
		Element cfg = XMLUtils.getResolvedRootElement(cmd.getFile("cfg"));
		String[] conds = cmd.getValue("condpair").split(",");
		Element c1 = ObjectGetter.filterOne(XMLUtils.getChildren(cfg, "view"), _s -> XMLUtils.getAttrib(_s, "label", null, true).equals(conds[0]));
		Element c2 = ObjectGetter.filterOne(XMLUtils.getChildren(cfg, "view"), _s -> XMLUtils.getAttrib(_s, "label", null, true).equals(conds[1]));
		// Each sample is named "<condition>.<data label>", so equal data labels under different
		// views stay distinct as gdata keys.
		Vector<Pair<String, Element>> c1rs = ObjectGetter.map(XMLUtils.getChildren(c1, "data"), _e -> Pair.create(conds[0] + "." + XMLUtils.getAttrib(_e, "label", null, true), _e));
		Vector<Pair<String, Element>> c2rs = ObjectGetter.map(XMLUtils.getChildren(c2, "data"), _e -> Pair.create(conds[1] + "." + XMLUtils.getAttrib(_e, "label", null, true), _e));
		Vector<Pair<String, Element>> merged = VectorUtils.join(c1rs, c2rs);
		GFFBasedIsoformRegionGetter gtf = new GFFBasedIsoformRegionGetter(cmd.getFile("gtf"), null, null);
		DataTable dt = DataTable.readFile(cmd.getFile("table"), "\t");
		String idh = null;
		Vector<String> idheaders = ObjectGetter.toVector(new String[] { "gene", "geneid", "id" });
		// The loop stops at the first of gene, geneid or id that is a table header; idh stays null
		// only when none of them matches.
		for (String idh_candidate : idheaders)
			if (null != (idh = ObjectGetter.filterOne(dt.header.getHeaderNames(), _s -> _s.equals(idh_candidate)))) break;
		if (idh == null) throw new FRuntimeException("no id header found in table, looked for: %s got: %s", idheaders, dt.header.getHeaderNames());
		final String H = idh;
		PagedDataTable.getDetailViewFrame(dt, null, null).addMenu("show read data", og -> {
			MultiIsoformRegion mir = gtf.getRegionById(og.getString(H));
			if (mir == null) throw new FRuntimeException("no gene found for region: %s", og.getString(H));
			HashMap<String, int[]> gdata = new HashMap<>();
			ThreadUtils.runLambdas(merged, _d -> {
				int[] c = getReadStarts(_d.getSecond(), gtf, mir);
				// The lambdas may run on several threads and HashMap gives no guarantees under
				// concurrent writes, so each put locks the map.
				synchronized (gdata) {
					gdata.put(_d.getFirst(), c);
				}
			} , merged.size(), 100, true, -1, null);
			System.out.printf("got %d data: %s\n", gdata.size(), gdata.keySet());
			PlotCreator pc = new PlotCreator();
			Vector<BufferedImage> bims = new Vector<BufferedImage>();
			for (String s1 : ObjectGetter.map(c1rs, _s -> _s.getFirst())) {
				Vector<BufferedImage> sbims = new Vector<BufferedImage>();
				for (String s2 : ObjectGetter.map(c2rs, _s -> _s.getFirst())) {
					int[] r1 = gdata.get(s1);
					int[] r2 = gdata.get(s2);
					Vector<UPair<Integer>> points = new Vector<>();
					// r1 and r2 have equal length because both come from the same gene; positions
					// that are zero in both samples are left out, so a gene without reads yields
					// an empty scatter.
					for (int i = 0; i < r1.length; i++)
						if (r1[i] != 0 || r2[i] != 0) points.add(UPair.createU(r1[i], r2[i]));
					// The single PlotCreator is reused, so its image is taken right after each
					// scatter and title, before the next pair redraws it.
					pc.scatter("", points, _p -> _p.getFirst(), _p -> _p.getSecond());
					pc.setTitle("%s vs %s", s1, s2);
					sbims.add(pc.getImage());
				}
				bims.add(ImageUtils.concat(sbims));
			}
			pc.destroy();
			ImageUtils.showImage(mir.name + ":" + mir.id, ImageUtils.vconcat(bims), false);
		});
	}

}
