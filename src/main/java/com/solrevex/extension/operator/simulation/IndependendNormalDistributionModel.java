package com.solrevex.extension.operator.simulation;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Statistics;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.table.NumericRowWriter;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.Writers;
import com.solrevex.tools.RandomGenerator;

/**
 * Can be learned from data and to generate data. Uses an independent normal
 * distribution of the numerical attributes for learning and data generation.
 * 
 *
 */
public class IndependendNormalDistributionModel extends SimulationModel implements SimulationModelJsonStorable {

	/**
	 * Version
	 */
	private static final long serialVersionUID = -7721090663464531894L;

	// The mean and variance of the independent normal distribution
	private double[] mu;
	private double[] variance;

	
	protected IndependendNormalDistributionModel() {}
	
	public IndependendNormalDistributionModel(Context context, IOTable iotable) {
		super(context, iotable);
	}

	@Override
	public void learn(Table inputTable) {
		setRegulars(inputTable);
		mu = getStatistics(inputTable, Statistics.Statistic.MEAN);
		// Only per-attribute mean and variance are kept, so generated attributes are uncorrelated.
		variance = getStatistics(inputTable, Statistics.Statistic.VAR);
	}

	@Override
	public IOTable generateData(int sampleSize, RandomGenerator random) {

		// Make a new rowWriter
		NumericRowWriter nrw = Writers.realRowWriter(getRegularNames(), false);

		// generate for each attribute with an N(0,1) distribution
		// and generate the actual values

		for (int exampleId = 0; exampleId < sampleSize; exampleId++) {
			nrw.move();

			for (int i = 0; i < nrw.width(); i++) {
				// Constant attributes are emitted as their fixed value and never sampled. Learning
				// does not treat them differently.
				if (!mapOfConstants.containsKey(getRegularNames().get(i))) {
					// The standard deviation scales N(0,1). For example, variance 4 and mean 10
					// give 2*z+10.
					nrw.set(i,Math.sqrt(variance[i])*random.nextGaussian()+mu[i]);
				}else {
					log(getRegularNames().get(i), 5);
					nrw.set(i,mapOfConstants.get(getRegularNames().get(i)));			
				}
			}
		}
		return new IOTable(nrw.create());
	}

	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder();
		sb.append("Simulation Builder using an independent normal distribution \n");
		sb.append("Parameters (Name, Mean, Variance): \n");

		int i = 0;
		for (String attName : getRegularNames()) {
			sb.append(attName).append("\t").append(mu[i]).append("\t").append(variance[i]).append("\n");
			i++;
		}

		return sb.toString();
	}
}
