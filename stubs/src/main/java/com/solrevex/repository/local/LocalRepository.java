// Stand-in for the SolreVex Studio core: a repository that is a folder on disk; subfolders are folders, <name>.rmp files processes, <name>.ioo files stored objects,
// <name>.blob files raw bytes, <name>.conninfo files connections.
package com.solrevex.repository.local;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationSerializer;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.repository.BlobEntry;
import com.solrevex.repository.DataEntry;
import com.solrevex.repository.Entry;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.versioned.JsonStorableIOObject;
import com.solrevex.repository.versioned.JsonStorableIOObjectHandler;
import com.solrevex.repository.versioned.JsonStorableIOObjectResolver;
import com.solrevex.repository.versioned.NewFilesystemRepository;
import com.solrevex.tools.ProgressListener;

public class LocalRepository implements NewFilesystemRepository {

	public static final String PROCESS_SUFFIX = ".rmp";
	public static final String IOOBJECT_SUFFIX = ".ioo";
	public static final String BLOB_SUFFIX = ".blob";
	public static final String CONNECTION_SUFFIX = ".conninfo";

	private final String name;
	private final File root;

	public LocalRepository(String name, File root) {
		this.name = name;
		this.root = root;
		root.mkdirs();
	}

	@Override
	public String getName() {
		return name;
	}

	public java.nio.file.Path getRoot() {
		return root.toPath();
	}

	/**
	 * The local repository holding the repository's entries: itself, or the one through which a repository of the
	 * filesystem kind reads its folder; null for other kinds.
	 */
	public static LocalRepository of(com.solrevex.repository.Repository repository) {
		if (repository instanceof com.solrevex.repository.versioned.FilesystemRepositoryAdapter adapter) {
			return adapter.getEntries();
		}
		return repository instanceof LocalRepository local ? local : null;
	}

	/** Whether its folders also show their files of other suffixes as binary entries (the filesystem kind's do). */
	public boolean isShowingOtherFiles() {
		return false;
	}

	/** The repository's folder on disk. */
	public File getFile() {
		return root;
	}

	public Folder getRootFolder() {
		return new LocalFolder(this, "");
	}

	@Override
	public RepositoryLocation getLocation() {
		return location("");
	}

	@Override
	public List<DataEntry> getDataEntries() throws RepositoryException {
		return getRootFolder().getDataEntries();
	}

	@Override
	public List<Folder> getSubfolders() throws RepositoryException {
		return getRootFolder().getSubfolders();
	}

	@Override
	public Folder createFolder(String name) throws RepositoryException {
		return getRootFolder().createFolder(name);
	}

	@Override
	public IOObjectEntry createIOObjectEntry(String name, IOObject object, Operator callingOperator, ProgressListener listener)
			throws RepositoryException {
		return getRootFolder().createIOObjectEntry(name, object, callingOperator, listener);
	}

	@Override
	public ProcessEntry createProcessEntry(String name, String processXML) throws RepositoryException {
		return getRootFolder().createProcessEntry(name, processXML);
	}

	@Override
	public BlobEntry createBlobEntry(String name) throws RepositoryException {
		return getRootFolder().createBlobEntry(name);
	}

	/** The location of a path in this repository ("/a/b" gives "//name/a/b"). */
	RepositoryLocation location(String path) {
		return new RepositoryLocation("//" + name + (path.isEmpty() ? "/" : path));
	}

	File file(String path) {
		return path.isEmpty() ? root : new File(root, path.substring(1));
	}

	/** The entry at the path ("/a/b"), or null where there is none. */
	public Entry locate(String path) {
		String clean = path == null || path.equals("/") ? "" : path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		if (!clean.isEmpty() && !clean.startsWith("/")) {
			clean = "/" + clean;
		}
		if (file(clean).isDirectory()) {
			return new LocalFolder(this, clean);
		} else if (new File(file(clean).getPath() + PROCESS_SUFFIX).isFile()) {
			return new LocalProcessEntry(this, clean);
		} else if (new File(file(clean).getPath() + IOOBJECT_SUFFIX).isFile()) {
			return new LocalIOObjectEntry(this, clean);
		} else if (new File(file(clean).getPath() + BLOB_SUFFIX).isFile()) {
			return new LocalBlobEntry(this, clean);
		} else if (new File(file(clean).getPath() + CONNECTION_SUFFIX).isFile()) {
			return new LocalConnectionEntry(this, clean);
		} else if (file(clean).isFile()) {
			return new LocalBinaryEntry(this, clean);
		}
		return null;
	}

	/** Makes the folder at the path ("/a/b") and the folders above it. */
	public Folder createFolders(String path) throws RepositoryException {
		if (!file(path).mkdirs() && !file(path).isDirectory()) {
			throw new RepositoryException("Cannot create the folder " + location(path));
		}
		return new LocalFolder(this, path);
	}

	@Override
	public <T extends Entry> T locateData(String path, Class<T> type, boolean failIfDuplicate) {
		Entry entry = locate(path);
		return type.isInstance(entry) ? type.cast(entry) : null;
	}

