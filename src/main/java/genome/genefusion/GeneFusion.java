/*
 * Holds one predicted gene fusion: the 5' and 3' gene ids and symbols, split and primer positions,
 * validation state, score and fragment counts. It converts to and from a tab-separated record,
 * builds a DataTable from a list, and can list key positions against the annotation.
 */
package genome.genefusion;

import genome.Gene;
import genome.Organism;

import java.util.Vector;

import lmu.utils.DataTable;
import lmu.utils.EnumGetter;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.UPair;

public class GeneFusion {

	public enum ValidationState {VALID, INVERSE_VALID, INVALID, UNKNOWN;
	/**
	 * Each constant registers itself by name in EnumGetter, so get("VALID") returns VALID.
	 */
	ValidationState() {EnumGetter.add(""+this,this);}
	public static ValidationState get(String n) {return (ValidationState) EnumGetter.get(n);} };

	public String gn_3end,gn_5end;
	public String gn3_symbol, gn5_symbol;
	public UPair<Integer> split;
	/**
	 * (-1,-1) marks positions that are not set, and getRecord prints them as is.
	 */
	public UPair<Integer> primerpos = UPair.createU(-1, -1);
	public String method;
	public ValidationState state = ValidationState.UNKNOWN;
	public double score;
	public int num_junction_frags,num_spanning_frags;
	
	@Override
	public String toString() {
		return String.format("%s,%s: %s",gn_3end,gn_5end,split);
	}
	
	
	/**
	 * Collects the start and end+1 of both genes plus the two split positions as (position, label)
	 * pairs, sorted by position. Unlike getRecord, it reads split directly, so split must be set.
	 */
	public String getInfo(Organism org) {
		Gene g=org.getAnnot().getGene(gn_5end);
		Vector<Pair<Integer,String>> infos = ObjectGetter.
				toVector(Pair.create(g.start,"S5p"),
						Pair.create(g.end+1,"E5p"));
		infos.addAll(ObjectGetter.toVector(Pair.create(split.getFirst(),"F1"),Pair.create(split.getSecond(),"F2")));
		g=org.getAnnot().getGene(gn_3end);
		infos.addAll(ObjectGetter.toVector(Pair.create(g.start,"S3p"),
										Pair.create(g.end+1,"E3p")));
		Pair.sortByFirst(infos, false);
		return ""+infos;
	}

	public static String getHeader() {
		return String.format("g1\tg1_sym\tg2\tg2_sym\tstate\tscore\t" + 
				"split5\tsplit3\t" +
				"primer5\tprimer3\t" +
				"njunc\tnspanning\n");
	}
	
	
	/**
	 * Columns follow getHeader in order. A null split prints as -1 and -1, and the score keeps
	 * three decimals, so 0.12345 becomes 0.123.
	 */
	public String getRecord() {
		return String.format("%s\t%s\t%s\t%s\t%s\t%2.3f\t" +
				"%d\t%d\t%d\t%d\t%d\t%d\n",
				gn_5end,gn5_symbol,gn_3end,gn3_symbol,
				state, score,
				split==null?-1:split.getFirst(),
				split==null?-1:split.getSecond(),
				primerpos.getFirst(),primerpos.getSecond(),
				num_junction_frags,num_spanning_frags
				);
	}
	
	/**
	 * Reads the columns named in getHeader, except njunc and nspanning, so both fragment counts
	 * stay 0.
	 */
	public static GeneFusion toFusion(ObjectGetter og) {
		GeneFusion gf = new GeneFusion();
		gf.gn_5end=og.getString("g1");
		gf.gn_3end=og.getString("g2");
		gf.gn5_symbol=og.getString("g1_sym");
		gf.gn3_symbol=og.getString("g2_sym");
		gf.state = ValidationState.get(og.getString("state"));
		gf.score=og.getDouble("score");
		gf.split=UPair.createU(og.getInt("split5"), og.getInt("split3"));
		gf.primerpos=UPair.createU(og.getInt("primer5"), og.getInt("primer3"));
		return gf;
	}

	/**
	 * The table has no primer columns, names the counts njuncfrags and nspanfrags, and needs split
	 * to be non-null.
	 */
	public static DataTable toTable(Vector<GeneFusion> v) {
		return DataTable.buildTable(v, 
				DataTable.buildHeader("g1",(GeneFusion g)->g.gn_5end).
		add("g1_sym",g->g.gn5_symbol).
		add("g2",g->g.gn_3end).
		add("g2_sym",g->g.gn3_symbol).
		add("state",g->g.state).
		add("score",g->g.score)
		.add("split5",g->g.split.getFirst())
		.add("split3",g->g.split.getSecond())
		.add("njuncfrags",g->g.num_junction_frags)
		.add("nspanfrags",g->g.num_spanning_frags)
				);
	}
	
}
