// Stand-in for com.teamdev.jxbrowser, which no registry serves: a URL scheme, one object per name.
package com.teamdev.jxbrowser.net;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Scheme {

	private static final Map<String, Scheme> SCHEMES = new ConcurrentHashMap<>();

	public static final Scheme HTTP = of("http");
	public static final Scheme HTTPS = of("https");

	private final String name;

	private Scheme(String name) {
		this.name = name;
	}

	public static Scheme of(String name) {
		return SCHEMES.computeIfAbsent(name.toLowerCase(Locale.ROOT), Scheme::new);
	}

	@Override
	public String toString() {
		return name;
	}
}
