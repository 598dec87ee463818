/*
 * Marks a position where a region starts or ends, together with its source object; events are
 * ordered by position alone.
 */
package genome.reads;

public class RegionEvent implements Comparable<RegionEvent>{
	int position;
	boolean start;
	Object category;
	Object source;
	Object provider;
	
	public RegionEvent(int pos,boolean start,Object source){
		position=pos;
		this.start=start;
		this.source=source;
	}
	
	@Override
	public int compareTo(RegionEvent e){
		return this.position-e.position;
	}
}
