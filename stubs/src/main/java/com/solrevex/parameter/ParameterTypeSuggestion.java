// Stand-in for the SolreVex Studio core: a free text parameter whose editor offers the values of a suggestion provider.
package com.solrevex.parameter;

import java.util.List;

import com.solrevex.operator.Operator;
import com.solrevex.tools.ProgressListener;

public class ParameterTypeSuggestion extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	private final transient SuggestionProvider<?> provider;

	public ParameterTypeSuggestion(String key, String description, SuggestionProvider<?> provider, boolean optional) {
		super(key, description, optional);
		this.provider = provider;
	}

	public ParameterTypeSuggestion(String key, String description, SuggestionProvider<?> provider) {
		super(key, description);
		this.provider = provider;
	}

	public SuggestionProvider<?> getSuggestionProvider() {
		return provider;
	}

	/** The values offered for the operator's parameter. */
	public List<?> getSuggestions(Operator operator, ProgressListener listener) {
		return provider.getSuggestions(operator, listener);
	}
}
