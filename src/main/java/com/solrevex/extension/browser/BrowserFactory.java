package com.solrevex.extension.browser;

import com.solrevex.SolreVex;
import com.solrevex.extension.browser.util.BrowserUtilities;
import com.solrevex.settings.Settings;
import com.solrevex.tools.DirectoryService;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.PlatformUtilities;
import com.solrevex.tools.SecurityTools;
import com.solrevex.tools.ShutdownHooks;
import com.solrevex.tools.SystemInfoUtilities;
import com.solrevex.tools.usagestats.ActionStatisticsCollector;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.engine.event.EngineCrashed;
import com.teamdev.jxbrowser.event.Subscription;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Helper class that takes care of creation and initialization of a new {@link Browser}.
 *
 */
public final class BrowserFactory {

	/**
	 * parameter key of the HTML5 safe mode flag
	 */
	static final String PROPERTY_SOLREVEX_GUI_HTML5_SAFEMODE = "solrevex.gui.html5.safemode";

	/**
	 * Fair lock shared by createBrowser and createEngine, so engine and browser creation never
	 * overlap. It must stay reentrant because createBrowser calls createEngine while already
	 * holding it. Fairness hands the lock to waiting threads in arrival order.
	 */
	private static final ReentrantLock LOCK = new ReentrantLock(true);

	private static final String USER_SUBDIR_HARDWARE_ACCELERATED = "hw_acc";
	private static final String USER_SUBDIR_OFFSCREEN = "off_screen";

	// default timeouts and limits
	private static final String IPC_WAIT_TIMEOUT = "jxbrowser.await.timeout.seconds";
	private static final String CHRASH_DUMP_DIR_PROPERTY = "jxbrowser.crash.dmp.dir";
	private static final String JXBROWSER_DEFAULT_LOAD_TIMEOUT = "jxbrowser.navigation.timeout.seconds";
	private static final int JXBROWSER_DEFAULT_LOAD_TIMEOUT_SECONDS = 30;

	// JxBrowser logging
	private static final String JXBROWSER_LOG_LEVEL = "jxbrowser.logging.level";
	private static final String JXBROWSER_LOG_FILE = "jxbrowser.logging.file";

	// Chromium properties
	private static final String CHROMIUM_GOOGLE_TRAFFIC_OFF_SWITCH = "--disable-google-traffic";

	private static final String LICENSE_KEY = "YOUR_JXBROWSER_LICENSE_KEY";
	private static final String INSTALLED_JX_BROWSER_PREFIX = "jxBrowser" + PlatformUtilities.getJxVersion() + "-";

	// statics

