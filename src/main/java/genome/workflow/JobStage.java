/*
 * Groups workflow jobs into a named stage that may depend on other stages, and round-trips it
 * through a "jstage" XML element. When read from XML, dependencies are held only as stage names
 * until resolve maps them to stage objects, so every stage must be built before any is resolved.
 * getXML writes dependencies and job ids back as semicolon-separated lists. updateStatus derives
 * the stage status from its jobs.
 */
package genome.workflow;

import java.util.HashMap;
import java.util.Vector;

import lmu.utils.FRuntimeException;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.ObjectGetter;
import lmu.utils.StringUtils;
import lmu.utils.XMLUtils;

import org.jdom.Element;

public class JobStage{

	Logger log=LogConfig.getLogger();
	static final String ELEMNAME="jstage";
	static class ReportStrategy {
		
	}
	
	JobStatus status=JobStatus.PENDING;
	/**
	 * Starts empty; for a stage read from XML it stays empty until resolve replaces it.
	 */
	Vector<JobStage> input_stages=new Vector<>();
	/**
	 * Set only by the XML constructor, and only when an inputstages attribute is present.
	 */
	Vector<String> input_stage_ids;
	Vector<WorkflowJobDefinition> jobs=new Vector<>();
	String jobstage_name;
	
	public JobStage(String name,JobStage...input_stages_array) {
		jobstage_name=name;
		// A null or empty array leaves input_stages empty.
		if (input_stages_array==null || input_stages_array.length==0) return ;
		ObjectGetter.apply(input_stages_array,js->input_stages.add(js));
	}
	
	/**
	 * The name, status and jobs attributes are required and inputstages is optional. Jobs are
	 * looked up on w by integer id, so the workflow's jobs must be loaded first, and a non-numeric
	 * id throws from parseInt.
	 */
	public JobStage(Workflow w, Element e) {
		jobstage_name=XMLUtils.getAttrib(e, "name", null, true);
		status=JobStatus.get(XMLUtils.getAttrib(e, "status", null, true));
		String dependencies=XMLUtils.getAttrib(e, "inputstages", null, false);
		if (dependencies!=null) {
			input_stage_ids=ObjectGetter.toVector(dependencies.split(";"));
		}
		String jobids=XMLUtils.getAttrib(e, "jobs", null, true);
		// "".split(";") yields one empty string that parseInt would reject, so an empty list keeps
		// the initial empty vector.
		if (!jobids.isEmpty())
			jobs=w.getJobs(
				ObjectGetter.map(
				jobids.split(";"), 
				s->Integer.parseInt(s)));
	}

	/**
	 * All names are checked before any is mapped, so an unknown name throws and lists every
	 * missing one while input_stages stays unchanged.
	 */
	public void resolve(HashMap<String, JobStage> lookup) {
		if (input_stage_ids==null) return ;
		Vector<String> missing=ObjectGetter.filter(input_stage_ids,id->!lookup.containsKey(id));
		if (missing.size()>0)
			throw new FRuntimeException("invalid stage dependency %s refers to: %s (%d), look gots: %s",
					jobstage_name,missing,missing.size(),lookup.keySet());
		input_stages=ObjectGetter.map(input_stage_ids, id->lookup.get(id));
	}

	public void addJob(WorkflowJobDefinition wjd) {
		jobs.add(wjd);
	}

	public String getName() {
		return jobstage_name;
	}

	/**
	 * Recomputes and overwrites the stored status each time; getStatus only returns the last
	 * computed or XML-read value.
	 */
	public JobStatus updateStatus() {
		status=WorkflowJobDefinition.getJobCollectionStatus(jobs);
		log.info("STAGE %s got status: %s",jobstage_name,status);
		return status;
	}

	public Element getXML() {
		Element rv=new Element(ELEMNAME);
		rv.setAttribute("name", ""+jobstage_name);
		rv.setAttribute("status", ""+status);
		// Omitted when there are no dependencies, which matches the optional attribute in the XML
		// constructor.
		if (input_stages!=null && input_stages.size()>0)
			rv.setAttribute("inputstages", StringUtils.joinObjects(";", input_stages, stage->stage.jobstage_name));
		// An empty job list writes "", which the XML constructor accepts.
		rv.setAttribute("jobs", StringUtils.joinObjects(";", jobs, job->""+job.getJobId()));
		return rv;
	}

	public JobStatus getStatus() {
		return status;
	}

	public Vector<WorkflowJobDefinition> getJobs() {
		return jobs;
	}

}
