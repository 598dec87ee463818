package experimentCGX;

public class Experiment
{
}
