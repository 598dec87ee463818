package mapping;

public class ExternalDbLink
{
}
