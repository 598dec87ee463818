package extsource;

public class EnsemblDbHandler
{
}
