package lmu.utils.plotting;

import java.util.Vector;

import javax.swing.RootPaneContainer;

import lmu.utils.DataAggregator;

/**
 * A MultiPicPlane over data of one original length. With a ZoomedCoordinateConverter set, it
 * shows zoomed copies of its panes (data of a zoomed column aggregated by its maximum).
 */
public class AbstractZoomedMultiPicPlane extends AbstractMultiPicPlane implements ZoomedMultiPicPlane {
	int length;
	ZoomedCoordinateConverter zcc = null;

	public AbstractZoomedMultiPicPlane(RootPaneContainer frame, RootPaneContainer iframe, int length) {
		super(frame, iframe);
		this.length = length;
	}

	public void setZoomedConverter(ZoomedCoordinateConverter zcc) {
		this.zcc = zcc;
	}

	public ZoomedCoordinateConverter getZoomedConverter() {
		return zcc;
	}

	/** drops all panes; new ones get the given original length */
	public void reset(int length) {
		// Only panes created later get the new length; the zoom converter is kept.
		this.length = length;
		panes.clear();
		hidden.clear();
		// Also empties displayed, so getCombinedImage draws none of the old panes.
		show(new Vector<HeaderedPicturePane>());
	}

	public RegionPicturePane createRegionPane(String name) {
		RegionPicturePane rpp = new RegionPicturePane(name, length, null);
		addInfo(rpp);
		return rpp;
	}

	public DataPicturePane createDataPane(String name) {
		return addDataPane(new DataPicturePane(name, length));
	}

	@Override
	public DataPicturePane addDataPane(DataPicturePane dpp) {
		addInfo(dpp);
		return dpp;
	}

	@Override
	public void update() {
		update(false);
	}

	/**
	 * Shows the panes that are not hidden, zoomed if a converter is set; with update_panes the
	 * panes themselves are updated first.
	 */
	public void update(boolean update_panes) {
		Vector<HeaderedPicturePane> v = new Vector<HeaderedPicturePane>();
		for (HeaderedPicturePane p : panes) {
			if (hidden.contains(p))
				continue;
			if (update_panes)
				p.update();
			if (zcc == null) {
				v.add(p);
				continue;
			}
			// Brought up to date before each zoomed copy is built.
			zcc.update();
			// Every pane that is not a RegionPicturePane must be a DataPicturePane. New copies are
			// made on every update, so the shown panes differ from those in panes.
			HeaderedPicturePane zoomed = p instanceof RegionPicturePane ? new RegionPicturePane((RegionPicturePane) p, zcc)
					: new DataPicturePane((DataPicturePane) p, zcc, DataAggregator.TYPE.MAX);
			zoomed.update();
			// Listened to so that changes to the copy also lay out the plane anew.
			zoomed.addListener(this);
			v.add(zoomed);
		}
		show(v);
	}
}
