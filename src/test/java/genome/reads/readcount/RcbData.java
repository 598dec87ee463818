/*
 * Builds once per JVM the shared data that the readcount_b tests read, in a temp dir deleted at
 * exit. It converts six SAM files to BAMs, runs CountExtractor per sample, runs
 * SpliceInfoExtractor on A1, then SpliceVariantDownSampler and ReadCountDownSampler, and writes a
 * GTF whose chromosome names lack "chr". local copies a resource with its readcount_b_out paths
 * pointed at that dir, so each call needs dir(). rows collects ObjectGetter rows from the tables
 * of open Swing windows and closes every window.
 */
package genome.reads.readcount;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import genome.utils.TestBams;
import lmu.utils.ObjectGetter;

/** the inputs of src/test/resources/readcount_b made as its README prep lines do, once per JVM, in a temp dir standing for readcount_b_out */
public class RcbData
{
	/**
	 * A relative path, so these tests must run from the project root.
	 */
	public static final String R = "src/test/resources/readcount_b/";
	/**
	 * Null until dir() finishes; a build that throws leaves it null, so the next call starts again
	 * in a new temp dir.
	 */
	static File dir;

	/**
	 * synchronized so that tests run in parallel cannot build the data twice.
	 */
	public static synchronized File dir() throws Exception
	{
		if (dir != null) return dir;
		File d = Files.createTempDirectory("readcount_b_out").toFile();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			// Reverse order puts children before their parents, so each directory is empty by the
			// time it is deleted; any failure is ignored.
			try (var s = Files.walk(d.toPath())) { s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete()); } catch (Exception e) {}
		}));
		for (String s : new String[] { "A1", "A2", "B1", "B2", "fc1", "fc2" })
			TestBams.bam(R + s + ".sam", d, s);
		// Each of the four samples gets its own directory, named after it, for the CountExtractor
		// output, with -frstrand true.
		for (String s : new String[] { "A1", "A2", "B1", "B2" }) {
			new File(d, s).mkdir();
			CountExtractor.main(new String[] { "-bam", d + "/" + s + ".bam", "-gtf", R + "genes.gtf", "-frstrand", "true", "-od", d + "/" + s });
		}
		// SpliceVariantDownSampler reads A1.splice.tsv as its targets, so this step must come
		// first.
		SpliceInfoExtractor.main(new String[] { "-bam", d + "/A1.bam", "-org", "small", "-frstrand", "true", "-o", d + "/A1.splice.tsv" });
		SpliceVariantDownSampler.main(new String[] { "-org", "small", "-samples", R + "samples.tsv", "-basedir", d.getPath(), "-targets", d + "/A1.splice.tsv", "-nthreads", "1", "-o", d + "/splicecounts.tsv" });
		// The ds output directory is created before ReadCountDownSampler is given it.
		new File(d, "ds").mkdir();
		ReadCountDownSampler.main(new String[] { "-gtf", R + "genes.gtf", "-samples", R + "samples.tsv", "-basedir", d.getPath(), "-conditions", R + "conditions.tsv", "-nthreads", "1", "-nosplicanalysis", "-o", d + "/ds" });
		// (?m) makes ^ match at the start of each line, so the leading "chr" of every GTF line is
		// removed.
		Files.writeString(new File(d, "nochr.gtf").toPath(), Files.readString(new File("src/test/resources/genome/small.gtf").toPath()).replaceAll("(?m)^chr", ""));
		// Assigned only once every step has succeeded.
		return dir = d;
	}

	/** the resource f with readcount_b_out replaced by the data dir, in that dir */
	public static String local(String f) throws Exception
	{
		File o = new File(dir(), f);
		// Overwrites any earlier copy of the same file in the data dir.
		Files.writeString(o.toPath(), Files.readString(new File(R + f).toPath()).replace("readcount_b_out", dir().getPath()));
		return o.getPath();
	}

	/** the rows of the table of the open windows whose rows have the header h; the windows are closed after */
	public static Vector<ObjectGetter> rows(String h) throws Exception
	{
		Vector<JTable> v = new Vector<>();
		// Windows that are still not open after this one-second pause are not seen.
		Thread.sleep(1000);
		// invokeAndWait runs the walk on the event thread and blocks until it ends; every window
		// is disposed, even one with no matching table.
		SwingUtilities.invokeAndWait(() -> {
			for (java.awt.Window w : java.awt.Window.getWindows()) {
				find(w, v);
				w.dispose();
			}
		});
		Vector<ObjectGetter> rv = new Vector<>();
		// Only column 0 is read; rows whose cell is not an ObjectGetter or lacks header h are
		// skipped.
		for (JTable t : v)
			for (int r = 0; r < t.getRowCount(); r++)
				if (t.getValueAt(r, 0) instanceof ObjectGetter && ((ObjectGetter) t.getValueAt(r, 0)).gotHeader(h)) rv.add((ObjectGetter) t.getValueAt(r, 0));
		return rv;
	}

	/**
	 * Depth-first walk that adds tables nested at any depth; a JTable is also a Container, so its
	 * children are searched too.
	 */
	static void find(java.awt.Component c, Vector<JTable> v)
	{
		if (c instanceof JTable) v.add((JTable) c);
		if (c instanceof java.awt.Container)
			for (java.awt.Component k : ((java.awt.Container) c).getComponents()) find(k, v);
	}
}
