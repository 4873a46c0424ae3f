// Stand-in for the SolreVex Studio core: a read-only repository whose entries are resources under a class path folder.
package com.solrevex.repository.resource;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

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

	/** The names of the files in the resource folder (on disk or in a jar), sorted. */
	public List<String> getEntryNames() throws IOException {
		URL folder = Tools.getResource(resourceRoot);
		List<String> names = new ArrayList<>();
		if (folder == null) {
			return names;
		}
		if ("jar".equals(folder.getProtocol())) {
			JarURLConnection connection = (JarURLConnection) folder.openConnection();
			connection.setUseCaches(false);
			String prefix = connection.getEntryName() + "/";
			try (JarFile jar = connection.getJarFile()) {
				for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
					String name = e.nextElement().getName();
					if (name.startsWith(prefix) && name.length() > prefix.length() && name.indexOf('/', prefix.length()) < 0) {
						names.add(name.substring(prefix.length()));
					}
				}
			}
		} else {
			try (Stream<Path> files = Files.list(Path.of(folder.toURI()))) {
				files.filter(Files::isRegularFile).forEach(file -> names.add(file.getFileName().toString()));
			} catch (URISyntaxException e) {
				throw new IOException(e);
			}
		}
		Collections.sort(names);
		return names;
	}

	@Override
	public String toString() {
		return name;
	}
}
