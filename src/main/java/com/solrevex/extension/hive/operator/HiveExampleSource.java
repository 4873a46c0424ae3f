package com.solrevex.extension.hive.operator;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.ExampleTable;
import com.solrevex.example.table.GrowingExampleTable;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.hive.HiveHandler;
import com.solrevex.extension.hive.TableName;
import com.solrevex.extension.hive.parameter.ParameterTypeHiveDatabase;
import com.solrevex.extension.hive.parameter.ParameterTypeHiveTable;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.io.AbstractExampleSource;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.quickfix.ParameterSettingQuickFix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeText;
import com.solrevex.parameter.TextType;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.EqualTypeCondition;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Observable;
import com.solrevex.tools.Observer;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * The {@link HiveExampleSource} reads data from a hive database into a {@link ExampleSet}.
 *
 */
public class HiveExampleSource extends AbstractExampleSource implements ConnectionSelectionProvider {

	/** Available modes of parameter {@value PARAMETER_QUERY_MODE}. */
	private static final String[] QUERY_MODES = { "table", "query" };
	/** Index of mode "table" of parameter {@value HiveExampleSource#PARAMETER_QUERY_MODE}. */
	private static final int QUERY_MODE_TABLE = 0;
	/** Index of mode "query" of parameter {@value HiveExampleSource#PARAMETER_QUERY_MODE}. */
	private static final int QUERY_MODE_QUERY = 1;
	public static final String PARAMETER_CONNECTION = "connection";
	public static final String PARAMETER_QUERY_MODE = "query mode";
	public static final String PARAMETER_QUERY = "query";
	public static final String PARAMETER_DATABASE = "database";
	public static final String PARAMETER_TABLE = "table name";
	public static final String PARAMETER_FETCH_SIZE = "fetch size";

	private static final int PROGRESS_LOG_INTERVAL = 2000;
	private static final int PROGRESS_LOG_ROW_COUNT = 10000;
	private HiveHandler hive;
	private static Logger log = LogService.getRoot();
	private boolean forceReloadMetadata;
	/**
	 * Concurrent set so the progress methods need no external locking. add() returns false for a
	 * name already present, which tells a caller that an update for that connection is already
	 * running.
	 */
	private Set<String> metaDataUpdateInProgress = Sets.newConcurrentHashSet();
	private ConnectionInformationSelector connectionSelector;
	private Set<String> connectionParameterKeys = new HashSet<>();

	/** observes the Connection port */
	private final Observer<Port> connectionPortObserver = new Observer<Port>() {

		@Override
		public void update(final Observable<Port> observable, final Port arg) {
			log.finest("Connection port changed, connected: " + arg.isConnected());
			// Dropping the stored handler makes the next meta data or data request reconnect with
			// the newly attached connection.
			hive = null;
		}
	};

	public HiveExampleSource(final OperatorDescription description) {
		super(description);

		// if a connection port is present listen on changes in the session to drop the hive connection and start over
		String[] portNames = getInputPorts().getPortNames();
		// The observer is attached only when the first input port is the connection port.
		if (portNames.length > 0 && PARAMETER_CONNECTION.equals(portNames[0])) {
			InputPort port = getInputPorts().getPortByIndex(0);
			port.addObserver(connectionPortObserver, false);
		}

		getTransformer().addRule(ConnectionAdapterHandler.createProcessSetupRule(this));
	}

	/**
	 * returns <code>false</code> if the {@link #forceReloadMetadata} option has been set. This prevents cached metadata
	 * from being used, i.e. the selected table always gets re-read. Otherwise this function returns <code>true</code>.
	 */
	@Override
	protected boolean isMetaDataCacheable() {
		// One-shot flag: the first call after forceReloadMetadata() returns false and clears it,
		// so only that single meta data pass skips the cache and later passes cache again.
		if (forceReloadMetadata) { // reset force reload in case we just did the reload
			forceReloadMetadata = false;
			return false;
		} else {
			return true;
		}
	}

