package gedi.region.bam;

/**
 * Stand-in for the GEDI genome browser (not served here): only the members this project calls.
 * Strandness of a BAM library: first read on the transcript's strand (Specific), on the opposite
 * one (Inverted), or unstranded.
 */
public enum Strandness {
	Unspecific, Specific, Inverted
}
