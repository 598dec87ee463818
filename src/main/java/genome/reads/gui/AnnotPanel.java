/*
 * Base class for an annotation track that draws into a RegionVectorPlotDiv placed inside a scroll
 * pane's header-and-data slot. A caller sets the container and zoom settings and passes the shown
 * window through update(chr, start, end). The subclass then fills the div in updateWithData, and
 * render lays it out and draws it.
 */
package genome.reads.gui;

import java.util.Collection;

import lmu.dv.MultiHeaderedScrollPanes;
import lmu.dv.RegionVectorPlotDiv;
import lmu.dv.ZkossUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;

public abstract class AnnotPanel {
	Logger log = LogConfig.getLogger();
	String name;
	int data_length = 0;
	RegionVectorPlotDiv div = new RegionVectorPlotDiv(100);

	MultiHeaderedScrollPanes.HeaderAndData container;
	GenomicZoomSettings zoom_settings;
	String chr = null;
	Integer start, end;

	public AnnotPanel(String name) {
		this.name = name;
	}

	public void setContainer(MultiHeaderedScrollPanes.HeaderAndData container) {
		this.container = container;
		container.setData(div);
	}

	public void setDataDiv(RegionVectorPlotDiv div) {
		this.div = div;
		// Needs setContainer to have run first, since container is used here.
		container.setData(this.div);
	}

	public void setZoom(GenomicZoomSettings zoom_settings) {
		this.zoom_settings = zoom_settings;
	}

	public void update(int data_length) {
		this.data_length = data_length;
	}
	
	public abstract void updateWithData(Collection<NGSPanel> ngs_panels);

	public void update() {
		// The null matches only the Collection overload, so this hands null to updateWithData.
		update(null);
	}

	public void render() {
		log.info("update zoom");
		zoom_settings.zooming.update();
		log.info("dv.init");
		div.init(zoom_settings.zooming.getZoomedLength() + 100, 600);
		log.info("set zooming");
		div.setZooming(zoom_settings.zooming);
		log.info("div render");
		div.render();
		container.setHeader(ZkossUtils.getImg(div.getHeader(), null, null));
	}

	public void update(Collection<NGSPanel> ngs_panels) {
		updateWithData(ngs_panels);
	}

	public void update(String chr, int start, int end) {
		this.chr = chr;
		this.start = start;
		this.end = end;
		// The window is inclusive: start 100 and end 199 reset the div to 100 positions.
		div.reset(end + 1 - start);
	}
}
