package empiRe;

public class PlotsAndTables
{
}
