/*
 * Scans stranded signal from several replicates for positions where plus and minus signal change
 * in opposite directions across a boundary. checkBidirectTranscription moves a pair of adjacent
 * windows of B positions along each replicate's plus and minus arrays, holding the windows in
 * SortedVectors. At each boundary it builds an Evidence that reduces every window to its value at
 * position 0.9·B and compares the value before the boundary with the value after it as a log2 fold
 * change. A boundary is reported when its fold changes agree across replicates, have opposite
 * signs on the two strands and exceed 0.5 in magnitude. main supplies bigWig data either per BED
 * region or in 400000-position chunks per chromosome, and generatePeak builds simulated input.
 */
package genome.reads;

import genome.BedEntry;
import genome.BedReader;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import lmu.utils.FileUtils;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Region1D;
import lmu.utils.SimpleOptionParser;
import lmu.utils.SortedVector;
import lmu.utils.UPair;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.broad.igv.bbfile.BBFileReader;

public class BidirectionalTranscription {
	
	/**
	 * Summary of one boundary position: the min and max over replicates of each window's checked
	 * value, per strand and side, and of the per-replicate log2 fold changes.
	 */
	static class Evidence{
		String id;
		UPair<Double> pre_plus_signal_minmax;
		UPair<Double> pre_minus_signal_minmax;
		UPair<Double> post_plus_signal_minmax;
		UPair<Double> post_minus_signal_minmax;
		UPair<Double> plus_fc_minmax;
		UPair<Double> minus_fc_minmax;
		
		int blocksize;
		String chr;
		int position;
		boolean rep_consistent=false;
		boolean bidirectional = false;
		/**
		 * For each strand, the replicate fold change closest to zero; it stays (0,0) unless
		 * rep_consistent holds.
		 */
		UPair<Double> fcs = UPair.createU(0.0,0.0);
		/**
		 * pre_regions and post_regions must list the same replicates in the same order, each as a
		 * (plus, minus) pair of windows; blocksize is taken from the first replicate's plus pre
		 * window.
		 */
		Evidence(String chr, int position, Vector<UPair<SortedVector>> pre_regions, Vector<UPair<SortedVector>> post_regions, int SORTEDCHECKPOS,double PSEUDO ) {
			this.chr = chr;
			this.position = position;
			this.blocksize = pre_regions.get(0).getFirst().size();
			
			
			Vector<Double> plus_fcs = new Vector<Double>();
			Vector<Double> minus_fcs =new  Vector<Double>();
			this.pre_plus_signal_minmax = getMinMax(pre_regions, true ,SORTEDCHECKPOS);
			this.pre_minus_signal_minmax = getMinMax(pre_regions, false ,SORTEDCHECKPOS);
			this.post_plus_signal_minmax = getMinMax(post_regions, true ,SORTEDCHECKPOS);
			this.post_minus_signal_minmax = getMinMax(post_regions, false ,SORTEDCHECKPOS);
			
			for (int di =0; di < pre_regions.size() ; ++di){
				// log2((pre+PSEUDO)/(post+PSEUDO)) of the checked values: with PSEUDO 15, pre 45
				// and post 0 give log2(60/15)=2, and two windows at 0 give 0 instead of a division
				// by zero.
				plus_fcs.add(NumUtils.logN((pre_regions.get(di).getFirst().at(SORTEDCHECKPOS)+PSEUDO)/(post_regions.get(di).getFirst().at(SORTEDCHECKPOS)+PSEUDO), 2));
				minus_fcs.add(NumUtils.logN((pre_regions.get(di).getSecond().at(SORTEDCHECKPOS)+PSEUDO)/(post_regions.get(di).getSecond().at(SORTEDCHECKPOS)+PSEUDO),2));
			}
			double pmin = NumUtils.min(plus_fcs), pmax = NumUtils.max(plus_fcs) ;
			this.plus_fc_minmax = UPair.createU(pmin, pmax);
			
			double nmin = NumUtils.min(minus_fcs), nmax = NumUtils.max(minus_fcs) ;
			this.minus_fc_minmax = UPair.createU(nmin, nmax);
			
			// True only when, on each strand, every replicate fold change is nonzero and all share
			// one sign, because min·max>0 excludes both a sign change and a zero.
			this.rep_consistent = pmin*pmax>0 && nmin*nmax>0;
			// Compares the two strands' minima; together with rep_consistent this means every plus
			// fold change has the opposite sign of every minus one.
			this.bidirectional = nmin*pmin<0;
			// Keeps the weakest replicate per strand: when all are positive that is the minimum,
			// when all are negative the maximum. For example, plus {1.2, 0.8} gives 0.8 and minus
			// {-1.0, -0.6} gives -0.6.
			if (this.rep_consistent)
				this.fcs=UPair.createU(pmin>0?pmin:pmax, nmin>0?nmin:nmax);
		}
		
