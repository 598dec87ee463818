/*
 * Tracks alignments between several sequences. Each registered source adds sorted (source,
 * position) points to a mergeable partial-order graph, and matching two regions merges their start
 * and end points into shared nodes, with match returning false when the graph reports INVALID.
 * addRegionSource must come before addPoint or any match on that source, because both look up its
 * point vector. Accepted region matches are also recorded in region_mappings and spread to regions
 * already mapped to either side. Two inner getters read the graph afterwards and report, for a
 * pair of sources, the stretches between matched regions that are still unmatched: TransTester
 * uses graph edges over an iteration order, and ERegionMatchInfoGetter uses the graph's
 * decompositor.
 */
package lmu.utils.partialorder;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import lmu.utils.BufferPrintWriter;
import lmu.utils.FRuntimeException;
import lmu.utils.IteratorUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.SetInfo;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.tuple.Tuple3;

public class PartialOrderRegionGraph<A> extends PartialOrderSetGraph<A>{
	Logger log = LogConfig.getLogger();
	/**
	 * Per source, its points sorted by position; the first entry is position 0 and the last is
	 * length-1, both added by addRegionSource.
	 */
	protected HashMap<A,Vector<Pair<A,Integer>>> points = new HashMap<A,Vector<Pair<A,Integer>>>();
	/**
	 * Orders two points by position alone, ignoring the source.
	 */
	Comparator<Pair<A,Integer>> posC = (Pair<A,Integer> p1, Pair<A,Integer> p2)->p1.getSecond().compareTo(p2.getSecond());
	/**
	 * Holds every point as a mergeable node; matched points of different sources end up in one
	 * node, whose data is the set of merged points.
	 */
	MergablePartialOrderGraph<Pair<A,Integer>> graph = new MergablePartialOrderGraph<Pair<A,Integer>>();
	
	
	@Override
	public int getNumRegionSources(){
		return points.size();
	}
	
	@Override
	public Collection<A> getRegionSources(){
		return points.keySet();
	}
	
	/**
	 * add a new region source to graph. the length of the source 
	 * is known also -> the first and the last point are added and related (start -> end).
	 */
	@Override
	public void addRegionSource(A obj, int length){
		// Registering again with the same length does nothing. For example, a source first added
		// with length 5 has last point 4, so a second call with 5 returns and a call with 6
		// throws.
		Vector<Pair<A,Integer>> v = points.get(obj);
		if (v!=null){
			//already in data structure w/ matching positions? ***fine***
			if (v.get(v.size()-1).getSecond()==length-1) return;
			
			throw new FRuntimeException("object %s already registered with different length, old: %d new: %d",obj,v.get(v.size()-1).getSecond()+1,length);
		}
		// objects is inherited; the source is added there and to points only on first
		// registration.
		objects.add(obj);
		points.put(obj,(v=new Vector<Pair<A,Integer>>()));
		Pair<A,Integer> fp = Pair.create(obj,0);
		Pair<A,Integer> lp = Pair.create(obj,length-1);
		VectorUtils.add(v,fp,lp);
		// Start and end become nodes with start ordered before end; for length 5 these are (obj,0)
		// and (obj,4), and later points of the source are inserted between them.
		graph.addMergable(fp,lp);
		graph.setMRelation(fp,lp);
	}
	
	/**
	 * Positions 0 and length-1 are already nodes and leave at the early exit. Any other position
	 * must lie strictly between them, because the entries at npos-1 and npos+1 are read as
	 * neighbours.
	 */
	public Pair<A,Integer> addPoint(A a,int i){
		Pair<A,Integer> x = Pair.create(a,i);

            	
		if (graph.contains(x)) return x;							// optimization -> break if already in graph ;-)
		
		Vector<Pair<A,Integer>> apoints = points.get(a);

            	int npos = VectorUtils.insertSorted(apoints,x);			// insert point and remember insert pos -> will check later if we need to add more arcs
		
		graph.addMergable(x);

            	// Chaining to both neighbours keeps the source's own order in the graph; e.g.
            	// inserting (a,3) into [(a,0),(a,9)] lands at npos 1 and relates (a,0) before
            	// (a,3) before (a,9).
            	graph.setMRelation(apoints.get(npos-1),x);				// relation between previous point and new one
		graph.setMRelation(x,apoints.get(npos+1));				// relation between new and next point

            	return x;
	}
						
		
	/**
	 * add a match of 2 objects a1 & a2 with starting (included) and end positions (excluded)
	 * @param a1
	 * @param start1
	 * @param end1
	 * @param a2 
	 * @param start2
	 * @param end2
	 * @return true if match accepted or false otherwise.
	 */
	public boolean match(A a1,int start1,int end1,A a2,int start2,int end2){
		// Ends here are exclusive; _match turns them into the inclusive end point end-1.
		return match(a1,new Region1D(start1,end1,null),a2,new Region1D(start2,end2,null));
	}
	
