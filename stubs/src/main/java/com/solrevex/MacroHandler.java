// Stand-in for the SolreVex Studio core: the macros (named text values) of a running process.
package com.solrevex;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MacroHandler {

	private final Map<String, String> macros = new LinkedHashMap<>();

	public MacroHandler() {}

	/** The macros of the process (null: of no process), with the predefined tempdir (the system's temporary folder). */
	public MacroHandler(Process process) {
		addMacro("tempdir", System.getProperty("java.io.tmpdir"));
	}

	public void addMacro(String name, String value) {
		if (name != null) {
			macros.put(name, value);
		}
	}

	public String getMacro(String name) {
		return macros.get(name);
	}

	public Iterator<String> getDefinedMacroNames() {
		return macros.keySet().iterator();
	}

	public void clear() {
		macros.clear();
	}

	/** The value of the parameter with the given key, its macros replaced. */
	public String resolveMacros(String parameterKey, String text) {
		return resolveMacros(text);
	}

	/** The text with the operator's predefined macros replaced; the stand-in knows the process's macros only. */
	public String resolvePredefinedMacros(String text, com.solrevex.operator.Operator operator) {
		return resolveMacros(text);
	}

	/** Replaces each %{name} in the text by the macro's value; unknown macros stay. */
	public String resolveMacros(String text) {
		if (text == null || !text.contains("%{")) {
			return text;
		}
		StringBuilder b = new StringBuilder();
		int pos = 0;
		while (true) {
			int start = text.indexOf("%{", pos);
			int end = start < 0 ? -1 : text.indexOf('}', start);
			if (end < 0) {
				b.append(text.substring(pos));
				return b.toString();
			}
			String value = macros.get(text.substring(start + 2, end));
			b.append(text, pos, start).append(value != null ? value : text.substring(start, end + 1));
			pos = end + 1;
		}
	}
}
