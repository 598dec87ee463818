/*
 * Plain enum of three stage states, with no fields or behaviour.
 */
package genome.workflow;

public enum StageExtendState
{
	PENDING,
	ADDED,
	ERROR
	
	
}
