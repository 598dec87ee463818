/*
 * Adds a mock mapping stage to a staged workflow for testing: register puts a factory for it into
 * Registry under "mock-mapping", and create builds an instance from XML. When evaluate runs, it
 * needs an existing "dumping" stage. It adds a "mapping" stage built on that stage, with one
 * mapper job per mapper name and per SRADUMP job of dumping. Each job's inputs are wired to its
 * dump job's outputs, and each job gets a mock executor with random delays and fake output files.
 */
package genome.workflow.dynamicextensions;

import genome.workflow.DynamicStageExtension;
import genome.workflow.JobControl;
import genome.workflow.JobStage;
import genome.workflow.StageExtendState;
import genome.workflow.StagedWorkflow;
import genome.workflow.Workflow;
import genome.workflow.WorkflowJobDefinition;
import genome.workflow.executor.JobExecutorType;
import genome.workflow.executor.MockJobExecutor;
import genome.workflow.executor.ResourceInfo;
import genome.workflow.rnaseq.PreparedJobs;

import java.util.Vector;
import java.util.function.Function;

import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;

import org.jdom.Element;

/**
 * mock (non existent mapping stage) which add jobs to workflow
 * also adds additional (test) executors for the added jobs
 * 
 *
 */
public class MockMappingStage extends DynamicStageExtension{
	Logger log = LogConfig.getLogger();
	final static String STAGE_NAME = "mock-mapping";
	
	public MockMappingStage(){
		super(STAGE_NAME,"dumping");
	}
	/**
	 * not needed for this case (no opts)
	 */
	@Override
	public void initFromXML(Element e) {
	}
	static MockMappingStage  create(Element e) {
		MockMappingStage mms = new MockMappingStage();
		mms.initFromXML(e);
		return mms;
	}
	/**
	 * test purpose registration of this stage
	 */
	public static void register() {
		// The factory ignores nothing beyond what initFromXML ignores, so the element's content
		// has no effect; Registry's static block calls this method.
		Registry.registry.put(STAGE_NAME,e->create(e));
	}
	/**
	 * check if SRADUMP (dumping stage) is already there and then add mapping where mapping is dependend on all jobs of dumping stage
	 */
	@Override
	public Pair<StageExtendState, StringBuffer> evaluate(StagedWorkflow w) {
		log.info("evaluate stage: %s depend on: %s", name , "dumping");
		JobStage dumping = w.getStage("dumping");
		// Without a dumping stage nothing is added, and the error state comes back together with a
		// message buffer.
		if (dumping == null) {
			return Pair.create(StageExtendState.ERROR,new StringBuffer("cannot add mapping without dumping"));
		}
		JobStage mapping= new JobStage("mapping",dumping);
		w.addStage(mapping);
		Workflow wf = w.getWorkflow();
		JobExecutorType DEFAULT_TYPE = JobExecutorType.MOCK;
		
		// Random delays in milliseconds: creation takes 2000 to 11999 and run time takes 5000 to
		// 24999.
		Function<WorkflowJobDefinition, MockJobExecutor> execGenerator = (job)->{
			MockJobExecutor mj = new MockJobExecutor(job, new ResourceInfo());
			mj.time_to_create  = 2000 + (int) (Math.random() *10000);
			mj.time_to_take  = 5000 +(int) (Math.random() * 20000);
			return mj;
		};
		String srairarg = JobControl.ATTRIBS.JOBTYPE.getName();
		final String org = "10090";
		// Two mapper names, so each SRADUMP job yields two mapping jobs; for example, 3 dump jobs
		// give 6 mapping jobs. The filter reruns for each mapper but returns the same jobs each
		// time.
		for (String mapper :  ObjectGetter.toVector("star","tophat2")) {
			Vector<WorkflowJobDefinition> srajobs = ObjectGetter.filter(dumping.getJobs(), job->JobControl.checkType(job, JobControl.JOBTYPES.SRADUMP));
			for (WorkflowJobDefinition j : srajobs) { 
				String sample = JobControl.getAttrib(j, JobControl.ATTRIBS.SAMPLE);
				// The last argument is a coin flip, so about half the jobs get true.
				WorkflowJobDefinition wjd = PreparedJobs.getMapperJob(wf, sample, mapper, org, null, w.getPathManager(),Math.random()<0.5);
				mapping.addJob(wjd);
				wjd.setInput("fw",j.getOutput("fw"));
				// rw is wired only when the mapper job defines an rw parameter; fw is always
				// wired.
				if (wjd.gotParameter("rw")) {
					wjd.setInput("rw",j.getOutput("rw"));
				}
				// The executor is not stored here because the JobExecutor constructor attaches it
				// to wjd through setJobExecutor.
				MockJobExecutor mje = execGenerator.apply(wjd);
				mje.addFileToCreate(wjd.getParameter("bam").getFile(), String.format("test %s,%s\nexec: %s\n",sample,mapper, wjd.getExec()));
				mje.addFileToCreate(wjd.getParameter("bai").getFile(), "empty");
			}
		}
		// On success the message buffer is null rather than empty.
		return Pair.create(StageExtendState.ADDED, null);
	}

}
