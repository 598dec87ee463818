/*
 * Renumbers reads in one FASTQ file, or in two paired files read in step, writing each record with
 * its running number as the new header. It also writes a table from each number to the original
 * header. Numbering starts at 1, and progress is printed every 100000 reads. A pair whose first
 * header parts differ ends the run with an error.
 */
package genome.utils;

import genome.reads.FastQReader;
import genome.reads.FastQRecord;

import java.io.File;
import java.io.PrintWriter;

import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;

public class FastQConverter {

	public static void main(String[] args)
	{
		SimpleOptionParser cmd = new SimpleOptionParser("1", "2", "o1", "o2","mapping");
		cmd.setFile("1","2");
		cmd.setOptional("2","o2");
		if (!OptionParser.parseParams(args, true, false, true, cmd)) return;
		
		File f1 = cmd.getFile("1");
		PrintWriter pw1 = cmd.getWriter("o1");
		File f2 = cmd.getOptionalFile("2");
		PrintWriter pw2 = cmd.getOptionalWriter("o2");
		PrintWriter mapping = cmd.getWriter("mapping");
		
		FastQReader fq1 = new FastQReader(f1);
		// The second file is optional; with no second file fqr2 stays null and only the first
		// output is written.
		FastQReader fq2 = f2==null? null: new FastQReader(f2);
		
		FastQRecord fqr1 = null;
		FastQRecord fqr2 = null;
		
		int n = 0;
		while (null != (fqr1 = fq1.next()))
		{
			fqr2 = fq2==null? null: fq2.next();
			++n;
			// Mates must agree on the first header part; the first disagreement, e.g. at read 5,
			// prints both headers and stops.
			if (fqr2!=null && !fqr1.getFirstHeaderPart().equals(fqr2.getFirstHeaderPart()))
			{
				System.err.printf("error at read %d fw header (%s) != rw header (%s)\n", n, fqr1.header.toString(), fqr2.header.toString());
				return;
			}
			mapping.printf("%d\t%s\n", n, fqr1.header.toString());
			if (n%100000==0) System.out.printf("processed %d reads\n",n);
			// Both mates get the same number as their header, e.g. the third pair becomes "3" in
			// both outputs.
			String nh = ""+n;
			fqr1.write(pw1, nh);
			if (fqr2!=null) fqr2.write(pw2, nh);
		}
		pw1.close();
		if (pw2!=null) pw2.close();
		mapping.close();
		System.out.printf("convert finished, processed %d reads\n",n);
		
	}

}
