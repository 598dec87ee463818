/*
 * Reads per-position cleavage counts from bigWig files and renders them as grayscale images,
 * judges whether a window of counts from two conditions is worth keeping, and tallies how counts
 * from two conditions pair up. Counts move from a reader into an int array per sample (one array
 * slot per base), then become image rows or matrix cells. SimpleBigWigAnalyzer's constructor fills
 * its count matrices and overflow counter, which getImage and toLog read afterwards. For the
 * gallery methods, one array per sample or hit becomes one image row.
 */
package genome.dgf;

import genome.GenomeAnnotationHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;
import lmu.utils.ColorManager;
import lmu.utils.Pair;

import org.broad.igv.bbfile.BBFileReader;
import org.broad.igv.bbfile.WigItem;

public class FootprintDetector {

		/**
		 * Natural log of 2; dividing a natural log by it gives a base-2 log, as toLog does.
		 */
		static double log2 = Math.log(2);
		
		/**
		 * Implementations read indices start to start+width-1 of both arrays, so the caller must
		 * keep that span inside both arrays.
		 */
		public interface DiffClevageValidator {

				/**
					@param chr_clev1 the cleavage counts of the first condition
					@param chr_clev2 the cleavage counts of the second condition
					@param start first index of the current selection
					@param width number of positions in the current selection
					@return true if the current selection is ok, false if to be discarded
				 */
				public boolean isValid(int[] chr_clev1, int[] chr_clev2, int start, int width);
		}
		
		/**
		 * Each array becomes a 2-pixel-high strip with 5 pixels per value, stacked upward from
		 * just above a 12-pixel white strip at the bottom, so the first array is the lowest row. A
		 * null entry draws nothing and leaves a white 2-pixel gap.
		 */
		public static BufferedImage getImage(Vector<int[]> instances) {
				int width = getWidth(instances);
				int header_size = 12; // pixels
				int pointwidth = 5;
				BufferedImage bim = new BufferedImage(width*pointwidth, header_size+2*instances.size(), BufferedImage.TYPE_3BYTE_BGR);
				Graphics2D g2 = bim.createGraphics();
				g2.setColor(Color.WHITE);
				g2.fillRect(0, 0, bim.getWidth(), bim.getHeight());
				int y = bim.getHeight()-header_size;
				Color[] colors = new Color[6];
				// Six shades from 0 (black) upward in steps of 41, so the lightest shade is 205.
				int gstep = (int) (250.0/colors.length);
				for (int i=0; i!=colors.length; i++) {
						int gray = i*gstep;
						Color c = new Color(gray, gray, gray);
						colors[i] = c;
				}
				for (int i=0; i!=instances.size(); i++, y-=2) {
						int[] v = instances.get(i);
						if (v==null) continue;
						int x=0;
						for (int j=0; j!=v.length; j++, x+=pointwidth) {
								// Shade index is floor(ln(1+value)) capped at 5, so zero counts
								// are black and higher counts lighter; e.g. value 20 gives ln 21 ≈
								// 3.04, shade 3 (gray 123), and any value of 148 or more reaches
								// shade 5.
								int lv = Math.min(colors.length-1,(int)(Math.log(1+v[j])));
								g2.setColor(colors[lv]);
								g2.fillRect(x, y-2, pointwidth, 2);
						}
				}
				g2.dispose();
				return bim;
		}

