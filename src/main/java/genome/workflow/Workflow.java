package genome.workflow;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.function.Function;

import lmu.utils.FRuntimeException;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.RelativeFileProvider;
import lmu.utils.SetInfo;
import lmu.utils.Tuple;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.XMLUtils;

import org.jdom.Element;

public class Workflow {
	Logger log = LogConfig.getLogger();

	HashMap<String, Parameter> inputs = new HashMap<>();
	HashMap<String, Parameter> outputs = new HashMap<>();
	public static final String ELEMNAME = "workflow";

	Vector<WorkflowJobDefinition> jobs = new Vector<WorkflowJobDefinition>();
	RelativeFileProvider pathManager;
	int nextJobId = 0;

	public Workflow(RelativeFileProvider pathManager) {
		this.pathManager = pathManager;
	}

	public WorkflowJobDefinition createEmptyJob() {

		WorkflowJobDefinition rv = new WorkflowJobDefinition(this);
		// The id is one above the highest id issued or present, so ids stay unique after delete.
		int id = nextJobId;
		for (WorkflowJobDefinition j : jobs)
			id = Math.max(id, j.getJobId() + 1);
		rv.job_id = id;
		nextJobId = id + 1;
		// Log and error file names are derived from the id, e.g. job 3 writes job3.log and
		// job3.err in the LOGS directory.
		rv.setStdOutErr(JobControl.getPath(pathManager, JobControl.DIRTYPE.LOGS, "job" + rv.job_id + ".log"),
				JobControl.getPath(pathManager, JobControl.DIRTYPE.LOGS, "job" + rv.job_id + ".err"));
		this.jobs.add(rv);
		return rv;
	}

	public void addInput(Parameter p) {

		inputs.put(p.parameter_name, p);
	}

	public Parameter getParameter(WorkflowJobDefinition job, String paramname) {
		// A null job means the workflow level, where only workflow inputs are searched and an
		// unknown name throws instead of returning null.
		if (job == null) {
			Parameter p = this.inputs.get(paramname);
			if (p != null)
				return p;
			throw new FRuntimeException(
					"cannot find work input paramter: " + paramname + " known params are: " + this.inputs.keySet());
		}
		return job.getParameter(paramname);
	}

	/**
	 * @return the jobs
	 */
	public Vector<WorkflowJobDefinition> getJobs() {
		return jobs;
	}

	public Workflow(Element e) {

		if (e == null)
			throw new FRuntimeException("no workflow elem found for workflow");

		Element pmElem = e.getChild("relfprovider");
		if (pmElem == null)
			throw new FRuntimeException("no relfprovider elem found for path manager");
		// The path manager is built before inputs and jobs because their parameters are created
		// with this workflow and may resolve files through it.
		this.pathManager = new RelativeFileProvider(e.getChild("relfprovider"));

		Element inputE = e.getChild("inputs");
		// Inputs are keyed by parameter_name, so a later param with the same name replaces an
		// earlier one.
		inputs = ObjectGetter.buildReverseMap(
				ObjectGetter.map(XMLUtils.getChildren(inputE, "param"), (_e) -> new Parameter(this, _e)),
				(_p) -> _p.parameter_name);

		for (Element je : XMLUtils.getChildren(e, "wjd"))
			jobs.add(new WorkflowJobDefinition(this, je));

		// Dependencies are resolved only after every job is loaded, so a job can refer to
		// parameters of jobs that appear later in the XML.
		ObjectGetter.apply(jobs, _j -> _j.resolveParameterDependencies(this));
	}

	public Vector<WorkflowJobDefinition> getJobs(Collection<Integer> jobids) {
		// Ids not present in the workflow give null entries in the returned vector rather than
		// being skipped.
		HashMap<Integer, WorkflowJobDefinition> l = ObjectGetter.buildReverseMap(this.getJobs(), (_j) -> _j.getJobId());
		return ObjectGetter.map(jobids, (_j) -> l.get(_j));
	}

	public File getFile(UPair<String> file) {

		return this.pathManager.resolve(file);
	}

