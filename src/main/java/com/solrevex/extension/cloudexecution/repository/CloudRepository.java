package com.solrevex.extension.cloudexecution.repository;

import com.solrevex.extension.cloudexecution.repository.entity.RepositoryEntry;
import com.solrevex.extension.cloudexecution.repository.entity.UserInfo;
import com.solrevex.extension.cloudexecution.repository.exception.CloudRepositoryException;
import com.solrevex.extension.cloudexecution.tools.CloudClient;
import com.solrevex.extension.cloudexecution.tools.CloudClientException;
import com.solrevex.extension.cloudexecution.tools.CredentialsInvalidException;
import com.solrevex.extension.cloudexecution.tools.EULAException;
import com.solrevex.extension.cloudexecution.tools.GuiUtilities;
import com.solrevex.extension.cloudexecution.tools.ServerAPILevelIncompatibleException;
import com.solrevex.repository.Entry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryListener;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.gui.RepositoryConfigurationPanel;
import com.solrevex.tools.I18N;
import com.solrevex.tools.Observable;
import com.solrevex.tools.Observer;
import com.solrevex.tools.nexus.NexusCommunicationException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.event.EventListenerList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implementation of the {@link Repository}. Loads the cloud repositories the user may have from the
 * cloud server.
 */
public class CloudRepository extends CloudFolder implements Repository {

	/**
	 * Runs once, one minute after a repository event. The timer is cleared after the user info
	 * update, whether it succeeds or not, which lets a later event schedule a new timer.
	 */
	private static class UpdateUserInfoTask extends TimerTask {

		@Override
		public void run() {
			try {
				CloudClient.INSTANCE.updateUserInfo();
			} catch (CloudClientException e) {
				// the user info stays as it is
			} finally {
				cancelUpdateTimer();
			}
		}
	}

	/**
	 * The repository in the user info with the same id as this instance's entry feeds the storage
	 * text. Every CloudRepository instance shows the size of the entry it holds itself; one that
	 * holds none yet shows the first, which loadCloudRepositories gives it.
	 */
	private class QuotaObserver implements Observer<UserInfo> {

		/**
		 * Updates the form with new {@link UserInfo}.
		 * 
		 * @param observable
		 * @param userInfo
		 */
		@Override
		public void update(Observable<UserInfo> observable, UserInfo userInfo) {
			if (userInfo != null && userInfo.getRepositories() != null && userInfo.getRepositories().length > 0) {
				RepositoryEntry own = repositoryEntry != null ? repositoryEntry : userInfo.getRepositories()[0];
				for (RepositoryEntry entry : userInfo.getRepositories()) {
					if (entry != null && own != null && Objects.equals(own.getId(), entry.getId())) {
						updateSize(entry.getSize(), userInfo.getQuota());
						break;
					}
				}
			}
		}
	}

	private static final Object REPOSITORY_LOCK = new Object();
	private static final Object TIMER_LOCK = new Object();
	private static final int UPDATE_USER_INFO_TIMER_DELAY = 60000;
	private final EventListenerList listeners = new EventListenerList();
	private final QuotaObserver quotaObserver = new QuotaObserver();
	private RepositoryEntry repositoryEntry;
	private static Timer updateUserInfoTimer;
	private String name;
	private String repositoryStorage;

	/**
	 * Constructor for root repository.
	 * 
	 * @param name
	 *            the alias of this repository
	 */
	public CloudRepository(String name) {
		this(name, null);
	}

	/**
	 * Constructor to load cloud repository by the given RepositoryEntry.
	 * 
	 * @param name
	 *            the repository name
	 * @param repositoryEntry
	 *            the repository entry
	 */
	public CloudRepository(String name, RepositoryEntry repositoryEntry) {
		// The repository is the root folder "/" and is its own repository.
		super("/");
		this.name = name;
		this.repositoryEntry = repositoryEntry;
		setRepository(this);

		// This registration is undone in preRemove.
		CloudClient.INSTANCE.addUserInfoObserver(quotaObserver);
	}

