/*
 * Maps positions on an original axis of a given length to a zoomed axis on which registered
 * regions are stretched or shrunk. Regions are added with their own ZoomSettings or with
 * categories whose settings come from addCategory, and every change calls invalidate, which marks
 * the state stale and notifies listeners. update() splits the axis into non-overlapping segments,
 * gives each one a ZoomRegionSet with a single linear factor, and lays them end to end. It also
 * fills arrays that map each zoomed position back to original ones; zoomed queries demand update()
 * after the last change.
 */
package lmu.utils.plotting;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import lmu.utils.ExceptionManager;
import lmu.utils.FRuntimeException;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.RegionMapper;
import lmu.utils.RegionVector;

public class ZoomedCoordinateConverter{
	Logger log = LogConfig.getLogger();
	
	public static interface ZoomChangeListener{
		public void zoomSettingsChanged();
	}
	/**
	 * Must stay declared before default_zoom: the ZoomSettings constructor calls invalidate, which
	 * iterates this vector while the fields are still being initialised.
	 */
	Vector<ZoomChangeListener> listeners = new Vector<ZoomChangeListener>();
	/** state: **/
	int length = -1;
	int zoomed_length = -1;
	/**
	 * Per zoomed position, the smallest and largest original coordinate mapped there after
	 * update().
	 */
	int[] zoomed2_start=null;
	int[] zoomed2_end=null;
	
	/**
	 * Used for gaps between regions and for segments whose regions supply no factor; starts at
	 * factor 1.
	 */
	ZoomSettings default_zoom = new ZoomSettings(this);
	HashMap<Object,ZoomSettings> category2zoom = new HashMap<Object,ZoomSettings>();	
	public String getCategoryInfo(){
		return "" + category2zoom;
	}
	
	Vector<Region1D> registered_regions = new Vector<Region1D>();
	/**
	 * Copies of the registered regions whose object is their index, so merged pieces can be traced
	 * back to region2_zoom and region2_categories; the four region vectors are parallel by index.
	 */
	Vector<Region1D> indexed_regions = new Vector<Region1D>();
	Vector<Object[]> region2_categories= new Vector<Object[]>();
	Vector<ZoomSettings> region2_zoom = new Vector<ZoomSettings>();
	
		
	/**
	 * Segments in zoomed coordinates, each carrying its set of indexed regions (null for gaps);
	 * original2zoomed_regions holds the same segments over original coordinates.
	 */
	Vector<ZoomRegionSet> zoomed_regions = new Vector<ZoomRegionSet>();
	Vector<Region1D<ZoomRegionSet>> original2zoomed_regions = new Vector<Region1D<ZoomRegionSet>>();

	public int getZoomedLength(){
		if ( ! up2date ) throw new RuntimeException("not up2date, update() first!");
		return zoomed_length;
	}

	public ZoomedCoordinateConverter(int original_length){
		this.length = original_length;
		log.debug("length set to %d",length);
	}
	
	public int getOriginalLength(){
		return length;
	}
	
	public ZoomedCoordinateConverter(int original_length, Double default_factor, Integer default_fixed_width){
		this(original_length);
		setDefaults(default_factor, default_fixed_width);
	}
	
	public void setDefaults(Double default_factor, Integer default_fixed_width){
		default_zoom.set(default_fixed_width, default_factor);
		invalidate();
	}
	
	/**
	 * Drops every region but keeps categories, default settings and listeners.
	 */
	public void reset(int length){
		up2date = false;
		this.length = length;
		log.debug("length set ot : %d",length);
		registered_regions.clear();
		indexed_regions.clear();
		region2_categories.clear();
		region2_zoom.clear();
		invalidate();
	}

	void invalidate(){
		up2date = false;
		for ( ZoomChangeListener zcl : listeners ) zcl.zoomSettingsChanged();
	}
	public boolean isUp2Date(){
		if ( up2date ) return true;
		return false;
	}
	
	boolean up2date = false;
	
	public ZoomSettings addZoomSettings(Integer width, Double factor){
		return new ZoomSettings(this,width,factor);
	}
	
