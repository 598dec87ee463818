/*
 * Groups four string-keyed maps of RVHolder values, one each for tr, intron, pre and post
 * fragments.
 */
package genome.reads.readcount;

import java.util.Map;

import org.mapdb.DB;

public class GeneFragController {

	Map<String,RVHolder> tr_frags;
	Map<String,RVHolder> intron_frags;
	Map<String,RVHolder> pre_frags;
	Map<String,RVHolder> post_frags;
	
	public GeneFragController(DB db) {
		
	}
	
		
	
	
}
