/*
 * Fixed-length array of mixed values, used as a hash-map key and sort key, plus an optional
 * attached value of type A. equals, hashCode and compareTo look only at the array, never at the
 * attached value. hashCode is cached in a field that set resets, and weights each position's hash
 * by primes from PrimeGenerator chosen at construction. Typed getters convert or cast a single
 * position. Static helpers build tuples from arrays and collections, count which tuples hold each
 * field value, and sort vectors of tuples by a field.
 */
package lmu.utils;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

public class Tuple<A> implements Comparable<Tuple<A>>
{
	A value;
	/**
	 * -1 marks the cached hash as not yet computed; every set puts it back to -1.
	 */
	int hashcode = -1;
	Object[] values;
	
	
	public void setValue(A value)
	{
		this.value = value;
	}
	
	public A getValue()
	{
		return value;
	}
	
	public Object[] values()
	{
		return values;
	}

	public int cardinality()
	{
		return values.length;
	}
	
	public Object get(int i)
	{
		return values[i];
	}
	
	public File getAsFile(int i)
	{
		Object o = get(i);
		if(o instanceof File)
			return (File)o;
		else if(o instanceof String)
			return new File((String)o);
		throw new RuntimeException("dunno how to convert "+o+" to file!");
	}

	public double getAsDouble(int i)
	{
		// A value that NumUtils cannot turn into a Double yields NaN instead of null.
		Double d = NumUtils.convertNumber(get(i), Double.class);
		if(d == null)
			d = Double.NaN;
		return d;
	}
	
	public int getAsInt(int i)
	{
		try
		{
			return NumUtils.convertNumber(get(i), Integer.class);
		}
		catch(Exception e)
		{
			// A failed conversion is rethrown with the offending value and the whole tuple in the
			// message.
			throw new RuntimeException("error while converting "+get(i)+" to int! tuple was:"+this,e);
		}
	}
	
	public Boolean getAsBool(int i)
	{
		return (Boolean)get(i);
	}
	
	public String getAsString(int i)
	{
		return (String)get(i);
	}


	/* doing stuff for performance speed up of hashcode computation.. */
	int[] key_primes;
	int[] mod_primes;
	
	public Tuple(int size)
	{
		key_primes = PrimeGenerator.getPrimes(size);
		// hashCode reads mod_primes[i+1] for positions up to size-1, so this array needs size+1
		// entries.
		mod_primes = PrimeGenerator.getPrimes(size+1); // one more than tuple cardinality
		values = new Object[size];
	}
	
	public Tuple(Object... values)
	{
		this(values.length);
		for(int i=0;i<values.length;i++)
			set(i, values[i]);
	}

	@SuppressWarnings("unchecked")
	public <B> B getConverted(int i)
	{
		return (B)get(i);
	}
	
