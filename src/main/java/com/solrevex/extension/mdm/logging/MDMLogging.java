/*
 * One shared instance writes and reads the logging database of a monitored deployment location.
 * Every operation resolves the location's stored logging connection through connect and opens a
 * fresh JDBC connection, closing it when the operation ends. Statements of one operation are not
 * grouped in a transaction, so a multi-step removal can stop partway. init creates the tables that
 * checkIfInitialized looks for. The nested Cache keeps per-deployment aggregates read from the
 * scores table. Each removal here and each logScores call clears the affected deployment's
 * entries, so the next read queries the database again.
 */
package com.solrevex.extension.mdm.logging;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.jdbc.tools.jdbc.DatabaseHandler;
import com.solrevex.extension.mdm.Alert;
import com.solrevex.extension.mdm.ConnectionInfo;
import com.solrevex.extension.mdm.Deployment;
import com.solrevex.extension.mdm.DeploymentLocation;
import com.solrevex.extension.mdm.Model;
import com.solrevex.repository.ConnectionEntry;
import com.solrevex.repository.Entry;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * The logging database of monitored deployment locations, reached over JDBC through the location's stored logging
 * connection. It holds the locations, deployments and models, the attribute and class names of each deployment's
 * first model, and one row per scored example (written by the MDM logging operator).
 */
public final class MDMLogging {

	/**
	 * Lower-case names. checkIfInitialized lower-cases the names reported by the database before
	 * comparing them with these.
	 */
	static final String TABLE_LOCATIONS = "mdm_locations";
	static final String TABLE_DEPLOYMENTS = "mdm_deployments";
	static final String TABLE_MODELS = "mdm_models";
	static final String TABLE_COLUMNS = "mdm_deployment_columns";
	static final String TABLE_SCORES = "mdm_scores";

	/**
	 * Executed in this order by init. These are plain CREATE TABLE statements, so running init
	 * against a database that already has one of these tables fails on that table.
	 */
	private static final List<String> CREATE_STATEMENTS = List.of(
			"CREATE TABLE " + TABLE_LOCATIONS + " (location_id VARCHAR(64) PRIMARY KEY, name VARCHAR(512))",
			"CREATE TABLE " + TABLE_DEPLOYMENTS + " (deployment_id VARCHAR(64) PRIMARY KEY, location_id VARCHAR(64), name VARCHAR(512), model_type VARCHAR(32))",
			"CREATE TABLE " + TABLE_MODELS + " (model_id VARCHAR(64) PRIMARY KEY, deployment_id VARCHAR(64), name VARCHAR(512), model_class VARCHAR(512))",
			"CREATE TABLE " + TABLE_COLUMNS + " (deployment_id VARCHAR(64), kind VARCHAR(16), name VARCHAR(512))",
			"CREATE TABLE " + TABLE_SCORES + " (deployment_id VARCHAR(64), model_id VARCHAR(64), model_state VARCHAR(16), scored_at TIMESTAMP, "
					+ "scoring_time DOUBLE PRECISION, prediction VARCHAR(512), confidence DOUBLE PRECISION, actual VARCHAR(512))");

	private static final MDMLogging INSTANCE = new MDMLogging();

	/**
	 * Shared by all callers of the single instance; the removal methods and logScores invalidate
	 * it.
	 */
	private final Cache cache = new Cache();

	/**
	 * Volatile so a value set from one thread is seen by a logScores call on another.
	 */
	private volatile boolean distributeScores;

	private MDMLogging() {}

	public static MDMLogging getInstance() {
		return INSTANCE;
	}

	public Cache getCache() {
		return cache;
	}

	/**
	 * While set, the scores logged in one go get scoring dates spread evenly over the last month (the data scored at
	 * once stands for the scorings of that time), the last one now.
	 */
	public void setDistributeScores(boolean distributeScores) {
		this.distributeScores = distributeScores;
	}

