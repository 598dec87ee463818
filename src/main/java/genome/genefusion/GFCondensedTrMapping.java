package genome.genefusion;

import genome.Gene;
import genome.Transcript;

import java.util.Vector;

import lmu.utils.Region1D;
import lmu.utils.RegionVector;

import net.sf.samtools.AlignmentBlock;
import net.sf.samtools.SAMRecord;

/**
 * helper class to return the condensed gene region (to account for introns)
 * 
 * coordinates given in gene coordinates
 */
public class GFCondensedTrMapping {
	Gene g;
	int[] gene2merged;
	int[] cov2gene;
	RegionVector rv;
	int covlength;
	public GFCondensedTrMapping(Gene g)
	{
		this.g=g;
		RegionVector rv=g.getMergedTranscript(false);
		int covlength=rv.getCoveredLength();
		// One extra slot so an exclusive end coordinate equal to the gene length can be indexed.
		gene2merged=new int[g.length+1];
		int i=0;
		while(i<gene2merged.length) gene2merged[i++]=-1;
		cov2gene=new int[covlength];
		int offset=0;
		// Regions are taken in order, so condensed positions increase with gene position; e.g.
		// regions [0,3) and [10,12) map 10 to 3.
		for(Region1D r:rv.getRegions())
		{
			int y=r.getX1();
			while(y<r.getX2())
			{
				cov2gene[offset]=y;
				gene2merged[y]=offset;
				y++;
				offset++;
			}
		}
	}
	/*
	 * condensed position of a gene position, -1 if it is outside the merged transcript
	 */
	public int getConsPos(int gene_pos)
	{
		return gene2merged[gene_pos];
	}
	
	/*
	 * get first position inside the gene where there is a mapped genes
	 * going up / down if getConsPos=-1
	 */
	public int getFirstConPos(int gene_pos,boolean after)
	{
		int step=after?1:-1;
		// Scans toward the nearest covered position; -1 if none exists in that direction.
		int halt=after?gene2merged.length:-1;
		for(int i=gene_pos;i!=halt;i+=step)
		{
			if(gene2merged[i]>=0) return gene2merged[i];
		}
		return -1;
	}
	
	/*
	 * maps a condensed position back to gene coordinates
	 */
	public int getGenePos(int compressed_pos)
	{
		return cov2gene[compressed_pos];
	}
	/**
	 * merged region vector of the alignment blocks of both mates
	 */
	public static RegionVector toRV(SAMRecord open,SAMRecord mate)
	{
		return RegionVector.merge(toRV(open),toRV(mate));
	}			
	public static RegionVector toRV(SAMRecord sr)
	{
		RegionVector rv=new RegionVector();
		for(AlignmentBlock ab:sr.getAlignmentBlocks())
		{
			// SAM reference starts are 1-based; this converts to 0-based half-open regions.
			int s=ab.getReferenceStart()-1;
			rv.addRegion(s, s+ab.getLength());
		}
		return rv;
	}
	/*
	 * coverage at a gene position, 0 outside the merged transcript
	 */
	
	public int getCov(int[] src,int gpos)
	{
		int p=gene2merged[gpos];
		if(p<0) return 0;
		return src[p];
	}
	public double getCov(double[] src,int gpos)
	{
		int p=gene2merged[gpos];
		if(p<0) return 0;
		return src[p];
	}
	public int[] initCoverageMap()
	{
		return new int[cov2gene.length];
	}
	/**
	 * get merged regions for read1, read2 on read strands
	 * 
	 * return null if the merged length is outside [min_insert,max_insert]
	 */
	
	
	public RegionVector getMerged(Transcript t,SAMRecord fw_sr,SAMRecord rw_sr,int min_insert,int max_insert)
	{
		RegionVector fwrv=toRV(fw_sr);
		RegionVector rwrv=toRV(rw_sr);
		RegionVector merged=RegionVector.merge(fwrv, rwrv);
		if(merged.getLength()<min_insert || merged.getLength()>max_insert) return null;
		return merged;
	}
	public boolean updateWithGeneRegions(int[] cov,Vector<Region1D> gene_regs)
	{
		for(Region1D r:gene_regs)
		{
			// Empty regions are skipped; both ends must lie inside the merged transcript or the -1
			// index fails.
			if(r.getLength()==0) continue;
			cov[gene2merged[r.getX1()]]++;
			// Writes start/end deltas; summarize turns them into coverage. The decrement is placed
			// just after the last covered position.
			int e=gene2merged[r.getX2()-1]+1;
			if(e<cov.length) cov[e]--;
		}
		
		return true;
	}
	public boolean update(int[] cov,Transcript t,RegionVector merged)
	{
				
		return updateWithGeneRegions(cov,t.getGeneRegions(merged.getX1(),merged.getX2()));
	}
	
	public boolean update(int[] cov,Transcript t,SAMRecord fw_sr,SAMRecord rw_sr,int min_insert,int max_insert)
	{
		RegionVector merged=getMerged(t,fw_sr,rw_sr,min_insert,max_insert);
		if(merged==null) return false;
		update(cov,t,merged);
		return true;
	}
	
	public static int[] summarize(int[] cov)
	{
		if(cov==null) return null;
		// Prefix sum done in place; the input array is changed and returned.
		for(int j=1;j<cov.length;++j) cov[j]+=cov[j-1];
		return cov;
	}
}
