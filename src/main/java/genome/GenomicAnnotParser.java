/*
 * Chooses the annotation source: an Ensembl database handler once the SQL options are initialised,
 * otherwise a GTF file from the gtfkey option with an optional protein FASTA; without either it
 * prints a message and returns null.
 */
package genome;

import extsource.EnsemblDbHandler;

import lmu.utils.SQLConnectionOptionParser;
import lmu.utils.SimpleOptionParser;

public class GenomicAnnotParser {
	public static GenomeAnnotationHandler getHandler(SQLConnectionOptionParser ansql, SimpleOptionParser cmd, String gtfkey) {
		return getHandler(ansql, cmd, gtfkey, null);
	}
	public static GenomeAnnotationHandler getHandler(SQLConnectionOptionParser ansql, SimpleOptionParser cmd, String gtfkey, String fastakey) {
		if(ansql.isInited()) {
			return new EnsemblDbHandler(ansql.getKeepAliveConnection());
		} else {
			if(!cmd.isOptionSet(gtfkey)) {
				System.err.println("init either gtf (-"+gtfkey+") or annot db!");
				return null;
			}
			GTFAnnotation gtf = new GTFAnnotation(cmd.getFile(gtfkey));
			if(fastakey!=null && cmd.isOptionSet(fastakey)) {
				gtf.setProteinFasta(cmd.getFile(fastakey));
			}
			return gtf;
		}
	}
}
