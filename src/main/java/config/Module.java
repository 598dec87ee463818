package config;

public class Module
{
}
