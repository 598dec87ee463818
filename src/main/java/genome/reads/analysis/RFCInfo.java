/*
 * Loads per-gene replicate-pair fold-change results for conditions c1 and c2. readData asks for
 * "geneid" plus four columns for each pair in samplepairs, so samplepairs must be filled before it
 * is called. Each row becomes a GeneInfo holding one RepPairInfo per pair, and every gene then
 * gets calcSampleCount2BestInfos.
 */
package genome.reads.analysis;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.FileUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.UPair;

public class RFCInfo {
	File f;
	String mapper;
	String c1,c2;
	Ranking<UPair<String>,String> ranking=null;
	
	Vector<UPair<String>> samplepairs = new Vector<>();
	HashMap<UPair<String>, Vector<Double>> sp2dist = new HashMap<>();
	int minnum=0;
	HashMap<String,GeneInfo> data;
	public String toString() {
		// Counts distinct first and second samples, e.g. pairs (a,x), (a,y), (b,x) print "2 x 2 =
		// 3 pairs".
		return String.format("%s / %s %d x %d = %d pairs",c1,c2,ObjectGetter.mapToSet(samplepairs, p -> p.getFirst()).size(),
		ObjectGetter.mapToSet(samplepairs, p -> p.getSecond()).size(),		
		samplepairs.size());
	}
	public void readData(File f) {
		System.out.printf("read %s\n",f.getName());
		data = new HashMap<>();
		FileUtils.HeaderedReader hr = FileUtils.getHeaderedReader("\t").add("geneid");
		Vector<String> prefs = new Vector<>();
		for (UPair<String> spair: samplepairs) {
			// For c1 "A", c2 "B" and the pair (1,2), the prefix is "A.1_vs_B.2.", which gives
			// columns such as "A.1_vs_B.2.fc_lower".
			String pref = String.format("%s.%s_vs_%s.%s.",c1,spair.getFirst(),c2,spair.getSecond());
			prefs.add(pref);
			for (String suff: ObjectGetter.toVector("fc_lower","fc_upper","adjpval","nonsig.adjpval")) {
				hr.add(pref+suff);
			}
		}
		Iterator<String> it = FileUtils.getLineIterator(f);
		// The first line is the header, and it must be read before any record.
		hr.init(it.next());
		while (it.hasNext()) {
			hr.setRecord(it.next());
			GeneInfo gi = new GeneInfo(hr.getString("geneid"));
			data.put(gi.id, gi);
			// prefs was built in the same order as samplepairs, so index i matches a pair with its
			// column prefix.
			for (int i = 0; i < prefs.size(); i++) {
				gi.infos.add(new RepPairInfo(hr,samplepairs.get(i),prefs.get(i)));
			}
		}
		HashSet<String> s1samples = ObjectGetter.mapToSet(samplepairs, p -> p.getFirst());
		HashSet<String> s2samples = ObjectGetter.mapToSet(samplepairs, p -> p.getSecond());
		System.out.printf("%s: got %d data %d x %d samples\n",this,data.size(),s1samples.size(),s2samples.size());
		// The upper bound passed is the smaller of the two distinct sample counts.
		ObjectGetter.apply(data.values(),g -> g.calcSampleCount2BestInfos(1,Math.min(s1samples.size(),s2samples.size())));
	}
	
}
