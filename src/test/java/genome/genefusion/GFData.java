package genome.genefusion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import genome.genefusion.readers.ChimeraScanReader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMFileWriter;
import net.sf.samtools.SAMFileWriterFactory;
import net.sf.samtools.SAMRecord;

import testutil.Job;

/** Inputs of the gene fusion tests (BAMs from the SAM files) and the pipeline outputs later jobs read, made once per run. */
public class GFData {
	public static final String RES = "src/test/resources/genefusion/";
	/**
	 * These are made on first use by the synchronized getters below, shared by every test in the
	 * JVM and never reset.
	 */
	static File tmp, sample, context, cs;

	public static File res(String p) {
		return new File(RES + p);
	}

	/**
	 * There is one directory for the whole run, deleted by a shutdown hook, because cached outputs
	 * outlive single tests.
	 */
	static synchronized File tmp() throws Exception {
		if (tmp == null) {
			tmp = Files.createTempDirectory("gf").toFile();
			Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(tmp)));
		}
		return tmp;
	}

	/**
	 * Children go first so each directory is empty when it is deleted.
	 */
	static void delete(File f) {
		if (f.isDirectory()) for (File c : f.listFiles()) delete(c);
		f.delete();
	}

	public static String read(File f) throws Exception {
		return Files.readString(f.toPath());
	}

	public static File write(File f, String s) throws Exception {
		Files.writeString(f.toPath(), s);
		return f;
	}

	/** copies f with its side files (index, MapDB parts) into dir as n */
	public static File copy(File f, File dir, String n) throws Exception {
		// Every sibling whose name starts with f's name is copied under the new prefix, e.g.
		// trprofile.map.p becomes p.map.p. Files.copy throws if a target already exists.
		for (File c : f.getParentFile().listFiles())
			if (c.getName().startsWith(f.getName()))
				Files.copy(c.toPath(), new File(dir, n + c.getName().substring(f.getName().length())).toPath());
		return new File(dir, n);
	}

	/** SAM or BAM to BAM, with sort sorted by position and indexed */
	public static File bam(File in, File out, boolean sort) {
		SAMFileReader r = new SAMFileReader(in);
		// SILENT skips the library's validation of each record of the test SAM files.
		r.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
		SAMFileHeader h = r.getFileHeader();
		// The header declares the order, and with presorted false the writer sorts records itself.
		// An index needs coordinate order, so it follows sort.
		h.setSortOrder(sort ? SAMFileHeader.SortOrder.coordinate : SAMFileHeader.SortOrder.unsorted);
		SAMFileWriter w = new SAMFileWriterFactory().setCreateIndex(sort).makeBAMWriter(h, false, out);
		for (SAMRecord sr : r) w.addAlignment(sr);
		// close finishes the BAM, and the index when one is made.
		w.close();
		return out;
	}

	/**
	 * A nonzero exit fails the test, with the job's text as the message.
	 */
	public static Job run(Class<?> main, String... args) throws Exception {
		Job j = Job.run(main, args);
		assertEquals(0, j.exit, j.toString());
		return j;
	}

	/** runs a job that asks for the organism "human": the small genome under that name */
	public static String human(Class<?> main, String... args) throws Exception {
		// A child JVM gets config.dir and headless mode, so these properties never touch the test
		// JVM.
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
				"-Dconfig.dir=" + RES + "human", "-cp", System.getProperty("java.class.path"), main.getName()));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// stdin is closed so a job that reads input sees end of stream instead of waiting.
		p.getOutputStream().close();
		// stderr is merged into stdout. Reading it to the end before waitFor keeps the child from
		// blocking on a full pipe.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor(), out);
		return out;
	}

	/** the small GTF in dir (its lookup files go beside it), with transcript biotypes */
	public static File gtf(File dir) throws Exception {
		String g = read(new File("src/test/resources/genome/small.gtf"));
		// Each transcript_id field gains a transcript_biotype field right after it, e.g.
		// transcript_id "X"; transcript_biotype "protein_coding";.
		return write(new File(dir, "small.gtf"), g.replaceAll("(transcript_id \"\\w+\";)", "$1 transcript_biotype \"protein_coding\";"));
	}

	/** the sample directory: CheckFusionTranscripts on the transcriptome mappings */
	public static synchronized File sample() throws Exception {
		// This is built once per run, and later calls return the same directory.
		if (sample != null) return sample;
		File d = new File(tmp(), "s1");
		d.mkdirs();
		run(CheckFusionTranscripts.class, "-org", "small", "-fw", bam(res("reads/fw.sam"), new File(tmp(), "fw.bam"), false).getPath(),
				"-rw", bam(res("reads/rw.sam"), new File(tmp(), "rw.bam"), false).getPath(), "-od", d.getPath(), "-o", d + "/cands.tsv",
				"-simpairs", RES + "simpairs.tsv", "-trprofileout", d + "/trprofile.map", "-insertout", d + "/inserts.png");
		return sample = d;
	}

	/** GFContextBuilder on the genome and the transcriptome pairs of the sample */
	public static synchronized File context() throws Exception {
		if (context != null) return context;
		// The genome BAM is sorted and indexed, and 12 is the pair count the context tests check.
		File g = bam(res("reads/genome.sam"), new File(tmp(), "genome.bam"), true);
		run(GFContextBuilder.class, "-n", "12", "-g", g.getPath(), "-tr", sample() + "/trans.bam", "-o", tmp() + "/ctx.xml");
		return context = new File(tmp(), "ctx.xml");
	}

	/** a ChimeraScan output directory, prepared (gf.bam then sorted and indexed) and tabulated */
	public static synchronized File chimeraScan() throws Exception {
		if (cs != null) return cs;
		File d = new File(tmp(), "cs");
		d.mkdirs();
		for (String f : new String[] {"chimeras.bedpe", "encompassing_chimeras.filtered.txt"})
			Files.copy(res("cs/" + f).toPath(), new File(d, f).toPath());
		bam(res("cs/aligned_reads.sam"), new File(d, "aligned_reads.bam"), true);
		// The GTF is written into tmp, where its lookup files are made beside it.
		String g = gtf(tmp()).getPath(), fa = RES + "tr.fa";
		run(ChimeraScanReader.class, "-org", "small", "-gtf", g, "-trfasta", fa, "-prepare", d.getPath());
		File gf = new File(d, "gf.bam"), u = new File(d, "u.bam");
		// The gf.bam from -prepare is moved aside and rewritten sorted and indexed under its own
		// name before -writetable reads it.
		gf.renameTo(u);
		bam(u, gf, true);
		run(ChimeraScanReader.class, "-org", "small", "-gtf", g, "-trfasta", fa, "-writetable", d.getPath());
		return cs = d;
	}
}
