package lmu.dv;

public class ZkossUtils
{
}
