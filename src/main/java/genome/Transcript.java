/*
 * Converts between transcript positions, counted along the concatenated exons, and exon
 * coordinates for one transcript of a gene. Exons are appended with addExon, and getLength later
 * sorts them in place and caches the length, the first start, the last end and the per-exon
 * offsets. getStart2Exon caches (offset, exon) pairs that the binary searches in the position
 * converters depend on. getRegionVector caches the exon regions both as built and as converted by
 * GenomicUtils.toGlobal. Exon ends are inclusive, so every region built here uses end + 1 as its
 * exclusive bound.
 */
package genome;

import java.util.Collections;
import java.util.Set;
import java.util.Vector;

import lmu.utils.FRuntimeException;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.VectorUtils;

public class Transcript
{

	/**
	 * Pairs the exons on either side of an intron with their transcript; toString reads the
	 * transcript id, so t must be non-null when it is printed.
	 */
	public static class TranscriptIntron
	{
		Exon pre_exon = null;
		Exon post_exon = null;
		Transcript t;

		public TranscriptIntron( final Transcript t, final Exon pre, final Exon post )
		{
			this.pre_exon = pre;
			this.post_exon = post;
			this.t = t;
		}

		@Override
		public String toString()
		{
			return String.format( "intron in transcript %s between exons: %s and %s", t.id, "" + pre_exon, "" + post_exon );
		}
	}

	/**
	 * Ties one exon to the transcript it belongs to, so the two can be passed and printed
	 * together.
	 */
	public static class TranscriptExon
	{
		Exon exon;
		Transcript transcript;

		public TranscriptExon( final Exon e, final Transcript t )
		{
			this.exon = e;
			this.transcript = t;
		}

		@Override
		public String toString()
		{
			return "exon: " + exon + " in transcript: " + transcript;
		}
	}

	/**
	 * Lazily built list of (transcript offset of the exon's first base, exon), in exon list order;
	 * null until getStart2Exon first runs.
	 */
	Vector<Pair<Integer, Exon>> start2exon = null;

	/**
	 * Pairs each exon, in the list's current order, with the running sum of the lengths before it;
	 * exon lengths 100 and 50 give offsets 0 and 100. The list is cached on the first call, so
	 * exons sorted or added later are not reflected in it.
	 */
	synchronized Vector<Pair<Integer, Exon>> getStart2Exon()
	{
		if ( this.start2exon != null )
			return this.start2exon;
		this.start2exon = new Vector<>();
		int start = 0;
		for ( final Exon e : getExons() )
		{
			this.start2exon.add( Pair.create( start, e ) );
			start += e.getLength();
		}
		return this.start2exon;
	}

	/**
	 * Returns (exon index, exon coordinate) for a transcript position by binary searching the
	 * cached offsets. An exact hit picks that exon; otherwise the entry before the reported index
	 * is taken.
	 */
	Pair<Integer, Integer> getExonIdxAndGenePosition( final int pos )
	{
		final Pair<Boolean, Integer> p = VectorUtils.binarySearch( getStart2Exon(), pos, ( VectorUtils.Comparator2<Pair<Integer, Exon>, Integer> ) ( _p, _i ) -> Integer.compare( _p.getFirst(), _i ) );
		// With offsets 0 and 100, pos 100 matches exactly and maps to the second exon's start,
		// while pos 120 falls back to the entry with offset 100 and maps to that exon's start +
		// 20.
		final int exidx = p.getFirst() ? p.getSecond() : p.getSecond() - 1;
		// A position with no offset at or below it, such as a negative one, has no exon and is
		// reported together with the regions and the search result.
		if ( exidx < 0 )
		{
			throw new FRuntimeException( "requested pos %d in transcript: %s, start2exon: %s binary search: %s\n", pos, getRegionVector( false ), getStart2Exon(), p );
		}
		// start2exon is read directly because getStart2Exon above has already filled it.
		final Exon ex = this.start2exon.get( exidx ).getSecond();
		final int rel_pos = pos - this.start2exon.get( exidx ).getFirst();
		return Pair.create( exidx, ex.start + rel_pos );
	}

	/**
	 * @return null in case it does not map
	 */
	public Integer getTranscriptPos( final int gene_pos )
	{
		// Inverse of getGenePos: searches by exon start coordinate instead of by offset, so that
		// the last exon starting at or before gene_pos is chosen.
		final Pair<Boolean, Integer> p = VectorUtils.binarySearch( getStart2Exon(), gene_pos, ( VectorUtils.Comparator2<Pair<Integer, Exon>, Integer> ) ( pe, _i ) -> Integer.compare( pe.getSecond().start, _i ) );
		final int idx = p.getFirst() ? p.getSecond() : p.getSecond() - 1;
		if ( idx < 0 )
			return null;
		final Pair<Integer, Exon> within = this.start2exon.get( idx );
		// Positions past the chosen exon's inclusive end lie in an intron or after the last exon
		// and do not map; end + 1 itself is accepted and maps to one past that exon's last
		// transcript position.
		if ( gene_pos > within.getSecond().end + 1 )
			return null;
		// An exon starting at 500 with offset 100 maps gene_pos 510 to 110.
		final int diff = gene_pos - within.getSecond().start;
		return within.getFirst() + diff;
	}

