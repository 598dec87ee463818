package protein.algo;

public class ProteinAligner
{
}
