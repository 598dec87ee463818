/*
 * Div subclass holding two separate Tabbox fields, tb_fc and tb_prob.
 */
package genome.reads.analysis.gui;

import org.zkoss.zul.Div;
import org.zkoss.zul.Tabbox;

public class TimeCoursePlotter extends Div {
	Tabbox tb_fc=new Tabbox();
	Tabbox tb_prob=new Tabbox();
}
