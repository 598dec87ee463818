/*
 * Evaluates gene fusion predictions against a table of experimentally validated fusions.
 * readValidations or readMappedValidations loads the validated 5'/3' gene pairs for each sample
 * into validations, and updateValidationKeys reduces them to per-sample gene-pair sets.
 * readValidations can also place fusion and primer sequences in annotated transcripts through
 * findSeq. validate uses the pair sets to mark predicted fusions VALID or INVERSE_VALID, so one of
 * the reading methods must run before it. readResults runs validate over every sample replicate
 * and method, applies ChimeraScan filters, and prints per-method counts and percentages, while
 * main only loads and writes the validations.
 */
package genome.genefusion;

import algo.alignment.Alignment;
import algo.alignment.IDAligner;

import config.ConfigManager;

import fasta.SimpleFastaReader;

import genome.Exon;
import genome.GTFAnnotation;
import genome.Gene;
import genome.GenomeSequenceExtractor;
import genome.GenomicUtils;
import genome.Organism;
import genome.Transcript;
import genome.genefusion.readers.ChimeraScanReader;
import genome.genefusion.readers.METHOD;

import java.io.File;
import java.io.PrintWriter;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import lmu.utils.BitSetXML;
import lmu.utils.BufferPrintWriter;
import lmu.utils.DataTable;
import lmu.utils.FileUtils;
import lmu.utils.IncrementableVector;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.Tuple;
import lmu.utils.UPair;
import lmu.utils.tuple.Tuple3;

/** simple class for classifying validated and mapped fusion gene */
public class EdgrenEval implements GFValidator {

	Logger log = LogConfig.getLogger();

	/**
	 * Field initializers run before this body even though org is declared below, so org already
	 * holds "human" when the organism is looked up.
	 */
	public EdgrenEval() {
		gorg = ConfigManager.getGenomicOrganism(org);
	}

	String org = "human";
	/**
	 * Organism whose annotation and genome supply the genes, transcripts and sequences used by
	 * findSeq and readValidations.
	 */
	Organism gorg;

	/**
	 * Requires the map and table files, with fuseqs and fuprimers naming FASTA files of fusion
	 * sequences and primers. Loads the validations and writes one tab-separated line per validated
	 * fusion, prefixed by its sample.
	 */
	public static void main(String[] args) {
		Locale.setDefault(Locale.UK); //doubleNumberFormat! do not use comma for separating decimal digits!
		final LogConfig lc = LogConfig.configureLog(null, /* log2file */true);

		/** parse command line */
		SimpleOptionParser cmd = new SimpleOptionParser("map", "table", "writefusiongenes", "sample", /*optionals*/"vout", "fuseqs", "fuprimers");
		cmd.setFile("map", "table");
		cmd.setOptional("writefusiongenes", "sample", "vout");
		// When parseParams returns false, main stops without loading anything.
		if (!OptionParser.parseParams(args, /*enable one letter params*/true, /*enable name=value pairs*/false, /* verbose if unrecognized*/true, /* print_help*/true, cmd, lc))
			return;

		Logger log = LogConfig.getLogger();
		log.info("start");
		EdgrenEval e = new EdgrenEval();

		// fuseqs and fuprimers are both parsed by readSeqInfos inside readValidations.
		e.readValidations(cmd.getFile("table"), cmd.getFile("map"), cmd.getFile("fuseqs"), cmd.getFile("fuprimers"));
		log.info("after reading validations");

		/** print validations for checks */
		PrintWriter pw = cmd.getOptionalWriter("vout", System.out);
		// The header line comes first, then records in the column order of Validated.getHeader,
		// written to the vout file or to standard out.
		pw.printf("sample\t%s", Validated.getHeader());
		for (Map.Entry<String, HashSet<Validated>> _e : e.validations.entrySet())
			for (Validated v : _e.getValue())
				pw.printf("%s\t%s", _e.getKey(), v.getRecord());
		pw.flush();

		// When vout was given, the run ends once the validations are written.
		if (cmd.isOptionSet("vout"))
			return;

		log.info("read results");

		System.out.println("READ RESULTS\n");

	}

	/** key: gene symbol, value: transcript ids */
	HashMap<String, Vector<String>> chimera_symbol2tr;

	/**
	 * Keys come from column 1 and values are collected from column 0 of the tab-separated file,
	 * giving the symbol-to-transcript layout described on chimera_symbol2tr.
	 */
	public void initChtrMap(File f) {
		chimera_symbol2tr = FileUtils.readMultiMap(f, "\t", 1, 0);
		System.out.printf("got %d symbosl in chimera map\n", chimera_symbol2tr.size());
	}

	/**
	 * A GeneFusion tagged with the sample it was validated in; sample is the key under which
	 * validations groups it.
	 */
	public static class Validated extends GeneFusion {
		String sample;

		@Override
		public String toString() {
			return String.format("%s: %s vs %s", sample, gn_5end, gn_3end);
		}
	}

	/**
	 * validations maps a sample name to its validated fusions, and validation_keys holds the same
	 * data reduced to (5' gene, 3' gene) pairs, so it must be rebuilt by updateValidationKeys
	 * whenever validations is replaced.
	 */
	HashMap<String, HashSet<Validated>> validations = null;
	HashMap<String, HashSet<UPair<String>>> validation_keys = null;

