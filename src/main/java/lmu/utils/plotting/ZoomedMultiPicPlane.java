package lmu.utils.plotting;

/**
 * A MultiPicPlane whose panes may be shown zoomed.
 */
public interface ZoomedMultiPicPlane extends MultiPicPlane {
	/**
	 * Takes a data pane created elsewhere into the plane.
	 */
	public DataPicturePane addDataPane(DataPicturePane dpp);
}
