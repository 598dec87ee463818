/*
 * Defines the shared vocabulary for workflow jobs: directory kinds, tag attribute names and job
 * types. Each constant registers its lookup name with EnumGetter as it is built, so get(String)
 * can map text back to the constant. Job attributes live as tags on a WorkflowJobDefinition,
 * written by setType/setAttrib and read by check/getAttrib. Paths are (directory name, relative
 * path) pairs, and getDirBasedPathManager registers one base directory per directory kind under
 * those same names.
 */
package genome.workflow;

import java.io.File;
import java.util.Collection;

import lmu.utils.EnumGetter;
import lmu.utils.FRuntimeException;
import lmu.utils.RelativeFileProvider;
import lmu.utils.StringUtils;
import lmu.utils.UPair;

public class JobControl{
	public static enum DIRTYPE {
		INPUT("input"),
		CONFIG("config"),
		WORKING("working"),
		OUTPUT("output"),
		LOGS("logs");
		String name;
		/**
		 * Registers the lowercase name, so DIRTYPE.get("logs") returns LOGS, and getName gives the
		 * key used as the first element of path pairs.
		 */
		DIRTYPE(String n){name=n;EnumGetter.add(n,this);}
		public String getName() {
			return name;
		}
		public static DIRTYPE get(String n) {
			return (DIRTYPE) EnumGetter.get(n,true);
		}
	}
	
	public enum ATTRIBS{
		JOBTYPE("jobtype"),
		SAMPLE("sampleid"),
		MAPPER("mapper"),
		CONDITION("cond"),
		CONDPAIR("condpair"),
		COMMAND("command")
		;
		String n;
		/**
		 * Tag keys are these short names, not the constant names: SAMPLE is stored under
		 * "sampleid".
		 */
		ATTRIBS(String n){this.n=n;EnumGetter.add(n, this);};
		public String getName() {return n;}
		public static ATTRIBS get(String n) {
			return (ATTRIBS) EnumGetter.get(n,true);
		}
	}
	
	
	/**
	 * get a path under the given relative file provider
	 */
	public static UPair<String> getPath(RelativeFileProvider rfp,DIRTYPE d,String...path) {
		return getPath(rfp,d,true,path);
	}
	/**
	 * No provider is given and creation is off, so nothing is touched on disk.
	 */
	public static UPair<String> getPath(DIRTYPE d,String...path) {
		return getPath(null,d,false,path);
	}
	/**
	 * Joins the segments with File.separator under the directory name; for example, getPath(rfp,
	 * OUTPUT, true, "s1", "out.bam") gives ("output", "s1/out.bam") on Unix. When
	 * create_parent_dir is true, rfp must not be null.
	 */
	public static UPair<String> getPath(RelativeFileProvider rfp,DIRTYPE d,boolean create_parent_dir,String...path) {
		UPair<String> rv= UPair.createU(d.getName(), StringUtils.join(File.separator, (Collection) StringUtils.toVector(path)));
		if (create_parent_dir) {
			rfp.createParentDir(rv);
		}
		return rv;
	}
	
	public static boolean check(WorkflowJobDefinition job,ATTRIBS attrib,String value) {
		String v=job.getTagValue(attrib.getName());
		// An absent tag gives false rather than an error, and the comparison is exact and
		// case-sensitive.
		return v!=null && v.equals(value);
	}

	
	public static boolean checkType(WorkflowJobDefinition job,JOBTYPES jt) {
		return check(job,ATTRIBS.JOBTYPE,jt.getName());
	}

	public static void setType(WorkflowJobDefinition job,JOBTYPES jt) {
		job.addTag(ATTRIBS.JOBTYPE.getName(),jt.getName());
	}

	public static void setAttrib(WorkflowJobDefinition job,ATTRIBS attrib,String value) {
		job.addTag(attrib.getName(),value);		
	}
	
	public static String getAttrib(WorkflowJobDefinition job,ATTRIBS a) {
		return getAttrib(job,a,true);
	}
	
	/**
	 * With error_if_not_set false, a missing tag returns null; the two-argument overload throws
	 * instead.
	 */
	public static String getAttrib(WorkflowJobDefinition job,ATTRIBS attrib,boolean error_if_not_set) {
		String val=job.getTagValue(attrib.getName());
		if (error_if_not_set && val==null) 
			throw new FRuntimeException("error attrib: %s not set in job: %s",attrib,job);
		return val;
	}
	
	public static enum JOBTYPES{
		SRADUMP,
		MAPPING
		;
		/**
		 * Job types use their constant name as both lookup key and tag value, so MAPPING is stored
		 * as "MAPPING".
		 */
		JOBTYPES(){EnumGetter.add(""+this,this);}
		public String getName() {return ""+this;}
		public static JOBTYPES get(String n) {
			return  (JOBTYPES) EnumGetter.get(n,true);
		}
	}
	
	/**
	 * Each base is outdir plus the uppercased name, for example outdir/WORKING, while the
	 * registered key stays lowercase ("working") to match the pairs built by getPath.
	 */
	public static RelativeFileProvider getDirBasedPathManager(File outdir) {
		RelativeFileProvider pathManager=new RelativeFileProvider();
		pathManager.registerBase(JobControl.DIRTYPE.INPUT.getName(),
				new File(outdir,JobControl.DIRTYPE.INPUT.getName().toUpperCase()),
				true);
		pathManager.registerBase(JobControl.DIRTYPE.WORKING.getName(),
				new File(outdir,JobControl.DIRTYPE.WORKING.getName().toUpperCase()),
				true);
		pathManager.registerBase(JobControl.DIRTYPE.OUTPUT.getName(),
				new File(outdir,JobControl.DIRTYPE.OUTPUT.getName().toUpperCase()),
				true);
		pathManager.registerBase(JobControl.DIRTYPE.LOGS.getName(),
				new File(outdir,JobControl.DIRTYPE.LOGS.getName().toUpperCase()),
				true);
		pathManager.registerBase(JobControl.DIRTYPE.CONFIG.getName(),
				new File(outdir,JobControl.DIRTYPE.CONFIG.getName().toUpperCase()),
				true);
		return pathManager;
	}

}
