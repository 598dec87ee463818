/*
 * Lists fusion tools with an output name, a result directory and a result file suffix; each
 * constant registers its name with EnumGetter so get finds it.
 */
package genome.genefusion.readers;

import java.io.File;

import lmu.utils.EnumGetter;

public enum METHOD {
	CHIMERASCAN("chimerascan", "chimerascan", "chimeras.bedpe"),
	CHIMERASCAN_IS("chimerascan_is", "chimerascan", "chimeras.isbedpe"),
	FUSIONCATCHER("fusioncatcher", "fusioncatcher", "final-list_candidate-fusion-genes.txt"),
	ERICSCRIPT("ericscript", "ericscript", ".results.filtered.tsv"),
	ERICSCRIPT_EXT("ericscript.unfiltered", "ericscript", ".results.total.tsv")
	;
	
	public String n;
	String dirname;
	String suffix;
	METHOD(String n, String dirname, String suff){
		this.n=n;
		this.dirname=dirname;
		this.suffix=suff;
		EnumGetter.add(n, this);
	}
	
	/**
	 * Returns the first file in root ending with the suffix, or null when root cannot be listed or
	 * nothing matches.
	 */
	public File getResultFile(File root){
		System.out.printf("%s check suffix: %s in %s\n", n, suffix, root);
		File[] files = root.listFiles();
		if (files == null) return null;
		for(File f:files)
			if (f.getName().endsWith(suffix)) return f;
		return null;
	}
	
	public static METHOD get(String n){
		return (METHOD) EnumGetter.get(n, true);
	}
}
