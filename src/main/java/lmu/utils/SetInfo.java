/*
 * Computes set algebra over three representations: generic Sets, ascending Integer Vectors or int
 * arrays, and BitSets. A SetInfo instance splits two generic Sets into intersection, the two
 * exclusive parts and the union, always counting them and storing only the parts whose flags were
 * passed. Sorted integer sets and BitSets go through one merge walk that advances two peekable
 * iterators in step (getSortedIntSetInfo, getBitSetInfo). Most multi-set helpers fold the inputs
 * pairwise from left to right. The nested Operator classes wrap these routines so an Expression
 * can combine sets with "!", "+", "^" and "-".
 */
package lmu.utils;

import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

public class SetInfo<A> {
	public static<A> TreeSet<A> minusT(TreeSet<A>... sets){
		// Copies the first set and removes every later one, so at least one set is required.
		TreeSet<A> result = new TreeSet<>();
		result.addAll(sets[0]);
		for(int i=1;i<sets.length;i++) result.removeAll(sets[i]);
		return result;
	}
	
	public static Vector<Integer> getFullIntVector(int n){
		// Holds the n+1 values 0..n inclusive, e.g. n=3 gives [0,1,2,3]; n=-1 gives an empty
		// vector.
		Vector<Integer> v = new Vector<>(n+1);
		for(int i=0;i<=n;i++) v.add(i);
		return v;		
	}	
	public static Expression getBitSetExpression(int max_num_bits){
		// Registers the invert, union, intersect and minus operators for BitSets; the invert
		// operator needs max_num_bits as the size of the universe.
		Expression expr = new Expression();
		expr.registerOperator(new BitSetInvertOperator(max_num_bits));
		expr.registerOperator(new BitSetUnionOperator());	
		expr.registerOperator(new BitSetIntersectOperator());
		expr.registerOperator(new BitSetMinusOperator());
		return expr;
	}
	
	public static BitSet evalBitSetExpression(int max_num_bits, String expression, Object...data){
		// Builds a fresh Expression on each call and casts the result of evalExpression to BitSet.
		Expression e = SetInfo.getBitSetExpression(max_num_bits);
		return (BitSet) e.evalExpression(expression, data);
	}
	
	public static Expression getSortedIntSetExpression(SortedIntSetInvertOperator invertOp){
		// Uses the given invert operator, which holds the ascending universe of indices, plus the
		// union, intersect and minus operators on sorted Vectors.
		Expression expr = new Expression();
		expr.registerOperator(invertOp);
		expr.registerOperator(new SortedIntSetUnionOperator());
		expr.registerOperator(new SortedIntSetIntersectOperator());
		expr.registerOperator(new SortedIntSetMinusOperator());
		return expr;
	}
	
	public static Expression getSortedIntSetExpression(int[] all_index){
		return getSortedIntSetExpression(new SortedIntSetInvertOperator(all_index));
	}
	
	public static Expression getSortedIntSetExpression(Vector<Integer> all_index){
		return getSortedIntSetExpression(new SortedIntSetInvertOperator(all_index));
	}
	
	public enum SetType{
		/**
		 * Each constant's idx is the slot it fills in the vector returned by getSets.
		 */
		MERGED(0),OVERLAP(1),DISTINCT1(2),DISTINCT2(3);
		public int idx;
		SetType(int idx){this.idx=idx;}
		/**
		 * Gives null for any index outside 0..3.
		 */
		public static SetType get(int idx) {
			switch(idx){
			case 0: return MERGED;
			case 1: return OVERLAP;
			case 2: return DISTINCT1;
			case 3: return DISTINCT2;
			}
			return null;
		}
		public static int length() {
			return values().length;
		}
		public static<A> Vector<Set<A>> getSets(Set<A> s1,Set<A> s2) {
			// Pre-fills four slots so that set(idx) can reach each one.
			Vector<Set<A>> rv = ObjectGetter.mapIndex(4,_idx->null);
			// ALL_FLAGS makes the SetInfo keep all four result sets.
			SetInfo<A> si = new SetInfo<>(s1,s2,ALL_FLAGS);
			for(SetType st : SetType.values()) {
				switch(st) {
				case MERGED:rv.set(st.idx,si.union_set);break;
				case OVERLAP:rv.set(st.idx,si.intersection_set);break;
				case DISTINCT1:rv.set(st.idx,si.exl_set1);break;
				case DISTINCT2:rv.set(st.idx,si.exl_set2);break;
				}
			}
			System.out.println("will return "+ObjectGetter.map(rv,_s->_s==null?-1:_s.size()));
			return rv;
		}
	}
	public static<A> boolean equals(Set<A> s1, Set<A> s2){
		// Two null sets count as equal; exactly one null does not.
		if(s1==null&&s2==null) return true;
		if(s1==null||s2==null) return false;
		if(s1.size()!=s2.size()) return false;
		// With equal sizes, the sets hold the same elements exactly when their intersection is as
		// large as s1.
		return intersect(s1,s2).size()==s1.size();
	}
	
