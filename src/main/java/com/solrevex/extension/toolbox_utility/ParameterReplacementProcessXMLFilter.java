package com.solrevex.extension.toolbox_utility;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.solrevex.io.process.ProcessXMLFilter;
import com.solrevex.operator.Operator;

/**
 * Renames old parameter keys of the toolbox operators when a process is read, so that processes saved
 * with the old keys still load. Operators register their renamings in static blocks; the toolbox's
 * plugin init registers the filter with the process XML reading.
 */
public class ParameterReplacementProcessXMLFilter implements ProcessXMLFilter {

	private static final Map<Class<? extends Operator>, Map<String, String>> REPLACEMENTS = new ConcurrentHashMap<>();

	/** From now on, the parameter oldKey of operators of the class is read as newKey. */
	public static void registerReplacement(Class<? extends Operator> operatorClass, String oldKey, String newKey) {
		REPLACEMENTS.computeIfAbsent(operatorClass, c -> new LinkedHashMap<>()).put(oldKey, newKey);
	}

	@Override
	public void operatorImported(Operator operator, Element element) {
		// replacements registered for the operator's class or one of its super classes
		Map<String, String> replacements = new HashMap<>();
		REPLACEMENTS.forEach((operatorClass, renamings) -> {
			if (operatorClass.isInstance(operator)) {
				replacements.putAll(renamings);
			}
		});
		if (replacements.isEmpty()) {
			return;
		}
		NodeList children = element.getChildNodes();
		Set<String> keys = new HashSet<>();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i) instanceof Element child && child.hasAttribute("key")) {
				keys.add(child.getAttribute("key"));
			}
		}
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node instanceof Element child && isParameter(child)) {
				String newKey = replacements.get(child.getAttribute("key"));
				// a value stored under the new key already wins over the old one
				if (newKey != null && !keys.contains(newKey)) {
					child.setAttribute("key", newKey);
				}
			}
		}
	}

	private static boolean isParameter(Element element) {
		String tag = element.getTagName();
		return "parameter".equals(tag) || "list".equals(tag) || "enumeration".equals(tag);
	}
}
