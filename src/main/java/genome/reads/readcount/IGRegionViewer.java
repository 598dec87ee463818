/*
 * Starts an interactive browser over a table of intergenic regions. Each row's chr, start and end
 * go to one CountViewer, which is set up once from an organism's GTF annotation and an XML
 * data-view configuration; the resulting zoomable plot opens as a window or as a combined image.
 * Unless the nocustom switch is given, plotting runs through a lambda that builds one compressed
 * pane per window. That pane shows intergenic coverage tracks and, for each multi-isoform region,
 * its merged model, the transcripts carrying observed annotated introns, unannotated junctions and
 * several coverage tracks. Both menu actions share the same viewer, so each request sets its
 * region again before plotting.
 */
package genome.reads.readcount;

import config.ConfigManager;

import genome.GenomicUtils;
import genome.Organism;

import java.awt.Color;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import lmu.utils.DataTable;
import lmu.utils.ImageUtils;
import lmu.utils.LogConfig;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.UPair;
import lmu.utils.XMLUtils;
import lmu.utils.plotting.RegionPicturePane;
import lmu.utils.plotting.RegionPlot;
import lmu.utils.plotting.ZoomedMultiPicPlaneFrame;
import lmu.utils.swing.PagedDataTable;

public class IGRegionViewer
{
    /**
     * Moves the shared viewer to the row's chr:start-end and plots it with the given plotter;
     * because setRegion changes cv, a later plot sees the region of the last call. The row must
     * supply chr, start and end.
     */
    public static ZoomedMultiPicPlaneFrame getFrame( ObjectGetter og, CountViewer cv, 
           CountViewer.Plotter cp )
    {
        String chr=og.getString("chr");
        int start=og.getInt("start");
        int end=og.getInt("end");
        cv.setRegion( chr, start, end );
        ZoomedMultiPicPlaneFrame zmmp=cv.plot(cp);
        zmmp.setAutoSize( 800, 600 );
        zmmp.setSize( 800, 600 );
        return zmmp;
    }
    
