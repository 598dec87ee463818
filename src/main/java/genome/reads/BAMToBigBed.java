/*
 * Turns paired-end fragments from an indexed BAM into per-base lines "chr, i, i+1, value",
 * skipping zeros and scaling by norm. One chromosome's arrays are held at a time. When the
 * chromosome of the incoming reads changes, writer flushes the previous arrays, so reads must
 * arrive grouped by chromosome. The default mode marks each block with +1 at its start and -1 at
 * its end, and those marks are written as they are. With -cuts, fragment ends are counted instead.
 * With -negout, a second array splits values by strand into a second file.
 */
package genome.reads;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;

import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SimpleOptionParser;
import lmu.utils.UPair;

public class BAMToBigBed { //TODO consider tail length and then make fraction in tail vs remote tail
	public static void main(String[] args) {
		SimpleOptionParser cmd=new SimpleOptionParser("bam","o","cuts","genomic","minsplit","nonorm","chromsizesout","negout");
		cmd.setFile("bam");
		cmd.setInt("minsplit");
		cmd.setSwitches("cuts","genomic","nonorm");
		cmd.setDefault("minsplit", "0");
		cmd.setOptional("chromsizesout","negout");
		if(! OptionParser.parseParams(args, true, false, true, true, new OptionParser[] {cmd} ) ) return;
		
		int minsplitsize=cmd.getInt("minsplit");
		File bamf=cmd.getFile("bam");
		PrintWriter pw=cmd.getWriter("o");
		PrintWriter npw=cmd.getOptionalWriter("negout");
		Pair<String,UPair<double[]>> curchr= Pair.create("",null);
		boolean use_norm=!cmd.isSet("nonorm");
		boolean use_cuts=cmd.isSet("cuts");
		boolean genomic=cmd.isSet("genomic");
		BAMHandler bh=BAMHandler.getIndexedHandler(bamf);
		HashMap<String,Integer> chrmap=bh.getReferenceMap();
		
		// Scales to 2,000,000 aligned reads: with 4,000,000 reads each count is multiplied by 0.5.
		double norm=!use_norm?1:2000000./bh.getNumberOfAlignedReads(); 
		
		System.out.printf("got %d records norm: %2.4f\n" ,bh.getNumberOfAlignedReads(),norm);
		
		int[] nr=new int[1];
		new HashSet<>();
		// si 0 writes the strand-true array to pw, and si 1 writes the other array to the optional
		// negout writer. It skips the first call, when no chromosome has been seen yet.
		ObjectGetter.Applyer<Pair<String,UPair<double[]>>> writer=(chrdata)-> {
			if(chrdata.getSecond()==null) return;
			String c=chrdata.getFirst();
			for(int si=0;si<2;si++){
				double[] d=chrdata.getSecond().get(si==0);
				PrintWriter spw=si==0?pw:npw;
				if(spw==null) continue;
				System.out.printf("will write %d records for %s strand: %d\n",d.length,c,si);
				int nwritten=0;
				for(int i=0;i< d.length;i++) {
					if(d[i]==0) continue;
					nwritten++;
					spw.printf("%s\t%d\t%d\t%2.3f\n",c,i,i+1,d[i]*norm);
				}
				System.out.printf("wrote: %d for %s\n",nwritten,c);
				spw.flush();
			}
		};
		int toolong[]=new int[1];
		PairedEndBAMIterator.pairedEndProcesser(bh.iterator(),(read)-> {
			if(read.multichr) return;
			// This switch comes before the inconsistent and genomic checks, so such reads still
			// flush and allocate arrays, sized from the reference map.
			if(! curchr.getFirst().equals(read.chr)) {
				System.out.println(read);
				writer.apply(curchr);
				curchr.setFirst(read.chr);
				int L=bh.getReferenceMap().get(read.chr);
				curchr.setSecond(UPair.createU(new double[L],npw==null?null:new double[L]));
			}
			if(read.inconsistent) return;
			if(genomic && read.splits.size()>0) return;
			
			nr[0]++;
			// Without -negout every fragment goes to the single strand-true array.
			double[] a=curchr.getSecond().get(npw==null?true:read.strand);
			// Positions past the last index are clamped onto it; fragments ending beyond it are
			// counted in toolong.
			int L=a.length-1;
			if(read.rv.getX2()> L) {
				toolong[0]++;
			}
			if(!use_cuts) {ObjectGetter.apply(read.rv.getRegions(),(region)-> {
				a[Math.min(L,region.getX1())]++;
				a[Math.min(L,region.getX2())]--;
			});return; //second approach
			}
			// In -cuts mode with -negout, the start adds to the read's strand array and the end to
			// the opposite strand's array.
			if(npw!=null) {
				curchr.getSecond().get(read.strand)[Math.min(read.rv.getX1(),L)]+=1;
				curchr.getSecond().get(!read.strand)[Math.min(read.rv.getX2(),L)]+=1;
				return; //first approach					
			}
			a[Math.min(read.rv.getX1(),L)]+=1;
			a[Math.min(read.rv.getX2(),L)]+=1;
			
		},minsplitsize);
		writer.apply(curchr);
		
		pw.close();
		if (npw!=null) npw.close();
		System.out.printf("pair records: %d too long: %d\n",nr[0],toolong[0]);
		
		
		// Chromosome sizes are written in the reference map's order.
		PrintWriter cpw=cmd.getOptionalWriter("chromsizesout");
		if(cpw==null) return;
		ObjectGetter.apply(chrmap.entrySet(),(e)-> cpw.printf("%s\t%d\n",e.getKey(),e.getValue()));
		cpw.close();
	}
}
