package com.solrevex.extension.indatabase.gui;

import com.google.api.client.util.Strings;
import com.solrevex.extension.indatabase.exceptions.DbTableException;
import com.solrevex.extension.indatabase.operator.Nest;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.ports.quickfix.ParameterSettingQuickFix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.ParameterCondition;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The parameter chooser for the attached providers. This class automatically registers a {@link DbSuggestionProvider} with a refresh button.
 * The table and schema parameters are populated by the current database.
 * Optionally a project parameter is added, which is only shown if the current provider supports projects.
 * <br/><br/>
 * The list of possible schema names is populated by the schema names of the current db connection, in the set
 * project if a project is given. The list of possible table names is populated by the tables of the set schema.
 */
public class TableParameterChooser {

	private static final String PARAMETER_PROJECT_NAME = "project_name";
	public static final String PARAMETER_SCHEMA_NAME = "schema_name";
	public static final String PARAMETER_TABLE_NAME = "table_name";

	/** the default value, denoting the default project in the credentials */
	public static final String PARAMETER_DEFAULT_PROJECT="<default_project>";

	private final Operator operator;
	private final String projectParameterKey;
	private final String schemaParameterKey;
	private final String tableParameterKey;

	/** Creates the parameter chooser.<br/>
	 *  NOTE: Not all parameters are automatically added to the operator.
	 * 	Use getParameterTypes instead to get the ParameterTypes you want to add
	 * @param operator The operator to create the parameter chooser for
	 * @param addProjectParameter Whether to include a project parameter, configurable on the DatabaseProvider
	 * @see DatabaseProvider#supportsProjects()
	 */
	public TableParameterChooser(Operator operator, boolean addProjectParameter) {
		this.operator = operator;
		// A null key disables the project parameter: getParameterTypes leaves it out and
		// getProjectName always returns null.
		this.projectParameterKey = addProjectParameter ? PARAMETER_PROJECT_NAME : null;
		this.schemaParameterKey = PARAMETER_SCHEMA_NAME;
		this.tableParameterKey = PARAMETER_TABLE_NAME;
	}

	/** Gets a list of ParameterType (to be added to the operator)
	 *
	 * @param tableHelpString documentation text displayed for the table parameter
	 * @return the list of {@link ParameterType} with the SuggestionProvider
	 *
	 */
	public List<ParameterType> getParameterTypes(String tableHelpString) {
		List<ParameterType> types = new ArrayList<>();
		ParameterType tableName = new ParameterTypeSuggestion(
				tableParameterKey,
				tableHelpString,
				new DbSuggestionProvider(operator, this, DbSuggestionProvider.ProvisionType.TABLE_NAMES),
				false
		);
		ParameterType schemaName = new ParameterTypeSuggestion(
				schemaParameterKey,
				"Name of the schema.",
				new DbSuggestionProvider(operator, this, DbSuggestionProvider.ProvisionType.SCHEMA_NAMES),
				false
		);

		// Types are added in the order project, schema, table. Table suggestions read the schema,
		// and schema suggestions read the project.
		if (projectParameterKey != null) {
			// Only the project parameter is optional. When it is empty, the connection's own
			// project is used.
			ParameterType projectName = new ParameterTypeSuggestion(
					projectParameterKey,
					"Project ID. If empty, project specified in the connection is used.",
					new DbSuggestionProvider(operator, TableParameterChooser.this, DbSuggestionProvider.ProvisionType.PROJECT_NAMES),
					true
			);
			// Hides the project parameter unless the current provider supports projects. A missing
			// Nest or missing credentials hide it as well.
			projectName.registerDependencyCondition(new ParameterCondition(operator, false) {
				@Override
				public boolean isConditionFullfilled() {
					// Check if the current loaded Provider supports projects, only show the ParameterType if this is true
					try {
						Nest nest = Nest.findParentNest(TableParameterChooser.this.operator);
						DatabaseProvider provider = nest.getCurrentProvider();
						return provider != null && provider.supportsProjects();
					} catch (OperatorException |
							 Nest.CouldNotRetrieveConnectionInformation e) { // Nest not found or no credentials
						return false;
					}
				}
			});
			types.add(projectName);
		}

		types.add(schemaName);
		types.add(tableName);
		return types;
	}

	/**
	 * @return The current project name parameter. Can be null if not set
	 */
	public String getProjectName() {
		if (projectParameterKey == null) {
			return null;
		}

		try {
			String projectValue = operator.getParameterAsString(projectParameterKey);
			// The "<default_project>" placeholder counts as unset and returns null, so callers
			// fall back to the connection's project. An empty value is returned as it is.
			if(!PARAMETER_DEFAULT_PROJECT.equals(projectValue)) {
				return projectValue;
			}
		} catch (UndefinedParameterError e) {
			//we don't need a log here
		}
		return null;
	}

	/**
	 * @return the current schema name parameter. Can be null if not set
	 */
	public String getSchemaName() {
		try {
			return operator.getParameter(schemaParameterKey);
		} catch (UndefinedParameterError e) {
			//we don't need a log here
			return null;
		}
	}

