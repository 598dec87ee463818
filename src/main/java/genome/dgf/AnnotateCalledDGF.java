/*
 * Splits a file of called footprints into one output file per cell line, adding the genome
 * sequence of each footprint widened by 4 bases on both sides. The DGFSplitter constructor does
 * all the work. It opens one writer per listed cell line, then parses each peak line and fetches
 * its padded sequence once. It writes one row for each cell-line entry that has a writer.
 */
package genome.dgf;

import genome.GenomeSequenceExtractor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;

/**
 * extend each called DGFs by 4 nucleotides up and downstream and write it into a file for each cell type
 *
 */
public class AnnotateCalledDGF {
	static Pattern tabP = Pattern.compile("\t");
	static Pattern comP = Pattern.compile(",");
	static Pattern colP = Pattern.compile(":");
	static Pattern minP = Pattern.compile("-");
	
	public static class DGFSplitter {
		HashMap<String, PrintWriter> cellline2writer = new HashMap<>();
		File outdir = null;
		void write(PrintWriter pw, String chr, int start, int end, String seq, int sub_start, int sub_end, double value) {
			pw.printf("%s\t%d\t%d\t%s\t%d\t%d\t%2.4f\n", chr, start, end, seq, sub_start, sub_end, value);
		}
		public DGFSplitter(File called_peaks, File outdir, File celllines, GenomeSequenceExtractor ex) throws IOException {
			this.outdir = outdir;
			BufferedReader bfr = new BufferedReader(new FileReader(celllines));
			String line;
			while (null != (line = bfr.readLine())) {
				String[] sp = tabP.split(line);
				// Only the first tab column names the cell line, whose rows go to
				// <name>.footprints in outdir; peak entries for unlisted cell lines are skipped
				// later.
				cellline2writer.put(sp[0], new PrintWriter(new File(outdir, sp[0] + ".footprints")));
			}
			bfr.close();
			bfr = new BufferedReader(new FileReader(called_peaks));
			int np = 0, nw = 0;
			while (null != (line = bfr.readLine())) {
				String[] sp = tabP.split(line);
				if (sp.length < 4) {
					System.out.println("err at line: "+ line);
					continue;
				}
				// Column 4 is a comma list such as "K562:3-12:0.5", which writes sub range 3 to 12
				// and value 0.5000 to the K562 file.
				String[] cspec = comP.split(sp[3]);
				String chr = sp[0];
				int start = Integer.parseInt(sp[1]);
				int end = Integer.parseInt(sp[2]);
				String seq = null;
				for (String ctsp: cspec) {
					String[] infos = colP.split(ctsp);
					PrintWriter pw = cellline2writer.get(infos[0]);
					if (pw == null)
							continue;
					// The sequence is fetched lazily, so peaks with no listed cell line cause no
					// genome lookup, and a non-null seq marks a written peak for nw.
					if (seq == null) {
						seq = ex.getGenomeSeq(chr, start - 4, end + 4);
					}
					String[] regsp = minP.split(infos[1]);
					int sub_start = Integer.parseInt(regsp[0]);
					int sub_end = Integer.parseInt(regsp[1]);
					double val= Double.parseDouble(infos[2]);
					write(pw, chr, start, end, seq, sub_start, sub_end, val);						
				}
				if (seq != null)
					nw++;
				np++;
				if (np % 10000 == 0) {
					System.out.printf("processed %2.3f K footprints, written: %2.3f K\n", np/1000.0, nw/1000.0);
				}
			}
			for (PrintWriter pw: cellline2writer.values()) {
				pw.close();
			}
		}	
	}
	

	
	public static void main(String[] args) throws Exception {
		// The UK locale makes printf write a dot as the decimal separator.
		Locale.setDefault(Locale.UK);
		SimpleOptionParser cmdline = new SimpleOptionParser("genome", "i", "o", "celltypes");
		cmdline.setFile("i", "celltypes");
		cmdline.setDir("genome", "o");
		if (!OptionParser.parseParams(args, true, false, true,  new OptionParser[] {cmdline}))
			return;
		
		GenomeSequenceExtractor ex = new GenomeSequenceExtractor(cmdline.getFile("genome"));
		new DGFSplitter(cmdline.getFile("i"), cmdline.getFile("o"), cmdline.getFile("celltypes"), ex);
		
		
		
	}
}
