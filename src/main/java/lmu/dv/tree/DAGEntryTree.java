package lmu.dv.tree;

public class DAGEntryTree
{
}
