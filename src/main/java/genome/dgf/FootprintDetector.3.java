/*
 * Merges per-cell-line footprint intervals from a tab-separated file into consensus footprints
 * that at least two cell lines share, then studies such merged footprints for pattern placement.
 * merge groups intervals by chromosome and pools equal start or end coordinates into position
 * objects that record which cell lines use them. It then sweeps the sorted positions, pairs open
 * starts with close ends, and writes each pair with its genome sequence and supporting names.
 * readCombined parses that output back, and getMatches with getValidModels find pattern hits and
 * pick dense offsets as models. CleavageHits loads per-site count windows and clusters them for
 * writeHits.
 */
package genome.dgf;
import genome.GenomeSequenceExtractor;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.Pair;

public class FootprintDetector {

	/**
	 * CellLine defines no equals or hashCode, so sets and maps compare instances by identity; each
	 * reader keeps one instance per name through its n2cl map so that equal names meet in those
	 * sets.
	 */
	static class CellLine{
		String name;
		
		@Override
		public String toString() {
			return name;
		}
	}
	
	/**
	 * Compiled once and shared by every parser in this class.
	 */
	static Pattern tabP=Pattern.compile("\t");
	
	static Pattern commaP=Pattern.compile(",");
	
	/**
	 * One raw input interval together with the cell line it came from.
	 */
	public static class FPInfo{
		int start;
		int end;
		CellLine cl;
		
		
	}
	/**
	 * A coordinate that is either a start or an end; supports holds each cell line with an
	 * interval starting (or ending) exactly here.
	 */
	public static class ChrPos implements Comparable<ChrPos>{
		public ChrPos(int p,boolean s) {
			pos=p;
			start=s;
		}
		int pos;
		boolean start;
		boolean center=false;
		HashSet<CellLine> supports=new HashSet<CellLine>();
		
		/*
		 * order by pos, 
		 * - for same position start is before end !!!!
		 */
		@Override
		public int compareTo(ChrPos o) {
			int diff=pos-o.pos;
			if(diff!=0)
				return diff;
			// Ties on position put a start before an end, so a start and an end both at 100 are
			// ordered start first.
			return start ? -1:1;
		}
		
		@Override
		public String toString() {
			return String.format("%d (start: %s center: %s) support (%d): %s",pos,""+start,""+center,supports.size(),""+supports);
		
		}
	}
	
	/**
	 * Support counts only cell lines present at both the start and the end; e.g. start {A,B,C} and
	 * end {B,C,D} gives support 2 and getSupporting "B,C", in the iteration order of the end's
	 * set.
	 */
	public static class MergedFP{
		String chr;
		ChrPos start;
		ChrPos end;
		int support;
		
		
		
		public MergedFP(String chr, ChrPos start, ChrPos end) {
			super();
			this.chr = chr;
			this.start = start;
			this.end = end;
			support=0;
			for (CellLine cl : end.supports) {
				if(!start.supports.contains(cl))
					continue;
				support++;
			}
		}
		public String getSupporting() {
			StringBuffer sb=new StringBuffer();
			for (CellLine cl : end.supports) {
				if(!start.supports.contains(cl))
					continue;
				if(sb.length()>0) sb.append(',');
				sb.append(cl.name);
			}
			return sb.toString();
		}
		
		@Override
		public String toString() {
			return String.format("%s %d-%d support: %d\n",chr,start.pos,end.pos,support);
		}
		
	}
	
