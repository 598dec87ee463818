/*
 * Receives one MultiIsoformRegionCount per handle call and passes it to a set of outputs. The gene
 * handler is always used; the intron handler, the non-overlapping gene handler, the
 * multi-transcript count file and the splice-junction file are used only if they were added. When
 * a map file is given, a MapDB file database backs a GeneFragController shared by the gene
 * handlers. The add methods take effect only for regions handled after they are called, and close
 * shuts everything down, writing the duplication-level table if its writer is set.
 */
package genome.reads.readcount;

import genome.GenomicUtils;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import lmu.utils.FileUtils;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.RegionVector;
import lmu.utils.StringUtils;
import lmu.utils.Tuple;
import lmu.utils.UPair;

import org.mapdb.DB;
import org.mapdb.DBMaker;

public class CountWriter  implements ObjectGetter.Handler<MultiIsoformRegionCount>
{
    public DB db;
    public MultiIsoformWriterHandler gene_handler = null;
    public IntronWriterHandler intron_handler = null;
    public MultiIsoformWriterHandler nonov_gene_handler = null;
    public IGWriterHandler  ighandler;

    public Map<String,HashMap<RegionVector,Integer>> intergenic_frags ;
    public GeneFragController genefrag_controller;
    /**
     * Maps a fragment's count (its duplication level) to the number of genic fragments with that
     * count.
     */
    public HashMap<Integer, Integer> pcrbias2count = new HashMap<>();

    PrintWriter split_out = null;
    PrintWriter ig_split_out = null;
    PrintWriter tr_count_writer = null;
    PrintWriter pcr_bias_writer = null;

    public CountWriter(IsoformRegionGetter region_getter, File gene_out,  File intergenic_out, File mapf)
    {
        this(region_getter, gene_out, null, intergenic_out, mapf);
    }

    public CountWriter(IsoformRegionGetter region_getter, File gene_out, File nonoverlap_gene_out, File intergenic_out, File mapf)
    {
        // Deleting the old map file first makes the database start empty; without a map file,
        // genefrag_controller stays null when passed to the handlers.
        if(mapf != null)
        {
            mapf.delete();
            db =  DBMaker.newFileDB(mapf).make();
            genefrag_controller = new GeneFragController(db);
        }
        gene_handler = new MultiIsoformWriterHandler(gene_out, genefrag_controller);
        nonov_gene_handler = nonoverlap_gene_out == null ? null : new MultiIsoformWriterHandler(nonoverlap_gene_out, genefrag_controller, true); 
        ighandler = new IGWriterHandler(region_getter,  intergenic_out, intergenic_frags);
    }

    void writeSplitMMHeaders(PrintWriter pw)
    {
        // Writes columns for mismatch levels 0 to 4; they line up with the data only when
        // mm2_split2frags has five entries, since writeSplitMMInfo writes one pair per entry.
        for(int i = 0; i < 5; i++)
        {
            pw.printf("\tmm%d_nfrags\tmm%d_nreads", i, i);
        }
    }

    public static void writeSplitMMInfo(PrintWriter pw, Vector<HashMap<UPair<Integer>, RVHolder>> mm2_split2frags, UPair<Integer> split)
    {
        // A junction absent at a mismatch level writes 0 0; nfrags counts distinct fragments and
        // nreads sums their counts.
        for(int i = 0; i < mm2_split2frags.size(); i++)
        {
            RVHolder h = mm2_split2frags.get(i).get(split);
            int nfrags = h == null ? 0: h.counts.size();
            int nreads = h == null ? 0: NumUtils.sum(h.counts.values()).intValue();
            pw.printf("\t%d\t%d", nfrags, nreads);
        }
    }

    public void addSplitFileWriter(File split_out, File ig_split_out)
    {
        this.split_out = split_out == null ? null : FileUtils.getWriter(split_out);
        this.ig_split_out = ig_split_out == null ? null: FileUtils.getWriter(ig_split_out);
        // Always replaces the intergenic handler's splice writer, even with null, and writes
        // header lines at once.
        ighandler.splic_writer = this.ig_split_out;
        if(ighandler.splic_writer != null)
        {
            ighandler.splic_writer.printf("chr\tstrand\tstart\tend\tnfrags\tnreads");
            writeSplitMMHeaders( ighandler.splic_writer);
            ighandler.splic_writer.printf("\n");
        }
        if(this.split_out != null)
        {
            this.split_out.printf("gene\tchr\tstrand\tstart\tend\tannotated\tnfrags\tnreads");
            writeSplitMMHeaders(this.split_out);
            this.split_out.printf("\n");
        }
    }

