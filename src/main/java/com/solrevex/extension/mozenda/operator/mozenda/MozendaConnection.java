/*
 * Holds a connection's API key parameter and caches the list of collection metadata fetched for
 * that key through a MozendaClient. getCollections loads the list on first use, and update runs
 * the load inside a ProgressThread started with startAndWait, with the lock serializing concurrent
 * loads. The connection exposes two actions: a test action that builds a separate client from the
 * current key and reports success or failure, and an update-cache action that forces a reload.
 * isLoaded reports whether any load has succeeded so far.
 */
package com.solrevex.extension.mozenda.operator.mozenda;

import com.solrevex.connection.adapter.ConnectionAdapter;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ProgressListener;
import com.solrevex.tools.config.TestConfigurableAction;
import com.solrevex.tools.config.actions.ActionResult;
import com.solrevex.tools.config.actions.ActionResult.Result;
import com.solrevex.tools.config.actions.ConfigurableAction;
import com.solrevex.tools.config.actions.SimpleActionResult;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

/**
 * Represents a Mozenda account connection. Provides access to the meta data of a user's account.
 *
 */
public class MozendaConnection extends ConnectionAdapter {

	private TestConfigurableAction testAction = null;

	/**
	 * Starts empty and is replaced wholesale by the client's list on each successful load; a
	 * failed load keeps whatever list was there before.
	 */
	private List<MozendaCollectionMetaData> collections = new LinkedList<>();
	private MozendaClient client;
	/**
	 * Set only after a successful load; getCollections and update with onlyIfNotLoaded use it to
	 * skip further fetches.
	 */
	private boolean updatedOnce = false;
	/**
	 * Held around updateCollections so two update threads never replace client and collections at
	 * the same time.
	 */
	private Object lock = new Object();
	private List<ConfigurableAction> actionList;

	public MozendaConnection() {
		super();
		testAction = new TestConfigurableAction() {

			@Override
			public ActionResult doWork() {
				Result result = null;
				String message = null;

				// Read when the test runs, not when the connection was built, so the key currently
				// in the parameters is the one tested.
				String apiKey = getParameter(MozendaConnectionConfigurator.PARAMETER_KEY);

				// A null or empty key fails at once without creating a client.
				if (apiKey != null && !apiKey.isEmpty()) {
					// Initialize client with API key
					MozendaClient client = new MozendaClient(apiKey);
					try {
						if (client.testConnection()) {
							result = Result.SUCCESS;
							message = I18N.getGUIMessage("configurable.action.mozenda.test_connection.success.label");
						} else {
							result = Result.FAILURE;
							message = I18N.getGUIMessage("configurable.action.mozenda.test_connection.failure.label", "Connection could not be established.");
						}
					} catch (MozendaException e) {
						result = Result.FAILURE;
						// The exception message is passed to the failure text in place of the
						// fixed reason used above.
						message = I18N.getGUIMessage("configurable.action.mozenda.test_connection.failure.label", e.getMessage());
					}
				} else {
					result = Result.FAILURE;
					message = I18N.getGUIMessage("configurable.action.mozenda.test_connection.empty_web_service_key.failure.label");
				}

				return new SimpleActionResult(message, result);
			}
		};

		actionList = new LinkedList<>();

		ConfigurableAction updateCacheAction = new ConfigurableAction() {

			@Override
			public boolean hasUI() {
				return false;
			}

			@Override
			public String getName() {
				return I18N.getGUIMessage("configurable.action.update_cache.label");
			}

			@Override
			public String getTooltip() {
				return I18N.getGUIMessage("configurable.action.update_cache.tip");
			}

			@Override
			public String getIconName() {
				return I18N.getGUIMessage("configurable.action.update_cache.icon");
			}

			@Override
			public ActionResult doWork() {
				// onlyIfNotLoaded is false, so this reloads even when a list is already cached;
				// with a null listener only the thread's own listener is completed.
				update(null, false);
				return new SimpleActionResult(I18N.getGUIMessage("configurable.action.update_cache.success.label"), Result.SUCCESS);
			}
		};
		actionList.add(updateCacheAction);
	}

	public List<MozendaCollectionMetaData> getCollections() {
		// Loads in the calling thread on first use; if that load fails, updatedOnce stays false
		// and the next call tries again.
		if (!updatedOnce) {
			update(null, true);
		}
		return collections;
	}

	/**
	 * Returns the first collection with the given ID or <code>null</code> if no such collection is found.
	 *
	 * @param id The ID of the collection.
	 * @return The collection or <code>null</code>.
	 */
	public MozendaCollectionMetaData getCollectionByID(String id) {
		// Does not trigger a load, so before the first successful update this returns null for
		// every ID, and a null id also yields null.
		for (MozendaCollectionMetaData coll : collections) {
			if (coll.getID().equals(id)) {
				return coll;
			}
		}
		return null;
	}

	/**
	 * The given progressListener is only told when the work completes; progress values go to the
	 * thread's own listener.
	 */
	public void update(ProgressListener progressListener, final boolean onlyIfNotLoaded) {
		ProgressThread t = new ProgressThread("update_suggestions") {

			@Override
			public void run() {
				try {
					getProgressListener().setTotal(100);
					getProgressListener().setCompleted(0);
					synchronized (lock) {
						// The isLoaded check happens inside the lock, so a thread that waited
						// behind another load sees its result and skips a second fetch.
						if (onlyIfNotLoaded) {
							if (!isLoaded()) {
								updateCollections(getProgressListener());
							}
						} else {
							updateCollections(getProgressListener());
						}
					}
					getProgressListener().setCompleted(100);
				} finally {
				    // Runs in finally so both listeners are completed even when updateCollections
				    // throws.
				    getProgressListener().complete();
				    if (progressListener!=null) {
				        progressListener.complete();
				    }

				}
			}
		};

		t.addDependency("update_suggestions");
		t.startAndWait();
	}

	private void updateCollections(ProgressListener listener) {
		String apiKey = getAPIKey();

		// Update client if it is not set or the API key changed
		if (client == null || !client.getAPIKey().equals(apiKey)) {
			client = new MozendaClient(apiKey);
		}

		// Clear the cache so that the collection list is current
		MozendaClient.clearCache(client.getAPIKey());
		listener.setCompleted(10);

		List<MozendaCollectionMetaData> collectionList = client.getCollections();
		listener.setCompleted(50);
		if (collectionList == null) {
			LogService.getRoot().log(Level.WARNING, "Error while trying to get a list of Mozenda collections.");
		} else {
			collections = collectionList;
			for (int i = 0; i < collections.size(); i++) {
				// Maps the per-collection loop onto 50 to 100 percent; with 4 collections the
				// steps are 50, 62, 75 and 87, and run sets 100 afterwards.
				listener.setCompleted((int) (50F + 50F*i/collections.size()));
				MozendaCollectionMetaData collection = collections.get(i);
				collection.updateViews();
			}
			updatedOnce = true;
		}
	}
	
	@Override
	public String getTypeId() {
		return "cloud-mozenda";
	}

	public String getAPIKey() {
		return getParameter(MozendaConnectionConfigurator.PARAMETER_KEY);
	}

	@Override
	public TestConfigurableAction getTestAction() {
		return testAction;
	}

	@Override
	public Collection<ConfigurableAction> getActions() {
		return actionList;
	}

	public boolean isLoaded() {
		return updatedOnce;
	}
}
