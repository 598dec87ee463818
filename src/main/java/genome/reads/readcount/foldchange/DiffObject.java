package genome.reads.readcount.foldchange;

public class DiffObject<A>
{
}
