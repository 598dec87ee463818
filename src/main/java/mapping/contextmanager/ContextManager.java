package mapping.contextmanager;

public class ContextManager
{
}
