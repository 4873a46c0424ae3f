// Stand-in for the SolreVex Studio core: design-time description of the values of a nominal column.
package com.solrevex.operator.ports.metadata.table;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class DictionaryInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Set<String> values;
	private final boolean isBoolean;

	DictionaryInfo(Set<String> values, boolean isBoolean) {
		this.values = Collections.unmodifiableSet(new LinkedHashSet<>(values));
		this.isBoolean = isBoolean;
	}

	public Set<String> getValueSet() {
		return values;
	}

	public boolean isBoolean() {
		return isBoolean;
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
