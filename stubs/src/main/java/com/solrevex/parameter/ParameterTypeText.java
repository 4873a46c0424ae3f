// Stand-in for the SolreVex Studio core: a parameter holding a longer text, edited in a text editor.
package com.solrevex.parameter;

public class ParameterTypeText extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	private final TextType textType;

	public ParameterTypeText(String key, String description, TextType type) {
		this(key, description, type, false);
	}

	public ParameterTypeText(String key, String description, TextType type, String defaultValue) {
		super(key, description, defaultValue);
		this.textType = type;
	}

	public ParameterTypeText(String key, String description, TextType type, boolean optional) {
		super(key, description, optional);
		this.textType = type;
	}

	private String templateText;

	/** The text an empty value starts from in the editor. */
	public void setTemplateText(String templateText) {
		this.templateText = templateText;
	}

	public String getTemplateText() {
		return templateText;
	}
}
