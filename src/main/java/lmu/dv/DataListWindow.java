package lmu.dv;

public class DataListWindow
{
}
