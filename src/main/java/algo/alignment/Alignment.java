package algo.alignment;

public class Alignment
{
}
