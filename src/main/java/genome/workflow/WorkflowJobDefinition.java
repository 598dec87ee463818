/*
 * A workflow job that holds string tags, named input and output parameters, a command template and
 * a job executor, and can be rebuilt from and written to a JDOM element. Once the job is loaded
 * from XML, inputs can point at other jobs' parameters only after resolveParameterDependencies
 * runs. The executor must be set before getStatus, submit, resetOutput, setParameterError or
 * getXML run, because each of them calls it directly. submit is limited by num_runs against
 * max_retries. Parameter validation records per-parameter error text in param2status, and static
 * helpers summarise the status of a whole collection of jobs.
 */
package genome.workflow;

import genome.workflow.executor.ExecutionInfo;
import genome.workflow.executor.JobExecutor;
import genome.workflow.executor.JobExecutorFactory;
import genome.workflow.executor.ResourceInfo;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Vector;
import java.util.function.Function;

import lmu.utils.FRuntimeException;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.ObjectGetter;
import lmu.utils.UPair;
import lmu.utils.XMLUtils;

import org.jdom.Element;

public class WorkflowJobDefinition {
	Logger log=LogConfig.getLogger();
	final static String ELEM_NAME="wjd";	
	Workflow w;
	File working_directory;
	String preferred_dirname;
	int job_id;
	/**
	 * Counts accepted submissions only, since submit increments it just when the executor returns
	 * true; reset() sets it back to zero, and with the default max_retries of 1 a job may run
	 * once.
	 */
	int num_runs=0;
	int max_retries=1;
	HashMap<String,String> tags=new HashMap<String, String>();
	/**
	 * Cache of parser results keyed by tag key, filled by getParsedTag; addTag does not clear it,
	 * so a cached value stays in use after that tag's string is replaced.
	 */
	HashMap<String,Object> parsed_tags=new HashMap<String,Object>();
	Integer job_array;
	HashMap<String,Parameter> inputs=new HashMap<String,Parameter>();
	HashMap<String,Parameter> outputs=new HashMap<String,Parameter>();
	/**
	 * Error text per parameter, filled by checkParams, setParameterError or the XML constructor,
	 * written out under parameter_status and emptied by resetOutput.
	 */
	HashMap<Parameter,StringBuffer> param2status=new HashMap<Parameter, StringBuffer>();
	/**
	 * Reused for every submission and emptied just before the executor is called, so it holds only
	 * the latest submission's error.
	 */
	StringBuffer submitError=new StringBuffer();
	ParameterizedCommand command=null;
	Vector<ExecutionInfo> executionInfos=new Vector<ExecutionInfo>();
	JobExecutor executor;
	/**
	 * Resource settings copied from the executor each time resetOutput runs, before the executor
	 * itself is reset.
	 */
	ResourceInfo executorResources;
	UPair<String> stdout;
	UPair<String> stderr;
	
