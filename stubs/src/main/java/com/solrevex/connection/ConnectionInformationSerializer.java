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
import com.solrevex.tools.ProgressListener;

public final class ConnectionInformationSerializer {

	public static final ConnectionInformationSerializer INSTANCE = new ConnectionInformationSerializer();

	private ConnectionInformationSerializer() {}

	/**
	 * Writes the connection as properties: "name", "type", "group.parameter" = value, the lists "disabled" and "encrypted"
	 * of the "group.parameter" keys that are so, and "other_files", the paths of its other files (the stream stays open).
	 */
	public void serialize(ConnectionInformation connection, OutputStream out, ProgressListener listener) throws IOException {
		Properties properties = new Properties();
		properties.setProperty("name", connection.getConfiguration().getName());
		properties.setProperty("type", connection.getConfiguration().getType());
		List<String> disabled = new ArrayList<>();
		List<String> encrypted = new ArrayList<>();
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
			}
		});
		properties.setProperty("disabled", String.join(",", disabled));
		properties.setProperty("encrypted", String.join(",", encrypted));
		if (!connection.getOtherFiles().isEmpty()) {
			properties.setProperty("other_files", connection.getOtherFiles().stream().map(Path::toString)
					.collect(Collectors.joining(File.pathSeparator)));
		}
		properties.store(out, null);
	}
}
