/*
 * Copies a SAM file into a coordinate-sorted, indexed BAM named name.bam in dir, with the index
 * moved to name.bam.bai.
 */
package genome.utils;

import java.io.File;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMFileWriter;
import net.sf.samtools.SAMFileWriterFactory;
import net.sf.samtools.SAMRecord;

/** sorted and indexed BAM files (name.bam, name.bam.bai) from the SAM inputs of the tests */
public class TestBams
{
	public static File bam(String sam, File dir, String name)
	{
		SAMFileReader r = new SAMFileReader(new File(sam));
		// SILENT validation lets the reader accept the SAM records without reporting format
		// problems.
		r.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
		SAMFileHeader h = r.getFileHeader();
		// Setting the header to coordinate order and passing presorted = false to the writer makes
		// it sort the records, which an index requires.
		h.setSortOrder(SAMFileHeader.SortOrder.coordinate);
		File bam = new File(dir, name + ".bam");
		SAMFileWriter w = new SAMFileWriterFactory().setCreateIndex(true).makeBAMWriter(h, false, bam);
		for (SAMRecord rec : r)
			w.addAlignment(rec);
		w.close();
		r.close();
		// The index is created as name.bai and renamed to name.bam.bai; closing the writer first
		// ensures the index file exists before the rename.
		new File(dir, name + ".bai").renameTo(new File(bam.getPath() + ".bai"));
		return bam;
	}
}
