package genome.reads;

import java.io.File;
import java.util.BitSet;
import java.util.Vector;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import lmu.utils.AutoResizeBitSet.IndexedBitSetContainer;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.XMLUtils;
import lmu.utils.index.BitSetIndex;

/**
 * Base statistics of the reads of one FASTQ file (e.g. fw.xml of a run directory): element
 * "readstatistics" with the number of reads n, and per count i an element "ninfo" (the reads with
 * at most i Ns) or "lqinfo" (the reads with at most i low quality positions) with attribute value
 * i. The read set is inline (encoded cdata) or, with an index file, given by count and bsi_index
 * in that BitSetIndex.
 */
public class BasicReadStatistics {
	int n = 0;
	Vector<IndexedBitSetContainer> ninfo = new Vector<IndexedBitSetContainer>(), lqinfo = new Vector<IndexedBitSetContainer>();

	public BasicReadStatistics(File f, File indexf) {
		BitSetIndex bsi = BitSetIndex.get(indexf);
		XMLStreamReader xsr = XMLUtils.getReader(FileUtils.getReader(f));
		try {
			while (xsr.hasNext()) {
				if (xsr.next() != XMLStreamReader.START_ELEMENT) continue;
				String name = xsr.getLocalName();
				// A missing n stays 0, which makes every percentage -1.
				if (name.equals("readstatistics")) n = XMLUtils.getIntAttrib(xsr, "n", 0);
				if (!name.equals("ninfo") && !name.equals("lqinfo")) continue;
				Vector<IndexedBitSetContainer> v = name.equals("ninfo") ? ninfo : lqinfo;
				int i = XMLUtils.getIntAttrib(xsr, "value");
				// With an index file, the set is taken from the BitSetIndex at bsi_index. Without
				// one, it comes from the encoded cdata of this element.
				IndexedBitSetContainer c = bsi != null
						? new IndexedBitSetContainer(XMLUtils.getIntAttrib(xsr, "count"), bsi, XMLUtils.getIntAttrib(xsr, "bsi_index"))
						: new IndexedBitSetContainer(XMLUtils.<BitSet>readEncodedCData(xsr));
				// The vector grows so that index i holds count i. Counts never seen stay null,
				// which reads as 0 percent.
				if (v.size() <= i) v.setSize(i + 1);
				v.set(i, c);
			}
			xsr.close();
		} catch (XMLStreamException e) {
			throw new FRuntimeException("xml error: %s while reading read statistics from %s", e, e.getMessage(), f);
		}
	}

	public int getN() {
		return n;
	}

	public Vector<IndexedBitSetContainer> getNInfo() {
		return ninfo;
	}

	public Vector<IndexedBitSetContainer> getLQInfo() {
		return lqinfo;
	}

	/** percent of the reads with at most k Ns */
	public double getPercentNUnder(int k) {
		return percent(ninfo, k);
	}

	/** percent of the reads with at most k low quality positions */
	public double getPercentLQUnder(int k) {
		return percent(lqinfo, k);
	}

	/** -1 without entries; they go up to the largest count seen, so beyond them all reads count */
	double percent(Vector<IndexedBitSetContainer> v, int k) {
		if (n == 0 || v.size() == 0) return -1;
		// Entries go up to the largest count seen, so any larger k covers all reads.
		if (k >= v.size()) return 100.0;
		// For example, 250 of n=1000 reads gives 25.0.
		return v.get(k) == null ? 0 : 100.0 * v.get(k).getCardinality() / n;
	}
}
