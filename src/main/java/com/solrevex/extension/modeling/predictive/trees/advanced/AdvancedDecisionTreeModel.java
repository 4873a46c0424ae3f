/*
 * Applies a trained decision tree to Belt tables and writes the predicted label back as a column.
 * Each row is routed from the root by findPredictionNode, which looks up the type of the split
 * column in the training header and hands off to a nominal, numeric, time or date-time edge
 * finder; these recurse until a leaf is reached or no edge matches. When the tree's distribution
 * is discrete, the highest-scoring value of the reached node is the prediction and every value's
 * score fills a confidence column. Otherwise the node's distribution supplies a predicted value
 * and a standard deviation, and the deviation is added as a score column. Only the columns the
 * tree actually splits on are required of the input.
 */
package com.solrevex.extension.modeling.predictive.trees.advanced;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.DateTimeBuffer;
import com.solrevex.belt.buffer.NominalBuffer;
import com.solrevex.belt.buffer.NumericBuffer;
import com.solrevex.belt.buffer.TimeBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.reader.MixedRow;
import com.solrevex.belt.reader.MixedRowReader;
import com.solrevex.belt.reader.Readers;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.TableBuilder;
import com.solrevex.belt.table.Tables;
import com.solrevex.belt.util.ColumnReference;
import com.solrevex.belt.util.ColumnRole;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.learner.IOTablePredictionModel;
import com.solrevex.tools.Tools;
import com.solrevex.tools.belt.BeltErrorTools;
import com.solrevex.tools.belt.BeltTools;

