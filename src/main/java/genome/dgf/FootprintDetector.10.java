/*
 * Compares two cleavage-count tracks, BigWig readers that a CleavageFiles looks up by name, along
 * each chromosome and reports where their per-position counts differ. The static entry points take
 * different routes. One thresholds per-base fold changes in 100 kb blocks and prints sequence
 * context. Two walk fixed-width patterns from a positionwise iterator and score them on a log
 * scale with getRMSD and doLog. One compares patterns through an alphabet matcher, and one pairs
 * given regions with low-difference flanking windows. Each writes tab-separated rows to the
 * supplied PrintWriter and closes it at the end, while progress and running histograms go to
 * standard output.
 */
package genome.dgf;

import genome.GenomeAnnotationHandler;
import genome.GenomeSequenceExtractor;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;
import lmu.utils.IncrementableVector;
import lmu.utils.Pair;

import org.broad.igv.bbfile.BBFileReader;
import org.broad.igv.bbfile.WigItem;

public class FootprintDetector
{
    static double log2;
    
    /**
     * For each chromosome this marks bases where one track clearly exceeds the other and collects
     * run starts through getMaxWidthPairs. It then sorts and deduplicates those starts and
     * rescores a width-base window at each one. When randomize is set, both count arrays pass
     * through randomize before marking.
     */
    static void getDiffClevagePatterns3(CleavageFiles cf, String name1, String name2, GenomeAnnotationHandler handler, GenomeSequenceExtractor gex, PrintWriter out, boolean randomize)
    {
        int width = 10;
        Iterator<Pair<String,Integer>> it = handler.getChromosomeLengths();
        
        
        int random_width = 100;
        int random_overlap = 10;
        
        
        BBFileReader bb1 = cf.getbyName(name1);
        BBFileReader bb2 = cf.getbyName(name2);
              
        int minlevel = 20;
        double minfc = 2.0;
        
        int step = 100000;
        
        while (it.hasNext())
        {
            Pair<String,Integer> p = it.next();
            String chr = p.getFirst();
            
            System.out.printf("process next chr: %s length: %d\n", chr, p.getSecond());
            
            Vector<Integer> starts= new Vector<Integer>();
            
            for (int start=0; start < p.getSecond(); start += step)
            {
                // Blocks reach random_width bases back, so they overlap by 100 bases. For example,
                // start 100000 gives rstart 99900, end 200000 and rwidth 100100, while the first
                // block is clamped to 0..100000.
                int rstart=Math.max(0, start-random_width);
                int end=start+step;
                int rwidth = end-rstart;
                boolean high[] = new boolean[rwidth];
                boolean low[] = new boolean[rwidth];
                int c1[] = DifferentialCleavageIterator.getCleavages(bb1, chr, rstart, end);
                int c2[] = DifferentialCleavageIterator.getCleavages(bb2, chr, rstart, end);
                
                if (randomize)
                {
                    c1 = randomize(c1, random_width, 20);
                    c2 = randomize(c2, random_width, 20);
                }
                
                int nhigh=0;
                
                for (int i=0; i < c1.length; i++)
                {
                    int minc = Math.min(c1[i], c2[i]);
                    int maxc = Math.max(c1[i], c2[i]);
                    // Example: c1=30 and c2=14 gives maxc 30 ≥ 20 and 14 ≤ 30/2.0 = 15, so high[i]
                    // is set; c2=16 would not be marked. Equal counts of at least 20 are never
                    // marked, because minc then exceeds maxc/2.
                    if (maxc < minlevel) continue;
                    nhigh++;
                    if (minc <= maxc / minfc)
                    {
                        if (maxc == c1[i])
                            high[i] = true;
                        else
                            low[i] = true;
                    }                             
                }
                
                Vector<Pair<Integer,Integer>> highpairs = getMaxWidthPairs(high, width);
                Vector<Pair<Integer,Integer>> lowpairs = getMaxWidthPairs(low, width);
                
                
                for (int i=0; i < 2; i++)                {
                    Vector<Pair<Integer,Integer>> src=i==0?highpairs:lowpairs;
                    for (int j=0; j < src.size(); j++)
                    {                        
                        Pair<Integer,Integer> pp = src.get(j);
                        // Offsets from getMaxWidthPairs index the block arrays, so rstart turns
                        // them into chromosome positions. Because blocks overlap, the same start
                        // can be added twice.
                        starts.add(rstart+pp.getFirst());                        
                    }
                }
                
                   
            }            
            // Sorting brings equal starts together so the last==si test drops repeats. last begins
            // at -1, so the first start is always kept.
            Collections.sort(starts); 
            Vector<Integer> ustarts = new Vector<Integer>();
            int last=-1;
            Pair<Integer,Integer> cp = new Pair<Integer, Integer>(0,0);
            int mwidth=10;
            int[] cc1 = new int[width];
            int[] cc2 = new int[width];
            for (int si : starts)
            {
                if (last==si) continue;
                ustarts.add(si);
                last=si;
                // cp is reused as the window from last to last+width.
                cp.setFirst(last); cp.setSecond(last+width);
                 
                 DifferentialCleavageIterator.addCleavages(bb1, chr, cc1, cp);
                 DifferentialCleavageIterator.addCleavages(bb2, chr, cc2, cp);
                   
                 StringBuffer lows=new StringBuffer();
                 StringBuffer highs=new StringBuffer(); 
                 int nlows=0,nhighs=0;
                 
                 for (int i=0; i < width; i++)
                 {
                     int minc = Math.min(cc1[i], cc2[i]);
                     int maxc = Math.max(cc1[i], cc2[i]);
                     if (maxc < minlevel) continue;
                     if (minc <= maxc / minfc)
                     {
                        StringBuffer target=maxc==cc1[i]?lows:highs; 
                        if (maxc==cc1[i]) nlows++;
                        else nhighs++;
                        if (target.length()>0) target.append(',');
                        // Positions are written as width+i, so they index into the sequence
                        // fetched below, which begins width bases before last. For example, width
                        // 10 and i=3 gives 13.
                        target.append(""+(width+i));
                     }
                 }
                 
                 // A side's list is blanked unless it has at least two positions, and a row is
                 // written only if either side has two or more.
                 if (nlows < 2) lows.setLength(0);
                 if (nhighs < 2) highs.setLength(0);
                         
                 if (nlows >= 2 || nhighs >= 2)
                 {
                     // The sequence spans last-width to last+2*width, which puts flanks of width
                     // bases on each side of the window.
                     String seq=gex.getGenomeSeq(chr, last-width, cp.getSecond()+width);
                     out.printf("%s\t%d\t%s\t%s\t%s\n", chr, last, seq, lows.toString(), highs.toString());
                 }
                 
                 
            }
            
                    
            // The count covers every unique start, including ones that produced no output row.
            System.out.printf("chr: %s got %d starts\n", chr, ustarts.size());
            
        }
        out.close();
    }
    
    
   
