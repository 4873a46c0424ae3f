// Stand-in for the SolreVex Studio core: a folder of a repository on disk.
package com.solrevex.repository.local;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import com.solrevex.repository.BlobEntry;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.repository.DataEntry;
import com.solrevex.repository.Entry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.tools.ProgressListener;

class LocalFolder extends SimpleFolder {

	LocalFolder(LocalRepository repository, String path) {
		super(repository, path);
	}

	@Override
	public String getType() {
		return TYPE_NAME;
	}

	/** A folder on disk takes new entries. */
	@Override
	public boolean isReadOnly() {
		return false;
	}

	private File[] files() {
		File[] files = file().listFiles();
		if (files == null) {
			return new File[0];
		}
		Arrays.sort(files, Comparator.comparing(File::getName));
		return files;
	}

	@Override
	public List<DataEntry> getDataEntries() throws RepositoryException {
		List<DataEntry> entries = new ArrayList<>();
		for (File file : files()) {
			String name = file.getName();
			for (String suffix : new String[] { LocalRepository.PROCESS_SUFFIX, LocalRepository.IOOBJECT_SUFFIX, LocalRepository.BLOB_SUFFIX,
					LocalRepository.CONNECTION_SUFFIX }) {
				if (file.isFile() && name.endsWith(suffix)) {
					Entry entry = repository.locate(path + "/" + name.substring(0, name.length() - suffix.length()));
					if (entry instanceof DataEntry) {
						entries.add((DataEntry) entry);
					}
				}
			}
			// a repository of the filesystem kind also shows its other files, as binary entries
			if (repository.isShowingOtherFiles() && file.isFile()
					&& !com.solrevex.repository.versioned.FilesystemRepositoryAdapter.getInternalSuffixes()
							.contains(name.substring(name.lastIndexOf('.') + 1))
					&& repository.locate(path + "/" + name) instanceof DataEntry data && data instanceof com.solrevex.repository.BinaryEntry) {
				entries.add(data);
			}
		}
		return entries;
	}

	@Override
	public List<Folder> getSubfolders() throws RepositoryException {
		List<Folder> folders = new ArrayList<>();
		for (File file : files()) {
			if (file.isDirectory()) {
				folders.add(new LocalFolder(repository, path + "/" + file.getName()));
			}
		}
		return folders;
	}

	@Override
	public BlobEntry createBlobEntry(String name) {
		return new LocalBlobEntry(repository, path + "/" + name);
	}

	@Override
	public void refresh() {
		// the content is read from disk on every call
	}

	@Override
	public Folder createFolder(String name) throws RepositoryException {
		File folder = new File(file(), name);
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new RepositoryException("Cannot create folder " + name + " in " + getLocation());
		}
		return new LocalFolder(repository, path + "/" + name);
	}

	@Override
	public ProcessEntry createProcessEntry(String name, String processXML) throws RepositoryException {
		LocalProcessEntry entry = new LocalProcessEntry(repository, path + "/" + name);
		entry.storeXML(processXML);
		return entry;
	}

	@Override
	public IOObjectEntry createIOObjectEntry(String name, IOObject ioobject, Operator callingOperator, ProgressListener progressListener)
			throws RepositoryException {
		repository.store(ioobject, path + "/" + name);
		return new LocalIOObjectEntry(repository, path + "/" + name);
	}

	@Override
	public void delete() throws RepositoryException {
		try (Stream<java.nio.file.Path> paths = Files.walk(file().toPath())) {
			for (java.nio.file.Path p : paths.sorted(Comparator.reverseOrder()).toList()) {
				Files.delete(p);
			}
		} catch (IOException e) {
			throw new RepositoryException("Cannot delete " + getLocation() + ": " + e, e);
		}
	}
}
