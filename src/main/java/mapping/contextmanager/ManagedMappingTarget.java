package mapping.contextmanager;

public class ManagedMappingTarget
{
}
