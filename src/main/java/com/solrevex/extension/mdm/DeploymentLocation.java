package com.solrevex.extension.mdm;

import com.solrevex.extension.mdm.logging.LoggingException;
import com.solrevex.extension.mdm.logging.MDMLogging;
import com.solrevex.extension.mdm.tools.Settings;
import com.solrevex.extension.modelsimulator.PluginInitModelSimulator;
import com.solrevex.extension.modelsimulator.modelwizard.results.AnalyticsProcess;
import com.solrevex.repository.Entry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.LogService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import javax.swing.JOptionPane;

/**
 * Stores information about a SolreVex Model Deployment Location.
 */
public class DeploymentLocation {

	/**
	 * Name of the Settings store kept under each deployment location's repository folder. Both
	 * constructors open it with this name.
	 */
	public static final String SETTINGS_NAME = "Settings";
	/**
	 * Stored in place of a missing connection. When the matching flag is on, the reading
	 * constructor treats this value as "no connection" and throws.
	 */
	private static final String UNKNOWN_SETTING_VALUE = "UNKNOWN";
	
	public static final String SETTING_LOCATION_ID = "location_id";
	public static final String SETTING_LOCATION_NAME = "location_name";
	private static final String SETTING_LOCATION_DESCRIPTION = "location_description";
	private static final String SETTING_MONITORING = "monitoring";
	private static final String SETTING_MONITORING_CONNECTION_NAME = "monitoring_connection_name";
	private static final String SETTING_MONITORING_CONNECTION_LOCATION = "monitoring_connection_location";
	private static final String SETTING_EMAIL = "email";
	private static final String SETTING_EMAIL_CONNECTION_NAME = "email_connection_name";
	private static final String SETTING_EMAIL_CONNECTION_LOCATION = "email_connection_location";
	private static final String SETTING_REMOTE = "remote";

	private RepositoryLocation repositoryLocation;
	private ConnectionInfo monitoringConnectionInformation, emailConnectionInformation;
	private Settings settings;
	
	/** 
	 * Creates a new deployment location: creates a new UUID for it and writes the settings.
	 * Usually this will be used when creating a new deployment location in the UI.
	 * 
	 * @param location the location where the deployment location resides in the repository.
	 * @param name the nice name of this location.
	 * @param description a longer description of the deployment location.
	 * @param monitoring if {@code true}, monitoring is enabled for this location.
	 * @param loggingDBConnection a connection to the logging database, or <em>null</em> if none is used.
	 * @param useEmailConnection whether an email connection is used.
	 * @param emailConnection the email connection, or <em>null</em> if none is used.
	 * @param remote whether this location is remote.
	 */
	public DeploymentLocation(RepositoryLocation location, String name, String description, boolean monitoring, ConnectionInfo loggingDBConnection, boolean useEmailConnection, ConnectionInfo emailConnection, boolean remote) {
		// Each new location gets a fresh random UUID. getLocationByID and the stored file use it
		// to identify the location.
		this(UUID.randomUUID().toString(), location, name, description, monitoring, loggingDBConnection, useEmailConnection, emailConnection, remote);
	}
	