		/**
		 * Builds one block of rows per hit: the first sample's profile appears six times followed
		 * by an empty row, the other samples once each, and five empty rows close the block. Each
		 * hit index looks up its chromosome and start base in ch.starts and reads pwindow
		 * positions from every bigWig file.
		 */
		static void writeMultiCelllineImage(CleavageHits ch, Vector<Integer> hits, CleavageFiles files, File imgout) throws IOException {
				Vector<int[]> multihits = new Vector<int[]>();
				int width = ch.pwindow;
				Vector<BBFileReader> bigwigs = new Vector<BBFileReader>();
				for(File bbfile : files.bigwigs){
						BBFileReader bb = new BBFileReader(bbfile.getAbsolutePath());
						bigwigs.add(bb);
				}
				int counter = 0;
				for (int hiti : hits) {
						counter++;
						String chr = ch.starts.get(hiti).getFirst();
						int base = ch.starts.get(hiti).getSecond();
						System.out.printf("extract %d/%d: %d in %d samples\n",counter,hits.size(),hiti,bigwigs.size());
						int bi=0;
						for(BBFileReader bb : bigwigs){
								int[] chits = new int[width];
								// Values are stored relative to base and cast to int, so
								// fractional values are truncated; positions with no item stay 0.
								Iterator<WigItem> wit = bb.getBigWigIterator(chr, base, chr, base+width, true);
								while(wit.hasNext()){
										WigItem wi = wit.next();
										chits[wi.getStartBase()-base] = ((int)wi.getWigValue());
								}
								bi++;
								multihits.add(chits);
								if(bi==1){
										// repeat the first sample and separate it by an empty row
										for(int i=0; i< 5; i++){
												multihits.add(chits);
										}
										multihits.add(null);
								}
						}
						for(int i=0; i< 5; i++){
								multihits.add(null);
						}
						// Every 20 hits a reversed copy is written to the same file, overwriting
						// the previous snapshot; copying first keeps the running list in append
						// order for the hits still to come.
						if(counter%20==0){ 
								System.out.print("write image to "+imgout.getAbsolutePath()+"...");
								Vector<int[]> nhits = new Vector<int[]>();
								nhits.addAll(multihits);
								Collections.reverse(nhits);
								writeImage(nhits,imgout);
								System.out.println("written...\n");
						}
				}
				// The final write reverses the full list itself, since nothing is appended
				// afterwards.
				Collections.reverse(multihits);
				writeImage(multihits,imgout);
		}

		/**
		 * One array per reader over the inclusive window start-around to end+around; e.g. start
		 * 100, end 109, around 5 covers 95 to 114, width 20. initReaders runs first because the
		 * loop reads cf.readers.
		 */
		public static Vector<int[]> getMultiPatterns(CleavageFiles cf, String chr, int start, int end, int around){
				cf.initReaders();
				Vector<int[]> patterns = new Vector<int[]>();
				int w_start = (start - around);
				int w_end = end+around;
				int width = w_end-w_start+1;
				for(BBFileReader bbr : cf.readers){
						Iterator<WigItem> wit = bbr.getBigWigIterator(chr, w_start, chr, w_end, true);
						int[] cp = new int[width];
						while(wit.hasNext()){
								WigItem wi = wit.next();
								int v = (int)(wi.getWigValue());
								cp[(wi.getStartBase()-w_start)] = v;
						}
						patterns.add(cp);
				}
				return patterns;
		}

		/**
		 * One image row per reader, drawn by getImage.
		 */
		public static BufferedImage getMultiImage(CleavageFiles cf,String chr, int start, int end, int around){
				return getImage(getMultiPatterns(cf,chr,start,end,around));
		}
		
		/**
		 * Counts positions where the larger count reaches min_cutlevel and the smaller is at most
		 * the larger divided by min_foldchange, tallying which condition was higher there. Valid
		 * only when one condition wins at two or more positions; e.g. with defaults, 30 versus 10
		 * counts (10 ≤ 15) but 30 versus 20 does not.
		 */
		static class ConsistentHigh2LowValidator implements DiffClevageValidator {
				int min_cutlevel = 20; // at least in one of the two
				double min_foldchange = 2.0;
				
				public ConsistentHigh2LowValidator() {
				}

				public ConsistentHigh2LowValidator(int high, double fc) {
						min_cutlevel = high;
						min_foldchange = fc;
				}
				
				public boolean isValid(int[] chr_clev1, int[] chr_clev2, int start, int width) {
						int[] r = new int[2];
						for (int j=start,k=0; k<width; j++,k++) {
								int max = Math.max(chr_clev1[j],chr_clev2[j]);
								int min = Math.min(chr_clev1[j],chr_clev2[j]);
								if (max<min_cutlevel||min>max/min_foldchange) continue;
								// Equal counts are credited to the first condition.
								int index = max==chr_clev1[j]?0:1;
								r[index]++;
						}
						return r[0]>1||r[1]>1;
				}
		}

		/**
		 * Sums the larger of the two counts at each position of the window; e.g. pairs (5,2),
		 * (0,7), (9,9) give 5+7+9 = 21, which passes the default 20.
		 */
		static class DefaultClevageValidator implements DiffClevageValidator {
				
