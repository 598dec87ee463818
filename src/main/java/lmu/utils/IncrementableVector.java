package lmu.utils;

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

	public IncrementableVector(Vector<Integer> dims)
	{
		this.dims = dims;
		current = new Vector<Integer>();
		for(int d : dims)
		{
			if(d <= 0)
			{
				current = null;
				break;
			}
			current.add(0);
		}
	}

	@Override
	public boolean hasNext()
	{
		return current != null;
	}

	@Override
	public Vector<Integer> next()
	{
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
		if(i < 0)
			current = null;
		return rv;
	}
}
