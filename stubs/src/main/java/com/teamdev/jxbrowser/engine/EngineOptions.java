// Stand-in for com.teamdev.jxbrowser, which no registry serves: the options an engine is made with: rendering mode, scheme callbacks, folders and the licence key
// (passed on as given; the stand-in makes and checks no key).
package com.teamdev.jxbrowser.engine;

import com.teamdev.jxbrowser.net.Scheme;
import com.teamdev.jxbrowser.net.callback.InterceptUrlRequestCallback;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class EngineOptions {

	private final Builder builder;

	private EngineOptions(Builder builder) {
		this.builder = builder;
	}

	public static Builder newBuilder(RenderingMode renderingMode) {
		return new Builder(renderingMode);
	}

	public Map<Scheme, InterceptUrlRequestCallback> schemes() {
		return Collections.unmodifiableMap(builder.schemes);
	}

	public static final class Builder {

		private final RenderingMode renderingMode;
		private final Map<Scheme, InterceptUrlRequestCallback> schemes = new LinkedHashMap<>();
		private final List<String> switches = new ArrayList<>();
		private Path userDataDir;
		private Path chromiumDir;
		private String licenseKey;
		private boolean incognito;

		private Builder(RenderingMode renderingMode) {
			this.renderingMode = renderingMode;
		}

		public Builder addScheme(Scheme scheme, InterceptUrlRequestCallback callback) {
			schemes.put(scheme, callback);
			return this;
		}

		public Builder userDataDir(Path path) {
			userDataDir = path;
			return this;
		}

		public Builder chromiumDir(Path path) {
			chromiumDir = path;
			return this;
		}

		public Builder licenseKey(String key) {
			licenseKey = key;
			return this;
		}

		public Builder addSwitch(String chromiumSwitch) {
			switches.add(chromiumSwitch);
			return this;
		}

		public Builder enableIncognito() {
			incognito = true;
			return this;
		}

		public EngineOptions build() {
			return new EngineOptions(this);
		}

		private int remoteDebuggingPort;

		/** The port of the engine's debugging server; the stand-in opens none. */
		public Builder remoteDebuggingPort(int port) {
			this.remoteDebuggingPort = port;
			return this;
		}
	}
}
