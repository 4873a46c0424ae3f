package com.solrevex.extension.browser.util;

import com.solrevex.SolreVex;
import com.solrevex.gui.ApplicationFrame;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.tools.FileUtils;
import com.solrevex.tools.FunctionWithThrowable;
import com.solrevex.tools.LogService;
import com.solrevex.tools.RMUrlHandler;
import com.solrevex.tools.Tools;
import com.solrevex.tools.ValidationUtilV2;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.browser.callback.StartDownloadCallback;
import com.teamdev.jxbrowser.download.DownloadTarget;
import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.navigation.callback.StartNavigationCallback;
import com.teamdev.jxbrowser.net.HttpHeader;
import com.teamdev.jxbrowser.net.HttpStatus;
import com.teamdev.jxbrowser.net.Scheme;
import com.teamdev.jxbrowser.net.UrlRequestJob;
import com.teamdev.jxbrowser.net.callback.InterceptUrlRequestCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.logging.Level;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Provides utility functions which are needed in many views using a browser.
 *
 */
public final class BrowserUtilities {

	/**
	 * Indicates the development mode
	 */
	public static final boolean WEBAPP_DEVELOPMENT_ACTIVATED = Boolean.parseBoolean(System.getProperty("webappDevMode"));

	private static final Scheme HTTP = Scheme.HTTP;
	private static final Scheme HTTPS = Scheme.HTTPS;
	private static final Scheme RESOURCES = Scheme.of("resources");
	private static final Scheme LIVE_RELOAD = Scheme.of("livereload");

	/**
	 * the HTML Loader key
	 */
	public static final String HTML_LOADER_KEY = "htmlloader";
	private static final Scheme HTML_LOADER = Scheme.of(HTML_LOADER_KEY);

	private static final String PROTOCOL_SUFFIX = "://";
	private static final String MIME_TYPE_TEXT_PLAIN = "text/plain";

	/**
	 * loadHTML writes this map and the scheme handler drains it, possibly from different threads.
	 */
	private static final Map<UUID, String> HTML_LOAD_MAP = new ConcurrentHashMap<>(10);

	/**
	 * This map is filled only in the static block and is only read afterwards.
	 */
	private static final Map<String, String> MIME_TYPES_FROM_SUFFIX = new HashMap<>();

	static {
		// static mime types
		MIME_TYPES_FROM_SUFFIX.put("html", "text/html");
		MIME_TYPES_FROM_SUFFIX.put("css", "text/css");
		MIME_TYPES_FROM_SUFFIX.put("js", "text/javascript");
		MIME_TYPES_FROM_SUFFIX.put("png", "image/png");
		MIME_TYPES_FROM_SUFFIX.put("jpg", "image/jpeg");
		MIME_TYPES_FROM_SUFFIX.put("jpeg", "image/jpeg");
	}

	/**
	 * Forbid creating instances - Constructor throws an {@link UnsupportedOperationException} when called.
	 *
	 * @throws UnsupportedOperationException
	 * 		always
	 */
	private BrowserUtilities() {
		throw new UnsupportedOperationException("Utility class, cannot instantiate!");
	}


	/**
	 * Prepares the given engine builder for loading resources. This will intercept urls for the schemes
	 * {@code "http://"}, {@code "https://"}, {@code "resources://"}, {@code "livereload://"} and {@code "htmlloader://"}.
	 * Http(s) urls are blocked unless {@code allowHttpResources} is {@code true}, {@code "resources://"} urls are only
	 * served if {@code includeInternalResources} is {@code true}, and {@code "livereload://"} urls are only served if
	 * {@link #WEBAPP_DEVELOPMENT_ACTIVATED} is set.
	 *
	 * @param engineOptionsBuilder
	 * 		the engine options builder to be extended
	 * @param allowHttpResources
	 * 		indicate, if http resources should be allowed to be loaded (blocked if {@code false})
	 * @param includeInternalResources
	 * 		indicate, if internal resources should be allowed to be loaded (blocked if {@code false})
	 * @param customInterceptors
	 * 		a map of custom interceptors, keyed by url prefixes ending in {@code "://"}, which are used for urls
	 * 		not handled by the default interceptors
	 */
	public static void prepareResourceURLLoading(EngineOptions.Builder engineOptionsBuilder, boolean allowHttpResources,
												 boolean includeInternalResources,
												 Map<String, FunctionWithThrowable<String, InputStream, IOException>> customInterceptors) {
		// A null builder fails here, before any scheme is added.
		if (engineOptionsBuilder == null) {
			throw new IllegalArgumentException("engineOptionsBuilder must not be null!");
		}
		// Each scheme gets its own lambda so that createResponse knows which scheme matched. All
		// five share the same flags and interceptor map.
		engineOptionsBuilder.addScheme(HTTP, params -> createResponse(HTTP, params, allowHttpResources,
				includeInternalResources, customInterceptors));
		engineOptionsBuilder.addScheme(HTTPS, params -> createResponse(HTTPS, params, allowHttpResources,
				includeInternalResources, customInterceptors));
		engineOptionsBuilder.addScheme(RESOURCES, params -> createResponse(RESOURCES, params, allowHttpResources,
				includeInternalResources, customInterceptors));
		engineOptionsBuilder.addScheme(LIVE_RELOAD, params -> createResponse(LIVE_RELOAD, params, allowHttpResources,
				includeInternalResources, customInterceptors));
		engineOptionsBuilder.addScheme(HTML_LOADER, params -> createResponse(HTML_LOADER, params, allowHttpResources,
				includeInternalResources, customInterceptors));
	}

