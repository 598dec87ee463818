/*
 * Converts a FASTA file, read as gzip when its name ends in .gz, to FASTQ, giving every base the
 * quality character DEFAULT_Q and repeating the id on the '+' line.
 */
package genome.reads;

import fasta.SimpleFastaReader;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;

import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;

public class Fasta2FastQ {
	
	static final char DEFAULT_Q = '~';
	public static void main(String[] args) {
		SimpleOptionParser cmd = new SimpleOptionParser("i","o");
		if(!OptionParser.parseParams(args,true,false,true,cmd)) return;
		File f=cmd.getFile("i");
		boolean gzip = f.getName().endsWith(".gz");
		HashMap<Integer, String> qstring = new HashMap<Integer, String>();
		PrintWriter pw = cmd.getWriter("o");
		SimpleFastaReader reader = new SimpleFastaReader(f,gzip);
		while(reader.hasNext()){
			Pair<String, String> p = reader.next();
			// Quality strings are cached by sequence length, so each length is built once.
			String qs = qstring.get(p.getSecond().length());
			if(qs==null)
				qstring.put(p.getSecond().length(), qs = StringUtils.multiply(""+DEFAULT_Q,p.getSecond().length()));
			pw.printf("@%s\n%s\n+%s\n%s\n", p.getFirst(),p.getSecond(),p.getFirst(),qs);
		}
		pw.close();
	}

}
