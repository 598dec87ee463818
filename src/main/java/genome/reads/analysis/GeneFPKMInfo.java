/*
 * Reads a tab-separated gene table of per-replicate read counts and groups the replicate columns
 * into conditions. It then scales each gene's counts by its condition's TOTAL row, giving reads
 * per million. The first readGeneInfos derives conditions from column names and passes them to the
 * second. The second parses the rows, keeps TOTAL apart, builds a GeneFPKMInfo for every other row
 * and normalizes each one.
 */
package genome.reads.analysis;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Vector;

import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.FileUtils.HeaderedReader;
import lmu.utils.FileUtils.StringSplitter;
import lmu.utils.MapBuilder;

import static lmu.utils.ObjectGetter.apply;
import static lmu.utils.ObjectGetter.applyIndex;
import static lmu.utils.ObjectGetter.filter_and_map;
import static lmu.utils.ObjectGetter.map;
import static lmu.utils.ObjectGetter.toSet;
import static lmu.utils.StringUtils.join;
import static lmu.utils.StringUtils.slice;

public class GeneFPKMInfo {
	public String gene,symbol;
	public HashMap<String,Vector<Double>> cond2infos=null;
	int length;
	public GeneFPKMInfo(String id,String symbol,int length,HashMap<String,Vector<Double>> c2v) {
		gene=id;
		this.symbol=symbol;
		this.length=length;
		cond2infos=c2v;
	}
	
	/**
	 * Divides each replicate value in place by the matching entry of c2v; keys and replicate order
	 * come from the same cond2reps as this gene's vectors, so indices line up.
	 */
	void normalize(HashMap<String,Vector<Double>> c2v) {
		for(Entry<String,Vector<Double>> e:c2v.entrySet()) {
			String c=e.getKey();
			Vector<Double> norm=e.getValue();
			Vector<Double> values=cond2infos.get(c);
			applyIndex(norm.size(),i->{ Double d=values.set(i,values.get(i).doubleValue()/norm.get(i)); });
		}
	}

	final static String READSUFFIX=".reads";
	public static HashMap<String,GeneFPKMInfo> readGeneInfos(File gtsv, HashMap<String,String> gene2biotype){
		Vector<String> headers=FileUtils.getHeaders(gtsv);
		// Samples are the headers ending in ".reads" with that suffix removed, so "wt.1.reads"
		// gives sample "wt.1".
		Vector<String> samples=filter_and_map(headers,h->h.endsWith(READSUFFIX),h->h.substring(0, h.length()-READSUFFIX.length()));
		System.out.printf("%s got %d samples: %s\n",gtsv.getName(),samples.size(),samples);

		StringSplitter SP=FileUtils.getRecordSplitter(".");
		HashMap<String,Vector<String>> cond2samples=new HashMap<String,Vector<String>>();
		for(String s:samples) {
			String[] sp=SP.split(s);
			// The condition drops only the last dot-separated part, so "wt.1" belongs to "wt" and
			// "ko.a.2" to "ko.a".
			String cond=join(".",slice(sp,0,sp.length-1));
			MapBuilder.updateV(cond2samples,cond,s);
		}
		System.out.printf("%s\ncondmap: %s\n",gtsv.getAbsolutePath(),cond2samples);
		return readGeneInfos(gtsv,cond2samples,gene2biotype);
	}
	
	public static HashMap<String,GeneFPKMInfo> readGeneInfos(File f,HashMap<String,Vector<String>> cond2reps,HashMap<String,String> gene2biotype){
		
		HashSet<String> headers=toSet(FileUtils.getHeaders(f,"\t"));
		// Biotypes are recorded only when a map was passed and the file has a "type" column; the
		// TOTAL row's type is stored as well.
		boolean gotbiotype=gene2biotype!=null && headers.contains("type");
		HeaderedReader hr=FileUtils.getHeaderedReader("\t")
				.add("geneid").add("symbol").add("covered_or_annotated_length","length");
		if(gotbiotype) hr.add("type");
				
		System.out.printf("%s headers: %s gotbio: %s\n", f,headers,gotbiotype);
		apply(cond2reps.values(),v->apply(v,s->hr.add(s+".frags")));
		apply(cond2reps.values(),v->apply(v,s->hr.add(s+".reads")));
		Iterator<String> it=FileUtils.getLineIterator(f);
		hr.init(it.next());
		HashMap<String,GeneFPKMInfo> rv=new HashMap<String,GeneFPKMInfo>();
		HashMap<String,Vector<Double>> TOTAL=null;
		while(it.hasNext()) {
			hr.setRecord(it.next());
			String id=hr.getString("geneid");
			if(gotbiotype) gene2biotype.put(id,hr.getString("type"));
			// The row with geneid "TOTAL" becomes the normalizer rather than a gene, and its
			// length column is never read.
			boolean total=id.equals("TOTAL");
			double length=total?1.0e10:hr.getDbl("length");
			HashMap<String,Vector<Double>> c2v=new HashMap<String,Vector<Double>>();
			for(Entry<String,Vector<String>> e:cond2reps.entrySet()) {
				c2v.put(e.getKey(), map(e.getValue(),s->hr.getDbl(s+".reads")));
				// For TOTAL the raw counts are replaced by counts in millions, so a gene with 500
				// reads in a replicate whose TOTAL is 25,000,000 later gets 500/25 = 20.
				if(total) {
					c2v.put(e.getKey(), map(e.getValue(),s->hr.getDbl(s+".reads")/1.0e6));
					System.out.printf("cond: %s frags: %s in map: %s\n",e.getKey(),map(e.getValue(),s->hr.getDbl(s+".reads")),c2v.get(e.getKey()));
				}
			}
			if(total) TOTAL=c2v; else {				
				rv.put(id, new GeneFPKMInfo(id,hr.getString("symbol"),(int)length,c2v));				
			}
		}
		if(TOTAL==null) throw new FRuntimeException("cannot find TOTAL in %s (%d genes read)", f.getAbsolutePath(),rv.size());
		HashMap<String,Vector<Double>> T=TOTAL;
		System.out.printf("will normalize with %s\n",T);
		apply(rv.values(), g->g.normalize(T));
		return rv;
	}
}
