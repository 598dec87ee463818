/*
 * Reads bigWig signal through the bbfile reader in three forms: raw item values placed at each
 * item's start, coverage over a region, or an iterator over every item in a file. readData opens a
 * reader per call, walks the items the reader returns for the requested chromosome range, and
 * fills an array indexed by offset from the region start; readStranded applies it to a plus file
 * and a minus file. main either dumps all items or reads one region given as a location string.
 */
package genome.reads;

import genome.GenomicUtils;
import genome.reads.readcount.RegVecCoverage;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.SimpleOptionParser;
import lmu.utils.UPair;
import lmu.utils.tuple.Tuple3;

import org.broad.igv.bbfile.BBFileReader;
import org.broad.igv.bbfile.WigItem;

public class BigWigCoverage {
	/**
	 * Both strands are read in coverage mode and returned as (plus, minus).
	 */
	public static UPair<double[]> readStranded(File plus, File minus, String chr, Region1D region){
		return UPair.<double[]>createU(readData(plus, chr, region),
				readData(minus, chr, region));
	}
	
	/** all items of the file (the served bbfile API has no iterator without a range) */
	static Iterator<WigItem> getBigWigIterator(BBFileReader bb){
		// Runs from the first chromosome at base 0 to the last chromosome at the largest int,
		// covering every chromosome in the file's id order.
		return bb.getBigWigIterator(bb.getChromsomeFromId(0), 0, bb.getChromsomeFromId(bb.getChromosomeNames().size()-1), Integer.MAX_VALUE, false);
	}
	public static Iterator<Region1D<Pair<String, Double>>> getSignal(File bigwigfile){
		try {
			 // Each item becomes a Region1D of its start and end carrying (chromosome, value); I/O
			 // errors are rethrown unchecked.
			 return ObjectGetter.getTransformedIterator(
					getBigWigIterator(new BBFileReader(bigwigfile.getAbsolutePath())), 
						_wi-> new Region1D<Pair<String, Double>>(
								_wi.getStartBase(), 
								_wi.getEndBase(),
								Pair.create(_wi.getChromosome(), (double) _wi.getWigValue())));
			
		} catch (IOException e) {
			throw new RuntimeException("got i/o error: "+e.getMessage()+" at reading bigwig file: "+bigwigfile.getAbsolutePath(), e);
		}
		
	}
	
	public static  double[] readData(File bigwigfile,String chr,Region1D region){
		return readData(bigwigfile,chr,region,true);
	}
	/**
	 * In coverage mode the array gets +value at each item's clamped start offset and -value at its
	 * end offset, and RegVecCoverage.summarize produces the returned array; otherwise the raw
	 * array is returned. For region 100-110, an item 98-103 with value 2 gives rv[0]+=2 and
	 * rv[3]-=2 in coverage mode and is skipped otherwise.
	 */
	public static  double[] readData(File bigwigfile,String chr,Region1D region,boolean coverage){
		double[] rv = new double[region.getLength()] ;
		try{
			long npos_in_open_chrom = 0;
			long npos_in_open_chrom_20 = 0;
			BBFileReader bb = new BBFileReader(bigwigfile.getAbsolutePath());
			try {
			Iterator<WigItem> it = bb.getBigWigIterator(chr, region.getX1() , chr, region.getX2(), false);
			while (it.hasNext()) {
                WigItem wi = it.next();
                
                double v = wi.getWigValue();
                System.out.printf("got %s %d-%d: %2.2f (%d) req: %s\n",wi.getChromosome(),wi.getStartBase(),wi.getEndBase(),v,
                		wi.getStartBase()-region.getX1(),
                		region );
                // Each item contributes at its start offset only. In coverage mode, items starting
                // before the region but overlapping it contribute from the region's first base.
                int replos = wi.getStartBase()-region.getX1();
                int endpos = wi.getEndBase()-region.getX1();
                if (coverage && replos<0 && endpos>0)
                	replos = 0;
                if (replos>=0 && replos<rv.length){
               	 rv[replos]+=v;
               	 	// An end at or beyond the array length has no entry to subtract from.
               	 	if (coverage && endpos<rv.length)
               	 		rv[endpos]-=v;
                }
                
               
            }
			} finally {
				// Closing in finally releases the reader even when iteration throws.
				bb.close();
			}
		}catch(IOException e){
			 throw new RuntimeException("got i/o error: "+e.getMessage()+" at reading bigwig file: "+bigwigfile.getAbsolutePath(), e);
		}
		return coverage ? RegVecCoverage.summarize(rv) : rv;
	}
	
	public static void main(String[] args)throws IOException{
		SimpleOptionParser cmd = new SimpleOptionParser("i","loc");
		cmd.setFile("i");
	  	cmd.setOptional("loc");
	  	if (!OptionParser.parseParams(args,true,false,true,true,cmd))
			return;
	  	String loc = cmd.getOptionalValue("loc", null);
	  	if (loc==null){
			File bigwigfile = cmd.getFile("i");
			BBFileReader bb = new BBFileReader(bigwigfile.getAbsolutePath());
			
			Iterator<WigItem> it = getBigWigIterator(bb);
			while (it.hasNext()) {
	            WigItem wi = it.next();
	            
	            double v = wi.getWigValue();
	            System.out.printf("got %s %d-%d: %2.2f \n",wi.getChromosome(),wi.getStartBase(),wi.getEndBase(),v);
	           }
			return;
	  	}
	  	Tuple3<String, Integer, Integer> t = GenomicUtils.parseChrRegion(cmd.getValue("loc"));
	  	// The result is discarded; the output the user sees is readData's per-item printing.
	  	BigWigCoverage.readData(cmd.getFile("i"), t.get0(), new Region1D(t.get1(),t.get2()) );
	}
}