	public static<A> Set<A> union(Collection<Set<A>> sets){
		return union(sets.iterator());		
	}
	
	public static<A> Set<A> union(Set<A>... sets){
		return union(new CollectionIterator(sets));
	}
	
	public static<A> Set<A> union(Iterator<Set<A>> setIt){
		// Null sets from the iterator are skipped, and the result is a new HashSet.
		HashSet<A> h = new HashSet<A>();
		ObjectGetter.apply(setIt, hs->{
			if(hs==null) return;
			h.addAll(hs);
		});
		return h;		
	}
	

	
	public static BitSet bs_intersect(Collection<BitSet> sets){
		return bs_intersect(sets.iterator());
	}
	
	public static BitSet bs_intersect(Iterator<BitSet> setit){
		// No sets gives null; a single set is returned as the same object, not a copy.
		if(!setit.hasNext()) return null;
		BitSet bs = setit.next();
		// Each later set is combined with the running result, and each step yields a new BitSet
		// from getBitSetInfo.
		BitSetIntersectOperator bsi = new BitSetIntersectOperator();
		while(setit.hasNext()) bs = (BitSet) bsi.eval(bs, setit.next());
		return bs;
	}
	
	public static BitSet intersect(BitSet... sets){
		return bs_intersect(new CollectionIterator(sets));
	}
	
	public static BitSet bs_union(BitSet... sets){
		return bs_union(new CollectionIterator(sets));
	}
	
	public static BitSet bs_union(Collection<BitSet> sets){
		// Zero sets give null and a single set gives its only element, so the iterator overload
		// below runs only with two or more.
		if(sets.size() <2) return (sets.size() == 0 ? null : ObjectGetter.first(sets));
		return bs_union(sets.iterator());		
	}
	
	public static BitSet bs_union(Iterator<BitSet> sets){
		if(!sets.hasNext()) return null;
		BitSet bs1 = sets.next();
		if(!sets.hasNext()) return null;
		BitSet bs2 = sets.next();
		BitSetUnionOperator os = new BitSetUnionOperator();
		// Folds the later sets into the running union; each eval returns a new BitSet, so no input
		// is changed.
		BitSet bs = (BitSet) os.eval(bs1, bs2);
		while(sets.hasNext()) bs = (BitSet) os.eval(sets.next(), bs);
		return bs;
	}
	
	public static BitSet union(BitSet... sets){
		// Requires at least two sets.
		if(sets.length<2) throw new RuntimeException("need at least to sets");
		return bs_union(new CollectionIterator(sets));
	}
	
	public static BitSet bs_minus(BitSet... sets){
		return minus(sets);
	}
	
	public static BitSet minus(BitSet... sets){
		if(sets.length<2) throw new RuntimeException("need at least to sets");
		BitSetMinusOperator ms = new BitSetMinusOperator();
		// Subtracts from left to right: (s0 - s1) - s2 and so on.
		BitSet bs = (BitSet) ms.eval(sets[0], sets[1]);
		for(int i=2;i<sets.length;i++) bs = (BitSet) ms.eval(bs,sets[i]);
		return bs;
	}
	
	public static<A> Set<A> intersect_sets(Collection<Set<A>> sets){
		return intersect(sets.iterator());
	}
	
	public static<A> Set<A> intersect(Set<A>... sets){
		return intersect(new CollectionIterator(sets));
	}
	
