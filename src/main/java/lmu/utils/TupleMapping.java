/*
 * Map keyed by the tuple of values that ReflectedObject getters read from each object, so objects
 * with equal extracted fields share one entry. The getters are given directly or built lazily from
 * field expressions on first use. getValues fills one shared key array. put copies that array into
 * a fresh Tuple for storage, while get and remove copy it into one reused lookup Tuple. Every call
 * therefore overwrites the same key array and lookup tuple.
 */
package lmu.utils;

import java.util.Collection;
import java.util.HashMap;

public class TupleMapping<A,B>
{
	HashMap<Tuple<A>,B> data = new HashMap<Tuple<A>,B>();
	Tuple<A> lookup = null;
	ReflectedObject[] refobjs;
	String[] defs;
	Object[] key;
	
	public TupleMapping(ReflectedObject... fields_refobjs)
	{
		this.refobjs = fields_refobjs;
	}
	
	public TupleMapping(String... fields)
	{
		this.defs = fields;
	}
	
	public Object[] getValues(A data)
	{
		if(refobjs == null)
		{
			// Built on first use from the expression strings; later calls reuse these getters.
			refobjs = new ReflectedObject[defs.length];
			for(int i=0;i<defs.length;i++)
				refobjs[i] = new ReflectedObject(defs[i]);
		}

		if(key==null)
		{
			// key and lookup are allocated once, sized by the number of getters.
			key = new Object[refobjs.length];
			lookup = new Tuple<A>(key.length);
		}
		
		for(int i=0;i<refobjs.length;i++)
			key[i] = refobjs[i].get(data);
		
		// The returned array is the shared one and is overwritten by the next call, which is why
		// put copies it into a new Tuple.
		return key;
	}
	
	public void put(A a,B value)
	{
		put(a,value,true);
	}
	
	
	public void put(A a,B value,boolean saveKey)
	{
		Object[] values = getValues(a);
		Tuple<A> t = new Tuple<A>(values.length);
		// The attached object is not part of Tuple equality, so it never affects lookups.
		if(saveKey)
			t.setValue(a);
		for(int i=0;i<values.length;i++)
			t.set(i,values[i]);
		data.put(t,value);
	}
	
	
	public B _get(A a, boolean remove)
	{
		Object[] values = getValues(a);
		for(int i=0;i<values.length;i++)
			lookup.set(i, values[i]);
		B b = data.get(lookup);
		if(b!=null && remove)
			data.remove(lookup);
		return b;
	}
	
	public B get(A a)
	{
		return _get(a,false);
	}
	
	public int size()
	{
		return data.size();
	}

	public boolean isEmpty()
	{
		return size()==0;
	}
	
	/**
	 * A key mapped to a null value reports false here.
	 */
	public boolean containsKey(A key)
	{
		return get(key)!=null;
	}
	
	public boolean containsValue(B value)
	{
		return data.containsValue(value);
	}
	
	public B remove(A key)
	{
		return _get(key, true);
	}
	
	public void clear()
	{
		data.clear();
	}
	
	public Collection<B> values()
	{
		return data.values();
	}
}
