/*
 * Compares per-position cut-count profiles around motif occurrences between two conditions read
 * through BBFileReader, then scores, draws and clusters them. Occurrences come from a
 * name/position list or a tab-separated file. Each one is widened by a flank, fetched from both
 * readers and turned into a log2 ratio profile by toDiffLog. The ratio profiles feed
 * getBiggestCutCluster, whose member indices work with getBySelection, reorderBySelection and
 * printClusterInfo. Integer profiles feed the RMSD helpers and the two image builders. All members
 * are static and share no mutable state.
 */
package genome.dgf;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.CollectionIterator;
import lmu.utils.ColorManager;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.plotting.AwtGraphics;
import lmu.utils.plotting.PlotYAxisImage;

import org.broad.igv.bbfile.BBFileReader;

public class FootprintDetector {
    /**
     * Dividing a natural log by this gives a base-2 log.
     */
    static double log2 = Math.log(2);
    
    /**
     * Scores every instance except the centre against the centre over the window from around to
     * the centre length minus around, after doLog on both. Each score is paired with the name at
     * the same index, so names must line up with instances. The result is sorted by Pair ordering.
     */
    public static Vector<Pair<Double, String>> getAllRmsdsToCenter(Vector<int[]> instances, Vector<String> names, int around, int center_idx) {
        int[] center = instances.get(center_idx);

        int around_end = center.length - around;
        double []logcenter = doLog(center, around, around_end);
        Vector<Pair<Double, String>> rv = new Vector<>();
        for (int i=0; i<instances.size(); i++) {
            if ( i != center_idx ) {
                double []logv = doLog(instances.get(i), around, around_end);
                rv.add(new Pair(getRMSD(logv, logcenter), names.get(i)));
            }
        }
        Collections.sort(rv);
        return rv;
    }
    
     /**
      * Element 0 sets the window end, so it must be non-null; length 50 with around 20 gives the
      * window 20 to 30.
      */
     public static Vector<Double> getAllRmsdsWithin(Vector<int[]> instances, int around) {
         return getAllRmsds(instances, around, instances.get(0).length - around);
     }

    /**
     * Null instances are dropped, then each unordered pair is scored once, so 4 instances give 6
     * values. Sorting loses which pair each value came from.
     */
    public static Vector<Double> getAllRmsds(Vector<int[]> instances, int start, int end) {
        Vector<double[]> logs = new Vector<>();
        for (int [] v : instances) {
            if ( v == null )
                continue;
            logs.add(doLog(v, start, end));
        }
        Vector<Double> r = new Vector<>();
        for (int i=0; i< logs.size(); i++) {
            for (int j=i+1; j<logs.size(); j++) {
                r.add(getRMSD(logs.get(i), logs.get(j)));
            }
        }
        Collections.sort(r);
        return r;
    }

    public static class PrintValueHandler implements ImageUtils.ImageClickHandler {

        PlotYAxisImage im;
        
        public PrintValueHandler(PlotYAxisImage im) {
            this.im = im;
        }

        @Override
        public void onClicked(int x, int y, MouseEvent e) {
            // Only y goes to getClicked; x is just printed.
            System.out.printf("clicked: (%d,%d) value: %2.3f\n", x, y, im.getClicked(y));
        }

    }
    
