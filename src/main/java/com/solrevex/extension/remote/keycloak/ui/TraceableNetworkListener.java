/*
 * Logs each request of the Keycloak engine at FINEST and lets it proceed, printing URLs cut down
 * to protocol, host, port and path; trimForLog also serves the dialog's logging.
 */
package com.solrevex.extension.remote.keycloak.ui;

import com.solrevex.tools.LogService;
import com.teamdev.jxbrowser.net.UrlRequest;
import com.teamdev.jxbrowser.net.callback.BeforeUrlRequestCallback;

import java.net.MalformedURLException;
import java.net.URL;

import javax.annotation.CheckForNull;

/**
 * Logs the requests made during the Keycloak login and lets them proceed.
 */
class TraceableNetworkListener implements BeforeUrlRequestCallback {

	@Override
	@CheckForNull
	public BeforeUrlRequestCallback.Response on(BeforeUrlRequestCallback.Params params) {
		log(params.urlRequest());
		return BeforeUrlRequestCallback.Response.proceed();
	}

	private static void log(UrlRequest urlRequest) {
		LogService.getRoot().finest(
				() -> String.format("Visiting url for Keycloak login: %s:%s:%s", urlRequest.id(), urlRequest.method(),
						trimForLog(urlRequest.url())));
	}

	/**
	 * A URL that cannot be parsed is shown as a placeholder instead of throwing from logging.
	 */
	static Object trimForLog(String url) {
		try {
			return safeURLTrimmer(url);
		} catch (IllegalStateException e) {
			return "<unparsed url>";
		}
	}


	static URL safeURLTrimmer(String validURL) {
		try {
			URL url = new URL(validURL);
			return new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getPath());
		} catch (MalformedURLException e) {
			// Should never happen if we follow transitions/redirects from another valid URL
			throw new IllegalStateException("URL trimming failed on a valid url");
		}
	}

}
