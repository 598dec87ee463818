/*
 * Pairs the records of a forward and a reverse FASTQ file by read id, which is the header text up
 * to the first space. Matching pairs are written under a shared running number to fw.fastq and
 * rw.fastq in the output directory, and outcomes are tallied into err.log. The current main fills
 * a window of up to 10000 records per file through getCache, writes every id found in both
 * windows, then refills and repeats, so mates may be out of order within that window. main_old
 * instead reads both files in lockstep and tries to resynchronise after a malformed header. Both
 * reject pairs whose sequence and quality lengths differ.
 */
package genome.reads;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Set;

import lmu.utils.CountUpdater;
import lmu.utils.ExceptionManager;
import lmu.utils.FileUtils;
import lmu.utils.OptionParser;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.UPair;

public class PairedFastqValidator {

	/**
	 * Reads up to num_reads more records into the given map, or into a new one when cache is null,
	 * keyed by the header up to its first space. A later record with the same key replaces the
	 * earlier one, and reading stops early when next returns null at end of input. It returns the
	 * map it filled, so callers keep unmatched records across refills.
	 */
	static HashMap<String, FastQRecord> getCache(FastQReader fqr, String headerprefix, int num_reads, HashMap<String, FastQRecord> cache) {
		HashMap<String, FastQRecord> rvcache = (cache == null) ? new HashMap<String, FastQRecord>() : cache;
		for (int i = 0; i < num_reads; i++) {
			FastQRecord fq = fqr.next(headerprefix);
			if (fq == null) break;
			String n = fq.header.toString().split(" ")[0];
			rvcache.put(n, fq);
		}
		return rvcache;
	}

