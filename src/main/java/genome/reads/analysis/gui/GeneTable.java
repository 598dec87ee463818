/*
 * Lays out an RNASeqInfo.GeneExpTable as a grid. A header row holds the sample names and a second
 * row holds their FPKM values, each shifted right by two placeholder cells. Then comes one row per
 * sample_cols entry, holding its name, its FPKM and the fold-change interval cells of matrix[j].
 * Interval cells are colored only when the interval is significant and does not cross zero.
 */
package genome.reads.analysis.gui;

import genome.reads.analysis.RNASeqInfo;
import genome.reads.analysis.RepPairInfo;

import java.util.Vector;

import lmu.dv.text.TextStyle;
import lmu.utils.ColorManager;
import lmu.utils.ObjectGetter;

import org.zkoss.zul.Cell;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Label;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;

public class GeneTable extends Grid {
	Rows rs=new Rows();
	public GeneTable(RNASeqInfo.GeneExpTable t) {
		setStyle("overflow:auto");
		setWidth("100%"); setHeight("100%");
		appendChild(rs);
		////////////////////// sample row
		Row r=row();
		r.appendChild(format("-"));
		r.appendChild(format("-"));
		Row _r=r;
		ObjectGetter.apply(t.sample_rows, s-> _r.appendChild(format(s)));
		/////////////////////// fpkm row.
		Row fpkmRow=row();
		fpkmRow.appendChild(format("-"));
		fpkmRow.appendChild(format("-"));

		ObjectGetter.apply(t.fpkm_rows, s-> fpkmRow.appendChild(format("%2.2f", s)));

		Vector<String> sc= t.sample_cols;
		Vector<Double> f= t.fpkm_cols;
		// Assumes fpkm_cols and matrix have at least as many entries as sample_cols.
		for (int j=0;j<sc.size();++j) {
			r=row();
			r.appendChild(format(sc.get(j)));
			r.appendChild(format("%2.2f", f.get(j)));
			RepPairInfo[] ra= t.matrix[j];
			Row matrixRow=r;
			ObjectGetter.apply(ra, rpi-> matrixRow.appendChild(format(rpi)));
		}
		
	}
	ColorManager.ColorRangeGetter CRG= new ColorManager.ColorRangeGetter(5.0);
	public Cell format(String s, Object... data) {
		Cell c=new Cell();
		c.appendChild(new Label(String.format(s, data)));
		return c;
	}
	public Cell format(RepPairInfo rpi) {
		TextStyle ts=new TextStyle();
		Double fc=null;
		// fc stays null when the interval spans zero (bounds of opposite sign) or pval exceeds
		// 0.05; otherwise it takes the bound nearer zero, e.g. 1.2-3.0 gives 1.2 and -2.5 to -0.8
		// gives -0.8.
		if (rpi.fc_lower*rpi.fc_upper<0||rpi.pval>0.05) {}
		else fc= rpi.fc_lower>0?rpi.fc_lower:rpi.fc_upper;
		ts.setBgColor(CRG.getColor(fc));
		
		Cell c=new Cell();
		Label l;
		c.appendChild(l=new Label(String.format("%2.2f-%2.2f", rpi.fc_lower, rpi.fc_upper)));
		l.setStyle(ts.getStyle());
		return c;
	}
	Row row() {
		Row r;
		rs.appendChild(r=new Row());
		return r;
	}
}
