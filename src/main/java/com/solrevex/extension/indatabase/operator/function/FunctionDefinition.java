package com.solrevex.extension.indatabase.operator.function;

import java.io.Serializable;

import lombok.Value;

/**
 * An aggregation function of a database: its SQL name, the name shown to the user, a description and a priority
 * (higher first in choices).
 */
@Value
public class FunctionDefinition implements Serializable {

	private static final long serialVersionUID = -4779617520870935306L;

	String name;
	String displayName;
	String description;
	int priority;
}
