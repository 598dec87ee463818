/*
 * Runs a Swing tool inside the test JVM. It calls main by reflection and lets the event queue
 * settle. It then selects the first row of every table and clicks each button whose text matches.
 * Finally it paints every showing window into an image keyed by title and disposes of all windows.
 * Without a display the assumption skips the test instead of failing it.
 */
package genome.utils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;

/** runs a Swing tool's main here (under a display), selects row 0 of its tables, clicks the button (if any); title -> picture of each window, closed after */
public class SwingJob
{
	public static LinkedHashMap<String, BufferedImage> run(Class<?> main, String button, String... args) throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run -a)");
		// The (Object) cast passes args as the single String[] parameter; without it, invoke would
		// spread the array as varargs.
		main.getMethod("main", String[].class).invoke(null, (Object) args);
		settle();
		SwingUtilities.invokeAndWait(() -> {
			// The first pass, with null, only selects table rows. The second pass clicks the named
			// button; when button is null, the second pass repeats the selection and clicks
			// nothing.
			for (String b : new String[] { null, button })
				for (Window w : Window.getWindows())
					visit(w, b);
		});
		settle();
		LinkedHashMap<String, BufferedImage> rv = new LinkedHashMap<>();
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing()) {
					BufferedImage bi = new BufferedImage(w.getWidth(), w.getHeight(), BufferedImage.TYPE_INT_RGB);
					w.paint(bi.getGraphics());
					String t = w instanceof Frame ? ((Frame) w).getTitle() : "";
					// A title already taken gets #<current size> appended. For example, a second
					// window titled "x" after two entries becomes "x#2".
					rv.put(rv.containsKey(t) ? t + "#" + rv.size() : t, bi);
				}
				// Every window is disposed, shown or not, so none of the tool's windows stay open
				// after run returns.
				w.dispose();
			}
		});
		return rv;
	}

	static void settle() throws Exception
	{
		// Three rounds of waiting for the event queue plus 500 ms of sleep, about 1.5 s in all,
		// give time for windows opened by later events.
		for (int i = 0; i < 3; i++) {
			SwingUtilities.invokeAndWait(() -> {});
			Thread.sleep(500);
		}
	}

	static void visit(Component c, String button)
	{
		if (button == null && c instanceof JTable && ((JTable) c).getRowCount() > 0)
			((JTable) c).setRowSelectionInterval(0, 0);
		if (button != null && c instanceof AbstractButton && button.equals(((AbstractButton) c).getText()))
			((AbstractButton) c).doClick();
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents())
				visit(k, button);
	}

	/** pixels of the colour */
	public static int count(BufferedImage bi, int rgb)
	{
		int n = 0;
		for (int x = 0; x < bi.getWidth(); x++)
			for (int y = 0; y < bi.getHeight(); y++)
				if ((bi.getRGB(x, y) & 0xffffff) == rgb) n++;
		return n;
	}
}
