/*
 * Holds the named zoom categories (exon, peaks, default) for a shared ZoomedCoordinateConverter
 * and pushes every change into it. Each ZoomInfo keeps its factor or fixed size and writes them to
 * the converter when updated.
 */
package genome.reads.gui;

import java.util.Vector;

import lmu.utils.FRuntimeException;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.ObjectGetter;
import lmu.utils.plotting.ZoomedCoordinateConverter;

public class GenomicZoomSettings {
	public ZoomedCoordinateConverter zooming = new ZoomedCoordinateConverter(0);
	public static class ZoomInfo {
		public String name;
		public Object obj;
		public Double factor;
		public Integer fixed;
		ZoomedCoordinateConverter.ZoomSettings settings;
		
		public ZoomInfo(String name, Object obj, Double factor, Integer fixed) {
			this.name = name;
			this.obj = obj;
			this.factor = factor;
			this.fixed = fixed;
		}
		
		@Override
		public String toString(){
			return String.format("%s:%s factor: %s fixed: %s", name,obj,factor,fixed);
		}
		
		/**
		 * A null obj sets the converter's defaults. Otherwise, the first call registers the
		 * category and keeps its settings, and later calls re-register and set them.
		 */
		public void update(ZoomedCoordinateConverter zooming){
			if(obj==null) {
				zooming.setDefaults(factor, fixed);
				return;
			}
			if(settings==null) {
				settings = zooming.addCategory(obj, factor, fixed);
				return;
			}
			zooming.addCategory(obj, factor, fixed);
			settings.set(fixed, factor);
		}
	}

	public Vector<ZoomInfo> infos = new Vector<>();
	public static Object CAT_EXON = new Object();
	public static Object CAT_PEAK = new Object();
	
	/**
	 * Starts with exon factor 0.3, peaks factor 0.2 and a default fixed size of 20, applied at
	 * once.
	 */
	public GenomicZoomSettings() {
		infos.add(new ZoomInfo("exon", CAT_EXON, 0.3, null));
		infos.add(new ZoomInfo("peaks", CAT_PEAK, 0.2, null));
		infos.add(new ZoomInfo("default", null, null, 20));
		for(ZoomInfo zi : infos)
			zi.update(zooming);
	}
	
	@Override
	public String toString() {
		return ""+infos;
	}
	
	public void transfer(GenomicZoomSettings src) {
		infos.clear();
		// The same ZoomInfo objects are added, so later edits through either instance change both.
		infos.addAll(src.infos);
		for(ZoomInfo zi : infos)
			zi.update(zooming);
	}
	
	Logger log = LogConfig.getLogger();
	public void setZooming(String category, Double factor, Integer fixed) {
		// Matches by name; an unknown name throws.
		ZoomInfo z = ObjectGetter.filterOne(infos, zi->zi.name.equals(category));
		if(z==null)
			throw new FRuntimeException("unknown zoom category: %s", category);
		z.factor = factor;
		z.fixed = fixed;
		z.update(zooming);
		
		log.info("update zooming fctor: %s fixed: %s changed infos: %s", factor, fixed,zooming.getCategoryInfo());
	}

	public void setNoZooming() {
		for(ZoomInfo zi : infos) {
			// Sets factor 1.0 and clears the fixed size for every category, default included.
			zi.factor = 1.0;
			zi.fixed = null;
			zi.update(zooming);
		}
	}

	public void setLength(int length) {
		zooming.reset(length);
	}
}
