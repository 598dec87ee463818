package ms.MS_EmpiReS1_0;

import empiRe.EmpiRe;

import genome.GenomicPeptidOme;
import genome.reads.readcount.GFFBasedIsoformRegionGetter;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;

import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;
import lmu.utils.UPair;

import ms.MS_EmpiReS1_0.PrepareDataSets.EColiReader;
import ms.MS_EmpiReS1_0.PrepareDataSets.TableReader;

/**
 * Differential splicing from peptide intensities. With a genomic peptidome (-gpo) the peptide
 * table (columns peptide, optional charge, one per sample) is read by TableReader and transcript
 * pairs are compared; without one a MaxQuant peptides.txt is read by EColiReader and each
 * protein's peptides are split in halves, a test without true differences. The label map gives
 * each sample column its condition; -condpairs (c1:c2,c3:c4) selects pairs, else all are done.
 * Results go to -od.
 */
public class MS_EmpiReS {

	public static void main(String[] args) {
		SimpleOptionParser cmd = new SimpleOptionParser("peptides", "labelmap", "condpairs", "od", "gpo", "gff", "minrep", "show");
		cmd.setFile("peptides", "labelmap", "gpo", "gff");
		cmd.setDir("od");
		cmd.setInt("minrep");
		cmd.setDefault("minrep", "2");
		cmd.setSwitches("show");
		cmd.setOptional("condpairs", "gpo", "gff");
		if (!OptionParser.parseParams(args, true, false, true, true, cmd)) return;
		File od = cmd.getFile("od");
		// od must exist before the readers write into it, e.g. the diffeval folder.
		od.mkdirs();
		File gpofile = cmd.getOptionalFile("gpo");
		String cp = cmd.getOptionalValue("condpairs", null);
		// Each entry is c1:c2. Text after a second colon is ignored; an entry without a colon
		// throws.
		Vector<UPair<String>> condpairs = cp == null ? null : ObjectGetter.map(cp.split(","), (p) -> UPair.createU(p.split(":")[0], p.split(":")[1]));
		HashMap<String, EmpiRe> condpair2empire;
		GenomicPeptidOme gpo = null;
		SearchIDsplicePeps sips = null;
		if (gpofile != null) {
			TableReader tr = new TableReader(cmd.getFile("peptides"), cmd.getFile("labelmap"), cmd.getInt("minrep"), condpairs, gpofile, new File(od, "diffeval"));
			condpair2empire = tr.condpair2empire;
			gpo = tr.gpo;
			sips = new SearchIDsplicePeps(gpo, tr.condpair2peptides, od);
		} else {
			condpair2empire = new EColiReader(cmd.getFile("peptides"), cmd.getFile("labelmap"), od, null).condpair2empire;
			// TableReader takes the selection itself; here the EColiReader result is cut to the
			// selected pair names.
			if (condpairs != null) condpair2empire.keySet().retainAll(ObjectGetter.map(condpairs, (p) -> HelpFuns_MS_EmpiReS.get_pairname(p)));
		}
		CollectTPairs ctp = new CollectTPairs(condpair2empire, gpo, sips);
		ctp.tpivec = TPIGeneMapping.filter_tpivec_to_singlegene(ctp.tpivec, true);
		// Significant means a native FDR below 0.05; the same filter drives both the counts and
		// the plots.
		ObjectGetter.Filterer<TPairSubsetInfo> sigfilt = (t) -> t.method2FDR.get("native") < 0.05;
		HelpFuns_MS_EmpiReS.print_numsigs_ecoli(ctp.tpivec, ObjectGetter.toVector(sigfilt), od);
		File gff = cmd.getOptionalFile("gff");
		// Without -gff no isoform region getter is passed.
		new VisualizeDiffsplic(ctp, condpair2empire, null, null, od, gff == null ? null : new GFFBasedIsoformRegionGetter(gff, null, null), gpo, sigfilt, sips, cmd.isSet("show"), cmd.isSet("show"), "MS_EmpiReS");
	}
}
