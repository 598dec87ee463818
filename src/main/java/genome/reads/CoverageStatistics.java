/*
 * Builds per-position read coverage tables for annotated genes across several BAM samples, stores
 * them in a binary file, and later summarizes, plots or browses them. prepare walks the merged
 * read stream and adds each read that hits exactly one gene to that gene's CoverageObject as
 * start/end deltas. At intervals it hands finished genes to write2, which turns the deltas into
 * coverages and appends one record per gene. Genes wait in g2coverages and pq until written;
 * getOrCreate fills both and write2 empties them. The other modes read the records back:
 * compileInfos writes one table row per gene with its file offset, plot pools coverage values into
 * cumulative curves, and main's view mode seeks to a chosen offset to rebuild a CoverageObject for
 * plots.
 */
package genome.reads;

import genome.reads.readcount.GFFBasedIsoformRegionGetter;
import genome.reads.readcount.MultiIsoformRegion;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.Vector;
import java.util.function.BiFunction;

import javax.swing.WindowConstants;

import lmu.utils.DataTable;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.UPair;
import lmu.utils.index.StringBasedDoubleRAFIndex;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.swing.PagedDataTable;

public class CoverageStatistics {
    
    /**
     * Sample names in the iteration order of the bamtable map; index i here is column i of every
     * coverage row and the tag given to BAM i in prepare, so reading a file back needs the same
     * sample names.
     */
    Vector<String> inputs=null;
    /**
     * Reverse of inputs, from sample name to column index, used by the String overload of update.
     */
    HashMap<String,Integer> b2idx=null;
    GFFBasedIsoformRegionGetter gtf=null;
    /**
     * Genes that have received reads but are not written yet, keyed by gene id; write2 removes the
     * entries it writes.
     */
    HashMap<String,CoverageObject> g2coverages=new HashMap<>();
    HashMap<String,File> b2file=null;
    // ordered by chromosome, then by gene end
    PriorityQueue<CoverageObject> pq=new PriorityQueue<CoverageObject>((left, right)->{
        // Chromosome names compare as strings and ends as Integer values, so queued entries need
        // non-null chr and end; objects built by the file-reading constructor leave both null and
        // are not queued.
        if(left.chr.equals(right.chr)) {
            return left.end.compareTo(right.end);
        }
        return left.chr.compareTo(right.chr);
    });
    public CoverageStatistics(File gtf_file, HashMap<String,File> bams) {
        gtf=new GFFBasedIsoformRegionGetter(gtf_file, null, null);
        inputs=new Vector<>();
        for(String s:bams.keySet()) {
            inputs.add(s);
        }
        b2file=bams;
        b2idx=ObjectGetter.buildIndexMap(inputs);
        // One row of coverages as big-endian bytes; write2 reuses this buffer for every position,
        // so it is sized to exactly one int per sample.
        bb=ByteBuffer.allocate(inputs.size()*4);
        ib=bb.asIntBuffer();
    }
        
    /**
     * Fold changes between two samples of one gene, with their indices and names; summary is only
     * filled when there is at least one fold change.
     */
    public static class SamplePairObject {
        int s1, s2;
        String sample1,sample2;
        Vector<Double> foldchanges;
        NumUtils.BasicNumberInfo summary;
        
        public SamplePairObject(int s1, int s2, String sample1, String sample2, Vector<Double> foldchanges) {
            this.s1=s1;
            this.s2=s2;
            this.sample1=sample1;
            this.sample2=sample2;
            this.foldchanges=foldchanges;
            if(this.foldchanges!=null && this.foldchanges.size()>0) {
                summary=NumUtils.getNumInfo(this.foldchanges);
            }
        }
        
    }
    
    /**
     * Running count of positions written over all write2 calls, used only for progress output.
     */
    int written=0;
    
    ByteBuffer bb=null;
    IntBuffer ib=null;
    
    public static void writeString(int idx, DataOutputStream raf, String data)
    throws IOException {
        // The string is encoded through a PrintWriter with the platform default charset, and the
        // length prefix is the encoded byte count, not the character count.
        ByteArrayOutputStream baos=new ByteArrayOutputStream();
        OutputStream os=baos;
        PrintWriter pw=new PrintWriter(os);
        pw.print(data);
        pw.close();
        raf.writeInt(baos.size());
        raf.write(baos.toByteArray());
    }
    
