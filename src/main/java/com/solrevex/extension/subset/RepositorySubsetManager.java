package com.solrevex.extension.subset;

import com.solrevex.SolreVex;
import com.solrevex.extension.subset.gui.RepositorySubsetConfigurationDialog;
import com.solrevex.extension.subset.model.StorageV2;
import com.solrevex.extension.subset.util.StorageFileUtil;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryFilter;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.RepositoryManagerListener;
import com.solrevex.tools.FileSystemService;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.usagestats.ActionStatisticsCollector;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Class to support the view of a subset of repositories inside the repository browser.
 *
 *
 */
public class RepositorySubsetManager implements RepositoryFilter {

	/**
	 * the name of the subset that contains all the repositories. Each repository filter must accept every repository if
	 * this is the selected subset name.
	 */
	private static final String ALL = "all";
	/**
	 * initial category for the learning content
	 */
	private static final String LEARNING = "Learning material";

	/**
	 * Reserved names that cannot be used by users for subset names
	 */
	private static final Set<String> reservedSubsetnames = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
			ALL, "")));
	/**
	 * empty implementation for the repository name list, allows any content
	 */
	private static final Set<String> ANY_STRING_SET = new AcceptAnyStringSet();

	/**
	 * The name of the configuration file
	 */
	private static final String REPOSITORY_SUBSET_CONFIGURATION_FILE = "repositorySubsetConfiguration.json";
	/**
	 * tracking id for action statistics
	 */
	private static final String ACTIONTYPE_REPOSITORY_SUBSET_MANAGER = "RepositorySubsetManager";
	/**
	 * tracking id for action statistics, show action
	 */
	private static final String ACTION_SHOW_SUBSET = "show";
	/**
	 * tracking id for action statistics, create action
	 */
	private static final String ACTION_CREATE_SUBSET = "create";
	/**
	 * tracking id for action statistics, size action
	 */
	private static final String ACTION_LOGSIZE = "size";

	/**
	 * Resolved once when the class loads. Loading, backup and saving all use this one path.
	 */
	private static final File CONFIG_FILE = FileSystemService.getUserSolreVexDir().toPath().resolve(REPOSITORY_SUBSET_CONFIGURATION_FILE).toFile();
	/**
	 * The parameter name to keep the last chosen subset.
	 */
	public static final String PARAM_LAST_SELECTED_SUBSET = "solrevex.gui.repository.selected.subset";
	/**
	 * Maps subset names to the list of repository names that shall be included
	 */
	private Map<String, Set<String>> subsets = new HashMap<>();

	/**
	 * holds the current subset name that filters all the repositories
	 */
	private String currentSubset = ALL;
	/**
	 * Method to call when updating the filter is complete
	 */
	private Runnable notifyForUpdate;

	/**
	 * Keeps the subsets in step with repositories added or removed at runtime. It is attached only
	 * by finalInit, and never in headless mode.
	 */
	private final RepositoryManagerListener repositoryManagerListener = new RepositoryManagerListener() {
		@Override
		public void repositoryWasAdded(Repository repository) {
			// Events fired before startup completes are ignored, so repositories loaded at startup
			// are not pulled into the restored subset.
			if (!SolreVex.isInitialized() || repository == null) {
				return;
			}

			// add new repositories to the current subset; the ALL set accepts them anyway
			if (!ALL.equals(currentSubset)) {
				// A repository added while a user subset is shown joins that subset. This keeps it
				// visible instead of having the filter hide it at once.
				addToSubset(currentSubset, Collections.singletonList(repository.getName()));
			}
		}

		@Override
		public void repositoryWasRemoved(Repository repository) {
			if (!SolreVex.isInitialized() || repository == null) {
				return;
			}
			String name = repository.getName();
			if (name != null) {
				// remove from all subsets
				subsets.values().forEach(set -> set.remove(name));
			}
		}
	};

	/**
	 * Creates the subset manager. Loads its configuration from the known location or creates the default
	 * configuration, otherwise shows the last selected subset.
	 */
	public RepositorySubsetManager() {
		// The subsets stay empty only if the file gave no configuration or reading failed. A
		// loaded configuration always adds the ALL key.
		initFromConfiguration(getRepositorySubetConfigurationFile());
		if (subsets.isEmpty()) {
			// In the default branch the last selected subset is not restored, so ALL stays
			// current.
			subsets = createDefaultConfiguration();
		} else {
			String value = ParameterService.getParameterValue(PARAM_LAST_SELECTED_SUBSET);
			// showSubset ignores null and unknown names, so a stale stored name leaves ALL shown.
			// No update callback is set yet at this point.
			showSubset(value);
		}
	}

	/**
	 * Will be called after everything is initialized and the repository manager must be ready
	 */
	public void finalInit() {
		if (!SolreVexGUI.getExecutionMode().isHeadless()) {
			// register final listeners
			SwingUtilities.invokeLater(() -> {
				@SuppressWarnings("deprecation")
				RepositoryManager repositoryManager = RepositoryManager.getInstance(null);
				repositoryManager.addRepositoryManagerListener(repositoryManagerListener);
			});
		}
	}

	@Override
	public List<Repository> filter(List<Repository> repositories) {
		// The current name can disappear after updateConfiguration drops it. Falling back keeps
		// the lookup below from returning null. reset also runs the update callback.
		if (!subsets.containsKey(currentSubset)) {
			// fall back to 'all'
			reset();
		}

		Set<String> includedRepos = subsets.get(currentSubset);
		// Matching is by repository name only. The ALL set accepts any name, so every repository
		// passes. With a subset {"Samples"}, the repositories Samples and Local reduce to Samples
		// alone.
		return Collections.unmodifiableList(repositories.stream().filter(repo -> includedRepos.contains(repo.getName())).collect(Collectors
				.toList()));
	}

	@Override
	public void reset() {
		currentSubset = ALL;
		if (notifyForUpdate != null) {
			notifyForUpdate.run();
		}
	}

	@Override
	public void notificationCallback(Runnable notifyForUpdate) {
		this.notifyForUpdate = notifyForUpdate;
	}

	/**
	 * stores the configuration in the default configuration file
	 */
	public void save() {
		// Before startup completes nothing is written, so early calls cannot overwrite the stored
		// configuration or the parameter.
		if (!SolreVex.isInitialized()) {
			return;
		}

		File repositorySubetConfigurationFile = getRepositorySubetConfigurationFile();
		StorageFileUtil.storeConfiguration(repositorySubetConfigurationFile, subsets);
		// The parameter write and save run with this code's own permissions, whatever the
		// permissions of the caller.
		AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
			ParameterService.setParameterValue(PARAM_LAST_SELECTED_SUBSET, currentSubset);
			ParameterService.saveParameters();
			return null;
		});
	}

	/**
	 * Configuration change by the manager
	 *
	 * @param newConfig
	 *            the new configuration clears all existing subsets and overrides them with the new content, may be
	 *            {@code null} to keep only the reserved subsets
	 */
	public void updateConfiguration(Map<String, Collection<String>> newConfig) {
		// Copied before the clear so that subsets new in this configuration can be told apart for
		// the create statistic.
		Set<String> oldSubsetNames = new HashSet<>(subsets.keySet());

		subsets.clear();
		// ALL is added first, so it exists even when newConfig is null or empty.
		addAllReposKey(subsets);
		if (newConfig != null) {
			newConfig.forEach((subsetName, repositories) -> {
				// log size
				if (!oldSubsetNames.contains(subsetName)) {
					// new subset
					ActionStatisticsCollector.INSTANCE.log(ACTIONTYPE_REPOSITORY_SUBSET_MANAGER, ACTION_CREATE_SUBSET,
							subsetName);
				}
				ActionStatisticsCollector.INSTANCE.log(ACTIONTYPE_REPOSITORY_SUBSET_MANAGER, ACTION_LOGSIZE,
						String.valueOf(repositories.size()));
				// A Set is stored as given, not copied. Later changes made by the caller, or by
				// the removal listener, affect the same set. Other collections are copied, and
				// duplicates collapse.
				if (repositories instanceof Set) {
					subsets.put(subsetName, (Set<String>) repositories);
				} else {
					subsets.put(subsetName, new HashSet<>(repositories));
				}
			});
		}
		save();
	}

	/**
	 * Checks if the given name is valid
	 *
	 * @param subset
	 *            the subset name, might be {@code null}
	 * @return {@code true} if the name is {@code null} or in the reserved names
	 */
	public static boolean isReservedName(String subset) {
		if (subset == null) {
			return true;
		}
		// Case and surrounding whitespace are ignored, so " ALL ", "" and "   " all count as
		// reserved.
		return reservedSubsetnames.stream().anyMatch(s -> s.equalsIgnoreCase(subset.trim()));
	}

	/**
	 * Provides all subset names including the reserved subsets at the top of the list. Do not remove the reserved names
	 * from the list!
	 *
	 * @return the list of all subsets
	 */
	public String[] getAllSubsetNames() {

		List<String> list = new ArrayList<>(subsets.keySet());
		// Reserved names sort before all others, and the rest sort case-insensitively. For
		// example, {"b", "all", "A"} gives all, A, b.
		list.sort((s, other) -> {
			if (reservedSubsetnames.contains(s)) {
				return -1;
			}
			if (reservedSubsetnames.contains(other)) {
				return 1;
			}
			return s.compareToIgnoreCase(other);
		});
		return list.toArray(new String[0]);
	}

	/**
	 * Provides all subset names excluding the reserved subsets.
	 *
	 * @return the list of all subsets
	 */
	public String[] getSubsetNames() {
		List<String> list = new ArrayList<>(subsets.keySet());
		list.sort(String::compareToIgnoreCase);
		// Removal uses exact matches, after the sort.
		list.removeAll(reservedSubsetnames);
		return list.toArray(new String[0]);
	}

	/**
	 * Provides a copy of the current subsets without the reserved subset names. The name of each subset is the key in
	 * the map.
	 *
	 * @return a new map that maps each subset name to its set of repository names
	 */
	public Map<String, Set<String>> getSubsets() {
		// return a clone without the reserved names
		HashMap<String, Set<String>> stringSetHashMap = new HashMap<>(this.subsets);
		// The map is new, but the sets in it are the manager's own. Changing one changes what the
		// filter shows.
		for (String name : reservedSubsetnames) {
			stringSetHashMap.remove(name);
		}
		return stringSetHashMap;
	}

	/**
	 * Provides the name of the current subset.
	 *
	 * @return the current subset name
	 */
	public String getCurrentSubsetName() {
		return currentSubset;
	}

	/**
	 * Provides an array of repository names that are listed under the given subset name. For {@code null} or
	 * {@link #ALL} the returned array is empty; any other name must be a known subset.
	 *
	 * @param subsetName
	 *            the name of a subset
	 * @return a list of repository names that belong to the given subset
	 */
	public String[] getRepositories(String subsetName) {
		// An empty array here means "no explicit list". For ALL it does not mean that no
		// repository is shown.
		if (subsetName == null || subsetName.equalsIgnoreCase(ALL)) {
			return new String[0];
		}
		return subsets.get(subsetName).toArray(new String[0]);
	}

	/**
	 * Shows an UI dialog that allows the user to modify the subset of repositories that shall be {@link #showSubset(String) shown}
	 *
	 */
	public void showManager() {
		@SuppressWarnings("deprecation")
		java.util.List<Repository> allRepositoriesList = RepositoryManager.getInstance(null).getRepositories();

		new RepositorySubsetConfigurationDialog(SolreVexGUI.getMainFrame(), this, allRepositoriesList).setVisible(true);
	}

	/**
	 * Shows the given repository. If it is not in the current list of repositories, the whole set of repositories is
	 * activated.
	 *
	 *
	 * @param repositoryName
	 *            name of the repository
	 */
	public void showRepository(String repositoryName) {
		// For ALL the current set accepts every name, so nothing changes. A repository outside a
		// user subset switches the view to ALL; it is not added to the subset.
		Collection<String> currentRepositories = getCurrentRepositories();
		if (currentRepositories == null || !currentRepositories.contains(repositoryName)) {
			showSubset(ALL);
		}
	}

	/**
	 * Shows the subset with the given name. If the subset is not known, nothing is done. Otherwise the update callback
	 * is informed, if one is set, and the subsets and the choice are saved.
	 *
	 * @param subset
	 *            the name of the subset
	 */
	public void showSubset(String subset) {
		if (subset == null || !subsets.containsKey(subset)) {
			return;
		}
		// Logged on every accepted call, also when the same subset is shown again.
		ActionStatisticsCollector.INSTANCE.log(ACTIONTYPE_REPOSITORY_SUBSET_MANAGER, ACTION_SHOW_SUBSET, subset);
		currentSubset = subset;
		// The callback stays null until notificationCallback is called, for instance during
		// construction.
		if (notifyForUpdate != null) {
			notifyForUpdate.run();
		}
		save();
	}

	/**
	 * Provides a default configuration with all repositories shown by default and a predefined set for SolreVex
	 * repositories.
	 *
	 * @return use the standard configuration
	 */
	public static Map<String, Set<String>> createDefaultConfiguration() {
		Map<String, Set<String>> result = new HashMap<>();
		addAllReposKey(result);
		// Only names are stored. Names of repositories that do not exist simply never match.
		addToSubset(result, LEARNING, Arrays.asList("Training Resources", "Samples", "Community Samples"));
		return result;
	}

	private static void addAllReposKey(Map<String, Set<String>> subsetMap) {
		// The same accept-any instance is shared by every map that gets the ALL key.
		subsetMap.put(ALL, ANY_STRING_SET);
	}

	private synchronized void addToSubset(String subset, List<String> repositories) {
		addToSubset(subsets, subset, repositories);
	}

	/**
	 * Adds the given repositories to the given subset. This means if the list do already exists, the given repositories
	 * will be added to the existing list. If the subset name is already reserved, no modification is done.
	 *
	 * @param subsetMap
	 *            the map to hold the subsets
	 * @param subset
	 *            name of the subset
	 * @param repositories
	 *            the list of repository names
	 */
	private static void addToSubset(Map<String, Set<String>> subsetMap, String subset, List<String> repositories) {
		// This keeps configuration entries from replacing the ALL set or using an empty name.
		if (isReservedName(subset)) {
			return;
		}
		// An existing subset is extended, so list entries with the same name merge.
		if (!subsetMap.containsKey(subset)) {
			subsetMap.put(subset, new HashSet<>());
		}

		subsetMap.get(subset).addAll(repositories);
	}

	/**
	 * Sets the subset to the given set. This is used for the initialization with dynamic subset filters.
	 *
	 * @param subset
	 *            name of the subset
	 * @param repoSet
	 *            set with the repository names
	 */
	private synchronized void setSubset(String subset, Set<String> repoSet) {
		if (isReservedName(subset)) {
			return;
		}
		// Replaces any earlier subset of that name, whereas addToSubset merges.
		subsets.put(subset, repoSet);
	}

	/**
	 * Initializes the manager from the given configuration filter
	 *
	 * @param configFile
	 *            the location of the configuration containing the filters
	 */
	private void initFromConfiguration(File configFile) {
		// handle loading of configuration file
		try {
			// A null result leaves subsets empty, which makes the constructor use the default
			// configuration.
			StorageV2 configuration = StorageFileUtil.readConfiguration(configFile);
			if (configuration != null) {
				for (StorageV2.Configuration configurationValue : ArrayUtils.nullToEmpty(configuration.getValues(), StorageV2.Configuration[].class)) {
					switch (configurationValue.getType()) {
						case "list":
							addToSubset(configurationValue.getName(), configurationValue.getReponames());
							break;
						case "regexp":
							try {
								setSubset(configurationValue.getName(), new ContainsMatchingSet(configurationValue
										.getExpression()));
							} catch (Exception e) {
								LogService.getRoot()
										.log(Level.SEVERE, "Error loading a dynamic filter called '" + configurationValue
												.getName() +
												"' with expression + '" + configurationValue.getExpression() + "'", e);
							}
							break;
						default:
							LogService.getRoot().log(Level.INFO, "unknown filter of type '" + configurationValue
									.getType() + "' called '" + configurationValue.getName() + "' was ignored");
					}
				}
				// Added after the entries, so ALL is present even if every entry was skipped.
				addAllReposKey(subsets);
				// keep a backup of the loaded configuration file
				StorageFileUtil.createBackupfile(getRepositorySubetConfigurationFile());
			}
		} catch (IOException e) {
			// log a warning and ignore any file content
			LogService.getRoot().log(Level.WARNING, "Loading the subset configuration failed", e);
		}
	}

	private Collection<String> getCurrentRepositories() {
		return subsets.get(currentSubset);
	}

	/**
	 * Provides the repository subset configuration file
	 *
	 * @return the file containing the repository subset configurations
	 */
	private File getRepositorySubetConfigurationFile() {
		return CONFIG_FILE;
	}

}
