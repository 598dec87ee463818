package empiRe;

public class DoubleDiffSparseDistribution
{
}
