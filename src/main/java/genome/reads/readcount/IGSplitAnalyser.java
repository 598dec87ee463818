/*
 * Loads junction (split) counts from several per-sample files listed in a table and indexes the
 * junctions by chromosome and strand for interval lookup. It then measures how much split evidence
 * falls into each region of an isoform-region file. The constructor first fills data, mapping
 * region to (condition, replicate) to count records, and only afterwards adds every region to
 * lookup, so both hold the same keys. main scores each selected region under eight evidence modes
 * through getSupportCount and plots one cumulative histogram per mode.
 */
package genome.reads.readcount;

import genome.GenomicRegion;
import genome.GenomicUtils;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Vector;

import lmu.utils.DataTable;
import lmu.utils.FileUtils;
import lmu.utils.KeyedIntervalForest;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SimpleOptionParser;
import lmu.utils.UPair;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.tuple.Tuple3;

public class IGSplitAnalyser
{
    /**
     * Holds the fragment and read counts of one junction row, with and without mismatches, as read
     * from one sample file.
     */
    static class SplitCountInfos
    {
        int nfrags;
        int nreads;
        int nfrags_mm0;
        int nreads_mm0;
        
        public SplitCountInfos( FileUtils.HeaderedReader hr )
        {
            nfrags=hr.getInt( "nfrags" );
            nreads=hr.getInt( "nreads" );
            nfrags_mm0=hr.getInt( "mm0_nfrags" );
            nreads_mm0=hr.getInt( "mm0_nreads" );
        }
    }
    
    static GenomicRegion toGRV( FileUtils.HeaderedReader hr )
    {
        return new GenomicRegion( hr.getString( "chr" ), GenomicUtils.getStrand( hr.getString("strand")),
           hr.getInt( "start" ), hr.getInt( "end" ) );
    }
    
    /**
     * Reads a tab-separated file with the columns chr, strand, start, end, nfrags, nreads,
     * mm0_nfrags and mm0_nreads into a map keyed by the junction's region.
     */
    static HashMap<GenomicRegion, SplitCountInfos> read( File f )
    {
        return ObjectGetter.buildMap
            ( FileUtils.getHrIterator
                ( f, 
                  FileUtils.getHeaderedReader("\t")
                      .add( "chr", "strand", "start", "end", "nfrags", "nreads", "mm0_nfrags", 
                            "mm0_nreads" )
                ), 
               _hr -> toGRV( _hr ), _hr -> new SplitCountInfos( _hr ) );
    }
    
    /**
     * Maps a junction region to (condition, replicate) to the count records seen for that pair
     * across all listed files.
     */
    HashMap<GenomicRegion, HashMap<UPair<String>, HashSet<SplitCountInfos>>> data=new HashMap<>();
    /**
     * Keys intervals by (chromosome, strand) and x1-x2, so queries only match junctions on the
     * same strand.
     */
    KeyedIntervalForest<GenomicRegion, Pair<String, Boolean> > lookup=
       new KeyedIntervalForest<>( _g -> Pair.create( _g.getChr(), _g.getStrand() ), _g -> _g.getX1(), 
           _g -> _g.getX2() );
       
    public IGSplitAnalyser( File f )
    {
        // Each row must give igpath, condition and replicate.
        DataTable dt=DataTable.readFile( f, "\t" );
        for ( int i=0 ; i<dt.getSize() ; i++ )
        {
            ObjectGetter og=dt.getDataAt(i);
            HashMap<GenomicRegion, SplitCountInfos> d=read( og.getPath( "igpath" ) );
            UPair<String> condinfo=UPair.createU( og.getString("condition"), og.getString("replicate") );
            ObjectGetter.apply( d.entrySet(), _e -> 
                 MapBuilder.updateMM( data, _e.getKey(), condinfo, _e.getValue() ) );
        }

        ObjectGetter.apply( data.keySet(), _d -> lookup.add( _d ) );
    }
    
    public double getSupportCount( GenomicRegion gr, boolean frags, boolean mismatch_allowed, 
           NumUtils.AGGREGATE aggr, double minlevel )
    {
        // frags chooses fragment or read counts; mismatch_allowed chooses all counts or the mm0
        // ones.
        ObjectGetter.MapGetter<SplitCountInfos, Integer> getter=frags?(mismatch_allowed?
            (s -> s.nfrags ):(s -> s.nfrags_mm0 )):(mismatch_allowed?
            (s -> s.nreads ):(s -> s.nreads_mm0 ));
        double rv=0;
        // gr must be a key of data; regions taken from lookup are, since lookup is filled from
        // data's keys.
        for ( HashSet<SplitCountInfos> h : data.get( gr ).values() )
        {
            Vector<Integer> repinfos=ObjectGetter.toSortedVector( 
                   ObjectGetter.map( h, getter), true );
            // The records of one (condition, replicate) are reduced with aggr, and the method sums
            // the keys whose value reaches minlevel; for example, values 5 and 3 with minlevel 4
            // give 5.
            double val=NumUtils.reduce( repinfos, aggr ).doubleValue();
            if ( val < minlevel ) continue;
            rv+=val;
        }
        return rv;
    }
    
