package genome.workflow;

import java.util.Vector;

import lmu.utils.FRuntimeException;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.ObjectGetter;

import org.jdom.Element;

/** represents contents of a command object, which can be a string filled with parameters. for properly subbing in input/output files only certain dereferencing directives are allowed */
public class ParameterizedCommand
	{
	/** name of xml element */
	public static final String ELEM_NAME = "paramcommand";
	//TODO: build 'strip' cmd, removing empty parameters

	/** internal logger */
	Logger log=LogConfig.getLogger();
	
	/** command string composition */
	Vector<CommandPart> parts= new Vector<CommandPart>();
	
	/** add a literal to the command string */
	public ParameterizedCommand add(String text)
		{
		parts.add(new CommandPart(text));
		return this;
		}
	
	/** reference a parameter by name */
	public ParameterizedCommand addRef(String pname)
		{
		parts.add(new CommandPart(pname,true));
		return this;
		}
	
	/** reference a parameter by name but only if we have a dependency on any element from foreach dep set */
	public CommandPart addDep(String pname)
		{
		// the dependency part is returned instead of this, so the caller can fill its own sub-part
		// list; the call cannot be chained like the other add methods.
		CommandPart cp=new CommandPart(pname,new Vector<CommandPart>());
		parts.add(cp);
		return cp;
		}
	
	/** add an actual parameter object to this command string */
	public ParameterizedCommand add(Parameter p)
		{
		parts.add(new CommandPart(p));
		return this;
		}

	/** init empty */
	public ParameterizedCommand()
		{}
	
	/** fill from config def */
	public ParameterizedCommand(Element cfg)
		{
		// each child element becomes one part in document order; with no job given, parts cannot
		// look up job-specific definitions here.
		parts=ObjectGetter.map(cfg.getChildren(),_e -> new CommandPart((Element)_e,null));
		}
	
	/** insert command to exec at the front of the command */
	public void addExec(String exec)
		{
		// inserting at index 0 shifts every existing part one place back, so the executable always
		// comes first whatever was added before.
		parts.insertElementAt(new CommandPart(exec), 0);
		}
	
	/////clonable
	
	/** copy with cloned command parts */
	@Override
	public ParameterizedCommand clone()
		{
		ParameterizedCommand pc=new ParameterizedCommand();
		// parts are cloned one by one so that resolving the copy leaves this command's parts
		// untouched.
		pc.parts=ObjectGetter.map(parts,_p -> _p.clone());
		return pc;
		}
	
	////
	
	/** setup from objects passed */
	public ParameterizedCommand(Object... params)
		{
		this();
		//now build cmd
		for(Object o:params)
			if(o==null)
				throw new FRuntimeException("null parameter in command setup");
			else if(o instanceof String)
				add((String)o);
			else if(o instanceof Parameter)
				{
				Parameter p=(Parameter)o;
				
				ParameterType pt=p.getType();
				// struct parameters are refused because they have no single value to put into the
				// command string.
				if(pt==ParameterType.STRUCT)
					throw new FRuntimeException("don't know how to add struct type: %s to command! instance: %s", p.getName(), o);
				
				add(p);
				}
			else
				throw new FRuntimeException("don't know how to add object type: %s to command! instance: %s", o.getClass().getCanonicalName(), o);
		}

	//////
	//config stuff
	
	/** get xml rep */
	public Element getXML()
		{
		Element e=new Element(ELEM_NAME);
		ObjectGetter.apply(parts,_p -> e.addContent(_p.getXML()));
		return e;
		}
	
	/** init */
	public ParameterizedCommand(WorkflowJobDefinition job, Element cfg)
		{
		parts=ObjectGetter.map(cfg.getChildren(),_e -> new CommandPart((Element)_e,job));
		}
	

	
	/** @return built command string */
	public String getCommand(WorkflowJobDefinition job)
		{
		// every part is resolved against the job before any text is appended, so all parameter
		// references get their values before the string is assembled.
		ObjectGetter.apply(parts,_p -> _p.resolve(job));
		
		StringBuffer sb=new StringBuffer();
		// parts are appended in list order with no separators added, so any spacing between parts
		// must come from literal parts.
		ObjectGetter.apply(parts,_c -> _c.append(sb));
		return sb.toString();
		}
	
	}
