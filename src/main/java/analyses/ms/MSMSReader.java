package analyses.ms;

public class MSMSReader
{
}