	/**
	 * Writes the path manager, inputs and jobs in the same element names the Element constructor
	 * reads back.
	 */
	public Element getXML() {
		Element e = new Element(ELEMNAME);

		e.addContent(this.pathManager.getXML());
		Element inputsE = new Element("inputs");
		e.addContent(inputsE);

		ObjectGetter.apply(inputs.values(), _p -> inputsE.addContent(_p.getXML()));

		for (WorkflowJobDefinition jwjd : this.jobs)
			e.addContent(jwjd.getXML());
		return e;
	}

	public Vector<WorkflowJobDefinition> getJobsByAttribValues(Vector<UPair<String>> keys, JobStatus statusFilter) {

		// A job matches only when every key/value pair is present as a tag; an empty key list
		// matches every job.
		Function<WorkflowJobDefinition, Boolean> tagFilter = (_w) -> keys.size() == ObjectGetter.filteredSize(keys,
				_k -> _w.gotTagWithValue(_k.getFirst(), _k.getSecond()));

		return ObjectGetter.filter(getJobs(),
				_j -> (statusFilter == null || statusFilter == _j.getStatus()) && tagFilter.apply(_j));
	}

	public Vector<WorkflowJobDefinition> getJobsByAttribValues(String key, String value, JobStatus statusFilter) {

		return this.getJobsByAttribValues(ObjectGetter.toVector(UPair.createU(key, value)), statusFilter);
	}

	/**
	 * Retrieve all jobs that are ready for execution and match the requested
	 * command types.
	 * 
	 * @param command_types a set of command types that corresponds to values of the
	 *                      COMMAND job attribute
	 * @return a vector of jobs matching the requirements
	 */
	public Vector<WorkflowJobDefinition> getReadyJobsByCommandTypes(HashSet<String> command_types) {

		return getReadyJobsByCommandTypes(command_types, null);
	}

	public Vector<WorkflowJobDefinition> getJobsByCommandTypes(JobStatus statusFilter,
			HashSet<String> command_types, Function<WorkflowJobDefinition, Boolean> filterFunction) {

		return ObjectGetter.filter(this.getJobs(),
				_j -> (statusFilter == null || statusFilter == _j.getStatus())
						&& _j.gotTagWithOneOfValues(JobControl.ATTRIBS.COMMAND.getName(), command_types)
						&& (filterFunction == null || filterFunction.apply(_j)));
	}

	public Vector<WorkflowJobDefinition> getJobsByCommandType(JobStatus statusFilter,
			String command_type, Function<WorkflowJobDefinition, Boolean> filterFunction) {

		return getJobsByCommandTypes(statusFilter, ObjectGetter.toSet(command_type), filterFunction);
	}

	public Vector<WorkflowJobDefinition> getJobsByCommandType(String command_type) {

		return getJobsByCommandTypes(null, ObjectGetter.toSet(command_type), null);
	}

	public Vector<WorkflowJobDefinition> getJobsByCommandTypes(HashSet<String> command_types) {

		return getJobsByCommandTypes(null, command_types, null);
	}

	public Vector<WorkflowJobDefinition> getJobsByCommandTypes(String... command_types) {

		return getJobsByCommandTypes(null, ObjectGetter.toSet(command_types), null);
	}

	/**
	 * Retrieve all jobs that are ready for execution and match the requested
	 * command types and that fulfills the filterFunction.
	 * 
	 * @param command_types a set of command types that corresponds to values of the
	 *                      COMMAND job attribute
	 * @return a vector of jobs matching the requirements
	 */
	public Vector<WorkflowJobDefinition> getReadyJobsByCommandTypes(HashSet<String> command_types,
			Function<WorkflowJobDefinition, Boolean> filterFunction) {

		return getJobsByCommandTypes(JobStatus.READY, command_types, filterFunction);
	}