	/** Drops the stored {@link HiveHandler} and forces the meta data to be re-read. */
	@Override
	public void forceReloadMetadata() {
		hive = null;
		forceReloadMetadata = true;
	}

	/**
	 * Generates the meta data from the attributes of the selected table or query.
	 */
	@Override
	public ExampleSetMetaData getGeneratedMetaData() throws OperatorException {
		ExampleSetMetaData metaData = new ExampleSetMetaData();

		TableName tableName = null;
		try {
			if (hive == null) {
				hive = getHiveHandler();
			}
			log.finer("Generating metadata for: " + getSelectedTableName());
			List<Attribute> attributes = Lists.newArrayList();

			switch (getParameterAsInt(PARAMETER_QUERY_MODE)) {
				case QUERY_MODE_TABLE:
					tableName = getSelectedTableName();
					if (tableName != null && !Strings.isNullOrEmpty(tableName.getTableName())) {
						attributes = hive.getAttributes(tableName);
					}
					break;

				case QUERY_MODE_QUERY:
					String query = null;
					// Comments are stripped so that a query made only of comments produces no
					// attributes and is never sent to Hive.
					query = HiveHandler.removeComments(getTrimmedQueryParameter());

					if (!Strings.isNullOrEmpty(query)) {
						attributes = hive.getQueryAttributes(query);
					}
					break;

				default:
					throw new IllegalStateException("Undefined query type");
			}

			for (Attribute attribute : attributes) {
				metaData.addAttribute(new AttributeMetaData(attribute));
			}
		} catch (SQLException e) {
			// Only table mode sets tableName, so a failing query in query mode yields empty meta
			// data instead of an error.
			if (tableName != null) {
				throw new OperatorException("Table not found: " + tableName);
			}
		}

		return metaData;
	}

	/** Creates an {@link ExampleSet} by transforming the {@link ResultSet} from the {@link HiveHandler}. */
	@SuppressWarnings("resource")
	@Override
	public ExampleSet createExampleSet() throws OperatorException {
		// create a new HiveHandler with a fresh connection
		HiveHandler hive = getHiveHandler(true);
		ResultSet rs = null;
		try {

		String query = getQuery();

		// ensure query parameter is provided
		if (QUERY_MODE_QUERY == getParameterAsInt(PARAMETER_QUERY_MODE)
				&& Strings.isNullOrEmpty(HiveHandler.removeComments(getTrimmedQueryParameter()))) {
			throw new UndefinedParameterError(PARAMETER_QUERY, this);
		}

		try {
			rs = hive.runQuery(query, this);
			checkForStop();
		} catch (SQLException e) {
			// Cancellation is recognised only by this text in the driver message and is turned
			// into a normal process stop.
			if (e.getMessage() != null && e.getMessage().indexOf("Query was cancelled") > -1) {
				throw new ProcessStoppedException(this);
			} else {
				throw new UserError(this, e, HiveHandler.getMessageKeyForSqlError(e),
						new Object[] { HiveHandler.extractMessageFromSqlError(e) });
			}
		}

		List<Attribute> attributes = Lists.newArrayList();
		switch (getParameterAsInt(PARAMETER_QUERY_MODE)) {
			case QUERY_MODE_TABLE:
				try {
					attributes = hive.getAttributes(getSelectedTableName());
				} catch (SQLException e) {
					// without the attributes no rows can be read
					throw new UserError(this, e, HiveHandler.getMessageKeyForSqlError(e),
							new Object[] { HiveHandler.extractMessageFromSqlError(e) });
				}
				break;

			case QUERY_MODE_QUERY:
				attributes = hive.getQueryAttributes(rs);
				break;

			default:
				throw new IllegalStateException("Undefined query type");
		}

		// The rows are read from the open result set here, so the result set and connection must
		// stay open until this returns.
		ExampleTable exampleTable = getExampleTable(rs, attributes);
		HiveHandler.close(rs);
		return exampleTable.createExampleSet();
		} finally {
			hive.closeConnection();
		}
	}

