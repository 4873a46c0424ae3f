// Stand-in for the SolreVex Studio core: a repository kept in a folder on disk (a git working copy where it is versioned), its entries read as those of a local repository.
package com.solrevex.repository.versioned;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Action;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.repository.BlobEntry;
import com.solrevex.repository.DataEntry;
import com.solrevex.repository.Entry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryListener;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.local.LocalRepository;
import com.solrevex.tools.ProgressListener;
import com.solrevex.versioning.repository.FileSystemRepository;
import com.solrevex.versioning.repository.GeneralRepository;
import com.solrevex.versioning.repository.RepositoryFolder;
import com.solrevex.versioning.repository.exceptions.versioning.VersioningException;

public class FilesystemRepositoryAdapter implements NewFilesystemRepository {

	/** The suffixes of the files the repository reads as its own entries (processes, objects, connections, blobs). */
	public static Collection<String> getInternalSuffixes() {
		return new ArrayList<>(Arrays.asList("rmp", "ioo", "conninfo", "blob"));
	}

	protected final String encryptionContext;
	private FileSystemRepository repository;
	private LocalRepository entries;
	private final List<RepositoryListener> listeners = new CopyOnWriteArrayList<>();

	protected FilesystemRepositoryAdapter(String encryptionContext) {
		this.encryptionContext = encryptionContext;
	}

	/** A repository in the folder (made where missing), versioned by nothing. */
	public FilesystemRepositoryAdapter(String alias, String path, boolean editable, String encryptionContext) throws FileNotFoundException {
		this(encryptionContext);
		try {
			setRepository(new FileSystemRepository(alias, Paths.get(path), null, editable, null, false, false));
		} catch (VersioningException e) {
			throw new FileNotFoundException(e.getMessage());
		}
	}

	protected void setRepository(FileSystemRepository repository) {
		this.repository = repository;
		this.entries = new LocalRepository(repository.getAlias(), repository.getRoot().toFile()) {

			@Override
			public boolean isShowingOtherFiles() {
				return true;
			}
		};
	}

	protected GeneralRepository<FileInputStream, FileOutputStream, RepositoryFolder> getGeneralRepository() {
		return repository;
	}

	/** The local repository through which the folder's entries are read. */
	public LocalRepository getEntries() {
		return entries;
	}

	public String getEncryptionContext() {
		return encryptionContext;
	}

	/** The repository's folder on disk. */
	public Path getRoot() {
		return repository.getRoot();
	}

	@Override
	public String getName() {
		return repository.getAlias();
	}

	public String getUid() {
		return null;
	}

	@Override
	public boolean isReadOnly() {
		return !repository.isEditable();
	}

	@Override
	public RepositoryLocation getLocation() {
		return new RepositoryLocation("//" + getName() + "/");
	}

	@Override
	public Collection<Action> getCustomActions() {
		return new ArrayList<>();
	}

	@Override
	public List<DataEntry> getDataEntries() throws RepositoryException {
		return entries.getDataEntries();
	}

	@Override
	public List<Folder> getSubfolders() throws RepositoryException {
		return entries.getSubfolders();
	}

	@Override
	public void refresh() {
		listeners.forEach(l -> l.folderRefreshed(this));
	}

	@Override
	public Entry locate(String path) {
		return entries.locate(path);
	}

	@Override
	public <T extends Entry> T locateData(String path, Class<T> type, boolean failIfDuplicate) throws RepositoryException {
		return entries.locateData(path, type, failIfDuplicate);
	}

	@Override
	public Folder createFolder(String name) throws RepositoryException {
		return entries.createFolder(name);
	}

	@Override
	public IOObjectEntry createIOObjectEntry(String name, IOObject object, Operator callingOperator, ProgressListener listener)
			throws RepositoryException {
		return entries.createIOObjectEntry(name, object, callingOperator, listener);
	}

	@Override
	public ProcessEntry createProcessEntry(String name, String processXML) throws RepositoryException {
		return entries.createProcessEntry(name, processXML);
	}

	@Override
	public BlobEntry createBlobEntry(String name) throws RepositoryException {
		return entries.createBlobEntry(name);
	}

	public void store(IOObject object, String path) throws RepositoryException {
		entries.store(object, path);
	}

	public void storeConnection(ConnectionInformation connection, String path) throws RepositoryException {
		entries.storeConnection(connection, path);
	}

	@Override
	public boolean isSupportingBinaryEntries() {
		return true;
	}

	@Override
	public void addRepositoryListener(RepositoryListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeRepositoryListener(RepositoryListener listener) {
		listeners.remove(listener);
	}

	/** Tells the listeners that the entry changed. */
	protected void fireEntryChanged(Entry entry) {
		listeners.forEach(l -> l.entryChanged(entry));
	}

	@Override
	public String toString() {
		return getName();
	}
}