	/**
	 * Each FASTA header is split on '-' into the 5' and 3' symbols, and each sequence is split on
	 * '*' into its 5' and 3' parts, keyed by the symbol pair. Both splits need at least two parts
	 * or the indexing fails, and further parts are dropped, e.g. header A-B-C gives key (A,B). A
	 * repeated symbol pair keeps the last record read.
	 */
	HashMap<UPair<String>, UPair<String>> readSeqInfos(File fuseqs) {
		HashMap<UPair<String>, UPair<String>> fuseqmap = new HashMap<UPair<String>, UPair<String>>();
		for (Map.Entry<String, String> e : SimpleFastaReader.readAll(fuseqs).entrySet()) {
			String[] sp1 = e.getKey().split("-");
			String[] sp2 = e.getValue().split("\\*");
			System.out.printf("%s: %d,%d\n%s\n\n", e.getKey(), sp1.length, sp2.length, e.getValue());
			fuseqmap.put(UPair.createU(sp1[0], sp1[1]), UPair.createU(sp2[0], sp2[1]));
		}
		return fuseqmap;
	}

	/**
	 * Aligner shared by every findSeq call; findSeq also changes its gap settings in place, so
	 * those settings carry over to later calls.
	 */
	IDAligner idalign = new IDAligner(2, -1);

	/**
	 * Result of locating one sequence in a gene. end2count counts, per gene position, how many
	 * transcripts gave that position. endpos stays -1 until a position is chosen, and ali with
	 * ali_identity describe the fallback alignment against the whole gene.
	 */
	static class PositionLookup {
		HashMap<Integer, Integer> end2count = new HashMap<Integer, Integer>();
		String seq;
		int endpos = -1;
		int ali_identity = 0;
		Alignment ali;

		/**
		 * endpos and ali are both unset only when findSeq got a null gene, which is reported as an
		 * unknown gene.
		 */
		@Override public String toString() {
			if (endpos != -1) {
				return String.format("POS: %d", endpos);

			} else if (ali == null) {
				return "<unknown gene>";
			}
			lmu.utils.BufferPrintWriter bpw = new lmu.utils.BufferPrintWriter();
			bpw.printf("alignment id: %d/%d\n", ali_identity, seq.length());
			bpw.printf("ali regions: %s -> %s\n", ali.toRegions(true, /*aa*/1), ali.toRegions(false, /*aa*/1));
			return bpw.getBuffer();
		}
	}

