/*
 * Sets up, once per JVM, a local repository on disk holding two PostgreSQL connection entries (one
 * with a wrong password) and a stored churn training set. The tests then exercise deployment
 * locations, deployments, models, alerts, settings and the monitoring tables through direct calls
 * in place of the refused GUI actions. The public static helpers let other test classes reuse the
 * same repository, monitored locations and deployments. Database checks go through query(), which
 * always connects via the db connection entry. Every test uses its own folder name, so locations
 * do not collide in the shared repository.
 */
package com.solrevex.extension.mdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.SolreVex;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.jdbc.tools.jdbc.DatabaseHandler;
import com.solrevex.extension.mdm.gui.actions.ConnectDeploymentLocationAction;
import com.solrevex.extension.mdm.gui.actions.CopyDeploymentAction;
import com.solrevex.extension.mdm.gui.actions.NewDeploymentLocationAction;
import com.solrevex.extension.mdm.logging.MDMLogging;
import com.solrevex.extension.mdm.tools.Settings;
import com.solrevex.extension.modelsimulator.modelwizard.results.AnalyticsProcess;
import com.solrevex.extension.modelsimulator.modelwizard.results.AutoModelResultsForDeployment;
import com.solrevex.extension.mdm.services.WebServicesHandler;
import com.solrevex.operator.IOObject;
import com.solrevex.repository.ConnectionEntry;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.internal.remote.RemoteRepository;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.local.LocalRepository;
import com.solrevex.tools.FileSystemService;
import com.solrevex.tools.Ontology;

/**
 * Model deployment and monitoring behind the init's signature check (the test does what the refused init and actions
 * would do): deployment locations in a repository on disk, monitored in the loopback PostgreSQL that .ci/run starts
 * (database, user and password "solrevex_test").
 */
public class ModelManagementTest {

	/**
	 * Null until the first start. Once set, it marks that setup has run and gives the random
	 * repository name used in every location string.
	 */
	public static String repository;

	/**
	 * synchronized together with the null check means concurrent or repeated calls from classes
	 * sharing this setup run it only once.
	 */
	@BeforeAll
	public static synchronized void start() throws Exception {
		if (repository != null) {
			return;
		}
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		// The random eight-character suffix keeps this run's repository name apart from any
		// repository already registered.
		repository = "mdm_" + UUID.randomUUID().toString().substring(0, 8);
		// the repository is kept for the test classes that share it
		Path repo = Files.createTempDirectory(FileSystemService.getUserSolreVexDir().toPath(), "mdm");
		// db carries the real password and db_wrong a wrong one; both point at the same database.
		// The URL template is filled from the host, port and database keys above it.
		for (String[] connection : new String[][] { { "db", "solrevex_test" }, { "db_wrong", "wrong" } }) {
			Files.writeString(repo.resolve(connection[0] + ".conninfo"), String.join("\n", "type=jdbc_connectors:jdbc",
					"jdbc_driver.driver_class=org.postgresql.Driver", "jdbc_driver.urlprefix=jdbc:postgresql://", "jdbc_driver.dbseparator=/",
					"db_config.host=localhost", "db_config.port=5432", "db_config.database=solrevex_test",
					"db_config.URL=%{jdbc_driver.urlprefix}%{host}:%{port}%{jdbc_driver.dbseparator}%{database}", "credentials.user=solrevex_test",
					"credentials.password=" + connection[1], "encrypted=credentials.password"));
		}
		// Registered under the random name, so //name/... locations resolve into the temporary
		// folder.
		RepositoryManager.getInstance(null).addRepository(new LocalRepository(repository, repo.toFile()));
		// the logging tables start afresh: the first monitored location makes them
		sql("DROP TABLE IF EXISTS mdm_locations", "DROP TABLE IF EXISTS mdm_deployments", "DROP TABLE IF EXISTS mdm_models",
				"DROP TABLE IF EXISTS mdm_deployment_columns", "DROP TABLE IF EXISTS mdm_scores");
		// the data Auto Model trained on
		Attribute a = AttributeFactory.createAttribute("a", Ontology.REAL);
		// Nominal, so its mapping can turn yes and no into the indices stored in the rows.
		Attribute label = AttributeFactory.createAttribute("label", Ontology.NOMINAL);
		ExampleSetBuilder builder = ExampleSets.from(Arrays.asList(a, label));
		for (int i = 0; i < 6; i++) {
			// mapString gives the index used for the string. Even i maps to yes and odd i to no,
			// so rows 0, 2 and 4 are yes and 1, 3 and 5 are no: three of each.
			builder.addRow(new double[] { i, label.getMapping().mapString(i % 2 == 0 ? "yes" : "no") });
		}
		// The data folder must exist before the example set can be stored in it.
		folder("data");
		RepositoryManager.getInstance(null).store(builder.build(), new RepositoryLocation("//" + repository + "/data/churn"), null);
	}