    // writes and drops all genes that lie before the given position
    public void write2(String curr_chr, int curr_pos, RandomAccessFile raf)
    throws IOException {
        // Records are collected in memory and written with one raf.write at the end, so the file
        // grows once per call.
        Vector<String> to_clear=new Vector<>();
        ByteArrayOutputStream baos=new ByteArrayOutputStream();
        DataOutputStream dos=new DataOutputStream(baos);
        // The queue head leaves while it lies on another chromosome than the current read or ends
        // before its position; because the head is the smallest by chromosome name and end, the
        // loop stops at the first head that may still receive reads.
        while(pq.peek()!=null 
            && (!pq.peek().chr.equals(curr_chr) || (pq.peek().chr.equals(curr_chr)&&pq.peek().end<curr_pos))
        ) {
            CoverageObject co=pq.poll();
            // compile runs here, once per object, before the rows are written, turning deltas into
            // coverages; the object is dropped afterwards, so it is never compiled twice.
            co.compile();
            
            // Record layout: length-prefixed id, one read count per sample in inputs order, the
            // position count, then size rows of one int per sample.
            writeString(-1,dos, co.obj_id);
            
            for(String s:inputs) {
                dos.writeInt(co.num_reads.get(s));
            }
            dos.writeInt(co.size);
            
            ObjectGetter.apply(co.coverages, row->{
                // ib.put writes the row into bb's backing array; ib.clear resets its position for
                // the next row, and without it the second put would overflow the one-row buffer.
                ib.put(row);
                try {
                    dos.write(bb.array());
                } catch (IOException e) {
                    throw new FRuntimeException("error while writing outfile");
                }
                ib.clear();
                bb.clear();
            });
            written+=co.size;
            to_clear.add(co.obj_id);
        }
        // Map entries are removed after the loop, so g2coverages only keeps genes that are still
        // in pq.
        ObjectGetter.apply(to_clear, id->{
            CoverageObject co=g2coverages.remove(id);
        });
        raf.write(baos.toByteArray());
        
        System.out.printf("written: %d\n", written);
    }
    
    
    public void prepare(File outfile, PrintWriter summary)
    throws IOException {
        prepare(outfile, summary, 1);
    }
    
    public void prepare(File outfile, PrintWriter summary,double prob)
    throws IOException {
        // prob is the chance of keeping each transcriptomic read; total and non-transcriptomic
        // counts are taken before the draw, so they stay complete when prob is below 1. The
        // summary writer passed in is flushed and closed here.
        Random rand=new Random();
        HashMap<String,Integer> non_transcriptomic=new HashMap<>();
        HashMap<String,Integer> multi_gene=new HashMap<>();
        HashMap<String,Integer> good_reads=new HashMap<>();
        HashMap<String,Integer> total_reads=new HashMap<>();
        // For each sample, a histogram from mate gap length in merged-transcript coordinates to
        // the number of read pairs with that gap.
        HashMap<String,HashMap<Integer,Integer>> gaps=ObjectGetter.buildMap(inputs, s->s, s->new HashMap<>());
        
        // The output file is truncated, so a previous table at the same path is replaced.
        RandomAccessFile RAF=new RandomAccessFile(outfile, "rwd");
        RAF.setLength(0);
        BAMIterator<Integer> bam_it=new BAMIterator<>(gtf);
        // Each BAM is tagged with its index in inputs; that tag comes back as ar.obj and selects
        // the coverage column.
        ObjectGetter.applyIndex(inputs.size(), i->bam_it.addBAM(i, b2file.get(inputs.get(i)), null, false));
        
        Iterator<BAMIterator.AnnotatedRead> it=bam_it.getMultiBamIterator();
        int counter=0;
        while(it.hasNext()) {
            counter++;
            BAMIterator.AnnotatedRead ar=it.next();
            int sample_id=(Integer)ar.obj;
            
            total_reads.merge(inputs.get(sample_id), 1, Integer::sum);
            if(ar.getType()!=BAMIterator.READTYPE.TRANSCRIPTOMIC) {
                non_transcriptomic.merge(inputs.get(sample_id), 1, Integer::sum);
                continue;
            }
            
            // nextDouble lies in [0,1), so prob 1.0 keeps every read and prob 0.25 keeps about a
            // quarter; the Random is unseeded, so the kept subset differs between runs.
            if(rand.nextDouble()>=prob) {
                continue;
            }
            
            BAMIterator.ReadAnnotInfo rai=ar.info;
            
            RegionVector merged_region=ar.merged;
            
            HashMap<MultiIsoformRegion,HashSet<String>> hits=rai.TR_GENES;
            // Reads with no gene hit are counted only in the total, and reads hitting more than
            // one gene are counted as MULTI_GENE and skipped, so only single-gene reads reach the
            // coverage arrays.
            if(hits.size()==0) {
                continue;
            }
            
            if(hits.size()>1) {
                multi_gene.merge(inputs.get(sample_id), 1, Integer::sum);
                continue;
            }
            
            good_reads.merge(inputs.get(sample_id), 1, Integer::sum);
            for(Map.Entry<MultiIsoformRegion, HashSet<String>> en:hits.entrySet()) {
                MultiIsoformRegion gene_reg=en.getKey();
                CoverageObject co=getOrCreate(gene_reg.id);
            
                RegionVector mt_region=gene_reg.getMergedTranscript();
                // m1 is the earlier of the two mate ends and m2 the later start; mates at 100-150
                // and 300-350 give m1=150 and m2=300, and the distance between them in
                // merged-transcript coordinates is tallied as the gap. Overlapping mates give
                // m2<m1 and add nothing.
                int m1=Math.min(ar.fw.getAlignmentEnd(), ar.rw.getAlignmentEnd());
                int m2=Math.max(ar.fw.getAlignmentStart(), ar.rw.getAlignmentStart());
                if(m2-m1>=0) {
                    m1=mt_region.toLocalPosition(m1, !gene_reg.strand);
                    m2=mt_region.toLocalPosition(m2, !gene_reg.strand);
                    gaps.get(inputs.get(sample_id)).merge(Math.abs(m2-m1), 1, Integer::sum);
                } else if(m2-m1==0) {
                    gaps.get(inputs.get(sample_id)).merge(0, 1, Integer::sum);
                }
                
                // Each block of the merged mate alignment is mapped into the gene's merged
                // transcript, and its local bounds go to update as the first covered index and the
                // exclusive stop.
                for(Region1D block:merged_region.getRegions()) {
                    int start=mt_region.toLocalPosition(block.getX1(), !gene_reg.strand);
                    int end=mt_region.toLocalPosition(block.getX2(), !gene_reg.strand);
                    
                    // For genes whose strand flag is false, both local positions are shifted by
                    // one and exchanged before update; update increments at start and decrements
                    // at end, so start must be a valid index below the gene size.
                    if(!gene_reg.strand) {
                        start++;
                        end++;
                        int tmp=end;
                        end=start;
                        start=tmp;
                    }
                    
                    co.update(sample_id, start, end);
                    
                }
            }
            // The flush check sits after the continue statements, so it only fires when the
            // millionth, two-millionth and so on read is one that added coverage; it passes the
            // current read's start so genes ending before it are written.
            if(counter%1000000==0) {
                System.out.printf("processed %d reads\n", counter);
                System.out.printf("current genes: %d\n", g2coverages.size());
                int start=Math.min(ar.fw.getAlignmentStart(), ar.rw.getAlignmentStart());
                write2(ar.chr, start, RAF);
            }
        }
        // Every queued gene on another chromosome or ending below Integer.MAX_VALUE meets the
        // flush condition, so this call writes out the genes still held.
        write2("whatever", Integer.MAX_VALUE, RAF);
        RAF.close();
        if(null!=summary) {
            // A sample with no read in a category has no map entry, and printf prints null for it.
            ObjectGetter.apply(inputs, s->{
                summary.printf("%s\n", s);
                summary.printf("TOTAL_READS: %d\n", total_reads.get(s));
                summary.printf("NON_TRANSCRIPTOMIC: %d\n", non_transcriptomic.get(s));
                summary.printf("MULTI_GENE: %d\n", multi_gene.get(s));
                summary.printf("VALID_READS: %d\n", good_reads.get(s));
            });
            summary.flush();
            summary.close();
        }
        
        PrintWriter pw2=new PrintWriter(new File("/home/proj/tmp/analyst/read_simulation/gaps.txt"));
        
        // For each sample the gap histogram is written as sample, gap length and cumulative
        // fraction of pairs with a gap up to that length.
        ObjectGetter.apply(inputs, s->{
            Vector<Pair<Integer,Double>> gap_freq=toCumulative(gaps.get(s), true,false);
            ObjectGetter.apply(gap_freq, p->pw2.printf("%s\t%d\t%g\n", s, p.getFirst(), p.getSecond()));
        });
        pw2.flush();
        pw2.close();
    }
    
