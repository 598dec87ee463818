/*
 * A top-level window that hands every MultiPicPlane operation to an AbstractMultiPicPlane helper
 * it creates. The helper does the work of collecting panes, hiding panes and building the combined
 * image.
 */
package lmu.utils.plotting;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;

public class MultiPicPlaneFrame extends JFrame implements MultiPicPlane
{
	AbstractMultiPicPlane ampp=null;
	public MultiPicPlaneFrame()
	{
		super();
		// The frame is passed as the first argument and the second is null; the internal-frame
		// variant passes them the other way round.
		ampp= new AbstractMultiPicPlane(this,null);
	}
	public BufferedImage getCombinedImage(boolean drawHeader)
	{
		return ampp.getCombinedImage(drawHeader);
	}
	@Override
	public void update() 
	{
		ampp.update();
	}
	@Override
	public BufferedImage getCombinedImage()
	{
		// The no-argument form always asks for the header to be drawn.
		return ampp.getCombinedImage(true);
	}
	@Override
	public void addInfo(HeaderedPicturePane hpp)
	{
		ampp.addInfo(hpp);
	}
	@Override
	public void setPreferredSize(Dimension prefSize)
	{
		// The size goes only to the helper, not to the JFrame itself.
		ampp.setPreferredSize(prefSize);
	}

	@Override
	public void setHidden(HeaderedPicturePane pane, boolean b) 
	{
		ampp.setHidden(pane, b);
	}
	public void setAutoSize(int maxx, int maxy)
	{
		Dimension maxsize=getMaximumSize();
		// Adds a 30 by 50 pixel margin to the maximum size, then caps it by the limits. A maximum
		// of 800x600 with limits 700 and 900 gives 830x650 capped to 700x650.
		int prefmax_x=(int)(maxsize.getWidth()+30);
		int prefmax_y=(int)(maxsize.getHeight()+50);
		this.setSize(Math.min(prefmax_x,maxx), Math.min(prefmax_y,maxy));
	}
}
