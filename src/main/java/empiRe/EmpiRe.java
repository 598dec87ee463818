package empiRe;

public class EmpiRe
{
}