	public static<A> Set<A> intersect(Collection<Set<A>> sets){
		return intersect(sets.iterator());
	}
	
	public static<A> Set<A> intersect(Iterator<Set<A>> setIt){				
		// A null set anywhere after the first makes the whole result null; a single set is
		// returned unchanged.
		Set<A> result = setIt.next();
		while(setIt.hasNext()){
			Set<A> s = setIt.next();
			if(result==null||s==null) return null;
			// INTERSECTION_FLAG alone keeps only intersection_set, so each step costs one pass
			// over the running result.
			result = new SetInfo<>(result,s,INTERSECTION_FLAG).intersection_set;
		}
		return result;
	}
	
	public static<A> Set<A> minus(Set<A>... sets){
		// Each step keeps only exl_set1, the elements of the running result missing from sets[i];
		// a single set is returned as the same object.
		Set<A> result = sets[0];
		for(int i=1;i<sets.length;i++){
			result = new SetInfo<>(result,sets[i],EXL_SET_1_FLAG).exl_set1;
		}
		return result;		
	}
	public static Vector<Integer> intersect(Vector... sets){
		// No vectors give null and one vector is returned as is; the inputs must be ascending for
		// intersect2.
		if(sets.length==0) return null;
		if(sets.length==1) return sets[0];
		Vector<Integer> result = intersect2(sets[0],sets[1]);
		for(int i=2;i<sets.length;i++) result = intersect2(result,sets[i]);
		return result;
	}
	
	public static Vector<Integer> intersectV(Collection<Vector<Integer>> c){
		Vector<Vector<Integer>> vv = ObjectGetter.toVector(c);
		// Unlike the varargs form, an empty collection gives a new empty vector instead of null.
		if(vv.size()==0) return new Vector<Integer>();
		if(vv.size()==1) return vv.get(0);
		Vector<Integer> result = intersect2(vv.get(0),vv.get(1));
		for(int i=2;i<vv.size();i++) result = intersect2(result,vv.get(i));
		return result;
	}
	
	public static Vector<Integer> intersect2(Vector<Integer> set1, Vector<Integer> set2){
		// Returns only the common elements, with no exclusive or union outputs requested.
		return getSortedIntSetInfo(set1,set2,null,null);
	}
	
	public static Vector<Integer> union(Vector... sets){		
		// Requires at least two vectors, all ascending; the result stays ascending with no element
		// added twice.
		Vector<Integer> result = union2(sets[0],sets[1]);
		for(int i=2;i<sets.length;i++) result = union2(result,sets[i]);
		return result;		
	}
	
	public static Vector<Integer> union2(Vector<Integer> set1, Vector<Integer> set2){
		Vector<Integer> rv = new Vector<Integer>();
		// Only the union output is requested; the returned overlaps are discarded.
		getSortedIntSetInfo(set1,set2,null,null,rv);
		return rv;
	}
	
	public static Vector<Integer> minus(Vector... sets){
		// Requires at least two ascending vectors and subtracts from left to right.
		Vector<Integer> result = minus2(sets[0],sets[1]);
		for(int i=2;i<sets.length;i++) result = minus2(result,sets[i]);
		return result;
	}
	
	private static Vector<Integer> minus2(Vector<Integer> set1,Vector<Integer> set2){
		Vector<Integer> rv = new Vector<Integer>();
		// The elements only in set1 form the difference.
		getSortedIntSetInfo(set1,set2,rv,null);
		return rv;
	}
		
	public static HashMap<Integer,Integer> count(Vector<Integer>... sets){
		// Counts occurrences across all vectors, so an id repeated inside one vector counts more
		// than once; e.g. [1,2] and [2,3] give {1:1, 2:2, 3:1}.
		HashMap<Integer,Integer> counts = new HashMap<Integer, Integer>();		
		for(Vector<Integer> ids : sets){
			for(int id : ids){
				Integer count = counts.get(id);
				if(count == null) count = 0;
				counts.put(id, count+1);
			}
		}
		return counts;
	}	
	
