/*
 * Copies FASTQ records whose sequence and quality strings have equal length to the output, giving
 * each kept record its running number as header; records with unequal lengths are reported on
 * standard output and dropped.
 */
package genome.utils;

import genome.reads.FastQReader;
import genome.reads.FastQRecord;

import java.io.File;
import java.io.PrintWriter;

import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;

/** 
 * check reads in fastq file for read length vs quality string length and filter
 */
public class FastQFilter {

	public static void main(String[] args)
	{
		SimpleOptionParser cmd = new SimpleOptionParser("1", "o");
		cmd.setFile("1");
		if (!OptionParser.parseParams(args, true, false, true, cmd)) return;
		
		File f1 = cmd.getFile("1");
		PrintWriter pw1 = cmd.getWriter("o");
		cmd.getOptionalFile("2");
		
		FastQReader fq1 = new FastQReader(f1);
		
		FastQRecord fqr1 = null;
		
		int n = 0;
		while (null != (fqr1 = fq1.next()))
		{
			if (fqr1.readseq.length()!=fqr1.qualstring.length())
			{
				System.out.printf("%s read length: %d differ from qual lenght: %d\n", fqr1.header.toString(), fqr1.readseq.length(), fqr1.qualstring.length());
				continue;
			}
			
			// Numbering starts at 0 and counts only kept records, so kept reads are numbered 0, 1,
			// 2 with no gaps for dropped ones.
			String nh = ""+n;
			fqr1.write(pw1, nh);
			++n;
		}
		pw1.close();
		System.out.printf("convert finished, processed %d reads\n",n);
		
	}
}
