/*
 * Drives a workflow of jobs, grouped into named stages, one round at a time, alongside a FIFO
 * queue of dynamic stage extensions. Each run call first refreshes job states and tries the queued
 * extensions. It then resets failed jobs that allow a retry, submits pending jobs whose inputs
 * permit it, and sets the overall status to PENDING or ERROR. getXML writes the status, stages,
 * both extension lists and the wrapped workflow, and the Element constructor reads them back.
 * changed_jobs is rebuilt by run and read through getNumChangedJobs.
 */
package genome.workflow;

import genome.workflow.dynamicextensions.Registry;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;
import java.util.function.Function;

import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.RelativeFileProvider;
import lmu.utils.XMLUtils;

import org.jdom.Element;

public class StagedWorkflow {
	
	Logger log=LogConfig.getLogger();
	
	
	public static final String ELEMNAME="sworkflow";
	
	/**
	 * Keyed by stage name, so adding a stage whose name is already present replaces the earlier
	 * one.
	 */
	HashMap<String,JobStage> stages = new HashMap<>();
	Workflow w;
	/**
	 * Cached overall status, written by updateStatus, setStatus and run, and stored as the
	 * "status" attribute by getXML.
	 */
	JobStatus status=JobStatus.PENDING;
	

	// dynamic extensions to do
	Vector<DynamicStageExtension> dynamicExtensions = new Vector<>();
	// dynamic extensions that ended with an error
	Vector<DynamicStageExtension> error_dynamicExtensions = new Vector<>();
	
	
	/**
	 * Starts with an empty workflow on the given path provider, with no stages and no extensions.
	 */
	public StagedWorkflow(RelativeFileProvider pm) {
		w=new Workflow(pm);
		
	}
	
	public StagedWorkflow(File f) {
		
		this(XMLUtils.getRootElement(f));		
	}

	public RelativeFileProvider getPathManager() {
		return w.pathManager;
	}

	public void addStage(JobStage stage) {
		stages.put(stage.getName(),stage);
	}
	
	public JobStage getStage(String name) {
		return stages.get(name);
	}

	
	

	
	
	/** 
	 * update stage status
	 * @return overall job status
	 */
	public JobStatus updateStatus() {
		
		// Stages are refreshed first, but the returned status is computed from every job of the
		// wrapped workflow, not from the stages.
		ObjectGetter.apply(stages.values(), js->js.updateStatus());
		
		return status=WorkflowJobDefinition.getJobCollectionStatus(w.jobs);
	}

	public boolean gotDynExtension() {
		return dynamicExtensions.size()>0;
	}

	
	public JobStatus setStatus(JobStatus js) {
		status=js;
		return status;
	}
	

	/**
	 * Takes the oldest extension, or returns null when the queue is empty, which is what ends the
	 * loop in run.
	 */
	public DynamicStageExtension popExtension() {
		if(dynamicExtensions.size()==0) return null;
		return dynamicExtensions.remove(0);
	}

	public void addExtension(DynamicStageExtension dse) {
		dynamicExtensions.add(dse);
	}

	public Workflow getWorkflow() {
		return w;
	}

	public void setDynStageExtensionError(DynamicStageExtension dse) {
		error_dynamicExtensions.add(dse);		
	}

	public Vector<WorkflowJobDefinition> getJobs() {
		return w.getJobs();
	}

	public Element getXML() {
		// Both extension containers are written even when empty, because the Element constructor
		// looks them up by name with config.getChild.
		Element e=new Element(ELEMNAME);
		e.setAttribute("status",""+status);
		ObjectGetter.apply(stages.values(), stage->e.addContent(stage.getXML()));
		Element  dynOK=new Element("dynExtendToDo"); 
		e.addContent(dynOK);

		ObjectGetter.apply(dynamicExtensions, ext->dynOK.addContent(ext.getXML()));
		Element  dynErr=new Element("dynExtendErr"); 
		e.addContent(dynErr);

		ObjectGetter.apply(error_dynamicExtensions, ext->dynErr.addContent(ext.getXML()));
			
		e.addContent(w.getXML());
		
		return e;
	}
	
