/*
 * Reports, for each region in a regions file, the GTF genes lying near it, writing tab-separated
 * lines of region id and comma-joined gene ids.
 */
package genome.reads;

import genome.reads.readcount.FileBasedIsoformRegionGetter;
import genome.reads.readcount.GFFBasedIsoformRegionGetter;
import genome.reads.readcount.MultiIsoformRegion;

import java.io.PrintWriter;
import java.util.Vector;

import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;

public class IGDependencyTable {

	public static void main(String[] args) {
		SimpleOptionParser cmd=new SimpleOptionParser("regions","gtf","o");
		cmd.setFile("regions","gtf");
		if(!OptionParser.parseParams(args, true, false, true, true,cmd)) return;
		
		
		FileBasedIsoformRegionGetter regs=new FileBasedIsoformRegionGetter(cmd.getFile("regions"),null,null);
		GFFBasedIsoformRegionGetter genes=new GFFBasedIsoformRegionGetter(cmd.getFile("gtf"),null,null);
		
		
		PrintWriter pw=cmd.getWriter("o");

		for(MultiIsoformRegion mir:ObjectGetter.toVector(regs.getRegions())){

			// The search window widens the region by 500 on both sides, so a region at 1000–2000
			// is matched against genes overlapping 500–2500. Regions with no hits produce no
			// output line.
			Vector<String> hits=ObjectGetter.map(genes.getRegions(mir.chr, mir.start-500, mir.end+500),_r->_r.id);
			if(hits.size()==0) continue;
			
			pw.printf("%s\t%s\n",mir.id,StringUtils.joinObjects(",",hits));
			
		}
		
		pw.close();
	}
}
