package genome.reads.readcount.foldchange;

public class DiffSrc<A>
{
}