				int min_cleveage_sum = 20;
				
				public DefaultClevageValidator() {
						this(20);
				}
				
				public DefaultClevageValidator(int mcs) {
						min_cleveage_sum = mcs;
				}

				public boolean isValid(int[] chr_clev1, int[] chr_clev2, int start, int width) {
						int maxcsum = 0;
						for (int j=start,k=0; k<width; j++,k++) maxcsum+=Math.max(chr_clev1[j],chr_clev2[j]);
						return maxcsum>=min_cleveage_sum;
				}
		}
		
		/**
		 * Valid when either condition's root mean square of log2(1+count) over the window reaches
		 * minValue, tested without a square root by comparing the sum of squares against minValue
		 * squared times width. With minValue 1 and width 2, counts (1,0) give 1+0 = 1 < 2 and
		 * fail, while (1,1) give 2 and pass.
		 */
		static class RMSDClevageValidator implements DiffClevageValidator {
				
				double log2 = Math.log(2);
				double minValue = 1.0;
				double squared;
				
				public RMSDClevageValidator() {
						this(1.0);
				}
				
				public RMSDClevageValidator(double v) {
						minValue = v;
						squared = minValue*minValue;
				}
				
				public boolean isValid(int[] chr_clev1, int[] chr_clev2, int start, int width) {
						double totest = squared*width;
						double sum1 = 0;
						double sum2 = 0;
						for (int j=start,k=0; k<width; j++,k++) {
								double v = Math.log(1+chr_clev1[j])/log2;
								sum1 +=v*v;
								v = Math.log(1+chr_clev2[j])/log2;
								sum2 +=v*v;
						}
						boolean valid = sum1>=totest||sum2>=totest;
						return valid;
				}
		}
	
		public static int[] getCutData(BBFileReader bb, String chr, int start, int end) {
				return DifferentialCleavageIterator.getCleavages(bb, chr, start, end);
		}

		/**
		 * The 200 by 200 matrices count how often a pair of counts occurs, indexed by the two
		 * values; pairs whose larger value is 200 or more are not stored.
		 */
		static class SimpleBigWigAnalyzer {
				int[][] c12 = new int[200][200];
				int[][] c21 = new int[200][200];
				int[][] fitted = new int[200][200];
				int[][] same_openchrom = new int[200][200];
				int c1overflow = 0;
				int c2overflow = 0;

				/**
				 * Increments both [min][max] and [max][min], keeping the matrix symmetric, so
				 * equal pairs land twice on the diagonal. Returns true only when the larger value
				 * is out of range; pairs of two zeros are skipped and return false.
				 */
				static boolean update(int c1, int c2, int[][] target) {
						int minc = Math.min(c1, c2);
						int maxc = Math.max(c1, c2);
						if(maxc == 0) return false; // both zero ...
						if(maxc >= target.length) return true;
						target[minc][maxc]++;
						target[maxc][minc]++;
						return false;
				}
				
				/**
				 * Collects start bases whose value reaches minlevel, in the order the iterator
				 * yields them; the merge in the constructor relies on that order being ascending.
				 */
				LinkedList getChrHighs(BBFileReader bf1, String chr, int length, int minlevel) {
						LinkedList<Integer> ll = new LinkedList<Integer>();
						Iterator<WigItem> wit = bf1.getBigWigIterator(chr, 0, chr, length, false);
						while (wit.hasNext()) {
								WigItem wi = wit.next();
								if (wi.getWigValue()<minlevel) continue;
								ll.add(wi.getStartBase());
						}
						return ll;
				}

