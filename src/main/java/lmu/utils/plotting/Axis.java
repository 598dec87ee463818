/*
 * Builds an R axis() call from one side and optional settings.
 */
package lmu.utils.plotting;

import java.awt.Color;
import java.util.Vector;

import lmu.utils.Rsession;

/**
 * An axis of an R plot (R's axis()): its side, optional tick positions and labels, and its look.
 */
public class Axis {
	/** R's side numbers */
	public enum SIDE {
		/**
		 * the ids are the side numbers R's axis() takes as its first argument
		 */
		BELOW(1), LEFT(2), ABOVE(3), RIGHT(4);

		int id;

		SIDE(int id) {
			this.id = id;
		}
	}

	SIDE side;
	Vector<Double> at = null;
	Vector<String> labels = null;
	/**
	 * the one setting always written out; every other option is left out while null
	 */
	boolean tick = true;
	Line.STYLE lty = null;
	Double lwd = null, lwd_ticks = null;
	Color col = null, col_ticks = null;
	PlotConfiguration.LABEL_ROTATION rotation = null;

	public Axis(SIDE side) {
		this.side = side;
	}

	/** null values keep R's defaults */
	public Axis(SIDE side, Vector<Double> at, Vector<String> labels, boolean tick, Line.STYLE lty, Double lwd, Double lwd_ticks, Color col,
			Color col_ticks, PlotConfiguration.LABEL_ROTATION rotation) {
		this(side);
		this.at = at;
		this.labels = labels;
		this.tick = tick;
		this.lty = lty;
		this.lwd = lwd;
		this.lwd_ticks = lwd_ticks;
		this.col = col;
		this.col_ticks = col_ticks;
		this.rotation = rotation;
	}

	/**
	 * e.g. new Axis(SIDE.LEFT) yields "axis(2, tick=" followed by the R form of true and ")"
	 */
	public String getRPlotCommand() {
		StringBuilder sb = new StringBuilder("axis(" + side.id);
		if (at != null)
			sb.append(", at=" + Rsession.c(at.iterator(), "%.6g"));
		if (labels != null)
			sb.append(", labels=" + Rsession.cString(labels));
		sb.append(", tick=" + Rsession.getRbool(tick));
		if (lty != null)
			sb.append(", lty=" + Line.RLineConfigurator.style2lty.get(lty));
		if (lwd != null)
			sb.append(", lwd=" + lwd);
		if (lwd_ticks != null)
			sb.append(", lwd.ticks=" + lwd_ticks);
		if (col != null)
			sb.append(", col=" + PlotElement.PlotElementRConfigurator.RCOLOR.getRname(col));
		if (col_ticks != null)
			sb.append(", col.ticks=" + PlotElement.PlotElementRConfigurator.RCOLOR.getRname(col_ticks));
		if (rotation != null)
			sb.append(", las=" + rotation.getId());
		return sb.append(")").toString();
	}
}
