/*
 * Sets up the in-database extension and reads back its two preferences. initPlugin initializes the
 * database and connection services, registers a BigQuery connection configurator, forces each
 * provider class to initialize, registers per-provider GUI resource bundles unless running
 * headless, and finally registers the breakpoint sample size and log level parameters. initGui
 * maps three parameter types to their property panel cell editors. getBreakpointSampleSize and
 * getLogLevel read the registered parameters through ParameterService and fall back to their
 * defaults when a value is unset or cannot be parsed.
 */
package com.solrevex.extension.indatabase;

import com.solrevex.SolreVex;
import com.solrevex.extension.indatabase.gui.DbConnectionValueCellEditor;
import com.solrevex.extension.indatabase.gui.DbExpressionValueCellEditor;
import com.solrevex.extension.indatabase.gui.ListWithButtonValueCellEditor;
import com.solrevex.extension.indatabase.gui.ParameterTypeDbConnection;
import com.solrevex.extension.indatabase.gui.ParameterTypeDbExpression;
import com.solrevex.extension.indatabase.gui.ParameterTypeListWithAction;
import com.solrevex.extension.indatabase.provider.DatabaseProviderFactory;
import com.solrevex.extension.indatabase.provider.bigquery.GoogleBigQueryConnectionConfigurator;
import com.solrevex.extension.indatabase.provider.bigquery.GoogleBigQueryProvider;
import com.solrevex.extension.indatabase.provider.databricks.DatabricksProvider;
import com.solrevex.extension.indatabase.provider.embedded.EmbeddedProvider;
import com.solrevex.extension.indatabase.provider.impala.ImpalaProvider;
import com.solrevex.extension.indatabase.provider.mssql.MSSQLProvider;
import com.solrevex.extension.indatabase.provider.mysql.MySQLProvider;
import com.solrevex.extension.indatabase.provider.oracle.OracleProvider;
import com.solrevex.extension.indatabase.provider.other.GenericProvider;
import com.solrevex.extension.indatabase.provider.postgresql.PostgreSQLProvider;
import com.solrevex.extension.indatabase.provider.snowflake.SnowflakeProvider;
import com.solrevex.extension.jdbc.tools.jdbc.DatabaseService;
import com.solrevex.extension.jdbc.tools.jdbc.connection.DatabaseConnectionService;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.properties.PropertyPanel;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.tools.I18N;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.config.ConfigurationManager;

import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;

public final class PluginInitInDatabaseProcessing {

	/**
	 * property for breakpoint sample size
	 */
	public static final String PROPERTY_BREAKPOINT_SAMPLE_SIZE = "solrevex.in_database_processing.sample_size.breakpoint";
	/**
	 * default value for breakpoint sample size
	 */
	private static final int DEFAULT_BREAKPOINT_SAMPLE_SIZE = 10000;
	/**
	 * default level for indb logger
	 */
	private static final Level DEFAULT_LEVEL = Level.INFO;
	/**
	 * property for logging level
	 */
	public static final String PROPERTY_LOG_LEVEL = "solrevex.in_database_processing.loglevel";
	private static final Level[] SELECTABLE_LEVELS = new Level[] { Level.OFF, Level.FINEST, Level.FINER, Level.FINE,
			Level.INFO };

	/**
	 * Must match the position of Level.INFO in SELECTABLE_LEVELS. With the entries OFF, FINEST,
	 * FINER, FINE, INFO that position is 4, so reordering or inserting levels shifts the default
	 * selection.
	 */
	private static final int INDEX_LOG_LEVEL_INFO = 4;


	/**
	 * the parameter values
	 */
	protected static final String[] SELECTABLE_LEVEL_NAMES = Arrays.stream(SELECTABLE_LEVELS).map(Level::getName)
			.toArray(String[]::new);


	/**
	 * Only static members are used, so instances are never created.
	 */
	private PluginInitInDatabaseProcessing() {}

