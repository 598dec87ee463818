package fasta;

/** turns a fasta header (the line without its leading '>') into the key of an entry */
public interface HeaderParser<A>
{
	/**
	 * The result becomes the first element of each pair; the header never includes the '>'.
	 */
	A parse(String header);
}