	/**
	 * Registers a new java callback object on the given browser. This object will be available through javascript inside
	 * the browser under the provided name.
	 *
	 * @param browser
	 * 		the browser to be extended
	 * @param name
	 * 		the name in javascript
	 * @param object
	 * 		the java object to be made available
	 */
	public static void registerJavaCallbackObject(Browser browser, String name, Object object) {
		if (browser == null) {
			throw new IllegalArgumentException("browser must not be null!");
		}
		if (name == null) {
			throw new IllegalArgumentException("name must not be null!");
		}
		// set replaces any InjectJsCallback already on this browser, so a later call overrides an
		// earlier registration. The callback runs for every frame load, so the object is put on
		// each new window.
		browser.set(InjectJsCallback.class, (InjectJsCallback) params -> {
			JsObject window = (JsObject) params.frame().executeJavaScript("window");
			if (window != null) {
				if (!window.putProperty(name, object)) {
					LogService.getRoot().log(Level.WARNING, "Cannot register java callback object, call was not successful!");
				}
			} else {
				LogService.getRoot().log(Level.WARNING, "Cannot register java callback object, window was null!");
			}
			// The page load continues even when the injection failed.
			return InjectJsCallback.Response.proceed();
		});
	}

	/**
	 * Adds a new navigation handler to the given browser. Navigation to {@code "htmlloader"} urls is started,
	 * all other urls are passed to the {@link RMUrlHandler} and the navigation inside the browser is ignored.
	 *
	 * @param browser
	 * 		the browser to be extended
	 */
	public static void addRmUrlHandler(Browser browser) {
		if (browser == null) {
			throw new IllegalArgumentException("browser must not be null!");
		}
		browser.navigation().set(StartNavigationCallback.class, params -> {
			// This is a prefix test on the raw URL text. Any URL starting with "htmlloader" is
			// loaded in the browser, and every other URL, http included, goes to RMUrlHandler
			// instead.
			if (params.url().startsWith(HTML_LOADER_KEY)) {
				return StartNavigationCallback.Response.start();
			}
			RMUrlHandler.handleUrl(params.url());
			return StartNavigationCallback.Response.ignore();
		});
	}


	/**
	 * Loads HTML text from a String
	 *
	 * @param browser
	 * 		browser to load the html text into it
	 * @param html
	 * 		text to load
	 */
	public static void loadHTML(Browser browser, String html) {
		ValidationUtilV2.requireNonNull(browser, "browser");
		ValidationUtilV2.requireNonNull(html, "html");
		UUID key = UUID.randomUUID();
		// The entry only leaves the map when the htmlloader request for this key is served. A key
		// that is never requested stays in the map.
		HTML_LOAD_MAP.put(key, html);
		browser.navigation().loadUrl(HTML_LOADER_KEY + "://" + key);
	}

