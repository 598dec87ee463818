/*
 * Models one piece of a workflow job's command line: literal text, a reference to a job parameter,
 * or a group of sub-parts included only when a named parameter has a value. Parts are built
 * directly or from XML (text, parref and dependent elements), and keep names until resolve looks
 * them up in a WorkflowJobDefinition and swaps them for Parameter objects. append then writes
 * resolved parts into a StringBuffer. getXML and clone go back to the named form, so a part can be
 * serialized or reused for another job.
 */
package genome.workflow;

import java.util.Vector;

import lmu.utils.FRuntimeException;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.ObjectGetter;
import lmu.utils.XMLUtils;

import org.jdom.Element;

public class CommandPart
{

	static final String TEXTNAME="text";
	static final String PARAMETER_REFERENCE="parref";
	static final String DEPENDENT="dependent";
	Logger log=LogConfig.getLogger();
	String text;
	Parameter parameter;
	Parameter depend_on;
	/**
	 * Sub-parts, used only when this part depends on a parameter.
	 */
	Vector<CommandPart> subcommands;
	String parameter_name=null;
	String depend_on_name=null;
	
	
	/**
	 * Only clone uses this; it then fills exactly one kind of field.
	 */
	private CommandPart() {};
	
	
	public CommandPart(String text)
	{
		this.text=text;
	}	
	
	/**
	 * The boolean is not read; it only separates this signature from the text constructor.
	 */
	public CommandPart(String paramname,boolean toresolve)
	{
		parameter_name=paramname;
	}
	
	public CommandPart(String depend_on_name,Vector<CommandPart> subcommands)
	{
		this.depend_on_name=depend_on_name;
		this.subcommands=subcommands;
	}
	
	public CommandPart(Parameter p)
	{
		parameter=p;
	}
	public CommandPart addSub(CommandPart cp)
	{
		if (subcommands==null) {subcommands=new Vector<CommandPart>();}
		subcommands.add(cp);
		return this;
	}
	public CommandPart(Parameter depend_on,CommandPart...parts)
	{
		this.depend_on=depend_on;
		subcommands=ObjectGetter.toVector(parts);
	}
	
	@Override
	public CommandPart clone()
	{
		CommandPart cp=new CommandPart();
		// The copy holds names rather than Parameter objects, so it must be resolved against a job
		// before append; text is checked first, then parameter, then dependency.
		if (text!=null) {cp.text=text;return cp;}
		String pn=parameter_name!=null?parameter_name:(parameter!=null?parameter.parameter_name:null);
		if (pn!=null) {cp.parameter_name=pn;return cp;}
		String dn=depend_on_name!=null?depend_on_name:(depend_on!=null?depend_on.parameter_name:null);
		if (dn!=null) {cp.depend_on_name=dn;cp.subcommands=ObjectGetter.map(subcommands, _p->_p.clone());return cp;}
		throw new FRuntimeException("dont know how to clone this!");
		
	}
	
	
	/**
	 * Replaces names with Parameter objects from the job. A missing parameter reference throws,
	 * while a missing dependency turns the part into empty text.
	 */
	public void resolve(WorkflowJobDefinition job)
	{
		
		log.trace("resolve: %s",this);
		if (parameter_name!=null)
		{
			parameter=checkParam(job,parameter_name);
			parameter_name=null;
			return;
		}
		if (depend_on_name!=null)
		{
			// An empty-text part still makes append add a separating space, and getXML writes it
			// as a text element.
			if (!job.gotParameter(this.depend_on_name))
			{
				log.trace("job param not set: %s, skip dependent! job inputs: %s",depend_on_name,job.getParamNames(true));
				text="";
				depend_on_name=null;
				depend_on=null;
				return;
			}
			depend_on=checkParam(job,depend_on_name);
			depend_on_name=null;
		}
		// This also reaches sub-parts of parts built directly with a Parameter, which may still
		// hold names.
		if (depend_on!=null&&subcommands!=null)
		{
			log.trace("will resolve sub: %s",XMLUtils.prettyXML(this.getXML()));
			ObjectGetter.apply(subcommands,_s->_s.resolve(job));
		}
	}
	/**
	 * Only this part's own names are checked, not those of its sub-parts.
	 */
	public boolean isResolved()
	{
		return this.parameter_name==null&&depend_on_name==null;
	}
	
