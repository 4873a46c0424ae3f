// Stand-in for the SolreVex Studio core: gives the values a parameter's drop-down suggests, and an optional action beside it.
package com.solrevex.parameter;

import java.util.List;

import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.Operator;
import com.solrevex.tools.ProgressListener;

public interface SuggestionProvider<T> {

	List<T> getSuggestions(Operator op, ProgressListener pl);

	ResourceAction getAction();
}
