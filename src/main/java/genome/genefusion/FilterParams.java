/*
 * Holds per-read limits on clipping, deletions, insertions and mismatches, where a negative value
 * disables a limit. It checks them against readInDelInfo, which callers fill before each isValid
 * call, and tallies why reads fail.
 */
package genome.genefusion;

import genome.reads.ReadInDelInfos;

public class FilterParams
{
	int max_fw_clip=-1;
	int max_rw_clip=-1;
	int max_mismatch=-1;
	int max_del=-1;
	int max_ins=-1;
	ReadInDelInfos readInDelInfo=new ReadInDelInfos();
	
	int skipped_due_clipping=0;
	int skipped_due_indel=0;
	int skipped_due_mm=0;
	int n_processed=0;
	public String toString() {
		return String.format("processed: %2.2f Mio skipped %d (clipping: %d indel: %d mm: %d)", 
				n_processed/1.E6, 
				skipped_due_clipping + skipped_due_indel + skipped_due_mm,
				skipped_due_clipping, 
				skipped_due_indel, 
				skipped_due_mm);
	}
	/**
	 * Every call counts as processed. The checks run in this order: clipping, indels, then
	 * mismatches. Only the first failing reason is counted.
	 */
	public boolean isValid () 
	{
		n_processed++;
		if (max_fw_clip >= 0 && readInDelInfo.fw_clip> max_fw_clip) {skipped_due_clipping++; return false;}
		if (max_rw_clip>=0 && readInDelInfo.rw_clip> max_rw_clip)   {skipped_due_clipping++;return false;}
		if (max_del>=0 && readInDelInfo.ndel> max_del) {skipped_due_indel++;return false;}
		if (max_ins>=0 && readInDelInfo.nins> max_ins){skipped_due_indel++;return false;}
		if (max_mismatch >=0 && readInDelInfo.num_mismatch > max_mismatch) {skipped_due_mm++;return false;}
		return true;
	}
}
