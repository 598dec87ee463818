/*
 * Trims reads from one FASTQ file, or from two paired files, down to a window chosen by base
 * quality, optionally sorts them by a barcode read from a third FASTQ, and writes the kept and the
 * rejected reads to separate outputs. main fills the fields from command-line or XML options and
 * then calls process. process reads all files in lock step and checks that their headers agree.
 * For each mate it calls getBestCut and getNumNs, then decides whether the read is kept. Counters
 * and the low-quality histograms build up across reads and feed report and getReportXML, and the
 * scratch arrays of getBestCut are reused between calls.
 */
package genome.reads;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import lmu.utils.FileUtils;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.PositionalStringAnnot;
import lmu.utils.SimpleOptionParser;
import lmu.utils.XMLUtils;

import org.jdom.Element;

public class DynTrimInfoWriter {
	File junk_out;
	File header_names_out;
	File lookup_out;
	File trimmed_fastq1_out;
	File trimmed_fastq2_out;

	File fastq1;
	File fastq2;

	// barcode file: tab separated, barcode sequence in the first column, experiment name in the second

	File barcode_fastq;
	/**
	 * Tab-separated table read by parseBarcode; stays null when no barcode option was given, in
	 * which case barcode_names and barcode_lookup stay null too.
	 */
	File barcode;
	/**
	 * Set from the first barcode in the table; every other barcode must have the same length,
	 * because process looks up only this many leading bases of each barcode read.
	 */
	int barcode_length=-1;
	Vector<String> barcode_names = null;
	/**
	 * Maps a barcode sequence to its index in barcode_names; that index is the barcode_id written
	 * to the outputs.
	 */
	HashMap<String, Integer> barcode_lookup;

	/**
	 * A base whose combined quality is strictly below this value counts as low quality; main
	 * defaults it to 20.
	 */
	int lowqual_treshold;

	void parseBarcode() {
		if (barcode == null)
			return;
		HashMap<String, String> barcodes = FileUtils.readMap(barcode, "\t", 0, 1);
		barcode_names = new Vector<String>();
		barcode_lookup = new HashMap<String, Integer>();

		for(Map.Entry<String, String> e : barcodes.entrySet()) {
			String barcode = e.getKey();
			String expname = e.getValue();

			// The first entry fixes the expected length, so a table with mixed lengths fails on
			// whichever entry the map yields later, not necessarily the one listed later in the
			// file.
			if (barcode_length <0 )
				barcode_length = barcode.length();

			if (barcode_length != barcode.length())
				throw new RuntimeException("invalid barcoding  barcode: " + barcode + " for " + expname + " has unexpected length: " + barcode.length() + " exptected: " + barcode_length);
			// Ids follow the iteration order of the map returned by readMap, not the line order of
			// the file; a duplicate barcode in the file can only appear once as a map key.
			barcode_lookup.put(barcode, barcode_names.size());
			barcode_names.add(expname);
		}
	}

	/* parameters */
	int num_tolerated_lowqual = -1;
	int num_tolerated_n = 1;
	int fw_minlength = 0;
	int rw_minlength = 0;
	boolean do_extend = false;
	boolean do_debug = false;

	/* get the best position to cut our read to (trimming fw and rw end)
	 * using the following criteria:
	 * 1) minimize the number of low quality positions
	 * 2) maximize the sum over all positions remaining
	 */
	int[] lowqual_pos, lowqual_fw, lowqual_rw;
	int[] sumq_fw, sumq_rw;
	int [] fw_qual_stat, rw_qual_stat;

