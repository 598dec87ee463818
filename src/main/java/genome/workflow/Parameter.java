/*
 * A typed value owned by a workflow (job null) or by one of its jobs, saved to XML and validated
 * before use. Its value is set directly, copied from a linked parameter of the same type, or
 * computed by a converter from another parameter. Links read from XML are stored as (job id, name)
 * references until resolveRef turns them into objects, which must happen after all jobs exist.
 * isValid is where linked and converted values are pulled in. File-like values are (base, path)
 * pairs resolved through the workflow's path manager.
 */
package genome.workflow;

import genome.workflow.paramcheck.FileCheck;
import genome.workflow.paramcheck.FileListFileCheck;
import genome.workflow.paramcheck.ParamCheckType;
import genome.workflow.paramcheck.ParameterCheck;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;
import java.util.function.Function;

import lmu.utils.FRuntimeException;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.RelativeFileProvider;
import lmu.utils.UPair;
import lmu.utils.XMLUtils;

import org.jdom.Element;

public class Parameter{
	
	public final static String ELEMNAME="param";
	
	Logger log=LogConfig.getLogger();
	
	/**
	 * Job id and parameter name as parsed from XML; a job id below zero refers to a workflow-level
	 * parameter.
	 */
	Pair<Integer,String> linkRef=null;
	Parameter inputLink;
	Pair<Integer,String> convertRef=null;
	Parameter toConvert;
	Function<Parameter,String> value_converter;
	ParameterType type;
	Object value=null;
	boolean is_optional=false;
	boolean to_keep;
	boolean to_backup;
	Vector<ParameterCheck> checks;
	
	Workflow w;
	WorkflowJobDefinition job;
	String parameter_name;
	Boolean is_valid=null;
	/**
	 * Filled only by addSub.
	 */
	HashMap<String,Parameter> subParams;
	
	/**
	 * With no job, getJobId reports -1 for this parameter.
	 */
	public Parameter(Workflow w,String name,ParameterType type) {
		this.w=w;
		this.job=null;
		this.parameter_name=name;
		this.type=type;
		addAutoChecks();
	}
	
	public Parameter(WorkflowJobDefinition job,String name,ParameterType type) {
		this.job=job;
		this.w=job.w;
		this.parameter_name=name;
		this.type=type;
		addAutoChecks();
	}
	
	/**
	 * Takes the linked parameter's type, so this link always has the matching type that link()
	 * demands.
	 */
	public Parameter(WorkflowJobDefinition job,String name,Parameter inputLink) {
		this(job,name,inputLink.type);
		this.inputLink=inputLink;
	}
	
	@Override
	public String toString() {
		return String.format("%s (type: %s) value: %s optional: %s",
				parameter_name,type,value,is_optional);
	}

	public void setOptional(boolean is_optional) {
		this.is_optional=is_optional;
	}

	public boolean isOptional() {
		return is_optional;
	}

	public int getJobId() {
		return job==null?-1:job.getJobId();
	}

	void addCheck(ParameterCheck pc) {
		if (checks==null) checks=new Vector<>();
		checks.add(pc);
	}
	
	/**
	 * Only FILE, DIRECTORY and FILELIST_FILE get a default check; for other types checks stays
	 * null, so isValid only requires a non-null value.
	 */
	void addAutoChecks() {
		switch (getType()) {
		case FILE:
			addCheck(new FileCheck());
			break;
		case DIRECTORY:
			addCheck(new FileCheck(true));
			break;
		case FILELIST_FILE:
			addCheck(new FileListFileCheck());
			break;
		case DOUBLE:
		case INTEGER:
		case STRING:
		case STRUCT:
			break;
		}
	}
	
	/**
	 * The XML constructors skip addAutoChecks; checks come only from paramcheck child elements.
	 */
	public Parameter(Workflow w,Element def) {
		this.w=w;
		initFromXML(def);
	}
	
	public Parameter(WorkflowJobDefinition job,Element def) {
		this.job=job;
		this.w=job.w;
		initFromXML(def);
	}
	
	public void link(Parameter param) {
		if (type!=param.type) {
			throw new FRuntimeException("cannot link param: %s to %s",param,this);
		}
		inputLink=param;
	}
	
	/**
	 * Type and name are required. A value with missing attributes decodes to null instead of
	 * failing, and any other decode error is rethrown with the element text.
	 */
	void initFromXML(Element def) {
		type=ParameterType.get(XMLUtils.getAttrib(def, "type", null, true));
		parameter_name=XMLUtils.getAttrib(def, "name", null, true);
		try {
			value=type.decode(def);
		}catch (Exception e) {
			throw new FRuntimeException("error:%s at decoding type %s from %s",e,
					e.getMessage(),type,
					XMLUtils.prettyXML(def));
		}
		is_optional=XMLUtils.getBooleanAttrib(def, "optional",false);
		to_keep=XMLUtils.getBooleanAttrib(def, "to_keep",false);
		to_backup=XMLUtils.getBooleanAttrib(def, "to_backup", false);
		linkRef=parseRef(def,"link");
		convertRef=parseRef(def,"convert");
		checks=ObjectGetter.map(XMLUtils.getChildren(def, "paramcheck"),child->readCheck(child));

	}
	
