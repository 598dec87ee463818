/*
 * An internal-frame counterpart to the top-level window. It creates an AbstractMultiPicPlane
 * helper with a null first argument and itself as the second, and forwards each MultiPicPlane call
 * to that helper.
 */
package lmu.utils.plotting;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import javax.swing.JInternalFrame;

public class MultiPicPlaneIFrame extends JInternalFrame implements MultiPicPlane
{
	AbstractMultiPicPlane ampp=null;
	public MultiPicPlaneIFrame()
	{
		super();
		ampp= new AbstractMultiPicPlane(null,this);
	}
	@Override
	public void addInfo(HeaderedPicturePane hpp)
	{
		ampp.addInfo(hpp);
	}
	@Override
	public void update()
	{
		ampp.update();
	}
	@Override
	public BufferedImage getCombinedImage()
	{
		// Calls the helper's no-argument getCombinedImage rather than passing a header flag.
		return ampp.getCombinedImage();
	}
	@Override
	public void setPreferredSize(Dimension prefSize)
	{
		System.out.println("\n\n\nMULTIPCIPLANEIFRAME 1 set pref size to : "+ prefSize+"\n\n");	
		// The size is set on the internal frame itself and then on the helper, with the value
		// printed before and after.
		super.setPreferredSize(prefSize);
		System.out.println("\n\n\nMULTIPCIPLANEIFRAME 2 set pref size to : "+ prefSize+"\n\n");
		ampp.setPreferredSize(prefSize);
	}

	@Override
	public void setHidden(HeaderedPicturePane pane, boolean b)
	{
		ampp.setHidden(pane, b);
	}

	
}