	@Override
	public boolean match(A a1,int pos1,A a2,int pos2){
		// Only merges the two single points and records no region mapping; any state other than
		// INVALID counts as success.
		return _match(a1,new Region1D<A>(pos1,pos1+1,null),a2,new Region1D<A>(pos2,pos2+1,null))!=PartialOrderGraph.ACCEPT_STATE.INVALID;
	}
	public boolean match(Tuple3<A,Integer,Integer> t1,Tuple3<A,Integer,Integer> t2){
		// Each tuple holds source, start and exclusive end.
		return match(t1.get0(),t1.get1(),t1.get2(),t2.get0(),t2.get1(),t2.get2());
	}
		
	@Override
	public boolean match(A a1,Region1D r1,A a2,Region1D r2){
		// CONTAINED means the graph already holds the merge; it returns early only when the two
		// regions are already mapped to each other, otherwise control falls through to record the
		// mapping.
		switch(_match(a1,r1,a2,r2)){
			case INVALID:
				return false;
			case CONTAINED:
				HashSet<ARegion<A>> h = region_mappings.get(new ARegion<A>(a1,r1));
				if (h!=null && h.contains(new ARegion(a2,r2)))
					return true;
				// UnbalancedRegionMapping-> do not return yet
		}
		ARegion<A> ar1 = new ARegion<A>(a1,r1);
		ARegion<A> ar2 = new ARegion<A>(a2,r2);
		linkMappedRegions(ar1,ar2);
		// Mappings are spread transitively: every region already mapped to ar1 is paired with ar2
		// in both directions, and likewise for ar2, before the direct pair is added.
		ObjectGetter.apply(region_mappings.get(ar1),(mapped)->{
			addMapping(mapped,ar2);
			addMapping(ar2,mapped);
		});
		ObjectGetter.apply(region_mappings.get(ar2),(mapped)->{
			addMapping(mapped,ar1);
			addMapping(ar1,mapped);
		});
		addMapping(ar1,ar2);
		addMapping(ar2,ar1);
		return true;
	}
	
	/**
	 * While false, getStopNodes returns two nulls and merges run without stop nodes.
	 */
	boolean use_stop=false;
	public void setUseStop(boolean b){
		use_stop=b;
	}

	/**
	 * Walks v outwards from center, backwards and then forwards, and returns the nearest node in
	 * each direction that also holds a point of checkset. The walk includes center itself, so
	 * center's own node is returned on both sides when it is already shared, and a side is null
	 * when nothing is found.
	 */
	Pair<PartialOrderGraph.PartialNode<HashSet<Pair<A,Integer>>>,PartialOrderGraph.PartialNode<HashSet<Pair<A,Integer>>>> getStopNodes(Vector<Pair<A,Integer>> checkset,Vector<Pair<A,Integer>> v,Pair<A,Integer> center){
		HashSet<PartialOrderGraph.PartialNode<HashSet<Pair<A,Integer>>>> known = ObjectGetter.toSet(ObjectGetter.map(checkset,(p)->graph.lookup.get(p)));
		int idx = v.indexOf(center);
		PartialOrderGraph.PartialNode<HashSet<Pair<A,Integer>>> preStop=null;
		PartialOrderGraph.PartialNode<HashSet<Pair<A,Integer>>> suffStop=null;
		for (int i=idx;i>=0;i--){
			PartialOrderGraph.PartialNode<HashSet<Pair<A,Integer>>> pn = graph.lookup.get(v.get(i));
			if (known.contains(pn)){
				preStop=pn;
				break;
			}
		}
		for (int i=idx;i<v.size();i++){
			PartialOrderGraph.PartialNode<HashSet<Pair<A,Integer>>> pn = graph.lookup.get(v.get(i));
			if (known.contains(pn)){
				suffStop=pn;
				break;
			}
		}
		return Pair.create(preStop,suffStop);
	}
	Pair<PartialOrderGraph.PartialNode<HashSet<Pair<A,Integer>>>,PartialOrderGraph.PartialNode<HashSet<Pair<A,Integer>>>> getStopNodes(Pair<A,Integer> x1,Pair<A,Integer> x2){
		PartialOrderGraph.PartialNode<HashSet<Pair<A,Integer>>> preStop=null;
		PartialOrderGraph.PartialNode<HashSet<Pair<A,Integer>>> suffStop=null;
		if (!use_stop) return Pair.create(preStop,suffStop);
	
		Vector<Pair<A,Integer>> v1 = points.get(x1.getFirst());
		Vector<Pair<A,Integer>> v2 = points.get(x2.getFirst());
		// The shorter source's vector is walked from its own point, with the longer one as
		// reference set; on equal sizes x2's source is walked.
		return v1.size()<v2.size()?getStopNodes(v2,v1,x1):getStopNodes(v1,v2,x2);
				
	}				 	
	