	public static Vector<Integer> getCountFiltered(boolean above,int cutoff,Vector<Integer>... sets){
		HashMap<Integer,Integer> counts = count(sets);
		Vector<Integer> filtered = new Vector<Integer>();
		for(int id : counts.keySet()){
			int count = counts.get(id);
			// Both comparisons are strict, so a count equal to cutoff is never kept; with the
			// counts above, above=true and cutoff=1 keep only 2, and the result follows HashMap
			// key order.
			if((above&&count>cutoff)||((!above)&&count<cutoff)){
				filtered.add(id);
			}
		}
		return filtered;
	}
	
	public static Vector<Integer> getSortedIntSetInfo(Vector<Integer> set1,Vector<Integer> set2){
		return getSortedIntSetInfo(set1,set2,null,null);
	}
		
	public static Vector<Integer> getSortedIntSetInfo(Vector<Integer> set1, Vector<Integer> set2, Vector<Integer> only_in_set1, Vector<Integer> only_in_set2){
		return getSortedIntSetInfo(set1,set2,only_in_set1,only_in_set2,null);
	}

	public static Vector<Integer> getSortedIntSetInfo(Vector<Integer> set1,Vector<Integer> set2,Vector<Integer> only_in_set1,Vector<Integer> only_in_set2,Vector<Integer> union){
		// Every overload ends here; the int[] forms wrap the arrays with
		// CollectionIterator.getIterator.
		return getSortedIntSetInfo(set1.iterator(),set2.iterator(),only_in_set1,only_in_set2,union);	
	}
	
	public static Vector<Integer> getSortedIntSetInfo(int[] set1,int[] set2){
		return getSortedIntSetInfo(CollectionIterator.getIterator(set1),CollectionIterator.getIterator(set2),null,null);
	}
	
	public static Vector<Integer> getSortedIntSetInfo(int[] set1,int[] set2, Vector<Integer> only_in_set1,Vector<Integer> only_in_set2){
		return getSortedIntSetInfo(CollectionIterator.getIterator(set1),CollectionIterator.getIterator(set2),only_in_set1,only_in_set2);
	}
	
	public static Vector<Integer> getSortedIntSetInfo(Iterator<Integer> set1,Iterator<Integer> set2){
		return getSortedIntSetInfo(set1,set2,null,null);
	}
	
	public static Vector<Integer> getSortedIntSetInfo(Iterator<Integer> set1,Iterator<Integer> set2,Vector<Integer> only_in_set1,Vector<Integer> only_in_set2){
		return getSortedIntSetInfo(set1,set2,only_in_set1,only_in_set2,null);
	}
	
	/** Walks two ascending iterators in step; returns the common elements and optionally fills the exclusive parts and the union. */
	public static Vector<Integer> getSortedIntSetInfo(Iterator<Integer> set1,Iterator<Integer> set2,Vector<Integer> only_in_set1,Vector<Integer> only_in_set2, Vector<Integer> union){
		// Traced example: set1 [1,3,5] and set2 [3,4] give overlaps [3], only_in_set1 [1,5],
		// only_in_set2 [4] and union [1,3,4,5]; both inputs must be ascending.
		PeakableIterator<Integer> pit1 = new PeakableIterator<Integer>(set1);
		PeakableIterator<Integer> pit2 = new PeakableIterator<Integer>(set2);
		Vector<Integer> overlaps = new Vector<Integer>();
		// A null peak counts as an exhausted iterator, so once one side runs out the other side is
		// drained in full into its exclusive part.
		while(pit1.hasNext()||pit2.hasNext()){
			Integer front1 = pit1.peak();	
			Integer front2 = pit2.peak();
			// Equal fronts move both iterators on, so a common value is written to the union once.
			if(front1 != null && front2 != null && front1.intValue()==front2.intValue()){
				overlaps.add(front1);
				if(union!=null) union.add(front1);
				pit1.next();
				pit2.next();
				continue;
			}
			// Moves set1 forward over every value below set2's front; those values cannot occur in
			// set2.
			while(pit1.peak()!=null&&(front2==null||(pit1.peak()<front2))){
				if(only_in_set1!=null) only_in_set1.add(pit1.peak());
				if(union!=null) union.add(pit1.peak());
				pit1.next();
			}
			// front1 is the value taken before the loop above ran, so this loop runs only when the
			// loop above did not move set1.
			while(pit2.peak()!=null&&(front1==null ||(pit2.peak()<front1))){
				if(only_in_set2!=null) only_in_set2.add(pit2.peak());
				if(union!=null) union.add(pit2.peak());
				pit2.next();
			}				
		}			
		return overlaps;		
	}
	
