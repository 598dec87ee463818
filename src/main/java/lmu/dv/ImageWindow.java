package lmu.dv;

public class ImageWindow
{
}