	public StagedWorkflow(Element config) {
		status=JobStatus.get(XMLUtils.getAttrib(config, "status",null,true));
		// Maps each "dynstageext" child of the named container to an extension instance created
		// through Registry from the name read off that element.
		Function<String, Vector<DynamicStageExtension>> n2vd=	(name)->ObjectGetter.map(XMLUtils.getChildren(config.getChild(name), "dynstageext"),
				ext->Registry.create(DynamicStageExtension.readName(ext), ext));

		dynamicExtensions=n2vd.apply("dynExtendToDo");
		error_dynamicExtensions=n2vd.apply("dynExtendErr");
		log.info("dyn extes: %s err exts: %s",dynamicExtensions,error_dynamicExtensions);
		// The workflow must exist before the stages, since each JobStage is built against w;
		// resolve runs only after the full name map is built, so stages can refer to one another
		// whatever their order in the XML.
		w=new Workflow(config.getChild("workflow"));
		stages=ObjectGetter.buildReverseMap(
				ObjectGetter.map(XMLUtils.getChildren(config,"jstage"), (element)->new JobStage(w,element)), (stage)->stage.jobstage_name);
		ObjectGetter.apply(stages.values(), (stage)->stage.resolve(stages));
	}



	/**
	 * Jobs whose status differs from the snapshot taken at the start of the last run; empty until
	 * run is called.
	 */
	Vector<WorkflowJobDefinition> changed_jobs=new Vector<>();