	public  void addListener(ZoomChangeListener zcl){
		listeners.add(zcl);
	}
	
	public void removeListener(ZoomChangeListener zcl){
		listeners.remove(zcl);
	}
			
	public static class ZoomSettings{
		ZoomedCoordinateConverter parent = null;
		Integer fixed_width;
		Double factor=null;
		
		protected ZoomSettings(ZoomedCoordinateConverter parent){
			this(parent,null,1.);
		}
		
		protected ZoomSettings(ZoomedCoordinateConverter parent, Integer width, Double factor){
			this.parent = parent;
			set(width,factor);
		}
	
		/**
		 * A fixed width spreads the whole length over that many zoomed positions: width 50 over
		 * length 10 gives 5.
		 */
		double getConversionFactor(int length){
			if ( fixed_width != null ){
				return ((double)fixed_width)/((double)length);
			}else{
				return factor;
			}
		}
		
		
		/**
		 * A non-null width wins and clears the factor, so at most one of the two is set.
		 */
		public void set(Integer width, Double factor){
			fixed_width = width;
			this.factor= fixed_width == null ? factor : null;
			parent.invalidate();
		}
		public void setFixedWidth(int w){
			set(w,null);
		}
		public void setFactor(double d){
			set(null,d);
		}
		@Override
		public String toString(){
			return String.format("fixed: %s factor: %s",fixed_width,factor);
		}
		
	}
	
	/**
	 * A known category's settings object is updated in place, so holders of it see the new values.
	 */
	public ZoomSettings addCategory(Object o, Double factor, Integer fixed_width){
		ZoomSettings rv = category2zoom.get(o);
		if ( rv == null ){
			category2zoom.put(o,rv=new ZoomSettings(this, fixed_width, factor));
		}
		rv.set(fixed_width, factor);
		invalidate();
		return rv;
	}
	
	public void addRegion(Region1D region,Object...categories){
		addRegion(region,null,categories);
	}
	int num_removed = 0;
	public void removeRegion(Region1D region){
		int idx = Region1D.getIndex(region, null, registered_regions, true);
		// The slot becomes null instead of being removed, so indices stored in indexed_regions
		// stay valid; update() skips null slots.
		registered_regions.set(idx,null);
		// After 100 removals a warning is printed as well.
		if (++num_removed < 100 ) {
			invalidate();
		}else{
			invalidate();
			System.err.printf("KLAUS wanted to make the lists shorter here: %s!!!\n",
					ExceptionManager.getCallerInfo(1));
			//TODO make it shorter!
		}
	}
	
	public void addRegion(Region1D region, ZoomSettings zoomsetting, Object...categories){
		indexed_regions.add(new Region1D(region.getX1(),region.getX2(),indexed_regions.size()));
		registered_regions.add(region);
		region2_zoom.add(zoomsetting);
		region2_categories.add(categories);
		invalidate();
	}
	
	void check_zoomed_coordinate(int zoomed_coordinate){
		if (! up2date ) throw new RuntimeException("not up2date, update first!");
		// zoomed_length already counts the extra entry that update() adds for the zoomed end, so
		// valid coordinates lie below it.
		if ( zoomed_coordinate < 0 || zoomed_coordinate >=  zoomed_length ) throw new RuntimeException("invalid zoomed coordinate requested: " + zoomed_coordinate + " zoomed length is : " + zoomed_length);
	}
	public Pair<Integer,Integer> getOriginalCoordinates(int zoomed_coordinate){
		check_zoomed_coordinate(zoomed_coordinate);
		return Pair.create(zoomed2_start[zoomed_coordinate],zoomed2_end[zoomed_coordinate]);
	}
	
