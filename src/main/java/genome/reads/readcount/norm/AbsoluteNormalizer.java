/*
 * Rescales a gene-by-sample count table: each sample's total is summed over all genes, then every
 * value goes with its gene name and that total to the TotalNormalizer, and the results are kept
 * per gene.
 */
package genome.reads.readcount.norm;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;

public class AbsoluteNormalizer
{
  HashMap<String,double[]> normalized=null;
  
  public AbsoluteNormalizer(TotalNormalizer tn, HashMap<String,double[]> genes)
  {
    // The sample count is taken from one gene's array, so the map must not be empty.
    int nsamp=ObjectGetter.first(genes.values()).length;
    Vector<double[]> gvals=ObjectGetter.toVector(genes.values());
    double[] totals=new double[nsamp];
    ObjectGetter.applyIndex(totals.length,_i->totals[_i]=NumUtils.sum(ObjectGetter.map(gvals,_gv->_gv[_i])));
    
    normalized=new HashMap<>();
    for(Map.Entry<String,double[]> e:genes.entrySet()) 
    {
      double[] gv=e.getValue();
      double[] normed=new double[totals.length];
      ObjectGetter.applyIndex(totals.length,_i->normed[_i]=tn.normalize(gv[_i],e.getKey(),totals[_i]));
      normalized.put(e.getKey(),normed);
    }
  }
}
