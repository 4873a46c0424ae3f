// Stand-in for the SolreVex Studio core: a repository entry holding one JSON-stored IOObject (file <name>.<suffix>).
package com.solrevex.repository.versioned;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import com.solrevex.repository.RepositoryException;

public class JsonIOObjectEntry<T extends JsonStorableIOObject> {

	private final String name;
	private final BasicFolder parent;
	private final Class<T> dataType;

	public JsonIOObjectEntry(String name, BasicFolder parent, Class<T> dataType) {
		this.name = name;
		this.parent = parent;
		this.dataType = dataType;
	}

	public String getName() {
		return name;
	}

	public Class<T> getDataType() {
		return dataType;
	}

	private JsonStorableIOObjectHandler handler() throws RepositoryException {
		JsonStorableIOObjectHandler handler = JsonStorableIOObjectHandler.getHandler(dataType);
		if (handler == null) {
			throw new RepositoryException("No JSON handler registered for " + dataType.getName());
		}
		return handler;
	}

	public File getFile() throws RepositoryException {
		return new File(parent.getDirectory(), name + "." + handler().getSuffix());
	}

	public void storeData(T data) throws RepositoryException {
		try (OutputStream out = Files.newOutputStream(getFile().toPath())) {
			handler().write(data, out);
		} catch (IOException e) {
			throw new RepositoryException("Cannot store " + name + ": " + e.getMessage(), e);
		}
	}

	public T retrieveData() throws RepositoryException {
		try (InputStream in = Files.newInputStream(getFile().toPath())) {
			return dataType.cast(handler().read(in));
		} catch (IOException e) {
			throw new RepositoryException("Cannot read " + name + ": " + e.getMessage(), e);
		}
	}
}