	/**
	 * Stores the object at the path, replacing what was stored there: serialized, or, for a JSON-storable object holding
	 * parts that serialization can't write, as a line naming its class and the JSON document that its handler writes.
	 */
	public void store(IOObject object, String path) throws RepositoryException {
		File file = new File(file(path).getPath() + IOOBJECT_SUFFIX);
		file.getParentFile().mkdirs();
		try {
			try (OutputStream out = Files.newOutputStream(file.toPath()); ObjectOutputStream objects = new ObjectOutputStream(out)) {
				objects.writeObject(object);
			} catch (NotSerializableException e) {
				if (!(object instanceof JsonStorableIOObject)) {
					throw e;
				}
				try (OutputStream out = Files.newOutputStream(file.toPath())) {
					out.write((object.getClass().getName() + "\n").getBytes(StandardCharsets.UTF_8));
					jsonDocument(object.getClass()).write(object, out);
				}
			}
		} catch (IOException e) {
			throw new RepositoryException("Cannot store " + location(path) + ": " + e, e);
		}
	}

	/** The object stored in the file, serialized or as a JSON document after the line naming its class. */
	static IOObject read(File file) throws IOException, ClassNotFoundException, RepositoryException {
		try (InputStream in = new BufferedInputStream(Files.newInputStream(file.toPath()))) {
			in.mark(2);
			boolean serialized = in.read() == 0xAC && in.read() == 0xED;
			in.reset();
			if (serialized) {
				return (IOObject) new ObjectInputStream(in).readObject();
			}
			StringBuilder name = new StringBuilder();
			for (int c = in.read(); c != '\n' && c != -1; c = in.read()) {
				name.append((char) c);
			}
			Class<?> type = Class.forName(name.toString(), false, LocalRepository.class.getClassLoader());
			if (!JsonStorableIOObject.class.isAssignableFrom(type)) {
				throw new RepositoryException("Not a JSON-storable object: " + name);
			}
			// a class this repository stored is one that may be read back
			JsonStorableIOObjectResolver.INSTANCE.register(type.asSubclass(JsonStorableIOObject.class));
			return jsonDocument(type).read(in);
		}
	}

	/** A handler, registered nowhere, that writes and reads objects of the type as JSON documents. */
	private static JsonStorableIOObjectHandler<IOObject, Void> jsonDocument(Class<?> type) {
		return new JsonStorableIOObjectHandler<>() {

			@Override
			public String getSuffix() {
				return IOOBJECT_SUFFIX.substring(1);
			}

			@Override
			public Class<?> getIOOClass() {
				return type;
			}

			@Override
			public Class<?> getEntryType() {
				return null;
			}
		};
	}

	/** Stores the connection at the path as a <name>.conninfo file, as ConnectionInformationSerializer writes it. */
	public void storeConnection(ConnectionInformation connection, String path) throws RepositoryException {
		File file = new File(file(path).getPath() + CONNECTION_SUFFIX);
		file.getParentFile().mkdirs();
		try (OutputStream out = Files.newOutputStream(file.toPath())) {
			ConnectionInformationSerializer.INSTANCE.serialize(connection, out, null);
		} catch (IOException e) {
			throw new RepositoryException("Cannot store " + location(path) + ": " + e, e);
		}
	}

	@Override
	public String toString() {
		return name;
	}

	/** Makes an empty blob at the path, replacing what was stored there. */
	public com.solrevex.repository.BlobEntry createBlob(String path) throws RepositoryException {
		File file = new File(file(path).getPath() + BLOB_SUFFIX);
		file.getParentFile().mkdirs();
		try {
			Files.write(file.toPath(), new byte[0]);
		} catch (IOException e) {
			throw new RepositoryException("Cannot store " + location(path) + ": " + e, e);
		}
		return new LocalBlobEntry(this, path);
	}

	@Override
	public boolean isSupportingBinaryEntries() {
		return true;
	}

	/** Copies the entry at the path (a folder with all it holds) into the target's folder at the folder path, under its name. */
	public void copyEntry(String path, LocalRepository target, String folderPath) throws RepositoryException {
		File source = file(path);
		String name = source.getName();
		File[] files = source.getParentFile().listFiles((dir, file) -> file.equals(name) || List.of(PROCESS_SUFFIX, IOOBJECT_SUFFIX,
				BLOB_SUFFIX, CONNECTION_SUFFIX).stream().anyMatch(suffix -> file.equals(name + suffix)));
		if (files == null || files.length == 0) {
			throw new RepositoryException("No entry at " + location(path));
		}
		try {
			for (File file : files) {
				java.nio.file.Path from = file.toPath();
				java.nio.file.Path to = target.file(folderPath.equals("/") ? "" : folderPath).toPath().resolve(file.getName());
				try (java.util.stream.Stream<java.nio.file.Path> tree = Files.walk(from)) {
					for (java.nio.file.Path each : (Iterable<java.nio.file.Path>) tree::iterator) {
						Files.copy(each, to.resolve(from.relativize(each).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
		} catch (IOException e) {
			throw new RepositoryException("Cannot copy " + location(path) + ": " + e.getMessage(), e);
		}
	}
}
