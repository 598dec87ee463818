/*
 * Presents several isoform region getters as one. On first use, init concatenates their region
 * infos and maps each region id to the source that listed it, so lookups by id go straight to that
 * source. Coding and isoform lookups ask the sources in order and return the first non-null
 * answer. Iteration chains the sources' iterators in source order.
 */
package genome.reads.readcount;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.IteratorUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.tuple.Tuple3;

public class MultiSrcIsoformRegionGetter extends IsoformRegionGetter {
	Vector<IsoformRegionGetter> srces = new Vector<IsoformRegionGetter>();
	Vector<Tuple3<String, Boolean, Region1D<String>>> infos = null;
	HashMap<String, IsoformRegionGetter> id2getter = new HashMap<String, IsoformRegionGetter>();
	/**
	 * Runs once, guarded by the null check and the lock; infos is assigned before super.init so
	 * getRegionInfos already returns the combined list during that call.
	 */
	synchronized void init(){
		if(infos != null) return;
		Vector<Tuple3<String, Boolean, Region1D<String>>> tmp = new Vector<Tuple3<String, Boolean, Region1D<String>>>();
		for(IsoformRegionGetter irg : srces){
			Vector<Tuple3<String, Boolean, Region1D<String>>> vt = irg.getRegionInfos();
			// When two sources list the same id, the later source overwrites the earlier one.
			ObjectGetter.apply(vt, _t->{IsoformRegionGetter r= id2getter.put(_t.get2().getObject(), irg);});
			tmp.addAll(vt);
		}
		infos = tmp;
		super.init();
	}
	public <A extends IsoformRegionGetter> MultiSrcIsoformRegionGetter(Vector<A> srcs ){
		srces.addAll(srcs);
	}
	public MultiSrcIsoformRegionGetter(IsoformRegionGetter... srcs) {
		srces = ObjectGetter.toVector(srcs);
	}
	public MultiIsoformRegion getRegionById(String id) {
		init();
		IsoformRegionGetter irg = id2getter.get(id);
		return irg == null? null : irg.getRegionById(id);
	}
	@Override
	public Pair<MultiIsoformRegion, RegionVector> getCoding(String id) {
		return ObjectGetter.filterOne(ObjectGetter.map(srces, _s->_s.getCoding(id)), _p->_p!=null);
	}
	@Override
	public Pair<MultiIsoformRegion, RegionVector> getIsoform(String id) {
		return  ObjectGetter.filterOne(ObjectGetter.map(srces, _s->_s.getIsoform(id)), _p->_p!=null);
	}
	@Override
	public Vector<Tuple3<String, Boolean, Region1D<String>>> getRegionInfos() {
		init();
		return infos;
	}
	@Override
	public Iterator<MultiIsoformRegion> getRegions() {
		return IteratorUtils.getChainedIterator( ObjectGetter.map(srces, _ir->_ir.getRegions()) );
	}
	@Override
	public Iterator<MultiIsoformRegion> getRegions(String chr, Integer start,
			Integer end) {
		// Finds region infos overlapping the range, then resolves each id through the source that
		// supplied it.
		return ObjectGetter.getTransformedIterator(getRegionInfos(chr, start, end).iterator(), t->getRegionById(t.get2().getObject()));
	}

}
