/*
 * Measures how consistent samples are for each suffix: it collects that suffix's gene counts per
 * sample, takes absolute log2 fold changes over genes counted in both samples of each sample pair,
 * and summarizes them all per suffix in s2q.
 */
package genome.reads.readcount.norm;

import java.util.HashMap;
import java.util.Vector;

import lmu.utils.IteratorUtils;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.UPair;

public class ConsistenceChecker
{
  // per suffix: statistics of absolute log2 fold changes between sample pairs
  HashMap<String,NumUtils.BasicNumberInfo<Double>> s2q=new HashMap<>();
  public ConsistenceChecker(SampleInfos si)
  {
    Vector<String> giv=ObjectGetter.toVector(si.genevals.keySet());
    Vector<Integer> rv=IteratorUtils.rangev(si.sampleinfos);
    Vector<Integer> rrv=IteratorUtils.rangev(giv);
    HashMap<String,Vector<Double>> geneval2type2fcs=new HashMap<>();
    for(String suff:Downsample2Normalized.suffixes)
    {
      // These are column indices into the gene value arrays for the samples whose key carries this
      // suffix.
      Vector<Integer> indexlist=ObjectGetter.filter_and_map(si.sample2suff2idx.entrySet(),_e->_e.getKey().getSecond().equals(suff),_e->_e.getValue());
      Vector<Vector<Double>> counts=ObjectGetter.map(indexlist,_i->ObjectGetter.map(giv,_g->si.genevals.get(_g)[_i]));
      Vector<Double> allfcs=new Vector<>();
      for(UPair<Integer> p:ObjectGetter.getPairs(rv, true)) 
      {
        // Only genes counted above zero in both samples are kept, so the ratio and its log2 stay
        // finite.
        Vector<Integer> touse=ObjectGetter.filter(rrv, _i->counts.get(p.getFirst())
                                                              .get(_i)>0 &&
                                                        counts.get(p.getSecond())
                                                               .get(_i)>0
                 );
        // Direction is ignored: counts of 8 and 2, or of 2 and 8, both give |log2 4| = 2.
        Vector<Double> fcs=ObjectGetter.map(touse,_i->Math.abs(NumUtils.logN(counts.get(p.getFirst())
                                                                            .get(_i)/
                                                                 counts.get(p.getSecond())
                                                                       .get(_i), 2)));
        allfcs.addAll(fcs);
      }
      s2q.put(suff, NumUtils.getNumInfo(allfcs));
    }
    
  }

}