	/**
	 * Input columns are chromosome, start, end and cell line name; pw may be null, in which case
	 * nothing is written and gex is not consulted, but the support statistics are still gathered
	 * and printed.
	 */
	public static void merge(File f,PrintWriter pw,GenomeSequenceExtractor gex) throws IOException {
		Logger log=LogConfig.getLogger();
		log.info("start reading footprint file: "+f.getName());
		BufferedReader bfr = new BufferedReader(new FileReader(f));
		HashMap<String,CellLine> n2cl=new HashMap<String,CellLine>();
		HashMap<String,Vector<FPInfo>> chr2fps=new HashMap<String,Vector<FPInfo>>();
		HashMap<CellLine,Vector<FPInfo>> c2fp=new HashMap<CellLine, Vector<FPInfo>>();
			
		/*
		 * read all footprints, hold them in memory
		 * these are large data structures
		 */
		int ln=-1;
		String line;
		while(null!=(line=bfr.readLine())){
			ln++;
			String[] sp=tabP.split(line);
			// Reuses the existing CellLine for a repeated name so identity-based sets treat equal
			// names as one cell line.
			CellLine cl=n2cl.get(sp[3]);
			if(cl==null){
				cl=new CellLine();
				cl.name=sp[3];
				n2cl.put(cl.name, cl);
			}
			FPInfo fp=new FPInfo();
			fp.cl=cl;
			fp.start=Integer.parseInt(sp[1]);
			fp.end=Integer.parseInt(sp[2]);
			
			Vector<FPInfo> v=chr2fps.get(sp[0]);
			if(v==null){
				chr2fps.put(sp[0],v=new Vector<FPInfo>());
			}
			v.add(fp);
			
			v=c2fp.get(cl);
			if(v==null){
				c2fp.put(cl,v=new Vector<FPInfo>());
			}
		}
		log.info("read "+ln+" footprints");
		for (Map.Entry<String,Vector<FPInfo>> e : chr2fps.entrySet()) {
			log.info(String.format("got %d fps for %s", e.getValue().size(),e.getKey()));
		}
		
		/*
		 * bookkeeping 
		 *  - fps by support
		 */
		Vector<Vector<MergedFP>> support2fp=new Vector<Vector<MergedFP>>();
		// Indexed by support from 0 up to the number of distinct cell lines, which is the largest
		// support a MergedFP can reach, so get(mfp.support) stays in range.
		for (int i = 0; i < n2cl.size()+1; i++) {
			support2fp.add(new Vector<FootprintDetector.MergedFP>());
		}
		/*
		 * merge !!!!!!!
		 */
		int maxlength=30;
		// support2fp is created once before this loop, so the statistics printed after each
		// chromosome include all chromosomes processed so far.
		for (Map.Entry<String,Vector<FPInfo>> e : chr2fps.entrySet()) {
			String chr=e.getKey();
			/*
			 * map the positions to beginning / ends
			 */
			log.info("start processing: "+e.getKey());
			Vector<FPInfo> v=e.getValue();
			
			
			HashMap<Integer,ChrPos> starts=new HashMap<Integer, FootprintDetector.ChrPos>();
			HashMap<Integer,ChrPos> ends=new HashMap<Integer, FootprintDetector.ChrPos>();
			// Starts and ends live in separate maps, so a start and an end at the same coordinate
			// remain distinct ChrPos objects in mv.
			for (FPInfo fpi : v) {
				update(starts, fpi, true);
				update(ends, fpi, false);
			}
			Vector<ChrPos> mv=new Vector<ChrPos>();
			mv.addAll(starts.values());
			mv.addAll(ends.values());
			// Ascending by position; the opens list below depends on this order to stay sorted.
			Collections.sort(mv);
			LinkedList<ChrPos> opens=new LinkedList<ChrPos>();
			log.info("got "+mv.size()+" positions");
			for (int i = 0; i < mv.size(); i++) {
				ChrPos cp = mv.get(i);
				// Positions used by fewer than two cell lines are ignored both as opens and as
				// closes.
				if(cp.supports.size()<2)
					continue;
				// Only an end triggers merging; starts are queued in opens by the else branch.
				if(!cp.start){
					
					/*
					 * look ahead: 
					 * are there mergeable close ends?
					 */
					int maxi=i+1;
					// Collects further ends within 6 of this one as alternative closes; e.g. ends
					// at 200, 203, 210 take 203 but stop at 210. Starts lying between are skipped
					// for good, since i later jumps to maxi-1.
					int nrelevant_close=1;
					for (int j = i+1; j < mv.size(); j++) {
						ChrPos ecp=mv.get(j);
						if(ecp.start)
							continue;
						if(ecp.pos>cp.pos+6)
							break;
						maxi=j+1;
						nrelevant_close++;
					}
					
					/*
					 * now remove old opens
					 */
					while(opens.size()>0){
						// opens is ordered by position, so popping from the head drops every start
						// more than maxlength before this end; with end 200, starts below 170 go.
						ChrPos o=opens.get(0);
						if(o.pos>=cp.pos-maxlength)
							break;
						opens.poll();
					}
					/*
					 * this happens: fp are sometimes larger than the
					 * max fp length: fp is skipped
					 */
					if(opens.size()==0)
						continue;
					/*
					 * if  >2 close, they may be two distinct
					 * fps !
					 * 
					 * so we have to select from:
					 *  - start
					 *  - between end / opens
					 */
					Vector<ChrPos> selected_opens=new Vector<ChrPos>();
					// Splits the remaining opens (those at least 6 before the end) into runs of
					// adjacent positions, a gap over 1 ending a run, and keeps the best-supported
					// start of each run. Ties keep the earlier one unless a later one is center.
					// E.g. opens 171,172,175 give runs {171,172} and {175}.
					ChrPos last=null;
					ChrPos current=null;
					for (ChrPos o : opens) {
						if(o.pos>cp.pos-6)
							break;
						/*
						 * valley here
						 */
						if(last!=null && o.pos>last.pos+1){
							// current is set whenever last is, so only non-null picks are added
							// here.
							selected_opens.add(current);
							current=null;
						}
						last=o;
						if(current==null){
							current=o;	
						} else {
							if(o.supports.size()>current.supports.size()){
								current=o;
							} else if(o.center && !current.center){
								current=o;
							}
						}
					}
					if(current!=null){
						selected_opens.add(current);
					}
					/*
					 * current on the end
					 */
					current=mv.get(i);
					// Among the gathered close ends, picks the one with the most support, a tie
					// moving to a later end only when it is center; ends with fewer than two
					// supports are ignored.
					for (int j = i+1; j < maxi; j++) {
						ChrPos o=mv.get(j);
						if(o.start || o.supports.size()<2)
							continue;
						if(o.supports.size()<current.supports.size())
							continue;
						if(o.supports.size()>current.supports.size())
							current=o;
						else if(o.center)
							current=o;
					}
					
					for (ChrPos o : selected_opens) {
						/*
						 * merge
						 */
						MergedFP mfp=new MergedFP(chr,o,current);
						// Keeps only pairs that two or more cell lines share at both ends; the
						// written columns (chr, start, end, sequence, support, names) are the
						// format readCombined parses.
						if(mfp.support>1){
							support2fp.get(mfp.support).add(mfp);
							if(pw!=null){
								String gseq=gex.getGenomeSeq(chr, mfp.start.pos,mfp.end.pos);
								pw.printf("%s\t%d\t%d\t%s\t%d\t%s\n", chr,mfp.start.pos,mfp.end.pos,gseq,mfp.support,mfp.getSupporting());
							}
						}
					}
					/*
					 * continue from the second close
					 */
					i=maxi-1;
					
			      } else {
					// can be merged
					opens.add(cp);

			      }
			}
			
			/* done with one chromomse
			 * 
			 */
			int[] cumulative=new int[support2fp.size()];
			int[] cumulative_fp=new int[support2fp.size()];
			// cumulative[si] counts merged footprints with support of at least si, and
			// cumulative_fp weights them by support. E.g. 5 with support 3 and 10 with support 2
			// give cumulative 5 and 15, and cumulative_fp 15 and 35. Indices 0 and 1 stay 0.
			int last=support2fp.size()-1 ;
			cumulative[last]=support2fp.get(last).size();
			cumulative_fp[last]=cumulative[last]*(support2fp.size()-1);
			
		    for (int si = last-1; si > 1; si--) {
				int nsize=support2fp.get(si).size();
				cumulative[si]=nsize+cumulative[si+1];
				cumulative_fp[si]=cumulative_fp[si+1]+nsize*si;
			}
		    System.out.println("after processing "+chr+" got:");
			for (int si = 2; si <support2fp.size(); si++) {
				System.out.printf("\tsupported by %d cellines: %d >%d : %d  total fp: %d (%2.2f %%)\n",si,support2fp.get(si).size(),si,cumulative[si],cumulative_fp[si],100.0*cumulative_fp[si]/ln);
			}	
		
		}
		
		bfr.close();

	}

