// Stand-in for the SolreVex Studio core: a read-only repository whose entries are resources under a class path folder.
package com.solrevex.repository.resource;

import java.net.URL;

import com.solrevex.repository.Repository;
import com.solrevex.tools.Tools;

public class ResourceRepository implements Repository {

	private final String name;
	private final String resourceRoot;
	private final boolean editable;
	private final boolean showInBrowser;

	public ResourceRepository(String name, String resourceRoot) {
		this(name, resourceRoot, false, true);
	}

	public ResourceRepository(String name, String resourceRoot, boolean editable, boolean showInBrowser) {
		this.name = name;
		this.resourceRoot = resourceRoot;
		this.editable = editable;
		this.showInBrowser = showInBrowser;
	}

	@Override
	public String getName() {
		return name;
	}

	public boolean isReadOnly() {
		return !editable;
	}

	/** The resource of an entry, looked up through the registered resource sources. */
	public URL getResource(String entryPath) {
		return Tools.getResource(resourceRoot + "/" + entryPath);
	}

	@Override
	public String toString() {
		return name;
	}
}
