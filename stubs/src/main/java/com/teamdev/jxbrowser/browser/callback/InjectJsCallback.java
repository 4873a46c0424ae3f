// Stand-in for com.teamdev.jxbrowser, which no registry serves: called for each loaded page before its scripts would run, to put objects on its window.
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.frame.Frame;

@FunctionalInterface
public interface InjectJsCallback {

	Response on(Params params);

	@FunctionalInterface
	interface Params {

		Frame frame();
	}

	final class Response {

		private static final Response PROCEED = new Response();

		private Response() {
		}

		public static Response proceed() {
			return PROCEED;
		}
	}
}