	public static BitSet getBitSetInfo(BitSet set1,BitSet set2,BitSet only_in_set1,BitSet only_in_set2, BitSet union){
		// Uses the same merge walk as the sorted-vector version, over the indices yielded by
		// AutoResizeBitSet.iterator, and sets bits in the caller's BitSets in place.
		PeakableIterator<Integer> pit1 = new PeakableIterator<Integer>(AutoResizeBitSet.iterator(set1));
		PeakableIterator<Integer> pit2 = new PeakableIterator<Integer>(AutoResizeBitSet.iterator(set2));
		// The size is only a starting capacity; a BitSet grows when a higher bit is set.
		BitSet overlaps = new BitSet(Math.min(set1.length(),set2.length()));
		while(pit1.hasNext()||pit2.hasNext()){
			Integer front1 = pit1.peak();	
			Integer front2 = pit2.peak();
			if(front1 != null && front2 != null && front1.intValue() == front2.intValue()){
				overlaps.set(front1);
				if(union!=null) union.set(front1);
				pit1.next();
				pit2.next();
				continue;
			}
			while(pit1.peak()!=null&&(front2==null||(pit1.peak()<front2))){
				if(only_in_set1!=null) only_in_set1.set(pit1.peak());
				if(union!=null) union.set(pit1.peak());
				pit1.next();
			}
			while(pit2.peak()!=null&&(front1==null ||(pit2.peak()<front1))){
				if(only_in_set2!=null)only_in_set2.set(pit2.peak());
				if(union!=null) union.set(pit2.peak());
				pit2.next();
			}				
		}			
		return overlaps;		
	}
	
	public static class SetConsistence<A>{
		/**
		 * Slot j gathers the values that fall at sorted position size-j-1 within each key's group.
		 */
		public Vector<Vector<Double>> setsize2distrib;
		public Vector<Pair<A,Vector<Double>>> values = new Vector<>();
	}
	
	public static<A,B,C extends Number>  SetConsistence<A> getNumOfSetsToDistrib(Collection<Collection<A>> data,
			ObjectGetter.MapGetter<A,B> keygetter,  ObjectGetter.MapGetter<A,C> value_getter, boolean reverse_sorted){
		SetConsistence<A> rv = new SetConsistence<A>();
		// One slot per collection, so no key may gather more than data.size() values, or the index
		// v.size()-i-1 goes out of range.
		rv.setsize2distrib = ObjectGetter.mapIndex(data.size(), _i->new Vector<>());
		HashMap<B,Vector<C>> k2values = new HashMap<>();
		HashMap<B,A> k2a = new HashMap<B,A>();
		ObjectGetter.apply(data, _v->ObjectGetter.apply(_v, _a->MapBuilder.updateV(k2values,keygetter.get(_a),value_getter.get(_a))));
		// When a key occurs more than once, the element put last is the one kept.
		ObjectGetter.apply(data, _v->ObjectGetter.apply(_v,_a->k2a.put(keygetter.get(_a),_a)));
		for(Map.Entry<B,Vector<C>> e : k2values.entrySet()) {
			Vector<C> v = e.getValue();
			NumUtils.sort(v,_a->_a,reverse_sorted);
			rv.values.add(Pair.create(k2a.get(e.getKey()),ObjectGetter.map(v,_d->_d.doubleValue())));
			for(int i=0;i<v.size();i++) {
				// E.g. a key whose values sort to [0.2, 0.5, 0.9] adds 0.9 to slot 0, 0.5 to slot
				// 1 and 0.2 to slot 2.
				rv.setsize2distrib.get(v.size()-i-1).add(v.get(i).doubleValue());
			}
		}
		return rv;
	}
	
	Set set1,set2;	
	public static final int INTERSECTION_FLAG = 1;
	public static final int EXL_SET_1_FLAG = 2;
	public static final int EXL_SET_2_FLAG = 4;
	public static final int UNION_FLAG = 8;
	/**
	 * Bit flags that may be combined with |; each one makes the constructor store the matching
	 * set.
	 */
	public static final int ALL_FLAGS = INTERSECTION_FLAG | EXL_SET_1_FLAG | EXL_SET_2_FLAG | UNION_FLAG;
	
