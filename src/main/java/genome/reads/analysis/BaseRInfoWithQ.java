/*
 * Extends the per-gene result with fold-change quantiles, read from a tab file keyed by gene id.
 */
package genome.reads.analysis;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;

import lmu.utils.FileUtils;
import lmu.utils.ObjectGetter;

public class BaseRInfoWithQ extends BaseRInfo
{
  public Vector<Double> quantiles;
  
  public static HashMap<String, BaseRInfoWithQ> read(File f)
  {
    FileUtils.StringSplitter SP = FileUtils.getRecordSplitter(",");
    FileUtils.Converter conv = new FileUtils.Converter();
    
    // Needs header columns id, fc, fdr, nodiff_fdr and quantiles. The fdr column is stored into
    // pval and nodiff_fdr into nodiff_pval.
    return ObjectGetter.buildMap(FileUtils.getHrIterator(f, FileUtils.getHeaderedReader("\t").add("id", "fc", "fdr", "nodiff_fdr", "quantiles")), 
        hr -> hr.getString("id"),
        hr -> {
          BaseRInfoWithQ bi = new BaseRInfoWithQ();
          
          bi.id = hr.getString("id");
          bi.fc = hr.getDbl("fc");
          bi.pval = hr.getDbl("fdr");
          bi.nodiff_pval = hr.getDbl("nodiff_fdr");
          conv.set(SP.split(hr.getString("quantiles")));
          // Parses the first five comma-separated quantile values as doubles.
          bi.quantiles = ObjectGetter.mapIndex(5, i -> conv.toDbl(i));
          return bi;
        });
  }

}