	/**
	 * Creates a deployment location with the given {@code id} and writes its settings.
	 * Usually this will be used when loading existing deployment locations.
	 * 
	 * @param id the UUID of this deployment location, cannot be <em>null</em> or empty.
	 */
	private DeploymentLocation(String id, RepositoryLocation location, String name, String description, boolean monitoring, ConnectionInfo loggingDBConnection, boolean useEmailConnection, ConnectionInfo emailConnection, boolean remote) {
		this.repositoryLocation = location;
		// All values below are put into the Settings under the given location, so loading from a
		// file also rewrites these settings.
		this.settings = new Settings(repositoryLocation, SETTINGS_NAME);
		settings.put(SETTING_LOCATION_ID, id);
		// write() puts one field per line and read() reads by line position. A line break in the
		// name would shift every later field, so "a\nb" is stored as "a b".
		String transformedName = name.replaceAll("\\r\\n|\\r|\\n", " "); // keep the name on a single line
		settings.put(SETTING_LOCATION_NAME, transformedName);
		String transformedDescription = description.replaceAll("\\r\\n|\\r|\\n", " "); // keep the description on a single line
		settings.put(SETTING_LOCATION_DESCRIPTION, transformedDescription);
		
		// The flag is stored separately from the connection. If monitoring is true, a non-null
		// connection is expected, because write() and the reading constructor both need its name
		// and location.
		settings.put(SETTING_MONITORING, monitoring);
		this.monitoringConnectionInformation = loggingDBConnection;
		if (loggingDBConnection != null) {
			settings.put(SETTING_MONITORING_CONNECTION_NAME, loggingDBConnection.getName());
			settings.put(SETTING_MONITORING_CONNECTION_LOCATION, loggingDBConnection.getRepositoryLocation().getAbsoluteLocation());
		} else {
			// With no connection, UNKNOWN is stored for both keys, so that later reads fall back
			// to the sentinel.
			settings.put(SETTING_MONITORING_CONNECTION_NAME, UNKNOWN_SETTING_VALUE);
			settings.put(SETTING_MONITORING_CONNECTION_LOCATION, UNKNOWN_SETTING_VALUE);
		}
		settings.put(SETTING_EMAIL, useEmailConnection);
		this.emailConnectionInformation = emailConnection;
		if (emailConnection != null) {
			settings.put(SETTING_EMAIL_CONNECTION_NAME, emailConnection.getName());
			settings.put(SETTING_EMAIL_CONNECTION_LOCATION, emailConnection.getRepositoryLocation().getAbsoluteLocation());
		} else {
			settings.put(SETTING_EMAIL_CONNECTION_NAME, UNKNOWN_SETTING_VALUE);
			settings.put(SETTING_EMAIL_CONNECTION_LOCATION, UNKNOWN_SETTING_VALUE);
		}
		settings.put(SETTING_REMOTE, remote);
	}
	
	/**
	 * Extracts a DeploymentLocation object from the settings inside the Deployment Location.
	 * 
	 * @param location the location containing the settings
	 * @throws MalformedRepositoryLocationException if monitoring or email is enabled but no connection settings are found
	 */
	public DeploymentLocation(RepositoryLocation location) throws MalformedRepositoryLocationException {
		this.repositoryLocation = location;
		// No id, name or description is passed in here. The getters read them from these Settings
		// and return UNKNOWN when a key is absent.
		this.settings = new Settings(repositoryLocation, SETTINGS_NAME);

		// Connection settings are checked only when the flag is set. With the flag off, the
		// connection stays null even if a name and location were stored.
		if (settings.getBoolean(SETTING_MONITORING, false)) {
			String connectionName = settings.get(SETTING_MONITORING_CONNECTION_NAME, UNKNOWN_SETTING_VALUE);
			String connectionLocation = settings.get(SETTING_MONITORING_CONNECTION_LOCATION, UNKNOWN_SETTING_VALUE);
			
			// A location missing either the name or the path counts as no connection at all.
			if (UNKNOWN_SETTING_VALUE.equals(connectionName) || UNKNOWN_SETTING_VALUE.equals(connectionLocation)) {
				throw new MalformedRepositoryLocationException("No connection settings found for deployment location with monitoring enabled.");
			} else {
				monitoringConnectionInformation = new ConnectionInfo(connectionName, new RepositoryLocation(connectionLocation));
			}
		} else {
			monitoringConnectionInformation = null;
		}
		
		// The email connection follows the same rule: it is required only when the email flag is
		// set.
		if (settings.getBoolean(SETTING_EMAIL, false)) {
			String connectionName = settings.get(SETTING_EMAIL_CONNECTION_NAME, UNKNOWN_SETTING_VALUE);
			String connectionLocation = settings.get(SETTING_EMAIL_CONNECTION_LOCATION, UNKNOWN_SETTING_VALUE);
			
			if (UNKNOWN_SETTING_VALUE.equals(connectionName) || UNKNOWN_SETTING_VALUE.equals(connectionLocation)) {
				throw new MalformedRepositoryLocationException("No connection settings found for deployment location with email enabled.");
			} else {
				emailConnectionInformation = new ConnectionInfo(connectionName, new RepositoryLocation(connectionLocation));
			}
		} else {
			emailConnectionInformation = null;
		}
	}
	
