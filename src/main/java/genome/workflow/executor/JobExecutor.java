package genome.workflow.executor;

import genome.workflow.JobStatus;
import genome.workflow.WorkflowJobDefinition;

import lmu.utils.FRuntimeException;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.XMLUtils;

import org.jdom.Element;

/**
 * interface to a "job executor" e.g. grid job/ local job execution
 * 
 */

public abstract class JobExecutor {
	Logger log = LogConfig.getLogger();
	JobExecutorType type;
	JobStatus status = JobStatus.PENDING;
	ExecutionInfo executionInfo = new ExecutionInfo();
	public final static String EXEC_STATUS_ELEM = "executor_status";
	WorkflowJobDefinition job;
	boolean precheck_allowed = true;
	boolean output_checked = false;
	ResourceInfo params ;
	public ExecutionInfo getExecutionInfo() {
		return executionInfo;
	}
	public JobExecutorType getType() {
		return type;
	}
	public JobExecutor(WorkflowJobDefinition job,ResourceInfo params,JobExecutorType type) {
		// The executor registers itself on the job before its fields are set.
		job.setJobExecutor(this);
		this.params = params;
		this.job = job;
		this.type = type;
	}
	
	public ResourceInfo getParams() {
		return params;
	}
	public JobExecutor(WorkflowJobDefinition job,Element definition) {
		throw new FRuntimeException("not yet implemented!");
	}
	protected void initFromXML(Element e) {
		type = JobExecutorType.get(XMLUtils.getAttrib(e,"type",null,true));
		status = JobStatus.get(XMLUtils.getAttrib(e,"status",null,true));
		precheck_allowed = XMLUtils.getBooleanAttrib(e,"precheck_allowed",null);
		output_checked = XMLUtils.getBooleanAttrib(e,"output_checked",null);
		executionInfo = new ExecutionInfo(e.getChild(ExecutionInfo.ELEMNAME));
	}
	protected Element initElement(JobExecutorType type) {
		Element e = new Element(EXEC_STATUS_ELEM);
		e.setAttribute("type",""+getType());
		e.setAttribute("jobid",""+job.getJobId());
		e.setAttribute("status",""+status);
		e.setAttribute("precheck_allowed",""+precheck_allowed);
		e.setAttribute("output_checked",""+ output_checked);
		e.addContent(params.getXML());
		e.addContent(executionInfo.getXML());
		
		return e;
	}
	/**
	 * reset does not take into acc that already created files may be overwritten by job start
	 * also the case when specific job info state will be set to running, while not running anymore
	 * 
	 * assumption is that output files created by killing the job would be removed
	 * TODO: removing output files after kill
	 */
	public void reset() {
		
		status = JobStatus.PENDING;
		output_checked = false;
		// A fresh ExecutionInfo drops all timing data from earlier runs.
		executionInfo = new ExecutionInfo();
		reset_specific();
	}
	/**
	 *  set status to Ready without any checks ?
	 */
	public void revalidateStatus() {
		status = JobStatus.READY;
	}
	/**
	 * return true to indicate if executor status should be checked if changed to ready
	 * @return
	 */
	boolean inToCheckState() {
		// Only RUNNING and SUBMITTED need a poll; finished and pending states are returned as they
		// are.
		switch(getStatus()) {
		/**
		 * outputs are asumed to be correct if job went to error state
		 */
		case ERROR: case READY: case PENDING: 
			return false;
		case RUNNING: case SUBMITTED:
			return true;
		default:
			throw new FRuntimeException("invalid state: %s",getStatus());
			
		}
		
	}
	/**
	 * Order: skip states that need no check, poll the executor, then validate outputs only once
	 * per run, using output_checked.
	 */
	public JobStatus updateStatus(StringBuffer error) {
		if (! inToCheckState())
			return getStatus();
		if (updateExecuterStatus()!=JobStatus.READY) {
			return getStatus();
		}
		if (output_checked)
			return getStatus();
		log.trace("check output on executor checked state: %s", getStatus());
		StringBuffer ownerr= new StringBuffer();
		// A job the executor reports as READY still becomes ERROR when its outputs fail
		// validation.
		status = job.areOutputsValid(ownerr,false)?JobStatus.READY : JobStatus.ERROR;
		if (status!=JobStatus.READY) {
			log.trace("%s got output check errors: %s", job,ownerr.toString());
		}
		if (error!=null) {
			error.append(ownerr);
		}
		output_checked = true;
		return this.status;
		
	}
	/**
	 * inidcate an error in external checks
	 */
	public void setExternalCheckError() {
		this.status = JobStatus.ERROR;
		
	}
	public JobStatus getStatus() {
		return status;
	}
	public boolean recheck() {
		StringBuffer precheckBuff = new StringBuffer();
		// On failure the status is left unchanged.
		if(!job.areOutputsValid(precheckBuff,true)) {
			log.trace("for job: %s %s failed: %s",job.getJobId(), job.getTagsMap(),precheckBuff.toString());
			return false;
		}
		 status= JobStatus.READY;
		return true;
	}
	/**
	 * submit executor
	 * precheck: if job outputs are valid already no execution is needed
	 * 
	 * @return
	 */
	public boolean submit(long max_input_timestamp,StringBuffer errorstr) {
		log.trace("will submit job: %s : %s",job.getJobId() , job.getExec() );
		// When precheck is allowed and the outputs are already valid, the job is marked READY
		// without running.
		if(precheck_allowed) {
			StringBuffer precheckBuff = new StringBuffer();
			if(job.areOutputsValid(precheckBuff,true)) {
				log.trace("for job: %s all outputs is already there and valid",job.getJobId());
				 this.output_checked = true;
				 this.status= JobStatus.READY;
				 return true;
			}
		}
		output_checked = false;
		// Timing is reset before submit so that the wait and run durations refer to this attempt.
		executionInfo.reset();
		executionInfo.submit();
		executionInfo.last_input_timestamp = max_input_timestamp;
		return submitExecutor(errorstr) ;
	}

	/**
	 * reset stuff on executor
	 */
	protected abstract void reset_specific();

	/**
	 * check executor state
	 * @return
	 */
	protected abstract JobStatus updateExecuterStatus();
	public abstract  boolean submitExecutor(StringBuffer errorstr);
	protected abstract void parseJobStatusInfo(Element e);
	public abstract Element getXML();
	/**
	 * restore executor state from xml and update the status
	 */
	public void parseXML(Element e) {
		// The base state has to be restored first; parseJobStatusInfo in subclasses reads the
		// restored status.
		initFromXML(e);
		log.trace("%s output checked: %s got job stats: %s",status ,output_checked, job );
		parseJobStatusInfo(e);
		log.trace("%s got job stats: %s",status, job);
		// A restored RUNNING or SUBMITTED job is polled once, so stale states get corrected on
		// load.
		updateStatus(null);
		log.trace("%s got job stats: %s",status, job);
	}
	/**
	 * cancel job exec e.g. Grid
	 */
	public abstract boolean kill();
}
