/*
 * Reassigns column roles in a table from a list parameter of (column name, role) pairs. At design
 * time, the pass-through rule for the main output routes input metadata through modifyMetaData. It
 * applies the same pairs there, reports invalid roles as warnings and repeated roles as
 * information, and leaves metadata unchanged when the parameter cannot be read. At run time doWork
 * checks every pair first and throws on an unknown column or invalid role. It then builds a new
 * table with the new roles and delivers both the untouched input on "original" and the new table
 * carrying the input's annotations.
 */
package com.solrevex.extension.blending.attributes;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.TableBuilder;
import com.solrevex.belt.util.ColumnMetaData;
import com.solrevex.belt.util.ColumnRole;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.UserSetupError;
import com.solrevex.operator.error.AttributeNotFoundError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.operator.ports.metadata.table.ColumnSetPrecondition;
import com.solrevex.operator.ports.metadata.table.TableMetaData;
import com.solrevex.operator.ports.metadata.table.TableMetaDataBuilder;
import com.solrevex.operator.ports.metadata.table.TablePassThroughRule;
import com.solrevex.operator.ports.metadata.table.TablePrecondition;
import com.solrevex.operator.ports.quickfix.ParameterSettingQuickFix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.belt.BeltTools;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * Modify roles of given columns in the dataset manually.
 */
public class SetRole extends Operator {

	public static final String PARAMETER_NAME = "attribute_name";
	public static final String PARAMETER_TARGET_ROLE = "target_role";
	public static final String PARAMETER_SET_ROLES = "set_roles";

	public static final String REGULAR_NAME = "regular";

	/**
	 * Built as "regular" followed by each ColumnRole constant in lower case, so index 0
	 * ("regular") is the parameter default; "regular" has no constant and stands for removing a
	 * column's role.
	 */
	public static final String[] TARGET_ROLES =
			Stream.concat(Stream.of(REGULAR_NAME), Arrays.stream(ColumnRole.values())
					.map(role -> role.name().toLowerCase(Locale.ROOT))).toArray(String[]::new);

	private final InputPort tableInput;
	private final OutputPort tableOutput;
	private final OutputPort originalOutput;

	/**
	 * Construct an operator based on an operator description.
	 *
	 * @param description
	 * 		the description from the operator
	 */
	public SetRole(OperatorDescription description) {
		super(description);

		tableInput = getInputPorts().createPort("example set input");
		tableOutput = getOutputPorts().createPort("example set output");
		originalOutput = getOutputPorts().createPort("original");

		tableInput.addPrecondition(new TablePrecondition(tableInput));
		// Checks that every column named in entry 0 (the column name) of each set_roles pair
		// exists in the incoming table metadata.
		tableInput.addPrecondition(
				new ColumnSetPrecondition(tableInput,
						ColumnSetPrecondition.getColumnsByParameterListEntry(this, PARAMETER_SET_ROLES, 0)));

		// The "original" port gets the input metadata unchanged, matching doWork delivering the
		// input table as is.
		getTransformer().addRule(new TablePassThroughRule(tableInput, originalOutput, SetRelation.EQUAL));
		getTransformer().addRule(new TablePassThroughRule(tableInput, tableOutput, SetRelation.EQUAL) {

			@Override
			public TableMetaData modifyTableMetaData(TableMetaData metaData) {
				return modifyMetaData(metaData);
			}
		});
	}

	@Override
	public void doWork() throws OperatorException {
		IOTable ioTable = tableInput.getData(IOTable.class);
		Table result = apply(ioTable.getTable());
		originalOutput.deliver(ioTable);
		IOTable newIOTable = new IOTable(result);
		// The new IOTable starts without the input's annotations, so they are copied over
		// explicitly.
		newIOTable.getAnnotations().addAll(ioTable.getAnnotations());
		tableOutput.deliver(newIOTable);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// Each list entry becomes a two-element array of column name then role, which is why
		// pair[0] and pair[1] are read that way elsewhere.
		ParameterType setRoles = new ParameterTypeList(PARAMETER_SET_ROLES, "This parameter defines new attribute roles.",
				new ParameterTypeAttribute(PARAMETER_NAME, "The name of the attribute whose role should be changed.",
						tableInput, false, false),
				new ParameterTypeStringCategory(PARAMETER_TARGET_ROLE, "The target role of the attribute.", TARGET_ROLES,
						TARGET_ROLES[0], false), false);
		setRoles.setPrimary(true);
		types.add(setRoles);
		return types;
	}

