// Stand-in for the SolreVex Studio core: a text parameter whose drop-down offers the values its suggestion provider gives.
package com.solrevex.parameter;

public class ParameterTypeSuggestion extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	private final transient SuggestionProvider<?> provider;

	public ParameterTypeSuggestion(String key, String description, SuggestionProvider<?> provider) {
		super(key, description);
		this.provider = provider;
	}

	public SuggestionProvider<?> getSuggestionProvider() {
		return provider;
	}
}
