/*
 * Runs CloudClient's login on a ProgressThread instead of the caller's thread and turns each kind
 * of login failure into its own message for the user.
 */
package com.solrevex.extension.cloudexecution.gui.tools;

import com.solrevex.extension.cloudexecution.tools.CloudClient;
import com.solrevex.extension.cloudexecution.tools.CloudClientException;
import com.solrevex.extension.cloudexecution.tools.CredentialsInputCancelledException;
import com.solrevex.extension.cloudexecution.tools.CredentialsInvalidException;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.tools.nexus.NexusCommunicationException;

/**
 * Signing in from the GUI.
 */
public final class CloudGUIUtilities {

	private CloudGUIUtilities() {
	}

	/**
	 * Signs in in the background and tells the user why where it fails.
	 */
	public static void login() {
		new ProgressThread("cloud_login") {

			@Override
			public void run() {
				// Cancelled input, invalid credentials and communication problems each get a short
				// message of their own. Any other CloudClientException shows the connection error
				// together with the exception's details.
				try {
					CloudClient.INSTANCE.login();
				} catch (CredentialsInputCancelledException e) {
					SwingTools.showVerySimpleErrorMessage("cloud_execution.no_credentials");
				} catch (CredentialsInvalidException e) {
					SwingTools.showVerySimpleErrorMessage("cloud_execution.invalid_credentials");
				} catch (NexusCommunicationException e) {
					SwingTools.showVerySimpleErrorMessage("nexus_comm_problem");
				} catch (CloudClientException e) {
					SwingTools.showSimpleErrorMessage("cloud_execution.connection_error", e, true);
				}
			}
		}.start();
	}
}