    /**
     * Scores each width-25 pattern from PositionwiseDifferentialCleavageIterator by its logpat
     * values. It writes chromosome, start, end, the getRMSD of logpat against zeros, and the five
     * largest absolute logpat values.
     */
    static void getDiffClevagePatterns2(CleavageFiles cf, String name1, String name2, GenomeAnnotationHandler handler, PrintWriter out)
    {
        int width = 25;
        PositionwiseDifferentialCleavageIterator dci = new PositionwiseDifferentialCleavageIterator(handler, cf.getbyName(name1), cf.getbyName(name2), width);
        
        
        double[] allzero = new double[10000];
        
        
        int[] over2posdistrib = new int[width+1];   
        int[] logfcdist = new int[100];
        int overflow = 0;
        int npat=0;
        
        Vector<Double> abslogs = new Vector<Double>();
        
        while(dci.getNext())
        {   
            abslogs.clear();            
            for (int i=0; i < dci.logpat.length; i++) abslogs.add(Math.abs(dci.logpat[i]));         
            StringBuffer absloginfo = new StringBuffer();
            Collections.sort(abslogs);
            int nover2 = 0;
            // abslogs is sorted ascending, so walking down from the top and stopping at the first
            // value below 2.0 counts the entries of at least 2.0. The index stays in range only
            // while logpat has at most width entries.
            for (int j=abslogs.size()-1; j >= 0; j--)
            {
                double fc=abslogs.get(j);
                if (fc < 2.0) break;
                nover2++;               
            }
            over2posdistrib[nover2]++;
            // This takes at most five values, largest first, and fewer if logpat is shorter.
            for (int j=abslogs.size()-1,k=0; j >= 0 && k < 5; k++,j--)
            {
                if (absloginfo.length() > 0) absloginfo.append(',');
                absloginfo.append(String.format("%2.2f", abslogs.get(j)));                
            }
            double logv = getRMSD(dci.logpat, allzero);   
            // Bins are 0.1 wide; for example, 0.37 goes to bin 3, and anything at or above 10.0 is
            // counted as overflow.
            int logi = (int)(logv / 0.1);
            
            if (logi >= logfcdist.length) overflow++;
            else logfcdist[logi]++;
            
            out.printf("%s\t%d\t%d\t%2.3f\t%s\n", dci.cur_chr, dci.current_pattern_start, dci.current_pattern_start+dci.width, logv, absloginfo);
            npat++;
            
            // Every 100000 patterns, prints the iterator's minclev2fcdistrib per threshold as
            // cumulative percentages.
            if (npat % 100000 == 0)
            {
               System.out.printf("wrote %d patterns...num log2fc cleavages\n", npat);
               System.out.println();
               
               System.out.printf("log fc distributions per min. max cleavage num\n");
               int[] cumulative = new int[100];
               
               for (int i=0; i < dci.minclev_tresholds.length; i++)
               {                   
                    System.out.printf("min cleavage: %d\n\t", dci.minclev_tresholds[i]);
                    int[] dist = dci.minclev2fcdistrib[i];
                    int last=0;
                    for (int j=0; j < cumulative.length; j++)
                    {
                        cumulative[j] = dist[j] + last;
                        last = cumulative[j];
                    }                                        
                    // norm turns counts into percentages of the threshold's total count.
                    double norm=100.0/last;
                    // j runs 5, 10, …, 95 and prints cumulative[j]*norm, the percentage of counts
                    // in bins 0 through j, labelled 0.1*j. A line break comes before every fifth
                    // entry.
                    for (int j=5,  ji=0; j < cumulative.length; j+=5,ji++)
                    {
                        if ((ji+1) % 5 == 0) System.out.print("\n\t");
                        System.out.printf(">=%2.1f fc: %2.1f%% ", 0.1*j, cumulative[j]*norm);
                    }
                    System.out.println();
               }                   
            }               
        }
        
        out.close();
    }
    
