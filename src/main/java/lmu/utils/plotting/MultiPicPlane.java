package lmu.utils.plotting;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

/**
 * Picture panes shown one below the other.
 */
public interface MultiPicPlane {
	public void update();

	/** all shown panes in one image */
	public BufferedImage getCombinedImage();

	public void addInfo(HeaderedPicturePane hpp);

	public void setPreferredSize(Dimension prefSize);

	/**
	 * b true hides the pane, false shows it again.
	 */
	public void setHidden(HeaderedPicturePane pane, boolean b);
}
