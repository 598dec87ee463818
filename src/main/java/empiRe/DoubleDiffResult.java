package empiRe;

public class DoubleDiffResult
{
}
