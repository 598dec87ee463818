/*
 * Compares the mapping context of four aligners for one sample directory. For each aligner it
 * loads <name>.bam.ctxml and takes the genome set with up to mismatch level 3, and it writes the
 * union of these sets to combined.ctxml. With option i it adds a fifth set, "CS", made of the read
 * ids named in a BAM file. It then computes the intersection size for each selection of two or
 * more sets and draws them as a Venn diagram, which is saved to o or else shown in a window.
 */
package genome.genefusion;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.AutoResizeBitSet;
import lmu.utils.BitSetXML;
import lmu.utils.ImageUtils;
import lmu.utils.IncrementableVector;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.UPair;
import lmu.utils.plotting.VennDiagramm;

import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;

public class GFContextDiff {
	
	/**
	 * Each pair holds a short label used in the plot and the file-name stem of that aligner's
	 * context file.
	 */
	static Vector<UPair<String>> methods = ObjectGetter.toVector(
		UPair.createU("G","gsnap"),
		UPair.createU("S","star_raw"),
		UPair.createU("T","tophat2"),
		UPair.createU("CM","contextmap")
	);
	

	
	public static void main (String [] args) {
		SimpleOptionParser cmd = new SimpleOptionParser("cd","i","o");
		cmd.setDir("cd");
		cmd.setFile("i");
		cmd.setOptional("i","o");
		
		if (!OptionParser.parseParams(args,true,false,true, cmd)) return;
		
		
		File cd = cmd.getFile("cd");
		
		HashMap<String,BitSet> m2bs = new HashMap<String,BitSet>();
		HashMap<String,Integer> m2s = new HashMap<String,Integer>();
		Vector<String> names = new Vector<String>();
		Vector<BitSet> bitsets = new Vector<BitSet>();
		
		int n =0;
		
		for (UPair<String> m : methods) {
			File f = new File(cd,m.getSecond()+".bam.ctxml");
			BitSetXML bxml = new BitSetXML(f);
			// n is overwritten by each file, so the combined file takes n from the last aligner;
			// the files are assumed to share the same n.
			n = bxml.getN();
			
			BitSet bs = bxml.getBitSet("genome","mm","3");
			m2bs.put(m.getFirst(),bs);
			m2s.put(m.getFirst(),bs.cardinality());
			names.add(m.getFirst());
			bitsets.add(bs);
			
		}
		
		// The union covers only the aligner sets, because CS is added to bitsets after this point.
		BitSet combined = SetInfo.bs_union(bitsets);
		BitSetXML cbxml = new BitSetXML(n);
		cbxml.add(combined, "combined");
		cbxml.write(new File(cd,"combined.ctxml"));
		
		System.out.printf("%s n: %d\n",cd.getName(),n);
		
		if (cmd.isOptionSet("i")) {
			
			// The bit set grows as ids are set. Read names must parse as integers, or parseInt
			// throws and the run stops.
			AutoResizeBitSet abs = new AutoResizeBitSet(1_000_000,1_000_000);
			
			SAMFileReader sam_reader = new SAMFileReader(cmd.getFile("i"));
			sam_reader.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
			
			Iterator<SAMRecord> it =sam_reader.iterator();
			
			while (it.hasNext()) {
				SAMRecord sr = it.next();
				int rid = Integer.parseInt(sr.getReadName());
				abs.set(rid);
				
			}
		
			BitSet _bs = abs.getBitSet();
			m2bs.put("CS", _bs);
			m2s.put("CS", _bs.cardinality());
			names.add("CS");
			bitsets.add(_bs);
		}
		
		VennDiagramm vd = new VennDiagramm(m2s);
		System.out.println(m2s);
		
		// The vector holds one entry of 2 per set name. Each v is applied to names and to bitsets
		// alike, so the selected labels and sets stay aligned.
		IncrementableVector iv = new IncrementableVector(ObjectGetter.mapIndex(names.size(),_n->2));
		while (iv.hasNext()) {
			Vector<Integer> v = iv.next();
			Vector<String> selected_names = ObjectGetter.select(names,v);
			Vector<BitSet> selected_sets = ObjectGetter.select(bitsets,v);
			if (selected_sets.size()<2) {
				vd.getFontInfo(selected_names).setFontSize(2);
				continue;
			}
			
			// This is the intersection of every selected set, so each overlap counts reads shared
			// by all of them, not only the reads exclusive to that region.
			BitSet bs = SetInfo.bs_intersect(selected_sets);
			
			System.out.println(v+" : "+selected_names+" : "+bs.cardinality());
			vd.setOverlap(bs.cardinality(), selected_names);
			vd.getFontInfo(selected_names).setFontSize(2);
			
		}
		ObjectGetter.apply(names, _n->vd.getSetNameFontInfo(_n).setFontSize(2));
		vd.setSize(1200,800);
		vd.setWithSizes(false);
		BufferedImage im = vd.plot();
		
		if (cmd.isOptionSet("o")) ImageUtils.saveImage(im, cmd.getFile("o"));
		else ImageUtils.showImage("test", im);
		
		
		
	}
	

}