	/** Whether all logging tables exist in the location's database. */
	public boolean checkIfInitialized(DeploymentLocation location) throws SQLException, LoggingException {
		// The handler is closed by try-with-resources, so each check uses and releases its own
		// connection.
		try (DatabaseHandler handler = connect(location.getLoggingDBConnection())) {
			DatabaseMetaData metaData = handler.getConnection().getMetaData();
			Set<String> found = new HashSet<>();
			// The pattern follows the case in which the database stores unquoted identifiers, so
			// "MDM%" is used where tables come back as MDM_SCORES and similar names. Other tables
			// starting with the prefix are collected but do not affect the result.
			String pattern = metaData.storesUpperCaseIdentifiers() ? "MDM%" : "mdm%";
			try (ResultSet tables = metaData.getTables(null, null, pattern, new String[] { "TABLE" })) {
				while (tables.next()) {
					found.add(tables.getString("TABLE_NAME").toLowerCase(Locale.ROOT));
				}
			}
			// False as soon as any one of the five tables is absent, even if the others exist.
			return found.containsAll(List.of(TABLE_LOCATIONS, TABLE_DEPLOYMENTS, TABLE_MODELS, TABLE_COLUMNS, TABLE_SCORES));
		}
	}

	/** Creates the logging tables in the location's database. */
	public void init(DeploymentLocation location) throws SQLException, LoggingException {
		try (DatabaseHandler handler = connect(location.getLoggingDBConnection());
				Statement statement = handler.getConnection().createStatement()) {
			// One statement object runs every create in turn. If one fails, the tables created
			// before it remain.
			for (String create : CREATE_STATEMENTS) {
				statement.execute(create);
			}
		}
	}

	public void addDeploymentLocation(DeploymentLocation location) throws SQLException, LoggingException {
		update(location.getLoggingDBConnection(), "INSERT INTO " + TABLE_LOCATIONS + " (location_id, name) VALUES (?, ?)",
				location.getID(), location.getName());
	}

	public void removeDeploymentLocation(DeploymentLocation location) throws SQLException, LoggingException {
		// Deletes only the location row; rows of its deployments are left as they are.
		update(location.getLoggingDBConnection(), "DELETE FROM " + TABLE_LOCATIONS + " WHERE location_id = ?", location.getID());
	}

	public void addDeployment(Deployment deployment) throws SQLException, LoggingException {
		DeploymentLocation location = deployment.getDeploymentLocation();
		// The model type goes through String.valueOf, so a null type is stored as the text "null".
		update(location.getLoggingDBConnection(),
				"INSERT INTO " + TABLE_DEPLOYMENTS + " (deployment_id, location_id, name, model_type) VALUES (?, ?, ?, ?)",
				deployment.getID(), location.getID(), deployment.getName(), String.valueOf(deployment.getModelType()));
	}

	/** Removes the deployment with its models, columns and scores. */
	public void removeDeployment(Deployment deployment) throws SQLException, LoggingException {
		// Scores and columns go first, then models, then the deployment row. Each delete opens its
		// own connection, so a failure partway leaves the later rows in place.
		cleanDeployment(deployment);
		ConnectionInfo connection = deployment.getDeploymentLocation().getLoggingDBConnection();
		update(connection, "DELETE FROM " + TABLE_MODELS + " WHERE deployment_id = ?", deployment.getID());
		update(connection, "DELETE FROM " + TABLE_DEPLOYMENTS + " WHERE deployment_id = ?", deployment.getID());
	}

	/** Removes the deployment's scores and column names (its last model is gone; the next one starts afresh). */
	public void cleanDeployment(Deployment deployment) throws SQLException, LoggingException {
		ConnectionInfo connection = deployment.getDeploymentLocation().getLoggingDBConnection();
		update(connection, "DELETE FROM " + TABLE_SCORES + " WHERE deployment_id = ?", deployment.getID());
		update(connection, "DELETE FROM " + TABLE_COLUMNS + " WHERE deployment_id = ?", deployment.getID());
		// The cache is cleared only after both deletes succeeded, so the next read recomputes from
		// the emptied tables.
		cache.removeDeploymentStatistics(deployment);
		cache.removePerformanceStatistics(deployment);
	}

