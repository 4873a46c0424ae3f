/*
 * Holds the translated tables with their per-table statistics and derives collection-wide figures
 * from them. calculateCollectionStatistics turns every statistic into a row of the metrics example
 * set and into min, average and max fields. createOrUpdateCorrespondenceCounts tallies the
 * correspondence flags, and updateInstanceLevelCorrespondences trims the instance-level
 * correspondences to the tables left. invokeRedelivery then hands the edited collection back to
 * the matching translate operator of the running process.
 */
package com.solrevex.extension.datasearch.collection;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.ConditionedExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.datasearch.exampleset.TranslateExampleSet;
import com.solrevex.extension.datasearch.operator.TranslateOperator;
import com.solrevex.operator.Operator;
import com.solrevex.operator.preprocessing.MaterializeDataInMemory;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.ToDoubleFunction;
import java.util.logging.Level;

/**
 * The tables translated to the target schema, with their statistics and instance level correspondences.
 */
public class TranslateOperatorCollection extends DataSearchCollection<TranslateExampleSet> {

	private static final long serialVersionUID = 1L;

	/** The metrics, in the column order of the metrics example set. */
	private static final String[] METRICS = { COVERAGE, RATIO, TRUST, EMPTY_VALUES, TABLE_SCORE,
			LEVENSTEIN_DISSIMILARITY, JAROWINKLER_SIMILARITY, FUZZY_SIMILARITY };

	public TranslateOperatorCollection() {
		super();
	}

	/**
	 * Builds the metrics example set (one row per table statistic) and sets each metric's minimum, average and
	 * maximum, rounded to two decimals; missing values are left out, a metric without values gets 0.
	 */
	@SuppressWarnings("unchecked")
	public void calculateCollectionStatistics() {
		// Index i here must match METRICS[i] and the field group set below for it; reordering one
		// list alone puts values under the wrong metric.
		List<ToDoubleFunction<DataSearchCollection<TranslateExampleSet>.Statistics>> getters = List.of(
				Statistics::getCoverage, Statistics::getRatio, Statistics::getTrust, Statistics::getEmptyValues,
				Statistics::getTableScore, Statistics::getLevensteinDissimilarity,
				Statistics::getJaroWinklerCrossDistanceSimilarityTrust,
				Statistics::getFuzzyCrossDistanceSimilarityTrust);
		List<Attribute> attributes = new ArrayList<>();
		for (String metric : METRICS) {
			attributes.add(AttributeFactory.createAttribute(metric, Ontology.REAL));
		}
		ExampleSetBuilder builder = ExampleSets.from(attributes);
		// For each metric this holds the minimum, a running sum that later becomes the average,
		// and the maximum; counts holds how many non-missing values each metric had.
		double[][] minAvgMax = new double[METRICS.length][3];
		int[] counts = new int[METRICS.length];
		for (DataSearchCollection<TranslateExampleSet>.Statistics statistic : collectionStatistics.values()) {
			double[] row = new double[METRICS.length];
			for (int i = 0; i < METRICS.length; i++) {
				row[i] = getters.get(i).applyAsDouble(statistic);
				// A missing value still goes into the row as NaN, but it is kept out of min, sum,
				// max and count.
				if (!Double.isNaN(row[i])) {
					// The first value seeds min and max, so the array's initial 0 never wins; for
					// example, values 0.4 then 0.7 give a min of 0.4, not 0.
					minAvgMax[i][0] = counts[i] == 0 ? row[i] : Math.min(minAvgMax[i][0], row[i]);
					minAvgMax[i][1] += row[i];
					minAvgMax[i][2] = counts[i] == 0 ? row[i] : Math.max(minAvgMax[i][2], row[i]);
					counts[i]++;
				}
			}
			builder.addDataRow(new DoubleArrayDataRow(row));
		}
		for (int i = 0; i < METRICS.length; i++) {
			if (counts[i] > 0) {
				// A metric with no values keeps 0 for its min, average and max.
				minAvgMax[i][1] /= counts[i];
			}
			for (int j = 0; j < 3; j++) {
				// Example: an average of 0.125 becomes 0.13 under HALF_UP.
				minAvgMax[i][j] = BigDecimal.valueOf(minAvgMax[i][j]).setScale(2, RoundingMode.HALF_UP).doubleValue();
			}
		}
		coverageMin = minAvgMax[0][0]; coverageAvg = minAvgMax[0][1]; coverageMax = minAvgMax[0][2];
		ratioMin = minAvgMax[1][0]; ratioAvg = minAvgMax[1][1]; ratioMax = minAvgMax[1][2];
		trustMin = minAvgMax[2][0]; trustAvg = minAvgMax[2][1]; trustMax = minAvgMax[2][2];
		emptyValuesMin = minAvgMax[3][0]; emptyValuesAvg = minAvgMax[3][1]; emptyValuesMax = minAvgMax[3][2];
		tableScoreMin = minAvgMax[4][0]; tableScoreAvg = minAvgMax[4][1]; tableScoreMax = minAvgMax[4][2];
		levensteinMin = minAvgMax[5][0]; levensteinAvg = minAvgMax[5][1]; levensteinMax = minAvgMax[5][2];
		jaroWinklerMin = minAvgMax[6][0]; jaroWinklerAvg = minAvgMax[6][1]; jaroWinklerMax = minAvgMax[6][2];
		fuzzyMin = minAvgMax[7][0]; fuzzyAvg = minAvgMax[7][1]; fuzzyMax = minAvgMax[7][2];
		// The set has one row per statistic, with columns in METRICS order.
		metricsExampleSet = builder.build();
	}