	/**
	 * Creates any missing folders along the path and returns the location.
	 */
	public static RepositoryLocation folder(String path) throws Exception {
		RepositoryLocation location = new RepositoryLocation("//" + repository + "/" + path);
		location.createFoldersRecursively();
		return location;
	}

	/**
	 * Connection entries sit at the repository root under their file name without .conninfo, so
	 * "db" resolves to db.conninfo.
	 */
	static ConnectionInfo connection(String name) {
		return new ConnectionInfo(name, new RepositoryLocation("//" + repository + "/" + name));
	}

	static void sql(String... statements) throws Exception {
		// Each call opens a fresh connection through the db entry. Try-with-resources closes the
		// statement and then the handler, even when a statement throws.
		try (DatabaseHandler db = DatabaseHandler.getConnectedDatabaseHandler(null, database()); Statement st = db.createStatement(false, false)) {
			for (String statement : statements) {
				st.execute(statement);
			}
		}
	}

	/** The values of the query's first column, with the parameters. */
	public static List<String> query(String sql, String... parameters) throws Exception {
		// Placeholders are bound in order as strings, and only the first column of each row is
		// collected, read as a string.
		List<String> values = new ArrayList<>();
		try (DatabaseHandler db = DatabaseHandler.getConnectedDatabaseHandler(null, database());
				PreparedStatement st = db.getConnection().prepareStatement(sql)) {
			for (int i = 0; i < parameters.length; i++) {
				st.setString(i + 1, parameters[i]);
			}
			try (ResultSet rows = st.executeQuery()) {
				while (rows.next()) {
					values.add(rows.getString(1));
				}
			}
		}
		return values;
	}

	/**
	 * Always the db entry, so helpers reading the database use the correct password whatever
	 * location a test set up.
	 */
	private static ConnectionInformation database() throws Exception {
		return ((ConnectionEntry) new RepositoryLocation("//" + repository + "/db").locateEntry()).getConnectionInformation();
	}

	/** A monitored local location, set up as the new location action does behind its check. */
	public static DeploymentLocation monitoredLocation(String path) throws Exception {
		// The description holds a newline, and the stored copy reads back with a space. init runs
		// only when the tables are not there yet, so later locations reuse them. The location is
		// then recorded in the logging tables and in the location manager.
		DeploymentLocation location = new DeploymentLocation(folder(path), path, "on\nPostgreSQL", true, connection("db"), false, null, false);
		if (!MDMLogging.getInstance().checkIfInitialized(location)) {
			MDMLogging.getInstance().init(location);
		}
		MDMLogging.getInstance().addDeploymentLocation(location);
		DeploymentLocationManager.getInstance().add(location);
		return location;
	}

	/** A deployment with a first (active) model of the Auto Model result, as the deploy action does behind its check. */
	public static Deployment deployment(DeploymentLocation location, String name) throws Exception {
		Deployment deployment = location.addDeployment(name, AnalyticsProcess.ProcessType.CLASSIFICATION);
		// A classification result from Naive Bayes on the churn data with label as target and
		// 0.75; the model's pre-deployment error later reads 0.25.
		DeploymentResult first = deployment.addModel("first", "the first", AutoModelResultsForDeployment.classification("Naive Bayes",
				"//" + repository + "/data/churn", "label", 0.75));
		// The result's toString is the failure message, so a failed deploy shows why.
		assertTrue(first.wasSuccessful(), first.toString());
		// With no active model yet, this makes the first model active.
		deployment.checkForActiveModel();
		return deployment;
	}