	public void addModel(Model model) throws SQLException, LoggingException {
		Deployment deployment = model.getDeployment();
		update(deployment.getDeploymentLocation().getLoggingDBConnection(),
				"INSERT INTO " + TABLE_MODELS + " (model_id, deployment_id, name, model_class) VALUES (?, ?, ?, ?)",
				model.getID(), deployment.getID(), model.getName(), model.getModelClass());
	}

	/** Removes the model with its scores. */
	public void removeModel(Model model) throws SQLException, LoggingException {
		ConnectionInfo connection = model.getDeployment().getDeploymentLocation().getLoggingDBConnection();
		// Scores of the model are deleted before its model row.
		update(connection, "DELETE FROM " + TABLE_SCORES + " WHERE model_id = ?", model.getID());
		update(connection, "DELETE FROM " + TABLE_MODELS + " WHERE model_id = ?", model.getID());
		// Both caches are keyed by deployment, so the whole deployment's entries are dropped even
		// though only one model changed.
		cache.removeDeploymentStatistics(model.getDeployment());
		cache.removePerformanceStatistics(model.getDeployment());
	}

	/**
	 * Stores the attribute names (all but the label) of the first model's input data and, for classification, its
	 * class names as the deployment's columns.
	 */
	public void initializeFirstModel(Model model) throws SQLException, LoggingException {
		Deployment deployment = model.getDeployment();
		ExampleSet inputData;
		SortedSet<String> classNames;
		// Repository failures while loading are turned into a LoggingException before any database
		// work starts.
		try {
			inputData = model.loadInputData();
			classNames = deployment.getClassNames();
		} catch (MalformedRepositoryLocationException | RepositoryException e) {
			throw new LoggingException("Cannot read the input data of model " + model.getName() + ": " + e.getMessage(), e);
		}
		String insert = "INSERT INTO " + TABLE_COLUMNS + " (deployment_id, kind, name) VALUES (?, ?, ?)";
		try (DatabaseHandler handler = connect(deployment.getDeploymentLocation().getLoggingDBConnection());
				PreparedStatement statement = handler.getConnection().prepareStatement(insert)) {
			// Without input data no attribute rows are written. The label is skipped by name; a
			// null label name matches no attribute, so all of them are written.
			if (inputData != null) {
				for (Attribute attribute : inputData.getAttributes()) {
					if (!attribute.getName().equals(model.getLabelName())) {
						addBatch(statement, deployment.getID(), "attribute", attribute.getName());
					}
				}
			}
			if (classNames != null) {
				for (String className : classNames) {
					addBatch(statement, deployment.getID(), "class", className);
				}
			}
			// All column rows are sent in one batch over one connection.
			statement.executeBatch();
		}
	}

