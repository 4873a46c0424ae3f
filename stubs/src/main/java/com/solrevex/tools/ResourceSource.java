// Stand-in for the SolreVex Studio core: a class loader and path prefix under which resources are looked up.
package com.solrevex.tools;

import java.net.URL;

public class ResourceSource {

	private final ClassLoader loader;
	private final String prefix;

	public ResourceSource(ClassLoader loader) {
		this(loader, "com/solrevex/resources/");
	}

	public ResourceSource(ClassLoader loader, String prefix) {
		this.loader = loader;
		this.prefix = prefix.endsWith("/") ? prefix : prefix + "/";
	}

	public URL getResource(String name) {
		return loader.getResource(prefix + name);
	}

	public String getPrefix() {
		return prefix;
	}

	@Override
	public String toString() {
		return prefix;
	}
}
