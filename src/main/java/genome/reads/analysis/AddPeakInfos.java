/*
 * Annotates regions from a tab table with peaks from a BED file and ChromHMM states. Each peak is
 * labelled with the ids of the chromatin-state entries it overlaps. For every region row, the
 * peaks within 1000 bp of it are looked up. Then either one output row is built per promoter peak
 * (-peaktable), or the input table gains peak counts and state signatures. The CSV is written only
 * when -o is given.
 */
package genome.reads.analysis;

import genome.BedEntry;
import genome.BedReader;
import genome.GenomicUtils;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.DataTable;
import lmu.utils.FRuntimeException;
import lmu.utils.KeyedIntervalForest;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Region1D;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.tuple.Tuple3;

public class AddPeakInfos
{
  public static class PeakInfo
  {
    public int idx = -1;
    public String chr;
    public int start, end;
    public double signal;
    public Vector<String> annots = new Vector<String>();
    @Override
    public String toString()
    {
      return String.format("%s %d-%d :: %s", chr, start, end, annots);
    }
  }
  
  /**
   * Loads every BED peak into both a list and a chromosome-keyed interval forest. Each peak's
   * annotations are the sorted ids of the ChromHMM entries intersecting it, and its signal comes
   * from the 4th split field.
   */
  public static class PeakInfos
  {
    public KeyedIntervalForest<PeakInfo, String> bedmap = new KeyedIntervalForest<PeakInfo, String>(peak -> peak.chr, peak->peak.start, peak -> peak.end);
    public Vector<PeakInfo> pks = new Vector<PeakInfo>();
    public PeakInfos(File f, ChromHMMCheck.ChromHMMInfo chromInfo)
    {
      Iterator<BedEntry> it = BedReader.readBED(f, true, false);
      while(it.hasNext())
      {
        BedEntry be = it.next();
        PeakInfo pi = new PeakInfo();
        pi.chr = be.chr;
        pi.start = be.regvec.getX1();
        pi.end = be.regvec.getX2();
        pi.signal = Double.parseDouble(be.sp[3]);
        pi.annots = ObjectGetter.toSortedVector(ObjectGetter.mapToSet(chromInfo.chrominfos.getIntersecting(be.chr, be.regvec.getX1(), be.regvec.getX2()), entry -> entry.id), false);
        pks.add(pi);
        bedmap.add(pi);
      }
      // After loading, idx holds each peak's position in pks.
      ObjectGetter.applyIndex(pks.size(),i -> pks.get(i).idx=i);
    }
  }

  /**
   * Builds the union of annotation ids over all given peaks, returned sorted, so duplicates across
   * peaks collapse.
   */
  public static Vector<String> toSignature(Vector<PeakInfo> v)
  {
    HashSet<String>ids = new HashSet<String>();
    ObjectGetter.apply(v, peak->ids.addAll(peak.annots));
    
    return ObjectGetter.toSortedVector(ids,true);
  }
  public static Vector<String> toSignature2(Vector<BedEntry> v)
  {
    HashSet<String>ids = new HashSet<String>();
    ObjectGetter.apply(v, entry->ids.add(entry.id));
    
    return ObjectGetter.toSortedVector(ids,true);
  }

  


  static class PromPeak
  {
    PeakInfo peak;
    int dist= 0;
    /**
     * The distance from the TSS is measured to the peak midpoint and negated on the minus strand,
     * so it follows transcription direction. For example, a peak at 100-200 has midpoint 150; with
     * TSS 1000 the distance is -850 on plus and 850 on minus.
     */
    public PromPeak(PeakInfo p, boolean strand, int tss)
    {
      peak = p;
      int peakpos = (int)((peak.start+peak.end)*0.5);
      dist = peakpos - tss;
      if(!strand)
        dist*=-1;
    }
  }
  
