package com.solrevex.extension.piweb.connection;

import com.solrevex.SolreVex;
import com.solrevex.extension.piweb.client.WebApiClient;
import com.solrevex.tools.FileSystemService;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ParameterService;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Helper methods for connection related tasks
 *
 */
public class ConnectionUtils {

	private static final String TIME_ZONE_LIST = "com/solrevex/extension/piweb/resources/time_zones";
	/**
	 * Only the listed values map to an enum; getClient refuses any other stored value.
	 */
	private static final Map<String, WebApiClient.Authentication> AUTH_MAP = new HashMap<>();
	private static final Map<String, WebApiClient.Trust> SSL_MAP = new HashMap<>();
	// HTTP log is lazy initialized
	private static Logger httpLogger;
	private static volatile String[] zoneIds;
	/**
	 * Stays -1 if the list contains neither the system zone nor UTC.
	 */
	private static int defaultZoneId = -1;

	static {
		AUTH_MAP.put(WebApiConnectionHandler.VALUE_AUTH_BASIC, WebApiClient.Authentication.BASIC);
		AUTH_MAP.put(WebApiConnectionHandler.VALUE_AUTH_WINDOWS_SSO, WebApiClient.Authentication.WINDOWS_SSO);
		AUTH_MAP.put(WebApiConnectionHandler.VALUE_AUTH_NONE, WebApiClient.Authentication.NONE);

		SSL_MAP.put(WebApiConnectionHandler.VALUE_SSL_TRUST_SYSTEM, WebApiClient.Trust.SYSTEM);
		SSL_MAP.put(WebApiConnectionHandler.VALUE_SSL_TRUST_SELF_SIGNED, WebApiClient.Trust.SELF_SIGNED);
		SSL_MAP.put(WebApiConnectionHandler.VALUE_SSL_TRUST_ALL, WebApiClient.Trust.ALL);
	}

	private ConnectionUtils() {
		throw new AssertionError("Initialization of static utility class.");
	}

	/**
	 * Convenience method to build a client from the provided connection information
	 *
	 * @param connection
	 * 		a map of the web api client parameters (copy)
	 * @param sentinel
	 * 		a boolean supplier that returns true if the current thread should be stopped (used when client is used for an
	 * 		import), might be {@code null}
	 * @return the configured client, not null
	 * @throws IOException
	 * 		if the client cannot be set up
	 */
	public static WebApiClient getClient(Map<String, String> connection, BooleanSupplier sentinel) throws IOException {
		// Missing keys fall back to the same defaults that createNewConnectionInformation stores.
		String endpoint = lookup(connection, WebApiConnectionHandler.KEY_ENDPOINT, "");
		String authMethod = lookup(connection, WebApiConnectionHandler.KEY_AUTH, WebApiConnectionHandler.VALUE_AUTH_NONE);
		WebApiClient.Authentication authentication = AUTH_MAP.get(authMethod);
		if (authentication == null) {
			throw new IOException(String.format("Unsupported authentication method '%s'.", authMethod));
		}
		WebApiClient.Trust trust = SSL_MAP
				.get(lookup(connection, WebApiConnectionHandler.KEY_SSL_TRUST,
						WebApiConnectionHandler.VALUE_SSL_TRUST_SYSTEM));
		boolean verifyHost = Boolean
				.parseBoolean(lookup(connection, WebApiConnectionHandler.KEY_SSL_HOST, "true"));
		// A global setting that applies to every connection. parseBoolean turns a missing value
		// into false.
		boolean enableLogging = Boolean.parseBoolean(ParameterService
				.getParameterValue("solrevex.pi_web.enable_http_logging"));

		WebApiClient.Builder builder = new WebApiClient.Builder(authentication)
				.trust(trust)
				.verifyHost(verifyHost)
				.baseUrl(endpoint)
				.sentinel(sentinel);

		// Credentials are set only for BASIC, so user and password are ignored for other methods.
		if (authentication == WebApiClient.Authentication.BASIC) {
			String user = lookup(connection, WebApiConnectionHandler.KEY_USER, "");
			// A missing password becomes an empty char array, not null.
			char[] password = lookup(connection, WebApiConnectionHandler.KEY_SECRET, "").toCharArray();
			builder.credentials(user, password);
		}
		if (enableLogging) {
			builder.logger(getHttpLogger());
		}
		return builder.build();
	}