	@SuppressWarnings(
	{ "rawtypes", "unchecked" })
	public static <A,B extends Collection<Tuple>> Vector<Pair<Integer,A>> getCountMap(B c, boolean sorted, boolean asc, int... fields)
	{
		int idx = 0;
		HashMap<A,HashSet<Integer>> m = new HashMap<A,HashSet<Integer>>();
		for(Tuple t : c)
		{
			for(int fidx : fields)
			{
				A o = (A)t.get(fidx);
				HashSet<Integer> hs = m.get(o);
				if(hs == null)
					m.put(o,hs=new HashSet<Integer>());
				hs.add(idx);
			}
			idx++;
		}
		Vector<Pair<Integer,A>> v = Pair.getSizes(m);
		if(sorted)
		{
			Collections.sort(v);
			if(!asc)
				Collections.reverse(v);
		}
		return v;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void sortBy(Vector<Tuple> v, int field, boolean asc)
	{
		ObjectGetter.<Tuple,Comparable>sortBy(v,(t)->t.get(field),asc);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public int compareTo(Tuple<A> o)
	{

        // Shorter tuples order first; positions are compared only when the lengths are equal.
        int diff = this.cardinality()-o.cardinality();
        if(diff != 0)
            return diff;
		for(int i=0;i<values.length;i++)
		{
			if(this.values[i] == null && o.values[i] == null)
				continue;
			else if(this.values[i] != null && o.values[i] != null)
			{
				// Non-Comparable values fall back to the difference of their hash codes.
				if(this.values[i] instanceof Comparable)
					diff = ((Comparable)this.values[i]).compareTo(((Comparable)o.values[i]));
                else
                    diff = this.values[i].hashCode() - o.values[i].hashCode();
				if(diff != 0)
					return diff;
			}
			else
				return this.values[i] == null ? -1 : 1;
		}
        return diff;
	}

	@Override
	public Tuple<A> clone()
	{
		// Copies are shallow, and the attached value is not carried over to the clone.
		Tuple<A> t = new Tuple<A>(values.length);
		for(int i=0;i<values.length;i++)
			t.set(i,values[i]);
		return t;
	}
	
	public Object set(int i, Object o)
	{
		values[i] = o;
		hashcode = -1;
		return o;
	}
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<values.length;i++)
		{
			if(i > 0)
				sb.append(',');
			sb.append(""+values[i]);
		}
		return "("+sb.toString()+")";
	}
	
	/**
	 * True when both tuples have the same length and null count and each non-null value here
	 * appears somewhere in t. Only membership is checked, so (a,a,b) and (a,b,b) count as equal.
	 */
	public boolean equalsUnOrdered(Tuple t)
	{
		if(t.values.length != values.length)
			return false;
		
		int num_nulls = 0;
		int num_nulls_t = 0;
		for(int i=0;i<values.length;i++)
		{
			if(t.values[i] == null)
				num_nulls_t++;
			if(values[i] == null)
				num_nulls++;
		}
		if(num_nulls != num_nulls_t)
			return false;
		for(int i=0;i<values.length;i++)
		{
			if(values[i] != null)
			{
				boolean found = false;
				for(int j=0;!found && j<t.values.length;j++)
				{
					if(t.values[j] != null)
						found = t.values[j].equals(values[i]);
				}
				if(!found)
					return false;
			}
		}
		return true;
	}
	
	public boolean equals(Object o)
	{
		if(!(o instanceof Tuple))
			return false;
		
		Tuple t = (Tuple)o;
		if(t.values.length != values.length)
			return false;
		
		for(int i=0;i<values.length;i++)
		{
			if(values[i] == null && t.values[i] == null)
				continue;
			else if(values[i] != null && t.values[i] != null)
			{
				if(!values[i].equals(t.values[i]))
					return false;
			}
			else
				return false;
		}
		return true;
	}
	
	/**
	 * Returns the cached sum when present; otherwise sums, over non-null positions, the key prime
	 * times the value's hash taken modulo the next prime.
	 */
	public int hashCode()
	{
		if(hashcode >= 0)
			return hashcode;
		hashcode = 0;
		for(int i=0;i<values.length;i++)
		{
			if(values[i] != null)
			{
				hashcode += key_primes[i]*(values[i].hashCode() % mod_primes[i+1]);
			}
		}
		return hashcode;
	}
	
	public static <A> Tuple toTuple(int[] keys)
	{
		// Each int is boxed to an Integer, so the result equals a tuple built from Integer
		// objects.
		Tuple t = new Tuple(keys.length);
		for(int i=0;i<keys.length;i++)
			t.set(i,keys[i]);
		return t;
	}
	
	public static <A> Tuple toTuple(A... keys)
	{
		Tuple t = new Tuple(keys.length);
		for(int i=0;i<keys.length;i++)
			t.set(i, keys[i]);
		return t;
	}
	
	public static <A> Tuple tupleFromCollection(Collection<A> c)
	{
		Tuple t = new Tuple(c.size());
		Iterator<A> it = c.iterator();
		int idx = 0;
		// Positions follow the collection's iteration order.
		while(it.hasNext())
			t.set(idx++, it.next());
		return t;
	}
	
}
