/*
 * Concatenates the BAM files listed in a tab-separated table (path in column 0, label in column 1)
 * into one output BAM. Every record is re-attached to the header of one listed file, so reference
 * indices are read against that single header. Each read name gets its label and a dot in front,
 * so "r42" from label "s1" becomes "s1.r42" and reads from different inputs stay apart.
 */
package genome.reads;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import lmu.utils.FileUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;

import net.sf.samtools.BAMFileWriter;
import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;

public class BAMMerger {
	public static void main(String[] args) {
		SimpleOptionParser cmd=new SimpleOptionParser("table","o");
		cmd.setFile("table");
		if(! OptionParser.parseParams(args, true, false, true, true, new OptionParser[] {cmd}) ) return;

		
		HashMap<String,String> bam2label=FileUtils.readMap(cmd.getFile("table"), "\t", 0, 1);
		BAMFileWriter bfw=new BAMFileWriter(cmd.getFile("o"));
		
		SAMFileReader sam_reader;
		
		// The header comes from whichever path the map yields first; that file is read twice, once
		// here and once in the loop.
		sam_reader=new SAMFileReader(new File(ObjectGetter.first(bam2label.keySet())));
		SAMFileHeader target_header=sam_reader.getFileHeader();
		sam_reader.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
		bfw.setHeader(target_header );
		sam_reader.close();
		
		for(Map.Entry<String,String> e:bam2label.entrySet()) {
			sam_reader=new SAMFileReader(new File(e.getKey()));
			sam_reader.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
			Iterator<SAMRecord> it=sam_reader.iterator();
			System.out.printf("start addding alignments from %s label: %s\n", e.getKey(),e.getValue());
			int nadded=0;
			while(it.hasNext()) {
				SAMRecord sr=it.next();
				sr.setHeader(target_header);
				sr.setReadName( e.getValue()+'.'+sr.getReadName());
				bfw.addAlignment(sr);
				nadded++;
				// Progress is printed only at each full million, e.g. 2000000 prints "2.00 Mio".
				if(nadded%1000000!=0) continue;
				System.out.printf("\tadded: %.2f Mio\n", nadded/1000000.);
			}
			System.out.printf("%s ready: added: %.2f Mio\n", e.getValue(), nadded/1000000.);
		}
		bfw.close();
	}
}
