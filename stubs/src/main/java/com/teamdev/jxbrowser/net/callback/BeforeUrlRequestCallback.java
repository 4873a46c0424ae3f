// Stand-in for com.teamdev.jxbrowser, which no registry serves: asked before the engine sends a request; its answer lets it go on.
package com.teamdev.jxbrowser.net.callback;

import com.teamdev.jxbrowser.net.UrlRequest;

@FunctionalInterface
public interface BeforeUrlRequestCallback {

	/** The request about to be sent. */
	interface Params {
		UrlRequest urlRequest();
	}

	/** What happens to the request. */
	final class Response {

		private Response() {}

		public static Response proceed() {
			return new Response();
		}
	}

	Response on(Params params);
}
