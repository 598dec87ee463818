package lmu.utils;

import java.util.Arrays;

/**
 * The first prime numbers, found by trial division and kept for later calls.
 */
public class PrimeGenerator
{
	static int[] primes = {2};

	/** the first n primes: 2,3,5,7,... */
	public static synchronized int[] getPrimes(int n)
	{
		if(n > primes.length)
		{
			// Grows at least twofold so calls asking for one more prime do not search each time.
			int[] p = Arrays.copyOf(primes, Math.max(n, 2*primes.length));
			int num = primes.length;
			for(int c = p[num-1]+1; num < p.length; c++)
			{
				boolean prime = true;
				for(int i=0; prime && p[i]*p[i] <= c; i++)
					prime = c % p[i] != 0;
				if(prime)
					p[num++] = c;
			}
			primes = p;
		}
		// A copy, so callers cannot alter the cache.
		return Arrays.copyOf(primes, n);
	}
}