    /**
     * Each gene gets one array row per position of its merged transcript's covered length, and the
     * object is registered in both g2coverages and pq so later reads find it and write2 can flush
     * it.
     */
    public CoverageObject getOrCreate(String id) {
        if(g2coverages.containsKey(id)) {
            return g2coverages.get(id);
        }
        MultiIsoformRegion gene=gtf.getRegionById(id);
        CoverageObject co=new CoverageObject(id,
            gene.getMergedTranscript().getCoveredLength(),
            gene.start,
            gene.end,
            gene.chr);
        g2coverages.put(id,co);
        pq.add(co);
        return co;
    }
    
    /**
     * One gene's coverage matrix, indexed [position][sample], plus per-sample update counts; it
     * holds deltas until compile and coverages afterwards. As an inner class it reads inputs from
     * the enclosing instance, so the sample order must match the one used to write any record it
     * loads.
     */
    public class CoverageObject {
        String obj_id;
        int[][] coverages; 
        int size;
        Integer start,end;
        String chr;
                
        /**
         * Runs before either constructor body, so every object starts with a zero count per
         * sample, which the file reader then overwrites.
         */
        HashMap<String,Integer> num_reads=ObjectGetter.buildMap(inputs,s->s,s->0);
        
        /**
         * Reads one record at byte offset start in the order write2 writes it; start, end and chr
         * stay null because the record does not hold them.
         */
        public CoverageObject(RandomAccessFile raf, long start) {
            try {
                raf.seek(start);
                
                String id=StringBasedDoubleRAFIndex.readString(-1, raf, false);
                for(String s:inputs) {
                    num_reads.put(s,raf.readInt());
                }
                int size=raf.readInt();
                obj_id=id;
                this.size=size;

                byte[] data=new byte[inputs.size()*size*4];
                raf.read(data);
                IntBuffer ib=ByteBuffer.wrap(data)
                    .order(ByteOrder.BIG_ENDIAN).asIntBuffer();

                coverages=new int[this.size][inputs.size()];
                int curr_sample=0;
                int curr_location=0;
                // Ints fill each row before moving to the next position: with two samples, values
                // a,b,c,d give [0][0]=a, [0][1]=b, [1][0]=c, [1][1]=d.
                while(ib.hasRemaining()) {
                    int cov=ib.get();
                    coverages[curr_location][curr_sample]=cov;
                    curr_sample++;
                    curr_sample%=inputs.size();
                    if(curr_sample==0) {
                        curr_location++;
                    }
                }
            } catch(IOException e) {
                throw new FRuntimeException("Error while reading %s",raf.toString());
            }
        }
        
