/*
 * Plots p-value distributions for subset comparisons, one plot pair per p-value method. Entries
 * are grouped by condition pair, and the method names are taken from the first entry and sorted.
 * For each method, the p-values are gathered per condition pair, values of exactly 1 are dropped,
 * and the result is plotted twice.
 */
package ms.MS_EmpiReS1_0;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;

import lmu.utils.MapBuilder;
import lmu.utils.ObjectGetter;
import lmu.utils.plotting.PlotCreator;

public class VisualizePvals {

	
	public static void visualize(Vector<TPairSubsetInfo> tpivec, String name) {
		// Calls the full overload with no filters, filter names or output folder.
		visualize(tpivec, name, null, null,null);
	}
	
	
	public static void visualize(Vector<TPairSubsetInfo> tpivec, String name,Vector<ObjectGetter.Filterer<TPairSubsetInfo>> tpifilts, Vector<String> filtnames,File outdir) {
		PlotCreator pc = new PlotCreator();
		HashMap<String,Vector<TPairSubsetInfo>> condpair2tpivec = new HashMap<>();
		ObjectGetter.apply(tpivec,(t)->MapBuilder.updateV(condpair2tpivec, t.condpair,t));
		
		// tpivec must not be empty, since get(0) would throw; every entry is assumed to carry the
		// same method keys as the first.
		Vector<String> allpmethods = ObjectGetter.sort(ObjectGetter.toVector(tpivec.get(0).method2pval.keySet()),(m)->m);
		ObjectGetter.apply(allpmethods,(m)->plot_pvals(condpair2tpivec, name, m));
	}
	
	public static void plot_pvals(HashMap<String, Vector<TPairSubsetInfo>> conpair2tpivec,String name, String method) {
		plot_pvals(conpair2tpivec, name, method,null);
	}
	
	public static void plot_pvals(HashMap<String, Vector<TPairSubsetInfo>> conpair2tpivec,String name, String method, File outdir) {
		HashMap<String,Vector<Double>> cond2pvals = new HashMap<>();
		for(String condpair:conpair2tpivec.keySet()) {
			Vector<Double> pvals_local = ObjectGetter.map(conpair2tpivec.get(condpair), (t)->t.method2pval.get(method));
			// P-values of exactly 1.0 are dropped before plotting.
			pvals_local.removeIf((p)->p==1d);
			pvals_local.contains(1d);
			cond2pvals.put(condpair,pvals_local);
		}
		// The same distributions are plotted once with the flag false and once with it true, under
		// the name suffixed by the method.
		HelpFuns_MS_EmpiReS.plot_pval_dists(cond2pvals, name + "_" + method, false,outdir);
		HelpFuns_MS_EmpiReS.plot_pval_dists(cond2pvals, name + "_" + method, true,outdir);
		
	}
}
