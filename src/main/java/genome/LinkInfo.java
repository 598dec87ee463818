/*
 * Holds one query region, one of its annotation overlaps, and the row index used in link tables.
 */
package genome;

import genome.reads.readcount.MultiIsoformRegion;

class LinkInfo {
	int idx;
	MultiIsoformRegion mir;
	NoncodingAnnotations.IsoformOverlap ov;
	LinkInfo(MultiIsoformRegion mir, NoncodingAnnotations.IsoformOverlap io) {
		this.mir = mir;
		this.ov = io;
	}
}
