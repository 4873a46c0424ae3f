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

	public ParameterTypeFile(String key, String description, String extension, String defaultValue) {
		super(key, description, defaultValue);
		this.extension = extension;
	}

	public String getExtension() {
		return extension;
	}

	private String[] extensions;

	public ParameterTypeFile(String key, String description, boolean optional, String... extensions) {
		this(key, description, extensions.length == 0 ? null : extensions[0], optional);
		this.extensions = extensions;
	}

	private boolean addAllFileExtensionsFilter;

	/** Whether the file chooser also offers one filter for all the extensions together. */
	public void setAddAllFileExtensionsFilter(boolean addAllFileExtensionsFilter) {
		this.addAllFileExtensionsFilter = addAllFileExtensionsFilter;
	}

	public boolean isAddAllFileExtensionsFilter() {
		return addAllFileExtensionsFilter;
	}

	/** The file extensions the parameter expects (one or more). */
	public String[] getExtensions() {
		return extensions != null ? extensions : extension == null ? new String[0] : new String[] { extension };
	}
}
