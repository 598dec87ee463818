/*
 * Reads FastQ records one at a time and, depending on the options given to main, collects per-cut
 * quality statistics, applies a fixed-window quality filter, or evaluates statistics saved earlier
 * as XML. In the streaming path main pulls each FastQRecord from a FastQReader and hands it to the
 * update methods of TrimQualtyInfo, Trim2AllowedLowQualtyInfo and TrimFilter; the two statistics
 * classes size their tables from the first read and reject reads of any other length. At the end
 * both statistics classes print reports and can emit a "stat" XML element. StatisticHandler loads
 * that element back into lookup tables and answers questions such as the longest kept length that
 * still reaches a given read support.
 */
package genome.reads;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Vector;

import lmu.utils.FileUtils;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.PositionalStringAnnot;
import lmu.utils.SimpleOptionParser;
import lmu.utils.XMLUtils;

import org.jdom.Element;

public class ReadUtils {
	public static class ReadTrimInfoLookup {
		
	}
	/**
	 * For every pair of cut positions around the read middle, counts how many reads have each
	 * number of low-quality positions in the kept region, and for each tolerance records the
	 * longest such region per read.
	 */
	static class Trim2AllowedLowQualtyInfo {
		
		/**
		 * Positions whose combined quality is below this count as low quality; main overrides it
		 * with the minq option.
		 */
		int LOW_QUAL_TRESHOLD = 20;

		/**
		 * Read length, -1 until the first update sizes all arrays from it.
		 */
		int rl=-1;
		
		/**
		 * nlow_fw_qual[i] counts low positions in [i, middle_x-1] and nlow_rw_qual[i] those in
		 * [middle_x+1, i]; the middle itself is added separately, so fw + middle + rw gives the
		 * count for [fw_cut, rw_cut].
		 */
		int [] nlow_fw_qual;
		int [] nlow_rw_qual;
		
		/**
		 * Floor of half the read length, e.g. 101 gives 50; every counted region contains this
		 * position.
		 */
		int middle_x=0;
		

		/**
		 * [fw_cut][rw_cut][n] = number of reads whose region fw_cut..rw_cut has exactly n low
		 * positions; size grows cubically, e.g. length 100 needs 100*100*101 ints.
		 */
		int [][][] cut2lowqualdistrib;
		
		/**
		 * [t][len] = number of reads whose longest region with at most t low positions has length
		 * len.
		 */
		int [][] longestqualstretch2numreads; 
		/**
		 * Per-read scratch: longest region length with exactly n low positions, turned into "at
		 * most n" after the cut loops.
		 */
		int []   longestqual_tmp; 

		int nreads=0;
		
