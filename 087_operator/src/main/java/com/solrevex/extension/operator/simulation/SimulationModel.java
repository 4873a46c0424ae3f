package com.solrevex.extension.operator.simulation;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.Statistics;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.reader.NumericRowReader;
import com.solrevex.belt.reader.Readers;
import com.solrevex.belt.table.BeltConverter;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.util.ColumnRole;
import com.solrevex.example.set.HeaderExampleSet;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.tools.RandomGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is used as model to generate data. It therefore learns a simulation model and allows
 * to generate data based on that model
 * 
 */
public abstract class SimulationModel extends ResultObjectAdapter {

	private static final long serialVersionUID = 5875569392710423242L;
	/**
	 * Transient, so it is not serialized; setContext must supply one before statistics are
	 * computed again.
	 */
	protected transient Context context; // the Context used for all the computations involved
	/**
	 * Transient, so only setRegulars refills it; getStatistics and getData need it filled first.
	 */
	private transient ArrayList<Column> regulars; // all regular columns of the input Table, which
	// includes non-regulars, which have already
	// been set to constant
	private ArrayList<String> regularNames;// String representations of the regulars
	protected HashMap<String, Double> mapOfConstants = new HashMap<String, Double>();
	protected HeaderExampleSet trainingHeader;// needed for metadata

	/**
	 * generates a new Simulation model
	 * 
	 * @param computationContext
	 * @param iotable
	 */
	public SimulationModel(Context computationContext, IOTable iotable) {

		this.context = computationContext;
		this.trainingHeader = BeltConverter.convertHeader(iotable.getTable());

	}

	/**
	 * Learns the parameters for this simulation model based on the training data
	 * 
	 * @param trainingData
	 * @throws OperatorException
	 */
	public abstract void learn(Table trainingData) throws OperatorException;

	/**
	 * generates sampleSize number of data points based on the learned model and the
	 * RandomGenerator
	 */
	public abstract IOTable generateData(int sampleSize, RandomGenerator randomGenerator)
			throws OperatorException;

	/**
	 * Returns the statistics of the regulars of this table. The order is identical to the order of
	 * the regulars
	 * 
	 * @param inputTable
	 * @param statisticsType
	 *            the type of statistics which should be calculated
	 * @return
	 */
	protected double[] getStatistics(Table inputTable, Statistics.Statistic statisticsType) {

		// Entry i is the statistic of the i-th regular column, matching getRegularNames().get(i).
		int numberOfAttributes = regulars.size();

		double[] statsvalues = new double[numberOfAttributes];

		int i = 0;

		for (Column c : regulars) {
			statsvalues[i] = Statistics.compute(c, statisticsType, context).getNumeric();
			i++;
		}

		return statsvalues;
	}

	/**
	 * Gives access to the values of the table
	 * 
	 * @param tab
	 * @return
	 */
	protected double[][] getData(Table tab) {
		int numberOfRegulars = regulars.size();

		// Rows come from the regular columns, so tab must be the table given to setRegulars.
		NumericRowReader nrr = Readers.numericRowReader(regulars);
		// One row per table row, with columns in regulars order.
		double[][] valueMatrix = new double[tab.height()][numberOfRegulars];

		for (int rowIndex = 0; rowIndex < tab.height(); rowIndex++) {
			nrr.move();
			for (int columnIndex = 0; columnIndex < numberOfRegulars; columnIndex++) {

				valueMatrix[rowIndex][columnIndex] = nrr.get(columnIndex);

			}

		}

		return valueMatrix;
	}

	/**
	 * Sets the Regulars given the learning data to derive if some of the data previously set to
	 * constant in the Operator, should be ignored.
	 * 
	 * @param table
	 */
	protected void setRegulars(Table table) {
		regulars = new ArrayList<Column>();
		regularNames = new ArrayList<String>();

		/*
		 * First, add all previously set constants.
		 */
		for (String key : mapOfConstants.keySet()) {
			// Constants go first, so they take the lowest indices, and each key has to name a
			// column of the table.
			regulars.add(table.column(key));
			regularNames.add(key);
		}

		int i = 0;
		// labels of the selected columns, index-aligned with the columns below
		List<String> selectedLabels = table.select().withoutMetaData(ColumnRole.class).labels();
		for (Column c : table.select().withoutMetaData(ColumnRole.class).columns()) {
			// Skips columns already added as constants, so none appears twice.
			if (!regulars.contains(c)) {
				regulars.add(c);
				regularNames.add(selectedLabels.get(i));
			}

			// Counts every selected column, including skipped ones, so the label index stays
			// aligned with the column.
			i++;
		}
	}

	/**
	 * Allows to change a constant value for multiple attributes at once.
	 * 
	 * @param mapOfConstants
	 */
	public void changeConstant(Map<String, Double> mapOfConstants) throws OperatorException {
		// Stops at the first key that was not constant during training, and keys handled before it
		// keep their new values.
		for (String key : mapOfConstants.keySet()) {
			changeConstant(key, mapOfConstants.get(key));
		}
	}

	/**
	 * Allows to change a constant value that is used in this SimulationModel after training without
	 * needing to retrain the whole Model.
	 * 
	 * @param name
	 * @param d
	 */
	public void changeConstant(String name, double d) throws OperatorException {
		// Only values of existing constants can change; a new constant would need its column
		// placed by setRegulars during learn.
		if (mapOfConstants.containsKey(name)) {
			mapOfConstants.put(name, d);

		} else
			throw new OperatorException(
					"Tried to change a constant value for an attribute, which was not constant during"
							+ "training. This is not supported");

	}

	/**
	 * returns the bare example set meta data of the training header
	 * 
	 * @return
	 */
	public ExampleSetMetaData getExampleSetMetaData() {
		return new ExampleSetMetaData(trainingHeader);
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setMapOfConstants(HashMap<String, Double> mapOfConstants) {
		// Stores the given map itself, and it must be set before learn so setRegulars puts these
		// columns first.
		this.mapOfConstants = mapOfConstants;
	}

	public ArrayList<String> getRegularNames() {
		return regularNames;
	}

	public String toString() {
		return "Simulation Building Model";
	}
	
}
