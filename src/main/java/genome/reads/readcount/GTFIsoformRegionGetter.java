/*
 * Adapts a GTF annotation to the IsoformRegionGetter interface: gene infos become
 * MultiIsoformRegion objects stamped with this getter, a source and a version, and transcript or
 * protein ids resolve to their parent gene's region plus a region vector. The main method loads an
 * annotation from a GTF file or a configured organism. It then writes either one gedi location per
 * transcript or one region record per gene.
 */
package genome.reads.readcount;

import config.ConfigManager;

import genome.GTFAnnotation;
import genome.MultiIsoformRegionWriter;
import genome.Protein;
import genome.Transcript;
import genome.reads.TableToGediLocations;

import java.io.File;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.SimpleOptionParser;
import lmu.utils.tuple.Tuple3;

public class GTFIsoformRegionGetter extends IsoformRegionGetter{
	
	GTFAnnotation gtf;
	String src = "GTF";
	/**
	 * Stays null until setSrcAndVersion is called, so regions built before then carry a null
	 * src_version.
	 */
	String version;
	
	public GTFIsoformRegionGetter(GTFAnnotation gtf){
		this.gtf = gtf;
	}
	
	public void setSrcAndVersion(String src, String version) {
		this.src = src;
		this.version = version;
	}
	
	@Override
	public Vector<Tuple3<String, Boolean, Region1D<String>>> getRegionInfos() {
		// The end is passed as _gli.end+1, so a gene info spanning 100 to 200 becomes a Region1D
		// from 100 to 201, labelled with the gene id.
		return ObjectGetter.map(gtf.getInfos(), 
				_gli->Tuple3.create(_gli.chr, _gli.strand, new Region1D<String>(_gli.start, _gli.end+1, _gli.gene)));
	}
	
	
	@Override
	public void clearCache() {
		gtf.clearCache();
	}
	
	@Override
	public MultiIsoformRegion getRegionById(String id) {
		// Each call builds a fresh region from the gene; nothing is cached here.
		MultiIsoformRegion rv = MultiIsoformRegion.createFromGene(gtf.getGene(id));
		rv.factory = this;
		rv.src = src;
		rv.src_version = version;
		return rv;
	}
	
	@Override
	public Iterator<MultiIsoformRegion> getRegions() {
		// The iterator maps lazily, so each region is built only when next() reaches its gene
		// info.
		return ObjectGetter.getTransformedIterator(gtf.getInfos(), _g->getRegionById(_g.gene));
	}
	
	@Override
	public Pair<MultiIsoformRegion, RegionVector> getIsoform(String id) {
		Transcript t = gtf.getTranscript(id);
		// Transcript lookup goes through the parent gene id, so the returned region is the whole
		// gene, not just this isoform.
		return Pair.create(getRegionById(t.parentGene.id), t.getRegionVector(true));
	}
	
	@Override
	public Pair<MultiIsoformRegion, RegionVector> getCoding(String id) {
		Protein p = gtf.getProtein(id);
		return Pair.create(getRegionById(p.parentTranscript.parentGene.id), p.getCodingRegionVector(true));
	}
	
	public static void main(String[] args) {
		SimpleOptionParser cmd = new SimpleOptionParser("org","gtf","o","src","gedi");
		cmd.setFile("gtf");
		cmd.setDefault("src","unspecified");
		cmd.setOptional("org","gtf");
		cmd.setSwitches("gedi");
		
		if (!OptionParser.parseParams(args, true, false, true, true, cmd))
			return;
		
		String src = cmd.getValue("src");
		
		File gtf = cmd.getOptionalFile("gtf");
		// An explicit GTF file wins; the organism's configured annotation is used only when no
		// file is given.
		GTFAnnotation g = gtf!=null?new GTFAnnotation(gtf):ConfigManager.getGenomicOrganism(cmd.getValue("org")).getAnnot();
		
		
		PrintWriter pw = cmd.getWriter("o");
		
		// With the gedi switch, the method writes transcript locations and returns before any
		// region records are written.
		if (cmd.isSet("gedi")) {
			
			ObjectGetter.apply(g.getGenes(), _g->{
				for (Transcript t : _g.transcripts.values())
					TableToGediLocations.writeLocation(pw, t.id, _g.chr, _g.strand, "transcript", t.getRegionVector(true));
			});
			
			pw.close();
			return;
		}
		
		
		MultiIsoformRegionWriter mirw = new MultiIsoformRegionWriter(pw,false);
		
		ObjectGetter.apply(g.getGenes(), 
			_g->{
				mirw.write(_g, src);
			});
		
		pw.close();
		
		
	}
	
	
}