	/**
	 * The counts are filled in whatever flags are given; n_union is not filled by the constructor.
	 */
	int n_excl_set1 = 0;
	int n_excl_set2 = 0;
	int n_intersection = 0;
	int n_union = 0;
	
	/**
	 * Each of these stays null unless its flag was passed to the constructor.
	 */
	public HashSet<A> exl_set1 = null;
	public HashSet<A> exl_set2 = null;
	public HashSet<A> intersection_set = null;
	public HashSet<A> union_set = null;
	
	public int getNumOnlyInSet1(){
		return n_excl_set1;
	}
	
	public int getNumOnlyInSet2(){
		return n_excl_set2;
	}
	
	public Set<A> getSet(int flag){
		// Only a single flag matches a case; a combined value such as ALL_FLAGS, or a flag not
		// saved, gives null.
		switch(flag){
		case INTERSECTION_FLAG:
			return this.intersection_set;
		case EXL_SET_1_FLAG:
			return this.exl_set1;
		case EXL_SET_2_FLAG:
			return this.exl_set2;
		case UNION_FLAG:
			return this.union_set;
		}
		return null;		
	}

	public static boolean isDisjunct(Set s1, Set s2){
		return 0==getIntersectionSize(s1,s2);		
	}
	
	public static int getIntersectionSize(Set s1, Set s2){
		// A null set counts as empty, so isDisjunct is true when either set is null.
		if(s1 == null || s2 == null) return 0;
		// Flags 0 means only the counts are computed and no sets are stored.
		SetInfo si = new SetInfo(s1,s2);
		return si.getIntersectionSize();		
	}
	
	public int getIntersectionSize(){
		return n_intersection;
	}
	
	public SetInfo(Set<A> s1, Set<A> s2){
		this(s1,s2,0);
	}
	
	public SetInfo(Set<A> s1, Set<A> s2, int save_set_flags){
		// Flags are tested bit by bit, so any combination of the four can be saved.
		if((save_set_flags&INTERSECTION_FLAG)>0) intersection_set = new HashSet<A>();
		if((save_set_flags&EXL_SET_1_FLAG)>0) exl_set1 = new HashSet<A>();
		if((save_set_flags&EXL_SET_2_FLAG)>0) exl_set2 = new HashSet<A>();
		if((save_set_flags&UNION_FLAG)>0) union_set = new HashSet<A>();
		set1 = s1; set2 = s2;		
		// Example: s1 {1,2} and s2 {2,3} give n_intersection 1, n_excl_set1 1 and n_excl_set2 1.
		for(A o : s1){
			if(union_set!=null) union_set.add(o);
			if(s2.contains(o)){
				if(intersection_set!=null) intersection_set.add(o);	
				n_intersection++;
			} else {
				n_excl_set1++;
				if(exl_set1!=null)exl_set1.add(o);
			}			
		}
		for(A o : s2){
			// Elements of s2 also in s1 were already added during the first loop, so skipping them
			// here keeps each element in exactly one part.
			if(s1.contains(o)) continue;
			if(union_set!=null) union_set.add(o);
			n_excl_set2++;	
			if(exl_set2!=null)exl_set2.add(o);			
		}		
	}	

	public static <A> int[][] getContingencyTable(Vector<HashSet<A>> sets) {
		int length = sets.size();
		// The table is symmetric and its diagonal holds each set's size; starting j at i computes
		// each pair once.
		int[][] table = new int[length][length];
		for(int i = 0 ; i < length ; i ++) {
			for(int j = i; j< length ;j++) {
				int intersect = getIntersectionSize(sets.get(i), sets.get(j));
				table[i][j] = intersect;
				table[j][i] = intersect;
			}
		}
		return table;
	}

	@Override
	public String toString() {
		// Reads the sizes of the stored inputs, so it needs the sets given to the constructor to
		// be non-null.
		return String.format("S1: %d(exl: %d) S2: %d (excl:%d) intersection: %d",this.set1.size(),this.n_excl_set1,this.set2.size(),this.n_excl_set2,this.n_intersection);
	}
	