	public int getGenePos( final int pos )
	{
		return getExonIdxAndGenePosition( pos ).getSecond();
	}

	/**
	 * Each transcript region is split separately, so a region spanning an intron adds several exon
	 * pieces to the result.
	 */
	public RegionVector toGeneRegions( final RegionVector transcript_regions )
	{
		final RegionVector rv = new RegionVector();
		for ( final Region1D r : transcript_regions.getRegions() )
		{
			rv.addRegions( getGeneRegions( r.getX1(), r.getX2() ) );
		}
		return rv;
	}

	/**
	 * Splits the half-open transcript interval [start, end) into exon pieces: a partial first
	 * piece, every exon strictly between, and a partial last piece.
	 */
	public Vector<Region1D> getGeneRegions( final int start, final int end )
	{
		final Pair<Integer, Integer> ex1 = getExonIdxAndGenePosition( start );
		Pair<Integer, Integer> ex2 = getExonIdxAndGenePosition( end );
		// An end that lands exactly on an exon's start is an exclusive bound, so it is moved to
		// one past the previous exon's end. This avoids an empty piece in the next exon. With
		// exons 1000-1099 and 2000-2049, end 100 maps to 2000 and becomes (0, 1100).
		if ( ex2.getSecond() == this.start2exon.get( ex2.getFirst() ).getSecond().start )
			ex2 = Pair.create( ex2.getFirst() - 1, this.exons.get( ex2.getFirst() - 1 ).end + 1 );
		// Both ends in one exon give a single region; start 50 and end 100 in the example yield
		// 1050-1100.
		if ( ex1.getFirst() - ex2.getFirst() == 0 )
		{
			return ObjectGetter.toVector( new Region1D( ex1.getSecond(), ex2.getSecond(), null ) );
		}
		// Start 50 and end 120 in the example yield 1050-1100 from the first exon and 2000-2020
		// from the last.
		final Vector<Region1D> rv = ObjectGetter.toVector( new Region1D( ex1.getSecond(), this.start2exon.get( ex1.getFirst() ).getSecond().end + 1, null ) );
		for ( int i = ex1.getFirst() + 1; i < ex2.getFirst(); i++ )
		{
			final Exon ex = this.start2exon.get( i ).getSecond();
			rv.add( new Region1D( ex.start, ex.end + 1 ) );
		}
		rv.add( new Region1D( this.start2exon.get( ex2.getFirst() ).getSecond().start, ex2.getSecond(), null ) );
		return rv;
	}

	String tr_type = "mRNA";
	public Protein protein = null;
	public String id;
	public String biotype;
	public String source;
	public Set<String> tags;
	public Gene parentGene = null;

	/**
	 * Total exon length cached by getLength, -1 before then; trans_start and trans_end receive the
	 * first exon's start and the last exon's inclusive end after sorting.
	 */
	int length = -1;
	int trans_start;
	int trans_end;
	RegionVector g_rv = null, l_rv = null;

	/**
	 * Builds one half-open region per exon and converts the set with GenomicUtils.toGlobal against
	 * the parent gene. Both vectors are labelled with the transcript id and cached together, so
	 * later calls with either flag return the stored vector.
	 */
	public synchronized RegionVector getRegionVector( final boolean global )
	{
		final RegionVector rv = global ? this.g_rv : this.l_rv;
		if ( rv != null )
			return rv;
		final RegionVector local = new RegionVector();
		for ( final Exon e : getExons() )
			local.addRegion( new Region1D( e.start, e.end + 1, null ) );
		this.l_rv = local;
		this.g_rv = GenomicUtils.toGlobal( local, this.parentGene );
		local.setObject( "" + this.id );
		g_rv.setObject( "" + this.id );
		return global ? this.g_rv : this.l_rv;
	}

	/**
	 * getLength is called only so that exons are sorted and trans_start is set.
	 */
	public int getStart()
	{
		getLength();
		return this.trans_start;
	}

	/**
	 * Converts through GenomicUtils.toGlobal using the parent gene; getAbsoluteEnd does the same
	 * for the inclusive end.
	 */
	public int getAbsoluteStart()
	{
		final int s = getStart();
		return GenomicUtils.toGlobal( s, this.parentGene );
	}

