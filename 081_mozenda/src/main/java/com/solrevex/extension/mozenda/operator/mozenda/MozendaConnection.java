/*
 * Keeps a Mozenda API key as its only parameter and caches the list of collections, with each
 * collection's views, that the key can reach. Callers go through getCollections or update. Both
 * run a ProgressThread that takes the lock, fetches the list through a MozendaClient and refreshes
 * each collection's views. The cached list and the updatedOnce flag are shared between these runs
 * and the reader's parameter combos. getCollectionByID reads the list as it stands and never loads
 * it. Two actions are offered: a test action that checks the current key, and an update-cache
 * action that forces a reload.
 */
package com.solrevex.extension.mozenda.operator.mozenda;

import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ProgressListener;
import com.solrevex.tools.config.AbstractConfigurable;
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
 * A Cloud Connection for Mozenda.
 *
 */
public class MozendaConnection extends AbstractConfigurable {

	/**
	 * Built once in the constructor. It reads the key each time it runs, so it tests the key as
	 * currently configured.
	 */
	private TestConfigurableAction testAction = null;
	/**
	 * Starts empty and is replaced whole when a fetch returns a list, not edited in place.
	 */
	private List<MozendaCollectionMetaData> collections = new LinkedList<MozendaCollectionMetaData>();
	/**
	 * Reused across updates and recreated only when the configured key differs from the one it was
	 * built with.
	 */
	private MozendaClient client;
	/**
	 * Set only after a fetch returned a non-null list, so a failed first fetch leaves the
	 * connection unloaded.
	 */
	private boolean updatedOnce = false;
	/**
	 * Serializes update runs, so the loaded check and the fetch happen together.
	 */
	private Object lock = new Object();
	private List<ConfigurableAction> actionList;
	
	public MozendaConnection() {
		// An empty or missing key fails without any network call. Otherwise a fresh client is
		// used, so the cached client field is left alone. Both a false result and a
		// MozendaException count as failure.
		testAction = new TestConfigurableAction() {
			@Override
			public ActionResult doWork() {
				Result result = null;
				String message = null;
				String apiKey = getParameter(MozendaConnectionConfigurator.PARAMETER_KEY);
				if (apiKey == null || apiKey.isEmpty()) {
					result = Result.FAILURE;
					message = I18N.getGUIMessage("configurable.action.mozenda.test_connection.empty_web_service_key.failure.label");
				} else {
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
						message = I18N.getGUIMessage("configurable.action.mozenda.test_connection.failure.label", e.getMessage());
					}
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
				// Passing false forces a fetch even when collections are already loaded.
				MozendaConnection.this.update(null, false);
				return new SimpleActionResult(I18N.getGUIMessage("configurable.action.update_cache.success.label"), Result.SUCCESS);
			}
		};
		actionList.add(updateCacheAction);
	}
	
	
	/**
	 * Returns the list of all available collections, loading it first if it was never loaded. Note that the list might be empty.
	 */
	public List<MozendaCollectionMetaData> getCollections() {
		// The first call loads synchronously. Later calls return the cached list, even if that
		// list is empty.
		if (!updatedOnce)
			update(null, true);
		return collections;
	}
	
	/**
	 * 
	 * @param id the collection id
	 * @return a concrete collection or <code>null</code> if no collection with the given id exists.
	 */
	public MozendaCollectionMetaData getCollectionByID(String id) {
		// Uses only what is cached. It returns null until some load has filled the list, and
		// returns null for a null id.
		for (MozendaCollectionMetaData coll: collections) {
			if (coll.getID().equals(id))
				return coll;
		}
		return null;
	}
	
	/**
	 * Updates the internal list of collections
	 * 
	 * @param progressListener notified on completion, may be <code>null</code>
	 * @param onlyIfNotLoaded if <code>true</code> and collections were already loaded, this method does nothing
	 */
	public void update(final ProgressListener progressListener, final boolean onlyIfNotLoaded) {
		ProgressThread t = new ProgressThread("update_suggestions") {
			@Override
			public void run() {
				try {
					this.getProgressListener().setTotal(100);
					this.getProgressListener().setCompleted(0);
					// The onlyIfNotLoaded check sits inside the lock. A second caller waiting here
					// therefore sees the first caller's result and skips a duplicate fetch.
					synchronized (lock) {
						if (onlyIfNotLoaded) {
							if (!isLoaded())
								updateCollections(getProgressListener());
						} else {
							updateCollections(getProgressListener());
						}
					}
					this.getProgressListener().setCompleted(100);
				} finally {
					// The finally block completes both the thread's listener and the caller's,
					// even if the fetch throws.
					getProgressListener().complete();
					if (progressListener != null)
						progressListener.complete();
				}
			}
		};
		t.addDependency("update_suggestions");
		t.startAndWait();
	}
	
	private void updateCollections(ProgressListener listener) {
		String apiKey = getAPIKey();
		// If the key changed since the last update, a new client is built, so collections come
		// from the current key.
		if (client == null || !client.getAPIKey().equals(apiKey))
			this.client = new MozendaClient(apiKey);
		// The cache for this key is cleared before fetching, so getCollections below runs
		// afterwards.
		MozendaClient.clearCache(client.getAPIKey());
		listener.setCompleted(10);
		List<MozendaCollectionMetaData> collectionList = client.getCollections();
		listener.setCompleted(50);

		// A null list is only logged. The previous collections and the loaded flag stay as they
		// were.
		if (collectionList == null) {
			LogService.getRoot().log(Level.WARNING, "Error while trying to get a list of Mozenda collections.");
		} else {
			this.collections = collectionList;
			for(int i = 0; i <  collections.size(); i++) {
				// Progress runs from 50 to just under 100 over the collections. With 4 collections
				// it reports 50, 62, 75 and 87, and update then sets 100.
				listener.setCompleted((int) (50.0f + ( (float) i * 50.0f / (float) collections.size())));
				MozendaCollectionMetaData collection = collections.get(i);
				collection.updateViews();
		    }
			updatedOnce=true;
		}
	}
	
	@Override
	public String getTypeId() {
		return MozendaConnectionConfigurator.TYPE_ID;
	}

	/**
	 * @return the api key needed to send queries
	 */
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


	/**
	 * @return the updatedOnce
	 */
	public boolean isLoaded() {
		return updatedOnce;
	}
}
