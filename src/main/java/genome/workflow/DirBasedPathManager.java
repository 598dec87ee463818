/*
 * Path manager that puts job working directories, logs, kept output and archived output all under
 * one base directory. It round-trips that layout through a pathmanager XML element.
 */
package genome.workflow;

import java.io.File;

import lmu.utils.XMLUtils;

import org.jdom.Element;

public class DirBasedPathManager extends PathManager
{	
	
	public DirBasedPathManager(File base)
	{
		type=PathManagerType.DIRBASED;
		base_job_workdir=base;
		base_logs=base;
		base_keep_output=base;
		base_archive_output=base;
	}
	
	public File createWD(WorkflowJobDefinition jd)
	{
		// A job that already has a working directory keeps it, so repeated calls create nothing
		// new.
		if (jd.getWorkingDirectory()!=null) {return jd.getWorkingDirectory();}
		String name=jd.getPrefferedDirectoryName()==null?toJobName(jd):jd.getPrefferedDirectoryName();
		File jwd=new File(base_job_workdir,name);
		jwd.mkdirs();
		jd.setWorkingDirectory(jwd);
		return jwd;
	}
	
	String toJobName(WorkflowJobDefinition jd)
	{
		// Job id 42 gives "jobdir000042".
		return String.format("jobdir%06d",jd.getJobId());
	}
	
	@Override
	public Element getXML()
	{
		Element e=new Element("pathmanager");
		e.setAttribute("type", ""+getType());
		e.setAttribute("base_archive",base_archive_output.getAbsolutePath());
		e.setAttribute("base_keep",base_keep_output.getAbsolutePath());
		e.setAttribute("base_logs",base_logs.getAbsolutePath());
		e.setAttribute("base_work",base_job_workdir.getAbsolutePath());
		return e;
	}
	static File readPathAttrib(Element c,String n)
	{
		return new File(XMLUtils.getAttrib(c,n,null,true));
	}
	/**
	 * All four attributes are required, and they may name different directories, unlike the
	 * single-base constructor.
	 */
	public DirBasedPathManager(Element config)
	{
		type=PathManagerType.DIRBASED;
		base_archive_output=readPathAttrib(config,"base_archive");
		base_keep_output=readPathAttrib(config,"base_keep");
		base_logs=readPathAttrib(config,"base_logs");
		base_job_workdir=readPathAttrib(config,"base_work");
		
	}
}
