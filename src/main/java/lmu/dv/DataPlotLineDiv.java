package lmu.dv;

public class DataPlotLineDiv
{
}
