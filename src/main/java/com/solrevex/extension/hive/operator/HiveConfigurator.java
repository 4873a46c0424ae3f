/*
 * Declares the setup fields of a Hive connection, as a list of parameter types, for the connection
 * adapter framework. Each setting is named by a string key that HiveConnection reads back when
 * building its JDBC URL and that HiveConnectionGui uses for its fields. getParameterTypes builds
 * the Hive host and port, the Knox gateway settings, the credentials, a JDBC postfix and the trust
 * store fields. It then ties the Hive and Knox groups to the Use_Apache_Knox flag so that only one
 * group applies at a time.
 */
package com.solrevex.extension.hive.operator;

import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypePassword;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.I18N;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Hive Configurator for configuring standalone database connections from configuration UI.
 * Extends ConnectionAdapterHandler.
 * 
 */
public class HiveConfigurator extends ConnectionAdapterHandler<HiveConnection> {

	/**
	 * Both this configurator and HiveConnection.getTypeId return this id, which pairs the two;
	 * CONNECTION_OBJECT_TYPE is the constructor's prefix joined to this id by a colon.
	 */
	public static final String TYPE_ID = "hive";
	public static final String CONNECTION_OBJECT_TYPE = "hive_connector:hive";

	/**
	 * Each parameter key is the stored name of a setting and also forms its description message
	 * key, so renaming one changes both what is read back and which text is shown.
	 */
	public static final String PARAMETER_HIVE_HOST = "HiveServer_host";
	public static final String PARAMETER_HIVE_PORT = "HiveServer_port";
	public static final String PARAMETER_HIVE_USERNAME = "Hive_username";
	public static final String PARAMETER_HIVE_PASSWORD = "Hive_password";
	public static final String PARAMETER_JDBC_POSTFIX = "JDBC_postfix";
	public static final String PARAMETER_USE_KNOX = "Use_Apache_Knox";
	public static final String PARAMETER_KNOX_HOST = "Knox_gateway_host";
	public static final String PARAMETER_KNOX_PORT = "Knox_gateway_port";
	public static final String PARAMETER_TRUSTSTORE = "Trust_store_file";
	public static final String PARAMETER_TRUSTSTORE_PASSWORD = "Trust_store_password";
	public static final String PARAMETER_KNOX_GATEWAY_PATH = "Knox_gateway_path";

	/**
	 * Default constructor - initializes the parent with the connection adapter prefix.
	 */
	public HiveConfigurator() {
		super("hive_connector");
	}

	/**
	 * Checks the configurable class - only the HiveConnection.
	 */
	@Override
	public Class<HiveConnection> getConfigurableClass() {
		return HiveConnection.class;
	}

	/**
	 * Returns the type ID of this class.
	 */
	@Override
	public String getTypeId() {
		return TYPE_ID;
	}

	/**
	 * Returns the I18N key prefix.
	 */
	@Override
	public String getI18NBaseKey() {
		return "hive.connection";
	}

	/**
	 * Gets the parameter types to display for configuration in the UI.
	 * 
	 * @param parameterHandler
	 *            parameter handler
	 */
	@Override
	public List<ParameterType> getParameterTypes(ParameterHandler parameterHandler) {
		List<ParameterType> types = new ArrayList<>();
		// Hive settings
		ParameterType hiveHost = new ParameterTypeString(PARAMETER_HIVE_HOST, getParameterDescription(PARAMETER_HIVE_HOST), true);
		// Both ports accept 0 to 65535; the Hive port defaults to 10000 and the Knox gateway port
		// below defaults to 8443.
		ParameterType hivePort = new ParameterTypeInt(PARAMETER_HIVE_PORT, getParameterDescription(PARAMETER_HIVE_PORT), 0, 65535, 10000, true);
		types.add(hiveHost);
		types.add(hivePort);

		// Apache Knox gateway settings
		ParameterType knoxHost = new ParameterTypeString(PARAMETER_KNOX_HOST, getParameterDescription(PARAMETER_KNOX_HOST), true);
		ParameterType knoxPort = new ParameterTypeInt(PARAMETER_KNOX_PORT, getParameterDescription(PARAMETER_KNOX_PORT), 0, 65535, 8443, true);
		types.add(knoxHost);
		types.add(knoxPort);

		// Hide Hivehost and port when Knox is used
		for (ParameterType pt : new ParameterType[] { hiveHost, hivePort }) {
			// Each of the two Hive fields gets a condition on the Knox flag with false as its last
			// argument, the opposite of the Knox fields below, so they apply only while Knox is
			// off.
			pt.registerDependencyCondition(new BooleanParameterCondition(parameterHandler, PARAMETER_USE_KNOX, true, false));
		}

		types.add(new ParameterTypeBoolean(PARAMETER_USE_KNOX, getParameterDescription(PARAMETER_USE_KNOX), false));

		ParameterType userName = new ParameterTypeString(PARAMETER_HIVE_USERNAME, getParameterDescription(PARAMETER_HIVE_USERNAME), "hive", false);
		ParameterType password = new ParameterTypePassword(PARAMETER_HIVE_PASSWORD, getParameterDescription(PARAMETER_HIVE_PASSWORD));
		ParameterType postfix = new ParameterTypeString(PARAMETER_JDBC_POSTFIX, getParameterDescription(PARAMETER_JDBC_POSTFIX), true);
		types.add(userName);
		types.add(password);
		types.add(postfix);

		// The default gateway path is "/gateway/default/hive"; HiveConnection sends it as the
		// httpPath URL property when Knox is on.
		ParameterType knoxGatewayPath = new ParameterTypeString(PARAMETER_KNOX_GATEWAY_PATH, getParameterDescription(PARAMETER_KNOX_GATEWAY_PATH), "/gateway/default/hive",
				true);
		ParameterType truststore = new ParameterTypeFile(PARAMETER_TRUSTSTORE, getParameterDescription(PARAMETER_TRUSTSTORE), "jks", true);
		ParameterType truststorePassword = new ParameterTypePassword(PARAMETER_TRUSTSTORE_PASSWORD, getParameterDescription(PARAMETER_TRUSTSTORE_PASSWORD));
		types.add(knoxGatewayPath);
		types.add(truststore);
		types.add(truststorePassword);

		List<ParameterType> knoxParameters = Arrays.asList(knoxHost, knoxPort, knoxGatewayPath, truststore, truststorePassword);
		// Only host, port and gateway path are in this list, so the third condition argument is
		// true for them and false for the trust store file and its password.
		List<ParameterType> mandatoryKnoxParameters = Arrays.asList(knoxHost, knoxPort, knoxGatewayPath);
		// disable / require knox settings if knox specified
		for (ParameterType pt : knoxParameters) {
			pt.registerDependencyCondition(
					new BooleanParameterCondition(parameterHandler, PARAMETER_USE_KNOX, mandatoryKnoxParameters.contains(pt), true));
		}

		return types;
	}

	private static String getParameterDescription(String key) {
		// Builds the lookup key from the parameter key, e.g. Knox_gateway_host gives
		// gui.configurable.hive.parameter.Knox_gateway_host.message.
		return I18N.getGUIMessage("gui.configurable.hive.parameter." + key + ".message");
	}
}