	public String getID() {
		return settings.get(SETTING_LOCATION_ID, UNKNOWN_SETTING_VALUE);
	}
	
	public RepositoryLocation getLocation() {
		return repositoryLocation;
	}
	
	public String getName() {
		return settings.get(SETTING_LOCATION_NAME, UNKNOWN_SETTING_VALUE);
	}
	
	public String getDescription() {
		return settings.get(SETTING_LOCATION_DESCRIPTION, UNKNOWN_SETTING_VALUE);
	}
	
	public boolean isMonitoring() {
		return settings.getBoolean(SETTING_MONITORING, false);
	}

	public ConnectionInfo getLoggingDBConnection() {
		return monitoringConnectionInformation;
	}

	public boolean hasEmail() {
		return settings.getBoolean(SETTING_EMAIL, false);
	}
	
	public ConnectionInfo getEmailConnection() {
		return emailConnectionInformation;
	}
	
	public boolean isRemote() {
		return settings.getBoolean(SETTING_REMOTE, false);
	}
	
	/**
	 * Every subfolder of the location is loaded as a deployment. The list is empty when the
	 * location is null or no entry exists there.
	 */
	public List<Deployment> getDeployments() throws RepositoryException {
		List<Deployment> deployments = new LinkedList<Deployment>();
		if (repositoryLocation != null) {
			Folder folder = (Folder) repositoryLocation.locateEntry();
			if (folder != null) {
				// The folder is refreshed before listing so that recently created deployment
				// folders are included.
				folder.refresh();
				for (Folder deploymentFolder : folder.getSubfolders()) {
					deployments.add(Deployment.loadDeployment(this, deploymentFolder.getLocation()));
				}
			}
		}
		return deployments;
	}
	
	/**
	 * Return the deployment with the given {@code name}.
	 * @param name name of the deployment
	 * @return the deployment or {@code null} if no such deployment exists.
	 */
	public Deployment getDeployment(String name) throws MalformedRepositoryLocationException {
		// The name is resolved relative to this location. Repository errors are turned into null,
		// but a malformed name still throws.
		try {
			RepositoryLocation deploymentLocation = new RepositoryLocation(repositoryLocation, name);
			Entry deploymentEntry = deploymentLocation.locateEntry();
			if (deploymentEntry == null) {
				return null;
			} else {
				return Deployment.loadDeployment(this, deploymentLocation);
			}
		} catch (RepositoryException e1) {
			return null;
		}
	}
	
