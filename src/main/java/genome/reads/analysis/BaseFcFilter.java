/*
 * Filters gene ids for one condition pair using per-mapper fold-change results. Named accessors
 * (fc, abs.fc, pval and one fc plus abs.fc pair per FCRegionProbCalculator quantile) act as
 * expression variables. A gene passes when its per-mapper entries survive the per-entry expression
 * and also the aggregate condition on num.mapper.
 */
package genome.reads.analysis;

import genome.reads.readcount.foldchange.FCRegionProbCalculator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import lmu.utils.Expression;
import lmu.utils.MapBuilder;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.ReflectedObject;
import lmu.utils.StringUtils;
import lmu.utils.UPair;
import lmu.utils.filter.AggrFilter;
import lmu.utils.filter.DVarFilter;
import lmu.utils.filter.VarFilter;

public class BaseFcFilter
{
  UPair<String> condpair;
  /**
   * Aggregate filter over a vector of entries, set up with SIZE under the variable name
   * num.mapper, so filters can constrain how many mappers pass.
   */
  static AggrFilter<Vector<BaseRInfo>, Double> mapperAggregator = new AggrFilter<Vector<BaseRInfo>, Double>(
      d -> 1.0, MapBuilder.build(AggrFilter.AggrFunktion.SIZE, Pair.create("num.mapper",-1)));

  Vector<Pair<String, ReflectedObject>> getters;
  HashSet<String> nonaggrFilters = null;
  HashSet<String> aggrFilters = null;

  /**
   * Maps mapper to gene id to result, taken for this condition pair.
   */
  HashMap<String, HashMap<String, BaseRInfoWithQ>> data;

  public BaseFcFilter(RNASeqInfo rsi, UPair<String> condpair)
  {
    this.condpair = condpair;
    data = rsi.condpair2mapper2basefc.get(condpair);

    getters = ObjectGetter.toVector(new Pair[]
    { 
      Pair.create("fc", new <BaseRInfoWithQ>ReflectedObject(bi -> bi.fc))
    , Pair.create("abs.fc", new <BaseRInfoWithQ>ReflectedObject(bi -> Math.abs(bi.fc)))
    , Pair.create("pval", new <BaseRInfoWithQ>ReflectedObject(bi -> bi.pval))
    });
    
    //for each q also add abservalue
    Vector<Double> QL = FCRegionProbCalculator.QLIST;
    for(int i=0;i<QL.size();i++)
    {
      final int IDX = i;
      // Names come from the quantile times 100 with format %2.0f; for example, 0.5 gives fc.q.50
      // and abs.fc.q.50.
      getters.add(Pair.create(String.format("fc.q.%2.0f",QL.get(i) * 100), new <BaseRInfoWithQ>ReflectedObject(bi -> bi.quantiles.get(IDX))));
      getters.add(Pair.create(String.format("abs.fc.q.%2.0f",QL.get(i) * 100), new <BaseRInfoWithQ>ReflectedObject(bi -> Math.abs(bi.quantiles.get(IDX)))));
    }
    
    nonaggrFilters = ObjectGetter.mapToSet(getters, p -> p.getFirst());
    aggrFilters = ObjectGetter.toSet("num.mapper");
  }

  public Vector<VarFilter> getFilters(String prefix, UPair<Integer> mapper_range)
  {
    // One numeric filter per accessor name, plus a num.mapper range filter only when mapper_range
    // is non-null.
    Vector<VarFilter> rv = ObjectGetter.map(getters, p -> new DVarFilter(null, p.getFirst()));
    if (mapper_range != null)
    {
      rv.add(new VarFilter(null, "num.mapper", VarFilter.NUMBEROPERATORS, false, StringUtils.getStringRange(mapper_range)));
    }
    
    return rv;
  }


  public Expression getExpression(String exp)
  {
    // A null or empty expression string yields null. Otherwise the variables are bound to the
    // accessors, in the same order as getters.
    Expression rv = exp!=null && exp.length()!=0?
        new Expression(exp, ObjectGetter.buildMap(getters, g -> g.getFirst(), g -> g.getSecond())):
          null;
    if(rv!=null)
      rv.setOrder(ObjectGetter.map(getters, rpv -> rpv.getFirst()));
    return rv;
  }

  public Vector<String> filterGenes(Vector<VarFilter> filters, Vector<String> ingenes, Vector<String> skipped_genes)
  {
    System.out.printf("basic fc %s will filter genes on %d data with filters: %s\n", condpair, ingenes.size(), filters);
    
    // Only filters on the per-entry variable names go into this expression; num.mapper is handled
    // by the aggregator.
    Expression fcExpr = getExpression(VarFilter.getFiltAndExp(filters, nonaggrFilters));
    Expression aggrExp = mapperAggregator.getExpression(filters);

    Vector<String> accepted = new Vector<>();
    for (String geneid : ingenes)
    {
      // Collects this gene's entry from each mapper, skipping mappers that lack the gene.
      Vector<BaseRInfo> v = ObjectGetter.map_and_filter(data.values(), m -> m.get(geneid), m -> null != m);
      Vector<BaseRInfo> fv = Expression.efilt(fcExpr, v);
      
      // A gene is rejected if there is no aggregate expression and no entry passed, or if the
      // aggregator rejects the passing entries. Rejected ids are appended to the caller's
      // skipped_genes list.
      if((aggrExp==null && fv.size()==0) || !mapperAggregator.filter(aggrExp, Expression.efilt(fcExpr, v)))
      {
        skipped_genes.add(geneid);        
        continue;        
      }
      accepted.add(geneid);
    }
    return accepted;
  }
}
