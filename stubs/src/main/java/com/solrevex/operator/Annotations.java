// Stand-in for the SolreVex Studio core: the key/value annotations an IOObject carries.
package com.solrevex.operator;

import java.util.LinkedHashMap;

public class Annotations extends LinkedHashMap<String, String> {

	private static final long serialVersionUID = 1L;

	public static final String KEY_SOURCE = "Source";

	public String getAnnotation(String key) {
		return get(key);
	}

	public void setAnnotation(String key, String value) {
		put(key, value);
	}

	public void removeAnnotation(String key) {
		remove(key);
	}

	/** Copies every annotation of the other object over this one's. */
	public void addAll(Annotations annotations) {
		putAll(annotations);
	}

	public java.util.Set<String> getKeys() {
		return new java.util.LinkedHashSet<>(keySet());
	}
}