	/**
	 * Throws when the value is unset or the type is not file-like.
	 */
	public UPair<String> getPath(){
		switch (type) {
		case FILE:
		case DIRECTORY:
		case FILELIST_FILE:
			if (value==null) {
				throw new FRuntimeException("%s:%s file parameter: not yet set!",getJobId(),parameter_name);
			}
			UPair<String> v=(UPair<String>) value;
			log.trace("%s:%s getfile w: %s value: %s",getJobId(), parameter_name,w,v);
			return v;
		default:
			throw new FRuntimeException("cannot get path from type: "+type);
		}
	}
	
	public File getFile() {
		return w.getFile(getPath());
	}
	
	/**
	 * Only FILE and DIRECTORY check types are parsed, both as a FileCheck that then reads its own
	 * settings from e; any other type throws.
	 */
	static ParameterCheck readCheck(Element e) {
		ParamCheckType pt=ParamCheckType.get(XMLUtils.getAttrib(e, "type", null, true));
		ParameterCheck ch=null;
		switch (pt) {
		case FILE:
		case DIRECTORY:
			ch=new FileCheck();
			ch.readSpecificInfos(e);
			return ch;
		default:
			throw new FRuntimeException("no parser for paramchecktype: %s",pt);
		}
	}
	
	/**
	 * Reads prefix+"Job" and prefix+"Param": linkJob="3" linkParam="bam" gives (3, "bam"). The
	 * Param attribute is required only when the Job attribute is present.
	 */
	Pair<Integer,String> parseRef(Element e,String prefix) {
		Integer rjobid=XMLUtils.getIntAttrib(e, prefix+"Job", null, false);
		if (rjobid==null) return null;
		return Pair.create(rjobid, XMLUtils.getAttrib(e, prefix+"Param", null, true));
	}
	
	/**
	 * A negative job id is looked up among the workflow's own parameters; otherwise the first job
	 * with that id is used, and an unknown id throws.
	 */
	Parameter getRef(Workflow w,Pair<Integer,String> ref,String info) {
		if (ref==null) return null;
		if (ref.getFirst()<0) return w.getParameter(null, ref.getSecond());
		WorkflowJobDefinition job=
				ObjectGetter.filterOne(w.getJobs(), j->j.getJobId()==ref.getFirst());
		if (job==null) 
			throw new FRuntimeException("param: %d:%s could not resolve %s reference: %s", 
					getJobId(),parameter_name,info,ref);
		return job.getParameter(ref.getSecond());
	}

	public void resolveRef(Workflow w) {
		inputLink=getRef(w,linkRef, "inputlink");
		toConvert=getRef(w,convertRef, "convertlink");
		
	}

	/**
	 * Workflow-level parameters write job -1. Link and convert targets use the same attribute
	 * names that parseRef reads, so a workflow-level target writes -1 and is read back through the
	 * negative branch of getRef. The converter function itself is not saved.
	 */
	public Element getXML() {
		Element e=new Element(ELEMNAME);
		e.setAttribute("job",""+getJobId());
		e.setAttribute("name",parameter_name);
		e.setAttribute("type", ""+type);
		e.setAttribute("optional", ""+is_optional);
		e.setAttribute("to_keep",""+to_keep);
		e.setAttribute("to_backup",""+to_backup);
		if (value!=null)
			type.encode(e,value);
		if (inputLink!=null) {
			e.setAttribute("linkJob",""+inputLink.getJobId());
			e.setAttribute("linkParam",""+inputLink.parameter_name);
		}
		if (toConvert!=null) {
			e.setAttribute("convertJob",""+toConvert.getJobId());
			e.setAttribute("convertParam",""+toConvert.parameter_name);
		}
		if (checks!=null) {
			for (ParameterCheck check:checks)
				e.addContent(check.getXML());
		}
		return e;
	}

	public RelativeFileProvider getPathManager() {
		return w.pathManager;
	}

	/**
	 * this is used if the value can not be read from another parameter,
	 * but is still easy to compute (e.g. mapparameters from mapparameterfile)
	 */
	public void setConvertRule(Parameter toConvert, Function<Parameter,String> value_converter) {
		this.toConvert=toConvert;
		this.value_converter=value_converter;
	}
	
	public String getName() {
		return parameter_name;
	}