	/**
	 * Searches seq in every transcript of g and converts each exact hit to a gene position. With
	 * first set, that is the position of the last matched base, the end of a 5' part; otherwise it
	 * is the position of the first base. If no transcript has an exact hit, seq is aligned to the
	 * whole gene and its prefixes and suffixes are probed and printed, and endpos then stays -1.
	 */
	public PositionLookup findSeq(Gene g, String sym, String seq, boolean first) {
		PositionLookup pl = new PositionLookup();
		pl.seq = seq;
		// A null gene returns at once with endpos -1 and no alignment.
		if (g == null)
			return pl;

		GenomeSequenceExtractor gseq = gorg.getGenome();

		for (Transcript t : g.transcripts.values()) {
			String tseq = GenomicUtils.getTranscriptSeq(t, gseq);
			int hit = tseq.indexOf(seq);
			if (hit < 0) {

				Alignment ali = idalign.align(seq, tseq);
				int nid = ali.getNumId(seq, tseq);
				// Inexact matches need at least seq.length()-4 identities, e.g. 16 for a 20-base
				// seq. Matches that pass are only printed and add no position.
				if (nid < seq.length() - 4)
					continue;

				System.out.printf("%s (%s) t: %s \n", sym, g.id, t.id);
				System.out.printf("\tseq: %s\n", ali.toRegions(/*seq1*/true, 2));
				System.out.printf("\ttranscript: %s\n", ali.toRegions(/*seq1*/false, 2));
				Pair<Alignment, String> p2 = ali.cut_on_first(tseq);
				System.out.println(p2.getFirst().getFormattedBy(80, "pcr", seq, t.id, p2.getSecond()));
				continue;
			}
			System.out.printf("%s (%s) t: %s complete hit of seq (%d)\n", sym, g.id, t.id, seq.length());
			// Example: hit 100, seq length 20 and first true convert transcript offset 119, the
			// last base of seq; with first false, offset 100 is converted.
			int p = first ? t.getGenePos(hit + seq.length() - 1) : t.getGenePos(hit);
			System.out.printf("\tfound in %s (%s:%s) (%d,%d -> %d (first: %s))\n", t.id, g.id, g.biotype, hit, hit + seq.length(), p, first);
			MapBuilder.update(pl.end2count, p);
		}

		System.out.printf("end positions: %s\n", Pair.convert_reverse_sorted(pl.end2count, false));
		// This path needs at least one exact transcript hit. The head of the list that
		// convert_reverse_sorted builds from end2count supplies endpos.
		if (pl.end2count.size() != 0) {
			pl.endpos = Pair.convert_reverse_sorted(pl.end2count, false).get(0).getSecond();
			return pl;
		}
		// fall back to checking whether prefix/suffix of seq maps 

		String geneseq = GenomicUtils.getGeneSeq(g, gseq);
		idalign.setGaps(-10, 0);
		int hit = geneseq.indexOf(seq);

		// Candidates are the gene sequence under the label "gene", followed by every transcript
		// sequence under its id.
		Vector<UPair<String>> tocheck = ObjectGetter.toVector(UPair.createU("gene", geneseq));
		// The whole gene is aligned to seq, gene first, and the identity count is kept for
		// toString.
		pl.ali = idalign.align(geneseq, seq);
		pl.ali_identity = pl.ali.getNumId(geneseq, seq);
		tocheck.addAll(ObjectGetter.map(g.transcripts.values(), t -> UPair.createU(t.id, GenomicUtils.getTranscriptSeq(t, gseq))));

		// Exon starts and end+1 values map back to their exons, so matched boundaries can be
		// printed against exon borders. end+1 lines up with the exclusive end of a prefix match.
		HashMap<Integer, HashSet<Exon>> start2exon =
				ObjectGetter.buildReverseMultiMap(g.exons.values(), (ObjectGetter.MapGetter<Exon, Integer>)e -> e.start);
		Vector<Integer> starts = ObjectGetter.toVector(start2exon.keySet());
		Collections.sort(starts);
		HashMap<Integer, HashSet<Exon>> end2exon =
				ObjectGetter.buildReverseMultiMap(g.exons.values(), (ObjectGetter.MapGetter<Exon, Integer>)e -> e.end + 1);
		Vector<Integer> ends = ObjectGetter.toVector(end2exon.keySet());
		Collections.sort(ends);

		UPair<UPair<Region1D>> matches = UPair.createU(null, null);
		// Round 0 probes prefixes of seq and round 1 probes suffixes.
		for (int prefsuff = 0; prefsuff < 2; prefsuff++) {
			boolean prefix = prefsuff == 0;
			UPair<Region1D> match = UPair.createU(null, null);
			matches.set(prefsuff, match);
			boolean foundhit = false;
			// Lengths run from seq.length()-1 down to 11. The first length with any hit ends the
			// round, but only after every candidate at that length has been checked. For a 30-base
			// seq, lengths 29, 28, ... are tried.
			for (int length = seq.length() - 1; !foundhit && length > 10; length--) {
				String subseq = prefix ? seq.substring(0, length) : seq.substring(seq.length() - length);
				for (UPair<String> up : tocheck) {
					String tid = up.getFirst();
					String tseq = up.getSecond();
					hit = tseq.indexOf(subseq);
					if (hit < 0) {
						continue;
					}

					foundhit = true;
					System.out.printf("\t\t%s got hit for %s with length: %d/%d\n", tid, (prefix ? "prefix" : "suffix"), length, seq.length());

					Transcript t = g.transcripts.get(tid);
					// Only the "gene" entry has an id that is not a transcript key. Its hits store
					// the matched region of seq first and the gene region second.
					if (t == null) {
						if (prefix) {
							match.setFirst(new Region1D<Integer>(0, subseq.length()));
							match.setSecond(new Region1D<Integer>(hit, hit + subseq.length()));
							int endpos = hit + subseq.length();
							System.out.printf("\t\tPREFIX match toexons : %s \n\t\t%d: %s\n", end2exon.get(endpos), endpos, ends);

						} else {
							int startpos = hit;
							// The suffix covers the last length bases of seq, e.g. 30 bases and
							// length 12 give region 18..30.
							match.setFirst(new Region1D<Integer>(seq.length() - length, seq.length()));
							match.setSecond(new Region1D<Integer>(hit, hit + subseq.length()));
							System.out.printf("\t\tSUFFIX match toexons : %s\n\t\t%d: %s\n", start2exon.get(startpos), startpos, starts);
						}
						continue;
					}
					//exon
					Vector<Region1D> regs = t.getGeneRegions(hit, hit + seq.length());
					System.out.printf("\t\t%s(%s) %s with length %d/%d found in %s (%s:%s) (%d,%d -> %s)\n",
							g.id, sym, (prefix ? "prefix" : "suffix"), length, seq.length(), t.id, g.id, g.biotype, hit, hit + seq.length(),
							regs);
				}
			}

		}
		// endpos is still -1 on this path, and the prefix and suffix matches are only printed.
		return pl;
	}

	/**
	 * Reads an already mapped table that gives gene ids, symbols, primer and split positions per
	 * row. Every row is marked VALID, the rows are grouped by sample into validations, and the
	 * keys are rebuilt. The table itself is returned.
	 */
	public DataTable readMappedValidations(File table) {
		DataTable dt = DataTable.readFile(table);
		Vector<Validated> rv = new Vector<Validated>();
		for (int i = 0; i < dt.getSize(); i++) {
			ObjectGetter og = dt.getDataAt(i);
			Validated v = new Validated();
			v.state = GeneFusion.ValidationState.VALID;
			v.sample = og.getString("sample");
			v.gn_5end = og.getString("g1");
			v.gn_3end = og.getString("g2");
			v.gn5_symbol = og.getString("g1_sym");
			v.gn3_symbol = og.getString("g2_sym");
			v.primerpos = UPair.createU(og.getInt("primer5"), og.getInt("primer3"));
			v.split = UPair.createU(og.getInt("split5"), og.getInt("split3"));
			v.num_spanning_frags = og.getInt("njunc");
			v.num_junction_frags = og.getInt("nspanning");
			rv.add(v);
		}
		System.out.printf("got %d validations\n", rv.size());
		validations = ObjectGetter.buildReverseMultiMap(rv, (ObjectGetter.MapGetter<Validated, String>)v -> v.sample);
		updateValidationKeys();
		return dt;
	}

