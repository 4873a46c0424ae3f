// Stand-in for the SolreVex Studio core: a class loader that looks in its own jars before its parent.
package com.solrevex.tools.classloader;

import java.net.URL;
import java.net.URLClassLoader;

public class DynamicChildFirstURLClassLoader extends URLClassLoader {

	static {
		registerAsParallelCapable();
	}

	private final URLClassLoader buildupLoader;

	public DynamicChildFirstURLClassLoader(URL[] urls) {
		this(urls, DynamicChildFirstURLClassLoader.class.getClassLoader());
	}

	public DynamicChildFirstURLClassLoader(URL[] urls, ClassLoader parent) {
		this(urls, parent, null);
	}

	/** The build-up loader, where given, is asked after the own jars and before the parent. */
	public DynamicChildFirstURLClassLoader(URL[] urls, ClassLoader parent, URLClassLoader buildupLoader) {
		super(urls, parent);
		this.buildupLoader = buildupLoader;
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		// the logging API is the host's: a jar bundling it without a binding would otherwise meet the host's binding
		if (name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("org.slf4j.")) {
			return super.loadClass(name, resolve);
		}
		synchronized (getClassLoadingLock(name)) {
			Class<?> c = findLoadedClass(name);
			if (c == null) {
				try {
					c = findClass(name);
				} catch (ClassNotFoundException e) {
					if (buildupLoader != null) {
						try {
							c = buildupLoader.loadClass(name);
						} catch (ClassNotFoundException e2) {
							// fall through to the parent
						}
					}
					if (c == null) {
						c = super.loadClass(name, false);
					}
				}
			}
			if (resolve) {
				resolveClass(c);
			}
			return c;
		}
	}

	@Override
	public URL getResource(String name) {
		URL url = findResource(name);
		return url != null ? url : super.getResource(name);
	}
}