		/**
		 * Needs both flags; fcs (0.8, -0.6) with threshold 0.5 passes because both magnitudes
		 * exceed it.
		 */
		public boolean isAboveFC(double TRESHOLD){
			if (!rep_consistent || !bidirectional)
				return false;
			
			return Math.abs(fcs.getFirst())>TRESHOLD && Math.abs(fcs.getSecond())>TRESHOLD;
		}
		
		public static void writeHeader(PrintWriter pw){
			
			pw.printf("chr\tstart\tend\tid\tplus_signal\tminus_signal\tplus2minus\tpre_plus_min\tpre_plus_max\tpost_plus_min\tpost_plus_max\tpre_minus_min\tpre_minus_max\tpost_minus_min\tpost_minus_max\tplus_fc_min\tplus_fc_max\tminus_fc_min\tminus_fc_max\tmin_fcdiff\n");
		}
		public void write(PrintWriter pw){
			// Each strand's signal is the larger of its pre and post minima over replicates.
			double plus_sig = Math.max(this.pre_plus_signal_minmax.getFirst(),this.post_plus_signal_minmax.getFirst()); 
			double minus_sig =Math.max(this.pre_minus_signal_minmax.getFirst(),this.post_minus_signal_minmax.getFirst()); 
			
			// The row spans blocksize on each side of the boundary. The third value is the smaller
			// signal over the larger, so 40 and 100 give 0.4, and it is NaN when both are 0.
			pw.printf("%s\t%d\t%d\t%s\t%2.3f\t%2.3f\t%2.3f\t%2.3f\t%2.3f\t%2.3f\t%2.3f", this.chr, this.position-this.blocksize,this.position+this.blocksize, this.id, 
					
					plus_sig,
					minus_sig,
					
					(Math.min(plus_sig, minus_sig)) / (Math.max(plus_sig, minus_sig)),
					
					this.pre_plus_signal_minmax.getFirst(),this.pre_plus_signal_minmax.getSecond(),
					this.post_plus_signal_minmax.getFirst(),this.post_plus_signal_minmax.getSecond()
					);
			
			pw.printf("\t%2.3f\t%2.3f\t%2.3f\t%2.3f", this.pre_minus_signal_minmax.getFirst(),this.pre_minus_signal_minmax.getSecond(),
					this.post_minus_signal_minmax.getFirst(),this.post_minus_signal_minmax.getSecond());
			pw.printf("\t%2.3f\t%2.3f\t%2.3f\t%2.3f", this.plus_fc_minmax.getFirst(),this.plus_fc_minmax.getSecond(),
					this.minus_fc_minmax.getFirst(),this.minus_fc_minmax.getSecond());
			// min_fcdiff is the gap between the two weakest fold changes: 0.8 and -0.6 give 1.4.
			pw.printf("\t%2.3f\n", Math.abs(fcs.getFirst()-fcs.getSecond()));
		}
		
		/**
		 * Takes each replicate's plus window when plus is true and its minus window otherwise,
		 * then finds the min and max of their checked values.
		 */
		UPair<Double> getMinMax(Vector<UPair<SortedVector>> sv, boolean plus,int SORTEDCHECKPOS){
			return getMinMax(ObjectGetter.<UPair<SortedVector>,SortedVector>map(sv, _d->_d.get(plus)), SORTEDCHECKPOS);
		}
		
