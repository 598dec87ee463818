package nlEmpiRe;

public class FeatureInfo
{
}
