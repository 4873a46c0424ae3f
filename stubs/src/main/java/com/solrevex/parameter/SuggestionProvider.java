// Stand-in for the SolreVex Studio core: gives the values a suggestion parameter offers, for an operator, and an optional
// action beside its drop-down.
package com.solrevex.parameter;

import java.util.List;

import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.Operator;
import com.solrevex.tools.ProgressListener;

public interface SuggestionProvider<T> {

	List<T> getSuggestions(Operator op, ProgressListener pl);

	/** The action beside the drop-down; none by default. */
	default ResourceAction getAction() {
		return null;
	}
}
