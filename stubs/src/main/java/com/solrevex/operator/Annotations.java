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

	/** Takes over every annotation of the other. */
	public void addAll(Annotations other) {
		if (other != null) {
			putAll(other);
		}
	}
}