	@Override
	public String toString()
	{
		return String.format("[text: %s param: %s  (%s) depend on: %s (%s)]", text,parameter,parameter_name,depend_on,depend_on_name);
	}
	/**
	 * Non-dependent parts prefix a space unless the buffer is empty, so text "run" followed by a
	 * parameter of value 5 gives "run 5". A dependent part writes its sub-parts only when its
	 * parameter has a value.
	 */
	public void append(StringBuffer sb)
	{
		if (depend_on!=null)
		{
			if (depend_on.getValue()==null) {return;}
			log.trace("will append subcommands for dependent: %s :: %s",depend_on,subcommands);
			for(CommandPart subc:subcommands)
			{
				subc.append(sb);
			}
			return;
		}
		if (sb.length()>0)
		{
			sb.append(" ");
		}
		if (text!=null)
		{
			sb.append(text);
			return;
		}
		log.trace("parameter: %s depend on: %s parameter_ref: %s",parameter,depend_on_name,parameter_name);
		Object pval=parameter.getValue();
		if (pval==null)
		{
			// Concatenating null writes the word null into the command.
			sb.append(""+pval);
			return;
		}
		String spval=""+pval;
		switch(parameter.getType())
		{
		
			case DOUBLE:
			case STRING:
			case INTEGER:
			{
				sb.append(spval);
				break;
			}
			case STRUCT:
			{
				throw new FRuntimeException("don't know how to add struct type: %s to command! instance: %s",parameter.getName(),parameter);
			}
			case FILE:
			case DIRECTORY:
			case FILELIST_FILE:
			{
				log.trace("next param: %s value: %s\n",parameter,parameter.value);
				// File-like types always contribute the absolute path from getFile, not the raw
				// value.
				sb.append(parameter.getFile().getAbsolutePath());
				break;
			}
			default:
			{
				throw new FRuntimeException("parameter type: %s not yet implemented to add to comment: %s",parameter.getType(),parameter);
			}
		}
	}
	
	
	/**
	 * Produces text with an encoded value, parref with a name, or dependent with an on attribute
	 * and its sub-parts as children, preferring unresolved names over Parameter objects.
	 */
	public Element getXML()
	{
		if (depend_on==null&&depend_on_name==null )
		{
			if (text!=null)
			{
				Element t=new Element(TEXTNAME);
				XMLUtils.encodeAttrib(t,"value",text);
				return t;
			}
			else
			if (parameter!=null||parameter_name!=null)
			{
				Element parref=new Element(PARAMETER_REFERENCE);
				parref.setAttribute("name",parameter_name!=null?parameter_name:parameter.parameter_name);
				return parref;
			}
			
			
			throw new FRuntimeException("unspecified xml definition for commandpart!");
		}
		Element e=new Element(DEPENDENT);
		e.setAttribute("on",this.depend_on_name!=null?depend_on_name:this.depend_on.parameter_name);
		ObjectGetter.apply(subcommands, _s->e.addContent(_s.getXML()));
		return e;
	}
	
	/**
	 * Throws with the job's input and output parameter names when pname is unknown.
	 */
	static Parameter checkParam(WorkflowJobDefinition job,String pname)
	{
		Parameter p=job.getParameter(pname);
		if (p==null) {throw new FRuntimeException("invalid parameter reference: %s for job %s inputs: %s outputs: %s",pname,job.getJobId(),job.getParamNames(true),job.getParamNames(false));}
		return p;
	}
	
	static Parameter parseParam(Element e,String attrname,WorkflowJobDefinition job)
	{
		try
		{
			return checkParam(job, XMLUtils.getAttrib(e,attrname,null,true));
		}
		catch(Exception ex)
		{
			throw new FRuntimeException("error: %s while getting parameter from elem: %s",ex,ex.getMessage(),XMLUtils.prettyXML(e));
		}
	}
	
	
	/**
	 * Children of a dependent element are built with a null job and stay unresolved until this
	 * part's resolve reaches them, which happens only if the dependency parameter exists in the
	 * job.
	 */
	public CommandPart(Element e,WorkflowJobDefinition job)
	{
		String tn=e.getName();
		switch(tn)
		{
			case TEXTNAME:
			{
				text=XMLUtils.decodeAttrib(e,"value");
				break;
			}
			case PARAMETER_REFERENCE:
			{
				
				parameter_name=XMLUtils.getAttrib(e, "name",null,true);
				break;
			}
			case DEPENDENT:
			{
				depend_on_name=XMLUtils.getAttrib(e,"on",null,true);
				// Every child must itself be a text, parref or dependent element, or construction
				// throws.
				subcommands=ObjectGetter.map(e.getChildren(), _s->new CommandPart((Element)_s,null));
				break;
			}
			default:
			{
				throw new FRuntimeException("don't know how to create command part from %s", XMLUtils.prettyXML(e));
			}
		}
		if (job==null) {return;}
		resolve(job);
	}
}
