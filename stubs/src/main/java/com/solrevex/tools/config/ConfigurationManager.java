// Stand-in for the SolreVex Studio core: the registry of the older configurable types; their configurables are read from configurables.properties in the user folder (<type id>.<name>.<parameter> = value).
package com.solrevex.tools.config;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import com.solrevex.repository.RepositoryAccessor;
import com.solrevex.tools.AbstractObservable;
import com.solrevex.tools.FileSystemService;
import com.solrevex.tools.LogService;
import com.solrevex.tools.config.gui.event.ConfigurableEvent;
import com.solrevex.tools.container.Pair;

public class ConfigurationManager extends AbstractObservable<Pair<ConfigurableEvent.EventType, Configurable>> {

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
		Properties stored = readStored();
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

	private static Properties readStored() throws ConfigurationException {
		Properties stored = new Properties();
		File file = new File(FileSystemService.getUserSolreVexDir(), CONFIGURABLES_FILE);
		if (file.exists()) {
			try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
				stored.load(in);
			} catch (IOException e) {
				throw new ConfigurationException("Cannot read " + file + ": " + e.getMessage(), e);
			}
		}
		return stored;
	}

	/** The configurator of the type; null for a type not registered. */
	public AbstractConfigurator<?> getAbstractConfigurator(String typeId) {
		return configurators.get(typeId);
	}

	/** Every stored configurable of a registered type (a key's last part names the parameter). */
	public List<Configurable> getAllConfigurables() {
		List<Configurable> all = new ArrayList<>();
		try {
			Properties stored = readStored();
			for (String typeId : configurators.keySet()) {
				Set<String> names = new TreeSet<>();
				stored.stringPropertyNames().stream().filter(k -> k.startsWith(typeId + ".") && k.lastIndexOf('.') > typeId.length() + 1)
						.forEach(k -> names.add(k.substring(typeId.length() + 1, k.lastIndexOf('.'))));
				for (String name : names) {
					all.add(lookup(typeId, name, null));
				}
			}
		} catch (ConfigurationException e) {
			LogService.getRoot().warning(e.getMessage());
		}
		return all;
	}

	/** Stores the configurable's values under its type and name (replacing those stored before) and tells the observers. */
	public void store(AbstractConfigurable configurable) throws ConfigurationException {
		Properties stored = readStored();
		String prefix = configurable.getTypeId() + "." + configurable.getName() + ".";
		boolean existed = stored.keySet().removeIf(k -> String.valueOf(k).startsWith(prefix) && String.valueOf(k).indexOf('.', prefix.length()) < 0);
		configurable.getParameters().forEach((key, value) -> stored.setProperty(prefix + key, value == null ? "" : value));
		File file = new File(FileSystemService.getUserSolreVexDir(), CONFIGURABLES_FILE);
		try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
			stored.store(out, null);
		} catch (IOException e) {
			throw new ConfigurationException("Cannot write " + file + ": " + e.getMessage(), e);
		}
		fireUpdate(new Pair<>(existed ? ConfigurableEvent.EventType.CONFIGURABLE_CHANGED : ConfigurableEvent.EventType.CONFIGURABLE_ADDED,
				configurable));
	}
}
