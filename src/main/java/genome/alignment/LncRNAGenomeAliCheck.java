/*
 * Finds pairs of lncRNAs, one from each of two organisms, that fall in the same Multiz alignment
 * block. Regions whose biotype is in GTFAnnotation.LNCRNA_TYPES are indexed per chromosome in one
 * interval forest per organism. Each listed MAF file is then scanned in parallel, and getRegions
 * maps each organism's aligned segments to overlapping same-strand regions. Blocks hitting regions
 * on both sides add every cross-organism pair, with a base-pair value, to one map shared by all
 * threads. That map is written as a tab-separated table, one row per pair.
 */
package genome.alignment;

import genome.GTFAnnotation;
import genome.reads.readcount.FileBasedIsoformRegionGetter;
import genome.reads.readcount.MultiIsoformRegion;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Vector;

import lmu.utils.FileUtils;
import lmu.utils.KeyedIntervalForest;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;
import lmu.utils.ThreadUtils;
import lmu.utils.UPair;

/**
 * given Multiz MAF, find syntenic relations lncRNAs
 */
public class LncRNAGenomeAliCheck {
	/**
	 * Shared instance returned for null or empty input, so callers must only read the result,
	 * never add to it.
	 */
	static HashSet<MultiIsoformRegion> EMPTY = new HashSet<MultiIsoformRegion>();
	public static HashSet<MultiIsoformRegion> getRegions(Vector<AliElem> alis,KeyedIntervalForest<MultiIsoformRegion,String> forest)
	{
		if (alis == null || alis.size() == 0)
			return EMPTY;
		HashSet<MultiIsoformRegion> result = new HashSet<MultiIsoformRegion>();
		for (AliElem e:alis)
		{
			// The segment's chromosome name loses its first three characters to match the forest
			// keys, and the query runs from start to start + length. Only regions whose strand
			// equals the segment's strand are kept.
			result.addAll(ObjectGetter.filter(forest.getIntersecting(e.chr.substring(3),e.start,e.start + e.length),region -> region.strand.booleanValue() == e.strand));
		}
		return result;
	}
	public static void main(String[] args)
	{
		SimpleOptionParser cmd = new SimpleOptionParser("maflist","org1","org2","org1annot","org2annot","nthreads","o","alioutd");
		cmd.setFile("maflist");
		cmd.setFile("org1annot"); cmd.setFile("org2annot");
		cmd.setInt("nthreads");
		cmd.setDir("alioutd");
		cmd.setDefault("nthreads","10");
		cmd.setDefault("org1","mm10"); cmd.setDefault("org2","hg19");
		cmd.setOptional(new String[]{"alioutd"});
		if (!OptionParser.parseParams(args,true,false,true,true, cmd))
			return;
		int ntrheads = cmd.getInt("nthreads");
		FileBasedIsoformRegionGetter org1Getter = new FileBasedIsoformRegionGetter(cmd.getFile("org1annot"),null,null);
		FileBasedIsoformRegionGetter org2Getter = new FileBasedIsoformRegionGetter(cmd.getFile("org2annot"),null,null);
		KeyedIntervalForest<MultiIsoformRegion,String> forest1 
		= new KeyedIntervalForest<MultiIsoformRegion,String>(p -> p.chr,p -> p.start,p -> p.end);
		KeyedIntervalForest<MultiIsoformRegion,String> forest2 
		= new KeyedIntervalForest<MultiIsoformRegion,String>(p -> p.chr,p -> p.start,p -> p.end);
		// The same filter builds both forests and gives the counts printed before and after the
		// scan.
		ObjectGetter.Filterer<MultiIsoformRegion> F = region -> GTFAnnotation.LNCRNA_TYPES.contains(region.biotype);
		ObjectGetter.filter_and_apply(org1Getter.getRegions(),F,region -> forest1.add(region));
		ObjectGetter.filter_and_apply(org2Getter.getRegions(),F,region -> forest2.add(region));
		String org1 = cmd.getValue("org1");
		String org2 = cmd.getValue("org2");
		System.out.printf("added annotations %s: %d %s: %d\n",org1,ObjectGetter.filteredSize(org1Getter.getRegions(),
				F),org2,ObjectGetter.filteredSize(org2Getter.getRegions(),F));
		Vector<String> orgs = ObjectGetter.toVector(new String[]{org1,org2});
		File alioutd = cmd.getOptionalFile("alioutd");
		HashMap<UPair<MultiIsoformRegion>,Integer> alis = new HashMap<UPair<MultiIsoformRegion>,Integer>();
		HashMap<String,Integer> lengths2 = new HashMap<String,Integer>();
		int checkable = 0;
		HashMap<String,Integer> org2numalis = new HashMap<String,Integer>();
		HashMap<String,Integer> org2numalis_mirnatarget = new HashMap<String,Integer>();
		int[] total = new int[3];
		// One lambda runs per MAF path listed in maflist, with ntrheads passed as the thread
		// count. So alis and total are shared and are only changed inside synchronized blocks.
		ThreadUtils.runLambdas(FileUtils.readPaths(cmd.getFile("maflist")),f -> {
			// The chromosome is the file name up to the first dot, minus its first three
			// characters: "chr12.maf" gives "12". It also names the per-file output "chr12.maf" in
			// alioutd.
			MAFReader.MAFIterator mi = new MAFReader.MAFIterator(f); String fchr = f.getName().split("\\.")[0].substring(3);
			PrintWriter alipw = alioutd == null ? null : FileUtils.getWriter(alioutd,"chr" + fchr + ".maf");
			int nproc = 0; int oneside = 0;
			while (mi.hasNext())
			{
				MAFReader.AlignmentEntry ae = mi.next();
				nproc++;
				if (nproc % 10000 == 0)
				{
					System.out.printf("%s after %d got %d entry pairs onside: %d\n",
							f.getName(),nproc,alis.size(),oneside);
				}
				Vector<AliElem> v1 = ae.org2ali.get(org1);
				Vector<AliElem> v2 = ae.org2ali.get(org2);
				// A block must contain both organisms, or there is nothing to pair.
				if (v1 == null || v2 == null)
					continue;
				HashSet<MultiIsoformRegion> h1 = getRegions(v1,forest1);
				HashSet<MultiIsoformRegion> h2 = getRegions(v2,forest2);
				if (h1.size() == 0 && h2.size() == 0)
					continue;
				// Both org1 and org2 are present here, so write(orgs, ...) cannot hit its
				// missing-organism exception.
				if (alipw != null)
					ae.write(orgs,alipw);
				// oneside counts blocks with regions on exactly one side: it is raised for every
				// block that gets this far and lowered again when both sides have regions.
				oneside++;
				if (h1.size() != 0 && h2.size() != 0)
				{
					oneside--;
					// Each side contributes its largest aligned_length, and the smaller of the two
					// is used: maxima of 120 and 95 give 95.
					int L = Math.min(NumUtils.max(v1,elem -> elem.aligned_length), NumUtils.max(v2,elem -> elem.aligned_length));
					synchronized (alis) {
						// Every (org1 region, org2 region) combination from the block is passed to
						// MapBuilder.update with L.
						ObjectGetter.apply(ObjectGetter.getPairs(
								ObjectGetter.toVector(h1), ObjectGetter.toVector(h2)), p -> MapBuilder.update(alis, p, L));
					}
				}
			}
			if (alipw != null)
				alipw.close();
			// Per-file counts are merged once, after the file is done, to keep locking out of the
			// inner loop.
			synchronized (total) {
				total[0] += nproc; total[1] += oneside;
			}
		},ntrheads,500,true,1,null);
		System.out.printf("finished %d entry pairs onside: %d pairs: %d\n",total[0],total[1],alis.size());
		PrintWriter pw = cmd.getWriter("o");
		pw.printf("%s_name\t%s_loc\t%s_name\t%s_loc\tbp\n",org1,org1,org2,org2);
		// Each pair yields a row of name and location for both regions plus the stored bp value.
		ObjectGetter.apply(alis.entrySet(),entry  -> {
			UPair<MultiIsoformRegion> p = entry.getKey();
			pw.printf("%s\t%s\t%s\t%s\t%d\n",p.getFirst().name,p.getFirst().getLocationInfo(),
			p.getSecond().name,p.getSecond().getLocationInfo(),entry.getValue());
		});
		pw.close();
		System.out.printf("annotations %s: %d %s: %d\n",org1,ObjectGetter.filteredSize(org1Getter.getRegions(),
				F),org2,ObjectGetter.filteredSize(org2Getter.getRegions(),F));
	}
}