	public static class BitSetInvertOperator extends Expression.Operator{
		int length;
		BitSetInvertOperator(int max_num_bits){
			// Only the right operand is read by eval.
			super(2, 0, 1, "!", null, BitSet.class);
			this.length = max_num_bits;
		}

		@Override
		public Object eval(Object left, Object right) {
			BitSet toinvert = (BitSet) right;
			BitSet rv = new BitSet(this.length);
			// The three-argument iterator, bounded by length, supplies the indices that are set in
			// the result.
			ObjectGetter.apply(AutoResizeBitSet.iterator(toinvert,true,length),idx->rv.set(idx));
			return rv;
		}		
	}
	
	public static class SortedIntSetInvertOperator extends Expression.Operator{
		int[] allIdxArray;
		Vector<Integer> allIdxList;
		/**
		 * The Vector universe is used when present, the array otherwise; either must be ascending.
		 */
		Iterator<Integer> getAllIt(){return allIdxList!=null?allIdxList.iterator():CollectionIterator.getIterator(allIdxArray);}
		private SortedIntSetInvertOperator(){
			super(2,0,1,"!",null,Vector.class);
		}
		public SortedIntSetInvertOperator(int[] all_entity_idx) {
			this();
			this.allIdxArray = all_entity_idx;
		}
		public SortedIntSetInvertOperator(Vector<Integer> all_entity_idx) {
			this();
			this.allIdxList = all_entity_idx;
		}
		@Override
		public Object eval(Object left, Object right) {
			Vector<Integer> v = (Vector<Integer>) right;
			Vector<Integer> excludeIdx = new Vector<Integer>();
			// The universe minus v, e.g. universe [0,1,2,3] and v [1,3] give [0,2]; values of v
			// outside the universe are dropped.
			SetInfo.getSortedIntSetInfo(getAllIt(),v.iterator(),excludeIdx,null);
			return excludeIdx;
		}		
	}
	
	public static class SetInvertOperator extends Expression.Operator{
		Set all_elem;
		public SetInvertOperator(Set all_elem){
			super(2, 0, 1, "!", Set.class, Set.class);
			this.all_elem = all_elem;
		}
		@Override
		public Object eval(Object left, Object right) {
			// Inversion needs the whole set, so a null universe fails on first use.
			if(all_elem == null){
				throw new RuntimeException("cannot use invert operator on set, the whole set is undefined");
			}			
			Set s = (Set) right;
			HashSet rv = new HashSet();
			// Returns the elements of all_elem that are not in the operand, as a new HashSet.
			for(Object o : all_elem){
				if(s.contains(o)) continue;
				rv.add(o);
			}
			return rv;
		}		
	}
	
	public static Expression buildSetExpression(Set all_elems, String expr, Set... data){
		return Expression.buildExpression(getSetExpression(all_elems),expr,data);
	}
	
	public static Expression getSetExpression(Set all_elem){
		Expression expr = new Expression();
		// Only the invert operator is registered for generic Sets.
		expr.registerOperator(new SetInvertOperator(all_elem));
		return expr;
	}

	static class BitSetIntersectOperator extends Expression.Operator{
		Logger log=LogConfig.getLogger();
		public BitSetIntersectOperator(){
			super(2, 1, 1, "^",BitSet.class,BitSet.class);
		}		
		@Override
		public Object eval(Object left, Object right) {
			BitSet v1 = (BitSet) left;
			BitSet v2 = (BitSet) right;
			// The overlaps returned by the merge walk form the intersection; no other output is
			// requested.
			return SetInfo.getBitSetInfo(v1,v2,null,null,null);
		}
	}
	
	static class BitSetUnionOperator extends Expression.Operator{
		public BitSetUnionOperator(){
			super(2, 1, 1, "+",BitSet.class,BitSet.class);
		}
		@Override
		public Object eval(Object left, Object right) {
			BitSet v1 = (BitSet) left;
			BitSet v2 = (BitSet) right;
			// Builds a new BitSet, so neither operand is changed.
			BitSet rv = new BitSet(Math.max(v1.length(),v2.length()));
			ObjectGetter.apply(AutoResizeBitSet.iterator(v1),idx->rv.set(idx));
			ObjectGetter.apply(AutoResizeBitSet.iterator(v2),idx->rv.set(idx));
			return rv;
		}
	}	
	
