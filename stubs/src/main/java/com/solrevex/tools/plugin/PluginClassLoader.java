// Stand-in for the SolreVex Studio core: an extension's class loader, which also sees the extensions it depends on.
package com.solrevex.tools.plugin;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PluginClassLoader extends URLClassLoader {

	private final List<Plugin> dependencies = new CopyOnWriteArrayList<>();

	public PluginClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}

	/** Adds a jar or folder of the extension's classes and resources. */
	@Override
	public void addURL(URL url) {
		super.addURL(url);
	}

	/** Lets this loader find the classes and resources of the other extension too. */
	public void addDependency(Plugin plugin) {
		dependencies.add(plugin);
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		try {
			return super.findClass(name);
		} catch (ClassNotFoundException e) {
			for (Plugin plugin : dependencies) {
				if (plugin.getClassLoader() != this) {
					try {
						return plugin.getClassLoader().loadClass(name);
					} catch (ClassNotFoundException ignored) {
						// the next dependency may have it
					}
				}
			}
			throw e;
		}
	}

	@Override
	public URL findResource(String name) {
		URL url = super.findResource(name);
		for (int i = 0; url == null && i < dependencies.size(); i++) {
			if (dependencies.get(i).getClassLoader() != this) {
				url = dependencies.get(i).getClassLoader().getResource(name);
			}
		}
		return url;
	}
}