	/**
	 * Wrapper method for {@link Workflow#getReadyJobsByCommandTypes(HashSet)} for
	 * an individual command type.
	 * 
	 * @param command_type
	 * @return the ready to run jobs in form of a vector
	 */
	public Vector<WorkflowJobDefinition> getReadyJobsByCommandType(String command_type,
			Function<WorkflowJobDefinition, Boolean> filterFunction) {

		return getReadyJobsByCommandTypes(ObjectGetter.toSet(command_type), filterFunction);
	}

	/**
	 * Wrapper method for {@link Workflow#getReadyJobsByCommandTypes(HashSet)} for
	 * an individual command type.
	 * 
	 * @param command_type
	 * @return the ready to run jobs in form of a vector
	 */
	public Vector<WorkflowJobDefinition> getReadyJobsByCommandType(String command_type) {

		return getReadyJobsByCommandTypes(ObjectGetter.toSet(command_type), null);
	}

	/**
	 * Retrieve a map of wjds that specific for a status and/or is filtered via a
	 * function.
	 * 
	 * @param statusFilter   choose jobs with a specific status only
	 * @param filterFunction some requirement to filter for
	 * @param attribs        a list of attributes that the key is made of
	 * @return a map of jobs labeled by the values of the requested keys (not unique
	 *         in the case of multiple samples)
	 */
	public HashMap<Tuple, HashSet<WorkflowJobDefinition>> getJobMapByTags(JobStatus statusFilter,
			Function<WorkflowJobDefinition, Boolean> filterFunction, String... attribs) {
		final Vector<String> f_attribv = ObjectGetter.toVector(attribs);
		// The key is built from the tag values in the order the attribs are given, so two calls
		// with the attributes in another order produce keys that do not match.
		Function<WorkflowJobDefinition, Tuple> keybuilder = (_w) -> Tuple
				.tupleFromCollection(ObjectGetter.map(f_attribv, _a -> _w.getTagValue(_a, false)));

		// Jobs sharing the same key tuple end up in the same set, so a key can map to several
		// jobs.
		return ObjectGetter.buildReverseMultiMap(
				ObjectGetter.filter(this.getJobs(),
						_w -> (statusFilter == null || statusFilter == _w.getStatus())
								&& (filterFunction == null || filterFunction.apply(_w))),
				(ObjectGetter.MapGetter<WorkflowJobDefinition, Tuple>) _w -> keybuilder.apply(_w));

	}

	/**
	 * Retrieve all jobs of a given type and return a map that the sample id is
	 * mapped to every job. Here we assume that for every sample id there is only
	 * one jobtype identifier, please use
	 * {@link Workflow#getJobCommandTypeBySample(JobStatus, String)} otherwise.
	 * 
	 * @param statusFilter
	 * @param jobtype
	 */
	public HashMap<String, WorkflowJobDefinition> getJobCommandTypeBySampleSingle(JobStatus statusFilter,
			String jobtype) {
		HashMap<String, HashSet<WorkflowJobDefinition>> h = this.getJobCommandTypeBySample(statusFilter, jobtype);
		// Fails if any sample maps to more than one job, reporting the distribution of group sizes
		// so the caller can switch to the multi-valued variant.
		if (ObjectGetter.filteredSize(h.values(), (_h) -> _h.size() > 1) > 0)
			throw new FRuntimeException(
					"requested single jobs by jobtype: %s bot got multiple, distrib: %s", jobtype,
					NumUtils.getNumInfo(h.values(), (_h) -> _h.size()).getInfoWithQ());
		// Each group holds exactly one job here, so taking the first element loses nothing.
		return ObjectGetter.buildMap(h.entrySet(), _e -> _e.getKey(), _e -> ObjectGetter.first(_e.getValue()));
	}

	/**
	 * Retrieve all jobs of a given type and return a map that the sample id is
	 * mapped to every job. Works for individual jobs and for grouped jobs.
	 * 
	 * @param statusFilter
	 * @param jobtype      a job type
	 * 
	 * @return a map with the sample ids as key and all jobs that match the jobtype
	 */
	public HashMap<String, HashSet<WorkflowJobDefinition>> getJobCommandTypeBySample(JobStatus statusFilter,
			String jobtype) {
		return this.getJobCommandTypeBySample(statusFilter, jobtype, (Function<WorkflowJobDefinition, Boolean>) null);
	}

