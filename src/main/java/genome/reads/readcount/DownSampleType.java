/*
 * Groups three enums naming count sources, downsampling outputs with file suffixes, and count
 * table types with file names. Each constant registers itself with EnumGetter under its name, so
 * the static get(String) methods can look constants up by name.
 */
package genome.reads.readcount;

import java.util.function.Function;

import lmu.utils.EnumGetter;

public class DownSampleType {
	public enum COUNTER {
		OWN,SUBREAD,HTCOUNT;
		{
			EnumGetter.add(""+this,this);
		}
		
		public static COUNTER get(String n){ return EnumGetter.get(n); }
		
	}
	public enum DSTYPE {
		READ(".reads"),FRAGMENT(".frags"),DS(".ds");
		String suffix;
		private DSTYPE(String n) {
			suffix = n;
			EnumGetter.add(""+this,this);
		}
		
		public static DSTYPE get(String n){ return EnumGetter.get(n); }
	}
	public enum CountType {
		
		GENE("GENE.tsv"),
		TRANSCRIPTOME("TRANSCRIPTOME.tsv"),
		INTRON("INTRONIC.tsv");
		String filename;
		private CountType(String fn) {
			filename = fn;
			EnumGetter.add(""+this,this);
		}
		public static CountType get(String n) { return EnumGetter.get(n); }

		/**
		 * Picks which read total of a GeneCountInfo (gene, transcriptome or intronic) counts for
		 * this table type, returned as a double.
		 */
		public Function<SummaryReader.GeneCountInfo,Double> getCountGetter() {
			switch(this){
			case GENE:
				return _gci -> 0.0+_gci.nreads;
			case TRANSCRIPTOME: 
				return _gci -> 0.0+_gci.ntrreads;
			case INTRON:
				return _gci -> 0.0+_gci.nintron_reads;
			default:
				return null;
			}
		}
	}
}
