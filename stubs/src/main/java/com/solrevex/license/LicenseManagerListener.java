// Stand-in for the SolreVex Studio core: is told of licence events.
package com.solrevex.license;

public interface LicenseManagerListener {

	<S, C> void handleLicenseEvent(LicenseEvent<S, C> event);
}
