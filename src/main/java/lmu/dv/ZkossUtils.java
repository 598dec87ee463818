package lmu.dv;

import java.awt.image.BufferedImage;
import java.util.Vector;

import org.zkoss.zk.ui.Component;
import org.zkoss.zul.Image;
import org.zkoss.zul.Label;

/**
 * Small helpers for building ZK component trees.
 */
public class ZkossUtils {

	/** detaches all children of c */
	public static void removeChildren(Component c) {
		// Iterates over a copy, because detaching changes getChildren during the loop.
		for (Component ch : new Vector<Component>(c.getChildren()))
			ch.detach();
	}

	public static Label getLabel(String fmt, Object... data) {
		// Follows String.format; a format that does not match the arguments throws.
		return new Label(String.format(fmt, data));
	}

	/** an image component showing bim; width and height (pixels) are set when given */
	public static Image getImg(BufferedImage bim, Integer width, Integer height) {
		Image img = new Image();
		img.setContent(bim);
		if (width != null)
			img.setWidth(width + "px");
		if (height != null)
			img.setHeight(height + "px");
		return img;
	}
}