	public ParameterType getType() {
		return type;
	}
	
	public Object getValue() {
		return value;
	}
	
	/**
	 * The value is cast-checked before it is stored. For example, an Integer on a STRING parameter
	 * throws with the cast error. Null passes for STRING, STRUCT and file types but fails for
	 * INTEGER and DOUBLE, because their checks unbox.
	 */
	public void setValue(Object value) {
		StringBuffer sb=new StringBuffer();
		if (!type.checkType(value,sb)) {
			throw new FRuntimeException("error setting value to parameter: %d:%s type: %s: %s",
					getJobId(),parameter_name,type,sb.toString());
		}
		this.value=value;
	}

	/**
	 * True when there is no value or when a file-like value's file is missing. An existing file
	 * falls through into the break and gives false, as does any set non-file value.
	 */
	public boolean isOptionalValid() {
		if (value==null) return true;
		switch (getType()) {
		case FILE:
		case DIRECTORY:
		case FILELIST_FILE:
			File f=getFile();
			if (!f.exists()) return true;
		case STRING:
		case DOUBLE:
		case INTEGER:
		case STRUCT:
			break;
		}
		return false;
	}

	/**
	 * Only an unlinked optional parameter is cleared, and only when isOptionalValid holds, in
	 * practice when its file does not exist.
	 */
	public void adjustOptionalParameter() {
		if (!isOptional() || inputLink!=null) return;
		if (!isOptionalValid()) return;
		value=null;
	}

	/**
	 * Cases are tried in order. An unlinked optional parameter with no value or a missing file
	 * passes at once. A plain parameter runs every check and gathers all failures into one
	 * message. A linked one validates its source recursively and copies the value. A converted one
	 * computes its value once.
	 */
	public boolean isValid(StringBuffer error) {
		log.trace("isVAlid on %s:%s inputLink: %s toConvert: %s value: %s checks: %s optional: %s\n",
				job==null?"workflow":job.getJobId(),parameter_name,
				inputLink,toConvert,value,checks,is_optional);
		// If isOptionalValid is false, the parameter falls through to the normal checks.
		if (is_optional && inputLink==null) {
			if (isOptionalValid()) return true;
		}
		if (inputLink==null && toConvert==null) {
			if (checks==null) return value!=null;
			Vector<String> errors=new Vector<>();
			for (ParameterCheck pc:checks) {
				Pair<Boolean, StringBuffer> res=pc.check(this);
				log.trace("paramcheck %s: %s :: %s value: %s\n",
						job==null?"workflow":job.getJobId(), parameter_name,res,value);
				if (type==ParameterType.FILE && value!=null)
					log.trace("file path: %s",getFile().getAbsolutePath());
				if (!res.getFirst()) errors.add(res.getSecond().toString());
			}
			if (errors.size()>0)
				error.append(String.format("error at parameter: %s :: %s", parameter_name,errors));
			return errors.size()==0;
		}
		if (inputLink!=null) {
			boolean res=inputLink.isValid(error);
			// The value is copied on every successful validation, so later changes to the source
			// appear here after the next call.
			if (res) setValue(inputLink.value);
			return res;
		}
		if (toConvert!=null) {
			// A value already present, from XML or an earlier conversion, is not recomputed.
			if (value!=null) return true;
			try {
				// Any exception from the converter or from setValue's type check becomes a false
				// result with a message.
				setValue(value_converter.apply(toConvert));
				return true;
			}catch (Exception e) {
				error.append(String.format("error while converting from %s: %s",
						toConvert.parameter_name,e.getMessage()));
				return false;
			}
		}
		return true;
	}

	/**
	 * A FILE parameter gives the resolved file's last-modified time, using the linked source's
	 * value when linked, and 0 when the file is missing. Numbers and strings give 0. Other types
	 * give the current time, so they always look newest.
	 */
	public long getTimeStamp() {
		switch (getType()) {
		case FILE:
			UPair<String> value=(UPair<String>)(inputLink!=null?inputLink.getValue():getValue());
			File f=w.pathManager.resolve(value);
			if (!f.exists()) return 0;
			return f.lastModified();
		case DIRECTORY:
		case FILELIST_FILE:
			break;
		case DOUBLE:
		case INTEGER:
		case STRING:
			return 0;
		case STRUCT:
			break;
		}
		return (new Date()).getTime();
	}

	/**
	 * The sub-parameter gets the same owner as this one; reusing a name replaces the earlier
	 * entry.
	 */
	public Parameter addSub(String name, ParameterType type) {
		Parameter p=job==null?new Parameter(w, name, type):new Parameter(job, name, type);
		if (subParams==null) subParams=new HashMap<>();
		subParams.put(name, p);
		return p;
	}
	
}
