/*
 * Finds the macros of an outer process that an inner process's context does not already supply;
 * the enum has no constants, so it only holds the static method.
 */
package com.solrevex.extension.processdefined.util;

import com.solrevex.tools.container.Pair;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public enum MacroUtils {;

	public static Map<String, String> getOtherMacros(com.solrevex.Process outer, com.solrevex.Process inner) {
		if (outer == null || inner == null) {
			return Collections.emptyMap();
		}
		List<Pair<String, String>> contextMacros = inner.getContext().getMacros();
		Map<String, String> result = new HashMap<>();
		Iterator<String> macroIterator = outer.getMacroHandler().getDefinedMacroNames();
		while (macroIterator.hasNext()) {
			String macroName = macroIterator.next();
			result.put(macroName, outer.getMacroHandler().getMacro(macroName));
		}

		// removing the macros set in the context
		for (Pair<String, String> contextMacro : contextMacros) {
			result.remove(contextMacro.getFirst());
		}
		return result;
	}

}