	public int getAbsoluteEnd()
	{
		final int e = getEnd();
		return GenomicUtils.toGlobal( e, this.parentGene );
	}

	public int getEnd()
	{
		getLength();
		return this.trans_end;
	}

	@Override
	public String toString()
	{
		return String.format( "transcript: %s protein: %s ", this.id, this.protein == null ? "NONE" : this.protein.id );
	}

	/**
	 * Computes the length once. It sorts the exons in place by their natural order, records the
	 * first start and last end, and appends each exon's cumulative offset to relative_starts,
	 * which getRegions reads.
	 */
	public synchronized int getLength()
	{
		if ( this.length > 0 )
			return this.length;
		this.length = 0;
		// A transcript without exons cannot have a length and throws.
		if ( this.exons.size() == 0 )
			throw new RuntimeException( "no exons found to transcript: " + this.id );
		Collections.sort( this.exons );
		this.trans_start = this.exons.get( 0 ).start;
		this.trans_end = this.exons.get( this.exons.size() - 1 ).end;
		for ( int i = 0; i < this.exons.size(); i++ )
		{
			final Exon e = this.exons.get( i );
			this.relative_starts.add( this.length );
			this.length += e.length;
		}
		return this.length;
	}

	/**
	 * Appends to regions the exon-coordinate pieces covering transcript positions [start, start +
	 * length), each tagged with its exon. The range check also runs getLength, which sorts the
	 * exons and fills relative_starts before the loop reads them.
	 */
	public void getRegions( final int start, final int length,
			final Vector<Region1D> regions )
	{
		if ( start < 0 || start + length > getLength() )
			throw new RuntimeException( "invalid start,length (" +
					start + "," + length + ") coordinates for the transcript " + this.id + " (length: " + getLength() + ")" );
		final int qend = start + length;
		int matching_exon_index = 0;
		for ( int i = 0; i < this.exons.size(); i++ )
		{
			final int rstart = this.relative_starts.get( i );
			// rem_length is how far the query end lies past this exon's offset; once it is zero or
			// less, this exon and all later ones begin at or after the query end.
			final int rem_length = qend - rstart;
			if ( rem_length <= 0 )
				break;
			final Exon e = this.exons.get( i );
			// Only exons that end after the query start contribute.
			if ( rstart + e.length > start )
			{
				// The exon contains the query start, so the piece runs from the matching base to
				// e.start + min(e.length, rem_length). For an exon at 1000 of length 100 and
				// offset 0, start 30 with length 20 gives 1030-1050.
				if ( rstart <= start && rstart + e.length > start )
				{
					final int absstart = e.start + start - rstart;
					String.format( " partly overlapping exon: %d remaining length: %d in exon: %d (ex rpos: %d-%d) region was: %d-%d",
							matching_exon_index++, rem_length, Math.min( e.length, rem_length ), rstart, rstart + e.length, start, start + length );
					regions.add( new Region1D( absstart, absstart + Math.min( e.length, rem_length ) - ( start - rstart ), e ) );
					matching_exon_index++;
				}
				else if ( start + length > rstart + e.length )
				{
					// The query starts before this exon and ends after it, so the whole exon is
					// taken.
					String.format( " fully overlapping exon: %d remaining length: %d in exon: %d (ex rpos: %d-%d) region was: %d-%d ",
							matching_exon_index++, rem_length, Math.min( e.length, rem_length ), rstart, rstart + e.length, start, start + length );
					regions.add( new Region1D( e.start, e.end + 1, e ) );
					matching_exon_index++;
				}
				else
				{
					// In the remaining case the query ends inside this exon, so the piece covers
					// its first rem_length bases.
					String.format( " overlapping exon: %d remaining length: %d in exon: %d (ex rpos: %d-%d) region was: %d-%d ",
							matching_exon_index++, rem_length, rem_length, rstart, rstart + rem_length, start, start + length );
					regions.add( new Region1D( e.start, e.start + rem_length, e ) );
					matching_exon_index++;
				}
			}
		}
	}

	public Transcript( final Gene g, final String id )
	{
		this.id = id;
		this.parentGene = g;
	}

	int t_start = 0;
	int t_end = 0;

	/**
	 * Returns the internal list itself, so callers see the order left by getLength's sort.
	 */
	public Vector<Exon> getExons()
	{
		return this.exons;
	}

	Vector<Exon> exons = new Vector<>();
	Vector<Integer> relative_starts = new Vector<>();

	/**
	 * Appends without resetting the cached length, offsets or region vectors; those keep
	 * reflecting the exons present when they were first built.
	 */
	public void addExon( final Exon e )
	{
		this.exons.add( e );
	}

}
