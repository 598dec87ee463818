package lmu.dv;

public class MultiHeaderedScrollPanes
{
}
