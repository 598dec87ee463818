/*
 * Plots fragment coverage of two fusion partner genes, each reduced to one chosen transcript, for
 * every transcript-mapping database registered under a condition. getImages takes each gene's
 * transcript from the first database of the main condition through getBestTranscript. It then
 * calls getTRFusion on every database of that condition and afterwards on those of the other
 * conditions, dropping null images. Each database is a MapDB file whose "tmap" map holds, per
 * transcript id, a TranscriptMapping of read start counts, and each call opens and closes it. main
 * loads the table of conditions and files and shows the images for a row picked in a table view.
 */
package genome.genefusion;

import config.ConfigManager;

import genome.GTFAnnotation;
import genome.Gene;
import genome.Transcript;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import lmu.utils.DataTable;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Region1D;
import lmu.utils.SimpleOptionParser;
import lmu.utils.UPair;
import lmu.utils.plotting.AbstractZoomedMultiPicPlane;
import lmu.utils.plotting.DataPicturePane;
import lmu.utils.plotting.DataPlot;
import lmu.utils.plotting.RegionPicturePane;
import lmu.utils.plotting.ZoomedCoordinateConverter;
import lmu.utils.swing.PagedDataTable;

import org.mapdb.DB;
import org.mapdb.DBMaker;

public class FusionTranscripts {
	GTFAnnotation gtf;
	/**
	 * Maps each condition name to its mapping database files in the order they were added; the
	 * first file of a condition decides the transcript choice in getImages.
	 */
	HashMap<String,Vector<File>> transcriptomes=new HashMap<String,Vector<File>>();
	/*
	 * take gene fusion structure from CheckFusionTranscripts output 
	 */
	public FusionTranscripts(GTFAnnotation gtf)
	{
		this.gtf=gtf;
	}
	public void addTranscriptome(String cond,File trmap)
	{
		MapBuilder.updateV(transcriptomes, cond, trmap);
	}
	
	/*
	 * simply take the transcript for the given gene that has the highest sum of log_2(n_starts+1)
	 */
	String getBestTranscript(File f,String gn)
	{
		Gene g=gtf.getGene(gn);
		HashMap<String,CheckFusionTranscripts.TranscriptMapping> h=getTRMapping(f,g.transcripts.keySet());
		String best=null;
		Double bv=null;
		for(CheckFusionTranscripts.TranscriptMapping tm:h.values())
		{
			if(tm==null) continue;
			// Each start position adds log2(count+1), which damps high counts; for example, starts
			// {5:1, 10:3} score log2(2)+log2(4) = 1+2 = 3.
			double s=NumUtils.sum(tm.starts.entrySet(),e->NumUtils.logN(1.0+e.getValue(),2.0));
			System.out.printf("%s: %d pos, sum values: %d score: %2.2f\n",tm.trid,tm.starts.size(),NumUtils.sum(tm.starts.values()),s);
			// The first non-null mapping always sets the initial best, and a tie keeps the earlier
			// transcript; null is returned if none of the gene's transcripts is present.
			if(bv==null || bv<s)
			{
				bv=s;
				best=tm.trid;
			}
		}
		return best;
	}
	
	
	/*
	 * always returns null
	 */
	
	UPair<String> getBestTranscripts(File f,String g1,String g2)
	{
		return null;
	}
	HashMap<String,CheckFusionTranscripts.TranscriptMapping> getTRMapping(File f,Collection<String> trids)
	{
		DB db = DBMaker.newFileDB(f).closeOnJvmShutdown().make();
		Map<String,CheckFusionTranscripts.TranscriptMapping> map= db.getHashMap("tmap");
		System.out.printf("%s got %d tr entries",f,map.size());
		HashMap<String,CheckFusionTranscripts.TranscriptMapping> rv=new HashMap<String,CheckFusionTranscripts.TranscriptMapping>();
		for(String tr:trids)
		{
			CheckFusionTranscripts.TranscriptMapping tm=map.get(tr);
			System.out.printf("\t%s gotin %s: %s\n",tr,f,tm!=null);
			// Requested ids that are missing from the database are still added with a null value,
			// which is why getBestTranscript skips null entries.
			rv.put(tr, tm);
		}
		db.close();
		return rv;
	}
	/**
	 * Builds coverage over length positions, assuming every fragment is fr_length long. A
	 * difference array gets +v at start+offset and -v fr_length positions later, and a running sum
	 * turns it into counts. Each start+offset must lie in [0, length). Example: length 10, offset
	 * 0, starts {2:3}, fr_length 4 gives 3 at positions 2 to 5 and 0 elsewhere.
	 */
	int[] getCov(int length,int offset,Map<Integer,Integer> starts,int fr_length)
	{
		int[] rv=new int[length];
		// Without starts the all-zero array is returned, so an absent transcript plots as a flat
		// line.
		if(starts==null) return rv;
		for(Map.Entry<Integer,Integer> e:starts.entrySet())
		{
			int s=e.getKey();
			int v=e.getValue();
						
			int rs=s+offset;
			rv[rs]+=v;
			// A fragment that reaches the end gets no decrement, so its count runs to the last
			// position.
			if(rs+fr_length>=length) continue;
			rv[rs+fr_length]-=v;
		}
		int lp=rv[0];
		for(int i=1;i<length;++i)
		{
			rv[i]+=lp;
			lp=rv[i];
		}
		return rv;
	}
	
	
	
	/*
	 * plots the fragment coverage of both transcripts side by side;
	 * null if neither transcript is present in the mapping
	 */
	
