package mapping;

/** an entity (gene) of a mapping: its index in the mapping, stable id and symbol */
public class MappedEntity
{
	int idx;
	String stable_id;
	String symbol;

	public MappedEntity(int idx, String stable_id, String symbol)
	{
		this.idx = idx;
		this.stable_id = stable_id;
		this.symbol = symbol;
	}

	/**
	 * idx is the position of the entity in Mapping's entity vector.
	 */
	public int idx()
	{
		return idx;
	}

	public String getStableId()
	{
		return stable_id;
	}

	public String getSymbol()
	{
		return symbol;
	}

	@Override
	public String toString()
	{
		// e.g. stable id G1 with symbol ABC prints as G1(ABC).
		return stable_id + "(" + symbol + ")";
	}
}