	/**
	 * Equal gene pairs within a sample collapse into one key.
	 */
	void updateValidationKeys() {
		validation_keys = new HashMap<String, HashSet<UPair<String>>>();
		for (Map.Entry<String, HashSet<Validated>> e : validations.entrySet()) {
			HashSet<UPair<String>> valids = ObjectGetter.mapToSet(e.getValue(), v -> UPair.createU(v.gn_5end, v.gn_3end));
			validation_keys.put(e.getKey(), valids);
		}
	}

	/**
	 * Table rows whose valid column is "Yes" or "Previously reported" become Validated entries,
	 * with symbols turned into gene ids through the two-column mapping file. For rows with a
	 * fusion sequence, findSeq places the end of the 5' part and the start of the 3' part in the
	 * genes, stored as split. The primers are placed the same way and stored as primerpos.
	 */
	public void readValidations(File table, File mapping, File fuseqs, File fuprimers) {
		/** headers: Sample,5' gene,3' gene,Number of paired-end reads,Number of junction reads,Genetic rearrangement validated */
		HashSet<String> VALID = ObjectGetter.toSet("Yes", "Previously reported");

		// Maps column 0 to column 1; a symbol missing here gives a null gene id.
		HashMap<String, String> m = FileUtils.readMap(mapping, "\t", 0, 1);
		System.out.printf("mapping: %s\n", m);

		FileUtils.HeaderedReader hr = FileUtils.getHeaderedReader("\t", table).
				add("Sample", "sample").add("5' gene", "g5").add("3' gene", "g3").
				add("Number of paired-end reads", "npe").
				add("Number of junction reads", "njunc").
				add("Genetic rearrangement validated", "valid");

		Iterator<String> it = FileUtils.getLineIterator(table);
		// The first line is the header and fixes the column positions of the named fields.
		hr.init(it.next());
		Vector<Validated> rv = new Vector<Validated>();

		HashMap<UPair<String>, UPair<String>> fuseqmap = readSeqInfos(fuseqs);

		HashMap<UPair<String>, UPair<String>> fuprimermap = readSeqInfos(fuprimers);
		System.out.printf("got %d fuseqs, %d primers\n", fuseqmap.size(), fuprimermap.size());

		GTFAnnotation gtf = gorg.getAnnot();
		gorg.getGenome();

		while (it.hasNext()) {
			hr.setRecord(it.next());
			// Rows with any other validation value are reported and skipped.
			if (!VALID.contains(hr.getString("valid"))) {
				System.out.printf("not vlaid: %s\n", hr.getString("valid"));
				continue;
			}
			Validated v = new Validated();
			v.state = GeneFusion.ValidationState.VALID;
			v.sample = hr.getString("sample");
			v.gn_5end = m.get(v.gn5_symbol = hr.getString("g5"));
			v.gn_3end = m.get(v.gn3_symbol = hr.getString("g3"));
			v.num_spanning_frags = hr.getInt("npe");
			v.num_junction_frags = hr.getInt("njunc");

			// Sequences and primers are looked up by the symbol pair, as written in the FASTA
			// headers.
			UPair<String> key = UPair.createU(v.gn5_symbol, v.gn3_symbol);
			UPair<String> seqs = fuseqmap.get(key);
			UPair<String> primers = fuprimermap.get(key);

			System.out.printf("add: %s (%s vs %s) seqs: %s primers: %s\n", v, v.gn5_symbol, v.gn3_symbol, seqs, primers);
			// The entry is kept even without sequences, in which case split and primerpos stay
			// unset.
			rv.add(v);
			if (seqs == null) {
				continue;
			}

			/** go through known genes */
			UPair<Integer> genepos = UPair.createU(-1, -1);

			Gene g1 = gtf.getGene(v.gn_5end);
			Gene g2 = gtf.getGene(v.gn_3end);

			PositionLookup pl1 = findSeq(g1, v.gn5_symbol + " sequence", seqs.getFirst(), true);
			PositionLookup pl2 = findSeq(g2, v.gn3_symbol + " sequence", seqs.getSecond(), false);
			genepos.setFirst(pl1.endpos);
			genepos.setSecond(pl2.endpos);

			PositionLookup prim1 = primers == null ? null : findSeq(g1, v.gn5_symbol + " primer", primers.getFirst(), true);
			// The 3' primer is reverse-complemented before the search, and first is false, so the
			// position of its first base is used.
			PositionLookup prim2 = primers == null ? null : findSeq(g2, v.gn3_symbol + " primer", GenomicUtils.reverse_complement(primers.getSecond()), false);
			UPair<Integer> primepos = UPair.createU(-1, -1);
			if (prim1 != null)
				primepos.setFirst(prim1.endpos);
			if (prim2 != null)
				primepos.setSecond(prim2.endpos);

			System.out.printf("GENEPOS: %s\n", genepos);
			// Details are printed only for genes that exist but whose sequence could not be placed
			// exactly.
			if (g1 != null)
				if (pl1.endpos < 0)
					System.out.printf("G1: %s(%s) seq info\n%s\nprimer info\n%s\n", g1.id, v.gn5_symbol, pl1, prim1);

			if (g2 != null) {
				if (pl2.endpos < 0)
					System.out.printf("G2: %s(%s)\nseq info:\n%s\n\nprimer info\n%s\n", g2.id, v.gn3_symbol, pl2, prim2);
			}

			// A -1 in either slot means that part was not placed.
			v.split = genepos;
			v.primerpos = primepos;

		}

		System.out.printf("got %d validations\n", rv.size());
		// Grouping by sample replaces any earlier validations.
		validations = ObjectGetter.buildReverseMultiMap(rv, (ObjectGetter.MapGetter<Validated, String>)v -> v.sample);
		updateValidationKeys();

	}

