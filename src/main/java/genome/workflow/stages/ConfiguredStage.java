package genome.workflow.stages;

import genome.workflow.StagedWorkflow;

import org.jdom.Element;

/**
 * workflow stage that can be configured from xml
 *
 */
public abstract class ConfiguredStage {
	
	/**
	 * Each subclass reads its own settings from the given element and applies them to the
	 * workflow.
	 */
	abstract public void configure(StagedWorkflow w,Element e);

}