	/**
	 * Both sides must have length 1, or both more than 1. Both end merges are checked before
	 * either is performed, so a failing end check leaves the start points unmerged.
	 */
	PartialOrderGraph.ACCEPT_STATE _match(A a1,Region1D r1,A a2,Region1D r2){
		Pair<A,Integer> x11 = addPoint(a1,r1.getX1());
		Pair<A,Integer> x21 = addPoint(a2,r2.getX1());
		
		Pair<PartialOrderGraph.PartialNode<HashSet<Pair<A,Integer>>>,PartialOrderGraph.PartialNode<HashSet<Pair<A,Integer>>>> stop1 = getStopNodes(x11,x21);

		if (r1.getLength()==1 && r2.getLength()==1){
				return graph.merge(x11,x21,stop1.getFirst(),stop1.getSecond());
		}
		else if (r1.getLength()==1 || r2.getLength()==1)
			throw new FRuntimeException("invlaid matching %s:%s vs %s:%s one region is one long, the otherone >1 -> implies 1:n matching",a1,r1,a2,r2);

		// X2 is exclusive, so X2-1 is the last position; region 3-8 of a1 adds points 3 and 7.
		Pair<A,Integer> x12 = addPoint(a1,r1.getX2()-1);
		Pair<A,Integer> x22 = addPoint(a2,r2.getX2()-1);
		PartialOrderGraph.ACCEPT_STATE state1 = graph.checkMerge(x11,x21,stop1.getFirst(),stop1.getSecond());
		if (state1==PartialOrderGraph.ACCEPT_STATE.INVALID) return state1;
		Pair<PartialOrderGraph.PartialNode<HashSet<Pair<A,Integer>>>,PartialOrderGraph.PartialNode<HashSet<Pair<A,Integer>>>> stop2 = getStopNodes(x12,x22);
		PartialOrderGraph.ACCEPT_STATE state2 = graph.checkMerge(x12,x22,stop2.getFirst(),stop2.getSecond());
		if (state2 == PartialOrderGraph.ACCEPT_STATE.INVALID) return state2;
		
		if (state1==state2 && state1 == PartialOrderGraph.ACCEPT_STATE.CONTAINED) {
			return state1;		// can return since merge would have the same stop nodes
		}
		
		if (PartialOrderGraph.ACCEPT_STATE.INVALID == (state1 = graph.merge(x11,x21,stop1.getFirst(),stop1.getSecond()))) return state1;		
		stop2 = getStopNodes(x12,x22);				// possible that the point is already added -> stop nodes shift 
		return graph.merge(x12,x22,stop2.getFirst(),stop2.getSecond());
	}
	
	
	/**
	 * Takes a snapshot of the graph when built. Nodes are numbered by their place in
	 * graph.iterator(), each source's points are listed with those numbers, and successor edges
	 * are kept as they are (o_edges) and as a set that updateTransEdges widens with reachable
	 * nodes (t_edges).
	 */
	class TransTester extends BasicRegionMatchInfoGetter{
	HashMap<A,APoints> infos;

/**
 * One source's positions with the node number of each point, appended in increasing node number.
 */
class APoints{
	A obj;
	/**
	 * Searched by binary search, so positions must ascend together with node numbers.
	 */
	Vector<Integer> points=new Vector<Integer>();
	Vector<Integer> order=new Vector<Integer>();
	/**
	 * Node number to this source's position; a key here means the node contains a point of this
	 * source.
	 */
	HashMap<Integer,Integer> order_map=new HashMap<Integer,Integer>();
	
	APoints(A o){obj=o;}
	void addPoint(int a_point,int order_pos){
		points.add(a_point);
		order.add(order_pos);
		order_map.put(order_pos,a_point);
	}
	
	/**
	 * Index of point in points, searching from lower_limit onwards.
	 */
	int getPointPos(int point,int lower_limit){
		return VectorUtils.binarySearch(points,point,lower_limit,points.size()).getSecond();
	}
	/**
	 * Returns the position just before the following point: points [0,4,9] and point 4 give 8, and
	 * the last point gives default_next.
	 */
	Integer nextPoint(int point,Integer default_next){
		int idx = getPointPos(point,0);
		if (idx == points.size()-1) return default_next;
		return points.get(idx+1)-1;
	}
	
	/**
	 * Mirror of nextPoint: points [0,4,9] and point 4 give 1, and the first point gives
	 * default_last.
	 */
	Integer lastPoint(int point,Integer default_last){
		int idx = getPointPos(point,0);
		if (idx == 0) return default_last;
		return points.get(idx-1)+1;
	}
	
	/**
	 * Successors of node pos that come before maxpos and hold no point of this source.
	 */
	Vector<Integer> getFilteredEdges(int pos,int maxpos){
		return ObjectGetter.filter(o_edges.get(pos),(idx)->(maxpos > idx && !order_map.containsKey(idx)));
	}
	