    public static void main( String[] args )
    {
        LogConfig lc=LogConfig.configureLog( null, true );
        
        // The cfg and igtable options name files; nocustom is a flag without a value.
        SimpleOptionParser cmd=new SimpleOptionParser( "org", "cfg", "igtable", "nocustom" );
        cmd.setFile( "cfg", "igtable" );
        cmd.setSwitches( "nocustom" );
        
        if ( ! OptionParser.parseParams( args, true, false, true, cmd, lc ) ) return ;
        
        Organism o=ConfigManager.getGenomicOrganism( cmd.getValue("org") );
        // Isoform regions come from the organism's GTF annotation, and the same getter backs both
        // the viewer and the data configuration.
        IsoformRegionGetter annot=new GTFIsoformRegionGetter( o.getAnnot() );
        CountViewer cv=new CountViewer( annot );

        final DataViewConfig dvc=new DataViewConfig
            ( annot, XMLUtils.getResolvedRootElement( cmd.getFile("cfg") ) );
        
        cv.setData( dvc );
        DataTable dt=DataTable.readFile( cmd.getFile("igtable") );
        // CC turns fragment counts into drawn widths for every track of the custom plotter, so
        // changing its parameters rescales all of them together.
        final CountViewer.CoverageConverter CC=new CountViewer.LogConverter(2, 2);
        final CountViewer.CoverageConverter SC=new CountViewer.LogConverter(1, 2);
        // All three zoom types get the same factor 1.0, so no part of the region is scaled
        // differently from the others.
        cv.setZoom(1.0, CountViewer.ZOOM_TYPE.DEFAULT);
        cv.setZoom(1.0, CountViewer.ZOOM_TYPE.EXON );
        cv.setZoom(1.0, CountViewer.ZOOM_TYPE.INTRON );
        
        // Receives the viewer's plot and the window bounds; every coordinate added to the pane is
        // made window-relative by subtracting start.
        final CountViewer.Plotter CUSTOM_PLOTTER=
        ( _plot, start, end ) -> 
        {
            RegionPicturePane rpp=_plot.createRegionPane( "compressed" );

            System.out.printf("CUSTOM PLOTTER CREATES COMPRESSED!\n");
            
            // Walks every panel, source and data handler of the configuration, so each handler
            // contributes its own tracks, labelled panel:label.
            for ( DataViewConfig.DataPanelConfig dpc : dvc.panels )
            {
                for ( Vector<DataViewConfig.DataHandler> vdh : dpc.source2data.values() )
                {
                    for ( DataViewConfig.DataHandler dh : vdh )
                    {
                        for ( InterGenicInfo igi : dh.igcounts )
                        {
                            igi.region.cut( start, end ).translate( -start );
                            Color gcolor=igi.strand==null?Color.GRAY:( 
                                 igi.strand?Color.BLUE:Color.RED );
                            // Ids carry panel, handler label, strand character and region
                            // coordinates, so the same intergenic region from two handlers gets
                            // separate tracks.
                            String id=String.format( "%s:%s:IG(%c) %d-%d", 
                               dpc.panelname, dh.label, GenomicUtils.getStrand( igi.strand), 
                                igi.region.getX1(), igi.region.getX2() );
                            rpp.addRegion( id, null );
                            CountViewer.addInfoPlot( rpp, Color.BLACK, CC, start, end,
                                   id, "ig", _plot, igi.counts );
                            
                        }
                        for ( MultiIsoformRegionCount gc : dh.MultiIsoformRegionCount ) 
                        {                        
                            // The merged transcript is cut to the window and shifted so that
                            // position start maps to 0.
                            RegionVector displayed=
                                gc.isoform_region.getMergedTranscript().cut( start, end ).translate( -start );
                            Color gcolor=gc.isoform_region.strand?Color.BLUE:Color.RED;
                            String id=String.format( "%s:%s:%s:%s", dpc.panelname, dh.label, 
                               gc.isoform_region.name, gc.isoform_region.biotype );
                            
                            RegionPlot rp=rpp.addRegion( id, null, 
                                displayed );
                            rp.setDefaultDecorator( gc.isoform_region.strand ? 
                                CountViewer.pos_strand : CountViewer.neg_strand );
                            
                            // Maps each observed split (intron start/end pair) to its fragment
                            // count after conversion by CC; these widths are drawn on verified
                            // introns.
                            HashMap<UPair<Integer>, Integer> verified2width=
                               ObjectGetter.buildMap( gc.split2frags.entrySet(), e1 -> e1.getKey(), 
                                    e1 -> CC.convert( e1.getValue().counts.size() ) );
                            
                            String prefix=
                                String.format( "%s:%s:%s", dpc.panelname, dh.label, 
                                         gc.isoform_region.name );
                            rp=rpp.addRegion( prefix+" transcripts", null );
                            Vector<IsoformCounts> vt=gc.getOrderedTranscriptCounts(); 
                            HashMap<UPair<Integer>, HashSet<String>> introns=gc.isoform_region.getIntrons();
                            // Boundaries of annotated introns, used below to tell junctions that
                            // reuse known splice sites apart from junctions with new ones.
                            HashSet<Integer> known_starts=ObjectGetter.mapToSet( introns.keySet(), up -> up.getFirst() );
                            HashSet<Integer> known_ends=ObjectGetter.mapToSet( introns.keySet(), up -> up.getSecond() );
                            
                            // only draw transcripts that still contribute verified introns not shown yet
                            Set<UPair<Integer>> found_known_introns=
                                 SetInfo.intersect( introns.keySet(), verified2width.keySet() );
                            // Greedy pass in getOrderedTranscriptCounts order. With verified
                            // annotated introns A, B and C, a transcript with A and B is drawn and
                            // leaves C; a later one with only A is skipped; one with C is drawn,
                            // leaving none.
                            for ( IsoformCounts tc : vt )
                            {
                                RegionVector trv=tc.rv;
                                // A transcript's introns are the gaps of its region vector, turned
                                // into start/end pairs so they compare with the split keys.
                                HashSet<UPair<Integer>> tintrons=
                                  ObjectGetter.mapToSet( trv.getInverseRegionVector().getRegions(), 
                                     r1 -> UPair.createU( r1.getX1(), r1.getX2() ) );
                                Set<UPair<Integer>> nex=
                                   SetInfo.intersect( found_known_introns, tintrons);
                                if ( nex.size() == 0 ) continue;
                                RegionVector r=tc.rv.cut(start, end);
                                rp.addRegion( r.translate( -start ), new 
                                    CountViewer.IntronVerifiedDecorator
                                    ( gcolor, true, r, verified2width, found_known_introns ) );
                                // Removing the introns just shown keeps later transcripts from
                                // being drawn for the same evidence.
                                found_known_introns=SetInfo.minus( found_known_introns, nex ); 
                            }
                            
                            rp=rpp.addRegion( prefix+":introns", null );
                            for ( Map.Entry<UPair<Integer>, RVHolder> e : gc.split2frags.entrySet() )
                            {
                                UPair<Integer> split=e.getKey();
                                // Splits wholly outside the window are skipped and the rest are
                                // clipped; for example, window 1000-2000 and split 900-1500 give
                                // ds 0 and de 500.
                                if ( split.getFirst() > end || split.getSecond() < start ) continue;
                                int ds=Math.max( start, split.getFirst() )-start;
                                int de=Math.min( end, split.getSecond() )-start;
                                
                                boolean annotated=introns.containsKey( split );
                                // Only unannotated junctions reach the introns track; annotated
                                // ones appear through the transcripts track above.
                                if ( annotated ) continue;
                                boolean boundaries_known=
                                   known_starts.contains( split.getFirst() ) && 
                                   known_ends.contains( split.getSecond() );
                                // Pink marks a junction whose start and end are both known
                                // annotated intron boundaries, gray one with at least one new
                                // boundary; the width is the converted fragment count.
                                int value=CC.convert( e.getValue().getNfrags());
                                Color c=annotated?Color.GREEN:(boundaries_known?Color.PINK:Color.GRAY);
                                rp.addRegion( new Region1D( ds, de ), 
                                    new CountViewer.SimpleWidthRegionDecorator( c, true, value ));
                            }
                            
                            
                            CountViewer.addInfoPlot( rpp, Color.BLACK, CC, start, end, 
                                                     prefix, "transcriptome", _plot, gc.tr_fragments.counts );
                            CountViewer.addInfoPlot( rpp, Color.DARK_GRAY, CC, start, end, 
                                 prefix, "induced-transcriptome", _plot, gc.merged_tr_fragments.counts );
                            CountViewer.addInfoPlot( rpp, Color.GRAY, CC, start, end, prefix, 
                                                     "intronic", _plot, gc.intron_fragments.counts);
                            CountViewer.addInfoPlot( rpp, Color.MAGENTA, CC, start, end, 
                                                     prefix, "antisense", _plot, gc.antisense.counts);
                            // Pre- and post-overlapping counts are drawn as one track; for a key
                            // present in both, the post value replaces the pre value because it is
                            // added second.
                            HashMap<RegionVector, Integer> prepost=new HashMap<>();
                            prepost.putAll( gc.pre_overlapping.counts );
                            prepost.putAll( gc.post_overlapping.counts );
                            CountViewer.addInfoPlot( rpp, Color.LIGHT_GRAY, CC, start, end, 
                                                     prefix, "prepost", _plot, prepost );
                        }
                    }
                }
            }
            // Refreshes the pane once, after the tracks of all handlers have been added.
            rpp.update();
        };



        // With nocustom the viewer gets null instead of the custom plotter.
        CountViewer.Plotter cp=cmd.isSet("nocustom")?null:CUSTOM_PLOTTER;
        
        // Both menu actions receive the selected row's getter; the image action also needs a
        // regionid column for the image title.
        PagedDataTable.getDetailViewFrame
              ( dt, null, null )
              .addMenu( "show ig", og -> 
                { 
                    getFrame( og, cv, cp ).setVisible( true );
                })
              .addMenu( "show ig image", og -> 
                  { 
                      ImageUtils.showImage( og.getString("regionid"),
                          getFrame( og, cv, cp ).getCombinedImage(), false ); 
                  });

    }
}
