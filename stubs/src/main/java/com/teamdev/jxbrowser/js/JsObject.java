// Stand-in for com.teamdev.jxbrowser, which no registry serves: a JavaScript object (a page's window) holding the properties put on it, Java bridge objects included.
package com.teamdev.jxbrowser.js;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class JsObject {

	private final Map<String, Object> properties = new ConcurrentHashMap<>();

	public boolean putProperty(String name, Object value) {
		if (name == null || value == null) {
			return false;
		}
		properties.put(name, value);
		return true;
	}

	@SuppressWarnings("unchecked")
	public <T> Optional<T> property(String name) {
		return Optional.ofNullable((T) properties.get(name));
	}
}
