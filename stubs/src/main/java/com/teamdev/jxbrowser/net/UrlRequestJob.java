// Stand-in for com.teamdev.jxbrowser, which no registry serves: the answer a scheme callback gives in place of the network: status, headers and body.
package com.teamdev.jxbrowser.net;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class UrlRequestJob {

	private final Options options;
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();
	private boolean completed;

	public UrlRequestJob(Options options) {
		this.options = options;
	}

	/**
	 * Bytes are only gathered here, for body() to read back, unlike JxBrowser, whose job hands the
	 * written data to the engine as the response.
	 */
	public synchronized void write(byte[] bytes) {
		if (completed) {
			throw new IllegalStateException("job is completed");
		}
		body.writeBytes(bytes);
	}

	public synchronized void complete() {
		completed = true;
	}

	public HttpStatus status() {
		return options.status;
	}

	public synchronized byte[] body() {
		return body.toByteArray();
	}

	public static final class Options {

		private final HttpStatus status;
		private final List<HttpHeader> headers = new ArrayList<>();

		private Options(HttpStatus status) {
			this.status = status;
		}

		public static Builder newBuilder(HttpStatus status) {
			return new Builder(new Options(status));
		}

		public static final class Builder {

			private final Options options;

			private Builder(Options options) {
				this.options = options;
			}

			public Builder addHttpHeader(HttpHeader header) {
				options.headers.add(header);
				return this;
			}

			public Options build() {
				return options;
			}
		}
	}
}
