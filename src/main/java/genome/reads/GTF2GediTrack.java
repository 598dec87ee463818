/*
 * Reads a GTF file into multi-isoform regions and writes one tab-separated line per isoform:
 * chromosome and strand, the isoform's simple region representation, the isoform key, and the
 * value of the name option.
 */
package genome.reads;

import genome.GenomicUtils;
import genome.reads.readcount.GFFBasedIsoformRegionGetter;
import genome.reads.readcount.MultiIsoformRegion;

import java.io.PrintWriter;
import java.util.Map;

import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.RegionVector;
import lmu.utils.SimpleOptionParser;

public class GTF2GediTrack {
	/**
	 * generates gedi track files for any gtf file.
	 * These files can be imported in gedi browser as 
	 * transcript regions.
	 */
	
	public static void main(String[] args){
		SimpleOptionParser cmd = new SimpleOptionParser(
				"gtf","o","name");
		cmd.setFile("gtf");
		if(!OptionParser.parseParams(args, true,false, true, true, cmd)) return;
		GFFBasedIsoformRegionGetter annot = new GFFBasedIsoformRegionGetter(cmd.getFile("gtf"), null, null);
		
		PrintWriter gedi_pw = cmd.getOptionalWriter("o");
		
		String name = cmd.getValue("name");
		for(MultiIsoformRegion mir : ObjectGetter.toVector(annot.getRegions())){
			for(Map.Entry<String, RegionVector> rv : mir.isoforms.entrySet()){
				String chr = mir.chr;
				// Drops a leading "chr" so that, for example, "chr7" is written as "7"; other
				// names pass through unchanged.
				chr = mir.chr.startsWith("chr") ? chr.substring(3) : chr;
				gedi_pw.printf("%s%c:%s\t%s\t%s\n",
						chr,
						GenomicUtils.getStrand(mir.strand),
						rv.getValue().getSimpleRepresentation(),
						rv.getKey(),name);
			}
		}
		// Closing the writer makes sure the last buffered lines are written out.
		gedi_pw.close();
	}
}
