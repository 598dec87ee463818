/*
 * Detects coverage peaks in the region held by the inherited chr/start/end fields and draws them
 * as one region track on a RegionPicturePane. For each given NGS panel it takes either all of that
 * panel's sources or, when panel2source2selector has an entry for the panel's name, only the
 * non-null selectors listed there. The thresholds, link_space and skip_flanking are passed
 * unchanged to CoveragePeakDetector. Each detected region is shifted to be relative to start and,
 * when zoom settings exist, also registered there as a peak.
 */
package genome.reads.gui;

import genome.reads.CachedReadInfoSource;
import genome.reads.CoveragePeakDetector;
import genome.reads.ReadSelector;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.plotting.RegionPicturePane;
import lmu.utils.plotting.RegionPlot;

public class PeakDetectorPanel extends AnnotPanel {
	
	Logger log = LogConfig.getLogger();
	
	int peak_coverage_treshold = 10;
	
	int mincoverage_treshold = 10;
	
	int link_space = 1;
	boolean skip_flanking = false;
	
	Vector<RegionVector> detections = new Vector<>();
	
	/**
	 * Panel name to source name to selector. A missing panel entry means all of its sources are
	 * used, and a null selector drops that source.
	 */
	HashMap<String,HashMap<String,ReadSelector> >panel2source2selector = new HashMap<>();
	
	public PeakDetectorPanel(String name) {
		super(name);
	}

	@Override
	public void updateWithData(Collection<NGSPanel> ngs_panels) {
		updateWithData(div.getPane(), ngs_panels);
	}
	
	
	public void updateWithData(RegionPicturePane rpp, Collection<NGSPanel> ngs_panels) {
		
		log.info("will update with data, got %d ngs panels", ngs_panels.size());
		
		RegionPlot rp = rpp.addRegion(name);
		
		Vector<CachedReadInfoSource> srces = new Vector<>();
		
		for (NGSPanel np : ngs_panels) {
			HashMap<String,ReadSelector> m=panel2source2selector.get(np.name);
			
			if (m == null) { 
				log.info("%s no filter, add all sources (%d)",np.name,np.getSources().size());
				srces.addAll(np.getSources());
			}
			else {
				// use the selected sources
				for (Map.Entry<String, ReadSelector> e : m.entrySet()) {
					// skip sources without a selector
					if (e.getValue() == null)
						continue;

					srces.add(e.getValue());
				}
			}	
		}	

		// Replaces the previous detections on every call.
		detections = CoveragePeakDetector.detectPeaks(peak_coverage_treshold, mincoverage_treshold, chr, start, end, skip_flanking, link_space,
				srces);
		
		rp.setMinSeparatorSpace(0);
		
		log.info("got %d detections", detections.size());
		
		for (RegionVector rv : detections) {
			// Shifting by -start puts peaks in the plot's offset coordinates: a peak at 1050 with
			// start 1000 becomes 50.
			RegionVector trv = RegionVector.translate(rv, -start);
			
			for (Region1D r : trv.getRegions()) {
				if (zoom_settings != null) {
					zoom_settings.zooming.addRegion(r, GenomicZoomSettings.CAT_PEAK);
				}
			}	
			
			rp.addRegion(trv);	
		}
		
	}

}