	/**
	 * Lazy initializes and returns the http logger
	 *
	 * @return the logger (might write to file if filesystem access is permitted)
	 */
	private static synchronized Logger getHttpLogger() {
		// The synchronized null check ensures the file handler is added only once per JVM.
		if (httpLogger == null) {
			httpLogger = Logger.getLogger("com.solrevex.extension.piweb");
			// Don't use global handlers
			httpLogger.setUseParentHandlers(false);
			// Without filesystem access the logger has no handler, and its records are dropped.
			if (SolreVex.getExecutionMode().canAccessFilesystem()) {
				try {
					String home = FileSystemService.getUserSolreVexDir().toString();
					String file = Paths.get(home, "pi-web-connector-http.log").toString();
					// Append is false, so the file is overwritten on the first use in each JVM.
					FileHandler logFileHandler = new FileHandler(file, false);
					logFileHandler.setLevel(Level.ALL);

					// custom formatter with ISO local date time timestamps
					logFileHandler.setFormatter(new Formatter() {

						private final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME;
						private final Formatter messageFormatter = new SimpleFormatter();

						@Override
						public String format(LogRecord record) {
							LocalDateTime dateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(record.getMillis()),
									ZoneId.systemDefault());
							String timeString = dateTimeFormatter.format(dateTime);
							String message = messageFormatter.formatMessage(record);
							return String.format("%s %s: %s%n", timeString, record.getLevel(), message);
						}
					});
					httpLogger.addHandler(logFileHandler);
				} catch (IOException e) {
					// httpLogger is already set, so a failed setup is not retried, and the logger
					// stays without a handler.
					LogService.getRoot().log(Level.WARNING, "Failed to set up PI Web Connector logger");
				}
			}
		}
		return httpLogger;
	}

	/**
	 * Looks up the key with the initial prefix. Returns the default if value is not present.
	 */
	private static String lookup(Map<String, String> map, String key, String defaultValue) {
		// Stored keys carry the group prefix, e.g. "basic.endpoint".
		String value = map.get(WebApiConnectionHandler.fullKey(key));
		return value == null ? defaultValue : value;
	}

	/**
	 * The time zone ids available to the connector.
	 *
	 * @return the zone ids (never {@code null}).
	 */
	public static String[] getZoneIds() {
		// An unsynchronized fast path. loadTimeZones checks again under the lock.
		if (zoneIds == null) {
			loadTimeZones();
		}
		return zoneIds;
	}

	/**
	 * Returns the default index of the suggested preselected entry for {@link #getZoneIds()}. Most likely this is the
	 * system time zone.
	 *
	 * @return the default entry index
	 */
	public static int getDefaultZoneId() {
		if (zoneIds == null) {
			loadTimeZones();
		}
		return defaultZoneId;
	}

	/**
	 * Reads and loads the time zones from the resource file, skipping comments.
	 */
	private static synchronized void loadTimeZones() {
		if (zoneIds != null) {
			return;
		}
		String systemZoneId = ZoneId.systemDefault().getId();
		List<String> idList = new ArrayList<>();
		int utcIndex = -1;
		int systemIndex = -1;
		ClassLoader loader = ConnectionUtils.class.getClassLoader();
		// A missing resource raises NullPointerException here instead of producing an empty list.
		try (Scanner scanner = new Scanner(Objects.requireNonNull(loader.getResourceAsStream(TIME_ZONE_LIST)))) {
			while (scanner.hasNextLine()) {
				String line = scanner.nextLine();
				// Only lines starting with '#' are skipped. Blank lines are kept as entries.
				if (line.startsWith("#")) {
					// skip comments
					continue;
				}
				if ("UTC".equals(line)) {
					utcIndex = idList.size();
				} else if (systemZoneId.equals(line)) {
					systemIndex = idList.size();
				}
				idList.add(line);
			}
		}
		// The system zone is preferred. E.g. UTC at index 0 and the system zone at index 40 gives
		// 40.
		defaultZoneId = systemIndex < 0 ? utcIndex : systemIndex;
		zoneIds = idList.toArray(new String[0]);
	}

}
