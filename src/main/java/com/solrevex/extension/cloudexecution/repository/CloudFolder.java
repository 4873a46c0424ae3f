/*
 * Represents one folder of a cloud repository whose subfolders and data entries are fetched once
 * from CloudRepositoryService and then cached in two lists. Reads take a fair read lock and return
 * unmodifiable views when the cache is present; otherwise they take the write lock and call
 * ensureLoaded, which builds and publishes both lists together. refresh, move and rename drop the
 * cache and reload it. The create, add and remove methods change the server or the cache and then
 * notify the repository's listeners after the write lock is released.
 */
package com.solrevex.extension.cloudexecution.repository;

import com.solrevex.extension.cloudexecution.repository.entity.FolderResponse;
import com.solrevex.extension.cloudexecution.repository.entity.PropertyEntry;
import com.solrevex.extension.cloudexecution.repository.exception.CloudRepositoryException;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.repository.BlobEntry;
import com.solrevex.repository.DataEntry;
import com.solrevex.repository.Entry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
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

public class CloudFolder extends CloudEntry implements Folder {

    /**
     * Children of this type are skipped while loading, so they appear in neither list.
     */
    private static final String METADATA_TYPE_NAME = "metadata";

    /**
     * Cached subfolders; null together with entries until the first load or after the cache is
     * dropped.
     */
    private List<Folder> folders;

    private List<DataEntry> entries;

    /**
     * Fair mode hands the lock out roughly in arrival order, so a waiting writer is not starved by
     * a stream of readers.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);

    private final Lock readLock = lock.readLock();

    private final Lock writeLock = lock.writeLock();

    /**
     * Guards only the publishing of both lists in ensureLoaded and the check in willBlock, so
     * willBlock can answer without taking the read-write lock.
     */
    private Object willBlockLock = new Object();

