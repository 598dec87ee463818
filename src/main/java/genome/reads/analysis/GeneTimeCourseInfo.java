/*
 * Holds one gene's key tuple per time course and a double per pair of time courses. It renders a
 * collection of these as a DataTable whose columns follow the names and pairs listed in
 * RNASeqInfo.
 */
package genome.reads.analysis;

import java.util.Collection;
import java.util.HashMap;

import lmu.utils.DataTable;
import lmu.utils.DataTable.HeaderGetterManager;
import lmu.utils.Tuple;
import lmu.utils.UPair;

import static lmu.utils.DataTable.buildHeader;
import static lmu.utils.DataTable.buildTable;

public class GeneTimeCourseInfo {
	public GeneTimeCourseInfo(String gene) {
		super();
		this.gene = gene;
	}
	String gene;
	HashMap<String,Tuple> tc2key=new HashMap<String,Tuple>();
	HashMap<UPair<String>,Double> tcpair2ds=new HashMap<UPair<String>,Double>();
	/**
	 * Creates and inserts a new entry only when id is absent, so repeated calls share one object.
	 */
	public static GeneTimeCourseInfo getOrAdd(HashMap<String,GeneTimeCourseInfo> m,String id) {
		GeneTimeCourseInfo rv=m.get(id);
		if(rv!=null) return rv;
		else m.put(id,rv=new GeneTimeCourseInfo(id));
		return rv;
	}
	public static DataTable toTable(Collection<GeneTimeCourseInfo> genes, RNASeqInfo rsi) {
		HeaderGetterManager<GeneTimeCourseInfo> hgm=buildHeader("id",(GeneTimeCourseInfo gti)->gti.gene)
			.add("symbol",gti->rsi.id2symbol.get(gti.gene));
		// A gene without an entry for a name or pair gets null in that cell.
		for(String tc:rsi.tcnames) hgm.add(tc,gti->gti.tc2key.get(tc));
		for(UPair<String> up:rsi.tcdiffs) hgm.add(String.format("%s vs %s", up.getFirst(),up.getSecond()),gti->gti.tcpair2ds.get(up));
		return buildTable(genes,hgm);
	}
}