	public HashSet<Region1D> getRegionsAtZoomedPosition(int zoomed_coordinate){
		check_zoomed_coordinate(zoomed_coordinate);
		// Finds the segment holding the zoomed position; for a default gap the returned set is
		// null.
		int idx = RegionMapper.getFirstNotSmallerV(zoomed_coordinate, zoomed_regions, false);
		return (HashSet<Region1D>)zoomed_regions.get(idx).getObject();
	}
	/**
	 * Appends a default-zoom gap from lastpos up to hr's start if there is one, then hr's own
	 * segment, and returns the new original end; with hr null it closes the axis with a gap up to
	 * length.
	 */
	int addZoomRegionSet(int lastpos,Region1D<HashSet> hr ){
		if ( hr == null ){
			addZoomRegionSet(new ZoomRegionSet(zoomed_length,lastpos,this.length,null));
			return length;
		}
		HashSet<Region1D> annots = hr.getObject();
		if ( hr.getX1() > lastpos ){
			addZoomRegionSet(new ZoomRegionSet(zoomed_length,lastpos,hr.getX1(),null));
		}
		addZoomRegionSet(new ZoomRegionSet(zoomed_length,hr.getX1(),hr.getX2(),annots));
		return hr.getX2();
	}
	void addZoomRegionSet(ZoomRegionSet zrs){
		log.debug("will add zoom region set: " + zrs);
		// Segments are built with the current zoomed_length as start, so advancing it here makes
		// the next one begin where this one ends.
		zoomed_length = zrs.getZoomedEnd();
		zoomed_regions.add(zrs);
		Region1D r =new Region1D(zrs.in_x1,zrs.in_x2,zrs);
		original2zoomed_regions.add(r);
		
	}
	
	public RegionVector getConvertedRegVec(RegionVector irv){
		RegionVector rv = new RegionVector(irv.getObject());
		for ( Region1D r : irv.getRegions() ) rv.addRegion(getConvertedRegion(r));
		return rv;
	}
	
	public Region1D getConvertedRegion(Region1D r){
		return new Region1D(getConvertedCoordinate(r.getX1()),getConvertedCoordinate(r.getX2()), r.getObject());
	}
	
	public Pair<int[],int[]> getZoomMappings(){
		return Pair.create(zoomed2_start,zoomed2_end);
	}
	
	public int getConvertedCoordinate(int x){
		int idx = RegionMapper.getFirstNotSmallerV(x, original2zoomed_regions, false);
		// Clamps the index to the last segment when the search runs past it.
		idx = Math.min(idx, original2zoomed_regions.size()-1);
		ZoomRegionSet zrs = original2zoomed_regions.get(idx).getObject();
		int rv = zrs.getConvertedCoordinate(x);
		if ( rv >= zoomed_length ){
			//should never happen...!
			log.debug("x: " + x + " got idx: " + idx + " size: " + original2zoomed_regions.size() + " out: " + rv );
			throw new FRuntimeException("programming bug x: %d is converted to zooming co: %d but zoomed length is: %d!",
					x,rv,zoomed_length);
		}
		return rv;
	}
	
	class ZoomRegionSet extends Region1D{
		int in_x1;
		int in_x2;
		int in_length = 0;
		int img_start;
		double factor;
		int normed_length;
		
		public String toString(){
			return String.format("in: %d-%d out: %d-%d factor: %2.3f annots: %d\n",in_x1,in_x2,img_start,
					img_start+ normed_length, factor, getObject()==null ? 0 : ((HashSet)getObject()).size());
		}
		
		int getZoomedEnd(){
			return img_start + normed_length;
		}
		
		/**
		 * Takes the largest factor among the covering regions: a region's own settings take
		 * precedence over its categories, and categories without settings add nothing. Example: a
		 * region with factor 2 and one whose category has fixed width 50 over length 10 give 5. If
		 * nothing applies or every factor is 0, the default for the segment length is used.
		 */
		double getRelevantFactor(HashSet<Region1D> regions){
			if ( regions == null ) return default_zoom.getConversionFactor(in_length);
			HashSet<Object> dirty_categories = new HashSet<Object>();
			double conv_factor = 0;
			ZoomSettings zs=null;
			Object[] cats=null;
			for ( Region1D r : regions ) {
				int idx = (Integer)r.getObject();
				
				if ( ( zs = region2_zoom.get(idx) ) != null ){
						conv_factor = Math.max(conv_factor,zs.getConversionFactor(r.getLength()));
				}else if ( null == (cats=region2_categories.get(idx) ) )continue;
				else  for ( Object o : cats ){
					if ( null != (zs= category2zoom.get(o) ) ){
						conv_factor = Math.max(conv_factor, zs.getConversionFactor(r.getLength()));
					}else continue;	//category is not registered...
				}
			}
			if ( conv_factor == 0 ) return default_zoom.getConversionFactor(in_length);
			return conv_factor;
		}
		
		
		
