// Stand-in for the SolreVex Studio core: shows the dialogs of licence events; no licence is held here, so none expires and no dialog is shown.
package com.solrevex.gui.license;

public enum GUILicenseManagerListener {

	INSTANCE;

	/** Waits until the dialogs about an expired licence are closed; there are none here. */
	public void waitForLicenseExpiredDialogs() {
		// no licence can expire
	}
}
