package com.solrevex.extension.processdefined.operator;

import com.solrevex.extension.processdefined.CustomOperatorTemplate;
import com.solrevex.extension.processdefined.ProcessDefinedOperators;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.tools.plugin.Plugin;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;

/**
 * Operator class for Subprocess-Operators with defined definition.
 */
public class SubProcessDefinedOperator extends AbstractSubProcessDefinedOperator {

	private final String resourcePath;
	private final Plugin plugin;

	/**
	 * Creates a new Object. Used by SolreVex.
	 *
	 * @param description
	 * 		the operator description, not {@code null}
	 */
	public SubProcessDefinedOperator(OperatorDescription description) {
		super(description);
		if (!(description instanceof CustomOperatorDescription)) {
			// The resource path is only available from a CustomOperatorDescription.
			throw new IllegalArgumentException("not custom operator description");
		}
		resourcePath = ((CustomOperatorDescription) description).getResourcePath();
		plugin = description.getProvider();
		// Kept after the field assignments: loadTemplate reads both fields, and they are null
		// until set here.
		start();
	}

	@Override
	public String getPathForError() {
		return resourcePath;
	}

	/**
	 * Reads the template from the resource path of the plugin.
	 *
	 * @return the template
	 * @throws IOException
	 * 		if the resource could not be found or the template could not be created
	 */
	@Override
	public CustomOperatorTemplate loadTemplate() throws IOException {
		if (resourcePath != null) {
			// try-with-resources closes the stream even when parsing fails.
			try (InputStream resourceInputStream = ProcessDefinedOperators.getResourceStream(resourcePath, plugin)) {
				return new CustomOperatorTemplate(resourceInputStream);
			} catch (SAXException e) {
				// Parse errors are rethrown as IOException, so callers handle one type.
				throw new IOException("Cannot parse defining xml': " + e, e);
			}
		}
		return null;
	}

}