		/**
		 * Sorts the replicates' values at SORTEDCHECKPOS and returns the first and last; an empty
		 * replicate list makes v.get(0) throw.
		 */
		UPair<Double> getMinMax(Vector<SortedVector> sv,int SORTEDCHECKPOS){
			Vector<Double> v = ObjectGetter.<SortedVector,Double>map(sv, _d->_d.at(SORTEDCHECKPOS));
			Collections.sort(v);
			return UPair.createU(v.get(0), v.get(v.size()-1)) ;
		}
	}
	/**
	 * 
	 * @param data, replicate indexed plus, minus data vector
	 * @param chr
	 * @param s
	 * @return 
	 */
	public static Vector<Evidence> checkBidirectTranscription(Vector<UPair<double[]>> data,
			String chr,int s,int BLOCKSIZE
			) {
		Vector<Evidence> rv = new Vector<Evidence>();
		
		// Indexes run up to RLENGTH-1, so every replicate's plus and minus arrays must be at least
		// as long as the first plus array, and at least 2·B long for the initial windows.
		int RLENGTH = data.get(0).getFirst().length;
		
		// One empty (plus, minus) pair per replicate for the window before the boundary, and one
		// for the window after; the mapped element itself is not used.
		Vector<UPair<SortedVector>> pre_regions = ObjectGetter.<UPair<double[]>,UPair<SortedVector>>map(data, _p->UPair.createU(new SortedVector(),new SortedVector()));
		Vector<UPair<SortedVector>> post_regions = ObjectGetter.<UPair<double[]>,UPair<SortedVector>>map(data, _p->UPair.createU(new SortedVector(),new SortedVector()));
		
		// Pseudocount added to both sides of every fold change, so that low counts do not produce
		// extreme ratios.
		double PSEUDO=15;
	
		for (int di = 0; di < data.size(); ++di) {
			// init
			for (int i = 0; i < BLOCKSIZE; ++i) {
				pre_regions.get(di).getFirst().add(data.get(di).getFirst()[i]);
				// Minus values are stored negated, and the removals below negate them the same
				// way, so each removal matches the stored value.
				pre_regions.get(di).getSecond().add(-data.get(di).getSecond()[i]);
			}
			// init
			for (int i = BLOCKSIZE; i < 2 * BLOCKSIZE; ++i) {
				post_regions.get(di).getFirst().add(data.get(di).getFirst()[i]);
				post_regions.get(di).getSecond().add(-data.get(di).getSecond()[i]);
			}
		}

		
		

		// Position used as each window's summary: 450 for B=500.
		int SORTEDCHECKPOS =  (int) (0.9*BLOCKSIZE);
		// Position of the last hit; starting far below zero lets the first hit pass the spacing
		// check.
		int last = -10000;
		// The start at BLOCKSIZE keeps the windows at [i-B,i) and [i,i+B) for each i. The first
		// Evidence is built from windows [0,B) and [B,2B), and each later iteration slides them by
		// one.
		for (int i = BLOCKSIZE; i < RLENGTH - BLOCKSIZE; ++i) {
			// s+i is the genomic coordinate of the boundary between the two windows.
			Evidence ev = new Evidence(chr,s+i, pre_regions , post_regions, SORTEDCHECKPOS,PSEUDO);

			// A hit within 10 positions of the previous hit is dropped but still moves last. A
			// contiguous run of hits from 600 to 640 therefore reports only 600, and the next
			// report needs a gap of more than 10 after the run ends.
			if (ev.isAboveFC(0.5)){
				if (i > last +10)
					rv.add(ev);
				last=i;
			}
			
			for (int di = 0; di < data.size(); ++di) {
				// The move happens after the Evidence is built: pre drops index i-B and gains i,
				// and post drops i and gains i+B, which reaches RLENGTH-1 in the final iteration.
				pre_regions.get(di).getFirst().remove( data.get(di).getFirst()[i - BLOCKSIZE]);
				pre_regions.get(di).getSecond().remove( -data.get(di).getSecond()[i - BLOCKSIZE]);
	
				pre_regions.get(di).getFirst().add( data.get(di).getFirst()[i]);
				pre_regions.get(di).getSecond().add( -data.get(di).getSecond()[i]);
	
				// remove first & add last
				post_regions.get(di).getFirst().remove( data.get(di).getFirst()[ i ]);
				post_regions.get(di).getSecond().remove( -data.get(di).getSecond()[i]);
	
				post_regions.get(di).getFirst().add( data.get(di).getFirst()[i +  BLOCKSIZE]);
				post_regions.get(di).getSecond().add( -data.get(di).getSecond()[ i +  BLOCKSIZE ]);
			}
		}
		return rv;
	}
	
	
	/**
	 * Builds nrep replicates of plus and minus arrays with background noise, plus a block of high
	 * values B long at each given position, running right from p on plus and left from p on minus.
	 * All values are printed before returning.
	 */
	public static Vector<UPair<double[]>> generatePeak(int nrep,int length,int BLOCKSIZE, int... positions){
		Vector<UPair<double[]>> data = ObjectGetter.mapIndex(nrep, _i->UPair.createU(new double[length],new double[length]));
		
		NormalDistribution nd_noise = new NormalDistribution(3,1), nd_expr = new NormalDistribution(200,50);
		for (UPair<double[]> d:data){
			for (int i=0;i<2;++i){
				double[] v = d.get(i==0);
				// Background values are Normal(3,1) samples, floored at 0 and truncated to whole
				// numbers.
				for (int k=0;k<v.length;++k)
					v[k] = (int) Math.max(0, nd_noise.sample());
			}
		}
		for (int p: positions){
			for (UPair<double[]> d:data){
				for (int i=0;i<2;++i){
					double[] v = d.get(i==0);
					int step = i==0 ? 1 : -1;
					// k walks from p in the strand's direction for at most B steps and stops at
					// either array end; p=2 on minus writes only indexes 2, 1 and 0.
					for (int k=p,l=0;k<v.length && k>=0  && l<BLOCKSIZE;++l,k+=step){
						v[k]= (int) Math.max(0, nd_expr.sample());
					}
				}
			}
		}
		
		
		System.out.printf("sim\n");
		for (int i=0;i<data.size();++i){
			System.out.printf("data[%d]\n", i);
			for (int j=0;j<2;++j){
				System.out.printf("\t%c: \n",j==0?'+':'-');
				double[] v = data.get(i).get(j==0);
					System.out.printf("\t\t");
					for (int k=0;k<v.length;++k)
						System.out.printf(" % 5d: % 5.0f ",k,v[k]);
					System.out.printf("\n");
			}
		}
		
		return data;
	}
	
	
	/** the end of the last item on chr (the served bbfile API keeps the chromosome bounds private) */
	static int getChrEnd(BBFileReader bb, String chr){
		// Takes the largest end over all items, so item order does not matter, and returns 0 when
		// chr has no items.
		int end=0;
		for (java.util.Iterator<org.broad.igv.bbfile.WigItem> it=bb.getBigWigIterator(chr, 0, chr, Integer.MAX_VALUE, false); it.hasNext();)
			end=Math.max(end, it.next().getEndBase());
		return end;
	}
	public static void main(String[] args)throws IOException{
		SimpleOptionParser cmd = new SimpleOptionParser("replicatedirs","o","regions");
		cmd.setFile("replicatedirs", "regions");
		cmd.setOptional("regions");
		// The UK locale makes printf write decimal points, which keeps the numeric columns
		// parseable.
		Locale.setDefault(Locale.UK);
		if (!OptionParser.parseParams(args,true,false,true,true,cmd))
			return;
		
		PrintWriter pw = cmd.getWriter("o");
		Evidence.writeHeader(pw);
		Vector<UPair<File>> files = new Vector<UPair<File>>();
		for (File f:lmu.utils.FileUtils.readPaths(cmd.getFile("replicatedirs"))){
			// Each listed directory must contain plus.bw and minus.bw; plus comes first in every
			// pair, matching the order the rest of the code reads.
			files.add(UPair.createU(new File(f,"plus.bw"),new File(f,"minus.bw")));
		}
		
		HashMap<String, Integer> chr2length = new HashMap<String, Integer>(); 
		for (UPair<File> u: files){
			for (int i =0; i <2 ; ++i){
				BBFileReader bb = new BBFileReader(u.get(i==0).getAbsolutePath());
				ArrayList<String> chrss = bb.getChromosomeNames();
				for (int ci=0;ci<chrss.size();++ci){
					// A chromosome's length is the largest item end found in any replicate or
					// strand file.
					chr2length.put(chrss.get(ci),Math.max( chr2length.getOrDefault(chrss.get(ci),0), getChrEnd(bb, chrss.get(ci))));
				}
				
			}
		}
		
		File testF = files.get(0).getFirst();
		
		File regtable = cmd.getOptionalFile("regions") ;
		
		// With a regions table, only the listed regions are scanned, and the method returns before
		// the genome-wide pass.
		if (regtable!=null){
			int nfound = 0;int proc=0;
			for (BedEntry be:ObjectGetter.toVector(BedReader.readBED(regtable))){
				Vector<UPair<double[]>> data = new Vector<UPair<double[]>>();
				// readBED has already dropped the "chr" prefix of the BED chromosome name, so
				// "chr1" gives "1".
				String chr = be.chr;
				// Widening each region by the window size of 500 on both sides gives boundaries
				// near the region edges full windows; start is clamped at 0.
				int start = Math.max(0, be.regvec.getX1()-500);
				int end = be.regvec.getX2()+500;
				
				for (UPair<File> u: files){
					double[][] rdata = new double[2][];
					for (int i=0;i<2;++i){
						// With coverage false, each item's value is stored only at its start
						// offset.
						rdata[i] = BigWigCoverage.readData(u.get(i==0), chr, new Region1D(start,end),false);
					}
					data.add(UPair.<double[]>createU(rdata[0], rdata[1]));
				}
				
				Vector<Evidence> v = checkBidirectTranscription(data,chr,start,500);
				// Tags every hit with the BED entry's id so that output rows can be traced back to
				// their region.
				ObjectGetter.<Evidence>apply(v, _e->_e.id=be.id);
				// nfound counts regions with at least one hit, not the hits themselves.
				nfound+=v.size()>0 ? 1 : 0;
				proc++;
				System.out.printf("found for %s : %d so far: %d/%d\n",be, v.size(),nfound,proc);
				
				ObjectGetter.<Evidence>apply(v, _e->_e.write(pw));
				// Flushing after each region keeps finished rows in the file if a later region
				// fails.
				pw.flush();
			}
			pw.close();
			return;
		}
		
		
		System.out.printf("%s\n",chr2length);
		
		for (String chr:chr2length.keySet()){
			// Adding 1 includes the largest item end in the scanned range.
			int L = chr2length.get(chr)+1;
			
			int offset = 500, RLENGTH = 400000;
			// Chunks start every 400000 positions, and each read begins 500 earlier (except the
			// first), so the first boundaries of a chunk have a full pre window.
			for (int start=0;start<L;start+=RLENGTH){
				Vector<UPair<double[]>> data = new Vector<UPair<double[]>>();
				int s = Math.max(0, start -offset);
				
				for (UPair<File> u: files){
					double[][] rdata = new double[2][];
					for (int i=0;i<2;++i){
						rdata[i] = BigWigCoverage.readData(u.get(i==0), chr, new Region1D(s,start+RLENGTH),false);
					}
					data.add(UPair.<double[]>createU(rdata[0], rdata[1]));
				}
				// data begins at s, so positions are relative to s
				Vector<Evidence> v = checkBidirectTranscription(data,chr,s,500);
				ObjectGetter.<Evidence>apply(v, _e->_e.write(pw));
				
				
				pw.flush();
			}
		}
		
		
		pw.close();
	}
	
}