	/**
	 * Always picks a window of exactly minlength bases, [first, second), written into cut. It
	 * returns the number of low-quality bases inside that window. If minlength exceeds the read
	 * length, the loop never runs, cut becomes (-1,-1) and the result is the read length, which
	 * makes process reject the read. The extend flag is not read here.
	 */
	int getBestCut(FastQRecord fqr, int minlength, boolean extend, Pair<Integer, Integer> cut, boolean debug) {
		int RL = fqr.readlength;
		// The arrays need an index equal to RL, because lowqual_rw[RL] is the empty suffix. So
		// they are regrown to about RL+101 slots whenever a longer read arrives, and otherwise
		// kept for the next read.
		if (lowqual_fw==null || lowqual_fw.length<=RL) {
			int nlength = (int) (100*(1+ ((RL+1)/100.0)));
			lowqual_pos = new int[nlength];
			lowqual_fw = new int[nlength];
			lowqual_rw = new int[nlength];
			sumq_fw = new int[nlength];
			sumq_rw = new int[nlength];
		}

		int num_lq =0;
		int sumqual =0;

		for(int i=0; i< RL; i++) {
			int q = fqr.getCombinedQual(i);
			sumqual +=q;
			// Flags are 0 or 1, so the prefix and suffix sums below count low-quality bases rather
			// than add up qualities.
			lowqual_pos[i] = q < lowqual_treshold ? 1 : 0;
			num_lq +=lowqual_pos[i];
		}
		lowqual_fw[0] = 0;
		sumq_fw[0] = 0;
		// lowqual_fw[i] and sumq_fw[i] cover bases [0,i), while lowqual_rw[i] and sumq_rw[i] cover
		// [i,RL). Subtracting both from the totals leaves the window [i,lastcut).
		for(int i=1; i< RL; i++) {
			lowqual_fw[i] = lowqual_pos[i-1] + lowqual_fw[i-1];
			sumq_fw[i] = sumq_fw[i-1] + fqr.getCombinedQual(i-1);
		}
		lowqual_rw[RL] =0;
		for(int i=RL-1; i>=0; i--) {
			lowqual_rw[i] = lowqual_rw[i+1] + lowqual_pos[i];
			sumq_rw[i] = sumq_rw[i+1] + fqr.getCombinedQual(i);
		}

		int BEST_LQ=RL;
		int BEST_Q=0;
		int best_fw=-1;
		int best_rw=-1;

		// Example: RL=5, minlength=3, low-quality flags 0 1 0 0 0. Window i=0 is [0,3) with 1 low
		// base, i=1 is [1,4) with 1, i=2 is [2,5) with 0, so the cut becomes (2,5) and the method
		// returns 0.
		for( int i=0,j=minlength-1; j<RL; i++,j++) {
			int lastcut = i+ minlength;
			int num_trimmed_lq = num_lq - (lowqual_fw[i] + lowqual_rw[lastcut]);
			int trimmed_sumq = sumqual - (sumq_fw[i] + sumq_rw[lastcut]);

			// Equal low-quality counts are settled by the larger quality sum, and a full tie goes
			// to the later window because the test uses >=.
			if (num_trimmed_lq <= BEST_LQ) {
				if (num_trimmed_lq != BEST_LQ || trimmed_sumq >= BEST_Q ) {
					BEST_LQ = num_trimmed_lq;
					BEST_Q = trimmed_sumq;
					best_fw=i;
					best_rw=lastcut;
				}
			}
		}
		cut.setFirst(best_fw);
		cut.setSecond(best_rw);

		// Prints the read with rows marking every tenth position, the kept window as '-', and
		// low-quality bases inside it as '*', followed by the per-base qualities.
		if (debug) {
			FastQRecord rec = fqr;
			PositionalStringAnnot posannot = new PositionalStringAnnot();
			posannot.setLength(rec.readlength);
			PositionalStringAnnot qualannot = new PositionalStringAnnot();
			qualannot.setLength(rec.readlength);
			PositionalStringAnnot regionannot = new PositionalStringAnnot();
			regionannot.setLength(rec.readlength);
			PositionalStringAnnot problemannot = new PositionalStringAnnot();
			problemannot.setLength(rec.readlength);

			posannot.setAnnot(rec.readlength-1, rec.readlength-1);
			int[] q = rec.getQuality(); 
			PrintWriter pw = new PrintWriter(System.out);
			for(int pos=0; pos < rec.readlength; pos++) {
				if (pos>=best_fw && pos<best_rw) {
					regionannot.setAnnot(pos, "-");
					if (rec.getCombinedQual(pos)  < lowqual_treshold)
						problemannot.setAnnot(pos, "*");
				}
				if (pos%10==0)
					posannot.setAnnot(pos,pos);
				qualannot.setAnnot(pos, q[pos]);
			}
			System.out.printf("best lq: %d best sum q: %d\n", BEST_LQ, BEST_Q);
			posannot.print(pw, "\t");
			regionannot.print(pw, "\t");
			problemannot.print(pw, "\t");
			pw.flush();
			System.out.printf("\t%s\n", rec.readseq.toString());
			System.out.printf("\t%s\n", rec.qualstring.toString());
			System.out.println();
			qualannot.print(pw, "\t");
			pw.flush();
			System.out.println();System.out.println();
			System.out.flush();
		}

		return BEST_LQ;
	}

