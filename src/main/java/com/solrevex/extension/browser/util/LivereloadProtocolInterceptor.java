package com.solrevex.extension.browser.util;

import com.solrevex.tools.FunctionWithThrowable;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Serves {@code livereload://} URLs in development mode: the path after the prefix is a file of the developer's source
 * tree, relative to the working folder.
 */
class LivereloadProtocolInterceptor implements FunctionWithThrowable<String, InputStream, IOException> {

	@Override
	public InputStream apply(String path) throws IOException {
		return Files.newInputStream(Paths.get(ResourcesProtocolInterceptor.stripQuery(path)));
	}
}