    public void addIntronWriterHandler(File outf)
    {
        if(outf == null)
        {
            return;
        }
        intron_handler = new IntronWriterHandler(outf);
    }

    public void addMultiTrCountOut(File outf)
    {
        if(outf == null)
        {
            return;
        }
        tr_count_writer = FileUtils.getWriter(outf);
    }

    @Override
    public void handle(MultiIsoformRegionCount gc)
    {
        // Adds one to the entry for each fragment count, e.g. fragments seen 1, 1 and 4 times give
        // {1:2, 4:1}.
        ObjectGetter.apply(gc.fragments.counts.values(), c ->  MapBuilder.update((Map)pcrbias2count, (Object)c, 1) );
        if(intron_handler != null)
        {
            intron_handler.handle(gc);
        }
        if(tr_count_writer != null)
        {
            //first the entries of multitr2count ("r"), then those of multitr2count_fr ("f")
            for(int i = 0; i < 2; i++)
            {
                String prefix = i == 0 ? "r":"f";
                HashMap<Tuple,Integer> src = i == 0 ? gc.multitr2count: gc.multitr2count_fr;
                for(Map.Entry<Tuple, Integer> e : src.entrySet())
                {
                    // Each line holds the prefix, the region id, the comma-joined transcript tuple
                    // and its count.
                    tr_count_writer.printf("%s\t%s\t%s\t%d\n", prefix, gc.isoform_region.id,
                        StringUtils.joinObjects(",", ObjectGetter.mapIndex(e.getKey().cardinality(), idx-> e.getKey().getAsString(idx))), 
                            e.getValue());
                }
            }
            // Flushing after each region keeps the file current even before close.
            tr_count_writer.flush();
            
        }
        // Runs after the intron and multi-transcript output and before the splice lines, for every
        // region.
        gene_handler.handle(gc);
        if(split_out != null)
        {
            for(Map.Entry<UPair<Integer>, RVHolder> e : gc.split2frags.entrySet())
            {
                // A junction counts as annotated when its (start, end) key is among the region's
                // known introns.
                boolean annot = gc.known_introns.containsKey(e.getKey());
                int splitreads = NumUtils.sum(e.getValue().counts.values()).intValue();
                split_out.printf("%s\t%s\t%c\t%d\t%d\t%s\t%d\t%d", gc.isoform_region.id, gc.isoform_region.chr, GenomicUtils.getStrand(gc.isoform_region.strand), e.getKey().getFirst(),
                                            e.getKey().getSecond(), annot, e.getValue().counts.size(), splitreads);
                writeSplitMMInfo(split_out, gc.mm2_split2frags, e.getKey());
                split_out.printf("\n");
            }
        }
        if(nonov_gene_handler == null)
        {
            return;
        }
        nonov_gene_handler.handle(gc);

    }

    public void close()
    {
        gene_handler.close();
        if(intron_handler != null)
        {
            intron_handler.close();
        }
        if(nonov_gene_handler != null)
        {
            nonov_gene_handler.close();
        }
        ighandler.close();
        if(split_out != null)
        {
            split_out.close();
        }
        if(tr_count_writer != null)
        {
          tr_count_writer.close();
        }
        // The duplication table can be complete only after the last handle call, so it is written
        // here from both the genic and the intergenic tallies.
        if(pcr_bias_writer != null)
        {
            pcr_bias_writer.printf("source\tduplication_level\toccurence\n");
            ObjectGetter.apply(pcrbias2count.entrySet(), e -> pcr_bias_writer.printf("genic\t%d\t%d\n", e.getKey(), e.getValue()));
            ObjectGetter.apply(ighandler.pcrbias2count.entrySet(), e-> pcr_bias_writer.printf("intergenic\t%d\t%d\n", e.getKey(), e.getValue())); 
            pcr_bias_writer.close();
        }
        // Closed last, after the handlers that share genefrag_controller.
        if(db != null)
        {
            db.close();
        }

    }
}
