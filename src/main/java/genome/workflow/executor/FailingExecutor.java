/*
 * A mock executor for tests that turns a READY result from the parent's status update into ERROR
 * at random, with a chosen chance of failing (0.5 by default).
 */
package genome.workflow.executor;

import genome.workflow.JobStatus;
import genome.workflow.WorkflowJobDefinition;

import lmu.utils.LogConfig;
import lmu.utils.Logger;

/**
 *  random failing local test executor
 *
 */
public class FailingExecutor extends MockJobExecutor {
	double fail_prob = 0.5;
	Logger log = LogConfig.getLogger();
	/**
	 * 
	 * @param wjd
	 * @param params
	 * @param fail_prob probability to fail
	 */
	public FailingExecutor(WorkflowJobDefinition wjd,ResourceInfo params,double fail_prob) {
		super(wjd,params);
		this.fail_prob = fail_prob;
	}
	
	public FailingExecutor(WorkflowJobDefinition wjd,ResourceInfo params) {
		this(wjd,params,0.5);
	}
	
	@Override
	public JobStatus updateExecuterStatus() {
		log.info( "update status");
		JobStatus js = super.updateExecuterStatus();
		// It fails when Math.random() is at most fail_prob: 1 always fails, 0 practically never
		// fails, and 0.5 fails about half the time.
		if (js==JobStatus.READY && ! (Math.random()>fail_prob) ) {
			log.info("will set to error");
			 return this.status= JobStatus.ERROR;
		}
		return js;
		
	}

}
