/*
 * Serves the reads of one BAM file as ReadInfo objects. getReads asks BAMHandler for records in a
 * region, with a null start or end passed as -1, drops records that have no alignment blocks, and
 * wraps the rest. chr_prefix is prepended to every queried chromosome, so prefix "chr" turns "1"
 * into "chr1".
 */
package genome.reads;

import java.io.File;
import java.util.Iterator;

import lmu.utils.FileUtils;
import lmu.utils.IteratorUtils;
import lmu.utils.ObjectGetter;

import net.sf.samtools.SAMRecord;

public class BAMSource implements ReadSource {
	File bamfile;
	String name;
	String chr_prefix="";
	public BAMSource(File f) {this(f,f.getAbsolutePath());}
	public BAMSource(File f,int file_path_levels_to_use) {this(f,FileUtils.getPartialPath(f,0,-file_path_levels_to_use));}
	public BAMSource(File f,String name) {
		bamfile=f;
		this.name=name;
	}
	public void setChrPrefix(String pref) {this.chr_prefix=pref;}
	public String getName() {return name;}
	public Iterator<ReadInfo> getReads(String chr,Integer start,Integer end,boolean contained){
		return ObjectGetter.getTransformedIterator(
				IteratorUtils.filter(BAMHandler.getReads(bamfile, chr_prefix+chr,start==null?-1:start,end==null?-1:end,contained),
						(sr)-> sr.getAlignmentBlocks().size()!=0)
				
				,(sr)-> new ReadInfo(sr)
				);
	}
}