	@Test
	void theInitAndTheActionsRefuseBehindTheSignatureChecks() throws Exception {
		// the start reported the init's refusal; its class cannot be initialised
		assertThrows(LinkageError.class, PluginInitModelManagement::initPlugin);
		// each action's first call is the model simulator init's getter, whose static block refuses
		Deployment deployment = monitoredLocation("refused").addDeployment("refused", AnalyticsProcess.ProcessType.CLASSIFICATION);
		// A null event is enough, since the refusal comes before the event would be read.
		for (javax.swing.Action action : List.of(new NewDeploymentLocationAction(), new ConnectDeploymentLocationAction(),
				new CopyDeploymentAction(deployment))) {
			assertThrows(LinkageError.class, () -> action.actionPerformed(null));
		}
	}

	@Test
	void settingsAreStoredInTheFolderAndReadBack() throws Exception {
		RepositoryLocation folder = folder("settings");
		Settings settings = new Settings(folder, "Settings");
		// A fixed millisecond instant, so the date round trip compares exactly.
		Date created = new Date(1_000_000_000_000L);
		settings.put("name", "first");
		settings.put("count", 3);
		settings.put("created", created);
		// a missing key gives the default and keeps it
		assertTrue(settings.getBoolean("active", true));

		// A second instance on the same folder and name reads what the first stored, including
		// active, which the default kept.
		Settings read = new Settings(folder, "Settings");
		assertEquals("first", read.get("name", null));
		assertEquals(3, read.getInt("count", -1));
		assertEquals(created, read.getDate("created", null));
		assertTrue(read.isDefined("active"));
		assertFalse(read.isDefined("other"));
		// Deleting removes the stored settings, so a fresh instance no longer has name.
		read.deleteSettings();
		assertFalse(new Settings(folder, "Settings").isDefined("name"));
	}

	@Test
	void aMonitoredLocationMakesTheLoggingTablesAndIsReadBack() throws Exception {
		DeploymentLocation location = monitoredLocation("prod");
		assertTrue(MDMLogging.getInstance().checkIfInitialized(location));
		// The location's row in mdm_locations is found by its ID.
		assertEquals(List.of("prod"), query("SELECT name FROM mdm_locations WHERE location_id = ?", location.getID()));

		// the user config file lists it, a count line and then its block
		DeploymentLocation stored = null;
		// The file holds a count line followed by that many location blocks. Every block is read,
		// so the reader moves past each one, and the block with the same ID is kept.
		try (BufferedReader in = Files.newBufferedReader(FileSystemService.getUserConfigFile("deployment_locations").toPath())) {
			int count = Integer.parseInt(in.readLine());
			for (int i = 0; i < count; i++) {
				DeploymentLocation read = DeploymentLocation.read(in);
				if (read.getID().equals(location.getID())) {
					stored = read;
				}
			}
		}
		assertNotNull(stored);
		// The newline in the description comes back as a space.
		assertEquals("on PostgreSQL", stored.getDescription());
		assertTrue(stored.isMonitoring());
		assertEquals("//" + repository + "/db", stored.getLoggingDBConnection().getRepositoryLocation().getAbsoluteLocation());
		// and so do the settings in its folder
		DeploymentLocation connected = new DeploymentLocation(location.getLocation());
		assertEquals(location.getID(), connected.getID());
		assertEquals("db", connected.getLoggingDBConnection().getName());
	}

	@Test
	void aWrongDatabasePasswordGivesTheDatabasesError() throws Exception {
		// A monitored location on db_wrong, built without init, so the first database contact
		// happens in the check below.
		DeploymentLocation location = new DeploymentLocation(folder("wrong"), "wrong", "", true, connection("db_wrong"), false, null, false);
		// The check does not return false here; the driver's SQLException comes out of it.
		SQLException error = assertThrows(SQLException.class, () -> MDMLogging.getInstance().checkIfInitialized(location));
		assertTrue(error.getMessage().contains("password authentication failed"), error.getMessage());
	}

