/*
 * Filters reads from a wrapped ReadSource by strand, mate, duplicate fragment, containment in the
 * queried window, accepted and excluded regions, and a set of excluded names. Fluent setters
 * change the options and rebuild the display name. getReads stores the window in the inherited
 * chr/start/end, streams the unfiltered reads through a new Updater, and returns whatever that
 * Updater kept. In pair mode the Updater cannot decide per read, so it records each mate's name
 * and filters only when the iterator is requested.
 */
package genome.reads;

import config.ConfigManager;

import genome.Gene;
import genome.Organism;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import lmu.utils.IteratorUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.RegionVector;
import lmu.utils.RegionVectorChecker;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.Tuple;

public class ReadSelector extends CachedReadInfoSource implements ReadSource {
	ReadSource unfiltered;
	Boolean strand = null;
	boolean only_pairs = false, unique = false, only_within = false, only_first_of_pair = false;
	String name;
	HashSet<ReadInfo> excluded;
	HashSet<Pair<String, Boolean>> excl;
	RegionVector within_regions = null, excluded_regions = null;
	RegionVectorChecker<Boolean> rvc = null;

	/**
	 * Passes null to the superclass and then assigns this selector as src, because `this` cannot
	 * be used inside the super call; the name starts as the source's own.
	 */
	public ReadSelector(ReadSource source) {
		super(null);
		src = this;
		unfiltered = source;
		name = source.getName();
	}

	/**
	 * Rebuilds the name from scratch each time, so toggling an option off also removes its suffix;
	 * for example strand=true with unique gives "<source> (+) (unique)".
	 */
	void setName() {
		name = unfiltered.getName();
		if (strand != null)
			name += String.format(" (%c)", strand ? '+' : '-');
		if (only_pairs)
			name += " (paired)";
		if (within_regions != null)
			name += " within regions :" + within_regions;
		if (unique)
			name += " (unique)";
		if (only_within)
			name += " (non-overlapping)";
		if (only_first_of_pair)
			name += " (only first of pair)";
		reset();
	}

	@Override
	public String getName() {
		return name;
	}

	public ReadSelector setStrand(Boolean b) {
		strand = b;
		setName();
		return this;
	}

	public ReadSelector setUnique(boolean b) {
		unique = b;
		setName();
		return this;
	}

	public ReadSelector setOnlyFirstOfPair(boolean b) {
		only_first_of_pair = b;
		setName();
		return this;
	}

	public ReadSelector setOnlyPairs(boolean b) {
		only_pairs = b;
		setName();
		return this;
	}

	public ReadSelector setRegions(RegionVector rv) {
		within_regions = rv;
		setName();
		return this;
	}

	/**
	 * Repeated calls accumulate: a later region vector is merged into the earlier ones rather than
	 * replacing them.
	 */
	public ReadSelector excludeRegions(RegionVector rv) {
		excluded_regions = (excluded_regions == null) ? rv
				: RegionVector.merge(excluded_regions, rv);
		setName();
		return this;
	}

	public ReadSelector setOnlyWithin(boolean b) {
		only_within = b;
		setName();
		return this;
	}

	public int getNumReads() {
		return ObjectGetter.csize(getCachedReads());
	}

	/**
	 * Holds the state of one filtering pass; create a new one per query, because the duplicate
	 * set, mate sets and saved reads are never cleared between passes.
	 */
	public class Updater {
		boolean save_reads = true;
		boolean save_ids = false;
		HashSet<Integer> ids = new HashSet<Integer>();
		Vector<HashSet<String>> pairs = (!only_pairs) ? null : ObjectGetter
				.toVector(new HashSet<String>(), new HashSet<String>());
		Vector<HashSet<Integer>> pairs_ids = (!only_pairs) ? null
				: ObjectGetter.toVector(new HashSet<Integer>(),
						new HashSet<Integer>());

		Vector<ReadInfo> reads = new Vector<ReadInfo>();
		Pair<String, Boolean> excl_key = Pair.create(null, false);
		HashSet<Tuple> fragments = new HashSet<Tuple>();
		Integer current_fragment_start = null;

