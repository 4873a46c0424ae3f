// Stand-in for the SolreVex Studio core: the registry of the older configurable types; their configurables are read from configurables.properties in the user folder (<type id>.<name>.<parameter> = value).
package com.solrevex.tools.config;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import com.solrevex.repository.RepositoryAccessor;
import com.solrevex.tools.FileSystemService;

public class ConfigurationManager {

	public static final String CONFIGURABLES_FILE = "configurables.properties";

	private static final ConfigurationManager INSTANCE = new ConfigurationManager();

	private final Map<String, AbstractConfigurator<?>> configurators = new ConcurrentHashMap<>();

	public static ConfigurationManager getInstance() {
		return INSTANCE;
	}

	public void register(AbstractConfigurator<?> configurator) {
		configurators.put(configurator.getTypeId(), configurator);
	}

	/** The stored configurable of the type with that name, made by the type's configurator. */
	public AbstractConfigurable lookup(String typeId, String name, RepositoryAccessor accessor) throws ConfigurationException {
		AbstractConfigurator<?> configurator = configurators.get(typeId);
		if (configurator == null) {
			throw new ConfigurationException("Unknown configurable type: " + typeId);
		}
		Properties stored = new Properties();
		File file = new File(FileSystemService.getUserSolreVexDir(), CONFIGURABLES_FILE);
		if (file.exists()) {
			try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
				stored.load(in);
			} catch (IOException e) {
				throw new ConfigurationException("Cannot read " + file + ": " + e.getMessage(), e);
			}
		}
		String prefix = typeId + "." + name + ".";
		AbstractConfigurable configurable = null;
		for (String key : stored.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				if (configurable == null) {
					try {
						configurable = configurator.getConfigurableClass().getDeclaredConstructor().newInstance();
					} catch (ReflectiveOperationException e) {
						throw new ConfigurationException("Cannot create configurable " + typeId + ": " + e.getMessage(), e);
					}
				}
				configurable.setParameter(key.substring(prefix.length()), stored.getProperty(key));
			}
		}
		if (configurable == null) {
			throw new ConfigurationException("No " + typeId + " configurable named '" + name + "'.");
		}
		configurable.setName(name);
		return configurable;
	}
}
