/*
 * Reads an indexed BAM of aligned probe sequences and reports, for each annotated gene, the probes
 * on the gene's strand that lie inside it, with positions relative to the gene. A first pass over
 * every record only counts all records and those whose CIGAR is not a single match block. The
 * second loop walks the genes, matches each gene's chromosome name to the BAM reference names, and
 * opens a fresh reader for each gene. It then writes one tab-separated row per kept record. The
 * index is expected at the BAM path plus ".bai".
 */
package genome.utils;

import genome.Gene;
import genome.GenomeAnnotationHandler;
import genome.GenomicAnnotParser;
import genome.GenomicUtils;
import genome.reads.BAMHandler;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SQLConnectionOptionParser;
import lmu.utils.SimpleOptionParser;

import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMRecordIterator;

/**
 * map affy probe sequences back to genome
 *
 */
public class AffyProbeBackMapper {

	public static void main(String[] args) {
		SQLConnectionOptionParser c = new SQLConnectionOptionParser();
		c.setOptional(true);
		SimpleOptionParser cmd = new SimpleOptionParser("gtf", "bam", "o" );
		cmd.setFile("gtf", "bam" );
		cmd.setOptional("gtf" );
		if( !OptionParser.parseParams(args, true, false, true, cmd, c )) {
			return;
		}
		GenomeAnnotationHandler gah = GenomicAnnotParser.getHandler( c, cmd, "gtf");
		// A CIGAR that is one match block only, such as "25M", counts as no mismatch; any other,
		// such as "10M1I14M" or one with clipping, is flagged as mismatch here.
		Pattern matchP = Pattern.compile("\\d+M");
		File bam = cmd.getFile("bam");
		HashMap<String,Integer> chrmap = BAMHandler.getReferenceMap( bam);
		System.out.println("chrmap: "+chrmap );
		PrintWriter pw = cmd.getWriter("o");
		Iterator<Gene> it = gah.getGenes(null, null, null );
		SAMFileReader sfr = new SAMFileReader( bam, new File( bam.getAbsolutePath()+".bai"));
	    sfr.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
	    SAMRecordIterator sri = sfr.iterator();
	    int all=0, nmismatch=0;
	    while( sri.hasNext() ){
	    	SAMRecord sr = sri.next();
	    	boolean mm =!(matchP.matcher(sr.getCigarString()).matches());
	    	++all;
	    	if( mm ) ++nmismatch;
	    }
	    System.out.printf("got %d probes mapped , %d with mismatch\n",
	    		all, nmismatch );
	    pw.printf("gene\tprobe\tstart_in_gene\tend_in_gene\tmismatch\n" );
	    while( it.hasNext() ){
	    	Gene g =it.next();
	    	String chr =g.chr;
	    	// Name reconciliation between annotation and BAM: a gene on "1" is tried as "chr1"
	    	// when only that exists in the BAM. If still absent, a "chr" prefix is stripped, so
	    	// "chr1" is tried as "1", and an added prefix is removed again.
	    	if(!chrmap.containsKey(chr) && !chr.startsWith("chr")) {
	    		chr="chr"+g.chr;
	    	}
	    	if( !chrmap.containsKey(chr) && chr.startsWith("chr")) {
	    		chr= chr.substring(3);
	    	}
	    	if( !chrmap.containsKey(chr) ) {
	    		System.err.println("cannot find chr in bamfile: "+chr );
	    		continue;
	    	}
	    	int nreads=0;
	    	SAMFileReader sfr1 = new SAMFileReader( bam, new File( bam.getAbsolutePath()+".bai"));
		    sfr1.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
		    // With contained set to true, the samtools query returns only alignments lying wholly
		    // within the gene span, not ones merely overlapping it.
		    SAMRecordIterator sri1 = sfr1.query(chr, g.start, g.end+1, true);
		    while( sri1.hasNext() ){
		    	SAMRecord sr = sri1.next();
		    	// g.strand true is the plus strand, so a record is kept only when its
		    	// negative-strand flag is the opposite of g.strand, that is, when it lies on the
		    	// same strand as the gene.
		    	if( g.strand != !sr.getReadNegativeStrandFlag() ) continue;
		    	// The pair written as start_in_gene and end_in_gene comes from the record's
		    	// genomic alignment start and end together with the gene bounds and strand.
		    	Pair<Integer,Integer> p = GenomicUtils.toLocal(new Pair<Integer,Integer>(sr.getAlignmentStart(), sr.getAlignmentEnd()),
		    			g.start, g.end, g.strand );
		    	pw.printf("%s\t%s\t%d\t%d\t%s\n",
		    			g.id, sr.getReadName(), p.getFirst(), p.getSecond(), 
		    			!matchP.matcher(sr.getCigarString()).matches());
		    	++nreads;
		    }
	    	
	    	System.out.printf("%s: %s %d-%d   got %d reads\n", g.id, chr, g.start, g.end, nreads );
	    	// Each gene opens its own reader, so it is closed here before the next gene.
	    	sfr1.close();
	    }
	    pw.close();
	}

}
