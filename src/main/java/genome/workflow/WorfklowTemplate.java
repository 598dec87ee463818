/*
 * Declares an empty class with no members or behaviour.
 */
package genome.workflow;

public class WorfklowTemplate {}
