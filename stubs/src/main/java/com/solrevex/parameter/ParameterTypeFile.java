// Stand-in for the SolreVex Studio core: a parameter naming a file, with the file extension it expects.
package com.solrevex.parameter;

public class ParameterTypeFile extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	private final String extension;

	public ParameterTypeFile(String key, String description, String extension, boolean optional) {
		super(key, description, optional);
		this.extension = extension;
	}

	public ParameterTypeFile(String key, String description, String extension, boolean optional, boolean expert) {
		this(key, description, extension, optional);
		setExpert(expert);
	}

	public String getExtension() {
		return extension;
	}
}
