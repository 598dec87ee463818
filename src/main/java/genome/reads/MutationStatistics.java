/*
 * Reads a BAM file, skips unmapped and non-primary records and tallies the mismatches that
 * ReadInDelInfos reports for each read. Each mismatch tuple is counted under an "a->b" key built
 * from its get1 and get2 values, and the counts are printed after every 100000 counted records and
 * once at the end.
 */
package genome.reads;

import java.util.Iterator;

import lmu.utils.CountUpdater;
import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;
import lmu.utils.tuple.Tuple3;

import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;

public class MutationStatistics
{
  public static void main(String[] args)
  {
    SimpleOptionParser cmd=new SimpleOptionParser("bam");
    cmd.setFile("bam");
    if(!OptionParser.parseParams(args, true, false, true, true, cmd)) return;
    SAMFileReader sam_reader=new SAMFileReader(cmd.getFile("bam"), false);
    sam_reader.setValidationStringency(SAMFileReader.ValidationStringency.SILENT);
    Iterator<SAMRecord> it=sam_reader.iterator();
    ReadInDelInfos rdi=new ReadInDelInfos();
    CountUpdater mmcu=new CountUpdater();
    int nr=0;
    while(it.hasNext())
    {
      SAMRecord s=it.next();
      if(s.getReadUnmappedFlag() || s.getNotPrimaryAlignmentFlag()) continue;
      rdi.update(s);
      for(Tuple3<Integer, Character, Character> t:rdi.getMismatches())
      {
        mmcu.update(String.format("%c->%c", t.get1(), t.get2()), 1);
      }
      // nr counts only the records that passed the filter, not every record read.
      if(++nr%100000==0)
      {
        mmcu.printBestN(-1);
      }
    }
    System.out.printf("final: \n");
    mmcu.printBestN(-1);
  }
}
