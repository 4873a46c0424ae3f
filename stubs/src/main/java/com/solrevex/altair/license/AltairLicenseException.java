// Stand-in for the SolreVex Studio core: a licence check that failed (e.g. units that could not be checked out).
package com.solrevex.altair.license;

public class AltairLicenseException extends Exception {

	public AltairLicenseException(String message) {
		super(message);
	}
}
