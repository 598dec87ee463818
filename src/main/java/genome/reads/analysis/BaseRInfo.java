package genome.reads.analysis;

/**
 * Per-gene comparison result. The three p-values default to 1 and pval_diff_from_parent defaults
 * to 0.
 */
public class BaseRInfo
{
  public String id;
  public String symbol;
  public double fc;
  public double pval = 1;
  public double nodiff_pval = 1;
  public double mesurable_pval = 1;
  public double pval_diff_from_parent = 0.0;

  @Override
  public String toString()
  {
    return String.format("%s p: %g fc: %2.2f", id, pval, fc);
  }
}
