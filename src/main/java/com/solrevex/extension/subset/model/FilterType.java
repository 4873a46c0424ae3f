/*
 * Names the two kinds of subset filter: dynamic and fixed list.
 */
package com.solrevex.extension.subset.model;

public enum FilterType {
	DYNAMIC,
	LIST;
}
