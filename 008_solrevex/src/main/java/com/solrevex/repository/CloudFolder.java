/*
 * Represents a cloud repository folder that fetches its children from the remote service only when
 * first needed and caches them in two lists guarded by a fair read-write lock. Readers try the
 * read lock first and fall back to the write lock to load the children through ensureLoaded, which
 * builds the lists from the typed child records the service returns. The create, move, rename and
 * child add/remove methods call the service, update the cached lists if they are loaded, and then
 * notify the repository after the lock is released. A null list means the folder is not loaded,
 * and willBlock reports that state under a separate monitor.
 */
package com.solrevex.repository;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.repository.entity.FolderResponse;
import com.solrevex.repository.entity.PropertyEntry;
import com.solrevex.repository.exception.CloudRepositoryException;
import com.solrevex.tools.I18N;
import com.solrevex.tools.ProgressListener;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;

/**
 * Represents the folder within the cloud repositories.
 * 
 * @see CloudRepository
 * 
 */
public class CloudFolder extends CloudEntry implements Folder {

	/**
	 * This type name should be ignored by the folder as it does not contain any useful information
	 * for the SolreVex.
	 */
	private static final String METADATA_TYPE_NAME = "metadata";

	/** The child folders, if the cloudFolder is loaded */
	private List<Folder> folders;

	/** The child data entries, if the cloudFolder is loaded */
	private List<DataEntry> entries;

