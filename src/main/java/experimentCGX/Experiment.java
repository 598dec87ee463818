package experimentCGX;

import genome.GTFAnnotation;
import genome.GenomeAnnotationHandler;
import genome.TFMotifHit;
import genome.TranscriptionFactorMotif;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import lmu.utils.CRCCalculator;
import lmu.utils.FileUtils;
import lmu.utils.LogConfig;
import lmu.utils.XMLUtils;

import org.jdom.Element;

/**
 * a DGF experiment read from an XML config; relative paths are taken from the config's directory:
 * <pre>
 * &lt;experiment annotation="genes.gtf"&gt;
 *   &lt;tfmotifhits file="motifs.tsv"/&gt;
 *   &lt;condition name="A" footprints="A.footprints"&gt;&lt;dgfbam file="A.bam"/&gt;&lt;/condition&gt;
 * &lt;/experiment&gt;
 * </pre>
 */
public class Experiment
{
	public File annotation_file;
	public Vector<Condition> conditions = new Vector<Condition>();
	public Vector<File> tfmotifhit_files = new Vector<File>();
	/** motif hits by the CRC-32 of the footprint sequence they were found in */
	public HashMap<Long, Vector<TFMotifHit>> seqcrc2hits = new HashMap<Long, Vector<TFMotifHit>>();
	/**
	 * Maps each motif to its stored instance, so hits of equal motifs share one object.
	 */
	TreeMap<TranscriptionFactorMotif, TranscriptionFactorMotif> motifs = new TreeMap<TranscriptionFactorMotif, TranscriptionFactorMotif>();
	GenomeAnnotationHandler annotation = null;

	public Experiment(File config)
	{
		// Made absolute first, so a config given by a bare file name still has a parent directory.
		File dir = config.getAbsoluteFile().getParentFile();
		Element root = XMLUtils.getRootElement(config);
		annotation_file = getFile(dir, root.getAttributeValue("annotation"));
		for (Object o : root.getChildren("tfmotifhits"))
			tfmotifhit_files.add(getFile(dir, ((Element) o).getAttributeValue("file")));
		for (Object o : root.getChildren("condition"))
		{
			Element ce = (Element) o;
			Condition c = new Condition(ce.getAttributeValue("name"), getFile(dir, ce.getAttributeValue("footprints")));
			for (Object b : ce.getChildren("dgfbam"))
				c.dgf_bamfiles.add(getFile(dir, ((Element) b).getAttributeValue("file")));
			conditions.add(c);
		}
	}

	static File getFile(File dir, String path)
	{
		// A missing attribute gives null instead of the config directory.
		if (path == null)
			return null;
		File f = new File(path);
		return f.isAbsolute() ? f : new File(dir, path);
	}

	public GenomeAnnotationHandler getAnnotation()
	{
		// Loaded on first call and kept for later calls.
		if (annotation == null)
			annotation = new GTFAnnotation(annotation_file);
		return annotation;
	}

	/**
	 * reads motif hits, tab-separated: source, motif id, footprint sequence, strand (+/-), start, end
	 * (within the sequence), p-value; lines starting with # are skipped
	 */
	public void readTFMotifHits(File f, boolean verbose)
	{
		// One probe object, reused for every lookup, so no motif is built per line.
		TranscriptionFactorMotif q = new TranscriptionFactorMotif(null, null);
		int nhits = 0;
		for (Iterator<String[]> it = FileUtils.getFieldSetIterator(f, "#", "\t"); it.hasNext();)
		{
			String[] sp = it.next();
			q.source = sp[0];
			q.id = sp[1];
			TranscriptionFactorMotif m = motifs.get(q);
			if (m == null)
				motifs.put(m = new TranscriptionFactorMotif(sp[0], sp[1]), m);
			// Only exactly "+" is the plus strand; anything else counts as minus.
			TFMotifHit h = new TFMotifHit(m, sp[3].equals("+"), Integer.parseInt(sp[4]), Integer.parseInt(sp[5]), Double.parseDouble(sp[6]));
			// Keyed by the CRC-32 of the sequence text, so equal sequences from several files
			// share one list.
			seqcrc2hits.computeIfAbsent(CRCCalculator.getCrc32(sp[2]), k -> new Vector<TFMotifHit>()).add(h);
			nhits++;
		}
		if (verbose)
			LogConfig.getLogger().info("%s: %d motif hits, %d motifs, %d sequences with hits", f.getName(), nhits, motifs.size(), seqcrc2hits.size());
	}
}
