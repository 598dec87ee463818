/*
 * Defines how callers query a genome annotation: genes and proteins by id, protein sequences,
 * chromosome lengths, and genes or exon-containing regions within a chromosome range.
 */
package genome;

import java.util.Iterator;
import java.util.Vector;

import lmu.utils.Pair;
import lmu.utils.Region1D;

public  interface GenomeAnnotationHandler  {

    String getAnnotationName();
    
    Gene getGene(String id);

    Protein getProtein(String id);

    String getProteinSeq(String id);

    //return chromosome +length
    public Iterator<Pair<String, Integer>> getChromosomeLengths();

    public Iterator<Gene> getGenes(String chr, Integer start, Integer end);

    //return regions containing the exons of given gene
    public Vector<Region1D> getGeneRegions(String geneid, Integer start, Integer end);
    
}
