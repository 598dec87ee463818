/*
 * Wraps a ReadSource and keeps the reads of the last requested region, keyed by chromosome, start,
 * end and the containing flag, together with coverage derived from them. A request with the same
 * key is served from memory, while any other key clears both caches; reads are then fetched from
 * the wrapped source on first use. Regions with 1000000 or more reads are not cached and are
 * fetched again on every call.
 */
package genome.reads;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.NumUtils;

public class CachedReadInfoSource implements ReadSource{
	Logger log  =LogConfig.getLogger();
	
	ReadSource src;
	Vector<ReadInfo> reads = null;
	int[] coverage =null;
	String chr=null;Integer start=null,end=null;
	boolean containing = false;
	
	int max_reads_to_cache = 1000000;
	boolean no_cache = false;
	
	public void reset(){
		coverage=null;
		reads = null;
	}
	
	public void update(String chr, int start, int end){
		// The same region keeps the cache; any change clears reads and coverage and allows caching
		// again.
		if (this.chr != null && chr.equals(this.chr) && this.start!=null && this.start.intValue()==start && this.end !=null && this.end.intValue()==end )
			return ;
		this.reset();
		this.chr = chr;
		this.start = start;this.end=end;
		this.no_cache=false;
	}
	
	public void setContaining(boolean b){
		this.containing =b;
	}
	@Override
	public Iterator<ReadInfo> getReads(String chr, Integer start, Integer end,
			boolean containing) {
		
		log.debug("req: %s %d-%d %s\n",chr,start,end, containing) ;
		if (this.chr != null && chr.equals(this.chr) && this.start != null && this.start.equals(start) && this.end != null && this.end.equals(end ) && this.containing == containing){
			
			log.debug("return reads from cache");
			return getCachedReads();
		}
		
		// reset is needed here because update keeps the cache when only containing has changed.
		this.reset();
		this.update(chr, start, end);
		this.containing=containing;
		
		return getCachedReads();
	}
	
	
	public Iterator<ReadInfo> getCachedReads(){
		if (this.reads != null){
			log.debug("%s got cached %d reads for %s %d-%d\n",src.getName(),reads.size(),chr,start,end);
			return reads.iterator();
		}
		if (this.no_cache)
			return src.getReads(chr, start, end, containing) ;
		
		HashMap<Integer,Integer> blockmap = new HashMap<>();
		Vector<ReadInfo> lreads = new Vector<ReadInfo>(); int processed=0;
		Iterator<ReadInfo> it = src.getReads(chr, start, end, containing);
		while (it.hasNext()) {
			ReadInfo ri = it.next();
			processed++;
			
			lreads.add(ri);
			// At the limit the collected reads are dropped and a fresh source iterator is
			// returned, leaving reads null so that the next call fetches again.
			if (lreads.size()>=this.max_reads_to_cache){
				log.warn("no cache for %s:%s %d-%d (too many reads, %d processed, %d uniq)", src.getName(),chr,start,end,processed,lreads.size());
				return src.getReads(chr, start, end, containing) ;
			}
		}

		log.debug("%s got %d reads for %s %d-%d\n",src.getName(),lreads.size(),chr,start,end);
		this.reads=lreads;
		return reads.iterator();
		
	}
	
	@Override
	public String getName(){
		return src.getName();
	}
	public int[] readstarts(){
		// Requires a region to be set. Each read adds its duplicate count plus one at its start
		// offset, and reads starting before start are counted at offset 0. Unlike coverage, this
		// result is not cached.
		int[] starts = new int[ end-start+1 ];
				
		Iterator<ReadInfo> it = this.getCachedReads();
		while (it.hasNext()) {
			ReadInfo ri = it.next();
			int inc =ri.getNumSameFragments() +1;//simulate dupes
			starts[ Math.max( ri.getX1()-start, 0 )] += inc ;	
		}
		return starts;
	}
	
	public int[] coverage(){
		if (this.coverage!=null)
			return this.coverage;
		
		int L = end-start+1;
		log.debug("calc coverage for legnth: %d",L);
		this.coverage = new int[ end-start+1 ];
		
		
		Iterator<ReadInfo> it = this.getCachedReads();
		int nreads = 0;
		while (it.hasNext()) {
			ReadInfo ri = it.next();
			nreads++;
			
			// Adds one to the duplicate count, as readstarts does, so each read counts its
			// duplicates plus itself.
			int inc =ri.getNumSameFragments() +1;//simulate dupes
			
			for (ChrRegion r:ri.blocks){
				
				// Blocks ending before start or starting at or after end are skipped. With start
				// 100, a block 98-103 adds inc at offset 0 and subtracts it at offset 3, which
				// gives inc at offsets 0-2 after the running sum.
				if (r.getX2()<start || r.getX1()>=end)
					continue;
				//inc all --> since read is new
				this.coverage[ Math.max( r.getX1()-start, 0 )] += inc ;	
				//dec from next reg
				if (r.getX2()<end)
					this.coverage[ r.getX2()-start ] -= inc ;
			}
		}
		// The running sum turns the start and end deltas into per-position counts.
		int sum = 0;
		for (int i=0;i<coverage.length;++i){
			
			coverage[i]+=sum;
			sum=coverage[i];
		}
		log.debug("%s: %d reads max coverage: %d ",src.getName(),nreads,NumUtils.maxInt(coverage));
		return this.coverage;
	}

	public CachedReadInfoSource(ReadSource rs){
		this.src=rs;
		
	}
}
