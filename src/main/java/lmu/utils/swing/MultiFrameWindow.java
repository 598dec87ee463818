package lmu.utils.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;

/**
 * A window holding several internal frames, tiled side by side (in the order they were added) by
 * update().
 */
public class MultiFrameWindow extends JFrame {
	JDesktopPane desktop = new JDesktopPane();
	Vector<JInternalFrame> frames = new Vector<JInternalFrame>();

	public MultiFrameWindow() {
		setContentPane(desktop);
	}

	public void addFrame(JInternalFrame f, String name) {
		f.setTitle(name);
		f.setResizable(true);
		f.setMaximizable(true);
		f.setIconifiable(true);
		desktop.add(f);
		frames.add(f);
		f.setVisible(true);
	}

	/** the component in a new internal frame of the given title */
	public void addFrameComponent(Component c, String name) {
		JInternalFrame f = new JInternalFrame(name);
		f.getContentPane().add(c);
		f.pack();
		addFrame(f, name);
	}

	/** tiles the internal frames side by side over the window */
	public void update() {
		// Before the window is laid out the desktop can still have size 0; the frame's own size is
		// used then, and at least 1.
		int w = Math.max(1, desktop.getWidth() > 0 ? desktop.getWidth() : getWidth()), h = Math.max(1, desktop.getHeight() > 0 ? desktop.getHeight() : getHeight());
		// Division by frames.size() happens only inside the loop, so an empty window does nothing.
		// With w = 1000 and 3 frames, x is 0, 333 and 666, each 333 wide.
		for (int i = 0; i < frames.size(); i++)
			frames.get(i).setBounds(i * w / frames.size(), 0, w / frames.size(), h);
		desktop.revalidate();
		desktop.repaint();
	}

	/** also resizes the window and tiles its frames anew */
	@Override
	public void setPreferredSize(Dimension d) {
		super.setPreferredSize(d);
		// setSize is needed here so that update() tiles over the new size, not the old one.
		setSize(d);
		update();
	}
}
