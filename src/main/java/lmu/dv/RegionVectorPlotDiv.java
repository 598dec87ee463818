package lmu.dv;

public class RegionVectorPlotDiv
{
}