    /**
     * Compares names with String.compareTo, which is case-sensitive: "B" sorts before "a".
     */
    private static final Comparator<Entry> NAME_COMPARATOR = new Comparator<Entry>() {
        @Override
        public int compare(Entry o1, Entry o2) {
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
        acquireReadLock();
        try {
            if (isLoaded()) {
                return Collections.unmodifiableList(entries);
            }
        } finally {
            releaseReadLock();
        }
        // A read lock cannot be upgraded to a write lock, so it is released first. Another thread
        // may load the contents in that gap, which is why ensureLoaded checks again.
        acquireWriteLock();
        try {
            // now we have a write lock: check again whether thread could be ahead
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
            // now we have a write lock: check again whether thread could be ahead
            ensureLoaded();
            return Collections.unmodifiableList(folders);
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Both lists must be non-null, so a partly reset folder counts as not loaded.
     */
    private boolean isLoaded() {
        return entries != null && folders != null;
    }

    /**
     * Ensures that contents are loaded. IMPORTANT: This method requires that a write lock is
     * obtained beforehand!
     */
    private void ensureLoaded() throws CloudRepositoryException {
        // no thread locking necessary here since the caller already holds a write lock
        // check again, as another thread might have been ahead
        if (isLoaded()) {
            return;
        }

        // Lists are filled locally and assigned only at the end, so readers never see a half-built
        // listing. LinkedList keeps them mutable for the later add and sort calls.
        List<DataEntry> newEntries = new LinkedList<>();
        List<Folder> newFolders = new LinkedList<>();

        try {
            // If the repository does not load cloud repositories, the empty lists are still
            // published and the folder counts as loaded with no children.
            if (getRepository().loadCloudRepositories()) {
                CloudRepositoryService service = CloudRepositoryService.getInstance();

                FolderResponse response = service.getFolderContent(getRepository().getId(), getPath());
                for (PropertyEntry propertyEntry : response.getChildren()) {

                    switch (propertyEntry.getType()) {
                        case "folder":
                            newFolders.add(new CloudFolder(propertyEntry.getName(), CloudFolder.this, getRepository()));
                            break;
                        case "process":
                            newEntries.add(new CloudProcessEntry(propertyEntry, CloudFolder.this, getRepository()));
                            break;
                        case "data":
                            newEntries.add(new CloudIOObjectEntry(propertyEntry, CloudFolder.this, getRepository()));
                            break;
                        case "blob":
                            newEntries.add(new CloudBlobEntry(propertyEntry, CloudFolder.this, getRepository()));
                            break;
                        case METADATA_TYPE_NAME:
                            break;
                        default:
                            // Unknown types are logged and left out; loading continues with the
                            // remaining children.
                            getLogger().log(Level.WARNING, "Unknown entry type: " + propertyEntry.getType());
                    }
                }
            }

        } catch (CloudRepositoryException e) {
            // A failed fetch publishes nothing, so the next call fetches the children again.
            throw e;
        }
        // Both fields are set inside one block on willBlockLock, so willBlock never sees only one
        // of them set.
        synchronized (willBlockLock) {
            this.entries = newEntries;
            this.folders = newFolders;
        }

    }

    @Override
    public void refresh() throws CloudRepositoryException {
        // Clearing both lists under the write lock forces ensureLoaded to fetch again instead of
        // returning early.
        acquireWriteLock();
        try {
            this.entries = null;
            this.folders = null;
            ensureLoaded();
        } finally {
            releaseWriteLock();
        }
        // Listeners are notified after the lock is released.
        getRepository().fireRefreshed(this);
    }

    @Override
    public boolean containsEntry(String name) throws CloudRepositoryException {
        acquireReadLock();
        try {
            if (isLoaded()) {
                return containsEntryNotThreadSafe(name);
            }
        } finally {
            releaseReadLock();
        }
        // now get lock and check again
        acquireWriteLock();
        try {
            ensureLoaded();
            return containsEntryNotThreadSafe(name);
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Callers must hold a lock and have loaded the contents; names are compared exactly, so "Data"
     * does not match "data".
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
        // Captured before the lists are cleared: only a folder whose contents were loaded reloads
        // them and fires a refresh event.
        boolean wasLoaded;
        boolean success;
        try {
            wasLoaded = isLoaded();
            folders = null;
            entries = null;
            // The cache is dropped before super.move runs, so ensureLoaded fetches the children
            // again after the move.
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
            // Here loaded state is read through willBlock, which checks the same two lists under
            // willBlockLock.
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
            // Same sequence as move: remember loaded state, drop the cache, rename, then reload
            // and notify only if it was loaded.
            wasLoaded = isLoaded();
            folders = null;
            entries = null;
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

    @Override
    public Folder createFolder(String name) throws CloudRepositoryException {
        if (!RepositoryLocation.isNameValid(name)) {
            throw new CloudRepositoryException(I18N.getMessage(I18N.getErrorBundle(), "repository.illegal_entry_name",
                    name, getLocation()));
        }
        // Creation needs the service, so it fails when cloud repositories are not loaded.
        if (!getRepository().loadCloudRepositories()) {
            throw new CloudRepositoryException(I18N.getMessage(I18N.getErrorBundle(), "repository.error.not_loaded", new Object[] {}));
        }

        // check that the name is not already taken; contents are loaded first if needed
        getSubfolders();
        acquireReadLock();
        try {
            for (Folder folder : folders) {
                // Folder names clash regardless of case under English rules: an existing "Data"
                // blocks creating "data".
                if (folder.getName().toLowerCase(Locale.ENGLISH).equals(name.toLowerCase(Locale.ENGLISH))) {
                    throw new CloudRepositoryException(I18N.getMessage(I18N.getErrorBundle(), "repository.repository_folder_already_exists", name));
                }
            }
            for (Entry entry : entries) {
                // Clashes with entries use exact comparison, so an entry "data" does not block a
                // folder "Data".
                if (entry.getName().equals(name)) {
                    throw new CloudRepositoryException(I18N.getMessage(I18N.getErrorBundle(), "repository.repository_entry_with_same_name_already_exists", name));
                }
            }
        } finally {
            releaseReadLock();
        }

        String location = getLocationString(this, name);
        // The server folder is created first; the local cache is updated only after that call
        // returns.
        CloudRepositoryService.getInstance().makeFolder(getRepository().getId(), location);
        CloudFolder newFolder = new CloudFolder(name, this, getRepository());
        acquireWriteLock();
        try {
            // If the contents are not loaded, the new folder is not added here and shows up on the
            // next load.
            if (folders != null) {
                folders.add(newFolder);
                // Re-sorting keeps folders ordered by name after each insert.
                Collections.sort(folders, NAME_COMPARATOR);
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

    @Override
    public boolean willBlock() {
        synchronized (willBlockLock) {
            // True while no listing is cached, so a call to getSubfolders or getDataEntries would
            // reach the server.
            return !isLoaded();
        }
    }

    @Override
    public String getType() {
        return "folder";
    }

    @Override
    public IOObjectEntry createIOObjectEntry(String name, IOObject ioobject, Operator callingOperator, ProgressListener progressListener)
            throws CloudRepositoryException {
        if (!RepositoryLocation.isNameValid(name)) {
            throw new CloudRepositoryException(I18N.getMessage(I18N.getErrorBundle(), "repository.illegal_entry_name",
                    name, getLocation()));
        }
        if (!getRepository().loadCloudRepositories()) {
            throw new CloudRepositoryException(I18N.getMessage(I18N.getErrorBundle(), "repository.error.not_loaded", new Object[] {}));
        }

        String location = getLocationString(this, name);

        CloudRepositoryService service = CloudRepositoryService.getInstance();
        // The object and then its metadata are stored at the same location. The entry's properties
        // come from the metadata call, with the size copied from the object store result.
        PropertyEntry IoobjectProperty = service.storeIOObject(getRepository().getId(), location, ioobject, progressListener);
        PropertyEntry property = service.storeMetaData(getRepository().getId(), location, ioobject);
        property.setSize(IoobjectProperty.getSize());
        CloudIOObjectEntry iOObjectEntry = new CloudIOObjectEntry(property, this, getRepository());
        acquireWriteLock();
        try {
            // Added to the cache only when loaded; otherwise the next load lists it.
            if (entries != null) {
                entries.add(iOObjectEntry);
                Collections.sort(entries, NAME_COMPARATOR);
            }
        } finally {
            releaseWriteLock();
        }
        getRepository().fireEntryAdded(iOObjectEntry, this);
        return iOObjectEntry;
    }

    @Override
    public ProcessEntry createProcessEntry(String name, String processXML) throws CloudRepositoryException {
        if (!RepositoryLocation.isNameValid(name)) {
            throw new CloudRepositoryException(I18N.getMessage(I18N.getErrorBundle(), "repository.illegal_entry_name",
                    name, getLocation()));
        }
        if (!getRepository().loadCloudRepositories()) {
            throw new CloudRepositoryException(I18N.getMessage(I18N.getErrorBundle(), "repository.error.not_loaded", new Object[] {}));
        }

        String location = getLocationString(this, name);
        CloudProcessEntry processEntry;
        CloudRepositoryService service = CloudRepositoryService.getInstance();
        // The entry is built from the properties the service returns for the stored process.
        PropertyEntry property = service.storeProcess(getRepository().getId(), location, processXML);
        processEntry = new CloudProcessEntry(property, this, getRepository());
        acquireWriteLock();
        try {
            if (entries != null) {
                entries.add(processEntry);
                Collections.sort(entries, NAME_COMPARATOR);
            }
        } finally {
            releaseWriteLock();
        }

        getRepository().fireEntryAdded(processEntry, this);
        return processEntry;
    }

    @Override
    public BlobEntry createBlobEntry(String name) throws CloudRepositoryException {
        if (!RepositoryLocation.isNameValid(name)) {
            throw new CloudRepositoryException(I18N.getMessage(I18N.getErrorBundle(), "repository.illegal_entry_name",
                    name, getLocation()));
        }
        if (!getRepository().loadCloudRepositories()) {
            throw new CloudRepositoryException(I18N.getMessage(I18N.getErrorBundle(), "repository.error.not_loaded", new Object[] {}));
        }

        // No server call is made here: the blob entry is created locally with size 0, the current
        // time and this folder's owner.
        PropertyEntry property = new PropertyEntry("blob", name, "", getOwner(), DATE_FORMAT.get().format(new Date()), 0L, null, null);
        CloudBlobEntry blobEntry = new CloudBlobEntry(property, this, getRepository());
        acquireWriteLock();
        try {
            if (entries != null) {
                entries.add(blobEntry);
                Collections.sort(entries, NAME_COMPARATOR);
            }
        } finally {
            releaseWriteLock();
        }
        getRepository().fireEntryAdded(blobEntry, this);
        return blobEntry;
    }

    /**
     * Returns true when the service finds a property at the child's location; any
     * CloudRepositoryException is turned into false.
     */
    public boolean canRefreshChild(String childName) throws CloudRepositoryException {
        try {
            return CloudRepositoryService.getInstance().getProperty(getRepository().getId(), getLocationString(this, childName)) != null;
        } catch (CloudRepositoryException e) {
            return false;
        }
    }

    /**
     * Expects loaded contents. The index counts folders first, then entries: with 3 folders, the
     * entry at position 1 in entries gets index 4. A child that is not present yields indexOf -1,
     * or -1 + folders.size() for a data entry.
     */
    public void removeChild(CloudEntry cloudEntry) throws CloudRepositoryException {
        int index;
        acquireWriteLock();
        try {
            if (cloudEntry instanceof Folder) {
                index = folders.indexOf(cloudEntry);
                folders.remove(cloudEntry);
            } else {
                index = entries.indexOf(cloudEntry) + folders.size();
                entries.remove(cloudEntry);
            }
        } finally {
            releaseWriteLock();
        }
        getRepository().fireEntryRemoved(cloudEntry,this, index);
    }

    /**
     * Appends the child to the matching list without re-sorting; the list is chosen by whether it
     * is a Folder.
     */
    public void addChild(CloudEntry cloudEntry) throws CloudRepositoryException {
        acquireWriteLock();
        try {
            if (cloudEntry instanceof Folder) {
                folders.add((Folder) cloudEntry);
            } else {
                entries.add((DataEntry) cloudEntry);
            }
        } finally {
            releaseWriteLock();
        }
        getRepository().fireEntryAdded(cloudEntry, this);
    }

    /**
     * The four lock helpers wrap runtime failures in the checked CloudRepositoryException. Each
     * acquire must be paired with its release in a finally block.
     */
    private void acquireReadLock() throws CloudRepositoryException {
        try {
            readLock.lock();
        } catch (RuntimeException e) {
            throw new CloudRepositoryException("Could not get read lock", e);
        }
    }

    private void releaseReadLock() throws CloudRepositoryException {
        try {
            readLock.unlock();
        } catch (RuntimeException e) {
            throw new CloudRepositoryException("Could not release read lock", e);
        }
    }

    private void acquireWriteLock() throws CloudRepositoryException {
        try {
            writeLock.lock();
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