		public void update(FastQRecord rec) {
			++nreads;
			if(rl<0) {
				rl = rec.readlength;
				nlow_fw_qual= new int[rl];
				nlow_rw_qual= new int[rl];
				middle_x  = (int) (rec.readlength/2.0);
				
				longestqual_tmp = new int [rl+1];
				longestqualstretch2numreads = new int[rl+1][rl+1];
				cut2lowqualdistrib  = new int[rl][rl][rl+1];
			}
			if(rl!=rec.readlength) {
				throw new RuntimeException("error, expected read of length: "+rl+
						" got "+rec.readlength+" read: "+rec.header.toString());
			}

			final int RL = rl;
			
			// The returned array is not used here; only getCombinedQual is read below.
			rec.getQuality(); 
			final int middle_x = this.middle_x;
			 
			
			// 1 when the middle position is low quality, so it is counted exactly once for every
			// region.
			final int MIDDLE_LQ = rec.getCombinedQual(middle_x)>=LOW_QUAL_TRESHOLD ? 0 : 1;
			final int nlow_fw_qual[] = this.nlow_fw_qual;
			
			// Zeroing the middle entry starts both running sums without the middle, which
			// MIDDLE_LQ already covers.
			nlow_rw_qual[middle_x] = nlow_fw_qual[middle_x] = 0;
			
			// fw sums
			for(int i=middle_x-1;i>=0;--i) this.nlow_fw_qual[i] = nlow_fw_qual[i+1] + (rec.getCombinedQual(i)>=LOW_QUAL_TRESHOLD ? 0 : 1);
			for(int i=middle_x+1;i<RL;++i) nlow_rw_qual[i] = nlow_rw_qual[i-1] + (rec.getCombinedQual(i)>=LOW_QUAL_TRESHOLD ? 0 : 1);

			for(int i=0;i<RL;++i) longestqual_tmp[i]=0;
			int longest_q_strech=0;
			
			// Walks every start before the middle and every end after it, e.g. length 6 (middle 3)
			// gives starts 0..2 and ends 4..5, six regions.
			for(int fw_cut=0;fw_cut<middle_x;++fw_cut) {
				
				final int FW_PART = MIDDLE_LQ + nlow_fw_qual[fw_cut];
				for(int rw_cut=middle_x+1;rw_cut<RL;++rw_cut) {
					final int nlowqual = FW_PART + nlow_rw_qual[rw_cut];
					
					// Inclusive length: fw_cut 0 and rw_cut 5 give 6.
					final int cutted_length = (rw_cut-fw_cut)+1;
					
					if(cutted_length>longestqual_tmp[nlowqual]) {
						longestqual_tmp[nlowqual] = cutted_length;
					}					
					cut2lowqualdistrib[fw_cut][rw_cut][nlowqual]++;
				}
			}
			// The running maximum turns "exactly i low positions" into "at most i", since a region
			// with fewer low positions also satisfies a looser tolerance; the result is then added
			// to the per-tolerance histogram.
			for(int i=0;i<RL;++i) {
				if(i>0) {
					longestqual_tmp[i] = Math.max(longestqual_tmp[i], longestqual_tmp[i-1]);
				}
				longestqualstretch2numreads[i][longestqual_tmp[i]]++;
			}
		}		

		
		/**
		 * For one kept length, slides the window over every start before the middle; rv[i] is the
		 * largest number of reads with at most i low positions at any start, and cuts[i] holds the
		 * first start/end reaching it, or (-1,-1) if every start gives zero. max_allowed must stay
		 * at most rl, the last index of each distribution.
		 */
		int [] getBestCuts(int read_length,int max_allowed, Vector<Pair<Integer,Integer>> cuts){
			final int[] rv = new int[max_allowed+1];
			
			if(cuts!=null) {
				cuts.clear();
				for(int i=0;i<=max_allowed;++i) {
					cuts.add(new Pair<Integer,Integer>(-1,-1));
				}
			}
			
			// Example: rl 10, read_length 8 gives middle 5 and starts 0..2 with ends 7..9.
			for(int fw_cut=0;fw_cut<middle_x && fw_cut+read_length<=rl;++fw_cut) {
				final int rw_cut = fw_cut+read_length-1;
				int [] quald = cut2lowqualdistrib[fw_cut][rw_cut];
				
				int total =0;
				// Cumulative sum over low-position counts 0..i gives reads with at most i low
				// positions.
				for(int i=0;i<=max_allowed;++i) {
					total+=quald[i];
					if(rv[i]<total) {
						rv[i] = total;
						
						if(cuts!=null){ 
							cuts.get(i).setFirst(fw_cut);
							cuts.get(i).setSecond(rw_cut);
						}
					}
				}
			}
			return rv;			
		}

		/**
		 * Builds the "tolerated_minqualstat" element: dyntriminfo holds, per tolerance 0..rl-1,
		 * the cumulative read counts for each length from rl down to 0, and statictriminfo holds,
		 * per length above the middle, the best fixed cut for tolerances 0..middle_x.
		 * StatisticHandler.read parses exactly these element and attribute names.
		 */
		public Element getQualInfoElem() {
			Vector<Pair<Integer,Integer>> cuts = new Vector<Pair<Integer,Integer>>();

			Element e = new Element("tolerated_minqualstat");
			e.setAttribute("minq", ""+LOW_QUAL_TRESHOLD);
			e.setAttribute("readlength",""+rl);
			e.setAttribute("numreads", ""+nreads);
			
			Element dyntrimmic = new Element("dyntriminfo");
			e.addContent(dyntrimmic);
			
			// Double division, so with zero reads the percentages become Infinity or NaN instead
			// of throwing.
			double norm = 100.0/nreads;
			for(int lq=0;lq<rl;++lq) {
				Element lqe = new Element("triminfo");				
				dyntrimmic.addContent(lqe);
				 
				lqe.setAttribute("maxtolerated_lowqual_pos", ""+lq);
				
				int total=0;
				// Summing from the longest length down makes total the number of reads whose
				// longest tolerated region is at least i long.
				for(int i=rl;i>=0; --i) {
					total+= longestqualstretch2numreads[lq][i];
					
					Element rle = new Element("trimlength");
					lqe.addContent(rle);
					
					rle.setAttribute("length",""+i);
					rle.setAttribute("reads",""+total);
					rle.setAttribute("percent", ""+(norm*total));
				}
			}
			
			Element stattrimmic = new Element("statictriminfo");
			e.addContent(stattrimmic);
			for(int i=rl;i>middle_x;--i) {
				int [] cutinfos = getBestCuts(i,middle_x, cuts);
				Element rle = new Element("trimlength");
				stattrimmic.addContent(rle);
				rle.setAttribute("length",""+i);
				
				for(int lq=0;lq<cutinfos.length;++lq) {
					Element lqe = new Element("triminfo");
					
					
					rle.addContent(lqe);
					lqe.setAttribute("maxtolerated_lowqual_pos", ""+lq);
					
					lqe.setAttribute("nreads", ""+cutinfos[lq]);
					lqe.setAttribute("percentreads", ""+(norm*cutinfos[lq]));					
					
					// Written as the pair's string form; initStaticTrimInfos parses it back with
					// Pair.parseIntPair.
					lqe.setAttribute("cut",""+cuts.get(lq));
				}
			}

			return e;

		}
		
