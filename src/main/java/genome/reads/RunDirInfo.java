/*
 * Summarises per-run read statistics into one tab-separated table. main reads a list of run
 * directories and builds a ReadClassification for each. It wraps that in SummarizedInfo, whose
 * constructor turns the STAR and ltbt2 alignment categories into percentages through getInfo and
 * preformats them as strings. write then prints one row per run in the column order set by
 * writeHeader, with titles taken from the run's sra.xml when that file exists. isStrandSpec and
 * the IS_STRANDSPEC case of getInfo apply the same log-ratio test to decide whether a library is
 * strand specific.
 */
package genome.reads;

import java.io.File;
import java.io.PrintWriter;

import lmu.utils.BufferPrintWriter;
import lmu.utils.FileUtils;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SimpleOptionParser;
import lmu.utils.XMLUtils;

import org.jdom.Element;

public class RunDirInfo{
	public String[] methods = new String[]{"tophat","star","contextmap"};
	public String[] raw_methods = new String[]{"ltbt2","star"};
	public String raw_suffix = "_raw";
	public String gene_xml_suffix = ".genes.xml";
	public String aligner_xml_suffix = ".xml";
	public String fw_info = "fw.xml";
	public String rw_info = "rw.xml";
	public String rnaseqinfo_file = "rnaseq_info.xml";
	public String genetable_suffix = ".genes_out";
	public String intergenictable_suffix = ".intergenic_out";
	public String bs_index_suffix  = ".bs_index";
	/**
	 * Appends bs_index_suffix to the absolute path, so /data/run1 maps to /data/run1.bs_index; the
	 * file need not exist.
	 */
	public File getIndex(File inf){
		return new File(inf.getAbsolutePath()+bs_index_suffix);
	}
	enum INFO {MAPPED,FWCLIP,RWCLIP,STRANDSPEC,STRANDINVERSESPEC,IS_STRANDSPEC};
	/**
	 * Returns (stranded, sense-dominant), and (false, false) when mrc is null (getInfo gives -1)
	 * or the test fails. The inputs are percentages: sense 80 and antisense 5 give ln(81/6) ≈ 2.60
	 * > 2, so (true, true), while 40 against 10 gives ln(41/11) ≈ 1.32, so (false, false).
	 */
	public static Pair<Boolean,Boolean> isStrandSpec(MappedReadCategories mrc){
		double sense = getInfo(mrc, INFO.STRANDSPEC);
		if(sense < 0) return Pair.create(false, false);
		double antisense = getInfo(mrc, INFO.STRANDINVERSESPEC);
		// stranded if sense and antisense counts differ by more than a factor of e^2
		boolean is_stranded = Math.abs(Math.log((sense+1.0)/(antisense+1.0))) > 2.0;
		if(!is_stranded) return Pair.create(false,false);
		return Pair.create(true,sense>antisense);
	}
	/**
	 * Returns -1 for a null mrc, otherwise a percentage of mrc.n: a count times 100/n, so 150
	 * mapped out of 200 reads gives 75.0. Because the division is in double, an n of zero yields
	 * Infinity or NaN rather than an exception. IS_STRANDSPEC instead works on raw counts and
	 * returns 1 (sense dominant), -1 (antisense dominant) or 0 (not stranded).
	 */
	public static double getInfo(MappedReadCategories mrc,INFO info){
		if(mrc == null) return -1;
		double norm = 100.0/mrc.n;
		switch(info){
		case IS_STRANDSPEC:
			int sense = mrc.getClasses().get(MappedReadCategories.Types.STRANDSPECIFIC).getCardinality();
			int antisense = mrc.getClasses().get(MappedReadCategories.Types.STRANDINVERSESPECIFIC).getCardinality();
			boolean rv = Math.abs(Math.log((sense+1.0)/(antisense+1.0))) > 2.0;
			return rv ? sense>antisense ? 1.0 : -1.0 : 0.0;
		case MAPPED: return mrc.getClasses().get(MappedReadCategories.Types.MAPPED).getCardinality()*norm;
		case STRANDSPEC: return mrc.getClasses().get(MappedReadCategories.Types.STRANDSPECIFIC).getCardinality()*norm;
		case STRANDINVERSESPEC: return mrc.getClasses().get(MappedReadCategories.Types.STRANDINVERSESPECIFIC).getCardinality()*norm;
		// n minus the count from getClipsUnder(true, 2), scaled to percent; RWCLIP does the same
		// with false.
		case FWCLIP: return (mrc.n-mrc.getClipsUnder(true,2).intValue())*norm;
		case RWCLIP: return (mrc.n-mrc.getClipsUnder(false,2).intValue())*norm;
		}
		return -1;
	}
	/**
	 * Holds one run's statistics, computed once in the constructor and kept both as numbers and as
	 * preformatted strings for write and toString; -1 marks a statistic whose alignment category
	 * was not found.
	 */
	public static class SummarizedInfo{
		ReadClassification rc;
		double fw_n,rw_n,fw_lq,rw_lq;
		String readinfos, star_clipinfo, ltbt2_clipinfo,mapinfo;
		double star_fw_clip,star_rw_clip,fw_star_fw_clip,fw_star_rw_clip,rw_star_fw_clip,rw_star_rw_clip,fw_ltbt2_fw_clip,fw_ltbt2_rw_clip,rw_ltbt2_fw_clip,rw_ltbt2_rw_clip;
		double ltbt2_fw_mapped,ltbt2_rw_mapped;
		double star_fw_mapped,star_rw_mapped;
		Pair<Boolean,Boolean> star_strandspec;
		double star_strandspec_sense,star_strandspec_antisense;
		String strandspecinfo;
		public SummarizedInfo(ReadClassification rc){
			this.rc = rc;
			fw_n = rc.getPercentNUnder(true, 2);
			rw_n = rc.getPercentNUnder(false, 2);
			fw_lq = rc.getPercentLQUnder(true, 2);
			rw_lq = rc.getPercentLQUnder(false, 2);
			// Categories for the first and second mate from STAR and ltbt2; any may be null, and
			// getInfo on a null one yields -1, printed as -1.00.
			MappedReadCategories star_fw = rc.getAliStat("star", true,"first");
			MappedReadCategories star_rw = rc.getAliStat("star", true,"second");

			MappedReadCategories ltbt2_fw = rc.getAliStat("ltbt2", true,"first");
			MappedReadCategories ltbt2_rw = rc.getAliStat("ltbt2", true,"second");

			readinfos = String.format("(n: %2.2f%% lq: %2.2f%%),(n: %2.2f%% lq: %2.2f%%)", Double.valueOf(fw_n),Double.valueOf(fw_lq),
					Double.valueOf(rw_n),Double.valueOf(rw_lq));

			fw_star_fw_clip = getInfo(star_fw, INFO.FWCLIP);
			fw_star_rw_clip = getInfo(star_fw, INFO.RWCLIP);
			rw_star_fw_clip = getInfo(star_rw, INFO.FWCLIP);
			rw_star_rw_clip = getInfo(star_rw, INFO.RWCLIP);

			fw_ltbt2_fw_clip = getInfo(ltbt2_fw, INFO.FWCLIP);
			fw_ltbt2_rw_clip = getInfo(ltbt2_fw, INFO.RWCLIP);
			rw_ltbt2_fw_clip = getInfo(ltbt2_rw, INFO.FWCLIP);
			rw_ltbt2_rw_clip = getInfo(ltbt2_rw, INFO.RWCLIP);

			ltbt2_fw_mapped = getInfo(ltbt2_fw, INFO.MAPPED);
			ltbt2_rw_mapped = getInfo(ltbt2_rw, INFO.MAPPED);

			star_fw_mapped = getInfo(star_fw, INFO.MAPPED);
			star_rw_mapped = getInfo(star_rw, INFO.MAPPED);

			readinfos = String.format("(n: %2.2f%% lq: %2.2f%%),(n: %2.2f%% lq: %2.2f%%)", Double.valueOf(fw_n),Double.valueOf(fw_lq),
					Double.valueOf(rw_n),Double.valueOf(rw_lq));

			star_clipinfo = String.format("(%2.2f%%,%2.2f%%),(%2.2f%%,%2.2f%%)", Double.valueOf(fw_star_fw_clip),Double.valueOf(fw_star_rw_clip),
					Double.valueOf(rw_star_fw_clip),Double.valueOf(rw_star_rw_clip));
			ltbt2_clipinfo = String.format("(%2.2f%%,%2.2f%%),(%2.2f%%,%2.2f%%)", Double.valueOf(fw_ltbt2_fw_clip),Double.valueOf(fw_ltbt2_rw_clip),
					Double.valueOf(rw_ltbt2_fw_clip),Double.valueOf(rw_ltbt2_rw_clip));
			// Strand specificity is judged from the STAR first-mate categories only.
			star_strandspec = isStrandSpec(star_fw);
			star_strandspec_sense = getInfo(star_fw, INFO.STRANDSPEC);
			star_strandspec_antisense = getInfo(star_fw, INFO.STRANDINVERSESPEC); 
			strandspecinfo = String.format("%s sense: %2.2f %% anti %2.2f %%", star_strandspec,star_strandspec_sense,star_strandspec_antisense);
		}
		public SummarizedInfo(File f){
			this(new ReadClassification(f));
		}
		/**
		 * Column names for the rows printed by write; both must keep the same 14 columns in the
		 * same order, with readqual, the two clip columns and strandspec each holding one
		 * preformatted string.
		 */
		public static void writeHeader(PrintWriter pw){
			pw.printf("id\torg\ttaxid\ttitle\tstudy\tnreads\treadqual\tlbt.mapped.fw\tltbt.mapped.rw");
			pw.printf("\tstar.mapped.fw\tstar.mapped.rw\tlbt.clip\tstar.clip\tstrandspec\n");
		}
		public void write(PrintWriter pw,String title,String study){
			pw.printf("%s\t%s\t%d\t%s\t%s",rc.id,rc.org.getName(),rc.org.getTaxId(),title,study);
			pw.printf("\t%d\t%s",rc.n,readinfos);
			pw.printf("\t%2.2f\t%2.2f\t%2.2f\t%2.2f", Double.valueOf(ltbt2_fw_mapped),Double.valueOf(ltbt2_rw_mapped),
					Double.valueOf(star_fw_mapped),Double.valueOf(star_rw_mapped));
			pw.printf("\t%s\t%s",ltbt2_clipinfo,star_clipinfo);
			pw.printf("\t%s\n",strandspecinfo);
		}
		@Override
		public String toString(){
			BufferPrintWriter bpw = new BufferPrintWriter();
			bpw.printf("id: %s org: %s(%d) N.reads: %d quality: %s clipped transcr. mapping: (%2.2f%%,%2.2f%%) clipped genome mapping; (%2.2f%%, %2.2f%%)", 
					rc.id,rc.org.getName(),rc.org.getTaxId(),rc.n,readinfos, Double.valueOf(ltbt2_fw_mapped),Double.valueOf(ltbt2_rw_mapped),
					Double.valueOf(star_fw_mapped),Double.valueOf(star_rw_mapped));
			bpw.printf(" transcr. clips: %s, genome mapping clips: %s",ltbt2_clipinfo,star_clipinfo);
			bpw.printf(" strand specificity: %s",strandspecinfo);
			return bpw.getBuffer();
		}
	}
	/**
	 * Expects a file listing run directories and an optional output o, defaulting to standard
	 * output. Runs without organism information are reported on standard error and left out;
	 * without sra.xml the title columns stay empty. Each row is flushed at once, so rows already
	 * written survive a later failure.
	 */
	public static void main(String [] args){
		SimpleOptionParser cmd = new SimpleOptionParser("pathes","o");
		cmd.setFile("pathes");
		cmd.setOptional(new String[]{"o"});
		if(!OptionParser.parseParams(args,true,false,true,cmd)) return;
		PrintWriter pw = cmd.getOptionalWriter("o",System.out);
		SummarizedInfo.writeHeader(pw);
		for(File f : FileUtils.readPaths(cmd.getFile("pathes"))){
			ReadClassification rc = new ReadClassification(f);
			if(rc == null){
				System.err.printf("no info found for %s\n",f.getAbsolutePath());
				continue;
			}
			if(rc.org==null){
				System.err.printf("no organism info found for %s\n",f.getAbsolutePath());
				continue;
			}
			File xml = new File(f,"sra.xml");
			String title = "";
			String study_title = "";
			if(xml.exists()){
				Element e = XMLUtils.getRootElement(xml);
				study_title = XMLUtils.getTextValueByPath(e, "STUDY", "DESCRIPTOR", "STUDY_TITLE");
				title = XMLUtils.getTextValueByPath(e, "EXPERIMENT", "TITLE");
			}
			SummarizedInfo ci = new SummarizedInfo(rc);
			ci.write(pw, title, study_title);
			pw.flush();
		}
		pw.close();
	}
}
