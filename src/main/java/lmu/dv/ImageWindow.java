package lmu.dv;

import java.awt.image.BufferedImage;

import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zul.Window;

/**
 * A closable window showing a picture.
 */
public class ImageWindow extends Window {

	ImageWindow(BufferedImage bim, String title) {
		// true makes the window closable.
		super(title, "normal", true);
		setSizable(true);
		// Lets a large picture scroll inside the window.
		setStyle("overflow:auto");
		appendChild(ZkossUtils.getImg(bim, null, null));
	}

	/** the window, shown overlapped on the current page when there is one */
	public static ImageWindow create(BufferedImage bim, String title) {
		ImageWindow w = new ImageWindow(bim, title);
		Execution ex = Executions.getCurrent();
		if (ex != null) {
			w.setPage(ex.getDesktop().getFirstPage());
			// Overlapped rather than modal, so the page stays usable while the picture is open.
			w.doOverlapped();
		}
		return w;
	}
}