	/**
	 * Counts accumulated by readResults. sample_infos holds, per sample, a list of (replicate
	 * number, method name to predictions); m2validations holds (valid calls, all calls) per
	 * method; nallvalids sums the validation counts over every replicate.
	 */
	public static class ValidationResults {
		HashMap<String, Vector<Pair<Integer, HashMap<String, Vector<GeneFusion>>>>> sample_infos
		= new HashMap<String, Vector<Pair<Integer, HashMap<String, Vector<GeneFusion>>>>>();
		HashMap<String, UPair<Integer>> m2validations = new HashMap<String, UPair<Integer>>();
		int nallvalids = 0;

		/**
		 * The first slot takes nvalid and the second nall. Example: update("m", 10, 3) called
		 * twice yields (6, 20).
		 */
		public void update(String method, int nall, int nvalid) {
			UPair<Integer> old = m2validations.get(method);
			if (old == null)
				old = UPair.createU(0, 0);
			old.setFirst(old.getFirst() + nvalid);
			old.setSecond(old.getSecond() + nall);

			m2validations.put(method, old);
		}
	}

	/**
	 * Keeps the elements of v at indices where dims is non-zero and drops nulls. Example: v
	 * [a,b,c] with dims [1,0,1] gives the tuple (a,c); with minsize 2, dims [0,1,0] gives null.
	 * dims must not be longer than v.
	 */
	public static <A> Tuple getElemTuple(final Vector<A> v, Vector<Integer> dims, int minsize) {
		Vector<A> f = ObjectGetter.filter(ObjectGetter.mapIndex(dims.size(), _i -> dims.get(_i) == 0 ? null : v.get(_i)),
				_m -> _m != null);
		if (f.size() < minsize)
			return null;
		Tuple t = new Tuple(f.size());
		ObjectGetter.applyIndex(f.size(), _i -> t.set(_i, f.get(_i)));
		return t;
	}

	@Override
	public boolean validate(String sample, Vector<GeneFusion> gfs) {
		log.info("will validate sample: %s\n", sample);
		HashSet<UPair<String>> valids = validation_keys.get(sample);
		if (valids == null || valids.size() == 0) {
			return false;
		}
		log.info("%s got %s validations: %s", sample, valids.size(), valids);
		// Calls that share a gene pair collapse to one map entry, so only the call kept for that
		// key has its state set.
		HashMap<UPair<String>, GeneFusion> callmap = ObjectGetter.buildReverseMap(gfs, gf -> UPair.createU(gf.gn_5end, gf.gn_3end));
		for (Map.Entry<UPair<String>, GeneFusion> ge : callmap.entrySet()) {
			UPair<String> u = ge.getKey();
			GeneFusion g = ge.getValue();
			if (valids.contains(u))
				g.state = GeneFusion.ValidationState.VALID;

			else {
				if (valids.contains(UPair.swapU(u))) {
					g.state = GeneFusion.ValidationState.INVERSE_VALID;
				}
			}
		}
		return true;
	}

	/** test if at least minmates mates are observed for a putative 5p/3p gene fusion */
	public class CSContextFilterer implements ObjectGetter.Filterer<GeneFusion> {
		/**
		 * Read-id sets from the current sample's context data: excluded comes from the
		 * transcriptome set, and gexcluded from the genome or combined set. Both stay null until
		 * initSample runs.
		 */
		BitSet excluded = null;
		BitSet gexcluded = null;
		int min_mates;
		int min_splits;
		int max_mismatch = 1;
		boolean check_context;
		boolean use_combined_context;

		CSContextFilterer(int min_mates, int min_splits, boolean check_context, boolean use_combined_context) {
			this.min_mates = min_mates;
			this.min_splits = min_splits;
			this.check_context = check_context;
			this.use_combined_context = use_combined_context;
		}