	/**
	 * Loads the cloud repositories.
	 * 
	 * @return {@code true} if successful, {@code false} otherwise.
	 * @throws CloudRepositoryException
	 *             if the cloud repository could not be created.
	 */
	public boolean loadCloudRepositories() throws CloudRepositoryException {
		// A repository built with an entry is already loaded, so no login is done.
		if (repositoryEntry != null) {
			return true;
		}
		// Static lock, so loading and unloading are serialized across all instances.
		synchronized (REPOSITORY_LOCK) {
			try {
				CloudClient.INSTANCE.login();
			} catch (ServerAPILevelIncompatibleException | CredentialsInvalidException | NexusCommunicationException
					| EULAException e) {
				// These login failures reach the caller with their message. Any other
				// CloudClientException only yields false.
				throw new CloudRepositoryException(e.getMessage());
			} catch (CloudClientException e) {
				return false;
			}
			UserInfo userInfo = CloudClient.INSTANCE.getUserInfo();
			if (userInfo == null) {
				return false;
			}
			RepositoryEntry[] repoEntries = userInfo.getRepositories();
			// A null array leaves the other cloud repositories in place. An empty array removes
			// them and leaves this repository without an entry.
			if (repoEntries != null) {
				removeAllOtherCloudRepositories();
				if (repoEntries.length > 0) {
					// This instance takes the first entry. Each further entry gets its own
					// repository under the same localized name.
					this.repositoryEntry = repoEntries[0];
					for (int i = 1; i < repoEntries.length; i++) {
						RepositoryManager.getInstance(null).addRepository(
								new CloudRepository(
										I18N.getMessage(I18N.getGUIBundle(), "gui.cloud_repository.name"),
										repoEntries[i]));
					}
				}
			}
			return true;
		}
	}

	/**
	 * Unloads the cloud repositories.
	 */
	public static void unloadCloudRepositories() {
		synchronized (REPOSITORY_LOCK) {
			RepositoryManager repoManager = RepositoryManager.getInstance(null);
			for (Repository repository : repoManager.getRepositories()) {
				if (CloudRepository.class.isAssignableFrom(repository.getClass())) {
					repoManager.removeRepository(repository);
				}
			}
		}
	}

	/**
	 * Removes all other cloud repositories.
	 */
	private void removeAllOtherCloudRepositories() {
		RepositoryManager repoManager = RepositoryManager.getInstance(null);
		for (Repository repository : repoManager.getRepositories()) {
			// isAssignableFrom also matches subclasses of CloudRepository.
			if (CloudRepository.class.isAssignableFrom(repository.getClass()))
				if ((CloudRepository) repository != this) {
					repoManager.removeRepository(repository);
				}
		}
	}

	/**
	 * This method will be called as soon as a folder on this repository is refreshed.
	 * 
	 */
	protected void fireRefreshed(Folder folder) {
		// Each fire method notifies listeners first and then schedules a refresh of the user info.
		for (RepositoryListener l : listeners.getListeners(RepositoryListener.class)) {
			l.folderRefreshed(folder);
		}
		triggerUpdateTimer();
	}

	/**
	 * This method will be called as soon as a new entry is added on this repository.
	 * 
	 */
	protected void fireEntryAdded(Entry newEntry, Folder parent) {
		for (RepositoryListener l : listeners.getListeners(RepositoryListener.class)) {
			l.entryAdded(newEntry, parent);
		}
		triggerUpdateTimer();
	}

	/**
	 * This method will be called as soon as a some things on a entry within this repository are changed.
	 * 
	 */
	protected void fireEntryChanged(Entry entry) {
		for (RepositoryListener l : listeners.getListeners(RepositoryListener.class)) {
			l.entryChanged(entry);
		}
		triggerUpdateTimer();
	}

	/**
	 * This method will be called as soon as an entry on this repository is removed.
	 * 
	 */
	protected void fireEntryRemoved(Entry removedEntry, Folder parent, int index) {
		for (RepositoryListener l : listeners.getListeners(RepositoryListener.class)) {
			l.entryRemoved(removedEntry, parent, index);
		}
		triggerUpdateTimer();
	}

	/**
	 * Returns the id of the repository.
	 */
	protected String getId() throws CloudRepositoryException {
		// The entry is null until loadCloudRepositories has found one.
		if (repositoryEntry == null) {
			throw new CloudRepositoryException("Repository id is empty.");
		}
		return repositoryEntry.getId();
	}

	@Override
	public void addRepositoryListener(RepositoryListener l) {
		listeners.add(RepositoryListener.class, l);
	}

	@Override
	public void removeRepositoryListener(RepositoryListener l) {
		listeners.remove(RepositoryListener.class, l);

	}

