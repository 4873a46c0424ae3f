// Stand-in for com.splunk, which no registry serves: the TLS protocol versions the SDK's HTTPS connections may use.
package com.splunk;

public enum SSLSecurityProtocol {

	TLSv1_2("TLSv1.2");

	private final String protocol;

	SSLSecurityProtocol(String protocol) {
		this.protocol = protocol;
	}

	/** The protocol name the JDK's SSL context takes. */
	String getProtocol() {
		return protocol;
	}
}