    /**
     * Accepts a window when either track's sum of squared log2(1+count) reaches minValue²·width,
     * meaning its root mean square on that scale is at least minValue. Example with minValue 1 and
     * width 2: counts {1,1} give 1+1 = 2 ≥ 2, which is valid, while {1,0} give 1, which is not.
     */
    static class RMSDClevageValidator implements DiffClevageValidator
    {
        /**
         * Divides natural logs to give log2; this instance field shadows the static one.
         */
        double log2 = Math.log(2);
        
        double minValue = 1.0;
        double squared;
        
        public RMSDClevageValidator()
        {
            this(1.0);
        }
        
        public RMSDClevageValidator(double v)
        {
            minValue = v;            
            squared = minValue*minValue;
        }
        
        @Override
        public boolean isValid(int[] chr_clev1, int[] chr_clev2, int start, int width)
        {
            double totest = squared*width;
            double sum1 = 0;
            double sum2 = 0;
            
            // j walks from start to start+width-1, so the caller must keep that range inside both
            // arrays.
            for (int j=start, k=0; k < width; k++)
            {
                double v = Math.log(1+chr_clev1[j])/log2;            
                sum1 += v*v;
                v = Math.log(1+chr_clev2[j])/log2;
                sum2 += v*v;
                j++;
            }
            
            boolean valid = sum1 >= totest || sum2 >= totest;
            return valid;
        }
    }
    
   
    