		/**
		 * The constructor rebuilds the outer rvc from the current region settings, so a region
		 * change only takes effect for Updaters created after it.
		 */
		public Updater(boolean save_reads, boolean save_ids) {
			this.save_reads = save_reads;
			this.save_ids = save_ids;
			pairs = (!only_pairs) ? null : ObjectGetter.toVector(
					new HashSet<String>(), new HashSet<String>());
			pairs_ids = (!only_pairs) ? null : ObjectGetter.toVector(
					new HashSet<Integer>(), new HashSet<Integer>());
			if (within_regions != null) {
				rvc = new RegionVectorChecker<Boolean>();
				rvc.add(within_regions, true);
				if (excluded_regions != null)
					rvc.add(excluded_regions, false);
			}
		}

		/**
		 * A read is offered once under its own id and once more for each id in getSameFragments,
		 * so it can be saved several times under different ids.
		 */
		public void update(ReadInfo ri) {
			update(ri, ri.id);
			if (ri.getNumSameFragments() == 0)
				return;
			for (int idx : ri.getSameFragments())
				update(ri, idx);
		}

		void save(ReadInfo ri, int readid) {
			if (save_reads)
				reads.add(ri);
			if (save_ids)
				ids.add(readid);
		}

		/**
		 * Checks run from cheapest to costliest, and each failed check returns without saving the
		 * read.
		 */
		public void update(ReadInfo ri, int readid) {
			// Duplicates are compared only among reads with the same start: the fragment set is
			// emptied whenever the start coordinate changes.
			if (current_fragment_start == null
					|| current_fragment_start != ri.getX1()) {
				fragments.clear();
				current_fragment_start = ri.getX1();
			}
			if (only_first_of_pair && ri.paired && !ri.first_of_pair) {
				return;
			}
			if (strand != null) {
				// For a pair, the second mate must lie on the opposite strand: with strand=true, a
				// first mate on '+' and a second mate on '-' are both kept.
				boolean tocheck = (!ri.paired) ? strand
						: ((ri.first_of_pair) ? strand : !strand);
				if (tocheck != ri.strand)
					return;
			}

			// start and end are the window last stored by getReads or getUpdater.
			if (only_within && (ri.getX1() < start || ri.getX2() > end))
				return;
			if (within_regions != null) {
				// The read must overlap some region tagged true in rvc and none tagged false.
				HashSet<Pair<RegionVector, Boolean>> overlaps = ri
						.getOverlaps(rvc);
				boolean is_accepted = ObjectGetter.contains(overlaps,
						p -> p.getSecond());
				boolean is_excluded = ObjectGetter.contains(overlaps,
						p -> !p.getSecond());
				if (!is_accepted || is_excluded)
					return;
			}

			if (excl != null) {
				// excl_key is reused for every lookup instead of allocating a new Pair per read.
				excl_key.set(ri.name, !ri.paired && ri.first_of_pair);
				if (excl.contains(excl_key))
					return;
			}

			if (unique) {
				// In pair mode the mated tuple is used, so two fragments are duplicates only when
				// both mates match.
				Tuple tuple = (only_pairs) ? ReadInfo.toMatedTuple(ri) : ReadInfo
						.toTuple(ri);
				if (fragments.contains(tuple))
					return;
				fragments.add(tuple);
			}

			if (ri.paired && only_pairs) {
				if (!ri.paired)
					return;
				save(ri, readid);
				// Slot 0 collects names or ids of first mates and slot 1 those of second mates;
				// only_pairs keeps a fragment only if it appears in both.
				int idx = (ri.first_of_pair) ? 0 : 1;
				if (save_ids)
					pairs_ids.get(idx).add(readid);
				else
					pairs.get(idx).add(ri.name);
				return;
			}
			save(ri, readid);
		}

		/**
		 * In pair mode the result is the intersection of the two mate id sets, which are filled
		 * only when save_ids is true.
		 */
		public Set<Integer> getReadIds() {
			if (!only_pairs)
				return ids;
			return SetInfo.intersect(pairs_ids.get(0), pairs_ids.get(1));
		}

