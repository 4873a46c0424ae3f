// Stand-in for the SolreVex Studio core: a text parameter whose choices a suggestion provider gives.
package com.solrevex.parameter;

public class ParameterTypeSuggestion extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	private final transient SuggestionProvider<?> suggestionProvider;

	public ParameterTypeSuggestion(String key, String description, SuggestionProvider<?> suggestionProvider) {
		this(key, description, suggestionProvider, true);
	}

	public ParameterTypeSuggestion(String key, String description, SuggestionProvider<?> suggestionProvider, boolean optional) {
		super(key, description, optional);
		this.suggestionProvider = suggestionProvider;
	}

	public SuggestionProvider<?> getSuggestionProvider() {
		return suggestionProvider;
	}
}
