package mapping;

public class MappedEntity
{
}
