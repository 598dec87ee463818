/*
 * Concatenates the FASTQ files given after the output path into one file, renaming reads to
 * consecutive numbers from 0 across all inputs and reporting progress every 100000 reads.
 */
package genome.reads;

import java.io.File;
import java.io.PrintWriter;

import lmu.utils.FileUtils;

public class FastQMerger {
	
	public static void main(String[] args) {
		if(args.length<2) {
			System.err.println("FastQMerger out.fastq fastq1 [fastq2 fastq3 ... fastqn]");
			return;
		}
		PrintWriter pw = FileUtils.getWriter(new File(args[0]));
		int readid = 0;
		for(int i=1;i<args.length;i++) {
			FastQReader fqr = new FastQReader(new File(args[i]));
			FastQRecord r = null;
			while(null!=(r=fqr.next())) {
				r.write(pw,""+readid);
				readid++;
				if(readid%100000==0) System.out.printf("wrote %2.2f Mio reads\n",readid/1e6);
			}
		}
		pw.close();
	}

}
