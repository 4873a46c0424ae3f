// Stand-in for the SolreVex Studio core: a parameter holding a longer (multi-line) text.
package com.solrevex.parameter;

public class ParameterTypeText extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	private final TextType type;

	public ParameterTypeText(String key, String description, TextType type) {
		super(key, description, false);
		this.type = type;
	}

	public TextType getTextType() {
		return type;
	}
}
