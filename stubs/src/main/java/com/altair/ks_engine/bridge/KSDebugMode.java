// Stand-in for com.altair.ks_engine, which no registry serves: the engine's debug modes, read from a setting's text.
package com.altair.ks_engine.bridge;

import java.util.Locale;

public enum KSDebugMode {
	NONE, QUERY, ALL;

	/** The mode of the given name (any case); NONE for none or an unknown name. */
	public static KSDebugMode parseDebugMode(String name) {
		if (name != null) {
			for (KSDebugMode mode : values()) {
				if (mode.name().equals(name.trim().toUpperCase(Locale.ENGLISH))) {
					return mode;
				}
			}
		}
		return NONE;
	}
}
