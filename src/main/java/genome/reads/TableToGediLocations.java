/*
 * Turns region tables into location lines: chromosome with strand character, colon, region text,
 * then an id and a type column. With -bed, each input row is written twice, once per strand,
 * either to -o or, with -splitbyid, into per-id buffers that become separate .locations files
 * under -od. Without -bed, a headered table is reformatted row by row.
 */
package genome.reads;

import genome.GenomicUtils;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import lmu.utils.BufferPrintWriter;
import lmu.utils.DataTable;
import lmu.utils.FileUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.RegionVector;
import lmu.utils.SimpleOptionParser;

public class TableToGediLocations
{
  /**
   * Writes one location line, with the strand character taken from GenomicUtils. Unlike the table
   * path in main, it adds no chr prefix.
   */
  public static void writeLocation(PrintWriter pw, String id, String chr, boolean strand, String regiontype, RegionVector rv)
  {
    pw.printf("%s%c:%s\t%s\t%s\n", chr, GenomicUtils.getStrand(strand), rv.getSimpleRepresentation(), id, regiontype);
  }
  
  // with -bed the input is tab separated: chromosome, start, end, name, ..., region id in the 9th column
  public static void main(String[] args)
  {
    SimpleOptionParser cmd = new SimpleOptionParser("i", "o", "typeprefix", "bed", "splitbyid", "od");
    cmd.setFile("i");
    cmd.setOptional("typeprefix", "od");
    cmd.setSwitches("bed", "splitbyid");
    cmd.setDir("od");
    if( !OptionParser.parseParams(args, true, false, true, new OptionParser[] { cmd }) ) return;
    PrintWriter pw = cmd.getWriter("o");
    String pref = cmd.getOptionalValue("typeprefix", "");
    if( cmd.isSet("bed") )
    {      
      int[]c = new int[1];
      boolean splitbyid = cmd.isSet("splitbyid");
      File od = cmd.getOptionalFile("od");
      if( splitbyid && od==null ) System.err.printf("specify output dir: (-od)\n");
      HashMap<String,BufferPrintWriter> writers = new HashMap<String, BufferPrintWriter>();
      
      ObjectGetter.apply(FileUtils.getFieldSetIterator(cmd.getFile("i"), "\t"), sp -> {
        for(int strandIndex=0;strandIndex<2;strandIndex++)
        {
          // A non-empty typeprefix replaces the 4th-column name as the third output field on every
          // line.
          String name = pref.length()>0? pref : sp[3];
          char strandChar = strandIndex==0?'+':'-';
          String rowId = sp[8];
          // An id containing a comma is replaced by the 4th-column name, which is then used as the
          // id column and as the split file key.
          rowId = rowId.indexOf(',')<0?rowId:sp[3];
          if(splitbyid)
          {
            BufferPrintWriter bpw = writers.get(rowId);
            if(bpw==null) writers.put(rowId, bpw = new BufferPrintWriter());
            // In split mode the third column repeats the id. For example, row chr1, 100, 200, with
            // id g1 gives chr1+:100-200, g1+, g1, followed by the same line for the minus strand.
            bpw.printf("%s%c:%s-%s\t%s%c\t%s\n", sp[0],strandChar,sp[1],sp[2],rowId, strandChar, rowId);
          }
          else
            pw.printf("%s%c:%s-%s\t%s%c\t%s\n", sp[0],strandChar,sp[1],sp[2],rowId, strandChar, name);
        }        
      });
      if(od!=null)
        for(Map.Entry<String, BufferPrintWriter> e: writers.entrySet())
        {
          // Each id's buffered lines go to a file named after that id with a .locations suffix.
          PrintWriter ipw = FileUtils.getWriter(od, e.getKey()+".locations");
          ipw.print(e.getValue().getBuffer());
          ipw.close();
        }
      pw.close();
      return;
    }
    
    DataTable dt = DataTable.readFile(cmd.getFile("i"));
    for(int i=0;i<dt.getSize();i++)
    {
      ObjectGetter og = dt.getDataAt(i);
      String chr = og.getString("chr");
      char strand = og.getString("strand").charAt(0);
      RegionVector rv = RegionVector.parseSimpleRepresentation(og.getString("regvec"));
      String id = og.getString("regionid");
      // Here the prefix is prepended to the type rather than replacing it, and chr is prefixed to
      // the chromosome.
      String type = pref+og.getString("regiontype");
      pw.printf("chr%s%c:%s\t%s\t%s\n", chr, strand, rv.getSimpleRepresentation(), id, type);
    }
    pw.close();
  }
}