        public CoverageObject(String id, int size, int start, int end, String chr) {
            this.obj_id=id;
            this.size=size;
            this.start=start;
            this.end=end;
            this.chr=chr;
            this.coverages=new int[size][inputs.size()];
            ObjectGetter.apply(coverages, arr->Arrays.fill(arr, 0));
        }
        
        public HashMap<String,Vector<Integer>> linearize() {
            return linearize(null);
        }
        
        public HashMap<String,Vector<Integer>> linearize(Integer filter) {
            HashMap<String,Vector<Integer>> result=
                ObjectGetter.buildMap(inputs, s->s, s->new Vector<>());
            int filtered=0;
            // With a filter, a position is dropped for every sample as soon as one sample's
            // coverage is below it, so the per-sample vectors stay aligned by position; with
            // filter 2 the row [3,1] is dropped and counted once in filtered.
            for(int j=0; j<this.size; j++) {
                boolean filter_it=false;
                if(filter!=null) {
                    filter_it=false;
                    for(int i=0; i<coverages[j].length; i++) {
                        if(coverages[j][i]<filter) {
                            filtered++;
                            filter_it=true;
                            break;
                        }
                    }
                    if(filter_it) {
                        continue;
                    }
                }
                for(int i=0; i<coverages[j].length; i++) {
                    result.get(inputs.get(i)).add(coverages[j][i]);
                }
            }
            if(filter!=null) {
                System.out.printf("Filtered %d entries for linearize\n", filtered);
            }
            return result;
        }
        
        // stores deltas: +1 at the start, -1 after the end; compile() sums them up
        public void update(int sample, int start, int end) {
            // num_reads rises on every call, so in prepare a read split into several blocks is
            // counted once per block. start must lie in 0..size-1; an end equal to size means
            // coverage runs to the last position, e.g. start 2 and end 5 in a gene of size 10
            // cover positions 2, 3 and 4 after compile.
            String s=inputs.get(sample);
            num_reads.put(s, num_reads.get(s)+1);
            coverages[start][sample]++;
            if(end<this.size) {
                coverages[end][sample]--;
            }
        }
        
        public HashMap<String,Integer> accumulate(BiFunction<Integer,Integer,Integer> accum) {
            // Folds all positions of each sample with accum, seeded by the first position's value;
            // with Integer::max this yields the peak coverage per sample, and a gene of size 0
            // yields an empty map.
            HashMap<String,Integer> result=new HashMap<>();
            for(int j=0; j<this.size; j++) {
                for(int i=0; i<coverages[j].length; i++) {
                    result.merge(inputs.get(i), coverages[j][i], accum);
                }
            }
            return result;
        }
        
        public void update(String sample, int start, int end) {
            update(b2idx.get(sample), start,end);
        }
        
        public Vector<Double> getFoldChanges(int s1, int s2) {
            // Positions where either sample has zero coverage are left out, so the result can be
            // shorter than size or empty; coverages 8 and 2 give log2(8/2)=2.
            Vector<Double> res=new Vector<>();
            
            double c1,c2;
            for(int k=0; k<this.size; k++) {
                c1=coverages[k][s1];
                c2=coverages[k][s2];

                if(c1==0 || c2==0) {
                    continue;
                }
                res.add(NumUtils.logN(c1/c2, 2));
            }
            return res;
        }
        
