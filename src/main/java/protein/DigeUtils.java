package protein;

import java.util.Vector;

/** in silico digestion of protein sequences */
public class DigeUtils
{
	/** trypsin cuts after these residues */
	public static final char[] TRYPTIC_SITES = { 'K', 'R' };

	/**
	 * the tryptic peptides of pseq with up to missed_cleavages missed sites and at least minlength
	 * residues; with proline_rule there is no cut before a P
	 */
	public static Vector<String> digeTryptic(String pseq, int missed_cleavages, boolean proline_rule, int minlength)
	{
		// fragment borders: 0, each cut position, the sequence end
		Vector<Integer> cuts = new Vector<Integer>();
		cuts.add(0);
		// Stops one short of the end so that charAt(i + 1) exists. A K or R at the end adds no
		// cut, since the end is a border already.
		for (int i = 0; i < pseq.length() - 1; i++) {
			char c = pseq.charAt(i);
			if ((c == 'K' || c == 'R') && !(proline_rule && pseq.charAt(i + 1) == 'P'))
				cuts.add(i + 1);
		}
		cuts.add(pseq.length());
		Vector<String> peptides = new Vector<String>();
		for (int i = 0; i < cuts.size() - 1; i++)
			for (int j = i + 1; j < cuts.size() && j - i - 1 <= missed_cleavages; j++)
				if (cuts.get(j) - cuts.get(i) >= minlength)
					peptides.add(pseq.substring(cuts.get(i), cuts.get(j)));
		return peptides;
	}
}