	public static void main_old(String[] args) {
		SimpleOptionParser cmd = new SimpleOptionParser("fw", "rw", "od", "headerprefix");
		cmd.setFile("fw", "rw");
		cmd.setDir("od");
		if (!OptionParser.parseParams(args, true, false, true, true, cmd)) return;

		int readid = 0;
		FastQReader fq1 = new FastQReader(cmd.getFile("fw"));
		FastQReader fq2 = new FastQReader(cmd.getFile("rw"));
		File od = cmd.getFile("od");

		CountUpdater errors = new CountUpdater("errors");

		java.io.PrintWriter fpw = FileUtils.getWriter(od, "fw.fastq");
		java.io.PrintWriter rpw = FileUtils.getWriter(od, "rw.fastq");

		java.io.PrintWriter errpw = FileUtils.getWriter(od, "err.log");

		FastQRecord fw = null;
		FastQRecord rw = null;

		String headerprefix = cmd.getValue("headerprefix");

		// The first flag is for the forward file and the second for the reverse; a true flag means
		// that side's previous header did not start with '@', and the next read on that side then
		// passes headerprefix to next instead of null.
		UPair<Boolean> lastheadererror = UPair.createU(false, false);

		while (true) {
			try {
				fw = fq1.next(lastheadererror.getFirst() ? headerprefix : null);
				rw = fq2.next(lastheadererror.getSecond() ? headerprefix : null);
				// Reading continues while either file still yields records; an exhausted side is
				// counted as missing below until both return null.
				if (null == fw && null == rw) break;
			}
			catch (Exception e) {
				System.out.printf("error: %s\n", e.getMessage());
				break;
			}

			if (readid > 0 && (readid % 1000000) == 0) errors.printBestN(-1);

			if (fw == null) {
				errors.update("fw missing", 1);
				continue;
			}
			if (rw == null) {
				errors.update("rw missing", 1);
				continue;
			}

			String n1 = fw.header.toString().split(" ")[0];
			String n2 = rw.header.toString().split(" ")[0];

			if (n1.length() == 0 || n2.length() == 0) {
				errpw.printf("IDS zero length:\nfw\t%s\nvsrw\t%s\n\n", n1, n2);
				errors.update("some id is zero-length", 1);
				continue;
			}
			// Resynchronisation applies only when exactly one side had a bad header last time;
			// when both were bad, neither branch below runs and the ids are compared as they
			// stand.
			if ((lastheadererror.getFirst() || lastheadererror.getSecond()) && !n1.equals(n2)) {
				int MAXCHECK = 100;
				System.err.printf("check for matching current error: %s\n", lastheadererror);

				// last fw header was wrong: advance rw to find the matching record
				if (lastheadererror.getFirst() && !lastheadererror.getSecond()) {
					System.err.printf("try to find matching as skipped fw current: %s, %s\n", n1, n2);
					int checki = 0;
					while (true) {
						rw = fq2.next();
						if (rw == null) break;
						checki++;
						String tn2 = rw.header.toString().split(" ")[0];
						System.err.printf("\t check: %d got %s vs %s\n", checki, n1, tn2);
						// stop on a match or after MAXCHECK records
						if (tn2.equals(n1) || checki >= MAXCHECK) {
							n2 = tn2;
							break;
						}
					}
				}

				// other way round
				if (lastheadererror.getSecond() && !lastheadererror.getFirst()) {
					System.err.printf("try to find matching as skipped rw current: %s, %s\n", n1, n2);
					int checki = 0;
					while (true) {
						fw = fq1.next();
						if (fw == null) break;
						checki++;
						String tn1 = fw.header.toString().split(" ")[0];
						System.err.printf("\t check: %d got %s vs %s\n", checki, tn1, n2);
						// stop on a match or after MAXCHECK records
						if (tn1.equals(n2) || checki >= MAXCHECK) {
							n1 = tn1;
							break;
						}
					}
				}

			}

			UPair<Boolean> save = lastheadererror;
			// A header not starting with '@' on either side sets that side's flag for the next
			// read and drops the current pair.
			lastheadererror = UPair.createU(n1.charAt(0) != '@', n2.charAt(0) != '@');
			if (lastheadererror.get(true) || lastheadererror.get(false)) {
				errpw.printf("WRONG headers:\nfw\t%s\nvsrw\t%s\n\n", n1, n2);
				errors.update("wrong headers", 1);
				continue;
			}


			if (!n1.equals(n2)) {
				System.out.printf("%s: %s\n", n1, n2);
				errpw.printf("IDS not equal:\nfw\t%s\nvsrw\t%s\n\n", n1, n2);
				errors.update("ids non equal", 1);
				continue;
			}

			// sequence and quality string must have equal length
			boolean fwerr = fw.readseq.length() != fw.qualstring.length();
			boolean rwerr = rw.readseq.length() != rw.qualstring.length();

			if (fwerr || rwerr) {
				String e = "" + UPair.createU(fwerr ? "fwlength err" : "fwlength ok", rwerr ? "rwlength err" : "rwlength ok");
				errors.update(e, 1);
				continue;
			}

			// Both mates get the same readid, which advances only for written pairs: with pairs 0
			// and 1 written and a third rejected, the next good pair still gets 2.
			fw.write(fpw, "" + readid);
			rw.write(rpw, "" + readid);
			errors.update("ok", 1);

			readid++;
		}

		errors.printBestN(-1);
		errors.printBestN(errpw, -1);
		errpw.close();

		fpw.close();
		rpw.close();
	}