		/**
		 * A null max_allowed means min(rl, 10) tolerances; the static table prints tolerances
		 * 0..ma, the longest-stretch table 0..ma-1.
		 */
		void printQualInfo(Integer max_allowed) {
			int ma = max_allowed==null ? Math.min(rl, 10) : max_allowed.intValue();
			Vector<Pair<Integer,Integer>> cuts= new Vector<Pair<Integer,Integer>>();
			double norm = 100.0/nreads;
			for(int i=rl;i>middle_x;--i) {
				int [] cutinfos = getBestCuts(i,ma, cuts);
				System.out.printf("best read support with num qual>%d for read length: %d (max: %d)::\n",
						LOW_QUAL_TRESHOLD,i,rl);
				for(int lq=0;lq<cutinfos.length;++lq) {
					System.out.printf("\tlowqual<=%d: %2.2f%% (cut %s)\n",
							lq, norm*cutinfos[lq], cuts.get(lq));					
				}
			}
			System.out.printf("longest quality stretch support after %d reads:\n",nreads);
			for(int lq=0;lq<ma;++lq) {
				System.out.printf("\tmax tolerated lowqual pos: %d\n\t",lq);
				int total = 0;
				for(int i=rl;i>=0; --i) {
					 total += longestqualstretch2numreads[lq][i];
					System.out.printf("\t\tRL: %d=%2.2f%% ",i, norm*total);
				}
				System.out.println();
			}
		}
		
	}
	/**
	 * For every pair of cut positions around the middle, histograms the worst combined quality
	 * inside the kept region, so callers can find which cut keeps the best minimum quality for a
	 * share of reads.
	 */
	static class TrimQualtyInfo {
		
		/**
		 * Worst qualities above this share the top bin.
		 */
		static int MAXQUAL=100;
		
		int rl=-1;
		
		/**
		 * worst_fw_qual[i] is the minimum quality over [i, middle_x] and worst_rw_qual[i] over
		 * [middle_x, i]; both include the middle, so their minimum covers the whole region.
		 */
		int [] worst_fw_qual;
		int [] worst_rw_qual;
		
		int middle_x=0;
		

		int [][][] cut2qualdistrib;
		int nreads=0;
		
		public void update(FastQRecord rec) {
			++nreads;
			if(rl<0) {
				rl = rec.readlength;
				worst_fw_qual= new int[rl];
				worst_rw_qual= new int[rl];
				middle_x  = (int) (rec.readlength/2.0);
				
				// [fw_cut][rw_cut][q] = reads whose region's worst quality is q (capped at
				// MAXQUAL).
				cut2qualdistrib  = new int[rl][rl][MAXQUAL+1];
			}
			if(rl!=rec.readlength) {
				throw new RuntimeException("error, expected read of length: "+rl+
						" got "+rec.readlength+" read: "+rec.header.toString());
			}

			final int RL = rl;
			
			rec.getQuality(); 
			final int middle_x = this.middle_x;
			
			worst_fw_qual[middle_x] = worst_rw_qual[middle_x] = rec.getCombinedQual(middle_x);
			
			// worst quality from the middle outwards
			for(int i=middle_x-1;i>=0;--i) worst_fw_qual[i] = Math.min(rec.getCombinedQual(i),worst_fw_qual[i+1]);
			for(int i=middle_x+1;i<RL;++i) worst_rw_qual[i] = Math.min(rec.getCombinedQual(i),worst_rw_qual[i-1]);

			for(int fw_cut=0;fw_cut<middle_x;++fw_cut) {
				for(int rw_cut=middle_x+1;rw_cut<RL;++rw_cut) {
					final int worstQ = Math.min(MAXQUAL,Math.min(worst_fw_qual[fw_cut],worst_rw_qual[rw_cut]));			
					cut2qualdistrib[fw_cut][rw_cut][worstQ]++;
				}
			}
		}		
		
