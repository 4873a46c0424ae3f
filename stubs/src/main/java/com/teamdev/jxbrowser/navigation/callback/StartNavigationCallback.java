// Stand-in for com.teamdev.jxbrowser, which no registry serves: asked before a navigation starts, whether it starts or is ignored.
package com.teamdev.jxbrowser.navigation.callback;

@FunctionalInterface
public interface StartNavigationCallback {

	Response on(Params params);

	@FunctionalInterface
	interface Params {

		String url();
	}

	final class Response {

		private static final Response START = new Response(true);
		private static final Response IGNORE = new Response(false);

		private final boolean start;

		private Response(boolean start) {
			this.start = start;
		}

		public static Response start() {
			return START;
		}

		public static Response ignore() {
			return IGNORE;
		}

		public boolean isStart() {
			return start;
		}
	}
}