	/**
	 * Breadth-first walk from pos through such nodes. Everything reached is added to pos's
	 * t_edges, so a path through other sources' nodes counts as an edge, and the visited set stops
	 * cycles and repeats.
	 */
	void addTransEdges(int pos,int maxpos){
		LinkedList<Integer> q = new LinkedList<Integer>();
		q.addAll(getFilteredEdges(pos,maxpos));
		HashSet<Integer> visited=new HashSet<Integer>();
		while(!q.isEmpty()){
			Integer n = q.poll();
			if (visited.contains(n)) continue;
			visited.add(n);
			q.addAll(getFilteredEdges(n,maxpos));
		}
		
		t_edges.get(pos).addAll(visited);
	}
	/**
	 * Turns node-number keys into this source's positions and node-number values into ap's
	 * positions.
	 */
	HashMap<Integer,Integer> convert2PointMap(Map<Integer,Integer> ordermap,APoints ap){
			return ObjectGetter.transformMap(ordermap,(k)->order_map.get(k),(v)->ap.order_map.get(v));
	}
	HashMap<Integer,HashSet<Integer>> convert2PointMapSet(Map<Integer,HashSet<Integer>> ordermap,APoints ap){
			return ObjectGetter.transformMap(ordermap,(k)->order_map.get(k),(h)->ObjectGetter.mapToSet(h,(v)->ap.order_map.get(v)));
	}
	String getTransEdgeInfos(Vector<Integer> v){
		BufferPrintWriter bpw = new BufferPrintWriter();
		for (int n:v){
			HashSet<Integer> h = t_edges.get(n);
			bpw.printf("node: %s:%d got %d edges (order: %s full: %s)\n",obj,order_map.get(n),h.size(),n,TransTester.this.ordered_nodes.get(n));	
			for (int e:h)
				bpw.printf("\t%s\n" ,ordered_nodes.get(e));
		}
		return bpw.getBuffer();
	}
		
	/**
	 * Widens t_edges for this source's points at indices from pre_match_pos up to, but not
	 * including, pos_match_pos, and returns their node numbers. Walks stop at the node of the
	 * point at pos_match_pos, or run to the end when that index is out of range, and null is
	 * returned when pre_match_pos is past the last point.
	 */
	Vector<Integer> updateTransEdges(int pre_match_pos,int pos_match_pos){
		if (pre_match_pos>=points.size()) return null;
		int maxpos = pos_match_pos>=0&&pos_match_pos<order.size()?order.get(pos_match_pos):ordered_nodes.size();
		int end_point = pos_match_pos>=0&&pos_match_pos<order.size()?pos_match_pos:points.size();
		Vector<Integer> v = ObjectGetter.toVector(getUnmatchedOrderPositions(pre_match_pos,end_point));
		ObjectGetter.apply(v,(o)->addTransEdges(o,maxpos));
		return v;
	}
	
	/**
	 * Node numbers of the points at indices pre_match_pos up to post_match_pos, exclusive.
	 */
	Iterator<Integer> getUnmatchedOrderPositions(int pre_match_pos,int post_match_pos){
		return ObjectGetter.getTransformedIterator(IteratorUtils.getIntIterator(pre_match_pos,post_match_pos),(idx)->order.get(idx));
	}
	
