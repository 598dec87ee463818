/*
 * Lists three read-count categories, each holding its own label as a string.
 */
package genome.reads.readcount.norm;

public enum CTYPES { GENE("GENE"),TRANSCRIPTOME("TRANSCRIPTOME"),INTRONIC("INTRONIC");
  String name=null;
  CTYPES(String n)
  {
    name=n;
  }
}