	/**
	 * Setups the plugin
	 */
	public static void initPlugin() {
		// Setup static stuff
		DatabaseService.init();

		DatabaseConnectionService.init();
		// the type of the predefined BigQuery connections that the Nest's connection parameter offers
		ConfigurationManager.getInstance().register(new GoogleBigQueryConnectionConfigurator());

		// Reading each static INSTANCE field triggers class initialization of that provider. The
		// getClass() call only turns the field access into a statement, and its result is
		// discarded.
		GoogleBigQueryProvider.INSTANCE.getClass();
		MySQLProvider.INSTANCE.getClass();
		PostgreSQLProvider.INSTANCE.getClass();
		MSSQLProvider.INSTANCE.getClass();
		OracleProvider.INSTANCE.getClass();
		DatabricksProvider.INSTANCE.getClass();
		SnowflakeProvider.INSTANCE.getClass();
		EmbeddedProvider.INSTANCE.getClass();
		GenericProvider.INSTANCE.getClass();
		ImpalaProvider.INSTANCE.getClass();
		// In headless mode no GUI bundles are registered at all.
		if (!SolreVex.getExecutionMode().isHeadless()) {
			// Register all database provider specific bundles
			for (String id : DatabaseProviderFactory.getOrderedProviderIdList()) {
				try {
					// The bundle name is built from the provider id, so an id "mysql" would look
					// up ...i18n.db_mysql_GUIInDatabaseProcessing. A provider without such a
					// bundle throws MissingResourceException, which is swallowed so the loop moves
					// on to the next id.
					I18N.registerGUIBundle(
							ResourceBundle.getBundle(String.format("com.solrevex.extension.resources.i18n.db_%s_GUIInDatabaseProcessing",
									id), Locale.getDefault(),
									PluginInitInDatabaseProcessing.class.getClassLoader()));
				} catch (MissingResourceException e) {
					// Ignore
				}
			}
		}

		// Accepts 0 to Integer.MAX_VALUE, default 10000. DbTableExampleSet.exploreTable only wraps
		// its statement in a Sample when the size is above 0, so 0 means no row limit while
		// exploring.
		ParameterService.registerParameter(new ParameterTypeInt(PROPERTY_BREAKPOINT_SAMPLE_SIZE, "",
				0, Integer.MAX_VALUE, DEFAULT_BREAKPOINT_SAMPLE_SIZE));
		// The options are the level names, and the default index 4 selects INFO.
		ParameterService.registerParameter(new ParameterTypeCategory(PROPERTY_LOG_LEVEL, "", SELECTABLE_LEVEL_NAMES, INDEX_LOG_LEVEL_INFO));
	}


	/**
	 * Init GUI related features now.
	 *
	 * @param mainframe
	 *            the mainframe
	 */
	public static void initGui(final MainFrame mainframe) {
		// Each call tells the property panel which editor class to use for parameters of the given
		// type.
		PropertyPanel.registerPropertyValueCellEditor(ParameterTypeDbExpression.class,
				DbExpressionValueCellEditor.class);
		PropertyPanel.registerPropertyValueCellEditor(ParameterTypeListWithAction.class,
				ListWithButtonValueCellEditor.class);
		PropertyPanel.registerPropertyValueCellEditor(ParameterTypeDbConnection.class,
				DbConnectionValueCellEditor.class);
	}

	/**
	 * Empty
	 */
	public static void initFinalChecks() {}

	/**
	 *  Empty
	 */
	public static void initPluginManager() {}

	/**
	 * Returns the property configured breakpoint sample size.
	 *
	 * @return the property value of {@link #PROPERTY_BREAKPOINT_SAMPLE_SIZE} interpreted as int, or {@link #DEFAULT_BREAKPOINT_SAMPLE_SIZE} if not set
	 */
	public static int getBreakpointSampleSize() {
		// No range check is done here. "500" yields 500, "-5" yields -5, and null or a non-number
		// such as "abc" yields 10000.
		int sampleSize = DEFAULT_BREAKPOINT_SAMPLE_SIZE;
		String sampleSizeText = ParameterService.getParameterValue(PROPERTY_BREAKPOINT_SAMPLE_SIZE);
		if (sampleSizeText != null) {
			try {
				sampleSize = Integer.parseInt(sampleSizeText);
			} catch (NumberFormatException e) {
				// ignore, use default value
			}
		}
		return sampleSize;
	}


	/**
	 * Returns the property configured log level
	 *
	 * @return the log level. If the level is invalid, return {@link #DEFAULT_LEVEL}.
	 */
	public static Level getLogLevel() {
		Level level = DEFAULT_LEVEL;
		String levelS = ParameterService.getParameterValue(PROPERTY_LOG_LEVEL);
		if (levelS != null) {
			try {
				// Level.parse accepts level names such as "FINE" and also integer strings, so
				// "800" gives INFO. Any other text throws IllegalArgumentException and leaves the
				// INFO default in place.
				level = Level.parse(levelS);
			} catch (IllegalArgumentException e) {
				//ignore, use default value
			}
		}
		return level;
	}

}
