/*
 * Abstract base for models that learn from a table and then generate new numeric rows. The
 * constructor keeps the training header and starts an empty constants map. Before using the
 * statistics or data helpers, a subclass's learn must call setRegulars, which fixes the column
 * order: constant columns first, then the other columns without a role. getStatistics and getData
 * read columns in that order, so array index i always refers to the same column as
 * getRegularNames().get(i). The context and the column list are transient, while the names and
 * constants are kept.
 */
package com.solrevex.extension.operator.simulation;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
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
import com.solrevex.storage.hdf5.HeaderExampleSetJsonDeserializer;
import com.solrevex.storage.hdf5.HeaderExampleSetJsonSerializer;
import com.solrevex.tools.RandomGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This abstract class eases the implementation of algorithms for generating
 * data according to a learned model in {@link SimulationModel}.
 * 
 */
public abstract class SimulationModel extends ResultObjectAdapter {

	/**
	 * Version
	 */
	private static final long serialVersionUID = 5875569392710423242L;

	// computation context, will be null when de-serialized
	protected transient Context context;
	// columns of numerical variables
	private transient ArrayList<Column> regulars;
	// names of columns to generate numerical data for
	private ArrayList<String> regularNames;
	// contains all the constants of the learned model
	protected HashMap<String, Double> mapOfConstants;

	/** The header of the example set the model has been trained on; without data. */
	@JsonSerialize(using = HeaderExampleSetJsonSerializer.class)
	@JsonDeserialize(using = HeaderExampleSetJsonDeserializer.class)
	protected HeaderExampleSet trainingHeader;
	
	protected SimulationModel() {}
	
	public SimulationModel(Context context, IOTable iotable) {
		// An empty map here means subclasses take their no-constants paths until setMapOfConstants
		// supplies entries.
		mapOfConstants = new HashMap<String, Double>();
		this.context = context;
		this.trainingHeader = BeltConverter.convertHeader(iotable.getTable());
	}

	public abstract void learn(Table table) throws OperatorException;

	public abstract IOTable generateData(int sampleSize, RandomGenerator random) throws OperatorException;

	protected double[] getStatistics(Table inputTable, Statistics.Statistic statisticsType) {
		// Requires setRegulars to have run first; otherwise regulars is null.
		int numberOfAttributes = regulars.size();

		double statsvalues[] = new double[numberOfAttributes];

		int i = 0;
		for (Column c : regulars) {
			// Each statistic is computed through the stored context, so that context must be set
			// again after deserialization.
			statsvalues[i] = Statistics.compute(c, statisticsType, context).getNumeric();
			i++;
		}
		return statsvalues;
	}

	protected double[][] getData(Table tab) {

		int numberOfRegulars = regulars.size();
		NumericRowReader nrr = Readers.numericRowReader(regulars);
		// One row per table row and one column per regular; a table of 100 rows with 3 regulars
		// gives a 100 by 3 array.
		double[][] valueMatrix = new double[tab.height()][numberOfRegulars];

		for (int rowIndex = 0; rowIndex < tab.height(); rowIndex++) {
			// The reader must move before each row is read.
			nrr.move();
			for (int columnIndex = 0; columnIndex < numberOfRegulars; columnIndex++) {
				valueMatrix[rowIndex][columnIndex] = nrr.get(columnIndex);
			}
		}
		return valueMatrix;

	}

	protected void setRegulars(Table table) {
		// Find all the numerical attributes, columns
		// and their names

		regulars = new ArrayList<Column>();
		regularNames = new ArrayList<String>();
		
		// first add all constant columns to the beginning of the regulars
		for(String key: mapOfConstants.keySet()) {
			regulars.add(table.column(key));
			regularNames.add(key);
		}

		// labels in the same order as the selected columns
		List<String> selectedLabels = table.select().withoutMetaData(ColumnRole.class).labels();
		int i = 0;
		for (Column c : table.select().withoutMetaData(ColumnRole.class).columns()) {
			// Skips the constant columns already added. With constants {b} and columns a, b, c,
			// the order becomes b, a, c.
			if (!regulars.contains(c)) {
				regulars.add(c);
				regularNames.add(selectedLabels.get(i));
			}
			i++;
		}

	}

	public void changeConstant(Map<String, Double> mapOfConstants) throws OperatorException {
		for(String key: mapOfConstants.keySet()) {
			// Keys are applied one by one, so an unknown key throws after the earlier keys have
			// already been changed.
			changeConstant(key, mapOfConstants.get(key));
		}
	}

	
	public void changeConstant(String name, double value) throws OperatorException {
		// Only names that were constants during training may be changed; a new constant is
		// rejected.
		if(this.mapOfConstants.containsKey(name)) {
			mapOfConstants.put(name, value);
		}else {
			throw new OperatorException("Tried to change a constant value for an attribute, which was not constant during"
					+ "training. This is not supported");
		}
	}

	public ExampleSetMetaData getExampleSetMetaData() {
		return new ExampleSetMetaData(trainingHeader);
	}
	
	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}
	
	/**
	 * Must be called before learn, because learn branches on whether this map is empty and
	 * setRegulars orders columns by its keys.
	 */
	public void setMapOfConstants(HashMap<String, Double> mapOfConstants) {
		this.mapOfConstants = mapOfConstants;
	}

	public ArrayList<String> getRegularNames() {
		return regularNames;
	}
	
	@Override
	public String toString() {
		return "Simulation Building Model";
	}
}
