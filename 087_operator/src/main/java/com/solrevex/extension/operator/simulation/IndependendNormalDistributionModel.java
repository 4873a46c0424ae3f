/*
 * Fits a model in which every regular column is an independent normal variable, then samples new
 * rows from it. learn must run first: it fixes the column order through setRegulars and stores one
 * mean and one variance per column in that order. generateData and toString then read those arrays
 * by the same index. Columns held in mapOfConstants are not sampled but are written with their
 * constant value.
 */
package com.solrevex.extension.operator.simulation;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Statistics;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.table.NumericRowWriter;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.Writers;
import com.solrevex.tools.RandomGenerator;

/**
 * Simulation Model that consists of independend normal distributed attributes.
 * 
 */
public class IndependendNormalDistributionModel extends SimulationModel {

	private static final long serialVersionUID = -7721090663464531894L;

	double[] mu;
	double[] variance;

	/**
	 * Generates a new model with the given context and training data
	 * 
	 * @param computationContext
	 * @param iotable
	 */
	public IndependendNormalDistributionModel(Context computationContext, IOTable iotable) {
		super(computationContext, iotable);
	}

	@Override
	public void learn(Table inputTable) {
		setRegulars(inputTable);
		// Statistics must follow setRegulars, since getStatistics walks the regulars list it
		// builds; constant columns still get entries, so indexes stay aligned with
		// getRegularNames.
		mu = getStatistics(inputTable, Statistics.Statistic.MEAN);
		variance = getStatistics(inputTable, Statistics.Statistic.VAR);

	}

	@Override
	public IOTable generateData(int sampleSize, RandomGenerator randomGenerator) {
		NumericRowWriter nrw = Writers.realRowWriter(getRegularNames(), false);

		for (int exampleId = 0; exampleId < sampleSize; exampleId++) {
			nrw.move();
			for (int i = 0; i < nrw.width(); i++) {
				if (!mapOfConstants.containsKey(getRegularNames().get(i))) {
					// Scales a standard normal draw by the standard deviation and shifts it by the
					// mean, e.g. mean 10, variance 4 and draw 0.5 give 0.5*2+10 = 11.
					nrw.set(i, randomGenerator.nextGaussian() * Math.sqrt(variance[i]) + mu[i]);
				} else {
					log(getRegularNames().get(i),5);
					nrw.set(i, mapOfConstants.get(getRegularNames().get(i)));
					
				}
			}
		}

		return new IOTable(nrw.create());
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Simulation Builder using an independend normal distribution \n");
		sb.append("Parameters (Name, Mean, Variance): \n");

		int i = 0;
		for (String attName : getRegularNames()) {
			sb.append(attName + "\t" + Double.toString(mu[i]) + "\t"
					+ Double.toString(variance[i]));
			sb.append("\n");
			i++;
		}
		return sb.toString();
	}

}