	/** @return The selected table name, includes database name and will be null if table was not selected. */
	public TableName getSelectedTableName() {
		try {
			if (Strings.isNullOrEmpty(getParameterAsString(PARAMETER_TABLE))) {
				return null;
			}
			return new TableName(getParameterAsString(PARAMETER_TABLE), getParameterAsString(PARAMETER_DATABASE), null);
		} catch (UndefinedParameterError e) {
			return null;
		}
	}

	/** Returns the query depending on the selected query mode. */
	private String getQuery() throws UndefinedParameterError {
		String query = null;
		switch (getParameterAsInt(PARAMETER_QUERY_MODE)) {
			case QUERY_MODE_TABLE:
				TableName tableName = getSelectedTableName();
				query = "SELECT * FROM " + tableName;
				break;

			case QUERY_MODE_QUERY:
				query = getTrimmedQueryParameter();
				break;

			default:
				throw new IllegalStateException("Undefined query type");
		}
		return query;
	}

	/** Returns the query parameter without surrounding whitespace and without a trailing semicolon. */
	private String getTrimmedQueryParameter() throws UndefinedParameterError {
		String query = getParameterAsString(PARAMETER_QUERY);
		query = query.trim();
		// Only one trailing semicolon is removed, after trimming: "select 1 ; " gives "select 1 ",
		// and "select 1;;" gives "select 1;".
		if (query.endsWith(";")) {
			query = query.substring(0, query.length() - 1);
		}
		return query;
	}

	/** Transform the {@link ResultSet} of the query executed by this operator. */
	@SuppressWarnings("resource")
	private GrowingExampleTable getExampleTable(final ResultSet rs, final List<Attribute> attributes) throws OperatorException {
		GrowingExampleTable table = ExampleSets.createTableFrom(attributes);

		int fetchSize = getParameterAsInt(PARAMETER_FETCH_SIZE);
		int rowCount = 0;
		long startTime = System.currentTimeMillis();

		if (rs != null) {
			try {
				// The cap is tested before next(), so no row beyond the fetch size is consumed.
				// With fetch size 0 no row is read and the warning below is still logged.
				while (rowCount < fetchSize && rs.next()) {
					rowCount++;
					double[] dataArray = new double[attributes.size()];
					for (int colIndex = 0; colIndex < attributes.size(); colIndex++) {
						Attribute attribute = attributes.get(colIndex);
						if (attribute.isNumerical()) {
							// JDBC columns are 1-based while the attribute list is 0-based.
							dataArray[colIndex] = rs.getDouble(colIndex + 1);
							// getDouble returns 0 for SQL NULL, so wasNull is needed to store a
							// missing value instead.
							if (rs.wasNull()) {
								dataArray[colIndex] = Double.NaN;
							}
						} else {
							String value = rs.getString(colIndex + 1);
							if (value != null) {
								value = rs.getString(colIndex + 1).intern();
							}

							// wasNull refers to the getString call just above, so NULL is detected
							// for date-time and nominal columns alike.
							if (rs.wasNull()) {
								dataArray[colIndex] = Double.NaN;
							} else if (attribute.isDateTime()) {
								// Date-time values are stored as milliseconds since the epoch.
								dataArray[colIndex] = rs.getTimestamp(colIndex + 1).getTime();
							} else {
								// Nominal values are stored as the index the attribute mapping
								// assigns to the string.
								dataArray[colIndex] = attribute.getMapping().mapString(value);
							}
						}
					}
					DoubleArrayDataRow dr = new DoubleArrayDataRow(dataArray);
					table.addDataRow(dr);

					// Every 10000 rows the stop check runs, but progress is logged only if more
					// than 2000 ms have passed since the last log, e.g. at rows 10000, 20000 and
					// so on when reading is slow.
					if (rowCount % PROGRESS_LOG_ROW_COUNT == 0) {
						long elapsed = System.currentTimeMillis() - startTime;
						if (elapsed > PROGRESS_LOG_INTERVAL) {
							elapsed = 0L;
							startTime = System.currentTimeMillis();
							log.info("Fetched " + rowCount + " rows so far...");
						}

						checkForStop();
					}
				}
				// This also fires when the result has exactly fetch-size rows, since that cannot
				// be told apart from a cut-off result.
				if (rowCount >= fetchSize) {
					log.warning("Maximum fetch size (" + fetchSize + ") reached! There could be more data in Hive.");
				}
			} catch (ProcessStoppedException e) {
				HiveHandler.close(rs);
				throw e;
			} catch (SQLException e) {
				HiveHandler.close(rs);

				// Outside a running process the SQL error is not raised and the rows read so far
				// are returned.
				if (isProcessRunning()) {
					throw new OperatorException("Error during creating MemoryExampleSet from " + getSelectedTableName()
							+ " - " + e.toString(), e);
				}
			}
		}
		return table;
	}