	/**
	 * Fair {@link ReentrantReadWriteLock} guarding the child lists.
	 */
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);
	private final Lock readLock = lock.readLock();
	private final Lock writeLock = lock.writeLock();

	/**
	 * Monitor used only when the two list references are published in ensureLoaded and when
	 * willBlock reads them, so willBlock never waits on the read-write lock.
	 */
	private Object willBlockLock = new Object();

	/** A comparator to compare entries by their names */
	private static final Comparator<Entry> NAME_COMPARATOR = new Comparator<Entry>() {

		@Override
		public int compare(Entry o1, Entry o2) {
			// Ordering is by case-sensitive String.compareTo on names, so for example "Zeta" sorts
			// before "alpha".
			return o1.getName().compareTo(o2.getName());
		}
	};

	public CloudFolder(String location) {
		super(location);
	}

	public CloudFolder(String name, CloudFolder containingFolder, CloudRepository repository) {
		super(name, containingFolder, repository);
	}

	@Override
	public List<DataEntry> getDataEntries() throws CloudRepositoryException {
		// The read lock is released before the write lock is taken because a
		// ReentrantReadWriteLock cannot upgrade a held read lock, and trying would deadlock this
		// thread.
		acquireReadLock();
		try {
			if (isLoaded()) {
				return Collections.unmodifiableList(entries);
			}
		} finally {
			releaseReadLock();
		}
		acquireWriteLock();
		try {
			// Another thread may have loaded the folder between the two locks, and ensureLoaded
			// checks for this so it does not fetch twice.
			ensureLoaded();
			return Collections.unmodifiableList(entries);
		} finally {
			releaseWriteLock();
		}
	}

	@Override
	public List<Folder> getSubfolders() throws CloudRepositoryException {
		acquireReadLock();
		try {
			if (isLoaded()) {
				return Collections.unmodifiableList(folders);
			}
		} finally {
			releaseReadLock();
		}

		acquireWriteLock();
		try {
			ensureLoaded();
			return Collections.unmodifiableList(folders);
		} finally {
			releaseWriteLock();
		}
	}

	private boolean isLoaded() {
		return entries != null && folders != null;
	}

	/**
	 * Ensures that this folder is loaded. Be sure to acquire the write lock while calling this
	 * method.
	 * 
	 * @throws CloudRepositoryException
	 */
	private void ensureLoaded() throws CloudRepositoryException {
		// This second check matters when a caller dropped the read lock and then waited for the
		// write lock while another thread finished the load.
		if (isLoaded()) {
			return;
		}

		// the child lists are filled locally and set afterwards, only if loading succeeds
		final LinkedList<DataEntry> newEntries = new LinkedList<DataEntry>();
		final LinkedList<Folder> newFolders = new LinkedList<Folder>();
		try {
			// If the repository reports it cannot load, no service call is made and the folder
			// ends up loaded with two empty lists.
			if (getRepository().loadCloudRepositories()) {
				CloudRepositoryService service = CloudRepositoryService.getInstance();
				FolderResponse response = service.getFolderContent(getRepository().getId(), getPath());
				for (PropertyEntry entry : response.getChildren()) {
					switch (entry.getType()) {
					case "folder":
						// Folders are built from the name only, while the data entry types receive
						// the whole property record, so they can take the author and any further
						// fields from it.
						newFolders.add(new CloudFolder(entry.getName(), this, getRepository()));
						break;
					case "process":
						newEntries.add(new CloudProcessEntry(entry, this, getRepository()));
						break;
					case "data":
						newEntries.add(new CloudIOObjectEntry(entry, this, getRepository()));
						break;
					case "blob":
						CloudBlobEntry cloudBlobEntry = new CloudBlobEntry(entry, this, getRepository());
						newEntries.add(cloudBlobEntry);
						break;
					case METADATA_TYPE_NAME:
						// ignored, see METADATA_TYPE_NAME
						break;
					default:
						// An unknown type is logged and skipped, so the remaining children still
						// load.
						getLogger().log(Level.WARNING, "Unknown entry type: " + entry.getType());
					}
				}
			}
		} catch (CloudRepositoryException e) {
			// A failed request leaves the lists unset, so the next call fetches the children
			// again.
			throw e;
		}
		// Both lists are assigned together under willBlockLock, so willBlock never sees one list
		// set and the other still null.
		synchronized (willBlockLock) {
			entries = newEntries;
			folders = newFolders;
		}
	}

	public void refresh() throws CloudRepositoryException {
		acquireWriteLock();
		try {
			// Clearing both lists forces ensureLoaded to fetch again instead of returning the
			// cached children.
			entries = null;
			folders = null;
			ensureLoaded();
		} finally {
			releaseWriteLock();
		}
		// The repository is notified after the write lock is released, so listener code runs
		// without this folder's lock held.
		getRepository().fireRefreshed(this);
	}

	public boolean containsEntry(String name) throws CloudRepositoryException {
		acquireReadLock();
		try {
			if (isLoaded()) {
				// The read-then-write pattern used here is the same as in getDataEntries.
				return containsEntryNotThreadSafe(name);
			}
		} finally {
			releaseReadLock();
		}
		acquireWriteLock();
		try {
			ensureLoaded();
			return containsEntryNotThreadSafe(name);
		} finally {
			releaseWriteLock();
		}
	}

	/**
	 * Callers must already hold a lock and the folder must be loaded, because the method iterates
	 * both lists directly. Folders are checked first, and names are compared case-sensitively.
	 */
	private boolean containsEntryNotThreadSafe(String name) throws CloudRepositoryException {
		for (Folder folder : folders) {
			if (folder.getName().equals(name)) {
				return true;
			}
		}
		for (DataEntry entry : entries) {
			if (entry.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean move(Folder newParent) throws RepositoryException {
		acquireWriteLock();
		boolean wasLoaded;
		boolean success;

		try {
			// Whether the folder was loaded is recorded before the lists are cleared. The move
			// changes the folder's path, so the cached children would carry old locations, and
			// they are reloaded from the new path only if they had been loaded before.
			wasLoaded = isLoaded();
			folders = null;
			entries = null;
			success = super.move(newParent);
			if (wasLoaded) {
				ensureLoaded();
			}
		} finally {
			releaseWriteLock();
		}
		if (wasLoaded) {
			getRepository().fireRefreshed(this);
		}
		return success;
	}

	@Override
	public boolean move(Folder newParent, String newName) throws RepositoryException {
		acquireWriteLock();
		boolean wasLoaded;
		boolean success;

		try {
			// willBlock negated gives the same loaded test as isLoaded. It takes willBlockLock,
			// and that can be acquired while the write lock is held.
			wasLoaded = !willBlock();
			folders = null;
			entries = null;
			success = super.move(newParent, newName);
			if (wasLoaded) {
				ensureLoaded();
			}
		} finally {
			releaseWriteLock();
		}

		if (wasLoaded) {
			getRepository().fireRefreshed(this);
		}
		return success;
	}

	@Override
	public boolean rename(String newName) throws RepositoryException {
		acquireWriteLock();
		boolean wasLoaded;
		boolean success;

		try {
			wasLoaded = isLoaded();
			folders = null;
			entries = null;
			// The base rename checks the name against the parent's children, moves the resource on
			// the service and updates the stored location. The children are then reloaded under
			// the new path.
			success = super.rename(newName);
			if (wasLoaded) {
				ensureLoaded();
			}
		} finally {
			releaseWriteLock();
		}

		if (wasLoaded) {
			getRepository().fireRefreshed(this);
		}
		return success;
	}

	public Folder createFolder(String name) throws CloudRepositoryException {
		if (!RepositoryLocation.isNameValid(name)) {
			throw new CloudRepositoryException(I18N.getMessage(I18N.getErrorBundle(),
					"repository.illegal_entry_name", new Object[] { name, getLocation() }));
		}
		if (!getRepository().loadCloudRepositories()) {
			throw new CloudRepositoryException(I18N.getMessage(I18N.getErrorBundle(),
					"repository.error.not_loaded", new Object[] {}));
		}
		acquireWriteLock();
		try {
			ensureLoaded();
			// Existing folders are matched case-insensitively using English lowercasing, so "Data"
			// clashes with "data". Data entries are matched case-sensitively.
			for (Folder folder : folders) {
				if (folder.getName().toLowerCase(Locale.ENGLISH)
						.equals(name.toLowerCase(Locale.ENGLISH))) {
					throw new CloudRepositoryException(I18N.getMessage(I18N.getErrorBundle(),
							"repository.repository_folder_already_exists", new Object[] { name }));
				}
			}
			for (DataEntry entry : entries) {
				if (entry.getName().equals(name)) {
					throw new CloudRepositoryException(
							I18N.getMessage(
									I18N.getErrorBundle(),
									"repository.repository_entry_with_same_name_already_exists",
									new Object[] { name }));
				}
			}
		} finally {
			releaseWriteLock();
		}

		// Within the root folder, whose path is "/", name "x" gives "/x". Within "/a" it gives
		// "/a/x".
		String location = getLocationString(this, name);
		CloudRepositoryService.getInstance().makeFolder(getRepository().getId(), location);
		CloudFolder newFolder = new CloudFolder(name, this, getRepository());
		// The lock is retaken after the remote call. The lists may have been cleared meanwhile,
		// and in that case the new folder is not inserted, because the next load fetches it from
		// the service.
		acquireWriteLock();
		try {
			if (this.folders != null) {
				this.folders.add(newFolder);
				Collections.sort(this.folders, NAME_COMPARATOR);
			}
		} finally {
			releaseWriteLock();
		}
		getRepository().fireEntryAdded(newFolder, this);
		return newFolder;
	}

	@Override
	public String getDescription() {
		return I18N.getGUILabel("cloud_repository.description.folder", getName());
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	/**
	 * Returns true while the children are not loaded, which means the next getDataEntries,
	 * getSubfolders or containsEntry call would contact the service.
	 */
	public boolean willBlock() {
		synchronized (willBlockLock) {
			return !isLoaded();
		}
	}

	public String getType() {
		return "folder";
	}

	public IOObjectEntry createIOObjectEntry(String name, IOObject ioobject, Operator callingOperator,
			ProgressListener progressListener) throws CloudRepositoryException {
		if (!RepositoryLocation.isNameValid(name)) {
			throw new CloudRepositoryException(I18N.getMessage(I18N.getErrorBundle(),
					"repository.illegal_entry_name", new Object[] { name, getLocation() }));
		}
		if (!getRepository().loadCloudRepositories()) {
			throw new CloudRepositoryException(I18N.getMessage(I18N.getErrorBundle(),
					"repository.error.not_loaded", new Object[] {}));
		}
		String location = getLocationString(this, name);
		CloudRepositoryService service = CloudRepositoryService.getInstance();
		// The object is stored first and its metadata second. The returned metadata record is then
		// given the size reported by the object store before the entry is built from it.
		PropertyEntry IoobjectProperty = service.storeIOObject(getRepository().getId(), location,
				ioobject, progressListener);
		PropertyEntry property = service.storeMetaData(getRepository().getId(), location, ioobject);
		property.setSize(IoobjectProperty.getSize());
		CloudIOObjectEntry entry = new CloudIOObjectEntry(property, this, getRepository());
		acquireWriteLock();
		try {
			// The new entry is added only if the folder is loaded, and the list is resorted by
			// name so that it stays in NAME_COMPARATOR order.
			if (this.entries != null) {
				this.entries.add(entry);
				Collections.sort(entries, NAME_COMPARATOR);
			}
		} finally {
			releaseWriteLock();
		}
		getRepository().fireEntryAdded(entry, this);
		return entry;
	}

	public ProcessEntry createProcessEntry(String name, String processXML)
			throws CloudRepositoryException {
		if (!RepositoryLocation.isNameValid(name)) {
			throw new CloudRepositoryException(I18N.getMessage(I18N.getErrorBundle(),
					"repository.illegal_entry_name", new Object[] { name, getLocation() }));
		}
		if (!getRepository().loadCloudRepositories()) {
			throw new CloudRepositoryException(I18N.getMessage(I18N.getErrorBundle(),
					"repository.error.not_loaded", new Object[] {}));
		}
		String location = getLocationString(this, name);
		CloudRepositoryService service = CloudRepositoryService.getInstance();
		// The service returns the stored process's property record, and the local entry is built
		// from it.
		PropertyEntry property = service.storeProcess(getRepository().getId(), location, processXML);
		CloudProcessEntry entry = new CloudProcessEntry(property, this, getRepository());
		acquireWriteLock();
		try {
			if (this.entries != null) {
				this.entries.add(entry);
				Collections.sort(entries, NAME_COMPARATOR);
			}
		} finally {
			releaseWriteLock();
		}
		getRepository().fireEntryAdded(entry, this);
		return entry;
	}

	public BlobEntry createBlobEntry(String name) throws CloudRepositoryException {
		if (!RepositoryLocation.isNameValid(name)) {
			throw new CloudRepositoryException(I18N.getMessage(I18N.getErrorBundle(),
					"repository.illegal_entry_name", new Object[] { name, getLocation() }));
		}
		if (!getRepository().loadCloudRepositories()) {
			throw new CloudRepositoryException(I18N.getMessage(I18N.getErrorBundle(),
					"repository.error.not_loaded", new Object[] {}));
		}
		// No service call is made here. The entry is built locally with size 0, the current owner
		// and the current time formatted by the shared thread-local formatter.
		final PropertyEntry property = new PropertyEntry("blob", name, "", getOwner(),
				DATE_FORMAT.get().format(new Date()), 0L, null, null);
		CloudBlobEntry entry = new CloudBlobEntry(property, this, getRepository());
		acquireWriteLock();
		try {
			if (this.entries != null) {
				this.entries.add(entry);
				Collections.sort(entries, NAME_COMPARATOR);
			}
		} finally {
			releaseWriteLock();
		}
		getRepository().fireEntryAdded(entry, this);
		return entry;
	}

	/**
	 * Returns false both when the service has no property at the child's location and when the
	 * lookup throws. It returns true only when a property is found.
	 */
	public boolean canRefreshChild(String childName) throws CloudRepositoryException {
		try {
			if (CloudRepositoryService.getInstance().getProperty(getRepository().getId(),
					getLocationString(this, childName)) == null) {
				return false;
			}
		} catch (CloudRepositoryException e) {
			return false;
		}
		return true;
	}

	public void removeChild(CloudEntry cloudEntry) throws CloudRepositoryException {
		int index;

		acquireWriteLock();
		try {
			if (cloudEntry instanceof Folder) {
				index = this.folders.indexOf(cloudEntry);
				this.folders.remove(cloudEntry);
			} else {
				// The index counts folders before data entries. For example, with 2 subfolders,
				// the data entry at list position 1 is reported as index 3.
				index = this.entries.indexOf(cloudEntry) + this.folders.size();
				this.entries.remove(cloudEntry);
			}
		} finally {
			releaseWriteLock();
		}
		getRepository().fireEntryRemoved(cloudEntry, this, index);
	}

	public void addChild(CloudEntry cloudEntry) throws CloudRepositoryException {
		acquireWriteLock();
		try {
			if (cloudEntry instanceof Folder) {
				// Unlike the create methods, this appends to the list without sorting and expects
				// the lists to be loaded.
				this.folders.add((Folder) cloudEntry);
			} else {
				this.entries.add((DataEntry) cloudEntry);
			}
		} finally {
			releaseWriteLock();
		}
		getRepository().fireEntryAdded(cloudEntry, this);
	}

	private void acquireReadLock() throws CloudRepositoryException {
		try {
			// lock() blocks until the lock is granted. Any runtime failure is wrapped in the
			// checked repository exception.
			readLock.lock(); // tries to acquire lock. If fails, it won't release the lock
		} catch (RuntimeException e) {
			throw new CloudRepositoryException("Could not get read lock", e);
		}
	}

	private void releaseReadLock() throws CloudRepositoryException {
		try {
			// unlock() on a lock that the current thread does not hold throws
			// IllegalMonitorStateException, which is wrapped here.
			readLock.unlock();
		} catch (RuntimeException e) {
			throw new CloudRepositoryException("Could not release read lock", e);
		}
	}

	private void acquireWriteLock() throws CloudRepositoryException {
		try {
			// The write lock is reentrant, so a thread that already holds it, for example during a
			// move that calls back into this folder, gets it again immediately.
			writeLock.lock(); // tries to acquire lock. If fails, it won't release the lock
		} catch (RuntimeException e) {
			throw new CloudRepositoryException("Could not get write lock", e);
		}
	}

	private void releaseWriteLock() throws CloudRepositoryException {
		try {
			writeLock.unlock();
		} catch (RuntimeException e) {
			throw new CloudRepositoryException("Could not release write lock", e);
		}
	}
}
