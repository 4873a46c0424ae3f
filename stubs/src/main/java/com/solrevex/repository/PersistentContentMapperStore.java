// Stand-in for the SolreVex Studio core: small texts kept per repository entry and key, as files in the user's studio folder.
package com.solrevex.repository;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import com.solrevex.tools.ParameterService;

public enum PersistentContentMapperStore {

	INSTANCE;

	/** The setting naming the folder of the kept texts (default: .SolreVex/content_mapper in the user's home). */
	public static final String PROPERTY_FOLDER = "solrevex.content_mapper.folder";

	private final java.util.Map<Class<?>, java.util.function.Function<?, String>> hashGenerators = new java.util.concurrent.ConcurrentHashMap<>();

	/** Registers how the content kind's hash (under which texts are kept per data shape) is made. */
	public <T> void registerHashGenerator(Class<T> contentClass, java.util.function.Function<T, String> generator) {
		hashGenerators.put(contentClass, generator);
	}

	/** The hash of the content by the generator registered for its class (or a supertype), else its own hash code. */
	@SuppressWarnings("unchecked")
	public <T> String createHash(T content) {
		for (java.util.Map.Entry<Class<?>, java.util.function.Function<?, String>> entry : hashGenerators.entrySet()) {
			if (entry.getKey().isInstance(content)) {
				return ((java.util.function.Function<T, String>) entry.getValue()).apply(content);
			}
		}
		return String.valueOf(content.hashCode());
	}

	private Path file(String key, RepositoryLocation location) {
		String folder = ParameterService.getParameterValue(PROPERTY_FOLDER);
		Path base = folder != null ? Paths.get(folder) : Paths.get(System.getProperty("user.home"), ".SolreVex", "content_mapper");
		String entry = location == null ? "" : location.getAbsoluteLocation();
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(entry.getBytes(StandardCharsets.UTF_8));
			return base.resolve(HexFormat.of().formatHex(digest) + "_" + key);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The text kept for the key and entry, or null. */
	public String retrieve(String key, RepositoryLocation location) throws IOException {
		Path file = file(key, location);
		return Files.exists(file) ? Files.readString(file, StandardCharsets.UTF_8) : null;
	}

	public void store(String key, String content, RepositoryLocation location) throws IOException {
		Path file = file(key, location);
		Files.createDirectories(file.getParent());
		Files.writeString(file, content, StandardCharsets.UTF_8);
	}
}
