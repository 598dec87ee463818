/*
 * Command-line entry that loads two FcOverview directories, each with an optional name, and opens
 * index.html in the output directory. It calls compareFCs once for each tab-separated line of the
 * diffpairs file.
 */
package genome.reads.analysis;

import java.io.File;
import java.io.PrintWriter;

import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;
import lmu.utils.UPair;
import lmu.utils.plotting.PlotCreator;

import static lmu.utils.FileUtils.getFieldSets;
import static lmu.utils.FileUtils.getWriter;
import static lmu.utils.UPair.createU;

public class FcCompare {
	/**
	 * Splits on dots and keeps the first two parts, so "a.b.c" gives (a,b); text without a dot
	 * throws ArrayIndexOutOfBoundsException.
	 */
	static UPair<String> toCP(String s) {
		String[] sp=s.split("\\.");
		return createU(sp[0], sp[1]);
	}
	public static void main(String[] args) {
		SimpleOptionParser cmd=new SimpleOptionParser("fcd1","fcd2","diffpairs","od","n1","n2");
		cmd.setDir("fcd1","fcd2","od");
		cmd.setFile("diffpairs");
		cmd.setOptional("n1","n2");
		if(!OptionParser.parseParams(args, true, false, true, true, cmd)) return;
		
		FcOverview fc1=new FcOverview();
		fc1.setName(cmd.getOptionalValue("n1", null));
		fc1.read(cmd.getFile("fcd1"));
		
		FcOverview fc2=new FcOverview();
		fc2.setName(cmd.getOptionalValue("n2", null));
		fc2.read(cmd.getFile("fcd2"));
		
		File od=cmd.getFile("od");
		PrintWriter pw=getWriter(od,"index.html");
		PlotCreator pc=new PlotCreator();
		for(String[] sp:getFieldSets(cmd.getFile("diffpairs"),"\t")) fc1.compareFCs(toCP(sp[0]), fc2, toCP(sp[1]), od, pc, pw);
		pw.close();pc.destroy();
	}
}
