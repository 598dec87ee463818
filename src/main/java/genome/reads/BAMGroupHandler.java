/*
 * Groups BAM files under names and turns their per-file read coverage over a genomic window into
 * plots or summary numbers. Groups are filled either one file at a time or by configure, which
 * reads each bam element's path and display name and takes the group name from the parent element.
 * addGroup hands back an existing group, so files under a repeated group name end up in one group.
 * The plotting methods and getInfos walk name2group, fetch coverage for each file from BAMHandler,
 * and fall back from a "chr"-prefixed chromosome name to the bare name when a file lacks the
 * prefixed one. The plotting methods add one DataPlot per file to a DataPicturePane whose value
 * axis runs from 0 to the largest value plotted.
 */
package genome.reads;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Vector;

import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.XMLUtils;
import lmu.utils.plotting.DataPicturePane;
import lmu.utils.plotting.DataPlot;
import lmu.utils.plotting.ZoomedMultiPicPlane;
import lmu.utils.plotting.ZoomedMultiPicPlaneFrame;

import org.jdom.Element;

public class BAMGroupHandler {
	static String DEFAULT_GROUPNAME="default";
	HashMap<String,BAMGroup> name2group=new HashMap<String,BAMGroup>();
	static String[] BAMFILE_VARIANTS={"bam","bamfile"};
	static String[] BAMNAME_VARIANTS={"name","alias"};
	static String[] GROUPNAME_VARIANTS={"groupname","name","group","batch"};
	
	/**
	 * Returns true as soon as one group holds at least one file; with no groups, or only empty
	 * ones, it returns false.
	 */
	public boolean gotData() {
		for(BAMGroup bg:name2group.values()) {
			if(bg.bamfiles.size()>0) return true;
		}
		return false;
	}
	public BAMGroup getGroup(String name) {return name2group.get(name);}
	public Collection<BAMGroup> getGroups() {return name2group.values();}
	public void configure(File xml) {configure(XMLUtils.getResolvedRootElement(xml));}
	/**
	 * Creates the group if needed; when filename is null the file's absolute path becomes its
	 * display name.
	 */
	public void addFile2Group(String groupname, File f,String filename) {
		BAMGroup bg=addGroup(groupname);
		String name=filename==null?f.getAbsolutePath():filename;
		bg.addFile(name,f);
	}
	/**
	 * Works in two passes: the first records a display name and a group name per file, and the
	 * second creates the groups and fills them. Both maps are keyed by File, so a file listed
	 * twice keeps only its last name and group. Files within a group come in hash-map order, not
	 * document order.
	 */
	public void configure(Element root) {
		HashSet<Element> bamfiles=XMLUtils.getDescentantsByName(root, BAMFILE_VARIANTS);
		HashMap<File,String> f2group=new HashMap<File,String>();
		HashMap<File,String> f2name=new HashMap<File,String>();
		
		for(Element e:bamfiles) {
			File f=XMLUtils.readPath(e);
			// The file's own name is passed as the fallback name.
			String bamname=XMLUtils.getAlternativeAttrib(e, f.getName(), BAMNAME_VARIANTS);
			f2name.put(f, bamname);
			//TODO check that bam and bai are not absolute
			if (e.getParent()!=null && e.getParent() instanceof Element ) {
				
				Element pe=(Element) e.getParent();
				System.out.println("found bamname: "+bamname+" parent: "+pe.getName());
				// The parent element's own tag name is passed as the fallback, so a bam nested in
				// an element such as treated without a name attribute lands in group "treated".
				String groupname=XMLUtils.getAlternativeAttrib(pe, pe.getName(), GROUPNAME_VARIANTS);
				f2group.put(f, groupname);
			}
			else {
				// A bam element without an element parent goes to the default group.
				f2group.put(f, BAMGroupHandler.DEFAULT_GROUPNAME);
			}
		}
		
		HashSet<String> groupnames=new HashSet<String>();
		groupnames.addAll(f2group.values());
		
		//now when we have the groups sort them into the groups
		for(String gn:groupnames) {
			// Reuses a group that already exists, so a second configure call or earlier
			// addFile2Group calls add to the same group.
			BAMGroup bg=addGroup(gn);
			for(Map.Entry<File,String> fe:f2group.entrySet()) {
				if(! fe.getValue().equals(gn)) continue;
				String name=f2name.get(fe.getKey());
				bg.addFile(name,fe.getKey());
			}
		}
	}
	/**
	 * bamnames and bamfiles are parallel vectors: entry i of one belongs to entry i of the other.
	 * addFile appends to both, which keeps them aligned, and the plotting code indexes both with
	 * the same i.
	 */
	public static class BAMGroup {
		String name;
		Vector<String> bamnames=new Vector<String>();
		public Vector<File> bamfiles=new Vector<File>();
		public final String getName() {return name;}
		public void addFile(String name,File f) {
			if (name==null) name=f.getName();
			bamnames.add(name);
			this.bamfiles.add(f);
		}
		public String toString() {return String.format("group. %s: %s\n", name,bamnames);}
	}
	/**
	 * Returns the existing group unchanged when the name is known, so no files are lost by adding
	 * a name twice.
	 */
	public BAMGroup addGroup(String name) {
		if(name2group.containsKey(name)) return name2group.get(name);
		BAMGroup bg=new BAMGroup();
		bg.name=name;
		name2group.put(bg.name, bg);
		return bg;
	}
	public BufferedImage getPlot(String chr,int start,int end) {
		return getPlot(chr,start,end,200,false);
	}
	/**
	 * The frame is sized to end-start positions. It gets one pane per group and must be updated
	 * before the combined image is taken.
	 */
	public BufferedImage getPlot(String chr,int start,int end,int plot_width,boolean logscale,Pair<Integer,Integer> ... splits) {
		int data_length=end-start;
		ZoomedMultiPicPlane zmpp=new ZoomedMultiPicPlaneFrame(data_length);
		plotAllGroups(zmpp, chr, start, end, plot_width, logscale,splits);
		zmpp.update();
		return zmpp.getCombinedImage();
	}
	public void plotAllGroups(ZoomedMultiPicPlane plot,String chr,int start,int end,int plot_width,boolean logscale, Pair<Integer,Integer> ... splits) {
		plotAllGroups(plot, chr, start, end, plot_width, logscale,false,splits);
	}
	/**
	 * One pane per group, in the key order of name2group.
	 */
	public void plotAllGroups(ZoomedMultiPicPlane plot,String chr,int start,int end,int plot_width,boolean logscale, boolean only_splits,Pair<Integer,Integer> ... splits) {
		for(String gn:name2group.keySet()) {
			DataPicturePane dpp=plot.addDataPane(getPlot(chr, start, end, gn, plot_width, logscale,only_splits,splits));
			dpp.update();
		}
	}
	/**
	 * Filled by getInfos; all three values stay 0 when the restricted regions cover no positions.
	 */
	public class CovInfo{
		public int max_reads;
		public int min_reads;
		public int median_reads;
		
