package algo.alignment;

public class IDAligner
{
}
