/*
 * For every condition pair and every gene in its EmpiRe data, builds candidate transcript pairs
 * with their peptide measurements and tests each with that condition pair's double-difference
 * test. The results are collected in tpivec. Candidates come from getTranscriptPairs when a
 * peptidome is given and from getHalves otherwise. The p-values of one condition pair are
 * corrected together before they join tpivec.
 */
package ms.MS_EmpiReS1_0;

import empiRe.DoubleDiffResult;
import empiRe.EmpiRe;
import empiRe.Measurement;

import genome.GenomicPeptidOme;
import genome.GenomicPeptide;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map.Entry;
import java.util.Vector;

import lmu.utils.MapBuilder;
import lmu.utils.ObjectGetter;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;

/**
 * Builds the transcript pairs of every gene and condition pair and tests them for a difference of
 * fold changes. With an annotation, the peptides of two transcripts that are not shared (excl1,
 * excl2) are compared for every pair of transcripts; without one, the two halves of each gene's
 * peptides (sorted by id), which carry no true difference.
 */
public class CollectTPairs {
	Vector<TPairSubsetInfo> tpivec = new Vector<>();

	public CollectTPairs(HashMap<String, EmpiRe> condpair2empire, GenomicPeptidOme gpo, SearchIDsplicePeps sips) {
		for (String condpair : condpair2empire.keySet()) {
			EmpiRe e = condpair2empire.get(condpair);
			Vector<TPairSubsetInfo> local = new Vector<>();
			for (Entry<Measurement, Vector<Measurement>> g : e.data.entrySet()) {
				// Without a peptidome, the id-sorted halves are the gene's only candidate pair.
				Vector<TPairSubsetInfo> gtpis = gpo == null ? getHalves(g.getValue()) : getTranscriptPairs(g.getValue(), gpo);
				// Conflicts are looked up by condition pair and then by gene id; if either is
				// missing, conflicts stays null and the splice peptide check is skipped.
				HashSet<Vector<String>> conflicts = sips == null || !sips.condpair2gene2conflictpairs.containsKey(condpair) ? null : sips.condpair2gene2conflictpairs.get(condpair).get(g.getKey().getId());
				for (TPairSubsetInfo tpi : gtpis) {
					tpi.gene = g.getKey().getId();
					tpi.condpair = condpair;
					tpi.sub1 = "excl1";
					tpi.sub2 = "excl2";
					// Without a peptidome, the distinct counts are simply the measurement counts
					// of each side.
					tpi.distinct_pepnums = gpo == null ? UPair.createU(tpi.pepmeas_t1t2.getFirst().size(), tpi.pepmeas_t1t2.getSecond().size())
							: UPair.createU(HelpFuns_MS_EmpiReS.get_distinct_peptides(tpi.pepmeas_t1t2.getFirst(), gpo), HelpFuns_MS_EmpiReS.get_distinct_peptides(tpi.pepmeas_t1t2.getSecond(), gpo));
					DoubleDiffResult ddr = e.diffManager.getDoubleDiffResult(tpi.pepmeas_t1t2.getFirst(), tpi.pepmeas_t1t2.getSecond());
					tpi.method2pval.put("native", ddr.pval);
					// meanFC is used as a log2 value: taking abs and then 2^x gives a ratio of at
					// least 1, e.g. a meanFC of -1 gives 2.
					tpi.mean_fcfc = Math.pow(2, Math.abs(ddr.meanFC));
					// identified splice peptide pairs with one peptide on each side
					if (conflicts != null) {
						HashSet<String> s1 = ObjectGetter.mapToSet(tpi.pepmeas_t1t2.getFirst(), (m) -> HelpFuns_MS_EmpiReS.get_sequence(m));
						HashSet<String> s2 = ObjectGetter.mapToSet(tpi.pepmeas_t1t2.getSecond(), (m) -> HelpFuns_MS_EmpiReS.get_sequence(m));
						// A conflict pair counts when its two sequences fall on opposite sides in
						// either order; it is stored in its given order.
						Vector<UPair<String>> sp = ObjectGetter.filter_and_map(conflicts, (c) -> (s1.contains(c.get(0)) && s2.contains(c.get(1))) || (s1.contains(c.get(1)) && s2.contains(c.get(0))), (c) -> UPair.createU(c.get(0), c.get(1)));
						if (sp.size() > 0) tpi.splicpeps = sp;
					}
					local.add(tpi);
				}
			}
			// Correction covers only this condition pair's transcript pairs, before they are added
			// to tpivec.
			TMapHelpFuns.mt_correction(local);
			tpivec.addAll(local);
		}
	}

