/*
 * Writes the input DbTableExampleSet of an enclosing nest into a named database table, then
 * outputs a new DbTableExampleSet that selects from the stored table. The way an existing table is
 * handled depends on the compatibility level. Up to 10.3.0 a boolean overwrite parameter is used,
 * and above that level an overwrite_mode category whose index equals the OverwriteMode ordinal.
 * setCompatibilityLevel carries the setting across when the level changes. Process validation
 * warns when the table exists and the mode is none, and doWork repeats that check at run time and
 * fails instead.
 */
package com.solrevex.extension.indatabase.operator;

import com.solrevex.extension.indatabase.DbTools;
import com.solrevex.extension.indatabase.data.DbTableExampleSet;
import com.solrevex.extension.indatabase.data.OverwriteMode;
import com.solrevex.extension.indatabase.db.object.Column;
import com.solrevex.extension.indatabase.db.object.Table;
import com.solrevex.extension.indatabase.db.step.DbStep;
import com.solrevex.extension.indatabase.db.step.Select;
import com.solrevex.extension.indatabase.exceptions.NestNotFoundException;
import com.solrevex.extension.indatabase.exceptions.OperatorOrSetupError;
import com.solrevex.extension.indatabase.gui.TableParameterChooser;
import com.solrevex.extension.indatabase.metadata.DbMetaDataTools;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.quickfix.ParameterSettingQuickFix;
import com.solrevex.operator.ports.quickfix.QuickFix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.AboveOperatorVersionCondition;
import com.solrevex.parameter.conditions.BelowOrEqualOperatorVersionCondition;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Tools;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class StoreOperator extends AbstractNestedOperator {

	/**
	 * Levels at or below this one use the boolean parameter; isAbove selects the category
	 * parameter.
	 */
	public static final OperatorVersion VERSION_WITHOUT_APPEND = new OperatorVersion(10, 3, 0);

	private static final String PARAMETER_OVERWRITE = "overwrite";
	private static final String PARAMETER_OVERWRITE_MODE = "overwrite_mode";

	/**
	 * Lowercase enum names in declaration order, so a selected category index equals the enum
	 * ordinal, which doWork uses to index OverwriteMode.values().
	 */
	private static final String[] OVERWRITE_MODES = Arrays.stream(OverwriteMode.values())
			.map(val -> val.name().toLowerCase(Locale.ENGLISH)).toArray(String[]::new);

	private static final int OVERWRITE_MODE_NONE = OverwriteMode.NONE.ordinal();

	private static final int OVERWRITE_MODE_OVERWRITE = OverwriteMode.OVERWRITE.ordinal();

	private final TableParameterChooser tableParameterChooser = new TableParameterChooser(this, false);

	public StoreOperator(OperatorDescription description) {
		super(description, true);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.addAll(tableParameterChooser.getParameterTypes("Output table."));

		ParameterTypeBoolean overwriteParam = new ParameterTypeBoolean(PARAMETER_OVERWRITE,
				"If it's enabled, the operator will drop the table and recreate it using the input data. If it's disabled, and the specified table already exists, then the execution will fail. WARNING: enabling this parameter may result in data loss.",
				false, true);
		// Shown only at compatibility levels up to and including 10.3.0; the category below is
		// shown only above it.
		overwriteParam
				.registerDependencyCondition(new BelowOrEqualOperatorVersionCondition(this, VERSION_WITHOUT_APPEND));
		types.add(overwriteParam);

		ParameterTypeCategory overwriteModeParam = new ParameterTypeCategory(PARAMETER_OVERWRITE_MODE,
				"Indicates if an existing table should be overwritten or if data should be appended.", OVERWRITE_MODES,
				OVERWRITE_MODE_NONE);
		overwriteModeParam.registerDependencyCondition(new AboveOperatorVersionCondition(this, VERSION_WITHOUT_APPEND));
		types.add(overwriteModeParam);

		return types;
	}

	@Override
	public void doWork() throws OperatorException {
		getProgress().setIndeterminate(true);
		DbTableExampleSet input = getInputPort().getData(DbTableExampleSet.class);
		Nest nest = Nest.findParentNest(this);
		String schema = getParameterAsString("schema_name");
		String tableName = getParameterAsString("table_name");
		int overwriteMode;
		// Both parameter forms collapse to an ordinal, so a true boolean maps to OVERWRITE and
		// false maps to NONE.
		if (getCompatibilityLevel().isAbove(VERSION_WITHOUT_APPEND)) {
			overwriteMode = getParameterAsInt(PARAMETER_OVERWRITE_MODE);
		} else {
			overwriteMode = getParameterAsBoolean(PARAMETER_OVERWRITE) ? OVERWRITE_MODE_OVERWRITE
					: OVERWRITE_MODE_NONE;
		}
		try {
			boolean exists = nest.getDbHandler().tableExists(schema, tableName, true);
			Table table = new Table(schema, tableName);
			// Run-time guard against replacing data when the mode is NONE. The thrown SQLException
			// is caught below and reported as the sql_error user error.
			if (exists && overwriteMode == OVERWRITE_MODE_NONE) {
				throw new SQLException("Table with name '" + tableName
						+ "' already exists and overwriting mode is not activated." + Tools.getLineSeparator()
						+ "Please change table name or activate overwriting mode.");
			}
			input.materializeAs(nest, table, OverwriteMode.values()[overwriteMode]);
			// Column metadata is read back from the database after the write, so the output select
			// names the stored table's actual columns, with value types mapped back to SQL types.
			List<Column> columns = nest.getDbHandler().getColumnMetaData(schema, tableName, true).stream()
					.map(a -> new Column(a.getName(), DbMetaDataTools.getSqlType(a.getValueType())))
					.collect(Collectors.toList());
			getOutputPort().deliver(handleBreakpoints(getOutputPort(), new DbTableExampleSet(getProvider(),
					Select.builder().columns(columns).source(table).build())));
		} catch (OperatorOrSetupError e) {
			// Rethrown in whatever operator-exception form the error itself carries.
			e.throwOperatorException();
		} catch (SQLException e) {
			e.printStackTrace();
			throw new UserError(this, "sql_error", new Object[] { DbTools.formatErrorMessage(e) });
		}
	}

	@Override
	public DbStep buildDbStep(DbStep... inputs) {
		// Passes the first input step through unchanged; an empty array throws
		// ArrayIndexOutOfBoundsException.
		return inputs[0];
	}

	@Override
	protected void performAdditionalChecks() {
		super.performAdditionalChecks();
		checkIfTableExistsAndOverwriteModeIsOff();
	}

	@Override
	public OperatorVersion[] getIncompatibleVersionChanges() {
		// Marks 10.3.0 as a breaking point, so processes saved at or below it keep the boolean
		// parameter.
		return new OperatorVersion[] { VERSION_WITHOUT_APPEND };
	}

	@Override
	public void setCompatibilityLevel(OperatorVersion compatibilityLevel) {
		// Translates only when a previous level exists and actually differs. Moving above 10.3.0,
		// a true boolean sets the mode to overwrite, and a false one leaves the mode as it was.
		if (getCompatibilityLevel() != null && !getCompatibilityLevel().equals(compatibilityLevel)) {
			if (compatibilityLevel != null && compatibilityLevel.isAbove(VERSION_WITHOUT_APPEND)
					&& getParameterAsBoolean(PARAMETER_OVERWRITE)) {
				setParameter(PARAMETER_OVERWRITE_MODE, OverwriteMode.OVERWRITE.name().toLowerCase(Locale.ENGLISH));
			}
			// Moving to 10.3.0 or below, the overwrite mode becomes true, and none or append both
			// become false, since the boolean has no append state.
			if (compatibilityLevel != null && !compatibilityLevel.isAbove(VERSION_WITHOUT_APPEND)) {
				try {
					if (getParameterAsInt(PARAMETER_OVERWRITE_MODE) == OVERWRITE_MODE_OVERWRITE) {
						setParameter(PARAMETER_OVERWRITE, "true");
					} else {
						setParameter(PARAMETER_OVERWRITE, "false");
					}
				} catch (UndefinedParameterError e) {
					// overwrite_mode is not defined
					LogService.getRoot().finest(String.format("Parameter '%s' does not exist in current workflow",
							PARAMETER_OVERWRITE_MODE));
				}
			}
		}
		// Called last, so the parameter reads above still see the previous level.
		super.setCompatibilityLevel(compatibilityLevel);
	}

	private void checkIfTableExistsAndOverwriteModeIsOff() {
		int overwriteMode;
		try {
			if (getCompatibilityLevel().isAbove(VERSION_WITHOUT_APPEND)) {
				overwriteMode = getParameterAsInt(PARAMETER_OVERWRITE_MODE);
			} else {
				overwriteMode = getParameterAsBoolean(PARAMETER_OVERWRITE) ? OVERWRITE_MODE_OVERWRITE
						: OVERWRITE_MODE_NONE;
			}
		} catch (UndefinedParameterError e) {
			// An undefined mode parameter during validation surfaces as an unchecked exception.
			throw new RuntimeException(e);
		}
		// Only NONE can conflict with an existing table, so the other modes skip the database
		// lookup.
		if (overwriteMode == OVERWRITE_MODE_NONE) {
			Nest nest = null;
			try {
				nest = Nest.findParentNest(this);
				String schema;
				try {
					schema = getParameterAsString("schema_name");
				} catch (UndefinedParameterError undefinedParameterError) {
					// A missing schema parameter falls back to an empty schema name for the
					// lookup.
					schema = "";
				}
				try {
					String table = getParameterAsString("table_name");
					// Validation problems from the lookup are only logged at finest, so a failing
					// connection never blocks validation.
					if (nest.getDbHandler().tableExists(schema, table, false)) {
						addOverwriteNotEnabledAndTableExistsWarning(schema, table);
					}
				} catch (UndefinedParameterError e) {
					// table_name is undefined
				} catch (OperatorException | SQLException e) {
					// some error occurred, related to table_name
					LogService.getRoot().finest("During process validation the following error is raised: '"
							+ e.getMessage() + "'. Probably you can neglect this message.");
				}
			} catch (NestNotFoundException e) {
				LogService.getRoot().finest("During process validation the following error is raised: '"
						+ e.getMessage() + "'. Probably you can neglect this message.");
			}
		}
	}

	private void addOverwriteNotEnabledAndTableExistsWarning(String schema, String table) {
		List<QuickFix> quickFixes = new ArrayList<>();
		quickFixes.add(new ParameterSettingQuickFix(this, PARAMETER_OVERWRITE_MODE));
		quickFixes.add(new ParameterSettingQuickFix(this, "table_name"));
		quickFixes.add(new ParameterSettingQuickFix(this, "schema_name"));

		// A warning rather than an error, so the process can still start; doWork then fails if the
		// table still exists and the mode is still none.
		addError(new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING, getPortOwner(), quickFixes,
				"table_already_exists", new Object[] { schema, table }));
	}
}