				/**
				 * For each chromosome, keeps positions with at least 10 cuts in both conditions,
				 * groups them into open regions, fits a scale between the two conditions in each
				 * region, writes one tab-separated line per region to reg_out when given, and
				 * tallies the pairs into fitted and c12.
				 */
				public SimpleBigWigAnalyzer(GenomeAnnotationHandler handler, BBFileReader bf1, BBFileReader bf2, PrintWriter reg_out) {
						// analyze 100000 base pair stretches, and count distribution of non zero values
						if (reg_out!=null) reg_out.printf("chr\tstart\tend\tfactor\tlogrmsd\tlogd\n");
						Iterator<Pair<String,Integer>> it = handler.getChromosomeLengths();
						int CL = 100000;
						int[] c1 = new int[CL];
						int[] c2 = new int[CL];
						boolean[] bothchopen = new boolean[CL];
						int[] bothchopen_f = new int[CL];
						int[] chopen_events = new int[CL];
						int OPEN_CH_WIDTH = 150;
						int OPEN_CH_HALF = 75;
						int MIN_OPEN_CUTLEVEL = 10;
						int MIN_OPEN_CUT_IN_OPEN_CH = 15;
						boolean use_only_open = true;
						if (use_only_open) {
								int nopen = 0;
								while (it.hasNext()) {
										Pair<String,Integer> p = it.next();
										String chr = p.getFirst();
										LinkedList<Integer> ll1 = getChrHighs(bf1, chr, p.getSecond(), MIN_OPEN_CUTLEVEL);
										LinkedList<Integer> ll2 = getChrHighs(bf2, chr, p.getSecond(), MIN_OPEN_CUTLEVEL);
										System.out.printf("%s got %d high in cond 1 and %d in cond2\n",chr,ll1.size(),ll2.size());
										LinkedList<Integer> common = new LinkedList<Integer>();
										// Intersects the two ascending lists by always dropping
										// the smaller head; equal heads are kept once and both
										// dropped.
										while (ll1.size()>0&ll2.size()>0) {
												int p1 = ll1.peek();
												int p2 = ll2.peek();
												if (p1==p2) {
														common.add(p1);
														ll1.poll();
														ll2.poll();
												}
												else if (p1<p2) {
														ll1.poll();
												}
												else {
														ll2.poll();
												}
										}
										System.out.printf("%s got %d common\n",chr,common.size());
										LinkedList<Integer> cc = new LinkedList<Integer>();
										Vector<Pair<Integer,Integer>> open_regions = new Vector<Pair<Integer, Integer>>();
										// A run of common positions ends at a gap over 30 bases
										// and becomes a region from its first position to one past
										// its last, if it holds more than 10 positions. Starting
										// last at -40 makes the first position open a fresh run;
										// e.g. 100, 120, 160 keeps 120 with 100 but 160 starts a
										// new run.
										int last = -40;
										for (int i : common) {
												if (i-last>30) {
														if (cc.size()>10) open_regions.add(new Pair(cc.peek(),cc.peekLast()+1));
														cc.clear();
												}
												last = i;
												cc.add(i);
										}
										// Flushes the run still open after the loop.
										if (cc.size()>10) open_regions.add(new Pair(cc.peek(),cc.peekLast()+1));
										for (Pair<Integer,Integer> open_r : open_regions) {
												int[] oc1 = new int[open_r.getSecond()-open_r.getFirst()];
												int[] oc2 = new int[open_r.getSecond()-open_r.getFirst()];
												DifferentialCleavageIterator.addCleavages(bf1, chr, oc1, open_r);
												DifferentialCleavageIterator.addCleavages(bf2, chr, oc2, open_r);
												double[] d1 = toDouble(oc1,1);
												double[] d2 = toDouble(oc2,1);
												// The first value returned is used as a scale factor
												// between the two conditions' profiles.
												Pair<Double,Double> tr = getFactorAndRMSD(d1, d2, 0, d1.length);
												double factor = tr.getFirst();
												// The condition scaled is chosen so the factor is at
												// least 1; e.g. a factor of 0.5 keeps oc1 as
												// reference and multiplies oc2 by 2, truncating each
												// product to int.
												int[] ref = factor<1?oc1:oc2;
												int[] deg = factor<1?oc2:oc1;
												if (factor<1) factor = 1/factor;
												int[] factorized = new int[oc1.length];
												double trmsd = 0;
												for (int k=0; k!=oc1.length; k++) {
														factorized[k] = (int)(factor*deg[k]);
														trmsd+=Math.pow(factorized[k]-ref[k], 2);
												}
												trmsd = Math.sqrt(trmsd/oc1.length);
												d1 = doLog(ref);
												d2 = doLog(factorized);
												double[] zero = new double[oc1.length];
												// rmsd compares the log profiles of the reference
												// and the scaled condition; zrmsd compares the
												// reference with all zeros, giving the logd column.
												// The printed factor is the fitted value before any
												// inversion.
												double rmsd = getRMSD(d1, d2);
												double zrmsd = getRMSD(d1,zero);
												if (reg_out!=null) reg_out.printf("%s\t%d\t%d\t%2.3f\t%2.3f\t%2.3f\n",chr,open_r.getFirst().intValue(),open_r.getSecond().intValue(),tr.getFirst(),rmsd,zrmsd);
												// fitted records reference against scaled counts;
												// c12 records the raw pairs and counts those too
												// large to store.
												for (int j=0; j!=oc1.length; j++) {
														update(ref[j], factorized[j], fitted);
												}
												for (int j=0; j!=oc1.length; j++) {
														if(update(oc1[j], oc2[j], c12)){
																c1overflow++;
														}
												}
										}
								}
								return;
						}
						while (it.hasNext()) {
								Pair<String,Integer> p = it.next();
								String chr = p.getFirst();
								int l = p.getSecond();
								System.out.printf("processing %s(%d)\n",chr,l);
								Pair<Integer,Integer> r = new Pair<Integer,Integer>(0,0);
								for (int i=0; i<l; i+=100000) {
										r.setFirst(i);
										r.setSecond(i+100000);
										DifferentialCleavageIterator.addCleavages(bf1, chr, c1, r);
										DifferentialCleavageIterator.addCleavages(bf2, chr, c2, r);
										int laststart = -1;
										for (int j=0; j<100000; j++) {
												bothchopen[j] = c1[j]>MIN_OPEN_CUTLEVEL && c2[j]>MIN_OPEN_CUTLEVEL;
												if (j>0) bothchopen_f[j] =bothchopen_f[j-1];
												if (j>OPEN_CH_WIDTH && bothchopen[j-OPEN_CH_WIDTH]) bothchopen_f[j]--;
												if (bothchopen[j]) bothchopen_f[j]++;
												if (j>0 && bothchopen_f[j]>=MIN_OPEN_CUT_IN_OPEN_CH && bothchopen_f[j-1]<MIN_OPEN_CUT_IN_OPEN_CH) {
														if (laststart<0) laststart=j;
														System.out.printf("%s %d start got %d open cuts in both:\n",chr,i+j,bothchopen_f[j]);
												}
												if (j>0 && bothchopen_f[j-1]>=MIN_OPEN_CUT_IN_OPEN_CH && bothchopen_f[j]<MIN_OPEN_CUT_IN_OPEN_CH) {
														System.out.printf("%s %d end got %d open cuts in both:\n",chr,i+j,bothchopen_f[j]);
														System.out.printf("%s region: %d-%d (%d)\n",chr,laststart,j,j-laststart);
														int bo = 0;
														StringBuffer c1b = new StringBuffer();
														StringBuffer c2b = new StringBuffer();
														StringBuffer mb = new StringBuffer();
														StringBuffer cb = new StringBuffer();
														for (int k=laststart; k<j; k++) {
																c1b.append(String.format("% 6d", c1[k]));
																c2b.append(String.format("% 6d", c2[k]));
																mb.append(String.format("%6c", bothchopen[k]?'*':' '));
																if (bothchopen[k]) {
																		bo++;
																		cb.append(String.format("% 6d", bo));
																}
																else cb.append(String.format("%6c", ' '));
														}
														System.out.printf("%s\n%s\n%s\n%s\n",c1b.toString(),c2b.toString(),mb.toString(),cb.toString());
														laststart=-1;
												}
										}
										for (int j=0; j<CL; j++) {
												if(update(c1[j], c2[j], c12)){
														c1overflow++;
												}
										}
								}
						}
				}

