package experimentCGX;

import genome.GenomicAnnot;
import genome.dgf.ConditionFootprints;

import java.io.File;
import java.util.Vector;

import lmu.utils.LogConfig;

/**
 * a condition (cell line) of a DGF experiment: its footprint file (as written by AnnotateCalledDGF)
 * and its DNase BAM files
 */
public class Condition
{
	public String name;
	public File footprint_file;
	public Vector<File> dgf_bamfiles = new Vector<File>();
	/**
	 * Null until loadFootprints runs; annotateFootprints needs it loaded first.
	 */
	public ConditionFootprints footprints = null;

	public Condition(String name, File footprint_file)
	{
		this.name = name;
		this.footprint_file = footprint_file;
	}

	public void loadFootprints(boolean verbose)
	{
		footprints = new ConditionFootprints(name, footprint_file);
		if (verbose)
			LogConfig.getLogger().info("%s: %d footprints from %s", name, footprints.footprints.size(), footprint_file.getName());
	}

	public void annotateFootprints(GenomicAnnot ga, boolean verbose)
	{
		// Requires loadFootprints to have been called before.
		footprints.annotate(ga);
		if (verbose)
			LogConfig.getLogger().info("%s: footprints in %d promoters", name, footprints.promoter2footprints.size());
	}
}
