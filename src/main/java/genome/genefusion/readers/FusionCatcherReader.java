/*
 * Converts a FusionCatcher candidate list into GeneFusion records holding the gene ids and
 * gene-local split positions. Rows whose 5' or 3' gene is missing from the annotation are dropped
 * and reported as skipped.
 */
package genome.genefusion.readers;

import genome.GTFAnnotation;
import genome.Gene;
import genome.GenomicUtils;
import genome.genefusion.GeneFusion;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.FileUtils;
import lmu.utils.UPair;
import lmu.utils.tuple.Tuple3;

public class FusionCatcherReader{
	static FileUtils.HeaderedReader r=FileUtils.getHeaderedReader("\t").add("Fusion_point_for_gene_1(5end_fusion_partner)", "sp1")
			.add("Fusion_point_for_gene_2(3end_fusion_partner)", "sp2").add("Gene_1_id(5end_fusion_partner)", "g1")
			.add("Gene_2_id(3end_fusion_partner)", "g2").add("Longest_anchor_found", "longest_archor");
	static FileUtils.Converter conv=new FileUtils.Converter();
	static FileUtils.StringSplitter sp=FileUtils.getRecordSplitter(":");
	 
	/**
	 * Splits the named field of the current record on ':' into string, integer and strand parts;
	 * read uses only the integer position. The converter and splitter are static and shared by
	 * every call.
	 */
	static Tuple3<String, Integer, Boolean> getGenomicPos(String field){
		conv.set(sp.split(r.getString(field)));
		return Tuple3.create(conv.toString(0), conv.toInt(1), GenomicUtils.getStrand(conv.toString(2)));
	}
	
	public static Vector<GeneFusion> read(GTFAnnotation annot, File f){
		String MN=METHOD.FUSIONCATCHER.n;
		Vector<GeneFusion> rv=new Vector<GeneFusion>();
		r.setSrc(f.getName());
		Iterator<String> it=FileUtils.getLineIterator(f);
		// The first line must be the header; no no-result marker is checked here.
		r.init(it.next());
		int nlines=0;
		while(it.hasNext()){
			r.setRecord(it.next());
			GeneFusion gf=new GeneFusion();
			nlines++;
			gf.method=MN;
			gf.gn_5end=r.getString("g1");
			Gene g1=annot.getGene(gf.gn_5end);
			gf.gn_3end=r.getString("g2");
			Gene g2=annot.getGene(gf.gn_3end);
			// Only method, gene ids and split are set; counts and score keep their defaults.
			if (g1==null || g2==null) continue;
			
			gf.split=UPair.createU(GenomicUtils.toLocal(getGenomicPos("sp1").get1(), g1), GenomicUtils.toLocal(getGenomicPos("sp2").get1(), g2));
			rv.add(gf);
		}
		
		int nskipped=nlines-rv.size();
		System.out.printf("fusioncatcher %s skipped: %d/%d lines\n", f.getAbsolutePath(), nskipped, nlines);
		return rv;
	}
}
