package nlEmpiRe;

public class DoubleDiffResult
{
}