	/**
	 * One merged footprint as read back from the merge output; length is end minus start.
	 */
	static class CombinedFootPrint{
		int index;
		String chr;
		int length;
		int start;
		int end;
		Vector<CellLine> celllines=new Vector<FootprintDetector.CellLine>();
		String sequence;
		
	}

	/**
	 * A single pattern hit; start is the offset inside the footprint sequence.
	 */
	static class PatternMatch{
		TFRegexp regexp;
		CombinedFootPrint cfp;
		int start;
	}
	
	/**
	 * A placement model: pre bases before the pattern and post bases after it, with length their
	 * total and count the number of footprints supporting it.
	 */
	static class FpModel{
		TFRegexp r;
		int pre;
		int post;
		int length;
		int count;
		
		public FpModel(TFRegexp r, int pre, int post,int count) {
			super();
			this.pre = pre;
			this.post = post;
			this.count=count;
			this.r=r;
			this.length=pre+r.regexp.length()+post;
		}
		
		@Override
		public String toString() {
			return  String.format("pattern: %s length: %d pre:%d post: %d count: %d\n",r.regexp,length,pre,post,count);
		}
		
	}

	/**
	 * Maps each hit to a grid cell (bases before, bases after); e.g. length 20, pattern length 6,
	 * hit at 4 gives (4,10). Each occupied cell scores the distinct footprints in its 3x3
	 * neighbourhood. Cells are then taken in list order until a score falls below mincount, each
	 * accepted cell masking its 7x7 surroundings so nearby offsets yield no near-duplicate models.
	 */
	static Vector<FpModel> getValidModels(TFRegexp r,Vector<CombinedFootPrint> v,int mincount){
		Vector<PatternMatch> vp=getMatches(r, v);
		
		Vector<FpModel> rv=new Vector<FootprintDetector.FpModel>();
		HashSet<CombinedFootPrint> allmatches=new HashSet<CombinedFootPrint>();
		int maxlength=0;
		int maxstart=0;
		int maxend=0;
		for (PatternMatch pm : vp) {
			maxstart=Math.max(maxstart,pm.start);
			maxend=Math.max(maxend, pm.cfp.length-pm.start-pm.regexp.regexp.length());
			allmatches.add(pm.cfp);
		}
		// Incremented so the largest observed offsets are valid array indexes.
		maxstart++;
		maxend++;
		
		Vector<PatternMatch> matrix[][]=new Vector[maxstart][maxend];
		boolean masked[][]=new boolean[maxstart][maxend];
		for (PatternMatch pm : vp) {
			int x=pm.start;
			int y=pm.cfp.length-pm.start-pm.regexp.regexp.length();
			if(matrix[x][y]==null)
				matrix[x][y]=new Vector<FootprintDetector.PatternMatch>();
			matrix[x][y].add(pm);
		}
		
		Vector<Pair<Integer,Pair<Integer,Integer>>> sortv=new Vector<Pair<Integer,Pair<Integer,Integer>>>();
		int width=1;
		for (int i = 0; i < matrix.length; i++) {
			for (int j = 0; j < matrix[i].length; j++) {
				if(matrix[i][j]==null)
					continue;
				HashSet<CombinedFootPrint> hs=new HashSet<CombinedFootPrint>();
				for (int i2 = i-1; i2 <=i+1; i2++) {
					if(i2<0 || i2>= matrix.length)
						continue;
					for (int j2 = j-width; j2 <=j+width; j2++) {
						if(j2<0 || j2>= matrix[i2].length)
							continue;
						if(matrix[i2][j2]==null)
							continue;
						for (PatternMatch pm : matrix[i2][j2]) {
							hs.add(pm.cfp);
						}
					}
					
				}
				
				sortv.add(new Pair<Integer, Pair<Integer,Integer>>(hs.size(),new Pair<Integer,Integer>(i, j)));
			}
		}
		Collections.sort(sortv);
		Collections.reverse(sortv);
		for (int i = 0; i < sortv.size(); i++) {
			int count=sortv.get(i).getFirst();
			if(count<mincount)
				break;
			int x=sortv.get(i).getSecond().getFirst();
			int y=sortv.get(i).getSecond().getSecond();
			if(masked[x][y])
				continue;

			/*
			 * not masked ... use, mask surroundings
			 */
			for (int i2 = x-3; i2 <x+4; i2++) {
				if(i2<0 || i2>= matrix.length)
					continue;
				for (int j2 = y-3; j2 <y+4; j2++) {
					if(j2<0 || j2>= matrix[i2].length)
						continue;
					masked[i2][j2]=true;
				}
			}
			
			// x is the number of bases before the pattern and y the number after it.
			FpModel fpm=new FpModel(r, x, y,count);
			rv.add(fpm);
			System.out.printf("next valid: "+fpm);
			
		}
 
		return rv;
	}
	

	
	/**
	 * Tries every start offset in each sequence and records any offset where verify returns
	 * non-zero, so one footprint can yield several matches; sequences shorter than the pattern
	 * contribute none.
	 */
	static Vector<PatternMatch> getMatches(TFRegexp r,Vector<CombinedFootPrint> v){
		
		Vector<PatternMatch> rv=new Vector<FootprintDetector.PatternMatch>();
		for (CombinedFootPrint cfp : v) {
			if(cfp.sequence.length()<r.regexp.length())
				continue;
			for (int i = 0; i < cfp.sequence.length()-r.regexp.length(); i++) {
				int ver=r.verify(cfp.sequence, i, -1, true);
				if(ver==0)
					continue;
				PatternMatch pm=new PatternMatch();
				pm.regexp=r;
				pm.cfp=cfp;
				pm.start=i;
				rv.add(pm);
			}
		}
		return rv;
	}
	