	/**
	 * Logs one row per example of the scored data: its prediction with that prediction's confidence and, where the
	 * data has a label, the actual value.
	 *
	 * @param connectionLocation
	 *            the repository location of the logging connection
	 * @param scoringTime
	 *            the scoring time of each row (NaN where unknown)
	 * @return the number of rows logged
	 */
	public int logScores(RepositoryLocation connectionLocation, String deploymentID, String modelID, String modelState,
			ExampleSet scoredData, double scoringTime) throws SQLException, LoggingException {
		// Either attribute may be null. A null prediction yields null predictions, and a null
		// label yields null actual values.
		Attribute prediction = scoredData.getAttributes().getPredictedLabel();
		Attribute label = scoredData.getAttributes().getLabel();
		long now = System.currentTimeMillis();
		int rows = scoredData.size();
		// With distribution on, the month's span is split into rows − 1 equal steps. For 3 rows
		// the scores land at now minus the full span, now minus half of it, and now. With 0 or 1
		// row the step is 0, and the rows > 1 test also prevents a division by zero.
		long step = distributeScores && rows > 1 ? TimeUnit.DAYS.toMillis(Alert.AlertTime.LAST_MONTH.getNumberOfDays()) / (rows - 1) : 0;
		String insert = "INSERT INTO " + TABLE_SCORES
				+ " (deployment_id, model_id, model_state, scored_at, scoring_time, prediction, confidence, actual) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
		// The connection is built from the given repository location, since the calling operator
		// holds only that path, not a deployment location.
		try (DatabaseHandler handler = connect(new ConnectionInfo(connectionLocation.getName(), connectionLocation));
				PreparedStatement statement = handler.getConnection().prepareStatement(insert)) {
			int row = 0;
			for (Example example : scoredData) {
				statement.setString(1, deploymentID);
				statement.setString(2, modelID);
				statement.setString(3, modelState);
				// Row 0 gets the oldest time and the last row gets now. With step 0 every row is
				// stamped now.
				statement.setTimestamp(4, new Timestamp(now - (rows - 1 - row) * step));
				setDouble(statement, 5, scoringTime);
				// A NaN value marks a missing prediction and is stored as NULL.
				String predicted = prediction == null || Double.isNaN(example.getValue(prediction)) ? null : example.getValueAsString(prediction);
				statement.setString(6, predicted);
				// Confidence is logged only for nominal predictions, taken for the predicted
				// class. Otherwise NaN is passed, which setDouble stores as NULL.
				setDouble(statement, 7, predicted != null && prediction.isNominal() ? example.getConfidence(predicted) : Double.NaN);
				// The actual value is stored as text, so the performance query compares prediction
				// and actual as strings.
				statement.setString(8, label == null || Double.isNaN(example.getValue(label)) ? null : example.getValueAsString(label));
				statement.addBatch();
				row++;
			}
			// All rows of the example set are inserted in one batch.
			statement.executeBatch();
		}
		// Cleared only after the batch succeeded, so counts and error rates are recomputed on the
		// next read.
		cache.removeByID(deploymentID);
		// Returns the example-set size, not the driver's update counts.
		return rows;
	}

	/**
	 * Binds the values to parameters 1 to n in the given order.
	 */
	private static void addBatch(PreparedStatement statement, String... values) throws SQLException {
		for (int i = 0; i < values.length; i++) {
			statement.setString(i + 1, values[i]);
		}
		statement.addBatch();
	}

	/**
	 * Maps NaN to SQL NULL, so unknown scoring times and confidences are stored as missing values.
	 */
	private static void setDouble(PreparedStatement statement, int index, double value) throws SQLException {
		if (Double.isNaN(value)) {
			statement.setNull(index, Types.DOUBLE);
		} else {
			statement.setDouble(index, value);
		}
	}

