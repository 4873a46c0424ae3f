// Stand-in for the SolreVex Studio core: encodes a name as one segment of a web address.
package com.solrevex.tools.nexus;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class NexusUtilities {

	private NexusUtilities() {}

	/** The name percent-encoded (spaces as %20). */
	public static String encodeString(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
