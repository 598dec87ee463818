package augmentedTree;

public interface Interval
{
}
