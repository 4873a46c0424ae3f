/*
 * User error raised for the operator when no connection entry has the given name; the name fills
 * the connection_entry_not_found message.
 */
package com.solrevex.extension.indatabase.exceptions;

import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;

/** No predefined connection of the given name exists. */
public class ConnectionEntryNotFound extends UserError {

	private static final long serialVersionUID = -2718090423811512375L;

	public ConnectionEntryNotFound(Operator operator, String name) {
		super(operator, "connection_entry_not_found", name);
	}
}
