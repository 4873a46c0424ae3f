package com.solrevex.extension.browser.util;

import com.solrevex.tools.FunctionWithThrowable;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Serves {@code resources://} URLs: the path after the prefix is a class path resource, looked up through the context
 * class loader (which sees the resources of all extensions), else through the one of this extension.
 */
class ResourcesProtocolInterceptor implements FunctionWithThrowable<String, InputStream, IOException> {

	@Override
	public InputStream apply(String path) throws IOException {
		String resource = stripQuery(path);
		ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
		InputStream stream = contextLoader != null ? contextLoader.getResourceAsStream(resource) : null;
		if (stream == null) {
			stream = ResourcesProtocolInterceptor.class.getClassLoader().getResourceAsStream(resource);
		}
		if (stream == null) {
			throw new FileNotFoundException(resource);
		}
		return stream;
	}

	/**
	 * @return the path without its query or fragment
	 */
	static String stripQuery(String path) {
		int end = path.length();
		int query = path.indexOf('?');
		int fragment = path.indexOf('#');
		if (query >= 0) {
			end = query;
		}
		if (fragment >= 0 && fragment < end) {
			end = fragment;
		}
		return path.substring(0, end);
	}
}
