package lmu.dv.tree;

public class BitSetDAG
{
}
