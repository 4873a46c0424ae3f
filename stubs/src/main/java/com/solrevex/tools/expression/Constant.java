// Stand-in for the SolreVex Studio core: a named constant of the expression editor.
package com.solrevex.tools.expression;

import java.util.Date;

public interface Constant {

	ExpressionType getType();

	String getName();

	String getStringValue();

	double getDoubleValue();

	boolean getBooleanValue();

	Date getDateValue();

	String getAnnotation();

	boolean isInvisible();
}