		/**
		 * best worst quality reachable for the given read length while keeping
		 * the given fraction of reads; the chosen cut is stored in cut
		 */
		Integer getWorstQual(int read_length, double percent_of_reads, 
				Pair<Integer,Integer> cut) {
			// Truncated count, e.g. 0.95 of 1001 reads needs 950.
			int min_reads = (int) (percent_of_reads*nreads);
			Integer selected_quality = null;
			
			for(int fw_cut=0;fw_cut<middle_x && fw_cut+read_length<=rl;++fw_cut) {
				final int rw_cut = fw_cut+read_length-1;
				int [] quald = cut2qualdistrib[fw_cut][rw_cut];
				int worstq2take = MAXQUAL+1;
				int sumreads=0;
				// Walks down from the top bin adding reads until at least min_reads are covered,
				// so worstq2take ends as the highest q such that that many reads have worst
				// quality at least q. With min_reads 0 the loop never runs and the result is
				// MAXQUAL+1.
				while(sumreads<min_reads&&worstq2take>0) {
					--worstq2take;
					sumreads+=quald[worstq2take];
				}
				if(sumreads>=min_reads) {
					// Keeps the highest quality over all starts, the first start on ties; returns
					// null when no start covers enough reads, leaving cut unchanged.
					if(selected_quality==null || worstq2take>selected_quality.intValue()) {
						selected_quality=worstq2take;
						if(cut!=null){
							cut.setFirst(fw_cut);
							cut.setSecond(rw_cut);
						}
					}					
				}
			}
			return selected_quality;			
		}

		/**
		 * Emits, for each length above the middle and each support from 100% down to 0%, the best
		 * reachable worst quality and its cut; cut is reused, so a null result writes the cut from
		 * the previous call.
		 */
		public Element getQualInfoElem() {
			Element e = new Element("trim2worstqualstat");
			
			e.setAttribute("numreads", ""+nreads);
			e.setAttribute("readlength",""+rl);
			Pair<Integer, Integer> cut = new Pair<Integer,Integer>();
			
			for(int i=rl;i>middle_x   ;--i) {
				Element rle = new Element("readlength");
				e.addContent(rle);
				rle.setAttribute("length",""+i);
				for(int pi=100;pi>=0;--pi) {
					Element supe = new Element("readsupport");
					rle.addContent(supe);
					supe.setAttribute("percent", ""+pi);
					final double p = pi/100.0;
					
					final Integer minq =  getWorstQual(i, p , cut) ;
					supe.setAttribute("worstq",""+minq);
					supe.setAttribute("cut",""+cut);
				}
			}			
			
			return e;
		}
		
		/**
		 * With minQ null prints the full table per length; otherwise prints, per length, only the
		 * highest support percentage whose worst quality reaches minQ, stopping at the first hit.
		 */
		void printQualInfo(Integer minQ) {
			double [] PERCENTAGES = new double[]{0.99,0.98,0.97,0.96,0.95,0.9, 0.85,0.87};
			Pair<Integer, Integer> cut = new Pair<Integer,Integer>();
			for(int i=rl;i>middle_x   ;--i) {
				if(minQ==null) { 
					System.out.printf("quality selection for READ LENGTH: %d:\n",i);
				}
				for(int pi=100;pi>=0;--pi) {
					final double p = pi/100.0;
					
					final Integer minq =  getWorstQual(i, p , cut) ;
					if(minq==null) {
						if(minQ==null) {
							System.out.printf("\t%2.2f%% impossible\n",(100.0*p));
						}
					} else {

						if(minQ==null) {
							System.out.printf("\t%2.2f%% worst Q: %d\n",(100.0*p),minq);
						} else {
							if(minq>=minQ)	{
								System.out.printf("read length: %d supporting reads: %2.2f%% minq: %d at cut: %d,%d\n",
										i, 100.0*p,minq, cut.getFirst(), cut.getSecond());
								break;
							}
						}
					}								
				}
				if(minQ==null) {
					System.out.println("\n\n");
				}
				
			}
		}
	}
	
	/**
	 * Counts low-quality positions in the window [trim_fw, trim_rw) and accepts a read when that
	 * count does not exceed ntolerated_errors, keeping accept/reject totals.
	 */
	public static class TrimFilter {
		int trim_fw;
		int trim_rw;
		int minq;
		int ntolerated_errors=0;
		int nreads=0;
		int nqual=0;
		int njunk=0;
		/**
		 * Histogram of low-position counts 0..9; reads with ten or more are counted as rejected
		 * only.
		 */
		int [] ninvalid2count = new int[10];
		boolean verbose_junk=false;
		PrintWriter qual_out;
		PrintWriter junk_out;
		