	public void addTag(String key,String value){
		tags.put(key,value);
	}
	public boolean gotTag(String key){
		return tags.containsKey(key);
	}
	/**
	 * Returns the cached result if one exists, else parses the tag string and caches it; e.g. tag
	 * "threads"="4" with Integer::parseInt parses once and later calls return the cached 4. The
	 * cast is unchecked, so asking for one key with two result types fails at the caller. A null
	 * parse result is stored but looks like a miss, so it is parsed again next time.
	 */
	public <A> A getParsedTag(final String key,Function<String,A>parser,boolean error_if_not_found){
		Object ppo=parsed_tags.get(key);
		if(ppo!=null){
			return (A)ppo;
		}
		String val=tags.get(key);
		if(val==null){
			if(!error_if_not_found){
				return null;
			}else{
				throw new FRuntimeException("job: %s has no tag: %s",this,key);
			}
		}
		final A pa=parser.apply(val);
		parsed_tags.put(key,pa);
		return pa;
			
	}
	public void setNumRetries(int nretries){
		max_retries=nretries;
	}
	public HashMap<Parameter,StringBuffer> getParameterStatus(){
		return param2status;
	}
	public void setExecutorResources(ResourceInfo rinfo){
		this.executorResources=rinfo;
	}
	public ResourceInfo getExecutorParams(){
		return this.executorResources;
	}
	public boolean gotTagWithValue(String key,String value){
		String v=tags.get(key);
		return v!=null && v.equals(value);
	}
	public boolean gotTagWithOneOfValues(String key,String ... values){
		String v=tags.get(key);
		return v!=null && null!=ObjectGetter.filterOne(values,value->v.equals(value));
	}
	public boolean gotTagWithOneOfValues(String key,HashSet<String> values){
		String v=tags.get(key);
		return v!=null && values.contains(v);
	}
	public HashMap<String,String> getTagsMap(){
		return tags;
	}
	public String getTagValue(String key){
		return getTagValue(key,false);
	}
	public String getTagValue(String key,boolean error_if_not_set){
		String v=tags.get(key);
		if (v==null){
			if (error_if_not_set){
				throw new FRuntimeException("attribute: %s not set to job: %s (tags: %s)",key,getJobId(), tags);
			}
		}
		return v;
	}
	/**
	 * Despite the name, adds a child element carrying a "path" attribute rather than an attribute
	 * on the parent; a null file adds nothing, and getOptionalPathElem then reads the absent
	 * element back as null.
	 */
	static Element writeOptionalPathAttribute(Element parent,String n,File f){
		if(f==null){
			return null;
		}
		Element e=new Element(n);
		e.setAttribute("path",f.getAbsolutePath());
		parent.addContent(e);
		return e;
	}
	public WorkflowJobDefinition(Workflow w){
		this.w=w;
	}
	/**
	 * Order matters: tags, inputs and outputs are read before parameter_status, because each
	 * status entry is looked up by name in the input or output map. The executor is built last
	 * from executor_status, and the closing debug line already calls getStatus through it.
	 */
	public WorkflowJobDefinition(Workflow w,Element e){
		this(w);
		this.max_retries=XMLUtils.getIntAttrib(e,"max_retries",null,true);
		this.num_runs=XMLUtils.getIntAttrib(e,"num_runs",null,true);
		this.job_id=XMLUtils.getIntAttrib(e,"job_id",null,true);		
		this.working_directory=getOptionalPathElem(e,"wd");
		Element std=new Element("std");
		Element out=new Element("out");
		this.stdout=(UPair<String>)ParameterType.FILE.decode(e.getChild("stdout"));
		this.stderr=(UPair<String>)ParameterType.FILE.decode(e.getChild("stderr"));
		this.tags=ObjectGetter.buildMap(XMLUtils.getChildren(e.getChild("tags"),"tag"),tagElem->XMLUtils.decodeAttrib(tagElem,"key"),tagElem->XMLUtils.decodeAttrib(tagElem,"value"));
		// Builds a name-to-Parameter map from the param children of the named wrapper, with this
		// job as owner of every parameter.
		Function<String,HashMap<String,Parameter>> preader=(String elemName)->{
			return ObjectGetter.buildReverseMap(ObjectGetter.map(XMLUtils.getChildren(e.getChild(elemName),"param"),paramElem->new Parameter(this,paramElem)),param->param.parameter_name);
		};
		this.inputs=preader.apply("inputs");
		this.outputs=preader.apply("outputs");
		// The "input" flag written by getXML picks which map to search; a name found in neither
		// map throws instead of leaving the status unattached.
		for(Element ps : XMLUtils.getChildren(e.getChild("parameter_status"),"status")){
			boolean is_input=XMLUtils.getBooleanAttrib(ps,"input",null);
			String n=XMLUtils.getAttrib(ps,"name",null,true);
			String status=XMLUtils.decodeAttrib(ps,"value");			
			Parameter p=(is_input ? inputs : outputs).get(n);
			if(p==null){
				throw new FRuntimeException("did not find %s param: %s with reported status: %s ",is_input?"input":"output",n,status);
			}
			param2status.put(p,new StringBuffer(status));
		}
		this.command=new ParameterizedCommand(this,e.getChild("paramcommand"));
		this.executionInfos=ObjectGetter.map(XMLUtils.getChildren(e.getChild("execinfos"),"execInfo"),execElem->new ExecutionInfo(execElem));
		this.executor=JobExecutorFactory.getExecutor(this,e.getChild("executor_status"));
	    log.debug("job: %s %s got status: %s exestatus: %s",getJobId(),tags,getStatus(),XMLUtils.prettyXML(e.getChild("executor_status")));
	}
	public File getOut(){
		return w.getFile(this.stdout);
	}
	public File getErr(){
		return w.getFile(this.stderr);
	}
	/**
	 * Links each input's reference to a parameter of the given workflow; call it after all jobs
	 * are loaded so that the referenced jobs exist.
	 */
	public void resolveParameterDependencies(Workflow w){
		ObjectGetter.apply(inputs.values(),param->param.resolveRef(w));
	}

