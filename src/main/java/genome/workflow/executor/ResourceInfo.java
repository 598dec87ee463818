package genome.workflow.executor;

import lmu.utils.XMLUtils;

import org.jdom.Element;

/** the resource info to be abstract accross job execution environments: cluster, local, aws, ...*/
public class ResourceInfo
{
	static final String ELEMNAME = "resource";

	/** minimal needed memory */
	public int memory_mb = 2046;
	/** minimal num cpus */
	public int num_cpu = 1;
	/** estimated runtime */
	public int needed_time = -1;
	public ResourceInfo() { }

	public Element getXML()
	{
		Element e = new Element(ELEMNAME);
		e.setAttribute("mem", ""+memory_mb);
		e.setAttribute("cpu", ""+num_cpu);
		e.setAttribute("time", ""+needed_time);
		return e; 
	}
	
	public ResourceInfo(Element e)
	{ 
		// mem and cpu are required here, while time may be absent and then reads as -1, the same
		// as the field default meaning no estimate.
		memory_mb = XMLUtils.getIntAttrib(e, "mem", null, true);
		num_cpu = XMLUtils.getIntAttrib(e, "cpu", null, true);
		needed_time = XMLUtils.getIntAttrib(e, "time", -1, false);
	}
	@Override
	public String toString()
	{
		return XMLUtils.prettyXML(getXML());
	}
	 
}
