package empiRe;

public class IntFcInfos
{
}