	/**
	 * Counts only uppercase 'N' in the half-open range [fw_trim, rw_trim), the same window
	 * getBestCut chose.
	 */
	int getNumNs(FastQRecord r, int fw_trim, int rw_trim) {
		int n=0;
		for(int i=fw_trim; i<rw_trim; i++) {
			if (r.readseq.charAt(i) == ('N'))
				n++;
		}
		return n;
	}


	/* report */
	int njunc = 0;
	int nacc = 0;
	int nprocessed = 0;
	int nobarcodemapping = 0;

	//TODO: maybe report barcode stat if barcode information is present !

	String qualInfos(int[] q_array) {
		if (q_array == null)
			return "";

		// The buffer starts with a tab, so every entry, including the first, is preceded by a
		// space.
		StringBuffer sb = new StringBuffer();
		sb.append("\t");
		double norm = 100.0/nprocessed;
		int total=0;
		for(int i=0;i < q_array.length; i++) {
			total += q_array[i];
			if (sb.length() >0)
				sb.append(' ');
			// Percentages are cumulative: with 200 reads, 150 at index 0 and 40 at index 1, this
			// prints "<=0: 75.00%" then "<=1: 95.00%".
			sb.append(String.format("<=%d: %2.2f%%", i ,total*norm));
			if (i>0 && i%5==0) sb.append("\n\t");
			// Stops once more than 99% of reads are covered, so long tails of rare counts are not
			// printed.
			if (total*norm > 99.0)
				break;
		}
		return sb.toString();
	}

	/**
	 * Needs process to have run first, because PARAMS is built there and is null before then.
	 */
	public Element getReportXML() {
		Element rv = new Element("report");
		for(int i=0; i< PARAMS.length;i+=2) {
			rv.setAttribute(PARAMS[i], PARAMS[i+1]);
		}
		rv.setAttribute("num_reads", "" + nprocessed);
		rv.setAttribute("accepted_reads", "" + nacc);
		rv.setAttribute("junc_reads", "" + njunc);
		rv.setAttribute("nobarcode_reads", "" + nobarcodemapping);
		rv.setAttribute("fw_readlength", "" + FW_RL);
		rv.setAttribute("rw_readlength", "" + RW_RL);
		return rv;
	}



	public void report() {
		// Called every 100000 reads and once at the end. The percentages are shares of nprocessed,
		// the reads seen so far.
		double norm = 100.0/ nprocessed; 
		System.out.printf("after %d reads  accepted: %d (%2.2f%%) rejected: %d (%2.2f%%) no barcodes: %d (%2.2f%%)\n", nprocessed, nacc, nacc *norm, njunc, njunc*norm, nobarcodemapping, nobarcodemapping*norm);
		System.out.printf("params: lq treshold: %d minlength: %d,%d  max lowqual: %d maxn: %d\n", lowqual_treshold, fw_minlength, rw_minlength, num_tolerated_lowqual,  num_tolerated_n);
		System.out.printf("fw qual infos: (%% trimmed reads with num low quals)\n%s\n", qualInfos(fw_qual_stat));
		if (rw_qual_stat!=null) {
			System.out.printf("rw qual infos: (%% trimmed reads with num low quals)\n%s\n", qualInfos(rw_qual_stat));
		}

	}

	void closePW(PrintWriter pw) {
		if (pw==null) return;
		pw.close();
	}

