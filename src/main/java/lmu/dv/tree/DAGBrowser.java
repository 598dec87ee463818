package lmu.dv.tree;

public class DAGBrowser
{
}
