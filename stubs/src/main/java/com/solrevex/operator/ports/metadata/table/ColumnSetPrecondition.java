// Stand-in for the SolreVex Studio core: requires the table at an input port to hold the columns named by parameters.
package com.solrevex.operator.ports.metadata.table;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import com.solrevex.operator.Operator;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.AbstractPrecondition;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.parameter.UndefinedParameterError;

public class ColumnSetPrecondition extends AbstractPrecondition {

	private final Supplier<String[]> columnNames;

	public ColumnSetPrecondition(InputPort inputPort, Supplier<String[]> columnNames) {
		super(inputPort);
		this.columnNames = columnNames;
	}

	/** The names in one entry of every pair of a list parameter. */
	public static Supplier<String[]> getColumnsByParameterListEntry(Operator operator, String listKey, int entry) {
		return () -> {
			List<String> names = new ArrayList<>();
			try {
				if (operator.isParameterSet(listKey)) {
					for (String[] pair : operator.getParameterList(listKey)) {
						names.add(pair[entry]);
					}
				}
			} catch (UndefinedParameterError e) {
				// no names
			}
			return names.toArray(new String[0]);
		};
	}

	/** The values of the given parameters. */
	public static Supplier<String[]> getColumnsByParameter(Operator operator, String... keys) {
		return () -> {
			List<String> names = new ArrayList<>();
			for (String key : keys) {
				try {
					names.add(operator.getParameterAsString(key));
				} catch (UndefinedParameterError e) {
					// not set
				}
			}
			return names.toArray(new String[0]);
		};
	}

	/** Each named column must be there, where the table's columns are all known. */
	@Override
	public void check(MetaData metaData) {
		TableMetaData tmd = TablePassThroughRule.asTableMetaData(metaData);
		if (tmd == null || tmd.getColumnSetRelation() != SetRelation.EQUAL) {
			return;
		}
		for (String name : columnNames.get()) {
			if (name != null && !name.isEmpty() && !tmd.contains(name)) {
				createError("missing_attribute", name);
			}
		}
	}

	@Override
	public MetaData getExpectedMetaData() {
		return new TableMetaData();
	}
}
