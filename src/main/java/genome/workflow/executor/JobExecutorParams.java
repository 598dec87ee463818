/*
 * Holds the memory in MB and CPU count to allocate to a job, and writes and reads them as the
 * "mem_mb" and "ncpu" attributes of a "jeparams" element.
 */
package genome.workflow.executor;

import lmu.utils.XMLUtils;

import org.jdom.Element;

/**
 * the resources which should be alloc to a job
 *
 */
public class JobExecutorParams {
           /**
            * in mb
            */
           public int needed_memory_mb = 2024;
           public int needed_cpus= 1;
           public static final String ELEM_NAME = "jeparams";
           public JobExecutorParams() {
        	   
           }
           public JobExecutorParams(Element e) {
        	   this();
        	   // Both attributes overwrite the defaults of 2024 MB and 1 CPU.
        	   needed_memory_mb = XMLUtils.getIntAttrib(e,"mem_mb",null);
        	   needed_cpus = XMLUtils.getIntAttrib(e,"ncpu",null);
           }
		public Element getXML() {
			Element e = new Element(ELEM_NAME);
        	   e.setAttribute("mem_mb",""+needed_memory_mb);
        	   e.setAttribute("ncpu",""+needed_cpus);
                    return e;
		} 
}
