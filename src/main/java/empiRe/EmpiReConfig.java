package empiRe;

public class EmpiReConfig
{
}
