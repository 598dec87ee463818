/*
 * Pairs the miRNA seed hits of two organisms through whole-genome alignment blocks and records how
 * well each first-organism hit is conserved in the other aligned organisms. Hits are indexed per
 * chromosome, and then every block of every listed MAF file is scanned. Blocks missing either
 * organism, or with no contained hits for either, are skipped. In the remaining blocks the hits of
 * both organisms are cross-linked, and each first-organism hit's aligned columns are compared with
 * the other organisms' rows. Matched first-organism hits are written as CSV every tenth block with
 * hits and again at the end.
 */
package genome.alignment;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Vector;

import lmu.utils.FileUtils;
import lmu.utils.KeyedIntervalForest;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.SimpleOptionParser;
import lmu.utils.UPair;
import lmu.utils.tuple.Tuple3;

public class FilterMiRNAHitsByGenomeAli
{
	/**
	 * Loads one organism's hits from a file and indexes them by chromosome and span for overlap
	 * queries.
	 */
	static class MirnaHits
	{
		String org;
		KeyedIntervalForest<MiRNASeedHitAlignment, String> lookup = new KeyedIntervalForest<MiRNASeedHitAlignment, String>( _p -> _p.chr, _p -> _p.rv.getX1(), _p -> _p.rv.getX2() );
		Vector<MiRNASeedHitAlignment> hits;

		public MirnaHits( final String org, final File hitsf )
		{
			this.org = org;
			this.hits = ObjectGetter.toVector( MiRNASeedHitAlignment.getIterator( hitsf, false ) );
			ObjectGetter.apply( this.hits, _h -> this.lookup.add( _h ) );
			System.out.printf( "%s : %d hits\n", this.org, this.hits.size() );
		}
	}

