/*
 * Turns a vector of ZscoreInfo results into a volcano plot, written in several formats, and into a
 * DataTable with one row per result. Both read the fold change and the FDR of each result; the
 * table also holds the p-value and a combined z-score.
 */
package empiRe;

import java.awt.Color;
import java.io.File;
import java.util.Vector;

import lmu.utils.DataTable;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.plotting.PlotCreator;
import ms.diffexp.ZscoreInfo;

/**
 * Plots and tables of differential results.
 */
public class PlotsAndTables {

	/** log2 fold change against -log10(FDR), FDR <= 0.05 in red; written to outdir/title_volcano.* */
	public static void volcano_plot(Vector<ZscoreInfo> res, String title, File outdir) {
		PlotCreator pc = new PlotCreator();
		// The FDR is clamped at 1e-16, so an FDR of 0 is drawn at height 16 instead of at an
		// infinite height.
		pc.scatter("all", res, (z) -> z.getFC(), (z) -> -NumUtils.logN(Math.max(1e-16, z.fdr), 10));
		pc.scatter("FDR <= 0.05", ObjectGetter.filter(res, (z) -> z.fdr <= 0.05), (z) -> z.getFC(), (z) -> -NumUtils.logN(Math.max(1e-16, z.fdr), 10)).setColor(Color.RED);
		// Marks the height -log10(0.05), about 1.3, at which the red points begin.
		pc.abline("", null, -NumUtils.logN(0.05, 10), null, null);
		pc.setLabels("log2(FC)", "-log10(FDR)", "topleft");
		pc.setTitle(title);
		pc.writeInMultipleFormats(new File(outdir, title + "_volcano"));
		pc.getImage(true);
	}

	public static DataTable toTable(Vector<ZscoreInfo> res) {
		// The z-score column is zsum divided by sqrt(sdsum), and 0 when sdsum is not positive; for
		// example, zsum 3 and sdsum 4 give 1.5.
		return DataTable.buildTable(res, DataTable.<ZscoreInfo>buildHeader("id", (z) -> z.mes.getId())
				.add("log2FC", (z) -> z.getFC())
				.add("zscore", (z) -> z.sdsum > 0 ? z.zsum / Math.sqrt(z.sdsum) : 0d)
				.add("pval", (z) -> z.getPval())
				.add("fdr", (z) -> z.fdr));
	}
}
