// Stand-in for com.teamdev.jxbrowser, which no registry serves: the callback a scheme is registered with; it answers a request itself or lets it proceed.
package com.teamdev.jxbrowser.net.callback;

import com.teamdev.jxbrowser.net.UrlRequest;
import com.teamdev.jxbrowser.net.UrlRequestJob;

@FunctionalInterface
public interface InterceptUrlRequestCallback {

	Response on(Params params);

	interface Params {

		UrlRequest urlRequest();

		default UrlRequestJob newUrlRequestJob(UrlRequestJob.Options options) {
			return new UrlRequestJob(options);
		}
	}

	final class Response {

		private static final Response PROCEED = new Response(null);

		private final UrlRequestJob job;

		private Response(UrlRequestJob job) {
			this.job = job;
		}

		public static Response proceed() {
			return PROCEED;
		}

		public static Response intercept(UrlRequestJob job) {
			return new Response(job);
		}

		/** The job answering the request, null when the request proceeds. */
		public UrlRequestJob job() {
			return job;
		}
	}
}