	/**
	 * Parses the lines merge writes: column 3 is the sequence, column 5 the comma-separated cell
	 * line names, and the support column is not read. index is the zero-based line number, and I/O
	 * failures are rethrown unchecked.
	 */
	static Vector<CombinedFootPrint> readCombined(File f){
		Vector<CombinedFootPrint> v=new Vector<FootprintDetector.CombinedFootPrint>();
		HashMap<String,CellLine> n2cl=new HashMap<String,CellLine>();
		try {
			BufferedReader bfr=new BufferedReader(new FileReader(f));
			String line=null;
			int ln=-1;
			while(null!=(line=bfr.readLine())){
				ln++;
				String[] sp=tabP.split(line);
				CombinedFootPrint cfp=new CombinedFootPrint();
				cfp.index=ln;
				cfp.chr=sp[0];
				cfp.start=Integer.parseInt(sp[1]);
				cfp.end=Integer.parseInt(sp[2]);
				cfp.length=cfp.end-cfp.start;
				cfp.sequence=sp[3];
				String[] cn=commaP.split(sp[5]);
				for (String c : cn) {
					CellLine cl=n2cl.get(c);
					if(cl==null){
						cl=new CellLine();
						cl.name=c;
						n2cl.put(cl.name, cl);
					}
					cfp.celllines.add(cl);
				}
				v.add(cfp);
			}
			bfr.close();
			return v;
		} catch (IOException e) {
			throw new RuntimeException("I/O error:"+e.getMessage()+" while reading combined footpritnts from "+f.getName(),e);
		}
	}
	
