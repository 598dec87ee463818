/*
 * Tracks one grid engine job by the id that SGEManager.submit returns. submitExecutor gets the id,
 * updateExecuterStatus asks the manager about it, and reset_specific or kill has the manager
 * cancel it. The id is saved to and restored from XML, with -1 meaning no job is assigned.
 */
package genome.workflow.executor;

import genome.workflow.JobStatus;
import genome.workflow.WorkflowJobDefinition;

import java.util.Date;

import lmu.utils.FRuntimeException;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.XMLUtils;

import org.jdom.Element;

/** job executor using the SGEManager to submit jobs on SGE and to parse job status */ 
public class SGEExecutor extends JobExecutor 
{

	Logger log = LogConfig.getLogger();
	int pid = -1;
	SGEManager manager = null;
	
	SGEExecutor(SGEManager manager, WorkflowJobDefinition job, ResourceInfo params)
	{
		super(job, params,JobExecutorType.SUNGRID);
		this.manager = manager;
	}
	
	@Override
	protected JobStatus updateExecuterStatus()
	{
		log.trace("update executor status for %s:: %s current: %s", job.getJobId(), job.getExec(), getStatus());
		if (!inToCheckState()) return getStatus();
		if (pid < 0) throw new FRuntimeException("inconsistent states! job is running / submitted, but got negative pid: %d", pid);  
		StringBuffer sb = new StringBuffer();
		// Any text the manager adds to sb is treated as a failure and raised, even if a JobInfo
		// came back.
		SGEManager.JobInfo ji = manager.isReady(pid, sb, executionInfo);
		if (sb.length() != 0) throw new FRuntimeException("error at getting status of pid: %s job: %s", pid, job);
		// A null answer counts as the job being finished, so run_end is set to now.
		if (ji==null)
		{
			executionInfo.run_end =  new Date().getTime();
			return status =  JobStatus.READY;
		}
		if (ji.is_running) executionInfo.run_start = ji.sgedate.getTime();
		// A job that is listed but not running keeps its current status.
		return status = ji.is_running ? JobStatus.RUNNING : getStatus();
	}
	

	@Override
	public boolean submitExecutor(final StringBuffer errorstr)
	{
		if (!manager.canSubmit())
		{
			if (errorstr != null)  errorstr.append(String.format("cannot submit additional local jobs currently"));
			return false;
		}
		// The submit time is taken before the manager call, so it includes the submission itself.
		executionInfo.submit_start = System.currentTimeMillis();
		if (0>(pid = manager.submit(job, params, errorstr))) return false;
		status = JobStatus.SUBMITTED;
		return true;
	}
	
	@Override
	protected void reset_specific() 
	{
		// Only a positive id is cancelled; the id is cleared in every case, so the executor can be
		// submitted afresh.
		if (pid > 0)
		{
			StringBuffer sb = new StringBuffer();
			if (!manager.kill(pid,sb)) log.error("error at killing slurm job: %d: %s", pid, sb.toString()); 
		}
		pid = -1;
	}

	@Override
	protected void parseJobStatusInfo(Element cfg)
	{
		pid = XMLUtils.getIntAttrib(cfg, "pid", null, true);
		if (pid<0) return;  
		log.trace("will get status of pid: %s status: %s", pid,getStatus());  
	}

	@Override
	public Element getXML() 
	{
		Element e = super.initElement(getType()); 
		e.setAttribute("pid", ""+pid);
		return e; 
	}
	
	@Override
	public boolean kill()
	{
		// There is nothing to cancel when no id is assigned.
		if (pid<0) return false;
		reset_specific(); 
		return true;
	}
	
}
