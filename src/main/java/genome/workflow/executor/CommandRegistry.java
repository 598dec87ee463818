/*
 * Maps job type names to CommandInfos entries, each holding an executable path, resource needs and
 * a parameterized command. readCommands loads every "command" element of an XML file into the
 * shared static map, keyed by its jobtypename. getCommand then looks entries up and throws,
 * listing the known keys, when a type is missing, so readCommands must run first. test builds one
 * sample entry in code and prints its XML.
 */
package genome.workflow.executor;

import genome.workflow.CommandPart;
import genome.workflow.ParameterizedCommand;

import java.io.File;
import java.util.HashMap;

import lmu.utils.FRuntimeException;
import lmu.utils.ObjectGetter;
import lmu.utils.XMLUtils;

import org.jdom.Element;

/**
 * holds parameterized commands to be send to an executor  to be exectuted there
 */
public class CommandRegistry {
	final static String COMMANDTYPE = "commandtype";
	public static class CommandInfos {
		String jobtypename;
		final static String ELEMNAME = "command";
		public File exec_path;
		public ResourceInfo resource = new ResourceInfo();
		ParameterizedCommand cmd ;
		public ParameterizedCommand  getCmd() {
			/**
			 * we need a clone as addParams etc.. may be changed
			 */
			return cmd.clone();
		}
		public String getTypeName() {
			return jobtypename;
		}
		public  Element getXML() {
			
			Element e =  new Element(ELEMNAME);
			e.setAttribute("jobtypename",jobtypename);
			e.setAttribute("path", exec_path.getAbsolutePath());
			e.addContent(resource.getXML());
			e.addContent(cmd.getXML());
			return e;
		}
		/**
		 * cmd stays null after this constructor until it is assigned, as test does; getXML and
		 * getCmd need it set.
		 */
		CommandInfos(String jobtypename, File exec){
			this.jobtypename = jobtypename;
			exec_path = exec;
		}
		public CommandInfos(Element e) {
			jobtypename= XMLUtils.getAttrib(e, "jobtypename", null, true);
			exec_path = XMLUtils.readPath(e);
			resource = new ResourceInfo(e.getChild("resource"));
			// The command read from XML gets the absolute executable path added through addExec.
			cmd = new ParameterizedCommand(e.getChild("paramcommand"));
			cmd.addExec(exec_path.getAbsolutePath());
		}
	} 
	static HashMap<String,CommandInfos> registry = new HashMap<>();
	/**
	 * Callers get the shared entry itself; only getCmd hands out a copy.
	 */
	public static CommandInfos getCommand(String jobtype) {
		CommandInfos ci= registry.get(jobtype);
		if(ci==null)
			throw new FRuntimeException("uknown job type: %s got: %s",jobtype, registry.keySet());
		return ci;
	}
	public static void test() {
		// The sample asks for 40960 MB (40 GB) and 16 CPUs, while its command line passes
		// "-nthreads 20".
		CommandInfos ci = new CommandInfos("mapping", new File("/tmp/do_mapping.sh"));
		ci.resource.memory_mb= 40960;
		ci.resource.num_cpu= 16;
		ci.cmd= new ParameterizedCommand()
				.add("-org").addRef("org")
				.add("-mapper").addRef("mapper")
				.add("-nthreads 20")
				.add("-o").addRef("bam")
				
				.add("-1").addRef("fw");
		// rw and genomeversion are each added through addDep as a group of a flag plus a
		// reference, rather than through the plain add chain.
		ci.cmd.addDep("rw").addSub(new CommandPart("-2")).addSub(new CommandPart("rw",true));
		ci.cmd.addDep("genomeversion").addSub(new CommandPart("-genomeversion")).addSub(new CommandPart("genomeversion",true));
		System.out.println(XMLUtils.prettyXML(ci.getXML()));
		
	}
	public static void readCommands(File f) {
		Element root = XMLUtils.getResolvedRootElement(f);
		// putAll adds to the map, so a second call keeps earlier entries and replaces any with the
		// same type name.
		registry.putAll(ObjectGetter.buildReverseMap(ObjectGetter.map(XMLUtils.getChildren(root,CommandInfos.ELEMNAME),e->new CommandInfos(e)),c->c.getTypeName()));
	}
	public static void main(String []args) {
		// Loads the file named by the first argument and prints nothing; it throws if no argument
		// is given.
		readCommands( new File(args[0]));
	}
}
