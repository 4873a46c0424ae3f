package com.solrevex.extension.oauth.providers.repository;

import com.solrevex.repository.ConnectionEntry;

/**
 * Resolves repository entry locations to stable string identifiers.
 */
@FunctionalInterface
public interface RepositoryPathResolver {

	/**
	 * @param entry repository entry to resolve
	 * @return a stable string identifier for the entry (for example repo-scoped path)
	 */
	String resolve(ConnectionEntry entry);
}
