package com.solrevex.extension.indatabase.gui;

import com.google.api.client.util.Strings;
import com.solrevex.extension.indatabase.db.CachedDatabaseHandler;
import com.solrevex.extension.indatabase.exceptions.NestNotFoundException;
import com.solrevex.extension.indatabase.operator.Nest;
import com.solrevex.extension.indatabase.operator.RetrieveOperator;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.SuggestionProvider;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ProgressListener;
import com.solrevex.tools.config.ConfigurationException;

import java.awt.event.ActionEvent;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

/**
 * Supplies project, schema or table names for one suggestion parameter, read from the database
 * handler of the operator's parent Nest. Any lookup failure yields an empty list rather than an
 * exception.
 */
public class DbSuggestionProvider implements SuggestionProvider<String> 
{
	public enum ProvisionType {
		
		PROJECT_NAMES("db.refresh_projects"),
		SCHEMA_NAMES("db.refresh_schemas"),
		TABLE_NAMES("db.refresh_tables");

		private final String resourceActionKey;

		ProvisionType(final String resourceActionKey) {
			this.resourceActionKey = resourceActionKey;
		}

		public String getResourceActionKey() {
			return resourceActionKey;
		}
	}
	
	/** The Operator which created this Suggestion Provider */
	public final Operator operator;

	/** The chooser containing the name of database and table */
	public final TableParameterChooser tableParameterChooser;

	/** The type of provided Suggestions <br/>
	 *  <tt>PROJECT_NAMES</tt> - Projects that the connected user has access to<br/>
	 *  <tt>SCHEMA_NAMES</tt> - Schemata in the active or given Project<br/>
	 *  <tt>TABLE_NAMES</tt> - Tables in the given Schema and the active or given Project<br/>
	 */
	private final ProvisionType provisionType;

	/** @param operator The Operator to register with
	 *  @param tableParameterChooser The associated table parameter chooser instance for schema prediction
	 *  @param provisionType The type of the provided Suggestions
	 */
	public DbSuggestionProvider(final Operator operator, final TableParameterChooser tableParameterChooser, final ProvisionType provisionType) {
		Objects.requireNonNull(provisionType);
		this.operator = operator;
		this.tableParameterChooser = tableParameterChooser;
		this.provisionType = provisionType;
	}

	@Override
	public List<String> getSuggestions(Operator op, ProgressListener pl) {
		return getSuggestions(false);
	}

	@SuppressWarnings("squid:S1141")
	private List<String> getSuggestions(final boolean force) {
		try {
			Nest nest = Nest.findParentNest(operator);
			CachedDatabaseHandler dbHandler = nest.getCurrentDbHandler();
			DatabaseProvider provider = dbHandler.getProvider();
			// Use an empty string when the provider has no projects, so the branches below pick
			// the project-less overloads. A null from getProjectName is treated the same way by
			// isNullOrEmpty.
			String project = provider.supportsProjects() ? tableParameterChooser.getProjectName() : "";
			switch (provisionType) {
				case PROJECT_NAMES:
					return new Vector<>(dbHandler.getProjectNames(force));
				case SCHEMA_NAMES:
					if (Strings.isNullOrEmpty(project)) {
						return new Vector<>(dbHandler.getSchemaNames(force));
					} else {
						return new Vector<>(dbHandler.getSchemaNames(project, force));
					}
				case TABLE_NAMES: {
					String dbName = tableParameterChooser.getSchemaName();
					// Without a schema there is nothing to list tables for. An empty schema string
					// is still passed on to the handler.
					if (dbName == null) {
						return new Vector<>();
					} else if (Strings.isNullOrEmpty(project)) {
						return new Vector<>(dbHandler.getTableNames(dbName, force));
					} else {
						return new Vector<>(dbHandler.getTableNames(project, dbName, force));
					}
				}
				default:
					throw new IllegalStateException("Unknown ProvisionType");
			}
		} catch (Nest.CouldNotRetrieveConnectionInformation | ConfigurationException | OperatorException e) {
			// A missing Nest, connection or configuration is expected while a process is being
			// edited, so it is logged at fine level only. SQL failures are logged as warnings.
			LogService.getRoot().fine(e.toString());
		} catch (SQLException e) {
			LogService.getRoot().warning(e.toString());
		}
		// Every failure path ends here, so callers always get a list and never null.
		return new Vector<>();
	}

	@Override
	public ResourceAction getAction() {
		// Runs when you click on the "refresh table/schema/project" button
		return new ResourceAction(true, provisionType.getResourceActionKey()) {

			private static final long serialVersionUID = 5287231242939242386L;
			{
				// Empty name so the refresh button shows no label text.
				putValue(NAME, "");
			}

			@Override
			public void loggedActionPerformed(ActionEvent e) {
				// Reloading runs on a ProgressThread, not the event thread. Progress 10, 20 and 90
				// of 100 mark clearing the cache, reloading and revalidating.
				ProgressThread t = new ProgressThread(provisionType.getResourceActionKey()) {
					@Override
					public void run() {
						try {
							getProgressListener().setTotal(100);
							getProgressListener().setCompleted(10);
							try {

								Nest nest = Nest.findParentNest(operator);
								// Remove the cached data from the current db handler
								try {
									// The cache must be cleared first, or the forced reload below
									// could be answered from stale data. UserError here means
									// there is no connection to clear.
									nest.getDbHandler().clearCache();
									if (operator instanceof RetrieveOperator)
										((RetrieveOperator)operator).clearMetaDataCache();
								} catch (UserError userError) {
									// there might be no connection that we could remove anyway
								}

							} catch (NestNotFoundException nestException) {
								// A missing nest is crucial and will be reported elsewhere, just don't do anything here
							}
							getProgressListener().setCompleted(20);
							// This will retrieve and cache the data anew
							DbSuggestionProvider.this.getSuggestions(true);
							getProgressListener().setCompleted(90);
							// Revalidate so setup errors such as a nonexistent schema or table
							// reflect the reloaded data.
							SolreVexGUI.getMainFrame().validateProcess(true);
						} finally {
							// Completed in finally so the progress display closes even if
							// reloading or validation throws.
							getProgressListener().complete();
						}
					}
				};
				t.start();
			}
		};
	}

}