		public String toString() {
			return String.format("min: %d max: %d median: %d", min_reads,max_reads,median_reads);
		}
	}
	public class RegionInfo {
		public String groupname;
		public File filename;
		public CovInfo covinfo=new CovInfo();
		public CovInfo split_covinfo=new CovInfo();
		public int[] data;
		public String toString() {
			return String.format("%s cov: %s split: %s", filename.getName(), covinfo,split_covinfo);
		}
		
	}
	/**
	 * Builds one RegionInfo per file in every group. Each holds the raw coverage of [start,end)
	 * and the min, max and median over the positions of restrict_to_regions; null means the whole
	 * window. Region positions become array indices by subtracting start, so every region must lie
	 * inside the window.
	 */
	public Vector<RegionInfo> getInfos(String chr,int start,int end,Vector<RegionVector> restrict_to_regions) {
		if(restrict_to_regions==null) {
			RegionVector rv=new RegionVector();
			rv.addRegion(new Region1D(start, end, null));
			restrict_to_regions=new Vector<RegionVector>();
			restrict_to_regions.add(rv);
		}
		Vector<RegionInfo> v=new Vector<RegionInfo>();
		for(Map.Entry<String,BAMGroup> e:name2group.entrySet()) {
			String gn=e.getKey();
			BAMGroup bg=e.getValue();
			for(int i=0;i<bg.bamfiles.size();i++) {
				File bf=bg.bamfiles.get(i);
				RegionInfo ri=new RegionInfo();
				ri.groupname=gn;
				ri.filename=bf;
				v.add(ri);
				
				String altchrname=null;
				// For example, "chr7" is fetched as "7" when the file has no "chr7".
				if(chr.startsWith("chr")) altchrname=chr.substring(3);
				String chr2get=chr;
				if(altchrname!=null && !BAMHandler.gotChr(bf, chr)) chr2get=altchrname;
				int[] r=BAMHandler.getCoverage(bf, chr2get, start, end,false,false);
				
				
				ri.data=r;
				
				Vector<Integer> support=new Vector<Integer>();
				// Each position x in [x1,x2) reads r[x-start]; with start=1000 and a region
				// 1010–1013 that is r[10], r[11], r[12].
				for(RegionVector rv:restrict_to_regions) {for(Region1D r1d:rv.getRegions()) {
					int x=r1d.getX1();
					int j=r1d.getX1()-start;
					while(x<r1d.getX2()) {
						support.add(r[j]);
						x++;j++;
					}
				}
				}
				// The RegionInfo is already in v, so a file without positions is still returned,
				// with zero statistics.
				if(support.size()==0) continue;
				Collections.sort(support);
				ri.covinfo.min_reads=support.get(0);
				ri.covinfo.max_reads=support.get(support.size()-1);
				// The index is floor(n/2), so with 4 values it takes index 2, the upper of the two
				// middle values.
				ri.covinfo.median_reads=support.get((int)(0.5*support.size()));
				
				support.clear();
				// Second pass with the flag that getPlot passes for only_splits. It uses the same
				// positions, so support cannot be empty here.
				r=BAMHandler.getCoverage(bf, chr2get, start, end,true,false);
				for(RegionVector rv:restrict_to_regions) { for(Region1D r1d:rv.getRegions()) {
					int x=r1d.getX1();
					int j=r1d.getX1()-start;
					while(x<r1d.getX2()) {
						support.add(r[j]);
						x++;j++;
					}
				}}
				Collections.sort(support);
				ri.split_covinfo.min_reads=support.get(0);
				ri.split_covinfo.max_reads=support.get(support.size()-1);
				ri.split_covinfo.median_reads=support.get((int)(0.5*support.size()));
				
			}
		}
		return v;
	}
	/**
	 * Like getPlot, but it draws files from all groups and keeps only those whose display name is
	 * in names.
	 */
	public DataPicturePane getFilteredPlot(String name,String chr,int start,int end,int plot_width,boolean logscale,HashSet<String> names) {
		DataPicturePane dpp=new DataPicturePane(name, end-start);
		int length=end-start+1;
		dpp.getHeader().setHeight(plot_width);
		dpp.getHeader().setLogScale(logscale);
		for(BAMGroup bg:name2group.values()) {
			for(int i=0;i<bg.bamfiles.size();i++) {
				if(!names.contains(bg.bamnames.get(i))) continue;
				File bf=bg.bamfiles.get(i);
				String altchrname=null;
				if(chr.startsWith("chr")) altchrname=chr.substring(3);
				String chr2get=chr;
				if(altchrname!=null && !BAMHandler.gotChr(bf, chr)) chr2get=altchrname;
				DataPlot dp=dpp.addData(bg.bamnames.get(i));
				dp.setDenseData(BAMHandler.getCoverage(bf, chr2get, start, end,false,false));
			}
		}
		
		// The value axis starts at 0. If the pane reports no range maximum, the maximum is left
		// unset.
		Double maxv=dpp.getDataRange().getSecond();
		dpp.getHeader().setMinValue(0.);
		if(maxv!=null) dpp.getHeader().setMaxValue(maxv);
		dpp.update();
		return dpp;
	}
	/**
	 * Throws for an unknown group. When splits are given, each file's curve comes from
	 * getSplitSupports instead of plain coverage, and only_splits then changes only the title.
	 */
	public DataPicturePane getPlot(String chr,int start,int end,String groupname,int plot_width,boolean logscale,boolean only_splits,Pair<Integer,Integer> ... splits) {
		BAMGroup bg=name2group.get(groupname);
		if(bg==null) throw new RuntimeException("no bam group is known with name: "+groupname);
		boolean split_mode=splits!=null && splits.length>0;
		String name=groupname+(split_mode?" support split reads ("+splits.length+" splits)" :"");
		// only_splits overrides the split-support title.
		if(only_splits)name=groupname+" split read coverage";
		DataPicturePane dpp=new DataPicturePane(name, end-start);
		
		int length=end-start+1;
		dpp.getHeader().setHeight(plot_width);
		dpp.getHeader().setLogScale(logscale);
		for(int i=0;i<bg.bamfiles.size();i++) {
			File bf=bg.bamfiles.get(i);
			String altchrname=null;
			if(chr.startsWith("chr")) altchrname=chr.substring(3);
			String chr2get=chr;
			if(altchrname!=null && !BAMHandler.gotChr(bf, chr)) chr2get=altchrname;
			DataPlot dp=dpp.addData(bg.bamnames.get(i));
			
			
			if (splits==null || splits.length==0) { //TODO refactor
				dp.setDenseData(BAMHandler.getCoverage(bf, chr2get, start, end,only_splits,false));
			}
			else {
				dp.setDenseData(BAMHandler.getSplitSupports(bf, chr2get, start, end,splits));
			}
		}
		
		Double maxv=dpp.getDataRange().getSecond();
		dpp.getHeader().setMinValue(0.);
		if(maxv!=null) dpp.getHeader().setMaxValue(maxv);
		dpp.update();
		return dpp;
	}
	public DataPicturePane getPlot(String chr,int start,int end,String groupname,int plot_width,boolean logscale,Pair<Integer,Integer> ... splits) {
		return getPlot(chr,start,end,groupname,plot_width,logscale,false,splits);
	}
	public static void main(String[] args) {
		
	}
}
