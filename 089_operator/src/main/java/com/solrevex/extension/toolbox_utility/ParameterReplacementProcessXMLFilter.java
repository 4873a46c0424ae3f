package com.solrevex.extension.toolbox_utility;

import com.solrevex.io.process.ProcessXMLFilter;
import com.solrevex.io.process.ProcessXMLFilterRegistry;
import com.solrevex.operator.Operator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Renames old parameter keys of the toolbox operators when a process is loaded, so processes saved
 * with the old keys keep their values. Operators register their renamings in static blocks; the
 * first registration adds this filter to the process loading.
 */
public class ParameterReplacementProcessXMLFilter implements ProcessXMLFilter {

	private static final Map<Class<? extends Operator>, Map<String, String>> REPLACEMENTS = new LinkedHashMap<>();

	private static boolean registered = false;

	/**
	 * A parameter read under oldKey by an operator of the class (or a subclass) is set under newKey.
	 */
	public static synchronized void registerReplacement(Class<? extends Operator> operatorClass, String oldKey,
			String newKey) {
		REPLACEMENTS.computeIfAbsent(operatorClass, c -> new LinkedHashMap<>()).put(oldKey, newKey);
		if (!registered) {
			ProcessXMLFilterRegistry.registerFilter(new ParameterReplacementProcessXMLFilter());
			registered = true;
		}
	}

	@Override
	public void operatorImported(Operator operator, Element element) {
		Map<String, String> keys = new LinkedHashMap<>();
		synchronized (ParameterReplacementProcessXMLFilter.class) {
			for (Map.Entry<Class<? extends Operator>, Map<String, String>> entry : REPLACEMENTS.entrySet()) {
				if (entry.getKey().isInstance(operator)) {
					keys.putAll(entry.getValue());
				}
			}
		}
		if (keys.isEmpty()) {
			return;
		}
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element) {
				Element parameter = (Element) child;
				String newKey = keys.get(parameter.getAttribute("key"));
				// a value under the new key in the same process wins over the old one
				if (newKey != null && !hasParameter(element, newKey)) {
					operator.setParameter(newKey, operator.getParameters().getParameterAsSpecified(parameter.getAttribute("key")));
					operator.setParameter(parameter.getAttribute("key"), null);
				}
			}
		}
	}

	private static boolean hasParameter(Element element, String key) {
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i) instanceof Element && key.equals(((Element) children.item(i)).getAttribute("key"))) {
				return true;
			}
		}
		return false;
	}
}
