/*
 * A file parameter whose allowed extensions are not fixed; each getter asks the supplier given at
 * construction for the current endings.
 */
package com.solrevex.extension.processdefined.parameter;

import com.solrevex.parameter.ParameterTypeFile;

import java.util.function.Supplier;

import org.w3c.dom.Element;

/**
 * File parameter providing file endings via a supplier.
 *
 */
public class ParameterTypeHelperFileEnding extends ParameterTypeFile {

/**
 * Marked `transient`, so Java serialization leaves out the supplier.
 */
private final transient Supplier<String[]> endingProvider;

	/**
	 * Constructs a new ParameterTypeFile.
	 *
	 * @param key
	 * 		the key of the parameter
	 */
	public ParameterTypeHelperFileEnding(String key, String description, Supplier<String[]> endingProvider) {
		// The superclass receives an empty extension array, because the getters below take the
		// endings from the supplier instead.
		super(key, description, false, new String[]{});
		this.endingProvider = endingProvider;
	}

	public String getExtension() {
		String[] endings = endingProvider.get();
		// Returns the first ending, or null when the supplier gives none.
		return endings.length > 0 ? endings[0] : null;
	}

	@Override
	public String[] getExtensions() {
		return endingProvider.get();
	}

	public String[] getKeys() {
		return endingProvider.get();
	}

	/**
	 * Any call to this method throws `UnsupportedOperationException`.
	 */
	protected void writeDefinitionToXML(Element typeElement) {
		throw new UnsupportedOperationException();
	}
}