import java.time.Instant;
import java.time.LocalTime;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class AdvancedDecisionTreeModel extends IOTablePredictionModel {

	private static final long serialVersionUID = 8938785777100689439L;
	private static final double J2000SHIFT = 946684800.0;
	private static final double NANOS_PER_SECOND = 1E9;

	private static final int PROGRESS_STEP = 500000;
	private final DecisionTree tree;
	/**
	 * Indices, in training-header order, of every column used as a split anywhere in the tree;
	 * they come from a HashSet, so their order is not fixed.
	 */
	private final int[] usedColumns;

	private AdvancedDecisionTreeModel() {
		this.tree = null;
		this.usedColumns = null;
	}

	/**
	 * Collects the split columns once here, so compatibility checks and adaptation later consider
	 * only those columns rather than the whole training header.
	 */
	public AdvancedDecisionTreeModel(final DecisionTree tree, final Table trainingTable) {
		super(new IOTable(trainingTable), Tables.ColumnSetRequirement.SUPERSET, Tables.TypeRequirement.REQUIRE_MATCHING_TYPES,
				Tables.TypeRequirement.ALLOW_INT_FOR_REAL);
		this.tree = tree;
		this.usedColumns = findUsedColumnIndices(tree);
	}

	/**
	 * Input must contain at least the split columns with matching types; an integer column may
	 * stand in for a real one, so integer input still satisfies a real split.
	 */
	protected void checkCompatibility(final Table table, final Operator operator) throws OperatorException {
		BeltErrorTools.requireCompatibleRegulars(operator, table, getTrainingHeader().getTable().columns(usedColumns),
				Tables.ColumnSetRequirement.SUPERSET, Tables.TypeRequirement.REQUIRE_MATCHING_TYPES,
				Tables.TypeRequirement.ALLOW_INT_FOR_REAL);
	}

	protected void logWarnings(final Table adapted) {

	}

	/**
	 * Drops non-regular columns and reorders the rest to match the split columns, which lets
	 * getIndicesMap resolve training positions by name afterwards.
	 */
	protected Table adaptOriginalTable(final Table original) {
		return Tables.adapt(BeltTools.regularSubtable(original), getTrainingHeader().getTable().columns(usedColumns),
				Tables.ColumnHandling.REORDER, Tables.DictionaryHandling.UNCHANGED);
	}

	@Override
	protected Table apply(final Table adapted, final Table original, final Operator operator) throws OperatorException {
		// Progress total example: 1,200,000 rows gives 1,200,000 / 500,000 + 3 = 5; stepInLoop
		// steps at rows 0, 500,000 and 1,000,000, and complete() closes any remaining gap.
		if (operator != null) {
			int total = adapted.height() / PROGRESS_STEP + 3;
			operator.getProgress().setTotal(total);
		}

		Table result;

		// Discrete trees use the inherited path; continuous trees build the result here because
		// they add a deviation column instead of per-class confidences.
		if (tree.getDistribution().isDiscrete()) {
			result = super.apply(adapted, original, operator);
		} else {

			Map<String, Column> deviations = new LinkedHashMap<>(1);
			final Column predictedLabel = performContinuousPrediction(adapted, deviations, operator);

			// Starts from the original table so every input column is kept, then replaces any
			// column that already has the prediction or deviation name.
			TableBuilder builder = Builders.newTableBuilder(original);

			if (predictedLabel != null) {
				final String predictionName = getPredictionName();
				if (builder.contains(predictionName)) {
					builder.remove(predictionName);
				}
				builder.add(predictionName, predictedLabel);
				builder.addMetaData(predictionName, ColumnRole.PREDICTION);

				for (Map.Entry<String, Column> entry : deviations.entrySet()) {
					String name = entry.getKey();
					if (builder.contains(name)) {
						builder.remove(name);
					}
					builder.add(name, entry.getValue());
					builder.addMetaData(name, ColumnRole.SCORE);
					// Links each deviation column to the prediction column so the score is tied to
					// the prediction it describes.
					builder.addMetaData(name, new ColumnReference(predictionName, null));
				}
			}
			result = builder.build(BeltTools.getContext(operator));
		}
		if (operator != null) {
			operator.getProgress().complete();
		}
		return result;
	}

	/**
	 * For discrete trees, the null key holds each row's winning score and every non-missing class
	 * value gets its own buffer keyed by its string form; predictDiscrete writes into exactly
	 * these keys. Continuous trees need no confidences, so an empty map is returned.
	 */
	protected Map<String, NumericBuffer> createConfidenceBuffers(final int height) {

		if (tree.getDistribution().isDiscrete()) {
			LinkedHashMap<String, NumericBuffer> map = new LinkedHashMap<>();
			map.put(null, Buffers.realBuffer(height));
			for(TreeValue value:tree.getDistribution().getValues()) {
				if(!value.isMissing()) {
					map.put(Objects.toString(value.getValue()), Buffers.realBuffer(height));
				}
			}
			return map;
		}
		return Collections.emptyMap();

	}

	/**
	 * Picks the output buffer from the label's type: categorical and numeric labels have helpers,
	 * while time and date-time labels are filled inline; all of them call predictDiscrete for each
	 * row.
	 */
	protected Column performPrediction(final Table adapted, final Map<String, Column> confidences, final Operator operator)
			throws OperatorException {
		final int[] indicesMap = getIndicesMap(adapted);

		final Map<String, NumericBuffer> confidenceBuffers = createConfidenceBuffers(adapted.height());
		final Column labelColumn = getLabelColumn();

		if (operator != null) {
			operator.getProgress().step();
		}

		Column predictionColumn = null;

		// Categorical is checked before the time and date-time type ids, so a label in neither
		// category must be one of those two types or the branch fails.
		if (labelColumn.type().category() == Column.Category.CATEGORICAL) {
			predictionColumn = performNominalPrediction(adapted, indicesMap, confidenceBuffers, labelColumn, operator);
		} else if (labelColumn.type().category() == Column.Category.NUMERIC) {
			predictionColumn = performNumericPrediction(adapted, indicesMap, confidenceBuffers, labelColumn, operator);
		} else if (labelColumn.type().id() == Column.TypeId.TIME) {
			final TimeBuffer result = Buffers.timeBuffer(adapted.height(), false);

			MixedRowReader reader = Readers.mixedRowReader(adapted);

			for (int i = 0; i < adapted.height(); i++) {
				reader.move();
				TreeValue prediction = predictDiscrete(i, confidenceBuffers, reader, indicesMap);

				result.set(i, prediction.isMissing() ? null : (LocalTime) prediction.getValue());
				stepInLoop(operator, i);
			}
			predictionColumn = result.toColumn();
		} else if (labelColumn.type().id() == Column.TypeId.DATE_TIME) {
			final DateTimeBuffer result = Buffers.dateTimeBuffer(adapted.height(), true, false);
			MixedRowReader reader = Readers.mixedRowReader(adapted);

			for (int i = 0; i < adapted.height(); i++) {
				reader.move();

				TreeValue prediction = predictDiscrete(i, confidenceBuffers, reader, indicesMap);
				result.set(i, prediction.isMissing() ? null : (Instant) prediction.getValue());
				stepInLoop(operator, i);
			}
			predictionColumn = result.toColumn();

		} else {
			throw new AssertionError("advanced columns no yet supported");
		}

		// Confidence buffers become columns only after every row is predicted, keyed exactly as
		// createConfidenceBuffers named them.
		confidenceBuffers.forEach((s, b) -> confidences.put(s, b.toColumn()));
		return predictionColumn;
	}

	private Column performNumericPrediction(final Table adapted, final int[] indicesMap,
			final Map<String, NumericBuffer> confidenceBuffers, final Column labelColumn, final Operator operator)
			throws OperatorException {
		// A REAL label keeps fractional predictions; any other numeric label is written into a
		// 53-bit integer buffer.
		final NumericBuffer result = labelColumn.type().id() == Column.TypeId.REAL ?
				Buffers.realBuffer(adapted.height(), false) : Buffers.integer53BitBuffer(adapted.height(), false);

		MixedRowReader reader = Readers.mixedRowReader(adapted);

		for (int i = 0; i < adapted.height(); i++) {
			reader.move();
			TreeValue prediction = predictDiscrete(i, confidenceBuffers, reader, indicesMap);
			// A missing prediction becomes NaN, which the buffer stores as a missing entry.
			result.set(i, prediction.isMissing() ? Double.NaN : (Double)prediction.getValue());
			stepInLoop(operator, i);
		}

		return result.toColumn();
	}

	private Column performNominalPrediction(final Table adapted, final int[] indicesMap,
			final Map<String, NumericBuffer> confidenceBuffers, final Column labelColumn, final Operator operator)
			throws OperatorException {
		NominalBuffer result = Buffers.nominalBuffer(adapted.height(), labelColumn.getDictionary().size());
		MixedRowReader reader = Readers.mixedRowReader(adapted);

		for (int i = 0; i < adapted.height(); i++) {
			reader.move();
			TreeValue prediction = predictDiscrete(i, confidenceBuffers, reader, indicesMap);
			result.set(i, prediction.isMissing() ? null : (String)prediction.getValue());
			stepInLoop(operator, i);
		}

		String positiveValue = null;
		// Writing the positive value into row 0 and then putting the old value back leaves the
		// predictions unchanged while passing the positive value through the buffer once before
		// toBooleanColumn uses it.
		if (labelColumn.getDictionary().isBoolean() && result.size() > 0) {
			String oldValue = result.get(0);
			positiveValue = labelColumn.getDictionary().get(labelColumn.getDictionary().getPositiveIndex());
			result.set(0, positiveValue);
			result.set(0, oldValue);
		}
		return labelColumn.getDictionary().isBoolean() ? result.toBooleanColumn(positiveValue) : result.toColumn();
	}

	/**
	 * Maps each training-column position, which is what split indices refer to, to that column's
	 * position in the adapted table, found by name.
	 */
	private int[] getIndicesMap(final Table adapted) {
		final Table trainingTable = getTrainingHeader().getTable();

		int[] indicesMap = new int[trainingTable.width()];
		int i = 0;
		for (String label : trainingTable.labels()) {
			if (adapted.contains(label)) {
				indicesMap[i] = adapted.index(label);
			}
			i++;
		}
		return indicesMap;
	}

	/**
	 * Reads the first distribution value as the prediction and the second as its standard
	 * deviation for each reached node; deviation is always stored as a double, and for time labels
	 * its column name says it is in seconds.
	 */
	private Column performContinuousPrediction(final Table adapted, final Map<String, Column> deviations, final Operator operator)
			throws OperatorException {

		final int[] indicesMap = getIndicesMap(adapted);

		final Column labelColumn = getLabelColumn();
		Column predictionColumn = null;

		if (labelColumn.type().category() == Column.Category.NUMERIC) {
			final NumericBuffer result = labelColumn.type().id() == Column.TypeId.REAL ?
					Buffers.realBuffer(adapted.height(), false) : Buffers.integer53BitBuffer(adapted.height(), false);
			final NumericBuffer deviation = Buffers.realBuffer(adapted.height(), false);

			MixedRowReader reader = Readers.mixedRowReader(adapted);

			for (int i = 0; i < adapted.height(); i++) {
				reader.move();
				ValueDistribution prediction = findPredictionNode(tree, reader, indicesMap).getDistribution();
				result.set(i, (Double)prediction.getValues()[0].getValue());
				deviation.set(i, (Double)prediction.getValues()[1].getValue());
				stepInLoop(operator, i);
			}
			deviations.put("Std Deviation(prediction)", deviation.toColumn());

			predictionColumn = result.toColumn();

		} else if (labelColumn.type().id() == Column.TypeId.TIME) {
			TimeBuffer result = Buffers.timeBuffer(adapted.height(), false);
			final NumericBuffer deviation = Buffers.realBuffer(adapted.height(), false);

			MixedRowReader reader = Readers.mixedRowReader(adapted);

			for (int i = 0; i < adapted.height(); i++) {
				reader.move();
				ValueDistribution prediction = findPredictionNode(tree, reader, indicesMap).getDistribution();
				result.set(i, (LocalTime)prediction.getValues()[0].getValue());
				deviation.set(i, (Double)prediction.getValues()[1].getValue());
				stepInLoop(operator, i);
			}
			deviations.put("Std Deviation(prediction) [in s]", deviation.toColumn());

			predictionColumn = result.toColumn();
		} else if (labelColumn.type().id() == Column.TypeId.DATE_TIME) {
			final DateTimeBuffer result = Buffers.dateTimeBuffer(adapted.height(), true, false);
			final NumericBuffer deviation = Buffers.realBuffer(adapted.height(), false);
			MixedRowReader reader = Readers.mixedRowReader(adapted);

			for (int i = 0; i < adapted.height(); i++) {
				reader.move();

				ValueDistribution prediction = findPredictionNode(tree, reader, indicesMap).getDistribution();
				result.set(i, (Instant)prediction.getValues()[0].getValue());
				deviation.set(i, (Double)prediction.getValues()[1].getValue());
				stepInLoop(operator, i);
			}
			deviations.put("Std Deviation(prediction) [in s]", deviation.toColumn());

			predictionColumn = result.toColumn();
		} else {
			throw new AssertionError("advanced columns no yet supported");
		}
		return predictionColumn;

	}

	/**
	 * Chooses the value with the strictly greatest score, so ties keep the earlier value and a
	 * node whose scores are all zero yields the missing value with confidence 0. Example: scores
	 * yes=0.7 and no=0.3 give yes, with 0.7 stored under the null key.
	 */
	private TreeValue predictDiscrete(final int i, final Map<String, NumericBuffer> confidenceBuffers,
			final MixedRow row, final int[] indicesMap) throws OperatorException {
		final DecisionTree leaf = findPredictionNode(tree, row, indicesMap);
		final ValueDistribution distribution = leaf.getDistribution();
		double maxScore = 0;
		TreeValue maxScoreValue = new TreeValue(Double.NaN, TreeValue.Type.MISSING, "");
		for (TreeValue value : distribution.getValues()) {
			double score = value.getScore();
			if(score > maxScore) {
				maxScore = score;
				maxScoreValue = value;
			}
			if(!value.isMissing()) {
				// Missing values have no buffer of their own, so their score appears only through
				// the null-key maximum.
				confidenceBuffers.get(Objects.toString(value.getValue())).set(i, score);
			}
		}
		confidenceBuffers.get(null).set(i, maxScore);
		return maxScoreValue;
	}

	/**
	 * Recursion through the edge finders ends at a leaf or at an inner node with no matching edge,
	 * and in that case the inner node's own distribution is used.
	 */
	private DecisionTree findPredictionNode(final DecisionTree tree, final MixedRow row, final int[] indicesMap)
			throws OperatorException {
		if (tree.isLeaf()) {
			return tree;
		}
		final Table trainingTable = getTrainingHeader().getTable();

		int splitOn = tree.getSplitOn();
		final ColumnType<?> type = trainingTable.column(splitOn).type();

		// Dispatch uses the training type of the split column, not the input type, so an integer
		// input column accepted for a real split still goes through the numeric branch.
		if (type.category() == Column.Category.NUMERIC) {
			return findNumericEdge(tree, row, indicesMap, splitOn);
		} else if (type.id() == Column.TypeId.NOMINAL || type.id() == Column.TypeId.TEXT) {
			return findNominalEdge(tree, row, indicesMap, splitOn);
		} else if (type.id() == Column.TypeId.DATE_TIME) {
			return findDateTimeEdge(tree, row, indicesMap, splitOn);
		} else if (type.id() == Column.TypeId.TIME) {
			return findTimeEdge(tree, row, indicesMap, splitOn);
		} else {
			throw new OperatorException("Advanced columns are not supported");
		}
	}

	private DecisionTree findNominalEdge(final DecisionTree node, final MixedRow row, final int[] indicesMap,
			final int splitOn) throws OperatorException {
		// A missing cell reads as null and matches only an edge value flagged as missing.
		final String value = row.getObject(indicesMap[splitOn], String.class);
		DecisionTreeEdge otherEdge = null;
		for (DecisionTreeEdge edge : node.getEdges()) {
			@SuppressWarnings("unchecked") final List<TreeValue> branchValueList = edge.getEdgeValueList();
			for (TreeValue value1 : branchValueList) {
				// The catch-all edge is remembered rather than followed at once, so an explicit
				// match on any edge, even a later one, takes precedence.
				if (value1.isOther()) {
					otherEdge = edge;
					continue;
				}
				if (value1.getValue().equals(value) || (value == null && value1.isMissing())) {
					return findPredictionNode(edge.getChild(), row, indicesMap);
				}
			}
		}
		if (otherEdge != null) {
			return findPredictionNode(otherEdge.getChild(), row, indicesMap);
		}
		return node;
	}

	private DecisionTree findNumericEdge(final DecisionTree node, final MixedRow row, final int[] indicesMap,
			final int splitOn) throws OperatorException {
		double value = row.getNumeric(indicesMap[splitOn]);
		for (DecisionTreeEdge edge : node.getEdges()) {
			@SuppressWarnings("unchecked") final EdgeValueRange<Double> range = (EdgeValueRange<Double>) edge.getEdgeValueRange();
			// NaN is passed as null so that ranges that accept missing values can claim the row.
			if (range.contains(Double.isNaN(value)?null:value)) {
				return findPredictionNode(edge.getChild(), row, indicesMap);
			}
		}
		return node;
	}

	private DecisionTree findTimeEdge(final DecisionTree node, final MixedRow row, final int[] indicesMap,
											  final int splitOn) throws OperatorException {
		LocalTime value = row.getObject(indicesMap[splitOn], LocalTime.class);
		for (DecisionTreeEdge edge : node.getEdges()) {
			@SuppressWarnings("unchecked") final EdgeValueRange<LocalTime> range = (EdgeValueRange<LocalTime>) edge.getEdgeValueRange();
			if (range.contains(value)) {
				return findPredictionNode(edge.getChild(), row, indicesMap);
			}
		}
		return node;
	}

	private DecisionTree findDateTimeEdge(final DecisionTree node, final MixedRow row, final int[] indicesMap,
			final int splitOn) throws OperatorException {
		Instant object = row.getObject(indicesMap[splitOn], Instant.class);
		// The instant is reduced to double precision so that it compares consistently with range
		// bounds, which are held at that precision.
		Instant value = loosePrecision(object);

		for(DecisionTreeEdge edge : node.getEdges()) {
			@SuppressWarnings("unchecked") final EdgeValueRange<Instant> range = (EdgeValueRange<Instant>) edge.getEdgeValueRange();
			if (range.contains(value)) {
				return findPredictionNode(edge.getChild(), row, indicesMap);
			}
		}
		return node;
	}

	/**
	 * Reduces the instant to the precision of a double holding the seconds relative to J2000.
	 */
	static Instant loosePrecision(final Instant instant) {
		if(instant == null) {
			return null;
		}
		// Example: epoch second 946684801 with 500,000,000 nanos gives 1.0 + 0.5 = 1.5 seconds
		// after J2000. Far from J2000, a double keeps fewer fractional digits, so sub-microsecond
		// detail is lost.
		double doubleValue = instant.getEpochSecond() - J2000SHIFT + (double) instant.getNano() / NANOS_PER_SECOND;
		return ksDoubleToInstant(doubleValue);
	}

	/**
	 * Converts seconds relative to J2000 back into an Instant. Example: -0.25 floors to -1, so
	 * seconds becomes 946684799 and nanos becomes round(0.75 * 1e9) = 750,000,000, which is 0.25 s
	 * before J2000. A fraction that rounds up to 1e9 nanos is carried into the seconds by
	 * Instant.ofEpochSecond.
	 */
	public static Instant ksDoubleToInstant(final double doubleValue) {
		double secondPart = Math.floor(doubleValue);
		double seconds = secondPart + J2000SHIFT;
		long nanos = Math.round((doubleValue - secondPart) * NANOS_PER_SECOND);
		return Instant.ofEpochSecond(Math.round(seconds), nanos);
	}

	private void stepInLoop(final Operator operator, final int i) throws ProcessStoppedException {
		// Steps once per 500,000 rows, starting at row 0, which matches the quotient in the total
		// set by apply.
		if (operator != null && i % PROGRESS_STEP == 0) {
			operator.getProgress().step();
		}
	}

	private int[] findUsedColumnIndices(final DecisionTree tree) {
		Set<Integer> used = new HashSet<>();
		addUsed(tree, used);
		return used.stream().mapToInt(i -> i).toArray();
	}

	/**
	 * Depth-first walk over every edge; a leaf adds nothing, and a column that is split on more
	 * than once is counted only once because of the set.
	 */
	private void addUsed(final DecisionTree tree, final Set<Integer> used) {
		if (!tree.isLeaf()) {
			used.add(tree.getSplitOn());
			for (DecisionTreeEdge edge : tree.getEdges()) {
				addUsed(edge.getChild(), used);
			}
		}
	}

	DecisionTree getTree() {
		return tree;
	}

	@Override
	public String toString() {
		// Passes the training labels so the tree's display can show split columns by name rather
		// than by index.
		return super.toString() + Tools.getLineSeparator()
				+ tree.toDisplayString(getTrainingHeader().getTable().labels().toArray(new String[0]));
	}
}
