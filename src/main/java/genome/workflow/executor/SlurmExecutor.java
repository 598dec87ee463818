/*
 * Runs one workflow job through a SlurmManager, keeping the cluster name and job id (pid) that
 * submit returns. submitExecutor checks the manager's capacity and marks the job SUBMITTED, and
 * updateExecuterStatus then polls the manager, treating a job it no longer reports as finished.
 * The pid and cluster are written to and read from XML, so a restored executor can keep polling or
 * kill the same job.
 */
package genome.workflow.executor;

import genome.workflow.JobStatus;
import genome.workflow.WorkflowJobDefinition;

import java.util.Date;

import lmu.utils.FRuntimeException;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.Pair;
import lmu.utils.XMLUtils;

import org.jdom.Element;

public class SlurmExecutor extends JobExecutor {
	Logger log=LogConfig.getLogger();
	String cluster;
	/**
	 * -1 means no job on the cluster; it is set by submitExecutor or parseJobStatusInfo and reset
	 * by reset_specific.
	 */
	int pid=-1;
	
	SlurmManager manager=null;
	
	SlurmExecutor(SlurmManager manager, WorkflowJobDefinition job, ResourceInfo params) {
		super(job, params,JobExecutorType.SLURM);
		this.manager=manager;
	}
	
	@Override
	protected JobStatus updateExecuterStatus() {
		log.debug("update executor status for %s:: %s current: %s",job.getJobId(),job.getExec(),getStatus());
		
		if (!inToCheckState())return getStatus(); //no need to check..
		// Past the first check the job is submitted or running, so a negative pid means the state
		// is inconsistent.
		if (pid<0)throw new FRuntimeException("inconsistent states! job is running / submitted, but got negative pid: %d",pid);
		
		StringBuffer sb=new StringBuffer();
		SlurmManager.JobInfo ji=manager.isReady(cluster,pid,sb,executionInfo);
		// Any text the manager writes to the buffer is treated as a failed status query.
		if (sb.length()!=0){
			throw new FRuntimeException("error at getting status of pid: %s on cluster: %s to job: %s",pid,cluster,this.job);
		}
		if (ji==null){
			executionInfo.run_end=new Date().getTime(); //TODO: get real data
			return status=JobStatus.READY;
		}
		if (ji.is_running) executionInfo.run_start=ji.start_time;
		// A job still listed but not running keeps its current status, such as SUBMITTED.
		return status=ji.is_running ? JobStatus.RUNNING : this.getStatus(); //if not running, it's either submitted or in queue
	}

	@Override
	public boolean submitExecutor(StringBuffer errorstr) {
		if (!manager.canSubmit()){
			if (errorstr!=null) errorstr.append(String.format("cannot submit additional local jobs currently") );
			return false;
		}

		executionInfo.submit_start=System.currentTimeMillis();
		Pair<String,Integer> res=null;
		// A null pair means submission failed, with the manager's message left in errorstr.
		if (null==(res=manager.submit(job, params, errorstr)))return false;
		status=JobStatus.SUBMITTED;
		pid=res.getSecond();
		cluster=res.getFirst();
		return true;
	}

	@Override
	protected void reset_specific() {
		// A failed cancellation is only logged; pid is cleared either way, so the executor stops
		// tracking the job.
		if (pid>0){
			StringBuffer sb=new StringBuffer();
			if (!manager.kill(Pair.create(cluster,pid),sb)) log.error("error at killing slurm job: %s:%d: %s", cluster,pid,sb.toString());
		}
		pid=-1;
	}

	@Override
	protected void parseJobStatusInfo(Element cfg) {
		super.initFromXML(cfg);
		pid=XMLUtils.getIntAttrib(cfg, "pid", null, true);
		cluster=XMLUtils.getAttrib(cfg, "cluster", null, true);
		if (pid<0)return;
	}

	@Override
	public Element getXML() {
		Element e=super.initElement(getType());
		e.setAttribute("pid", ""+pid);
		e.setAttribute("cluster",cluster==null?"":cluster);
		return e;
	}

	@Override
	public boolean kill() {
		if (pid<0)return false;
		reset_specific();
		return true;
	}
}
