/*
 * Holds one region's differential result: identity, fold change, p-value, significance,
 * coordinates, mean expression per condition and mapper-consensus fields. It is built either from
 * a headered table row or from an FCInfo.
 */
package genome.reads.analysis;

import java.util.Vector;

import lmu.utils.FileUtils;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;

public class RInfo  extends BaseRInfo {

	/**
	 * for annotations: intergenic \t genes \t nc_genes \t intronic
	 */
	public static Vector<String> TYPES =  ObjectGetter.toVector("intergenic","genes","nc_genes","intronic");
	public boolean signif;
	public String chr;
	public boolean strand;
	public int start;
	public int end;
	/**
	 * Index 0 holds the mean of the "raw1" values and index 1 the mean of the "raw2" values.
	 */
	double[] meanlevels = new double[2];
	double elevel;
	double minelevel;
	public boolean mapper_fccons;
	public boolean mapper_conssignif;
	public double mapper_consfc;
	public double mapper_conspval;

	public RInfo()	{}
	public RInfo(FileUtils.HeaderedReader hr) {
		id = hr.getString("id");
		this.symbol=hr.getString("symbol");
		this.fc = hr.getDbl("log2fc");
		this.pval = hr.getDbl("pval");
		this.signif=hr.getBool("signif");
		this.chr = hr.getString("chr");
		this.start = hr.getInt("start");
		this.end = hr.getInt("end");
		this.strand = hr.getBool("strand");
		this.meanlevels[0]=NumUtils.mean(getValues(hr.getString("raw1"))).doubleValue();
		this.meanlevels[1]=NumUtils.mean(getValues(hr.getString("raw2"))).doubleValue();
		// elevel keeps the higher condition mean and minelevel the lower one.
		elevel=Math.max(meanlevels[0], meanlevels[1]);
		minelevel=Math.min(meanlevels[0], meanlevels[1]);
		this.mapper_fccons=hr.getBool("mapper_fccons");
		this.mapper_conssignif=hr.getBool("mapper_conssignif");
		this.mapper_consfc=hr.getDbl("mapper_consfc");
		this.mapper_conspval=hr.getDbl("mapper_conspval");
	}
	public static Vector<Double> getValues(String raw) {
		// Drops the first and last character and splits on ", ", e.g. "[1.0, 2.5]" gives [1.0,
		// 2.5].
		return ObjectGetter.map(raw.substring(1,raw.length()-1).split(", "), l -> Double.parseDouble(l));
	}
	/**
	 * fc is copied into both fc and mapper_consfc, and the consistent flag into signif,
	 * mapper_fccons and mapper_conssignif. Strand, mean levels and mapper_conspval keep their
	 * defaults.
	 */
	public static RInfo  toRInfo(FCInfo finfo) {
		RInfo rv = new RInfo();
		rv.id = finfo.id;
		rv.symbol = finfo.symbol;
		rv.mapper_consfc=rv.fc = finfo.fc;
		rv.pval=finfo.pval;
		rv.signif=finfo.consistent;
		rv.start=finfo.region.getX1();
		rv.end=finfo.region.getX2();
		rv.mapper_fccons = rv.mapper_conssignif =finfo.consistent;
		rv.chr = finfo.chr;
		return rv;
	}
}