        public Vector<BufferedImage> plotFoldChanges(PlotCreator pc, HashMap<String,Double> total_reads) {
            // One pass collects, per sample, total coverage over its nonzero positions, and per
            // unordered pair the log2 ratio at positions where both are nonzero; a pair present in
            // fcs therefore has entries in totals for both samples, which the expected-total line
            // below relies on.
            Vector<BufferedImage> results=new Vector<>();
            HashMap<UPair<Integer>,Vector<Double>> fcs=new HashMap<>();
            HashMap<Integer,Double> totals=new HashMap<>();
            double v1,v2;
            for(int k=0; k<this.size; k++) {
                for(int i=0; i<inputs.size(); i++) {
                    v1=coverages[k][i];
                    if(v1==0) {
                        continue;
                    }
                    totals.merge(i, v1, Double::sum);
                    for(int j=i+1; j<inputs.size(); j++) {
                        v2=coverages[k][j];
                        if(v2==0) {
                            continue;
                        }
                        ObjectGetter.updateV(fcs, UPair.createU(i, j), NumUtils.logN(v1/v2, 2));
                    }
                }
            }
            
            CoverageStatistics cs=CoverageStatistics.this;
            for(int i=0; i<inputs.size(); i++) {
                for(int j=i+1; j<inputs.size(); j++) {
                    // fcs has no entry for a pair that never shared covered positions; such pairs
                    // are skipped.
                    if(!fcs.containsKey(UPair.createU(i, j))) {
                        continue;
                    }
                    // The histogram gets one bin per ten fold changes by integer division: 25
                    // values give 2 bins.
                    pc.hist(String.format("s%d vs s%d", i,j), 
                        fcs.get(UPair.createU(i, j)),
                        fcs.get(UPair.createU(i, j)).size()/10, false, false);
                    pc.setTitle("s%d (%d) vs s%d (%d)", i, num_reads.get(cs.inputs.get(i)), 
                        j, num_reads.get(cs.inputs.get(j)));
                    // The vertical lines mark the log2 ratios expected from total coverage, from
                    // update counts and, when library totals are given, from those totals.
                    pc.abline("expected total cov", 
                        NumUtils.logN(totals.get(i)/totals.get(j),2),
                        null, null, null);
                    pc.abline("expected read count", 
                        NumUtils.logN(((double)num_reads.get(cs.inputs.get(i)))/num_reads.get(cs.inputs.get(j)),2),
                        null, null, null);
                    if(total_reads!=null) {
                        pc.abline("expected lib count", 
                            NumUtils.logN((total_reads.get(cs.inputs.get(i))/total_reads.get(cs.inputs.get(j))),2),
                            null, null, null);
                    
                    }
                    pc.setLabels("log2FC", "frequency", "bottomright");
                    results.add(pc.getImage());
                }
            }
            
            return results;
        }
        
        // turns the stored deltas into per-position coverages
        public void compile() {
            // Each sample column becomes its running sum: deltas 1,0,-1,0 turn into coverages
            // 1,1,0,0. Running it a second time would sum the coverages again.
            for(int i=0; i<inputs.size(); i++) {
                int acc=0;
                for(int j=0; j<this.size; j++) {
                    acc+=coverages[j][i];
                    coverages[j][i]=acc;
                }
            }
        }
    }
    
    
    public static <A extends Comparable> Vector<Pair<A,Double>> toCumulative(HashMap<A,Integer> inp, boolean percent, boolean inverse) {
        // Keys are sorted and counts summed in that order; with percent each value is the share up
        // to and including the key, and inverse turns it into the share above it. Counts {0:2,
        // 3:1, 5:1} give 0.5, 0.75, 1.0, or with inverse 0.5, 0.25, 0.0; an empty map gives an
        // empty result.
        Vector<Pair<A,Double>> result=new Vector<>();
        double total=NumUtils.sum(inp.values()).intValue();
        Vector<A> tmp=ObjectGetter.toVector(inp.keySet());
        Collections.sort(tmp);

        double val;
        double running=0;
        for(A t:tmp) {
            running+=inp.get(t);
            val=percent?running/total:running;
            val=inverse?(percent?1-val:total-val):val;
            result.add(Pair.create(t,val));
        }
        return result;
    }
    
    public void compileInfos(RandomAccessFile raf, File infofile)  {
        // Writes one tab-separated row per record of raf: gene id, the record's byte offset,
        // position count, then per sample its peak coverage, quantiles of all position coverages
        // and update count, and finally the mean of the samples' last quantiles. The offset column
        // is what view mode later seeks to.
        PrintWriter pw=FileUtils.getWriter(infofile);
        pw.printf("gene_id\tstart\tlength");
        // A fixed five-value sample is summarized only to learn how many quantiles getNumInfo
        // returns, so the header gets one column per quantile.
        Vector<Double> tmp=ObjectGetter.toVector(new Double[]{
           1.0,2.0,3.0,4.0,5.0
        });
        NumUtils.BasicNumberInfo check=NumUtils.getNumInfo(tmp);
        ObjectGetter.apply(inputs, s->{
            pw.printf("\t"+s+"max_coverage");
            for(int i=1; i<check.quantiles.size()+1; i++) {
                pw.printf("\t%s_Q%d", s,i);
            }
            pw.printf("\t%s_num_reads", s);
        });
        pw.printf("\tmean_max_coverage");
        pw.printf("\n");
        try {
            // reads entries until the end of the file raises an exception
            while(true) {
                // Any exception, not only the end of the file, ends the loop, and the catch is the
                // only place the writer is flushed and closed; the file pointer taken before
                // reading is the record's offset.
                long start=raf.getFilePointer();
                CoverageObject co=new CoverageObject(raf,start);
                pw.printf("%s\t%d\t%d", co.obj_id,start,co.size);
                
                HashMap<String,Integer> max_coverages=co.accumulate(Integer::max);
                HashMap<String,Vector<Integer>> all=co.linearize();
                Vector<Integer> max_cvs=new Vector<>();
                
                ObjectGetter.apply(inputs, s->{
                    pw.printf("\t%d", max_coverages.get(s));
                    NumUtils.BasicNumberInfo<Integer> ni=NumUtils.getNumInfo(all.get(s));
                    max_cvs.add(ni.quantiles.get(ni.quantiles.size()-1));
                    for(Integer q:ni.quantiles) {
                        pw.printf("\t%d", q);
                    }
                    pw.printf("\t%d", co.num_reads.get(s));
                });
                
                // The mean is cut to an integer, so last quantiles 3 and 6 give 4.
                double mean=NumUtils.mean(max_cvs).intValue();
                pw.printf("\t%d", (int)mean);
                pw.printf("\n");
            }
        } catch(Exception e) {
            System.out.println(e);
            System.out.printf("finished reading file: %s\n", e.getMessage());
            pw.flush();
            pw.close();
        }
        
    }
    