		/**
		 * Pair filtering happens lazily here, after all reads have been offered, because a mate
		 * seen early cannot know whether its partner will arrive.
		 */
		public Iterator<ReadInfo> getReadIterator() {
			if (!only_pairs)
				return reads.iterator();

			return IteratorUtils.filter(reads.iterator(), ri -> pairs.get(0)
					.contains(ri.name) && pairs.get(1).contains(ri.name));

		}
	}

	@Override
	public Iterator<ReadInfo> getReads(String chr, Integer start, Integer end,
			boolean contained) {
		this.chr = chr;
		this.start = start;
		this.end = end;
		Updater updater = new Updater(true, false);
		ObjectGetter.apply(unfiltered.getReads(chr, start, end, contained),
				ri -> updater.update(ri));
		return updater.getReadIterator();
	}

	/**
	 * Sets the window like getReads but leaves feeding the reads and choosing the output kind
	 * (reads or ids) to the caller.
	 */
	Updater getUpdater(String chr, Integer start, Integer end,
			boolean save_reads, boolean use_ids) {
		this.chr = chr;
		this.start = start;
		this.end = end;
		return new Updater(save_reads, use_ids);
	}


	/**
	 * Demo: counts reads around a gene (100 bases padding each side) with no filter, with each
	 * strand, with only pairs and with unique fragments, and optionally restricted to a protein's
	 * or transcript's regions.
	 */
	public static void main(String[] args) {
		SimpleOptionParser cmd = new SimpleOptionParser("org", "gene", "bam",
				"pid");
		cmd.setOptional(new String[] { "pid" });
		if (!OptionParser.parseParams(args, true, false, true, cmd))
			return;
		Organism organism = ConfigManager.getGenomicOrganism(cmd
				.getValue("org"));
		BAMSource bam_source = new BAMSource(cmd.getFile("bam"));
		Gene gene = organism.getAnnot().getGene(cmd.getValue("gene"));
		ReadSelector rs = new ReadSelector(bam_source);
		rs.update(gene.chr, gene.start - 100, gene.end + 100);
		System.out.printf("%s (%s) %s got %d reads\n", gene.id, gene.biotype,
				rs.getName(), rs.getNumReads());
		rs.setStrand(true);
		System.out.printf("%s (%s) %s got %d reads\n", gene.id, gene.biotype,
				rs.getName(), rs.getNumReads());
		rs.setStrand(false);
		System.out.printf("%s (%s) %s got %d reads\n", gene.id, gene.biotype,
				rs.getName(), rs.getNumReads());
		rs = new ReadSelector(bam_source);
		rs.setOnlyPairs(true);
		rs.update(gene.chr, gene.start - 100, gene.end + 100);
		System.out.printf("%s (%s) %s got %d reads\n", gene.id, gene.biotype,
				rs.getName(), rs.getNumReads());

		rs = new ReadSelector(bam_source);
		rs.setUnique(true);
		rs.update(gene.chr, gene.start - 100, gene.end + 100);
		System.out.printf("%s (%s) %s got %d reads\n", gene.id, gene.biotype,
				rs.getName(), rs.getNumReads());
		if (cmd.isOptionSet("pid")) {
			String key = cmd.getValue("pid");
			RegionVector rv = null;
			if (gene.proteins.containsKey(key))
				rv = gene.proteins.get(key).parentTranscript
						.getRegionVector(true);
			if (gene.transcripts.containsKey(key))
				rv = gene.transcripts.get(key).getRegionVector(true);
			System.out.printf("will filter with: %s\n", rv);
			rs.setRegions(rv);
			rs = new ReadSelector(bam_source);
			rs.setRegions(rv);
			rs.update(gene.chr, gene.start - 100, gene.end + 100);
			System.out.printf("%s (%s) %s got %d reads\n", gene.id,
					gene.biotype, rs.getName(), rs.getNumReads());
		}

	}

}
