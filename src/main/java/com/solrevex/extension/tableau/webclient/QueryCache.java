/*
 * Caches Tableau site content URLs and project names, and fetches data source names without
 * caching. Each fetch opens a TableauClient, signs in, reads up to 250 entries and signs out; an
 * IOException is logged and gives an empty list. The single enum instance holds two small LRU
 * maps, and the cached methods are synchronized, so only one thread reads or fills them at a time.
 */
package com.solrevex.extension.tableau.webclient;

import com.solrevex.extension.tableau.webclient.TableauClient.Credentials;
import com.solrevex.tools.LogService;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public enum QueryCache {
	INSTANCE;

	private final static int MAX_CACHE_SIZE = 5;
	private final static int MAX_SITES      = 250;
	private final static int MAX_PROJECTS   = 250;

	private static class LruCache extends LinkedHashMap<String, List<String>> {

		private final int maxElements;

		LruCache(final int maxElements) {
			// The true flag orders entries by access, so a hit moves its key to the end and the
			// eldest entry is the least recently used.
			super(maxElements + 1, 1, true);
			this.maxElements = maxElements;
		}

		@Override
		protected boolean removeEldestEntry(final Map.Entry<String, List<String>> eldest) {
			// Runs after each insertion: with a limit of 5, adding a sixth key removes the least
			// recently used one.
			return size() > maxElements;
		}
	}


	private final Map<String, List<String>> siteCache = new LruCache(MAX_CACHE_SIZE);
	private final Map<String, List<String>> projectCache = new LruCache(MAX_CACHE_SIZE);


	/**
	 * The lambda runs only on a miss. Its result, including the empty list returned after an
	 * IOException, stays cached under that key until it is evicted.
	 */
	public synchronized List<String> tryGetContentUrls(final String endpoint, final Credentials credentials) {
		// Retrieves from cache if available, otherwise fetch from Tableau
		return siteCache.computeIfAbsent(String.format("%s|%s", endpoint, credentials.getIdentifier()), s -> fetchContentUrls(endpoint, credentials));
	}

	public synchronized List<String> tryGetProjects(final String endpoint, final Credentials credentials) {
		// Retrieves from cache if available, otherwise fetch from Tableau
		return projectCache.computeIfAbsent(String.format("%s|%s|%s", endpoint, credentials.getContentUrl(), credentials.getIdentifier()), s -> fetchProjects(endpoint, credentials));
	}
	/**
	 * With a project name, its ID is looked up first, and an empty ID aborts the call. With null,
	 * an empty ID is passed on. Any exception other than IOException is rethrown wrapped in a
	 * RuntimeException.
	 */
	public List<String> fetchDataSources(final String endpoint, final Credentials credentials, final String projectName){
		try (final TableauClient client = new TableauClient(endpoint)) {

			client.signIn(credentials);
			String projectID = "";
			if(projectName != null) {
				projectID = client.getProjectId(projectName);
				if (projectID.isEmpty()) {
					throw new Exception("Failed to find project ID");
				}
			}
			final List<String> dataSources = client.getHyperFilesInProject(projectID,MAX_PROJECTS);
			// If an earlier call throws, signOut is skipped, but try-with-resources still closes
			// the client.
			client.signOut();

			return dataSources;

		} catch (final IOException e) {
			LogService.getRoot().log(Level.WARNING, "Failed to fetch Data sources for Tableau user.");
			return Collections.emptyList();
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}

	private List<String> fetchContentUrls(final String endpoint, final Credentials credentials) {
		try (final TableauClient client = new TableauClient(endpoint)) {

			client.signIn(credentials);
			final List<String> sites = client.getSites(MAX_SITES);
			client.signOut();

			// Unmodifiable because the same list object is returned to every caller on a cache
			// hit.
			return Collections.unmodifiableList(sites);

		} catch (final IOException e) {
			LogService.getRoot().log(Level.WARNING, "Failed to fetch sites for Tableau user.");
			return Collections.emptyList();
		}
	}

	private List<String> fetchProjects(final String endpoint, final Credentials credentials) {
		try (final TableauClient client = new TableauClient(endpoint)) {

			client.signIn(credentials);
			final List<String> names = client.getProjects(MAX_PROJECTS);
			client.signOut();

			return Collections.unmodifiableList(names);

		} catch (final IOException e) {
			LogService.getRoot().log(Level.WARNING, "Failed to fetch projects for Tableau user.");
			return Collections.emptyList();
		}
	}
}
