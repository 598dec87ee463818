package mapping;

public class Mapping
{
}