	@Override
	public Entry locate(String entry) throws RepositoryException {
		// The length check keeps substring(0, 2) from failing on one-character paths. For example,
		// "//a/b" becomes "/a/b".
		if (entry.length() > 1) {
			if (entry.substring(0, 2).equals("//")) {
				// fix wrong escapes
				entry = entry.substring(1);
			}
		}
		return RepositoryManager.getInstance(null).locate(this, entry, false);
	}

	/**
	 * Returns the state of the repository.
	 * 
	 * @see com.solrevex.repository.Repository#getState()
	 * @return the state
	 */
	public String getState() {
		return CloudClient.INSTANCE.isLoggedIn() ? I18N.getGUILabel("cloud_repository.status.connected")
				: I18N.getGUILabel("cloud_repository.status.disconnected");
	}

	@Override
	public String getDescription() {
		return I18N.getMessage(I18N.getGUIBundle(), "gui.cloud_repository.description");
	}

	@Override
	public String getIconName() {
		return I18N.getMessage(I18N.getGUIBundle(), "gui.cloud_repository.icon");
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getOwner() {
		// Holds the storage text from updateSize. It is null until the first quota update arrives.
		return repositoryStorage;
	}

	/**
	 * Returns the XML-Format of the repository.
	 * 
	 * @see com.solrevex.repository.Repository#createXML(org.w3c.dom.Document)
	 * @param doc
	 *            the document
	 * @return the element
	 */
	public Element createXML(Document doc) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void delete() throws CloudRepositoryException {
		throw new CloudRepositoryException("Cannot delete Cloud Repository!");
	}

	/**
	 * Checks whether the repository should save
	 */
	public boolean shouldSave() {
		// Cloud repositories are never saved with the local repository configuration.
		return false;
	}

	@Override
	public void postInstall() {
	}

	@Override
	public void preRemove() {
		CloudClient.INSTANCE.removeUserInfoObserver(quotaObserver);
	}

	@Override
	public boolean isConfigurable() {
		return false;
	}

	@Override
	public RepositoryConfigurationPanel makeConfigurationPanel() {
		return null;
	}

	/**
	 * Triggers a new update of the user info to get the changes in the files if the timer not exists.
	 */
	@SuppressFBWarnings("LI_LAZY_INIT_UPDATE_STATIC")
	private static void triggerUpdateTimer() {
		// Events arriving while a timer is already pending schedule nothing more. Many changes
		// within the 60000 ms delay (one minute) therefore lead to a single user info refresh.
		synchronized (TIMER_LOCK) {
			if (updateUserInfoTimer != null) {
				return;
			}
			updateUserInfoTimer = new Timer();
			updateUserInfoTimer.schedule(new UpdateUserInfoTask(), UPDATE_USER_INFO_TIMER_DELAY);
		}
	}

	/**
	 * Cancels the update of the user info.
	 */

	private static void cancelUpdateTimer() {
		synchronized (TIMER_LOCK) {
			if (updateUserInfoTimer != null) {
				updateUserInfoTimer.cancel();
				updateUserInfoTimer = null;
			}
		}
	}

	/**
	 * Updates the storage of this repository.
	 * 
	 * @param currentSize
	 *            the repository size
	 * @param maxSize
	 *            the maximum repository size
	 */
	private void updateSize(long currentSize, long maxSize) {
		double maxSizeInByteAsDouble = maxSize;
		GuiUtilities.StorageUnit unit;
		// The condition reduces to maxSize >= the GB factor. Quotas of at least one GB are shown
		// in GB, and smaller ones in MB.
		if (maxSizeInByteAsDouble / (GuiUtilities.StorageUnit.GB.getFactor() / 1024) >= 1024) {
			unit = GuiUtilities.StorageUnit.GB;
		} else {
			unit = GuiUtilities.StorageUnit.MB;
		}
		repositoryStorage = I18N.getGUILabel("cloud_repository.storage",
				GuiUtilities.formatByte(currentSize, unit, GuiUtilities.StorageUnitFormat.NONE),
				GuiUtilities.formatByte(maxSize, unit, GuiUtilities.StorageUnitFormat.NORMAL));
		// This fires entryChanged on the repository itself so views redraw the storage text. It
		// also goes through triggerUpdateTimer.
		fireEntryChanged(this);
	}
}
