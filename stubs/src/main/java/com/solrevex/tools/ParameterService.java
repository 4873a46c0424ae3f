// Stand-in for the SolreVex Studio core: the studio's settings: the parameter types registered for them.
package com.solrevex.tools;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.solrevex.parameter.ParameterType;

public final class ParameterService {

	private static final Map<String, ParameterType> TYPES = new ConcurrentHashMap<>();

	private ParameterService() {}

	/** Registers a setting's type; a type registered again under the same key replaces the old one. */
	public static void registerParameter(ParameterType type) {
		TYPES.put(type.getKey(), type);
	}
}