	BufferedImage getTRFusion(String cond,File trmap,String t1,String t2)
	{
		DB db = DBMaker.newFileDB(trmap).closeOnJvmShutdown().make();
		Map<String,CheckFusionTranscripts.TranscriptMapping> map= db.getHashMap("tmap");
		CheckFusionTranscripts.TranscriptMapping tr1=map.get(t1);
		CheckFusionTranscripts.TranscriptMapping tr2=map.get(t2);
		db.close();
		Transcript _t1=gtf.getTranscript(t1);
		Transcript _t2=gtf.getTranscript(t2);
		// Both transcripts share one axis: t1 covers [0, len1) and t2 covers [len1, len1+len2),
		// which is why t2's starts are shifted by len1 below.
		int length=_t1.getLength()+_t2.getLength();
		ZoomedCoordinateConverter zooming=new ZoomedCoordinateConverter(length,0.1,null);
		AbstractZoomedMultiPicPlane _plot=new AbstractZoomedMultiPicPlane(null,null ,zooming.getOriginalLength());
		// The database is already closed here, right after both mappings were read.
		if(tr1==null && tr2==null) return null;
		_plot.setZoomedConverter(zooming);
		RegionPicturePane rpp=_plot.createRegionPane(cond);
		rpp.addRegion(t1,null,new Region1D(0,_t1.getLength()));
		rpp.addRegion(t2,null, new Region1D(_t1.getLength(),length));
		
		
		DataPicturePane dp=_plot.createDataPane("fragments");
		// A fixed fragment length of 200 is assumed for both transcripts.
		int[] cov1=getCov(length,0,tr1==null?null:tr1.starts,200);
		int[] cov2=getCov(length,_t1.getLength(),tr2==null?null:tr2.starts,200);
		DataPlot dpp=dp.addData(t1);
		dpp.setDenseData(cov1);
		dpp=dp.addData(t2);
		dpp.setDenseData(cov2);
		
		// Both tracks share a y range from 0 to the larger of the two maxima, so they can be
		// compared.
		double maxv=Math.max(NumUtils.maxInt(cov1),NumUtils.maxInt(cov2));
		dp.getHeader().setMinValue(0);
		dp.getHeader().setMaxValue(maxv);
		dp.update();
		
		
		_plot.update();
		return _plot.getCombinedImage();
	}
	
	/*
	 * then iterate over all other conditions that have matching transcripts present as well
	 */
	public Vector<BufferedImage> getImages(String main_cond,String g1,String g2)
	{
		
		Vector<File> trs=transcriptomes.get(main_cond);
		// A condition with no registered files is an error rather than an empty result.
		if(trs==null || trs.size()==0) throw new FRuntimeException("no transcriptome infos found for %s",main_cond);
		String t1=getBestTranscript(trs.get(0),g1);
		if(t1==null) throw new FRuntimeException("no best transcript found for %s in %s",g1,trs.get(0));
		String t2=getBestTranscript(trs.get(0),g2);
		if(t2==null) throw new FRuntimeException("no best transcript found for %s in %s",g2,trs.get(0));
		System.out.printf("will check %s:%s <-> %s:%s\n",g1,t1,g2,t2);
		Vector<BufferedImage> rv=new Vector<BufferedImage>();
		// Images come in order: all files of the main condition first, then the other conditions
		// in the map's iteration order.
		for(File f:trs) rv.add(getTRFusion(main_cond,f,t1,t2));
		for(Map.Entry<String,Vector<File>> e:transcriptomes.entrySet())
		{
			String c=e.getKey();
			if(c.equals(main_cond)) continue;
			rv.addAll(ObjectGetter.map(e.getValue(), f1->getTRFusion(c,f1,t1,t2)));
		}
		// Null images, which come from databases that hold neither transcript, are removed here.
		return ObjectGetter.filter(rv,img->img!=null);
	}
	
	public static void main(String[] args) {
		SimpleOptionParser cmd=new SimpleOptionParser("i","cond","table","org");
		cmd.setFile("i","table");// this file maps conditions to transcriptomes
		cmd.setDefault("org","human");
		if(!OptionParser.parseParams(args, true,false, true, cmd))
		{
			return;
		}
		FusionTranscripts ft=new FusionTranscripts(ConfigManager.getGenomicOrganism(cmd.getValue("org")).getAnnot());
		// Each line of the input gives a condition and then a file path, separated by a tab; a
		// condition may list several files.
		HashMap<String,Vector<String>> h=FileUtils.readMultiMap(cmd.getFile("i"),"\t",0,1);
		System.out.printf("h: %s\n",h);
		for(Map.Entry<String,Vector<String>> e:h.entrySet())
		{
			String cond=e.getKey();
			for(String f:e.getValue())
				ft.addTranscriptome(cond, new File(f));
		}
		String main_cond=cmd.getValue("cond");
		
		System.out.printf("%s -> %s\n",main_cond,h.get(main_cond));
		/*
		 * expects a data table with the columns sample,g1,g2 (to use as input to jpanel)
		 */

		DataTable dt=DataTable.readFile(cmd.getFile("table"));
		PagedDataTable.getDetailViewFrame(dt, null,og->{
			String cond=og.getString("sample");
			String gn1=og.getString("g1");
			String gn2=og.getString("g2");
			ImageUtils.showImage(gn1+" vs "+gn2,ImageUtils.vconcat(ft.getImages(cond, gn1, gn2)),false);
			});
	}

}