	/**
	 * Loads every deployment to compare IDs, so the cost grows with the number of subfolders.
	 * Returns null when nothing matches or listing fails; failures are logged.
	 */
	public Deployment getDeploymentByID(String uuid) {
		try {
			for (Deployment deployment : getDeployments()) {
				if (deployment.getID().equals(uuid)) {
					return deployment;
				}
			}
		} catch (RepositoryException e) {
			LogService.getRoot().log(Level.WARNING, "Cannot find deployments: " + e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * Add a new deployment with the given {@code name}.
	 * @param name name of the deployment
	 * @return the newly created deployment
	 * @throws MalformedRepositoryLocationException
	 * @throws RepositoryException 
	 */
	public Deployment addDeployment(String name, AnalyticsProcess.ProcessType modelType) throws MalformedRepositoryLocationException, RepositoryException  {
		// The folder must exist before the deployment is created inside it.
		RepositoryLocation deploymentLocation = new RepositoryLocation(repositoryLocation, name);
		deploymentLocation.createFoldersRecursively();
		Deployment newDeployment = Deployment.createNewDeployment(this, deploymentLocation, modelType);
		
		// A failure to register the deployment with monitoring does not undo the deployment. The
		// error is logged, shown in a dialog, and the deployment is still returned.
		if (isMonitoring()) {
			try {
				MDMLogging.getInstance().addDeployment(newDeployment);
			} catch (SQLException | LoggingException e) {
				LogService.getRoot().log(Level.SEVERE, "Cannot add deployment to logging DB: " + e.getMessage(), e);
				JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(), "Cannot init monitoring for deployment: " + e.getMessage(), "Logging Error", JOptionPane.ERROR_MESSAGE);
			}
		}
		
		return newDeployment;
	}

	public void deleteSettings() {
		settings.deleteSettings();
	}
	
	@Override
	public String toString() {
		// For example, a remote location named "Prod" at "//Repo/prod" gives "Prod (remote -->
		// //Repo/prod)".
		return getName() + " (" + (isRemote() ? "remote" : "local") + " --> " + repositoryLocation.getAbsoluteLocation() + ")";
	}

	/**
	 * Writes this deployment location to a few lines of text in the following order, each in its own line:
	 * <ul>
	 *  <li>ID</li>
	 *  <li>Name</li>
	 *  <li>Description</li>
	 *  <li>Repository Location {@code ../....}</li>
	 *  <li>Whether it is monitoring {@code true/false}</li>
	 *  <li>Logging DB: <em>only if it is monitoring</em>:
	 *   <ul>
	 *    <li>(Nice) name of the connection</li>
	 *    <li>Repository location of the connection</li>
	 *   </ul></li>
	 *  <li>Whether it has email {@code true/false}</li>
	 *  <li>Email Settings <em>only if it has email</em>:
	 *   <ul>
	 *    <li>(Nice) name of the connection</li>
	 *    <li>Repository location of the connection</li>
	 *   </ul></li>
	 *  <li>Whether it is remote {@code true/false}</li>
	 * </ul>
	 * <p>Line-breaks in name and description are replaced by whitespace when the location is created.</p>
	 * @param out the {@link PrintWriter}
	 */
	void write(PrintWriter out) {
		// The line order here must match the reads in read() exactly. A count line from
		// DeploymentLocationManager.store() precedes all blocks.
		out.println(getID());
		out.println(getName());
		out.println(getDescription());
		out.println(repositoryLocation.getAbsoluteLocation());

		out.println(Boolean.toString(isMonitoring()));
		// The two connection lines are written only when the flag is true, and read() consumes
		// them only in that case.
		if (isMonitoring()) {
			ConnectionInfo loggingDBConnection = getLoggingDBConnection();
			out.println(loggingDBConnection.getName());
			out.println(loggingDBConnection.getRepositoryLocation().getAbsoluteLocation());
		}
		
		out.println(Boolean.toString(hasEmail()));
		if (hasEmail()) {
			ConnectionInfo emailDBConnection = getEmailConnection();
			out.println(emailDBConnection.getName());
			out.println(emailDBConnection.getRepositoryLocation().getAbsoluteLocation());
		}
		
		out.println(Boolean.toString(isRemote()));
	}

	/**
	 * Reads one block in the same order that write() produced it. At end of stream readLine
	 * returns null, and Boolean.parseBoolean(null) gives false.
	 */
	static DeploymentLocation read(BufferedReader in) throws IOException, MalformedRepositoryLocationException {
		String id = in.readLine();
		String name = in.readLine();
		String description = in.readLine();
		String locationString = in.readLine();
		RepositoryLocation repositoryLocation = new RepositoryLocation(locationString);

		boolean monitoring = Boolean.parseBoolean(in.readLine());
		ConnectionInfo monitoringConnectionInfo = null;
		if (monitoring) {
			String connectionName = in.readLine();
			String connectionLocationString = in.readLine();
			RepositoryLocation connectionLocation = new RepositoryLocation(connectionLocationString);
			monitoringConnectionInfo = new ConnectionInfo(connectionName, connectionLocation);
		}

		boolean email = Boolean.parseBoolean(in.readLine());
		ConnectionInfo emailConnectionInfo = null;
		if (email) {
			String connectionName = in.readLine();
			String connectionLocationString = in.readLine();
			RepositoryLocation connectionLocation = new RepositoryLocation(connectionLocationString);
			emailConnectionInfo = new ConnectionInfo(connectionName, connectionLocation);
		}

		boolean remote = Boolean.parseBoolean(in.readLine());
		
		// Goes through the constructor that writes settings, so the values from the file overwrite
		// the Settings stored in the repository.
		return new DeploymentLocation(id, repositoryLocation, name, description, monitoring, monitoringConnectionInfo, email, emailConnectionInfo, remote);
	}

}