	File getOptionalPathElem(Element e,String elem){
		Element sub=e.getChild(elem);
		return sub==null?null:XMLUtils.readPath(sub);
	}
	Element getPathElem(String name,UPair<String> p){
		Element e=new Element(name);
		ParameterType.FILE.encode(e,p);
		return e;
	}
	/**
	 * The "status" attribute is only a record: the constructor does not read it and takes its
	 * state from the executor_status element instead.
	 */
	public Element getXML(){
		Element e=new Element(ELEM_NAME);
		e.setAttribute("max_retries",""+max_retries);
		e.setAttribute("num_runs",""+num_runs);
		e.setAttribute("job_id",""+job_id);
		e.setAttribute("status",""+getStatus());
		writeOptionalPathAttribute(e,"wd",working_directory);
		e.addContent(getPathElem("stdout",stdout));
		e.addContent(getPathElem("stderr",stderr));
		Element tagsE=new Element("tags");
		e.addContent(tagsE);
		ObjectGetter.apply(tags.entrySet(),entry->{
				Element tag=new Element("tag");
				tagsE.addContent(tag);
				XMLUtils.encodeAttrib(tag,"key",""+entry.getKey());
				XMLUtils.encodeAttrib(tag,"value",""+entry.getValue());
			});
		// Collects the input parameters so that each status entry can be marked input or output,
		// which is the flag the constructor uses to choose a map.
		HashSet<Parameter> inputPs=new HashSet<Parameter>();
		Element iE=new Element("inputs");
		e.addContent(iE);
		for(Parameter p : inputs.values()){
			iE.addContent(p.getXML());
			inputPs.add(p);
		}
		Element oE=new Element("outputs");
		e.addContent(oE);
		for(Parameter p : outputs.values()){
			oE.addContent(p.getXML());
		}
		Element pstatus=new Element("parameter_status");
		e.addContent(pstatus);
		for(Map.Entry<Parameter,StringBuffer> se : param2status.entrySet()){
			Element ps=new Element("status");
			ps.setAttribute("name",se.getKey().parameter_name);
			pstatus.addContent(ps);
			ps.setAttribute("input",""+inputPs.contains(se.getKey()));
			XMLUtils.encodeAttrib(ps,"value",se.getValue().toString());
		}
		e.addContent(command.getXML());
		Element einfos=new Element("execinfos");ObjectGetter.apply(executionInfos,info->einfos.addContent(info.getXML()));
		e.addContent(einfos);
		e.addContent(executor.getXML());
		return e;
	}
	public void setPreferredDirName(String name){
		this.preferred_dirname=name;
	}
	public void setCommand(Object ... params){
		setCommand(new ParameterizedCommand(params));
	}
	public void setCommand(ParameterizedCommand pcmd){
		command=pcmd;
	}

	
	public JobExecutor setJobExecutor(JobExecutor je){
		executor=je;
		return je;
	}
	/**
	 * Only linked inputs whose source job id is 0 or more count, and the set merges several inputs
	 * that come from the same job.
	 */
	public HashSet<WorkflowJobDefinition> getInputJobs(){
		HashSet<WorkflowJobDefinition> h=new HashSet<WorkflowJobDefinition>();
		for (Parameter p: inputs.values()){
			if(p.inputLink!=null && p.inputLink.getJobId()>=0){
				h.add(p.inputLink.job);
			}
		}
		return h;
	}
	public JobStatus getStatus(){
		return getExecutor().getStatus();
	}
	/**
	 * Refuses without contacting the executor once the retry budget is spent. The timestamp passed
	 * on is the newest input time: inputs stamped 100 and 250 give 250, and no inputs give 0.
	 * Outputs and statuses are reset before submitting, and a rejected submission does not use up
	 * a run.
	 */
	public boolean submit(StringBuffer error){
		if(!canReTry()){
			return false;
		}
		long timestamp=0;
		for(Parameter p : inputs.values()){
			timestamp=Math.max(timestamp,p.getTimeStamp());
		}
		submitError.setLength(0);
		resetOutput();
		boolean result= getExecutor().submit(timestamp,submitError);
		if(result){
			num_runs++;
		}
		if(error!=null){
			error.append(submitError);
		}
		return result;
	}
	/**
	 * Checks the run count only; the overload that takes a buffer also requires all inputs to be
	 * valid.
	 */
	public boolean canReTry(){		
		return num_runs<max_retries;
	} 
	public JobExecutor getExecutor(){
		return executor;
	}
	public String getExec(){
		log.trace("will get commmand to job: %s inputs: %s outputs: %s",this,inputs,outputs);
		return command.getCommand(this);
	}
	Parameter createParam(String name,ParameterType ptype){
		return new Parameter(this,name,ptype);
	}
	public Parameter addInput(String name,Parameter inputLink){
		Parameter p=new Parameter(this,name,inputLink);
		inputs.put(p.parameter_name,p);
		return p;		
	}
	public Parameter setInput(String name,Parameter inputLink){
		Parameter p=inputs.get(name);
		if(p==null){
			throw new FRuntimeException("unknown input requested: %s inputs: %s",name,getParamNames(true));
		}
		p.link(inputLink);
		return p;
	}
	public Parameter addInput(String name,ParameterType ptype){
		Parameter p=createParam(name,ptype);
		inputs.put(p.parameter_name,p);
		return p;
	}
	public Parameter addInput(String name,ParameterType ptype,String value){
		Parameter p=createParam(name,ptype);		
		p.setValue(value);
		inputs.put(p.parameter_name,p);
		return p;
	}
	
