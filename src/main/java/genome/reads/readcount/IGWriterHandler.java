/*
 * Writes one tab-separated summary row for each intergenic region passed to handle. A row holds
 * fragment and read totals, how many positions at least two, three and four fragments cover, the
 * overlapping annotated genes and the region's junctions. The constructor writes the header, so it
 * comes before all rows, and close must be called after the last region to close the output. When
 * a collector map is given, each region's fragment counts are also stored in it under
 * chr:strand:start-end.
 */
package genome.reads.readcount;

import genome.GenomicUtils;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import lmu.utils.BufferPrintWriter;
import lmu.utils.FileUtils;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.UPair;

public class IGWriterHandler implements ObjectGetter.Handler<InterGenicInfo>
{
    PrintWriter pw;
    PrintWriter splic_writer=null;
    Map<String, HashMap<RegionVector, Integer> > frag_collector;
    IsoformRegionGetter region_getter;
    
    public HashMap<Integer, Integer> pcrbias2count=new HashMap<>();
    
    public IGWriterHandler( IsoformRegionGetter region_getter, File f, 
            Map<String, HashMap<RegionVector, Integer> > frag_collector )
    {
        this.region_getter=region_getter;
        this.frag_collector=frag_collector;
        pw=FileUtils.getWriter( f );
        pw.print( HEADER.getFirst() );
    }

    /**
     * The header line and the matching row format come from the same column list, so columns and
     * format specifiers stay aligned when one is added.
     */
    static Pair<String, String> HEADER=FileUtils.getHeaderAndFormat( "\t", "chr", "%s", 
       "strand", "%c", "start", "%d", "end", "%d", "length", "%d", "covered", "%d", 
       "overlapped_genes", "%d", "nreads", "%d",
       "nfrags", "%d", "cov2", "%d", "cov2_p", "%2.2f", "cov3", "%d", "cov3_p", "%2.2f", 
       "cov4", "%d", "cov4_p", "%2.2f",
       "nsplits", "%d", "splitinfos", "%s", "regvec", "%s" );

    @Override
    public void handle(InterGenicInfo igi)
    {
        // Regions without coordinates produce no row and are not collected.
        if ( igi.region == null ) return;
        String key=String.format( "%s:%c:%d-%d", igi.chr, GenomicUtils.getStrand( igi.strand ), igi.region.getX1(), igi.region.getX2() );
        if ( frag_collector!=null ) frag_collector.put( key, igi.counts );
        
        // Maps each position to the number of distinct fragments covering it, treating each
        // fragment's blocks as half-open intervals; the fragments' read counts do not weight this.
        HashMap<Integer, Integer> pos2frcount=new HashMap<>();
        for ( RegionVector rv : igi.counts.keySet() )
        {
            for ( Region1D r : rv.getRegions() )
            {
                for ( int i=r.getX1() ; i<r.getX2() ; i++ ) MapBuilder.update( pos2frcount, i );
            }
        }
        String fmt=HEADER.getSecond();

        
        int numulti=0;
        HashMap<Integer, Integer> frcount2npos=new HashMap<>();
        for ( Map.Entry<Integer, Integer> e : pos2frcount.entrySet() )
        {
            int fc=e.getValue();
            if ( fc < 2 ) continue;
            numulti++;
            MapBuilder.update( frcount2npos, fc );            
        }
        
        // Percentages refer to all covered positions; with no fragments this is 100/0, which gives
        // an infinite norm and NaN percentages.
        double norm=100.0/pos2frcount.size();
        // Sized so that indices 2 to 4 always exist; a highest coverage of 15 gives maxfr 16 and
        // 17 slots.
        int maxfr=Math.max( 10, NumUtils.max( frcount2npos.keySet(), _i -> _i, 0 )+1 );
        int[] maxd=new int[maxfr+1];
        for ( Map.Entry<Integer, Integer> e : frcount2npos.entrySet() ) maxd[e.getKey()]=e.getValue();
        
        // accumulate from the top: maxd[i] becomes the number of positions covered by at least i fragments
        int s=0;
        for ( int i=maxd.length-1 ; i>=0 ; i-- )
        {
            // For example, 5 positions at coverage 2, 2 at coverage 3 and 1 at coverage 5 give
            // maxd[4]=1, maxd[3]=3 and maxd[2]=8.
            maxd[i]+=s;
            s=maxd[i];
        }
        
            
        // nreads sums the per-fragment counts, while nfrags is the number of distinct fragments.
        int nreads=NumUtils.sum( igi.counts.values(), 0 );
        BufferPrintWriter splitinfo=new BufferPrintWriter();
        String sep="";
        for ( Map.Entry<UPair<Integer>, HashSet<RegionVector> > e : igi.splits.entrySet() )
        {
            // The per-junction line gives chr, strand, coordinates, the number of supporting
            // fragments and their summed reads, followed by mismatch details.
            if ( splic_writer != null ) 
            {
                int splitreads=NumUtils.sum( e.getValue(), fr -> igi.counts.get( fr ) );
                splic_writer.printf("%s\t%c\t%d\t%d\t%d\t%d", igi.chr,
                    GenomicUtils.getStrand( igi.strand ), e.getKey().getFirst(), e.getKey().getSecond(), e.getValue().size(), splitreads );
                
                CountWriter.writeSplitMMInfo( splic_writer, igi.mm2_split2frags, e.getKey() );
                splic_writer.printf( "\n" );
            }
            // Junction entries are separated by ';', e.g. 100,250:3;300,420:1.
            splitinfo.printf( "%s%s,%s:%d", sep, e.getKey().getFirst(), e.getKey().getSecond(), e.getValue().size() );
            sep=";";
        }
        
        String s_spinfo=splitinfo.getBuffer();
        
        // Number of annotated regions overlapping the region, as reported by the region getter.
        int nov_genes=ObjectGetter.csize
            ( region_getter.getRegionInfos( igi.chr, igi.region.getX1(), igi.region.getX2() ) );
        
        pw.printf( fmt, igi.chr, GenomicUtils.getStrand( igi.strand ), igi.region.getX1(), igi.region.getX2(),
            igi.region.getLength(), igi.region.getCoveredLength(), nov_genes, nreads, igi.counts.size(), 
            maxd[2], norm*maxd[2], maxd[3], norm*maxd[3],maxd[4], norm*maxd[4], igi.splits.size(),
            s_spinfo, igi.region.getSimpleRepresentation() );
        // Flushing after each row keeps the regions already written in the file if processing
        // stops later.
        pw.flush();
    }

	public void close()
	{
	    if ( splic_writer != null ) splic_writer.close();
	    pw.close();
	}
}