	Vector<Integer> getUnmatchedPositions(int pre_match_pos,int post_match_pos){
		return ObjectGetter.map(IteratorUtils.getIntIterator(pre_match_pos,post_match_pos),(idx)->points.get(idx));
	}
						
}
HashMap<HashSet<A>,HashSet<HashSet<A>>> after = new HashMap<HashSet<A>,HashSet<HashSet<A>>>();
HashMap<HashSet<Pair<A,Integer>>,Integer> k2i = new HashMap<HashSet<Pair<A,Integer>>,Integer>(); 
/**
 * Node number to the numbers of its direct successors, limited to nodes in the snapshot.
 */
HashMap<Integer,HashSet<Integer>> o_edges = new HashMap<Integer,HashSet<Integer>>();
/**
 * Starts as a separate copy per node, so widening leaves o_edges unchanged.
 */
HashMap<Integer,HashSet<Integer>> t_edges = new HashMap<Integer,HashSet<Integer>>();
Vector<HashSet<Pair<A,Integer>>> ordered_nodes;
HashMap<A,HashSet<Integer>> a2on = new HashMap<A,HashSet<Integer>>();
/**
 * Cache of unmatched regions per source pair, filled for both orders.
 */
HashMap<UPair<A>,Vector<UPair<Region1D>>> unmappeds = new HashMap<UPair<A>,Vector<UPair<Region1D>>>();

@Override
public int getOrder(HashSet<Pair<A,Integer>> n){
	// Linear search; returns -1 for a node not in the snapshot.
	return ordered_nodes.indexOf(n);
}

TransTester(){
		// The snapshot is built once, so matches made later do not show up in these fields.
		ordered_nodes = ObjectGetter.toVector(graph.iterator());
		int L = ordered_nodes.size();
		infos = ObjectGetter.buildMap(points.keySet(),(a)->new APoints(a));

		HashMap<HashSet<Pair<A,Integer>>,Integer> data2order = new HashMap<HashSet<Pair<A,Integer>>,Integer>();
		for (int i=0;i<L;i++){
				HashSet<Pair<A,Integer>> op = ordered_nodes.get(i);
				data2order.put(op,i);
				// Each point of a node is filed under its source with that node's number.
				for (Pair<A,Integer> p:op)
					infos.get(p.getFirst()).addPoint(p.getSecond(),i);
		}

		for (int i=0;i<L;i++){
				HashSet<Pair<A,Integer>> op = ordered_nodes.get(i);
				HashSet<Integer> successors = new HashSet<Integer>();
				ObjectGetter.apply(graph.nodes.get(op).post,(n)->{
					Integer oi = data2order.get(n.data);
					// Successors absent from the iteration are skipped.
					if (oi==null) return;
					successors.add(oi);
				});
				o_edges.put(i,successors);
		}
		for (Map.Entry<Integer,HashSet<Integer>> e:o_edges.entrySet()){
				HashSet<Integer> c = new HashSet<Integer>();
				c.addAll(e.getValue());
				t_edges.put(e.getKey(),c);
		}
}

@Override
public Vector<UPair<Region1D>> getUnMatchedRegions(A a1,A a2){
	
	Vector<UPair<Region1D>> rv = unmappeds.get(UPair.create(a1,a2));
	if (rv!=null) return rv;
	APoints ap1 = infos.get(a1);
	APoints ap2 = infos.get(a2);
	Vector<UPair<Region1D>> um_regions = new Vector<UPair<Region1D>>();
	UPair<Integer> front = UPair.createU(0,0);
	Vector<UPair<Region1D>> v = getMatchedRegions(ap1.obj,ap2.obj);
	// Handles one gap per neighbouring pair of matched regions, plus the gaps before the first and
	// after the last match; two matches give the gaps (none,m0), (m0,m1) and (m1,none). front
	// carries the point indices reached so far, which serve as the search start for the next gap.
	for (int ri=0;ri<=v.size();ri++)
		front = getRegion(ap1,ap2,front,ri==0?null:v.get(ri-1),ri==v.size()?null:v.get(ri),um_regions);
	unmappeds.put(UPair.createU(ap1.obj,ap2.obj),um_regions);
	// The reverse order is cached with each pair's spans swapped.
	unmappeds.put(UPair.createU(ap2.obj,ap1.obj),ObjectGetter.map(um_regions,(p)->UPair.swapU(p)));
	return um_regions;
}


void addMapping(Collection<UPair<Region1D>> v,int x11,int x12,int y11,int y12,boolean use_second){
	// Inverted spans on either side are dropped; ends are inclusive, so equal ends form a
	// one-position span.
	if (((x12-x11)<0) || ((y12-y11)<0)) 
		return;
	Region1D r1=new Region1D(x11,x12);
	Region1D r2=new Region1D(y11,y12);
	// use_second_in_pair puts the second span first in the pair.
	UPair<Region1D> up = UPair.createU(use_second?r2:r1,use_second?r1:r2);
	v.add(up);
}



/**
 * Splits the gap between last and next into pairs of spans. points are own positions in order; pre
 * gives the other side's position ordered before an own position, and post the one ordered after.
 * With own points [0,4,9], gap 0-9, other's last point 9, points [4] and post {4:6}, it emits own
 * 0-8 with other 0-5, then own 5-9 with other 6-9.
 */
void getUMRegions(HashSet<UPair<Region1D>> result,APoints own,APoints other,Vector<Integer> points,Map<Integer,Integer> pre,Map<Integer,Integer> post,boolean use_second_in_pair,UPair<Region1D> last,UPair<Region1D> next){
	
	
	// Gap bounds run from one past last's end (or 0) to one before next's start (or the side's
	// last point); use_second_in_pair picks which side of last and next is own.
	int r1_start = last==null?0:last.get(use_second_in_pair?false:true).getX2()+1;
	int r2_start = last==null?0:last.get(use_second_in_pair?true:false).getX2()+1;
	int r1_last = next==null?VectorUtils.get(own.points,-1):next.get(use_second_in_pair?false:true).getX1()-1;
	int r2_last = next==null?VectorUtils.get(other.points,-1):next.get(use_second_in_pair?true:false).getX1()-1;
	
	int x1_start = r1_start;
	int x2_start = r2_start;
	Integer preP=null;
	for (Integer up:points){
		Integer npreP = pre.get(up);
		
		boolean new_pre = false;
		if (npreP!=null)
			// only >, since new (higher) position implies already filled spot in other graph
			if (preP==null || npreP>preP){
				preP=npreP;
				new_pre=true;
			}
		if (new_pre){
			// take upper bound of possible range, let the joining do the work
			int x2_end_t = other.nextPoint(preP,r2_last);
			// Closes the running span at up-1, matched against the other side up to just before
			// its point after preP.
			addMapping(result,x1_start,up-1,x2_start,x2_end_t,use_second_in_pair);
			x1_start = up;
			// preP+1, since this is filled
			x2_start=preP+1;
		}
		Integer postP = post.get(up);
		if (postP == null) continue;
		
		// The own span runs to just before own's next point, while the other side stops at
		// postP-1.
		int x1_end = own.nextPoint(up,r1_last);
		
		addMapping(result,x1_start,x1_end,x2_start,postP-1,use_second_in_pair);
		
		x1_start=up+1;
		x2_start=postP;
		// Clearing preP lets any later pre value open a new span.
		preP=null;
	}
	// The rest of the gap, up to both ends.
	addMapping(result,x1_start,r1_last,x2_start,r2_last,use_second_in_pair);
}
		


Vector<HashSet<Pair<A,Integer>>> toNodes(Collection<Integer> c){
	return ObjectGetter.map(c,(idx)->ordered_nodes.get(idx));
}

		

/**
 * For each key node, takes its edges limited to valset (all edges when valset is null) and maps
 * keypoints positions to sets of valpoints positions; keys left with no edge are omitted.
 */
HashMap<Integer,HashSet<Integer>> getEdges(HashMap<Integer,HashSet<Integer>> edges,Collection<Integer> keys,HashSet<Integer> valset,APoints keypoints,APoints valpoints){
	
	HashMap<Integer,HashSet<Integer>> hm = new HashMap<Integer,HashSet<Integer>> ();

	for (int p1:keys){
		Set<Integer> after_p1 = valset==null?edges.get(p1):SetInfo.intersect(edges.get(p1),valset);
		if (after_p1==null || after_p1.size()==0) continue;
		hm.put(keypoints.order_map.get(p1),ObjectGetter.mapToSet(after_p1,(idx)->valpoints.order_map.get(idx)));
	}
	return hm;

}
	
Vector<Pair<HashSet<Pair<A,Integer>>,HashSet<Pair<A,Integer>>>> convertEdges(Map<Integer,Integer> m){
	return ObjectGetter.map(m.entrySet(),(e)->Pair.create(ordered_nodes.get(e.getKey()),ordered_nodes.get(e.getValue())));
}


/**
 * Keeps center→post only when center is the largest key whose set contains post, where post is
 * center's smallest value. With {3:{7,9}, 5:{7}}, key 3 loses 7 to key 5, so only 5→7 remains.
 */
HashMap<Integer,Integer> getRelevants(HashMap<Integer,HashSet<Integer>> pos){
	HashMap<Integer,HashSet<Integer>> reverse_pre = ObjectGetter.reverseMultiMapH(pos);

	HashMap<Integer,Integer> rv = new HashMap<Integer,Integer>();
	for (Map.Entry<Integer,HashSet<Integer>> e:pos.entrySet()){
		int center = e.getKey();
		Integer post = NumUtils.min(e.getValue());
		Integer pre = NumUtils.max(reverse_pre.get(post));
		
		if (center != pre) continue;
		rv.put(center,post);
	}
	return rv;
}


/**
 * Handles one gap. It finds, on each side, the point index after last's end and the index at
 * next's start, widens t_edges for the points between, and adds unmatched span pairs to result;
 * the returned indices at next's start become the caller's front.
 */
UPair<Integer> getRegion(APoints ap1,APoints ap2,UPair<Integer> front,UPair<Region1D> last,UPair<Region1D> next,Vector<UPair<Region1D>> result){
	

	
	int pidx1=0,pidx2=0;
	
	if (last!=null){
		// +1 steps past last's end point; the search starts at the index reached by the previous
		// gap.
		pidx1 = ap1.getPointPos(last.getFirst().getX2(),front.getFirst())+1;
		pidx2 = ap2.getPointPos(last.getSecond().getX2(),front.getSecond())+1;
	}
	
	// Without next, the gap runs to the last point.
	int lidx1 = ap1.points.size();
	int lidx2 = ap2.points.size();

	if (next!=null){
		lidx1 = ap1.getPointPos(next.getFirst().getX1(),pidx1);
		lidx2 = ap2.getPointPos(next.getSecond().getX1(),pidx2);
	}
	Set<Integer> um1 = ObjectGetter.toSet(ap1.updateTransEdges(pidx1,lidx1));
	Set<Integer> um2 = ObjectGetter.toSet(ap2.updateTransEdges(pidx2,lidx2));
	
	

	// One side has no points between the matches, so nothing is paired.
	if (!(lidx1-pidx1>0 && lidx2-pidx2>0)){
		return UPair.createU(lidx1,lidx2);
	}
	if (ObjectGetter.getSize(um1) == 0 || ObjectGetter.getSize(um2) == 0) {
		// at least one side has no unmatched points here
		// means that they are correctly ordered
		
		addMapping(result,ap1.points.get(pidx1),ap1.points.get(lidx1-1),ap2.points.get(pidx2),ap2.points.get(lidx2-1),false);
		return UPair.createU(lidx1,lidx2);
	}
	HashSet<UPair<Region1D>> regSet = new HashSet<UPair<Region1D>>();
		/**
		 * problem:
		 * case:
		 * {a1,a2} -> a2(unmatchted)-> x1 (unmatched) | a1 (unmatched)-> x2 (unmatched)
		 * -> is this a match, or is this a missmatch?
		 */
	Vector<Integer> um1v = ObjectGetter.toVector(ap1.getUnmatchedOrderPositions(pidx1,lidx1));
	Vector<Integer> um2v = ObjectGetter.toVector(ap2.getUnmatchedOrderPositions(pidx2,lidx2));
	// Edges are limited to the other side's in-between nodes, giving, per own position, the other
	// positions ordered after it.
	HashMap<Integer,HashSet<Integer>> um1_cpos = getEdges(t_edges,um1v,ObjectGetter.toSet(um2v),ap1,ap2);		
	HashMap<Integer,HashSet<Integer>> um2_cpos = getEdges(t_edges,um2v,ObjectGetter.toSet(um1v),ap2,ap1);
	HashMap<Integer,Integer> um1_post = getRelevants(um1_cpos);
	HashMap<Integer,Integer> um2_post = getRelevants(um2_cpos);
	// Reversing the other side's post map gives, per own position, the other position ordered
	// before it.
	HashMap<Integer,Integer> um1_pre = ObjectGetter.reverseMap(um2_post);
	// Only ap1's view is split, so every pair holds ap1's span first.
	getUMRegions(regSet,ap1,ap2,ObjectGetter.map(um1v,(idx)->ap1.order_map.get(idx)),um1_pre,um1_post,false,last,next);
	result.addAll(regSet);
	return UPair.createU(lidx1,lidx2);	
	
}

}

/**
 * Builds unmatched regions from the graph's unordered decompositor; with basic set, dc stays null
 * and the inherited computation is used.
 */
public class ERegionMatchInfoGetter extends BasicRegionMatchInfoGetter{
	MergablePartialOrderGraph<Pair<A,Integer>>.UnorderedDecompositor dc;
	
