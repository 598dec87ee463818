package extsource.sra;

public class SRAExperimentParser
{
}
