/*
 * Creates job executors by type from shared static managers, one each for local, Slurm and Sun
 * Grid execution. init reads an executor config XML and sets the preferred type and each manager
 * given there. It must run before any LOCAL, SLURM or SUNGRID executor is requested, or creation
 * throws. The overload that takes an XML element also calls parseXML, which restores the saved
 * status and rechecks it.
 */
package genome.workflow.executor;

import genome.workflow.JobControl;
import genome.workflow.WorkflowJobDefinition;

import java.io.File;

import lmu.utils.FRuntimeException;
import lmu.utils.OptionParser;
import lmu.utils.RelativeFileProvider;
import lmu.utils.SimpleOptionParser;
import lmu.utils.XMLUtils;

import org.jdom.Element;

/**
 * creates executors for jobs, either by type or restored from xml
 *
 */
public class JobExecutorFactory {
	public static String ELEMNAME="jobexector";
	static LocalProcessManager localManager = null;
	static SlurmManager slurmManager = null;
	static SGEManager sgeManager = null;
	/**
	 * Used by getPrefferedExecutor; it stays LOCAL unless init reads another "preferred" type.
	 */
	static JobExecutorType PREFERRED_TYPE = JobExecutorType.LOCAL;
	/**
	 * creates an executor from its xml definition and restores its state
	 * @param job
	 * @param cfg
	 * @return
	 */
	public static JobExecutor getExecutor(WorkflowJobDefinition job,Element cfg) {
		ResourceInfo params = new ResourceInfo(cfg.getChild("resource"));
		// valueOf needs the exact constant name, as written by initElement, while init resolves
		// names through get.
		JobExecutorType jet = JobExecutorType.valueOf(XMLUtils.getAttrib(cfg,"type",null,true));
		JobExecutor je = getExecutor(job,params,jet);
		je.parseXML(cfg);
		return je;
	}
	/**
	 * beware: only creates, need to call parseXML on created to restore job state!
	 * @param job
	 * @param type
	 * @return
	 */
	public static JobExecutor getExecutor(WorkflowJobDefinition job,ResourceInfo params,JobExecutorType type) {
		/**
		 * check here if really executors are initialized
		 */
		switch(type) {
		// MOCK needs no manager, so it works without init.
		case MOCK: return new MockJobExecutor(job,params);
		case LOCAL:
			if(localManager==null) {
				throw new FRuntimeException("local manager is not initialized, cannot execute job type: %s",type);
			}
			return new LocalExecutor(localManager,job,params);
		case SLURM:
			if(slurmManager==null) {
				throw new FRuntimeException("slurm manager is not initialized, cannot execute job type: %s",type);
			}
			return new SlurmExecutor(slurmManager,job,params);
		case SUNGRID:
			if(sgeManager==null) {
				throw new FRuntimeException("sun grid manager is not initialized, cannot execute job type: %s",type);
			}
			return new SGEExecutor(sgeManager,job,params);
		// JAVA has no case and lands here.
		default: throw new FRuntimeException("executor type: %s is not yet implemented!",type);
		}
		
	}
	
	
	public static JobExecutor getPrefferedExecutor(WorkflowJobDefinition job,ResourceInfo params) {
		
		return getExecutor(job,params,PREFERRED_TYPE);
	}
	public static void init(File f,RelativeFileProvider pm,String shortname) {
		Element cfg = XMLUtils.getResolvedRootElement(f);
		PREFERRED_TYPE = JobExecutorType.get(XMLUtils.getAttrib(cfg,"preferred",null,true));
		// Each executor element replaces the manager of its type, so a later element of the same
		// type wins. Types not listed keep their earlier manager, or null.
		for( Element e :XMLUtils.getChildren(cfg,"executor")) {
			JobExecutorType type =  JobExecutorType.get(XMLUtils.getAttrib(e,"type",null,true));
			switch (type) {
			case LOCAL: 
				localManager =new LocalProcessManager(
				XMLUtils.readPath(e.getChild("submit")),
				XMLUtils.readPath(e.getChild("check")),
				XMLUtils.readPath(e.getChild("kill"))
				);
				break;
			case SLURM:
				slurmManager = new SlurmManager(pm,shortname,e);
				// The Slurm and SGE managers load their stored infos as soon as they are built.
				slurmManager.loadInfos();
				break;
			case SUNGRID:
				sgeManager =  new SGEManager(pm,shortname,e);
				sgeManager.loadInfos();
				break;
			// MOCK and JAVA entries in the config are rejected.
			default:
				throw new FRuntimeException("no initializer yet implemented for type  "+type);
			}
		}
	}
	/**
	 * Parses the xml, pmdir and shortname options and runs init, which checks that the config can
	 * be loaded; it returns silently if parsing fails.
	 */
	public static void main(String []args) {
  	  SimpleOptionParser cmd = new SimpleOptionParser("xml","pmdir","shortname");
  	  cmd.setFile("xml");
  	  cmd.setDir("pmdir");
  	  if(!OptionParser.parseParams(args,true,false,true,true,new OptionParser[] {cmd})) {
  		  return;
  	  }
  	  RelativeFileProvider pm =JobControl.getDirBasedPathManager(cmd.getFile("pmdir"));
  	  init(cmd.getFile("xml"),pm, cmd.getValue("shortname"));
  	  
	}
}
