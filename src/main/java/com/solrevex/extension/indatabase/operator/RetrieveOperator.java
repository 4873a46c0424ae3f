/*
 * Reads one database table, chosen by schema and table parameters, as a select of all its columns
 * inside a parent Nest. The output port's metadata is replaced by metadata generated from that
 * table's columns and cached. performAdditionalChecks drops the cache when the table is missing or
 * its name changes. getGeneratedMetaData then rebuilds the cache lazily from the step that
 * buildDbStep produces. buildDbStep reads the column list through the nest's database handler and
 * turns every failure into a UserOrSetupError.
 */
package com.solrevex.extension.indatabase.operator;

import com.solrevex.example.Attribute;
import com.solrevex.extension.indatabase.DbTools;
import com.solrevex.extension.indatabase.db.object.Column;
import com.solrevex.extension.indatabase.db.object.Table;
import com.solrevex.extension.indatabase.db.step.DbStep;
import com.solrevex.extension.indatabase.db.step.Select;
import com.solrevex.extension.indatabase.exceptions.NestNotFoundException;
import com.solrevex.extension.indatabase.exceptions.UserOrSetupError;
import com.solrevex.extension.indatabase.gui.TableParameterChooser;
import com.solrevex.extension.indatabase.metadata.DbMetaDataTools;
import com.solrevex.operator.ports.metadata.table.TableMetaData;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.GenerateNewExampleSetMDRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.LogService;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class RetrieveOperator extends AbstractNestedOperator {
	
	private final OutputPort exampleSetOutput = getOutputPorts().createPort("example set output");
	
	public static final String PARAMETER_SCHEMA_NAME = "schema_name";
	public static final String PARAMETER_TABLE_NAME = "table_name";
	
	private final TableParameterChooser tableParameterChooser;

	public RetrieveOperator(OperatorDescription description) {
		super(description, false);

		tableParameterChooser = new TableParameterChooser(this, false);

		// The incoming metadata is ignored; the output always carries the generated table
		// metadata.
		getTransformer().addRule(new GenerateNewExampleSetMDRule(exampleSetOutput) {
			@Override
			public MetaData modifyMetaData(ExampleSetMetaData unmodifiedMetaData) {
				return getGeneratedMetaData();
			}
		});
	}

	@Override
	protected OutputPort getOutputPort() {
		return exampleSetOutput;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.addAll(tableParameterChooser.getParameterTypes("Input table."));
		return types;
	}

	@Override
	protected void performAdditionalChecks() {
		super.performAdditionalChecks();
		// The boolean result, whether the table exists, is kept below as tableExists.
		boolean tExists = tableParameterChooser.addProcessSetupErrors();
		try {
			String tableName = tableParameterChooser.getTableNameForDisplay();
			synchronized (metaDataLock) {
				// For example, switching the table parameter from one table to another drops the
				// cached columns, so the next metadata request reads the new table. Both flags
				// change under the lock so the rebuild never sees them half-updated.
				if ((!tExists) || !tableName.equals(previousTableName)) {
					clearMetaDataCache();
				}
				tableExists = tExists;
				previousTableName = tableName;
			}
		} catch (UndefinedParameterError e) {
			// wait for user to enter value
		}
	}

	/**
	 * Returns the metadata built from the columns of the selected table, cached until the table changes.
	 * 
	 * @return the calculated example set meta data
	 */
	private MetaData getGeneratedMetaData() {
		try {
			Nest nest = Nest.findParentNest(this);

			// Double-checked locking: the first test avoids taking the lock on every call, and the
			// second ensures that only one thread builds the metadata.
			if ((metaData == null) && tableExists) {
				synchronized (metaDataLock) {
					if ((metaData == null) && tableExists) {

						try {
							// the columns that buildDbStep asks the database for
							TableMetaData md = DbMetaDataTools.buildTableMetaData(getProvider(), buildDbStep());
							md.addToHistory(exampleSetOutput);
							metaData = md;
						} catch (UserOrSetupError e) {
							// The setup error is attached to this operator and metaData stays
							// null, so the build is retried on the next request while the table
							// still exists.
							e.addSetupError(this);
						}
					}
				}
			}
			// This can still be null when the table does not exist.
			return metaData;

		} catch (UserError e) {
			// Return empty example set if there is no parent Nest or a parameter is missing
			return new ExampleSetMetaData();
		}
	}

	private volatile MetaData metaData = null;
	private final Object metaDataLock = new Object();
	private volatile String previousTableName = null;
	boolean tableExists;

	public void clearMetaDataCache() {
		// No lock is taken here; the volatile write makes the next reader rebuild.
		metaData = null;
	}

	@Override
	public DbStep buildDbStep(DbStep... inputs) throws UndefinedParameterError, NestNotFoundException, UserOrSetupError {
		Nest nest = Nest.findParentNest(this);

			try {
				String schema = getParameterAsString(PARAMETER_SCHEMA_NAME);
				String table = getParameterAsString(PARAMETER_TABLE_NAME);
				// Each column keeps its name, and its value type is mapped to an SQL type.
				List<Column> columns = nest.getDbHandler().getColumnMetaData(schema, table, false).stream()
					.map(a -> new Column(a.getName(), DbMetaDataTools.getSqlType(a.getValueType())))
					.collect(Collectors.toList());
				return Select.builder().columns(columns).source(new Table(schema, table)).build();
			} catch (UserError e) {
				// Errors are translated by kind. A UserError passes through as a user error. Any
				// other OperatorException becomes a setup error on the port owner with no quick
				// fixes.
				throw new UserOrSetupError().withUserError(e);
			} catch (OperatorException e) {
				throw new UserOrSetupError().withCustomError(e, getPortOwner(), Collections.emptyList());
			} catch (SQLException e) {
				// An SQL failure is logged and then reported twice: as an "sql_error" user error
				// and as a "column_list" setup error.
				LogService.getRoot().warning(e.getMessage());
				throw new UserOrSetupError().withUserError(new UserError(this, "sql_error", DbTools.formatErrorMessage(e)))
				.withProcessSetupError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(),
					"column_list"));
			}

	}

}
