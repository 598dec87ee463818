package protein.aminoacid;

public class AminoAcidType
{
}
