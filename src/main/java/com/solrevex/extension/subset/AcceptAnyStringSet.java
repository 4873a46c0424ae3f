package com.solrevex.extension.subset;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;

/**
 * The subset that holds every name (the subset {@code all}): it contains any string and lists none.
 */
class AcceptAnyStringSet extends AbstractSet<String> {

	@Override
	public boolean contains(Object name) {
		return true;
	}

	@Override
	public Iterator<String> iterator() {
		return Collections.emptyIterator();
	}

	@Override
	public int size() {
		return 0;
	}
}
