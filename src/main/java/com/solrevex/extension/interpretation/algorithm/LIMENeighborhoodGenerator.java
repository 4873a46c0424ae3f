/*
 * Builds LIME neighborhoods as tables without scoring them. Synthetic rows are drawn in min-max
 * normalized space, with numbers uniform in a range and nominal values from a shuffler. getWeights
 * gives each synthetic row a Gaussian kernel weight from its distance to a reference row.
 * generateNeighborhoodTables combines these per row index: it weights the shared or redrawn
 * synthetic table and maps it back to training scale, then wraps it as an IOTable. The instance
 * form reuses the stored settings; the static form takes them as arguments.
 */
package com.solrevex.extension.interpretation.algorithm;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.execution.Workload;
import com.solrevex.belt.reader.NumericRow;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.ColumnSelector;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.TableBuilder;
import com.solrevex.belt.util.Belt;
import com.solrevex.belt.util.ColumnRole;
import com.solrevex.extension.interpretation.utility.MinMaxNormalizer;
import com.solrevex.extension.interpretation.utility.NominalShuffler;
import com.solrevex.operator.OperatorException;
import com.solrevex.tools.RandomGenerator;
import com.solrevex.tools.belt.BeltTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.ToDoubleFunction;

/**
 * class that can be used to artifical generate neighborhood data tables
 *
 */
public class LIMENeighborhoodGenerator {

	private final List<Column.TypeId> types;
	private final List<String> names;
	private final Table trainingTable;
	private final boolean redrawEachIteration;
	private final int localSampleSize;
	private final double locality;

	public LIMENeighborhoodGenerator(List<Column.TypeId> types, List<String> names, Table trainingTable,
									 boolean redrawEachIteration, int localSampleSize, double locality) {
		this.types = types;
		this.names = names;
		this.trainingTable = trainingTable;
		this.redrawEachIteration = redrawEachIteration;
		this.localSampleSize = localSampleSize;
		this.locality = locality;
	}

	/**
	 * produces artifical data tables for every row of the training table, the rows taken from the reference table
	 */
	public List<IOTable> generateNeighborhoodTables(Table referenceTable, Context beltContext,
													RandomGenerator randomGenerator) throws OperatorException {
		return generateNeighborhoodTables(types, names, trainingTable, referenceTable, beltContext, randomGenerator,
				redrawEachIteration, localSampleSize, locality);
	}

	/**
	 * produces artifical data tables for every row in the traininTable
	 */
	public static List<IOTable> generateNeighborhoodTables(List<Column.TypeId> types,  List<String> names,
														   Table trainingTable, Table referenceTable,
														   Context beltContext, RandomGenerator randomGenerator,
														   boolean redrawEachIteration, int localSampleSize, double locality) throws OperatorException {
		MinMaxNormalizer normalization = new MinMaxNormalizer(trainingTable, beltContext);
		Table normalizedTestTable = normalization.apply(referenceTable, beltContext);

		NominalShuffler shuffler = new NominalShuffler(trainingTable, randomGenerator, beltContext);
		Table artificalTable = null;
		List<IOTable> resultTables = new ArrayList<>();
		// One table is made per row index of the training table, each weighted against the row at
		// that index in the normalized reference table.
		for(int i = 0; i < trainingTable.height(); i++) {
			if(artificalTable == null || redrawEachIteration) {
				artificalTable = LIMENeighborhoodGenerator.getArtificalTable(types, names,  shuffler, localSampleSize, randomGenerator, beltContext);
			}
			int[] intArray = new int[localSampleSize];
			for(int k = 0; k < localSampleSize; k++) {
				intArray[k] = i;
			}
			Table testRowTable = normalizedTestTable.rows(intArray, beltContext);
			Column weights = LIMENeighborhoodGenerator.getWeights(artificalTable, testRowTable, locality);
			TableBuilder builder = Builders.newTableBuilder(artificalTable)
					.add(LIME.WEIGHT_NAME, weights)
					.addMetaData(LIME.WEIGHT_NAME, ColumnRole.WEIGHT);

			// The weights are computed in normalized space, and the table is mapped back to
			// training scale after they are attached.
			Table weightedTable = normalization.inverse_apply(builder.build(beltContext), beltContext);
			resultTables.add(new IOTable(weightedTable));
		}
		return resultTables;
	}


