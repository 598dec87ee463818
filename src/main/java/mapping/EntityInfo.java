package mapping;

public class EntityInfo
{
}