	/**
	 * Add a download callback, which uses the {@code SwingTools.chooseFile} function to download to the final location.
	 *
	 * @param browser
	 * 		the browser to use this function for
	 * @param i18nKey
	 * 		the i18nKey of the file chooser
	 * @param successfulDownloadCallback
	 * 		optional callback, which is called with the file suffix when a download to the chosen file was started
	 */
	public static void handleDownloads(Browser browser, String i18nKey, Consumer<String> successfulDownloadCallback) {
		ValidationUtilV2.requireNonNull(browser, "browser");
		ValidationUtilV2.requireNonEmptyString(i18nKey, "i18nKey");
		browser.set(StartDownloadCallback.class, (params, tell) -> {
			DownloadTarget downloadTarget = params.download().target();
			String fileName = downloadTarget.suggestedFileName();
			Path destinationPath = Paths.get(fileName);
			String finalSuffix = FileUtils.getSuffixFromFilename(fileName);
			AtomicReference<File> selectedFile = new AtomicReference<>(null);
			try {
				// The chooser is opened on the event dispatch thread, and this download callback
				// blocks until the user has chosen. The AtomicReference carries the result out of
				// the lambda.
				SwingUtilities.invokeAndWait(() -> selectedFile.set(SwingTools.chooseFile(ApplicationFrame.getApplicationFrame(), i18nKey, destinationPath.toFile(), false, finalSuffix, "")));
				if (selectedFile.get() != null && selectedFile.get().exists()) {
					int returnVal = SwingTools.showConfirmDialog("overwrite", JOptionPane
					.YES_NO_OPTION, selectedFile.get().getName());
					if (returnVal != JOptionPane.YES_OPTION) {
						// Declining to overwrite leaves no file selected, so the download is
						// cancelled.
						selectedFile.set(null);
					}
				}
			} catch (InterruptedException e) {
				// The interrupt flag is restored. With no file selected, the download is then
				// cancelled.
				Thread.currentThread().interrupt();
			} catch (InvocationTargetException e) {
				LogService.getRoot().log(Level.WARNING, "Failed to download.", e);
			}
			if (selectedFile.get() != null) {
				tell.download(selectedFile.get().toPath());
				if (successfulDownloadCallback != null) {
					// The suffix comes from the suggested name, not from the file the user picked.
					successfulDownloadCallback.accept(finalSuffix);
				}
			} else {
				tell.cancel();
			}
		});
	}

	private static UrlRequestJob createUrlRequestJob(InterceptUrlRequestCallback.Params params, String url,
													 String urlPrefix,
													 FunctionWithThrowable<String, InputStream, IOException> function) {
		// Every served resource gets a permissive CORS header, and its content type is taken from
		// the URL suffix.
		UrlRequestJob resourceLoadJob = params.newUrlRequestJob(UrlRequestJob.Options
				.newBuilder(HttpStatus.OK)
				.addHttpHeader(HttpHeader.of("Access-Control-Allow-Origin", "*"))
				.addHttpHeader(HttpHeader.of("Content-Type", getMimeType(url)))
				.build());

		String relativeResource = url.substring(urlPrefix.length());
		try {
			resourceLoadJob.write(Tools.readInputStream(function.applyWithException(relativeResource)));
		} catch (FileNotFoundException | NoSuchFileException e) {
			LogService.getRoot().log(Level.WARNING, "Cannot find requested resource " + relativeResource);
		} catch (IOException e) {
			LogService.getRoot().log(Level.WARNING, "Cannot load requested resource " + relativeResource, e);
		} finally {
			// The job is always completed, even on failure. Because the status was fixed as OK
			// when the job was created, a missing resource is answered with 200 and an empty body.
			resourceLoadJob.complete();
		}
		return resourceLoadJob;
	}

	private static String getMimeType(String url) {
		// The last dot in the whole URL decides the type, and the lookup is case sensitive.
		// "a/b.css" maps to text/css, but "b.css?v=1" gives "css?v=1" and "b.PNG" gives "PNG", so
		// both fall back to text/plain. A URL ending in a dot, or with no dot at all, also gets
		// text/plain.
		int suffixPos = url.lastIndexOf('.');
		String suffix;
		if (suffixPos >= 0 && url.length() > suffixPos + 1) {
			suffix = url.substring(suffixPos + 1);
		} else {
			suffix = null;
		}
		return MIME_TYPES_FROM_SUFFIX.getOrDefault(suffix, MIME_TYPE_TEXT_PLAIN);
	}