		/**
		 * Example: min_mates 2 and min_splits 1 with the combined context give
		 * "combctxfilt.minmates=2.minsplits=1"; readResults appends this to the method name.
		 */
		public String getName() {return String.format("%sfilt.minmates=%d.minsplits=%d",
				(use_combined_context ? "combctx" : (check_context ? "ctx" : "")), min_mates, min_splits);
		}

		/**
		 * Must run for each replicate before filter when check_context is set, because the bit
		 * sets are taken from that sample. Percentages are relative to the context's N.
		 */
		public void initSample(GFSample sample) {
			BitSetXML bxml = sample.getContextXML();
			excluded = bxml.getBitSet("transcriptome", "mm", "3");
			gexcluded = bxml.getBitSet("genome", "mm", "3");
			if (use_combined_context)
				gexcluded = sample.getCombinedContextXML().getBitSet("combined");
			System.out.printf("EXCLUDED for %s: %d (%2.2f) genome :%d (%2.2f)\n", sample, excluded.cardinality(), (excluded.cardinality()*100.0/bxml.getN()),
					gexcluded.cardinality(), (gexcluded.cardinality()*100.0/bxml.getN()));
		}

		@Override
		public boolean filter(GeneFusion gf) {
			ChimeraScanReader.ChimeraScanGF csgf = (ChimeraScanReader.ChimeraScanGF)gf;
			for (ChimeraScanReader.TranscriptMapping tm : csgf.tr_mappings) {
				Vector<ChimeraScanReader.MappedReadPair> mates = tm.getMateReads(max_mismatch);
				Vector<ChimeraScanReader.MappedReadPair> splits = tm.getSplitReads(max_mismatch, 4);
				if (check_context) {
					mates = ObjectGetter.filter(mates, _mr -> !excluded.get(_mr.rid));
					splits = ObjectGetter.filter(splits, _mr -> !gexcluded.get(_mr.rid) && !excluded.get(_mr.rid));
				}
				if (mates.size() >= min_mates && splits.size() >= min_splits)
					return true;
			}
			return false;
		}
	}

