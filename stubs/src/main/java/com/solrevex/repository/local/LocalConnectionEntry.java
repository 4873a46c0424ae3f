// Stand-in for the SolreVex Studio core: a connection stored in a repository on disk, a <name>.conninfo file of
// properties "type", "group.parameter", the lists "disabled" and "encrypted" of such keys and "other_files".
package com.solrevex.repository.local;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.ConfigurationParameterImpl;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.repository.ConnectionEntry;
import com.solrevex.repository.DataEntry;
import com.solrevex.repository.RepositoryException;

class LocalConnectionEntry extends LocalEntry implements SimpleConnectionEntry, DataEntry {

	LocalConnectionEntry(LocalRepository repository, String path) {
		super(repository, path);
	}

	@Override
	public String getType() {
		return "connection";
	}

	private File connectionFile() {
		return new File(file().getPath() + LocalRepository.CONNECTION_SUFFIX);
	}

	@Override
	public ConnectionInformation getConnectionInformation() throws RepositoryException {
		Properties properties = new Properties();
		try (InputStream in = Files.newInputStream(connectionFile().toPath())) {
			properties.load(in);
		} catch (IOException e) {
			throw new RepositoryException("Cannot read " + getLocation() + ": " + e, e);
		}
		Map<String, List<ConfigurationParameter>> groups = new LinkedHashMap<>();
		List<String> disabled = Arrays.asList(properties.getProperty("disabled", "").split(","));
		List<String> encrypted = Arrays.asList(properties.getProperty("encrypted", "").split(","));
		for (String key : new TreeSet<>(properties.stringPropertyNames())) {
			int dot = key.indexOf('.');
			if (dot > 0) {
				groups.computeIfAbsent(key.substring(0, dot), g -> new ArrayList<>()).add(new ConfigurationParameterImpl(key.substring(dot + 1),
						properties.getProperty(key), encrypted.contains(key), null, !disabled.contains(key)));
			}
		}
		ConnectionConfigurationBuilder builder = new ConnectionConfigurationBuilder(getName(), properties.getProperty("type"));
		groups.forEach(builder::withKeys);
		List<Path> otherFiles = new ArrayList<>();
		for (String path : properties.getProperty("other_files", "").split(File.pathSeparator)) {
			if (!path.isEmpty()) {
				otherFiles.add(Paths.get(path));
			}
		}
		return new ConnectionInformationBuilder(builder.build()).withOtherFiles(otherFiles).inRepository(repository).build();
	}

	@Override
	public String getConnectionType() {
		Properties properties = new Properties();
		try (InputStream in = Files.newInputStream(connectionFile().toPath())) {
			properties.load(in);
		} catch (IOException e) {
			return null;
		}
		return properties.getProperty("type");
	}

	@Override
	public void delete() throws RepositoryException {
		if (!connectionFile().delete()) {
			throw new RepositoryException("Cannot delete " + getLocation());
		}
	}
}