	/**
	 * Each call uses its own connection and statement, which are closed afterwards; no transaction
	 * spans several calls.
	 */
	private static void update(ConnectionInfo connection, String sql, String... values) throws SQLException, LoggingException {
		try (DatabaseHandler handler = connect(connection); PreparedStatement statement = handler.getConnection().prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				statement.setString(i + 1, values[i]);
			}
			statement.executeUpdate();
		}
	}

	/** Opens the stored connection that the connection info points at. */
	private static DatabaseHandler connect(ConnectionInfo connection) throws SQLException, LoggingException {
		// Reached when the location has no logging connection stored.
		if (connection == null) {
			throw new LoggingException("No logging database connection defined.");
		}
		Entry entry;
		try {
			// A missing entry gives null here, which fails the instanceof test below and produces
			// the "not found" message.
			entry = connection.getRepositoryLocation().locateEntry();
		} catch (RepositoryException e) {
			throw new LoggingException("Cannot read the logging database connection " + connection.getName() + ": " + e.getMessage(), e);
		}
		if (!(entry instanceof ConnectionEntry)) {
			throw new LoggingException("No logging database connection found at " + connection.getRepositoryLocation().getAbsoluteLocation());
		}
		ConnectionInformation information;
		try {
			information = ((ConnectionEntry) entry).getConnectionInformation();
		} catch (RepositoryException e) {
			throw new LoggingException("Cannot read the logging database connection " + connection.getName() + ": " + e.getMessage(), e);
		}
		// The caller owns the returned handler; every caller here closes it through
		// try-with-resources.
		return DatabaseHandler.getConnectedDatabaseHandler(null, information);
	}

	/**
	 * Per deployment, the statistics read from the logging tables for showing: the number of logged scores and the
	 * error on the scores with an actual value, each per model. Read on first use, kept until removed.
	 */
	public static final class Cache {

		/**
		 * Keyed by deployment id; each value maps model id to an aggregate. Concurrent maps allow
		 * reads and invalidations from different threads.
		 */
		private final Map<String, Map<String, Number>> deploymentStatistics = new ConcurrentHashMap<>();
		private final Map<String, Map<String, Number>> performanceStatistics = new ConcurrentHashMap<>();

		private Cache() {}

		/** The number of logged scores per model id. */
		public Map<String, Number> getDeploymentStatistics(Deployment deployment) throws SQLException, LoggingException {
			Map<String, Number> statistics = deploymentStatistics.get(deployment.getID());
			if (statistics == null) {
				// Only models with at least one logged score appear in the result.
				statistics = query(deployment, "SELECT model_id, COUNT(*) FROM " + TABLE_SCORES + " WHERE deployment_id = ? GROUP BY model_id");
				deploymentStatistics.put(deployment.getID(), statistics);
			}
			return statistics;
		}

		/** Per model id, the share of wrong predictions among the logged scores that have an actual value. */
		public Map<String, Number> getPerformanceStatistics(Deployment deployment) throws SQLException, LoggingException {
			Map<String, Number> statistics = performanceStatistics.get(deployment.getID());
			if (statistics == null) {
				// Rows without an actual value are excluded. For 4 such rows with one mismatch the
				// value is 0.25. A NULL prediction makes the comparison unknown, so the ELSE
				// branch counts it as wrong.
				statistics = query(deployment, "SELECT model_id, AVG(CASE WHEN prediction = actual THEN 0.0 ELSE 1.0 END) FROM " + TABLE_SCORES
						+ " WHERE deployment_id = ? AND actual IS NOT NULL GROUP BY model_id");
				performanceStatistics.put(deployment.getID(), statistics);
			}
			return statistics;
		}

		public void removeDeploymentStatistics(Deployment deployment) {
			deploymentStatistics.remove(deployment.getID());
		}

		public void removePerformanceStatistics(Deployment deployment) {
			performanceStatistics.remove(deployment.getID());
		}

		/**
		 * Private, because logScores has only the deployment id and not a Deployment object.
		 */
		private void removeByID(String deploymentID) {
			deploymentStatistics.remove(deploymentID);
			performanceStatistics.remove(deploymentID);
		}

		private static Map<String, Number> query(Deployment deployment, String sql) throws SQLException, LoggingException {
			// A LinkedHashMap keeps the row order the database returned.
			Map<String, Number> result = new LinkedHashMap<>();
			try (DatabaseHandler handler = connect(deployment.getDeploymentLocation().getLoggingDBConnection());
					PreparedStatement statement = handler.getConnection().prepareStatement(sql)) {
				statement.setString(1, deployment.getID());
				try (ResultSet rows = statement.executeQuery()) {
					while (rows.next()) {
						// The numeric class of the aggregate, such as an integer or decimal type,
						// depends on the JDBC driver; callers get it only as a Number.
						result.put(rows.getString(1), (Number) rows.getObject(2));
					}
				}
			}
			return result;
		}
	}
}
