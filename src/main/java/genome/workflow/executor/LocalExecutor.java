/*
 * Runs a job as a local process through a shared LocalProcessManager and keeps the process id. pid
 * is -1 when no process is attached. submitExecutor starts the process and sets RUNNING, and
 * updateExecuterStatus asks the manager whether that pid is done. The pid is saved in XML and, on
 * restore, put back into the manager's running set if the job was running.
 */
package genome.workflow.executor;

import genome.workflow.JobStatus;
import genome.workflow.WorkflowJobDefinition;

import lmu.utils.FRuntimeException;
import lmu.utils.XMLUtils;

import org.jdom.Element;

/**
 * executes jobs as local processes using the local process manager
 *
 */
public class LocalExecutor extends JobExecutor {

	int pid=-1;
	LocalProcessManager manager = null;
	LocalExecutor(LocalProcessManager manager,WorkflowJobDefinition job,ResourceInfo params) {
		super(job,params,JobExecutorType.LOCAL);
		this.manager = manager;
	}
	
	/**
	 * use resource manager to check status
	 */
	@Override
	protected JobStatus updateExecuterStatus() {
		log.debug("update executor status for %s:: %s current: %s",job.getJobId(), job.getExec(), getStatus());
		// Only RUNNING or SUBMITTED jobs are polled; other states come back unchanged.
		if (! inToCheckState())
			return getStatus();
		if(pid<0) {
			throw new FRuntimeException("inconsistent states! job is running, but got negative pid: %d",pid);
		}
		
		StringBuffer sb = new StringBuffer();
		boolean ready = manager.isReady(pid,sb,executionInfo);
		// Any text the manager writes into sb counts as a failed status query and throws.
		if (sb.length()!=0) {
			throw new FRuntimeException("error at getting status of pid: %s to job: %s",pid,job);
		}
		if (!ready) {
			return getStatus();
		}
		return status = JobStatus.READY;
		
	}

	
	@Override
	public boolean submitExecutor(StringBuffer errorstr) {
		// When the manager reports no free capacity, the job stays in its current state and can be
		// submitted again later.
		if(!manager.canSubmit()) {
			if (errorstr!=null) {
				errorstr.append(String.format("cannot submit additional local jobs currently"));
			}
			return false;
		}
		   executionInfo.submit_start = System.currentTimeMillis() ;
		// A negative pid from the manager means the submission failed; status is then not changed.
		if((pid =manager.submit(job,errorstr))<0) {
			return false;
		}
		    status = JobStatus.RUNNING;	
		    return true;
	}


	@Override
	protected void reset_specific() {
		// On a failed kill the pid is still dropped from the manager's running set, so the manager
		// no longer tracks it.
		if (pid>0) {
			  StringBuffer sb = new StringBuffer();
			if(!manager.kill(pid,sb)) {
				   log.error("error at killing local job: %d: %s",pid, sb.toString());
				   manager.currentRunning.remove((Integer)pid);
			};
		}
		
		pid= -1;	
	}
	
	@Override
	protected void parseJobStatusInfo(Element e) {
		this.pid = XMLUtils.getIntAttrib(e,"pid",null,true);
		// Only a job saved as RUNNING is re-added, so the manager tracks processes that were still
		// running when the state was written.
		if (getStatus()==JobStatus.RUNNING) {
			manager.currentRunning.add(pid);
		}
		
	}
	public Element getXML() {
              Element e = super.initElement(getType());
              e.setAttribute("pid",""+pid);
              return e;
	}

	@Override
	public boolean kill() {
		// Returns false when no process is attached; otherwise it kills the process through
		// reset_specific, which clears pid.
		if (pid<0) {
			return false;
		}
		reset_specific();
		return true;
	}
}