	public static void main(String[] args) {
		SimpleOptionParser cmd = new SimpleOptionParser("fw", "rw", "od", "headerprefix", "onlycheck");
		cmd.setFile("fw", "rw");
		cmd.setDir("od");
		cmd.setSwitches("onlycheck");
		if (!OptionParser.parseParams(args, true, false, true, true, cmd)) return;

		String headerprefix = cmd.getValue("headerprefix");
		boolean onlycheck = cmd.isSet("onlycheck");


		FastQReader fq1 = new FastQReader(cmd.getFile("fw"));
		FastQReader fq2 = new FastQReader(cmd.getFile("rw"));
		File od = cmd.getFile("od");


		int cache_size = 10000;
		HashMap<String, FastQRecord> fwcache = getCache(fq1, headerprefix, cache_size, null);
		HashMap<String, FastQRecord> rwcache = getCache(fq2, headerprefix, cache_size, null);

		int readid = 0;

		CountUpdater errors = new CountUpdater("errors");

		java.io.PrintWriter fpw = onlycheck ? null : FileUtils.getWriter(od, "fw.fastq");
		java.io.PrintWriter rpw = onlycheck ? null : FileUtils.getWriter(od, "rw.fastq");

		java.io.PrintWriter errpw = FileUtils.getWriter(od, "err.log");
		int niter = 0;
		boolean stopped = false;
		boolean got_exception = false;

		// Ends as soon as either window is empty; records left in the other window are reported as
		// skipped at the end.
		while (fwcache.size() > 0 && rwcache.size() > 0) {
			Set<String> common = SetInfo.intersect(fwcache.keySet(), rwcache.keySet());

			// No shared id in the current windows means the mates lie further apart than the
			// windows can bridge, so pairing stops and the run is marked stopped; after a read
			// exception the loop exits here without a message because the error was already
			// logged.
			if (common.size() == 0) {
				if (!got_exception) {
					System.err.printf("BREAK AS NO COMMON FOUND IN CACHE SIZE=%s fwcache: %d rwcache: %d\n", cache_size, fwcache.size(), rwcache.size());
					errpw.printf("ERROR\nBREAK AS NO COMMON FOUND IN CACHE SIZE=%s fwcache: %d rwcache: %d\n", cache_size, fwcache.size(), rwcache.size());
					stopped = true;
					break;
				}
				break;
			}

			// Each matched id leaves both windows whether it is written or rejected for length;
			// unmatched ids stay for the next round.
			for (String id : common) {
				FastQRecord fw = fwcache.remove(id);
				FastQRecord rw = rwcache.remove(id);

				// sequence and quality string must have equal length
				boolean fwerr = fw.readseq.length() != fw.qualstring.length();
				boolean rwerr = rw.readseq.length() != rw.qualstring.length();

				if (fwerr || rwerr) {
					String e = "" + UPair.createU(fwerr ? "fwlength err" : "fwlength ok", rwerr ? "rwlength err" : "rwlength ok");
					errors.update(e, 1);
					continue;
				}

				if (!onlycheck) {
					fw.write(fpw, "" + readid);
					rw.write(rpw, "" + readid);
				}
				errors.update("ok", 1);

				readid++;
			}
			// After a read exception, the pairs already cached get this one last pass before the
			// loop ends.
			if (got_exception) break;

			niter++;
			if ((niter % 100) == 0) {
				errors.printBestN(-1);
				if (fwcache.size() > 0 || rwcache.size() > 0) System.err.printf("current cache sizes: %d,%d\n", fwcache.size(), rwcache.size());
				if (fq1.num_skipped_lines > 0 || fq2.num_skipped_lines > 0) System.err.printf("current skipped lines: %d,%d\n", fq1.num_skipped_lines, fq2.num_skipped_lines);
			}
			try {
				// A refill adds up to cache_size records on top of what is left, so windows can
				// grow: 10 unmatched forward records plus a full refill give 10010 entries.
				fwcache = getCache(fq1, headerprefix, cache_size, fwcache);
				rwcache = getCache(fq2, headerprefix, cache_size, rwcache);
			}
			catch (Exception e) {
				errpw.printf("ERROR\n%s\n", ExceptionManager.getStackTrace(e));
				System.err.printf("GOT error: %s, stop\n%s\n", e.getMessage(), ExceptionManager.getStackTrace(e));
				got_exception = true;
				stopped = true;
			}
		}

		// A stopped run already wrote ERROR when it stopped, so no status line is added here;
		// otherwise, leftover cached records or lines skipped by either reader make the verdict
		// ERROR.
		if (!stopped && (fwcache.size() > 0 || rwcache.size() > 0 || fq1.num_skipped_lines > 0 || fq2.num_skipped_lines > 0)) {
			errpw.printf("ERROR\n");
		}
		else if (!stopped) {
			errpw.printf("OK\n");
		}

		errpw.printf("fwskipped-records\t%d\n", fwcache.size());
		errpw.printf("rwskipped-records\t%d\n", rwcache.size());
		errpw.printf("fwskipped-lines\t%d\n", fq1.num_skipped_lines);
		errpw.printf("rwskipped-lines\t%d\n", fq2.num_skipped_lines);

		errors.printBestN(-1);
		errors.printBestN(errpw, -1);
		errpw.close();

		if (!onlycheck) {
			fpw.close();
			rpw.close();
		}

	}
}