	@Test
	void aDatabaseStoringUpperCaseNamesIsSeenInitialized() throws Exception {
		Path root = ((LocalRepository) RepositoryManager.getInstance(null).getRepository(repository)).getRoot();
		// An in-memory H2 database. DB_CLOSE_DELAY=-1 keeps it alive between connections, so the
		// tables made by init are still there for the second check. H2 stores unquoted names in
		// upper case, which the check must still recognise.
		Files.writeString(root.resolve("db_upper.conninfo"), String.join("\n", "type=jdbc_connectors:jdbc",
				"jdbc_driver.driver_class=org.h2.Driver", "db_config.URL=jdbc:h2:mem:mdm_upper;DB_CLOSE_DELAY=-1", "credentials.user=sa"));
		DeploymentLocation location = new DeploymentLocation(folder("upper"), "upper", "", true, connection("db_upper"), false, null, false);
		// False before init and true after, on the same database.
		assertFalse(MDMLogging.getInstance().checkIfInitialized(location));
		MDMLogging.getInstance().init(location);
		assertTrue(MDMLogging.getInstance().checkIfInitialized(location));
	}

	@Test
	void aLocationWithEmailButNoEmailConnectionIsRefusedForItsEmail() throws Exception {
		RepositoryLocation folder = folder("mail");
		// A location with email enabled but no email connection is created without error; only
		// reading it back from the folder fails.
		new DeploymentLocation(folder, "mail", "", false, null, true, null, false);
		MalformedRepositoryLocationException error = assertThrows(MalformedRepositoryLocationException.class, () -> new DeploymentLocation(folder));
		assertTrue(error.getMessage().contains("with email enabled"), error.getMessage());
	}

