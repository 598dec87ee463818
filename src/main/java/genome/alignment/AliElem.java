/*
 * Holds one sequence row of a MAF alignment block: organism, chromosome, start, size, strand,
 * source length and aligned text. Rows are parsed from and written back as s lines. getGlob2Loc
 * lazily builds the column and position maps that getFirstMapped and getGlobalPositions read, so
 * those two methods call it first.
 */
package genome.alignment;

import genome.GenomicUtils;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Vector;

import lmu.utils.FileUtils;
import lmu.utils.ObjectGetter;

public class AliElem
	{
		String org;
		String chr;
		boolean strand;
		int start;
		int length;
		int chrlength;
		int aligned_length;
		String info;

		public AliElem( final String org, final String chr, final boolean strand )
		{
			this.org = org;
			this.chr = chr;
			this.strand = strand;
		}

		/**
		 * Parses a whitespace-split line through the static FileUtils.converter, which is loaded
		 * with this line's fields before they are read by index; field 1 is split at dots into
		 * organism and chromosome.
		 */
		public AliElem( final String l )
		{
			final FileUtils.Converter c = FileUtils.converter;
			c.set( l.split( "\\s+" ) );
			final String[] sp = c.toString( 1 ).split( "\\." );
			this.org = sp[0];
			this.chr = sp[1];
			this.start = c.toInt( 2 );
			this.length = c.toInt( 3 );
			this.strand = GenomicUtils.getStrand( c.toString( 4 ) );
			this.chrlength = c.toInt( 5 );
			this.info = c.toString( 6 );
			// Counts only the uppercase letters of the aligned text.
			this.aligned_length = ObjectGetter.filteredSize( ObjectGetter.mapIndex( this.info.length(), _i -> this.info.charAt( _i ) ), _c -> _c >= 'A' && _c <= 'Z' );
		}

		public void write( final PrintWriter pw )
		{
			pw.printf( "s %s.%s\t%d\t%d\t%c\t%d\t%s\n", this.org, this.chr, this.start, this.length, GenomicUtils.getStrand( Boolean.valueOf( this.strand ) ), this.chrlength, this.info );
		}

		HashMap<Integer, Integer> glob2local = null;
		Vector<Integer> local2global = null;

		/**
		 * Walks the text once. A '-' column gets null in local2global; any other column gets start
		 * plus the count of earlier non-gap characters, recorded in both maps. For start 100 and
		 * text AC-G, columns 0, 1 and 3 map to 100, 101 and 102.
		 */
		public HashMap<Integer, Integer> getGlob2Loc()
		{
			if ( this.glob2local != null )
				return this.glob2local;
			this.local2global = new Vector<>();
			this.glob2local = new HashMap<>();
			int offset = 0;
			for ( int i = 0; i < this.info.length(); i++ )
			{
				if ( this.info.charAt( i ) == '-' )
					this.local2global.add( null );
				else
				{
					this.local2global.add( this.start + offset );
					this.glob2local.put( this.start + offset, i );
					offset++;
				}
			}
			return this.glob2local;
		}

		/**
		 * Returns the position of the first listed column that is not a gap, stopping at the first
		 * column beyond the text; returns -1 if none is found.
		 */
		public int getFirstMapped( final Vector<Integer> poslist )
		{
			getGlob2Loc();
			for ( final int p : poslist )
			{
				if ( p >= this.local2global.size() )
					break;
				final Integer rv = this.local2global.get( p );
				if ( rv != null )
					return rv;
			}
			return -1;
		}

		public Vector<Integer> getGlobalPositions( final Vector<Integer> poslist )
		{
			getGlob2Loc();
			// Columns beyond the text or on gaps yield null, so the result stays aligned with
			// poslist.
			return ObjectGetter.map( poslist, _p -> _p >= this.local2global.size() ? null : this.local2global.get( _p ) );
		}

		public String getString( final Vector<Integer> poslist )
		{
			final StringBuffer sb = new StringBuffer();
			for ( final int p : poslist )
			{
				// Out-of-range columns become spaces, so the string keeps poslist's length.
				if ( p >= this.info.length() )
				{
					sb.append( ' ' );
					continue;
				}
				sb.append( this.info.charAt( p ) );
			}
			return sb.toString();
		}

		@Override
		public String toString()
		{
			return String.format( "%s %s%c:%d-%d", this.org, this.chr, GenomicUtils.getStrand( Boolean.valueOf( this.strand ) ), this.start, this.start + this.length );
		}
	}