		/**
		 * Prints annotation rows for a rejected read: position marks every 10, "-" over the
		 * window, "*" where quality is below minq, then sequence, quality string and per-position
		 * qualities.
		 */
		void verbose_invalidate(FastQRecord rec) {
			
			PositionalStringAnnot posannot = new PositionalStringAnnot();
			posannot.setLength(rec.readlength);
			
			PositionalStringAnnot qualannot = new PositionalStringAnnot();
			qualannot.setLength(rec.readlength);
			
			PositionalStringAnnot regionannot = new PositionalStringAnnot();
			regionannot.setLength(rec.readlength);
			PositionalStringAnnot problemannot = new PositionalStringAnnot();
			problemannot.setLength(rec.readlength);
			
			posannot.setAnnot(rec.readlength-1,rec.readlength-1);
			final int [] q = rec.getQuality();
			
			PrintWriter pw =new PrintWriter(System.out);
			
			for(int i=0;i<rec.readlength;++i) {
				if(i>=this.trim_fw&&i<this.trim_rw) {
					regionannot.setAnnot(i,"-");	
					if(rec.getCombinedQual(i)<this.minq) {
						problemannot.setAnnot(i,"*");
					}
				}
				if((i%10)==0) posannot.setAnnot(i,i);
				
				qualannot.setAnnot(i, q[i]);
			}
			posannot.print(pw,"\t");
			regionannot.print(pw,"\t");
			problemannot.print(pw,"\t");
			
			// The writer wraps System.out, so it is flushed before direct System.out prints to
			// keep the rows in order.
			pw.flush();
			

			System.out.printf("\t%s\n",rec.readseq.toString());								
			System.out.printf("\t%s\n",rec.qualstring.toString());
			System.out.println();
			qualannot.print(pw,"\t");
			pw.flush();
		
			System.out.println();
			System.out.println();
			System.out.flush();
		}	
		
		
		/**
		 * Appends cumulative percentages, e.g. "x<=2" is the share of reads with at most two low
		 * positions in the window.
		 */
		public String info() {
			double norm = 100.0/nreads;
			String rv = String.format("q-filter accepted: %d"+        
			" (%2.2f%%)"+
			" rejected: %d"+
			"(%2.2f%%)"+
			" accept with x tolareted lowqual:  ",nqual,nqual*norm,njunk,njunk*norm);
			;
			int total=0;
			for(int i=0;i<ninvalid2count.length;++i) {
				total+=ninvalid2count[i];
				rv += String.format(" x<=%d"+
					" got %2.2f%% ",
					i, total*norm);
			}
			return rv;
		}
		public void update(FastQRecord rec) {
			boolean valid=true;
			rec.getQuality();
			int nerrors=0;
			// Stops at the shorter of the read end and trim_rw, so short reads are not indexed
			// past their length.
			for(int i=this.trim_fw;i<rec.readlength&&i<this.trim_rw;++i) {
				if(rec.getCombinedQual(i)<this.minq) {
					++nerrors;
				}
			}
			if(nerrors>this.ntolerated_errors) {
				valid = false;
			}
			if(nerrors<ninvalid2count.length) ++ninvalid2count[nerrors];
			
			++this.nreads;
			if(valid) {
				++nqual;
				if(qual_out!=null) {
					
				}
			} else {
				++njunk;
				if(junk_out!=null) {
					
				}
			}
			
			if(!valid && verbose_junk) {
				verbose_invalidate(rec);
			}
			
		}

	}
	
	/**
	 * One static-trim entry read back from the statictriminfo XML.
	 */
	public static class TrimInfo{
		Pair<Integer,Integer> cut;
		int nreads;
		double percentreads;
	}
	
	/**
	 * Loads the XML written from Trim2AllowedLowQualtyInfo.getQualInfoElem and answers
	 * support/length queries from it; read must be called before any query.
	 */
	public static class StatisticHandler {

		int nreads;
		int readlength;
		int minq;
		
		Element trim2qual;
		Element dyntrim;
		Element statictrim;
		
		File infile = null;
		// sub maxallowed lowquals
		double [][] dyntrim_tolerance2length2percent = null; 
		// same for static trims
		TrimInfo[][] statictrim_tolerance2length2percent = null;
		 
