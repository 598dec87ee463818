/*
 * Shows an Rplot's rendered image in a window and forwards mouse clicks as the plot data found at
 * the clicked coordinates.
 */
package lmu.utils.plotting;

import java.awt.event.MouseEvent;
import java.util.Collection;

import lmu.utils.ImageUtils;
import lmu.utils.Pair;
import lmu.utils.Rplot;

/**
 * Main purpose is to offer a useful onClick event (PlotListener)
 */
public class RPlotFrame extends ImageUtils.ImageFrame {
	/**
	 * Replaced by update, and the click handler reads this field at click time, so listeners
	 * always query the current plot.
	 */
	Rplot plot;

	public RPlotFrame(String title, Rplot plot) {
		super(title, plot.getBufferedImage());
		this.plot = plot;
	}

	public void update(Rplot plot) {
		this.plot = plot;
		setImage(plot.getBufferedImage());
	}

	public void addClickListener(PlotListener pl) {
		addHandler((x, y, e) -> {
			// The clicked x and y are paired and looked up in the plot configuration, and the
			// matching data goes to the listener with the mouse event.
			pl.handleData(plot.config.getDataAt(Pair.create(x, y)), e);
		});
	}

	public interface PlotListener {
		public void handleData(Collection data, MouseEvent event);
	}
}
