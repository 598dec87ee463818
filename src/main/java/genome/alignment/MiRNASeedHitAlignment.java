/*
 * Holds one row of a tab-separated miRNA seed-hit table: miRNA, chromosome, strand and seed
 * region, which also fill the four tuple slots, plus target, p-value and MFE. When the table has a
 * matchinfo column, its entries are parsed back into org2mm, grouped by organism. toTable writes
 * hits out with counts of organisms matched within 0, 1 and 2 mismatches. Its matchinfo column
 * uses the same org:chr:strand:mm:pos format that parseShortRepres reads, so output tables can be
 * read back with got_alignment set.
 */
package genome.alignment;

import genome.GenomicUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.DataTable;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.RegionVector;
import lmu.utils.StringUtils;
import lmu.utils.tuple.Tuple3;
import lmu.utils.tuple.Tuple4;

/**
 * mirna-(seedregion+)-> single matching alignment => best matching
 */
public class MiRNASeedHitAlignment extends Tuple4<String,String,Boolean,RegionVector>{
	String chr; //4 288221054 4 288221125 14:4288221054-4288221125
	RegionVector rv;
	String target;
	String miRNA;
	double pval;
	double mfe;
	boolean strand;
	static FileUtils.StringSplitter SP1 = FileUtils.getRecordSplitter(";");
	static FileUtils.StringSplitter SP2 = FileUtils.getRecordSplitter(":");
	HashMap<String, Vector<Tuple3<AliElem,Integer,Integer>>> org2mm = null; // org -> (alignment element, mismatches, first mapped position)
	/**
	 * Per-organism lists of hits, read by toTable to fill its "matched_" columns.
	 */
	HashMap<String,Vector<MiRNASeedHitAlignment>> matched_hits = new HashMap<String,Vector<MiRNASeedHitAlignment>>();
	MiRNASeedHitAlignment(FileUtils.HeaderedReader hr,boolean got_alignment)
	{
		super(hr.getString("miRNA"),hr.getString("chr"),GenomicUtils.getStrand(hr.getString("strand")),
				RegionVector.parseSimpleRepresentation(hr.getString("seedregion")));
		chr = get1();
		// The "chr" prefix is removed from both the field and tuple slot 1, so "chr4" is stored as
		// "4".
		if (chr.startsWith("chr"))
			set1((chr = chr.substring(3)));
		rv = get3();
		target = hr.getString("target");
		strand = get2();
		miRNA = get0();
		pval = hr.getDbl("pval"); mfe = hr.getDbl("mfe");
		// Without alignment data, org2mm stays null and every count on this hit reports no
		// matches.
		if (!got_alignment) return;
		for (Tuple3<AliElem,Integer,Integer> t:ObjectGetter.map(SP1.split(hr.getString("matchinfo")), line -> parseShortRepres(line)))
		{
			if (org2mm == null)
				org2mm = new HashMap<String,Vector<Tuple3<AliElem,Integer,Integer>>>();
			MapBuilder.updateV(org2mm,t.get0().org,t);
		}
	}
	Tuple3<AliElem,Integer,Integer> parseShortRepres(String s)
	{ //org:chr:strand:mm:seedmappedpos
		// Fields are organism, chromosome, strand, mismatches and first mapped position. Any parse
		// failure is rethrown with the offending entry included.
		String[] sp = SP2.split(s);
		FileUtils.converter.set(sp);
		try
		{
		return Tuple3.create(new AliElem(sp[0],sp[1],GenomicUtils.getStrand(sp[2])), FileUtils.converter.toInt(3),FileUtils.converter.toInt(4));
		}
		catch (Exception e)
		{
			throw new FRuntimeException("error: %s at input: %s",e,e.getMessage(),s);
		}
	}
	/**
	 * Produces one matchinfo entry from a stored tuple, in the field order parseShortRepres reads.
	 */
	String getShortRepres(Tuple3<AliElem,Integer,Integer> t)
	{
		AliElem elem = t.get0();
		return String.format("%s:%s:%c:%d:%d",
				elem.org,elem.chr,GenomicUtils.getStrand(elem.strand),t.get1(),t.get2());
	}
	int getMinMismatchToOrg(String key)
	{
		// -1 means nothing is recorded for that organism. Otherwise the result is the smallest
		// mismatch count among its elements: stored counts 2 and 0 give 0.
		if (org2mm == null || org2mm.get(key) == null)
			return -1;
		return NumUtils.min(org2mm.get(key), p -> p.get1());
	}
	public static Iterator<MiRNASeedHitAlignment> getIterator(File f,boolean got_alignments)
	{
		Vector<String> header = FileUtils.getHeaders(f);
		FileUtils.HeaderedReader hr = FileUtils.getHeaderedReader("\t").add("chr","target","strand","miRNA","pval","mfe");
		// The seed column is looked up under either "seedregion" or "seed", depending on which the
		// header holds.
		hr.addOneVariant("seedregion",header, "seedregion","seed");
		if (got_alignments)
			hr.add("matchinfo");
		// Rows are converted lazily, one hit per row as the iterator advances.
		return ObjectGetter.getTransformedIterator(FileUtils.getHrIterator(f,hr),reader -> new MiRNASeedHitAlignment(reader,got_alignments));
	}
	public String toShortInfo()
	{
		return String.format("%s:%s:%c:%d:%g:%.3f",miRNA,chr,GenomicUtils.getStrand(strand),rv.getX1(),pval,mfe);
	}
	public static DataTable toTable(Vector<MiRNASeedHitAlignment> v,String other_org_name,String other_org_key,Vector<String> matched_orgs)
	{
		DataTable.HeaderGetterManager<MiRNASeedHitAlignment> hgm = DataTable.buildHeader("target",(MiRNASeedHitAlignment mh) -> mh.target).add("miRNA",mh -> mh.miRNA).
				add("chr", mh -> mh.chr).add("strand", mh -> GenomicUtils.getStrand(mh.strand)).add("seedregion",mh -> mh.rv.getSimpleRepresentation()).add("pval",mh -> mh.pval)
				.add("mfe", mh -> mh.mfe).add("num_orgs_mm0",mh -> mh.getNumOrgWithMaxMM(0)).add("num_orgs_mm1",mh -> mh.getNumOrgWithMaxMM(1)).add("num_orgs_mm2", mh -> mh.getNumOrgWithMaxMM(2));
		// The optional column is named other_org_name + "mm" and holds getMinMismatchToOrg for
		// other_org_key, so -1 marks no data.
		if (other_org_name != null)
			hgm.add(other_org_name + "mm",	mh -> mh.getMinMismatchToOrg(other_org_key));
		if (matched_orgs != null)
		{
			for (String morg:matched_orgs)
				hgm.add("matched_" + morg, mh -> {
					Vector<MiRNASeedHitAlignment> matched = mh.matched_hits.get(morg);
					if (matched == null) return "";
					return StringUtils.joinObjects("|", matched, m -> m.toShortInfo());
				});
		}
		return DataTable.buildTable(v,hgm.add("matchinfo", mh -> mh.getMatchInfos()));
 	}
	public String getMatchInfos()
    {
    	if (org2mm == null || org2mm.size() == 0)
    		return "";
    	// The lists of all organisms are merged and joined with ";", matching the split the
    	// constructor applies to matchinfo.
    	Vector<Tuple3<AliElem,Integer,Integer>> merged = new Vector<Tuple3<AliElem,Integer,Integer>>();
    	ObjectGetter.apply(org2mm.values(),v -> merged.addAll(v));
    	return StringUtils.joinObjects(";", merged, m -> getShortRepres(m));
    }
	public int getNumOrgWithMaxMM(int mm)
	{
		if (org2mm == null) return 0;
		// Counts organisms with at least one element within the threshold. With organism A at {3,
		// 1} and B at {2}, mm = 1 gives 1 and mm = 2 gives 2.
		return ObjectGetter.filteredSize(org2mm.values(),v -> 0 != ObjectGetter.filteredSize(v, p -> p.get1() <= mm));
	}
	@Override
	public String toString()
	{
		return String.format("%s:%s", chr,rv);
	}
}