		/**
		 * infile is dereferenced, so read must have run; the loop prints dyn support for rising
		 * tolerances, stops after the first one above 95% and breaks the line every five entries.
		 */
		public void report(double minsupport, int max_allowed_lowqual, int minlength) {
			System.out.printf("infile: %s readlength: %d num reads: %d qual cutoff for low qual reads: %d\n",
					infile.getName(),
					readlength,
					nreads,
					minq);
			System.out.printf("MAX ALLOWED LOWQUAL: %d\n",	max_allowed_lowqual);
			
			Pair<Integer,Integer> cut = new Pair<Integer,Integer>(-1,-1);
			
			System.out.printf("\tbest dyn length to support %2.2f%%: %d\n",
					minsupport, getLongestRead2MinQDynCut(max_allowed_lowqual, minsupport));
			System.out.printf("\tbest static length to support %2.2f%%: %d (%s)\n",
					minsupport, getLongestRead2MinQStaticCut(max_allowed_lowqual, minsupport,cut),cut);
			
			
			System.out.printf("\tbest dyn trim support to min read length: %d: %2.2f%%\n",
					minlength, getBestSupport2MinQDynCut(max_allowed_lowqual,minlength));
			
			System.out.printf("\tbest static trim support to min read length: %d: %2.2f%% (%s)\n",
					minlength, getBestSupport2MinQStaticCut(max_allowed_lowqual, minlength,cut),cut);
			StringBuffer sb = new StringBuffer();
			System.out.printf("\tdyn trim support for different qual (lq) tolerances at length: %d\n\t\t",
					minlength);
			for(int i=0;i<dyntrim_tolerance2length2percent.length;++i) {
				final double support = getBestSupport2MinQDynCut(i, minlength);
				System.out.printf(" lq: %d=%2.2f%%",
						i, support);
				if(support>95) break;
				if(i>0 && (i%5)==0) {
					System.out.print("\n\t\t");
				}
			}
			System.out.println("");
		}
		
		public int getLongestRead2MinSupportAndMinQ(double minsupport, int minq,Pair<Integer,Integer> cut){
			return -1;
		}
		
		public int getBestSupport2ReadLengthAndMinQ(int min_read_length, int minq, Pair<Integer,Integer> cut) {				
			return -1;
		}
		
		public int getMinQ2SupportAndReadLength(int min_read_length, double min_perc_support,
				Pair<Integer,Integer> cut){
			return -1;
		}
		
		// returns readsupport
		public double  getBestSupport2MinQDynCut(int maxlowqual_pos, int min_read_length) {
			// Direct lookup; min_read_length must be within 0..readlength.
			return dyntrim_tolerance2length2percent[maxlowqual_pos][min_read_length];
		}
		
		// return longest rl	
		public int getLongestRead2MinQDynCut(int maxlowqual_pos, double min_perc_support) {
			double [] target = dyntrim_tolerance2length2percent[maxlowqual_pos]; 
			
			// Scanning from the longest length down, the first one meeting the support is the
			// longest; -1 when none does.
			for(int rl=readlength;rl>=1;--rl) {
				if(target[rl]<min_perc_support) continue;
				return rl;
			}
			return -1;				
		}
		
		// returns readsupport
		public double  getBestSupport2MinQStaticCut(int maxlowqual_pos, int min_read_length,
				Pair<Integer,Integer> cut) {
			// Missing entries report 0 support and leave cut untouched.
			TrimInfo ti = statictrim_tolerance2length2percent[maxlowqual_pos][min_read_length];
			if(cut!=null && ti!=null) {
				cut.set(ti.cut);
			}
			return ti==null ? 0 : ti.percentreads;
		}
		
		// return longest rl	
		public int getLongestRead2MinQStaticCut(int maxlowqual_pos, double min_perc_support, 
				Pair<Integer,Integer> cut) {
			TrimInfo [] target = statictrim_tolerance2length2percent[maxlowqual_pos]; 
			
			// Same scan as the dynamic case, skipping lengths without a static entry.
			for(int rl=readlength;rl>=1;--rl) {
				if(target[rl]==null || target[rl].percentreads<min_perc_support) continue;
				if(cut!=null) {
					cut.set(target[rl].cut);
				}
				return rl;
			}
			return -1;				
		}		
		
		/**
		 * Fills the static table from each trimlength/triminfo pair; throws when either list is
		 * empty, and a repeated pair overwrites the earlier entry.
		 */
		void initStaticTrimInfos() {
			LinkedList<Element> l = XMLUtils.getChildren(statictrim,"trimlength");
			if(l.size()==0) {
				throw new RuntimeException("error no trimlengths found in static trimming in "+
						infile.getAbsolutePath());
			}
			this.statictrim_tolerance2length2percent = new TrimInfo[this.readlength+1][this.readlength+1];
			
			for(Element e: l) {
				int trimlength = XMLUtils.getIntAttrib(e, "length", null);
				LinkedList<Element> l2 = XMLUtils.getChildren(e,"triminfo");
				if(l2.size()==0) {
					throw new RuntimeException("error no triminfos found in static trimming for triminfo "+
							"readlength: "+trimlength+" in "+
							infile.getAbsolutePath());
				}
				
				for(Element triminfo: l2) {
					TrimInfo ti = new TrimInfo();
					int maxtol = XMLUtils.getIntAttrib(triminfo, "maxtolerated_lowqual_pos", null);
					statictrim_tolerance2length2percent[maxtol][trimlength] = ti;
					ti.cut = Pair.parseIntPair(XMLUtils.getAttrib(triminfo, "cut", null,true));
					ti.nreads = XMLUtils.getIntAttrib(triminfo, "nreads", null);
					ti.percentreads = XMLUtils.getDoubleAttrib(triminfo, "percentreads", null);
				}
			}
		}
		