	/**
	 * Retrieve all jobs of a given type and return a map that the sample id is
	 * mapped to every job. Works for individual jobs and for grouped jobs.
	 * 
	 * @param statusFilter
	 * @param jobtypes     a set of job types
	 * 
	 * @return a map with the sample ids as key and all jobs that match the jobtypes
	 */
	public HashMap<String, HashSet<WorkflowJobDefinition>> getJobCommandTypeBySample(JobStatus statusFilter,
			HashSet<String> jobtypes) {
		return this.getJobCommandTypeBySample(statusFilter, jobtypes, (Function<WorkflowJobDefinition, Boolean>) null);
	}

	/**
	 * Retrieve all jobs of a given type that matches filterFunction and return a
	 * map that the sample id is mapped to every job. Works for individual jobs and
	 * for grouped jobs.
	 * 
	 * @param statusFilter
	 * @param jobtype        a job type
	 * @param filterFunction
	 * @return a map with the sample ids as key and all jobs that match the jobtype
	 *         and filterFunction
	 */
	public HashMap<String, HashSet<WorkflowJobDefinition>> getJobCommandTypeBySample(JobStatus statusFilter,
			String jobtype, Function<WorkflowJobDefinition, Boolean> filterFunction) {
		return this.getJobCommandTypeBySample(statusFilter, ObjectGetter.toSet(jobtype), filterFunction);
	}

	/**
	 * Retrieve all jobs of a given type that matches filterFunction and return a
	 * map that the sample id is mapped to every job. Works for individual jobs and
	 * for grouped jobs.
	 * 
	 * @param statusFilter
	 * @param jobtypes       a set of job types
	 * @param filterFunction
	 * @return a map with the sample ids as key and all jobs that match the jobtypes
	 *         and filterFunction
	 */
	public HashMap<String, HashSet<WorkflowJobDefinition>> getJobCommandTypeBySample(JobStatus statusFilter,
			HashSet<String> jobtypes, Function<WorkflowJobDefinition, Boolean> filterFunction) {
		// Key tuples hold only the SAMPLE tag, so element 0 of the tuple is the sample id.
		return ObjectGetter.buildMap(this.getJobMapByTags(statusFilter,
				_w -> (filterFunction == null || filterFunction.apply(_w))
						&& _w.gotTagWithOneOfValues(JobControl.ATTRIBS.COMMAND.getName(), jobtypes),
				JobControl.ATTRIBS.SAMPLE.getName()).entrySet(), (_e) -> _e.getKey().getAsString(0), _e -> _e.getValue());
	}

	/**
	 * Very often we want to run a certain command B (post) after command A (pre).
	 * Furthermore the results of pre are not merged and thus for each pre we have a
	 * post for exact one pre. So there this function helps to find all A jobs that
	 * have no successor jobs of the command B.
	 * 
	 * @param jobtype_pre
	 * @return
	 */
	public Vector<WorkflowJobDefinition> getReadyJobsWithoutSuccessors(String jobtype_pre,
			String jobtype_pos, Function<WorkflowJobDefinition, Boolean> succ_filter) {

		HashMap<String, HashSet<WorkflowJobDefinition>> prejobs = this.getJobCommandTypeBySample(JobStatus.READY, jobtype_pre);

		HashMap<String, HashSet<WorkflowJobDefinition>> postjobs = this.getJobCommandTypeBySample(null, jobtype_pos,
				succ_filter);

		Vector<WorkflowJobDefinition> rv = new Vector<>();

		// Pre jobs are grouped by sample, and every pre job of a sample is returned when no post
		// job of that sample exists, with any status, that passes succ_filter.
		ObjectGetter.apply(SetInfo.minus(prejobs.keySet(), postjobs.keySet()), _t -> rv.addAll(prejobs.get(_t)));
		return rv;
	}