	@Test
	void modelsDeployActiveThenChallengerAndTheDeploymentCopies() throws Exception {
		DeploymentLocation location = monitoredLocation("deploy");
		Deployment deployment = deployment(location, "churn");
		DeploymentResult second = deployment.addModel("second", null, AutoModelResultsForDeployment.classification("Decision Tree",
				"//" + repository + "/data/churn", "label", 0.9));
		assertTrue(second.wasSuccessful(), second.toString());
		// An active model already exists, so the second model becomes challenger.
		deployment.checkForActiveModel();

		List<Model> models = deployment.getModels();
		assertEquals(List.of("first", "second"), models.stream().map(Model::getName).toList());
		assertEquals(List.of(Model.Status.ACTIVE, Model.Status.CHALLENGER), models.stream().map(Model::getStatus).toList());
		assertTrue(deployment.hasActiveModel());
		// The pre-deployment error is one minus the result's 0.75: 1 - 0.75 = 0.25.
		assertEquals(0.25, models.get(0).getPreDeploymentError(), 1e-9);
		// The class names come out as no, yes even though yes was mapped first when the data was
		// built.
		assertEquals(List.of("no", "yes"), new ArrayList<>(deployment.getClassNames()));
		// the logging tables know the deployment, its models and the first model's columns
		assertEquals(List.of("churn"), query("SELECT name FROM mdm_deployments WHERE deployment_id = ?", deployment.getID()));
		assertEquals(List.of("first", "second"), query("SELECT name FROM mdm_models WHERE deployment_id = ? ORDER BY name", deployment.getID()));
		// Each row joins the column kind and name; the first model's columns are the attribute a
		// and one per class.
		assertEquals(List.of("attribute a", "class no", "class yes"),
				query("SELECT kind || ' ' || name FROM mdm_deployment_columns WHERE deployment_id = ? ORDER BY 1", deployment.getID()));

		// a model trained on other data does not fit
		Attribute label = AttributeFactory.createAttribute("label", Ontology.NOMINAL);
		// The other data has attribute b where churn has a, so a model trained on it cannot take
		// this deployment's input.
		RepositoryManager.getInstance(null).store(ExampleSets.from(List.of(AttributeFactory.createAttribute("b", Ontology.REAL), label))
				.addRow(new double[] { 1, label.getMapping().mapString("yes") }).build(), new RepositoryLocation("//" + repository + "/data/other"), null);
		DeploymentResult other = deployment.addModel("other", null, AutoModelResultsForDeployment.classification("Other",
				"//" + repository + "/data/other", "label", 0.5));
		assertFalse(other.wasSuccessful());
		assertTrue(other.getErrorMessage().contains("incompatible"), other.getErrorMessage());
		// The failed model still exists and is deleted, so the copy below sees only first and
		// second.
		other.getModel().delete();

		// the copy action's steps: every model, the alerts and the input hash go to the new deployment
		deployment.addAlert(new Alert("alert", 1, 0.5, Alert.AlertTime.LAST_DAY, Alert.AlertFrequency.EVERY_DAY, "", ""));
		DeploymentLocation target = monitoredLocation("copies");
		Deployment copy = target.addDeployment("churn copy", deployment.getModelType());
		// Each model is copied in list order; the statuses are recomputed on the copy after the
		// loop.
		for (Model model : deployment.getModels()) {
			assertTrue(copy.copyModel(model).wasSuccessful());
		}
		// The Alerts entry is copied as a whole into the copy's folder.
		RepositoryManager.getInstance(null).copy(new RepositoryLocation(deployment.getRepositoryLocation(), "Alerts"),
				copy.getRepositoryLocation().locateFolder(), null);
		// The input hash is copied by hand, like the alerts.
		copy.setInputDataHashCode(deployment.getInputDataHashCode());
		copy.checkForActiveModel();
		assertEquals(List.of(Model.Status.ACTIVE, Model.Status.CHALLENGER), copy.getModels().stream().map(Model::getStatus).toList());
		assertEquals(1, copy.loadAlerts().size());
		assertEquals(deployment.getInputDataHashCode(), copy.getInputDataHashCode());
		// The copy has its own ID, and two model rows are logged under it.
		assertEquals(2, query("SELECT model_id FROM mdm_models WHERE deployment_id = ?", copy.getID()).size());
		// the copy's rollback: the deployment goes from the repository and the logging tables
		copy.delete();
		// After delete, the copy's folder is gone from the repository.
		assertNull(copy.getRepositoryLocation().locateEntry());
		// The UNION checks both tables in one query, with the copy's ID bound to both
		// placeholders.
		assertEquals(List.of(), query("SELECT model_id FROM mdm_models WHERE deployment_id = ? UNION SELECT deployment_id FROM mdm_deployments "
				+ "WHERE deployment_id = ?", copy.getID(), copy.getID()));

		// an alert's notifications go with the alert
		Alert alert = deployment.loadAlerts().get(0);
		// The notification is attached by the alert's ID.
		deployment.addAlertNotification(alert.getId(), "drift", new Date());
		assertEquals(1, deployment.getNumberOfAlertNotifications());
		// Deleting the alert also removes its notification, leaving none of either.
		deployment.deleteAlert(alert);
		assertEquals(List.of(0, 0), List.of(deployment.loadAlerts().size(), deployment.getNumberOfAlertNotifications()));
	}

