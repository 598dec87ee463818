package mapping;

import genome.GTFAnnotation;
import genome.GenomicUtils;
import genome.Organism;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * the genes of an organism's annotation as mapped entities, indexed in the order of their stable
 * ids
 */
public class Mapping
{
	GTFAnnotation annot;
	Vector<MappedEntity> entities = new Vector<MappedEntity>();
	HashMap<String, MappedEntity> id2entity = new HashMap<String, MappedEntity>();

	public Mapping(Organism org)
	{
		annot = org.getAnnot();
		Vector<GTFAnnotation.GeneLookupInfo> genes = new Vector<GTFAnnotation.GeneLookupInfo>();
		for (Iterator<GTFAnnotation.GeneLookupInfo> it = annot.getInfos(); it.hasNext();)
			genes.add(it.next());
		// Sorting by stable id makes idx the same for the same annotation, whatever order getInfos
		// yields.
		Collections.sort(genes, (a, b) -> a.gene.compareTo(b.gene));
		for (GTFAnnotation.GeneLookupInfo gli : genes) {
			// A gene without a name takes its stable id as symbol.
			MappedEntity me = new MappedEntity(entities.size(), gli.gene, gli.name != null ? gli.name : gli.gene);
			entities.add(me);
			// A duplicate stable id would stay twice in entities, but only the later one in the
			// lookup.
			id2entity.put(me.stable_id, me);
		}
	}

	/** the entity of a stable id, null if unknown */
	public MappedEntity getEntity(String id)
	{
		return id2entity.get(id);
	}

	/** description (biotype and location) and links of an entity */
	public EntityInfo loadAttribs(MappedEntity me)
	{
		GTFAnnotation.GeneLookupInfo gli = annot.getGeneInfo(me.stable_id);
		// An id the annotation does not know gives an empty description but still both links.
		EntityInfo ei = new EntityInfo(gli == null ? "" : String.format("%s, %s:%d-%d (%c)", gli.biotype, gli.chr, gli.start, gli.end, GenomicUtils.getStrand(gli.strand)));
		ei.links.add(new ExternalDbLink("Ensembl", "https://www.ensembl.org/id/" + me.stable_id));
		ei.links.add(new ExternalDbLink("NCBI", "https://www.ncbi.nlm.nih.gov/gene/?term=" + me.symbol));
		return ei;
	}
}