     /**
      * Merges overlapping width-25 patterns into windows. For each merged window it rereads both
      * tracks, log-transforms them, and writes each track's getRMSD against zeros, their maximum,
      * the getRMSD between them, and that difference as a percentage of the maximum.
      */
     static void getDiffClevagePatterns(CleavageFiles cf, String name1, String name2, GenomeAnnotationHandler handler, PrintWriter out)
    {
        int width = 25;
        double[] allzero = new double[10000];
        DiffClevageValidator dcval =new RMSDClevageValidator(1.0);
        
        PositionwiseDifferentialCleavageIterator dci = new PositionwiseDifferentialCleavageIterator(handler, cf.getbyName(name1), cf.getbyName(name2), width);
        
        double[] l1 = new double[width];
        double[] l2 = new double[width];
       
        
        String lastchr=null;
        Integer laststart=null;
        Integer lastend=null;
        
        out.printf("chr\tstart\tend\t%s\t%s\tmax\tdiff\tdiffpercent\n", name1, name2);
        
        int nreported = 0;

        int[] diffcounts = new int[100];
        int[] percentcounts = new int[201];
        int overflow = 0;
        int poverflow = 0;
        
        // Each new pattern either opens the pending window, extends it, or first forces the
        // pending window to be reported and then starts a new one. When the iterator is exhausted,
        // gotnext is false, so the last window is flushed before the loop exits.
        while(true)
        {
            boolean gotnext = dci.getNext();
            
            if (gotnext)
            {
                doLog(dci.pat1, 0, width, l1);
                doLog(dci.pat2, 0, width, l2);

                if (lastchr == null)
                {
                    lastchr = dci.cur_chr;
                    laststart = dci.current_pattern_start;
                    lastend = laststart+width;
                    continue;
                }
                // a pattern overlapping the pending window on the same chromosome extends it
                if (dci.cur_chr.equals(lastchr) && dci.current_pattern_start.intValue() < lastend.intValue())
                {
                    // Example: pending 100–125 and a pattern at 110 gives lastend 135. A pattern
                    // at 135 is not below 135, so it flushes the window instead.
                    lastend = dci.current_pattern_start + width;
                    continue;
                }
            }
            
            // no pattern at all: nothing to report
            if (lastchr == null) break;
            
            int[] c1 = dci.getCleavages(dci.bb1, lastchr, laststart, lastend);
            int[] c2 = dci.getCleavages(dci.bb2, lastchr, laststart, lastend);
            
            double[] cl1 = doLog(c1);
            double[] cl2 = doLog(c2);
            
            double r1 = getRMSD(cl1, allzero);
            double r2 = getRMSD(cl2, allzero);
            double diffr = getRMSD(cl1,cl2);
            
            double maxr = Math.max(r1,r2);
            // When both tracks are all zero, maxr and diffr are 0, the ratio is NaN, and the cast
            // below turns it into bin 0.
            double diffpercent = 100.0*diffr / maxr;
            
            {
            out.printf("%s\t%d\t%d\t%2.3f\t%2.3f\t%2.3f\t%2.3f\t%2.3f\n", lastchr, laststart, lastend, r1, r2, maxr, diffr, diffpercent);
            nreported++;
            // Percentages are truncated into 1% bins from 0 to 200; for example, 37.8 goes to bin
            // 37, and larger values count as poverflow.
            int pi = (int)diffpercent;

            if (pi >= percentcounts.length) poverflow++;
            else percentcounts[pi]++;

            // Example: diffr 0.25 falls into bin 2, and values of 10.0 or more count as overflow.
            int ri = (int)(diffr / 0.1);
            if (ri >= diffcounts.length) overflow++;
            else diffcounts[ri]++;
            }

            // Stats are printed every 1000 reported windows and once more after the final window.
            if (!gotnext || nreported %1000 == 0)
            {
                System.out.printf("reported: %d sites overflow: %d\n", nreported, overflow);
                int[] cumulative = new int[diffcounts.length];
                int last=0;
                for (int i =0; i < diffcounts.length; i++)
                {
                    cumulative[i] = diffcounts[i] + last;
                    last = cumulative[i];
                    // This prints after every fifth bin; for example, i=4 shows the windows with
                    // diffr below 0.5 as a count and as a share of nreported.
                    if ( (i+1) % 5 == 0)
                    {
                        System.out.printf("\tcumulative < %2.1f : %d (%2.2f %%)\n", (i+1)*0.1, last, 100.0*last/nreported);
                    }

                }

                System.out.printf("percentage distrib (overflow: %d):", poverflow);
                int[] cpercentcounts = new int[percentcounts.length];
                last=0;
                for (int i=0; i < percentcounts.length; i++)
                {
                    cpercentcounts[i] = percentcounts[i] +last;
                    last = cpercentcounts[i];
                }

                // Each entry shows the share of rows whose truncated percentage is at most i, in
                // steps of 10.
                for (int i=10; i < cpercentcounts.length; i+=10)
                {
                    System.out.printf("<=%d%%=%2.2f%%  ", i, 100.0*cpercentcounts[i]/nreported);
                }
                System.out.println();
            }
            
            if (!gotnext) break;            
           
            if (!dci.cur_chr.equals(lastchr) || dci.current_pattern_start.intValue() >= lastend.intValue())
            {
                    laststart=dci.current_pattern_start;
            }
            // After a flush, the current pattern becomes the new pending window.
            laststart=dci.current_pattern_start;
            lastend=dci.current_pattern_start + width;
            lastchr=dci.cur_chr;
        }
        
        out.close();
    }

     
     /**
      * Holds a start, an oligo index and a list of integer pairs, all printed on one line by
      * toString.
      */
     static class CuttedSeq
     {
         int startat;
         int oligoidx;
         Vector<Pair<Integer,Integer>> cuts = new Vector<Pair<Integer,Integer>>();
         