	/**
	 * Returns the stored {@link HiveHandler}, or creates a new one if none is stored.
	 * 
	 * @return The stored or a newly created {@link HiveHandler}
	 * @throws OperatorException
	 * @see #getHiveHandler(boolean)
	 */
	public HiveHandler getHiveHandler() throws OperatorException {
		return getHiveHandler(false);
	}

	/**
	 * If the {@link #hive} is <code>null</code> or forceReloadConnection is set to <code>true</code>, creates a new
	 * {@link HiveHandler} using the configured {@link HiveConnection}.
	 *
	 * @param forceReloadConnection
	 *            Forces this method to create a new {@link HiveHandler} even if one is already stored for this
	 *            operator.
	 * @return The stored {@link HiveHandler} object, or a new one if none was stored.
	 * @throws OperatorException
	 * @see #getHiveConnection()
	 * @see #getHiveHandler()
	 */
	public HiveHandler getHiveHandler(final boolean forceReloadConnection) throws OperatorException {
		if (hive == null || forceReloadConnection) {

			HiveConnection hiveConnection = getHiveConnection();

			// A forced handler is returned to the caller without replacing the stored one.
			HiveHandler handler = HiveHandler.getConnectedHiveHandler(this, hiveConnection);
			// A new handler is accepted only if it can list at least one database; an empty list
			// becomes a UserError naming the connection.
			List<String> databases = handler.getDatabases();
			if (databases.isEmpty()) {
				handler.closeConnection();
				throw new UserError(this, "hive.error_emptydatabase", hiveConnection.getName());
			}
			if (forceReloadConnection) {
				return handler;
			}
			hive = handler;
		}
		return hive;
	}

