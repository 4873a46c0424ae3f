/*
 * Checked throwable that the catalog client raises when the VPN download returns HTTP 410.
 */
package com.solrevex.connection.catalog.client.exception;

public class VPNNotAssociatedException extends Throwable {

	public VPNNotAssociatedException(String message) {
		super(message);
	}
}