	@Test
	void aLocalLocationKeepsTheScoringProcessesAndARemoteOneIsUnreachable() throws Exception {
		Deployment deployment = deployment(monitoredLocation("services"), "churn");
		Model model = deployment.getActiveModel();
		// A hand-written scoring process in the model folder. Its retrieve points elsewhere and
		// its Log operator has no IDs, so the rewriting done by prepareScoringProcess can be seen.
		model.getModelFolder().locateFolder().createProcessEntry(AnalyticsProcess.ScoringType.ORIGINAL_DATA.getProcessName(),
				"<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
						+ "<operator class=\"core:retrieve\" name=\"Load Model\"><parameter key=\"repository_entry\" value=\"//elsewhere/Production Model\"/></operator>"
						+ "<operator class=\"model_management:mdm_logging\" name=\"Log\"/></process></operator></process>");
		// what the deploy action does in the background after adding the model
		WebServicesHandler.prepareScoringProcess(model);
		// The prepared process is read from Scoring Process in the model's main folder, not from
		// the model folder where the input was written.
		com.solrevex.Process scoring = new com.solrevex.Process(((ProcessEntry) new RepositoryLocation(model.getMainFolder(), "Scoring Process")
				.locateEntry()).retrieveXML());
		// The retrieve now loads the Production Model from this model's own folder.
		assertEquals(new RepositoryLocation(model.getModelFolder(), "Production Model").getAbsoluteLocation(),
				scoring.getOperator("Load Model").getParameter("repository_entry"));
		// The Log operator gets this model's ID, the deployment's ID and the model's ACTIVE state.
		assertEquals(List.of(model.getID(), deployment.getID(), "ACTIVE"), List.of(scoring.getOperator("Log").getParameter("model id"),
				scoring.getOperator("Log").getParameter("deployment id"), scoring.getOperator("Log").getParameter("model state")));
		// the active deployment serves its active model's scoring
		RepositoryLocation control = new RepositoryLocation(deployment.getRepositoryLocation(), "Scoring Control Process");
		// Activating creates the control process entry, and deactivating removes it again.
		deployment.setActive(true);
		assertTrue(control.locateEntry() instanceof ProcessEntry);
		deployment.setActive(false);
		assertNull(control.locateEntry());

		// A remote repository whose server cannot be reached. Loading the deployment succeeds, and
		// the failure comes only from getModels.
		RepositoryManager.getInstance(null).addRepository(new RemoteRepository("server_" + repository));
		Deployment remote = Deployment.loadDeployment(new DeploymentLocation(new RepositoryLocation("//server_" + repository + "/prod")),
				new RepositoryLocation("//server_" + repository + "/prod/churn"));
		RepositoryException unreachable = assertThrows(RepositoryException.class, remote::getModels);
		assertTrue(unreachable.getMessage().startsWith("Remote repository is not reachable"), unreachable.getMessage());
	}

	@Test
	void theLoggingOperatorLogsAHandMadeCsvThroughTheStart(@TempDir Path dir) throws Exception {
		DeploymentLocation location = monitoredLocation("scoring");
		String deploymentID = UUID.randomUUID().toString();
		File csv = dir.resolve("scored.csv").toFile();
		Files.writeString(csv.toPath(), "id,churn\n1,yes\n2,no\n3,yes\n");
		File process = dir.resolve("log.xml").toFile();
		// Role gives churn the prediction role, which the logging operator logs. The connection
		// location is taken from the monitored location, so the process logs through the db entry.
		Files.writeString(process.toPath(), "<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
				+ "<operator class=\"core:set_role\" name=\"Role\"><parameter key=\"attribute_name\" value=\"churn\"/>"
				+ "<parameter key=\"target_role\" value=\"prediction\"/></operator>"
				+ "<operator class=\"model_management:mdm_logging\" name=\"Log\">"
				+ "<parameter key=\"connection location\" value=\"" + location.getLoggingDBConnection().getRepositoryLocation() + "\"/>"
				+ "<parameter key=\"deployment id\" value=\"" + deploymentID + "\"/><parameter key=\"model id\" value=\"m1\"/>"
				+ "<parameter key=\"model state\" value=\"ACTIVE\"/><parameter key=\"scoring time provider\" value=\"Role\"/></operator>"
				+ "<connect from_port=\"input 1\" to_op=\"Role\" to_port=\"example set input\"/>"
				+ "<connect from_op=\"Role\" from_port=\"example set output\" to_op=\"Log\" to_port=\"example set\"/>"
				+ "<connect from_op=\"Log\" from_port=\"example set\" to_port=\"result 1\"/></process></operator></process>");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An exit code of 0 means the run succeeded; the captured output is the failure message.
		assertEquals(0, Launcher.run(process, List.of(csv), new PrintStream(out, true, StandardCharsets.UTF_8)), out.toString());
		// All three scored rows are logged under the new deployment ID, and sorting gives no, yes,
		// yes.
		assertEquals(List.of("no", "yes", "yes"), query("SELECT prediction FROM mdm_scores WHERE deployment_id = ? AND model_id = 'm1' "
				+ "AND model_state = 'ACTIVE' AND scoring_time >= 0 ORDER BY prediction", deploymentID));

		// the same process on a wrong password fails with the database's error
		Files.writeString(process.toPath(), Files.readString(process.toPath()).replace("/db\"", "/db_wrong\""));
		// Clears the first run's output, so the check below sees only the second run.
		out.reset();
		// The launcher exits with 1 when the process fails, and prints the database's error to the
		// stream.
		assertEquals(1, Launcher.run(process, List.of(csv), new PrintStream(out, true, StandardCharsets.UTF_8)));
		assertTrue(out.toString().contains("password authentication failed"), out.toString());
	}