	static TPairSubsetInfo create(String t1, String t2, Vector<Measurement> peps1, Vector<Measurement> peps2) {
		TPairSubsetInfo tpi = new TPairSubsetInfo();
		tpi.t1 = t1;
		tpi.t2 = t2;
		tpi.pepmeas_t1t2 = UPair.createU(peps1, peps2);
		return tpi;
	}

	static Vector<TPairSubsetInfo> getHalves(Vector<Measurement> peps) {
		// Fewer than two peptides cannot give two non-empty halves.
		if (peps.size() < 2) return new Vector<>();
		Vector<Measurement> sorted = ObjectGetter.sort(new Vector<>(peps), (m) -> m.getId());
		// With an odd count the second half gets the extra peptide, e.g. 5 peptides split into 2
		// and 3.
		int half = sorted.size() / 2;
		return ObjectGetter.toVector(create("half1", "half2", new Vector<>(sorted.subList(0, half)), new Vector<>(sorted.subList(half, sorted.size()))));
	}

	/** transcripts from the first genomic hit of each peptide, merged as in TMapHelpFuns.get_transcript2peps */
	static Vector<TPairSubsetInfo> getTranscriptPairs(Vector<Measurement> peps, GenomicPeptidOme gpo) {
		HashMap<String, Vector<Measurement>> seq2mes = ObjectGetter.buildMultiMapV(peps, (m) -> HelpFuns_MS_EmpiReS.get_sequence(m), (m) -> m);
		HashMap<String, Vector<GenomicPeptide>> trids2peps = new HashMap<>();
		HashMap<GenomicPeptide, String> gp2seq = new HashMap<>();
		for (String seq : seq2mes.keySet()) {
			HashSet<GenomicPeptide> regs = gpo.pep2regs.get(seq);
			if (regs == null || regs.size() == 0) continue;
			// Only the first region the set's iterator returns is used, so a peptide with several
			// genomic hits joins one transcript, and which one depends on HashSet order.
			GenomicPeptide gp = regs.iterator().next();
			if (gp.protid == null) continue;
			MapBuilder.updateV(trids2peps, gp.protid, gp);
			gp2seq.put(gp, seq);
		}
		HashMap<String, HashSet<Measurement>> tr2mes = new HashMap<>();
		// Each merged transcript's peptides are turned back into every measurement of their
		// sequences.
		TMapHelpFuns.get_transcript2peps(trids2peps).forEach((tr, gps) -> tr2mes.put(tr, ObjectGetter.toSet(VectorUtils.join(ObjectGetter.map(gps, (gp) -> seq2mes.get(gp2seq.get(gp)))))));
		Vector<TPairSubsetInfo> rv = new Vector<>();
		HashSet<UPair<HashSet<Measurement>>> seen = new HashSet<>();
		// Sorting the ids fixes the pair order, so which of several pairs with equal exclusive
		// sets is kept does not vary between runs.
		for (UPair<String> tp : ObjectGetter.getPairs(ObjectGetter.sort(ObjectGetter.toVector(tr2mes.keySet())), true)) {
			HashSet<Measurement> m1 = tr2mes.get(tp.getFirst()), m2 = tr2mes.get(tp.getSecond());
			HashSet<Measurement> excl1 = ObjectGetter.filterToSet(m1, (m) -> !m2.contains(m)), excl2 = ObjectGetter.filterToSet(m2, (m) -> !m1.contains(m));
			// A pair is skipped when either transcript has no peptides of its own, or when its
			// exclusive sets repeat an earlier pair, e.g. A–B and A–C when B and C carry the same
			// peptides.
			if (excl1.size() == 0 || excl2.size() == 0 || !seen.add(UPair.createU(excl1, excl2))) continue;
			rv.add(create(tp.getFirst(), tp.getSecond(), ObjectGetter.sort(ObjectGetter.toVector(excl1), (m) -> m.getId()), ObjectGetter.sort(ObjectGetter.toVector(excl2), (m) -> m.getId())));
		}
		return rv;
	}
}