    public void plot(PlotCreator pc, File stats, Double filter)
    throws IOException {
        // Builds, per sample index, a histogram from coverage value to number of positions over
        // all genes in the file, then draws its cumulative fractions as one line per sample.
        HashMap<Integer,HashMap<Integer,Integer>> coverages=new HashMap<>();
        ObjectGetter.applyIndex(inputs.size(), idx->{
            coverages.put(idx, new HashMap<>());
        });
        
        RandomAccessFile raf=new RandomAccessFile(stats, "r");
        byte[] tmpbuf=new byte[inputs.size()*4];
        System.out.printf("creating line for %s\n", StringUtils.join(", ", inputs));
        try {
            int counter=0;
            // reads entries until the end of the file raises an exception
            while(true) {
                counter++;
                
                // The gene id and the per-sample read counts written by write2 are skipped before
                // num_positions, matching the layout the CoverageObject reader uses.
                StringBasedDoubleRAFIndex.readString(-1, raf, false);
                for(int s=0; s<inputs.size(); s++) {
                    raf.readInt();
                }
                int num_positions=raf.readInt();
                // Only the position count is needed to size the block; the coverage ints cycle
                // through sample indices as in the record reader, without tracking positions.
                byte[] data=new byte[inputs.size()*num_positions*4];
                raf.read(data);
                IntBuffer ib=ByteBuffer.wrap(data)
                    .order(ByteOrder.BIG_ENDIAN).asIntBuffer();
                int curr_sample=0;
                while(ib.hasRemaining()) {
                    int cov=ib.get();
                    if(!coverages.get(curr_sample).containsKey(cov)) {
                        coverages.get(curr_sample).put(cov, 0);
                    }
                    coverages.get(curr_sample).put(cov, coverages.get(curr_sample).get(cov)+1);
                    curr_sample++;
                    curr_sample%=inputs.size();
                }
                if(counter%1000==0) {
                    System.out.println(counter);
                }
            }
        } catch (Exception e) {
            System.out.printf("finished iterating through %s\n", stats);
        } finally {
            // Curves are drawn in finally, so whatever was read before the end of the file or an
            // error is still plotted.
            System.out.printf("FILTER: %g\n", filter);
            ObjectGetter.apply(coverages.entrySet(), en->{
                String sample=inputs.get(en.getKey());
                // Fractions are taken before filtering, so the first kept entry still counts the
                // positions below the filter: counts {0:50, 1:30, 2:20} with filter 1 keep (1,0.8)
                // and (2,1.0) and print 1 and 0.8.
                Vector<Pair<Integer,Double>> cum_freq=toCumulative(coverages.get(en.getKey()),true,false);
                double tmp_size=cum_freq.size();
                if(null!=filter) {
                    cum_freq.removeIf(p->p.getFirst()<filter);
                }
                // If the filter removes every value, ObjectGetter.first has nothing to return, so
                // the message is only printed when a value is left.
                if(!cum_freq.isEmpty()) {
                    System.out.printf("%s passed filter at %d: %g\n", sample, ObjectGetter.first(cum_freq).getFirst(),
                            ObjectGetter.first(cum_freq).getSecond());
                }
                pc.line(sample, cum_freq, p->p.getFirst(), p->p.getSecond());
            });
        }
    }
    
