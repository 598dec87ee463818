/*
 * Copies alignments from a SAM/BAM file or URL into a BAM file in one of three modes.
 * removeinvalid keeps only mapped reads and pairs whose span fits the reference. Without FASTQ
 * inputs, records are filtered by mapping state and chromosome list and may get placeholder or
 * emptied sequences. With FASTQ inputs, each alignment's sequence is matched to the forward or
 * reverse FASTQ read of the same numeric id, which needs name-sorted input.
 */
package genome.reads;

import genome.GenomicUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;

import lmu.utils.FileUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;

import net.sf.samtools.BAMFileWriter;
import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMRecordIterator;
import net.sf.samtools.SAMSequenceDictionary;
import net.sf.samtools.SAMSequenceRecord;

public class SamFieldFilter {
	/**
	 * The read id is the FASTQ header without its first character, parsed as an int; a non-numeric
	 * header throws NumberFormatException. Returns null when the reader is absent or exhausted.
	 */
	static FastQRecord getNext(FastQReader fqr){
		if(fqr == null) return null;
		FastQRecord fq = fqr.next();
		if(fq == null) return null;
		fq.readid = Integer.parseInt(fq.header.substring(1));
		return fq;
	}
	static void readNext(FastQReader fw, FastQReader rw, Pair<FastQRecord,FastQRecord> p){
		p.setFirst(getNext(fw));
		p.setSecond(getNext(rw));
	}
	// compares the first sb.length() characters of both sequences
	public static final boolean eq(StringBuffer sb, String s){
		// s must be at least as long as sb or charAt throws; "ACG" against "ACGTT" is true, since
		// only three characters are compared.
		int N = sb.length();
		for(int i = 0; i < N; i++){
			if(sb.charAt(i) != s.charAt(i)) return false;
		}
		return true;
	}
	/**
	 * Read names must be integers. A paired read with a mapped mate is held in open until its mate
	 * arrives and is then judged on the pair's combined end; a first mate whose partner never
	 * shows up is not written. Records on a reference missing from the dictionary count as checked
	 * but are neither written nor counted as errors.
	 */
	static void removeinvalid(File f,File outf){
		BAMFileWriter bfw = new BAMFileWriter(outf);
		SAMFileReader sam_reader = new SAMFileReader(f);
		sam_reader.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
		SAMFileHeader sfh = sam_reader.getFileHeader().clone();
		bfw.setHeader(sfh);
		HashMap<String,Integer> ref2size = new HashMap<String,Integer>();
		for(SAMSequenceRecord sr : sfh.getSequenceDictionary().getSequences()){
			ref2size.put(sr.getSequenceName(), sr.getSequenceLength());
		}
		SAMRecordIterator it = sam_reader.iterator();
		int checked = 0;
		int written = 0;
		int nerror = 0;
		// first mate of each pair, kept until the second one is seen
		HashMap<Integer,SAMRecord> open = new HashMap<Integer,SAMRecord>();
		while(it.hasNext()){
			SAMRecord s = it.next();
			if(s.getReadUnmappedFlag()) continue;
			int rid = Integer.parseInt(s.getReadName());
			String rn = s.getReferenceName();
			int start = s.getAlignmentStart();
			int end = s.getAlignmentEnd();
			SAMRecord mate = null;
			if(s.getReadPairedFlag() && !s.getMateUnmappedFlag()){
				mate = open.get(rid);
				if(mate == null) {
					open.put(rid, s);
					continue;
				}
				// A pair is rejected when the larger end of the two mates reaches the reference
				// length.
				end = Math.max(end,mate.getAlignmentEnd());
				open.remove(rid);
			}
			checked++;
			Integer reflength = ref2size.get(rn);
			if(reflength == null){
				continue;
			}
			if(start < 0 || end >= reflength){
				nerror++;
				continue;
			}
			s.setHeader(sfh);
			bfw.addAlignment(s);
			// A pair counts once in written, although both records are added.
			written++;
			if(mate!= null){
				mate.setHeader(sfh);
				bfw.addAlignment(mate);
			}
			if(checked % 100000 == 0){
				System.out.printf("checked: %d error: %d written: %d (%2.2f%%)\n",checked,nerror,written,100.0*written/checked);
			}
		}
		bfw.close();
		System.out.printf("checked: %d error: %d written: %d (%2.2f%%)\n",checked,nerror,written,100.0*written/checked);
		sam_reader.close();
		return;
	}
	public static void main(String[] args) throws MalformedURLException {
		SimpleOptionParser cmd = new SimpleOptionParser("i","o","filter","stat","spliceout","fwreads","rwreads","keepunmapped","removeinvalid","url","addsequences","skipmateunmapped","keeponlystandardchr");
		cmd.setFile("i","keeponlystandardchr");
		// Either an input file i or a url must be given; removeinvalid reads only from i.
		cmd.setRequiredSubParamSets(ObjectGetter.toArray("i"),ObjectGetter.toArray("url"));
		cmd.setSwitches("filter","keepunmapped","removeinvalid","addsequences","skipmateunmapped");
		cmd.setOptional("o","spliceout","stat","fwreads","rwreads","i","url","keeponlystandardchr");
		if(!OptionParser.parseParams(args,true,false,true,cmd)) return;
		if(cmd.isSet("removeinvalid")){
			removeinvalid(cmd.getFile("i"),cmd.getFile("o"));
			return;
		}
		File standardchr_file = cmd.getOptionalFile("keeponlystandardchr");
		HashSet<String> standardchrs = standardchr_file == null ? null : FileUtils.readSet(standardchr_file);
		// '*' is SAM's reference name for records without one, so adding it keeps unmapped reads
		// and mates from failing the chromosome check.
		if(standardchrs!=null) standardchrs.add("*");
		
		boolean skipmateunmapped = cmd.isSet("skipmateunmapped");
		// Placeholder bases and qualities, cut to each read's length with addsequences; a read
		// longer than 10000 makes substring throw.
		String READ_SEQ = StringUtils.multiply("A",10000);
		String QUAL_SEQ = StringUtils.multiply("~",10000);
		boolean keepunmapped = cmd.isSet("keepunmapped");
		FastQReader fw_reader = null;
		FastQReader rw_reader = null;
		if(cmd.isOptionSet("fwreads")){
			fw_reader = new FastQReader(cmd.getFile("fwreads"));
		}
		if(cmd.isOptionSet("rwreads")){
			rw_reader = new FastQReader(cmd.getFile("rwreads"));
		}
		SAMFileReader sam_reader = null;
		if(cmd.isOptionSet("url")){
			sam_reader = new SAMFileReader(new URL(cmd.getValue("url")),null,false);
		} else {
			sam_reader = new SAMFileReader(cmd.getFile("i"));
		}
		sam_reader.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
		SAMSequenceDictionary ssd = sam_reader.getFileHeader().getSequenceDictionary();
		SAMFileHeader sfh = new SAMFileHeader();
		for(SAMSequenceRecord ssr : ssd.getSequences()){
			if(standardchrs!=null && !standardchrs.contains(ssr.getSequenceName())){
				System.out.printf("skip non-standard chr: %s\n",ssr.getSequenceName());
				continue;
			}
			sfh.addSequence(ssr.clone());
		}
		sfh = sam_reader.getFileHeader().clone();
		SAMRecordIterator it = sam_reader.iterator();
		BAMFileWriter bfw = null;
		boolean filter = cmd.isSet("filter");
		boolean addseq = cmd.isSet("addsequences");
		if(cmd.isOptionSet("o")){
			bfw = new BAMFileWriter(cmd.getFile("o"));
			bfw.setHeader(sfh);
		}
		if(fw_reader == null && rw_reader == null){
			int nrecords = 0;
			ReadInDelInfos rdu =new ReadInDelInfos();
			HashSet<String> toskip_readids = new HashSet<String>();
			while(it.hasNext()){
				SAMRecord sr = it.next();
				if(((!keepunmapped && sr.getReadUnmappedFlag()) || (skipmateunmapped && sr.getReadPairedFlag() && sr.getMateUnmappedFlag()))) continue;
				if(standardchrs!=null){
					if(!standardchrs.contains(sr.getReferenceName()) || (sr.getReadPairedFlag() && !standardchrs.contains(sr.getMateReferenceName()))){
						System.out.printf("skip: %s %s\n", sr.getReferenceName(),sr.getReadPairedFlag()?sr.getMateReferenceName():"<none>");
						// Remembering the name drops later records of the same read, such as a
						// mate that comes after; records of that name already written stay in the
						// output.
						toskip_readids.add(sr.getReadName());
						continue;
					}
				}
				if(toskip_readids.contains(sr.getReadName())) continue;
				if(addseq){
					rdu.update(sr);
					// The length comes from rdu.update, which sees each record before its sequence
					// is replaced.
					sr.setReadString(READ_SEQ.substring(0,rdu.read_length));
					sr.setBaseQualityString(QUAL_SEQ.substring(0,rdu.read_length));
				}
				sr.setHeader(sfh);
				if(filter){
					sr.setReadString("");
					sr.setBaseQualityString("");
					// Setting an attribute to null removes it from the record.
					sr.setAttribute("XX",null);
				}
				if(bfw != null){
					bfw.addAlignment(sr);
				}
				nrecords++;
				if(nrecords % 100000 == 0) System.out.printf("processed %d read alignments\n",nrecords);
			}
			if(bfw != null){
				System.out.printf("CLOSE BFW: %s\n",bfw);
				bfw.close();
			}
			return;
		}
	
		// From here read names must be integers in non-decreasing order, otherwise the run stops
		// with an exception.
		int lastreadid = -1;
		FastQRecord fw_r=null,rw_r=null;
		int nprocessed = 0;
		while(it.hasNext()){
			SAMRecord sr = it.next();
			// Only the record's own reference is checked here, not its mate's.
			if(standardchrs!=null && !standardchrs.contains(sr.getReferenceName())) continue;
			int readid = Integer.parseInt(sr.getReadName());
			if(readid < lastreadid){
				throw new RuntimeException("file: "+cmd.getFile("i").getAbsolutePath()+" is not name sorted got readid: "+readid+" last: "+lastreadid+" processed: "+nprocessed);
			}
			lastreadid = readid;
			// Both readers advance together, so the two FASTQ files must list the same ids in the
			// same order; once fw has ended the read cannot be matched below.
			while(fw_r == null || fw_r.readid < readid){
				fw_r = getNext(fw_reader);
				rw_r = getNext(rw_reader);
				if(fw_r == null) break;
			}
			// Reverse-strand records store the reverse complement, so it is turned back before
			// comparing. Several alignments of one id reuse the same FASTQ records, since the loop
			// above advances only while the FASTQ id is smaller.
			String tocheck = sr.getReadNegativeStrandFlag() ? GenomicUtils.reverse_complement(sr.getReadString()) : sr.getReadString();
			boolean fw_read = fw_r!=null && eq(fw_r.readseq,tocheck);
			boolean rw_read = rw_r!=null && eq(rw_r.readseq,tocheck);
			// A record matching neither the fw nor the rw read ends the run.
			if(!fw_read && !rw_read){
				throw new RuntimeException("cannot match read seq to: "+readid+"\n");
			}
			String nrs = fw_read ? sr.getReadString().substring(0,1) : "";
			if(filter){
				// "" as above: picard writes a BAM record's old bases when they are set to "*"
				sr.setBaseQualityString("");
				sr.setReadString("");
				sr.setAttribute("XX","*");
			}
			if(bfw != null){
				bfw.addAlignment(sr);
			}
			nprocessed++;
			if(nprocessed % 10000 == 0){
				System.out.printf("processed: %d, %2.1f Mio\n", nprocessed ,nprocessed/1000000.0);
			}
		}
		it.close();
		if(bfw!= null) bfw.close();
	}
}