	ERegionMatchInfoGetter(boolean basic){
		super();
		if (basic) return;
		dc = graph.getUnorderedDecompositor();
		Vector<A> ids = ObjectGetter.toVector(points.keySet());
		for (int i=0;i<ids.size();i++){
			A a1 = ids.get(i);
			Vector<HashMap<A,Integer>> afterv = new Vector<HashMap<A,Integer>>();
			Vector<Pair<A,Integer>> vp = points.get(a1); 
			for (Pair<A,Integer> p:vp){
				HashSet<Pair<A,Integer>> h = graph.lookup.get(p).data;
				HashMap<A,Integer> af = new HashMap<A,Integer>();
				afterv.add(af);
				for (Pair<A,Integer> n:h){
					if (n.getFirst()==a1) continue;
					af.put(n.getFirst(),n.getSecond());
				}
				
				HashSet<HashSet<Pair<A,Integer>>> afterset = dc.after.get(h);
				for (A a2 : ids){
					if (a2 == a1) continue;
					if (af.containsKey(a2)) continue;
					Integer minafter=null;
					for (HashSet<Pair<A,Integer>> hhs:afterset){
						if (hhs==null) continue;
						for (Pair<A,Integer> pp:hhs){
							if (pp.getFirst()!=a2) continue;
							if (minafter!=null && minafter<(pp.getSecond())) continue;
							minafter=pp.getSecond();
						}
					}
					af.put(a2,minafter);
				}
			}
		}
	}
	