    public static void main(String[] args) {
        // The UK locale makes printf use a dot as decimal separator regardless of the system
        // setting.
        Locale.setDefault(Locale.UK);
        // bamtable and gtf are required; view is checked first, then info, then stats, and
        // otherwise prepare runs.
        SimpleOptionParser cmd=new SimpleOptionParser("bamtable","gtf","stattable","stats","summary"
            ,"mincov", "info","view","keep_prob");
       
        cmd.setFile("bamtable","gtf");
        cmd.setSwitches("view");
        cmd.setOptional("stats","summary","mincov","info","view","keep_prob");
        cmd.setDefault("mincov", "1.0");
        cmd.setDefault("keep_prob", "1.0");
        
        if(!OptionParser.parseParams(args, true,false,true, cmd)) {
            return;
        }
        
        // bamtable is read as tab-separated lines with the sample name in column 0 and the BAM
        // path in column 1.
        HashMap<String,File> bams=FileUtils.readMap(cmd.getFile("bamtable"), "\t", 0, 1, s->s, s->new File(s));
        
        // The GTF and BAM table are loaded in every mode, since the sample names set the record
        // layout even when no BAM is read.
        CoverageStatistics cs=new CoverageStatistics(cmd.getFile("gtf"),bams);
        // View mode needs stattable and an info table written by compileInfos, since rows are
        // located through its start column and summed through its per-sample _num_reads columns.
        if(cmd.isSet("view")) {
            RandomAccessFile raf;
            try {
                raf=new RandomAccessFile(cmd.getFile("stattable"), "r");
            } catch(IOException e) {
                throw new RuntimeException("Error while opening "+cmd.getValue("stattable"));
            }
            
            DataTable dt=DataTable.readFile(cmd.getFile("info"));
            dt.header.setVisible(false, "start");
            PagedDataTable.MJFrame frame=PagedDataTable.getDetailViewFrame(dt,null,null);
            frame.setPreferredSize(new Dimension(1600,900));
            HashMap<String,Double> total_reads=new HashMap<>();
            // Library totals here are sums of the per-gene update counts in the info table.
            for(Object o:dt.data) {
                ObjectGetter og=(ObjectGetter)o;
                for(String sample:cs.inputs) {
                    total_reads.merge(sample, og.getDouble(sample+"_num_reads"),
                        Double::sum);
                }
            }
            
            frame.addMenu("details", og->{
                // Rebuilds the chosen gene from its offset in stattable; all menu actions share
                // one open RandomAccessFile.
                CoverageObject co=cs.new CoverageObject(raf, og.getLong("start"));
                
                Vector<Double> tmp_fcs;
                
                HashMap<UPair<Integer>,SamplePairObject> pairs=new HashMap<>();
                // Only pairs with at least one position covered in both samples get a
                // SamplePairObject, which keeps summary non-null for the mean and SD columns
                // below.
                for(int i=0; i<cs.inputs.size(); i++) {
                    for(int j=i+1; j<cs.inputs.size(); j++) {
                        tmp_fcs=co.getFoldChanges(i,j);
                        if(tmp_fcs.size()<1) {
                            continue;
                        }
                        pairs.put(UPair.createU(i, j), 
                            new SamplePairObject(i,j, cs.inputs.get(i), cs.inputs.get(j), 
                                tmp_fcs));
                    }
                    
                }
                
                HashMap<String,Vector<Integer>> linearized=co.linearize();
                PlotCreator pc1=new PlotCreator();
               
                Vector<BufferedImage> imgs1=new Vector<>();
                
                for(Map.Entry<String,Vector<Integer>> en:linearized.entrySet()) {
                    
                }
                ObjectGetter.apply(linearized.entrySet(), me->{
                   pc1.idxline(me.getKey(), me.getValue()); 
                });
                pc1.setTitle("raw coverages");
                pc1.setLabels("position","coverage",null);
                imgs1.add(pc1.getImage());
                
                ObjectGetter.apply(linearized.entrySet(), me->{
                   pc1.idxline(me.getKey(), 
                       NumUtils.toUnitVector(ObjectGetter.map(me.getValue(), v->(double)v))); 
                });
                pc1.setTitle("unit coverages");
                pc1.setLabels("position","coverage",null);
                imgs1.add(pc1.getImage());
                
                ImageUtils.showImage(og.getString("gene_id")+" overview", ImageUtils.concat(imgs1), false);
                
                System.out.println(pairs);
                DataTable.HeaderGetterManager<SamplePairObject> hgm=
                    DataTable.<SamplePairObject>buildHeader("sample1",spo->spo.sample1)
                        .add("sample2", spo->spo.sample2)
                        .add("mean",spo->spo.summary.mean)
                        .add("SD",spo->spo.summary.SD)
                        .add("sample1_idx", spo->spo.s1)
                        .add("sample2_idx", spo->spo.s2)
                        .add("num_reads_s1", (spo)->co.num_reads.get(spo.sample1))
                        .add("num_reads_s2", (spo)->co.num_reads.get(spo.sample2))
                        .add("total_reads_s1",(spo)->total_reads.get(spo.sample1))
                        .add("total_reads_s2",(spo)->total_reads.get(spo.sample2));
                
                DataTable detail_dt=DataTable.<SamplePairObject>buildTable(pairs.values(), hgm);
                detail_dt.header.setVisible(false, "sample1_idx","sample2_idx");
                
                PagedDataTable.MJFrame detail_frame=PagedDataTable.getDetailViewFrame(detail_dt, null, null);
                detail_frame.setPreferredSize(new Dimension(1200,675));
                detail_frame.addMenu("plot", (d_row)->{
                    PlotCreator pc2=new PlotCreator();
                    int idx1=d_row.getInt("sample1_idx");
                    int idx2=d_row.getInt("sample2_idx");
                    double nreads_1=co.num_reads.get(d_row.getString("sample1"));
                    double nreads_2=co.num_reads.get(d_row.getString("sample2"));
                    Vector<Double> data=pairs.get(UPair.createU(idx1, idx2)).foldchanges;
                    // Each detail view plots the stored fold changes as cumulative and plain
                    // histograms, with lines for the library ratio and the gene's update-count
                    // ratio, then scatter plots of the two samples' raw and unit-scaled coverages.
                    pc2.cumhist("cumulative", data, data.size(), false,true);
                    pc2.abline("name", 
                            NumUtils.logN(total_reads.get(cs.inputs.get(idx1))/total_reads.get(cs.inputs.get(idx2)),2),
                            null, null, null);
                    pc2.setLabels("log2FC error", "freq", "bottomright");
                    pc2.setTitle("%s vs %s", d_row.getString("sample1"), d_row.getString("sample2"));
                    Vector<BufferedImage> imgs=new Vector<>();
                    imgs.add(pc2.getImage());
                    pc2.hist("absolute", data, data.size()/5,false,true);
                    pc2.abline("name", 
                            NumUtils.logN(total_reads.get(cs.inputs.get(idx1))/total_reads.get(cs.inputs.get(idx2)),2),
                            null, null, null);
                    pc2.abline("name2", 
                            NumUtils.logN(nreads_1/nreads_2,2),
                            null, null, null);
                    System.out.printf("abline at: %f\n", NumUtils.logN(total_reads.get(cs.inputs.get(idx1))/total_reads.get(cs.inputs.get(idx2)),2));
                    pc2.setLabels("log2FC error", "freq", "bottomright");
                    pc2.setTitle("%s vs %s (logFC)", d_row.getString("sample1"), d_row.getString("sample2"));
                    imgs.add(pc2.getImage());
                    
                    pc2.points("name", linearized.get(d_row.getString("sample1")),
                            linearized.get(d_row.getString("sample2")));
                    pc2.setTitle("%s vs %s (coverages)", d_row.getString("sample1"), d_row.getString("sample2"));
                    pc2.setLabels(d_row.getString("sample1"),d_row.getString("sample2"),null);
                    imgs.add(pc2.getImage());
                    
                    pc2.points("name", 
                        NumUtils.toUnitVector(ObjectGetter.map(linearized.get(d_row.getString("sample1")), v->(double)v)),
                        NumUtils.toUnitVector(ObjectGetter.map(linearized.get(d_row.getString("sample2")), v->(double)v)));
                    pc2.setTitle("%s vs %s (unit coverages)", d_row.getString("sample1"), d_row.getString("sample2"));
                    pc2.setLabels(d_row.getString("sample1"),d_row.getString("sample2"),null);
                    imgs.add(pc2.getImage());
                    ImageUtils.showImage(og.getString("gene_id")+" details", ImageUtils.concat(imgs), false);
                });
            });
            // Closing the main table window ends the program.
            frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
            return;
        }
        
        if(cmd.isOptionSet("info")) {
            // info without view compiles the info table from stattable and stops.
            System.out.printf("compiling infos for %s\n", cmd.getValue("stattable"));
            try {
                RandomAccessFile raf=new RandomAccessFile(cmd.getFile("stattable"), "r");
                cs.compileInfos(raf,cmd.getFile("info"));
                return;
                
            } catch(IOException e) {
                throw new FRuntimeException("Error opening %s", cmd.getValue("stattable")); 
            }
        }
        
        if (cmd.isOptionSet("stats")) {
            System.out.println("creating summary plot...");
            PlotCreator pc=new PlotCreator();
            try {
                // mincov is the filter for plot, so coverage values below it are left out of the
                // curves; the resulting image is saved to the stats file.
                cs.plot(pc,cmd.getFile("stattable"),cmd.getDouble("mincov"));
            } catch(IOException e) {
                throw new RuntimeException("error while reading stattable");
            }
            pc.setTitle("cumulative coverage frequencies");
            pc.setLog(true, false);
            pc.setLabels("coverage", "frequency","topright");
            ImageUtils.saveImage(pc.getImage(), cmd.getFile("stats"));
            pc.destroy();
            return;
        } else {
            try {
                // Without view, info or stats, the table is built from the BAMs; keep_prob
                // defaults to 1.0, which keeps every transcriptomic read.
                cs.prepare(cmd.getFile("stattable"),FileUtils.getWriter(cmd.getFile("summary")), cmd.getDouble("keep_prob"));
            } catch(IOException e) { 
                System.out.println("error while preparing");
            }
        }
    }
    
    public interface key_getter {
        public String getKey(String key);
    }
    
    public interface accum {
        public int accumulate(Collection<Integer> values);
    }
}
