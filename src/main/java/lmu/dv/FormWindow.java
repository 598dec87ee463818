package lmu.dv;

public class FormWindow
{
}