	/**
	 * Span from the first to the last listed point on the chosen side of the element, e.g.
	 * positions 12 and 13 give 12-13; null when that side has no points.
	 */
	Region1D getQRegion(MergablePartialOrderGraph.CompositionElement ce,boolean q1){
			Vector<Pair<A,Integer>>  q_elems = q1?ce.q1_elems:ce.q2_elems;
			if (q_elems.size()==0) return null;
			return new Region1D(q_elems.get(0).getSecond(),q_elems.get(q_elems.size()-1).getSecond(),null);
	}
	
	
	/**
	 * Searches from pos towards the start (reverse) or the end for the nearest entry whose chosen
	 * side is not null. Going backwards it returns one past that entry's end, going forwards one
	 * before its start, and it throws when nothing is found.
	 */
	int getLimit(Vector<Pair<Region1D,Region1D>> limits,int pos,boolean reverse,boolean first){
		int start = pos;
		int inc = reverse?-1:1;
		int stop = reverse?-1:limits.size();
		Integer rv=null;
		for (int k=start+inc;k!=stop;k+=inc){
			Pair<Region1D,Region1D> p  = limits.get(k);
			Region1D r = first?p.getFirst():p.getSecond();
			if (r==null) continue;
			return reverse?r.getX2()+1:r.getX1()-1;
		}
		throw new FRuntimeException("invalid limit definition, or query (%d / %d) no limit found reverse: %s first: %s! (def was: %s)",pos,limits.size(),reverse,first,limits);
	}
	@Override
	public Vector<UPair<Region1D>> getUnMatchedRegions(A a1,A a2){
		if (dc==null)
			return super.getUnMatchedRegions(a1,a2);
		Vector<Pair<A,Integer>> a1elems = points.get(a1);
		Vector<Pair<A,Integer>> a2elems = points.get(a2);
		Vector<UPair<Region1D>> matches = getMatchedRegions(a1,a2);
		MergablePartialOrderGraph.UnorderedDecompositor.PairCompositionGetter pc = dc.decompose(a1elems,a2elems);
		
		Vector<UPair<Region1D>> unmatched_regions = new Vector<UPair<Region1D>>();
		log.debug("matched regions %s vs %s: %s",a1,a2,matches);
		log.debug("unmatched %s vs %s\n",a1,a2);
		// Null entries at both ends let the loop treat the stretch before the first match and
		// after the last one like any other gap.
		matches.insertElementAt(null,0);
		matches.add(null);
		// Last position of each source, that is its length minus one.
		int L1 = VectorUtils.get(points.get(a1),-1).getSecond();
		int L2 = VectorUtils.get(points.get(a2),-1).getSecond();
		
		for (int i=1;i<matches.size();i++){
			UPair<Region1D> last = matches.get(i-1);
			UPair<Region1D> m = matches.get(i);
			Pair<A,Integer> lastE = last==null?null:Pair.create(a1,last.getFirst().getX2());
			Pair<A,Integer> nextE = m==null?null:Pair.create(a1,m.getFirst().getX1());
			// Unmatched decomposition elements between the end of the previous match and the start
			// of the next, both given as a1 points.
			Vector<MergablePartialOrderGraph.CompositionElement> v = ObjectGetter.filter(pc.getOrderedDecomposition(lastE,nextE),(MergablePartialOrderGraph.CompositionElement ce)->!ce.isMatched());
			int reg_start_1 = last==null?0:last.getFirst().getX2()+1;
			int reg_start_2 = last==null?0:last.getSecond().getX2()+1;
			int reg_end_1 = m==null?L1:m.getFirst().getX1()-1;
			int reg_end_2 = m==null?L2:m.getSecond().getX1()-1;

			log.debug("match[%d]: %s last: %s reg1: %d-%d reg2: %d-%d\ndecopm:\n%s",i,m,last,reg_start_1,reg_end_1,reg_start_2,reg_end_2,v);
			

			if (v.size() < 1){
				if (reg_end_1 >= reg_start_1 && reg_end_2 >= reg_start_2)
					// only one region here, between the previous and the next match
					unmatched_regions.add(UPair.createU(new Region1D(reg_start_1,reg_end_1),new Region1D(reg_start_2,reg_end_2)));
				continue;
			}
			
			log.debug("got multi split region\n"+v);

			Integer reg1_end=null;
			Integer reg2_end=null;
			Vector<Pair<Region1D,Region1D>> limits = new Vector<Pair<Region1D,Region1D>>();
			// Sentinel one before the gap on each side, so a backward getLimit returns reg_start.
			limits.add(Pair.create(
				new Region1D(reg_start_1-1,reg_start_1-1,null),
				new Region1D(reg_start_2-1,reg_start_2-1,null)));
			Pair<Region1D,Region1D> prev_match=Pair.create(null,null);
			int startJ = 0;
			int endJ = v.size()-1;
			for (int j=0;j<=endJ;j++){
				MergablePartialOrderGraph.CompositionElement ce = v.get(j);
				Region1D q1r = getQRegion(ce,true);
				Region1D q2r = getQRegion(ce,false);
				// Each element adds its own spans, null on a side where it has no points.
				limits.add(Pair.create(q1r,q2r));
				
			}
			// Sentinel one past the gap, so a forward getLimit returns reg_end.
			limits.add(Pair.create(
				new Region1D(reg_end_1+1,reg_end_1+1,null),
				new Region1D(reg_end_2+1,reg_end_2+1,null)));
			log.debug("limits: %s",limits);
			// Each element yields the span between its nearest non-null neighbours on each side. A
			// gap of 10-20 with elements at 12-13 and 16-17 gives 10-15 for the first and 14-20
			// for the second, kept only when both sides are non-empty.
			for (int li=1;li<limits.size()-1;li++){
				int x11 = getLimit(limits,li,true,true); 
				int x12 = getLimit(limits,li,false,true);
				int x21 = getLimit(limits,li,true,false);
				int x22 = getLimit(limits,li,false,false);

				log.debug("query limit :  "+limits.get(li));
				log.debug("next limits: (%d-%d) vs (%d, %d)",x11,x12,x21,x22);

				
				if (x11<=x12 && x21<=x22)
					unmatched_regions.add(UPair.createU(
						new Region1D(x11,x12),
						new Region1D(x21,x22)));
			}

		}
		return unmatched_regions;

	}
	
}

	public RegionMatchInfoGetter<A> getRegionMatchInfo(){
		return getRegionMatchInfo(true);
	}
	@Override
	public RegionMatchInfoGetter<A> getRegionMatchInfo(boolean basic){
		return getRegionMatchInfo(basic,false);
	}
	public RegionMatchInfoGetter getRegionMatchInfo(boolean basic,boolean slower){
		// basic false with slower false gives TransTester; any other combination gives
		// ERegionMatchInfoGetter, which uses the inherited computation when basic is true. The
		// no-argument form passes basic as true.
		return !basic && !slower?new TransTester():new ERegionMatchInfoGetter(basic);
	}

	public Iterator<HashSet<Pair<A,Integer>>> getGraphIterator(PartialOrderGraph.GraphSorter gs){
		return graph.iterator(gs);
	}
	
	@Override
	public Iterator<HashSet<Pair<A,Integer>>> getGraphIterator(){
		return graph.iterator();
	}
	
	@Override
	protected int getLastMatchedPoint(A obj){
		// One past the last position, which equals the registered length.
		return VectorUtils.get(points.get(obj),-1).getSecond()+1;
	}
}
