// Stand-in for the SolreVex Studio core: writes a connection as the stand-in's repositories store it.
package com.solrevex.connection;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.valueprovider.ValueProvider;
import com.solrevex.connection.valueprovider.ValueProviderParameter;
import com.solrevex.tools.ProgressListener;

public final class ConnectionInformationSerializer {

	public static final ConnectionInformationSerializer INSTANCE = new ConnectionInformationSerializer();

	/** The prefix of the keys of a value provider, followed by its number. */
	public static final String VALUE_PROVIDER = "value_provider/";

	private ConnectionInformationSerializer() {}

	/**
	 * Writes the connection as properties: "name", "type", "group.parameter" = value, the lists "disabled" and "encrypted"
	 * of the "group.parameter" keys that are so, "injected", the list of "group.parameter=provider name" of the values
	 * that a value provider injects, per value provider i (1, 2, ...) "value_provider/i/name", "value_provider/i/type"
	 * and "value_provider/i/parameter/name" = value where it has one (an encrypted one listed in "encrypted" under that
	 * key), and "other_files", the paths of its other files (the stream stays open).
	 */
	public void serialize(ConnectionInformation connection, OutputStream out, ProgressListener listener) throws IOException {
		Properties properties = new Properties();
		properties.setProperty("name", connection.getConfiguration().getName());
		properties.setProperty("type", connection.getConfiguration().getType());
		List<String> disabled = new ArrayList<>();
		List<String> encrypted = new ArrayList<>();
		List<String> injected = new ArrayList<>();
		connection.getConfiguration().getGroupMap().forEach((group, parameters) -> {
			for (ConfigurationParameter parameter : parameters) {
				String key = group + "." + parameter.getName();
				properties.setProperty(key, parameter.getValue() == null ? "" : parameter.getValue());
				if (!parameter.isEnabled()) {
					disabled.add(key);
				}
				if (parameter.isEncrypted()) {
					encrypted.add(key);
				}
				if (parameter.isInjected()) {
					injected.add(key + "=" + parameter.getInjectorName());
				}
			}
		});
		List<ValueProvider> providers = connection.getConfiguration().getValueProviders();
		for (int i = 1; i <= providers.size(); i++) {
			ValueProvider provider = providers.get(i - 1);
			properties.setProperty(VALUE_PROVIDER + i + "/name", provider.getName());
			properties.setProperty(VALUE_PROVIDER + i + "/type", provider.getType());
			for (ValueProviderParameter parameter : provider.getParameters()) {
				String key = VALUE_PROVIDER + i + "/parameter/" + parameter.getName();
				if (parameter.getValue() != null) {
					properties.setProperty(key, parameter.getValue());
				}
				if (parameter.isEncrypted()) {
					encrypted.add(key);
				}
			}
		}
		properties.setProperty("disabled", String.join(",", disabled));
		properties.setProperty("encrypted", String.join(",", encrypted));
		if (!injected.isEmpty()) {
			properties.setProperty("injected", String.join(",", injected));
		}
		if (!connection.getOtherFiles().isEmpty()) {
			properties.setProperty("other_files", connection.getOtherFiles().stream().map(Path::toString)
					.collect(Collectors.joining(File.pathSeparator)));
		}
		properties.store(out, null);
	}
}