	public static Table getArtificalTable(List<Column.TypeId> types,  List<String> names,
										  double lowerBound, double upperBound,
										  NominalShuffler shuffler, int localSampleSize,
										  RandomGenerator randomGenerator, Context beltContext) throws OperatorException {
		// REAL and INTEGER_53_BIT columns get uniform values in the given bounds, and NOMINAL
		// columns get values from the shuffler. Columns of any other type are not added to the
		// table.
		TableBuilder builder = Builders.newTableBuilder(localSampleSize);
		int columnIndex = 0;
		for(String name: names) {
			if(types.get(columnIndex).equals(Column.TypeId.REAL) || types.get(columnIndex).equals(Column.TypeId.INTEGER_53_BIT)) {
				builder.addReal(name, x -> randomGenerator.nextDoubleInRange(lowerBound, upperBound));
			} else if(types.get(columnIndex).equals(Column.TypeId.NOMINAL)) {
				builder.addNominal(name, x -> shuffler.getRandomString(name));
			}
			columnIndex++;
		}
		return builder.build(beltContext);
	}

	public static Table getArtificalTable(List<Column.TypeId> types, List<String> names, NominalShuffler shuffler, int localSampleSize,
										  RandomGenerator randomGenerator, Context beltContext) throws OperatorException {
		// The bounds 0 and 1 match the range of the min-max normalized test rows these tables are
		// compared with.
		return getArtificalTable(types, names, 0, 1, shuffler, localSampleSize, randomGenerator, beltContext);
	}


	/**
	 * Places the regular columns of both tables side by side and computes the kernel weight for
	 * each row pair. For example, with locality 0.2 and width 4 the kernel width is 0.4; distance
	 * 0 gives weight 1, and distance 0.4 gives exp(-1), about 0.368.
	 */
	public static Column getWeights(Table tableA, Table tableB, double locality) {
		TableBuilder builder = Builders.newTableBuilder(tableA.height());
		ColumnSelector regulars = BeltTools.selectRegularColumns(tableA);
		for (String label : regulars.labels()) {
			builder.add(label, tableA.column(label));
		}
		for (String label : regulars.labels()) {
			// The prefix keeps the names from colliding, so the columns of tableB sit at offset
			// width in temp.
			builder.add("copy" + label, tableB.column(label));
		}
		Table temp = builder.build(Belt.defaultContext());
		int width = tableA.width();


		ToDoubleFunction<NumericRow> computeEuclideanDistance = row -> {
			double sumOfSquares = 0;
			for (int i = 0; i < width; i++) {
				final ColumnType<?> type = tableA.column(i).type();
				double delta;

				// For nominal columns the numeric row holds category indices, so these are turned
				// into dictionary values before they are compared.
				if (type.equals(ColumnType.NOMINAL)) {
					// Nominal values are compared by category value: equal gives 0, different
					// gives 1.
					String valueA = temp.column(i).getDictionary().get((int) row.get(i));
					String valueB = temp.column(width + i).getDictionary().get((int) row.get(width + i));
					delta = Objects.equals(valueA, valueB) ? 0 : 1;
				} else {
					delta = row.get(i) - row.get(width + i);
				}
				sumOfSquares += delta * delta;
			}
			double distance = Math.sqrt(sumOfSquares);
			// The kernel width grows with the square root of the column count, which keeps the
			// weights comparable as distances grow with more columns.
			double kernelWidth = locality * Math.sqrt(width);
			double weight = Math.exp(-1 * distance * distance / (kernelWidth * kernelWidth));
			return weight;
		};

		// The rows are processed with a LARGE workload hint, and the result is a REAL column with
		// one weight per row.
		return temp.transform().workload(Workload.LARGE).applyNumericToReal(computeEuclideanDistance, Belt.defaultContext()).toColumn();
	}

}