		void initDynTrimInfos() {
			LinkedList<Element> l = XMLUtils.getChildren(dyntrim,"triminfo");
			if(l.size()==0) {
				throw new RuntimeException("error no triminfos found in dyn trimming in "+infile.getAbsolutePath());
			}
			// Rows are sized by the number of triminfo elements, so each maxtolerated_lowqual_pos
			// must be below that count; columns cover lengths 0..readlength.
			dyntrim_tolerance2length2percent = new double[l.size()][+readlength+1];
			for(Element e: l) {
				int maxtol = XMLUtils.getIntAttrib(e, "maxtolerated_lowqual_pos", null);
				LinkedList<Element> l2 = XMLUtils.getChildren(e,"trimlength");
				if(l2.size()==0) {
					throw new RuntimeException("error no trimlengths found in dyn trimming for triminfo"+
							" q: " + maxtol + " in "+infile.getAbsolutePath());
				}
				for(Element tl: l2) {
					final int length = XMLUtils.getIntAttrib(tl, "length", null);
					final double percent = XMLUtils.getDoubleAttrib(tl, "percent", null);
					
					dyntrim_tolerance2length2percent[maxtol][length] = percent;
				}
			}
		}

		/**
		 * Expects a root with a tolerated_minqualstat child; readlength and infile are set before
		 * the two init methods, which both depend on them.
		 */
		public void read(File f) {
			this.infile = f;
			
			Element root = XMLUtils.getRootElement(f);
			
			trim2qual = root.getChild("trim2worstqualstat");
			Element qinfo = root.getChild("tolerated_minqualstat");
			minq = XMLUtils.getIntAttrib(qinfo,"minq",null);
			readlength = XMLUtils.getIntAttrib(qinfo,"readlength", null);
			nreads = XMLUtils.getIntAttrib(qinfo,"numreads",null);
			dyntrim = qinfo.getChild("dyntriminfo");
			statictrim=qinfo.getChild("statictriminfo");
			
			initDynTrimInfos();
			initStaticTrimInfos();
		}
		
	}
	
	
	/**
	 * Reads every stats file from the path iterator into one reused handler and reports each; the
	 * minimum length is the length parameter if given, else lengthpercent of each file's read
	 * length, e.g. 80 with length 101 gives (int) 80.8 = 80.
	 */
	public static void evalStats(File statfile_paths, HashMap<String,String> params) {
		SimpleOptionParser.checkKeys(params,false,
				new String[]{"maxallowed","minsupport"});
		SimpleOptionParser.checkKeys(params,true,
				new String[]{"length", "lengthpercent"});
		
		int maxallowed = Integer.parseInt(params.get("maxallowed"));
		double minsupport = Double.parseDouble(params.get("minsupport"));
		Integer minlength = params.get("length")==null ? null : Integer.parseInt(params.get("length"));
		Double minperclength = params.get("lengthpercent")==null ? null : Double.parseDouble(params.get("lengthpercent"));
		StatisticHandler sh = new StatisticHandler();
		Iterator<File> fit = FileUtils.getFilePathIterator(statfile_paths);
		while(fit.hasNext()) {
			final File f = fit.next();
			sh.read(f);
			int f_minlength = minlength!=null ? minlength.intValue() : 
				(int) (minperclength.doubleValue()/100*sh.readlength);
			sh.report(
					minsupport,
					maxallowed,
					f_minlength);
		}
	}

