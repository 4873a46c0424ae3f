package com.solrevex.extension.smb.base;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.extension.smb.connection.exception.InvalidConfigurationException;
import com.solrevex.extension.smb.constants.SmbConstants;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for the connection of the SMB operators: the connection port pair and the parts of the share URL.
 */
public final class ConnectionUtil {

	private static final Pattern URL_PATTERN = Pattern.compile(SmbConstants.URL_REGEX);

	private ConnectionUtil() {
	}

	/**
	 * The connection arriving at the operator's connection input goes on to its connection output.
	 */
	public static void makePortTransformation(ConnectionInformationSelector selector) {
		selector.makeDefaultPortTransformation();
	}

	/**
	 * Hands the connection that the operator used to its connection output.
	 */
	public static void deliverConnection(ConnectionInformationSelector selector, ConnectionInformation connection) {
		selector.getOutput().deliver(new ConnectionInformationContainerIOObject(connection));
	}

	/**
	 * The URL of the connection values ("basic.url"), matched against {@link SmbConstants#URL_REGEX}: group 1 the
	 * host, group 2 the ":port" (or null), group 3 the share.
	 */
	public static Matcher matchUrl(Map<String, String> connectionDetails) throws InvalidConfigurationException {
		String url = connectionDetails.get(SmbConstants.SETUP_GROUP + "." + SmbConstants.KEY_URL);
		Matcher matcher = URL_PATTERN.matcher(url == null ? "" : url.trim());
		if (!matcher.matches()) {
			throw new InvalidConfigurationException(SmbConstants.MISSING_CONFIGURATION_VALUE);
		}
		return matcher;
	}

	/**
	 * The share name of the connection's URL.
	 */
	public static String getShareName(Map<String, String> connectionDetails) throws InvalidConfigurationException {
		return matchUrl(connectionDetails).group(3);
	}
}
