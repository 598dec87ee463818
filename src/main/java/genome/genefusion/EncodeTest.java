/*
 * Reads samples and their replicates from a sample table and collects each replicate's gene-fusion
 * predictions per method, plus a ".filt" series for methods that have a filter. For each method it
 * intersects the gene pairs (5' name, 3' name) across replicates, then intersects those per-method
 * results. For every replicate with a ChimeraScan file, it writes the ChimeraScan lines whose pair
 * is in that final set to a sibling file ending in .isbedpe. Each reader filters its parsed
 * predictions against the reference annotation.
 */
package genome.genefusion;

import config.ConfigManager;

import genome.GTFAnnotation;
import genome.Organism;
import genome.genefusion.readers.ChimeraScanReader;
import genome.genefusion.readers.FusionCatcherReader;
import genome.genefusion.readers.GFPredictionReader;
import genome.genefusion.readers.METHOD;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import lmu.utils.FileUtils;
import lmu.utils.LogConfig;
import lmu.utils.MapBuilder;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.UPair;

public class EncodeTest 
{

	public static void main(String[] args) 
	{
		Locale.setDefault(Locale.UK);
		LogConfig lc=LogConfig.configureLog(null, true);
		SimpleOptionParser cmd=new SimpleOptionParser("samples", "predictions", "ogtf");
		cmd.setFile("samples");
		cmd.setFile("predictions");
		if (!OptionParser.parseParams(args, true, false, true, new OptionParser[]{cmd, lc})) return;
		
		Organism org=ConfigManager.getGenomicOrganism("human");
		GTFAnnotation GTF=org.getAnnot();
		// This annotation is used only to parse FusionCatcher output.
		GTFAnnotation ogtf=GTFAnnotation.getGTFWithLookup(cmd.getFile("ogtf"));
		
		ChimeraScanReader.TRSeqProvider tsp=new ChimeraScanReader.TRSeqProvider(org);
		ChimeraScanReader csr=new ChimeraScanReader(GTF, tsp);
		
		HashMap<METHOD, GFPredictionReader> readers=new HashMap<>();
		readers.put(METHOD.FUSIONCATCHER, file->CheckFusionEvidences.filterGFS(GTF, file, FusionCatcherReader.read(ogtf, file)));
		readers.put(METHOD.CHIMERASCAN, file->CheckFusionEvidences.filterGFS(GTF, file, ObjectGetter.convert(csr.read(file))));
		HashMap<METHOD, ObjectGetter.Filterer<GeneFusion>> filters=new HashMap<>();
		// Keeps ChimeraScan fusions with at least one junction fragment.
		filters.put(METHOD.CHIMERASCAN, fusion->(fusion.num_junction_frags > 0));
		
		for (Map.Entry<String, HashMap<Integer, GFSample>> e:GFSample.readSamples(cmd.getFile("samples"), cmd.getFile("predictions"), readers).entrySet())
		{
			System.out.printf("sample: %s %d replicates\n", e.getKey(), e.getValue().size());
			HashMap<String, Vector<Vector<GeneFusion>>> predictions=new HashMap<>();
			for (GFSample gf:e.getValue().values())
			{
				for (METHOD m:readers.keySet())
				{
					Vector<GeneFusion> v=gf.getPredictions(m);
					// A replicate without predictions for a method adds nothing, so a method's
					// series may have fewer entries than the sample has replicates.
					if (v == null || v.size() == 0) continue;
					MapBuilder.updateV(predictions, m.n, v);
					if (filters.get(m) == null) continue;
					Vector<GeneFusion> fv=ObjectGetter.filter(v, filters.get(m));
					System.out.printf("%s %s got %d predictions, %d with junctions\n", gf, m, v.size(), fv.size());
					MapBuilder.updateV(predictions, m.n+".filt", fv);
				}
			}
			HashMap<String, Set<UPair<String>>> intersections=new HashMap<>();
			for (String m:predictions.keySet())
			{
				Vector<Vector<GeneFusion>> preds=predictions.get(m);
				if (preds == null || preds.size() == 0) continue;
				System.out.printf("%s:%s %d replicates, %d predictions sizes: %s\n", e.getKey(), m, e.getValue().size(), preds.size(), ObjectGetter.map(preds,_v->_v.size()));
				// Methods with fewer than two non-empty replicates get no intersection, so they do
				// not restrict the final set.
				if (preds.size() < 2) continue;
				// Each replicate becomes a set of gene pairs, so duplicate predictions of the same
				// pair count once.
				Vector<HashSet<UPair<String>>> predids=ObjectGetter.map(preds, _v->ObjectGetter.mapToSet(_v, fusion->UPair.createU(fusion.gn_5end, fusion.gn_3end)));
				
				Set<UPair<String>> is=SetInfo.intersect(new Vector<Set<UPair<String>>>(predids));
				intersections.put(m, is);
				System.out.printf("is: %d\n", is.size());
				for (int i=0; i<predids.size(); i++)
				{
					HashSet<UPair<String>> h=predids.get(i);
					System.out.printf("replicate: %d\n", i+1);
					for (UPair<String> u:h)
						System.out.printf("%s-%s-%d:%s.%s\n",e.getKey(),m,i+1, u.getFirst(), u.getSecond());
					System.out.printf("\n\n\n");
				}
			}
			// For example, if FUSIONCATCHER, CHIMERASCAN and CHIMERASCAN.filt each have an
			// intersection, is_is keeps only pairs found in all three.
			Set<UPair<String>> is_is=SetInfo.intersect(intersections.values());
			System.out.printf("%s intersection of intersections: %d\n", e.getKey(), is_is.size());
			for (Map.Entry<String, Set<UPair<String>>> m2is:intersections.entrySet())
			{
				 for (UPair<String> u:m2is.getValue())
					System.out.printf("%s-%s-intersect:%s.%s\n",e.getKey(), m2is.getKey(), u.getFirst(), u.getSecond());
			}
			
			Set<UPair<String>> cs_is=intersections.get(METHOD.CHIMERASCAN.n+".filt");
			for (GFSample gf:e.getValue().values())
			{
				File f=gf.getPredictionFile(METHOD.CHIMERASCAN);
				if (f == null) continue;
				String path=f.getAbsolutePath();
				// The extension after the last dot is replaced; for example, /d/x.bedpe becomes
				// /d/x.isbedpe.
				int lastdot=path.lastIndexOf('.');
				String of=path.substring(0, lastdot)+".isbedpe";
				System.out.printf("will write to %s\n", of);
				PrintWriter pw=FileUtils.getWriter(new File(of));
				pw.println(csr.getHeader());
				for (GeneFusion fusion:gf.getPredictions(METHOD.CHIMERASCAN))
				{
					// The cast relies on the ChimeraScan reader producing ChimeraScanGF objects.
					ChimeraScanReader.ChimeraScanGF csgf=(ChimeraScanReader.ChimeraScanGF)fusion;
					if (!is_is.contains(UPair.createU(csgf.gn_5end, csgf.gn_3end)))
						continue;
					// Writes the prediction's source line unchanged under the reader's header.
					pw.println(csgf.line);
				}
				pw.close();
			}
			
		}
	}

}
