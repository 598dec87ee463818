package lmu.utils.obo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import lmu.utils.LogConfig;
import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;
import lmu.utils.dag.DAG;
import lmu.utils.dag.DAGEntry;

public class WriteOboSubPart {

	public static void main(String[] args) {

		LogConfig lc = LogConfig.configureLog(null,true);
		SimpleOptionParser cmd = new SimpleOptionParser("inObo", "outdir", "newRoot");
		cmd.setDir("outdir");
		cmd.setFile("inObo");
		cmd.setName("newRoot");
		if (!OptionParser.parseParams(args,true,false,true,new OptionParser[]{cmd,lc})) return;
		
		final File inputObo = cmd.getFile("inObo");
		// The ontology is loaded into a DAG so that a named term can be taken as root of the part
		// to write.
		final DAG dagTax = DAG.readFromObo("default", "default", inputObo, null);
		
		String newRoot = cmd.getValue("newRoot");
		DAGEntry rootEntry = dagTax.getByName(newRoot);
		
		// DAGpartFromParent always throws, so this tool stops here and writes nothing.
		DAG smallDAG = DAGpartFromParent(dagTax, rootEntry);
		
		File outdir = cmd.getFile("outdir");
		// The output file is named after the new root term.
		File smallDAGout = new File(outdir.getAbsolutePath(), rootEntry.getName()+".obo");
		BufferedWriter out = null;
		// A failure to open the file leaves out null, and the DAG writer then falls back to a file
		// in the current directory named after the DAG.
		try {out = new BufferedWriter(new FileWriter(smallDAGout));} catch (IOException e) {}
		
		OboWriter.write(out, smallDAG);
		
	}
	
	
	/**
	 * Would extract the sub-DAG below a new root; this kind of DAG manipulation is not supported and always throws.
	 * 
	 * @param bigDAG DAG We select the new root from
	 * @param newRoot Entry from DAG which would be used as new root for the smaller DAG
	 */
	public static DAG DAGpartFromParent(DAG bigDAG, DAGEntry newRoot){
		
		throw new RuntimeException("adding dag entries and manipulating dags this way is considered to be harmfull talk to jasko");
	}
	
	
	/**
	 * Would add all children of a DAGEntry to a new DAG; this kind of DAG manipulation is not supported and always throws.
	 * 
	 * @param parent Parent DAGEntry whose children and subchildren would be added to a new DAG
	 * @param childDAG DAG the children would be added to
	 */
	private static DAG iterateChildren(DAGEntry parent, DAG childDAG ) {
		  
		throw new RuntimeException("adding dag entries and manipulating dags this way is considered to be harmfull talk to jasko");
	}
}