	/**
	 * Overwrites any earlier status for the parameter and sets the external check error flag on
	 * the executor.
	 */
	public void setParameterError(Parameter p,String errorfmt,Object ... fmtdata){
		param2status.put(p, new StringBuffer(String.format(errorfmt,fmtdata)));
		executor.setExternalCheckError();
	}
	/**
	 * Keeps checking after the first invalid parameter, so every error is reported. It returns
	 * true for an empty collection, and with ignore_results set it leaves param2status untouched.
	 */
	private boolean checkParams(Collection<Parameter> params,StringBuffer errors,boolean ignore_results){
		boolean error=false;
		for(Parameter p : params){
			StringBuffer paramError=new StringBuffer();
			if(p.isValid(paramError)){
				continue;
			}
			if(!ignore_results){
				param2status.put(p,paramError);
			}
			if(errors!=null){
				errors.append(String.format("error at param: %s: %s\n",p.parameter_name,paramError.toString()));
			}
			error=true;
		}
		return !error;
	}
	/**
	 * Acts only on jobs in ERROR. If every output now validates, the executor is asked to
	 * revalidate and the method returns true; otherwise it returns false.
	 */
	public boolean revalidateOutputs(StringBuffer errors){
		if(getStatus()!=JobStatus.ERROR){
			return false;
		}
		if(!areOutputsValid(errors,false)){
			return false;
		}
		executor.revalidateStatus();
		return true;
	}
	/**
	 * adjustOptionalParameter is applied to outputs only after every output has passed validation.
	 */
	public boolean areOutputsValid(StringBuffer errors,boolean ignore_results){
		boolean is_ok=checkParams(outputs.values(),errors,ignore_results);
		if(!is_ok){
			return is_ok;
		}
		ObjectGetter.apply(outputs.values(),param->param.adjustOptionalParameter());
		return is_ok;
	}
	public Parameter addOutput(String name,ParameterType ptype){
		Parameter p=createParam(name,ptype);		
		outputs.put(p.parameter_name,p);		
		return p;
	}
	public int getJobId(){
		return job_id;
	}
	public String getPrefferedDirectoryName(){
		return preferred_dirname;
	}
	public void setWorkingDirectory(File wd){
		this.working_directory=wd;
	}
	public Parameter getOutput(String name){
		return outputs.get(name);
	}
	/**
	 * Validating inputs also writes their errors into param2status, so calling this, or
	 * getRetryState, changes the recorded statuses.
	 */
	public boolean canRun(StringBuffer errors){
		return checkParams(inputs.values(),errors,false);
	}
	public String getRetryState(){
		StringBuffer sb=new StringBuffer();
		canRun(sb);
		return String.format("%s num runs: %d retries: %d paramerrors: %s",this,num_runs,max_retries,sb.toString());
	}
	public boolean canReTry(StringBuffer errors){
		return num_runs<max_retries && canRun(errors);
		
	} 
	public File getWorkingDirectory(){
		return working_directory;
	}
	
