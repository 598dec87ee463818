/*
 * Writes the shared header when constructed, then one report line per region passed to handle,
 * forwarding the controller and the exclusion flag. close must be called to flush and release the
 * file.
 */
package genome.reads.readcount;

import java.io.File;
import java.io.PrintWriter;

import lmu.utils.FileUtils;
import lmu.utils.ObjectGetter;

public class MultiIsoformWriterHandler implements ObjectGetter.Handler<MultiIsoformRegionCount> {
	PrintWriter g_w;
	GeneFragController gfc;
	boolean exclude_overlapping = false;
	public MultiIsoformWriterHandler( File f, GeneFragController gfc ){
		this(f, gfc, false);
	}
	public MultiIsoformWriterHandler( File f, GeneFragController gfc, boolean exclude_overlapping ){
		g_w = FileUtils.getWriter(f);
		g_w.print(MultiIsoformRegionCount.HEADER.getFirst());
		this.gfc = gfc;
		this.exclude_overlapping = exclude_overlapping;
	}
	public void handle(MultiIsoformRegionCount gc) {
		// In exclusion mode, only regions that hold multigene fragments are written.
		if(exclude_overlapping && !gc.gotOverlapping()) return;
		gc.report(g_w, gfc, exclude_overlapping);
	}
	public void close(){ g_w.close(); }
}