	/**
	 * @return The {@link Operator}'s table name.
	 * 		   The schema name is pre-pended, if present.
	 * 		   This value is only used for display purpose.
	 * @throws UndefinedParameterError If the table name parameter is invalid
	 */
	public String getTableNameForDisplay() throws UndefinedParameterError {
		String schema = getSchemaName();
		String table = getTableBaseName();
		// For example, schema "sales" and table "orders" give 'sales'.'orders'; with no schema,
		// just orders.
		if (schema == null || schema.isEmpty())
			return table;
		// Use full name only if a schema is set
		return String.format("'%s'.'%s'", schema, table);
	}

	/**
	 * @return The base {@link Operator}'s table name without the db name.
	 * @throws UndefinedParameterError If the table name parameter is invalid.
	 */
	public String getTableBaseName() throws UndefinedParameterError {
		return operator.getParameter(tableParameterKey);
	}

	/**
	 * Checks if the table exists in the specified schema in the active and optional project.
	 * @param forceReload If set, forces to reload all information from the DB before checking
	 * @throws DbTableException The table does not exist in the provided project and schema in this database
	 * @throws SQLException     There was an error accessing the database
	 * @throws OperatorException A Nest is required to get a connection
	 */
	public void checkTable(boolean forceReload) throws DbTableException, OperatorException, SQLException {
		String usedDatabase = getSchemaName();
		String tableName = getTableBaseName();
		// Nothing is checked unless both schema and table are set. An undefined table parameter
		// throws before this point.
		if (usedDatabase != null && tableName != null) {
			Nest nest = Nest.findParentNest(operator);
			if (nest != null) {
				DatabaseProvider provider = nest.getProvider();
				// Both "" and a null project select the project-less tableExists overload.
				String projectName = provider.supportsProjects() ? getProjectName() : "";
				boolean exists;
				if (Strings.isNullOrEmpty(projectName)) {
					exists = nest.getDbHandler().tableExists(usedDatabase, tableName, forceReload);
				} else {
					exists = nest.getDbHandler().tableExists(projectName, usedDatabase, tableName, forceReload);
				}
				if (!exists)
					throw new DbTableException(tableName);
			}
		}
	}

	/**
	 * Checks if the schema exists in the active and optional project.
	 * @param forceReload If set, forces to reload all information from the DB before checking
	 * @return True if the schema exists or no schema is set, false if it does not
	 * @throws OperatorException If no Nest could be found for the Operator.
	 * @throws SQLException There was an error accessing the database
	 */
	public boolean checkSchema(boolean forceReload) throws OperatorException, SQLException {
		// A null schema counts as existing. An empty string is still looked up.
		if (getSchemaName() == null)
			return true;
		Nest nest = Nest.findParentNest(operator);
		DatabaseProvider provider = nest.getProvider();
		String projectName = provider.supportsProjects() ? getProjectName() : "";
		if (Strings.isNullOrEmpty(projectName)) {
			return nest.getDbHandler().schemaExists(getSchemaName(), forceReload);
		} else {
			return nest.getDbHandler().schemaExists(projectName, getSchemaName(), forceReload);
		}
	}


	/**
	 * Runs checkSchema and checkTable and adds process setup errors, if they occur
	 *
	 *  @return True if all checks were successful, false otherwise
	 */
	public boolean addProcessSetupErrors() {
		try {
			try {
				// The schema is checked first. A missing schema returns before the table check, so
				// at most one warning is added.
				if (!checkSchema(false)) {
					operator.addError(new SimpleProcessSetupError(
							ProcessSetupError.Severity.WARNING,
							operator.getPortOwner(),
							Collections.singletonList(new ParameterSettingQuickFix(operator, schemaParameterKey)),
							"nonexistent_schema",
							getSchemaName()
					));
					return false;
				}
			} catch (SQLException e) {
				operator.logError(e.getMessage());
				// SQL failures become errors without a quick fix. Missing names become warnings
				// with a quick fix pointing at the parameter.
				operator.addError(new SimpleProcessSetupError(
						ProcessSetupError.Severity.ERROR,
						operator.getPortOwner(),
						Collections.<ParameterSettingQuickFix>emptyList(),
						"schema_list"
			));    // no quickfix
				return false;
			}

			try {
				checkTable(false);
				// The only path that returns true.
				return true;
			} catch (DbTableException e) {
				operator.addError(new SimpleProcessSetupError(
						ProcessSetupError.Severity.WARNING,
						operator.getPortOwner(),
						Collections.singletonList(new ParameterSettingQuickFix(operator, tableParameterKey)),
						"nonexistent_table",
						getTableNameForDisplay()
				));
				return false;
			} catch (SQLException e) {
				operator.logError(e.getMessage());
				operator.addError(new SimpleProcessSetupError(
						ProcessSetupError.Severity.ERROR,
						operator.getPortOwner(),
						Collections.<ParameterSettingQuickFix>emptyList(),
						"table_list"
				));    // no quickfix
			}
		} catch (OperatorException e) {
			// Covers a missing Nest and undefined parameters, including one thrown while building
			// the table warning. Returns false without adding a setup error.
			return false;
		}

		// Reached only after an SQL failure in the table check.
		return false;
	}
}
