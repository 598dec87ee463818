package lmu.dv.filter;

public class FilterTree
{
}