	/**
	 * The header line holds the pattern, a sign field (as writeHits writes it, not read here) and
	 * the window width; each later line holds a name, a position and width count values starting
	 * at the third column.
	 */
	static class CleavageHits{
		TFRegexp tfr;
		Vector<int[]> hits=new Vector<int[]>();
		Vector<Pair<String,Integer>> starts=new Vector<Pair<String,Integer>>();
		Vector<Vector<Integer>> clusters=null;
		int pwindow;
		
		public CleavageHits(File f) throws IOException{
			BufferedReader bfr=new BufferedReader(new FileReader(f));
			String line=bfr.readLine();
			String[] sp=tabP.split(line);
			TFRegexp t=new TFRegexp();
			tfr=t;
			t.regexp=sp[0];
			t.rcregexp=FootprintDetector.revcomp(t.regexp);
			int nw=Integer.parseInt(sp[2]);
			pwindow=nw;
			while(null!=(line=bfr.readLine())){
				sp=tabP.split(line);
				
				starts.add(new Pair<String, Integer>(sp[0], Integer.parseInt(sp[1])));
				
				int[] v=new int[nw];
				for (int i = 0,j=2; i < v.length; i++,j++) {
					v[i]=Integer.parseInt(sp[j]);
				}
				hits.add(v);
			}
		}
		
