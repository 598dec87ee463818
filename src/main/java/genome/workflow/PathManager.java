package genome.workflow;

import java.io.File;

import org.jdom.Element;

/** base class for moving data in and out of job workdirs */
public abstract class PathManager
	{
	
	////////
	////// statics and config
	
	/** name of element */
	public static final String ELEMNAME = "pathmanager";
	
	/** type attribute */
	public static final String TYPEATTRIB = "type";
	
	/** type of this path manager */
	PathManagerType type=null;
	
	////////// settings
	
	/** base for archive upload */
	protected File base_archive_output;
	
	/** base for file job keep */
	protected File base_keep_output;
	
	/** base for log files */
	protected File base_logs;
	
	/** base for all paths */
	protected File base_job_workdir;
	
	/////////
	//////// methods
	
	/** get type */
	public PathManagerType getType() {return type;}
	
	/** get xml definition of path manager */
	public abstract Element getXML();
	
	}
