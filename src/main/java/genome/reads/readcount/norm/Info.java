/*
 * Holds one row of the tab-separated label table: condition, sample, and an optional samplesource
 * column that defaults to the sample name. Entries sharing condition and source are grouped
 * through getKey.
 */
package genome.reads.readcount.norm;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;

import lmu.utils.DataTable;
import lmu.utils.MapBuilder;
import lmu.utils.ObjectGetter;

public class Info {
	String sample;
	String sample_source;
	String condition;
	Vector<Info> techreps=new Vector<>();
	public Info(ObjectGetter og){
		condition=og.getString("condition");
		sample=og.getString("sample");
		sample_source= og.gotHeader("samplesource")?og.getString("samplesource"):sample;
		}
	Info(String condition,String sample){
		this.condition=condition;
		this.sample=sample;
		sample_source=sample;
		}

	public static Vector<Info> readInfos(File labelfile){
		DataTable labels = DataTable.readFile(labelfile,"\t");
		return ObjectGetter.map(labels.data, og-> new Info(og));
	}
	public static HashMap<String,Vector<Info>> getCond2Infos(Vector<Info> infos){
		HashMap<String,Vector<Info>> rv=new HashMap<>();
		ObjectGetter.apply(infos, info -> MapBuilder.updateV(rv,info.condition,info));
		return rv;
		}
	public String getSample() {
		return sample;
	}
	public String getSource() {
		return sample_source;
	}
	public String getCondition() {
		return condition;
	}
	/**
	 * Builds the record standing for a group from the first entry's condition and source, with the
	 * source also used as sample name; an empty vector throws.
	 */
	public static Info getSummarizedSample(Vector<Info> techreps){
		Info lead=techreps.get(0);
		return new Info(lead.condition,lead.sample_source);
	}
	/**
	 * Key "condition.source"; for example, condition A with source S1 gives "A.S1".
	 */
	public String getKey(){
		return String.format("%s.%s",condition,sample_source);
	}
	@Override
	public String toString(){
		return String.format("%s cond: %s%s%s",sample,condition,
				sample_source.equals(sample)?"":" <src: "+sample_source+">",
				techreps.size()==0?"":" techreps: <"+(techreps)+">");
	}
}
