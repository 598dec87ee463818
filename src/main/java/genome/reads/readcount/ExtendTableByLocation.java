/*
 * Appends location columns to a tab-separated table whose id column names regions. Each id is
 * looked up in a regions file if one is given, or else in a GTF, and chr, strand, start, end and
 * biotype are added. The result goes to o, or overwrites the input when o is absent.
 */
package genome.reads.readcount;

import genome.GenomicUtils;

import java.io.File;
import java.util.Vector;

import lmu.utils.DataTable;
import lmu.utils.FRuntimeException;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;

public class ExtendTableByLocation {
	public static void main(String[] args) {
		SimpleOptionParser cmd = new SimpleOptionParser("i", "regions", "gtf", "o");
		cmd.setFile("i", "regions", "gtf");
		cmd.setOptional("regions", "gtf", "o");
		if (!OptionParser.parseParams(args, true, false, true, true, cmd)) return;
		String IDFIELD = "id";
		
		IsoformRegionGetter gtf = !cmd.isOptionSet("gtf") ? null : new GFFBasedIsoformRegionGetter(cmd.getFile("gtf"), null, null); 
		IsoformRegionGetter irg =  cmd.isOptionSet("regions") ? new FileBasedIsoformRegionGetter(cmd.getFile("regions"), null, null) : gtf;
		// Stops when neither a regions file nor a GTF was given.
		if (irg == null) throw new FRuntimeException("no gtf and regions given");
		DataTable dt = DataTable.readFile(cmd.getFile("i"), "\t");
		Vector<MultiIsoformRegion> regs = new Vector();
		for (int i = 0; i < dt.getSize(); i++) {
			ObjectGetter og = dt.getDataAt(i);
			MultiIsoformRegion mir = irg.getRegionById(og.getString(IDFIELD));
			// Any id without a region aborts the run before anything is written.
			if (mir == null) throw new FRuntimeException("no region found for %s (%s)", og.getString(IDFIELD), og);
			regs.add(mir);
		}
		dt.extendTable(regs, 
				DataTable.buildHeader("chr", (MultiIsoformRegion _m) -> _m.chr)
				.add("strand", _m -> GenomicUtils.getStrand(_m.strand))
				.add("start", _m -> _m.start)
				.add("end", _m -> _m.end)
				.add("biotype", _m -> _m.biotype));
		File of = cmd.isOptionSet("o") ? cmd.getFile("o") : cmd.getFile("i");
		dt.writeCSV(of);

	}

}
