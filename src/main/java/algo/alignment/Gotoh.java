package algo.alignment;

public class Gotoh
{
}
