/*
 * Copies from a BAM into a new BAM only the records whose read name, parsed as an integer, is
 * listed in the ids file. By default membership is tested in a bitset filled from every line of
 * the ids file. With -useset it is tested in a HashSet read from the file's first tab column
 * instead. Every read name and id line must be a plain integer, or parsing throws. The output
 * keeps a copy of the input header and all records pass in input order.
 */
package genome.reads;

import java.util.HashSet;

import lmu.utils.AutoResizeBitSet;
import lmu.utils.FileUtils;
import lmu.utils.LogConfig;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;
import lmu.utils.SimpleTypeConverter;

import net.sf.samtools.BAMFileWriter;
import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMRecordIterator;

public class BamBarcodeSplitter {
	public static void main(String[] args) {
		LogConfig lc=new LogConfig();
		LogConfig.configureLog(lc);
		lc.suppressLongHelp(true);
		
		int check_fw_length=-1;
		int check_rw_length=-1;
		int min_junction_length=10;
		int min_support=10;
		int min_splice_event_width=200;
		int min_implied_fr_length=100;
		int max_implied_fr_length=450;
		SimpleOptionParser cmd=new SimpleOptionParser("bam","o","ids","useset");
		cmd.setSwitches("useset");
		cmd.setFile("bam","ids");
		if(! OptionParser.parseParams(args, true, false, true,new OptionParser[] {cmd,lc} ) ) return;
		AutoResizeBitSet bs=new AutoResizeBitSet(200000000,1000000);
		int nread=0;
		HashSet<Integer> hs=null;
		// Each whole line is parsed as one id, so tab-separated extra columns would not parse
		// here.
		ObjectGetter.apply(FileUtils.getLineIterator(cmd.getFile("ids")),(id)->bs.set( Integer.parseInt(id)));
		nread=bs.cardinality();
		System.out.printf("got %d selected read ids \n", nread);
		
		SAMFileReader sam_reader;
		sam_reader=new SAMFileReader(cmd.getFile("bam"));
		sam_reader.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
		SAMFileHeader sfh=sam_reader.getFileHeader().clone();
		BAMFileWriter bfw=new BAMFileWriter(cmd.getFile("o"));
		bfw.setHeader(sfh );
		
		SAMRecordIterator sri=sam_reader.iterator();
		boolean settest=cmd.isSet("useset");
		if(settest) hs=FileUtils.readSet(cmd.getFile("ids"), "\t", 0, SimpleTypeConverter.getConverter("int",true));
		long t1=System.currentTimeMillis();
		int nwritten=0;
		int nreads=0;
		while(sri.hasNext()) {
			SAMRecord sr=sri.next();
			int ri=Integer.parseInt(sr.getReadName());
			nreads++;
			if(nreads%10000==0) {}
			// Records are dropped unless their id is in whichever structure -useset selects.
			if(settest?!hs.contains(ri):!bs.isSet(ri)) continue;
			bfw.addAlignment(sr);
			
			nwritten++;
			// Every 10000 records written, it prints progress; 10000 written of 40000 read shows
			// 25.00%.
			if(nwritten%10000==0) {long t2=System.currentTimeMillis();System.out.printf("wrote %d/%d reads (%2.2f%%) took: %2.2f sec\n",nwritten,nreads,100.*nwritten/nreads,(t2-t1)/1000.);}
		}
		sam_reader.close();
		bfw.close();
	}
}
