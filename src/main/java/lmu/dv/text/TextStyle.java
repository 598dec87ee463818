package lmu.dv.text;

public class TextStyle
{
}