				/**
				 * Merges indices into bins by floor(10·log2(i+1)) and sums every cell of m into
				 * the smaller square matrix, so the total is preserved. Early indices keep their
				 * own bins (0, 1, 2 map to 0, 10, 15), while 198 and 199 both map to 76 and share
				 * one bin.
				 */
				static int[][] toLog(int[][] m) {
						int factor = 10; // better accuracy ...
						int nl = (int)(factor*(Math.log(m.length)/log2));
						int[] index2index = new int[m.length];
						int[] index2index2 = new int[m.length];
						int maxindex = 0;
						Vector<Integer> nindeces = new Vector<Integer>();
						// map indices to reduced bins (ni) and record where to get them from (index2index2)
						int last = -1;
						for (int i=0; i!=m.length; i++) {
								int ni = (int)(factor*(Math.log(i+1)/log2));
								if (ni>last) {
										nindeces.add(ni);
										last = ni;
								}
								index2index[i] = ni;
								// Position of this index's bin among the distinct bin values,
								// which is the row or column it is added to.
								index2index2[i] = nindeces.size()-1;
								System.out.printf("index: %d -> %d: %d\n", i,ni,index2index2[i]);
								maxindex = Math.max(maxindex, ni);
						}
						maxindex++; // plus zero
						int[][] rv = new int[nindeces.size()][nindeces.size()];
						for (int i=0; i!=m.length; i++) {
								for (int j=0; j!=m.length; j++) {
										rv[index2index2[i]][index2index2[j]]+=m[i][j];
								}
						}
						return rv;
				}
				