	private HiveConnection getHiveConnection() throws UserError {

		try {
			com.solrevex.Process p = getProcess();
			// use objects of connection management hive extension
			HiveConnection hiveConnection = ConnectionAdapterHandler.getAdapter(this, PARAMETER_CONNECTION, "hive",
					p == null ? null : p.getRepositoryAccessor());
			return hiveConnection;
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "hive.hive_error_connection", "", e.getMessage());
		}
	}

	/** @return the types of the new operator */
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		ParameterTypeConfigurable configurable = new ParameterTypeConfigurable(PARAMETER_CONNECTION, "Hive connection",
				"hive");
		List<ParameterType> connectionParameters = ConnectionAdapterHandler.getConnectionParameters(this, "hive",
				configurable);
		// Keys are collected only once parameter types are built; until then setParameter never
		// drops the handler.
		connectionParameterKeys = connectionParameters.stream().map(ParameterType::getKey).collect(Collectors.toSet());
		// The database counts as a connection parameter, so changing it drops the handler and
		// refreshes the table list.
		connectionParameterKeys.add(PARAMETER_DATABASE);
		types.addAll(connectionParameters);
		ParameterTypeHiveDatabase databaseType = new ParameterTypeHiveDatabase(PARAMETER_DATABASE, "Database name", true);
		databaseType.setDefaultValue("default");
		databaseType.setExpert(false);
		connectionParameterKeys.forEach(key -> databaseType.addObservedParameter(key));
		types.add(databaseType);

		ParameterType type = new ParameterTypeCategory(PARAMETER_QUERY_MODE,
				"Specifies whether the database query should be defined directl or implicitely by a given table name.",
				QUERY_MODES, 0);
		type.setExpert(false);
		types.add(type);

		type = new ParameterTypeText(PARAMETER_QUERY,
				I18N.getGUIMessageOrNull("hive.parameter.query.description", new Object[0]), TextType.SQL);
		type.registerDependencyCondition(
				new EqualTypeCondition(this, PARAMETER_QUERY_MODE, QUERY_MODES, true, QUERY_MODE_QUERY));
		type.setExpert(false);
		type.setDefaultValue(I18N.getGUIMessageOrNull("hive.parameter.query.example", new Object[0]));
		types.add(type);

		ParameterTypeHiveTable tableType = new ParameterTypeHiveTable(PARAMETER_TABLE, "Database table.");
		tableType.registerDependencyCondition(
				new EqualTypeCondition(this, PARAMETER_QUERY_MODE, QUERY_MODES, true, QUERY_MODE_TABLE));
		tableType.setExpert(false);
		connectionParameterKeys.forEach(key -> tableType.addObservedParameter(key));
		types.add(tableType);

		// Fetch size ranges from 0 to Integer.MAX_VALUE, defaults to 1000000 and is an expert
		// setting.
		types.add(new ParameterTypeInt(PARAMETER_FETCH_SIZE, "Maximum retrieved rows", 0, Integer.MAX_VALUE, 1000000, true));

		return types;
	}

	@Override
	public void setParameter(final String key, final String value) {
		super.setParameter(key, value);
		// Any change to a connection-related key drops the stored handler so the next access
		// reconnects.
		if (connectionParameterKeys.contains(key)) {
			log.finest("Connection parameter changed: " + value);
			hive = null;
		}
	}

	/**
	 * Returns the number of errors. This override adds an error if the query mode is selected but no query is given.
	 */
	@Override
	public int checkProperties() {
		int errors = 0;
		try {
			// A query containing only comments counts as missing, matching the check in
			// createExampleSet.
			if (QUERY_MODE_QUERY == getParameterAsInt(PARAMETER_QUERY_MODE)
					&& Strings.isNullOrEmpty(HiveHandler.removeComments(getParameterAsString(PARAMETER_QUERY)))) {
				++errors;
				addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(),
						Collections.singletonList(new ParameterSettingQuickFix(this, PARAMETER_QUERY)),
						"undefined_parameter", new Object[] { "query".replace('_', ' ') }));
			}
		} catch (UndefinedParameterError e) {
			// do nothing; user will be notified in createExampleSet
		}
		// Errors found here are added to those found by the superclass.
		return super.checkProperties() + errors;
	}

	public boolean isMetaDataUpdateInProgress(final String connectionName) {
		return metaDataUpdateInProgress.contains(connectionName);
	}

	public boolean startMetaDataUpdateProgress(final String connectionName) {
		return metaDataUpdateInProgress.add(connectionName);
	}

	public void stopMetaDataUpdateProgress(final String connectionName) {
		metaDataUpdateInProgress.remove(connectionName);
	}

	private boolean isProcessRunning() {
		// SQL errors during reading are raised only while the process state is above zero.
		return getProcess() != null && getProcess().getProcessState() > 0;
	}

	@Override
	public OperatorVersion[] getIncompatibleVersionChanges() {
		return new OperatorVersion[] { ConnectionHandlerRegistry.BEFORE_NEW_CONNECTION_MANAGEMENT };
	}

	@Override
	public ConnectionInformationSelector getConnectionSelector() {
		return connectionSelector;
	}

	@Override
	public void setConnectionSelector(ConnectionInformationSelector selector) {
		connectionSelector = selector;
	}
}