	public static Vector mergeSort(Vector v1, Vector v2){
		// Merges two ascending vectors of Comparables and keeps duplicates, e.g. [1,3] and [3,4]
		// give [1,3,3,4].
		PeakableIterator<Comparable> pit1 = new PeakableIterator<Comparable>(v1.iterator()),
									 pit2 = new PeakableIterator<Comparable>(v2.iterator());
		Vector out = new Vector();
		while(pit1.hasNext() || pit2.hasNext()){
			Comparable front1 = pit1.peak();
			Comparable front2 = pit2.peak();
			if(front1!=null && front2 != null && 0 == front1.compareTo(front2)){
				// Equal fronts are both written, unlike the set walk, which writes them once.
				out.add(front1);out.add(front2);
				pit1.next();pit2.next();
				continue;
			}
			while(pit1.peak() != null && (front2 == null || (pit1.peak().compareTo(front2) < 0))){
				out.add(pit1.peak());
				pit1.next();
			}
			while(pit2.peak() != null && (front1 == null || (pit2.peak().compareTo(front1) < 0))){
				out.add(pit2.peak());
				pit2.next();
			}
		}
		return out;
	}
	
	static class SortedIntSetUnionOperator extends Expression.Operator{
		public SortedIntSetUnionOperator(){
			super(2, 1, 1, "+",Vector.class,Vector.class);
		}
		@Override
		public Object eval(Object left, Object right) {
			Vector<Integer> v1 = (Vector<Integer>) left;
			Vector<Integer> v2 = (Vector<Integer>) right;
			Vector<Integer> unionIdx = new Vector<Integer>();
			// The result is the union; the returned overlaps are ignored.
			SetInfo.getSortedIntSetInfo(v1, v2, null,null,unionIdx);
			return unionIdx;
		}		
	}	

	
	static class BitSetMinusOperator extends Expression.Operator{
		public BitSetMinusOperator(){
			super(2,1,1,"-",BitSet.class,BitSet.class);
		}

		@Override
		public Object eval(Object left, Object right) {
			BitSet v1 = (BitSet) left;
			BitSet v2 = (BitSet) right;
			int v1n = v1.cardinality();
			// The capacity is only a hint: v1's bits are copied and then v2's bits are cleared.
			BitSet rv = new BitSet(v1n);
			ObjectGetter.apply(AutoResizeBitSet.iterator(v1),idx->rv.set(idx));
			ObjectGetter.apply(AutoResizeBitSet.iterator(v2),idx->rv.clear(idx));
			return rv;
		}
	
	}

	static class SortedIntSetIntersectOperator extends Expression.Operator{
		public SortedIntSetIntersectOperator() {
			super(2,1,1,"^",Vector.class,Vector.class);
		}
		@Override
		public Object eval(Object left, Object right) {
			Vector<Integer> v1 = (Vector<Integer>) left;
			Vector<Integer> v2 = (Vector<Integer>) right;
			// The common elements of two ascending vectors.
			return SetInfo.getSortedIntSetInfo(v1,v2,null,null);
		}		
	}
	
	static class SortedIntSetMinusOperator extends Expression.Operator{
		public SortedIntSetMinusOperator() {
			super(2,1,1,"-",Vector.class,Vector.class);
		}
		@Override
		public Object eval(Object left, Object right) {
			Vector<Integer> v1 = (Vector<Integer>) left;
			Vector<Integer> v2 = (Vector<Integer>) right;
			Vector<Integer> minusIdx = new Vector<Integer>();
			// Only the elements of v1 missing from v2 are collected.
			SetInfo.getSortedIntSetInfo(v1,v2,minusIdx,null,null);
			return minusIdx;
		}			
	}
	
	public static void main(String[] args) {
		// Sets bits 0 and 7 of ten, then prints the indices from both iterator forms.
		BitSet bs = new BitSet(10);
		bs.set(0);
		bs.set(7);
		ObjectGetter.apply(AutoResizeBitSet.iterator(bs), idx->System.out.println(" next set: " + idx));
		ObjectGetter.apply(AutoResizeBitSet.iterator(bs, true, 10), idx->System.out.println(" next unset: " + idx));
	}
}
