/*
 * Pairs an organism with its gene Mapping, which the constructor builds once from the organism's
 * annotation. The accessors hand out the mapping's own entity vector and id map rather than
 * copies, so any change to them alters the mapping.
 */
package mapping;

import genome.Organism;

import java.util.HashMap;
import java.util.Vector;

/** the gene mapping of an organism */
public class OrganismMapping
{
	Organism org;
	Mapping genes;

	public OrganismMapping(Organism org)
	{
		this.org = org;
		genes = new Mapping(org);
	}

	public Organism getOrganism()
	{
		return org;
	}

	public Mapping getMapping()
	{
		return genes;
	}

	public Vector<MappedEntity> getEntities()
	{
		return genes.entities;
	}

	public HashMap<String, MappedEntity> getStableIdLookup()
	{
		return genes.id2entity;
	}

	public MappedEntity getMappedEntity(String id)
	{
		return genes.getEntity(id);
	}

	@Override
	public String toString()
	{
		return org.getName() + ": " + genes.entities.size() + " genes";
	}
}