	/**
	 * For every validated sample name that also has predictions, each replicate's predictions per
	 * METHOD are validated, counted and stored, then passed through each filter defined for that
	 * method. Per sample, the unions of predicted and valid gene pairs over its replicates are
	 * added to replicate-independent lists. The printed percentages are relative to validation
	 * counts.
	 */
	public ValidationResults readResults(Collection<GFSample> samples) {

		final boolean no_combination = true;

		// junc_filt keeps calls with junction fragments, and valid_filt keeps calls that validate
		// marked VALID; INVERSE_VALID calls do not count.
		ObjectGetter.Filterer<GeneFusion> junc_filt = gf -> gf.num_junction_frags > 0;
		ObjectGetter.Filterer<GeneFusion> valid_filt = gf -> gf.state == GeneFusion.ValidationState.VALID;

		ValidationResults vr = new ValidationResults();

		Vector<String> methods = ObjectGetter.map(METHOD.values(), m -> m.n);
		Vector<Tuple3<METHOD, String, ObjectGetter.Filterer<GeneFusion>>> m2filter =
				ObjectGetter.toVector(
						Tuple3.create(METHOD.CHIMERASCAN, METHOD.CHIMERASCAN.n + ".filt", junc_filt)
				);
		Vector<CSContextFilterer> csfilters = new Vector<CSContextFilterer>();
		// 4 split thresholds times 5 mate thresholds times 3 context modes give 60 ChimeraScan
		// filters, which join junc_filt, all tied to CHIMERASCAN.
		for (int min_split = 1; min_split <= 4; min_split++) {
			for (int min_mate = 0; min_mate <= 4; min_mate++) {
				for (int use_context = 0; use_context < 3; use_context++) {
					/* 0: no context filterin
					 * 1: regular context filter
					 * 2: combined context filter
					 */
					CSContextFilterer csf = new CSContextFilterer(min_mate, min_split, use_context > 0, use_context == 2);
					csfilters.add(csf);
					m2filter.add(Tuple3.create(METHOD.CHIMERASCAN, METHOD.CHIMERASCAN.n + csf.getName(), csf));
				}
			}
		}

		// The method names then list every METHOD name followed by every filter name.
		methods.addAll(ObjectGetter.map(m2filter, _t->_t.get1()));
		/** test for method overlap */
		HashMap<Tuple, Integer> cons = new HashMap<Tuple, Integer>();
		/** the actual intersection hits */
		HashMap<Tuple, HashSet<UPair<String>>> hcons = new HashMap<Tuple, HashSet<UPair<String>>>();

		// Replicates share a name, so grouping by name gives each sample its replicates.
		HashMap<String, HashSet<GFSample>> sample2rep = ObjectGetter.buildReverseMultiMap(samples, (ObjectGetter.MapGetter<GFSample, String>)gfs -> gfs.name);
		Vector<Validated> nonrepl_valids = new Vector<Validated>();
		/** valid calls per method over all samples */
		HashMap<String, Vector<String>> m2valids = new HashMap<String, Vector<String>>();
		HashMap<String, Vector<UPair<String>>> m2norepl_valids = new HashMap<String, Vector<UPair<String>>>();
		HashMap<String, Vector<UPair<String>>> m2norepl_preds = new HashMap<String, Vector<UPair<String>>>();

		for (String n : validations.keySet()) { // ----------- sample ------
			HashSet<GFSample> sampleset = sample2rep.get(n);
			// Validated samples without predictions are skipped and add nothing to any total.
			if (sampleset == null || sampleset.size() == 0) {
				System.out.printf("no predictions for %s got: %s\n", n, sample2rep.keySet());
				continue;
			}

			HashSet<Validated> valids = validations.get(n);
			nonrepl_valids.addAll(valids);

			Vector<Pair<Integer, HashMap<String, Vector<GeneFusion>>>> sdata =
					new Vector<Pair<Integer, HashMap<String, Vector<GeneFusion>>>>();

			System.out.printf("%s %d replicates: %d validations\n", n, sampleset.size(), valids.size());
			// per method union of predictions over all replicates
			HashMap<String, HashSet<UPair<String>>> m2union_valids = new HashMap<String, HashSet<UPair<String>>>();
			HashMap<String, HashSet<UPair<String>>> m2union_preds = new HashMap<String, HashSet<UPair<String>>>();

			for (GFSample gfs : sampleset) {
				// The filters load this replicate's context bit sets before any filtering.
				ObjectGetter.apply(csfilters, csf -> csf.initSample(gfs));
				// Validations are counted again for each replicate, e.g. 3 replicates with 5
				// validations add 15.
				vr.nallvalids += valids.size();
				HashMap<String, Vector<GeneFusion>> mdata = new HashMap<String, Vector<GeneFusion>>();

				for (METHOD m : METHOD.values()) {
					Vector<GeneFusion> res = gfs.getPredictions(m);
					if (res == null) {
						continue;
					}

					// Sets the states on res in place, which valid_filt below depends on.
					validate(gfs.name, res);
					//JUST log valids and predictions with unique positon
					Vector<GeneFusion> valid_gfs = ObjectGetter.filter(res, valid_filt);
					ObjectGetter.apply(res, gf -> MapBuilder.update(m2union_preds, m.n, UPair.createU(gf.gn_5end, gf.gn_3end)));
					ObjectGetter.apply(valid_gfs, gf -> MapBuilder.update(m2union_valids, m.n, UPair.createU(gf.gn_5end, gf.gn_3end)));
					//log ALL positions but use position only once per sample
					ObjectGetter.apply(valid_gfs, gf -> MapBuilder.updateV(m2valids, m.n, gfs + ":" + gf.gn_5end + "." + gf.gn_3end));
					vr.update(m.n, res.size(), valid_gfs.size());
					mdata.put(m.n, res);

					for (Tuple3<METHOD, String, ObjectGetter.Filterer<GeneFusion>> filtinfo : ObjectGetter.filter(m2filter, _t -> _t.get0() == m)) {
						String filtname = filtinfo.get1();
						Vector<GeneFusion> fres = ObjectGetter.filter(res, filtinfo.get2());
						mdata.put(filtname, fres);
						// Filtering the valid calls directly yields the valid calls that pass the
						// filter.
						Vector<GeneFusion> valid_ff = ObjectGetter.filter(valid_gfs, filtinfo.get2());

						vr.update(filtname, fres.size(), valid_ff.size());
						ObjectGetter.apply(fres, gf -> MapBuilder.update(m2union_preds, filtname, UPair.createU(gf.gn_5end, gf.gn_3end)));
						ObjectGetter.apply(valid_ff, gf -> MapBuilder.update(m2union_valids, filtname, UPair.createU(gf.gn_5end, gf.gn_3end)));
						//log ALL positions but use position only once per sample
						ObjectGetter.apply(valid_ff, gf -> MapBuilder.updateV(m2valids, filtname, gfs + ":" + gf.gn_5end + "." + gf.gn_3end));

					}

				}
				sdata.add(Pair.create(gfs.repl_no, mdata));
				// The method-combination block below is skipped while no_combination is true.
				if (no_combination)
					continue;

				//test intersections of method combinations
				IncrementableVector iv = new IncrementableVector(ObjectGetter.mapIndex(methods.size(), _i -> 2));
				while (iv.hasNext()) {
					Tuple t = getElemTuple(methods, iv.next(), /* at least two */2);
					if (t == null)
						continue;
					Set<UPair<String>> vhits = null;

					for (String _m : ObjectGetter.mapIndex(t.cardinality(), _i -> t.getAsString(_i))) {
						HashSet<UPair<String>> mhits = ObjectGetter.mapToSet(ObjectGetter.filter(mdata.get(_m), valid_filt), gf -> UPair.createU(gf.gn_5end, gf.gn_3end));
						vhits = (vhits == null ? mhits : SetInfo.intersect(mhits, vhits));
					}
					System.out.printf("test %s res: %d\n ", t, vhits.size());
					MapBuilder.update(cons, t, vhits.size());
					ObjectGetter.apply(vhits, s -> MapBuilder.update(hcons, t, s));

				}
			}
			// The union sets are appended once per sample, so a pair found in several replicates
			// of one sample appears once, while a pair found in two samples appears twice.
			for (Map.Entry<String, HashSet<UPair<String>>> ee : m2union_valids.entrySet()) {
				Vector<UPair<String>> eev = m2norepl_valids.get(ee.getKey());
				if (eev == null) {
					m2norepl_valids.put(ee.getKey(), eev = new Vector<UPair<String>>());
				}
				eev.addAll(ee.getValue());
			}
			for (Map.Entry<String, HashSet<UPair<String>>> ee : m2union_preds.entrySet()) {
				Vector<UPair<String>> eev = m2norepl_preds.get(ee.getKey());
				if (eev == null) {
					m2norepl_preds.put(ee.getKey(), eev = new Vector<UPair<String>>());
				}
				eev.addAll(ee.getValue());
			}
			vr.sample_infos.put(n, sdata);
		}

		System.out.printf("METHOD RESULTS\n\n\n");

		for (Map.Entry<String, Vector<String>> ee : m2valids.entrySet()) {
			System.out.printf("%s\n", ee.getKey());
			for (String u : ee.getValue()) {
				System.out.printf("%s\n", u);
			}

			System.out.printf("\n\n\n");
		}

		// Percentage factor over the replicate-independent validations: with 50 validations, each
		// count is multiplied by 2.0. Prediction counts use the same base.
		double norepl_norm = 100.0 / nonrepl_valids.size();
		System.out.printf("repl independent validations: %d\n", nonrepl_valids.size());
		Vector<String> mn = ObjectGetter.toVector(m2norepl_valids.keySet());
		// Methods with the most validations come first, and ties rank fewer predictions higher
		// through the negated count.
		mn = ObjectGetter.sort(mn, _n -> Pair.create(m2norepl_valids.get(_n).size(), -m2norepl_preds.get(_n).size()), /*reverse*/true);
		for (String methodname : mn) {
			int c = m2norepl_valids.get(methodname).size();
			int p = m2norepl_preds.get(methodname).size();
			System.out.printf("\t%s: found: %d (%2.2f%%) pred: %d (%2.2f%%)\n",
					methodname, c, c * norepl_norm, p, p * norepl_norm);
		}

		System.out.printf("all together %d(%d) validations (rep mult)\n",
				NumUtils.sum(validations.values(), si -> si.size()), vr.nallvalids);

		// Replicate-weighted base, e.g. 15 for 5 validations in 3 replicates.
		double norm = 100.0 / vr.nallvalids;
		mn = ObjectGetter.sort(mn, _n -> Pair.create(vr.m2validations.get(_n).getFirst(), -vr.m2validations.get(_n).getSecond()), /*reverse*/true);

		for (String m : mn) {
			UPair<Integer> res = vr.m2validations.get(m);
			if (res == null)
				continue;
			System.out.printf("\t%s v: %d(%2.2f%%) pred: %d (%2.2f%%)\n",
					m, res.getFirst(), res.getFirst() * norm, res.getSecond(), res.getSecond() * norm);
		}

		if (no_combination)
			return vr;

		IncrementableVector iv = new IncrementableVector(ObjectGetter.mapIndex(methods.size(), _i -> 2));
		while (iv.hasNext()) {
			Tuple t = getElemTuple(methods, iv.next(), /* at least two */2);
			if (t == null)
				continue;
			System.out.printf("\t%s: %d\n", t, cons.get(t));
			if (hcons.get(t) == null)
				continue;
			for (UPair<String> up : hcons.get(t)) {
				System.out.printf("%s.%s\n", up.getFirst(), up.getSecond());
			}
			System.out.printf("\n\n\n");
		}

		for (String si : vr.sample_infos.keySet()) {
			Vector<Pair<Integer, HashMap<String, Vector<GeneFusion>>>> data = vr.sample_infos.get(si);
			// Only samples with at least two replicates, or the one named "negative", are compared
			// across replicates.
			if (!si.equals("negative") && data.size() < 2)
				continue;

			System.out.printf("%s %d replicates\n", si, data.size());
			HashSet<Validated> valids = validations.get(si);
			//create validation key set
			HashSet<UPair<String>> vs = ObjectGetter.mapToSet(valids, gf -> UPair.createU(gf.gn_5end, gf.gn_3end));

			for (String m : methods) {
				Vector<Vector<GeneFusion>> res = ObjectGetter.map(data, p -> p.getSecond().get(m));
				// Methods missing from any replicate are skipped.
				if (ObjectGetter.filter(res, r -> r == null).size() > 0) {
					continue;
				}

				Vector<Set<UPair<String>>> calls = ObjectGetter.map(res, vg -> ObjectGetter.mapToSet(vg, gf->UPair.createU(gf.gn_5end, gf.gn_3end)));
				// Pairs called in every replicate, printed alongside the per-replicate call and
				// valid counts.
				Set<UPair<String>> c_calls = SetInfo.intersect(calls);
				System.out.printf("\t%s calls: %s valids: %s is: %d valid: %d\n", m, ObjectGetter.map(calls, c -> c.size()),
						ObjectGetter.map(calls, c -> SetInfo.intersect(c, vs).size()),
						c_calls.size(),
						SetInfo.intersect(vs, c_calls).size());
			}

		}

		return vr;
	}

}
