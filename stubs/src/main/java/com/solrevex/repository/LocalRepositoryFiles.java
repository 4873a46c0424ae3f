// Stand-in for the SolreVex Studio core: repositories as folders on disk; a location "//Repository/folder/name" is the
// file "name.blob" (a blob entry) or "name.conninfo" (a connection entry: properties "type" and "group.parameter")
// under the folder that the setting solrevex.repositories.folder names (by default "repositories" in the user folder).
package com.solrevex.repository;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.ConfigurationParameterImpl;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.tools.FileSystemService;

public final class LocalRepositoryFiles {

	public static final String PROPERTY_REPOSITORIES_FOLDER = "solrevex.repositories.folder";

	public static final String BLOB_SUFFIX = ".blob";

	public static final String CONNECTION_SUFFIX = ".conninfo";

	private LocalRepositoryFiles() {}

	public static File getRoot() {
		String folder = System.getProperty(PROPERTY_REPOSITORIES_FOLDER);
		return folder != null ? new File(folder) : new File(FileSystemService.getUserSolreVexDir(), "repositories");
	}

	/** The entry at the location, or null where there is none. */
	public static Entry locate(String location) {
		String path = location.replaceFirst("^/+", "");
		File base = new File(getRoot(), path);
		File blob = new File(base.getPath() + BLOB_SUFFIX);
		if (blob.isFile()) {
			return new FileBlobEntry(base.getName(), blob);
		}
		File connection = new File(base.getPath() + CONNECTION_SUFFIX);
		if (connection.isFile()) {
			return new FileConnectionEntry(base.getName(), connection);
		}
		return null;
	}

	private static final class FileBlobEntry implements BlobEntry {

		private final String name;
		private final File file;

		FileBlobEntry(String name, File file) {
			this.name = name;
			this.file = file;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getType() {
			return "blob";
		}

		@Override
		public InputStream openInputStream() throws RepositoryException {
			try {
				return Files.newInputStream(file.toPath());
			} catch (IOException e) {
				throw new RepositoryException("Cannot read " + file + ": " + e.getMessage(), e);
			}
		}

		@Override
		public OutputStream openOutputStream(String mimeType) throws RepositoryException {
			try {
				return Files.newOutputStream(file.toPath());
			} catch (IOException e) {
				throw new RepositoryException("Cannot write " + file + ": " + e.getMessage(), e);
			}
		}

		@Override
		public String getMimeType() {
			return "application/octet-stream";
		}
	}

	private static final class FileConnectionEntry implements ConnectionEntry {

		private final String name;
		private final File file;

		FileConnectionEntry(String name, File file) {
			this.name = name;
			this.file = file;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getType() {
			return "connection";
		}

		@Override
		public ConnectionInformation getConnectionInformation() throws RepositoryException {
			Properties properties = new Properties();
			try (InputStream in = Files.newInputStream(file.toPath())) {
				properties.load(in);
			} catch (IOException e) {
				throw new RepositoryException("Cannot read " + file + ": " + e.getMessage(), e);
			}
			Map<String, List<ConfigurationParameter>> groups = new LinkedHashMap<>();
			for (String key : new java.util.TreeSet<>(properties.stringPropertyNames())) {
				int dot = key.indexOf('.');
				if (dot > 0) {
					groups.computeIfAbsent(key.substring(0, dot), g -> new ArrayList<>())
							.add(new ConfigurationParameterImpl(key.substring(dot + 1), properties.getProperty(key), false, null, true));
				}
			}
			ConnectionConfigurationBuilder builder = new ConnectionConfigurationBuilder(name, properties.getProperty("type"));
			groups.forEach(builder::withKeys);
			return new ConnectionInformationBuilder(builder.build()).build();
		}
	}
}
