package com.solrevex.extension.blending.attributes.types;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.execution.ExecutionAbortedException;
import com.solrevex.belt.execution.Workload;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.LegacyType;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.TableBuilder;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.ports.metadata.table.ColumnInfo;
import com.solrevex.operator.ports.metadata.table.TableMetaData;
import com.solrevex.operator.ports.metadata.table.TableMetaDataBuilder;
import com.solrevex.operator.preprocessing.filter.AbstractFilteredTableProcessing;
import com.solrevex.tools.belt.BeltTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * An operator to transform text to nominal columns
 */
public class TextToNominal extends AbstractFilteredTableProcessing {


	/**
	 * Constructs a modifier with the given description.
	 *
	 * @param description
	 * 		the description of the operator
	 */
	public TextToNominal(OperatorDescription description) {
		super(description);
	}

	@Override
	public Table apply(Table table, List<String> selectedColumns) throws OperatorException {
		// The same context runs the parallel column conversions, each single transform and the
		// final table build.
		Context context = BeltTools.getContext(this);
		// collect data to add back in a second step
		TableBuilder tableBuilder = Builders.newTableBuilder(table);
		List<String> names = new ArrayList<>();
		List<Callable<Column>> calculateColumns = new ArrayList<>();

		// create new columns
		for (String label : selectedColumns) {
			// remove the legacy string type
			LegacyType legacyType = table.getFirstMetaData(label, LegacyType.class);
			// The legacy string tag is dropped from every selected column, even one that is not
			// text and so is not converted below.
			if (legacyType == LegacyType.STRING) {
				tableBuilder.removeMetaData(label, LegacyType.STRING);
			}
			// Only text columns are converted. Other columns let through by the filter keep their
			// data and lose only the legacy tag.
			if (table.column(label).type().id() == Column.TypeId.TEXT) {
				names.add(label);
				calculateColumns.add(() ->
						table.transform(label)
								.workload(Workload.SMALL)
								.applyObjectToNominal(String.class, s -> s, context)
								.toColumn());
			}
		}

		// perform conversion in parallel
		try {
			// The replace loop below pairs columns.get(i) with names.get(i), so the results must
			// come back in the order of calculateColumns.
			List<Column> columns = context.call(calculateColumns);
			// replace the converted columns
			for (int i = 0; i < names.size(); i++) {
				tableBuilder.replace(names.get(i), columns.get(i));
			}
		} catch (ExecutionAbortedException e) {
			// A cancelled execution is reported as a stopped process, not as a failure.
			throw new ProcessStoppedException(this);
		} catch (ExecutionException e) {
			// Runtime exceptions and errors from a conversion are rethrown unchanged. Only checked
			// causes are wrapped in an OperatorException.
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			} else if (cause instanceof Error) {
				throw (Error) cause;
			} else {
				throw new OperatorException(cause.getMessage(), cause);
			}
		}
		return tableBuilder.build(context);
	}

	/**
	 * @param tmd the incoming meta data
	 * @param selectedColumns the text columns to be nominalized
	 * @return the table meta data after the operation
	 */
	@Override
	public TableMetaData apply(TableMetaData tmd, Set<String> selectedColumns) {
		TableMetaDataBuilder builder = new TableMetaDataBuilder(tmd);
		for (String label : selectedColumns) {
			// remove the legacy string type
			LegacyType legacyType = tmd.getFirstColumnMetaData(label, LegacyType.class);
			if (legacyType == LegacyType.STRING) {
				builder.removeColumnMetaData(label, LegacyType.STRING);
			}

			ColumnInfo column = tmd.column(label);
			Optional<ColumnType<?>> type = column.getType();
			// A column with an unknown type keeps its metadata apart from the legacy tag, just as
			// non-text columns are skipped in the data path.
			if (type.isPresent() && type.get().id() == Column.TypeId.TEXT) {
				builder.replace(label, ColumnType.NOMINAL, column.getMissingValues());
			}
		}
		return builder.build();
	}

	@Override
	protected String[] getFilterValueTypes() {
		// This is wider than text on purpose, so the selection can include non-text columns.
		return new String[]{"text", "non-binominal"};
	}
}
