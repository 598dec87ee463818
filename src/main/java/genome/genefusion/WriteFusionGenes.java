/*
 * Writes a FASTA file with one record per distinct gene pair, holding the two gene sequences
 * joined end to end. main takes the pairs from the first two tab-separated columns of the input
 * file and resolves them through the organism's annotation and genome.
 */
package genome.genefusion;

import config.ConfigManager;

import fasta.FastaReader;

import genome.GTFAnnotation;
import genome.GenomicUtils;
import genome.Organism;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.FileUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;
import lmu.utils.UPair;

public class WriteFusionGenes {
	
	public static void writeFusionGenes(Organism org, Vector<UPair<String>> genepairs, File out){
		GTFAnnotation annot=org.getAnnot();
		PrintWriter pw=FileUtils.getWriter(out);
		HashSet<UPair<String>> gps=new HashSet<>();
		for(UPair<String> gpk: genepairs){
			// A pair equal to one already written is skipped.
			if (gps.contains(gpk)) continue;
			gps.add(gpk);
			
			String gs1=GenomicUtils.getGeneSeq(annot.getGene(gpk.getFirst()), org.getGenome());
			String gs2=GenomicUtils.getGeneSeq(annot.getGene(gpk.getSecond()), org.getGenome());
			// The header keeps both lengths so the join can be found: lengths 1200 and 800 give a
			// name ending _1200_800 and a 2000-base sequence whose second gene starts at offset
			// 1200.
			pw.printf(">%s_%s_%d_%d\n", gpk.getFirst(), gpk.getSecond(), gs1.length(), gs2.length());
			FastaReader.writeFasta(gs1+gs2, pw);
		}
		pw.close();
	}
	
	public static void main(String[] args){
		SimpleOptionParser cmd=new SimpleOptionParser("org", "i", "o");
		cmd.setFile("i");
		if (!OptionParser.parseParams(args, true, false, true, true, cmd)) return;
		
		Organism org=ConfigManager.getGenomicOrganism(cmd.getValue("org"));
		Iterator<String[]> git=cmd.getFieldSetIterator("i", "\t"); 
		writeFusionGenes(org, ObjectGetter.map(git, sp -> UPair.createU(sp[0], sp[1])), cmd.getFile("o"));
	}

}