	/**
	 * Counts the tables that correspond at schema level, at instance level and at both.
	 */
	@SuppressWarnings("unchecked")
	public void createOrUpdateCorrespondenceCounts() {
		// The counters are reset first, so repeated calls recount instead of adding to earlier
		// totals.
		numberOfUniqueSchemaMatchedTable = 0;
		numberOfUniqueInstanceMatchedTables = 0;
		numberOfBothSchemaAndInstanceMatchedTables = 0;
		for (TranslateExampleSet table : (List<TranslateExampleSet>) getObjects()) {
			// Each flag is counted on its own, so a table with several flags adds to each matching
			// counter.
			numberOfUniqueSchemaMatchedTable += table.isSchemaCorrespondending() ? 1 : 0;
			numberOfUniqueInstanceMatchedTables += table.isInstanceCorrespondending() ? 1 : 0;
			numberOfBothSchemaAndInstanceMatchedTables += table.isBothCorrespondending() ? 1 : 0;
		}
	}

	/**
	 * Hands the edited collection and its instance correspondences to the translate operator of the process that is
	 * running now.
	 */
	public void invokeRedelivery(TranslateOperatorCollection tableCollection) {
		// Without a process nothing is redelivered; only a warning is logged.
		if (process == null) {
			LogService.getRoot().log(Level.WARNING, "This process was null");
			return;
		}
		// The target is found by the name of the operator running now. The search stops at the
		// first inner operator with that name and hands data over only if that operator is a
		// TranslateOperator.
		String currentOperatorName = process.getCurrentOperator().getName();
		for (Operator operator : process.getRootOperator().getAllInnerOperators()) {
			if (operator.getName().equals(currentOperatorName)) {
				if (operator instanceof TranslateOperator) {
					((TranslateOperator) operator).deliverProcessedExampleSetCollection(tableCollection);
					((TranslateOperator) operator)
							.deliverProcessedInstanceCorrespondences(tableCollection.getCorrespondencesInstanceLevel());
				}
				break;
			}
		}
	}

	/**
	 * Keeps the instance level correspondences of the tables still in the collection (after tables were removed).
	 */
	@SuppressWarnings("unchecked")
	public ExampleSet updateInstanceLevelCorrespondences() {
		Set<Object> tableNames = new HashSet<>();
		for (TranslateExampleSet table : (List<TranslateExampleSet>) getObjects()) {
			// Tables are matched by their table-name user data against the string value of the
			// correspondences' table attribute.
			tableNames.add(table.getUserData("table-name"));
		}
		Attribute table = correspondencesInstanceLevel.getAttributes().get("table");
		// Only rows whose table is still present are kept, and they are copied into memory, so the
		// field no longer reads through the previous example set; the field is replaced and also
		// returned.
		correspondencesInstanceLevel = MaterializeDataInMemory.materializeExampleSet(new ConditionedExampleSet(
				correspondencesInstanceLevel, example -> tableNames.contains(example.getValueAsString(table))));
		return correspondencesInstanceLevel;
	}

	public ExampleSet getCorrespondencesInstanceLevel() {
		return correspondencesInstanceLevel;
	}

	/**
	 * This replaces the set that updateInstanceLevelCorrespondences filters and invokeRedelivery
	 * hands over.
	 */
	public void setCorrespondencesInstanceLevel(ExampleSet correspondencesInstanceLevel) {
		this.correspondencesInstanceLevel = correspondencesInstanceLevel;
	}

	public ExampleSet getCorrespondencesSchemaLevel() {
		return correspondencesSchemaLevel;
	}

	public void setCorrespondencesSchemaLevel(ExampleSet correspondencesSchemaLevel) {
		this.correspondencesSchemaLevel = correspondencesSchemaLevel;
	}
}