    static String evToName( Tuple3<Boolean, Boolean, NumUtils.AGGREGATE> t )
    {
        // The first flag selects 'uniq reads', which is fragment counts, over 'reads'; the second
        // selects 'all' over 'no mismatch'.
        return String.format( "%s %s (%s)", t.get0()?"uniq reads":"reads", t.get1()?"all":"no mismatch", t.get2() );
    }
    
    public static void main( String[] args )
    {
        SimpleOptionParser cmd=new SimpleOptionParser( "table", "vectors", "o", "minlevel", "ids" );
        cmd.setFile( "table", "vectors", "ids" );
        cmd.setDouble( "minlevel" );
        cmd.setDefault( "minlevel", "0.0" );
        cmd.setOptional( "ids" );
        if ( ! OptionParser.parseParams( args, true, false, true, cmd ) ) return ;
        double minlevel=cmd.getDouble( "minlevel" );
        
        IGSplitAnalyser igs=new IGSplitAnalyser( cmd.getFile( "table" ) );
        
        HashMap<String, MultiIsoformRegion> id2location=
           new FileBasedIsoformRegionGetter( cmd.getFile( "vectors" ), null, null ).getRegionMap();
        File ids=cmd.getOptionalFile( "ids" );
        HashSet<String> SEL=ids==null?null:FileUtils.readSet( ids );
        
        // Every combination of fragment/read and all/no-mismatch counts, once aggregated by
        // maximum and once by average, for eight modes in all.
        Vector<Tuple3<Boolean, Boolean, NumUtils.AGGREGATE> > evmode=ObjectGetter.toVector( Tuple3.create( true, true, NumUtils.AGGREGATE.MAX ), 
            Tuple3.create( true, false, NumUtils.AGGREGATE.MAX ),
            Tuple3.create( false, true, NumUtils.AGGREGATE.MAX ),
            Tuple3.create( false, false, NumUtils.AGGREGATE.MAX ),
            Tuple3.create( true, true, NumUtils.AGGREGATE.AVG ),
            Tuple3.create( true, false, NumUtils.AGGREGATE.AVG ),
            Tuple3.create( false, true, NumUtils.AGGREGATE.AVG ),
            Tuple3.create( false, false, NumUtils.AGGREGATE.AVG ) );
        
        Vector<String> evnames=ObjectGetter.map( evmode, _t -> evToName( _t ) );
        
        HashMap<String, Vector<Double> > evtype2counts=new HashMap<>();
        int nwithhits=0;
        
        for ( MultiIsoformRegion mir : id2location.values() )
        {
            // Without an ids file every region is scored.
            if ( SEL!=null && !SEL.contains( mir.id ) ) continue;
            Vector<GenomicRegion> v=igs.lookup.getIntersecting( Pair.create( mir.chr, mir.strand ), mir.start, mir.end );
            if ( v.size() == 0 ) continue;
            nwithhits++;
            for ( int i=0 ; i<evmode.size() ; i++ )
            {
                Tuple3<Boolean, Boolean, NumUtils.AGGREGATE> t=evmode.get( i );
                // A region's score in a mode is its best single overlapping junction, not the sum
                // over them.
                double val=NumUtils.max( v, _g -> igs.getSupportCount
                     ( _g, t.get0(), t.get1(), t.get2(), minlevel ) );
                // Zero scores are left out, so each histogram only covers regions with evidence in
                // that mode, and the region counts differ between modes.
                if ( val == 0 ) continue;
                MapBuilder.updateV( evtype2counts, evnames.get( i ), val );
            }
        }
        
        PlotCreator pc=new PlotCreator();
        
        double maxval=0;
        for ( String en : evtype2counts.keySet() )
        {
            Vector<Double> v=evtype2counts.get( en );
            maxval=Math.max( maxval, NumUtils.max( v ) );
            // With a nonzero minlevel the legend also gives how many regions scored in that mode.
            pc.cumhist( minlevel==0.0?en:
                   String.format( "%s: %d", en, v.size() ), v, 
                   v.size(), true, false );
        }
        
        // The title gives the number of selected regions (all regions when no ids file is given)
        // and how many had at least one overlapping junction.
        pc.setTitle( "splice evidences for %d intergenic regions\n%d with some evidence. minlevel: %2.2f",
             SEL!=null?SEL.size():id2location.size(), nwithhits, minlevel );
        pc.setLog(true, true);
        pc.setLimits(null, null, 1.0, 1000.0*nwithhits );
        pc.setLabels( "evidence: number of reads/frags", "regions", "topright" );
        pc.writeImage( cmd.getFile( "o" ) );
        pc.destroy();
    }

}
