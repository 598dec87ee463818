package genome.reads.readcount;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import lmu.utils.ObjectGetter;
import lmu.utils.RegionVector;
import lmu.utils.UPair;

/**
 * Joins fragments that map outside genes into intergenic regions, one open region per strand
 * (null: unstranded). Fragments come ordered by start: one that does not reach the open region
 * closes it (it goes to the handler) and opens a new one. reset hands over the open regions.
 */
public class IntergenicUpdater {
	Boolean strand;
	ObjectGetter.Handler<InterGenicInfo> handler;
	HashMap<Boolean, InterGenicInfo> open = new HashMap<Boolean, InterGenicInfo>();

	/** strand: the strand of every region, null to take the strand of each fragment */
	public IntergenicUpdater(Boolean strand, ObjectGetter.Handler<InterGenicInfo> handler) {
		this.strand = strand;
		this.handler = handler;
	}

	/** num_deletes is not kept for intergenic regions */
	public void add(int num_deletes, int num_mismatches, String chr, Boolean fstrand, RegionVector fragment,
			HashSet<UPair<Integer>> splits) {
		// The open map is keyed by this strand; null is the unstranded key.
		Boolean s = strand != null ? strand : fstrand;
		InterGenicInfo igi = open.get(s);
		// A region closes on a new chromosome or when the fragment starts past its end. A start
		// equal to X2 still joins. Input must be sorted by chromosome and start, or regions split.
		if (igi != null && (!igi.chr.equals(chr) || fragment.getX1() > igi.region.getX2())) {
			close(igi);
			igi = null;
		}
		if (igi == null)
			open.put(s, igi = new InterGenicInfo(chr, s));
		igi.add(num_mismatches, fragment, splits);
	}

	public void reset() {
		for (Iterator<InterGenicInfo> it = open.values().iterator(); it.hasNext();) {
			close(it.next());
			// Removed after handing over, so a second reset hands over nothing again.
			it.remove();
		}
	}

	void close(InterGenicInfo igi) {
		if (handler != null) // a null handler drops the regions
			handler.handle(igi);
	}
}