		/**
		 * Splits each window into prewidth positions before the pattern and the same number after
		 * it; e.g. window 50 and pattern length 10 give prewidth 20 and post positions 30-49.
		 * matrx[i][j] lists hits whose counts at pre position i and post position j both reach
		 * treshold. Needs at least one hit row.
		 */
		void calcClusters(int treshold){	
			if(clusters==null)
				clusters=new Vector<Vector<Integer>>();
			clusters.clear();
			
			int pwindow=hits.get(0).length;
			boolean mask[]=new boolean[hits.size()];
			Vector<Vector<Integer>> matrix = new Vector<Vector<Integer>>();
			int prewidth=(int)(0.5*(pwindow-tfr.regexp.length()));
			Vector<Integer>[][] matrx=new Vector[prewidth][prewidth];
			for (int i = 0; i < matrx.length; i++) {
				for (int j = 0; j < matrx[i].length; j++) {
					matrx[i][j]=new Vector<Integer>();
				}
			}
			int poststart=prewidth+tfr.regexp.length();
		
			System.out.printf("will resort with treshold: %d\n", treshold);
			
			for (int vi = 0; vi < hits.size(); vi++) {
				int v[]=hits.get(vi);
				for (int i = 0; i < prewidth; i++) {
					for (int j = 0,k=poststart; j < prewidth; j++,k++) {
						if(v[i]<treshold)
							;
						else if(v[k]<treshold)
							;
						else
							matrx[i][j].add(vi);
					}
				}
			}
			System.out.printf("inited matrix:\n");
		

			int nmasked=0;
			int epsilon=2;
			// Greedy clustering: each round takes the cell whose 5x5 neighbourhood holds the most
			// unmasked hits, makes those hits a cluster and masks them, until all are masked or no
			// votes remain.
			while(nmasked!=hits.size()){
				Integer bestC=null;
				HashSet<Integer> best_votes=null;
				Pair<Integer,Integer> bestP=new Pair<Integer, Integer>(0,0);
				for (int i = 0; i < matrx.length; i++) {
					for (int j = 0; j < matrx[i].length; j++) {
						
						HashSet<Integer> votes=new HashSet<Integer>();
						for (int i2 = i-epsilon; i2 <=i+epsilon; i2++) {
							if(i2<0 || i2>= matrx.length)
								continue;
							for (int j2= j-epsilon; j2<=j+epsilon; j2++) {
								if(j2<0 || j2>= matrx.length)
									continue;
								for (int hiti : matrx[i2][j2]) {
									if(mask[hiti])
										continue;
									votes.add(hiti);
								}
							}
						}
					
						// Strict comparison keeps the first best cell in scan order when scores
						// tie.
						if(votes.size()>0 && (bestC==null || bestC<votes.size())){
							bestC=votes.size();
							bestP.setFirst(i);
							bestP.setSecond(j);
							best_votes=votes;
						}
					}
				}

				if(bestC==null || bestC==0)
					break;
				if(bestC>100)
				System.out.printf("next best candiate: %s supported by %d/%d hits\n",""+bestP,bestC,hits.size());
				
				Vector<Integer> cluster=new Vector<Integer>();
				for (int hiti : best_votes) {

					cluster.add(hiti);
					mask[hiti]=true;
					nmasked++;
					
				}
				clusters.add(cluster);
			}
			Vector<Integer> cluster=new Vector<Integer>();
			System.out.printf("add %d nonrated hits:\n", hits.size()-nmasked);
			
			// Hits never placed in a cluster, including those with no position pair above
			// threshold, form the last cluster, which may be empty.
			for (int i = 0; i < mask.length; i++) {
				if(!mask[i])
					cluster.add(i);
			}
			clusters.add(cluster);
		}
		
		/**
		 * Clusters are computed only on the first call, so a later threshold has no effect unless
		 * calcClusters is called directly; hits come out cluster by cluster in discovery order,
		 * unclustered ones last.
		 */
		public Vector<int[]> getClusterSortedHits(int treshold) {
			if(clusters==null)
				calcClusters(treshold);
			Vector<int[]> rv=new Vector<int[]>();
			for(Vector<Integer> cluster : clusters){
				for (int hiti : cluster) {
					rv.add(hits.get(hiti));
				}
			}
			return rv;
		}	
	}
	
	/**
	 * Writes the format CleavageHits reads; rows pair instances and starts by index, so both lists
	 * must be in the same order.
	 */
	static void writeHits(TFRegexp tfr,int width,boolean positive,Vector<int[]> instances,Vector<Pair<String,Integer>> starts,File out) throws IOException{
		PrintWriter pw=new PrintWriter(out);
		pw.printf("%s\t%c\t%d\n",tfr.regexp,positive ? '+' : '-' ,width);
		for (int vi = 0; vi < instances.size(); vi++) {
			int[] v=instances.get(vi);
			Pair<String, Integer> p=starts.get(vi);
			pw.printf("%s\t%d\t",p.getFirst(),p.getSecond());
			for (int i = 0; i < v.length; i++) {
				if(i>0) pw.print('\t');
				pw.printf("%d",v[i]);
			}
			pw.print('\n');
		}
		pw.close();
	}

	
	static void writeImage(Vector<int[]> instances,File out) throws IOException{
		// PNG encoding of the image built from all instances.
		ImageIO.write(getImage(instances), "png", out);
	}

	public static BufferedImage getPatternImage(Vector<int[]> instances,int around){
		// Delegates with -1 for the two further parameters.
		return getPatternImage(instances, around, -1, -1);
	}
	
}
