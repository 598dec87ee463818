/*
 * Reads MAF alignment files block by block and checks whether miRNA seed hits are conserved across
 * organisms. MAFIterator skips headers and blank lines and builds one AlignmentEntry per block,
 * grouping its aligned elements by organism. main indexes the seed hits by chromosome and only
 * reads MAF files for chromosomes that have hits. In each block, a hit whose seed lies wholly
 * inside a reference-organism element gets its seed bases compared with every other organism's
 * element over the same columns. Matches with at most two mismatches are stored in the hit's
 * org2mm, and all hits are finally written as a CSV table.
 */
package genome.alignment;

import java.io.File;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.KeyedIntervalForest;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.PeakableIterator;
import lmu.utils.Region1D;
import lmu.utils.SimpleOptionParser;
import lmu.utils.tuple.Tuple3;

/**
 * MAF -> <chr,start,length,org,...> string representation
 */
public class MAFReader {
	PeakableIterator<String> lineIt;
	public MAFReader(Iterator<String> lineIt)
	{
		this.lineIt = new PeakableIterator<String>(lineIt);
	}
	public static void main(String[] args)
	{
		SimpleOptionParser cmd = new SimpleOptionParser("maflist","checkmirnahits","reforg","humankey","o");
		cmd.setFile("maflist"); cmd.setFile("checkmirnahits");
		cmd.setDefault("reforg", "mm10");
		cmd.setDefault("humankey", "hg19");
		if (!OptionParser.parseParams(args, true,false,true,true, cmd))
			return;
		String reforg = cmd.getValue("reforg");
		String humankey = cmd.getValue("humankey");
		// Hits are keyed by chromosome and spanned from the first to the last coordinate of their
		// seed region.
		KeyedIntervalForest<MiRNASeedHitAlignment,String> queries = new KeyedIntervalForest<MiRNASeedHitAlignment,String>(p -> p.chr,p -> p.rv.getX1(), p -> p.rv.getX2());
		System.out.printf("will read mirnahits\n");
		Vector<MiRNASeedHitAlignment> hits = ObjectGetter.toVector(MiRNASeedHitAlignment.getIterator(cmd.getFile("checkmirnahits"),false));
		HashSet<String> needed_chrs = ObjectGetter.mapToSet(hits, h -> h.chr);
		ObjectGetter.apply(hits,h -> queries.add(h));
		System.out.printf("mirnahits read in ready\n");
		File of = cmd.getFile("o");
		int nproc = 0;
		HashMap<String,Integer> org2size = new HashMap<String,Integer>();
		int checkable = 0;
		HashMap<String,Vector<Integer>> org2minmm = new HashMap<String,Vector<Integer>>();
		HashMap<String,Integer> numorgwithmm = new HashMap<String,Integer>();
		for (File f:FileUtils.readPaths(cmd.getFile("maflist")))
		{
			String fchr = f.getName().split("\\.")[0].substring(3);
			if (!needed_chrs.contains(fchr))
			{
				System.out.printf("%s -> chr: >%s< has no query, skip it!\n",f.getName(),fchr);
				continue;
			}
			MAFIterator mi = new MAFIterator(f);
			while (mi.hasNext())
			{
				AlignmentEntry ae = mi.next();
				ObjectGetter.apply(ae.org2ali.entrySet(),entry -> MapBuilder.update(org2size, entry.getKey(),
						NumUtils.max(entry.getValue(),elem -> elem.length)));
				Vector<Pair<AliElem,MiRNASeedHitAlignment>> q = new Vector<Pair<AliElem,MiRNASeedHitAlignment>>();
				boolean gotq = false;
				for (AliElem ai:ae.org2ali.get(reforg))
				{
					// Only hits whose seed is fully inside the element are paired with it. For an
					// element with start 100 and length 50, a seed from 110 to 130 is kept, but
					// one from 140 to 151 is not, because 151 is not below 150.
					q.addAll(ObjectGetter.filter_and_map(queries.getIntersecting(ai.chr.substring(3),ai.start,ai.start + ai.length),
						hit -> hit.rv.getX1() >= ai.start && hit.rv.getX2() < ai.start + ai.length,hit -> Pair.create(ai, hit)));
				}
				nproc++;
				if (nproc % 10000 == 0)
				{
					Vector<MiRNASeedHitAlignment> checked = ObjectGetter.filter(hits, h -> h.org2mm != null);
					System.out.printf("after: %d elems  checkable: %d / %d\n",nproc,checked.size(),hits.size());
				}
				if (q.size() == 0)
					continue;
				// checkable counts blocks holding at least one contained seed.
				checkable++;
				System.out.printf("got %d: %s queries to %s\n", q.size(),q,ae.org2ali.get(reforg));
				for (Pair<AliElem,MiRNASeedHitAlignment> e:q)
				{
					AliElem ai = e.getFirst();
					MiRNASeedHitAlignment mh = e.getSecond();
					if (mh.org2mm == null)
						mh.org2mm = new HashMap<String, Vector<Tuple3<AliElem, Integer, Integer>>>();
					int offset = mh.rv.getX1() - ai.start;
					HashMap<Integer, Integer> g2l = ai.getGlob2Loc();
					Vector<Integer> poslist = new Vector<Integer>();
					// Each genomic coordinate of each seed sub-region, with the end excluded, is
					// turned into a local position through getGlob2Loc. Coordinates missing from
					// that map become null entries.
					for (Region1D r: mh.rv.getRegions())
					{
						for (int x = r.getX1();x < r.getX2();x++)
						{
							poslist.add(g2l.get(x));
						}
					}
					String REFSTR = ai.getString(poslist).toUpperCase();
					for (Map.Entry<String,Vector<AliElem>> ee:ae.org2ali.entrySet())
					{
						if (ee.getKey().equals(ai.org))
							continue;
						// The seed length is the largest possible mismatch count, so it is the
						// starting minimum.
						int minmm = REFSTR.length();
						for (AliElem aee:ee.getValue())
						{
							Vector<Integer> globposlist = aee.getGlobalPositions(poslist);
							// Every seed position must map in the other element, and the mapped
							// span must have no gaps. Seven positions mapping to 500..506 give 506
							// - 500 + 1 = 7 and pass. 500..507 gives 8 and is skipped.
							if (ObjectGetter.filteredSize(globposlist,pos -> pos != null) != REFSTR.length())
								continue;
							int glength = globposlist.get(globposlist.size() - 1) - globposlist.get(0) + 1;
							if (glength != REFSTR.length())
								continue;
							String check = aee.getString(poslist).toUpperCase();
							int mm = 0;
							// Both strings are upper-cased, so case differences in the bases never
							// count as mismatches.
							for (int j = 0;j < REFSTR.length();j++)
								if (check.charAt(j) != REFSTR.charAt(j))
									mm++;
							minmm = Math.min(minmm, mm);
							// The minimum is taken over all elements first, but only elements with
							// at most two mismatches are stored, as (element, mismatches, first
							// mapped position).
							if (mm > 2) continue;
							MapBuilder.updateV(mh.org2mm,ee.getKey(),Tuple3.create(aee,mm,aee.getFirstMapped(poslist)));
						}
						// An organism enters org2minmm only if its best element has at most two
						// mismatches.
						if (minmm > 2) continue;
						MapBuilder.updateV(org2minmm, ee.getKey(), minmm);
					}
				}
			}
		}
		// The extra column is labelled "human" and filled from each hit's minimum mismatch count
		// for humankey.
		MiRNASeedHitAlignment.toTable(hits, "human",humankey,null).writeCSV(of);
	}
	private static Integer minMismatchToOrg(String humankey, MiRNASeedHitAlignment c)
	{
		return c.getMinMismatchToOrg(humankey);
	}
	private static Integer numOrgsWithMaxMM(int mm,MiRNASeedHitAlignment m)
	{
		return m.getNumOrgWithMaxMM(mm);
	}
	/**
	 * One MAF block, from its "a" line up to the blank line that ends it, with elements grouped by
	 * organism in file order.
	 */
	static class AlignmentEntry
	{
		double score;
		HashMap<String,Vector<AliElem>> org2ali = new HashMap<String,Vector<AliElem>>();
		AlignmentEntry(PeakableIterator<String> it)
		{
			// The iterator must sit on a line starting with 'a', or construction fails.
			if (it.peak() == null || it.peak().length() == 0 || it.peak().charAt(0) != 'a')
				throw new FRuntimeException("invalid alignment entry start: >%s<",it.peak());
			// The score is the text after the first '=': "a score=1234.5" gives 1234.5.
			score = Double.parseDouble(it.next().split("=")[1]);
			while (it.hasNext())
			{
				String l = it.next();
				// The blank separator is consumed here, so the next block starts cleanly.
				if (l.length() == 0) break;
				if (l.charAt(0) == 'i') continue;
				AliElem ae = new AliElem(l);
				// Elements with zero aligned length, or whose info is "I", are parsed but not
				// stored.
				if (0 != ae.aligned_length && !ae.info.trim().equals("I"))
					MapBuilder.updateV(org2ali,ae.org,ae);
			}
		}
		public void write(PrintWriter pw)
		{
			write(org2ali.keySet(),pw);
		}
		/**
		 * Writes the score line, then the elements of each requested organism in the given order,
		 * then a blank line. An organism absent from the block raises an exception.
		 */
		public void write(Collection<String> orgs,PrintWriter pw)
		{
			pw.printf("a score=%.5f\n",score);
			for (String org:orgs)
			{
				Vector<AliElem> v = org2ali.get(org);
				if (v == null)
					throw new FRuntimeException("cannot write alignment for requested org: >%s< no entry for it, got: %s",org,org2ali.keySet());
				ObjectGetter.apply(v, ae -> ae.write(pw));
			}
			pw.println();			
		}
	}
	static class MAFIterator implements Iterator<AlignmentEntry>
	{
		PeakableIterator<String> lineIt = null;
		public MAFIterator(File f)
		{
			PeakableIterator<String> p = new PeakableIterator<String>(FileUtils.getLineIterator(f));
			// Leading "#" header lines are skipped once. After that, hasNext skips blank and
			// "#" lines before the next entry.
			while (p.hasNext() && p.peak().startsWith("#"))
				p.next();
			lineIt = p;
		}
		
		@Override
		public boolean hasNext() {
			// hasNext skips blank and "#" lines up to the next block. It must run before each
			// next(), because next() builds an AlignmentEntry directly from the current line.
			while (lineIt.hasNext() && (lineIt.peak().length() == 0 || lineIt.peak().startsWith("#")))
				lineIt.next();
			return lineIt.hasNext();
		}

		@Override
		public AlignmentEntry next() {
			return new AlignmentEntry(lineIt);
		}
		
	}

}
