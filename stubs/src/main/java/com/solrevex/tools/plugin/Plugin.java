// Stand-in for the SolreVex Studio core: the loaded extensions; the stand-in loads them all from the application's class path.
package com.solrevex.tools.plugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;

public final class Plugin {

	private static final List<Plugin> PLUGINS = new CopyOnWriteArrayList<>();

	private final String extensionId;

	private final String name;

	private final String version;

	private final String prefix;

	private final String initClassName;

	private final String operatorsResource;

	private final JarFile archive;

	private final List<Dependency> dependencies;

	private final PluginClassLoader classLoader;

	private Plugin(String extensionId, String name, String version, String prefix, String initClassName,
			String operatorsResource, JarFile archive, List<Dependency> dependencies, PluginClassLoader classLoader) {
		this.extensionId = extensionId;
		this.name = name;
		this.version = version;
		this.prefix = prefix;
		this.initClassName = initClassName;
		this.operatorsResource = operatorsResource;
		this.archive = archive;
		this.dependencies = dependencies;
		this.classLoader = classLoader;
	}

	/**
	 * Registers an extension of the class path under the id {@code rmx_<prefix>}, named by its prefix, with its init
	 * class (or null); it has no archive and no dependencies, and its class loader is the application's.
	 */
	public static Plugin registerClassPathExtension(String prefix, String initClassName) {
		Plugin plugin = new Plugin("rmx_" + prefix, prefix, "1.0.000", prefix, initClassName, null, null,
				Collections.emptyList(), new PluginClassLoader(new java.net.URL[0], Plugin.class.getClassLoader()));
		PLUGINS.removeIf(p -> p.extensionId.equals(plugin.extensionId));
		PLUGINS.add(plugin);
		return plugin;
	}

	/** The extension whose classes hold the object's class; the stand-in loads every extension from one class path, so none. */
	public static Plugin getPluginForObject(Object object) {
		return null;
	}

	/** The class loader that sees every extension's classes. */
	public static ClassLoader getMajorClassLoader() {
		return Plugin.class.getClassLoader();
	}

	public static List<Plugin> getAllPlugins() {
		return new ArrayList<>(PLUGINS);
	}

	/** The extension with the id ({@code rmx_<prefix>}), or null. */
	public static Plugin getPluginByExtensionId(String extensionId) {
		return PLUGINS.stream().filter(p -> p.extensionId.equals(extensionId)).findFirst().orElse(null);
	}

	/**
	 * The extension that the class belongs to: the one whose class loader defined it, else the one whose init class
	 * it is or whose init class's package holds it; null for none.
	 */
	public static Plugin getPluginForClass(Class<?> clazz) {
		for (Plugin plugin : PLUGINS) {
			if (clazz.getClassLoader() == plugin.classLoader) {
				return plugin;
			}
		}
		Plugin best = null;
		for (Plugin plugin : PLUGINS) {
			if (plugin.initClassName == null) {
				continue;
			}
			if (plugin.initClassName.equals(clazz.getName())) {
				return plugin;
			}
			String initPackage = plugin.initClassName.substring(0, Math.max(0, plugin.initClassName.lastIndexOf('.')));
			if (clazz.getName().startsWith(initPackage + ".")
					&& (best == null || best.initClassName.length() < plugin.initClassName.length())) {
				best = plugin;
			}
		}
		return best;
	}

	public String getExtensionId() {
		return extensionId;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	/** The extension's namespace: the prefix of its operator keys. */
	public String getPrefix() {
		return prefix;
	}

	public PluginClassLoader getClassLoader() {
		return classLoader;
	}

	/** The extension's jar; an extension of the class path has none. */
	public JarFile getArchive() throws IOException {
		if (archive == null) {
			throw new IOException("Extension " + extensionId + " is loaded from the class path and has no archive.");
		}
		return archive;
	}

	public List<Dependency> getPluginDependencies() {
		return Collections.unmodifiableList(dependencies);
	}

	/**
	 * Registers the operators that the extension's operators file names through its factories ({@code <factory>}
	 * elements naming {@link com.solrevex.tools.GenericOperatorFactory} classes); nothing without an operators file.
	 */
	public void registerOperators() throws Exception {
		if (operatorsResource == null) {
			return;
		}
		try (java.io.InputStream in = classLoader.getResourceAsStream(operatorsResource)) {
			if (in == null) {
				throw new IOException("No operators file " + operatorsResource + " in " + extensionId);
			}
			org.w3c.dom.NodeList factories = com.solrevex.io.process.XMLTools.parse(in).getElementsByTagName("factory");
			for (int i = 0; i < factories.getLength(); i++) {
				Class<?> factoryClass = Class.forName(factories.item(i).getTextContent().trim(), true, classLoader);
				((com.solrevex.tools.GenericOperatorFactory) factoryClass.getDeclaredConstructor().newInstance())
						.registerOperators(classLoader, this);
			}
		}
	}

	/** The resource path of the extension's operators file (null for none). */
	public String getPluginResourceOperators() {
		return operatorsResource;
	}
}