	public JobStatus run() {

		// <job id, job state>
		HashMap<Integer,JobStatus> oldstatus=
				ObjectGetter.buildMap(
						this.getJobs(),(job)->job.getJobId(), 
						(job)->job.getStatus()
						);

		log.info("process workflow current states: %s",WorkflowJobDefinition.getStatusInfo(  getJobs()  ));
		// Each job's executor is polled before updateStatus, so the status snapshot below reflects
		// fresh job states.
		ObjectGetter.apply(getJobs(),(job)->{job.getExecutor().updateStatus(null);});

		updateStatus();


		log.info("process workflow after update status states: %s",WorkflowJobDefinition.getStatusInfo(  getJobs()  ));
		
		
		// first evaluate the dynamic extensions / add them to the stage if the trigger conditions allow it
		DynamicStageExtension ds=null;

		// Extensions that are not yet finished are collected here and re-queued only after the
		// loop, because putting them back while popping would keep the loop from ever ending.
		Vector<DynamicStageExtension> readd=new Vector<>();
		
		while(null!=(ds=popExtension())) {
			
			StringBuffer err=new StringBuffer();
			// dynamic extension can be satisfied --> evaluate
			if(ds.canRun(this,err)) {
				log.info("ADDED DYNAMIC EXTENSION: %s",ds.getName());
				
				// ADDED drops the extension, ERROR moves it to the error list, and any other state
				// keeps it for the next round.
				Pair<StageExtendState,StringBuffer>p=ds.evaluate(this);
				
				
				switch(p.getFirst()) {
				case ADDED:
					log.info("added dynamic stage extension: %s",ds.getName());
					break;
				case ERROR:
					log.warn("error at adding dynamic stage extension: %s",ds.getName());
					setDynStageExtensionError(ds);
					break;
				default:
					// not ready. evaluate next round
					readd.add(ds);
					break;
				}

			}
			else {
				if(err.length()>0) {
					log.warn(err.toString());
				}
				readd.add(ds);
			}
			
		}

		ObjectGetter.apply(readd,(ext)->addExtension(ext));

		HashMap<JobStatus, HashSet<WorkflowJobDefinition>> status2jobs=
				ObjectGetter.buildReverseMultiMap(getJobs(), (ObjectGetter.MapGetter<WorkflowJobDefinition,JobStatus>)(job)->job.getStatus());

		log.info("date: %s workflow of %d jobs states: %s", new Date(),getJobs().size(),
				ObjectGetter.map(JobStatus.getNonIgnoredStates(), (js)->String.format("%s: %d",js,status2jobs.getOrDefault(js, new HashSet<>()).size())  )
				);

		// Returns early when no extension is queued and READY is the only status present; for
		// example, five jobs all READY give {READY: 5} and skip submission entirely.
		if(!gotDynExtension() && status2jobs.size()==1 && status2jobs.get(JobStatus.READY) !=null) {
			System.out.printf("ready: status2job: %s\n",status2jobs);
			changed_jobs=ObjectGetter.filter(getJobs(), (job)->oldstatus.get(job.getJobId())!= job.getStatus());
			return updateStatus();
		}
		int num_submit_blocked=0;
		int num_started=0;
		int num_dependent_error=0;
		int num_input_error=0;
		int num_dependent_input_error=0;
		
		
		// ERROR jobs that allow a retry get their output reset; this round's PENDING set was taken
		// before the reset, so these jobs are not submitted here, but they count as activity in
		// the final check.
		Vector<WorkflowJobDefinition> retryjobs=
				ObjectGetter.filter(
						status2jobs.getOrDefault(JobStatus.ERROR, new HashSet<>()),
						(job)->job.canReTry(null)	
						);

		log.info("got %d jobs to retry",retryjobs.size());
		ObjectGetter.apply(retryjobs, (job)->job.resetOutput());
		
		
		for(WorkflowJobDefinition wjd:status2jobs.getOrDefault(JobStatus.PENDING, new HashSet<>())) {

			HashSet<WorkflowJobDefinition> depjobs=wjd.getInputJobs();
			log.debug("%s: check depjobs: %s\n",wjd,depjobs);

			
			// there are depjobs with erroneous exit state
			if(ObjectGetter.filteredSize(depjobs, (job)->job.getStatus()==JobStatus.ERROR)>0) {
				num_dependent_error++;
				continue;
			}
			log.trace("job: %s got %d dependent jobs status distrib: %s",wjd,depjobs.size(),
					ObjectGetter.map(ObjectGetter.buildReverseMultiMap(depjobs, (ObjectGetter.MapGetter<WorkflowJobDefinition,JobStatus>)(job)->job.getStatus()).entrySet(), 
							(entry)->  String.format("%s: %d", entry.getKey(), entry.getValue().size())));

			StringBuffer error=new StringBuffer();
			
			if(wjd.canRun(error)) {
				log.trace("submit job: %s",wjd);
				StringBuffer submitBuffer=new StringBuffer();
				// A refused submit counts as blocked, which keeps the workflow PENDING.
				if(!wjd.submit(submitBuffer)) {
					log.trace("job blocked: %s",wjd);
					num_submit_blocked++;
				}
				else {
					log.trace("job started: %s",wjd);
					num_started++;
				}
			}
			else {
								
				// Unrunnable jobs with no input jobs count as input errors, and the others as
				// dependent input errors; in both cases the job keeps its status.
				if(depjobs.size()==0) {
					System.err.printf("error: inputs of job are missing / erroenous: %s\n", error.toString());
					log.warn("error: inputs of job %s  are missing / erroenous: %s",wjd,error.toString());
					num_input_error++;
				}
				else {
					log.warn("error: inputs of job %s are missing / erroenous: %s",wjd,error.toString());
					num_dependent_input_error++;
				}
				
			}
		}
		
		log.info("newly started jobs: %d dependent error: %d input error: %d dependent input error: %d submit blocked: %d",
				num_started,num_dependent_error,num_input_error,num_dependent_input_error,num_submit_blocked);
		
		
		
		
		int num_running=ObjectGetter.filteredSize(getJobs(),(job)->job.getStatus()==JobStatus.RUNNING);
		int num_submitted=ObjectGetter.filteredSize(getJobs(),(job)->job.getStatus()==JobStatus.SUBMITTED);
		
		log.info("after processing job states: %s",WorkflowJobDefinition.getStatusInfo(  getJobs()  ));
		
		
		
		// A job missing from the snapshot, such as one added by an extension this round, counts as
		// changed.
		changed_jobs=
				ObjectGetter.filter(getJobs(), (job)->oldstatus.get(job.getJobId())==null || oldstatus.get(job.getJobId())!= job.getStatus());

		log.info("got %d changed jobs",changed_jobs.size());
		
		// no jobs running, submitted, blocked or reset for a retry
		if(num_running+num_submitted+num_submit_blocked+retryjobs.size()==0) {
			// pending dynamic extensions could still change that, otherwise the workflow is in error
			if(this.gotDynExtension()) {
				// Reached only when nothing is running, submitted, blocked or reset for retry;
				// pending jobs that wait on inputs or have failed dependencies do not count as
				// activity.
				return 	setStatus(JobStatus.PENDING);
			}
			else {
				return 	setStatus(JobStatus.ERROR);
			}
		}
		
		
		// something running or blocked: keep pending
		return setStatus(JobStatus.PENDING);
	}

	
	public int getNumChangedJobs() {
		return changed_jobs.size();
	}
	
	/**
	 * Removes the job both from the workflow and from each stage's job list, so no stage keeps a
	 * reference to a deleted job.
	 */
	private void delete(WorkflowJobDefinition wjd) {
		w.delete(wjd);
		ObjectGetter.apply(stages.values(), (stage)->stage.jobs.remove(wjd));
	}

	public JobStatus delete(Collection<WorkflowJobDefinition> jobs) {
		ObjectGetter.apply(jobs, (job)->delete(job));
		return updateStatus();
	}

	
}
