// Stand-in for the SolreVex Studio core: a prediction model learnt on a table; applied to a table it adds the prediction and its confidences.
package com.solrevex.operator.learner;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.TableBuilder;
import com.solrevex.belt.table.Tables;
import com.solrevex.belt.util.Belt;
import com.solrevex.belt.util.ColumnReference;
import com.solrevex.belt.util.ColumnRole;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.operator.preprocessing.IOTablePreprocessingModel;
import com.solrevex.repository.versioned.JsonStorableModel;
import com.solrevex.tools.belt.BeltErrorTools;
import com.solrevex.tools.belt.BeltTools;

public abstract class IOTablePredictionModel extends ResultObjectAdapter implements JsonStorableModel {

	private static final long serialVersionUID = 1L;

	/** The training table's columns (with the label), without rows. */
	@JsonSerialize(using = IOTablePreprocessingModel.HeaderSerializer.class)
	@JsonDeserialize(using = IOTablePreprocessingModel.HeaderDeserializer.class)
	private IOTable trainingHeader;
	private Tables.ColumnSetRequirement columnSetRequirement;
	private Tables.TypeRequirement[] typeRequirements;

	/** For deserialization. */
	protected IOTablePredictionModel() {
	}

	protected IOTablePredictionModel(IOTable trainingTable, Tables.ColumnSetRequirement columnSetRequirement,
			Tables.TypeRequirement... typeRequirements) {
		this.trainingHeader = new IOTable(trainingTable.getTable().rows(new int[0], Belt.defaultContext()));
		this.columnSetRequirement = columnSetRequirement;
		this.typeRequirements = typeRequirements;
	}

	public IOTable getTrainingHeader() {
		return trainingHeader;
	}

	/** Checks the table against the training header, fits it to it and adds the prediction columns. */
	public IOTable apply(IOTable ioTable, Operator operator) throws OperatorException {
		Table original = ioTable.getTable();
		checkCompatibility(original, operator);
		Table adapted = adaptOriginalTable(original);
		logWarnings(adapted);
		IOTable result = new IOTable(apply(adapted, original, operator));
		result.getAnnotations().addAll(ioTable.getAnnotations());
		return result;
	}

	protected void checkCompatibility(Table table, Operator operator) throws OperatorException {
		BeltErrorTools.requireCompatibleRegulars(operator, table, BeltTools.regularSubtable(trainingHeader.getTable()),
				columnSetRequirement, typeRequirements);
	}

	/** The regular columns of the table in the order of the training header's. */
	protected Table adaptOriginalTable(Table original) {
		return Tables.adapt(BeltTools.regularSubtable(original), BeltTools.regularSubtable(trainingHeader.getTable()),
				Tables.ColumnHandling.REORDER, Tables.DictionaryHandling.CHANGE);
	}

	protected void logWarnings(Table adapted) {
	}

	/**
	 * The original table with the prediction (role prediction) and one score column per confidence: the null key
	 * gives "confidence", a value v gives "confidence(v)" referring to the prediction column.
	 */
	protected Table apply(Table adapted, Table original, Operator operator) throws OperatorException {
		Map<String, Column> confidences = new LinkedHashMap<>();
		Column prediction = performPrediction(adapted, confidences, operator);
		TableBuilder builder = Builders.newTableBuilder(original);
		String predictionName = getPredictionName();
		if (builder.contains(predictionName)) {
			builder.remove(predictionName);
		}
		builder.add(predictionName, prediction);
		builder.addMetaData(predictionName, ColumnRole.PREDICTION);
		for (Map.Entry<String, Column> entry : confidences.entrySet()) {
			String name = entry.getKey() == null ? "confidence" : "confidence(" + entry.getKey() + ")";
			if (builder.contains(name)) {
				builder.remove(name);
			}
			builder.add(name, entry.getValue());
			builder.addMetaData(name, ColumnRole.SCORE);
			builder.addMetaData(name, new ColumnReference(predictionName, entry.getKey()));
		}
		return builder.build(BeltTools.getContext(operator));
	}

	/** The prediction column for the adapted table; puts confidence columns into the map (see {@link #apply}). */
	protected abstract Column performPrediction(Table adapted, Map<String, Column> confidences, Operator operator)
			throws OperatorException;

	/** The label column of the training header. */
	public Column getLabelColumn() {
		Table header = trainingHeader.getTable();
		return header.column(getLabelName());
	}

	public String getLabelName() {
		return trainingHeader.getTable().select().withMetaData(ColumnRole.LABEL).labels().get(0);
	}

	public String getPredictionName() {
		return "prediction(" + getLabelName() + ")";
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " for " + getLabelName() + " from " + trainingHeader.getTable().labels();
	}
}
