package lmu.utils;

import java.io.File;
import java.util.BitSet;
import java.util.Set;

/** named bit sets over n elements (e.g. reads) in an xml file with a bit set index beside it */
public class BitSetXML extends AutoResizeBitSet.BitSetXML {

	public BitSetXML(int n) {
		super(n);
	}

	public BitSetXML(File xml) {
		super(xml);
	}

	public int getN() {
		return n;
	}

	public Set<Tuple> getKeys() {
		return tuple2bs.keySet();
	}

	/** the bit set of the name parts, null if there is none */
	public BitSet getBitSet(String... names) {
		// The cast hands the names over as the parts of the tuple, not as one single part.
		return getBitSet(new Tuple((Object[]) names));
	}

	public BitSet getBitSet(Tuple key) {
		AutoResizeBitSet.IndexedBitSetContainer c = tuple2bs.get(key);
		// A name without a bit set gives null, not an empty set.
		return c == null ? null : c.getBitSet();
	}
}
