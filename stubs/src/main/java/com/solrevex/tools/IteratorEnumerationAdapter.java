// Stand-in for the SolreVex Studio core: an enumeration seen as an iterator.
package com.solrevex.tools;

import java.util.Enumeration;
import java.util.Iterator;

public final class IteratorEnumerationAdapter {

	private IteratorEnumerationAdapter() {}

	public static <T> Iterator<T> from(Enumeration<T> enumeration) {
		return enumeration.asIterator();
	}
}