	public void setStdOutErr(UPair<String> stdout, UPair<String> stderr){
		this.stdout=stdout;
		this.stderr=stderr;
	}
	public Collection<String> getParamNames(boolean get_inputs){
		return (get_inputs ? inputs : outputs ).keySet();
	}
	public boolean gotParameter(String name){
		return inputs.containsKey(name) || outputs.containsKey(name);
	}
	/**
	 * Inputs are searched first, so an input and an output with the same name resolve to the
	 * input.
	 */
	public Parameter getParameter(String name){
		Parameter p=inputs.get(name);
		Parameter rv= p!=null ? p : outputs.get(name);
		if(rv!=null){
			return rv;
		}else{
			throw new FRuntimeException("unknown parameter: %s inputs: %s outputs: %s",name,inputs.keySet(),outputs.keySet());			
		}
	}

	public static int getNumJobsWithStatus(Collection<WorkflowJobDefinition> jobs,JobStatus ... status){
		return getJobsWithStatus(jobs,status).size();
	}
	
	public static Vector<WorkflowJobDefinition> getJobsWithStatus(Collection<WorkflowJobDefinition> jobs,JobStatus ... status){
		HashSet<JobStatus> status_set=ObjectGetter.toSet(status);
		return ObjectGetter.filter(jobs,job->status_set.contains(job.getStatus()));
	}
	/**
	 * The first matching state wins, in the order PENDING, SUBMITTED, RUNNING, ERROR. READY needs
	 * every job that is not ERROR_IGNORED to be READY: 2 READY plus 1 ERROR_IGNORED gives READY,
	 * and an empty collection also gives READY (0 equals 0). Any other mix throws with a count per
	 * status.
	 */
	public static JobStatus getJobCollectionStatus(Collection<WorkflowJobDefinition> jobs){
		if(getNumJobsWithStatus(jobs,JobStatus.PENDING)>0){
			return JobStatus.PENDING;
		}
		if(getNumJobsWithStatus(jobs,JobStatus.SUBMITTED)>0){
			return JobStatus.SUBMITTED;
		}
		if(getNumJobsWithStatus(jobs,JobStatus.RUNNING)>0){
			return JobStatus.RUNNING;
		}
		if(getNumJobsWithStatus(jobs,JobStatus.ERROR)>0){
			return JobStatus.ERROR;
		}
		if(getNumJobsWithStatus(jobs,JobStatus.READY)==ObjectGetter.filteredSize(jobs,job->job.getStatus()!=JobStatus.ERROR_IGNORED)){
			return JobStatus.READY;
		}
		throw new FRuntimeException("unexpected job stage got states: %s",ObjectGetter.map(ObjectGetter.buildReverseMultiMap(jobs,(ObjectGetter.MapGetter<WorkflowJobDefinition,JobStatus>)job->job.getStatus()).entrySet(),entry->String.format("%s: %d" ,entry.getKey(),entry.getValue().size())));
	}
	public ExecutionInfo getExecutionInfo(){
		return executor==null?null:executor.getExecutionInfo();
	}
	/**
	 * Reads the executor's parameters before executor.reset() so the resource settings survive the
	 * reset.
	 */
	public WorkflowJobDefinition resetOutput(){
		//take the resource parameters from the executor
		executorResources=executor.getParams();
		param2status.clear();
		executionInfos.clear();
		executor.reset();
		return this;
	}
	/**
	 * Also sets the run count back to zero, so the job gets its full retry budget again.
	 */
	public WorkflowJobDefinition reset(){
		num_runs=0;
		return resetOutput();
	}
	/**
	 * Groups the jobs by current status and returns the per-status counts as text, in the same
	 * form as the error in getJobCollectionStatus.
	 */
	public static String getStatusInfo(Collection<WorkflowJobDefinition> jobs){
		return ""+ObjectGetter.map(ObjectGetter.buildReverseMultiMap(jobs,(ObjectGetter.MapGetter<WorkflowJobDefinition,JobStatus>)job->job.getStatus()).entrySet(),entry->String.format("%s: %d" ,entry.getKey(),entry.getValue().size()));
	}

	public String toString(){
		return String.format("id: %s tags: %s",getJobId(),tags);
	}
	
}
