package analyses.Schober;

public class PerseusReader
{
}