         @Override
         public String toString()
         {
            return String.format("%d (o: %d) cuts: %s\n", startat, oligoidx, cuts); 
         }
     }
     
     
     /**
      * Turns each width-10 pattern pair into IncrementableVectors with a CleveageAlphabetMatcher
      * and takes the distance from isOverlapping. It tallies those distances and prints details
      * when a distance exceeds 30. Rows are written where either track's log-scale getRMSD against
      * zeros reaches minabs.
      */
     static void testDiffCleavagePatterns(CleavageFiles cf, String name1, String name2, GenomeAnnotationHandler handler, PrintWriter out)
     { 
        CleveageAlphabetMatcher cam = new CleveageAlphabetMatcher();
        
        cam.addRange(0,16);
        cam.addRange(6,40);
        cam.addRange(25,150);
        cam.addRange(80,-1);
        // compile runs after every range has been added and before any getIV call.
        cam.compile();
        // The readers are initialised before getbyName supplies them to the iterator.
        cf.initReaders();
        
        IncrementableVector iv1 = new IncrementableVector(new int[]{0});
        IncrementableVector iv2 = new IncrementableVector(new int[]{0});
        
        int width = 10;
        iv1.setNumDimensions(10);
        iv2.setNumDimensions(10);
       
        
        DifferentialCleavageIterator dci = new DifferentialCleavageIterator(handler, cf.getbyName(name1), cf.getbyName(name2), width);
        
        
        int num_diff = 0;
        
        int nprocessed=0;
        // There are ten slots per entry in cam.ranges plus one, and every distance must fit in
        // this array.
        int[] distdist = new int[10*cam.ranges.size()+1];
        
        
        double[] allzero = new double[width];
        double[] log1 = new double[width];
        double[] log2 = new double[width];
        
        
        double minabs = 1.0;
        
        while (dci.getNext())
        {   
            cam.getIV(iv1, dci.pat1, 0);
            cam.getIV(iv2, dci.pat2, 0);
            int dist = cam.isOverlapping(iv1, iv2, false);
            if (dist > 30)
            {
                System.out.printf("next non overlapping (dist: %d):\n%s\n%s\n", dist, c2s(dci.pat1), c2s(dci.pat2));
                System.out.printf("log:\n%s\n%s\n", l2s(log1), l2s(log2));
                System.out.printf("conversions:\n%s\n%s\n", iv1.getSpaceInfo(), iv2.getSpaceInfo());
                System.out.println("overlapping info: "+cam.isOverlapping(iv1, iv2, true));
                System.out.flush();
            }
            
            distdist[dist]++;
            
            nprocessed++;
            if (nprocessed % 100000 == 0)
            {
                System.out.printf("processed: %d diff: %d\n", nprocessed, num_diff);
                
                int step=10;
                // The distance histogram is printed ten bins per line.
                for (int i=0; i < distdist.length; i+=step)
                {
                    for (int k=0,j=i; k < step && j < distdist.length; j++,k++)
                    {
                        System.out.printf("%d: %d ", j, distdist[j]);
                    }
                    System.out.println();
                }                
                
                out.flush();
            }
            
            doLog(dci.pat1, 0, width, log1);
            doLog(dci.pat2, 0, width, log2);
            
            double abs1 = getRMSD(allzero, log1);
            double abs2 = getRMSD(allzero, log2);
            
            // A pattern is kept when either track alone is strong enough; rmsd then measures how
            // far apart the two are.
            if (abs1 >= minabs || abs2 >= minabs)
            {
                double rmsd = getRMSD(log1, log2);              
                out.printf("%s\t%d\t%d\t%2.3f\t%2.3f\t%2.3f\n", dci.cur_chr, dci.current_pattern_start, dist, abs1, abs2, rmsd);
                num_diff++;
            }            
        }
        out.close();
    }
     
     
    /**
     * Each region row holds a chromosome, start and end, given as strings. Both tracks are loaded
     * over the region ±1000 bases into reused buffers of 10000 entries, so a region may span at
     * most 8000 bases. The region is scored with getRMSD, and a same-length flanking window is
     * sought whose score falls below a threshold.
     */
    public static void writeDiffRegionOligos(Iterator<String[]> regions, GenomeSequenceExtractor ex, BBFileReader bb1, BBFileReader bb2, PrintWriter out)
    {
       
       int[] wig1 = new int[10000];
       int[] wig2 = new int[10000];
       double[] lwig1 = new double[wig1.length];
       double[] lwig2 = new double[wig2.length];

       out.printf("chr\tstart\tend\trmsd\tflanking_start\tflanking_end\tflanking_rmsd\tregion_seq\tflanking_seq\n");

       while (regions.hasNext())
       {
           String[] sp = regions.next();
           int start = Integer.parseInt(sp[1]);
           int end = Integer.parseInt(sp[2]);

           // Example: start 5000 and end 5040 give getstart 4000, getend 6040, regstart 1000 and
           // length 2040. A start of 500 clamps getstart to 0, giving regstart 500.
           int getstart = Math.max(0,start-1000);
           int region_length = end-start;
           int getend = end+1000;
           int regstart = start - getstart;
           Iterator<WigItem> it1 = bb1.getBigWigIterator(sp[0], getstart, sp[0], getend, false);
           Iterator<WigItem> it2 = bb2.getBigWigIterator(sp[0], getstart, sp[0], getend, false);

           int length=getend-getstart;

           // Only the first length entries are cleared, since the buffers carry values over from
           // earlier regions.
           for (int i=0; i < length; i++)
           {  
               wig2[i] = 0;
               wig1[i] = 0;
           }

           while (it1.hasNext())
           {
               WigItem wi = it1.next();
               // Items starting before getstart are skipped, and each item sets only its start
               // base, with the value truncated to int.
               if (wi.getStartBase() < getstart) continue;
               wig1[wi.getStartBase() - getstart] = (int)wi.getWigValue(); 
           } 

           while (it2.hasNext())
           {
               WigItem wi = it2.next();
               if (wi.getStartBase() < getstart) continue;
               wig2[wi.getStartBase() - getstart] = (int)wi.getWigValue();
           }                 

           doLog(wig1, 0, length, lwig1);
           doLog(wig2, 0, length, lwig2);
           double regrmsd = getRMSD(lwig1, lwig2, regstart, region_length);                   

           // look for a window of the same length left of the region (then right of it) with a low rmsd
           Integer flanking_start = null;
           // Left candidates move leftward one base at a time down to 0, then right candidates
           // take over. Example with region length 40 at regstart 1000: tries run 960, 959, …, 0;
           // then right_flanking jumps from 1039 to 1040, the first base after the region. The
           // search then moves rightward until the window would pass length.
           int left_flanking = regstart-region_length;
           int right_flanking = regstart+region_length-1;
           // Example: a region score of 2.0 gives a threshold of min(0.8, 0.6) = 0.6, while a
           // score of 4.0 caps it at 0.8.
           double maxFrmsd=Math.min(0.8, 0.3*regrmsd);
           Double flanking_rmsd=null;
           do
           {
               int rstart = left_flanking;
               if (rstart < 0) rstart = right_flanking;
               flanking_rmsd = getRMSD(lwig1, lwig2, rstart, region_length);

               if (flanking_rmsd < maxFrmsd) flanking_start=rstart;
               if (--left_flanking < 0) right_flanking++;
               if (right_flanking > length-region_length) break;
           } while (flanking_start == null);
           // A region with no qualifying window is reported on standard output and produces no
           // row.
           if (flanking_start == null)
           {
               System.out.printf("skip region %s %d-%d rmsd: %2.3f no flanking region found!\n", sp[0], start, end, regrmsd);
               continue;
           }

           String hitseq = ex.getGenomeSeq(sp[0], start, end);
           // flanking_start is an offset into the buffers, so getstart converts it back to a
           // chromosome position.
           int fstart=getstart+flanking_start;
           int fend = fstart+region_length;
           String randseq = ex.getGenomeSeq(sp[0], fstart, fend);
           out.printf("%s\t%d\t%d\t%2.3f\t%d\t%d\t%2.3f\t%s\t%s\n", sp[0], start, end, regrmsd, fstart, fend, flanking_rmsd, hitseq, randseq);               
      }   
      out.close();  
    }
    
}