    /**
     * Plots the log2 fold change of selected1 over selected2 in red, five pixels per position,
     * scaled between the observed minimum and maximum. Green ticks in the top 100 pixels mark
     * positions around and width minus around. The first instance sets the width, so the second
     * must be at least as long.
     */
    public static BufferedImage getDiffCutImage( Vector<int []> instances, int around, int selected1, int selected2) {
        double PSEUDO = 2.0;
        
        int height = 400;
        int []c1 = instances.get(selected1);
        int []c2 = instances.get(selected2);

        int width = c1.length;
        
        double []logfcs = new double[width];
        double minv = Double.MAX_VALUE;
        double maxv = -Double.MAX_VALUE;
        for(int i=0; i<c1.length; i++) {
            // Log2 fold change with a pseudocount, so a zero count never divides by zero. Example:
            // counts 6 vs 0 give log2(8/2) = 2.
            logfcs[i] = Math.log( (PSEUDO+c1[i]) / (PSEUDO+c2[i]) ) / log2;
            System.out.printf("\t%d: %d vs %d: %2.2f\n", i, c1[i], c2[i], logfcs[i]);
            minv = Math.min(logfcs[i], minv);
            maxv = Math.max(logfcs[i], maxv);
        }
        
        PlotYAxisImage  lg = new PlotYAxisImage(height, minv, maxv, false);
        int pointwidth = 5;
        BufferedImage bim  = new BufferedImage(width * pointwidth, height, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g2 = bim.createGraphics();
        g2.setColor(Color.WHITE);
        g2.fillRect(0,0, bim.getWidth(), bim.getHeight());
        
        g2.setColor(Color.RED);
        AwtGraphics ag2 = new AwtGraphics(g2);
        lg.drawCurve(ag2, 0, pointwidth, CollectionIterator.getIterator(logfcs));
        
        g2.setColor(Color.GREEN);
        int starth = (int) (0.25 * bim.getHeight());
        g2.drawLine(pointwidth*around, 0, pointwidth*around, starth);
        g2.drawLine(pointwidth*(width-around), 0, pointwidth*(width-around), starth);

        g2.dispose();

        return ImageUtils.concat(lg.getImage(), bim);
    }
    
    /**
     * Overlays every non-null instance as a line of ln(1 + count), five pixels per position. The
     * width comes from the first non-null instance, and an axis from 0 to the largest value is
     * joined to the plot.
     */
    public static BufferedImage getPatternImage( Vector<int []> instances, int around, int selected1, int selected2) {
        int width = getWidth(instances);
        
        // The largest ln(1 + count) maps to y 0, the top edge, and a count of 0 maps to y =
        // height, the bottom edge.
        double maxvalue = 0.0;
        for (int i=0; i<instances.size(); i++) {
            int []v = instances.get(i);
            if ( v == null)
                continue;
            for (int j=0; j<v.length; j++) {
                double lv = Math.log(1+v[j]);
                maxvalue = Math.max(maxvalue, lv);
            }
        }

        int pointwidth = 5;
        int height = 400;
        
        System.out.println("got " + instances.size() + " instances");
        
        BufferedImage bim  = new BufferedImage(width * pointwidth, height, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g2 = bim.createGraphics();
        g2.setColor(Color.WHITE);
        g2.fillRect(0,0, bim.getWidth(), bim.getHeight());
        
        // Only non-null instances advance the iterator, so each drawn instance takes the next
        // shade.
        Iterator<Color> cit = ColorManager.getGrayIterator(instances.size());

        Vector<Pair<Color, Integer>> c2iv = new Vector<>();
        Vector<Pair<Color, Integer>> selected_cols = new Vector<>();
        
        for (int i=0; i<instances.size(); i++) {
            int []v = instances.get(i);
            if ( v == null ) {
                System.out.printf("skip "+ i + " as data  is null");
                continue;
            }
            Color c = cit.next();
            
            // If both selections name one index, it is drawn red because that colour is assigned
            // second.
            if ( i == selected1) {
                c = Color.BLUE;
            }
            if ( i == selected2) {
                c = Color.RED;
            }

            Pair<Color, Integer> pc = new Pair<Color, Integer>(c, i);
            
            if ( i != selected1 && i != selected2)
                c2iv.add(pc);
            else
                selected_cols.add(pc);
        }
        
        // The selected instances go last so they are painted over the gray ones.
        c2iv.addAll(selected_cols);
        
        for (Pair<Color, Integer> pc : c2iv) {
            int []v = instances.get(pc.getSecond());
            Color c = pc.getFirst();
            
            System.out.println("next color: " + c);
            g2.setColor(c);
            int lasty = (int) ((maxvalue  - Math.log(v[0]+1)) / maxvalue * height);
            for (int j=1, xpos=pointwidth; j<v.length; j++,xpos+=pointwidth) {
                int y = (int) ((maxvalue - Math.log(v[j]+1)) / maxvalue * height);
                g2.drawLine(xpos-pointwidth, lasty, xpos, y);
                System.out.printf(  j+ " color: " + pc.getFirst() + " draw: (value: %d log: %2.3f maxv: %2.3f) %d,%d -> %d, %d\n", v[j], Math.log(v[j]+1), maxvalue, xpos-pointwidth, lasty, xpos, y);
                lasty = y;
            }
        }
        
        g2.setColor(Color.GREEN);
        int starth = (int) (0.25 * bim.getHeight());
        g2.drawLine(pointwidth*around, 0, pointwidth*around, starth);
        g2.drawLine(pointwidth*(width-around), 0, pointwidth*(width-around), starth);

        g2.dispose();

        BufferedImage lg = new PlotYAxisImage(bim.getHeight(), 0,maxvalue, false).getImage();
        return ImageUtils.concat(lg, bim);
    }

    /**
     * Returns 0 when the vector is empty or holds only nulls.
     */
    static int getWidth(Vector<int[]> instances) {
        for (int i = 0; i < instances.size(); i++) {
            if (instances.get(i) != null) {
                return instances.get(i).length;
            }
        }
        return 0;
    }

    /**
     * With PSEUDO 1, counts 3 and 1 give log2(4/2) = 1 and equal counts give 0. cond1 sets the
     * length, so cond2 must be at least as long.
     */
    public static double[] toDiffLog(int[] cond1, int[] cond2, double PSEUDO) {
        double[] rv = new double[cond1.length];
        for (int i = 0; i < cond1.length; i++) {
            rv[i] = Math.log((PSEUDO + cond1[i]) / (PSEUDO + cond2[i])) / log2;
        }
        return rv;
    }

    /**
     * Casting truncates toward zero, so 1.7 becomes 1, -1.7 becomes -1, and every ratio between -1
     * and 1 becomes 0.
     */
    public static int[] convert2int( double []diff ) {
        int []cp = new int[diff.length];
        for(int i=0; i<diff.length; i++ ){
            cp[i] = (int)diff[i];
        }
        return cp;
    }
    
    public static Vector<int []> convert2int(Vector<double []> v) {
        Vector<int []> rv = new Vector<>();
        for (double [] diff : v)
            rv.add(convert2int(diff));
        return rv;
    }
    
    public static Vector<double[]> getDiffCutData(int motif_width, double PSEUDO, Vector<Pair<String, Integer>> occurences, int max_instances, int around, BBFileReader bbf1, BBFileReader bbf2) {
        return getDiffCutData(motif_width, PSEUDO, occurences, max_instances, around, bbf1, bbf2, null, null);
    }

    /**
     * Handles only the first min(max_instances, occurences.size()) occurrences. When cond1_data or
     * cond2_data are given, raw counts are appended in result order, so index i refers to the same
     * occurrence in all three.
     */
    public static Vector<double[]> getDiffCutData(int motif_width, double PSEUDO, Vector<Pair<String, Integer>> occurences, int max_instances, int around, BBFileReader bbf1, BBFileReader bbf2, Vector<int[]> cond1_data, Vector<int[]>cond2_data) {
        int ln=0;
        Region1D last = null;
        
        Vector<double[]> rv = new Vector<>();
        int MAXI = Math.min(max_instances, occurences.size());
        for (int i=0; i<MAXI; i++) {
            Pair<String, Integer> occ = occurences.get(i);
            // Position 1000 with motif width 10 and around 20 gives 980 to 1030, 50 positions.
            int start = occ.getSecond();
            int end = start+motif_width;
            start -= around;
            end += around;
            int width = end-start;

            int []cond1 = getCutData(bbf1, occ.getFirst(), start, end);
            if  (cond1_data != null)
                cond1_data.add(cond1);
            
            int [] cond2 = getCutData(bbf2, occ.getFirst(), start, end);
            if ( cond2_data != null)
                cond2_data.add(cond2);
            
            double []diff = toDiffLog(cond1, cond2, PSEUDO);
            rv.add(diff);
        }
        return rv;
    }

    
    /**
     * Field 0 is the name passed to getCutData and field 1 the position. Field 2 only serves
     * duplicate detection, and field 4 on the first kept line sets the motif width. A line that
     * fails to parse is reported on standard error and skipped. If no line is kept, the result is
     * empty.
     */
    public static Vector<double[]> getDiffCutData(File fpfile, double  PSEUDO, int max_inst,  int max_line, int around, boolean gotheader, BBFileReader bbf1, BBFileReader bbf2) {
        int ln=0;
        
        Vector<Pair<String, Integer>> occurences = new Vector<>();
        
      FileUtils.FileFieldSetIterator it =new FileUtils.FileFieldSetIterator(fpfile, "\t");
        if ( gotheader )
            it.next();
        Region1D last = null;

        int motif_width = -1;
        Vector<int []> cond1_data = new Vector<int[]>();
        
        // max_line counts every line read, duplicates and failures included, while max_inst counts
        // only kept occurrences.
        while ( ln < max_line && occurences.size() < max_inst && it.hasNext()) {
            ln += 1;
            String []sp = it.next();
            try {
                int start = Integer.parseInt(sp[1]);
                int end = Integer.parseInt(sp[2]);

                Region1D n = new Region1D<>(start, end, null);
                // Only the previous parsed region is compared, so repeats are dropped only when
                // adjacent.
                if ( last != null &&  last.compareTo(n) == 0) {
                    continue;
                }
                last = n;
                
                if ( motif_width < 0 ) {
                    motif_width = sp[4].length();
                }
                occurences.add(new Pair<String, Integer>(sp[0], start));
            }
            catch(Exception e) {
                System.err.println(e.getMessage());
            }
        }
        it.close();
    
        return getDiffCutData(motif_width, PSEUDO, occurences, max_inst, around, bbf1, bbf2, null, null);
    }

    /**
     * Merges instances pair by pair in sorted getRMSD order, using only pairs that score at most
     * twice maxrmsd. After a large enough merge it averages the members over offset to offset plus
     * length. It keeps those members lying within maxrmsd of that mean at every position. If at
     * least as many are kept as in the current best, they replace it, with ties going to the later
     * merge. With no qualifying pair, the result is an all-zero centroid and an empty list.
     */
    public static Pair<double [], Vector<Integer>> getBiggestCutCluster(Vector<double []> cutdata, double maxrmsd, int offset, int length) {
        int ndata = cutdata.size();

        double [][] rmsd_matrix = new double[ndata][ndata];
        Vector<Pair<Double, Pair<Integer, Integer>>> rmsds = new Vector<>();
        
        // With maxrmsd 0.5, pairs above 1.0 are never merged, while the per-position test uses
        // 0.5.
        double TRESHOLD = 2*maxrmsd;

        for (int i = 0; i < cutdata.size(); i++) {
            double[] d1 = cutdata.get(i);
            for (int j = i + 1; j < cutdata.size(); j++) {
                double rmsd = getRMSD(d1, cutdata.get(j), offset, length);
                if ( rmsd > TRESHOLD )
                    continue;
                rmsds.add(new Pair<Double, Pair<Integer, Integer>>(rmsd, new Pair<>(i, j)));
            }
        }

        Vector<Integer> cluster_ids = new Vector<>();
        for (int i = 0; i < cutdata.size(); i++) {
            cluster_ids.add(i);
        }
        
        Collections.sort(rmsds);
        
        double[] best_centroid = new double[length];
        Vector<Integer> best_cluster = new Vector<>();

        double[] centroid = new double[length];
        double[] working = new double[length];

        for (int ri = 0; ri < rmsds.size(); ri++) {
            double rmsd = rmsds.get(ri).getFirst();
            Pair<Integer, Integer> p = rmsds.get(ri).getSecond();
            
            int x = p.getFirst();
            int y = p.getSecond();
            // merge by current cluster labels, not by instance indices
            int cx = cluster_ids.get(x);
            int cy = cluster_ids.get(y);
            // Every member labelled cy takes label cx, and ncluster_ids gathers both clusters'
            // indices.
            if (cx != cy) {
                Vector<Integer> ncluster_ids = new Vector<>();
                for (int i = 0; i < cluster_ids.size(); i++) {
                    int cid = cluster_ids.get(i);
                    if (cid == cx || cid == cy) {
                        ncluster_ids.add(i);
                        if (cid == cy) {
                            cluster_ids.set(i, cx);
                        }
                    }
                }

                // Relabelling already happened, so clusters keep growing even when this check
                // skips scoring. The comparison is with the count accepted for the best, not its
                // merged size.
                if (ncluster_ids.size() >= best_cluster.size()) {
                    for (int i = 0; i < centroid.length; i++) {
                        centroid[i] = 0;
                    }

                    for (int ci : ncluster_ids) {
                        double[] cdata = cutdata.get(ci);
                        for (int i = 0, j = offset; i < length; i++, j++) {
                            centroid[i] += cdata[j];
                        }
                    }

                    double norm = ncluster_ids.size();
                    for (int i = 0; i < centroid.length; i++) {
                        centroid[i] = centroid[i] / norm;
                    }

                    Vector<Pair<Double, Integer>> accepted = new Vector<>();
                    for (int ci : ncluster_ids) {
                        double[] cdata = cutdata.get(ci);

                        boolean valid = true;
                        {
                            // The loop stops at the first position off by maxrmsd or more, leaving
                            // working partly filled. Such an instance is skipped before working is
                            // read.
                            for (int i = 0, j = offset; valid && i < length; i++, j++) {
                                working[i] = cdata[j];
                                valid = Math.abs(cdata[j] - centroid[i]) < maxrmsd;
                            }
                        }
                        if (!valid) {
                            continue;
                        }
                        double c_rmsd = getRMSD(working, centroid);
                        accepted.add(new Pair<Double, Integer>(c_rmsd, ci));
                    }

                    if (accepted.size() >= best_cluster.size()) {
                        best_cluster.clear();

                        for (int i = 0; i < centroid.length; i++) {
                            best_centroid[i] = centroid[i];
                        }

                        Collections.sort(accepted);

                        for (Pair<Double, Integer> ap : accepted) {
                            double[] cdata = cutdata.get(ap.getSecond());
                            for (int i = 0, j = offset; i < length; i++, j++) {
                                double v = Math.abs(cdata[j] - centroid[i]);
                            }
                            best_cluster.add(ap.getSecond());
                        }
                    }
                }
            }
        }
       
        return new Pair<double[],Vector<Integer>>(best_centroid, best_cluster);
    }
    
    /**
     * Prints each member's slice from start with its RMSD to the centroid and its index. The
     * centroid needs length entries to line up.
     */
    public static void printClusterInfo(String info, double []centroid, Vector<Integer> members, Vector<double []> instances, int start, int length) {
        System.out.printf("%s, cluster with %d members. centroid\n\t", info, members.size());
        for (int i=0; i<centroid.length; i++) {
            System.out.printf("%8.2f ", centroid[i]);
        }
        double []working = new double[length];
        System.out.printf("\n");
        for (int i=0; i<members.size(); i++) {
            System.out.printf("\t");
            double []cdata = instances.get(members.get(i));
            for(int k=0, j=start; k<length; k++,j++) {
               working[k] = cdata[j];
               System.out.printf("%8.2f ", cdata[j]);
            }
            double rmsd = getRMSD(centroid, working);
            System.out.printf("\trmsd: %2.3f (%d)\n", rmsd, members.get(i));
        }
    }


   /**
    * Keeps selection order and repeats indices that repeat. The arrays are shared, not copied.
    */
   public static Vector<double []> getBySelection(  Vector<double []> input, Vector<Integer> selection ) {
       Vector<double []> rv = new Vector<>();
       for (int si : selection)
           rv.add(input.get(si));
       return rv;
   } 


   /**
    * Unselected arrays follow in original order, so four inputs with selection 2, 0 give 2, 0, 1,
    * 3.
    */
   public static Vector<double []> reorderBySelection( Vector<double []> input, Vector<Integer> selection) {
       Vector<double []> rv  = getBySelection(input, selection);
       HashSet<Integer> sel  = new HashSet<Integer>();
       sel.addAll(selection);
       for (int i=0; i<input.size(); i++) {
           if ( ! sel.contains(i)) {
               rv.add(input.get(i));
           }
       }
       
       return rv;
   }
}