	/**
	 * A null file gives a null writer, and every caller checks for null, so each output is
	 * optional.
	 */
	PrintWriter getWriter(File f, String msg) {
		if (f == null) return null;
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(f);
		} catch(IOException e) {
			throw  new RuntimeException("i/o error: " + e.getMessage() + " " + msg + " path: " + f.getAbsolutePath(), e);
		}
		return pw;
	}

	/**
	 * Lengths of the most recent forward and reverse reads; they stay -1 if no read was seen.
	 */
	int FW_RL=-1;
	int RW_RL=-1;

	String [] PARAMS;

	public void process() {
		FastQReader fqr1 = new FastQReader(fastq1);
		FastQReader fqr2 = fastq2 == null ? null : new FastQReader(fastq2);
		FastQReader barcode_fqr = barcode_fastq == null ? null : new FastQReader(barcode_fastq);

		// Flat key/value pairs: even slots hold attribute names and odd slots their values. They
		// go to the report XML and to the lookup writer.
		PARAMS = new String[] { "fw_minlength", fw_minlength + "", "rw_minlength",  rw_minlength + "", "extend", do_extend + "",
				"num_tolerated_lowqual", num_tolerated_lowqual + "" , "num_tolerated_n", num_tolerated_n + "", "junk_out", junk_out == null ? "" : junk_out.getAbsolutePath()};

		ReadTrimInfoWriter rtiw = lookup_out == null ? null : new ReadTrimInfoWriter(lookup_out, header_names_out, fastq1, fastq2, lowqual_treshold, PARAMS);

		parseBarcode();
		if (rtiw!=null) {
			rtiw.setBarcodeInfos(barcode_names);
		}
		// Barcode filtering applies only when both a barcode FASTQ and a barcode table were given.
		final boolean gotbarcodes = barcode_fqr!=null && barcode_names != null;


		PrintWriter trim1_pw = getWriter(trimmed_fastq1_out, "while opening trimmed out file 1");
		PrintWriter trim2_pw = getWriter(trimmed_fastq2_out, "while opening trimmed out file 2");
		PrintWriter junk_pw = getWriter(junk_out, "while opening junk out file");

		// The returned format string has one placeholder per column in the order written below;
		// the reverse position is -1 for single-end input.
		String junk_fmt = FileUtils.writeHeader(junk_pw, "\t", "id", "%s", "fp1", "%d", "fp2", "%d", "fw_num_lq", "%d", "fw_num_n", "%d", "rw_num_lq", "%d", "rw_num_n", "%d", "barcode_id", "%d");

		boolean paired_mode = fqr2 != null;

		int barcode_id=-1;

		Pair<Integer,Integer>  fw_cut = new Pair<Integer, Integer> (-1,-1);
		Pair<Integer,Integer>  rw_cut = new Pair<Integer, Integer> (-1,-1);

		int fw_lq=-1;
		int num_fw_n = -1;
		int rw_lq=-1;
		int num_rw_n = -1;

		while(true) {
			FastQRecord fw_fqr = fqr1.next();
			if (fw_fqr == null)
				break;
			FW_RL = fw_fqr.readlength;
			nprocessed = fqr1.read_num;
			FastQRecord rw_fqr = paired_mode ? fqr2.next() : null;

			if (rw_fqr!=null) {
				RW_RL = rw_fqr.readlength;
			}

			if(rw_fqr != null) {
				// Only the first header part is compared, so mates must appear in the same order
				// in both files.
				if(!rw_fqr.getFirstHeaderPart().equals(fw_fqr.getFirstHeaderPart())) {
					throw new RuntimeException("error fastq entry headers to entry: " +fqr1.read_num + " does not match between pairs: fw: " + fw_fqr.getFirstHeaderPart() + " rw:" + rw_fqr.getFirstHeaderPart());
				}
			}
			FastQRecord barcode_record = (barcode_fqr == null) ? null : barcode_fqr.next();
			if (barcode_record != null && !fw_fqr.getFirstHeaderPart().equals(barcode_record.getFirstHeaderPart())) {
				throw new RuntimeException("error fastq entry headers to entry: " +fqr1.read_num + " does not match to barcode: read: " + fw_fqr.getFirstHeaderPart() + " barcode:" + barcode_record.getFirstHeaderPart());
			}
			if (barcode_record!=null) {
				// The barcode is the leading barcode_length bases of the barcode read, so a
				// shorter read cannot be looked up.
				if (barcode_record.readlength < barcode_length) {
					throw new RuntimeException("barcoded read: " + barcode_record.getFirstHeaderPart() + " is too short to get the barcode (expected: at least " + barcode_length + " long)"); 
				}
				if (barcode_lookup == null) {
					throw new RuntimeException("got barcoded fastq, but no barcode mapping, what now???");
				}
				String blookup = barcode_record.readseq.substring(0, barcode_length);
				Integer b_idx = barcode_lookup.get(blookup);
				// An unknown barcode is counted but not rejected here; the read is thrown away
				// later only if its other checks pass.
				if (b_idx == null) {
					nobarcodemapping++;
					barcode_id = -1;
				} else {
					barcode_id = b_idx;
				}
			}
			//got now both fastq entries and must process them

			fw_lq = getBestCut(fw_fqr, fw_minlength, do_extend, fw_cut, do_debug );
			// Sized from the first read and grown when a later count does not fit. The index is
			// the number of low-quality bases in the window, which ranges from 0 to readlength.
			if (fw_qual_stat == null) {
				fw_qual_stat = new int[fw_fqr.readlength+1];
			} else if (fw_lq >= fw_qual_stat.length) {
				fw_qual_stat = Arrays.copyOf(fw_qual_stat, fw_lq+1);
			}
			fw_qual_stat[fw_lq] ++;
			// Uses the window just chosen, so Ns trimmed off are not counted against the read.
			num_fw_n  =  getNumNs(fw_fqr, fw_cut.getFirst(), fw_cut.getSecond());

			if (rw_fqr!=null) {
				if (rw_qual_stat == null) {
					rw_qual_stat = new int[rw_fqr.readlength+1];
				}
				rw_lq = getBestCut(rw_fqr, rw_minlength, do_extend, rw_cut, do_debug );
				num_rw_n  =  getNumNs(rw_fqr, rw_cut.getFirst(), rw_cut.getSecond());
				if (rw_lq >= rw_qual_stat.length) {
					rw_qual_stat = Arrays.copyOf(rw_qual_stat, rw_lq+1);
				}
				rw_qual_stat[rw_lq] ++;
			}
			boolean throw_away = false;
			if (fw_cut.getFirst()<0 || fw_cut.getSecond()< 0 || (rw_fqr != null && (rw_cut.getFirst() < 0 || rw_cut.getSecond()< 0))) {
				throw_away = true;
			}
			// A negative limit turns this check off. In single-end mode rw_lq and num_rw_n stay
			// -1, so the reverse terms never cause rejection.
			if (num_tolerated_lowqual >=0 && ( fw_lq > num_tolerated_lowqual || rw_lq > num_tolerated_lowqual)) {
				throw_away = true;
			}
			if (!throw_away) {
				if (num_fw_n > num_tolerated_n || num_rw_n > num_tolerated_n) {
					throw_away = true;
				}
			}
			// Each later check runs only if the read still passes, so junk rows show the measured
			// values but not which check failed.
			if (!throw_away) {
				if (gotbarcodes && barcode_id  < 0 ) {
					throw_away = true;
				}
			}
			// Rejected reads get no sequential id; only accepted reads are numbered, so ids in the
			// trimmed files and the lookup run without gaps.
			if (throw_away) {
				njunc++;
				if (junk_pw!=null) {
					junk_pw.printf(junk_fmt, 
							fw_fqr.getFirstHeaderPart(),
							fw_fqr.fp, 
							(rw_fqr == null ? -1 : rw_fqr.fp), 
							fw_lq,
							num_fw_n,
							rw_lq,
							num_rw_n,
							barcode_id
							);
				}
			} else {
				//sequential id of the accepted read
				int nreadid = nacc++;

				// Both mates share one id and one barcode_id, which keeps the two trimmed files
				// and the lookup aligned record by record.
				if (rtiw!=null)
					rtiw.write(fw_fqr, fw_cut.getFirst(), fw_cut.getSecond(),  rw_fqr, rw_cut.getFirst(), rw_cut.getSecond(), barcode_id);

				if (trim1_pw!=null) {
					fw_fqr.writeTrimmed(trim1_pw, "" + nreadid, fw_cut.getFirst(), fw_cut.getSecond());
				}

				if (trim2_pw!=null && rw_fqr!=null) {
					rw_fqr.writeTrimmed(trim2_pw, "" + nreadid, rw_cut.getFirst(), rw_cut.getSecond());
				}
			}
			// Progress is printed when the processed count is a multiple of 100000.
			if (nprocessed % 100000==0) {
				report();
			}
		}

		// Final report covers all reads; the writers are closed only after it, on normal exit.
		report();

		closePW(junk_pw);
		if (rtiw!=null)
			rtiw.close();
		closePW(trim1_pw);
		closePW(trim2_pw);
	}

	public static void main(String [] args) {
		Locale.setDefault(Locale.UK);

		SimpleOptionParser cmd = new SimpleOptionParser("config", 
				"fastq1", "fastq2", "barcodefastq", "barcode", "fo1","fo2", 
				"junkout", "headerout", "lookup",
				"minq",  "reportout",
				"maxlq",  "maxn", "minfwlength", "minrwlength", "extend", "debug");
		cmd.setSwitches("extend", "debug");
		cmd.setFile("fastq1", "fastq2", "config",  "barcodefastq", "barcode");
		cmd.setOptional("config", "headerout", "fastq1", "fastq2", "barcode", "barcodefastq", "junkout", "lookup", "fo1", "fo2", "minq", "maxlq",  "maxn", "minfwlength", "minrwlength", "reportout");
		cmd.setInt("minq", "maxlq", "maxn", "minfwlength", "minrwlength");

		// On a parse failure nothing is run.
		if (!OptionParser.parseParams(args, true, false, true, cmd))
			return;

		// Options from the XML config are parsed after the command line has been read.
		if( cmd.isOptionSet("config")) {
			cmd.parseOptions(XMLUtils.getResolvedRootElement(cmd.getFile("config")));
		}

		DynTrimInfoWriter dtiw = new DynTrimInfoWriter();
		dtiw.header_names_out  = cmd.getOptionalFile("headerout");
		dtiw.fastq1 = cmd.getFile("fastq1");
		dtiw.fastq2 = cmd.getOptionalFile("fastq2");
		dtiw.junk_out  = cmd.getOptionalFile("junkout");
		dtiw.trimmed_fastq1_out  = cmd.getOptionalFile("fo1");
		dtiw.trimmed_fastq2_out  = cmd.getOptionalFile("fo2");
		dtiw.lookup_out  = cmd.getOptionalFile("lookup");
		dtiw.barcode = cmd.getOptionalFile("barcode");
		dtiw.barcode_fastq = cmd.getOptionalFile("barcodefastq");

		System.out.printf("junk out: %s\ntrimed 1: %s\ntrimmed 2: %s\n lookup: %s\n",
				dtiw.junk_out, dtiw.trimmed_fastq1_out, dtiw.trimmed_fastq2_out, dtiw.lookup_out
				);

		dtiw.do_debug = cmd.isSet("debug");
		dtiw.do_extend = cmd.isSet("extend");
		dtiw.fw_minlength = cmd.getInt("minfwlength");
		// minfwlength is required; the reverse minimum falls back to it, and maxlq defaults to -1,
		// which disables the low-quality limit.
		dtiw.rw_minlength = cmd.getOptionalInt("minrwlength", dtiw.fw_minlength );
		dtiw.lowqual_treshold = cmd.getOptionalInt("minq", 20);
		dtiw.num_tolerated_lowqual = cmd.getOptionalInt("maxlq",  -1);
		dtiw.num_tolerated_n = cmd.getOptionalInt("maxn",  1);
		dtiw.process();
		// The XML report is written only after process returns, so it holds the final counts.
		if (cmd.isOptionSet("reportout")) {
			PrintWriter pw = cmd.getWriter("reportout");
			XMLUtils.writeXML(dtiw.getReportXML(), pw);
			pw.close();
		}
	}
}
