package protein;

public class DigeUtils
{
}