	/**
	 * Calculates the output meta data
	 *
	 * @param metaData
	 * 		the MD of the input IO table
	 * @return MD of the output IO table
	 */
	private TableMetaData modifyMetaData(TableMetaData metaData) {
		try {
			// An unset or empty list means no role changes, so the incoming metadata is passed
			// through as is.
			if (!isParameterSet(PARAMETER_SET_ROLES)) {
				return metaData;
			}
			List<String[]> setRoleList = getParameterList(PARAMETER_SET_ROLES);
			if (setRoleList.isEmpty()) {
				return metaData;
			}
			TableMetaDataBuilder builder = new TableMetaDataBuilder(metaData);
			for (String[] pair : setRoleList) {
				String label = pair[0];
				String newRole = pair[1];
				setRoleMetaData(builder, label, newRole);
			}
			TableMetaData newMetaData = builder.build();
			// Runs on the finished metadata, so duplicates between roles already present and newly
			// set ones are both found.
			checkUnique(newMetaData);
			return newMetaData;
		} catch (UndefinedParameterError e) {
			return metaData;
		}
	}

	/**
	 * checks whether roles are defined only for one column. If not a warning is raised.
	 */
	private void checkUnique(final TableMetaData metaData) {
		HashSet<String> uniqueRoles = new HashSet<>();
		for (final String label : metaData.selectByColumnMetaData(ColumnRole.class)) {
			ColumnRole role = metaData.getFirstColumnMetaData(label, ColumnRole.class);
			// A role name seen a second time is reported; for example, two columns both set to the
			// same role give one information message, for the second column.
			if (!uniqueRoles.add(role.name())) {
				addError(new SimpleProcessSetupError(ProcessSetupError.Severity.INFORMATION, getPortOwner(),
						Collections.emptyList(), "set_role.duplicate_role", role));
			}
		}
	}

	/**
	 * adds metadata for one replaced role
	 */
	private void setRoleMetaData(TableMetaDataBuilder builder, String label, String newRole) {
		// Pairs with a null or absent column are skipped silently here, since the column
		// precondition already reports missing columns.
		if (label != null && builder.column(label) != null) {
			if (isValid(newRole)) {
				if (REGULAR_NAME.equals(newRole)) {
					builder.removeColumnMetaData(label, ColumnRole.class);
				} else {
					// The role string is upper-cased to match the constant name, so a
					// case-insensitive match accepted by isValid still resolves in valueOf.
					builder.addColumnMetaData(label, ColumnRole.valueOf(newRole.toUpperCase(Locale.ROOT)));
				}
			} else {
				addError(new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING, getPortOwner(),
						Collections.singletonList(new ParameterSettingQuickFix(this, PARAMETER_SET_ROLES)),
						"set_role.invalid_role", newRole, Arrays.toString(TARGET_ROLES)));
			}
		}
	}

	/**
	 * Applies the configured roles to the table.
	 */
	private Table apply(Table table) throws UserError {
		if (isParameterSet(PARAMETER_SET_ROLES)) {
			List<String[]> setRoleList = getParameterList(PARAMETER_SET_ROLES);
			// Validation runs before any builder is made, so one bad pair fails the whole run and
			// leaves the table unchanged.
			validateSetRoleList(table, setRoleList);
			if (!setRoleList.isEmpty()) {
				TableBuilder builder = Builders.newTableBuilder(table);
				for (String[] pair : setRoleList) {
					String label = pair[0];
					String newRole = pair[1];
					// The old role is always removed first; for "regular" nothing is added
					// afterwards, leaving the column with no role.
					builder.removeMetaData(label, ColumnRole.class);
					if (!REGULAR_NAME.equals(newRole)) {
						builder.addMetaData(label, ColumnRole.valueOf(newRole.toUpperCase(Locale.ROOT)));
					}
				}
				return builder.build(BeltTools.getContext(this));
			}
		}
		return table;
	}

	/**
	 * Pairs are checked in list order and the first failure throws: a null or absent column gives
	 * AttributeNotFoundError, an unknown role gives the same warning used at design time, wrapped
	 * in a UserSetupError with a quick fix that opens the parameter.
	 */
	private void validateSetRoleList(Table table, List<String[]> setRoleList) throws UserError {
		for (String[] pair : setRoleList) {
			String label = pair[0];
			String newRole = pair[1];
			if (label != null && table.contains(label)) {
				if (!isValid(newRole)) {
					throw new UserSetupError(this, new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING,
							getPortOwner(), Collections.singletonList(new ParameterSettingQuickFix(this, PARAMETER_SET_ROLES)),
							"set_role.invalid_role", newRole, Arrays.toString(TARGET_ROLES)));
				}
			} else {
				throw new AttributeNotFoundError(this, PARAMETER_SET_ROLES, label);
			}
		}
	}

	/**
	 * Returns true if the string corresponds to a role.
	 */
	private boolean isValid(final String columnRole) {
		// "regular" must match exactly, while ColumnRole names match ignoring case; a null role
		// matches nothing and returns false.
		if (REGULAR_NAME.equals(columnRole)) {
			return true;
		}

		for (ColumnRole role : ColumnRole.values()) {
			if (role.name().equalsIgnoreCase(columnRole)) {
				return true;
			}
		}
		return false;
	}
}
