/*
 * For every annotated gene, pulls the reads in the gene's range from a BAM file and counts the
 * distinct fragment positions they cover. It writes one tab-separated row per gene with its
 * coordinates, length and that count.
 */
package genome.genefusion;

import config.ConfigManager;

import genome.GTFAnnotation;
import genome.GenomicUtils;
import genome.Organism;
import genome.reads.BAMHandler;

import java.io.File;
import java.io.PrintWriter;
import java.util.BitSet;
import java.util.Iterator;

import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;

import net.sf.samtools.SAMRecord;

public class GeneFragmentExtractor {

	public static void main(String[] args) {
		SimpleOptionParser cmd = new SimpleOptionParser("org","bam","o");
		if (!OptionParser.parseParams(args, true, false, true, 
				new OptionParser[] {cmd})) return;

		Organism org=ConfigManager.getGenomicOrganism(cmd.getValue("org"));
		GTFAnnotation gtf=org.getAnnot();
		File bam = cmd.getFile("bam");
		PrintWriter pw = cmd.getWriter("o");
		pw.printf("gene\tbiotype\tchr\tstrand\tstart\tend\tlength\tnfrags\n");
		for (String gn : gtf.getGeneNames()) {
			GTFAnnotation.GeneLookupInfo gil = gtf.getGeneInfo(gn);
			Iterator<SAMRecord> it = BAMHandler.getReads(bam, gil.chr, gil.start, gil.end);
			// simple bitset approach
			BitSet bs = new BitSet(gil.end+1-gil.start);
			while (it.hasNext()) {
				SAMRecord sr = it.next();
				// only count if the mate is mapped and both starts lie within the gene
				if (sr.getAlignmentStart()>=gil.start && !sr.getMateUnmappedFlag() &&
						sr.getMateAlignmentStart()>=gil.start && 
						sr.getMateAlignmentStart()<=gil.end) {
					bs.set(sr.getAlignmentStart()-gil.start);
					bs.set(sr.getMateAlignmentStart()-gil.start);
				}
			}
			pw.printf("%s\t%s\t%s\t%c\t%d\t%d\t%d\t%d\n", gn, gil.biotype,
					gil.chr,GenomicUtils.getStrand(Boolean.valueOf(gil.strand)), 
					gil.start,gil.end, gil.end+1-gil.start,bs.cardinality());
		}
		pw.close();
	}
	
}
