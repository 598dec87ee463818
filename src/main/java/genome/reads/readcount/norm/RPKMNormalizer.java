/*
 * Turns raw counts into reads per kilobase per million by scaling each count by one million over
 * the total count, then dividing by gene length in kilobases. For example, 500 reads out of 1e7,
 * on a gene of length 2000, give 50 RPM and 25 RPKM.
 */
package genome.reads.readcount.norm;

import java.util.HashMap;
import java.util.function.Function;

public class RPKMNormalizer implements TotalNormalizer {
	Function<String, Double> gene_length_getter;

	RPKMNormalizer(Function<String, Double> gene_length_getter) {
		this.gene_length_getter = gene_length_getter;
	}

	public static HashMap<String, double[]> getRPKM(HashMap<String, double[]> genes, Function<String, Double> gene2length) {
		RPKMNormalizer rpkm = new RPKMNormalizer(gene2length);
		AbsoluteNormalizer an = new AbsoluteNormalizer(rpkm, genes);
		return an.normalized;
	}

	@Override
	public double normalize(double object_count, String geneid, double total_count) {
		double kb = gene_length_getter.apply(geneid) / 1000.0d;
		double RPM = object_count * 1e6d / total_count;
		return RPM / kb;
	}
}
