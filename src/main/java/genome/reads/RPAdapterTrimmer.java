/*
 * Finds and trims a trailing adapter in FASTQ reads. The adapter comes from an option or is
 * detected by getAdapter, which makes two passes over the reads counting frequent substrings. main
 * then scans each read with getSuffixMatch for the best-scoring adapter placement. It writes each
 * read with a good enough match cut at that position and counts the rest as invalid. Per-category
 * counters are logged every million written reads and again at the end.
 */
package genome.reads;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Vector;

import lmu.utils.BufferPrintWriter;
import lmu.utils.CountUpdater;
import lmu.utils.FileUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.VectorUtils;
import lmu.utils.tuple.Tuple3;

public class RPAdapterTrimmer {
	/**
	 * Slides the adapter along the read, starting at each position from minL up to but not
	 * including read.length()-minMatch, and compares base by base until either string ends. A
	 * start with more than maxmismatch mismatches is dropped. The others score matches minus twice
	 * mismatches, and only a strictly higher score replaces the best, so ties keep the earlier
	 * start. Returns (mismatches, start, matches) of the best, or (0, -1, 0) when no start scores
	 * above zero. Example: read length 40, minL 20, minMatch 9 tries starts 20 to 30.
	 */
	static Tuple3<Integer,Integer,Integer> getSuffixMatch(String read, String adapter, int minL, int minMatch, int maxmismatch, boolean verbose) {
		
		int score=0;
		int minm=0;
		int maxmatch=0;
		int start=-1;
		for(int i=minL;i<read.length()-minMatch;i++) {
			int nm=0,mm=0;
			for(int j=0,k=i;k<read.length() && j<adapter.length(); j++,k++) {
				if(adapter.charAt(j)!=read.charAt(k)) {
					if(++mm > maxmismatch) break;
				}
				else nm++;
			}
			if(mm>maxmismatch) continue;
			int lscore = nm - 2*mm;
			if(lscore>score) {
				if(verbose) System.out.printf(">i: %d nm: %d mm: %d lscore: %d\n%s\n%s%s\n", i, nm, mm, lscore, read, StringUtils.multiply(" ", i), adapter);
				maxmatch=nm;
				minm=mm;
				start=i;
				score=lscore;
			}
		}
		return Tuple3.create(minm, start, maxmatch);
	}
	
