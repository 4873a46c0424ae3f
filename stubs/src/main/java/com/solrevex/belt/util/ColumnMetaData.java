// Stand-in for the SolreVex Studio core: metadata attached to a column of a belt table (role, annotation, ...).
package com.solrevex.belt.util;

import java.io.Serializable;

public interface ColumnMetaData extends Serializable {

	/** How many pieces of metadata of one type a column (or table) may carry. */
	enum Uniqueness {
		NONE, COLUMN, TABLE
	}

	/** Metadata of the same type id replaces each other when unique per column. */
	String type();

	Uniqueness uniqueness();
}