  public static DataTable getPeakTable(DataTable dt, PeakInfos peaks)
  {
    String tss = ObjectGetter.filterOne(dt.header.getHeaderNames(), h -> h.equals("tss"));
    Vector<Tuple3<Integer, ObjectGetter, PromPeak>> p2peaks = new Vector<Tuple3<Integer,ObjectGetter, PromPeak>>();
    
    for(int i=0;i<dt.getSize();i++)
    {
      ObjectGetter og = dt.getDataAt(i);
      String chr = og.getString("chr");
      int start = og.getInt("start");
      int end = og.getInt("end");
      Boolean strand = GenomicUtils.getStrand(og.getString("strand"));
      // Uses a tss column when the header has one; otherwise the TSS is start for plus and end for
      // minus.
      int tss_pos = tss!=null?og.getInt(tss):strand?start:end;
      if(strand==null)
        throw new FRuntimeException("no strand : %s", og);

      Vector<PeakInfo> found1 = peaks.bedmap.getIntersecting("chr"+chr,start-1000, end+1000);
      // The promoter window is TSS-1000..TSS+200 on plus and TSS-200..TSS+1000 on minus. Only
      // candidate peaks overlapping it by more than zero are kept.
      Region1D prom = new Region1D(strand?tss_pos-1000:tss_pos-200,strand?tss_pos+200:tss_pos+1000);
      Vector<PeakInfo> promfound = ObjectGetter.filter(found1, peak -> prom.getOverlap(peak.start, peak.end)>0);
      
      if(promfound.size()==0)
        continue;
      
      // Each kept peak becomes its own row. Its peakid is the list size at insertion, so ids run
      // 0, 1, 2, ... across all regions, and regions without promoter peaks produce no rows.
      ObjectGetter.apply(promfound, pk -> p2peaks.add(
          Tuple3.create(p2peaks.size(),og, new PromPeak(pk,strand, tss_pos)))
          );
    }
      
    // Output columns are peakid, then all input columns copied, then the peak's signal,
    // comma-joined states, distance, length, start and end.
    DataTable.HeaderGetterManager<Tuple3<Integer, ObjectGetter, PromPeak>> hgm = DataTable.buildHeader("peakid", t -> t.get0());
    for(String hn : dt.header.getHeaderNames())
      hgm.add(hn, t -> t.get1().get(hn));
    hgm.add("signal", t-> t.get2().peak.signal);
    hgm.add("chromstate", t-> StringUtils.join(",", (Collection) t.get2().peak.annots));
    hgm.add("peakpos", t-> t.get2().dist);
    hgm.add("peaklength", t-> t.get2().peak.end-t.get2().peak.start);
    hgm.add("peakstart", t-> t.get2().peak.start);
    hgm.add("peakend", t-> t.get2().peak.end);
    return DataTable.buildTable(p2peaks, hgm);
  }
  
  public static class TPeakInfo
  {
    public int npeak_found;
    public int nprom_peak_found;
    public Vector<String> prom_signature = new Vector<String>();
    public Vector<String> signature = new Vector<String>();    
  }

  
  public static TPeakInfo getPeaks(PeakInfos peaks, String chr, int start, int end, Boolean strand)
  {
    Vector<PeakInfo> found = peaks.bedmap.getIntersecting("chr"+chr,start-1000, end+1000);
    
    TPeakInfo tpi = new TPeakInfo();
    tpi.npeak_found = found.size();
    // The promoter here is placed relative to the region ends, not a TSS column:
    // start-1000..start-200 on plus, end+200..end+1000 on minus.
    Region1D prom = new Region1D(strand?start-1000:end+200,strand?start-200:end+1000);
    Vector<PeakInfo> promfound = ObjectGetter.filter(found, peak -> prom.getOverlap(peak.start, peak.end)>0);
    tpi.nprom_peak_found = promfound.size();
    tpi.prom_signature  = toSignature(promfound);
    tpi.signature = toSignature(found);
    
    // Prints every candidate peak to stdout for each region.
    System.out.printf("found: %s\n", found);
    
    return tpi;
  }

  
  
  /**
   * Modifies the given table in place, adding one result per row in row order, and returns that
   * same table. A row whose strand cannot be parsed aborts the whole run.
   */
  public static DataTable extendWithPeaks(DataTable dt, PeakInfos peaks)
  {
    Vector<TPeakInfo> pinfos= new Vector<AddPeakInfos.TPeakInfo>();
    
    for(int i=0;i<dt.getSize();i++)
    {
      ObjectGetter og = dt.getDataAt(i);
      String chr = og.getString("chr");
      int start = og.getInt("start");
      int end = og.getInt("end");
      Boolean strand = GenomicUtils.getStrand(og.getString("strand"));
      if(strand==null)
        throw new FRuntimeException("no strand : %s", og);

      pinfos.add(getPeaks(peaks, chr, start, end, strand));
    }
      
    // Adds npeaks, nprom_peaks and the comma-joined signatures for all candidate peaks and for
    // promoter peaks only.
    dt.extendTable(pinfos, DataTable.buildHeader("npeaks", (TPeakInfo tp) -> tp.npeak_found)
      .add("nprom_peaks", tp -> tp.nprom_peak_found)
      .add("chrom_sig", tp -> StringUtils.joinObjects(",", tp.signature))
      .add("prom_chrom_sig",tp -> StringUtils.joinObjects(",", tp.prom_signature) )
    );

    return dt;
  }


  public static void main(String[] args)
  {
    SimpleOptionParser cmd = new SimpleOptionParser("tsv","o", "chromhmm", "peaks","peaktable");
    cmd.setFile("tsv","chromhmm","peaks");
    cmd.setOptional("o");
    cmd.setSwitches("peaktable");
    if( !OptionParser.parseParams(args, true, false, true, new OptionParser[] { cmd }) ) return;
    
    ChromHMMCheck.ChromHMMInfo chromInfo = new ChromHMMCheck.ChromHMMInfo(cmd.getFile("chromhmm"));
    PeakInfos peaks = new PeakInfos(cmd.getFile("peaks"),chromInfo);
    
    DataTable dtin = DataTable.readFile(cmd.getFile("tsv"));
    // -peaktable selects one row per promoter peak; otherwise the input rows are kept and extended
    // with columns.
    DataTable dt = cmd.isSet("peaktable")?getPeakTable(dtin,peaks):extendWithPeaks(dtin, peaks);
    
    if(cmd.isOptionSet("o"))
      dt.writeCSV(cmd.getFile("o"));
  }
}