	/**
	 * Round 0 counts every N-free 10-mer whose start lies in [payload_start, min(length-10,
	 * payload_end)) across reads of at least 25 bases, and every million reads takes the most
	 * frequent one as the adapter prefix. Round 1 rereads the file and counts the 25-base
	 * substring at the first occurrence of that prefix, when it fits in the read. The most
	 * frequent of these is returned. With the defaults 25 and 33, a 50-base read gives the 10-mers
	 * at starts 25 to 32, while a 30-base read gives none.
	 */
	public static String getAdapter(File fastq, int payload_start, int payload_end) {
		Logger log = LogConfig.getLogger();
		HashMap<String, Integer> suffixes = new HashMap<>();
		String adapter_prefix=null;
		
		int L=10;
		int L2=25;
		int MINL=50;
		for(int round = 0; round<2; round++) {
			
			FastQReader fqr = new FastQReader(fastq);

			FastQRecord f=null;
			int nprocessed=0;
			// Counts are kept per round, so round 1's 25-mers are not mixed with round 0's
			// 10-mers.
			suffixes.clear();
			
			int idx=-1;
			while(null!=(f=fqr.next())) {
				
				int l = f.readseq.length();
				
				if(l<L2) continue;
				
				if(round>0) {
					if(l>=L2 && 0<=(idx=f.readseq.indexOf(adapter_prefix)) && idx+L2<=l){
						MapBuilder.update(suffixes, f.readseq.substring(idx,idx+L2));
					}
				}
				else {
					for(int i= payload_start; i<Math.min(l-L, payload_end); i++) {
						String suffix = f.readseq.substring(i, i+L);
						if(suffix.indexOf('N')>=0) continue;
						MapBuilder.update(suffixes, suffix);
					}
				
					// The interval counts reads of at least 25 bases, including those too short to
					// yield any 10-mer, not the k-mers added.
					nprocessed++;
					if(nprocessed% 1000000!=0) continue;
					Vector<Pair<Integer, String>> hits = VectorUtils.slice(Pair.convert_reverse_sorted(suffixes, false), 0, 10);
					adapter_prefix = hits.get(0).getSecond();
					
					log.info("after %2.1f Mio adapter: >%s< (%d) best 10: %s", nprocessed/1e6, adapter_prefix, hits.get(0).getFirst(), hits);
				}
			}
			// fewer reads than one report interval: take the prefix from the first round's counts
			if(round==0 && adapter_prefix==null && !suffixes.isEmpty()) {
				Vector<Pair<Integer, String>> hits = VectorUtils.slice(Pair.convert_reverse_sorted(suffixes, false), 0, 10);
				adapter_prefix = hits.get(0).getSecond();
			}
		}
		// After round 1 the map holds only 25-mers anchored at the prefix, so its top entry is the
		// returned adapter.
		Vector<Pair<Integer, String>> hits = VectorUtils.slice(Pair.convert_reverse_sorted(suffixes, false), 0, 10);
		adapter_prefix = hits.get(0).getSecond();
		log.info("after round 2: adapter: >%s< (%d) best 10: %s", adapter_prefix, hits.get(0).getFirst(), hits);
		
		return adapter_prefix;
	}
	
	
	public static void main(String[] args) {
		SimpleOptionParser cmd = new SimpleOptionParser("i", "o", "adapter", "plstart", "plend", "maxmismatch", "minadaptermatch", "adapterout", "infoout", "minreadlength");
		cmd.setFile("i");
		cmd.setInt("plstart", "plend", "maxmismatch", "minadaptermatch", "minreadlength");
		cmd.setDefault("plstart", "25");
		cmd.setDefault("plend", "33");
		
		cmd.setDefault("maxmismatch", "4");
		cmd.setDefault("minadaptermatch", "9");
		cmd.setDefault("minreadlength", "20");
		cmd.setOptional("adapter", "o", "adapterout", "infoout");
		if(!OptionParser.parseParams(args, true, false, true, true, cmd)) return;
					
		File fastq = cmd.getFile("i");
		File ad = cmd.getOptionalFile("adapter");
		// the adapter option is either a file holding the sequence or the sequence itself
		String adapter = ad==null? null : (ad.exists()? FileUtils.getLines(ad).get(0) : ad.getName());
		// Detection runs only when no adapter option was given; its result can be saved with
		// adapterout and passed back through the adapter option.
		adapter = adapter!=null? adapter : getAdapter(fastq, cmd.getInt("plstart"), cmd.getInt("plend"));
		if(cmd.isOptionSet("adapterout")) {
			PrintWriter pw = cmd.getWriter("adapterout");
			pw.println(adapter);
			pw.close();
		}
		// Without an output file the run ends once the adapter is known.
		if(!cmd.isOptionSet("o")) return;
		Logger log = LogConfig.getLogger();
		HashMap<Integer, Integer> length2count=new HashMap<>();
			
		HashMap<String, Integer> suffixes = new HashMap<>();
		
		int MAXMISMATCH = cmd.getInt("maxmismatch");
		int MINADAPTERMATCH = cmd.getInt("minadaptermatch");
		int MINREADLENGTH = cmd.getInt("minreadlength");
		int ninvalid=0;
		
		
		FastQReader fqr = new FastQReader(fastq);
		FastQRecord f=null;

		CountUpdater info1 = new CountUpdater("hits-length");
		CountUpdater info2 = new CountUpdater("hits-mm");
		CountUpdater info3 = new CountUpdater("hits-match");
		CountUpdater info4 = new CountUpdater("invalid-mm");
		CountUpdater info5 = new CountUpdater("invalid-match");
		Vector<CountUpdater> v = ObjectGetter.toVector(info1,info2,info3,info4,info5);

		PrintWriter ow = cmd.getWriter("o");
		
		int nprocessed=0;
		
		while(null!=(f=fqr.next())) {
			String read = f.readseq.toString();
			// minreadlength is the first start tried, so any accepted cut position is at least
			// that many bases into the read.
			Tuple3<Integer,Integer,Integer> p = getSuffixMatch(read, adapter, MINREADLENGTH, MINADAPTERMATCH, MAXMISMATCH, false);
			// A read with no placement scoring above zero reports 0 matches, so it fails the
			// minimum-match test and is counted as invalid.
			if(p.get0()> MAXMISMATCH || p.get2()<	MINADAPTERMATCH ) {
				ninvalid++;
				info4.update("iv_mm="+p.get0(), 1);
				info5.update("iv_match="+p.get2(), 1);
				continue;
			}
			// The header loses its first character, and the match start is passed as the end of
			// the written range.
			f.writeTrimmed(ow, f.header.substring(1), 0, p.get1());
			info1.update("l="+p.get1(), 1);
			info2.update("v_mm="+p.get0(), 1);
			info3.update("v_match="+p.get2(), 1);
			// length2count maps each cut position to the number of reads cut there; it feeds the
			// infoout table.
			MapBuilder.update(length2count, p.get1());
			
			
			// Only written reads are counted, so progress is logged per million accepted reads.
			nprocessed++;
			if(nprocessed%1000000!=0) continue;
			
			BufferPrintWriter bpw = new BufferPrintWriter();
			ObjectGetter.apply(v, _c -> _c.printBestN(bpw.getWriter(), 10));
			
			log.info("after %2.1f Mio\n%s\n", nprocessed/1e6, bpw.getBuffer());
		}

		ow.close();
		
		BufferPrintWriter bpw = new BufferPrintWriter();
		ObjectGetter.apply(v, _c -> _c.printBestN(bpw.getWriter(), 10));
		log.info("finished: %2.1f Mio\n%s\n", nprocessed/1e6, bpw.getBuffer());
		
		// The info file starts with the invalid count, then holds one tab-separated line per cut
		// position and count, in HashMap iteration order.
		if(cmd.isOptionSet("infoout")) {
			PrintWriter pw=cmd.getWriter("infoout");
			pw.printf("invalid\t%d\n", ninvalid);
			ObjectGetter.apply(length2count.entrySet(), e->pw.printf("%d\t%d\n",e.getKey(), e.getValue()));
			pw.close();
		}
	}
}
