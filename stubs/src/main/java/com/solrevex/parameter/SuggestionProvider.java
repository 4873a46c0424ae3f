// Stand-in for the SolreVex Studio core: what gives a suggestion parameter its choices for an operator.
package com.solrevex.parameter;

import java.util.List;

import com.solrevex.operator.Operator;
import com.solrevex.tools.ProgressListener;

public interface SuggestionProvider<T> {

	List<T> getSuggestions(Operator op, ProgressListener pl);
}
