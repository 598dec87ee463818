package lmu.utils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

/**
 * Iterates all index vectors v with 0 <= v[i] < dims[i], counting like an odometer (last
 * position fastest): dims (2,2) gives [0,0],[0,1],[1,0],[1,1].
 */
public class IncrementableVector implements Iterator<Vector<Integer>>
{
	Vector<Integer> dims;
	Vector<Integer> current;
	// odometer form: v steps from startdimensions to dimensions (exclusive) in each position
	public Vector<Integer> v = new Vector<Integer>(), startdimensions = new Vector<Integer>(), dimensions;

	public IncrementableVector(int[] dims)
	{
		this(new Vector<Integer>(Arrays.stream(dims).boxed().toList()));
	}

	public IncrementableVector(Vector<Integer> dims)
	{
		this.dims = dims;
		dimensions = new Vector<Integer>(dims);
		setNumDimensions(dims.size());
		current = new Vector<Integer>();
		for(int d : dims)
		{
			// Any dimension of 0 or less makes the space empty, so hasNext is false from the
			// start. An empty dims vector yields one empty vector.
			if(d <= 0)
			{
				current = null;
				break;
			}
			current.add(0);
		}
	}

	/** keeps the first n positions, new ones range over 0 only */
	public void setNumDimensions(int n)
	{
		// Surplus positions are dropped; added ones get the range [0,1).
		dimensions.setSize(Math.min(n, dimensions.size()));
		while(dimensions.size() < n)
			dimensions.add(1);
		startdimensions.setSize(n);
		v.setSize(n);
		for(int i = 0; i < n; i++)
		{
			// setSize pads with null, so existing start values are kept and new ones start at 0.
			if(startdimensions.get(i) == null)
				startdimensions.set(i, 0);
			v.set(i, startdimensions.get(i));
		}
	}

	public void setDimensionRange(int i, int start, int end)
	{
		startdimensions.set(i, start);
		dimensions.set(i, end);
	}

	public void reset()
	{
		for(int i = 0; i < v.size(); i++)
			v.set(i, startdimensions.get(i));
	}

	/** steps v on (last position fastest); false, with v back at the start, after the last one */
	public boolean increment()
	{
		for(int i = v.size()-1; i >= 0; i--)
		{
			if(v.get(i)+1 < dimensions.get(i))
			{
				v.set(i, v.get(i)+1);
				return true;
			}
			// A position past its end goes back to its start and carries into the position to its
			// left.
			v.set(i, startdimensions.get(i));
		}
		return false;
	}

	public String getSpaceInfo()
	{
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < v.size(); i++)
			sb.append(String.format("%d:[%d-%d) ", i, startdimensions.get(i), dimensions.get(i)));
		return sb.toString().trim();
	}

	@Override
	public boolean hasNext()
	{
		return current != null;
	}

	@Override
	public Vector<Integer> next()
	{
		// A copy is returned, so later steps do not change vectors handed out before.
		Vector<Integer> rv = new Vector<Integer>(current);
		int i = current.size()-1;
		for(; i>=0; i--)
		{
			if(current.get(i)+1 < dims.get(i))
			{
				current.set(i, current.get(i)+1);
				break;
			}
			current.set(i, 0);
		}
		// i < 0 means every position wrapped, so the vector just returned was the last one.
		if(i < 0)
			current = null;
		return rv;
	}
}
