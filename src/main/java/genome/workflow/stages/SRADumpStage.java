/*
 * Configurable workflow stage type for sra dumping, set up from a staged workflow and xml element.
 */
package genome.workflow.stages;

import genome.workflow.StagedWorkflow;

import org.jdom.Element;

/**
 *  sradump stage
 */
public class SRADumpStage extends ConfiguredStage {

	public SRADumpStage() {
	}

	@Override
	public void configure(StagedWorkflow w, Element e) {
		// TODO implement
	}
}
