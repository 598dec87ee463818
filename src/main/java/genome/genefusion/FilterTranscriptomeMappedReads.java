/*
 * Removes from a paired FASTQ set each read pair whose two mates both have an accepted primary
 * alignment in a transcriptome BAM, and writes the remaining pairs to two new files. filter first
 * scans the BAM and marks each numeric read id in one bitset per mate. It then intersects the two
 * bitsets and reads both FASTQ files in lockstep, so the two inputs must list the same pairs in
 * the same order. main allows no insertions, no deletions and one mismatch.
 */
package genome.genefusion;

import genome.reads.BAMHandler;
import genome.reads.FastQReader;
import genome.reads.FastQRecord;

import java.io.File;
import java.io.PrintWriter;
import java.util.BitSet;

import lmu.utils.AutoResizeBitSet;
import lmu.utils.FileUtils;
import lmu.utils.OptionParser;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;

import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMRecordIterator;

public class FilterTranscriptomeMappedReads {
	
	/*
	 * write two new output filenames for filtered one/two
	 */
	public static void filter(File trans_bam,File fw_reads,File rw_reads,FilterParams params,File fw_out,File rw_out)
	{
		AutoResizeBitSet mapped_fw=new AutoResizeBitSet(10000000, 10000000);
		AutoResizeBitSet mapped_rw=new AutoResizeBitSet(10000000, 10000000);
		SAMRecordIterator sri=BAMHandler.getReads(trans_bam);
		while(sri.hasNext())
		{
			SAMRecord sr=sri.next();
			// A record is skipped when it is unmapped, its mate is unmapped or it is not the
			// primary alignment, so only primary alignments of fully mapped pairs can mark an id.
			if(sr.getReadUnmappedFlag() || sr.getNotPrimaryAlignmentFlag() || sr.getMateUnmappedFlag()) continue;
			// params takes this record before isValid is asked, and any record isValid rejects
			// marks nothing.
			params.readInDelInfo.update(sr);
			if(!params.isValid()) continue;
			if(params.n_processed%100000==0)
			{
				System.out.printf("%s fw: %d rw: %d intersect: %d\n",params,mapped_fw.cardinality(),mapped_rw.cardinality(),
						SetInfo.intersect(mapped_fw.getBitSet(),mapped_rw.getBitSet()).cardinality());
			}
			// The BAM read name must be a plain integer because it is used as the bit index; a
			// non-numeric name makes parseInt throw.
			int rid=Integer.parseInt(sr.getReadName());
			AutoResizeBitSet target=sr.getFirstOfPairFlag()?mapped_fw:mapped_rw;
			target.set(rid);
		}
		BitSet bs=SetInfo.intersect(mapped_fw.getBitSet(),mapped_rw.getBitSet());
		System.out.printf("final mapped reads: %d\n",bs.cardinality());
		// Ids at or beyond the bitset's size cannot be in the intersection, so they count as
		// unmapped and are kept.
		int maxsize=bs.size();
		FastQReader f_fqr=new FastQReader(fw_reads);
		FastQReader r_fqr=new FastQReader(rw_reads);
		FastQRecord r_f=null;
		FastQRecord r_r=null;
		PrintWriter pw_f=FileUtils.getWriter(fw_out);
		PrintWriter pw_r=FileUtils.getWriter(rw_out);
		
		while(null!=(r_f=f_fqr.next()))
		{
			r_r=r_fqr.next();
			// The FASTQ header, without its first character, must be the same integer that the BAM
			// uses as the read name.
			int rid=Integer.parseInt(r_f.header.substring(1));
			// A pair is kept unless both of its mates were marked.
			if(rid>=maxsize || !bs.get(rid))
			{
				r_f.write(pw_f,""+rid);
				r_r.write(pw_r,""+rid);
			}
		}
		
		pw_f.close();
		pw_r.close();
	}
	public static void main(String[] args) {
		SimpleOptionParser cmd= new SimpleOptionParser("bam", "fw","rw","fwout","rwout");
		cmd.setFile("bam", "fw","rw");
		if(!OptionParser.parseParams(args, true,false, true, cmd)) return;
		FilterParams fp=new FilterParams();
		fp.max_del=0;
		fp.max_ins=0;
		fp.max_mismatch=1;
		filter(cmd.getFile("bam"),cmd.getFile("fw"),cmd.getFile("rw"),fp,cmd.getFile("fwout"),cmd.getFile("rwout"));
	}

}
