/*
 * Defines an operator whose behaviour comes from a template stored as a resource of the plugin
 * that provides its description. The constructor accepts only a CustomOperatorDescription and
 * keeps its resource path and provider. It then calls start. loadTemplate opens that resource
 * through ProcessDefinedOperators and parses it into a CustomOperatorTemplate.
 */
package com.solrevex.extension.processdefined.operator;

import com.solrevex.extension.processdefined.CustomOperatorTemplate;
import com.solrevex.extension.processdefined.ProcessDefinedOperators;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.tools.plugin.Plugin;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;

/**
 * An operator that is created based on a process defined custom operator.
 */
public class ProcessDefinedOperator extends AbstractProcessDefinedOperator {
	private final String resourcePath;
	private final Plugin plugin;

	/**
	 * Constructor to be used with classloading
	 *
	 * @param description the description used for this operator's creation
	 */
	public ProcessDefinedOperator(OperatorDescription description) {
		super(description);
		if (!(description instanceof CustomOperatorDescription)) {
			throw new IllegalArgumentException("not custom operator description");
		}
		this.resourcePath = ((CustomOperatorDescription) description).getResourcePath();
		plugin = description.getProvider();
		// Called only after resourcePath and plugin are assigned, because loadTemplate and
		// getPathForError read them.
		start();
	}

	@Override
	protected String getPathForError() {
		return resourcePath;
	}

	@Override
	protected CustomOperatorTemplate loadTemplate() throws IOException {
		if (resourcePath != null) {
			// The stream is closed by try-with-resources; a parse failure is rethrown as an
			// IOException that keeps the SAXException as its cause.
			try (InputStream resourceInputStream = ProcessDefinedOperators.getResourceStream(resourcePath, plugin)) {
				return new CustomOperatorTemplate(resourceInputStream);
			} catch (SAXException e) {
				throw new IOException("Cannot parse defining xml': " + e, e);
			}
		}
		// A null resource path yields no template rather than an error.
		return null;
	}
}
