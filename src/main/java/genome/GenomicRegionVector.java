/*
 * Extends a region vector with genomic annotation: identifier, chromosome, strand, source, type,
 * gene and symbol. It can be built from a given set of regions, from a transcript's regions, or
 * from a protein's coding regions, each added through addRegion. The instance serialize method
 * writes id, chromosome, strand, source and type before the base regions, and deserialize reads
 * them back in that same order. GVSerializer hands both to MapDB's Serializer interface. Gene and
 * symbol are not written, so a deserialized vector has them null.
 */
package genome;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;

import lmu.utils.ObjectGetter;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;

import org.mapdb.Serializer;

public class GenomicRegionVector  extends RegionVector   {
	public String id = null;
	public String symbol = null;
	public String src = null;
	public String type = null;
	public String chr;
	public Boolean strand;
	public String gene = null;
	
	public GenomicRegionVector(String id, String chr, Boolean strand, Collection<Region1D> regions) {
		this.id = id;
		this.chr = chr;
		this.strand = strand;
		ObjectGetter.apply(regions, _r -> addRegion(_r));
	}
	
	/**
	 * Fills every annotation field from the transcript and its parent gene; the type is the
	 * biotype prefixed with "transcript:".
	 */
	public GenomicRegionVector(Transcript t) {
		id = t.id;
		src = "ensembl";
		type = "transcript:" + t.biotype;
		chr = t.parentGene.chr;
		gene = t.parentGene.id;
		strand = t.parentGene.strand;
		symbol = t.parentGene.name;
		ObjectGetter.apply(t.getRegionVector(true).getRegions(), _r -> addRegion(_r));
	}
	
	public GenomicRegionVector(Protein p) {
		id = p.id;
		src = "ensembl";
		type = "protein_coding";
		chr = p.parentTranscript.parentGene.chr;
		gene = p.parentTranscript.parentGene.id;
		strand = p.parentTranscript.parentGene.strand;
		symbol = p.parentTranscript.parentGene.name;
		ObjectGetter.apply(p.getCodingRegionVector(true).getRegions(), _r -> addRegion(_r));
	}
	
	
	public GenomicRegionVector(String id,  String chr, boolean strand, RegionVector rv) {
		this(id,chr,strand,rv.getRegions());
	}
	
	public void setType(String type) { this.type = type; }
	public String getType() { return type; } 
	
	public void setSrc(String src) { this.src = src; }
	public String getSrc() { return src; }
	
	public void setId(String id) { this.id = id; }
	public String getGene() { return gene; }
	public String getId() { return id; }
	public String getChr() { return chr; }
	public Boolean getStrand() { return strand; }
	
	public String toString() {
		return String.format("%s on %s(%c) %s", id, chr, GenomicUtils.getStrand(strand), super.toString());
	}
	
	public void serialize(DataOutput out) throws IOException {
		out.writeUTF(id);
		out.writeUTF(chr);
		// The Boolean strand is unboxed here, so it must be non-null before serializing.
		out.writeBoolean(strand);
		// A null source or type is written as "", so after a round trip it reads back as "", not
		// null.
		out.writeUTF(src == null ? "" : src);
		out.writeUTF(type == null ? "" : type);
		super.serialize(out);
	}
	
	public static GenomicRegionVector deserialize(DataInput in, int available) throws IOException {
		String id = in.readUTF();
		String chr = in.readUTF();
		Boolean strand = in.readBoolean();
		String src = in.readUTF();
		String type = in.readUTF();
		RegionVector rv = RegionVector.deserialize(in,available);
		// Rebuilds through the region-vector constructor, which adds each deserialized region in
		// turn.
		GenomicRegionVector grv = new GenomicRegionVector(id,chr,strand.booleanValue(),rv);
		grv.setSrc(src);
		grv.setType(type);
		return grv;
	}

	public static class GVSerializer implements Serializer<GenomicRegionVector>, Serializable {
		public int fixedSize() {
			// A fixed size of -1 tells MapDB that records have variable length.
			return -1;
		}
		public void serialize(DataOutput out, GenomicRegionVector grv) throws IOException {
			grv.serialize(out);
		}
		public GenomicRegionVector deserialize(DataInput in, int available) throws IOException {
			return GenomicRegionVector.deserialize(in,available);
		}
	}
	
	static GVSerializer SERIALIZER = new GVSerializer();
	
	public static GVSerializer getSerializer() {
		return SERIALIZER;
	}
}
