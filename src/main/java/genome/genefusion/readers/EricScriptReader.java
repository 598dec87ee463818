/*
 * Converts an EricScript result table into GeneFusion records, mapping its column names to short
 * keys through a static reader shared across calls. Rows whose gene ids are not in the annotation
 * are dropped, breakpoints become gene-local positions, and a skipped-line count is printed.
 */
package genome.genefusion.readers;

import genome.GTFAnnotation;
import genome.Gene;
import genome.GenomicUtils;
import genome.genefusion.GeneFusion;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.FileUtils;
import lmu.utils.UPair;
import lmu.utils.tuple.Tuple3;

public class EricScriptReader {
	static FileUtils.HeaderedReader r=FileUtils.getHeaderedReader("\t").add("GeneName1", "gsym1").add("GeneName2", "gsym2").add("EnsemblGene2", "g2")
			.add("EnsemblGene1", "g1").add("EnsemblGene2", "g2").add("chr1", "ch1").add("chr2", "ch2")
			.add("strand1", "s1").add("strand2", "s2").add("Breakpoint1", "sp1").add("Breakpoint2", "sp2")
			.add("crossingreads", "junctions").add("spanningreads", "mates").add("EricScore", "score");
	
	public static Vector<GeneFusion> read(GTFAnnotation annot, HashMap<String, HashSet<String>> symbol2genes, File f){
		Vector<GeneFusion> vgf=new Vector<GeneFusion>();
		r.setSrc(f.getName());
		Iterator<String> it=FileUtils.getLineIterator(f);
		String header=it.next();
		// A first line equal to this message means an empty result, before any header parsing.
		if (header.equals("No Chimeric Transcript found!")) return new Vector<>();
			
		r.init(header);
		int nlines=0;
		while(it.hasNext()){
			nlines++;
			r.setRecord(it.next());
			GeneFusion gf=new GeneFusion();
			gf.method=METHOD.ERICSCRIPT.n;
			
			gf.gn_3end=r.getString("g2");
			gf.gn_5end=r.getString("g1");
			Gene g1=annot.getGene(gf.gn_5end);
			Gene g2=annot.getGene(gf.gn_3end);
			// Skipped rows still count in nlines, so they appear in the skipped total.
			if (g1==null || g2==null) continue;
			gf.gn5_symbol=r.getString("gsym1");
			gf.gn3_symbol=r.getString("gsym2");
			
			Tuple3<String, Integer, Boolean> gp1=Tuple3.create(r.getString("ch1"), r.getInt("sp1", -1), GenomicUtils.getStrand(r.getString("s1")));
			Tuple3<String, Integer, Boolean> gp2=Tuple3.create(r.getString("ch2"), r.getInt("sp2", -1), GenomicUtils.getStrand(r.getString("s2")));
			// Prints each breakpoint in genomic and in gene-local form.
			System.out.printf("gene1: %s split: %s local: %s\n", g1.getLocationInfo(), gp1, GenomicUtils.toLocal(r.getInt("sp1", -1), g1));
			System.out.printf("gene2: %s split: %s local: %s\n", g2.getLocationInfo(), gp2, GenomicUtils.toLocal(r.getInt("sp2", -1), g2));
			
			// A missing breakpoint is read as -1 before conversion to the gene's local coordinate.
			gf.split=UPair.createU(GenomicUtils.toLocal(r.getInt("sp1", -1), g1), GenomicUtils.toLocal(r.getInt("sp2", -1), g2));
			gf.num_junction_frags=r.getInt("junctions");
			gf.num_spanning_frags=r.getInt("mates");
			gf.score=r.getDbl("score");
			
			vgf.add(gf);
		}
		
		// For example, 10 data lines with 7 kept print "skipped: 3/10".
		int nskipped=nlines-vgf.size();
		System.out.printf("ericscript %s skipped: %d/%d lines\n", f.getAbsolutePath(), nskipped, nlines);
		return vgf;
	}
}
