/*
 * Describes a query result that is turned into an example set builder, optionally tied to an
 * operator, and must be closed afterwards; it reports no errors unless an implementation overrides
 * getErrors.
 */
package com.solrevex.extension.indatabase.provider;

import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public interface IndbResultSet extends AutoCloseable {
	ExampleSetBuilder createExampleTable(@Nullable Operator nest) throws SQLException, OperatorException;

	@Override
	void close() throws SQLException;

	default List<String> getErrors() {
		return Collections.emptyList();
	}
}