	/**
	 * Very often we want to run a certain command B (post) after command A (pre).
	 * Furthermore the results of pre are not merged and thus for each pre we have a
	 * post for exact one pre. So there this function helps to find all A jobs that
	 * have no successor jobs of the command B.
	 * 
	 * @param jobtype_pre
	 * @return
	 */
	public Vector<WorkflowJobDefinition> getReadyJobsWithoutSuccessors(HashSet<String> jobtype_pre,
			String jobtype_pos, Function<WorkflowJobDefinition, Boolean> succ_filter) {

		HashMap<String, HashSet<WorkflowJobDefinition>> prejobs = this.getJobCommandTypeBySample(JobStatus.READY, jobtype_pre);

		HashMap<String, HashSet<WorkflowJobDefinition>> postjobs = this.getJobCommandTypeBySample(null, jobtype_pos,
				succ_filter);

		Vector<WorkflowJobDefinition> rv = new Vector<>();

		ObjectGetter.apply(SetInfo.minus(prejobs.keySet(), postjobs.keySet()), _t -> rv.addAll(prejobs.get(_t)));
		return rv;
	}

	/**
	 * Filter accepting jobs whose command is one of the given types.
	 */
	static Function<WorkflowJobDefinition, Boolean> getFilterByCommandType(HashSet<String> types) {
		return (_w)->_w.gotTagWithOneOfValues(JobControl.ATTRIBS.COMMAND.getName(), types);
	}
	
	static Function<WorkflowJobDefinition, Boolean> getFilterByCommandType(String type) {
		return (_w)->_w.gotTagWithValue(JobControl.ATTRIBS.COMMAND.getName(), type);
	}
	
	/**
	 * Create a pre / successor relation via a simple key tag provided.
	 * 
	 * @param jobtype_pre
	 * @param jobtype_pos
	 * @param key_tags    multiple tags can be involved to create the unique link
	 *                    make sure that the tags are provided for all jobs
	 * @return
	 */
	public Vector<WorkflowJobDefinition> getReadyJobsWithoutSuccessors(HashSet<String> jobtype_pre,
			HashSet<String> jobtype_pos, Function<WorkflowJobDefinition, Boolean> succ_filter, String... key_tags) {

		HashMap<Tuple, HashSet<WorkflowJobDefinition>> prejobs = this.getJobMapByTags(JobStatus.READY,
				getFilterByCommandType(jobtype_pre), key_tags);

		Function<WorkflowJobDefinition, Boolean> posFilter = getFilterByCommandType(jobtype_pos);
		// Post jobs are taken with any status, so even a failed or finished successor hides its
		// predecessor.
		HashMap<Tuple, HashSet<WorkflowJobDefinition>> postjobs = this.getJobMapByTags(null,
				_w -> posFilter.apply(_w) && (succ_filter == null || succ_filter.apply(_w)), key_tags);

		Vector<WorkflowJobDefinition> rv = new Vector<>();
		// Keys are tuples of the key_tags values, so a pre job is returned only if no matching
		// post job has all the same tag values; a tag missing on one side makes the tuples differ
		// and the pre job counts as without successor.
		ObjectGetter.apply(SetInfo.minus(prejobs.keySet(), postjobs.keySet()), _t -> rv.addAll(prejobs.get(_t)));
		return rv;
	}

	/**
	 * Create a pre / successor relation via a simple key tag provided.
	 * 
	 * @param jobtype_pre
	 * @param jobtype_pos
	 * @param key_tags    multiple tags can be involved to create the unique link
	 *                    make sure that the tags are provided for all jobs
	 * @return
	 */
	public Vector<WorkflowJobDefinition> getReadyJobsWithoutSuccessors(String jobtype_pre, String jobtype_pos,
			Function<WorkflowJobDefinition, Boolean> succ_filter, String... key_tags) {

		return this.getReadyJobsWithoutSuccessors(ObjectGetter.toSet(jobtype_pre), ObjectGetter.toSet(jobtype_pos),
				succ_filter, key_tags);
	}

