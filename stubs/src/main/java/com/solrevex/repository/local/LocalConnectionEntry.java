// Stand-in for the SolreVex Studio core: a connection stored in a repository on disk, a <name>.conninfo file of
// properties "type", "group.parameter", the lists "disabled", "encrypted" and "injected" of such keys, value providers
// and "other_files", as ConnectionInformationSerializer writes them.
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
import com.solrevex.connection.ConnectionInformationSerializer;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.ConfigurationParameterImpl;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.connection.valueprovider.ValueProvider;
import com.solrevex.connection.valueprovider.ValueProviderImpl;
import com.solrevex.connection.valueprovider.ValueProviderParameter;
import com.solrevex.connection.valueprovider.ValueProviderParameterBuilder;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandler;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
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
		Map<String, String> injected = new LinkedHashMap<>();
		for (String item : properties.getProperty("injected", "").split(",")) {
			if (item.indexOf('=') > 0) {
				injected.put(item.substring(0, item.indexOf('=')), item.substring(item.indexOf('=') + 1));
			}
		}
		for (String key : new TreeSet<>(properties.stringPropertyNames())) {
			int dot = key.indexOf('.');
			if (dot > 0 && !key.startsWith(ConnectionInformationSerializer.VALUE_PROVIDER)) {
				groups.computeIfAbsent(key.substring(0, dot), g -> new ArrayList<>()).add(new ConfigurationParameterImpl(key.substring(dot + 1),
						properties.getProperty(key), encrypted.contains(key), injected.get(key), !disabled.contains(key)));
			}
		}
		ConnectionConfigurationBuilder builder = new ConnectionConfigurationBuilder(getName(), properties.getProperty("type"));
		groups.forEach(builder::withKeys);
		builder.withValueProviders(valueProviders(properties, encrypted));
		List<Path> otherFiles = new ArrayList<>();
		for (String path : properties.getProperty("other_files", "").split(File.pathSeparator)) {
			if (!path.isEmpty()) {
				otherFiles.add(Paths.get(path));
			}
		}
		return new ConnectionInformationBuilder(builder.build()).withOtherFiles(otherFiles).inRepository(repository).build();
	}

	/**
	 * The stored value providers in order, each with the parameters that its type's handler declares (in the handler's
	 * order; one not stored has no value), then any other stored parameter.
	 */
	private static List<ValueProvider> valueProviders(Properties properties, List<String> encrypted) {
		List<ValueProvider> providers = new ArrayList<>();
		for (int i = 1; properties.getProperty(ConnectionInformationSerializer.VALUE_PROVIDER + i + "/type") != null; i++) {
			String keys = ConnectionInformationSerializer.VALUE_PROVIDER + i + "/";
			String type = properties.getProperty(keys + "type");
			String prefix = keys + "parameter/";
			Map<String, Boolean> names = new LinkedHashMap<>();
			ValueProviderHandler handler = ValueProviderHandlerRegistry.getInstance().getHandler(type);
			if (handler != null) {
				handler.getParameters().forEach(p -> names.put(p.getName(), p.isEncrypted()));
			}
			new TreeSet<>(properties.stringPropertyNames()).stream().filter(k -> k.startsWith(prefix))
					.forEach(k -> names.putIfAbsent(k.substring(prefix.length()), encrypted.contains(k)));
			List<ValueProviderParameter> parameters = new ArrayList<>();
			names.forEach((name, isEncrypted) -> parameters.add(new ValueProviderParameterBuilder(name, isEncrypted)
					.withValue(properties.getProperty(prefix + name)).build()));
			providers.add(new ValueProviderImpl(properties.getProperty(keys + "name"), type, parameters));
		}
		return providers;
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
