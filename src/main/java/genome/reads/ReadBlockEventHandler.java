/*
 * Turns a stream of SAM records into RegionEvents, one opening and one closing event per alignment
 * block. It keeps one lookahead record and a queue of pending events sorted in RegionEvent order.
 * Events leave in position order as long as the records arrive sorted by alignment start.
 */
package genome.reads;

import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import net.sf.samtools.AlignmentBlock;
import net.sf.samtools.SAMRecord;

public class ReadBlockEventHandler implements Iterator<RegionEvent> {

	Vector<RegionEvent> q = new Vector<>();
	SAMRecord next_record=null;
	Iterator<SAMRecord> it;
	
	ReadBlockEventHandler(Iterator<SAMRecord> it){
		this.it = it;
	}
	
	@Override
	public boolean hasNext() {
		return q.size()>0 || next_record!=null || it.hasNext();
	}

	@Override
	public RegionEvent next() {
		// The else belongs to the inner if, so a record is fetched only when the queue and the
		// lookahead are both empty.
		if(next_record==null && q.size()==0)
			if(!it.hasNext()) return null;
		else next_record=it.next();
		
		while(true) {
		Integer q_start = q.size()==0? null :  q.get(0).position;
		Integer rec_start = next_record==null? null : next_record.getAlignmentStart();
		
		// Queued events at or before the lookahead record's start are emitted before that record
		// is expanded.
		if(q_start!=null && (rec_start==null || rec_start>= q_start )) {
			RegionEvent re = q.get(0);
			q.removeElementAt(0);
			return re;
		}
		RegionEvent rv=null;
		for(AlignmentBlock ab : next_record.getAlignmentBlocks()) {
			RegionEvent re = new RegionEvent(ab.getReferenceStart(), true, ab);
			if(rv==null) rv =re;
			else q.add(re);
			q.add(new RegionEvent(ab.getReferenceStart()+ab.getLength(), false, ab));
		}
		Collections.sort(q);
		
		next_record =  it.hasNext() ? it.next() : null;
		
		if(rv!=null) return rv;
		if(next_record==null && q.size()==0) return null;
		}
	}

	@Override
	public void remove() {
	}
}
