package mapping;

public class OrganismMapping
{
}