	/**
	 * Runs in one of three modes: getcutlength or instats evaluate saved statistics and return,
	 * otherwise the input FastQ file is streamed through the selected collectors.
	 */
	public static void main(String [] args) {
		int minQ=20;
		int VREPORT = -1;

		// The UK locale makes printf use a decimal point.
		Locale.setDefault(Locale.UK);
		SimpleOptionParser cmd = new SimpleOptionParser("i",
				"filter",
				"junkout",
				"qualout",
				"qinfo",
				"filterverbose",
				"minq",
				"verbosereport",
				"statout",
				"instats",
				"stateval",
				"getcutlength"
				);
		cmd.setSwitches("qinfo","filterverbose");
		cmd.setFile(
				"i",
				"instats",
				"getcutlength");
		cmd.setOptional(
				"i",
				"filter",
				"qualout",
				"junkout",
				"minq",
				"verbosereport",
				"statout",
				"instats",
				"stateval",
				"getcutlength"
				);
		cmd.setInt("minq","verbosereport");
		
		if(!OptionParser.parseParams(args,true,false,true,cmd)) {
			return;
		}

		// Prints the longest static-cut length meeting maxallowed and minsupport from stateval,
		// with its cut; -1 -1 -1 when no length qualifies.
		if(cmd.isOptionSet("getcutlength")) {
			StatisticHandler sh = new StatisticHandler();
			sh.read(cmd.getFile("getcutlength"));			
			HashMap<String, String> params = cmd.getKeyValueMap("stateval",",");
			
			SimpleOptionParser.checkKeys(params,false,
					new String[]{"maxallowed","minsupport"});
			SimpleOptionParser.checkKeys(params,true,
					new String[]{"length", "lengthpercent"});
			
			int maxallowed = Integer.parseInt(params.get("maxallowed"));
			double minsupport = Double.parseDouble(params.get("minsupport"));
			
			Pair<Integer,Integer> cut = new Pair<Integer, Integer>(-1,-1);
			int rl = sh.getLongestRead2MinQStaticCut(maxallowed,minsupport,cut);
			System.out.printf("readlength: %d %d %d\n", rl, cut.getFirst(), cut.getSecond());
			return;
		}
		
		if(cmd.isOptionSet("instats")) {
			evalStats(cmd.getFile("instats"), cmd.getKeyValueMap("stateval",","));
			return;
		} 
		VREPORT = cmd.getOptionalInt("verbosereport",VREPORT);
		minQ = cmd.getOptionalInt("minq",minQ);
		
		boolean qinfo = cmd.isSet("qinfo");

		
		TrimFilter tf = null;
		
		// Expects four comma-separated integers: window start, window end (exclusive), quality
		// threshold and tolerated low positions, e.g. "5,90,20,2".
		if(cmd.isOptionSet("filter")) {
			Vector<Integer> v = cmd.getIntVect("filter", ",");
			tf = new TrimFilter();
			tf.trim_fw=v.get(0);
			tf.trim_rw=v.get(1);
			tf.minq = v.get(2);
			tf.ntolerated_errors=v.get(3);
			tf.qual_out = cmd.getWriter("qualout");
			tf.junk_out = cmd.getWriter("junkout");
		}
		
		if(tf!=null) {
			if(cmd.isSet("filterverbose")) {
				tf.verbose_junk = true;
			}
		}
		
		FastQReader fqr = new  FastQReader(cmd.getFile("i"));
		Trim2AllowedLowQualtyInfo tqi_lq=null;
		TrimQualtyInfo tqi = null;
		// Both statistics collectors are created together so the loop and reports can rely on
		// tqi_lq being set whenever tqi is.
		if(qinfo) {
			tqi = new TrimQualtyInfo();
			tqi_lq = new Trim2AllowedLowQualtyInfo();
			tqi_lq.LOW_QUAL_TRESHOLD = minQ;
		}
		
		
		// Reads until next returns null.
		for(;;) {
			if(fqr.next()==null) break;
			FastQRecord rec = fqr.current();
			if(tqi!=null) {
				tqi.update(rec);	
				tqi_lq.update(rec);
			}
			
			if(tf!=null) {
				tf.update(rec);
			}
			
			// Periodic report every VREPORT reads; the default -1 disables it.
			if(VREPORT>0 && (fqr.read_num%VREPORT)==0) {
				System.out.printf("after %d (%2.2f Mio) reads in %s (RL: %d)\n",
						fqr.read_num, 
						fqr.read_num/1000000.0,
						fqr.f.getAbsolutePath(),
						rec.readlength);
				if(tf!=null) {
					double norm = 100.0/fqr.read_num;
					System.out.println(tf.info());
				}
				
				if(tqi!=null) {
					// Passing minQ selects the compact one-line-per-length form.
					tqi.printQualInfo(minQ);
					
					System.out.printf("LOW QUAL CUT INFOS\n");
					tqi_lq.printQualInfo(null);
					
					System.out.println("\n\n");
				}
			}
		}
		
		System.out.printf("read %d records from %s\n",fqr.read_num,fqr.f.getAbsolutePath());
		System.out.printf("read: %d reads\n",fqr.read_num);

		if(tqi!=null) {
			tqi.printQualInfo(minQ);
			
			System.out.printf("\nLOW QUAL CUT INFOS\n");
			tqi_lq.printQualInfo(null);
			// Writes both statistics elements under "stat", the layout StatisticHandler.read
			// parses.
			PrintWriter pw= cmd.getWriter("statout");
			if(pw!=null) {
				Element stat = new Element("stat");
				stat.addContent(tqi.getQualInfoElem());
				stat.addContent(tqi_lq.getQualInfoElem());
				XMLUtils.writeXML(stat,pw);
				pw.close();
			}
		}

		if(tf!=null) {
			System.out.println(tf.info());
		}
	}
}