	public Vector<WorkflowJobDefinition> getReadyJobsWithoutSuccessors(String jobtype_pre, String jobtype_pos,
			String jobattrib_key, String jobattrib_value) {
		return this.getReadyJobsWithoutSuccessors(jobtype_pre, jobtype_pos,
				(_w) -> _w.gotTagWithValue(jobattrib_key, jobattrib_value));
	}

	/**
	 * Check and execute an action for a parameter of a job. Called with
	 * ```
	 * checkFileParamError(job, "input", (_p) -> _p.test_inputs_strict(),
	 * "test_input_strict");
	 * ``` the test_inputs_strict function is invoked for the parameter of name
	 * "input" of the job job. Any exception thrown inside the <i>action</i> will be
	 * logged, updated in the job and will thus forward the job to the state of
	 * ERROR.
	 * 
	 * @param job        - the job
	 * @param paramname  -- name of the parameter to test
	 * @param action     -- function to test the parameter, which throws exceptions
	 *                   in case of any errors
	 * @param actionName short (!) descriptive name of the test
	 */
	public void checkFileParamError(WorkflowJobDefinition job, String paramname, Consumer<Parameter> action,
			String actionName) {
		Parameter p = job.getParameter(paramname);
		// A missing parameter is recorded on the job with a null parameter and returns without
		// running the action.
		if (p == null) {
			String err = String.format("parameter: %s is missing", paramname);
			job.setParameterError(null, err);
			log.warn(err);
			return;
		}
		try {
			action.accept(p);
		} catch (Exception e) {
			String err = String.format("error: %s at %s file: %s (%s)", e.getMessage(), actionName, p.getPath(),
					p.getFile().getAbsolutePath());
			job.setParameterError(p, err);
			log.warn(err, e);
		}
	}

	/**
	 * Removes the job from the list only; its id is not reused and other jobs are not renumbered.
	 */
	protected void delete(WorkflowJobDefinition wjd) {

		jobs.remove(wjd);
	}

	/**
	 * Given some job(s) find all dependent jobs that may also need to be run to
	 * complete the task in mind.
	 */
	public HashSet<WorkflowJobDefinition> getDependentJobs(Collection<WorkflowJobDefinition> jobs) {

		// The result starts with the given jobs themselves, so they are always part of the
		// returned set.
		HashSet<WorkflowJobDefinition> rv = ObjectGetter.toSet(ObjectGetter.cloneVector(ObjectGetter.toVector(jobs)));

		int nadded = rv.size();
		int iter = 0;
		// Fixed-point loop: each pass collects outputs of every job found so far and adds jobs
		// consuming them, ending on the first pass that adds nothing. Example: A feeds B and B
		// feeds C, so pass 1 adds B, pass 2 adds C, pass 3 adds none and stops.
		while (nadded > 0) {
			iter++;
			// iteratively add
			HashSet<Parameter> allouts = new HashSet<>();

			for (WorkflowJobDefinition wjd : rv) {
				// getParamNames(false) is taken as the output side here and getParamNames(true) as
				// the input side below; swapping the flags would follow dependencies backwards.
				allouts.addAll(ObjectGetter.map(wjd.getParamNames(false), _p -> wjd.getParameter(_p)));
			}
			log.info("iter: %d got %d output parameter for %d jobs alltogether", iter, allouts.size(), rv.size());

			// A job counts as dependent when one of its input parameters has an inputLink and
			// equals a parameter that is an output of a job already in rv; jobs already in rv are
			// removed so only new ones are counted.
			Set<WorkflowJobDefinition> dependents = SetInfo.minus(ObjectGetter.filterToSet(this.jobs, _j -> {
				return ObjectGetter.map_and_filter(_j.getParamNames(true), _p -> _j.getParameter(_p),
						(_p) -> (_p.inputLink != null && allouts.contains(_p))).size() > 0;
			}), rv);

			log.info("got %d new dependent jobs first 5: %s", dependents.size(),
					VectorUtils.slice(ObjectGetter.toVector(dependents), 0, 5));

			nadded = dependents.size();
			rv.addAll(dependents);
		}

		return rv;
	}
}
