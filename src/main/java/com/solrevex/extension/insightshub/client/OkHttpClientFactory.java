package com.solrevex.extension.insightshub.client;

import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Factory for creating properly configured {@link OkHttpClient} instances for Insights Hub API clients.
 *
 * <p>
 * This factory provides a centralized way to create OkHttp clients with consistent configuration across Insights Hub clients. It includes
 * HTTP logging setup for debugging purposes.
 *
 * <p>
 * <strong>Debug Logging:</strong> The factory provides two ways to control HTTP logging:
 * <ol>
 * <li><strong>Thread-wide debugging mode:</strong> Call {@link #setDebuggingEnabled(boolean)} to enable/disable logging for the current thread</li>
 * <li><strong>Per-client override:</strong> Use {@link #create(boolean)} to choose logging for a specific client</li>
 * </ol>
 *
 * <p>
 * <strong>Usage:</strong>
 *
 * <pre>{@code
 * // Enable debugging for the current thread
 * OkHttpClientFactory.setDebuggingEnabled(true);
 * 
 * // Create client - logging is now enabled
 * OkHttpClient client = OkHttpClientFactory.create();
 * 
 * // Disable debugging for the current thread
 * OkHttpClientFactory.setDebuggingEnabled(false);
 * 
 * // Create client - logging is now disabled
 * OkHttpClient client = OkHttpClientFactory.create();
 * 
 * // Override debugging mode for a specific client
 * OkHttpClient clientWithLogging = OkHttpClientFactory.create(true); // Enable logging
 * OkHttpClient clientWithoutLogging = OkHttpClientFactory.create(false); // Disable logging
 * }</pre>
 *
 */
public final class OkHttpClientFactory {

	private static final Logger log = Logger.getLogger(OkHttpClientFactory.class.getName());

	/**
	 * Thread-local flag to control debugging mode for the current thread.
	 *
	 * <p>
	 * When {@code true} (default), all OkHttpClient instances created by this factory will have HTTP logging enabled at BODY level. When {@code false},
	 * HTTP logging is disabled.
	 *
	 * <p>
	 * This can be overridden per client by using {@link #create(boolean)}.
	 */
	private static final ThreadLocal<Boolean> debuggingEnabled = ThreadLocal.withInitial(() -> true);

	/**
	 * Default connection timeout in seconds.
	 */
	private static final int DEFAULT_CONNECT_TIMEOUT_SECONDS = 30;

	/**
	 * Default read timeout in seconds.
	 */
	private static final int DEFAULT_READ_TIMEOUT_SECONDS = 60;

	/**
	 * Default write timeout in seconds.
	 */
	private static final int DEFAULT_WRITE_TIMEOUT_SECONDS = 60;

	/**
	 * Private constructor to prevent instantiation.
	 */
	private OkHttpClientFactory() {
		// Utility class
	}

	/**
	 * Sets the debugging mode for the current thread.
	 *
	 * <p>
	 * When enabled, all OkHttpClient instances created after this call will have HTTP logging enabled at BODY level, which logs complete request and
	 * response bodies. This should only be used for debugging purposes.
	 *
	 * <p>
	 * This setting can be overridden per client by using {@link #create(boolean)}.
	 *
	 * @param enabled
	 *            {@code true} to enable HTTP logging, {@code false} to disable it
	 */
	public static void setDebuggingEnabled(boolean enabled) {
		// This affects only later create() calls on the same thread; clients already built keep
		// their interceptor, and pooled threads keep the value across tasks.
		debuggingEnabled.set(enabled);
	}

	/**
	 * Returns the current debugging mode setting for this thread.
	 *
	 * @return {@code true} if HTTP logging is enabled, {@code false} otherwise
	 */
	public static boolean isDebuggingEnabled() {
		// Never null: withInitial supplies true and the setter takes a primitive, so unboxing
		// cannot fail.
		return debuggingEnabled.get();
	}

	/**
	 * Creates a new {@link OkHttpClient} instance configured for Insights Hub API clients with default timeout values and HTTP logging based on the
	 * current debugging mode.
	 *
	 * <p>
	 * The client is configured with:
	 * <ul>
	 * <li>Default connection timeout (30 seconds)</li>
	 * <li>Default read timeout (60 seconds)</li>
	 * <li>Default write timeout (60 seconds)</li>
	 * <li>HTTP logging interceptor (if debugging is enabled via {@link #setDebuggingEnabled(boolean)})</li>
	 * </ul>
	 *
	 * <p>
	 * For a per-client debugging override, use {@link #create(boolean)} instead.
	 *
	 * @return a configured {@link OkHttpClient} instance
	 * @see #setDebuggingEnabled(boolean)
	 * @see #create(boolean)
	 */
	public static OkHttpClient create() {
		// The flag is read once, at creation time; changing it later does not alter this client.
		return create(isDebuggingEnabled());
	}

	/**
	 * Creates a new {@link OkHttpClient} instance configured for Insights Hub API clients with default timeout values and optional HTTP logging based on
	 * the provided parameter.
	 *
	 * <p>
	 * This allows overriding the current debugging mode for a single client.
	 *
	 * @param withLogging
	 *            whether to enable HTTP logging for this client instance
	 * @return a configured {@link OkHttpClient} instance
	 */
	public static OkHttpClient create(boolean withLogging) {
		// Defaults are 30 seconds to connect, 60 to read and 60 to write.
		return create(DEFAULT_CONNECT_TIMEOUT_SECONDS, DEFAULT_READ_TIMEOUT_SECONDS, DEFAULT_WRITE_TIMEOUT_SECONDS, withLogging);
	}

	/**
	 * Creates a new {@link OkHttpClient} instance configured for Insights Hub API clients with HTTP logging enabled.
	 *
	 * <p>
	 * This method always enables HTTP logging, regardless of the current debugging mode. Use this when you specifically need a
	 * client with logging enabled.
	 *
	 * @return a configured {@link OkHttpClient} instance with logging enabled
	 */
	public static OkHttpClient createWithLogging() {
		// Same as create(true); the thread's flag is ignored.
		return create(true);
	}

	/**
	 * Creates a new {@link OkHttpClient} instance configured for Insights Hub API clients with custom timeout values and logging.
	 *
	 * @param connectTimeoutSeconds
	 *            the connection timeout in seconds
	 * @param readTimeoutSeconds
	 *            the read timeout in seconds
	 * @param writeTimeoutSeconds
	 *            the write timeout in seconds
	 * @param withLogging
	 *            whether to enable HTTP logging
	 * @return a configured {@link OkHttpClient} instance
	 */
	public static OkHttpClient create(int connectTimeoutSeconds, int readTimeoutSeconds, int writeTimeoutSeconds, boolean withLogging) {

		// Logged at INFO on every client creation, whether or not logging is on.
		log.info(() -> String.format("Creating OkHttpClient with logging %s",
				withLogging ? "ENABLED" : "disabled"));

		// All three values are in seconds; in OkHttp, 0 means no timeout.
		OkHttpClient.Builder builder = new OkHttpClient.Builder()
				.connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)
				.readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
				.writeTimeout(writeTimeoutSeconds, TimeUnit.SECONDS);

		// Interceptor output goes through log.fine, so it appears only when this class's logger
		// allows FINE, yet the interceptor still runs at BODY level.
		if (withLogging) {
			builder.addInterceptor(createLoggingInterceptor());
		}

		// Every call builds a separate client with its own connection pool and dispatcher; nothing
		// is shared between clients.
		return builder.build();
	}
	/**
	 * Creates an HTTP logging interceptor for debugging purposes with full body logging.
	 *
	 * <p>
	 * Uses {@link HttpLoggingInterceptor.Level#BODY} to log complete request and response bodies. The Authorization header is redacted.
	 *
	 * @return configured logging interceptor
	 */
	private static HttpLoggingInterceptor createLoggingInterceptor() {
		// Create logging interceptor with custom logger
		HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(message -> log.fine(() -> "[okHttp] " + message));

		// Use BODY level to log complete request and response content
		interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
		// Keep access tokens out of the logs
		interceptor.redactHeader("Authorization");

		// Only the Authorization header is redacted; all other headers and full bodies are logged.
		log.info("HTTP logging interceptor created and configured with BODY level logging");
		return interceptor;
	}
}
