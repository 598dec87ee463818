package lmu.utils.swing;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.Pair;
import lmu.utils.plotting.PlotCreator;

/**
 * An HTML page written piece by piece, with its images (plots) kept as files in a temporary
 * directory. The page is written to a file or shown in a window. Image links are relative (the
 * relative path of the image directory plus the file name) if a relative path is set, else
 * absolute file URLs.
 */
public class HTMLFrame {
	StringWriter buffer = new StringWriter();
	/**
	 * Everything goes to buffer, and getHTML flushes pw before reading it.
	 */
	PrintWriter pw = new PrintWriter(buffer);
	File tmpdir = null;
	String relative_path = null;
	int nimages = 0;

	public PrintWriter getWriter() {
		return pw;
	}

	public void printf(String format, Object... args) {
		pw.printf(format, args);
	}

	/** the directory the images are written to */
	public void setTempDir(File dir) {
		// The directory may already exist.
		dir.mkdirs();
		tmpdir = dir;
	}

	/** the path of the image directory as seen from the written page */
	public void setRelativePath(String path) {
		relative_path = path;
	}

	File getTempDir() {
		// Without setTempDir, a directory is created at the first image.
		if (tmpdir == null) {
			try {
				tmpdir = java.nio.file.Files.createTempDirectory("htmlframe").toFile();
			} catch (IOException e) {
				throw new RuntimeException("cannot create a temporary directory", e);
			}
		}
		return tmpdir;
	}

	String getSource(File f, boolean relative) {
		if (!relative)
			return f.toURI().toString();
		// A relative link without a relative path is the bare file name, so the image must lie
		// beside the page.
		return relative_path == null ? f.getName() : relative_path + "/" + f.getName();
	}

	/** a new image file of the given type, and its link */
	public Pair<String, File> createTmpImage(String suffix, boolean relative) {
		// Numbers count up per frame, so names never repeat within one directory: img0001.png,
		// img0002.png and so on.
		File f = new File(getTempDir(), String.format("img%04d.%s", ++nimages, suffix));
		return Pair.create(getSource(f, relative), f);
	}

	/** writes the creator's current plot to an image file; returns its link */
	public String createTmpPlot(PlotCreator pc, boolean relative) {
		Pair<String, File> p = createTmpImage("png", relative);
		pc.writeImage(p.getSecond());
		return p.getFirst();
	}

	public String createTmpPlot(PlotCreator pc) {
		// Links are relative only when a relative path is set.
		return createTmpPlot(pc, relative_path != null);
	}

	public String writeTmpImage(BufferedImage img) {
		Pair<String, File> p = createTmpImage("png", relative_path != null);
		ImageUtils.saveImage(img, p.getSecond());
		return p.getFirst();
	}

	String getHTML() {
		pw.flush();
		return "<html><body>\n" + buffer + "\n</body></html>\n";
	}

	public void writeHTML(File f) {
		PrintWriter out = FileUtils.getWriter(f);
		out.print(getHTML());
		out.close();
		// images linked by the relative path go to that directory beside the page
		File target = relative_path == null || tmpdir == null ? null : new File(f.getAbsoluteFile().getParentFile(), relative_path);
		if (target == null || target.getAbsoluteFile().equals(tmpdir.getAbsoluteFile()))
			return;
		target.mkdirs();
		try {
			// Every file in the image directory is copied, replacing files of the same name.
			for (File img : tmpdir.listFiles())
				java.nio.file.Files.copy(img.toPath(), new File(target, img.getName()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new RuntimeException("cannot copy the images to " + target, e);
		}
	}

	/** shows the page in a window */
	public void showHTML() {
		JEditorPane ep = new JEditorPane("text/html", getHTML());
		ep.setEditable(false);
		JFrame frame = new JFrame("HTML");
		frame.getContentPane().add(new JScrollPane(ep));
		frame.setSize(1000, 800);
		frame.setVisible(true);
	}
}
