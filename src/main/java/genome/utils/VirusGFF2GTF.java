/*
 * Converts a tab-separated GFF-style annotation of one sequence into GTF exon lines, grouping CDS
 * and exon records by gene. The constructor reads the file once. biological_region rows fill an
 * ID-to-gene map, and CDS/exon rows are assigned to a gene by readGene, which consults that map,
 * so a region row must come before any row whose Parent points at it. write then sorts each gene's
 * regions and the genes by first start. It prints one exon line per region and, optionally, one
 * numbered index line per gene.
 */
package genome.utils;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Region1D;
import lmu.utils.SimpleOptionParser;

public class VirusGFF2GTF
{
	static final String EXON_PREFIX="exon ";
	static final String geneEq="gene=";
	static final String geneIDEq="gene_id ";
	static final String BIOLOGICAL_REGION="biological_region";
	static final String IDEq="ID=";
	static final String ParentEq="Parent=";
	
	/**
	 * Both CDS and exon rows of a gene go into the same list, so overlapping records stay as
	 * separate entries; file order holds until write sorts them.
	 */
	HashMap<String,Vector<Region1D>> genes=new HashMap<String,Vector<Region1D>>();
	HashMap<String,String> id2gene=new HashMap<String,String>();
	/**
	 * Each CDS/exon row overwrites the gene's strand, so the last row read decides it.
	 */
	HashMap<String,String> gene2strand=new HashMap<String,String>();
	String chrname;
	VirusGFF2GTF(String chrname,File f)
	{
		this.chrname=chrname;
		for(String[] sp:FileUtils.getFieldSetsIterable(f, "\t"))
		{
			// Columns used: sp[2] feature type, sp[3]/sp[4] start and end, sp[6] strand, last
			// column attributes.
			if (sp.length<9) {continue;}
			if (sp[0].length()==0) {continue;}
			if (sp[0].charAt(0)=='#') {continue;}
			if (sp[2].length()==0) {continue;}
			if (sp[2].equals(BIOLOGICAL_REGION))
			{//parse and store id -> gene mappings
				String gid=readGene(sp[sp.length-1]);
				String id=readValue(sp[sp.length-1],IDEq);
				if (gid!=null&&id!=null)
				{
					id2gene.put(id, gid);
				}
			}
			else if (sp[2].equals("CDS")||sp[2].equals("exon"))
			{
				// Non-numeric coordinates throw NumberFormatException and abort the whole read.
				Region1D r=new Region1D(Integer.parseInt(sp[3]),Integer.parseInt(sp[4]));
				// readGene throws when no gene can be found, so one unattributable CDS or exon row
				// stops parsing.
				String geneId=readGene(sp[sp.length-1]);
				gene2strand.put(geneId, sp[6]);
				MapBuilder.updateV(genes, geneId, r);
			}
		}
		
	}
	/**
	 * Returns the first ';'-separated field whose trimmed text starts with pattern, minus the
	 * pattern and one pair of enclosing double quotes, or null. Example: `ID=r1; gene="N"` with
	 * "gene=" gives N, while `xgene=N` passes indexOf but fails the startsWith filter and gives
	 * null.
	 */
	static String readValue(String annot,String pattern)
	{
		int hitpos=annot.indexOf(pattern);
		if (hitpos<0){return null;}
		String id=ObjectGetter.filterOne(annot.split(";"), _s->_s.trim().startsWith(pattern));	
		if (id==null){return null;}
		String val=id.trim().substring(pattern.length()).trim();
		if (val.length()>0&&val.charAt(0)==val.charAt(val.length()-1)&&val.charAt(0)=='\"')
		{
			return val.substring(1,val.length()-1);
		}
		return val;
	}
	/**
	 * Tries, in order, an "exon " prefix form, a Parent lookup through id2gene, gene=, then
	 * gene_id; for example "exon ORF1;" yields ORF1 with the trailing ';' dropped.
	 */
	String readGene(String annot)
	{
		if (annot.startsWith(EXON_PREFIX))
		{
			String gid=annot.substring(EXON_PREFIX.length());
			return gid.length()>0&&gid.charAt(gid.length()-1)==';'?gid.substring(0,gid.length()-1):gid;
			
		}
		
		String id=readValue(annot,ParentEq);
		if (id!=null)
		{
			String gid=id2gene.get(id);
			// A Parent not recorded in id2gene falls through to the gene attributes instead of
			// failing.
			if (gid!=null) {return gid;}
		}
		
		
		String gid=readValue(annot,geneEq);
		if (gid!=null) {return gid;}
		gid=readValue(annot,geneIDEq);
		if (gid!=null) {return gid;}
		
		throw new FRuntimeException("unparsable gene : "+annot+" id mappings");
	}
	
	public void write(PrintWriter pw,String idprefix,int minidx,PrintWriter annotpw)
	{
		
		// Sorting each list by start in place is needed because get(0) below is taken as the
		// gene's leftmost start.
		ObjectGetter.apply(genes.values(), _v->NumUtils.sort(_v, _r->_r.getX1()));
		// With the default minid 100000, the first gene gets index 100001.
		int idx=minidx+1;
		
		for(Map.Entry<String, Vector<Region1D>> e:ObjectGetter.toSortedVector(genes.entrySet(),_e->_e.getValue().get(0).getX1(), true))
		{
			String g=e.getKey();
			String strand=gene2strand.get(g);
			// gene_id carries idprefix but gene_name does not: prefix "V" and gene "N" give
			// gene_id "VN", gene_name "N".
			String annot=String.format("gene_id \"%s%s\"; gene_name \"%s\"; gene_biotype \"virus\";", idprefix,g,g);
			for(Region1D r:e.getValue())
			{
				pw.printf("%s\tconvert\texon\t%d\t%d\t.\t%s\t.\t%s\n", chrname,r.getX1(),r.getX2(),strand,annot);
			}
			if (annotpw!=null) {annotpw.printf("%d\t%s%s\t%s\t\n", idx++,idprefix,g,g);}
		}
		// Only annotpw is closed here; main closes pw itself.
		if (annotpw!=null) {annotpw.close();}
	}

	public static void main(String[] args)
	{

		SimpleOptionParser cmd=new SimpleOptionParser("i","o","chr","annotout","shortprefix","minid");
		
		cmd.setFile("i");
		cmd.setOptional("shortprefix","annotout");
		cmd.setInt("minid");
		cmd.setDefault("minid", "100000");
		

		if (!OptionParser.parseParams(args, true,false,true,true, cmd))
		{
			return;
		}
		VirusGFF2GTF v=new VirusGFF2GTF(cmd.getValue("chr"),cmd.getFile("i"));
		// Without shortprefix, the chromosome name is used as the gene id prefix.
		String shortprefix=cmd.getOptionalValue("shortprefix",v.chrname);
		System.out.printf("got %d genes\n%s\n", v.genes.size(),ObjectGetter.toSortedVector( v.genes.keySet(),true));
		PrintWriter pw=cmd.getWriter("o");
		v.write(pw,shortprefix,cmd.getInt("minid"),cmd.getOptionalWriter("annotout"));
		pw.close();

	}
}