	public static void main( final String[] args )
	{
		// Options are a file listing MAF paths, two hit files, the two organism names, defaulting
		// to mm10 and hg19, and the output file.
		final SimpleOptionParser cmd = new SimpleOptionParser( "maflist", "o1hits", "o2hits", "org1", "org2", "o" );
		cmd.setFile( "maflist" );
		cmd.setFile( "o1hits", "o2hits" );
		cmd.setDefault( "org1", "mm10" );
		cmd.setDefault( "org2", "hg19" );

		if ( !OptionParser.parseParams( args, true, false, true, true, cmd ) )
			return;

		final MirnaHits o1 = new MirnaHits( cmd.getValue( "org1" ), cmd.getFile( "o1hits" ) );
		final MirnaHits o2 = new MirnaHits( cmd.getValue( "org2" ), cmd.getFile( "o2hits" ) );
		System.out.printf( "mirnahits read in ready\n" );
		final File of = cmd.getFile( "o" );

		final Vector<MirnaHits> data = ObjectGetter.toVector( o1, o2 );

		int nproc = 0;
		final HashMap<String, Integer> org2size = new HashMap<>();

		int checkable = 0;
		final HashMap<String, Vector<Integer>> org2minmm = new HashMap<>();
		final HashMap<String, Vector<Integer>> org2avgminmm = new HashMap<>();

		final Vector<Tuple3<Pair<AliElem, MiRNASeedHitAlignment>, Vector<AliElem>, Vector<AliElem>>> with_two_hits = new Vector<>();

		final HashMap<MiRNASeedHitAlignment, HashSet<MiRNASeedHitAlignment>>
				o12o2 = new HashMap<>(),
				o22o1 = new HashMap<>();

		final HashSet<UPair<MiRNASeedHitAlignment>> pairhits = new HashSet<>();

		int nhits = 0;

		for ( final File f : FileUtils.readPaths( cmd.getFile( "maflist" ) ) )
		{
			final MAFReader.MAFIterator mi = new MAFReader.MAFIterator( f );
			System.out.printf( "next : %s\n", f.getName() );
			while ( mi.hasNext() )
			{
				final MAFReader.AlignmentEntry ae = mi.next();
				// Blocks that lack a row for either organism are counted and skipped.
				if ( 0 < ObjectGetter.filteredSize( data, _d -> ae.org2ali.get( _d.org ) == null ) )
				{
					nproc++;
					continue;
				}

				// Updates org2size for each organism with the longest row length in this block.
				ObjectGetter.apply( ae.org2ali.entrySet(), _e -> MapBuilder.update( org2size, _e.getKey(), NumUtils.max( _e.getValue(), _ae -> _ae.length ) ) );

				class PairHit
				{
					Vector<Vector<Pair<AliElem, MiRNASeedHitAlignment>>> ohits = new Vector<>();

					public void write()
					{
						for ( final UPair<Pair<AliElem, MiRNASeedHitAlignment>> up : ObjectGetter.getPairs( this.ohits.get( 0 ), this.ohits.get( 1 ) ) )
						{
							final MiRNASeedHitAlignment a1 = up.getFirst().getSecond();
							final MiRNASeedHitAlignment a2 = up.getSecond().getSecond();
						}
					}
				}
				
				final PairHit ph = new PairHit();
				
				// Builds one list per organism in data order, so ohits index 0 holds o1 hits and
				// index 1 holds o2 hits.
				for ( final MirnaHits o : data )
				{
					final Vector<Pair<AliElem, MiRNASeedHitAlignment>> t = new Vector<>();
					ph.ohits.add( t );
					for ( final AliElem ai : ae.org2ali.get( o.org ) )
					{
						// Queries hits overlapping each row after dropping the first three
						// characters of the row's chromosome name. Only hits that start at or
						// after the row start and end before the row end are kept.
						t.addAll( ObjectGetter.filter_and_map( o.lookup.getIntersecting( ai.chr.substring( 3 ), ai.start, ai.start + ai.length ),
								_mi -> _mi.rv.getX1() >= ai.start && _mi.rv.getX2() < ai.start + ai.length, _mi -> Pair.create( ai, _mi ) ) );
				}	}

				nproc++;
				if ( nproc % 10000 == 0 )
				{
					ObjectGetter.filter( o1.hits, _h -> _h.org2mm != null );
					ObjectGetter.filter( o2.hits, _h -> _h.org2mm != null );
				}
				
				// A block where either organism has no contained hit goes no further.
				if ( ObjectGetter.filteredSize( ph.ohits, _h -> _h.size() == 0 ) > 0 )
					continue;
				
				nhits++;

				{
					// Links every o1 hit in the block to every o2 hit and the reverse, and
					// collects all unordered pairs.
					ObjectGetter.apply( ObjectGetter.getPairs( Pair.reduceSecond( ph.ohits.get( 0 ) ), Pair.reduceSecond( ph.ohits.get( 1 ) ) ), up ->
					{
						MapBuilder.update( o12o2, up.getFirst(), up.getSecond() );
						MapBuilder.update( o22o1, up.getSecond(), up.getFirst() );
					} );
					pairhits.addAll( ObjectGetter.getPairs( Pair.reduceSecond( ph.ohits.get( 0 ) ), Pair.reduceSecond( ph.ohits.get( 1 ) ) ) );
					System.out.printf( "got next! %s, %s so far: %d (%d %d x %d)\n", Pair.reduceSecond( ph.ohits.get( 0 ) ), Pair.reduceSecond( ph.ohits.get( 1 ) ), pairhits.size(), nhits, o12o2.size(), o22o1.size() );
					// Every tenth block with hits, the current table of matched o1 hits is written
					// to the output file.
					if ( nhits % 10 == 0 )
					{
						final Vector<MiRNASeedHitAlignment> fv = ObjectGetter.filter( o1.hits, _mha -> _mha.matched_hits.size() > 0 );
						MiRNASeedHitAlignment.toTable( fv, null, null, ObjectGetter.toVector( o2.org ) ).writeCSV( of );
					}
				}

				checkable++;

				// Adds every o2 hit of the block to each o1 hit, under the o2 organism name.
				final HashSet<MiRNASeedHitAlignment> o2hits = ObjectGetter.mapToSet( ph.ohits.get( 1 ), _p -> _p.getSecond() );
				ObjectGetter.apply( ph.ohits.get( 0 ), _p -> ObjectGetter.apply( o2hits, _h -> MapBuilder.updateV( _p.getSecond().matched_hits, o2.org, _h ) ) );
				
				
				for ( final Pair<AliElem, MiRNASeedHitAlignment> e : ph.ohits.get( 0 ) )
				{
					final AliElem ai = e.getFirst();
					final MiRNASeedHitAlignment mh = e.getSecond();
					if ( mh.org2mm == null )
						mh.org2mm = new HashMap<>();

					final int offset = mh.rv.getX1() - ai.start;

					// Turns the hit's genomic positions into alignment columns of its own row;
					// REFSTR is that row's text at those columns, uppercased.
					final HashMap<Integer, Integer> g2l = ai.getGlob2Loc();
					final Vector<Integer> poslist = new Vector<>();
					for ( final Region1D r : mh.rv.getRegions() )
						for ( int x = r.getX1(); x < r.getX2(); x++ )
							poslist.add( g2l.get( x ) );

					final String REFSTR = ai.getString( poslist ).toUpperCase();

					for ( final Map.Entry<String, Vector<AliElem>> ee : ae.org2ali.entrySet() )
					{
						if ( ee.getKey().equals( ai.org ) )
							continue;
						int minmm = REFSTR.length();
						AliElem best = null;

						for ( final AliElem aee : ee.getValue() )
						{
							final Vector<Integer> globposlist = aee.getGlobalPositions( poslist );

							// A row qualifies only if every column maps to a base and the first
							// and last mapped positions span exactly the hit length, meaning no
							// gaps and no inserted bases. For a 7-column hit, positions 200 to 206
							// pass.
							if ( ObjectGetter.filteredSize( globposlist, _p -> _p != null ) != REFSTR.length() )
								continue;

							final int glength = globposlist.get( globposlist.size() - 1 ) - globposlist.get( 0 ) + 1;

							if ( glength != REFSTR.length() )
								continue;

							final String check = aee.getString( poslist ).toUpperCase();
							int mm = 0;
							for ( int j = 0; j < REFSTR.length(); j++ )
							{
								if ( check.charAt( j ) != REFSTR.charAt( j ) )
									mm++;
							}
							// Rows with more than two mismatches are ignored; each remaining row
							// is stored under its organism with its mismatch count and first
							// mapped position.
							if ( mm > 2 )
								continue;

							minmm = Math.min( minmm, mm );

							MapBuilder.updateV( mh.org2mm, ee.getKey(), Tuple3.create( aee, mm, aee.getFirstMapped( poslist ) ) );
						}

						// minmm starts at the hit length, so for hits longer than two bases it
						// stays above 2 unless some row qualified; only then is the organism's
						// best mismatch count recorded.
						if ( minmm > 2 )
							continue;

						if ( ee.getKey().equals( o2.org ) )
							;
						MapBuilder.updateV( org2minmm, ee.getKey(), minmm );
					}
				}
			}
		}

		// Keeps the o1 hits with at least one o2 match, reports them against all o1 hits, and
		// writes them as a table, passing the o2 organism name to toTable.
		final Vector<MiRNASeedHitAlignment> fv = ObjectGetter.filter( o1.hits, _mha -> _mha.matched_hits.size() > 0 );
		System.out.printf( "got %d/%d hits with %s entries mapped to %s\n", fv.size(), o1.hits.size(), o2.org, o1.org );
		MiRNASeedHitAlignment.toTable( fv, null, null, ObjectGetter.toVector( o2.org ) ).writeCSV( of );
	}
}