	private static final AtomicBoolean INITIALIZED = new AtomicBoolean(false);
	private static final Set<String> EXISTING_ENGINE_NAMES = Collections.synchronizedSet(new HashSet<>());
	private static final Set<Browser> OPEN_BROWSERS = Collections.synchronizedSet(new LinkedHashSet<>());
	/**
	 * One thread with an unbounded queue, so closes run one at a time in submission order. The
	 * thread is a daemon so pending closes never keep the JVM alive.
	 */
	private static final ExecutorService CLOSE_SERVICE = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
			runnable -> {
				Thread thread = new Thread(runnable, "JxBrowser Terminator");
				thread.setDaemon(true);
				thread.setUncaughtExceptionHandler((failedThread, exception) -> LogService.getRoot().log(Level.SEVERE, "Uncaught exception in JxBrowser Terminator thread!", exception));
				return thread;
			});

	//hardware and software engines to distribute between (hardware is more efficient and more versatile but jx browser crashes...)
	// all derived from one cache path, created per start
	private static volatile Engine ENGINE_HARDWARE_ACCELERATED;
	private static volatile Engine ENGINE_OFFSCREEN;

	private static volatile Path CACHE_PATH;
	private static volatile Path CHROMIUM_DIR_PATH;


	private BrowserFactory() {
		// hide util constructor
		throw new UnsupportedOperationException("Factory, cannot be instantiated.");
	}

	/**
	 * Initializes all internal fields and creates the main engines.
	 */
	public static synchronized void init() {
		// Only a fully successful run sets INITIALIZED, so after a failure the next createBrowser
		// call tries again.
		if (!INITIALIZED.get()) {

			try {
				Path internalCacheBrowserDir = DirectoryService.resolveInternalCacheDir(DirectoryService.INTERNAL_CACHE_BROWSER);
				Path installedBrowserDir = getPlatformDependentBrowserFolder();
				// Random subfolder, so each start gets its own cache root. The shutdown hook below
				// deletes it again.
				CACHE_PATH = internalCacheBrowserDir.resolve(UUID.randomUUID().toString());
				CHROMIUM_DIR_PATH = installedBrowserDir.toAbsolutePath();

				// configure

				// environment variables
				System.setProperty(CHRASH_DUMP_DIR_PROPERTY, SolreVex.getDisplayVersion().isDevelopmentBuild() ? internalCacheBrowserDir.toAbsolutePath().toString() : "");

				// have to register jx brrowser specific system properties before creating the engine construction
				// seconds
				System.setProperty(IPC_WAIT_TIMEOUT, "" + JXBROWSER_DEFAULT_LOAD_TIMEOUT_SECONDS);
				System.setProperty(JXBROWSER_DEFAULT_LOAD_TIMEOUT, String.valueOf(JXBROWSER_DEFAULT_LOAD_TIMEOUT_SECONDS));
				// A level already given as a system property wins; otherwise debug mode selects
				// ALL and anything else selects INFO.
				if (System.getProperty(JXBROWSER_LOG_LEVEL) == null) {
					System.setProperty(JXBROWSER_LOG_LEVEL, Boolean.parseBoolean(Settings.getSetting("solrevex.general.debugmode")) ? "ALL" : "INFO");
				}
				System.setProperty(JXBROWSER_LOG_FILE, internalCacheBrowserDir.resolve("browser-general.log").toString());

				// base engine needs absolute cache path and debug on crashes
				EngineOptions.Builder engineOptionsBuilderHw = EngineOptions.newBuilder(RenderingMode.HARDWARE_ACCELERATED);
				BrowserUtilities.prepareResourceURLLoading(engineOptionsBuilderHw, false, true, Collections.emptyMap());

				ENGINE_HARDWARE_ACCELERATED = createEngine(engineOptionsBuilderHw, USER_SUBDIR_HARDWARE_ACCELERATED);
				Engine initialHwEngine = ENGINE_HARDWARE_ACCELERATED;
				// This listener replaces the field with a new engine of the same mode. The
				// listener is attached only to the engine created here.
				Subscription engineHwCrashSubscription = ENGINE_HARDWARE_ACCELERATED.on(EngineCrashed.class, event -> {
					int exitCode = event.exitCode();
					IllegalStateException crashException = new IllegalStateException("Engine HARDWARE_ACCELERATED" + " crashed: (" + exitCode + ")");
					ActionStatisticsCollector.getInstance().logHTML5VisualizationBrowserException(crashException);
					LogService.getRoot().log(Level.SEVERE, "HTML5 Browser hardware engine crashed, restarting!", crashException);
					LOCK.lock();
					try {
						if (ENGINE_HARDWARE_ACCELERATED == initialHwEngine) {
							EngineOptions.Builder engineOptionsBuilder = EngineOptions.newBuilder(RenderingMode.HARDWARE_ACCELERATED);
							BrowserUtilities.prepareResourceURLLoading(engineOptionsBuilder, false, true, Collections.emptyMap());

							ENGINE_HARDWARE_ACCELERATED = createEngine(engineOptionsBuilder, USER_SUBDIR_HARDWARE_ACCELERATED);
						}
					} finally {
						LOCK.unlock();
					}
				});

				EngineOptions.Builder engineOptionsBuilderOff = EngineOptions.newBuilder(RenderingMode.OFF_SCREEN);
				BrowserUtilities.prepareResourceURLLoading(engineOptionsBuilderOff, false, true, Collections.emptyMap());
				ENGINE_OFFSCREEN = createEngine(engineOptionsBuilderOff, USER_SUBDIR_OFFSCREEN);
				Engine initialOffscreenEngine = ENGINE_OFFSCREEN;
				Subscription engineOffscreenCrashSubscription = ENGINE_OFFSCREEN.on(EngineCrashed.class, event -> {
					int exitCode = event.exitCode();
					IllegalStateException crashException = new IllegalStateException("Engine OFFSCREEN crashed: (" + exitCode + ")");
					ActionStatisticsCollector.getInstance().logHTML5VisualizationBrowserException(crashException);
					LogService.getRoot().log(Level.SEVERE, "HTML5 Browser offscreen engine crashed, restarting!", crashException);
					LOCK.lock();
					try {
						if (ENGINE_OFFSCREEN == initialOffscreenEngine) {
							EngineOptions.Builder engineOptionsBuilder = EngineOptions.newBuilder(RenderingMode.OFF_SCREEN);
							BrowserUtilities.prepareResourceURLLoading(engineOptionsBuilder, false, true, Collections.emptyMap());

							// only create new, task pane should relaunch the rest
							ENGINE_OFFSCREEN = createEngine(engineOptionsBuilder, USER_SUBDIR_OFFSCREEN);
						}
					} finally {
						LOCK.unlock();
					}
				});

				// Deleting CACHE_PATH removes the data directories of all engines, including ones
				// re-created after crashes.
				ShutdownHooks.addShutdownHook(() -> {
					// cleanup: clear cache
					FileUtils.deleteQuietly(CACHE_PATH.toFile());
					engineHwCrashSubscription.unsubscribe();
					engineOffscreenCrashSubscription.unsubscribe();
				});

				INITIALIZED.set(true);
			} catch (Exception e) {
				LogService.getRoot().log(Level.SEVERE,
						"Failed to initialize the Browser, HTML5 components might not be available!", e);
			}

		}
	}

	/**
	 * @return {@code true} if this browser environment has been initialized, {@code false} otherwise
	 */
	public static boolean isInitialized() {
		return INITIALIZED.get();
	}

	/**
	 * Factory method to create a new {@link Browser} instance. Make sure to call {@link #closeAsync(Browser)} when the
	 * object is not needed anymore.
	 * <p>
	 * The mode will depend on the {@link #PROPERTY_SOLREVEX_GUI_HTML5_SAFEMODE} flag. If this flag is set to {@code true}, then
	 * an {@link RenderingMode#OFF_SCREEN} browser is created which will be slightly slower, but more crash resistant than the default {@link RenderingMode#HARDWARE_ACCELERATED} browser.
	 * </p>
	 *
	 * @return the newly created and initialized instance
	 */
	public static Browser createBrowser() {
		// parseBoolean turns a missing value, or anything but "true" in any case, into false,
		// which means hardware accelerated.
		return createBrowser(Boolean.parseBoolean(ParameterService.getParameterValue(PROPERTY_SOLREVEX_GUI_HTML5_SAFEMODE)) ? RenderingMode.OFF_SCREEN : RenderingMode.HARDWARE_ACCELERATED);
	}

	/**
	 * Factory method to create a new {@link Browser} instance. Make sure to call {@link #closeAsync(Browser)} when the
	 * object is not needed anymore.
	 * <p>
	 * Note: The mode will depend on the {@link #PROPERTY_SOLREVEX_GUI_HTML5_SAFEMODE} flag - even if hardware accelerated is
	 * requested, it might be overridden to a software solution if safe mode is enabled.
	 * </p>
	 *
	 * @param renderingMode defines which {@link RenderingMode} to use
	 * @return the newly created and initialized instance
	 */
	public static Browser createBrowser(RenderingMode renderingMode) {
		if (!isInitialized()) {
			init();
			if (!isInitialized()) {
				throw new IllegalStateException("Browser could not be initialized, HTML5 components are not available!");
			}
		}

		// safe mode = only off_screen
		if (renderingMode == RenderingMode.HARDWARE_ACCELERATED && Boolean.parseBoolean(ParameterService.getParameterValue(PROPERTY_SOLREVEX_GUI_HTML5_SAFEMODE))) {
			LogService.getRoot().log(Level.INFO, "HTML5 safe mode enabled. Creating slower offscreen browser instead of requested hardware accelerated browser.");
			renderingMode = RenderingMode.OFF_SCREEN;
		}

		// Held across the engine swap so two threads cannot both replace a dead engine.
		// createEngine re-acquires it reentrantly.
		LOCK.lock();
		try {
			switch (renderingMode) {
				case OFF_SCREEN:
					try {
						Browser newBrowser = ENGINE_OFFSCREEN.newBrowser();
						registerBrowser(newBrowser);
						return newBrowser;
					} catch (IllegalStateException e) {
						// engine died
						EngineOptions.Builder engineOptionsBuilder = EngineOptions.newBuilder(RenderingMode.OFF_SCREEN);
						BrowserUtilities.prepareResourceURLLoading(engineOptionsBuilder, false, true, Collections.emptyMap());

						// only create new, task pane should relaunch the rest
						ENGINE_OFFSCREEN = createEngine(engineOptionsBuilder, USER_SUBDIR_OFFSCREEN);
						Browser newBrowser = ENGINE_OFFSCREEN.newBrowser();
						registerBrowser(newBrowser);
						return newBrowser;
					}
				case HARDWARE_ACCELERATED:
				// Any other rendering mode falls through to the hardware accelerated engine.
				default:
					try {
						Browser newBrowser = ENGINE_HARDWARE_ACCELERATED.newBrowser();
						registerBrowser(newBrowser);
						return newBrowser;
					} catch (IllegalStateException e) {
						// engine died
						EngineOptions.Builder engineOptionsBuilder = EngineOptions.newBuilder(RenderingMode.HARDWARE_ACCELERATED);
						BrowserUtilities.prepareResourceURLLoading(engineOptionsBuilder, false, true, Collections.emptyMap());

						// only create new, task pane should relaunch the rest
						ENGINE_HARDWARE_ACCELERATED = createEngine(engineOptionsBuilder, USER_SUBDIR_HARDWARE_ACCELERATED);
						Browser newBrowser = ENGINE_HARDWARE_ACCELERATED.newBrowser();
						registerBrowser(newBrowser);
						return newBrowser;
					}
			}
		} finally {
			LOCK.unlock();
		}
	}

	/**
	 * Register a new browser. Make sure to call this method if you create a new {@link Browser} from an existing {@link
	 * Engine}. Otherwise, debug options might be unavailable.
	 *
	 * @param browser the new browser; should not be {@code null}
	 */
	public static void registerBrowser(Browser browser) {
		// Adding the same browser twice has no effect, since this is a set.
		OPEN_BROWSERS.add(browser);
	}

	/**
	 * For all known Browser instances contained in this extension, returns the DebugProvider that opens the debug window. An empty set if no browsers were created or all have been closed.
	 *
	 * @return the set of debug providers of all known Browser instances
	 */
	public static Set<DebugProvider> getDebugProviders() {
		// Checked before any browser is exposed.
		SecurityTools.requireInternalPermission();
		Set<DebugProvider> providers = new HashSet<>();
		// A synchronized set must be locked by hand while iterating, or concurrent add and remove
		// calls would break the iteration.
		synchronized (OPEN_BROWSERS) {
			OPEN_BROWSERS.forEach(browser -> {
				// Mutable holder so the lambda below can replace the title. A null or blank title
				// falls back to the main frame name.
				AtomicReference<String> title = new AtomicReference<>(browser.title());
				if (StringUtils.trimToEmpty(title.get()).isEmpty()) {
					browser.mainFrame().ifPresent(frame -> title.set(frame.name()));
				}
				// DebugProvider does not override equals, so browsers sharing a title still yield
				// separate entries.
				providers.add(new DebugProvider(title.get(), () -> {
					browser.devTools().show();
					return null;
				}));
			});
		}
		return providers;

	}

	/**
	 * Creates an engine that uses the given {@link EngineOptions.Builder} and sets the name of the sub directory for all cached data
	 * <p>
	 * Note: This method wraps {@link Engine#newInstance(EngineOptions)}. Do not dispose the Engine directly, but use {@link #closeAsync(Engine)} instead!
	 * </p>
	 *
	 * @param engineOptionsBuilder builder for the options of this kind of engine; must not be null
	 * @param name            name of the sub directory for all cached data of this engine
	 * @return the new engine
	 * @throws IllegalArgumentException on invalid input values
	 */
	public static Engine createEngine(EngineOptions.Builder engineOptionsBuilder, String name) {
		if (engineOptionsBuilder == null) {
			throw new IllegalArgumentException("engineOptions must not be null!");
		}
		String finalName = name;
		// make name unique
		synchronized (EXISTING_ENGINE_NAMES) {
			// A taken name gets a counter suffix: if "hw_acc" exists, "hw_acc 2" is tried, then
			// "hw_acc 3", and so on. Names are never removed, so every engine re-created after a
			// crash gets a fresh user data directory.
			if (EXISTING_ENGINE_NAMES.contains(finalName)) {
				int i = 2;
				for (; EXISTING_ENGINE_NAMES.contains(finalName); finalName = name + " " + i++) {
					;
				}
			}
			EXISTING_ENGINE_NAMES.add(finalName);
		}
		// sanitize option builder
		try {
			// Requires init to have set CACHE_PATH. If the directories cannot be created, only a
			// warning is logged and the engine is built without a user data directory.
			String userDataDirPath = CACHE_PATH.resolve(finalName).toString();
			createDirectories(userDataDirPath);
			engineOptionsBuilder.userDataDir(Paths.get(userDataDirPath));
		} catch (IOException e) {
			LogService.getRoot().log(Level.WARNING, "Could not create user data dir for new engine " + finalName, e);
		}

		// change license
		engineOptionsBuilder.licenseKey(LICENSE_KEY);

		//Chromium features
		engineOptionsBuilder.addSwitch(CHROMIUM_GOOGLE_TRAFFIC_OFF_SWITCH);
		engineOptionsBuilder.chromiumDir(CHROMIUM_DIR_PATH);
		engineOptionsBuilder.enableIncognito();

		// lock jx browser to prevent crashes from messing up the initialization
		LOCK.lock();
		try {
			// add engine
			Engine newEngine = Engine.newInstance(engineOptionsBuilder.build());
			ShutdownHooks.addShutdownHook(newEngine::close);
			return newEngine;
		} finally {
			LOCK.unlock();
		}
	}

	/**
	 * Asynchronously disposes the given Engine. Does not do anything if the given attribute is null.
	 *
	 * @param engine the Engine to close
	 */
	public static void closeAsync(Engine engine) {
		if (engine == null) {
			return;
		}
		CLOSE_SERVICE.submit(() -> {
			// Browsers are removed first so getDebugProviders stops listing them before the engine
			// goes away.
			for (Browser browser : engine.browsers()) {
				OPEN_BROWSERS.remove(browser);
			}
			closeNow(engine);
		});
	}

	/**
	 * Asynchronously disposes the given Browser. Do <b>NOT</b> use a closed Browser afterwards. Does nothing if the given attribute is null.
	 *
	 * @param browser the Browser to close
	 */
	public static void closeAsync(Browser browser) {
		if (browser == null) {
			return;
		}
		CLOSE_SERVICE.submit(() -> {
			OPEN_BROWSERS.remove(browser);
			closeNow(browser);
		});
	}

	/**
	 * Just closes the given engine. Does not remove it from the current list. Handles all exceptions, even fatal ones, to ensure it does not bother the thread.
	 *
	 * @param engine the engine to dispose
	 */
	private static void closeNow(Engine engine) {
		// Catching Throwable keeps the single terminator thread alive for later close tasks.
		AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
			try {
				engine.close();
			} catch (Throwable t) {
				// something very bad happened (e.g. NoSuchMethodError)
				LogService.getRoot().log(Level.SEVERE, "Failed to close engine.", t);
			}
			return null;
		});

	}

	/**
	 * Just stops the browser and closes. Does not remove it from the current list. Handles all exceptions, even fatal ones, to ensure it does not bother the thread.
	 *
	 * @param browser the Browser to close
	 */
	private static void closeNow(Browser browser) {
		AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
			try {
				// Navigation is stopped before closing.
				browser.navigation().stop();
				browser.close();
			} catch (Throwable t) {
				// something very bad happened (e.g. NoSuchMethodError)
				LogService.getRoot().log(Level.SEVERE, "Failed to close browser.", t);
			}
			return null;
		});

	}

	/**
	 * Pre-creates and ensures that the sub directories inside the user data dir (as well as the user data dir itself) exist.
	 *
	 * @param userDataDirPath the absolute data path
	 * @throws IOException if at least the data path could not be created
	 */
	private static void createDirectories(String userDataDirPath) throws IOException {
		// createDirectories also creates missing parents, so the user data dir itself is created,
		// and existing folders are accepted.
		Path userDataDir = Paths.get(userDataDirPath);
		Files.createDirectories(userDataDir.resolve("blob_storage"));
		Files.createDirectories(userDataDir.resolve("Cache"));
		Files.createDirectories(userDataDir.resolve("GPUCache"));
		Files.createDirectories(userDataDir.resolve("Memory"));
		Files.createDirectories(userDataDir.resolve("Safe Browsing"));
		Files.createDirectories(userDataDir.resolve("Sync Data"));
	}

	/**
	 * Resolves the folder of the chromium browser, which depends on the OS.
	 * <p>
	 * Note: On OSX, the internal browser cache directory is used; otherwise the OS specific folder inside the "bin" installation folder.
	 * </p>
	 * @return the platform dependent path to the browser snapshot
	 * @throws IOException if the folder could not be resolved
	 */
	private static Path getPlatformDependentBrowserFolder() throws IOException {
		// On OSX the Chromium folder is the same internal cache dir that holds the per-start cache
		// folders.
		if (SystemInfoUtilities.getOperatingSystem() == SystemInfoUtilities.OperatingSystem.OSX) {
			// use browser folder in cache
			return DirectoryService.resolveInternalCacheDir(DirectoryService.INTERNAL_CACHE_BROWSER);
		}
		// use bin folder otherwise
		return DirectoryService.resolveInstallationDir("bin", getInstalledBrowserFolderName());
	}

	/**
	 * Builds the installed browser folder name from the version prefix and the OS
	 *
	 * @return the folder name of the installed browser
	 */
	private static String getInstalledBrowserFolderName() {
		String folderName = INSTALLED_JX_BROWSER_PREFIX;
		// Every OS other than Windows and OSX gets the Linux64 folder, for example the prefix
		// followed by "Linux64".
		switch (SystemInfoUtilities.getOperatingSystem()) {
			case WINDOWS:
				folderName += "Win64";
				break;
			case OSX:
				folderName += "Osx";
				break;
			default:
				folderName += "Linux64";
				break;
		}

		return folderName;
	}
}