	@Test
	void alertsAndNotificationsThatCannotBeReadAreNotOverwritten() throws Exception {
		Deployment deployment = deployment(monitoredLocation("unreadable"), "churn");
		deployment.addAlert(new Alert("first", 1, 0.5, Alert.AlertTime.LAST_DAY, Alert.AlertFrequency.EVERY_DAY, "", ""));
		deployment.addAlertNotification("first", "drift", new Date());
		// Maps the deployment's repository path to its folder on disk; substring(1) drops the
		// leading slash so resolve treats the path as relative to the root.
		Path folder = LocalRepository.of(RepositoryManager.getInstance(null).getRepository(repository)).getRoot()
				.resolve(deployment.getRepositoryLocation().getPath().substring(1));
		List<Path> entries = List.of(folder.resolve("Alerts.ioo"), folder.resolve("Notifications.ioo"));
		// a read that fails, as on an entry half written
		for (Path entry : entries) {
			byte[] bytes = Files.readAllBytes(entry);
			// Cutting each entry to half its length makes it unreadable.
			Files.write(entry, Arrays.copyOf(bytes, bytes.length / 2));
		}
		// The truncated bytes are kept to prove the failed changes did not rewrite them.
		List<byte[]> unreadable = new ArrayList<>();
		for (Path entry : entries) {
			unreadable.add(Files.readAllBytes(entry));
		}
		// Adding must fail on reading the existing list instead of storing a list that holds only
		// the new alert.
		assertThrows(RepositoryException.class,
				() -> deployment.addAlert(new Alert("second", 1, 0.5, Alert.AlertTime.LAST_DAY, Alert.AlertFrequency.EVERY_DAY, "", "")));
		assertThrows(RepositoryException.class, () -> deployment.addAlertNotification("first", "drift", new Date()));
		// Each entry must still hold exactly its truncated bytes.
		for (int i = 0; i < entries.size(); i++) {
			assertTrue(Arrays.equals(unreadable.get(i), Files.readAllBytes(entries.get(i))), entries.get(i).toString());
		}
	}

	@Test
	void alertsThatCannotBeStoredFailTheChange(@TempDir Path dir) throws Exception {
		// Starts false, so the first alert is stored and only later stores of Alerts fail.
		AtomicBoolean full = new AtomicBoolean();
		String name = repository + "_full";
		// A local repository whose store throws for any path ending in /Alerts while the flag is
		// set, and otherwise stores normally.
		RepositoryManager.getInstance(null).addRepository(new LocalRepository(name, dir.toFile()) {
			@Override
			public void store(IOObject object, String path) throws RepositoryException {
				if (full.get() && path.endsWith("/Alerts")) {
					throw new RepositoryException("No space left on device");
				}
				super.store(object, path);
			}
		});
		RepositoryLocation folder = new RepositoryLocation("//" + name + "/full");
		folder.createFoldersRecursively();
		// A location without monitoring or email, so no database is involved in this test.
		Deployment deployment = new DeploymentLocation(folder, "full", "", false, null, false, null, false).addDeployment("churn",
				AnalyticsProcess.ProcessType.CLASSIFICATION);
		deployment.addAlert(new Alert("first", 1, 0.5, Alert.AlertTime.LAST_DAY, Alert.AlertFrequency.EVERY_DAY, "", ""));
		full.set(true);
		RepositoryException error = assertThrows(RepositoryException.class,
				() -> deployment.addAlert(new Alert("second", 1, 0.5, Alert.AlertTime.LAST_DAY, Alert.AlertFrequency.EVERY_DAY, "", "")));
		// The store's exception comes out of addAlert with its message unchanged.
		assertEquals("No space left on device", error.getMessage());
	}
}
