package lmu.utils;

import java.io.File;

/**
 * A keyed lookup into a data file f through an index file; changed marks that the index must be
 * read again.
 */
public abstract class FileLookup {
	protected File f, indexF;
	protected boolean changed = false;

	/**
	 * Only stores the files; nothing is opened or checked here.
	 */
	public FileLookup(File f, File indexF) {
		this.f = f;
		this.indexF = indexF;
	}
}
