/*
 * Splits a FASTQ file in which each record is directly followed by its mate into fw.fastq and
 * rw.fastq in the output directory. Records are read two at a time into two reused record objects.
 * Both headers are cut at their last colon and must then match. The two records are written in
 * step, so record N of both outputs forms a pair.
 */
package genome.reads.readcount.asbenchmark;

import genome.reads.FastQReader;
import genome.reads.FastQRecord;

import java.io.File;
import java.io.PrintWriter;

import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;

public class FluxFastaConverter {
	public static void main(String[] args) {
		SimpleOptionParser cmd = new SimpleOptionParser("i","od");
		cmd.setFile("i");
		cmd.setDir("od");
		if (!OptionParser.parseParams(args, true, false, true, true, cmd)) {
            return;
        }
        FastQReader fqr = new FastQReader(cmd.getFile("i"));
        FastQRecord fw = new FastQRecord();
        FastQRecord rw = new FastQRecord();
        
        File od = cmd.getFile("od");
        PrintWriter pw1 = FileUtils.getWriter(od,"fw.fastq");
        PrintWriter pw2 = FileUtils.getWriter(od,"rw.fastq");
        int cut1,cut2;
        int nproc = 0;
        
        while((fw = fqr.next(fw)) != null) {
        	// An odd trailing record has no mate and is dropped by leaving the loop.
        	if ((rw = fqr.next(rw)) == null) { break; }
        	if (fw==null || rw==null) { break; }
        	cut1 = fw.header.lastIndexOf(":");
        	cut2 = rw.header.lastIndexOf(":");
        	// The cut happens before writing, so the written headers also lose the text after the
        	// last colon; for example "r7:1" and "r7:2" both become "r7".
        	fw.header.setLength(cut1);
        	rw.header.setLength(cut2);
        	if (!fw.header.toString().equals(rw.header.toString())) { throw new FRuntimeException("header mismatch!\n%s vs %s\n",fw.header.toString(),rw.header.toString()); }
        	fw.write(pw1, null); rw.write(pw2, null);
        	nproc++;
        	// Progress counts pairs, so 100000 pairs print as 0.10 Mio.
        	if (nproc%100000 == 0) {
        		System.out.printf("processed %2.2f Mio reads\n",nproc/1e6);
        	}
        }
        pw1.close(); pw2.close();
	}
}
