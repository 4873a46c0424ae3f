// Stand-in for the SolreVex Studio core: the process templates that extensions register; a template named n is the
// process XML of the resource template/n.template, looked up in the registered resource sources.
package com.solrevex.template;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import com.solrevex.Process;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Tools;
import com.solrevex.tools.XMLException;

public enum TemplateManager {

	INSTANCE;

	private final Map<String, String> templates = new ConcurrentHashMap<>();

	/** Reads the template's process XML; a missing or unreadable template is logged and not registered. */
	public void registerTemplate(String name) {
		URL url = Tools.getResource("template/" + name + ".template");
		if (url == null) {
			LogService.getRoot().log(Level.WARNING, "No template resource for " + name);
			return;
		}
		try (InputStream in = url.openStream()) {
			templates.put(name, new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			LogService.getRoot().log(Level.WARNING, "Cannot read the template " + name, e);
		}
	}

	public Map<String, String> getTemplates() {
		return Map.copyOf(templates);
	}

	/** A new process made from the registered template. */
	public Process createProcess(String name) throws IOException, XMLException {
		String xml = templates.get(name);
		if (xml == null) {
			throw new IOException("No template named " + name);
		}
		return new Process(xml);
	}
}