		public ZoomRegionSet(int img_start,int x1, int x2, HashSet<Region1D> regions){
			// The zoomed end is provisional because the factor is not known yet; reset() below
			// sets the real one.
			super(img_start,img_start + x2 - x1, regions);
			this.img_start = img_start;
			in_x1= x1;
			in_x2 = x2;
			in_length = in_x2 - in_x1;
			factor = getRelevantFactor(regions);
	
			// The zoomed length is rounded up and the factor recomputed from it, so the factor
			// matches the length actually used: in_length 10 with factor 0.33 gives normed_length
			// ceil(3.3) = 4 and factor 0.4.
			normed_length = (int) Math.ceil(factor*in_length);
			factor  = ((double) normed_length) / in_length;
			reset(img_start,img_start + normed_length);
		}
		
		int getConvertedCoordinate(int x){
			// Truncates the scaled offset; with factor 5, in_x1 and in_x1+1 map to img_start and
			// img_start+5, leaving the positions between unmapped.
			return img_start +  (int)((x-in_x1)*factor);
		}
	}
	
	public void update(){
		if ( up2date ) return;
		zoomed_regions.clear();
		original2zoomed_regions.clear();
		
		log.debug("will setup zooom cordinate converter defualt converter: " + default_zoom + " got " + registered_regions.size() +  " regions, length: %d", length);
		
		RegionMapper rm = new RegionMapper();
		for ( int i = 0; i <  registered_regions.size(); i++){
			if ( registered_regions.get(i) == null  ) continue;
			log.debug("add next region at "  + i + " :" + registered_regions.get(i));
			rm.addRegion(indexed_regions.get(i));
		}
		// Non-overlapping pieces, each holding the set of indexed regions that cover it.
		Vector<Region1D<HashSet>> v = rm.compile();
		log.debug("got " + v.size() + " non overlapping regions");
		if ( log.isDebugEnabled() ) for ( Region1D r : v ) log.debug("next: " + r);
		
		int i = 0;
		zoomed_length=0;
		int last_zoomed_pos = 0;
		int lastpos = 0;
		for ( Region1D<HashSet> hr : v ) {
			last_zoomed_pos= addZoomRegionSet(lastpos, hr);
			lastpos = hr.getX2();
		}
		
		if ( lastpos <  length ) addZoomRegionSet(lastpos, null);
		
		// One extra position, so a coordinate landing on the end of the last segment still passes
		// the bound.
		zoomed_length++;
		zoomed2_start = new int[zoomed_length];
		zoomed2_end = new int[zoomed_length];
		for ( i = 0; i < zoomed_length ; i++){
			// Sentinels for the min/max fold below: zoomed positions that no original coordinate
			// maps to keep start length and end 0.
			zoomed2_start[i] = length;
			zoomed2_end[i] = 0;
		}
			
		for ( ZoomRegionSet zrs : zoomed_regions ){
			log.debug("next zoomed region: " + zrs);
			int z_start = zrs.img_start;
			int z_end = zrs.img_start + zrs.normed_length;
			// in_x2 is exclusive; that coordinate belongs to the next segment.
			for ( i = zrs.in_x1; i < zrs.in_x2; i++){
				int z_i = zrs.getConvertedCoordinate(i);
				zoomed2_start[z_i] = Math.min(zoomed2_start[z_i],i);
				zoomed2_end[z_i] = Math.max(zoomed2_end[z_i], i);
			}
		}
		log.debug("original 2 zoomed infos");
		for ( Region1D<ZoomRegionSet> r : original2zoomed_regions ){
			ZoomRegionSet object = r.getObject();
		}
		up2date = true;
	}
	
}
