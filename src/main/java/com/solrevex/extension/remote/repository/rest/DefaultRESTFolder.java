package com.solrevex.extension.remote.repository.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.repository.DataEntry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A folder of a REST repository. Its content is read on first access from the folder's resource
 * (a JSON array of entries with "name" and "type") and kept until {@link #refresh()}.
 */
public class DefaultRESTFolder implements Folder {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final DefaultRESTFolder parent;
	private final String path;
	private final String name;

	private List<Folder> folders;
	private List<DataEntry> entries;

	/**
	 * @param parent the containing folder, null for the repository itself
	 * @param path   the folder's path in the repository, null to derive it from the parent and name
	 * @param name   the folder's name
	 */
	public DefaultRESTFolder(DefaultRESTFolder parent, String path, String name) {
		this.parent = parent;
		this.name = name;
		if (path == null) {
			path = parent == null ? "/" : (parent.getPath().endsWith("/") ? parent.getPath() : parent.getPath() + "/") + name;
		}
		this.path = path;
	}

	protected DefaultRESTRepository getRepository() {
		return parent.getRepository();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getType() {
		return Folder.TYPE_NAME;
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public Folder getContainingFolder() {
		return parent;
	}

	@Override
	public boolean willBlock() {
		return !isLoaded();
	}

	public synchronized boolean isLoaded() {
		return folders != null && entries != null;
	}

	@Override
	public synchronized List<DataEntry> getDataEntries() throws RepositoryException {
		ensureLoaded();
		return Collections.unmodifiableList(entries);
	}

	@Override
	public synchronized List<Folder> getSubfolders() throws RepositoryException {
		ensureLoaded();
		return Collections.unmodifiableList(folders);
	}

	@Override
	public void refresh() throws RepositoryException {
		synchronized (this) {
			folders = null;
			entries = null;
			ensureLoaded();
		}
		getRepository().fireRefreshed(this);
	}

	/** Reads the folder's content anew; false where the server cannot be read. */
	protected boolean update() {
		try {
			refresh();
		} catch (RepositoryException e) {
			return false;
		}
		return true;
	}

	private void ensureLoaded() throws RepositoryException {
		if (isLoaded()) {
			return;
		}
		List<Folder> newFolders = new ArrayList<>();
		List<DataEntry> newEntries = new ArrayList<>();
		JsonNode listing;
		try {
			listing = MAPPER.readTree(read(getPath()));
		} catch (IOException e) {
			throw new RepositoryException("Cannot read the folder " + getPath() + " of " + getRepository().getName() + ": " + e.getMessage(), e);
		}
		for (JsonNode node : listing) {
			String entryName = node.path("name").asText();
			String type = node.path("type").asText();
			if (Folder.TYPE_NAME.equals(type)) {
				newFolders.add(new DefaultRESTFolder(this, null, entryName));
			} else if (ProcessEntry.TYPE_NAME.equals(type)) {
				newEntries.add(new RESTProcessEntry(entryName));
			} else {
				newEntries.add(new RESTDataEntry(entryName, type));
			}
		}
		folders = newFolders;
		entries = newEntries;
	}

	/** The resource at the path, as text; a status other than 200 is an error. */
	String read(String location) throws RepositoryException {
		try {
			HttpURLConnection connection = getRepository().getResourceHTTPConnection(location, null);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new RepositoryException("Cannot read " + location + " from " + getRepository().getName() + ": "
						+ connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			try (InputStream in = connection.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			throw new RepositoryException("Cannot read " + location + " from " + getRepository().getName() + ": " + e.getMessage(), e);
		}
	}

	/** A stored object of the folder. */
	private class RESTDataEntry implements DataEntry {

		private final String entryName;
		private final String type;

		RESTDataEntry(String entryName, String type) {
			this.entryName = entryName;
			this.type = type;
		}

		@Override
		public String getName() {
			return entryName;
		}

		@Override
		public String getType() {
			return type;
		}

		@Override
		public Folder getContainingFolder() {
			return DefaultRESTFolder.this;
		}

		@Override
		public String getPath() {
			return (path.endsWith("/") ? path : path + "/") + entryName;
		}
	}

	/** A process of the folder; its XML is read from the server. */
	private class RESTProcessEntry extends RESTDataEntry implements ProcessEntry {

		RESTProcessEntry(String entryName) {
			super(entryName, ProcessEntry.TYPE_NAME);
		}

		@Override
		public String retrieveXML() throws RepositoryException {
			return read(getPath());
		}

		@Override
		public void storeXML(String xml) throws RepositoryException {
			throw new RepositoryException("Folder " + name + " is read-only.");
		}
	}
}
