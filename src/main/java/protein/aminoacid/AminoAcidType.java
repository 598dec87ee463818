package protein.aminoacid;

import java.util.HashMap;

/**
 * the amino acids with their one and three letter codes and their codons (standard code). Stop
 * codons translate to 'X', as do codons that are not in the table (e.g. with an N).
 */
public enum AminoAcidType
{
	ALA('A', "Ala", "GCT", "GCC", "GCA", "GCG"),
	ARG('R', "Arg", "CGT", "CGC", "CGA", "CGG", "AGA", "AGG"),
	ASN('N', "Asn", "AAT", "AAC"),
	ASP('D', "Asp", "GAT", "GAC"),
	CYS('C', "Cys", "TGT", "TGC"),
	GLN('Q', "Gln", "CAA", "CAG"),
	GLU('E', "Glu", "GAA", "GAG"),
	GLY('G', "Gly", "GGT", "GGC", "GGA", "GGG"),
	HIS('H', "His", "CAT", "CAC"),
	ILE('I', "Ile", "ATT", "ATC", "ATA"),
	LEU('L', "Leu", "TTA", "TTG", "CTT", "CTC", "CTA", "CTG"),
	LYS('K', "Lys", "AAA", "AAG"),
	MET('M', "Met", "ATG"),
	PHE('F', "Phe", "TTT", "TTC"),
	PRO('P', "Pro", "CCT", "CCC", "CCA", "CCG"),
	SER('S', "Ser", "TCT", "TCC", "TCA", "TCG", "AGT", "AGC"),
	THR('T', "Thr", "ACT", "ACC", "ACA", "ACG"),
	TRP('W', "Trp", "TGG"),
	TYR('Y', "Tyr", "TAT", "TAC"),
	VAL('V', "Val", "GTT", "GTC", "GTA", "GTG"),
	/**
	 * STOP shares 'X' with codons that are not in the table, so get cannot tell the two apart.
	 */
	STOP('X', "Ter", "TAA", "TAG", "TGA");

	public final char one_letter;
	public final String three_letter;
	public final String[] codons;

	AminoAcidType(char one, String three, String... codons)
	{
		this.one_letter = one;
		this.three_letter = three;
		this.codons = codons;
	}

	/**
	 * Enum static fields are initialized after the constants, so the map is filled here and not in
	 * the constructor.
	 */
	static final HashMap<String, AminoAcidType> codon2aa = new HashMap<String, AminoAcidType>();
	static {
		// The lists cover all 64 codons, each once, so no put overwrites another.
		for (AminoAcidType aa : values())
			for (String c : aa.codons)
				codon2aa.put(c, aa);
	}

	/** the one letter code of a codon (any case, U as T) */
	public static char get(String codon)
	{
		// Upper-casing and U to T let RNA and lower-case codons match. Any string that is not
		// exactly one of the 64 triplets gives 'X'.
		AminoAcidType aa = codon2aa.get(codon.toUpperCase().replace('U', 'T'));
		return aa == null ? STOP.one_letter : aa.one_letter;
	}

	/** the one letter code of the codon at offset */
	public static char get(char[] seq, int offset)
	{
		// Throws if fewer than 3 chars remain after offset.
		return get(new String(seq, offset, 3));
	}
}
