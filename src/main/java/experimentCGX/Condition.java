package experimentCGX;

public class Condition
{
}