	/**
	 * Util function to interpret each url based on its {@link Scheme}.
	 *
	 * @param scheme
	 * 		the scheme of the request
	 * @param params
	 * 		the parameter
	 * @param allowHttpResources
	 * 		if set to {@code true}, HTTP request will be allowed
	 * @param includeInternalResources
	 * 		if set to {@code true}, internal resources will be available
	 * @param customInterceptors
	 * 		a map of custom interceptors, used for urls not handled by the default interceptors
	 * @return the decision how to handle the request
	 */
	private static InterceptUrlRequestCallback.Response createResponse(Scheme scheme,
																	   InterceptUrlRequestCallback.Params params,
																	   boolean allowHttpResources,
																	   boolean includeInternalResources,
																	   Map<String, FunctionWithThrowable<String, InputStream, IOException>> customInterceptors) {
		String url = params.urlRequest().url();
		if (url != null) {
			if (scheme == HTTP || scheme == HTTPS) {
				// allow http resources, i.e. files from web servers
				if (allowHttpResources) {
					return InterceptUrlRequestCallback.Response.proceed();
				}
				// A blocked http(s) request is answered with a completed 403 instead of reaching
				// the network.
				UrlRequestJob forbiddenJob = params.newUrlRequestJob(UrlRequestJob.Options.newBuilder(HttpStatus.FORBIDDEN)
						.build());
				// The job is completed before the response is returned, so the browser gets an
				// empty 403.
				forbiddenJob.complete();
				// log a warning only on snapshot versions, skipping Chromium's optimization guide requests
				if (SolreVex.getDisplayVersion().isSnapshot() && !url.contains("optimizationguide-pa.googleapis.com")) {
					LogService.getRoot().log(Level.WARNING, "Chromium tried to load web resource, forbidden: " + url);
				}
				return InterceptUrlRequestCallback.Response.intercept(forbiddenJob);
			} else if (scheme == RESOURCES) {
				if (includeInternalResources) {
					return InterceptUrlRequestCallback.Response.intercept(createUrlRequestJob(params, url, "resources://",
							new ResourcesProtocolInterceptor
									()));
				} else {
					LogService.getRoot().log(Level.WARNING, "Resource protocol not available resources://");
					// With internal resources disabled, the request is not intercepted but handed
					// back to the engine's default handling.
					return InterceptUrlRequestCallback.Response.proceed();
				}
			} else if (scheme == LIVE_RELOAD) {
				if (!BrowserUtilities.WEBAPP_DEVELOPMENT_ACTIVATED) {
					LogService.getRoot().log(Level.WARNING, "Livereload protocol not available livereload:// because "
							+ "webappDevMode not activated");
					// Without dev mode, livereload URLs are passed to the engine's default
					// handling the same way.
					return InterceptUrlRequestCallback.Response.proceed();
				} else {
					return InterceptUrlRequestCallback.Response.intercept(createUrlRequestJob(params, url, "livereload://",
							new LivereloadProtocolInterceptor()));
				}
			} else if (scheme == HTML_LOADER) {
				UrlRequestJob loadJob = params.newUrlRequestJob(UrlRequestJob.Options.newBuilder(HttpStatus.OK)
						.addHttpHeader(HttpHeader.of("Content-Type", "text/html"))
						.build());
				String key = url.substring(HTML_LOADER_KEY.length() + PROTOCOL_SUFFIX.length());
				if (key.endsWith("/")) {
					key = key.substring(0, key.length() - 1);
				}
				String html;
				try {
					UUID uuidKey = UUID.fromString(key);
					// remove makes every key single use. A second request for the same URL, such
					// as a reload, finds nothing and gets the 404 below.
					html = HTML_LOAD_MAP.remove(uuidKey);
				} catch (IllegalArgumentException e) {
					UrlRequestJob notFoundJob = params.newUrlRequestJob(UrlRequestJob.Options.newBuilder(HttpStatus.NOT_FOUND).build());
					notFoundJob.complete();
					return InterceptUrlRequestCallback.Response.intercept(notFoundJob);
				}
				if (html == null) {
					LogService.getRoot().log(Level.WARNING, "Failed to load HTML, was null!");
					UrlRequestJob notFoundJob = params.newUrlRequestJob(UrlRequestJob.Options.newBuilder(HttpStatus.NOT_FOUND).build());
					notFoundJob.complete();
					return InterceptUrlRequestCallback.Response.intercept(notFoundJob);
				}
				loadJob.write(html.getBytes(StandardCharsets.UTF_8));
				loadJob.complete();
				return InterceptUrlRequestCallback.Response.intercept(loadJob);
			} else {
				// Do we have a corresponding custom protocol?
				for (Map.Entry<String, FunctionWithThrowable<String, InputStream, IOException>> entry : customInterceptors.entrySet()) {
					String urlPrefix = entry.getKey();

					// Keys are only checked here while a request is handled, and only up to the
					// first match. A bad key therefore throws from inside the request callback.
					// When prefixes overlap, the map's iteration order picks the handler.
					if (!urlPrefix.endsWith(PROTOCOL_SUFFIX)) {
						throw new IllegalArgumentException("custom protocol handler key did not end in " + PROTOCOL_SUFFIX);
					}

					// If we have a matching handler, create a request job based on it
					if (url.startsWith(urlPrefix)) {
						UrlRequestJob resourceLoadJob = createUrlRequestJob(params, url, urlPrefix, entry.getValue());
						return InterceptUrlRequestCallback.Response.intercept(resourceLoadJob);
					}
				}
			}
			LogService.getRoot().log(Level.INFO, "Unknown resource protocol, allowing " + url);

			// Nothing we know yet, just proceed
			return InterceptUrlRequestCallback.Response.proceed();

		}
		return InterceptUrlRequestCallback.Response.proceed();
	}
}
