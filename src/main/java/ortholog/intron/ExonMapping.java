package ortholog.intron;

public class ExonMapping
{
}
