package com.solrevex.extension.mdm;

import com.solrevex.extension.mdm.logging.MDMLogging;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.repository.Entry;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.FileSystemService;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

/**
 * Singleton that stores all known deployment locations and is able to read/write them to the user config file.
 */
public class DeploymentLocationManager {

	private static final String DEPLOYMENT_LOCATIONS_FILE_NAME = "deployment_locations";
	
	/**
	 * Order matters: makeDefault moves the default location to index 0, and store() writes the
	 * locations in this order.
	 */
	private List<DeploymentLocation> allLocations = new LinkedList<>();
	private List<DeploymentLocationListener> listeners = new LinkedList<>();
	
	/**
	 * Created on the first call to getInstance and reused afterwards.
	 */
	private static DeploymentLocationManager INSTANCE;
	
	/**
	 * Constructor, not creatable.
	 */
	private DeploymentLocationManager() {
		// do nothing
	}

	
	/**
	 * Adds Listener to the manager.
	 */
	public void addListener(DeploymentLocationListener listener) {
		listeners.add(listener);
	}
	
	/**
	 * Removes listener.
	 */
	public void removeListener(DeploymentLocationListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Add an existing model location to the manager. 
	 * @param deploymentLocation
	 */
	public void add(DeploymentLocation deploymentLocation) {
		// The file is rewritten on every add, before listeners are notified.
		allLocations.add(deploymentLocation);
		store();
		
		for (DeploymentLocationListener listener : listeners) {
			listener.deploymentLocationAdded(this, deploymentLocation);
		}
	}
	
	/**
	 * Deletes the deployment location from the repository, the logging database, and this manager. The location must not be used anymore outside.
	 * @param deploymentLocation
	 */
	public void delete(DeploymentLocation deploymentLocation) {
		// Each step catches Throwable so that a failure in one step does not stop the next.
		// forget() therefore always runs, even if repository or logging cleanup failed.
		try {
			for (Deployment deployment : deploymentLocation.getDeployments()) {
				deployment.delete();
			}
		} catch (Throwable e) {
			LogService.getRoot().log(Level.WARNING, "Cannot delete deployments in this location: " + e.getMessage(), e);
		}
		
		RepositoryLocation repositoryLocation = deploymentLocation.getLocation();
		try {
			Entry folderEntry = repositoryLocation.locateEntry();
			// The whole location folder is deleted after its deployments, and only if an entry
			// exists.
			if (folderEntry != null) {
				folderEntry.delete();
			}
		} catch (Throwable e) {
			LogService.getRoot().log(Level.WARNING, "Cannot delete content of deployment location from repository: " + e.getMessage(), e);
		}
		
		if (deploymentLocation.isMonitoring()) {
			try {
				MDMLogging.getInstance().removeDeploymentLocation(deploymentLocation);
			} catch (Throwable e) {
				LogService.getRoot().log(Level.WARNING, "Cannot delete deployment location from logging: " + e.getMessage(), e);
			}
		}
		
		forget(deploymentLocation);
	}
	
	/**
	 * Removes the {@link DeploymentLocation} from list and persists that information.
	 * @param deploymentLocation
	 */
	public void forget(DeploymentLocation deploymentLocation) {
		// The list is persisted right away, then listeners are told.
		allLocations.remove(deploymentLocation);
		store();
		
		for (DeploymentLocationListener listener : listeners) {
			listener.deploymentLocationRemoved(this, deploymentLocation);
		}
	}

	/**
	 * Return the deployment location with the given {@code uuid}.
	 * @param uuid
	 * @return the location or {@code null} if none has this id
	 */
	public DeploymentLocation getLocationByID(String uuid) {
		for (DeploymentLocation loc : allLocations) {
			if (loc.getID().equals(uuid)) {
				return loc;
			}
		}
		return null;
	}
	
	public void makeDefault(DeploymentLocation newDefault) {
		// Unknown locations are ignored: nothing is stored and no listener is called.
		if (allLocations.contains(newDefault)) {
			allLocations.remove(newDefault);
			allLocations.add(0, newDefault);
			store();
		
			for (DeploymentLocationListener listener : listeners) {
				listener.deploymentLocationNewDefault(this, newDefault);
			}
		}
	}
	
	/**
	 * Returns all locations known by this manager. Changes to the list will not be persisted!
	 */
	public List<DeploymentLocation> getAllLocations() {
		// This is the live list, not a copy. Edits made through it skip store() and the listeners.
		return allLocations;
	}
	
	
	/**
	 * Stores the locations to disk.
	 */
	private synchronized void store() {
		File file = FileSystemService.getUserConfigFile(DEPLOYMENT_LOCATIONS_FILE_NAME);
		try (FileWriter fw = new FileWriter(file); PrintWriter out = new PrintWriter(fw)) {
			// The file layout is a count line, then one write() block per location. For example,
			// two locations give "2" followed by two blocks.
			out.println(allLocations.size());
			for (DeploymentLocation loc : allLocations) {
				loc.write(out);
			}
		} catch (IOException e) {
			SwingTools.showSimpleErrorMessage("cannot_write_history_file", e);
		}
	}
	
	
	/**
	 * Returns the singleton instance. On first use, the locations stored in the user config file are loaded, if that file exists.
	 * 
	 * @return manager with the stored location data
	 */
	public static DeploymentLocationManager getInstance() {
		if (INSTANCE != null) { 
			return INSTANCE; 
		}
		
		// Assigned before loading because every loaded entry is registered on INSTANCE.
		INSTANCE = new DeploymentLocationManager();
		
		File file = FileSystemService.getUserConfigFile(DEPLOYMENT_LOCATIONS_FILE_NAME);
		if (file.exists()) {
			try (FileReader fr = new FileReader(file); BufferedReader in = new BufferedReader(fr)) {
				String line = in.readLine();
				// The first line holds the count written by store().
				int numberOfEntries = Integer.parseInt(line);
				for (int i = 0; i < numberOfEntries; i++) {
					try {
						DeploymentLocation loc = DeploymentLocation.read(in);
						INSTANCE.allLocations.add(loc);
					} catch (MalformedRepositoryLocationException exception) {
						// A malformed entry is logged and skipped, and loading continues with the
						// next count.
						LogService.getRoot().log(Level.WARNING, "Cannot read deployment location: ", exception);
					}
				}
			} catch (IOException | NumberFormatException exception) {
				LogService.getRoot().log(Level.WARNING, I18N.getMessage(LogService.getRoot().getResourceBundle(), "com.solrevex.gui.SolreVexGUI.reading_history_file_error"), exception);
			}
		}
		
		// Reported once, when the instance is first created after loading.
		UsageStatistics.logModelOpsAction(UsageStatistics.LOCATION_COUNT, Integer.toString(INSTANCE.allLocations.size()));
	
		return INSTANCE;
	}

}
