package empiRe;

public class MeasurementBackGroundDistribution
{
}
