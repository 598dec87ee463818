/*
 * Abstract base for workflow extensions gated on named stages of a StagedWorkflow. Subclasses
 * supply XML parsing and evaluate. The base holds the name and dependency list, writes them as a
 * dynstageext element with ';'-joined depends, and canRun checks that every listed stage exists
 * and is READY or ERROR_IGNORED.
 */
package genome.workflow;

import java.util.Vector;

import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.StringUtils;
import lmu.utils.XMLUtils;

import org.jdom.Element;

public abstract class DynamicStageExtension
{

	Logger log=LogConfig.getLogger();
	static final String ELEMNAME="dynstageext";
	protected String name;
	protected Vector<String> depend_on_stages=new Vector<String>();
	
	public DynamicStageExtension(String name,String...depend_stages)
	{
		this.name=name;
		for(String ds:depend_stages)
		{
			depend_on_stages.add(ds);
		}
	}
	/**
	 * depends is required; "a;b" becomes the stage list [a, b].
	 */
	protected void initFromElem(Element e)
	{
		name=readName(e);
		depend_on_stages=ObjectGetter.toVector(XMLUtils.getAttrib(e, "depends", null, true).split(";"));
	}
	@Override
	public String toString()
	{
		return String.format("<DYNEXT: %s depends: %s>", name,depend_on_stages);
	}
	
	public static String readName(Element e)
	{
		return XMLUtils.getAttrib(e, "name", null, true);
	}
	public abstract void initFromXML(Element e);
	
	/**
	 * Checks every dependency instead of stopping at the first failure, so error gathers all
	 * problems, appended without separators; error may be null.
	 */
	public boolean canRun(StagedWorkflow w,StringBuffer error)
	{
		log.info("eval DYNEXT %s",name);
		StringBuffer internalErr=new StringBuffer();
		boolean canrun=true;
		for(String s:depend_on_stages)
		{
			JobStage js=w.stages.get(s);
			// A stage name absent from the workflow blocks the run, like an error state.
			if (js==null) {internalErr.append(String.format("%s depends on %s which is missing in workflow", getName(),s));canrun=false;continue;}
			switch(js.getStatus())
			{
				case ERROR:
				{
					internalErr.append(String.format("%s depends on %s which is in error state", getName(),s));
					canrun=false;
					break;
				}
				case READY:
				case ERROR_IGNORED:
				{
					//can be ignored
					continue;
				}
				// Any other status, such as a stage still pending or running, also blocks the run.
				default:
				{
					internalErr.append(String.format("job stage: %s in stage: %s",js.getName(),js.getStatus()));
					canrun=false;
					break;
				}
			}
		}
		log.info("DYNEXT %s  canrun: %s error: %s",name,canrun,internalErr.toString());
		if (error!=null) {error.append(internalErr);}
		return canrun;
	}
	
	public String getName()
	{
		return name;
	}
	public Element getXML()
	{
		Element e=new Element(ELEMNAME);
		e.setAttribute("name",name);
		e.setAttribute("depends",StringUtils.join(";",depend_on_stages));
		return e;
	}
	
	public abstract Pair<StageExtendState,StringBuffer> evaluate(StagedWorkflow w);

	
	
	
}