				/**
				 * Draws each row i of the matrix as a column of 10-pixel boxes at x = i·10, shaded
				 * by the cell's share of that row's maximum, and prints per-row sums and the ten
				 * largest entries.
				 */
				BufferedImage getImage(int[][] c12) {
						int boxw = 10;
						BufferedImage bim = new BufferedImage(boxw*c12.length, boxw*c12.length, BufferedImage.TYPE_3BYTE_BGR);
						Graphics2D g2 = bim.createGraphics();
						g2.setColor(Color.WHITE);
						double[] norm = new double[c12.length];
						double[] maxm = new double[c12.length];
						int GRAYDEPTH = 20;
						for (int i=0; i!=c12.length; i++) {
								int n = 0;
								int maxv = 0;
								Vector<Pair<Integer,Integer>> v = new Vector<Pair<Integer, Integer>>();
								for (int j=0; j!=c12[i].length; j++) {
										n+=c12[i][j];
										maxv = Math.max(maxv,c12[i][j]);
										v.add(new Pair(c12[i][j], j));
								}
								Collections.sort(v);
								Collections.reverse(v);
								// An all-zero row uses 1 for its sum and maximum to avoid dividing
								// by zero; its cells stay 0.
								if (n==0) {
										n = 1;
										maxv = 1;
								}
								norm[i] = (100d/n);
								maxm[i] = (100d/maxv);
								System.out.printf("level: %d sum: %d top10: ", i,n);
								for (int j=0; j<v.size()&&j<10; j++) {
										System.out.printf(" %d-th: %d:%d (%2.2f%%) ", j+1, v.get(j).getSecond(),v.get(j).getFirst(),v.get(j).getFirst().intValue()*norm[i]);
								}
								System.out.println();
						}
						System.out.printf("overflow: %d\n",c1overflow);
						g2.fillRect(0, 0, bim.getWidth(), bim.getHeight());
						Iterator<Color> cit = ColorManager.getGrayIterator(GRAYDEPTH);
						Color[] grays = new Color[GRAYDEPTH];
						// The iterator's first color fills the last slot, so the array order is
						// the reverse of the iterator's.
						for (int i=grays.length-1; i>=0; i--) {
								grays[i] = cit.next();
								System.out.printf("%d: %d,%d,%d\n",i,grays[i].getRed(),grays[i].getGreen(),grays[i].getBlue());
						}
						double[] nm = maxm;
						double step = 99d/GRAYDEPTH;
						for (int i=0; i!=c12.length; i++) {
								for (int j=0; j!=c12[i].length; j++) {
										double v = c12[i][j]*nm[i];
										// Cell value as a percent of the row maximum divided into
										// steps of 4.95; e.g. a cell equal to the maximum gives
										// 100/4.95 ≈ 20.2, capped at 19, and half the maximum
										// gives index 10.
										int cindex = Math.min(GRAYDEPTH-1,(int)(v/step));
										Color c = grays[cindex];
										System.out.printf(" [% 3d][% 3d]=% 4d->% 2d (% 2.2f%%) ",i,j,c12[i][j],cindex,c12[i][j]*norm[i]);
										int x = i*boxw;
										int y = j*boxw;
										g2.setColor(c);
										g2.fillRect(x, y, boxw, boxw);
								}
								System.out.println();
						}
						g2.setColor(Color.RED);
						g2.drawRect(10*boxw,100*boxw, boxw, boxw);
						g2.dispose();
						return bim;
				}
		}

}
