/*
 * Reads, writes, builds and displays BufferedImages. Saving picks the format from the file
 * extension and, for formats other than png, first flattens images with alpha onto white; reading
 * turns a null result or an IOException into an FRuntimeException. getWhiteImage gives the blank
 * canvas used by the text images, by concatenation and by that flattening step. ImageFrame shows
 * an image in a scroll pane, sized to fit the screen, and passes clicks on it to its registered
 * handlers in the order they were added.
 */
package lmu.utils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

/** BufferedImage helpers: reading, saving, concatenating and showing images */
public class ImageUtils {

	public interface ImageClickHandler {
		/** x, y: the clicked position in the image */
		public void onClicked(int x, int y, MouseEvent e);
	}

	/** a frame showing an image, click handlers get the clicked image position */
	public static class ImageFrame extends JFrame {
		JLabel label = new JLabel();
		Vector<ImageClickHandler> handlers = new Vector<ImageClickHandler>();

		public ImageFrame(String title, BufferedImage img) {
			super(title);
			label.setHorizontalAlignment(SwingConstants.LEFT);
			label.setVerticalAlignment(SwingConstants.TOP);
			// The listener sits on the label, and the icon is aligned to the top left, so the
			// event position matches the pixel position in the image.
			label.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					for (ImageClickHandler h : handlers)
						h.onClicked(e.getX(), e.getY(), e);
				}
			});
			getContentPane().add(new JScrollPane(label));
			// setImage packs and sizes the frame, so it must run before setVisible for the frame
			// to open at its final size.
			setImage(img);
			setVisible(true);
		}

		public void setImage(BufferedImage img) {
			label.setIcon(new ImageIcon(img));
			// pack sizes the frame to the new icon's preferred size, and the result is then
			// clamped to the screen, with the scroll pane covering the rest. For example, a 3000
			// wide image on a 1920 wide screen gives a 1920 wide frame.
			label.revalidate();
			pack();
			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			setSize(Math.min(getWidth(), screen.width), Math.min(getHeight(), screen.height));
			repaint();
		}

		public ImageFrame addHandler(ImageClickHandler h) {
			handlers.add(h);
			// Returning the frame lets handlers be chained right after showImage.
			return this;
		}
	}

	/** an image of a line of text */
	public static class TextImage {
		BufferedImage img;

		public TextImage(String text) {
			// A 1x1 scratch image only supplies a Graphics with the default font, so the text can
			// be measured before the real size is known.
			Graphics2D g = getWhiteImage(1, 1).createGraphics();
			Pair<Integer, Integer> d = getDrawnTextDimension(g, text);
			g.dispose();
			// The image has a margin of 5 px at left and right and 3 px at top and bottom. Text
			// measuring 40x15 gives a 50x21 image, with the baseline at 3 plus the ascent.
			img = getWhiteImage(d.getFirst() + 10, d.getSecond() + 6);
			g = img.createGraphics();
			g.setColor(Color.BLACK);
			g.drawString(text, 5, 3 + g.getFontMetrics().getAscent());
			g.dispose();
		}

		public BufferedImage getImage() {
			return img;
		}
	}

	public static TextImage getTextImage(String text) {
		return new TextImage(text);
	}

	/** shows the image in a new frame; closing it ends the program if exit_on_close is set */
	public static ImageFrame showImage(String title, BufferedImage img, boolean exit_on_close) {
		ImageFrame f = new ImageFrame(title, img);
		f.setDefaultCloseOperation(exit_on_close ? WindowConstants.EXIT_ON_CLOSE : WindowConstants.DISPOSE_ON_CLOSE);
		return f;
	}

	public static ImageFrame showImage(String title, BufferedImage img) {
		return showImage(title, img, false);
	}

	/** saves in the format of the file extension (png if there is none known); no image (nothing plotted) writes nothing */
	public static void saveImage(BufferedImage img, File f) {
		if (img == null)
			return;
		String n = f.getName().toLowerCase();
		// The extension is matched case-insensitively, so "a.JPEG" is written as jpg. An unknown
		// extension such as ".tif" still writes png data under that name.
		String fmt = n.endsWith(".jpg") || n.endsWith(".jpeg") ? "jpg" : n.endsWith(".gif") ? "gif" : n.endsWith(".bmp") ? "bmp" : "png";
		BufferedImage out = img;
		// Drawing onto an opaque white rgb copy turns transparent areas white before the image
		// reaches a non-png writer.
		if (!fmt.equals("png") && img.getColorModel().hasAlpha()) {
			out = getWhiteImage(img.getWidth(), img.getHeight());
			out.getGraphics().drawImage(img, 0, 0, null);
		}
		try {
			// ImageIO.write returns false when no writer fits the image and format, and that case
			// is raised as an error instead of leaving no file.
			if (!ImageIO.write(out, fmt, f))
				throw new FRuntimeException("no writer for %s images: %s", fmt, f);
		} catch (IOException ie) {
			throw new FRuntimeException("i/o error: %s while saving image to %s", ie, ie.getMessage(), f);
		}
	}

	public static BufferedImage readImage(File f) {
		try {
			BufferedImage img = ImageIO.read(f);
			// ImageIO.read returns null when no registered reader recognizes the data, so that
			// case is raised as well.
			if (img == null)
				throw new FRuntimeException("cannot read image from %s", f);
			return img;
		} catch (IOException ie) {
			throw new FRuntimeException("i/o error: %s while reading image from %s", ie, ie.getMessage(), f);
		}
	}

	public static BufferedImage readImage(byte[] data) {
		try {
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
			if (img == null)
				throw new FRuntimeException("cannot read image from %d bytes", data.length);
			return img;
		} catch (IOException ie) {
			throw new FRuntimeException("i/o error: %s while reading image", ie, ie.getMessage());
		}
	}

	/** a white (rgb) image */
	public static BufferedImage getWhiteImage(int w, int h) {
		// Sizes are clamped to at least 1 because BufferedImage rejects zero sizes. An empty
		// concat therefore yields a 1x1 white image.
		BufferedImage img = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.dispose();
		return img;
	}

	/** width and height of the text drawn with the current font of g */
	public static Pair<Integer, Integer> getDrawnTextDimension(Graphics2D g, String text) {
		FontMetrics fm = g.getFontMetrics();
		return Pair.create(fm.stringWidth(text), fm.getHeight());
	}

	/** the images (nulls are left out) side by side (horizontal) or one below the other on white */
	static BufferedImage concat(Collection<? extends BufferedImage> imgs, boolean horizontal) {
		// The first pass sizes the canvas. Images 100x50 and 80x70 give 180x70 side by side, or
		// 100x120 stacked, and smaller images leave white space.
		int w = 0, h = 0;
		for (BufferedImage i : imgs) {
			if (i == null)
				continue;
			w = horizontal ? w + i.getWidth() : Math.max(w, i.getWidth());
			h = horizontal ? Math.max(h, i.getHeight()) : h + i.getHeight();
		}
		BufferedImage rv = getWhiteImage(w, h);
		Graphics g = rv.getGraphics();
		// pos is the running offset along the joining axis. Nulls are skipped in both passes, so
		// the offsets agree with the size computed above.
		int pos = 0;
		for (BufferedImage i : imgs) {
			if (i == null)
				continue;
			g.drawImage(i, horizontal ? pos : 0, horizontal ? 0 : pos, null);
			pos += horizontal ? i.getWidth() : i.getHeight();
		}
		g.dispose();
		return rv;
	}

	public static BufferedImage concat(Collection<? extends BufferedImage> imgs) {
		return concat(imgs, true);
	}

	public static BufferedImage concat(BufferedImage... imgs) {
		return concat(ObjectGetter.toVector(imgs), true);
	}

	public static BufferedImage vconcat(Collection<? extends BufferedImage> imgs) {
		return concat(imgs, false);
	}

	public static BufferedImage vconcat(BufferedImage... imgs) {
		return concat(ObjectGetter.toVector(imgs), false);
	}
}
