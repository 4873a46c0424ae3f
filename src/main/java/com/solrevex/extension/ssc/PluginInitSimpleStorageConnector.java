/*
 * Registers the connector's global settings and its connection handler with the application, and
 * the connection GUI once the main frame exists. initPlugin registers five integer settings, each
 * with a range and a default, and then registers a new SimpleStorageHandler. The timeout settings
 * are not read here; HttpClientPool reads them each time it builds a new client. initGui keys the
 * default GUI provider by the handler's type string, so the two must match.
 */
package com.solrevex.extension.ssc;

import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.connection.gui.DefaultConnectionGUIProvider;
import com.solrevex.extension.ssc.connection.SimpleStorageHandler;
import com.solrevex.gui.MainFrame;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.tools.ParameterService;

/**
 * The plugin initializer.
 */
public final class PluginInitSimpleStorageConnector {

	/**
	 * Only static initialization hooks are exposed, so no instances are made.
	 */
	private PluginInitSimpleStorageConnector() {
	}

	/**
	 * Connect timeout in seconds. When HttpClientPool builds a client, a missing or non-numeric
	 * value gives DEFAULT_TIMEOUT (300) and a value below 1 becomes 1.
	 */
	public static final String PROPERTY_SSC_CONNECT_TIMEOUT = "solrevex.ssc.connect_timeout";

	public static final String PROPERTY_SSC_READ_TIMEOUT = "solrevex.ssc.read_timeout";

	public static final String PROPERTY_SSC_WRITE_TIMEOUT = "solrevex.ssc.write_timeout";

	/**
	 * In-memory buffer limit, allowed from 0 up to MAX_SUPPORTED_BUFFER_SIZE (1024), with a
	 * default of 8.
	 */
	public static final String PROPERTY_SSC_MAX_IN_MEMORY = "solrevex.ssc.max_in_memory";

	/**
	 * Part size for PUT requests, limited by the three constants below.
	 */
	public static final String PROPERTY_SSC_PART_SIZE = "solrevex.ssc.part_size";

	/**
	 * The default timeout in seconds.
	 */
	public static final int DEFAULT_TIMEOUT = 300;

	/**
	 * The minimum timeout in seconds.
	 */
	public static final int MIN_TIMEOUT = 1;

	/**
	 * The default maximum size for buffering results in-memory.
	 */
	public static final int DEFAULT_MAX_BUFFER_SIZE = 8;

	/**
	 * The maximum size for the in-memory buffer.
	 */
	public static final int MAX_SUPPORTED_BUFFER_SIZE = 1024;

	/**
	 * Lower bound of the part size setting; the default of 32 lies between this and MAX_PART_SIZE.
	 */
	public static final int MIN_PART_SIZE = 8;

	public static final int DEFAULT_PART_SIZE = 32;

	public static final int MAX_PART_SIZE = 4096;

	/**
	 * Registers the global settings of the plugin and its connection handler.
	 */
	public static void initPlugin() {
		// The upper bound is Integer.MAX_VALUE, so each timeout setting only enforces a minimum of
		// MIN_TIMEOUT seconds.
		ParameterTypeInt paramSSCConnectTimeout = new ParameterTypeInt(PROPERTY_SSC_CONNECT_TIMEOUT,
				"Connect timeout", MIN_TIMEOUT, Integer.MAX_VALUE, DEFAULT_TIMEOUT);
		ParameterTypeInt paramSSCReadTimeout = new ParameterTypeInt(PROPERTY_SSC_READ_TIMEOUT,
				"Read timeout", MIN_TIMEOUT, Integer.MAX_VALUE, DEFAULT_TIMEOUT);
		ParameterTypeInt paramSSCWriteTimeout = new ParameterTypeInt(PROPERTY_SSC_WRITE_TIMEOUT,
				"Write timeout", MIN_TIMEOUT, Integer.MAX_VALUE, DEFAULT_TIMEOUT);
		// Unlike the other settings, this one accepts 0 as its lowest value.
		ParameterTypeInt paramSSCMaxBufferSize = new ParameterTypeInt(PROPERTY_SSC_MAX_IN_MEMORY,
				"Maximum in-memory size", 0, MAX_SUPPORTED_BUFFER_SIZE, DEFAULT_MAX_BUFFER_SIZE);
		ParameterTypeInt paramSSCPartSize = new ParameterTypeInt(PROPERTY_SSC_PART_SIZE,
				"Part size for PUT requests", MIN_PART_SIZE, MAX_PART_SIZE, DEFAULT_PART_SIZE);
		ParameterService.registerParameter(paramSSCConnectTimeout);
		ParameterService.registerParameter(paramSSCReadTimeout);
		ParameterService.registerParameter(paramSSCWriteTimeout);
		ParameterService.registerParameter(paramSSCMaxBufferSize);
		ParameterService.registerParameter(paramSSCPartSize);
		// The handler builds its HttpClientPool as it is constructed, so the pool size comes from
		// the thread count setting at this moment.
		ConnectionHandlerRegistry.getInstance().registerHandler(new SimpleStorageHandler());
	}

	/**
	 * Registers the GUI provider for the connection type.
	 * @param mainframe the main application frame
	 */
	public static void initGui(final MainFrame mainframe) {
		// Keyed by SimpleStorageHandler.TYPE ("ssc:s3api"), the same string the handler reports
		// from getType.
		ConnectionGUIRegistry.INSTANCE.registerGUIProvider(new DefaultConnectionGUIProvider(), SimpleStorageHandler.TYPE);
	}

	/**
	 * Nothing is checked or registered at this stage or at the plugin manager stage below.
	 */
	public static void initFinalChecks() {
	}

	public static void initPluginManager() {
	}
}
