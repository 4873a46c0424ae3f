package com.solrevex.extension.modelsimulator.tools;

import com.solrevex.gui.tools.ExtendedHTMLEditorKit;
import com.solrevex.tools.I18N;
import com.solrevex.tools.Tools;

import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Collection of utility methods for parsing resources.
 *
 *
 */
public enum ResourceTools {
	/**
	 * An enum with no constants cannot be instantiated, so only the static members are usable.
	 */
	;// Only static methods

	/**
	 * Resource prefixes for the Model Simulator resources
	 */
	public static final String MODEL_SIMULATOR_RESOURCE_PREFIX = "com/solrevex/extension/modelsimulator/resources/";

	/**
	 * Resource prefixes for the Turbo Prep specific resources of the Model Simulator
	 */
	public static final String MODEL_SIMULATOR_TP_RESOURCE_PREFIX = "com/solrevex/extension/modelsimulator/resources/turbo_prep/";

	/**
	 * Encapsulates the URL for a resource.
	 */
	public static class ResourceUrl {

		private final URL specificUrl;
		private final String baseResourcePath;
		private URL baseUrl;
		private boolean noLookup;

		/**
		 * For a specific URL the base stays null until getBaseUrl looks it up; otherwise the given
		 * URL serves as both specific and base URL, and a null one marks the lookup as done.
		 */
		private ResourceUrl(URL resourceUrl, String baseResourcePath, boolean isSpecific) {
			this.specificUrl = resourceUrl;
			this.baseResourcePath = baseResourcePath;
			if (!isSpecific) {
				baseUrl = resourceUrl;
				noLookup = resourceUrl == null;
			}
		}

		/**
		 * The language specific URL or {@code null} if no language specific resource was found.
		 */
		public URL getSpecificUrl() {
			return specificUrl;
		}

		/**
		 * The general base URL.
		 */
		public synchronized URL getBaseUrl() {
			// noLookup limits the lookup to one attempt, even when it finds nothing;
			// synchronization keeps concurrent callers from both looking up.
			if (baseUrl == null && !noLookup) {
				baseUrl = Tools.getResource(baseResourcePath);
				noLookup = true;
			}
			return baseUrl;
		}
	}

	/**
	 * Used to lookup resources. Returns the URL to the resource, will consider current i18n locale (e.g. fr/resource.html).
	 * If no file for current locale was found, the method will choose the path without the language prefix, eg. "data/resource.txt".
	 * <p>
	 * Do not add a leading '/'
	 *
	 * @param resourcePrefix
	 * 		the prefix of the resource, do not add a leading '/'
	 * @param resourceName
	 * 		the name of the resource
	 * @param languageSpecific
	 * 		if {@code true} localized resources are taken into account, else no lookups for resources with their
	 * 		language tag will be done
	 * @return the urls of the resource, never {@code null}
	 */
	public static ResourceUrl getBaseAndResourceUrls(String resourcePrefix, String resourceName, boolean languageSpecific) {
		// The prefix is concatenated directly, so it must end with '/', as both prefix constants
		// do.
		final String relativePath = resourcePrefix + resourceName;
		if (languageSpecific) {
			// Candidate locales go from most to least specific, so "fr-CA/" is tried before "fr/",
			// and the first existing file wins.
			for (Locale possibleLocale : LANGUAGE_CONTROL.getCandidateLocales("", I18N.getI18nLocale())) {
				final String languageTag = possibleLocale.toLanguageTag();
				if (!languageTag.isBlank()) {
					URL resource = Tools.getResource(languageTag + "/" + relativePath);
					if (resource != null) {
						return new ResourceUrl(resource, relativePath, true);
					}
				}
			}
		}
		// The fallback path has no language prefix; its URL may be null, but the returned object
		// never is.
		return new ResourceUrl(Tools.getResource(relativePath), relativePath, false);
	}

	/**
	 * Creates an {@link ExtendedHTMLEditorKit} which respects the specified {@code baseURLRef}.
	 *
	 * @param baseURLRef
	 * 		the base AtomicReference to be used, not {@code null}
	 */
	public static ExtendedHTMLEditorKit createEditorKitWithBaseUrl(AtomicReference<URL> baseURLRef) {
		return new HTMLEditorKitWithBaseUrl(baseURLRef);
	}

	/**
	 * Although declared last, this is initialized with the class, before any static method can use
	 * it.
	 */
	private static final ResourceBundle.Control LANGUAGE_CONTROL = ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_DEFAULT);
}
